/*
 * Builds the whole program from sample files on a fresh preferences node, gives its content a size
 * of 1200 × 800, and drives it the way a user would: clicking row buttons, choosing items from
 * drop-downs and the More menu, and dispatching synthetic mouse events to views. Helpers find row
 * widgets by their ROW_LABEL client property and menu items by their text. The row's arrangement
 * is stored in the node, so calling app() again on the same node shows the saved arrangement until
 * it is reset.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.api.gui.util.DropDownButton;
import org.almelin.core.api.media.data.Series;
import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.service.prefs.Preferences;

/** The viewer's jobs end to end, through the program's own wiring ({@link Main#build}). */
class MainTest {

  /**
   * Paths are relative to the working directory and reach the sample files in the ext module's
   * test resources.
   */
  private static final File MONO = new File("../ext/src/test/resources/mono8_3frames.dcm");
  private static final File RGB = new File("../ext/src/test/resources/rgb8.dcm");
  private static final String ZOOM = ActionW.ZOOM.cmd();
  private static final String PAN = ActionW.PAN.cmd();

  /**
   * JUnit makes a new instance for each test method, so each test gets its own node.
   */
  private final Preferences node = HostPreferences.userRoot().node("t" + System.nanoTime());

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  @Test
  void opensCommandLineAndImportedFilesAndRefusesBadOnes(@TempDir Path dir) throws Exception {
    // An empty file and a non-DICOM file must both be refused, in the order given.
    File empty = Files.createFile(dir.resolve("empty.dcm")).toFile();
    var app = app(MONO, empty, new File("../ext/src/test/resources/not_dicom.dcm"), RGB);
    assertEquals(2, app.refused().size());
    assertTrue(app.refused().get(0).contains("empty.dcm"), app.refused()::toString);
    assertTrue(app.refused().get(1).contains("not_dicom.dcm"), app.refused()::toString);
    // The good file after the refused ones still opens, beside the first.
    assertEquals(List.of(MONO.getName(), RGB.getName()), app.viewer().getOpenSeries().stream().map(Series::name).toList());
    assertEquals(2, app.viewer().getImagePanels().size());
    // Two open series give a grid of two columns and one row.
    assertEquals(new Dimension(2, 1), app.viewer().getLayoutModel().getGridSize());

    // Replacing the chooser avoids the file dialog; the import button then opens MONO a second
    // time, as a third series.
    bar(app, ImportToolBar.class).chooser = c -> List.of(MONO);
    ((AbstractButton) bar(app, ImportToolBar.class).getComponent(0)).doClick();
    assertEquals(3, app.viewer().getOpenSeries().size());
    // The newly opened series lands in the selected view.
    assertSame(app.viewer().getOpenSeries().get(2), app.viewer().getSelectedViewCanvas().getSeries());
  }

  @Test
  void eachToolMakesTheLeftDragApplyIt() {
    var app = app(MONO);
    View2d<?> v = view(app, 0);
    // From 200 %: the fit of these tiny images is beyond the zoom range.
    v.setActionValue(ZOOM, 2.0);
    use(app, "Zoom", ZOOM);
    drag(v);
    // The 40 × 70 drag from zoom 2 is expected to give 2 × e^-0.7, about 0.993.
    assertEquals(2 * Math.exp(-0.7), value(v, ZOOM), 1e-9);
    Object pan = v.getActionValue(PAN);
    use(app, "Pan", PAN);
    drag(v);
    // Only a change of the pan value is checked, not its amount.
    assertNotEquals(pan, v.getActionValue(PAN));
    use(app, "Measure", ActionW.MEASURE.cmd());
    drag(v);
    Graphic line = v.getDrawings().getLast();
    // The drag is 40 x 70 screen pixels; the length is in image pixels.
    double length = Math.hypot(40, 70) / value(v, ZOOM);
    assertTrue(line.measure());
    assertEquals(length, line.value(), 1e-6);
    assertEquals(String.format("%.1f px", length), View2d.label(line));
    use(app, "Annotate", ActionW.DRAW.cmd());
    drag(v);
    // The annotation is added after the measurement, making two drawings.
    assertEquals(2, v.getDrawings().size());
    assertFalse(v.getDrawings().getLast().measure());
    use(app, "Window", ActionW.WINLEVEL.cmd());
    int[] before = pixels(v);
    drag(v);
    // Window follows the horizontal 40 pixels of the drag and level the vertical 70.
    assertEquals(View2d.DEFAULT_WINDOW + 40, value(v, ViewCanvas.WINDOW));
    assertEquals(View2d.DEFAULT_LEVEL + 70, value(v, ViewCanvas.LEVEL));
    // Comparing rendered pixels proves that the new window and level reach the displayed image,
    // not only the stored values.
    assertFalse(Arrays.equals(before, pixels(v)));
  }

