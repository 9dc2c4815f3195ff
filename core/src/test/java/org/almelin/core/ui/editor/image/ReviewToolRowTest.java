/*
 * Swing tests of ReviewToolRow, built by Main.build over a three-frame test DICOM file with a
 * fresh preferences node for each test, which is removed afterwards. They cover: tool selection
 * following the left mouse action; pinning by a click in a submenu's pin zone; the width-driven
 * choice of compaction level and of dropped pins; which texts each level hides; the sections of
 * the More menu; and how pin, remove, move and reset are written to the node.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.editor.image.ReviewToolRow.Level;
import org.almelin.core.ui.util.Toolbar;
import org.almelin.core.ui.util.WtoolBar;
import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class ReviewToolRowTest {

  /**
   * System.nanoTime in the name gives each test instance its own child node, so keys stored by one
   * test do not reach another. removeNode deletes the node after each test.
   */
  private final Preferences node = HostPreferences.userRoot().node("t" + System.nanoTime());
  /**
   * The path is relative to the working directory; from the core module it leads to the ext
   * module's test resources.
   */
  private final Main.App app =
      Main.build(List.of(new File("../ext/src/test/resources/mono8_3frames.dcm")), node);
  private final ReviewToolRow<?> row = app.row();

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  /** The texts of a row's or menu's visible labels and buttons, in order. */
  private static List<String> texts(Component[] components) {
    return Stream.of(components)
        .<String>mapMulti((c, out) -> {
          // Only labels and buttons carry text. Hidden components and empty texts are skipped, so
          // a text that a level takes off stops counting as soon as its component is hidden.
          String s = c instanceof JLabel l ? l.getText() : c instanceof AbstractButton b ? b.getText() : null;
          if (c.isVisible() && s != null && !s.isEmpty()) out.accept(s);
        })
        .toList();
  }

  private List<String> selectedTools() throws Exception {
    SwingUtilities.invokeAndWait(() -> {}); // syncTool replays itself on the event thread
    return Stream.of(row.getComponents())
        .<String>mapMulti((c, out) -> {
          // Reads the id of each selected ToolButton straight from the row's children, so an empty
          // list means no tool is selected.
          if (c instanceof ReviewToolRow.ToolButton t && t.isSelected()) out.accept(t.id);
        })
        .toList();
  }

  @Test
  void syncToolSelectsTheToolOfTheLeftActionOrNone() throws Exception {
    row.attach();
    app.eventManager().changeLeftMouseAction(ActionW.PAN.cmd());
    assertEquals(List.of("ao.pan"), selectedTools());
    // An unknown command must clear the selection rather than leave ao.pan selected.
    app.eventManager().changeLeftMouseAction("unknown");
    assertEquals(List.of(), selectedTools());
  }

  @Test
  void aLeftClickOnASubmenuPinZonePins() {
    var pinned = new ArrayList<String>();
    var menu = new ReviewToolRow.PinMenu("Measure", new ReviewToolRow.Pin("tip", () -> pinned.add("ao.measure")));
    menu.setSize(200, 20);
    // The open popup consumes a submenu's release, so only the click reaches it; the pin zone of a
    // 200 px submenu is 156..181, before its 18 px arrow column.
    menu.processMouseEvent(new MouseEvent(menu, MouseEvent.MOUSE_CLICKED, 0, 0, 170, 10, 1, false, MouseEvent.BUTTON1));
    assertEquals(List.of("ao.measure"), pinned);
  }

  @Test
  void levelForPicksTheRichestLevelThatFitsAndPinsLeaveFromTheEnd() {
    row.pin("classic.open");
    row.pin("ao.mouse"); // wider than the first pin: a menu button
    // w[l] is the row's preferred width when laid out at level l. invalidate drops the cached
    // size, so each level is measured afresh.
    int[] w = IntStream.rangeClosed(0, Level.LAST).map(l -> {
      row.applyLevel(l);
      row.invalidate();
      return row.getPreferredSize().width;
    }).toArray();
    // The widths serve as thresholds. w[0] fits level 0, and one pixel less steps to PINNED_ICONS.
    // w[VIEW_ICONS] gives VIEW_ICONS. Anything below w[LAST - 1] gives LAST. At w[LAST], no pins
    // need dropping.
    assertAll(
        () -> assertEquals(0, row.levelFor(w[0])),
        () -> assertEquals(Level.PINNED_ICONS, row.levelFor(w[0] - 1)),
        () -> assertEquals(Level.VIEW_ICONS, row.levelFor(w[Level.VIEW_ICONS])),
        () -> assertEquals(Level.LAST, row.levelFor(w[Level.LAST - 1] - 1)),
        () -> assertEquals(0, row.pinsToDrop(w[Level.LAST])));
    // At one pixel short of w[LAST], the row stays at LAST and hides pins from the end. ao.mouse,
    // pinned last, goes first, and the row ends narrower than w[LAST].
    row.fitTo(w[Level.LAST] - 1);
    assertEquals(Level.LAST, row.level());
    assertTrue(row.getPreferredSize().width < w[Level.LAST]);
    assertEquals(List.of("ao.mouse"), row.droppedPins().stream().map(ReviewToolRow.Pinned::id).toList());
    var last = row.droppedPins().getFirst().button();
    assertFalse(last.isVisible());
    int lastWidth = last.getPreferredSize().width;
    // Example: a width of w[LAST] minus the hidden button's width fits with only ao.mouse dropped.
    // One pixel less also needs classic.open dropped, which gives 2.
    assertEquals(1, row.pinsToDrop(w[Level.LAST] - lastWidth));
    assertEquals(2, row.pinsToDrop(w[Level.LAST] - lastWidth - 1));
  }

  @Test
  void applyLevelTakesLabelsOffGroupByGroupButAnIconlessButtonKeepsItsText() {
    // Its simple name is one that ReviewRowSpec.REVIEW drives. Its own "Plan" button text is never
    // among the row's texts at any level.
    class TemplatingToolBar extends WtoolBar {
      TemplatingToolBar() {
        super("plan", 70);
        add(new JButton("Plan"));
      }
    }
    var plain = new JButton("Plain");
    // Tagged with TOOL_ID "plain" and added to the fourth bar, it is then pinned as classic.plain.
    // Having no icon, it keeps "Plain" at every level.
    plain.putClientProperty(ReviewToolRow.TOOL_ID, "plain");
    app.bars().get(3).getComponent().add(plain);
    var bars = Stream.<Toolbar>concat(app.bars().stream(), Stream.of(new TemplatingToolBar())).toList();
    var r = new ReviewToolRow<>(app.eventManager(), () -> bars, 0);
    r.pin("classic.open");
    r.pin("classic.plain");
    // Entry l lists the texts that vanish on reaching level l; level 0 loses none. expected starts
    // as all of them plus Plain and More, and each pass removes that level's losses, so a text
    // once gone must stay gone at higher levels.
    List<List<String>> lost = List.of(
        List.of(),
        List.of("Open DICOM files…"),
        List.of("Layout", "Sync", "Reset", "Hide info", "Hide all"),
        List.of("Share"),
        List.of("Templates"),
        List.of("Annotate"),
        List.of("Window", "Zoom", "Pan", "Measure"));
    Set<String> expected = lost.stream().flatMap(List::stream).collect(Collectors.toCollection(HashSet::new));
    expected.addAll(List.of("Plain", "More"));
    for (int l = 0; l <= Level.LAST; l++) {
      lost.get(l).forEach(expected::remove);
      r.applyLevel(l);
      assertEquals(expected, new HashSet<>(texts(r.getComponents())), "level " + l);
    }
  }

  private List<String> more() {
    // Skips the menu's first visible text, so the compared lists begin at the first section
    // heading.
    return texts(row.moreMenu().orElseThrow().getComponents()).stream().skip(1).toList();
  }

  @Test
  void moreMenuListsWhatTheRowDoesNotShowUnderSectionHeadings() {
    row.remove("ao.zoom");
    // With ao.zoom removed, Zoom is listed under REMOVED, ahead of the IMAGE and STUDY sections.
    assertEquals(List.of("REMOVED", "Zoom", "IMAGE", "Mouse buttons", "STUDY", "Open DICOM files…"), more());
    row.pin("classic.open");
    // A width of 0 leaves no room, so the pinned open command moves to a leading NO ROOM ON THE
    // ROW section, and a SHARE section appears.
    row.fitTo(0);
    assertEquals(
        List.of("NO ROOM ON THE ROW", "Open DICOM files…", "REMOVED", "Zoom", "IMAGE", "Mouse buttons",
            "SHARE", "Save view as PNG…"),
        more());
  }

  @Test
  void pinRemoveMoveAndResetAreWrittenToTheStore() throws Exception {
    row.remove("ao.zoom");
    row.pin("ao.zoom"); // back to the default: nothing stored
    // Removing and then re-pinning zoom returns to the default layout, and the node then holds no
    // keys at all.
    assertArrayEquals(new String[0], node.keys());
    row.pin("classic.open");
    row.remove("ao.zoom");
    row.move("ao.pan", -1);
    assertEquals("classic.open", node.get("pinned", null));
    assertEquals("ao.zoom", node.get("removed", null));
    // After move("ao.pan", -1), the stored order begins ao.pan, ao.window, ao.measure, so pan
    // moved one place to the left.
    assertTrue(node.get("order", "").startsWith("ao.pan,ao.window,ao.measure,"), node.get("order", ""));
    // A confirmer that returns false leaves the stored removal in place. One that returns true
    // clears every key and restores the default layout.
    row.setConfirmReset(c -> false);
    row.confirmAndReset();
    assertEquals("ao.zoom", node.get("removed", null));
    row.setConfirmReset(c -> true);
    row.confirmAndReset();
    assertArrayEquals(new String[0], node.keys());
    assertTrue(row.rowLayout().isDefault());
  }
}
