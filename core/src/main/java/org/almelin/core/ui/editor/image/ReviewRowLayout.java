package org.almelin.core.ui.editor.image;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Predicate;

import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The user's personalization of the Review tool row: its buttons' order, the tools pinned to it,
 * and the standard buttons removed from it. Stored in a preference node as ids joined with ",";
 * this record only stores, reads and edits.
 */
public record ReviewRowLayout(List<String> order, List<String> pinned, List<String> removed) {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReviewRowLayout.class);

  /** The name of the preference node holding the row. */
  public static final String NODE = "reviewtoolrow";

  /**
   * Written with every write; read does not look at it.
   */
  public static final int VERSION = 1;

  static final String VERSION_KEY = "version";
  static final String ORDER = "order";
  static final String PINNED = "pinned";
  static final String REMOVED = "removed";

  /** The factory state: nothing customized. */
  public static final ReviewRowLayout DEFAULT = new ReviewRowLayout(List.of(), List.of(), List.of());

  /**
   * Normalizes every list: null becomes empty, blanks are dropped, ids are stripped, and
   * duplicates are removed keeping the first. The result is immutable.
   */
  public ReviewRowLayout {
    order = clean(order);
    pinned = clean(pinned);
    removed = clean(removed);
  }

  public static ReviewRowLayout read(Preferences viewerNode) {
    if (viewerNode == null) {
      return DEFAULT;
    }
    // A missing key reads as "", which splits to [""] and is then cleaned to an empty list.
    return new ReviewRowLayout(
        split(viewerNode.get(ORDER, "")), split(viewerNode.get(PINNED, "")), split(viewerNode.get(REMOVED, "")));
  }

  public void write(Preferences viewerNode) {
    if (viewerNode == null) {
      return;
    }
    viewerNode.putInt(VERSION_KEY, VERSION);
    putList(viewerNode, ORDER, order);
    putList(viewerNode, PINNED, pinned);
    putList(viewerNode, REMOVED, removed);
    flush(viewerNode);
  }

  private static void putList(Preferences viewerNode, String key, List<String> ids) {
    // An empty list removes its key rather than storing "", so the node holds only what is
    // customized.
    if (ids.isEmpty()) {
      viewerNode.remove(key);
    } else {
      viewerNode.put(key, String.join(",", ids));
    }
  }

  /** Forgets the row: clears the whole node and flushes it at once. */
  public static void clear(Preferences viewerNode) {
    if (viewerNode == null) {
      return;
    }
    try {
      // A failed clear is logged, and the flush is still attempted.
      viewerNode.clear();
    } catch (BackingStoreException | IllegalStateException e) {
      LOGGER.warn("Cannot clear the Review row layout", e);
    }
    flush(viewerNode);
  }

  /** Persists the node now. */
  private static void flush(Preferences viewerNode) {
    try {
      viewerNode.flush();
    } catch (BackingStoreException | IllegalStateException e) {
      LOGGER.warn("Cannot store the Review row layout", e);
    }
  }

  /** {@code true} when nothing is customized. */
  public boolean isDefault() {
    return order.isEmpty() && pinned.isEmpty() && removed.isEmpty();
  }

  /**
   * The row's groups as shown: each group in the saved order, tools missing from that order
   * inserted after their nearest preceding tool of the group, removed tools left out. A group
   * that empties is kept as an empty list.
   */
  public List<List<String>> arrange(List<List<String>> groups) {
    List<List<String>> result = new ArrayList<>();
    for (List<String> group : groups) {
      List<String> shown = new ArrayList<>();
      // The saved order comes first, keeping only this group's ids that are not removed.
      for (String id : order) {
        if (group.contains(id) && !removed.contains(id)) {
          shown.add(id);
        }
      }
      // Example: group [a, b, c, d] with order [c, a] starts as [c, a]. b goes after a, giving [c,
      // a, b]. d goes after c, its nearest preceding placed tool, giving [c, d, a, b].
      for (int i = 0; i < group.size(); i++) {
        String id = group.get(i);
        if (!shown.contains(id) && !removed.contains(id)) {
          // Unlisted: right after the nearest preceding tool of the group already placed, else first.
          int at = 0;
          for (int j = i - 1; j >= 0; j--) {
            int before = shown.indexOf(group.get(j));
            if (before >= 0) {
              at = before + 1;
              break;
            }
          }
          shown.add(at, id);
        }
      }
      result.add(List.copyOf(shown));
    }
    return List.copyOf(result);
  }

  /** Pins the tool; a standard tool is instead restored from the removed ones. */
  public ReviewRowLayout pin(String id, List<List<String>> groups) {
    // Pinning a standard tool that was never removed yields an equal layout.
    if (isStandard(id, groups)) {
      // A standard tool pins back from "removed" instead of being duplicated as pinned.
      return new ReviewRowLayout(order, pinned, without(removed, id));
    }
    return pinned.contains(id) ? this : new ReviewRowLayout(order, with(pinned, id), removed);
  }

  /** Removes the tool: out of the pinned list, or out of the row for this personalization. */
  public ReviewRowLayout remove(String id, List<List<String>> groups) {
    // The pinned list is checked first, so an id that is both pinned and standard is unpinned
    // first.
    if (pinned.contains(id)) {
      return new ReviewRowLayout(order, without(pinned, id), removed);
    }
    if (isStandard(id, groups) && !removed.contains(id)) {
      return new ReviewRowLayout(order, pinned, with(removed, id));
    }
    return this;
  }

  /**
   * Moves the tool by {@code step} within the pinned list or within its arranged group, swapping it
   * with the nearest tool in that direction that is {@code shown}. For a standard tool, the order
   * is rewritten from the arranged groups with the moved one. Returns this when there is no move.
   */
  public ReviewRowLayout move(String id, int step, List<List<String>> groups, Predicate<String> shown) {
    if (pinned.contains(id)) {
      List<String> moved = swapped(pinned, id, step, shown);
      return moved == null ? this : new ReviewRowLayout(order, moved, removed);
    }
    // The move works on the arranged groups, so removed tools are never crossed.
    List<List<String>> arranged = arrange(groups);
    for (List<String> group : arranged) {
      if (group.contains(id)) {
        List<String> moved = swapped(group, id, step, shown);
        if (moved == null) {
          return this;
        }
        List<String> newOrder = new ArrayList<>();
        for (List<String> g : arranged) {
          // Identity picks the exact group that was found, even if another group has equal
          // contents.
          newOrder.addAll(g == group ? moved : g);
        }
        // arrange drops saved entries that belong to no group; keep them.
        order.stream().filter(o -> !isStandard(o, groups)).forEach(newOrder::add);
        return new ReviewRowLayout(newOrder, pinned, removed);
      }
    }
    return this;
  }

  /** {@code true} when {@link #move} finds a neighbor to cross. */
  public boolean canMove(String id, int step, List<List<String>> groups, Predicate<String> shown) {
    // Computes the whole move and compares by record value, so this is as costly as move.
    return !move(id, step, groups, shown).equals(this);
  }

  private static List<String> swapped(List<String> list, String id, int step, Predicate<String> shown) {
    int from = list.indexOf(id);
    if (from < 0) {
      return null;
    }
    // The sign of step gives the direction. Tools failing shown are skipped, and a search that
    // runs off either end finds no move.
    for (int to = from + step; to >= 0 && to < list.size(); to += step) {
      if (shown.test(list.get(to))) {
        List<String> copy = new ArrayList<>(list);
        copy.set(from, list.get(to));
        copy.set(to, id);
        return copy;
      }
    }
    return null;
  }

  private static boolean isStandard(String id, List<List<String>> groups) {
    return groups.stream().anyMatch(g -> g.contains(id));
  }

  private static List<String> with(List<String> list, String id) {
    List<String> copy = new ArrayList<>(list);
    copy.add(id);
    return copy;
  }

  private static List<String> without(List<String> list, String id) {
    return list.stream().filter(s -> !s.equals(id)).toList();
  }

  static List<String> split(String value) {
    // String.split drops trailing empty strings, but "" still gives [""]; clean removes it.
    return value == null ? List.of() : Arrays.asList(value.split(","));
  }

  private static List<String> clean(List<String> ids) {
    if (ids == null) {
      return List.of();
    }
    // Ordered de-duplication: a hand-edited node must not double a button.
    LinkedHashSet<String> set = new LinkedHashSet<>();
    for (String id : ids) {
      if (id != null && !id.isBlank()) {
        set.add(id.strip());
      }
    }
    return List.copyOf(set);
  }
}