  @Test
  void optionsLayoutSyncAndResetTakeEffect() {
    var app = app(MONO, RGB);
    View2d<?> v = view(app, 1); // the selected view
    choose(options(app, "Window"), "High contrast");
    // The High contrast preset sets the window to 128.
    assertEquals(128.0, value(v, ViewCanvas.WINDOW));
    choose(options(app, "Zoom"), "200 %");
    assertEquals(2.0, value(v, ZOOM));
    choose(options(app, "Measure"), "Area (rectangle)");
    drag(v);
    // After choosing the rectangle option, a measure drag draws a rectangle.
    assertEquals(Graphic.RECTANGLE, v.getDrawings().getLast().shape());

    assertTrue(at(app, "Layout") >= 0 && at(app, "Sync") >= 0);
    choose(dropDown(app, ReviewToolRow.LAYOUT), "2 × 3");
    // The label reads rows × columns: "2 × 3" gives a grid 3 wide and 2 high.
    assertEquals(new Dimension(3, 2), app.viewer().getLayoutModel().getGridSize());
    choose(dropDown(app, ActionW.SYNCH.cmd()), "All views");
    button(app, "Window").doClick();
    drag(view(app, 1));
    // With All views synced, view 0 takes view 1's new window, 128 + 40 = 168.
    assertEquals(128.0 + 40, value(view(app, 0), ViewCanvas.WINDOW));

    button(app, "Pan").doClick();
    drag(v);
    button(app, "Reset").doClick();
    // Reset brings back the fit zoom, a pan at the origin, and the default window and level.
    assertEquals(ZoomToolBar.fit(v), value(v, ZOOM));
    assertEquals(new Point2D.Double(), v.getActionValue(PAN));
    assertEquals(View2d.DEFAULT_WINDOW, value(v, ViewCanvas.WINDOW));
    assertEquals(View2d.DEFAULT_LEVEL, value(v, ViewCanvas.LEVEL));
  }

  @Test
  void hideInfoAndHideAllSwitchEveryViewAndBack() {
    var app = app(MONO, RGB);
    button(app, "Hide info").doClick();
    // Hide info hides only the info layers; Hide all also hides the drawings; a second click
    // restores either.
    assertEquals(List.of(false, false), info(app));
    assertEquals(List.of(true, true), drawings(app));
    button(app, "Hide info").doClick();
    assertEquals(List.of(true, true), info(app));
    button(app, "Hide all").doClick();
    assertEquals(List.of(false, false), info(app));
    assertEquals(List.of(false, false), drawings(app));
    button(app, "Hide all").doClick();
    assertEquals(List.of(true, true), info(app));
    assertEquals(List.of(true, true), drawings(app));
  }

  @Test
  void shareSavesTheSelectedViewAsPng(@TempDir Path dir) throws Exception {
    var app = app(MONO, RGB);
    view(app, 0).setSize(300, 200);
    // The PNG must match the selected view's size, not view 0's 300 × 200.
    view(app, 1).setSize(220, 260); // the selected view
    // The chooser returns a name without an extension, and the file is expected as view.png.
    bar(app, ExportToolBar.class).chooser = c -> dir.resolve("view").toFile();
    button(app, "Share").doClick();
    BufferedImage png = ImageIO.read(dir.resolve("view.png").toFile());
    assertEquals(new Dimension(220, 260), new Dimension(png.getWidth(), png.getHeight()));
  }

