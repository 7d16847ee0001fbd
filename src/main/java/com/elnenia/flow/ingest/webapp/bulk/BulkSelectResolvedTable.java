/*
 * Holds one target's db, schema and table names plus its settings map, which is stored as given
 * and not copied.
 */
package com.elnenia.flow.ingest.webapp.bulk;

import com.elnenia.flow.ingest.util.TabUtils;

import java.util.Map;

/**
 * One resolved bulk-select target: its db, schema and table plus the settings
 * to write for it.
 */
public final class BulkSelectResolvedTable {

    public final String db;
    public final String schema;
    public final String table;
    public final Map<String, String> settings;

    public BulkSelectResolvedTable(String db, String schema, String table,
                                   Map<String, String> settings) {
        this.db = db;
        this.schema = schema;
        this.table = table;
        this.settings = settings;
    }

    /** The config table key of this target. */
    public String key() {
        // Recomputed from the three names on every call rather than cached.
        return TabUtils.toConfigTableKey(db, schema, table);
    }
}
