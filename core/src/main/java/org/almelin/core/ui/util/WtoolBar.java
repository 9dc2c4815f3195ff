package org.almelin.core.ui.util;

import javax.swing.JComponent;
import javax.swing.JToolBar;

/** A fixed tool bar with its place among the bars. */
public class WtoolBar extends JToolBar implements Toolbar {

  private final int position;

  public WtoolBar(String name, int position) {
    super(name);
    this.position = position;
    // The bars are laid out by the window; a floating bar would leave its place empty.
    setFloatable(false);
  }

  @Override
  public JComponent getComponent() {
    return this;
  }

  @Override
  public int getComponentPosition() {
    return position;
  }
}