  @Test
  void moreOffersTheRestAndTheArrangementOutlivesARestartUntilReset() throws Exception {
    var app = app(MONO);
    List<String> first = labels(app);
    JPopupMenu more = app.row().moreMenu().orElseThrow();
    List<String> texts = texts(more);
    int image = texts.indexOf("IMAGE");
    int mouse = texts.indexOf("Mouse buttons");
    int study = texts.indexOf("STUDY");
    int open = texts.indexOf("Open DICOM files…");
    // The More menu is expected to list an IMAGE heading, then the mouse settings, then a STUDY
    // heading, then Open, with at least one entry before IMAGE.
    assertTrue(0 < image && image < mouse && mouse < study && study < open, texts::toString);
    // What the row shows is not repeated.
    assertFalse(texts.contains("Window/Level presets") || texts.contains("Save view as PNG…"), texts::toString);

    ((ReviewToolRow.PinItem) item(more, "Open DICOM files…")).pin().action().run();
    // invokeAndWait with an empty task returns only after the events queued before it have run, so
    // the row has been rebuilt with the pin.
    SwingUtilities.invokeAndWait(() -> {});
    int pinned = at(app, "Open DICOM files…");
    // The pinned tool sits between Hide all and Share.
    assertTrue(at(app, "Hide all") < pinned && pinned < at(app, "Share"), labels(app)::toString);
    bar(app, ImportToolBar.class).chooser = c -> List.of(RGB);
    button(app, "Open DICOM files…").doClick();
    assertEquals(2, app.viewer().getOpenSeries().size());

    // Removing Zoom and moving Pan one place left must put Pan before Window.
    app.row().remove(ReviewToolRow.ROW_ZOOM);
    app.row().move(ReviewToolRow.ROW_PAN, -1);
    List<String> arranged = labels(app);
    assertFalse(arranged.contains("Zoom"));
    assertTrue(arranged.indexOf("Pan") < arranged.indexOf("Window"), arranged::toString);

    // A second app on the same node restores the arrangement; reset, confirmed by the stub,
    // returns to the first labels, and a third app shows that the reset was stored.
    var again = app();
    assertEquals(arranged, labels(again));
    again.row().setConfirmReset(c -> true);
    again.row().confirmAndReset();
    assertEquals(first, labels(again));
    assertEquals(first, labels(app()));
  }

  @Test
  void narrowRowShowsIconsAndMovesShareAndPinsIntoMore() {
    var app = app(MONO);
    app.row().pin("classic.open");
    // At 50 pixels wide, every tool button loses its text, Share is hidden, and the pinned Open
    // tool drops into More.
    app.row().fitTo(50);
    for (Component c : app.row().getComponents()) {
      if (c instanceof ReviewToolRow<?>.ToolButton t) {
        assertNull(t.getText(), t.id);
      }
    }
    assertFalse(button(app, "Share").isVisible());
    assertEquals(List.of("classic.open"), app.row().droppedPins().stream().map(ReviewToolRow.Pinned::id).toList());
    List<String> more = texts(app.row().moreMenu().orElseThrow());
    // Dropped items are listed right under their headings: Open under NO ROOM ON THE ROW, and the
    // PNG export under SHARE.
    assertEquals(more.indexOf("NO ROOM ON THE ROW") + 1, more.indexOf("Open DICOM files…"), more::toString);
    assertEquals(more.indexOf("SHARE") + 1, more.indexOf("Save view as PNG…"), more::toString);

    // A very wide row brings back the labels, Share and the pin.
    app.row().fitTo(100_000);
    assertTrue(button(app, "Share").isVisible());
    assertEquals("Window", button(app, "Window").getText());
    assertEquals(List.of(), app.row().droppedPins());
  }

  @Test
  void viewMenuResetsTheLayoutAndDoubleClickShowsAViewAlone() {
    var app = app(MONO, RGB);
    // From 1 × 1, Default layout must return to 2 × 1 for the two series.
    app.viewer().changeLayoutModel(LayoutChoice.grid(1, 1));
    JPopupMenu menu = view(app, 0).contextMenu();
    assertTrue(texts(menu).contains("Custom layout…"), texts(menu)::toString);
    choose(menu, "Default layout");
    assertEquals(new Dimension(2, 1), app.viewer().getLayoutModel().getGridSize());

    View2d<?> v = view(app, 1);
    // A click count of 2 maximizes the view; a second double-click restores the grid.
    v.dispatchEvent(mouse(v, MouseEvent.MOUSE_CLICKED, 2));
    assertSame(v, app.viewer().maximized());
    v.dispatchEvent(mouse(v, MouseEvent.MOUSE_CLICKED, 2));
    assertNull(app.viewer().maximized());
  }

  // --- driving the app ------------------------------------------------------------------

  private Main.App app(File... files) {
    var app = Main.build(List.of(files), node);
    app.content().setSize(1200, 800);
    return app;
  }

  /**
   * Lays out the tree depth-first, each parent before its children, so that every child is laid
   * out inside its parent's new bounds.
   */
  private static void layOut(Component c) {
    if (c instanceof Container p) {
      p.doLayout();
      Arrays.stream(p.getComponents()).forEach(MainTest::layOut);
    }
  }

  /** A view of the viewer, laid out so that drags fall on the image. */
  private static View2d<?> view(Main.App app, int i) {
    layOut(app.content());
    return (View2d<?>) app.viewer().getImagePanels().get(i);
  }

  private static double value(View2d<?> v, String cmd) {
    // Unboxing fails with an exception when the value is absent or is not a Double.
    return (Double) v.getActionValue(cmd);
  }

  private static int[] pixels(View2d<?> v) {
    BufferedImage img = v.displayImage();
    // Reads the whole image into a new int array, row by row, with the image width as the scan
    // size.
    return img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
  }

