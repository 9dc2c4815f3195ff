// Small stand-in for the platform's trackpad gesture API (device stand-in): JDK-only, boot path.
package com.apple.eawt.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComponent;

/** Registers gesture listeners per component, kept in a client property. */
public final class GestureUtilities {

  // A private key object, so no other client property can clash with it.
  private static final Object KEY = new Object();

  private GestureUtilities() {}

  public static void addGestureListenerTo(JComponent c, GestureListener listener) {
    listeners(c, true).add(listener);
  }

  /**
   * The stand-in's way for tests and devices to send a pinch: calls every magnification listener
   * of the component, on the caller's thread (the EDT for Swing components).
   */
  public static void magnify(JComponent c, double magnification) {
    List<GestureListener> list = listeners(c, false);
    if (list == null) {
      return;
    }
    MagnificationEvent e = new MagnificationEvent(c, magnification);
    for (GestureListener l : list) {
      if (l instanceof MagnificationListener m) {
        m.magnify(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static List<GestureListener> listeners(JComponent c, boolean create) {
    Object list = c.getClientProperty(KEY);
    if (list == null && create) {
      list = new CopyOnWriteArrayList<GestureListener>();
      c.putClientProperty(KEY, list);
    }
    return (List<GestureListener>) list;
  }
}
