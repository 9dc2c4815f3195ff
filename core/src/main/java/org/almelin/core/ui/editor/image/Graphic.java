package org.almelin.core.ui.editor.image;

import java.awt.geom.Point2D;

/**
 * A drawing on a view, in image pixels: a shape between two points; a measure also writes its
 * length (a line) or area.
 */
public record Graphic(String shape, Point2D a, Point2D b, boolean measure) {

  public static final String LINE = "line";
  public static final String RECTANGLE = "rectangle";
  public static final String ELLIPSE = "ellipse";

  /** The length of a line, the area of a rectangle or an ellipse, in pixels. */
  public double value() {
    double w = Math.abs(b.getX() - a.getX());
    double h = Math.abs(b.getY() - a.getY());
    return switch (shape) {
      case LINE -> a.distance(b);
      case ELLIPSE -> Math.PI * w * h / 4;
      default -> w * h;
    };
  }
}
