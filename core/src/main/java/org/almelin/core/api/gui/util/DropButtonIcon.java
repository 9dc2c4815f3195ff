package org.almelin.core.api.gui.util;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.UIManager;

/** An icon followed by a small arrow telling that the button opens a menu. */
public final class DropButtonIcon implements Icon {

  private static final int ARROW = 7;

  private final Icon base;

  public DropButtonIcon(Icon base) {
    this.base = base;
  }

  /** The wrapped icon, else the icon itself. */
  public static Icon baseOf(Icon icon) {
    return icon instanceof DropButtonIcon d ? d.base : icon;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    base.paintIcon(c, g, x, y);
    var color = UIManager.getColor("Button.foreground");
    g.setColor(color == null ? c.getForeground() : color);
    int ax = x + base.getIconWidth() + 2;
    int ay = y + getIconHeight() / 2 - 1;
    g.fillPolygon(new int[] {ax, ax + ARROW - 1, ax + ARROW / 2}, new int[] {ay, ay, ay + ARROW / 2}, 3);
  }

  @Override
  public int getIconWidth() {
    return base.getIconWidth() + ARROW + 2;
  }

  @Override
  public int getIconHeight() {
    return base.getIconHeight();
  }
}
