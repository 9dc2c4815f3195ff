package org.almelin.core.api.gui.util;

import java.util.function.Supplier;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JPopupMenu;

/** A button opening a menu built fresh at each click, so it shows the current state. */
public class DropDownButton extends JButton {

  private final String type;
  private final transient Supplier<JPopupMenu> menu;

  /**
   * @param type what the menu sets, known to the bars and rows that look for it
   */
  public DropDownButton(String type, String tip, Icon icon, Supplier<JPopupMenu> menu) {
    super(new DropButtonIcon(icon));
    this.type = type;
    this.menu = menu;
    setToolTipText(tip);
    addActionListener(e -> createPopupMenu().show(this, 0, getHeight()));
  }

  public String getType() {
    return type;
  }

  public JPopupMenu createPopupMenu() {
    return menu.get();
  }
}
