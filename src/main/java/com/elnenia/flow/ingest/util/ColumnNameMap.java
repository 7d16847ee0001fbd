/*
 * Builds a per-table mapping from source column names to unique, case-insensitive destination
 * names, and answers lookups on it. build cleans each name with TabUtils.cleanEncodedForName and
 * optionally renames it. dedupKeepingRecordedNames then assigns destinations in passes: recorded
 * names first, optionally literal owners next, and the rest in column order, with suffixes from
 * resolve. Finally build derives which pairs need recording and fills two first-wins lookup maps
 * used by destFor. The result is fixed after construction, and every comparison goes through
 * key().
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.ingest.config.ConfigTabList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

/**
 * Maps source column names to destination column names.
 *
 * <p>Source column names are cleaned to destination names and colliding cleaned names are made unique
 * within a table with a {@code _1.._}{@link #MAX_SUFFIX} suffix.
 *
 * <p>The correspondence between a source column and a destination column is
 * <b>positional</b> — the i-th source name maps to the i-th destination name. Resolve any name to its
 * destination column through {@link #destFor(String)}.
 */
public final class ColumnNameMap {
    /** Upper bound for the per-table suffix used to disambiguate colliding destination names. */
    public static final int MAX_SUFFIX = 99;

    /** Destination column names, index-aligned with the source table's column order. */
    private final List<String> destNames;
    /** Source -&gt; destination pairs that need recording (see {@link #namesToRecord()}). */
    private final Map<String, String> toRecord;
    /** Upper-cased lookup: encoded source column -&gt; destination name (primary). */
    private final Map<String, String> byEncoded;
    /** Upper-cased lookup: cleaned source column -&gt; destination name (fallback). */
    private final Map<String, String> byCanonical;

    /**
     * The instance takes ownership of the collections built in build; nothing changes them
     * afterwards.
     */
    private ColumnNameMap(List<String> destNames, Map<String, String> toRecord, Map<String, String> byEncoded,
                          Map<String, String> byCanonical) {
        this.destNames = destNames;
        this.toRecord = toRecord;
        this.byEncoded = byEncoded;
        this.byCanonical = byCanonical;
    }

    /**
     * Builds the mapping for a table's columns without recorded names.
     *
     * @param colNames        source column names, in source column order
     * @param reservedRenamer optional step applied to each cleaned name before deduplication, or {@code null}
     * @param table           table name (used in the failure message); may be {@code null}
     * @throws IngestException if cleaning collides and no free suffix remains ({@code _1.._}{@link #MAX_SUFFIX})
     */
    public static ColumnNameMap build(List<String> colNames, UnaryOperator<String> reservedRenamer, String table) {
        // This overload passes no recorded names, so every destination is resolved fresh.
        return build(colNames, reservedRenamer, table, null);
    }

    /**
     * Builds the mapping for a table's columns.
     *
     * @param colNames        source column names, in source column order
     * @param reservedRenamer optional step applied to each cleaned name before deduplication, or {@code null}
     * @param table           table name (used in the failure message); may be {@code null}
     * @param recordedNames   optional recorded names (source -&gt; destination). A recorded name wins over a
     *                        name cleaned on the fly, unless an earlier column already took it.
     * @throws IngestException if cleaning collides and no free suffix remains ({@code _1.._}{@link #MAX_SUFFIX})
     */
    public static ColumnNameMap build(List<String> colNames, UnaryOperator<String> reservedRenamer, String table,
                                      Map<String, String> recordedNames) {
        // This overload keeps plain column order: literal owners get no priority.
        return build(colNames, reservedRenamer, table, recordedNames, /*literalOwnerFirst*/ false);
    }

