/*
 * Keeps a CDC buffer table in step with its destination table, and rebuilds destination tables in
 * a way that can be recovered if it is interrupted. A buffer that already exists is checked for
 * column shape, distribution and collation. If any check fails, the buffer is rebuilt into a
 * "__new" scratch table: the columns it still has are copied, the added columns are seeded from
 * the destination, and the scratch table is renamed in while the old buffer moves to "__bak". The
 * added columns are recorded per buffer in a static JVM-wide map, so reseedCdcBufferFromMain can
 * copy destination values once more before the handoff merge. Residue helpers rename a surviving
 * scratch table back after an interrupted swap and drop what is left; a static set remembers which
 * destinations were swept.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

// Base class for relational db loaders
public abstract class RdbmsLoader extends Loader {

	// Per buffer (lower cased name) map of added column -> highest sequence number still needing a seed
	private static final Map<String, Map<String, Long>> cdcBufferSeedBacklog = new ConcurrentHashMap<>();

	// Destination lock keys whose rebuild residue has already been swept cleanly in this JVM
	private static final Set<String> REBUILD_RESIDUE_SWEPT = ConcurrentHashMap.newKeySet();

	// Value for catch debugging as needed
	public String stage = "-";

	// Column references listed in insert or update queries
	protected List<String> colList;

	// Source date column name, if extracted with a source date
	protected String srcDate;

	// Last SQL statement prepared
	protected String sql;

	/**
	 * Column names of a table, lower cased, in table order, read from the result set metadata
	 * of an empty probe query.
	 */
	protected Set<String> getTableColumnNames(String tableFqn) throws SQLException {
		// A LinkedHashSet keeps the table's column order, which cdcBufferMatchesColumns relies on,
		// and collapses duplicate labels into one entry.
		Set<String> names = new LinkedHashSet<>();
		String probe = "SELECT * FROM " + tableFqn + " " + getNoWhere();
		try (PreparedStatement stmt = sqlConn().prepareStatement(probe);
			 ResultSet rs = stmt.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			// JDBC column indexes start at 1; null labels are skipped, and Locale.ROOT keeps lower
			// casing independent of the default locale.
			for (int i = 1; i <= md.getColumnCount(); i++) {
				String name = md.getColumnLabel(i);
				if (name != null)
					names.add(name.toLowerCase(Locale.ROOT));
			}
		}
		return names;
	}

	/** The expected CDC buffer columns, in order: op_, the load columns, the source date if any, the sequence number. */
	protected List<String> getCdcBufferColumnRefs(SITabFile tf) {
		// Order matters because the shape check compares this list element by element; for
		// example, colList [a, b] with a source date gives op_, a, b, the wrapped source date,
		// then SEQ_NO_COL.
		List<String> refs = new ArrayList<>();
		refs.add("op_");
		if (colList != null)
			refs.addAll(colList);
		// The source date column is expected only when the source table is extracted with one, so
		// a buffer built without it still matches.
		if (srcDate != null && srcDate.length() > 0 && Central.isExtractWithSrcDate(tf.srcTab))
			refs.add(wrap(srcDate));
		refs.add(SEQ_NO_COL);
		return refs;
	}

	/**
	 * Column shape check: the buffer's columns must equal the expected columns, in order,
	 * compared case-insensitively. No known columns or an empty column read passes.
	 */
	protected boolean cdcBufferMatchesColumns(SITabFile tf, String bufferFqn) throws SQLException {
		List<String> shapeCols = colList;
		// With no load columns there is no expected shape, so the buffer is reused and no rebuild
		// is triggered.
		if (shapeCols == null || shapeCols.isEmpty())
			return true;
		List<String> actual = new ArrayList<>(getTableColumnNames(bufferFqn));
		// A table whose probe yields no column labels also counts as a match rather than forcing a
		// rebuild.
		if (actual.isEmpty())
			return true;
		List<String> expected = new ArrayList<>();
		for (String ref : getCdcBufferColumnRefs(tf)) {
			String name = unwrap(ref);
			// A reference that unwraps to null becomes "", which never equals a real label and so
			// forces a mismatch.
			expected.add(name == null ? "" : name.toLowerCase(Locale.ROOT));
		}
		// List.equals checks both size and order, so a buffer with the right columns in a
		// different order is still rebuilt.
		return expected.equals(actual);
	}

	/**
	 * Distribution compatibility check. The default accepts any distribution; dialects
	 * override this where the buffer's distribution matters to the handoff merge.
	 */
	protected boolean cdcBufferMatchesDistribution(SITabFile tf, String bufferFqn) throws SQLException {
		return true;
	}

	/**
	 * Column collation check. The default accepts any collation; dialects override this
	 * where the buffer's collations must follow the destination's.
	 */
	protected boolean cdcBufferMatchesCollations(SITabFile tf, String bufferFqn) throws SQLException {
		return true;
	}

	/**
	 * Make a pre existing CDC buffer fit the destination before anything is merged into it,
	 * rebuilding it when its columns, distribution or collations do not line up.
	 * @return true when the buffer was rebuilt rather than reused as it stood.
	 */
	protected boolean ensureCdcBufferMatchesDestination(SITabFile tf, String bufferFqn) throws SQLException {
		// The checks short-circuit: distribution is only queried when columns match, and
		// collations only when both earlier checks pass.
		if (cdcBufferMatchesColumns(tf, bufferFqn)
				&& cdcBufferMatchesDistribution(tf, bufferFqn)
				&& cdcBufferMatchesCollations(tf, bufferFqn))
			return false;
		rebuildCdcBufferTable(tf, bufferFqn);
		// After the rebuild only columns and distribution are verified again; a mismatch that
		// remains throws before any merge runs.
		if (!cdcBufferMatchesColumns(tf, bufferFqn))
			throw new SQLException(ErrorCode.RLD1038.format("CDC buffer " + bufferFqn + " still does not match "
					+ getDestTableFqn(tf)
					+ " after being rebuilt - expected " + String.join(", ", getCdcBufferColumnRefs(tf))
					+ " but found " + String.join(", ", getTableColumnNames(bufferFqn))));
		if (!cdcBufferMatchesDistribution(tf, bufferFqn))
			throw new SQLException("Error(RLD1039): CDC buffer " + bufferFqn + " still does not have the "
					+ getStagingDistribution(tf) + " distribution that " + getDestTableFqn(tf)
					+ " requires after being rebuilt - the handoff merge would fail as an unsupported feature");
		return true;
	}

	/**
	 * The expected buffer columns that are actually present in the buffer, in expected order.
	 */
	protected List<String> getCarriedCdcBufferColumns(SITabFile tf, String bufferFqn) throws SQLException {
		// Matching is done on lower-cased unwrapped names, but the original reference form is
		// kept, since it is spliced into SQL.
		Set<String> present = getTableColumnNames(bufferFqn);
		List<String> carried = new ArrayList<>();
		for (String ref : getCdcBufferColumnRefs(tf)) {
			String name = unwrap(ref);
			if (name != null && present.contains(name.toLowerCase(Locale.ROOT)))
				carried.add(ref);
		}
		return carried;
	}

	/**
	 * Rebuild the CDC buffer so its shape matches the current destination. Only columns present
	 * in the buffer are carried, so buffered changes are kept. The new buffer is created by the
	 * ordinary staging create, filled by copy, then swapped in by rename.
	 */
	protected void rebuildCdcBufferTable(SITabFile tf, String bufferFqn) throws SQLException {
		// The caller's stage marker is saved here and restored in finally, so it survives an
		// exception thrown mid-rebuild.
		String prevStage = stage;
		stage = "8.0reb";
		try {
			// The scratch names are derived from the buffer name, so
			// promoteCdcBufferRebuildResidue can find them again after a crash.
			String newFqn = getScratchTableName(bufferFqn, "__new");
			String bakFqn = getScratchTableName(bufferFqn, "__bak");
			List<String> carried = getCarriedCdcBufferColumns(tf, bufferFqn);

			// Clear any debris a crash left behind before proceeding.
			dropTable(newFqn);
			// The backup is dropped with dropTableStrict; an SQLException here aborts the rebuild
			// before the live buffer is touched.
			dropTableStrict(bakFqn);

			// The new table is created by the same staging create as a fresh buffer, so it takes
			// the current destination shape.
			sql = buildStagingCreateSql(tf, 0, newFqn);
			try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }

			// When no column is carried, the new buffer starts empty and nothing is copied from
			// the old one.
			if (!carried.isEmpty()) {
				String cols = String.join(", ", carried);
				// The same column list appears on both sides of the INSERT, so values line up even
				// if the new table orders its columns differently.
				sql = "INSERT INTO " + newFqn + " (" + cols + ")\nSELECT " + cols + "\nFROM " + bufferFqn;
				try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
			}

			// For example, if the buffer holds sequence numbers 1 to 40 and gains column c, the
			// backlog records {c: 40} and a later reseed touches only rows with a sequence number
			// of 40 or lower.
			List<String> added = backfillRebuiltCdcBuffer(tf, newFqn, carried);
			// Remember the added columns up to the highest sequence number now in the buffer,
			// so they can be reseeded from main before the handoff merge.
			recordCdcBufferSeedBacklog(bufferFqn, added, getMaxCdcBufferSeqNo(newFqn));

			// Swap by rename: the old buffer out under the backup name, the new in.
			renameTable(bufferFqn, bakFqn);
			// Between these renames the buffer name does not exist; a crash there leaves only
			// __new or __bak, which promoteCdcBufferRebuildResidue renames back.
			renameTable(newFqn, bufferFqn);
			dropCdcBufferRebuildResidue(bufferFqn);

			// The log line reports how many expected columns survived the copy, for example
			// "carried 4 of 5".
			Central.log(LogMessage.LOG_TYPE.INFO,
					"Info(RLD1031): Rebuilt CDC buffer " + bufferFqn + " to follow the new shape of "
					+ getDestTableFqn(tf) + " (carried " + carried.size() + " of "
					+ getCdcBufferColumnRefs(tf).size() + " columns)");
		} finally {
			stage = prevStage;
		}
	}

	/**
	 * Name of a scratch table beside the given one: the same qualifier and quoting, the table
	 * name with the suffix appended. A name too long for the identifier limit is shortened and
	 * tagged with its hash.
	 */
	protected String getScratchTableName(String bufferFqn, String suffix) {
		// Worked example: `db`.`orders` with "__new" gives the qualifier "`db`.", the inner name
		// "orders", and the result "`db`.`orders__new`".
		int dot = lastUnquotedDot(bufferFqn);
		String qualifier = (dot < 0) ? "" : bufferFqn.substring(0, dot + 1);
		String rawName = (dot < 0) ? bufferFqn : bufferFqn.substring(dot + 1);
		char quote = rawName.isEmpty() ? '\0' : rawName.charAt(0);
		boolean quoted = (quote == '`' || quote == '"') && rawName.length() >= 2
				&& rawName.charAt(rawName.length() - 1) == quote;
		String name = quoted ? rawName.substring(1, rawName.length() - 1) : rawName;
		// Room is the identifier limit minus the suffix; with the default 64 and "__new", the name
		// may keep up to 59 characters.
		int room = getMaxIdentifierLength() - suffix.length();
		// For example, a 70-character name with the 20-character "__s2flow_rebuild_bak" suffix has
		// room for 44; an 8-character hash tag leaves keep = 35, giving 35 + 1 + 8 + 20 = 64.
		if (name.length() > room) {
			String tag = Integer.toHexString(name.hashCode());
			// Math.max keeps the cut at zero when the suffix and tag alone exceed the limit.
			int keep = Math.max(0, room - tag.length() - 1);
			if (quoted)
				keep = keepWholeEscapes(name, keep, quote);
			name = name.substring(0, keep) + "_" + tag;
		}
		String scratch = name + suffix;
		// The quote character is put back around the whole scratch name, so the result is quoted
		// exactly when the input was.
		return qualifier + (quoted ? quote + scratch + quote : scratch);
	}

	/** Shortens a cut point by one where it would split a doubled (escaped) quote character. */
	private static int keepWholeEscapes(String body, int keep, char quote) {
		// Counts the quote characters just before the cut; an odd run would leave half of a
		// doubled quote. For example, in a``b a cut at 2 has a run of 1 and moves to 1, while a
		// cut at 3 has a run of 2 and stays.
		int run = 0;
		for (int i = keep - 1; i >= 0 && body.charAt(i) == quote; i--)
			run++;
		return (run % 2 == 0) ? keep : keep - 1;
	}

	/**
	 * Splits a qualified table name at unquoted dots into { catalog, schema, table }; missing
	 * parts are null.
	 */
	protected static String[] splitQualifiedTable(String tableFqn) {
		// Examples: "c.s.t" gives {c, s, t}, "s.t" gives {null, s, t}, and "t" gives {null, null,
		// t}; with more than three parts, everything before the last two stays in the catalog
		// slot.
		String[] fld = new String[3];
		int dot = lastUnquotedDot(tableFqn);
		if (dot < 0) {
			fld[2] = tableFqn;
			return fld;
		}
		fld[2] = tableFqn.substring(dot + 1);
		String qualifier = tableFqn.substring(0, dot);
		dot = lastUnquotedDot(qualifier);
		if (dot < 0) {
			fld[1] = qualifier;
			return fld;
		}
		fld[1] = qualifier.substring(dot + 1);
		fld[0] = qualifier.substring(0, dot);
		return fld;
	}

	private static int lastUnquotedDot(String fqn) {
		return TabUtils.lastUnquotedDot(fqn);
	}

	/** Longest table identifier the dialect accepts. */
	protected int getMaxIdentifierLength() {
		return 64;
	}

	/**
	 * The highest extraction sequence number buffered in a CDC buffer table; 0 when empty or
	 * when it cannot be read.
	 */
	protected long getMaxCdcBufferSeqNo(String tableFqn) {
		// COALESCE turns the NULL that MAX returns on an empty table into 0.
		String probe = "SELECT COALESCE(MAX(" + SEQ_NO_COL + "), 0) FROM " + tableFqn;
		try (PreparedStatement stmt = sqlConn().prepareStatement(probe);
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next())
				return rs.getLong(1);
		} catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1034, "Could not read the highest " + SEQ_NO_COL
					+ " in " + tableFqn + ": " + ex);
		}
		// A read failure also yields 0, so a backlog recorded from it covers only rows numbered 0
		// or lower.
		return 0L;
	}

	/**
	 * Seeds the columns the rebuilt buffer gained, on the changes already in it, from the
	 * destination table joined on the primary key. Best effort: a failure is logged and the
	 * columns stay NULL.
	 * @return The buffer columns the rebuild added.
	 */
	protected List<String> backfillRebuiltCdcBuffer(SITabFile tf, String newFqn, List<String> carried) {
		// The added columns are the expected ones minus those carried, op_ and the sequence
		// column; for example, expected [op_, a, b, c, seq] with carried [op_, a, b, seq] leaves
		// [c].
		List<String> added = new ArrayList<>(getCdcBufferColumnRefs(tf));
		added.removeAll(carried);
		added.remove("op_");
		added.remove(SEQ_NO_COL);
		if (added.isEmpty())
			return added;
		// Without a primary key there is nothing to join on, but the list is still returned so the
		// added columns are recorded in the backlog.
		if (tf.pkey == null || tf.pkey.trim().isEmpty())
			return added;  // no key to join the destination on
		// Each added column becomes a b.col = m.col assignment, comma-joined; the key columns
		// become the AND-joined join condition.
		String setList = TabUtils.generateDbPhrase(added, "b.% = m.%", ",\n\t");
		String joinOn = TabUtils.generateDbPhrase(tf.pkey, "b.% = m.%", "\n\tAND ");
		// The multi-table UPDATE with INNER JOIN changes only buffered rows that have a matching
		// destination row; the others keep NULL.
		sql = "UPDATE " + newFqn + " b\nINNER JOIN " + getDestTableFqn(tf) + " m"
				+ "\n\tON  " + joinOn + "\nSET " + setList;
		try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
		catch (SQLException ex) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1032, "Could not seed new CDC buffer column(s) "
					+ String.join(", ", added) + " on " + newFqn + " from " + getDestTableFqn(tf)
					+ " - they stay NULL for changes buffered before the column existed: " + ex);
		}
		// Returned even after a failed seed, so the columns still enter the backlog and
		// reseedCdcBufferFromMain gets one more try.
		return added;
	}

	/** The per process map key for a buffer's pending reseed: the buffer name, lower cased. */
	private static String cdcBufferSeedKey(String bufferFqn) {
		// Lower casing lets differently cased spellings of the same buffer share one backlog
		// entry; null maps to "".
		return bufferFqn == null ? "" : bufferFqn.toLowerCase(Locale.ROOT);
	}

	/** Records the columns a rebuild added as pending a reseed up to the given sequence number. */
	protected void recordCdcBufferSeedBacklog(String bufferFqn, List<String> added, long throughSeqNo) {
		// Nothing is recorded for an empty or null list, so no empty entry is left behind.
		if (added == null || added.isEmpty())
			return;
		Map<String, Long> pending = cdcBufferSeedBacklog.computeIfAbsent(cdcBufferSeedKey(bufferFqn),
				key -> new ConcurrentHashMap<>());
		// A later rebuild that adds the same column again replaces its recorded sequence number
		// rather than keeping both.
		for (String col : added)
			pending.put(col, throughSeqNo);
	}

	/**
	 * Takes the buffer's pending reseed and, for each pending column still present in the
	 * buffer, copies the destination's value onto the changes buffered up to the recorded
	 * sequence number. A failure is logged per column and not retried.
	 */
	protected void reseedCdcBufferFromMain(SITabFile tf, String bufferFqn) throws SQLException {
		// The entry is removed before use, so each backlog is applied at most once, even by
		// concurrent loaders; failed columns are not put back.
		Map<String, Long> pending = cdcBufferSeedBacklog.remove(cdcBufferSeedKey(bufferFqn));
		if (pending == null || pending.isEmpty() || tf.pkey == null || tf.pkey.trim().isEmpty())
			return;
		Set<String> present = getTableColumnNames(bufferFqn);
		String joinOn = TabUtils.generateDbPhrase(tf.pkey, "b.% = m.%", "\n\tAND ");
		for (Map.Entry<String, Long> entry : pending.entrySet()) {
			String col = entry.getKey();
			String name = unwrap(col);
			// Columns that are no longer in the buffer are skipped rather than failing the update.
			if (name == null || !present.contains(name.toLowerCase(Locale.ROOT)))
				continue;
			sql = "UPDATE " + bufferFqn + " b\nINNER JOIN " + getDestTableFqn(tf) + " m"
					+ "\n\tON  " + joinOn + "\nSET b." + col + " = m." + col
					+ "\nWHERE b." + SEQ_NO_COL + " <= " + entry.getValue();
			try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) {
				int rows = stmt.executeUpdate();
				// Only updates that actually changed rows are logged.
				if (rows > 0)
					Central.log(LogMessage.LOG_TYPE.INFO, "Info(RLD1035): Seeded " + col + " on " + rows
							+ " change(s) buffered before the column existed in " + bufferFqn + " from " + getDestTableFqn(tf)
							+ " before the handoff merge");
			} catch (SQLException ex) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1036, "Could not seed " + col
						+ " on changes buffered before the column existed in " + bufferFqn
						+ " from " + getDestTableFqn(tf)
						+ " - the merge may write NULL over the loaded value: " + ex);
			}
		}
	}

	/**
	 * Rename a table using the dialect's rename statement.
	 */
	protected void renameTable(String tableFqn, String targetFqn) throws SQLException {
		sql = getRenameTableSql(tableFqn, targetFqn);
		try (PreparedStatement stmt = sqlConn().prepareStatement(sql)) { stmt.executeUpdate(); }
	}

	/** Generates the rename table statement in this dialect.
	 * @param tableFqn Table including qualifying schema name which is used as the source name.
	 * @param targetFqn Target name, optionally qualified; only its table name is used.
	 * @return The alter table DDL statement.
	 */
	protected String getRenameTableSql(String tableFqn, String targetFqn) {
		// For example, a target of `db`.`t__bak` is reduced to `t__bak`, because RENAME TO takes
		// only the new table name here.
		return "ALTER TABLE " + tableFqn + " RENAME TO " + unqualifiedTableName(targetFqn);
	}

	/** Strip qualifying database/schema pieces so the target is the plain table name. */
	protected static String unqualifiedTableName(String tableFqn) {
		String[] fld = splitQualifiedTable(tableFqn);
		// Falls back to the whole input when splitting yields no table part.
		return (fld[2] != null && fld[2].length() > 0) ? fld[2] : tableFqn;
	}

	/**
	 * Swaps a rebuilt table in under the destination name: by the dialect's atomic swap where
	 * it has one, otherwise by renaming the destination aside and the new table in.
	 */
	protected void swapInRebuiltTable(String destFqn, String newFqn) throws SQLException {
		// The backup name is cleared first, with an error thrown before the destination is
		// renamed, so the swap never collides with an old backup.
		String bakFqn = getScratchTableName(destFqn, "__s2flow_rebuild_bak");
		dropTableStrict(bakFqn);
		String atomicSwap = getAtomicSwapSql(destFqn, bakFqn, newFqn);
		// Without an atomic swap, the destination name is missing between the two renames;
		// reinstateRebuiltTableFromResidue handles a crash in that gap.
		if (atomicSwap != null) {
			try (PreparedStatement stmt = sqlConn().prepareStatement(atomicSwap)) { stmt.executeUpdate(); }
		}
		else {
			renameTable(destFqn, bakFqn);
			renameTable(newFqn, destFqn);
		}
		// A residue drop that fails is only logged by dropRebuiltTableResidue, so the swap still
		// completes.
		dropRebuiltTableResidue(destFqn);
	}

	/** An atomic swap statement, or null when the dialect must rename twice instead */
	protected String getAtomicSwapSql(String destFqn, String bakFqn, String newFqn) {
		return null;
	}

	/**
	 * Recover a destination left renamed aside by an interrupted rebuild: the first residue
	 * table found (backup first, then new) is renamed back to the destination name and the
	 * remaining residue dropped.
	 * @param keepCase Whether destination names keep their case.
	 * @return true when the destination was recovered from residue.
	 */
	protected boolean reinstateRebuiltTableFromResidue(String destFqn, boolean keepCase) throws SQLException {
		// The backup is tried first, so a crash between the two renames restores the table as it
		// was before the rebuild.
		for (String suffix : new String[] { "__s2flow_rebuild_bak", "__s2flow_rebuild_new" }) {
			String residueFqn = getScratchTableName(destFqn, suffix);
			if (!isTableExists(splitQualifiedTable(residueFqn), keepCase))
				continue;
			renameTable(residueFqn, destFqn);
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(RL267): Recovered " + destFqn + " from " + residueFqn
					+ " left by an interrupted rebuild - data and keys preserved");
			// Once one residue table takes the destination name, the other, if present, is
			// dropped.
			dropRebuiltTableResidue(destFqn);
			return true;
		}
		return false;
	}

	/**
	 * Drops the rebuild residue of a destination once per JVM; the sweep is remembered only
	 * when it succeeded.
	 */
	protected void sweepRebuiltTableResidueOnce(String destFqn) {
		// The sweep key is built only from the schema and table parts; any catalog part is
		// ignored.
		String[] fld = splitQualifiedTable(destFqn);
		String key = destTableLockKey(fld[1], fld[2]);
		if (REBUILD_RESIDUE_SWEPT.contains(key))
			return;
		if (dropRebuiltTableResidue(destFqn))
			REBUILD_RESIDUE_SWEPT.add(key);
		// On failure the key stays out, so a later call retries the sweep.
	}

	/**
	 * Drops the new and backup rebuild residue tables of a destination. Best effort: a failure
	 * is logged.
	 * @return false when any residue table could not be dropped.
	 */
	protected boolean dropRebuiltTableResidue(String destFqn) {
		boolean clear = true;
		// Both residue tables are tried even when the first drop fails; a single failure makes the
		// result false.
		for (String suffix : new String[] { "__s2flow_rebuild_new", "__s2flow_rebuild_bak" }) {
			String residueFqn = getScratchTableName(destFqn, suffix);
			try {
				dropTableStrict(residueFqn);
			}
			catch (SQLException ex) {
				clear = false;
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL268, "Could not drop rebuild residue " + residueFqn
						+ " of " + destFqn + " - it still exists and may block a later rebuild"
						+ " swap: " + ex);
			}
		}
		return clear;
	}

	/**
	 * Wraps getColMetaParams such that an SQLException wrapped in an IngestException is
	 * rethrown as the SQLException itself.
	 * @param tab as schema and/or table (sometimes fully qualified with db name).
	 * @return Two element array of unwrapped schema and table name.
	 * @throws SQLException On any SQLException returned.
	 */
	protected String[] getInfoSchemaParams(String tab) throws SQLException
	{
		final String[] parts;
		try {
			// An IngestException whose cause is an SQLException is rethrown as that cause, so the
			// SQLException retry loop in readDestinationKeys also catches it; any other
			// IngestException propagates unchanged.
			parts = getColMetaParams(tab);
		}
		catch (IngestException ex) {
			if (ex.getCause() instanceof java.sql.SQLException)
				throw (java.sql.SQLException)ex.getCause();
			throw ex;
		}

		// The schema part if present, else the first part
		String schema = (parts[1] != null && !parts[1].isEmpty())? parts[1] : parts[0];

		// The schema is parts[1], or parts[0] when parts[1] is null or empty; both names are
		// unwrapped, and nulls are kept as null.
		return new String[] { unwrapOrNull(schema), unwrapOrNull(parts[2]) };
	}

	/** Unwraps an identifier; passes null through. */
	private String unwrapOrNull(String s) {
		return (s == null) ? null : unwrap(s);
	}

	/**
	 * Reads the shard/sort key columns of a destination table. Returns an empty spec by
	 * default; dialects with key information override this.
	 * @param conn Connection to read under.
	 * @param schema
	 * @param table
	 * @return Key spec of destination, or {@link DestinationKeySpec#empty()} when none.
	 * @throws SQLException
	 */
	@SuppressWarnings("unused")
	protected DestinationKeySpec readDestinationKeySpec(Connection conn, String schema, String table) throws SQLException {
		return DestinationKeySpec.empty();
	}

	/**
	 * Snapshot the destination keys, restricted to the columns of the new layout.
	 * @param destColumnNames Names of the columns the new layout gives the destination.
	 */
	protected DestinationKeySpec snapshotKeys(String dstTable, List<String> destColumnNames) throws SQLException {
		// The keys are read with retries, then trimmed to the columns that remain in the new
		// layout.
		return applyKeyRetention(readDestinationKeys(dstTable), destColumnNames, dstTable);
	}

	/**
	 * Reads the destination keys, retrying up to 5 attempts with a growing delay; after the
	 * last failure it is logged as an error and thrown.
	 */
	protected DestinationKeySpec readDestinationKeys(String dstTable) throws SQLException {
		int maxAttempts = 5;
		SQLException last = null;
		// The sleeps between attempts grow as 250, 500, 750 and 1000 ms; no sleep follows the
		// fifth attempt, so the total wait is 2.5 s.
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			try {
				String[] info = getInfoSchemaParams(dstTable);
				return readDestinationKeySpec(sqlConn(), info[0], info[1]);
			}
			catch (SQLException ex) {
				last = ex;
				if (attempt < maxAttempts - 1) {
					Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL264, "could not read the layout of " + dstTable
							+ " before recreating it (attempt " + (attempt + 1) + " of " + maxAttempts
							+ ") - retrying rather than risk rebuilding a reference table as a sharded one: " + ex);
					try {
						Thread.sleep(250L * (attempt + 1));
					}
					catch (InterruptedException ie) {
						// The interrupt flag is restored before aborting, so callers higher up can
						// still see the interrupt.
						Thread.currentThread().interrupt();
						throw new SQLException("Interrupted while retrying the layout read of "
								+ dstTable + " before recreating it", ie);
					}
				}
			}
		}
		Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL265, "could not read the layout of " + dstTable
				+ " before recreating it, after " + maxAttempts + " attempts - refusing to recreate"
				+ " rather than risk rebuilding a reference table as a sharded one, or dropping its"
				+ " shard and sort keys. This is a transient catalog failure, not a data error:"
				+ " retry the delta. " + last);
		// last is never null here, because the loop ends only after five caught failures.
		throw last;
	}

	/**
	 * Project destination keys onto the new layout, with the lost columns reported.
	 * @param keySpec Snapshot as read from the destination.
	 * @param destColumnNames Names of the columns the new layout gives the destination.
	 * @param dstTable For the warning.
	 */
	protected DestinationKeySpec applyKeyRetention(DestinationKeySpec keySpec, List<String> destColumnNames, String dstTable) {
		// A null or empty snapshot means there are no keys to carry into the new layout.
		if (keySpec == null || keySpec.isEmpty())
			return DestinationKeySpec.empty();
		List<String> dropped = new ArrayList<>();
		// retainingColumns fills dropped as an output list; the columns are passed as a set for
		// membership checks.
		DestinationKeySpec retained = keySpec.retainingColumns(new LinkedHashSet<>(destColumnNames), dropped);
		if (!dropped.isEmpty())
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RL266, "destination " + dstTable + " key column(s) "
					+ dropped + " are no longer present after the schema change - the affected"
					+ " shard/sort key was not preserved");
		return retained;
	}

	/**
	 * When the CDC buffer is missing at onboarding, renames the first residue of an interrupted
	 * buffer rebuild (new first, then backup) back to the buffer name.
	 * @return true when the buffer was recovered from residue.
	 */
	protected boolean promoteCdcBufferRebuildResidue(SITabFile tf, Connection onboardConn) throws SQLException {
		String bufferFqn = getCdcBufferTableName(tf);

		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
				ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);

		// The buffer already exists, so nothing is promoted and no residue is touched.
		if (isTableExists(onboardConn, splitQualifiedTable(bufferFqn), keepCase))
			return false;

		// __new is tried first because, by the time rebuildCdcBufferTable renames the buffer away,
		// __new already holds the copied changes in the current shape.
		for (String suffix : new String[] { "__new", "__bak" }) {
			String residueFqn = getScratchTableName(bufferFqn, suffix);
			if (!isTableExists(onboardConn, splitQualifiedTable(residueFqn), keepCase))
				continue;

			// The rename runs on onboardConn, the same connection the existence checks used,
			// rather than on sqlConn().
			sql = getRenameTableSql(residueFqn, bufferFqn);
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.executeUpdate();
			}
			Central.log(LogMessage.LOG_TYPE.INFO,
					"Info(RLD1033): Recovered CDC buffer " + bufferFqn + " from " + residueFqn + " left by an interrupted rebuild"
							+ " - buffered changes preserved");

			// After the promotion, the other scratch table left by the interrupted rebuild is
			// passed to dropCdcBufferRebuildResidue.
			dropCdcBufferRebuildResidue(bufferFqn);
			return true;
		}

		return false;
	}

}
