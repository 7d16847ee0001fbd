/*
 * One savepoint: the initial and delta extract rows recorded for one file, folded together. It
 * spans from the first from-key seen to the last to-key seen, with the source and server times of
 * the latest row. fileProcessed is set once the file was loaded.
 */
package com.elnenia.flow.ingest.config;

public class SeqBatch {

  public int fileId;
  public boolean fileProcessed;
  public String fromKey;
  public String toKey;
  public String toSourceTS;
  public String toServerTS;

  /**
   * Folds one type-0 or type-2 row of this file in. Rows arrive in history order: the first
   * non-empty from-key is kept, and each non-empty to-key and timestamp replaces the earlier one.
   */
  public void setValues(SeqEntry se) {
    if (isEmpty(fromKey) && !isEmpty(se.fromKey)) {
      fromKey = se.fromKey;
    }
    if (!isEmpty(se.toKey)) {
      toKey = se.toKey;
    }
    if (!isEmpty(se.sourceTimestamp)) {
      toSourceTS = se.sourceTimestamp;
    }
    if (!isEmpty(se.serverTimestamp)) {
      toServerTS = se.serverTimestamp;
    }
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
