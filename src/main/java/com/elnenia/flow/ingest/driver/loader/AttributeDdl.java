/*
 * Immutable record that holds DDL clauses by column position, together with an auto-increment
 * column name and table options. The compact constructor copies the clauses and turns null values
 * into empty ones. clauses(int) reads a clause by position and returns "" as the default.
 */
package com.elnenia.flow.ingest.driver.loader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Resolved DDL text for a table's attributes: the rendered column-definition clauses (one per column,
 * index-aligned with the table's columns; empty means no override, the mapped type as is), the
 * auto-increment column, and the optional table-option clause appended after the closing paren -- an
 * already-formatted fragment, empty when there is none.
 */
public record AttributeDdl(List<String> clauses, String autoIncrementColumn, String tableOptions) {

    /** No overrides: empty per-column clauses (read as "no override"), no auto-increment, no options. */
    public static final AttributeDdl NONE = new AttributeDdl(List.of(), null, "");

    /**
     * Rendered DDL resolved for one column: the column-definition clauses and whether the column is the
     * table's AUTO_INCREMENT one.
     */
    public record Column(String clauses, boolean autoIncrement) {

        /** Sentinel for a column with no attribute overrides (clauses "", not auto-increment). */
        public static final Column NONE = new Column("", false);
    }

    /** Defensive copy in, null clauses to none, null tableOptions to "". */
    public AttributeDdl {
        // Copying the list means later changes to the caller's list do not show through.
        // autoIncrementColumn is not normalized and may stay null, as it is in NONE.
        clauses = clauses == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(clauses));
        tableOptions = tableOptions == null ? "" : tableOptions;
    }

    /** Clauses for column {@code index}, or "" when none captured / out of range. */
    public String clauses(int index) {
        // An index at or past the size gives ""; for example, with two clauses, index 2 returns
        // "". A negative index reaches get and throws.
        return index < clauses.size() ? clauses.get(index) : "";
    }
}
