package org.almelin.core.ui.editor.image;

import java.awt.Component;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Shows one view alone in its grid, filling it, and makes all the views visible again.
 */
final class TabMaximizer {

  private final JPanel grid;
  private final MigLayout layout;
  private Component alone;

  TabMaximizer(JPanel grid, MigLayout layout) {
    this.grid = grid;
    this.layout = layout;
  }

  /** The view shown alone, {@code null} when all the panes are shown. */
  Component alone() {
    return alone;
  }

  /** Shows only {@code view}, filling the grid with it; ignored when it is not in the grid. */
  void showAlone(Component view) {
    // Only direct children of the grid qualify; a nested component is ignored.
    if (view.getParent() != grid) {
      return;
    }
    alone = view;
    // hidemode 3 lets invisible components take no space, so the one visible view fills the grid.
    layout.setLayoutConstraints("fill, ins 0, hidemode 3");
    layout.setColumnConstraints("[grow,fill]");
    layout.setRowConstraints("[grow,fill]");
    for (Component c : grid.getComponents()) {
      c.setVisible(c == view);
      // The other views' constraints are cleared, so the earlier grid cannot come back from them.
      // The caller must lay the grid out again after showAll.
      layout.setComponentConstraints(c, c == view ? "grow" : "");
    }
    refresh();
  }

  /**
   * Makes the panes visible again; {@code false} when no view was shown alone. The layout
   * constraints are not restored here.
   */
  boolean showAll() {
    if (alone == null) {
      return false;
    }
    alone = null;
    // Only visibility is restored; the single-cell constraints set by showAlone remain.
    for (Component c : grid.getComponents()) {
      c.setVisible(true);
    }
    return true;
  }

  private void refresh() {
    grid.revalidate();
    grid.repaint();
  }
}
