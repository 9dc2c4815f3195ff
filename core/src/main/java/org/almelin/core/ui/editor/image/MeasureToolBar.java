/*
 * Builds a bar with two drop-downs, measure and draw, and a delete button. Both drop-downs share
 * one menu builder. It ticks the shape stored under the drop-down's option and, on a pick, stores
 * the new shape and hands the left mouse button to the matching tool. Delete clears the drawings
 * of the view selected at click time, and does nothing when no view is selected.
 */
package org.almelin.core.ui.editor.image;

import static org.almelin.core.ui.editor.image.ViewerToolBar.button;
import static org.almelin.core.ui.editor.image.ViewerToolBar.choice;
import static org.almelin.core.ui.editor.image.ViewerToolBar.dropDown;

import java.util.List;

import javax.swing.JPopupMenu;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.util.WtoolBar;

/** What a measure or a draw drag makes, and the removal of the selected view's drawings. */
public class MeasureToolBar extends WtoolBar {

  /**
   * These shapes are the values stored in both options, in menu order.
   */
  static final List<String> SHAPES = List.of(Graphic.LINE, Graphic.RECTANGLE, Graphic.ELLIPSE);

  public MeasureToolBar(ImageViewerEventManager<?> eventManager, int position) {
    super(MeasureToolBar.class.getSimpleName(), position);
    add(dropDown(ActionW.DRAW_MEASURE.cmd(), text("measure"), "measure",
        () -> shapes(eventManager, ActionW.DRAW_MEASURE, ActionW.MEASURE, "measure.")));
    add(dropDown(ActionW.DRAW_GRAPHICS.cmd(), text("draw"), "annotate",
        () -> shapes(eventManager, ActionW.DRAW_GRAPHICS, ActionW.DRAW, "draw.")));
    add(button(ReviewToolRow.ID_DELETE, text("delete"), "delete", () -> {
      var view = eventManager.getSelectedViewPane();
      if (view != null) {
        view.removeDrawings();
      }
    }));
  }

  private static JPopupMenu shapes(
      ImageViewerEventManager<?> eventManager, ActionW<?> option, ActionW<?> tool, String prefix) {
    // The option is read once, as the menu opens. An unset option matches no shape, so nothing is
    // ticked.
    Object now = eventManager.getOption(option.cmd());
    var menu = new JPopupMenu();
    for (String shape : SHAPES) {
      // The message key joins the prefix and the shape, so each shape needs its own "measure." and
      // "draw." entry.
      menu.add(choice(text(prefix + shape), shape.equals(now), () -> {
        eventManager.setOption(option.cmd(), shape);
        // The next drag should make the shape just chosen, so its tool takes the left button.
        eventManager.changeLeftMouseAction(tool.cmd());
      }));
    }
    return menu;
  }

  private static String text(String key) {
    return Messages.getString("MeasureToolBar." + key);
  }
}
