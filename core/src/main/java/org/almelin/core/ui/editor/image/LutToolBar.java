/*
 * Builds a bar with one drop-down under the window/level command. Its menu is rebuilt each time it
 * opens, so it shows the current state: it reads the selected view's window and level and ticks
 * the preset that matches both. Picking an entry writes that preset's window and then its level to
 * whichever view is selected at that moment.
 */
package org.almelin.core.ui.editor.image;

import static org.almelin.core.ui.editor.image.ViewerToolBar.choice;
import static org.almelin.core.ui.editor.image.ViewerToolBar.dropDown;

import java.util.List;

import javax.swing.JPopupMenu;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.ui.util.WtoolBar;

/** Window/level presets for the selected view. */
public class LutToolBar extends WtoolBar {

  /** A preset on the 8-bit display values, named by its message key. */
  record Preset(String key, double window, double level) {}

  /**
   * The list order is the menu order. With no view selected, or with values no preset has, no
   * entry is ticked.
   */
  static final List<Preset> PRESETS =
      List.of(
          new Preset("image", 255, 127.5),
          new Preset("contrast", 128, 127.5),
          new Preset("brighter", 255, 90),
          new Preset("darker", 255, 165));

  public LutToolBar(ImageViewerEventManager<?> eventManager, int position) {
    super(LutToolBar.class.getSimpleName(), position);
    add(dropDown(ActionW.WINLEVEL.cmd(), text("presets"), "window", () -> menu(eventManager)));
  }

  private static JPopupMenu menu(ImageViewerEventManager<?> eventManager) {
    ViewCanvas<?> view = eventManager.getSelectedViewPane();
    Object window = view == null ? null : view.getActionValue(ViewCanvas.WINDOW);
    Object level = view == null ? null : view.getActionValue(ViewCanvas.LEVEL);
    var menu = new JPopupMenu();
    for (Preset p : PRESETS) {
      // The match uses Double.equals, so it must be exact. For example, 255.0 and 127.5 ticks
      // "image", but after a drag moves the window to 256 nothing is ticked.
      boolean current = Double.valueOf(p.window()).equals(window) && Double.valueOf(p.level()).equals(level);
      menu.add(choice(text(p.key()), current, () -> apply(eventManager, p)));
    }
    return menu;
  }

  /** Generic so the view and the manager agree on the element type. */
  private static <E extends ImageElement> void apply(ImageViewerEventManager<E> eventManager, Preset p) {
    // The view is read again at click time, so the preset goes to the view selected then, not to
    // the one selected when the menu opened.
    ViewCanvas<E> view = eventManager.getSelectedViewPane();
    eventManager.setViewValue(view, ViewCanvas.WINDOW, p.window());
    eventManager.setViewValue(view, ViewCanvas.LEVEL, p.level());
  }

  private static String text(String key) {
    // Each label is looked up under the class prefix, for example "LutToolBar.contrast".
    return Messages.getString("LutToolBar." + key);
  }
}
