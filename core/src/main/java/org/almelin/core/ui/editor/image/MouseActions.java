/*
 * Keeps one command per mouse button name, starting with window/level on left, pan on middle and
 * zoom on right. setAction stores the command and then fires a property change named by the
 * button, carrying the old and new commands.
 */
package org.almelin.core.ui.editor.image;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

import org.almelin.core.api.gui.util.ActionW;

/** The command of each mouse button; listeners hear of every change by the button's name. */
public final class MouseActions {

  public static final String LEFT = "left";
  public static final String MIDDLE = "middle";
  public static final String RIGHT = "right";

  private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
  /**
   * The entries are copied into a HashMap because Map.of is immutable and setAction must be able
   * to replace them.
   */
  private final Map<String, String> actions =
      new HashMap<>(
          Map.of(LEFT, ActionW.WINLEVEL.cmd(), MIDDLE, ActionW.PAN.cmd(), RIGHT, ActionW.ZOOM.cmd()));

  public String getAction(String button) {
    // Returns null for a name that was never set.
    return actions.get(button);
  }

  public void setAction(String button, String cmd) {
    String old = actions.put(button, cmd);
    // PropertyChangeSupport stays silent when the old and new commands are equal and not null, so
    // setting a button's current command notifies no one.
    changes.firePropertyChange(button, old, cmd);
  }

  public void addPropertyChangeListener(PropertyChangeListener l) {
    changes.addPropertyChangeListener(l);
  }

  public void removePropertyChangeListener(PropertyChangeListener l) {
    changes.removePropertyChangeListener(l);
  }
}
