/*
 * Connects to a PostgreSQL source over JDBC, maps its column types to destination types and reads
 * change data from a logical replication slot, using either the test_decoding text plugin or the
 * binary pgoutput plugin. A run first calls getNextKey. It reads the server version once, sets up
 * the slot and publication, reconciles the publication with the selected tables and returns the
 * current WAL position as the end key. processKeyRange then advances the slot to the previous end
 * key and peeks changes up to the new one. It writes commit markers and per-row records to a spool
 * batch, and stops early when a catch-up window runs out. Connection tests, table statistics,
 * primary keys, partition parents and column metadata come from catalog queries and JDBC metadata,
 * while per-read state (live connection, refreshed tables, catch-up flags) sits in instance fields
 * that each read resets.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.postgres.DebeziumArrayParser;
import com.elnenia.flow.common.util.ReservedWords;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigSchedule;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.driver.extractor.SpoolBatch;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;
import com.elnenia.flow.ingest.util.TimerScheduler;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Array;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Instance fields hold the state of the current read, so one instance serves one read at a time;
 * version is static and is therefore shared by every instance in the process.
 */
public class PostgresExtractor extends JdbcExtractor implements ScheduledCombinedExtractor {

	// ===================================================================
	// CDC slot parameters.
	public static final String CONFIG_DB_SLOT = "slot";
	public static final String CONFIG_DB_PLUGIN = "plugin";
	public static final String CONFIG_DB_PUBLICATION = "publication";
	/**
	 * The two manage keys hold Y or N; a blank value counts as Y, and any value other than Y in
	 * any letter case counts as not managed.
	 */
	public static final String CONFIG_DB_PUB_MANAGE = "pub_manage"; 
	public static final String CONFIG_DB_SLOT_MANAGE = "slot_manage"; 
	/**
	 * Used whenever the slot field is left blank, so every source without a slot name reads the
	 * same slot.
	 */
	public static final String DEFAULT_SLOT = "testing";
	public static final String PLUGIN_TEST_DECODING = "test_decoding";
	public static final String PLUGIN_PGOUTPUT = "pgoutput";
	public static final int PGOUTPUT_MIN_MAJOR = 18;
	/**
	 * Checked both by the connection test and at the start of every read, where an unsupported
	 * plugin stops the read with PGE775.
	 */
	public static final Set<String> SUPPORTED_PLUGINS = Set.of(PLUGIN_TEST_DECODING, PLUGIN_PGOUTPUT);

	// SQL used by the CDC reader. The peek reads are the CDC consumer.
	static final String SLOT_PLUGIN_SQL =
			"SELECT plugin FROM pg_replication_slots "
			+ "WHERE slot_name = ? AND database = current_database()";
	/**
	 * Peeking leaves the changes in the slot; they stay there until advanceSlotPastFromKey moves
	 * the slot on the next read. The second parameter is the end LSN, and NULL leaves the number
	 * of changes unbounded.
	 */
	static final String PEEK_TEST_DECODING_SQL =
			"SELECT * FROM pg_logical_slot_peek_changes(?, ?::pg_lsn, NULL, "
			+ "'include-timestamp', 'on')";
	/**
	 * Selects only lsn, xid and data so the read loop finds its values at the same column
	 * positions as with test_decoding; protocol version 1 is requested and the third parameter
	 * names the publication.
	 */
	static final String PEEK_PGOUTPUT_SQL =
			"SELECT lsn, xid, data FROM pg_logical_slot_peek_binary_changes(?, ?::pg_lsn, "
			+ "NULL, 'proto_version', '1', 'publication_names', ?)";
	// Tables whose stored generated columns the publication does not publish.
	static final String UNPUBLISHED_GENERATED_SQL =
			"SELECT t.schemaname, t.tablename "
			+ "FROM pg_publication p "
			+ "JOIN pg_publication_tables t ON t.pubname = p.pubname "
			+ "JOIN pg_attribute a ON a.attrelid = "
			+ "format('%I.%I', t.schemaname, t.tablename)::regclass "
			+ "WHERE p.pubname = ? AND p.pubgencols <> 's' "
			+ "AND a.attgenerated = 's' AND NOT a.attisdropped "
			+ "GROUP BY t.schemaname, t.tablename ORDER BY 1, 2";
	// Bounds the replication-slot metadata read in testConnForError so a
	// source that accepts the socket but never answers cannot hang the check.
	static final int SLOT_QUERY_TIMEOUT_SECONDS = 10;
	/**
	 * Socket timeout for the connection test, set above the 10-second statement timeout. The
	 * statement timeout then normally ends a slow slot read first, and the socket timeout covers a
	 * server that never replies.
	 */
	static final int SLOT_NETWORK_TIMEOUT_MS = 20000;
	// =================================================================== 

	// Major version of the PostgreSQL server (0 until read)
	public static int version = 0;

	// Destination date range: 1000-01-01 to 9999-12-31
	// Source DB allows beyond range, but MySQL DATE does not
	public static final String PG_MIN_DATE = "1000-01-01";
	public static final String PG_MAX_DATE = "9999-12-31";
	/**
	 * The timestamp bounds carry six fractional digits to match the microsecond text that
	 * readJdbcExtractColumn writes for ordinary timestamps.
	 */
	public static final String PG_MIN_TIMESTAMP = "1000-01-01 00:00:00.000000";
	public static final String PG_MAX_TIMESTAMP = "9999-12-31 00:00:00.000000";

	/**
	 * Upper-case names, so callers upper-case the type name before looking it up. Members are
	 * selected as ::text by getColExpr, mapped to VARCHAR(256), and keep their catalog type when
	 * the result set reports text.
	 */
	private static final Set<String> RANGE_TYPES = new HashSet<>(Arrays.asList(
		"INT4RANGE", "INT8RANGE", "NUMRANGE", "TSRANGE",
		"TSTZRANGE", "TSTZMULTIRANGE", "DATERANGE"
	));

	// Largest VARCHAR length kept as VARCHAR; longer becomes LONGTEXT
	private static final int MAX_INLINE_VARCHAR_SIZE = 21843;

	// VARCHAR size for range types and VARCHAR-backed custom types
	private static final int DEFAULT_VARCHAR_SIZE = 256;

	// Longest part of a timestamp shape written to logs - a long literal must
	// not reach the log; the length is logged separately.
	private static final int MAX_LOGGED_SHAPE_LEN = 32;

    /**
     * Selected tables for CDC reads; null means readKeyRange loads them from the config on its
     * next call, which is why setTableList only clears it.
     */
    protected List<MDTable> list = null;
	/**
	 * Child table key to its topmost partition parent, rebuilt at the start of each read by
	 * getPartitions.
	 */
	protected HashMap<String, String> partitions;
	/**
	 * Replaced by a new set at the start of each processKeyRange, so a table's structure is
	 * refreshed at most once per read.
	 */
	protected HashSet<String> tablesChanged = new HashSet<String>();

	// Connection of the running CDC read, so changeDetected can refresh
	// table structure. Null outside a read.
	private Connection cdcConn;

	// Extraction stage - for metrics to know state of class
	String stage = "none";

	// Fields of the PostgreSQL config panel
	String[][] fields = new String[][] {
		{"host", "text40", "Host name", "N"},
		{"port", "text5", "Port", "N"},
		{"db", "text10", "Database Name", "Y"},
		{"uid", "text20", "User Id", "Y"},
		{"pwd", "pass20", "Password", "Y"},
		{"pwd2", "pass20", "Confirm Password", "Y"},
		{"slot*", "text50", "Replication Slot", "Y"},
		{"slot_manage*", "text1", "Flow Creates Replication Slot", "Y"},
		{"plugin*", "text20", "Decoding Plugin", "Y"},
		{"publication*", "text50", "Publication", "Y"},
		{"pub_manage*", "text1", "Flow Manages Publication", "Y"},
		{"options*", "text50", "JDBC Options(optional)", "Y"}
	};

	// Catch-up window of the current read in ms; 0 or less disables it.
	private long catchupWindowMs = -1;
	// Set when the current read stopped at the end of the catch-up window.
	private boolean pgCatchupContinue = false;
	// The catch-up window is logged only when it changes.
	private long loggedCatchupWindowMs = Long.MIN_VALUE;
	// Last reader line logged - the PGE776 line repeats only when the slot,
	// plugin or publication changes.
	private String loggedReader;
	// True once the source objects (slot, publication) have been set up.
	private boolean sourceReady;
	// Publication, management mode and selected tables of the last
	// successful reconcile; null until one succeeds.
	private List<Object> reconciledFor;
	// Reconcile warnings logged by the last reconcile; these are not logged
	// again while they keep recurring.
	private Set<String> reconcileWarned = Set.of();

    public String[][] getFields() {
        return fields;
    }

	// Accessors over the user-configured CDC slot params.
	/** @return configured replication slot name, never blank */
	public String getSlot() {
		return paramOrDefault(CONFIG_DB_SLOT, DEFAULT_SLOT);
	}

	/** @return configured decoding plugin, never blank */
	public String getPlugin() {
		return paramOrDefault(CONFIG_DB_PLUGIN, PLUGIN_TEST_DECODING);
	}

	/** @return configured publication, or the derived flow_&lt;slot&gt; name when blank */
	public String getPublication() {
		return paramOrDefault(CONFIG_DB_PUBLICATION, "flow_" + getSlot());
	}

	/** @return true when Flow manages the publication */
	public boolean isPublicationManaged() {
		return "Y".equalsIgnoreCase(paramOrDefault(CONFIG_DB_PUB_MANAGE, "Y"));
	}

	/** @return true when Flow creates the replication slot */
	public boolean isSlotManaged() {
		return "Y".equalsIgnoreCase(paramOrDefault(CONFIG_DB_SLOT_MANAGE, "Y"));
	}

	/**
	 * Trims the stored value; a missing params map, a missing key or a value made only of spaces
	 * yields the default. Example: a blank slot gives testing, and a blank publication then gives
	 * flow_testing.
	 */
	private String paramOrDefault(String key, String def) {
		String value = params == null ? null : params.get(key);
		return value == null || value.trim().isEmpty() ? def : value.trim();
	}

