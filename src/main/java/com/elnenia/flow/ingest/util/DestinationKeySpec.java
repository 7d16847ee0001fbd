/*
 * Holds what is known about a destination table's shard key, sort key, storage and distribution.
 * The constructors chain down to the five-argument one, which copies the lists and replaces null
 * enums with UNKNOWN. Because of that, the getters never return null and callers cannot change the
 * state through their inputs. retainingColumns and retainingShardKeyWithin never modify an
 * instance. They return a narrower copy, or this same instance when nothing changes.
 */
package com.elnenia.flow.ingest.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shard key, sort key, storage and distribution shape of a destination table.
 */
public final class DestinationKeySpec {

    /** Storage engine family of the destination. */
    public enum Storage {
        UNKNOWN, ROWSTORE, COLUMNSTORE
    }

    /** Destination distribution. {@code REFERENCE} = every node has every row. */
    public enum Distribution {
        UNKNOWN, SHARDED, REFERENCE
    }

    /**
     * Owned copies, never null, possibly empty.
     */
    private final List<String> shardKeyColumns;
    /**
     * A separate flag is needed because SHARD KEY () is declared but has no columns, which the
     * column list alone cannot express.
     */
    private final boolean shardKeyDeclared;
    private final List<String> sortKeyColumns;
    private final Storage storage;
    private final Distribution distribution;

    /**
     * @param shardKeyColumns the shard key columns; a non-empty list declares a shard key, {@code null} or an
     *                        empty list declares none
     * @param sortKeyColumns  columnstore sort-key columns, or {@code null}
     * @param columnstore     {@code true} for a columnstore table, {@code false} for a rowstore table
     */
    public DestinationKeySpec(List<String> shardKeyColumns, List<String> sortKeyColumns, boolean columnstore) {
        // Here the declared flag comes from whether the list is non-empty, so this constructor
        // cannot express SHARD KEY ().
        this(shardKeyColumns, shardKeyColumns != null && !shardKeyColumns.isEmpty(), sortKeyColumns,
                columnstore ? Storage.COLUMNSTORE : Storage.ROWSTORE);
    }

    /**
     * @param shardKeyColumns the destination {@code SHARD KEY} columns; may be empty even when
     *                        {@code shardKeyDeclared} is {@code true}, the {@code SHARD KEY ()} case
     * @param shardKeyDeclared {@code true} when the destination declares a {@code SHARD KEY} clause at all
     * @param sortKeyColumns  columnstore sort-key columns, or {@code null}
     * @param storage         the storage layout
     */
    public DestinationKeySpec(List<String> shardKeyColumns, boolean shardKeyDeclared, List<String> sortKeyColumns,
            Storage storage) {
        this(shardKeyColumns, shardKeyDeclared, sortKeyColumns, storage, Distribution.UNKNOWN);
    }

    /**
     * @param shardKeyColumns the destination {@code SHARD KEY} columns; may be empty even when
     *                        {@code shardKeyDeclared} is {@code true}, the {@code SHARD KEY ()} case
     * @param shardKeyDeclared {@code true} when the destination declares a {@code SHARD KEY} clause at all
     * @param sortKeyColumns  columnstore sort-key columns, or {@code null}
     * @param storage         the storage layout
     * @param distribution    sharded vs reference
     */
    public DestinationKeySpec(List<String> shardKeyColumns, boolean shardKeyDeclared, List<String> sortKeyColumns,
            Storage storage, Distribution distribution) {
        // Both lists are copied, so later changes to the caller's lists have no effect here.
        this.shardKeyColumns = copy(shardKeyColumns);
        this.sortKeyColumns = copy(sortKeyColumns);
        this.shardKeyDeclared = shardKeyDeclared;
        // A null storage or distribution becomes UNKNOWN, so the getters compare with == without
        // null checks.
        this.storage = storage == null ? Storage.UNKNOWN : storage;
        this.distribution = distribution == null ? Distribution.UNKNOWN : distribution;
    }

    private static List<String> copy(List<String> in) {
        return in == null ? new ArrayList<>() : new ArrayList<>(in);
    }

    /**
     * The empty spec: nothing is known about the destination.
     */
    public static DestinationKeySpec empty() {
        return new DestinationKeySpec(null, false, null, Storage.UNKNOWN, Distribution.UNKNOWN);
    }

    /**
     * @return the destination shard-key columns in shard order, or empty when unknown
     */
    public List<String> shardKeyColumns() {
        // This is a read-only view of the owned copy.
        return Collections.unmodifiableList(shardKeyColumns);
    }

    /**
     * @return the columnstore sort-key columns in key order, or empty when unknown
     */
    public List<String> sortKeyColumns() {
        return Collections.unmodifiableList(sortKeyColumns);
    }

    /**
     * @return {@code true} when the destination shard key has columns
     */
    public boolean hasShardKey() {
        return !shardKeyColumns.isEmpty();
    }

    /**
     * @return {@code true} when the destination declared a {@code SHARD KEY} clause at all, including the
     * empty {@code SHARD KEY ()} ({@link #hasKeylessShardKey()})
     */
    public boolean hasShardKeyClause() {
        return shardKeyDeclared;
    }