    /**
     * Builds the mapping for a table's columns (see the four-argument {@code build} for the parameters).
     *
     * @param literalOwnerFirst when {@code true}, columns whose decoded name already equals their cleaned name
     *                          (case-insensitively) are resolved before the other unrecorded columns, so they
     *                          keep the bare name and the others take a suffix
     */
    public static ColumnNameMap build(List<String> colNames, UnaryOperator<String> reservedRenamer, String table,
                                      Map<String, String> recordedNames, boolean literalOwnerFirst) {
        // bases is index-aligned with colNames and holds each cleaned name after the optional
        // renamer.
        List<String> bases = new ArrayList<>(colNames.size());
        for (String col : colNames) {
            String base = TabUtils.cleanEncodedForName(col);
            // The renamer sees the cleaned name, and its output is the name that deduplication
            // compares.
            bases.add(reservedRenamer == null ? base : reservedRenamer.apply(base));
        }
        List<String> dest = dedupKeepingRecordedNames(bases, colNames, recorded(recordedNames), literalOwnerFirst, table);

        // Cleaned names are counted case-insensitively to find collisions. Bases X, x and Y give
        // X=2 and Y=1.
        Map<String, Integer> baseCount = new HashMap<>();
        for (String base : bases) {
            Integer seen = baseCount.get(key(base));
            baseCount.put(key(base), seen == null ? 1 : seen + 1);
        }

        Map<String, String> toRecord = new LinkedHashMap<>();
        Map<String, String> byEncoded = new HashMap<>();
        Map<String, String> byCanonical = new HashMap<>();
        for (int i = 0; i < colNames.size(); i++) {
            String col = colNames.get(i);
            // A pair is recorded when its base is shared or its destination differs from its base.
            // With bases X, X and Y mapped to X, X_1 and Y, the first two are recorded and Y is
            // not.
            if (baseCount.get(key(bases.get(i))) > 1 || !key(bases.get(i)).equals(key(dest.get(i)))) {
                toRecord.put(col, dest.get(i));
            }
            // When two source names differ only in case, putFirst keeps the earlier column's
            // destination.
            putFirst(byEncoded, key(col), dest.get(i));
            // This fallback map is keyed by the cleaned name before any renamer, so it can match a
            // different spelling of the same source column.
            putFirst(byCanonical, key(TabUtils.cleanEncodedForName(col)), dest.get(i));
        }
        return new ColumnNameMap(dest, toRecord, byEncoded, byCanonical);
    }

    /**
     * Keys are upper-cased so that the per-column lookup matches regardless of case. Recorded keys
     * that differ only in case collapse to the last one iterated.
     */
    private static Map<String, String> recorded(Map<String, String> names) {
        Map<String, String> out = new HashMap<>();
        if (names != null) {
            for (Map.Entry<String, String> e : names.entrySet()) {
                out.put(key(e.getKey()), e.getValue());
            }
        }
        return out;
    }

    /**
     * Resolves the destination names for one table. Recorded names are taken first, in column order, as long
     * as no earlier column took the same name; optionally the literal owners are resolved next; the remaining
     * columns are then resolved in column order, taking a suffix on collision.
     */
    private static List<String> dedupKeepingRecordedNames(List<String> bases, List<String> colNames,
                                                          Map<String, String> recorded, boolean literalOwnerFirst,
                                                          String context) {
        // Every cleaned base is claimed up front so a generated _N never takes a name a sibling column has.
        List<String> out = new ArrayList<>(bases.size());
        // Example: bases X, X and X_1. All three are claimed, so the second X skips the claimed
        // X_1, becomes X_2, and the third column keeps X_1.
        Set<String> claimed = new HashSet<>();
        for (int i = 0; i < bases.size(); i++) {
            out.add(null);
            claimed.add(key(bases.get(i)));
        }
        Set<String> used = new HashSet<>();
        for (int i = 0; i < bases.size(); i++) {
            String name = recorded.get(key(colNames.get(i)));
            // A recorded name is checked only against used, not against claimed. It can take a
            // sibling's base, and that sibling then resolves to a suffix.
            if (name != null && !used.contains(key(name))) {
                out.set(i, name);
                used.add(key(name));
            }
        }
        if (literalOwnerFirst) {
            // Columns whose own name already equals the cleaned name get their name before the others.
            for (int i = 0; i < bases.size(); i++) {
                // Example: two columns clean to X, and only the second decodes to X. With the
                // flag, the second keeps X and the first becomes X_1. Without it, the order is
                // reversed.
                if (out.get(i) == null && isOwnName(colNames.get(i), bases.get(i))) {
                    out.set(i, resolve(bases.get(i), used, claimed, context));
                }
            }
        }
        for (int i = 0; i < bases.size(); i++) {
            // This last pass fills every slot still null, so the returned list has no nulls.
            if (out.get(i) == null) {
                out.set(i, resolve(bases.get(i), used, claimed, context));
            }
        }
        return out;
    }

