/*
 * Immutable source append, insert, update, delete and destination insert, update, delete counts.
 */
package com.elnenia.flow.ingest.db;

record TableCounts(long appends,
        long inserts,
        long updates,
        long deletes,
        long dstInserts,
        long dstUpdates,
        long dstDeletes) {
}
