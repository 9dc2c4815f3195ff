/*
 * Checks PinchZoom's pure helpers: zoomAfter(zoom, magnification, min, max), and the test of an
 * os.name value for a Mac.
 */
package org.almelin.core.ui.editor.image;

import static org.almelin.core.ui.editor.image.PinchZoom.zoomAfter;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PinchZoomTest {

  @Test
  void zoomAfterClampsTheFactorToHalfAndDouble() {
    // The factor 1 + m is held between 0.5 and 2: 1.1 passes as is, 0.2 rises to 0.5, and for 3
    // the factor 6 falls to 2, giving 6.
    assertAll(
        () -> assertEquals(1.1, zoomAfter(1, 0.1, 0.01, 10), 1e-12),
        () -> assertEquals(0.5, zoomAfter(1, -0.8, 0.01, 10), 1e-12),
        () -> assertEquals(6.0, zoomAfter(3, 5, 0.01, 10), 1e-12));
  }

  @Test
  void zoomAfterKeepsTheZoomInRange() {
    // 1 × 2 = 2 is capped at the maximum of 1.5, and 1 × 0.5 is raised to the minimum of 0.8.
    assertEquals(1.5, zoomAfter(1, 1, 0.01, 1.5), 1e-12);
    assertEquals(0.8, zoomAfter(1, -0.5, 0.8, 10), 1e-12);
  }

  @Test
  void zoomAfterLeavesInvalidInputUnchanged() {
    // A zoom that is NaN, infinite, zero or negative, or a magnification that is not finite,
    // leaves the zoom unchanged.
    assertAll(
        () -> assertEquals(Double.NaN, zoomAfter(Double.NaN, 0.1, 0.01, 10)),
        () -> assertEquals(Double.POSITIVE_INFINITY, zoomAfter(Double.POSITIVE_INFINITY, 0.1, 0.01, 10)),
        () -> assertEquals(0.0, zoomAfter(0, 0.1, 0.01, 10)),
        () -> assertEquals(-1.0, zoomAfter(-1, 0.1, 0.01, 10)),
        () -> assertEquals(1.0, zoomAfter(1, Double.NaN, 0.01, 10)),
        () -> assertEquals(1.0, zoomAfter(1, Double.NEGATIVE_INFINITY, 0.01, 10)));
  }

  @Test
  void isMacMatchesMacOsNamesIgnoringCase() {
    // Case is ignored, but "Linux mac" shows that containing "mac" is not enough; null is not a
    // Mac.
    assertAll(
        () -> assertTrue(PinchZoom.isMac("Mac OS X")),
        () -> assertTrue(PinchZoom.isMac("MACOS")),
        () -> assertFalse(PinchZoom.isMac("Windows 11")),
        () -> assertFalse(PinchZoom.isMac("Linux mac")),
        () -> assertFalse(PinchZoom.isMac(null)));
  }
}
