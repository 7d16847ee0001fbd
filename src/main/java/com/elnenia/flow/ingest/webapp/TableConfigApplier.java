/*
 * Applies one request's settings to a single table's stored configuration in the ConfigTabList.
 * applyTableConfig first validates the settings, then checks the table in the source through the
 * DbExtractor unless the request deselects it. It runs applyIntoCopy on a copy of the current
 * config and commits it with a compare-and-replace, retried up to MAX_COMMIT_RETRIES times. Check
 * errors become a CheckVerdict that decides whether the table is forced off, keeps its current
 * selection, or is selected as asked; the primary key and the default transfer mode are filled in
 * when absent.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.ConfigConflictException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TableConfigApplier {

    /**
     * Once this many compare-and-replace attempts lose to concurrent writers, a
     * ConfigConflictException is thrown, which IngestWebFacade.handle turns into 409.
     */
    private static final int MAX_COMMIT_RETRIES = 5;

    private TableConfigApplier() {}

    /**
     * Outcome of one committed apply. errorList is a copy wrapped as unmodifiable, and a null list
     * becomes an empty one.
     */
    public static final class TableConfigApplyResult {

        public final List<HashMap<String, String>> errorList;

        public final String select;

        /**
         * True when the apply moved onboarding from XL_PENDING or ERROR to NONE.
         */
        public final boolean needsCancelPending;

        public final XlOnboardState onboardBefore;

        public final XlOnboardState onboardAfter;

        /**
         * True when this call queried the source for columns or the primary key instead of using
         * prefetched data.
         */
        public final boolean readSource;

        TableConfigApplyResult(List<HashMap<String, String>> errorList,
                String select, boolean needsCancelPending, XlOnboardState onboardBefore,
                XlOnboardState onboardAfter, boolean readSource) {
            this.errorList = errorList == null ? List.of()
                    : Collections.unmodifiableList(new ArrayList<>(errorList));
            this.select = select;
            this.needsCancelPending = needsCancelPending;
            this.onboardBefore = onboardBefore;
            this.onboardAfter = onboardAfter;
            this.readSource = readSource;
        }
    }

    /**
     * Metadata the caller fetched earlier. A null columns field makes checkTable query the source,
     * and a null pkey makes the key be looked up.
     */
    public static final class PrefetchedTableMetadata {
        public final MDTable columns;
        public final List<String> pkey;

        public PrefetchedTableMetadata(MDTable columns, List<String> pkey) {
            this.columns = columns;
            this.pkey = pkey;
        }
    }

    public static TableConfigApplyResult applyTableConfig(ConfigTabList ct, DbExtractor extractor,
            Object conn, String db, String sch, String tab,
            Map<String, ?> settings) throws Exception {
        // Same as the full overload with nothing prefetched.
        return applyTableConfig(ct, extractor, conn, db, sch, tab, settings, null);
    }

    public static TableConfigApplyResult applyTableConfig(ConfigTabList ct,
            DbExtractor extractor, Object conn, String db, String sch, String tab,
            Map<String, ?> settings, PrefetchedTableMetadata prefetched) throws Exception {
        // Rejects a null map or any non-string value before the source is touched or the config is
        // read.
        validateSettings(settings);
        String table = TabUtils.toConfigTableKey(db, sch, tab);


        boolean deselect = isDeselect(settings);
        MDTable prefetchCols = prefetched == null ? null : prefetched.columns;
        // A deselect skips the table check entirely, so its errorList is empty and its verdict is
        // OK. Names are encoded for metadata lookup, and prefetched columns are passed on when
        // present.
        List<HashMap<String, String>> errorList = deselect
                ? new ArrayList<>()
                : (prefetchCols == null)
                    ? extractor.checkTable(conn, TabUtils.encodeForMetadata(db),
                            TabUtils.encodeForMetadata(sch), TabUtils.encodeForMetadata(tab))
                    : extractor.checkTable(conn, TabUtils.encodeForMetadata(db),
                            TabUtils.encodeForMetadata(sch), TabUtils.encodeForMetadata(tab),
                            prefetchCols);
        // A table that is missing in the source and has no stored config is not added: nothing is
        // written and select is reported as "N".
        if (hasTableMissingError(errorList) && ct.getTabDetails(table) == null) {
            return new TableConfigApplyResult(errorList, "N",
                    false, XlOnboardState.NONE, XlOnboardState.NONE, prefetchCols == null);
        }
        PkeyOnce pkey = new PkeyOnce(extractor, conn, db, sch, tab);

        // Optimistic update: apply to a copy of the snapshot and commit only if nobody changed it meanwhile.
        for (int t = 0; t < MAX_COMMIT_RETRIES; t++) {
            // The snapshot itself is the expected value handed to replaceTabDetailsIfUnchanged.
            // Any change between snapshot and commit therefore fails the replace, and
            // applyIntoCopy reruns on a fresh snapshot; only the committed attempt's result is
            // returned.
            Map<String, String> gen = ct.snapshotTabDetails(table);
            Map<String, String> copy = new HashMap<>(gen);
            TableConfigApplyResult result = applyIntoCopy(settings, copy, errorList, deselect, pkey, prefetched);
            if (ct.replaceTabDetailsIfUnchanged(table, gen, copy)) {
                return result;
            }
        }
        throw new ConfigConflictException(
                "Concurrent update of table config for " + table
                + " — the request was not applied, retrying should succeed");
    }

    private static TableConfigApplyResult applyIntoCopy(
            Map<String, ?> settings,
            Map<String, String> map,
            List<HashMap<String, String>> errorList,
            boolean deselect,
            PkeyOnce pkey,
            PrefetchedTableMetadata prefetched) throws Exception {
        // The same errorList is used on every retry, so the verdict cannot change between
        // attempts.
        CheckVerdict verdict = verdictOf(errorList);
        applySettings(map, settings, verdict);
        boolean needColumns = !deselect && (prefetched == null || prefetched.columns == null);
        if (verdict == CheckVerdict.DESELECT) {
            // Forced even when the settings had no select key or removed it with an empty value.
            map.put("select", "N");
        }
        // Only a missing xfer gets the default; a stored or requested value is kept.
        if (!map.containsKey("xfer")) {
            map.put("xfer", getDefaultTabXfer());
        }
        boolean readPkey = false;
        // The key is filled in only when the check passed and none is stored. A request that gives
        // pkey an empty value therefore removes it, and the key is then read again from the
        // source. Prefetched key columns are joined with commas, as in the lookup.
        if (!deselect && verdict == CheckVerdict.OK && !map.containsKey("pkey")) {
            if (prefetched != null && prefetched.pkey != null) {
                map.put("pkey", String.join(",", prefetched.pkey));
            } else {
                readPkey = true;
                map.put("pkey", pkey.get());
            }
        }
        // onboardBefore already includes this request's settings; it is the state before
        // applyInitModeFromSkip, not the state before the request.
        XlOnboardState onboardBefore = XlOnboardState.fromTableConfig(map);
        XlOnboardState.applyInitModeFromSkip(map);
        XlOnboardState onboardAfter = XlOnboardState.fromTableConfig(map);
        boolean needsCancelPending = (onboardBefore == XlOnboardState.XL_PENDING
                || onboardBefore == XlOnboardState.ERROR) && onboardAfter == XlOnboardState.NONE;

        return new TableConfigApplyResult(
                errorList,
                map.get("select"),
                needsCancelPending,
                onboardBefore,
                onboardAfter,
                needColumns || readPkey);

    }

    // Looks up the primary key at most once across commit retries.
    private static final class PkeyOnce {
        private final DbExtractor extractor;
        private final Object conn;
        private final String db, sch, tab;
        /**
         * Kept apart from pkey so that a lookup that throws leaves looked false and is tried again
         * on the next attempt.
         */
        private boolean looked;
        private String pkey;
        PkeyOnce(DbExtractor extractor, Object conn, String db, String sch, String tab) {
            this.extractor = extractor;
            this.conn = conn;
            this.db = db;
            this.sch = sch;
            this.tab = tab;
        }
        String get() throws Exception {
            if (!looked) {
                pkey = lookupPKey(extractor, conn, db, sch, tab);
                looked = true;
            }
            return pkey;
        }
    }

    public static String lookupPKey(DbExtractor extractor, Object conn,
            String db, String sch, String tab) throws Exception {
        // A null, empty or "default" database is passed to getPkeyForTable as null. Unlike in
        // checkTable, the names are not run through encodeForMetadata.
        if(db == null || db.isEmpty() || "default".equals(db))
            db = null;
        List<String> pkeyList = extractor.getPkeyForTable(conn, db, sch, tab);
        // No key columns gives "" rather than null; for example, columns id and region give
        // "id,region".
        if (pkeyList == null || pkeyList.isEmpty())
            return "";
        return String.join(",", pkeyList);
    }

    static String getDefaultTabXfer() {
        // Returns DH when the history option is set and DP otherwise; the option counts as off
        // when unset.
        boolean keepHist = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_XFER_HIST, false);
        return keepHist ? "DH" : "DP";
    }

    public enum CheckVerdict { OK, DESELECT, UNCHECKED }


    /**
     * Order matters: table_missing wins over check_failed, and check_failed wins over an Error
     * without a code. For example, a check_failed entry plus a code-less Error gives UNCHECKED,
     * while a lone Warning without a code gives OK.
     */
    public static CheckVerdict verdictOf(List<HashMap<String, String>> errors) {
        if (hasTableMissingError(errors))
            return CheckVerdict.DESELECT;
        if (hasCheckFailedError(errors))
            return CheckVerdict.UNCHECKED;
        if (hasUncodedError(errors))
            return CheckVerdict.DESELECT;
        return CheckVerdict.OK;
    }

    private static boolean hasUncodedError(List<HashMap<String, String>> errors) {
        if (errors == null || errors.isEmpty()) return false;
        for (HashMap<String, String> err : errors) {
            if ("Error".equals(err.get("type")) && err.get("code") == null)
                return true;
        }
        return false;
    }

    public static void validateSettings(Map<String, ?> settings) {
        // Null values are allowed; they later act as empty strings, which remove the setting.
        if (settings == null)
            throw new IllegalArgumentException("table settings must not be null");
        for (Map.Entry<String, ?> e : settings.entrySet())
            requireStringSetting(e.getKey(), e.getValue());
    }

    private static String requireStringSetting(String param, Object raw) {
        if (raw != null && !(raw instanceof String))
            throw new IllegalArgumentException(
                "Table setting '" + param + "' must be a string");
        return raw == null ? "" : (String) raw;
    }

    public static boolean hasTableMissingError(List<HashMap<String, String>> errorList) {
        if (errorList == null || errorList.size() == 0) return false;
        for (HashMap<String, String> err : errorList)
            if ("table_missing".equals(err.get("code"))) return true;
        return false;
    }

    public static boolean hasCheckFailedError(List<HashMap<String, String>> errorList) {
        if (errorList == null || errorList.size() == 0) return false;
        for (HashMap<String, String> err : errorList)
            if ("check_failed".equals(err.get("code"))) return true;
        return false;
    }

    /**
     * Only Error or Warning entries with code unsupported_type count; other types with that code
     * return false.
     */
    public static boolean isUnsupportedTypeError(HashMap<String, String> err) {
        if (err == null) return false;
        if (!"unsupported_type".equals(err.get("code"))) return false;
        String type = err.get("type");
        return "Error".equals(type) || "Warning".equals(type);
    }

    public static boolean isDeselect(Map<String, ?> settings) {
        if (settings == null) return false;
        // Any value whose string form is n or N counts, whatever its type.
        Object sel = settings.get("select");
        return sel != null && "N".equalsIgnoreCase(String.valueOf(sel));
    }

    private static void applySettings(Map<String, String> map, Map<String, ?> settings,
            CheckVerdict verdict) {
        if (settings == null) return;
        for (String param : settings.keySet()) {
            // id, onboard_state and init_mode are never copied from the request, so their stored
            // values stay as they are.
            if (param.equals("id")) {
                continue;
            }
            if ("onboard_state".equals(param)) continue;
            if ("init_mode".equals(param)) continue;
            String rawValue = requireStringSetting(param, settings.get(param));
            // Validation sees the map as already changed by parameters handled earlier in this
            // loop, so the iteration order of the settings map can matter.
            XlOnboardState before = XlOnboardState.fromTableConfig(map);
            XlOnboardState.validateConfigChange(before, param, rawValue, map);
            // An empty value removes the setting.
            if (rawValue.length() == 0) {
                map.remove(param);
                continue;
            }
            if (param.equals("select")) {
                // Under DESELECT any requested selection becomes N, and under UNCHECKED the stored
                // select is left unchanged. Otherwise y and n are normalised to upper case, and
                // other values are stored as given.
                if (verdict == CheckVerdict.DESELECT) {
                    rawValue = "N";
                } else if (verdict == CheckVerdict.UNCHECKED) {
                    continue;
                } else {
                    if ("Y".equalsIgnoreCase(rawValue)) {
                        rawValue = "Y";
                        // Re-selecting clears the markers left by an automatic deselect.
                        String dropped = map.get("dropped");
                        // A dropped value of Y in any case, or an error of not_found, marks the
                        // earlier deselect; dropped, error and message are then all removed.
                        boolean ecs3538Marker = "Y".equalsIgnoreCase(dropped)
                                || "not_found".equals(map.get("error"));
                        if (ecs3538Marker) {
                            map.remove("dropped");
                            map.remove("error");
                            map.remove("message");
                        }
                    } else if ("N".equalsIgnoreCase(rawValue)) {
                        rawValue = "N";
                    }
                }
            }
            map.put(param, rawValue);
        }
    }



}
