/*
 * Lists the extraction operations, each with a display description and a short code, and maps each
 * one to an Operation. fromOrdinal turns a stored ordinal back into a constant, so the declaration
 * order of the constants is part of that encoding.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.Operation;

/**
 * Enum representing the different types of extraction operations.
 * Each type has a human-readable description and a technical code.
 */
public enum ExtractType {
    /**
     * Ordinals follow this order, from DELTA_EXTRACT at 0 to SLICE_EXTRACT at 4; reordering or
     * inserting constants changes what stored ordinals mean.
     */
    DELTA_EXTRACT("Delta Extract", "DELTA"),
    NEW_TAB_SYNC("Synchronize New Tables", "SYNC NEWTAB"),
    INIT_STRUCT_SYNC("Synchronize Structure", "SYNC STRUCT"),
    INIT_FULL_EXTRACT("Full Extract", "FULL"),
	SLICE_EXTRACT("Slice Extract", "SLICE");

    private final String description;
    private final String code;

    ExtractType(String description, String code) {
        this.description = description;
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

	/// Maps an extraction type to its operation. The switch is exhaustive, so a new
	/// ExtractType must be mapped here to compile.
	public Operation operation() {
		return switch (this) {
			case DELTA_EXTRACT -> Operation.DELTA;
			case NEW_TAB_SYNC -> Operation.SYNC_NEW;
			case INIT_STRUCT_SYNC -> Operation.SYNC_STRUCT;
			case INIT_FULL_EXTRACT -> Operation.FULL;
			case SLICE_EXTRACT -> Operation.SLICE;
		};
	}

    /**
     * Get the ExtractType corresponding to the ordinal value.
     * @param ordinal
     * @return the matching ExtractType
     * @throws IllegalArgumentException if the ordinal is invalid
     */
    public static ExtractType fromOrdinal(int ordinal) {
        // Linear search over values(); with five constants, fromOrdinal(2) yields INIT_STRUCT_SYNC
        // and fromOrdinal(5) throws.
        for (ExtractType type : values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown ExtractType ordinal: " + ordinal);
    }
}
