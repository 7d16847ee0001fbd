/*
 * Holds per-column attributes kept apart from the row shape, built from observed metadata, so that
 * a column with nothing to record can carry null.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Column behavior that is not part of the row shape: collations, default and
 * on-update-timestamp specs, and auto-increment. Default values are left out when serialized.
 */
@JsonInclude(JsonInclude.Include.NON_DEFAULT)
@JsonIgnoreProperties(ignoreUnknown = true)
public record ColumnAttrs(String collation, String fallbackCollation,
        DefaultSpec columnDefault, boolean onUpdateCurrentTs, boolean autoIncrement) {

    public static ColumnAttrs observed(String collation, boolean autoIncrement) {
        // A blank collation counts as none; with no auto-increment either, null is returned
        // instead of an empty object.
        String c = collation == null || collation.trim().isEmpty() ? null : collation.trim();
        return c == null && !autoIncrement ? null : new ColumnAttrs(c, null, null, false, autoIncrement);
    }

    public ColumnAttrs withCollation(String newCollation, String newFallback) {
        // Replaces both collation fields and keeps the default, the on-update flag and
        // auto-increment.
        return new ColumnAttrs(newCollation, newFallback, columnDefault,
                onUpdateCurrentTs, autoIncrement);
    }

    public static boolean isEmpty(ColumnAttrs attrs) {
        return attrs == null || attrs.isEmpty();
    }

    /**
     * Kept out of JSON, so Jackson does not treat the method as a getter and write an extra
     * property.
     */
    @JsonIgnore
    public boolean isEmpty() {
        return collation == null && fallbackCollation == null && columnDefault == null
                && !onUpdateCurrentTs && !autoIncrement;
    }
}
