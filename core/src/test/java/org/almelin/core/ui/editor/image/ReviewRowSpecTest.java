/*
 * Unit tests for ReviewRowSpec. A helper builds specs from tools, groups and covered ids, with
 * empty or fixed values for the other constructor arguments. The tests check which group shapes
 * the constructor rejects, which bars the built-in REVIEW and MPR specs say they drive, and the
 * menu and id sets each spec reports for its row.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.almelin.core.api.gui.util.ActionW;
import org.almelin.core.ui.editor.image.ReviewRowSpec.Borrow;
import org.almelin.core.ui.editor.image.ReviewRowSpec.Tool;
import org.junit.jupiter.api.Test;

class ReviewRowSpecTest {

  /**
   * A last group that holds only ao.share. The constructor test rejects any fourth group that
   * holds more than this, so every valid spec here ends with it.
   */
  private static final List<String> SHARE = List.of("ao.share");

  /**
   * An empty class whose simple name is ViewerToolBar. drives(Class) is expected to match it for
   * MPR even though it is nested in the test, while the string "x.ViewerToolBar" is expected not
   * to match.
   */
  static class ViewerToolBar {}

  /**
   * Passes empty sets and maps, Borrow.ofBars() and false for the other arguments, so each test
   * varies only the tools, the groups and the covered ids.
   */
  private static ReviewRowSpec spec(List<Tool> tools, List<List<String>> groups, Set<String> covered) {
    return new ReviewRowSpec(tools, groups, Set.of(), Map.of(), Borrow.ofBars(), Map.of(), false, covered);
  }

  @Test
  void constructorRequiresFourGroupsEndingWithShare() {
    // Each of three shapes must throw: three groups, five groups, and four groups whose last group
    // holds "x" besides ao.share.
    assertAll(
        () -> assertThrows(IllegalArgumentException.class,
            () -> spec(List.of(), List.of(List.of(), List.of(), SHARE), Set.of())),
        () -> assertThrows(IllegalArgumentException.class,
            () -> spec(List.of(), List.of(List.of(), List.of(), List.of(), List.of(), SHARE), Set.of())),
        () -> assertThrows(IllegalArgumentException.class,
            () -> spec(List.of(), List.of(List.of(), List.of(), List.of(), List.of("ao.share", "x")), Set.of())));
  }

  @Test
  void drivesReplacedBarsBySimpleName() {
    // The string overload takes only an exact simple name, so a qualified name is refused.
    // TemplatingToolBar is driven by REVIEW but not by MPR.
    assertAll(
        () -> assertTrue(ReviewRowSpec.REVIEW.drives("TemplatingToolBar")),
        () -> assertFalse(ReviewRowSpec.MPR.drives("TemplatingToolBar")),
        () -> assertFalse(ReviewRowSpec.MPR.drives("x.ViewerToolBar")),
        () -> assertTrue(ReviewRowSpec.MPR.drives(ViewerToolBar.class)),
        () -> assertFalse(ReviewRowSpec.MPR.drives(String.class)));
  }

  @Test
  void rowMenusHoldToolMenusLeftAndViewMenus() {
    String wl = ActionW.WINLEVEL.cmd(), measure = ActionW.DRAW_MEASURE.cmd(), synch = ActionW.SYNCH.cmd();
    assertEquals(
        Set.of(wl, "zoom", measure, ActionW.DRAW_GRAPHICS.cmd(), "left", "layout", synch),
        ReviewRowSpec.REVIEW.rowMenus());
    assertEquals(Set.of(wl, "zoom", measure, "left", "layout", synch), ReviewRowSpec.MPR.rowMenus());
    // A spec with a single pan tool, whose third argument is null, and with otherwise empty groups
    // gives only "left". So zoom, layout and synch come from what REVIEW and MPR hold, not from
    // every spec.
    var bare = spec(List.of(new Tool("p", "pan", null)), List.of(List.of("p"), List.of(), List.of(), SHARE), Set.of());
    assertEquals(Set.of("left"), bare.rowMenus());
  }

  @Test
  void rowIdsHoldResetDeleteAndCovered() {
    assertEquals(Set.of("reset", "delete"), ReviewRowSpec.MPR.rowIds());
    var draw = new Tool("d", ActionW.DRAW.cmd(), ActionW.DRAW_GRAPHICS.cmd());
    var pan = new Tool("p", "pan", null);
    var groups = List.of(List.of("d", "p"), List.<String>of(), List.<String>of(), SHARE);
    // The DRAW tool brings "delete", and the covered id "x" is added to it. "reset" does not
    // appear here, and the pan-only spec below gives an empty set.
    assertEquals(Set.of("delete", "x"), spec(List.of(draw), groups, Set.of("x")).rowIds());
    assertEquals(Set.of(), spec(List.of(pan), groups, Set.of()).rowIds());
  }
}