	/**
	 * Reads the decoding plugin an existing slot was created with, or null
	 * if there is no such slot in this database. Bounded by a per-statement
	 * timeout; a timeout surfaces as an SQLException.
	 */
	static String readSlotPlugin(Connection conn, String slot)
			throws SQLException {
		// The slot name is bound as a parameter. The current_database() filter keeps a slot of the
		// same name in another database from matching.
		try (PreparedStatement ps = conn.prepareStatement(SLOT_PLUGIN_SQL)) {
			ps.setQueryTimeout(SLOT_QUERY_TIMEOUT_SECONDS);
			ps.setString(1, slot);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** Tests the connection, runs the pre-start checks and checks the
	 * configured plugin against the plugin the slot was created with. */
	@Override
	public ConnectionStatus testConnForError() {
		// A failed connect ends the test with only the connection error. Later failures are added
		// as warnings, so the remaining checks still run.
		ConnectionStatus status = new ConnectionStatus();
		Connection conn;
		try {
			conn = createConn();
		} catch (Exception ex) {
			parseConnectionError(status, ex);
			return status;
		}
		String slot = getSlot();
		String slotPlugin = null;
		// slotRead tells an absent slot (read succeeded, plugin null) apart from one that could
		// not be read (warning, plugin null); only the precheck receives that difference.
		boolean slotRead = false;
		try {
			try {
				// The network timeout applies to every later call on this connection, the precheck
				// queries included.
				conn.setNetworkTimeout(Runnable::run, SLOT_NETWORK_TIMEOUT_MS);
			} catch (SQLException ignored) {
				// Socket timeout is best-effort; the per-statement timeout
				// still bounds the slot read.
			}
			slotPlugin = readSlotPlugin(conn, slot);
			slotRead = true;
		} catch (Exception ex) {
			warn(status, getDbPanel(),
					"Could not read replication slot " + slot + ": " + ex.getMessage());
		}
		try {
			// The precheck runs only for test_decoding or pgoutput; for any other plugin,
			// addSlotPluginStatus below reports the error.
			if (SUPPORTED_PLUGINS.contains(getPlugin())) {
				addPrecheckStatus(status, getDbPanel(),
						runPrecheck(conn, slot, slotRead, slotPlugin));
			}
		} catch (Exception ex) {
			warn(status, getDbPanel(),
					"Could not run the pre-start checks: " + ex.getMessage());
		} finally {
			try {
				// Closed whether or not the checks threw; the plugin comparison that follows needs
				// no connection.
				conn.close();
			} catch (SQLException ignored) {
				// best-effort close
			}
		}
		addSlotPluginStatus(status, getDbPanel(), slot, getPlugin(), slotPlugin);
		return status;
	}

	/** Maps a read slot plugin plus the configured plugin to panel findings. */
	static void addSlotPluginStatus(ConnectionStatus status, String panel, String slot,
			String selected, String slotPlugin) {
		// Up to two errors can be set: one for an unsupported configured plugin and one about the
		// slot. Example: a configured pgoutput with a slot created by test_decoding gives the
		// mismatch error, while an unsupported plugin configured and used by the slot gives both
		// unsupported errors.
		String supported = "Flow supports " + PLUGIN_TEST_DECODING + " and "
				+ PLUGIN_PGOUTPUT + ".";
		boolean selectedOk = SUPPORTED_PLUGINS.contains(selected);
		if (!selectedOk) {
			status.setError(panel, "E", "Decoding plugin " + selected
					+ " is not supported. " + supported, null);
		}
		if (slotPlugin == null) {
			// No slot read, nothing to compare against
			return;
		}
		// An unsupported slot plugin is reported on its own; the mismatch message appears only
		// when both plugins are supported and differ.
		if (!SUPPORTED_PLUGINS.contains(slotPlugin)) {
			status.setError(panel, "E", "Replication slot " + slot
					+ " uses the " + slotPlugin + " plugin. " + supported, null);
		} else if (selectedOk && !slotPlugin.equals(selected)) {
			status.setError(panel, "E", "Replication slot " + slot + " uses "
					+ slotPlugin + ", but the source is set to " + selected
					+ ". Set the source's plugin to " + slotPlugin
					+ ", or use a slot created with " + selected + ".", null);
		}
	}

	/** Runs the pre-start checks for the selected tables. */
	List<PgOutputPrecheck.Finding> runPrecheck(Connection conn, String slot,
			boolean slotKnown, String slotPlugin) throws SQLException {
		// The same selected tables that getNextKey later passes to PgSourceSetup are checked here.
		List<PgOutputPrecheck.Tab> selected = selectedTables();
		// Setup of the slot and publication is planned only before the
		// first delta bookmark exists.
		boolean setup = !hasCdcBookmark();
		// The Plan flags say whether setup of the slot and of the publication is planned. Each is
		// true only before the first delta bookmark and only when Flow manages that object, so
		// once a bookmark exists both are false even for managed objects.
		return PgOutputPrecheck.run(conn, getPlugin(), slot, slotKnown, slotPlugin,
				new PgOutputPrecheck.Plan(
						setup && isSlotManaged(),
						setup && isPublicationManaged()),
				getPublication(), isPublicationManaged(), selected);
	}

	/** Selected tables from the stored config. */
	List<PgOutputPrecheck.Tab> selectedTables() {
		return PgOutputPrecheck.selectedTables(
				Central.getConfigManager(), getDb());
	}

	/** True when a delta bookmark exists - the signal that initial setup
	 * already ran. */
	private static boolean hasCdcBookmark() {
		SeqManagable sm = Central.getSeqManager();
		// A missing sequence manager counts as no bookmark, so setup is treated as still due.
		return sm != null && sm.getLastDelta() != null;
	}

	/** Reconciles the pgoutput publication with the selected tables. Outside
	 * delta batches it is skipped when the publication, its management mode
	 * and the selected tables are unchanged since the last successful
	 * reconcile. */
	void reconcilePublication(Connection conn, boolean deltaBatch) throws Exception {
		// test_decoding has no publication, so nothing is reconciled for it.
		if (!PLUGIN_PGOUTPUT.equals(getPlugin())) {
			return;
		}
		List<PgOutputPrecheck.Tab> selected = selectedTables();
		// A change in the publication name, the management flag or the table selection gives a
		// different key and forces a reconcile.
		List<Object> key = List.of(getPublication(), isPublicationManaged(), selected);
		if (!deltaBatch && key.equals(reconciledFor)) {
			return;
		}
		// Cleared before the work, so that if the version check or the sync throws, the next call
		// reconciles again instead of trusting the old key.
		reconciledFor = null;
		PgOutputPrecheck.requirePgoutputVersion(conn);
		syncPublication(conn, selected);
		reconciledFor = key;
	}

	/** Reconciles the publication, logging each warning once while it keeps
	 * recurring, and resets the initial extract of the tables the reconcile
	 * reports as lost. */
	void syncPublication(Connection conn, List<PgOutputPrecheck.Tab> selected)
			throws Exception {
		// sm may be null; the predicate then treats every table as not yet extracted.
		SeqManagable sm = Central.getSeqManager();
		Set<String> warned = new HashSet<>();
		try {
			List<PgOutputPrecheck.Tab> lost = PgSourceSetup.reconcile(
					conn, getPublication(), isPublicationManaged(), selected,
					t -> sm != null && Boolean.TRUE.equals(
							sm.isInitialTableExtractDone(tableKey(t))),
					(code, message) -> {
						// A warning is logged only when it is new in this reconcile and was absent
						// from the previous one. Example: a warning seen in reconciles one and two
						// is logged once; if it is missing in reconcile three and back in four, it
						// is logged again.
						if (warned.add(code + message)
								&& !reconcileWarned.contains(code + message)) {
							Central.log(LOG_TYPE.WARNING, code, message);
						}
					});
			// Each table the reconcile reports as lost has its initial-extract state reset through
			// the sequence manager, under the same encoded key used by the predicate above.
			for (PgOutputPrecheck.Tab t : lost) {
				sm.resetTableExtract(tableKey(t));
			}
		} finally {
			// Warnings seen in this reconcile are the ones suppressed next time.
			reconcileWarned = warned;
		}
	}

	/** Encoded table key for a precheck table. */
	private String tableKey(PgOutputPrecheck.Tab t) {
		// Builds the encoded db/schema/table key, in the same form readKeyRange uses for table
		// lookups.
		return TabUtils.joinEncodedTable(getDb(), t.schema(), t.table());
	}

	/** Maps findings onto the status panel and the log. */
	static void addPrecheckStatus(ConnectionStatus status, String panel,
			List<PgOutputPrecheck.Finding> findings) {
		// Each finding sets one panel entry, E for an error or W for a warning, and writes one log
		// line.
		for (PgOutputPrecheck.Finding f : findings) {
			// Log with the finding's code when its severity matches;
			// otherwise prefix the code to the message.
			LOG_TYPE type = f.error() ? LOG_TYPE.ERROR : LOG_TYPE.WARNING;
			status.setError(panel, f.error() ? "E" : "W", f.message(), null);
			// Example: a finding marked as an error whose code is defined with warning severity is
			// logged at ERROR, with the code text prefixed to the message instead of going through
			// the coded log call.
			if (type == f.code().getSeverity()) {
				Central.log(type, f.code(), f.message());
			} else {
				Central.log(type, f.code().getCode() + ": " + f.message());
			}
		}
	}

	/**
	 * Puts the message on the panel as a warning and also in the log.
	 */
	private static void warn(ConnectionStatus status, String panel, String msg) {
		status.setError(panel, "W", msg, null);
		Central.log(LOG_TYPE.WARNING, msg);
	}

	public String getDriver() {
		return "org.postgresql.Driver";
	}

	public String getDbUrl() {
		// Assuming build from supplied parameters
		String port = params.get("port");
		if (port == null || port.length() == 0) port = "5432";
		String dbName = params.get("db");
		String key = params.get("options");
		String url = "jdbc:postgresql://"+params.get("host")+(port == null ? "" : ":"+port)
			+"/"+dbName+(key == null || key.length() == 0 ? "" : "?"+key);
		return url;
	}
    /**
     * In PostgreSQL, expected the list to contain one value and that is
     * the value in the database field. In that way, can connect to multiple
     * PostgreSQL databases in the same server.
     */
	public List<String> getDatabases(Object conn) throws Exception {
		// An empty or missing db field yields an empty list, so no database is offered.
		List<String> list = new ArrayList<String>();
		String saved = params.get("db");
		if (saved != null && !saved.isEmpty())
			list.add(saved);
		return list;
	}

	/**
	 * Fast bulk table stats via pg_class queries.
	 * Uses reltuples (row estimate, updated by VACUUM/ANALYZE) and
	 * pg_total_relation_size (includes data, indexes, TOAST).
	 */
	public Map<String, TabStats> getTabStatsFast(Object c, List<String> tabs)
			throws Exception {
		// Every requested table gets an entry up front, keyed as the caller passed it. The result
		// therefore has the same keys in the same order even when queries fail.
		Map<String, TabStats> out = new LinkedHashMap<String, TabStats>();
		if (tabs == null || tabs.isEmpty()) return out;
		// Results are matched back by schema and table; `out` keeps the
		// caller's keys.
		Map<String, TabStats> bySchemaTable = new HashMap<String, TabStats>();
		for (String tab : tabs) {
			TabStats ts = new TabStats();
			ts.rowCountIsEstimate = true;
			ts.sizeIsEstimate = false;
			out.put(tab, ts);
			// The lookup key joins schema and table with a NUL character, so a schema a.b with
			// table c cannot collide with schema a and table b.c.
			String[] fld = TabUtils.splitEncodedTable(tab);
			bySchemaTable.put(
				(fld[1] == null ? "" : fld[1]) + "\0" + (fld[2] == null ? "" : fld[2]), ts);
		}
		Connection conn = (Connection) c;
		// Example: 2000 tables run as chunks of 900, 900 and 200, each query binding two
		// parameters per table.
		final int CHUNK = 900;
		for (int i = 0; i < tabs.size(); i += CHUNK) {
			List<String> chunk = tabs.subList(i, Math.min(i + CHUNK, tabs.size()));
			runPgStatsChunk(conn, chunk, bySchemaTable, out);
		}
		// Tables that matched no pg_class row and got no error are flagged
		// as not found.
		for (Map.Entry<String, TabStats> e : out.entrySet()) {
			TabStats t = e.getValue();
			// An entry still negative in both fields matched no row. A table whose chunk failed
			// already carries that error and keeps it.
			if (t.rowCount < 0 && t.sizeBytes < 0 && t.error == null) {
				t.error = "Table not found in pg_class";
			}
		}
		return out;
	}

	private void runPgStatsChunk(Connection conn,
			List<String> chunk,
			Map<String, TabStats> bySchemaTable,
			Map<String, TabStats> out) {
		// Joins pg_class to a VALUES list of (schema, table) pairs so one round trip covers the
		// whole chunk. relkind r and p limit matches to ordinary and partitioned tables, so views
		// and other relations end up as not found.
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT n.nspname, c.relname, ");
		sql.append("c.reltuples::bigint AS row_count, ");
		sql.append("pg_total_relation_size(c.oid) AS bytes ");
		sql.append("FROM pg_class c ");
		sql.append("JOIN pg_namespace n ON n.oid = c.relnamespace ");
		sql.append("JOIN (VALUES ");
		for (int i = 0; i < chunk.size(); i++) {
			if (i > 0) sql.append(",");
			sql.append("(?,?)");
		}
		sql.append(") AS f(schema_name, table_name) ");
		sql.append("ON f.schema_name = n.nspname AND f.table_name = c.relname ");
		sql.append("WHERE c.relkind IN ('r','p')");
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = conn.prepareStatement(sql.toString());
			int p = 1;
			for (String tab : chunk) {
				String[] fld = TabUtils.splitEncodedTable(tab);
				// fld[1] and fld[2] are the schema and table of the encoded key, bound in the same
				// pair order as the VALUES placeholders.
				stmt.setString(p++, fld[1]);
				stmt.setString(p++, fld[2]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				String sch = rs.getString(1);
				String tab = rs.getString(2);
				long row = rs.getLong(3);
				long bytes = rs.getLong(4);
				TabStats ts = bySchemaTable.get(
					(sch == null ? "" : sch) + "\0" + (tab == null ? "" : tab));
				if (ts != null) {
					// reltuples is only an estimate and can be -1 before the table has been
					// vacuumed or analyzed; any negative estimate is stored as -1.
					ts.rowCount = row < 0 ? -1 : row;
					ts.sizeBytes = bytes;
				}
			}
		} catch (Exception ex) {
			// A failed chunk marks only those of its tables that have no values yet, logs once
			// with PGE_STATS and returns normally, so the remaining chunks still run.
			String msg = ex.getMessage();
			for (String tab : chunk) {
				TabStats ts = out.get(tab);
				if (ts != null && ts.rowCount < 0 && ts.sizeBytes < 0) {
					ts.error = msg;
				}
			}
			Central.log(LOG_TYPE.ERROR, ErrorCode.PGE_STATS, "" + msg);
		} finally {
			if (rs != null) try { rs.close(); } catch (Exception ex) {}
			if (stmt != null) try { stmt.close(); } catch (Exception ex) {}
		}
	}

	protected String getDbPanel() {
		return "postdb";
	}

	/** The database IS the configured db field (getDatabases returns one value). */
	protected String getDb() {
		String dbName = params.get("db");
		return dbName;
	}

	/**
	 * Rewrites only the driver's generic connect failure: an unknown-host cause becomes Unknown
	 * host plus the host text, and a socket timeout becomes Port is incorrect. Every other message
	 * is shown as the driver gave it.
	 */
	public void parseConnectionError(ConnectionStatus error, Exception ex) {
		String message = ex.getMessage();
		if (message != null && message.contains("The connection attempt failed")) {
			Throwable cause = ex.getCause();
			if (cause instanceof UnknownHostException) {
				message = "Unknown host " +cause.getMessage();
			} else if (cause instanceof SocketTimeoutException)
				message = "Port is incorrect";
		}
		error.setError(getDbPanel(), "E", message, null);
	}

	public boolean isScheduled() {
		return true;
	}

	/**
	 * Ignores its arguments and clears the cached list, so the next read reloads the selected
	 * tables from the config.
	 */
	public void setTableList(List<String> tables, String fromKey) {
		list = null;
	}

	/**
	 * Binds nothing: no key limits are applied to PostgreSQL extract statements.
	 */
	protected void setLimits(PreparedStatement stmt, String fromKey,
		String toKey) throws Exception {
	}

  /**
   * With autocommit off and a fetch size set, the PostgreSQL driver streams a forward-only,
   * read-only result through a cursor instead of loading every row; the autocommit change stays on
   * the connection for later statements.
   */
  protected PreparedStatement createJdbcExtractPreparedStatement(Connection conn, String sql)
			throws SQLException {
		// Disable autoCommit to enable cursor mode with fetch size
		conn.setAutoCommit(false);
			PreparedStatement stmt = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		return stmt;
	}

	/**
	 * Turns one column of an extract row into text for the spool. Arrays and TIMETZ are picked by
	 * type name, while dates, timestamps and TIME are picked by JDBC type code. A SQLException
	 * while reading is thrown, and every null outcome, whether SQL NULL or NaN, becomes the *NULL*
	 * marker. A column with procType 1 is not read and yields a single space.
	 */
	@Override
	protected String readJdbcExtractColumn(ResultSet rs, int jdbcColumnIndex, MDColumn mc)
			throws SQLException {
		if (mc != null && mc.procType == 1) return " ";

		String colType = mc.colType;
		int sqlType = mc.sqlColType;
		String line = null;

		try {
			// Return '*NULL*' only for SQL NULL values
			if (colType == null) {
				// Skip null column type
			} else if (colType.startsWith("_") || colType.endsWith("[]")) {
				// ARRAY types - handle before sqlType checks
				// Use getArray() to preserve original type, then parse structure
				Array array = rs.getArray(jdbcColumnIndex);
				if (array != null) {
					line = DebeziumArrayParser.parseJdbcArray(array, colType);
				}
			} else if (sqlType == Types.DATE) {
				// The text form is checked first for Infinity, -Infinity, NaN and a BC suffix;
				// only other values go through getDate.
				String s = rs.getString(jdbcColumnIndex);
				if (s != null) {
					if (s.equalsIgnoreCase("Infinity")) {
						line = PG_MAX_DATE;  // DATE supports 1000-01-01 to 9999-12-31
					} else if (s.equalsIgnoreCase("-Infinity")) {
						line = PG_MIN_DATE;  // DATE supports 1000-01-01 to 9999-12-31
					} else if (s.equalsIgnoreCase("NaN")) {
						line = null;
					} else if (s.toUpperCase().endsWith(" BC")) {
						// BC dates (e.g., "2000-01-01 BC") map to the minimum date
						line = PG_MIN_DATE;
					} else {
						Date dateVal = rs.getDate(jdbcColumnIndex);
						if (dateVal != null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
							line = sdf.format(dateVal);
							// A leading zero in the formatted year is replaced by 1, which lifts
							// years below 1000 into the 1000s.
							if (line.length() >= 4 && line.charAt(0) == '0') {
								line = "1" + line.substring(1);
							}
							// Fix invalid dates like 1701-00-01 -> 1701-01-01
							line = line.replaceAll("-00", "-01");
						}
					}
				}
			} else if (sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE) {
				String s = rs.getString(jdbcColumnIndex);
				if (s != null) {
					if (s.equalsIgnoreCase("Infinity")) {
						line = PG_MAX_TIMESTAMP;  // TIMESTAMP supports 1000-01-01 to 9999-12-31
					} else if (s.equalsIgnoreCase("-Infinity")) {
						line = PG_MIN_TIMESTAMP;  // TIMESTAMP supports 1000-01-01 to 9999-12-31
					} else if (s.equalsIgnoreCase("NaN")) {
						line = null;
					} else if (s.toUpperCase().endsWith(" BC")) {
						// BC timestamps (e.g., "2000-01-01 00:00:00 BC") map to the minimum timestamp
						line = PG_MIN_TIMESTAMP;
					} else {
						Timestamp tsVal = rs.getTimestamp(jdbcColumnIndex);
						if (tsVal != null) {
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							// TIMESTAMPTZ is rendered in UTC; TIMESTAMP WITHOUT TIME ZONE
							// uses the default time zone.
							if (isPgTimestampWithTimezone(colType, sqlType)) {
								sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
							}
							// Only microseconds are kept: nanos 123456789 give 123456, and nanos
							// 5000 give 000005 after the six-digit padding.
							int micros = tsVal.getNanos() / 1000;
							line = sdf.format(tsVal) + "." + String.format("%06d", micros);
							if (line.length() >= 4 && line.charAt(0) == '0') {
								line = "1" + line.substring(1);
							}
							// Fix invalid timestamps like 1701-00-01 -> 1701-01-01
							line = line.replaceAll("-00", "-01");
						}
					}
				}
			} else if (isTimetz(colType)) {
				// TIMETZ - selected as UTC time (see getColExpr), read as LocalTime
				LocalTime timeVal = rs.getObject(jdbcColumnIndex, LocalTime.class);
				if (timeVal != null) {
					DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS");
					line = timeVal.format(formatter);
				}
			} else if (sqlType == Types.TIME) {
				// TIME - special values become NULL
				String s = rs.getString(jdbcColumnIndex);
				// Infinity, -Infinity and NaN become NULL; other times are written with six
				// fractional digits, so 13:05:07.5 gives 13:05:07.500000.
				if (s != null && (s.equalsIgnoreCase("Infinity") ||
						s.equalsIgnoreCase("-Infinity") || s.equalsIgnoreCase("NaN"))) {
					line = null;
				} else {
					LocalTime timeVal = rs.getObject(jdbcColumnIndex, LocalTime.class);
					if (timeVal != null) {
						DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSSSSS")
							.withZone(ZoneId.of("UTC"));
						line = timeVal.format(formatter);
					}
				}
			} else if (colType.equalsIgnoreCase("BOOL") || colType.equalsIgnoreCase("BOOLEAN")) {
				String boolVal = rs.getString(jdbcColumnIndex);
				if (boolVal != null) {
					// Only the first letter is checked, so t, true, f and false all map; any other
					// text leaves the value NULL.
					if (boolVal.toUpperCase().startsWith("T")) {
						line = "1";
					} else if (boolVal.toUpperCase().startsWith("F")) {
						line = "0";
					}
				}
			} else if (colType.equalsIgnoreCase("BIT") || colType.toUpperCase().startsWith("BIT(")) {
				// The bit-string text is written as its decimal value, so 101 gives 5.
				line = pgBitStringToDecimal(rs.getString(jdbcColumnIndex));
			} else {
				line = rs.getString(jdbcColumnIndex);
				if (line != null) {
					// Infinity and NaN text turns into NULL only for the listed float, numeric,
					// date and timestamp names. The test compares type names case-insensitively
					// and ignores the JDBC code.
					boolean isInfinityOrNaN = line.equalsIgnoreCase("Infinity") ||
						line.equalsIgnoreCase("-Infinity") || line.equalsIgnoreCase("NaN");
					if (isInfinityOrNaN) {
						if (colType.equalsIgnoreCase("FLOAT8") || colType.equalsIgnoreCase("FLOAT4") ||
								colType.equalsIgnoreCase("DOUBLE PRECISION") ||
								colType.equalsIgnoreCase("REAL") ||
								colType.equalsIgnoreCase("NUMERIC") ||
								colType.equalsIgnoreCase("DECIMAL") ||
								colType.equalsIgnoreCase("DATE") ||
								colType.equalsIgnoreCase("TIMESTAMP") ||
								colType.equalsIgnoreCase("TIMESTAMPTZ") ||
								colType.equalsIgnoreCase("DATETIME")) {
							// Float/numeric/date/timestamp types - map to NULL
							line = null;
						}
						// VARCHAR/TEXT types keep the string as-is (don't convert to NULL)
					}
				}
			}
		} catch (SQLException e) {
			// A value that cannot be read fails the extract instead of being written as NULL.
			throw e;
		}

		if (line == null) {
			line = "*NULL*";
		}

		return line;
	}

	/**
	 * Get column type for table creation.
	 * Maps unsupported types to LONGTEXT as a fallback.
	 */
	public String getDestinationColType(MDColumn mc) {
		// Same mapping as getColType, but without the fallback log line or metric.
		String mapped = mapColTypeOrNull(mc);
		return mapped != null ? mapped : "LONGTEXT";
	}

	/**
	 * Unlike getDestinationColType, records every fallback with an INFO log line and a
	 * type-mapping metric.
	 */
	protected String getColType(MDColumn mc) {
		String mapped = mapColTypeOrNull(mc);
		if (mapped != null) {
			return mapped; 
		}
		
		// Fallback: unsupported type -> LONGTEXT (let data flow through)
		Central.log(LogMessage.LOG_TYPE.INFO, "INFO [PGE-FALLBACK]: Column " + mc.colName +
			" with unsupported type '" + mc.colType + "' will be extracted as LONGTEXT");
		FlowMetrics.recordTypeMappingError("postgres");  // Emit metric for visibility
		return "LONGTEXT";
	}

	/** Maps a PostgreSQL column to a destination column type, or null when
	 *  no mapping applies. mc must be non-null. */
	protected String mapColTypeOrNull(MDColumn mc) {
		// Rules run in a fixed order and the first match wins. UUID must return before the
		// JDBC-VARCHAR rule further down, which would otherwise turn it into VARCHAR(256).
		// mc.colType must be non-null, since it is upper-cased here.
		String colType = mc.colType.toUpperCase();
		
		// Specific type mappings
		if (colType.equals("INT8")) {
			return "INTBYTE(8)";
		}
		if (colType.equals("INT4")) {
			return "INTBYTE(4)";
		}
		if (colType.equals("INT2")) {
			return "INTBYTE(2)";
		}
		if (colType.equals("SMALLINT")) {
			return "SMALLINT";
		}
		if (colType.equals("INTEGER")) {
			return "INT";
		}
		if (colType.equals("BIGINT")) {
			return "BIGINT";
		}
		if (colType.equals("BIT")) {
			// The bit length comes from the column size reported by metadata.
			return "BIT(" + mc.colSize + ")";
		}
		if (colType.equals("MONEY")) {
			// Decimal keeping currency precision
			return "DECIMAL(19,2)";
		}
		if (colType.equals("TEXT")) {
			return "LONGTEXT";
		}
		if (colType.equals("BYTEA")) {
			return "LONGBLOB";
		}
		if (colType.equals("BIGSERIAL")) {
			return "INTBYTE(8)";
		}
		if (colType.equals("SERIAL")) {
			return "INTBYTE(4)";
		}
		if (colType.equals("REAL")) {
			return "FLOAT";
		}
		if (colType.equals("DOUBLE PRECISION")) {
			return "DOUBLE";
		}
		if (colType.equals("FLOAT4")) {
			return "FLOAT";
		}
		if (colType.equals("FLOAT8")) {
			return "DOUBLE";
		}
		if (colType.equals("SMALLSERIAL")) {
			return "INTBYTE(2)";
		}
		if (colType.equals("DATE")) {
			return "DATE";
		}
		if (colType.equals("TIME")) {
			return "TIME(6)";
		}
		// TIMETZ is extracted as UTC time (see getColExpr)
		if (isTimetz(colType)) {
			return "TIME(6)";
		}
		if (colType.equals("TIMESTAMP") || colType.equals("TIMESTAMPTZ")) {
			return "DATETIME(6)";
		}
		if (colType.equals("BPCHAR") || colType.equals("CHAR")) {
			// Fixed-length character columns keep their declared length.
			return "CHAR(" + mc.colSize + ")";
		}
		if (colType.equals("BOOL") || colType.equals("BOOLEAN")) {
			return "TINYINT(1)";
		}
		// UUID is a native PostgreSQL type and must not fall through to the
		// custom type checks below
		if (colType.equals("UUID")) {
			return "VARCHAR(50)";
		}
		if (colType.equals("VARCHAR")) {
			// Example: VARCHAR(100) stays VARCHAR(100), while VARCHAR(30000) and a VARCHAR with no
			// reported size (0) become LONGTEXT.
			if (mc.colSize > 0 && mc.colSize <= MAX_INLINE_VARCHAR_SIZE) {
				return "VARCHAR(" + mc.colSize + ")";
			} else {
				return "LONGTEXT";
			}
		}
		// Native PostgreSQL range types are selected as text (see getColExpr)
		if (RANGE_TYPES.contains(colType)) {
			return "VARCHAR(" + DEFAULT_VARCHAR_SIZE + ")";
		}
		// True user-defined types: string-based extraction, no size - use VARCHAR(*)
		if (colType.startsWith("UDF-")) {
			return "VARCHAR(*)";
		}
		// ARRAY types: PostgreSQL names them with a leading underscore
		if(colType.startsWith("_")) {
			return "JSON";
		}
		// pgvector columns become JSON
		if(colType.equals("VECTOR")) {
			return "JSON";
		}
		// JSON/JSONB types - PostgreSQL JSON types need JSON column type
		if(colType.equals("JSONB") || colType.equals("JSON")) {
			return "JSON";
		}
		// Custom enums have sqlColType=12 (VARCHAR) but another type name
		if(mc.sqlColType == Types.VARCHAR && !colType.equals("VARCHAR")) {
			return "VARCHAR(" + DEFAULT_VARCHAR_SIZE + ")";
		}
		// Numeric types with precision/scale (e.g., NUMERIC(5,2), DECIMAL(10))
		if (colType.equals("NUMERIC") || colType.equals("DECIMAL")) {
			// Example: NUMERIC(10,2) stays (10,2), NUMERIC(70,40) becomes (65,30), and a size and
			// scale of 0 give (65,30).
			int[] convertedType = convertNumericType(mc.colSize, mc.colScale);
			return "NUMERIC(" + convertedType[0] + "," + convertedType[1] + ")";
		}
		// Handle BYTEA/BLOB types that may not be caught by other cases
		// This ensures binary data is preserved in LONGBLOB columns
		if(colType.contains("BLOB") || colType.contains("BYTEA") || colType.contains("BINARY")) {
			return "LONGBLOB";
		}
		// Null tells the callers to fall back to LONGTEXT.
		return null;
	}

	/**
	 * Maps PostgreSQL numeric type precision/scale to MySQL limits.
	 * - Total digits are clamped to 65, decimal digits to 30
	 * - When no precision/scale specified (colSize=0, colScale=0), defaults to (65,30)
	 */
	private int[] convertNumericType(int sourcePrecision, int sourceScale) {
		// Precision and scale are clamped independently of each other; example: (70,5) gives
		// (65,5).
		int[] result = new int[2];
		
		// When no precision/scale specified, use MySQL maximum (65,30)
		if (sourcePrecision == 0 && sourceScale == 0) {
			result[0] = 65;
			result[1] = 30;
		} else {
			// Clamp to MySQL limits
			result[0] = Math.min(sourcePrecision, 65);  // Total digits max is 65
			result[1] = Math.min(sourceScale, 30);      // Decimal digits max is 30
		}
		
		return result;
	}

	/**
	 * Generates SQL expression to cast unsupported PostgreSQL types to TEXT.
	 * Supported types, arrays, VECTOR, JSON, JSONB and enums are selected as
	 * they are.
	 *
	 * @param mc MDColumn containing type information
	 * @return SQL expression string (just column name for supported types, cast for unsupported)
	 */
	public String castUnsupportedTypeToString(MDColumn mc) {
		// Compares the upper-cased type name with getSupportedTypes. An unlisted type is cast
		// unless it is an array, VECTOR, JSON, JSONB or has JDBC code VARCHAR. Example: an
		// INTERVAL column is selected as a CAST of its wrapped name AS TEXT.
		String colType = mc.colType.toUpperCase();
		String[] supportedTypes = getSupportedTypes();
		boolean isSupported = false;
		for (String st : supportedTypes) {
			if (colType.equals(st)) {
				isSupported = true;
				break;
			}
		}
		// Enums report VARCHAR as JDBC type under their own type name
		boolean isPgEnum = mc.sqlColType == Types.VARCHAR && !colType.equals("VARCHAR");
		if (!isSupported && !colType.startsWith("_") && !colType.equals("VECTOR")
				&& !colType.equals("JSON") && !colType.equals("JSONB") && !isPgEnum) {
			return "CAST(" + wrap(mc.colName) + " AS TEXT)";
		}
		return wrap(mc.colName);
	}

	/**
	 * Column expression for extraction: MONEY as numeric text, BYTEA as hex,
	 * range types as text and TIMETZ as UTC time; other types use the
	 * default expression.
	 */
	@Override
	protected String getColExpr(MDColumn mc) {
		// Each special case keeps the column name as its alias, so result-set labels still match
		// catalog names. MONEY goes through numeric so the text is a plain number rather than
		// locale-formatted money, and BYTEA is sent as hex text. TIMETZ is shifted to UTC with its
		// offset dropped, so 10:00:00+02 arrives as 08:00:00.
		String colType = mc.colType.toUpperCase();

		if (colType.equals("MONEY")) {
			return wrap(mc.colName) + "::numeric::varchar AS " + wrap(mc.colName);
		}
		if (colType.equals("BYTEA")) {
			return "encode(" + wrap(mc.colName) + ", 'hex') AS " + wrap(mc.colName);
		}
		if (RANGE_TYPES.contains(colType)) {
			return wrap(mc.colName) + "::text AS " + wrap(mc.colName);
		}
		if (isTimetz(colType)) {
			return "timezone('UTC', " + wrap(mc.colName) + ")::time AS " + wrap(mc.colName);
		}
		return super.getColExpr(mc);
	}

	/**
	 * Converts a PostgreSQL BIT(n)/VARBIT string (e.g., "00000000111000000")
	 * to its decimal integer representation (e.g., "448").
	 */
	static String pgBitStringToDecimal(String bits) {
		// Null or empty input is returned unchanged. BigInteger accepts any length, so long BIT(n)
		// values do not overflow; example: 00000101 gives 5.
		if (bits == null || bits.isEmpty()) return bits;
		return new java.math.BigInteger(bits, 2).toString();
	}

	public String wrap(String s) {
		// PostgreSQL quoted identifiers use double quotes
		return SqlIdentifiers.quoteAllowingSpecial(s, SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	}

	public String getDateExpr() {
		// Helps for synch of before / after time for delta extract
		return "CURRENT_TIMESTAMP";
	}

	/** True for TIMESTAMPTZ columns, by type name or JDBC type code. */
	static boolean isPgTimestampWithTimezone(String colType, int sqlType) {
		// Recognises TIMESTAMPTZ by JDBC code or by either spelling of the type name, in any
		// letter case; a null name counts as empty.
		String upperColType = colType == null ? "" : colType.toUpperCase();
		return sqlType == Types.TIMESTAMP_WITH_TIMEZONE
			|| upperColType.equals("TIMESTAMPTZ")
			|| upperColType.equals("TIMESTAMP WITH TIME ZONE");
	}

	/** True for PostgreSQL TIMETZ columns. */
	static boolean isTimetz(String colType) {
		String upperColType = colType == null ? "" : colType.toUpperCase();
		return upperColType.equals("TIMETZ")
			|| upperColType.equals("TIME WITH TIME ZONE");
	}

	/** True for TIMESTAMP WITHOUT TIME ZONE (and DATETIME) columns. */
	static boolean isPgTimestampWithoutTimezone(String colType, int sqlType) {
		// The with-time-zone test runs first, so a column named TIMESTAMPTZ whose JDBC code is
		// TIMESTAMP is not classed as without time zone.
		String upperColType = colType == null ? "" : colType.toUpperCase();
		return !isPgTimestampWithTimezone(colType, sqlType)
			&& (sqlType == Types.TIMESTAMP
				|| upperColType.equals("TIMESTAMP")
				|| upperColType.equals("TIMESTAMP WITHOUT TIME ZONE")
				|| upperColType.equals("DATETIME"));
	}

	/** Catalog column for a 1-based result-set position, falling back to a
	 *  lookup by label when the position is past the catalog column list. */
	static MDColumn resolveExtractCatalogColumn(MDTable table, int resultSetIndex,
			String colLabel) {
		// Example: result position 3 maps to catalog index 2, and a position past the catalog list
		// falls back to a lookup by label. A null table or a position of 0 or less gives null.
		if (table == null || resultSetIndex <= 0) return null;
		int catalogIndex = resultSetIndex - 1;
		if (catalogIndex < table.colList.size()) return table.colList.get(catalogIndex);
		return table.getCol(colLabel);
	}

	/** Type families whose catalog type wins over text-like result-set
	 *  metadata: timestamps, DATE and range types. */
	static boolean preferCatalogTypeForExtract(MDColumn catalogCol) {
		// Range types are selected as ::text by getColExpr, so the result set reports them as
		// text. Keeping the catalog name sends them to VARCHAR(256) instead of the LONGTEXT that
		// TEXT maps to.
		if (catalogCol == null || catalogCol.colType == null) return false;
		return isPgTimestampWithTimezone(catalogCol.colType, catalogCol.sqlColType)
			|| isPgTimestampWithoutTimezone(catalogCol.colType, catalogCol.sqlColType)
			|| catalogCol.colType.equalsIgnoreCase("DATE")
			|| RANGE_TYPES.contains(catalogCol.colType.toUpperCase());
	}

	/** Type name for an extracted column: the result-set type, unless it is
	 *  text-like and the catalog type is preferred for this column. */
	static String resolveExtractColTypeName(String rsColType, int rsSqlType, MDColumn catalogCol) {
		// Example: result-set type text with catalog type timestamptz gives timestamptz, and a
		// result-set type int4 is kept whatever the catalog says. Catalog type money with a
		// varchar result stays varchar, because money is not a preferred family.
		if (catalogCol == null || catalogCol.colType == null) return rsColType;
		String rsUpper = rsColType == null ? "" : rsColType.trim().toUpperCase();
		boolean rsIsText = rsUpper.equals("TEXT") || rsSqlType == Types.VARCHAR || rsSqlType == Types.LONGVARCHAR;
		if (!rsIsText) return rsColType;
		return preferCatalogTypeForExtract(catalogCol) ? catalogCol.colType : rsColType;
	}

	/** Companion to {@link #resolveExtractColTypeName} for the JDBC type
	 *  code, using the same condition so name and code agree. */
	static int resolveExtractSqlColType(String rsColType, int rsSqlType, MDColumn catalogCol) {
		// Example: a text result whose catalog type is DATE returns the catalog's DATE code,
		// matching the DATE name from resolveExtractColTypeName.
		if (catalogCol == null || catalogCol.colType == null) return rsSqlType;
		String rsUpper = rsColType == null ? "" : rsColType.trim().toUpperCase();
		boolean rsIsText = rsUpper.equals("TEXT") || rsSqlType == Types.VARCHAR || rsSqlType == Types.LONGVARCHAR;
		if (!rsIsText) return rsSqlType;
		return preferCatalogTypeForExtract(catalogCol) ? catalogCol.sqlColType : rsSqlType;
	}

	/** Sets the session time zone to UTC. */
	@Override
	protected void setupSession(Connection conn, com.elnenia.flow.ingest.driver.extractor.MDTable table)
			throws SQLException {
		// Always set session timezone to UTC for consistent time extraction
		try (PreparedStatement stmt = conn.prepareStatement("SET TIME ZONE 'UTC'")) {
			// Runs on every read through readKeyRange, and the table argument is not used. With
			// the session in UTC, CURRENT_TIMESTAMP and timestamptz text come back in UTC.
			stmt.execute();
		}
	}

	/**
	 * False: the end key is one WAL position for the whole database, not one per table.
	 */
	public boolean isDeltaByTable() {
		return false;
	}

	/**
	 * Opens its own connection and closes it before returning. prevKey only decides whether the
	 * publication reconcile is forced (non-empty prevKey) or may be skipped when nothing changed.
	 */
	public String getNextKey(String prevKey) throws Exception {
		// prevKey will be the key last retrieved, so so can return next logical key
		Connection conn = (Connection) createConnRetry();

		// Get major version number
		if (version == 0) {
			sql = "SELECT version()";
			try (PreparedStatement stmt = conn.prepareStatement(sql);
					ResultSet rs = stmt.executeQuery()) {
				String ver = "";
				if (rs.next()) {
					ver = rs.getString(1);
					try {
						// Takes the text between the first space and the first dot of version();
						// output starting PostgreSQL 16.2 gives 16. A failure only logs PGE192 and
						// leaves version at 0, so the next call tries again.
						int inx = ver.indexOf(" ");
						int inx2 = ver.indexOf(".");
						version = Integer.parseInt(ver.substring(inx + 1, inx2));
					} catch (Exception ex) {
						Central.log(LOG_TYPE.WARNING, ErrorCode.PGE192, "Unable to get version from "
								+ ver + " - " + ex);
					}
				}
			} catch (SQLException ex) {
				conn.close();
				throw ex;
			}
		}

		// Set up the source objects until that succeeds, then reconcile the
		// publication; on failure the connection is closed.
		try {
			// sourceReady latches true once ensure succeeds, so setup runs on every call until its
			// first success and never again for this instance. hasCdcBookmark tells ensure whether
			// initial setup is still due.
			if (!sourceReady) {
				sourceReady = PgSourceSetup.ensure(conn, getSlot(), getPlugin(),
						isSlotManaged(), getPublication(), isPublicationManaged(),
						hasCdcBookmark(), selectedTables());
			}
			reconcilePublication(conn, prevKey != null && !prevKey.isEmpty());
		} catch (Exception ex) {
			// Closed before rethrowing, so a failed setup does not leave the connection open.
			conn.close();
			throw ex;
		}

		String toKey = null;
		// A version of 0, which means unknown, also takes the pre-10 branch.
		if (version > 9) {
			sql = "SELECT pg_current_wal_lsn()";
		} else {
			// Versions before 10 name the function after xlog
			sql = "SELECT pg_current_xlog_location()";
		}

		try (PreparedStatement stmt = conn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				toKey = rs.getString(1);
			}
		} catch (SQLException ex) {
			conn.close();
			throw ex;
		}
		// Closed on success; the end key is read on a different connection from the one
		// processKeyRange later uses.
		conn.close();
		// A null end key is still returned to the caller after the warning.
		if (toKey == null) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.MCT311);
		}
		return toKey;
	}

