/*
 * Unchecked exception for engine failures, with a message and optionally its cause. hasCause
 * tells whether a throwable, or any throwable in its cause chain, is of a given type.
 */
package com.elnenia.flow.ingest.util;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

public class IngestException extends RuntimeException {
  static final long serialVersionUID = 1L;

  public IngestException(String msg) {
    super(msg);
  }

  public IngestException(String msg, Throwable cause) {
    super(msg, cause);
  }

  /** True when {@code ex} or one of its causes is an instance of {@code type}; false for null. */
  public static boolean hasCause(Throwable ex, Class<? extends Throwable> type) {
    // A cause chain can loop back on itself; each throwable is visited once.
    Set<Throwable> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    for (Throwable t = ex; t != null && seen.add(t); t = t.getCause()) {
      if (type.isInstance(t)) {
        return true;
      }
    }
    return false;
  }
}
