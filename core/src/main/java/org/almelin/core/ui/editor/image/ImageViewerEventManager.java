package org.almelin.core.ui.editor.image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.almelin.core.api.gui.util.ActionState;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.SliderChangeListener;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.ui.editor.SeriesViewerEvent;
import org.almelin.core.ui.editor.SeriesViewerListener;

/**
 * The viewer's actions: the selected viewer and view, the mouse button commands, the options of
 * the drop-downs, and the values they change on the selected view (and, synchronised, on the
 * other views of its viewer).
 */
public class ImageViewerEventManager<E extends ImageElement> {

  /** The values that follow the selected view while the views are synchronised. */
  static final List<String> SYNCHED =
      List.of(ActionW.ZOOM.cmd(), ActionW.PAN.cmd(), ViewCanvas.WINDOW, ViewCanvas.LEVEL);

  private final MouseActions mouseActions = new MouseActions();
  private final Map<ActionW<?>, Object> actions = new HashMap<>();
  /** The choices of the drop-downs by command: what a measure and a draw drag make, synch. */
  private final Map<String, Object> options =
      new HashMap<>(
          Map.of(
              ActionW.DRAW_MEASURE.cmd(), Graphic.LINE,
              ActionW.DRAW_GRAPHICS.cmd(), Graphic.LINE,
              ActionW.SYNCH.cmd(), Boolean.FALSE));
  private final List<SeriesViewerListener> listeners = new CopyOnWriteArrayList<>();
  private ImageViewerPlugin<E> selected;

  public ImageViewerEventManager() {
    for (var a : List.of(ActionW.WINLEVEL, ActionW.PAN, ActionW.MEASURE, ActionW.DRAW, ActionW.RESET)) {
      actions.put(a, new ActionState());
    }
    // Zoom from 5 % to 1200 %, the slider counting percents.
    actions.put(
        ActionW.ZOOM,
        new SliderChangeListener(
            5,
            1200,
            100,
            () -> getSelectedViewPane() instanceof ViewCanvas<E> v && v.getActionValue(ActionW.ZOOM.cmd()) instanceof Double z ? z : 1.0,
            z -> setViewValue(getSelectedViewPane(), ActionW.ZOOM.cmd(), z)));
    updateActions();
  }

  public ImageViewerPlugin<E> getSelectedView2dContainer() {
    return selected;
  }

  public void setSelectedView2dContainer(ImageViewerPlugin<E> viewer) {
    selected = viewer;
    updateActions();
  }

  /** The selected view of the selected viewer, {@code null} when there is none. */
  public ViewCanvas<E> getSelectedViewPane() {
    return selected == null ? null : selected.getSelectedViewCanvas();
  }

  public MouseActions getMouseActions() {
    return mouseActions;
  }

  public void changeLeftMouseAction(String cmd) {
    mouseActions.setAction(MouseActions.LEFT, cmd);
  }

  @SuppressWarnings("unchecked")
  public <T> Optional<T> getAction(ActionW<T> action) {
    return Optional.ofNullable((T) actions.get(action));
  }

  public Object getOption(String cmd) {
    return options.get(cmd);
  }

  public void setOption(String cmd, Object value) {
    options.put(cmd, value);
  }

  public boolean isSynched() {
    return Boolean.TRUE.equals(options.get(ActionW.SYNCH.cmd()));
  }

  /** Sets a value of the view; while synchronised, the other views of its viewer follow. */
  public void setViewValue(ViewCanvas<E> view, String cmd, Object value) {
    if (view == null) {
      return;
    }
    view.setActionValue(cmd, value);
    if (isSynched() && SYNCHED.contains(cmd) && selected != null) {
      for (ViewCanvas<E> other : selected.getImagePanels()) {
        if (other != view && other.getSeries() != null) {
          other.setActionValue(cmd, value);
        }
      }
    }
  }

  /** Returns the selected view to its first display. */
  public void resetDisplay() {
    ViewCanvas<E> view = getSelectedViewPane();
    if (view != null) {
      view.reset();
    }
  }

  /** The actions work while a view with an image is selected. */
  void updateActions() {
    ViewCanvas<E> view = getSelectedViewPane();
    boolean on = view != null && view.getImage() != null;
    actions.values().forEach(a -> ((ActionState) a).setActionEnabled(on));
  }

  public void addSeriesViewerListener(SeriesViewerListener l) {
    listeners.add(l);
  }

  public void removeSeriesViewerListener(SeriesViewerListener l) {
    listeners.remove(l);
  }

  public void fireSeriesViewerListeners(SeriesViewerEvent event) {
    listeners.forEach(l -> l.viewerChanged(event));
  }
}
