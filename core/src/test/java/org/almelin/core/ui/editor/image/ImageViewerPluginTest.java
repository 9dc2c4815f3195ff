/*
 * Checks double-clicking a view of the viewer's grid: the first double-click shows that view alone
 * at the grid's full size, and the second restores every view to its cell. The viewer comes from
 * Main.build with three sample files and a preferences node of its own, and its views are kept as
 * components in grid order.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.JComponent;

import net.miginfocom.swing.MigLayout;

import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class ImageViewerPluginTest {

  /**
   * A nanoTime suffix keeps each test's stored settings apart; removeNode drops them afterwards.
   */
  private final Preferences node = HostPreferences.userRoot().node("t" + System.nanoTime());
  private final Main.App app = Main.build(
      Stream.of("mono8_3frames", "rgb8", "palette8")
          .map(n -> new File("../ext/src/test/resources/" + n + ".dcm"))
          .toList(),
      node);
  private final List<JComponent> views =
      app.viewer().getImagePanels().stream().map(ViewCanvas::getJComponent).toList();

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  private static void doubleClick(JComponent view) {
    // A click count of 2 with button 1 is the double click the viewer reacts to.
    view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 2, false, MouseEvent.BUTTON1));
  }

  @Test
  void doubleClickShowsTheViewAloneAndTheNextLaysTheGridOutAgain() {
    JComponent view = views.get(3);
    var grid = view.getParent();
    app.viewer().setSize(400, 300);
    app.viewer().doLayout();
    doubleClick(view);
    // The grid is laid out again so that the lone view takes the grid's size before the size
    // check.
    grid.doLayout();
    assertSame(view, app.viewer().maximized());
    assertEquals(List.of(false, false, false, true), views.stream().map(Component::isVisible).toList());
    assertEquals(grid.getSize(), view.getSize());
    doubleClick(view);
    assertNull(app.viewer().maximized());
    var layout = (MigLayout) grid.getLayout();
    for (int i = 0; i < views.size(); i++) {
      assertTrue(views.get(i).isVisible());
      // Cells are "cell column row" in a grid two columns wide, so i = 3 gives "cell 1 1".
      assertEquals("cell " + i % 2 + " " + i / 2, layout.getComponentConstraints(views.get(i)));
    }
  }

  @Test
  void aViewOutsideTheGridIsNotShownAlone() {
    // A view that is not in the grid is ignored: nothing becomes maximized and nothing is hidden.
    app.viewer().maximize(new View2d<>(app.eventManager()));
    assertNull(app.viewer().maximized());
    assertTrue(views.stream().allMatch(Component::isVisible));
  }
}
