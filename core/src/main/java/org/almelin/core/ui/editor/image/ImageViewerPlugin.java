package org.almelin.core.ui.editor.image;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.almelin.core.api.gui.layout.MigLayoutModel;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.api.media.data.Series;
import org.almelin.core.ui.editor.SeriesViewerEvent;

/**
 * The image viewer: its open series shown in a rows x columns grid of views, one of them
 * selected. A double click on a view shows it alone, the next one all again.
 */
public class ImageViewerPlugin<E extends ImageElement> extends JPanel {

  /** The class of the views that the layouts build. */
  public static Class<?> view2dClass = View2d.class;

  private final ImageViewerEventManager<E> eventManager;
  private final JPanel grid = new JPanel();
  private final MigLayout layout = new MigLayout();
  private final TabMaximizer maximizer = new TabMaximizer(grid, layout);
  private final List<ViewCanvas<E>> views = new ArrayList<>();
  private final List<Series<E>> series = new ArrayList<>();
  private MigLayoutModel model;
  private ViewCanvas<E> selectedView;

  public ImageViewerPlugin(ImageViewerEventManager<E> eventManager) {
    super(new BorderLayout());
    this.eventManager = eventManager;
    grid.setLayout(layout);
    add(grid, BorderLayout.CENTER);
    changeLayoutModel(getBestDefaultViewLayout(0));
  }

  public static MigLayoutModel buildMigLayoutModel(int rows, int cols, String viewClassName) {
    return new MigLayoutModel(rows, cols, viewClassName);
  }

  /** The grid fitting {@code seriesCount} series: 1, 1 x 2, 2 x 2, 2 x 3, then 3 x 3. */
  public MigLayoutModel getBestDefaultViewLayout(int seriesCount) {
    int[] rc = seriesCount <= 1 ? new int[] {1, 1}
        : seriesCount == 2 ? new int[] {1, 2}
        : seriesCount <= 4 ? new int[] {2, 2}
        : seriesCount <= 6 ? new int[] {2, 3} : new int[] {3, 3};
    return buildMigLayoutModel(rc[0], rc[1], view2dClass.getName());
  }

  public MigLayoutModel getLayoutModel() {
    return model;
  }

  /** Lays the grid out anew: views are kept or made as the model needs, filled in series order. */
  @SuppressWarnings("unchecked")
  public void changeLayoutModel(MigLayoutModel next) {
    model = next;
    maximizer.showAll();
    int count = next.rows() * next.cols();
    while (views.size() > count) {
      views.removeLast();
    }
    try {
      while (views.size() < count) {
        views.add(
            (ViewCanvas<E>) Class.forName(next.viewClass())
                .getConstructor(ImageViewerEventManager.class)
                .newInstance(eventManager));
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Not a view class: " + next.viewClass(), e);
    }
    for (int i = 0; i < views.size(); i++) {
      ViewCanvas<E> view = views.get(i);
      Series<E> s = i < series.size() ? series.get(i) : null;
      if (view.getSeries() != s) {
        view.setSeries(s);
      }
    }
    layOut();
    if (!views.contains(selectedView)) {
      setSelectedImagePane(views.getFirst());
    }
  }

  private void layOut() {
    grid.removeAll();
    layout.setLayoutConstraints("fill, ins 0, gap 2, hidemode 3");
    layout.setColumnConstraints("[grow,fill]".repeat(model.cols()));
    layout.setRowConstraints("[grow,fill]".repeat(model.rows()));
    for (int i = 0; i < views.size(); i++) {
      grid.add(views.get(i).getJComponent(), "cell " + i % model.cols() + " " + i / model.cols());
    }
    grid.revalidate();
    grid.repaint();
  }

  /** Opens a series in the next view, with a larger grid when every view is taken. */
  public void addSeries(Series<E> s) {
    series.add(s);
    if (series.size() > views.size()) {
      changeLayoutModel(getBestDefaultViewLayout(series.size()));
    } else {
      views.get(series.size() - 1).setSeries(s);
    }
    setSelectedImagePane(views.get(series.size() - 1));
  }

  public List<Series<E>> getOpenSeries() {
    return List.copyOf(series);
  }

  public List<ViewCanvas<E>> getImagePanels() {
    return List.copyOf(views);
  }

  public ViewCanvas<E> getSelectedViewCanvas() {
    return selectedView;
  }

  /** Selects the view and tells the listeners. */
  public void setSelectedImagePane(ViewCanvas<E> view) {
    ViewCanvas<E> old = selectedView;
    selectedView = view;
    if (old != null) {
      old.getJComponent().repaint();
    }
    view.getJComponent().repaint();
    eventManager.updateActions();
    eventManager.fireSeriesViewerListeners(
        new SeriesViewerEvent(this, view.getSeries(), view.getImage(), SeriesViewerEvent.EVENT.SELECT_VIEW));
  }

  /** Shows the view alone, or all the views again when one is shown alone. */
  public void maximize(ViewCanvas<E> view) {
    if (maximizer.showAll()) {
      // TabMaximizer leaves its single-cell constraints: the grid is laid out again.
      layOut();
    } else {
      maximizer.showAlone(view.getJComponent());
    }
  }

  /** The view shown alone, {@code null} when all are shown. */
  JComponent maximized() {
    return (JComponent) maximizer.alone();
  }
}
