/*
 * Immutable record of destination column and table attributes. Its map keys are lowercased with
 * the root locale on construction, so has and of match column names in any case.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Destination-side attributes of a table: per-column attributes keyed by lowercased column name, plus
 * the table's own flags. {@link #isEmpty()} means there is nothing override-worthy, in which case callers
 * fall back to inferred DDL.
 *
 * @param columns per-column attributes keyed by lowercased column name
 * @param table   the destination table's own flags, or null when absent
 */
public record DestinationAttributes(Map<String, ColumnAttrs> columns, TableAttrs table) {

    /** No captured attributes. */
    public static final DestinationAttributes NONE = new DestinationAttributes(null, null);

    /**
     * Rebuilds the map. A null map gives an empty one, and a null key becomes "". Keys that differ
     * only in case collapse into one key, and the later entry in the source map's iteration order
     * wins; for example, ID and id leave a single key id.
     */
    public DestinationAttributes {
        Map<String, ColumnAttrs> byName = new HashMap<>();
        if (columns != null) {
            for (Map.Entry<String, ColumnAttrs> e : columns.entrySet()) {
                byName.put(key(e.getKey()), e.getValue());
            }
        }
        columns = Collections.unmodifiableMap(byName);
    }

    private static String key(String column) {
        return column == null ? "" : column.toLowerCase(Locale.ROOT);			// null-safe key
    }

    /** Is a column's attributes present (case-insensitive). */
    public boolean has(String column) {
        // Is true even when the stored value is null, while of returns null both for that case and
        // for an absent column, so has is the way to tell them apart.
        return columns.containsKey(key(column));
    }

    /** A column's attributes (case-insensitive), or null when none captured. */
    public ColumnAttrs of(String column) {
        return columns.get(key(column));
    }

    /** True when there is nothing override-worthy -- callers fall back to inferred DDL. */
    public boolean isEmpty() {
        // A table with flags but no columns, or columns but no table, does not count as empty.
        return columns.isEmpty() && table == null;
    }
}