    /**
     * @return {@code true} when the destination declared {@code SHARD KEY ()} without columns
     */
    public boolean hasKeylessShardKey() {
        // This is true only for the declared SHARD KEY () with no columns.
        return shardKeyDeclared && shardKeyColumns.isEmpty();
    }

    /**
     * @return {@code true} when the destination is a columnstore
     */
    public boolean hasSortKey() {
        // The answer depends only on storage. A columnstore with no listed sort-key columns still
        // returns true.
        return storage == Storage.COLUMNSTORE;
    }

    /**
     * @return {@code true} when the destination is a columnstore table
     */
    public boolean isColumnstore() {
        return storage == Storage.COLUMNSTORE;
    }

    /**
     * @return {@code true} when the destination is a rowstore table
     */
    public boolean isRowstore() {
        return storage == Storage.ROWSTORE;
    }

    /**
     * @return {@code true} when the destination is a reference table
     */
    public boolean isReference() {
        return distribution == Distribution.REFERENCE;
    }

    /**
     * @return {@code true} when nothing is known about the destination
     */
    public boolean isEmpty() {
        // The key column lists are not consulted. A spec whose only content is sort-key columns
        // still counts as empty.
        return !shardKeyDeclared && storage == Storage.UNKNOWN && distribution == Distribution.UNKNOWN;
    }

    /**
     * Returns a copy of this spec in which the shard key (and its declared flag) is dropped when any of its
     * columns is not in {@code availableColumns}, and likewise the sort key. The missing column names are
     * added to {@code droppedOut} when it is not {@code null}. Comparison is case-insensitive.
     */
    public DestinationKeySpec retainingColumns(java.util.Set<String> availableColumns, List<String> droppedOut) {
        // Example: shard key (id, region), sort key (ts), and available {ID, TS}. region is
        // missing, so the shard key and its declared flag are dropped, the sort key stays, and
        // region is added to droppedOut.
        java.util.Set<String> available = lowerCased(availableColumns);
        List<String> shardMissing = missing(shardKeyColumns, available);
        List<String> sortMissing = missing(sortKeyColumns, available);
        if (droppedOut != null) {
            // The missing names are added in their original spelling, shard-key names before
            // sort-key names.
            droppedOut.addAll(shardMissing);
            droppedOut.addAll(sortMissing);
        }
        // Each key is kept or dropped as a whole. No key is trimmed down to its available columns.
        List<String> keptShard = shardMissing.isEmpty() ? shardKeyColumns : new ArrayList<>();
        List<String> keptSort = sortMissing.isEmpty() ? sortKeyColumns : new ArrayList<>();
        // Dropping the columns also clears the declared flag, so a partly missing key never turns
        // into SHARD KEY ().
        boolean keptShardDeclared = shardKeyDeclared && shardMissing.isEmpty();
        return new DestinationKeySpec(keptShard, keptShardDeclared, keptSort, storage, distribution);
    }

    /**
     * Returns a copy without the shard key when a declared shard key is empty or not a subset of
     * {@code primaryKeyColumns} (case-insensitive). Returns this spec unchanged when no shard key is declared
     * or {@code primaryKeyColumns} is {@code null} or empty.
     */
    public DestinationKeySpec retainingShardKeyWithin(java.util.Set<String> primaryKeyColumns) {
        // Without a declared shard key, or without primary-key columns to compare against, there
        // is nothing to check.
        if (!shardKeyDeclared || primaryKeyColumns == null || primaryKeyColumns.isEmpty()) {
            return this;
        }
        // A declared SHARD KEY () is always dropped once primary-key columns are given.
        if (shardKeyColumns.isEmpty()) {
            return withoutShardKey();
        }
        java.util.Set<String> pk = lowerCased(primaryKeyColumns);
        // Example: with primary key {A, B}, shard key (a) is kept, while shard key (a, c) is
        // dropped because c is not in the primary key.
        for (String c : shardKeyColumns) {
            if (c != null && !pk.contains(c.toLowerCase(java.util.Locale.ROOT))) {
                return withoutShardKey();
            }
        }
        return this;
    }

    private DestinationKeySpec withoutShardKey() {
        // Only the shard key is cleared. The sort key, storage and distribution are kept.
        return new DestinationKeySpec(null, false, sortKeyColumns, storage, distribution);
    }

    private static java.util.Set<String> lowerCased(java.util.Set<String> in) {
        // Values are lower-cased with Locale.ROOT and nulls are skipped, so lookups match the
        // lower-cased column names used by missing and retainingShardKeyWithin.
        java.util.Set<String> out = new java.util.LinkedHashSet<>();
        for (String s : in) {
            if (s != null) {
                out.add(s.toLowerCase(java.util.Locale.ROOT));
            }
        }
        return out;
    }

    private static List<String> missing(List<String> cols, java.util.Set<String> available) {
        List<String> out = new ArrayList<>();
        for (String c : cols) {
            if (c != null && !available.contains(c.toLowerCase(java.util.Locale.ROOT))) {
                out.add(c);
            }
        }
        return out;
    }

    @Override
    public String toString() {
        return "DestinationKeySpec{shard=" + shardKeyColumns + ", shardDeclared=" + shardKeyDeclared + ", sort="
                + sortKeyColumns + ", storage=" + storage + ", distribution=" + distribution + "}";
    }
}
