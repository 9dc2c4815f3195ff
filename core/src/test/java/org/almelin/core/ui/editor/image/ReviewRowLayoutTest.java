/*
 * Checks ReviewRowLayout, a value holding three id lists: order, pinned and removed. arrange
 * applies it to groups of tool ids; pin, remove and move return a new layout, or the same one when
 * nothing changes; write, read and clear store it in a preferences node. Each test builds layouts
 * directly, and only the storage tests use the node.
 */
package org.almelin.core.ui.editor.image;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.almelin.stubs.HostPreferences;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.osgi.service.prefs.Preferences;

class ReviewRowLayoutTest {

  /**
   * Four groups, the third empty and the last holding the share tool.
   */
  private static final List<List<String>> G =
      List.of(List.of("a", "b", "c"), List.of("d"), List.of(), List.of("ao.share"));
  private static final Predicate<String> ALL = id -> true;

  private final Preferences node = HostPreferences.userRoot().node("test-" + System.nanoTime());

  @AfterEach
  void removeNode() throws Exception {
    node.removeNode();
  }

  private static ReviewRowLayout layout(List<String> order, List<String> pinned, List<String> removed) {
    return new ReviewRowLayout(order, pinned, removed);
  }

  @Test
  void arrangeFollowsOrderInsertsUnlistedAndDropsRemoved() {
    var l = layout(List.of("c", "a", "g", "f", "z"), List.of(), List.of("g", "h"));
    // In [a, b, c, d], the listed ids c and a swap into order, and each unlisted id stays right
    // after the id it followed, giving c, d, a, b. g and h are removed, leaving an empty group; e,
    // unlisted, stays before f; z matches nothing.
    assertEquals(
        List.of(List.of("c", "d", "a", "b"), List.of(), List.of("e", "f")),
        l.arrange(List.of(List.of("a", "b", "c", "d"), List.of("g", "h"), List.of("e", "f"))));
  }

  @Test
  void pinRestoresStandardToolAndPinsOtherOnce() {
    var l = layout(List.of(), List.of(), List.of("a"));
    // Pinning a removed standard tool only takes it off the removed list.
    assertEquals(layout(List.of(), List.of(), List.of()), l.pin("a", G));
    // An id in no group goes on the pinned list, and pinning it again returns the same layout.
    var pinned = l.pin("x", G);
    assertEquals(List.of("x"), pinned.pinned());
    assertEquals(List.of("a"), pinned.removed());
    assertSame(pinned, pinned.pin("x", G));
  }

  @Test
  void removeUnpinsFirstThenRemovesStandardTool() {
    var l = layout(List.of(), List.of("a", "x"), List.of());
    // A pinned standard tool is unpinned first, removed on the next call, and after that remove
    // returns the same layout, as it does for an unknown id.
    var unpinned = l.remove("a", G);
    assertEquals(layout(List.of(), List.of("x"), List.of()), unpinned);
    var removed = unpinned.remove("a", G);
    assertEquals(layout(List.of(), List.of("x"), List.of("a")), removed);
    assertSame(removed, removed.remove("a", G));
    assertSame(removed, removed.remove("y", G));
  }

  @Test
  void moveSwapsWithNearestShownToolAndRewritesOrder() {
    var l = layout(List.of("z"), List.of(), List.of());
    assertEquals(
        List.of("c", "b", "a", "d", "ao.share", "z"),
        l.move("a", 1, G, id -> !id.equals("b")).order());
    // c cannot pass into the next group, a cannot move left from the start, a lone shown tool has
    // no neighbour, and an unknown id cannot move.
    assertAll(
        () -> assertTrue(l.canMove("a", 1, G, ALL)),
        () -> assertFalse(l.canMove("c", 1, G, ALL)),
        () -> assertFalse(l.canMove("a", -1, G, ALL)),
        () -> assertFalse(l.canMove("a", 1, G, id -> id.equals("a"))),
        () -> assertFalse(l.canMove("y", 1, G, ALL)));
  }

  @Test
  void moveSwapsWithinPinnedList() {
    var l = layout(List.of("b"), List.of("p", "q", "r"), List.of());
    assertEquals(
        layout(List.of("b"), List.of("r", "q", "p"), List.of()),
        l.move("r", -1, G, id -> !id.equals("q")));
  }

  @Test
  void writeStoresJoinedListsAndVersionAndReadRestores() {
    // A stale removed key must be deleted when write stores an empty removed list.
    node.put(ReviewRowLayout.REMOVED, "old");
    var l = layout(List.of("a", "b"), List.of("p"), List.of());
    l.write(node);
    // Lists are stored joined by commas, together with the version; read(null) gives DEFAULT.
    assertAll(
        () -> assertEquals("a,b", node.get(ReviewRowLayout.ORDER, null)),
        () -> assertEquals("p", node.get(ReviewRowLayout.PINNED, null)),
        () -> assertNull(node.get(ReviewRowLayout.REMOVED, null)),
        () -> assertEquals(ReviewRowLayout.VERSION, node.getInt(ReviewRowLayout.VERSION_KEY, 0)),
        () -> assertEquals(l, ReviewRowLayout.read(node)),
        () -> assertEquals(ReviewRowLayout.DEFAULT, ReviewRowLayout.read(null)));
  }

  @Test
  void clearEmptiesTheNode() throws Exception {
    layout(List.of("a"), List.of("p"), List.of("b")).write(node);
    // clear removes every key, after which read gives DEFAULT.
    ReviewRowLayout.clear(node);
    assertEquals(0, node.keys().length);
    assertEquals(ReviewRowLayout.DEFAULT, ReviewRowLayout.read(node));
  }

  @Test
  void constructorDropsBlanksStripsAndDeduplicates() {
    // Ids are trimmed, blanks and nulls are dropped, duplicates keep their first place, and a null
    // list becomes empty.
    var l = new ReviewRowLayout(List.of(" a ", "", "  ", "a", "b"), null, Arrays.asList("c", null));
    assertEquals(layout(List.of("a", "b"), List.of(), List.of("c")), l);
  }
}
