package org.almelin.core.ui.editor.image;

import static org.almelin.core.ui.editor.image.ViewerToolBar.choice;
import static org.almelin.core.ui.editor.image.ViewerToolBar.dropDown;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.util.WtoolBar;

/** Zoom presets for the selected view: fit and fixed factors. */
public class ZoomToolBar extends WtoolBar {

  /** The fixed factors offered after Fit (1 = one screen pixel an image pixel). */
  static final double[] FACTORS = {0.5, 1, 2, 4};

  public ZoomToolBar(ImageViewerEventManager<?> eventManager, int position) {
    super(ZoomToolBar.class.getSimpleName(), position);
    add(dropDown(ReviewToolRow.ZOOM_MENU, text("zoom"), "zoom", () -> menu(eventManager)));
  }

  private static JPopupMenu menu(ImageViewerEventManager<?> eventManager) {
    ViewCanvas<?> view = eventManager.getSelectedViewPane();
    double now = view != null && view.getActionValue(ActionW.ZOOM.cmd()) instanceof Double z ? z : Double.NaN;
    double fit = view == null ? Double.NaN : fit(view);
    var menu = new JPopupMenu();
    var fitItem = choice(text("fit"), same(now, fit), () -> zoom(eventManager, fit));
    // Without an image there is nothing to fit.
    fitItem.setEnabled(!Double.isNaN(fit));
    menu.add(fitItem);
    for (double f : FACTORS) {
      String label = f == 1 ? text("actual") : text("percent").formatted(Math.round(f * 100));
      menu.add(choice(label, same(now, f), () -> zoom(eventManager, f)));
    }
    return menu;
  }

  /** The zoom showing the whole image of the view in its component; NaN when it has none. */
  static double fit(ViewCanvas<?> view) {
    var element = view.getImage();
    JComponent c = view.getJComponent();
    if (element == null || element.getImage() == null || c.getWidth() <= 0 || c.getHeight() <= 0) {
      return Double.NaN;
    }
    var img = element.getImage();
    return Math.min((double) c.getWidth() / img.getWidth(), (double) c.getHeight() / img.getHeight());
  }

  private static boolean same(double a, double b) {
    // NaN, no view or no image, never matches.
    return Math.abs(a - b) < 1e-9;
  }

  private static void zoom(ImageViewerEventManager<?> eventManager, double value) {
    eventManager.getAction(ActionW.ZOOM).ifPresent(z -> z.setRealValue(value));
  }

  private static String text(String key) {
    return Messages.getString("ZoomToolBar." + key);
  }
}
