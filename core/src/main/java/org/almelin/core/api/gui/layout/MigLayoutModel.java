package org.almelin.core.api.gui.layout;

import java.awt.Dimension;

/** A grid of rows x columns views, each of the named view class. */
public record MigLayoutModel(int rows, int cols, String viewClass) {

  /** Width is columns and height is rows. */
  public Dimension getGridSize() {
    return new Dimension(cols, rows);
  }
}
