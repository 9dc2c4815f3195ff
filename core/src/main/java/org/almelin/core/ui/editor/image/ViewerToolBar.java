package org.almelin.core.ui.editor.image;

import java.awt.Dimension;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

import org.almelin.core.Messages;
import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.DropDownButton;
import org.almelin.core.api.media.data.ImageElement;
import org.almelin.core.ui.util.WtoolBar;

/**
 * The viewer's classic bar: the left mouse action, the grid layout, synchronisation and reset.
 * Also holds the small builders the other classic bars share.
 */
public class ViewerToolBar<E extends ImageElement> extends WtoolBar {

  /** The mouse actions offered for each button, in menu order. */
  static final List<String> ACTIONS =
      List.of(
          ActionW.WINLEVEL.cmd(),
          ActionW.ZOOM.cmd(),
          ActionW.PAN.cmd(),
          ActionW.MEASURE.cmd(),
          ActionW.DRAW.cmd());

  private final ImageViewerEventManager<E> eventManager;

  public ViewerToolBar(ImageViewerEventManager<E> eventManager, int position) {
    super(ViewerToolBar.class.getSimpleName(), position);
    this.eventManager = eventManager;
    add(dropDown(MouseActions.LEFT, text("left"), "mouse", () -> popup(actionItems(MouseActions.LEFT))));
    add(dropDown(ReviewToolRow.LAYOUT, text("layout"), "layout", this::layoutMenu));
    add(dropDown(ActionW.SYNCH.cmd(), text("synch"), "sync", this::synchMenu));
    JButton reset = button(ReviewToolRow.ID_RESET, text("reset"), "reset", eventManager::resetDisplay);
    // Enabled only while there is an image to reset.
    eventManager.getAction(ActionW.RESET).ifPresent(a -> a.registerActionState(reset));
    add(reset);
  }

  /** The middle and right buttons' actions, built fresh so they show the current choice. */
  public List<JMenu> createOtherMouseMenus() {
    return List.of(mouseMenu(MouseActions.MIDDLE, "middle"), mouseMenu(MouseActions.RIGHT, "right"));
  }

  private JMenu mouseMenu(String button, String key) {
    var menu = new JMenu(text(key));
    actionItems(button).forEach(menu::add);
    return menu;
  }

  private List<JMenuItem> actionItems(String button) {
    String now = eventManager.getMouseActions().getAction(button);
    return ACTIONS.stream()
        .<JMenuItem>map(cmd -> choice(text("action." + cmd), cmd.equals(now), () -> use(button, cmd)))
        .toList();
  }

  private void use(String button, String cmd) {
    if (MouseActions.LEFT.equals(button)) {
      eventManager.changeLeftMouseAction(cmd);
    } else {
      eventManager.getMouseActions().setAction(button, cmd);
    }
  }

  private JPopupMenu layoutMenu() {
    ImageViewerPlugin<E> viewer = eventManager.getSelectedView2dContainer();
    // Width is columns and height is rows.
    Dimension now = viewer == null ? null : viewer.getLayoutModel().getGridSize();
    var menu = new JPopupMenu();
    for (int[] p : LayoutChoice.PRESETS) {
      boolean current = now != null && now.height == p[0] && now.width == p[1];
      var item = choice(p[0] + " × " + p[1], current, () -> layout(p[0], p[1]));
      item.setEnabled(viewer != null);
      menu.add(item);
    }
    return menu;
  }

  private void layout(int rows, int cols) {
    // Read at click time: the selected viewer may have changed since the menu was built.
    ImageViewerPlugin<E> viewer = eventManager.getSelectedView2dContainer();
    if (viewer != null) {
      viewer.changeLayoutModel(LayoutChoice.grid(rows, cols));
    }
  }

  private JPopupMenu synchMenu() {
    boolean on = eventManager.isSynched();
    var menu = new JPopupMenu();
    menu.add(choice(text("synch.none"), !on, () -> eventManager.setOption(ActionW.SYNCH.cmd(), Boolean.FALSE)));
    menu.add(choice(text("synch.all"), on, () -> eventManager.setOption(ActionW.SYNCH.cmd(), Boolean.TRUE)));
    return menu;
  }

  private static String text(String key) {
    return Messages.getString("ViewerToolBar." + key);
  }

  // --- shared by the classic bars --------------------------------------------------------

  /** A drop-down of the given type, with its label as tooltip and a row icon. */
  static DropDownButton dropDown(String type, String label, String icon, Supplier<JPopupMenu> menu) {
    var b = new DropDownButton(type, label, ReviewToolRow.icon(icon, ReviewToolRow.ICON), menu);
    b.getAccessibleContext().setAccessibleName(label);
    return b;
  }

  /** A plain button carrying a tool id, so the row can find and pin it. */
  static JButton button(String toolId, String label, String icon, Runnable action) {
    var b = new JButton(ReviewToolRow.icon(icon, ReviewToolRow.ICON));
    b.putClientProperty(ReviewToolRow.TOOL_ID, toolId);
    b.setToolTipText(label);
    b.getAccessibleContext().setAccessibleName(label);
    b.addActionListener(e -> action.run());
    return b;
  }

  /** A menu entry ticked when it is the current choice. */
  static JRadioButtonMenuItem choice(String label, boolean current, Runnable action) {
    var item = new JRadioButtonMenuItem(label, current);
    item.addActionListener(e -> action.run());
    return item;
  }

  static JPopupMenu popup(List<? extends JMenuItem> items) {
    var menu = new JPopupMenu();
    items.forEach(menu::add);
    return menu;
  }
}
