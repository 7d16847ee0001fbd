/*
 * Reduces a free-form subType to a small fixed set of metric label values with one static lookup.
 */
package com.elnenia.flow.ingest.metrics;

/**
 * Maps config subType values to low-cardinality metric label values.
 * Known types map to delta/full/sync, null to unknown; anything else is passed through lower-cased.
 */
public class OpLabel {
    public static String from(String subType) {
        if (subType == null) {
            return "unknown";
        }
        // Matching ignores case, so "cdc" and "Cdc" both give "delta". An unmatched value such as
        // "Custom" is returned as "custom".
        switch (subType.toUpperCase()) {
            case "CDC":
            case "NORMAL":
            case "DELTA":
                return "delta";
            case "FULL":
            case "INIT":
                return "full";
            case "STRUCT":
            case "SYNC":
                return "sync";
            default:
                return subType.toLowerCase();
        }
    }
}