	public String getToKey(String tabName) throws Exception {
		// Same end key for every table; the table name is ignored.
		return getNextKey("");
	}

	// For backward compatibility
	public String getToKey() throws Exception {
		return getNextKey("");
	}

	/**
	 * Every call resets the catch-up state and opens a fresh connection. That connection is
	 * published in cdcConn for changeDetected, and both it and the spool batch are closed when
	 * readKeyRange returns or throws.
	 */
	public BatchStatistics processKeyRange(String fromKey, String toKey) throws Exception {
		stage = "Start";
		BatchStatistics stats = new BatchStatistics();
		// Cleared first, so inCatchupMode reflects only this read.
		pgCatchupContinue = false;

		// Catch-up window: once a commit is later than the first commit of
		// this read by more than the window, the read stops there; 0 disables
		// it. Re-read every run.
		catchupWindowMs = -1;
		String catchupParam = params.get(ConfigManager.CONFIG_SETTINGS_CATCHUP_TIME);
		if (catchupParam != null && catchupParam.trim().length() != 0) {
			// Example: 15 gives 900000 ms, 0 gives 0 and turns the window off, and an invalid
			// value gives -1, which selects the default below.
			catchupWindowMs = parseCatchupWindowMs(catchupParam.trim());
		}
		if (catchupWindowMs < 0) {
			// Unset or invalid: use the default window
			catchupWindowMs = getDefaultCatchupWindowMs();
		}
		// loggedCatchupWindowMs starts at Long.MIN_VALUE, so the first read always logs; a window
		// of 900000 ms logs 0h15m00s.
		if (catchupWindowMs != loggedCatchupWindowMs) {
			loggedCatchupWindowMs = catchupWindowMs;
			Central.log(LOG_TYPE.INFO, "Info(PGE541): Catch-up window is "
					+ formatSeconds(catchupWindowMs / 1000));
		}

		// ===================================================================
		// CDC reading: slot, plugin, publication. test_decoding returns text
		// records; pgoutput is decoded in Java by PgOutputDecoder.
		String slot = getSlot();
		String plugin = getPlugin();
		// An unsupported plugin stops the read before any connection is opened.
		if (!SUPPORTED_PLUGINS.contains(plugin)) {
			String detail = "Decoding plugin " + plugin
					+ " is not supported. Flow supports " + PLUGIN_TEST_DECODING
					+ " and " + PLUGIN_PGOUTPUT + ".";
			Central.log(LOG_TYPE.ERROR, ErrorCode.PGE775, detail);
			throw new Exception(ErrorCode.PGE775.format(detail));
		}
		boolean pgoutput = PLUGIN_PGOUTPUT.equals(plugin);
		String publication = getPublication();
		String reader = "Reading slot " + slot + " with " + plugin
				+ (pgoutput ? ", publication " + publication : "");
		if (!reader.equals(loggedReader)) {
			loggedReader = reader;
			Central.log(LOG_TYPE.INFO, "Info(PGE776): " + reader);
		}
		// ===================================================================

		// Tables whose structure was refreshed in this read
		tablesChanged = new HashSet<String>();

		Connection conn = (Connection) createConnRetry();
		// Set before the read and cleared in finally, so changeDetected sees a connection only
		// while this read runs.
		cdcConn = conn;
		try (Connection connection = conn;
				SpoolBatch batch = new SpoolBatch()) {
			return readKeyRange(conn, batch, stats, fromKey, toKey, slot, pgoutput, publication);
		} finally {
			cdcConn = null;
		}
	}

