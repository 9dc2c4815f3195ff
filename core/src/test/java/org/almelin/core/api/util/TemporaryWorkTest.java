/*
 * Checks the static registry of temporary work, where each key belongs to a study and carries a
 * kind. summary counts kinds across all studies or only the given ones, studyOf looks up a key's
 * study, discard drops whole studies, and lostWithSeries adds up the kinds reported by each
 * registered SeriesWork. The registry outlives each test, so every test uses "tw-" keys, and
 * cleanUp discards both studies and unregisters both sources.
 */
package org.almelin.core.api.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.almelin.core.api.util.TemporaryWork.SeriesWork;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TemporaryWorkTest {

  /**
   * Reports two marks only when the uid set holds "u1", so its share shows up only for that
   * series.
   */
  private final SeriesWork marks = uids -> uids.contains("u1") ? List.of("mark", "mark") : List.of();
  private final SeriesWork notes = uids -> List.of("note", "mark");

  @AfterEach
  void cleanUp() {
    // Without this, entries left by one test would be counted in the next test's summary.
    TemporaryWork.discard(Set.of("tw-s1", "tw-s2"));
    TemporaryWork.removeSeriesWork(marks);
    TemporaryWork.removeSeriesWork(notes);
  }

  @Test
  void summaryCountsKindsAndKeyReplaces() {
    TemporaryWork.put("tw-1", "tw-s1", "b");
    TemporaryWork.put("tw-2", "tw-s1", "a");
    TemporaryWork.put("tw-3", "tw-s2", "b");
    // Kinds come out ordered by kind, with a count prefix only above one: "a" once and "b" twice
    // give ["a", "2 x b"].
    assertEquals(List.of("a", "2 x b"), TemporaryWork.summary());
    // Putting an existing key again replaces its kind rather than adding one: tw-3 moves from b to
    // a.
    TemporaryWork.put("tw-3", "tw-s2", "a");
    assertEquals(List.of("2 x a", "b"), TemporaryWork.summary());
    TemporaryWork.remove("tw-2");
    assertEquals(List.of("a", "b"), TemporaryWork.summary());
  }

  @Test
  void summaryAndStudyOfFollowTheStudy() {
    TemporaryWork.put("tw-1", "tw-s1", "b");
    TemporaryWork.put("tw-2", "tw-s2", "c");
    assertAll(
        () -> assertEquals(List.of("b"), TemporaryWork.summary(Set.of("tw-s1"))),
        () -> assertEquals(List.of(), TemporaryWork.summary(Set.of("tw-s3"))),
        () -> assertEquals(Optional.of("tw-s2"), TemporaryWork.studyOf("tw-2")),
        () -> assertEquals(Optional.empty(), TemporaryWork.studyOf("tw-none")));
  }

  @Test
  void discardDropsOnlyTheGivenStudies() {
    TemporaryWork.put("tw-1", "tw-s1", "b");
    TemporaryWork.put("tw-2", "tw-s2", "c");
    TemporaryWork.discard(Set.of("tw-s1"));
    assertEquals(Optional.empty(), TemporaryWork.studyOf("tw-1"));
    assertEquals(Optional.of("tw-s2"), TemporaryWork.studyOf("tw-2"));
  }

  @Test
  void lostWithSeriesCountsEverySource() {
    TemporaryWork.addSeriesWork(marks);
    TemporaryWork.addSeriesWork(notes);
    // marks gives two marks and notes gives one more, so "3 x mark"; the single note has no
    // prefix.
    assertEquals(List.of("3 x mark", "note"), TemporaryWork.lostWithSeries(Set.of("u1")));
    TemporaryWork.removeSeriesWork(marks);
    // With marks unregistered, only the mark from notes is left.
    assertEquals(List.of("mark", "note"), TemporaryWork.lostWithSeries(Set.of("u1")));
  }
}
