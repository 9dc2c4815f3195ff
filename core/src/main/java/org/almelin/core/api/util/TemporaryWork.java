package org.almelin.core.api.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks pending temporary work by key, with the study it belongs to and its kind, and counts it
 * by kind. Producers whose work is tied to series instead register a {@link SeriesWork}.
 */
public final class TemporaryWork {

  /**
   * One pending piece of work; items with equal kinds are counted together in the summaries.
   */
  record Item(String studyUID, String kind) {
  }

  /**
   * A producer of pending work tied to series rather than to a study of this registry. Asked for
   * the kinds lost with a set of series about to close.
   */
  @FunctionalInterface
  public interface SeriesWork {

    /** The kinds of pending work lost if the given series are closed, possibly with duplicates. */
    List<String> lostWith(Set<String> seriesUIDs);
  }

  /**
   * Keyed by the caller's key, so putting an existing key replaces its item and it is counted
   * once.
   */
  private static final Map<String, Item> ITEMS = new ConcurrentHashMap<>();
  /**
   * Iteration runs over a snapshot, so sources added or removed during lostWithSeries do not
   * disturb it.
   */
  private static final List<SeriesWork> SERIES_WORK = new CopyOnWriteArrayList<>();

  private TemporaryWork() {
  }

  public static void put(String key, String studyUID, String kind) {
    ITEMS.put(key, new Item(studyUID, kind));
  }

  public static void remove(String key) {
    ITEMS.remove(key);
  }

  public static boolean isEmpty() {
    return ITEMS.isEmpty();
  }

  public static Optional<String> studyOf(String key) {
    return Optional.ofNullable(ITEMS.get(key)).map(Item::studyUID);
  }

  public static void addSeriesWork(SeriesWork source) {
    SERIES_WORK.add(source);
  }

  public static void removeSeriesWork(SeriesWork source) {
    SERIES_WORK.remove(source);
  }

  /** The kinds of pending work lost with the given series; same shape as {@link #summary()}. */
  public static List<String> lostWithSeries(Set<String> seriesUIDs) {
    List<String> kinds = new ArrayList<>();
    // Each source's duplicates are kept, so they add to the counts.
    SERIES_WORK.forEach(source -> kinds.addAll(source.lostWith(seriesUIDs)));
    return counted(kinds);
  }

  /** The pending work, counted by kind, sorted so the message is stable. */
  public static List<String> summary() {
    // The count runs over a snapshot, not over a map that other threads may change meanwhile.
    return summary(Map.copyOf(ITEMS));
  }

  /** The pending work of the given studies, counted by kind. */
  public static List<String> summary(Set<String> studyUIDs) {
    Map<String, Item> held = new HashMap<>();
    ITEMS.forEach((key, item) -> {
      if (studyUIDs.contains(item.studyUID())) {
        held.put(key, item);
      }
    });
    return summary(held);
  }

  /** Drops the pending work of the given studies, leaving what is held for the others. */
  public static void discard(Set<String> studyUIDs) {
    // Removing through the values view drops the whole entries from the map.
    ITEMS.values().removeIf(item -> studyUIDs.contains(item.studyUID()));
  }

  static List<String> summary(Map<String, Item> items) {
    return counted(items.values().stream().map(Item::kind).toList());
  }

  /**
   * The TreeMap sorts the kinds by name. A kind seen once appears bare, otherwise it is prefixed
   * with its count. For example, ["b", "a", "b"] gives ["a", "2 x b"], and no kinds give an empty
   * list.
   */
  private static List<String> counted(List<String> kinds) {
    Map<String, Integer> counts = new TreeMap<>();
    kinds.forEach(kind -> counts.merge(kind, 1, Integer::sum));
    return counts.entrySet().stream()
        .map(e -> e.getValue() == 1 ? e.getKey() : e.getValue() + " x " + e.getKey()).toList();
  }
}