	/**
	 * Peeks the slot up to toKey and writes the decoded changes to the batch.
	 * On the pgoutput path {@code publication} names the publication to read.
	 */
	private BatchStatistics readKeyRange(Connection conn, SpoolBatch batch,
			BatchStatistics stats, String fromKey, String toKey, String slot,
			boolean pgoutput, String publication) throws Exception {
		// Order matters here. Session and table state are prepared first, then the slot is
		// advanced to fromKey, and only then is the slot peeked up to toKey, so the peek starts
		// after what earlier reads already handled.
		if (pgoutput) {
			PgOutputPrecheck.requirePgoutputVersion(conn);
		}
		// Autocommit off keeps the peek in one transaction, which the driver needs in order to use
		// the fetch size set below.
		conn.setAutoCommit(false);
		setupSession(conn, null);
		// On a catalog error getPartitions returns null, and the empty map used instead adds no
		// partition parents.
		partitions = getPartitions(conn, getDb());
		if (partitions == null) partitions = new HashMap<String, String>();
		// ConfigTabList supplies both the selected table list and each table's details, including
		// its pkey entry.
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		SeqManagable sm = Central.getSeqManager();
		// Loaded once and reused across reads until setTableList clears it.
		if (list == null) list = ct.getTableList();
		// Selected tables, and those of them with a primary key
		Set<String> validTables = new HashSet<>();
		Set<String> selectedTables = new HashSet<>();
		for (Iterator<MDTable> it = list.iterator(); it.hasNext(); ) {
			MDTable tab = it.next();
			selectedTables.add(tab.getFullTable());
			Map<String, String> map = ct.getTabDetails(tab.getFullTable());
			String pkey = null;
			if (map != null) pkey = map.get("pkey");
			// A table counts as CDC-capable only when its config details carry a non-blank pkey
			// entry. The others get this warning on every read, and their changes are skipped.
			if (pkey != null && !pkey.trim().isEmpty()) {
				validTables.add(tab.getFullTable());
			} else {
				// The scope ties the warning to this table in the customer log.
				try (CustomerLog.Scope ignored = CustomerLogContext.table(tab)) {
					Central.log(LOG_TYPE.WARNING, ErrorCode.PGE295,
							"Table ["+tab.getFullTable()+"] does not have a primary key, so CDC will "
							+"be skipped. Initial data will be extracted, but subsequent changes cannot be "
							+"tracked. Consider adding a primary key to enable CDC.");
				}
			}
		}
		// For each partition whose top parent is selected, the child's definition is refreshed
		// from the parent. The parent key is added to both sets so its changes pass
		// shouldProcessCdcChange.
		for (String childTab : partitions.keySet()) {
			String parentTab = partitions.get(childTab);
			if (ct.isChecked(parentTab)) {
				// Get parent table def
				TableCache.getInstance().updateChildTable(conn, parentTab, childTab);
				String parentKey = new MDTable(parentTab).getFullTable();
				validTables.add(parentKey);
				selectedTables.add(parentKey);
			}
		}
		if (pgoutput) {
			// A publication without stored generated-column values would
			// deliver those columns empty - refuse rather than ship wrong data.
			checkGeneratedColumns(conn, publication, selectedTables);
		}
		HashMap<String, Monitor.TabStatus> tabStatus = new HashMap<String, Monitor.TabStatus>();
		Set<String> loggedNoPkey = new HashSet<>();
		int rows = 0;
		int fetchSize = -1;
		String s = Central.getConfigManager().getParamDeafult(
				ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_FETCH_SIZE, "1000");
		// Example: the default 1000 sets a fetch size of 1000; a non-numeric value logs PGE204 and
		// leaves -1, so no fetch size is set.
		if (s.length() > 0) {
			try {
				fetchSize = Integer.parseInt(s);
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.PGE204, "Parameter " + ConfigManager.CONFIG_SETTINGS_FETCH_SIZE
						+ " must be numeric but set to "+s);
			}
		}
		// Record system date for audit records
		Date dbDate = getUtcDateFromDB(conn);
		// srcDate starts as the database's UTC time and is replaced by each commit's time; a read
		// with no commits ends with this starting value.
		srcDate = dbDate; // Initialize it for audit record
		stats.setExtractStart(fileId, getJobRecord().getFullRunId(), null, fromKey, toKey);
		RowProcessorIntf rp = batch.open(new RowPGProcessor(writer), null);
		// Move the slot past what was already read
		advanceSlotPastFromKey(conn, slot, fromKey);
		stage = "Prep";
		stats.setExtractStart(fileId, getJobRecord().getFullRunId(), null, fromKey, toKey);
		sql = pgoutput ? PEEK_PGOUTPUT_SQL : PEEK_TEST_DECODING_SQL;
		PreparedStatement ps = conn.prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		ps.setString(1, slot);
		ps.setString(2, toKey);
		// Double-quoted so the server reads the publication as a single identifier with its case
		// kept.
		if (pgoutput) ps.setString(3, quoteIdent(publication));
		if (fetchSize > 0) ps.setFetchSize(fetchSize);
		// One decoder is shared by every message of this read.
		PgOutputDecoder decoder = pgoutput ? new PgOutputDecoder() : null;
		stage = "Exec";
		ResultSet rs = ps.executeQuery();
		// Fail if the publication was missing for part of the peeked WAL
		if (pgoutput) checkSkippedPublication(publication, ps.getWarnings(), rs.getWarnings());
		long time = System.currentTimeMillis();
		long now = time;
		// Commit time of the first commit read; the window is measured from it
		long windowAnchorMs = -1;
		while (rs.next()) {
			stage = "Fetch "+rows;
			String lsn = rs.getString(1);
			// A row past toKey ends the loop, so the batch covers nothing beyond the end key from
			// getNextKey. compareLsn returns 0 for an unparsable lsn, which does not end the loop.
			if (compareLsn(lsn, toKey) > 0) break;
			String xid = rs.getString(2);
			// test_decoding carries the record text in column 3 and pgoutput
			// a binary message there; each needs only its own decoder.
			String sqlRedo = pgoutput ? null : rs.getString(3);
			// For pgoutput every row is decoded before the kind checks, and a decode failure stops
			// the read.
			PgOutputDecoder.Message msg = pgoutput
					? decode(decoder, rs.getBytes(3), lsn) : null;
			// BEGIN records write nothing; the transaction id travels on each change record
			// instead.
			if (pgoutput ? msg.kind == PgOutputDecoder.Kind.BEGIN
					: sqlRedo.startsWith("BEGIN")) {
				// NOP
			} else if (pgoutput ? msg.kind == PgOutputDecoder.Kind.COMMIT
					: sqlRedo.startsWith("COMMIT")) {
				srcDate = pgoutput ? msg.commitTime
						: resolveCommitTimestamp(sqlRedo);
				// Example: with a 900000 ms window, the first commit at time t anchors the window.
				// A commit 901 seconds later gives 901000 > 900000, so the read stops after
				// writing that commit's marker.
				long commitMs = srcDate.getTime();
				boolean closeSlice = false;
				if (catchupWindowMs > 0) {
					if (windowAnchorMs < 0) {
						windowAnchorMs = commitMs;
					}
					closeSlice = commitMs - windowAnchorMs > catchupWindowMs;
				}
				// Commit marker record
				rp.writeRecord(null, xid, getUtcDateStrFromDate(srcDate), "E", null);
				if (closeSlice) {
					stats.newToKey = lsn;
					pgCatchupContinue = true;
					break;
				}
			} else if (pgoutput ? msg.kind == PgOutputDecoder.Kind.CHANGE
					: sqlRedo.startsWith("table ")) {
				// test_decoding quotes identifiers where needed, so the name is
				// split with quoting in mind; a plain split on "." would break
				// names that contain a dot.
				String sch;
				String table;
				String tab;
				if (pgoutput) {
					sch = msg.schema;
					table = msg.table;
					tab = sch + "." + table;
				} else {
					// A test_decoding line starts with table, a space, the qualified name and a
					// colon-space, so the name runs from index 6 to the first colon-space.
					// Example: table public.orders: INSERT: gives public.orders.
					tab = sqlRedo.substring(6, sqlRedo.indexOf(": "));
					String[] tabParts = splitWalTableName(tab);
					sch = tabParts[0];
					table = tabParts[1];
				}
				// Only tables present in TableCache are handled; a change for any other table is
				// counted but not written.
				MDTable mdt = getTable(TabUtils.joinEncodedTable(getDb(), sch, table));
				if (mdt != null) {
					// Deferred and skipped changes jump straight to the next row, so they are not
					// counted in rows.
					if (XlOnboardState.shouldDeferDeltaUntilSyncnew(ct, mdt.getConfigTable(), sm)) {
						continue;
					}
					if (!shouldProcessCdcChange(mdt.getFullTable(), tab,
							selectedTables, validTables, loggedNoPkey)) {
						continue;
					}
					if (pgoutput) {
						processChange(rp, xid, mdt, msg, lsn);
					} else {
						processCmd(rp, xid, mdt, null, sqlRedo, lsn);
					}
					tabStatus.put(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_EXTRACTED);
				}
			}
			// rows counts every peeked record that reaches this point, BEGIN and COMMIT included;
			// progress is logged at most once every 10 seconds.
			rows++;
			if (System.currentTimeMillis() - now > 10000) {
				now = System.currentTimeMillis();
				Central.log(LOG_TYPE.INFO, "Info(PGE288): "+rows+" rows...");
			}
		}
		if (pgoutput) checkSkippedPublication(publication, ps.getWarnings(), rs.getWarnings());
		// Reached only when the loop finished normally; an exception skips publishing the batch.
		batch.publish();
		stats.setExtractEnd(srcDate);
		// Set status on each table in settings - for extracted tables
		for (MDTable mdt : list) {
			Monitor.TabStatus tstat = tabStatus.get(mdt.getFullTable());
			if (tstat == null) {
				Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_NO_CHANGE,
					Central.getSeqManager().getCurrentFileId());
			} else if (tstat == Monitor.TabStatus.TAB_STAT_ERROR) {
				Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR,
					Central.getSeqManager().getCurrentFileId());
			} else {
				Monitor.setTabStatus(mdt.getFullTable(), Monitor.TabStatus.TAB_STAT_EXTRACTED,
					Central.getSeqManager().getCurrentFileId());
			}
		}
		return stats;
	}

	/** True when a change of the table is to be written: the table is
	 *  selected and has a primary key. A missing key is logged once per table. */
	static boolean shouldProcessCdcChange(String tabKey, String logName, Set<String> selectedTables,
			Set<String> validTables, Set<String> loggedNoPkey) {
		// Example: a selected table with no primary key returns false and logs PGE540 the first
		// time it is seen in a read. loggedNoPkey is created per read, so the next read logs it
		// once more.
		if (!selectedTables.contains(tabKey)) {
			return false;
		}
		if (!validTables.contains(tabKey)) {
			if (loggedNoPkey.add(tabKey)) {
				Central.log(LOG_TYPE.INFO, "INFO [PGE540]: Skipping CDC change for table [" + logName
						+ "] - no primary key defined. CDC requires a primary key to identify rows.");
			}
			return false;
		}
		return true;
	}

	/** Advances the slot to fromKey; does nothing when fromKey is empty. */
	static void advanceSlotPastFromKey(Connection conn, String slot, String fromKey)
			throws SQLException {
		// fromKey is the previous end key; when it is null or empty the slot is left as it is.
		if (fromKey == null || fromKey.length() == 0) return;
		try (PreparedStatement adv = conn.prepareStatement(
				"SELECT pg_replication_slot_advance(?, ?::pg_lsn)")) {
			adv.setString(1, slot);
			adv.setString(2, fromKey);
			adv.execute();
		}
	}
	/** LSN shape: hex digits, a slash, hex digits. */
	private static final java.util.regex.Pattern LSN_SHAPE =
			java.util.regex.Pattern.compile("[0-9A-Fa-f]+/[0-9A-Fa-f]+");

	/**
	 * Example: 16/B374D848 is accepted, while /1, 1/, G/1 and a part of 17 hex digits are
	 * rejected. The regex allows only hex digits around a single slash, and the unsigned parse
	 * rejects parts wider than 64 bits.
	 */
	public static boolean isWellFormedLsn(String value) {
		if (value == null) return false;
		int slash = value.indexOf('/');
		if (slash <= 0 || slash == value.length() - 1) return false;
		if (!LSN_SHAPE.matcher(value).matches()) return false;
		try {
			Long.parseUnsignedLong(value.substring(0, slash), 16);
			Long.parseUnsignedLong(value.substring(slash + 1), 16);
		} catch (NumberFormatException ex) {
			// Over-long hex overflows a long
			return false;
		}
		return true;
	}

	/** Compares two "HIGH/LOW" hex LSNs numerically; returns <0 when a precedes b, and 0 when either is null or unparsable. */
	public static int compareLsn(String a, String b) {
		// Example: 0/FF against 0/100 compares 255 with 256 and returns a negative value, where a
		// string comparison would put 0/FF last. High parts are compared first, so 1/0 follows
		// 0/FFFFFFFF.
		if (a == null || b == null) return 0;
		int sa = a.indexOf('/');
		int sb = b.indexOf('/');
		if (sa < 0 || sb < 0) return 0;
		long ah;
		long bh;
		long al;
		long bl;
		try {
			ah = Long.parseUnsignedLong(a.substring(0, sa), 16);
			bh = Long.parseUnsignedLong(b.substring(0, sb), 16);
			al = Long.parseUnsignedLong(a.substring(sa + 1), 16);
			bl = Long.parseUnsignedLong(b.substring(sb + 1), 16);
		} catch (NumberFormatException ex) {
			return 0;
		}
		int hi = Long.compareUnsigned(ah, bh);
		if (hi != 0) return hi;
		return Long.compareUnsigned(al, bl);
	}

	/**
	 * Each record gets its own tokenizer with the lsn set before parsing; the ts argument is
	 * passed to writeRow as given.
	 */
	protected void processCmd(RowProcessorIntf rp, String xid, MDTable tab, String ts, String cmd,
			String lsn) throws Exception {
		stage = "init";
		PostgresTokenizer pt = new PostgresTokenizer(this, (RowPGProcessor) rp);
		pt.setLsn(lsn);
		writeRow(rp, xid, tab, ts, pt, pt.parseLine(cmd));
	}

	/** Writes one decoded pgoutput change. */
	protected void processChange(RowProcessorIntf rp, String xid, MDTable tab,
			PgOutputDecoder.Message msg, String lsn) throws Exception {
		// Builds the record from the decoded schema, table, operation and column values instead of
		// parsing text; the timestamp written is null.
		stage = "init";
		PostgresTokenizer pt = new PostgresTokenizer(this, (RowPGProcessor) rp);
		pt.setLsn(lsn);
		writeRow(rp, xid, tab, null, pt, pt.buildRow(
				TabUtils.joinEncodedTable(null, msg.schema, msg.table),
				msg.op, msg.cols));
	}

	/**
	 * A null record writes nothing. When the tokenizer produced a delete record, it is written
	 * with op d before the main record, both under the same transaction id.
	 */
	private static void writeRow(RowProcessorIntf rp, String xid, MDTable tab, String ts,
			PostgresTokenizer pt, String rec) throws Exception {
		if (rec == null) return;
		String delRec = pt.getDeleteRec();
		if (delRec != null) {
			rp.writeRecord(tab.getFullTable(), xid, ts, "d", delRec);
		}
		rp.writeRecord(tab.getFullTable(), xid, ts, pt.getOp(), rec);
	}

	/** Decodes one binary pgoutput message; decode failures carry the stream position. */
	static PgOutputDecoder.Message decode(PgOutputDecoder decoder, byte[] data,
			String lsn) throws Exception {
		// The raw bytes and the decoder's message never reach the log; the thrown exception
		// carries the message with the lsn appended and keeps the cause.
		try {
			return decoder.decode(data);
		} catch (Exception ex) {
			// The log gets only the position; the detail goes with the exception.
			Central.log(LOG_TYPE.ERROR, ErrorCode.PGE773, "lsn=" + lsn);
			throw new Exception(ex.getMessage() + " lsn=" + lsn, ex);
		}
	}

	/** Fails when the publication does not publish the stored generated
	 * columns of any selected table. */
	void checkGeneratedColumns(Connection conn, String publication,
			Set<String> selectedTables) throws Exception {
		// The query lists every table of the publication whose stored generated columns it does
		// not publish. Only tables in selectedTables, matched by encoded key, are reported, named
		// as schema.table in the message.
		List<String> omitted = new ArrayList<>();
		try (PreparedStatement ps = conn.prepareStatement(UNPUBLISHED_GENERATED_SQL)) {
			ps.setString(1, publication);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					String tab = TabUtils.joinEncodedTable(getDb(), rs.getString(1), rs.getString(2));
					if (selectedTables.contains(tab)) {
						omitted.add(rs.getString(1) + "." + rs.getString(2));
					}
				}
			}
		}
		// Any match stops the read with PGE788 before the slot is peeked.
		if (!omitted.isEmpty()) {
			String detail = "Publication " + publication
					+ " does not publish the stored generated columns of "
					+ String.join(", ", omitted)
					+ ". Run ALTER PUBLICATION " + quoteIdent(publication)
					+ " SET (publish_generated_columns = stored), then"
					+ " full-reload these tables.";
			Central.log(LOG_TYPE.ERROR, ErrorCode.PGE788, detail);
			throw new Exception(ErrorCode.PGE788.format(detail));
		}
	}

	/** Fails pgoutput extraction when PostgreSQL warns that a publication did not exist for part of the peeked WAL. */
	static void checkSkippedPublication(String publication, SQLWarning... warnings) throws Exception {
		// Walks both the statement and the result-set warning chains; SQLSTATE 55000 or the
		// skipped loading publication text raises PGE774 on the first match.
		for (SQLWarning w : warnings) {
			for (; w != null; w = w.getNextWarning()) {
				if ("55000".equals(w.getSQLState())
						|| (w.getMessage() != null && w.getMessage().contains(
								"skipped loading publication"))) {
					String detail = "Publication " + publication
							+ " did not exist for part of the WAL in this batch: "
							+ w.getMessage();
					Central.log(LOG_TYPE.ERROR, ErrorCode.PGE774, detail);
					throw new Exception(ErrorCode.PGE774.format(detail));
				}
			}
		}
	}

	/** Double-quotes a PostgreSQL identifier. */
	static String quoteIdent(String name) { return "\"" + name.replace("\"","\"\"") + "\""; }

	/**
	 * A commit record carries its time after (at and before the closing parenthesis, and the text
	 * is trimmed. Without (at the current UTC time string is returned, and without a closing
	 * parenthesis the rest of the line is used.
	 */
	static String getTimestamp(String s) {
		// Retrieve any timestamp if supplied
		int inx = s.indexOf("(at ");
		if (inx == -1) {
			return getUtcDateStr();
		} else {
			int end = s.indexOf(')', inx);
			String val;
			if (end == -1) {
				val = s.substring(inx+4);
			} else {
				val = s.substring(inx+4, end);
			}
			return val.trim();
		}
	}

	/** test_decoding commit timestamps: "yyyy-MM-dd HH:mm:ss[.fraction][offset]". */
	private static final java.time.format.DateTimeFormatter PG_COMMIT_TS =
			new java.time.format.DateTimeFormatterBuilder()
					.appendPattern("yyyy-MM-dd HH:mm:ss")
					.appendFraction(java.time.temporal.ChronoField.NANO_OF_SECOND, 0, 9, true)
					.optionalStart().appendOffset("+HH:mm:ss", "Z").optionalEnd()
					.optionalStart().appendOffset("+HH:mm", "Z").optionalEnd()
					.toFormatter(java.util.Locale.ROOT);

	/** Parses a test_decoding commit timestamp; a value without offset is taken as UTC. Null when empty or unparsable. */
	static Date parseCommitTimestamp(String ts) {
		// parseBest tries a value with an offset first, then a plain local date-time taken as UTC.
		// The fraction may have 0 to 9 digits, and any parse failure gives null instead of an
		// exception.
		if (ts == null || ts.isEmpty()) return null;
		try {
			var ta = PG_COMMIT_TS.parseBest(ts,
					java.time.OffsetDateTime::from, java.time.LocalDateTime::from);
			if (ta instanceof java.time.OffsetDateTime od) return Date.from(od.toInstant());
			return Date.from(((java.time.LocalDateTime) ta).toInstant(java.time.ZoneOffset.UTC));
		} catch (java.time.format.DateTimeParseException ex) {
			return null;
		}
	}

	/** Commit time of a test_decoding COMMIT record, or the current time with a warning when unparsable. */
	static Date resolveCommitTimestamp(String sqlRedo) {
		// Only the shape and length of unparsable text reach the log, never its content.
		String ts = getTimestamp(sqlRedo);
		Date dt = parseCommitTimestamp(ts);
		if (dt == null) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.PGE416,
					"Unparsable commit timestamp - shape="+timestampShape(ts)+",len="+ts.length()+" - using current time");
			return new Date();
		}
		return dt;
	}
	/** Sanitized shape of a commit-timestamp value for logs: digits -> 9, letters -> A, separators retained, "..." when clipped */
	static String timestampShape(String ts) {
		// Example: 12:3x becomes 99:9A; text longer than 32 characters is cut to 32 and gets ...
		// appended.
		if (ts == null) return "null";
		int len = Math.min(ts.length(), MAX_LOGGED_SHAPE_LEN);
		StringBuilder sb = new StringBuilder(len+3);
		for (int i = 0; i < len; i++) {
			char c = ts.charAt(i);
			if (Character.isDigit(c)) sb.append('9');
			else if (Character.isLetter(c)) sb.append('A');
			else sb.append(c);
		}
		if (ts.length() > len) sb.append("...");
		return sb.toString();
	}
	/** Refreshes the structure of a table whose change was seen in the
	 * stream, using the connection of the running read; once per read. */
	public void changeDetected(String tabKey, RowProcessorIntf rp) {
		// It's possible to see the same table change multiple times - so can ignore dups
		if (tablesChanged.contains(tabKey)) return;
		// A table joins tablesChanged only after a successful refresh, so after a missing
		// connection or a failed refresh a later change of the same table tries again.
		Central.log(LOG_TYPE.INFO, "Info(PGE770): Change detected for " + tabKey);
		Connection conn = cdcConn;
		try (CustomerLog.Scope ignored = CustomerLogContext.table(tabKey)) {
			if (conn == null) {
				Central.log(LOG_TYPE.WARNING, ErrorCode.PGE772,
					"No live connection to refresh structure for " + tabKey + " - skipping change detection");
				return;
			}
			try {
				// Detect differences so that can take action
				TableCache.changeDetect(conn, tabKey, (RowPGProcessor) rp);
				TableCache.getInstance().get(conn, tabKey);
				tablesChanged.add(tabKey);
			} catch (Exception e) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.PGE771, "refreshing structure for " + tabKey + " - " + e);
			}
		}
	}

	/**
	 * Returns true if the table's structure was refreshed in this read
	 * (see changeDetected).
	 */
	public boolean hasTableChanged(String tabKey) {
		return tablesChanged.contains(tabKey);
	}

	/**
	 * Reads columns through JDBC metadata, where schema and table act as LIKE patterns, so rows
	 * from similarly named tables are dropped by acceptsMetadataRow. A table with no accepted
	 * columns raises IngestException.
	 */
	public MDTable getMDTable(Object c, String tab) throws Exception {
		Connection conn = (Connection)c;
		MDTable mt = new MDTable(tab);
		DatabaseMetaData dmd = conn.getMetaData();
		String[] fld = getColMetaParams(mt.getFullTable());
		ResultSet rs = dmd.getColumns(fld[0], fld[1], fld[2], null);
		while (rs.next()) {
			if (!acceptsMetadataRow(
					fld[1], rs.getString("TABLE_SCHEM"), fld[2], rs.getString("TABLE_NAME"))) {
				continue;
			}
			readMDColumn(rs, mt);
		}
		rs.close();
		if (mt.colList.size() == 0) {
			throw new IngestException("No columns found for table "+tab);
		}
		return mt;
	}

	static boolean acceptsMetadataRow(String requestedSchema, String returnedSchema,
			String requestedTable, String returnedTable) {
		return acceptsMetadataName(requestedSchema, returnedSchema)
				&& acceptsMetadataName(requestedTable, returnedTable);
	}

	/**
	 * Example: a requested name my_tab would also match myxtab in a LIKE search, so a name holding
	 * _ or % accepts only an exact match. A null name, or one without wildcards, accepts any
	 * returned row.
	 */
	private static boolean acceptsMetadataName(String requested, String returned) {
		// A name containing LIKE wildcards can match other names; require an exact match.
		if (requested == null || (requested.indexOf('_') < 0 && requested.indexOf('%') < 0)) {
			return true;
		}
		return returned != null && requested.equals(returned);
	}

	/**
	 * Only schema-level keys count: a key with a colon and no dot that ends in :pg_catalog or
	 * :information_schema is a system object, and any key with a dot returns false.
	 */
	public boolean isSystemObject(String tab) {
		if (tab.contains(":") && ! tab.contains(".")) {
			return tab.endsWith(":pg_catalog") || tab.endsWith(":information_schema");
		} else {
			return false;
		}
	}

	/** Returns metadata query parameters [catalog, schemaPattern, tableNamePattern]. */
	public String[] getColMetaParams(String tab) {
		// Splits an encoded key into catalog, schema and table, which the metadata call treats as
		// catalog, schema pattern and table pattern.
		String[] fld = TabUtils.splitEncodedTable(tab);
		return new String[]{fld[0], fld[1], fld[2]}; // catalog, schema, table
	}

	/**
	 * Key columns come back through readPkeyColumns; a table without a primary key logs PGE295 and
	 * returns an empty list.
	 */
	public List<String> getPkeyForTable(Object c, String db, String sch, String tab) throws SQLException {
		Connection conn = (Connection)c;
		DatabaseMetaData dbmd = conn.getMetaData();
		ResultSet rs = dbmd.getPrimaryKeys(db, sch, tab);
		List<String> cols = readPkeyColumns(rs);
		rs.close();
		if (cols.size() == 0) {
			try (CustomerLog.Scope ignored = CustomerLogContext.table(new MDTable(db, sch, tab))) {
				Central.log(LOG_TYPE.WARNING, ErrorCode.PGE295,
						"Table "+db+"."+sch+"."+tab+": no primary key found.");
			}
		}
		return cols;
	}

	protected boolean canReadSchemaColumns() {
		return true;
	}

	@Override
	protected boolean canListCatalogTables() {
		return true;
	}

	/**
	 * Reads one metadata row. A schema-qualified pgvector type name ending in ."vector" is cut
	 * down to VECTOR so later type checks match it, and CLOB or BLOB names mark the table as
	 * having LOB columns.
	 */
	@Override
	protected void readMDColumn(ResultSet rs, MDTable mt) throws SQLException {
		MDColumn mc = new MDColumn();
		mc.colName = rs.getString("COLUMN_NAME");
		mc.colType = rs.getString("TYPE_NAME");
		mc.sqlColType = rs.getInt("DATA_TYPE");
		// PostgreSQL may return type with namespace ("sch"."type")
		// Normalize vector type to uppercase for consistent matching
		if (mc.colType.toLowerCase().endsWith(".\"vector\"")) {
			mc.colType = "VECTOR";
		}
		if (mc.colType.equals("CLOB") || mc.colType.equals("BLOB")) {
			mt.hasLob = true;
		}
		mc.colSize = rs.getInt("COLUMN_SIZE");
		mc.colScale = rs.getInt("DECIMAL_DIGITS");
		mt.colList.add(mc);
	}

	/** Fast multi-table pkey load from pg_index in chunked queries. */
	public Map<String, List<String>> getPkeysFast(Object conn, List<String> tabs)
			throws SQLException {
		// schema, relname, attname, key position
		return fetchPkeysChunked(conn, tabs,
				(c, chunk) -> prepareScopedUnion(c, chunk, "ORDER BY 1, 2, 4",
						new JdbcExtractor.ScopedUnionBranch() {
							// keypos is the column's position in the index key list, so ORDER BY
							// 1, 2, 4 returns each table's key columns in key order. Dropped
							// attributes are skipped.
							public String sql(MDTable scope, int size) {
								return "SELECT n.nspname, t.relname, a.attname, "
										+ "(SELECT k FROM generate_subscripts(i.indkey::int2[], 1) k "
										+ "WHERE (i.indkey::int2[])[k] = a.attnum LIMIT 1) AS keypos "
										+ "FROM pg_index i "
										+ "JOIN pg_class t ON t.oid = i.indrelid "
										+ "JOIN pg_namespace n ON n.oid = t.relnamespace "
										+ "JOIN pg_attribute a ON a.attrelid = t.oid AND a.attnum = ANY(i.indkey) "
										+ "WHERE i.indisprimary AND NOT a.attisdropped "
										+ "AND (n.nspname, t.relname) IN ("
										+ JdbcExtractor.pkeyTupleList(size) + ")";
							}

							// Binds each chunk table as a (schema, table) tuple of the IN list,
							// starting at idx.
							public int bind(PreparedStatement ps, int idx,
									List<MDTable> chunk) throws SQLException {
								return JdbcExtractor.bindPkeyTuples(ps, chunk, idx);
							}
						}));
	}


	/**
	 * The first pass maps each child to its direct parent and records children that are themselves
	 * partitioned; the second pass walks each entry up through those records. Example: a under
	 * partitioned b, and b under c, give {a:b, b:c} and {b:c}, so a walks to c and the result is
	 * {a:c, b:c}.
	 */
	public HashMap<String, String> getPartitions(Object conn, String db) {
		HashMap<String, String> partitions = new HashMap<String, String>();
		HashMap<String, String> recurseParent = new HashMap<String, String>();
		try {
			// Limit to db name
			((Connection)conn).setCatalog(db);
			// p.reltype != 0 keeps only parents that have a row type.
			sql = "select n.nspname, p.relname, c.relname, c.relkind\n"+
				"from pg_inherits i\n"+
				"join pg_class p\n"+
				"  on i.inhparent = p.oid\n"+
				"  and p.reltype != 0\n"+
				"join pg_class c\n"+
				"  on i.inhrelid = c.oid\n"+
				"join pg_namespace n\n"+
				"  on p.relnamespace = n.oid";
			try (PreparedStatement stmt = ((Connection)conn).prepareStatement(sql);
					ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String sch = rs.getString(1);
					String parentTable = rs.getString(2);
					String childTable = rs.getString(3);
					String childRelKind = rs.getString(4);
					partitions.put(TabUtils.joinEncodedTable(db, sch, childTable),
									TabUtils.joinEncodedTable(db, sch, parentTable));
					if (childRelKind.equals("p")) {
						// Add to list for second pass
						recurseParent.put(TabUtils.joinEncodedTable(db, sch, childTable),
							TabUtils.joinEncodedTable(db, sch, parentTable));
					}
				}
			}
			// Recurse through partitioned tables to get base parent
			for (String cTab : partitions.keySet()) {
				String pTab = partitions.get(cTab);
				while (recurseParent.get(pTab) != null) {
					pTab = recurseParent.get(pTab);
				}
				if (!partitions.get(cTab).equals(pTab)) {
					// Replacing the value of an existing key is not a structural change, so it is
					// allowed inside the keySet loop.
					partitions.put(cTab, pTab);
				}
			}
			return partitions;
		} catch (SQLException ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.PGE011, "getting partitions - "+ex);
			// Null signals the failure to the caller; readKeyRange turns it into an empty map.
			return null;
		}
	}
    /**
     * Checks a table for incompatible datatypes and returns a list of
     * incompatibilities found.  Overrides checkTable() in JdbcExtractor
     * to verify supported column types.
     *
     * @param c database connection
     * @param db database name
     * @param sch schema name
     * @param tab table name
     * @return table structure checks list
     */
	@Override
	public List<HashMap<String, String>> checkTable(Object c, String db, String sch, String tab) {
		return checkTable(c, db, sch, tab, null);
	}

	/**
	 * Runs the base checks first, then adds an unsupported_type warning for each column that
	 * mapColTypeOrNull cannot map. A prefetched table skips the metadata read, and any exception
	 * is logged while the list gathered so far is still returned.
	 */
	@Override
	public List<HashMap<String, String>> checkTable(Object c, String db, String sch, String tab,
			MDTable prefetched) {
		List<HashMap<String, String>> errorList = super.checkTable(c, db, sch, tab, prefetched);

		// Plus specific check for unsupported type conversion warnings
		try {
			MDTable mdt = prefetched != null ? prefetched
				: getMDTableEncoded(c, db+":"+sch+"."+tab);

			HashSet<String> supportedTypes = new HashSet<String>(Arrays.asList(getSupportedTypes()));

			for(MDColumn mdc: mdt.colList){
				String colType = mdc.colType.toUpperCase();

				// Check if this type would use fallback LONGTEXT
				String mappedType = mapColTypeOrNull(mdc);
				if (mappedType == null) {
					// Fallback is used - add warning (less severe than unsupported)
					HashMap<String, String> warning = new HashMap<String, String>();
					warning.put("columnName", mdc.colName);
					warning.put("type", "Warning");
					warning.put("code", "unsupported_type");
					warning.put("sourceType", mdc.colType);
					warning.put("message", "Type " + mdc.colType +
						" for column " + mdc.colName +
						" is not supported and will be extracted as LONGTEXT");
					errorList.add(warning);
					mappedType = "LONGTEXT";
				}

				// Also log (informational) for diagnostics
				if(!supportedTypes.contains(colType) &&
						!colType.equals("VECTOR") &&
						!colType.equals("JSON") &&
						!colType.equals("JSONB") &&
						mdc.sqlColType != Types.VARCHAR) {
					Central.log(LOG_TYPE.INFO, "INFO [PGE-CHECK]: Unsupported type '" + colType +
						"' for column '" + mdc.colName + "' will be extracted as " + mappedType);
				}
			}
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, "Error(PGE-CHECK): Error checking table - " + ex);
		}

		return errorList;
	}

	/**
	 * Default catch-up window, used when no catch-up time is configured:
	 * the larger of 15 minutes and 5x the configured delta schedule interval.
	 * With no usable schedule it is 15 minutes.
	 */
	private static final long DEFAULT_CATCHUP_SECONDS = 15 * 60;
	private static final int SCHEDULE_DURATION_CATCHUP_MULTIPLIER = 5;
	/**
	 * Example: a daily schedule gives 86400 × 5 = 432000 seconds, while a 120-second periodic
	 * schedule gives 600, below 900, so 900 seconds stay; the result is in milliseconds.
	 */
	private long getDefaultCatchupWindowMs() {
		long catchupSeconds = DEFAULT_CATCHUP_SECONDS;
		ConfigManager cm = Central.getConfigManager();
		if (cm != null) {
			ConfigSchedule sched = new ConfigSchedule(cm);
			Map<String, String> deltaSched = sched.getScheduleDetails("delta", false);
			if (deltaSched != null) {
				long schedSeconds = scheduleIntervalSeconds(
						deltaSched.get("type"), deltaSched.get("duration"));
				if (schedSeconds > 0) {
					catchupSeconds = Math.max(catchupSeconds,
							SCHEDULE_DURATION_CATCHUP_MULTIPLIER * schedSeconds);
				}
			}
		}
		return catchupSeconds * 1000;
	}

	/**
	 * Seconds between scheduled delta runs for a stored schedule type/duration:
	 * a periodic duration string (e.g. "1h") or a daily/weekly/monthly cadence;
	 * -1 when it is not a usable cadence.
	 */
	static long scheduleIntervalSeconds(String type, String value) {
		// Monthly counts as 30 days, and periodic values come from TimerScheduler.getSeconds; any
		// other type, or a missing one, gives -1.
		if (type == null) {
			return -1;
		}
		if ("periodic".equals(type)) {
			if (value != null && value.trim().length() != 0) {
				return TimerScheduler.getSeconds(value.trim());
			}
			return -1;
		}
		if ("daily".equals(type)) {
			return 24 * 60 * 60;
		} else if ("weekly".equals(type)) {
			return 24 * 60 * 60 * 7;
		} else if ("monthly".equals(type)) {
			return 24 * 60 * 60 * 30;
		}
		return -1;
	}

	/**
	 * Reads the catch-up setting: whole minutes, or a duration string such as
	 * "10s", "15m", "1h30s"; 0 disables the window. Returns milliseconds, or
	 * -1 (with a warning) when the value is invalid.
	 */
	static long parseCatchupWindowMs(String catchupParam) {
		// Plain digits are minutes, so 15 gives 900000. Other text may contain only digits and the
		// letters d, h, m and s, and its seconds times 1000 are returned. A negative number, other
		// characters, zero seconds or a product past the long range give -1 after a warning. Only
		// a bare 0 turns the window off, since 0s counts as invalid.
		try {
			long minutes = Long.parseLong(catchupParam);
			if (minutes < 0) {
				logBadCatchupWindow(catchupParam);
				return -1;
			}
			// multiplyExact throws ArithmeticException on overflow, which the outer catch turns
			// into -1.
			return Math.multiplyExact(minutes, 60_000L);
		} catch (NumberFormatException e) {
			// A duration string: only digits and the d/h/m/s units are accepted.
			for (int i = 0; i < catchupParam.length(); i++) {
				char c = catchupParam.charAt(i);
				if ((c < '0' || c > '9') && c != 'd' && c != 'h' && c != 'm'
						&& c != 's') {
					logBadCatchupWindow(catchupParam);
					return -1;
				}
			}
			long seconds = TimerScheduler.getSeconds(catchupParam);
			if (seconds <= 0) {
				logBadCatchupWindow(catchupParam);
				return -1;
			}
			try {
				return Math.multiplyExact(seconds, 1000L);
			} catch (ArithmeticException ex) {
				logBadCatchupWindow(catchupParam);
				return -1;
			}
		} catch (ArithmeticException ex) {
			logBadCatchupWindow(catchupParam);
			return -1;
		}
	}

	private static void logBadCatchupWindow(String catchupParam) {
		Central.log(LOG_TYPE.WARNING, ErrorCode.PGE541,
				ConfigManager.CONFIG_SETTINGS_CATCHUP_TIME
				+ " must be minutes (0 to disable) or a duration like"
				+ " 10s/15m/1h30s, got '" + catchupParam
				+ "'. Using the default catch-up window instead.");
	}

	/**
	 * Example: 900 gives 0h15m00s and 5430 gives 1h30m30s; minutes and seconds are zero-padded,
	 * hours are not.
	 */
	static String formatSeconds(long seconds) {
		long hours = seconds / 3600;
		long mins = (seconds % 3600) / 60;
		long secs = seconds % 60;
		return hours + "h" + (mins < 10 ? "0" : "") + mins
				+ "m" + (secs < 10 ? "0" : "") + secs + "s";
	}

	/**
	 * True when the last read stopped at the window's end, and also when the window is off (0) or
	 * no read has set it yet (-1).
	 */
	public boolean inCatchupMode() {
		return pgCatchupContinue || catchupWindowMs <= 0;
	}

	@Override
	protected String getUtcDateExpr() {
		// Server time converted to UTC, whatever the session time zone is.
		return "timezone('utc', now())";
	}

	@Override
	protected String getUtcDateSql() {
		return "SELECT " + getUtcDateExpr();
	}

	@Override
	protected String[] getReservedWords() {
		return ReservedWords.mysqlPostgres();
	}

	@Override
	protected String[] getSupportedTypes() {
		// Upper-case names used by castUnsupportedTypeToString and checkTable. A type missing here
		// is cast to TEXT on extraction unless it is an array, VECTOR, JSON, JSONB or a JDBC
		// VARCHAR type.
		return new String[]{"ARRAY", "BIGINT", "BIGSERIAL", "BIT", "BOOL", "BOOLEAN", "BPCHAR", "BYTEA", "CHAR", "DATE",
				"DECIMAL", "DOUBLE PRECISION", "FLOAT4", "FLOAT8", "INT2", "INT4", "INT8", "INTEGER", "JSON", "JSONB",
				"MONEY", "NUMERIC", "REAL", "SERIAL", "SMALLINT", "SMALLSERIAL", "TEXT", "TIME", "TIMESTAMP",
				"TIMESTAMPTZ", "TIMETZ", "VARCHAR", "UUID", "INT4RANGE", "INT8RANGE", "NUMRANGE", "TSRANGE",
				"TSTZRANGE", "DATERANGE", "_BOOL", "_INT4", "_NUMERIC", "_TEXT", "_TIMESTAMP", "_FLOAT8", "_UUID"};
	}

	/**
	 * Adds the table both to the list and to TableCache, where getTable looks tables up by full
	 * key.
	 */
	public void addTable(MDTable mdt) {
		if (list == null) {
			list = new ArrayList<>();
		}
		list.add(mdt);
		TableCache.getInstance().put(mdt.getFullTable(), mdt);
	}

	public MDTable getTable(String tab) {
		return TableCache.getInstance().get(tab);
	}

	/** Splits a test_decoding table name into schema and table, honouring
	 * double-quoted identifiers; the schema is null when there is no dot
	 * outside quotes. */
	private static String[] splitWalTableName(String name) {
		// Walks the name once, flipping a quoted flag at each double quote and skipping doubled
		// quotes inside quotes; the first dot outside quotes splits schema from table. Example:
		// "my.schema".t gives my.schema and t, and foo alone gives null and foo.
		boolean quoted = false;
		for (int i = 0; i < name.length(); i++) {
			char ch = name.charAt(i);
			if (ch == '"') {
				if (quoted && i + 1 < name.length() && name.charAt(i + 1) == '"') {
					// Escaped quote inside a quoted identifier
					i++;
				} else {
					quoted = !quoted;
				}
			} else if (ch == '.' && !quoted) {
				return new String[]{unquotePgIdentifier(name.substring(0, i)),
						unquotePgIdentifier(name.substring(i + 1))};
			}
		}
		return new String[]{null, unquotePgIdentifier(name)};
	}

	/**
	 * Only a fully quoted name changes: the outer quotes are removed and doubled quotes become
	 * one.
	 */
	private static String unquotePgIdentifier(String name) {
		if (name.length() >= 2 && name.startsWith("\"") && name.endsWith("\"")) {
			return name.substring(1, name.length() - 1).replace("\"\"", "\"");
		}
		return name;
	}

	/** Converts a PostgreSQL array literal ("{a,b}") to a JSON array; other
	 * values are returned as they are, NULL as "null". */
	private static String pgArrayToJson(String pgArray, String colType) {
		if (pgArray == null || pgArray.equalsIgnoreCase("*NULL*")) {
			return "null";
		}
		pgArray = pgArray.trim();
		if (!pgArray.startsWith("{") || !pgArray.endsWith("}")) {
			return pgArray;
		}
		StringBuilder json = new StringBuilder();
		json.append('[');
		boolean inQuotes = false;
		boolean escape = false;
		StringBuilder element = new StringBuilder();
		for (int i = 1; i < pgArray.length() - 1; i++) {
			char c = pgArray.charAt(i);
			if (escape) {
				element.append(c);
				escape = false;
			} else if (c == '\\') {
				escape = true;
			} else if (c == '"') {
				inQuotes = !inQuotes;
			} else if (c == ',' && !inQuotes) {
				appendElement(json, element.toString().trim(), colType);
				json.append(',');
				element.setLength(0);
			} else {
				element.append(c);
			}
		}
		appendElement(json, element.toString().trim(), colType);
		json.append(']');
		return json.toString();
	}

	private static void appendElement(StringBuilder json, String element, String colType) {
		if (element.isEmpty()) {
			return;
		}
		if (element.startsWith("{") && element.endsWith("}")) {
			// Nested array
			json.append(pgArrayToJson(element, colType));
			return;
		}
		if (element.equalsIgnoreCase("NULL") || element.equalsIgnoreCase("*NULL*")) {
			json.append("null");
			return;
		}
		if (colType != null && colType.startsWith("_") && (colType.contains("int") || colType.contains("float")
				|| colType.contains("numeric") || colType.contains("double"))) {
			// Numeric arrays keep unquoted elements
			json.append(element);
			return;
		}
		String escaped = element.replace("\\", "\\\\").replace("\"", "\\\"");
		json.append('"').append(escaped).append('"');
	}

	/** Every type is accepted; unmapped types fall back to LONGTEXT. */
	@Override
	protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
		// Ignores both arguments, so the supported-type list plays no part in this test.
		return true;
	}

}
