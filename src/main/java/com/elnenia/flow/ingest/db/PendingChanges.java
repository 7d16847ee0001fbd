/*
 * Buffers state changes between producers calling put and one writer cycling through take, write,
 * markDone and finishFlight. Each flight must be finished before the next take, because take
 * replaces the previous flight without merging its remainder back. Occupancy is counted as rows
 * plus in-flight keys minus overlap, so an entry re-retained during a write counts once. abandon
 * and drainRemaining end the cycle, and abandon also blocks any later restore.
 */
package com.elnenia.flow.ingest.db;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Outbox of state changes awaiting a write to the metadata store. Every access is under
 * {@link #lock}. {@link #put} retains a change, merging with one already held. {@link #take}
 * receives the changes to write as one batch and holds their keys, so a newer change arriving
 * mid-flight is retained whole on top of the in-flight copy. {@link #markDone} clears written
 * changes from the flight. {@link #finishFlight} merges any unwritten remainder back behind newer
 * changes. A new change past the cap is dropped and counted.
 */
final class PendingChanges {

	/** Default cap for the bounded outbox. */
	static final int DEFAULT_CAP = 50_000;

	/** A change and when it first entered the outbox. */
	record Entry(StateChange change, long firstAt) {
	}

	private final Object lock = new Object();
	// The changes awaiting a write, most recent state kept per key, in arrival order.
	private Map<Object, Entry> rows = new LinkedHashMap<>();
	// The in-flight batch, unwritten from inFlightFrom, plus its keys.
	private List<Entry> inFlight = List.of();
	/**
	 * Index of the first in-flight entry not yet confirmed written; markDone advances it, and
	 * entries before it are no longer owed.
	 */
	private int inFlightFrom;
	private Set<Object> inFlightKeys = Set.of();
	// Count of in-flight keys re-retained in rows: they are counted once, so this is deducted from size.
	private int overlap;
	// The outbox was abandoned after repeated write failure.
	private volatile boolean abandoned;

	/** Most changes allowed in the outbox; a new put past it is dropped and counted. */
	private final int cap;

	/** Count of changes dropped because the outbox was full. */
	private long dropped;

	/** Must be positive. */
	PendingChanges(int cap) {
		if (cap <= 0) {
			throw new IllegalArgumentException("cap must be positive: " + cap);
		}
		this.cap = cap;
	}

	/**
	 * Retains a change awaiting write, merging with any change held for the same row, which keeps its
	 * arrival time. A change whose row is in flight is retained whole with the current time.
	 *
	 * <p>The cap counts physical entries: a row arriving mid-flight occupies both the flight and a
	 * re-retained entry, so the overlap is deducted. A new entry is refused at the cap and counted in
	 * {@link #dropped}; merges and re-retains of an in-flight key are always accepted.
	 *
	 * @param change the change to retain
	 * @param now    the current time, ms, recorded as this row's first arrival if it is new
	 * @return true once retained; false if it was dropped because the outbox was full
	 */
	boolean put(StateChange change, long now) {
		synchronized (lock) {
			Object key = change.key();
			Entry held = rows.get(key);
			// A repeat of a row already awaiting a write collapses into one change, in place.
			if (held != null) {
				rows.put(key, new Entry(held.change().mergedWith(change), held.firstAt()));
				return true;
			}
			// The row is being written: re-retain it whole; its flight entry is deducted (overlap) so
			// it is not double-counted.
			if (inFlightKeys.contains(key)) {
				rows.put(key, new Entry(change, now));
				overlap++;
				return true;
			}
			// A new entry: refused at the cap.
			if (rows.size() + inFlightKeys.size() - overlap >= cap) {
				dropped++;
				return false;
			}
			rows.put(key, new Entry(change, now));
			return true;
		}
	}

	/**
	 * Receives the changes to write, in arrival order, clearing the outbox and marking them in flight.
	 * Returns an empty list when there is nothing to write. The caller calls {@link #finishFlight}
	 * when done.
	 */
	List<Entry> take() {
		synchronized (lock) {
			// An empty take also resets the flight state, so an unfinished previous flight's
			// remainder is discarded rather than restored.
			if (rows.isEmpty()) {
				inFlight = List.of();
				inFlightFrom = 0;
				inFlightKeys = Set.of();
				overlap = 0;
				return List.of();
			}
			// Copied into new collections, so the writer can iterate the batch while put keeps
			// changing rows under the lock.
			List<Entry> taken = new ArrayList<>(rows.values());
			inFlightKeys = new HashSet<>(rows.keySet());
			// A new map (not clear()) so later arrivals are separate from the in-flight list.
			rows = new LinkedHashMap<>();
			inFlight = taken;
			inFlightFrom = 0;
			overlap = 0;
			return taken;
		}
	}

	/**
	 * Clears {@code count} changes, starting at the front of the unwritten in-flight batch, once they
	 * are written. A newer change for a cleared key stays retained.
	 *
	 * @param count in-flight changes written
	 */
	void markDone(int count) {
		// Checked before locking; a zero or negative count changes nothing.
		if (count <= 0) {
			return;
		}
		synchronized (lock) {
			// Clamped to the batch size: with 5 in flight, 3 already done and a count of 4, next
			// is 5, and only entries 3 and 4 are released.
			int next = Math.min(inFlight.size(), inFlightFrom + count);
			for (int i = inFlightFrom; i < next; i++) {
				Object key = inFlight.get(i).change().key();
				// A re-retained key's newer copy still lives in rows; release the overlap it held.
				if (inFlightKeys.remove(key) && rows.containsKey(key)) {
					overlap--;
				}
			}
			inFlightFrom = next;
		}
	}

	/**
	 * Ends the current flight: the unwritten remainder is merged back behind any change that has since
	 * arrived. An abandoned flight is not restored.
	 */
	void finishFlight() {
		synchronized (lock) {
			// Skipped once abandoned, so a flight finishing after abandon cannot put changes back.
			if (!abandoned && inFlightFrom < inFlight.size()) {
				mergeBackLocked(inFlight.subList(inFlightFrom, inFlight.size()));
			}
			inFlight = List.of();
			inFlightFrom = 0;
			inFlightKeys = Set.of();
			overlap = 0;
		}
	}

	/**
	 * Merges a batch back ahead of whatever is now in the outbox. The batch is the older copy of each
	 * row, so a newer arrival merges onto it (latest state kept at the older arrival time).
	 */
	private void mergeBackLocked(List<Entry> batch) {
		if (batch.isEmpty()) {
			return;
		}
		// Batch keys go in first, in batch order, and newer keys follow: a batch of A, B with rows
		// B2, C gives A, then B merged with B2, then C.
		Map<Object, Entry> merged = new LinkedHashMap<>();
		for (Entry entry : batch) {
			merged.put(entry.change().key(), entry);
		}
		for (Entry newer : rows.values()) {
			Object key = newer.change().key();
			Entry older = merged.get(key);
			merged.put(key, older == null ? newer
					: new Entry(older.change().mergedWith(newer.change()), older.firstAt()));
		}
		rows = merged;
	}

	/**
	 * Abandons the outbox after repeated write failure and stops further restoring. Returns the count
	 * lost.
	 */
	int abandon() {
		synchronized (lock) {
			abandoned = true;
			// Example: 5 in flight with 2 written leaves 3; adding 4 rows less 1 overlap gives 6
			// lost.
			int left = inFlight.size() - inFlightFrom + rows.size() - overlap;
			rows = new LinkedHashMap<>();
			inFlight = List.of();
			inFlightFrom = 0;
			inFlightKeys = Set.of();
			overlap = 0;
			return left;
		}
	}

	/**
	 * Drains the unwritten outbox. Returns the count removed, or 0 when already abandoned; an
	 * in-flight batch is left untouched.
	 */
	int drainRemaining() {
		synchronized (lock) {
			int removed = rows.size();
			rows = new LinkedHashMap<>();
			// overlap resets because no re-retained rows remain; in-flight keys and markDone
			// progress are kept.
			overlap = 0;
			return abandoned ? 0 : removed;
		}
	}

	/** Whether this outbox was abandoned after repeated write failure. */
	boolean isAbandoned() {
		// Read without the lock; the field is volatile, so a change made by abandon is visible
		// here.
		return abandoned;
	}

	/** Clears the outbox, returning the number of changes discarded. */
	int clear() {
		synchronized (lock) {
			int removed = rows.size();
			rows = new LinkedHashMap<>();
			overlap = 0;
			return removed;
		}
	}

	/** Number of changes awaiting a take. */
	int size() {
		synchronized (lock) {
			// Counts only rows awaiting a take; in-flight entries are left out, unlike the cap
			// check in put.
			return rows.size();
		}
	}

	/** Count of changes dropped because the outbox was full. */
	long dropped() {
		synchronized (lock) {
			return dropped;
		}
	}

	/**
	 * The age of the oldest retained or unwritten in-flight change. Zero when nothing is waiting.
	 *
	 * @param now the current time, ms
	 */
	long oldestAgeMs(long now) {
		synchronized (lock) {
			long age = 0;
			if (!rows.isEmpty()) {
				// The first row in insertion order holds the earliest arrival, since merges keep
				// their slot and arrival time; an age where now precedes firstAt clamps to 0.
				age = Math.max(0, now - rows.values().iterator().next().firstAt());
			}
			if (inFlightFrom < inFlight.size()) {
				// The next unwritten in-flight entry is checked too, since a flight can be older
				// than everything in rows.
				age = Math.max(age, Math.max(0, now - inFlight.get(inFlightFrom).firstAt()));
			}
			return age;
		}
	}
}
