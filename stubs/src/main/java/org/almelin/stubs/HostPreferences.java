// Small stand-in for the host framework's preferences service: OSGi nodes over java.util.prefs.
package org.almelin.stubs;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/** An OSGi preferences node delegating to a java.util.prefs node, so values last across starts. */
public final class HostPreferences implements Preferences {

  private final java.util.prefs.Preferences node;

  private HostPreferences(java.util.prefs.Preferences node) {
    this.node = node;
  }

  /** The user root node of the backing store. */
  public static Preferences userRoot() {
    return new HostPreferences(java.util.prefs.Preferences.userRoot());
  }

  private static BackingStoreException translate(java.util.prefs.BackingStoreException e) {
    return new BackingStoreException(e.getMessage(), e);
  }

  @Override public void put(String key, String value) { node.put(key, value); }
  @Override public String get(String key, String def) { return node.get(key, def); }
  @Override public void remove(String key) { node.remove(key); }
  @Override public void putInt(String key, int value) { node.putInt(key, value); }
  @Override public int getInt(String key, int def) { return node.getInt(key, def); }
  @Override public void putLong(String key, long value) { node.putLong(key, value); }
  @Override public long getLong(String key, long def) { return node.getLong(key, def); }
  @Override public void putBoolean(String key, boolean value) { node.putBoolean(key, value); }
  @Override public boolean getBoolean(String key, boolean def) { return node.getBoolean(key, def); }
  @Override public void putFloat(String key, float value) { node.putFloat(key, value); }
  @Override public float getFloat(String key, float def) { return node.getFloat(key, def); }
  @Override public void putDouble(String key, double value) { node.putDouble(key, value); }
  @Override public double getDouble(String key, double def) { return node.getDouble(key, def); }
  @Override public void putByteArray(String key, byte[] value) { node.putByteArray(key, value); }
  @Override public byte[] getByteArray(String key, byte[] def) { return node.getByteArray(key, def); }
  @Override public String name() { return node.name(); }
  @Override public String absolutePath() { return node.absolutePath(); }
  @Override public Preferences node(String path) { return new HostPreferences(node.node(path)); }

  @Override
  public Preferences parent() {
    java.util.prefs.Preferences p = node.parent();
    return p == null ? null : new HostPreferences(p);
  }

  @Override
  public void clear() throws BackingStoreException {
    try {
      node.clear();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public String[] keys() throws BackingStoreException {
    try {
      return node.keys();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public String[] childrenNames() throws BackingStoreException {
    try {
      return node.childrenNames();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public boolean nodeExists(String path) throws BackingStoreException {
    try {
      return node.nodeExists(path);
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public void removeNode() throws BackingStoreException {
    try {
      node.removeNode();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public void flush() throws BackingStoreException {
    try {
      node.flush();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  @Override
  public void sync() throws BackingStoreException {
    try {
      node.sync();
    } catch (java.util.prefs.BackingStoreException e) {
      throw translate(e);
    }
  }

  // Two wrappers of one backing node are the same node.
  @Override
  public boolean equals(Object o) {
    return o instanceof HostPreferences h && h.node.equals(node);
  }

  @Override
  public int hashCode() {
    return node.hashCode();
  }

  @Override
  public String toString() {
    return node.toString();
  }
}
