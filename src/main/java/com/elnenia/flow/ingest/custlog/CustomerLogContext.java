/*
 * Builds customer-log scopes for extract, load, schema-change, onboarding and table-only
 * operations. Each factory turns what the caller already holds (a job, a table file, a change task
 * or an encoded table key) into a run id, file id, schema, table and destination, and pushes them
 * through CustomerLog. Encoded keys are split with TabUtils, and the destination is looked up
 * through the current loader. Any failure in that lookup falls back to the source key, so building
 * a scope never depends on the loader.
 */
package com.elnenia.flow.ingest.custlog;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.driver.loader.SIAlterFile;
import com.elnenia.flow.ingest.driver.loader.SITabFile;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;

/**
 * The Ingest-side operation contexts. Each resolves the identity components from the object the
 * caller already holds and pushes a scope onto the common customer logger for one operation.
 * See {@link CustomerLog} for the propagation model.
 */
public final class CustomerLogContext {

    private CustomerLogContext() {
    }

    /**
     * Context for one extract. {@code table} may be {@code null}, in which case no schema, table
     * or destination is carried.
     */
    public static CustomerLog.Scope extract(Operation operation, JobRecord job, String fileId, MDTable table) {
        if (table == null) {
            // The (String) cast selects the pushContext overload that takes a plain destination
            // value instead of a supplier.
            return CustomerLog.pushContext(operation, runId(job), fileId, null, null, (String) null);
        }
        return CustomerLog.pushContext(operation, runId(job), fileId, table.getSchema(), table.getTable(),
                () -> destination(table.getFullTable()));
    }

    /**
     * Context for one table-file load; the destination is the file's destination table.
     */
    public static CustomerLog.Scope load(long runId, SITabFile tf) {
        // In the split key, index 1 is passed as the schema and index 2 as the table; index 0 is
        // not carried.
        String[] source = source(tf.getSourceTable());
        return CustomerLog.pushContext(Operation.LOAD, String.valueOf(runId), String.valueOf(tf.getFileId()),
                source[1], source[2], tf.getDestFullTable());
    }

    /**
     * Context for one schema-change task; the destination is
     * {@link SIAlterFile#getChangeDestTable()}.
     */
    public static CustomerLog.Scope change(long runId, int fileId, SIAlterFile change) {
        String[] source = source(change.getChangeSourceKey());
        // A schema change is logged under Operation.LOAD, and its file id comes from the caller
        // rather than from the change object.
        return CustomerLog.pushContext(Operation.LOAD, String.valueOf(runId), String.valueOf(fileId),
                source[1], source[2], change.getChangeDestTable());
    }

    /**
     * Context for one onboarding action. No run or file ID is carried; the destination is
     * resolved lazily from {@code tableKey} - see {@link #destination(String)}.
     */
    public static CustomerLog.Scope onboard(Operation operation, String schema, String table, String tableKey) {
        return CustomerLog.pushContext(operation, null, null, schema, table, () -> destination(tableKey));
    }

    /**
     * Table-only context for an encoded table key. The destination is resolved lazily.
     */
    public static CustomerLog.Scope table(String tableKey) {
        String[] source = source(tableKey);
        return CustomerLog.pushTable(source[1], source[2], () -> destination(tableKey));
    }

    /**
     * Table-only context for an {@link MDTable}. The destination is resolved lazily.
     */
    public static CustomerLog.Scope table(MDTable table) {
        return CustomerLog.pushTable(table.getSchema(), table.getTable(), () -> destination(table.getFullTable()));
    }

    /**
     * Splits an encoded table key into its parts; a {@code null} key is treated as empty.
     */
    public static String[] source(String key) {
        return TabUtils.splitEncodedTable(key == null ? "" : key);
    }

    /**
     * The job's run id, or {@code null} when there is no job or it has no full run id.
     */
    static String runId(JobRecord job) {
        if (job == null) {
            return null;
        }
        String full = job.getFullRunId();
        if (full == null || full.isEmpty()) {
            return null;
        }
        // The full run id is only checked for presence; the short numeric run id is what gets
        // logged.
        return String.valueOf(job.getRunId());
    }

    /**
     * Rewrites a {@code default}-prefixed key into the key without that prefix, for the loader's
     * destination lookup. Any other key is returned unchanged.
     */
    static String loaderKey(String tableKey) {
        String[] parts = TabUtils.splitEncodedTable(tableKey);
        // Example: a key that splits to "default", "s", "t" is rebuilt as the join of null, "s",
        // "t". A key whose schema part is null is left as it is.
        if ("default".equals(parts[0]) && parts[1] != null) {
            return TabUtils.joinEncodedTable(null, parts[1], parts[2]);
        }
        return tableKey;
    }

    /**
     * Resolves the destination table for an encoded source key through the current loader.
     * Falls back to the source key when the loader is not an {@link RdbmsLoader} or the lookup
     * fails; returns {@code null} for a missing key.
     */
    static String destination(String sourceTable) {
        if (sourceTable == null || sourceTable.isEmpty()) {
            return null;
        }
        try {
            Loader loader = Central.getLoader();
            // A non-RDBMS loader, or no loader at all, yields the source key itself.
            return !(loader instanceof RdbmsLoader)
                    ? sourceTable
                    : ((RdbmsLoader) loader).getDestTab(loaderKey(sourceTable));
        } catch (Exception ex) {
            // Destination naming is log metadata only; any failure falls back to the source key.
            return sourceTable;
        }
    }
}
