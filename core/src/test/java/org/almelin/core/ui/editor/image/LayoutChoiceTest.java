/*
 * Checks LayoutChoice: clamping grid dimensions to the range 1 to 6, reset going back to the
 * layout suited to the open series, and the two menu items that addTo adds for the viewer selected
 * at that moment. Each test builds the viewer with three sample files on a fresh preferences node.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.almelin.core.api.gui.layout.MigLayoutModel;
import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class LayoutChoiceTest {

  private final Preferences node = HostPreferences.userRoot().node("t" + System.nanoTime());
  private final Main.App app = Main.build(
      Stream.of("mono8_3frames", "rgb8", "palette8")
          .map(n -> new File("../ext/src/test/resources/" + n + ".dcm"))
          .toList(),
      node);
  private final ImageViewerPlugin<?> viewer = app.viewer();

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  @Test
  void clampKeepsOneToSixAndGridClampsBothDimensions() {
    // 0 and -3 clamp up to 1 and 9 down to 6; grid applies the same clamp to both arguments.
    assertAll(
        () -> assertEquals(1, LayoutChoice.clamp(0)),
        () -> assertEquals(6, LayoutChoice.clamp(9)),
        () -> assertEquals(1, LayoutChoice.clamp(-3)),
        () -> assertEquals(
            new MigLayoutModel(1, 6, ImageViewerPlugin.view2dClass.getName()), LayoutChoice.grid(0, 9)));
  }

  @Test
  void resetGoesBackToTheBestLayoutForTheOpenSeries() {
    // Starting from a 1 × 1 grid makes sure that reset has something to change.
    viewer.changeLayoutModel(LayoutChoice.grid(1, 1));
    LayoutChoice.reset(viewer);
    assertEquals(new Dimension(2, 2), viewer.getLayoutModel().getGridSize());
    // Three series in a 2 × 2 grid fill three views in order; the fourth view holds a null series.
    var shown = new ArrayList<Object>(viewer.getOpenSeries());
    shown.add(null);
    assertEquals(shown, viewer.getImagePanels().stream().map(ViewCanvas::getSeries).toList());
  }

  @Test
  void addToAddsCustomAndResetForTheViewerSelectedWhenBuilt() {
    viewer.changeLayoutModel(LayoutChoice.grid(1, 1));
    var popup = new JPopupMenu();
    LayoutChoice.addTo(popup, app.eventManager());
    // Keeps only the menu items, skipping separators and any other components.
    var items = Stream.of(popup.getComponents()).<JMenuItem>mapMulti((c, out) -> {
      if (c instanceof JMenuItem i) out.accept(i);
    }).toList();
    assertEquals(List.of("Custom layout…", "Default layout"), items.stream().map(JMenuItem::getText).toList());
    // Clearing the selection before the click shows that the item keeps the viewer that was
    // selected when addTo ran.
    app.eventManager().setSelectedView2dContainer(null);
    items.get(1).doClick();
    assertEquals(new Dimension(2, 2), viewer.getLayoutModel().getGridSize());
    var none = new JPopupMenu();
    LayoutChoice.addTo(none, app.eventManager());
    // With no selected container, addTo adds nothing at all.
    assertEquals(0, none.getComponentCount());
  }
}
