/*
 * Checks how the reported set moves between runs: a complete table report replaces the table's
 * signatures (dropping fixed divergences), a partial one only adds to them, and the set
 * survives the JSON round trip used across restarts.
 */
package com.elnenia.flow.ingest.parity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class ReportedDivergencesTest {

  @Test
  void completeReplacesAndPartialMerges() {
    ReportedDivergences first = ReportedDivergences.NONE.toBuilder()
        .update("t1", List.of("a", "b"), true)
        .update("t2", List.of("x"), true)
        .build();

    ReportedDivergences next = first.toBuilder()
        .update("t1", List.of("b", "c"), true)
        .update("t2", List.of("y"), false)
        .build();

    assertFalse(next.contains("t1", "a"));
    assertTrue(next.contains("t1", "b") && next.contains("t1", "c"));
    assertTrue(next.contains("t2", "x") && next.contains("t2", "y"));
    assertFalse(next.contains("t1", "x"));
    assertTrue(first.contains("t1", "a")); // the earlier set is unchanged

    ReportedDivergences restored = ReportedDivergences.fromJson(next.toJson());
    assertTrue(restored.contains("t2", "y") && restored.contains("t1", "c"));
    assertFalse(restored.contains("t1", "a"));
  }
}