    /** True when the decoded {@code encodedCol} equals {@code base}, compared case-insensitively. */
    private static boolean isOwnName(String encodedCol, String base) {
        // The encoded source name is decoded through ConfigTabList before it is compared with the
        // cleaned base.
        return key(ConfigTabList.decode(encodedCol)).equals(key(base));
    }

    /**
     * Appends a {@code _1.._}{@link #MAX_SUFFIX} suffix to every name that is already taken, in
     * order, using the first free suffix.
     */
    public static List<String> dedup(List<String> names, String context) {
        // No reserved set is used here, so suffixes are checked only against earlier names. A, a
        // and A_1 become A, a_1 and A_1_1.
        List<String> out = new ArrayList<>(names.size());
        Set<String> used = new HashSet<>();
        for (String name : names) {
            out.add(resolve(name, used, context));
        }
        return out;
    }

    /** Resolves one destination name: the bare {@code name} if free, else the first free
     * {@code _1.._}{@link #MAX_SUFFIX} suffix, else a descriptive failure. */
    private static String resolve(String name, Set<String> used, String context) {
        return resolve(name, used, null, context);
    }

    /** Resolves one destination name (case-insensitive): the bare {@code name} if not yet used, else the first
     * {@code _N} suffix free from both used and reserved names, else a descriptive failure. */
    private static String resolve(String name, Set<String> used, Set<String> reserved, String context) {
        String candidate = name;
        // The bare name is checked only against used. Reserved names block only the suffixed
        // candidates.
        if (used.contains(key(candidate))) {
            candidate = null;
            // There are 99 suffixes, so one base supports at most 100 columns: the bare name plus
            // _1 to _99. The 101st throws.
            for (int i = 1; i <= MAX_SUFFIX; i++) {
                String suffixed = name + "_" + i;
                if (!used.contains(key(suffixed)) && (reserved == null || !reserved.contains(key(suffixed)))) {
                    candidate = suffixed;
                    break;
                }
            }
            if (candidate == null) {
                throw new IngestException(ErrorCode.CNM01.format(
                        "column '" + name + "' in table " + context +
                                " collides with another column after name cleaning and suffixes _1.._" + MAX_SUFFIX + " are all taken; rename one at the source."));
            }
        }
        // The returned name is marked as used, so every later column in the same pass sees it as
        // taken.
        used.add(key(candidate));
        return candidate;
    }

    /** Destination column names, index-aligned with the source table's column order. */
    public List<String> destNames() {
        return destNames;
    }

    /** Number of columns. */
    public int size() {
        return destNames.size();
    }

    /** Destination name at {@code inx}. */
    public String destAt(int inx) {
        return destNames.get(inx);
    }

    /**
     * {@code source -> destination} pairs that must be recorded: every column whose cleaned name collides
     * with another column's, plus every column whose destination name differs from its cleaned name.
     */
    public Map<String, String> namesToRecord() {
        // This is a read-only view in column order.
        return Collections.unmodifiableMap(toRecord);
    }

    /**
     * Resolves a source column name to its destination. Lookup checks the name as an encoded key first, then
     * the encoded form of the name, and finally the cleaned name.
     *
     * @return the destination name, or {@code null} if the column is unknown
     */
    public String destFor(String col) {
        if (col == null) {
            return null;
        }
        // The name is tried first as an already-encoded key.
        String dest = byEncoded.get(key(col));
        if (dest == null) {
            // Next the name is encoded with ConfigTabList.encode, for callers that pass a decoded
            // name.
            dest = byEncoded.get(key(ConfigTabList.encode(col)));
        }
        if (dest == null) {
            // Last comes the cleaned form. A null result means that none of the three keys
            // matched.
            dest = byCanonical.get(key(TabUtils.cleanEncodedForName(col)));
        }
        return dest;
    }

    private static void putFirst(Map<String, String> map, String k, String v) {
        // The first value stored for a key wins. A later column with the same key does not replace
        // it.
        if (!map.containsKey(k)) {
            map.put(k, v);
        }
    }

    /** Upper-cased, null-safe key for the map lookups (the destination names are case-insensitive). */
    private static String key(String s) {
        // Keys are upper-cased, and null is accepted.
        return s == null ? "" : s.toUpperCase();
    }
}