  private static List<Boolean> info(Main.App app) {
    return app.viewer().getImagePanels().stream().map(v -> v.getInfoLayer().getVisible()).toList();
  }

  private static List<Boolean> drawings(Main.App app) {
    return app.viewer().getImagePanels().stream().map(v -> (Boolean) v.getActionValue(ActionW.DRAWINGS.cmd())).toList();
  }

  private static MouseEvent mouse(Component c, int id, int x, int y, int clicks) {
    // The BUTTON1_DOWN_MASK modifier makes drag events carry the held left button.
    return new MouseEvent(c, id, 0, InputEvent.BUTTON1_DOWN_MASK, x, y, clicks, false, MouseEvent.BUTTON1);
  }

  private static MouseEvent mouse(Component c, int id, int clicks) {
    return mouse(c, id, 10, 10, clicks);
  }

  /** A left drag of 40 x 70 pixels. */
  private static void drag(View2d<?> v) {
    // Press at (50, 50) and release at (90, 120): a drag of 40 across and 70 down.
    v.dispatchEvent(mouse(v, MouseEvent.MOUSE_PRESSED, 50, 50, 1));
    v.dispatchEvent(mouse(v, MouseEvent.MOUSE_DRAGGED, 90, 120, 0));
    v.dispatchEvent(mouse(v, MouseEvent.MOUSE_RELEASED, 90, 120, 1));
  }

  /** Clicks the row tool and checks it took the left button. */
  private static void use(Main.App app, String label, String cmd) {
    var tool = button(app, label);
    tool.doClick();
    // The tool must both take the left-button action and show itself as selected.
    assertEquals(cmd, app.eventManager().getMouseActions().getAction(MouseActions.LEFT));
    assertTrue(tool.isSelected(), label);
  }

  /** Index on the row of the widget labelled {@code label}, -1 when there is none. */
  private static int at(Main.App app, String label) {
    Component[] row = app.row().getComponents();
    for (int i = 0; i < row.length; i++) {
      // Only components with a matching ROW_LABEL count; unlabelled components such as arrows are
      // skipped.
      if (row[i] instanceof JComponent c && label.equals(c.getClientProperty(ReviewToolRow.ROW_LABEL))) {
        return i;
      }
    }
    return -1;
  }

  private static AbstractButton button(Main.App app, String label) {
    int i = at(app, label);
    assertTrue(i >= 0, label);
    return (AbstractButton) app.row().getComponent(i);
  }

  private static List<String> labels(Main.App app) {
    return Arrays.stream(app.row().getComponents())
        .map(c -> c instanceof JComponent j ? j.getClientProperty(ReviewToolRow.ROW_LABEL) : null)
        .filter(String.class::isInstance)
        .map(String.class::cast)
        .toList();
  }

  /** The drop-down behind a tool's options arrow: the bars' menu of the tool's type. */
  private static JPopupMenu options(Main.App app, String label) {
    var tool = (ReviewToolRow<?>.ToolButton) button(app, label);
    // The options arrow is the component right after its tool on the row; its menu is then looked
    // up by the tool's menu type across all bars.
    Component arrow = app.row().getComponent(at(app, label) + 1);
    assertTrue(arrow instanceof JButton && arrow.isVisible(), label);
    return dropDown(app, tool.menuType);
  }

  private static JPopupMenu dropDown(Main.App app, String type) {
    // Takes the first drop-down of that type on any bar and builds a fresh popup for each call.
    return app.bars().stream()
        .flatMap(b -> Arrays.stream(b.getComponent().getComponents()))
        .filter(c -> c instanceof DropDownButton d && d.getType().equals(type))
        .map(c -> ((DropDownButton) c).createPopupMenu())
        .findFirst()
        .orElseThrow(() -> new AssertionError("no drop-down " + type));
  }

  private static <T> T bar(Main.App app, Class<T> type) {
    return app.bars().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
  }

  private static List<String> texts(JPopupMenu menu) {
    // Headings are JLabels and entries are JMenuItems; separators and other components give null
    // and are dropped.
    return Arrays.stream(menu.getComponents())
        .map(c -> c instanceof JLabel l ? l.getText() : c instanceof JMenuItem m ? m.getText() : null)
        .filter(t -> t != null)
        .toList();
  }

  private static JMenuItem item(JPopupMenu menu, String text) {
    return Arrays.stream(menu.getComponents())
        .filter(c -> c instanceof JMenuItem m && text.equals(m.getText()))
        .map(JMenuItem.class::cast)
        .findFirst()
        .orElseThrow(() -> new AssertionError("no " + text + " in " + texts(menu)));
  }

  private static void choose(JPopupMenu menu, String text) {
    item(menu, text).doClick();
  }
}
