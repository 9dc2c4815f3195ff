package org.almelin.core.ui.editor.image;

import java.util.List;

import javax.swing.JComponent;

import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.media.data.Series;

/**
 * A view of the viewer's grid: one series, shown a frame at a time with its zoom, pan and
 * window/level, the info layer and the drawings.
 */
public interface ViewCanvas<E extends ImageElement> {

  /** The view values kept by {@link #getActionValue}: a Double each. */
  String WINDOW = "window";

  String LEVEL = "level";
  /** The frame shown, an Integer. */
  String FRAME = "frame";

  JComponent getJComponent();

  ImageViewerEventManager<E> getEventManager();

  /** The series shown, {@code null} when the view is empty. */
  Series<E> getSeries();

  /** Shows the series from its first frame, in its first display. */
  void setSeries(Series<E> series);

  /** The frame shown, {@code null} when the view is empty. */
  E getImage();

  InfoLayer getInfoLayer();

  void setDrawingsVisibility(boolean show);

  /**
   * A value of the view by command: {@code ActionW.ZOOM} a Double (1 = one screen pixel a pixel),
   * {@code ActionW.PAN} a Point2D (image pixels), {@link #WINDOW}, {@link #LEVEL}, {@link #FRAME},
   * {@code ActionW.DRAWINGS} a Boolean.
   */
  Object getActionValue(String cmd);

  /** Sets a value of {@link #getActionValue} and repaints. */
  void setActionValue(String cmd, Object value);

  /** Back to the first display: fit, centred, the image's own window/level, first frame. */
  void reset();

  List<Graphic> getDrawings();

  void removeDrawings();
}
