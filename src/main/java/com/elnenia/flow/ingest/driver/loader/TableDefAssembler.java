/*
 * Pairs partial TableDef attributes, stored earlier under their table name, with the full TableDef
 * of the same name when it arrives. hold stores the partial, and complete removes it and merges it
 * in. When mismatch reports a difference, complete logs a SAT002 warning and returns the full def
 * unmerged.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.main.Central;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds partial table attributes, keyed by table name, until the matching
 * {@link TableDef} arrives, and then merges them into it.
 */
final class TableDefAssembler {
  /**
   * Holds one entry per table name; a later hold for the same name replaces the earlier one.
   */
  private final Map<String,TableDef> held = new HashMap<>();

  /**
   * Stores partial attributes.
   * @param attributes the attributes definition input.
   */
  void hold(TableDef attributes) {
    // Attributes that are null or have no table name are dropped without notice.
    if (attributes != null && attributes.table() != null) {
      held.put(attributes.table(), attributes);
    }
  }

  /**
   * Assembles input attributes with held TableDefs,
   * warning when there is a mismatch.
   * @param def the TableDef of interest.
   * @return the input attribute def, enhanced with data from any held attributes or null if def is null.
   */
  TableDef complete(TableDef def) {
    if (def == null) {
      return null;
    }
    // Removing means each held entry is used at most once, even when it turns out to mismatch.
    TableDef attrs = held.remove(def.table());
    if (attrs == null) {
      return def;
    }
    String mismatch = def.mismatch(attrs);
    if (mismatch != null) {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SAT002,
                  def.table() + ": " + mismatch);
      return def;
    }
    return def.withAttributesOf(attrs);
  }

  /**
   * Discards held attributes that never met a matching TableDef.
   */
  void clear() {
    held.clear();
  }
}
