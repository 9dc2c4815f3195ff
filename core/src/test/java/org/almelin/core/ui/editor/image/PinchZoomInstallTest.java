/*
 * Checks a pinch on a view wired by Main.build. Off a Mac, a magnify event does nothing. After
 * PinchZoom.install runs with os.name set to a Mac name, a pinch selects the view and scales its
 * zoom by 1 + the magnification, kept within the zoom slider's range, while the other view keeps
 * its zoom.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import com.apple.eawt.event.GestureUtilities;

import java.io.File;
import java.util.List;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

/** A pinch on a view of the viewer as the program wires it, through the gesture stand-in. */
class PinchZoomInstallTest {

  private final Preferences node = HostPreferences.userRoot().node("t" + System.nanoTime());

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  @Test
  void pinchSelectsTheViewAndZoomsItWithinTheSlider() {
    var app = Main.build(List.of(new File("../ext/src/test/resources/mono8_3frames.dcm"),
        new File("../ext/src/test/resources/rgb8.dcm")), node);
    var viewer = app.viewer();
    var first = viewer.getImagePanels().get(0);
    var view = viewer.getImagePanels().get(1);
    // Selecting the other view first lets the test see the pinch move the selection.
    viewer.setSelectedImagePane(first);
    var zoom = app.eventManager().getAction(ActionW.ZOOM).orElseThrow();
    double before = zoom(view);
    // Made off a Mac, the views carry no gesture listener: a pinch does nothing yet.
    GestureUtilities.magnify(view.getJComponent(), 0.5);
    assertSame(first, viewer.getSelectedViewCanvas());

    String os = System.getProperty("os.name");
    // install reads os.name, so it is set to a Mac name only for this call and restored in finally
    // for the tests that follow.
    System.setProperty("os.name", "Mac OS X");
    try {
      PinchZoom.install(view);
    } finally {
      System.setProperty("os.name", os);
    }
    GestureUtilities.magnify(view.getJComponent(), 0.5);
    assertSame(view, viewer.getSelectedViewCanvas());
    // A magnification of 0.5 multiplies the zoom by 1.5.
    assertEquals(before * 1.5, zoom(view), 1e-9);

    double max = zoom.toModelValue(zoom.getSliderMax());
    double min = zoom.toModelValue(zoom.getSliderMin());
    // Twenty large pinches overshoot in either direction, so the zoom must stop at the slider's
    // maximum or minimum, converted to a zoom value.
    for (int i = 0; i < 20; i++) {
      GestureUtilities.magnify(view.getJComponent(), 10);
    }
    assertEquals(max, zoom(view), 1e-9);
    for (int i = 0; i < 20; i++) {
      GestureUtilities.magnify(view.getJComponent(), -10);
    }
    assertEquals(min, zoom(view), 1e-9);
    assertEquals(before, zoom(first), 1e-9, "the other view keeps its zoom");
  }

  private static double zoom(ViewCanvas<?> view) {
    return (Double) view.getActionValue(ActionW.ZOOM.cmd());
  }
}
