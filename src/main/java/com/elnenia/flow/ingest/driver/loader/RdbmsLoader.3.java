/*
 * Provides the shared base for relational destination loaders: it reads destination table
 * structure through JDBC, builds and caches destination column-name maps, assembles CREATE TABLE
 * text and staging object names, and manages the per-table CDC routing buffer (STGCDC_ tables).
 * Onboard work can bind a connection to the calling thread through threadConn, either a dedicated
 * one (runOnboardIsolated) or a caller-owned one (runOnboardOnConnection). The shared conn is
 * opened lazily by ensureConnection, and only while no thread binding exists. For delta loads,
 * shouldRouteDeltaToCdcBuffer decides the route, getDeltaMergeTargetFqn creates the buffer on
 * demand, and buildPkeyMergeInsertSelectList adds the buffer-only columns. cdcBufferSeedBacklog is
 * static, so every loader instance shares it.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.driver.TableDef;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * getTableKey, getStagingTableKey, getStagingShardColumns, getStagingDistribution and
 * getCreateTableSql return plain defaults here, and a provider subclass may override them to
 * change the generated DDL.
 */
public abstract class RdbmsLoader extends Loader {

	/**
	 * Per-buffer seed values, keyed by the CDC buffer's seed key. An entry is discarded when the
	 * buffer is created fresh or dropped.
	 */
	private static final Map<String, Map<String, Long>> cdcBufferSeedBacklog = new ConcurrentHashMap<>();

	/** Connection bound to the calling thread for onboard work, if any. */
	private final ThreadLocal<Connection> threadConn = new ThreadLocal<>();

	/**
	 * Shared connection, null until ensureConnection first opens it; ensureConnection replaces it
	 * once it is closed.
	 */
	protected Connection conn = null;

	/**
	 * Data column names that buildPkeyMergeInsertSelectList turns into the select list; it must be
	 * set before that call.
	 */
	protected List<String> colList;

	/**
	 * Source date column name; buildPkeyMergeInsertSelectList reads its length, so it must be
	 * non-null when that method runs.
	 */
	protected String srcDate;

	/** The SQL statement most recently built by this loader. */
	protected String sql;

	/**
	 * Cache of destination column maps, keyed by table name, so a column name rewritten during a
	 * build is applied consistently on later lookups.
	 */
	protected Map<String, ColumnNameMap> colMaps = new HashMap<>();

	/**
	 * Retrieves the structure of the given destination table.
	 * 
	 * @param dstTable
	 * @return MDTable containing the table structure
	 * @throws SQLException
	 */
	protected MDTable getDestTabStruct(String dstTable, Connection conn) throws SQLException {
		// Declared outside the try so the finally block can close it if reading the rows throws
		// partway.
		java.sql.ResultSet rs = null;
		Central.log(LogMessage.LOG_TYPE.INFO, "Checking table " + dstTable + "...");

		// Yields {catalog, schema, table}; the connection overload used here ignores the
		// connection in this class, so a subclass override of it changes what is probed.
		String[] tab = getColMetaParams(dstTable, conn);
		MDTable mt = new MDTable(dstTable);
		DatabaseMetaData dmd = conn.getMetaData();

		boolean hasEnum = false;
		try {
			// A null column pattern returns every column, and JDBC orders getColumns rows by
			// ordinal position, which the enum fix-up below depends on.
			rs = dmd.getColumns(tab[0], tab[1], tab[2], null);
			while (rs.next()) {
				MDColumn mc = new MDColumn();
				mc.colName = rs.getString("COLUMN_NAME");
				mc.colType = rs.getString("TYPE_NAME");
				mc.sqlColType = rs.getInt("DATA_TYPE");
				mc.colSize = rs.getInt("COLUMN_SIZE");
				mc.colScale = rs.getInt("DECIMAL_DIGITS");
				// AUTO_INCREMENT is the only column attribute observed here, via the
				// IS_AUTOINCREMENT JDBC hint (see isAutoIncrement).
				mc.attrs = ColumnAttrs.observed(null, isAutoIncrement(rs));
				mt.colList.add(mc);
				// Matches any type name starting with "enum" in any case, e.g. "ENUM"; only the
				// presence of one such column triggers the second query.
				if (mc.colType.toLowerCase().startsWith("enum")) {
					hasEnum = true;
				}
			}
			// Closed and nulled here, before the second query opens its own result set, so the
			// finally block does not close it a second time.
			rs.close();
			rs = null;

			if (hasEnum && SIAvroFile.isMysql()) {
				// Retrieve the full enum definitions from SHOW COLUMNS instead of the
				// DatabaseMetaData type name
				String s = "SHOW COLUMNS FROM " + SqlIdentifiers.qualifiedAllowingSpecial(tab[0], tab[2], SqlIdentifiers.Dialect.BACKTICK);
				try (PreparedStatement stmt = conn.prepareStatement(s);
						ResultSet rs2 = stmt.executeQuery()) {
					// Pairs SHOW COLUMNS rows with colList by 1-based position. Column 2 of SHOW
					// COLUMNS is the full Type text, so a column read as "ENUM" becomes, e.g.,
					// "enum('a','b')", while non-enum entries keep their metadata type.
					int inx = 1;
					while (rs2.next()) {
						if (mt.colList.get(inx-1).colType.toLowerCase().startsWith("enum")) {
							mt.colList.get(inx-1).colType = rs2.getString(2);
						}
						inx++;
					}
				} catch (SQLException ex) {
					throw ex;
				}
			}					
		} catch (SQLException ex) {
			// The failure is logged, not rethrown: the caller receives mt holding whatever columns
			// were read before the error, possibly none.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RL817, "getting details of table " + tab[0] + "." + tab[2] + " - " + ex);
		} finally {
			if (rs != null) {
				try {rs.close();} catch (Exception e) {}
			}
		}		

		return mt;
	}

	/**
	 * Observes AUTO_INCREMENT via the IS_AUTOINCREMENT JDBC metadata hint. A missing or unreadable
	 * hint reads as false, so the attribute is never invented.
	 *
	 * @param rs metadata ResultSet positioned on a row of {@code DatabaseMetaData.getColumns}
	 * @return true only when the driver explicitly reports IS_AUTOINCREMENT = YES
	 */
	private static boolean isAutoIncrement(ResultSet rs) {
		try {
			// equalsIgnoreCase also returns false for a null hint, so a column without
			// IS_AUTOINCREMENT reads as not auto-increment.
			return "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
		} catch (SQLException ex) {
			return false; // non-conforming driver: never invent the attribute
		}
	}

	/**
	 * Returns the parsed 3-element table name array for this destination table.
	 *
	 * @param tab schema-qualified destination table name
	 * @return array { catalog, schema, table }
	 */
	public String[] getColMetaParams(String tab) {
		// Parse the schema out, if there is one.
		String fld[] = TabUtils.splitDestTable(tab);
		// Copies the first three split fields into a new array, so the result always has exactly
		// three elements.
		String[] params = new String[3];
		params[0] = fld[0];
		params[1] = fld[1];
		params[2] = fld[2];
		return params;
	}

	/**
	 * Same result as the one-argument form; getDestTabStruct calls this overload, so overriding it
	 * redirects the metadata probe.
	 */
	public String[] getColMetaParams(String tab, Connection c) {
		return getColMetaParams(tab);
	}

	/**
	 * Wraps each primary-key column name of a comma-separated key-column list in the dialect's
	 * identifier quoting. Trims each name, looks up its destination column in {@code colMap}, and
	 * joins the wrapped destination columns with {@code ","}.
	 *
	 * @param pkey the source primary-key string (comma-separated), possibly null/empty
	 * @param dstTable the destination table name (error message context)
	 * @param colMap the destination column map
	 * @return the wrapped, comma-joined key columns; never null (empty string when {@code pkey} is
	 *         null/empty)
	 * @throws IngestException if a key column is absent from {@code colMap}
	 */
	protected String buildCleanPkey(String pkey, String dstTable, ColumnNameMap colMap) {
		// Stays empty when pkey is null or empty, which gives the documented "" result.
		StringBuilder cleanPkey = new StringBuilder();
		if (pkey != null && pkey.length() > 0) {
			String fld[] = pkey.split(",");
			for (int i=0; i<fld.length; i++) {
				if (i > 0) {
					cleanPkey.append(",");
				}
				// Trimming lets "id, ts" match map entries "id" and "ts"; e.g. with id->ID and
				// ts->TS the result is wrap(ID) + "," + wrap(TS).
				String pkCol = fld[i].trim();
				// A null map finds no column, so any non-empty pkey then throws, and the message
				// shows "[]".
				String destCol = (colMap == null) ? null : colMap.destFor(pkCol);
				if (destCol == null) {
					throw new IngestException(ErrorCode.RL397.format(
						"primary key column '" + pkCol + "' not found among destination columns "
						+ (colMap == null ? "[]" : colMap.destNames()) + " for table " + dstTable));
				}
				cleanPkey.append(wrap(destCol));
			}
		}
		return cleanPkey.toString();
	}

	/**
	 * @return the destination column map for the given table, or null if none has been built.
	 */
	protected ColumnNameMap colMapFor(String tab) {
		// Returns null until buildColMap has run for this exact table string, since that string is
		// the cache key.
		return colMaps.get(tab);
	}

	/**
	 * Builds a table's destination column map. Delegates to the two-argument overload with
	 * {@code literalOwnerFirst} set to false.
	 *
	 * @param rec the table metadata record
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(String rec) {
		return buildColMap(rec, false);
	}

	/**
	 * Builds a table's destination column map and caches it for {@link #colMapFor(String)}.
	 *
	 * @param rec the table metadata record
	 * @param literalOwnerFirst passed through to {@link ColumnNameMap#build}
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(String rec, boolean literalOwnerFirst) {
		// When the record carries no table definition, build from its table name with no columns.
		TableDef def = StructRecord.parse(rec);
		// When parse returns null, the fallback builds from the record's table name with an empty
		// column list, and that list later skips persisting.
		return (def != null)
			? buildColMap(def, literalOwnerFirst)
			: buildColMap(StructRecord.tableOf(rec), new ArrayList<String>(), literalOwnerFirst);
	}

	/**
	 * Builds a table's destination column map from a parsed table definition and caches it in
	 * {@link #colMaps}. Column names are passed through {@link #renameReserved}.
	 *
	 * @param def the parsed table definition
	 * @return the built column map
	 */
	protected ColumnNameMap buildColMap(TableDef def, boolean literalOwnerFirst) {
		return buildColMap(def.table(), def.names(), literalOwnerFirst);
	}

	private ColumnNameMap buildColMap(String table, List<String> colNames, boolean literalOwnerFirst) {
		// The stored mapping for the table is read through ct.getColMap before building, and the
		// result is written back through ct.setColMap.
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// Build the map from the column names and the stored mapping for the table, then persist
		// the resolved map.
		ColumnNameMap colMap = ColumnNameMap.build(colNames, this::renameReserved, ConfigTabList.decode(table),
			ct.getColMap(table), literalOwnerFirst);
		// Persist only a non-empty map, so an empty column list does not wipe a stored mapping.
		if (!colNames.isEmpty()) {
			// Guarded so an empty column list cannot overwrite a stored mapping with an empty
			// record.
			ct.setColMap(table, colMap.namesToRecord());
		}
		// Each build replaces any earlier cache entry for the same table, so colMapFor returns the
		// latest map.
		colMaps.put(table, colMap);
		return colMap;
	}

	/**
	 * Generates the destination, provider-specific CREATE TABLE statement.
	 * 
	 * @param tab
	 * @param cols
	 * @param pkey
	 * @param isHist
	 * @return
	 */
	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist) {
		// Shorthand for callers without distribution keys: an empty DestinationKeySpec is passed
		// on.
		return getCreateTableSql(tab, cols, pkey, isHist, DestinationKeySpec.empty());
	}

	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist, DestinationKeySpec keySpec) {
		// Passes AttributeDdl.NONE so the six-argument form receives no attribute clauses.
		return getCreateTableSql(tab, cols, pkey, isHist, keySpec, AttributeDdl.NONE);
	}

	/**
	 * Generates the CREATE TABLE statement. The default ignores {@code isHist}, {@code keySpec} and
	 * {@code attrDdl} and appends {@link #getTableKey(String)} after the column list; providers may
	 * override it to emit additional clauses.
	 */
	protected String getCreateTableSql(String tab, String cols, String pkey, boolean isHist, DestinationKeySpec keySpec, AttributeDdl attrDdl) {
		// E.g. tab "s.t" and cols "a INT" give "CREATE TABLE s.t(\na INT\n)\n" followed by
		// getTableKey(pkey), which is "" by default.
		return "CREATE TABLE " + tab + "(\n" + cols + "\n)\n" + getTableKey(pkey);
	}
	
	/**
	 * Returns any provider-specific DDL appended after the destination column list.
	 *
	 * @param pkey primary-key columns (may be null)
	 * @return the clause, or "" if the provider applies defaults
	 */
	protected String getTableKey(String pkey) {
		return "";
	}

	/**
	 * Returns any provider-specific DDL appended after a staging table's column list.
	 * */
	protected String getStagingTableKey(String pkey) {
		return "";
	}

	protected String getStagingShardColumns(SITabFile tf) {
		// By default the staging shard columns are the configured pkey string as it stands, which
		// may be null.
		return tf.pkey;
	}

	/** The physical distribution model a staging table requests at creation time. */
	protected enum StagingDistribution {
		/**
		 * Each prefix ends with a space so the table name can be appended directly.
		 */
		DISTRIBUTED("CREATE TABLE ", true),
		/**
		 * Reference tables report allowsShardKey() false, unlike DISTRIBUTED.
		 */
		REFERENCE("CREATE REFERENCE TABLE ", false);

		private final String createPrefix;
		private final boolean shardable;

		StagingDistribution(String createPrefix, boolean shardable) {
			this.createPrefix = createPrefix;
			this.shardable = shardable;
		}

		String createPrefix() {
			return createPrefix;
		}

		boolean allowsShardKey() {
			return shardable;
		}
	}

	/** Onboard work run against a populated source-table file. */
	@FunctionalInterface
	public interface OnboardTabCallback<T> {
		/**
		 * May throw any exception; the run methods pass it on to their caller unchanged.
		 */
		T apply(SITabFile tf) throws Exception;
	}

	/** Staging tables are distributed tables by default. */
	protected StagingDistribution getStagingDistribution(SITabFile tf) {
		return StagingDistribution.DISTRIBUTED;
	}

	/**
	 * Builds and returns the name for a staging table: {@code STG*_dst_tab}, placed
	 * in the staging schema (see {@link #getStagingSchema(SITabFile)}).
	 * 
	 * @param tf the onboarding table file
	 * @param inx 0 gives the table name with no suffix, and the other values give the
	 *   number to be concatenated to the stage name to give it a unique name. Values
	 *   of -1 mean that the table name should be returned instead of the staging table.
	 * 
	 * @return the table name
	 */
	public String getStagingTableName(SITabFile tf, int inx) {
		// -1 bypasses staging entirely: the result is the destination schema and table joined with
		// a dot, with no quoting applied here.
		if (inx == -1) {
			return tf.getDestSchema() + "." + tf.getDestTable();
		}
		// E.g. destination table "orders": inx 0 gives "STG_orders" and inx 2 gives "STG2_orders",
		// both qualified with the staging schema.
		return qualifyStagingObject(tf, "STG" + (inx == 0 ? "" : inx) + "_" + unwrap(tf.getDestTable()));
	}

	/**
	 * Returns the schema that holds staging tables. A configured staging schema takes
	 * precedence; otherwise a configured staging prefix is prepended to the destination
	 * schema; otherwise the destination schema is used.
	 * 
	 * @param tf the onboarding table file
	 * @return the schema name staging artifacts are created under
	 */
	protected String getStagingSchema(SITabFile tf) {
		// The prefix comes from the main section and the staging schema from the site section for
		// the CDC destination; both default to "", which means not configured.
		String dstStgPrefix = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_STG_PREFIX, "");
		String dstStgSchema = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_STG_SCHEMA, "");

		if (dstStgSchema.length() > 0) {
			return dstStgSchema;
		}
		if (dstStgPrefix.length() > 0) {
			// E.g. prefix "stg_" and destination schema "sales" give "stg_sales", left bare or
			// wrapped by quoteStagingLocalName.
			return quoteStagingLocalName(dstStgPrefix + unwrap(tf.getDestSchema()));
		}
		return tf.getDestSchema();
	}

	/**
	 * Builds the backing relation name for CDC routed rows on this table. The relation is
	 * {@code STGCDC_<dst_tab>} in the same staging schema as {@link #getStagingTableName}.
	 * */
	public String getCdcBufferTableName(SITabFile tf) {
		// E.g. destination table "orders" gives "STGCDC_orders" in the staging schema.
		return qualifyStagingObject(tf, "STGCDC_" + unwrap(tf.getDestTable()));
	}

	private String qualifyStagingObject(SITabFile tf, String localName) {
		return getStagingSchema(tf) + "." + quoteStagingLocalName(localName);
	}

	protected String quoteStagingLocalName(String localName) {
		// Names matching NORMAL_IDENT stay unquoted; anything else, including null, goes to wrap.
		if (localName != null && NORMAL_IDENT.matcher(localName).matches()) {
			return localName;
		}
		return wrap(localName);
	}

	/**
	 * CREATE TABLE SQL for the CDC routing buffer table (see {@link #buildStagingCreateSql}).
	 */
	public String getCdcBufferCreateSql(SITabFile tf) {
		// Reuses the staging-table DDL builder with the buffer's qualified name as the target.
		return buildStagingCreateSql(tf, 0, getCdcBufferTableName(tf));
	}

	/**
	 * Creates the CDC buffer relation if it does not exist, using {@link #sqlConn()}.
	 * */
	public void createCdcBufferTable(SITabFile tf) throws SQLException {
		createCdcBufferTable(tf, sqlConn());
	}

	/**
	 * Connection overload: the schema/table probes and the DDL run on the supplied connection.
	 * Creates the staging schema if missing, promotes a leftover rebuild residue if there is one,
	 * and otherwise creates the buffer table when it does not exist.
	 */
	public void createCdcBufferTable(SITabFile tf, Connection onboardConn) throws SQLException {
		String tabName = getCdcBufferTableName(tf);
		// Index 1 of the split name is used as the schema, both in the existence probe and in
		// CREATE SCHEMA.
		String[] tabFld = splitQualifiedTable(tabName);
		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
			ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
		// The schema step is skipped when the name has no schema part.
		if (tabFld[1] != null && tabFld[1].length() > 0 && !isSchemaExists(onboardConn, tabFld, keepCase)) {
			// Stored in the sql field, so it holds the last statement this loader built.
			sql = "CREATE SCHEMA " + tabFld[1];
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.execute();
			}
		}
		// A buffer rebuild interrupted before its swap can leave residue behind; when it is
		// promoted to the live buffer there is nothing more to create.
		if (promoteCdcBufferRebuildResidue(tf, onboardConn)) {
			return;
		}
		if (!isTableExists(onboardConn, tabFld, keepCase)) {
			// A freshly created buffer starts without any stored seed from a previous buffer.
			cdcBufferSeedBacklog.remove(cdcBufferSeedKey(tabName));
			sql = getCdcBufferCreateSql(tf);
			try (PreparedStatement stmt = onboardConn.prepareStatement(sql)) {
				stmt.executeUpdate();
			}
		}
	}

	/**
	 * Drops the CDC routing buffer table together with its stored seed and any rebuild residue.
	 */
	public void dropCdcBufferTable(SITabFile tf) throws SQLException {
		String bufferFqn = getCdcBufferTableName(tf);
		// A later buffer reuses the qualified name, so its stored seed must not survive.
		cdcBufferSeedBacklog.remove(cdcBufferSeedKey(bufferFqn));
		dropTable(bufferFqn);
		// Rebuild residue ({@code …__new}/{@code …__bak}) is dropped best-effort after the buffer.
		dropCdcBufferRebuildResidue(bufferFqn);
	}

	/**
	 * Best-effort drop of CDC buffer rebuild scratch objects ({@code …__new}, {@code …__bak}).
	 * Uses a throwing drop and downgrades a failure to a warning that names the object.
	 */
	protected void dropCdcBufferRebuildResidue(String bufferFqn) {
		// Each suffix is tried separately, so a failure on "__new" still lets "__bak" be dropped.
		for (String suffix : new String[] { "__new", "__bak" }) {
			String residueFqn = getScratchTableName(bufferFqn, suffix);
			try {
				dropTableStrict(residueFqn);
			} catch (SQLException ex) {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1037,
					"Could not drop CDC buffer rebuild residue " + residueFqn
					+ " - it still exists and may block a later buffer swap: " + ex);
			}
		}
	}

	/**
	 * True when the backing CDC buffer relation exists.
	 */
	public boolean cdcBufferTableExists(SITabFile tf) throws SQLException {
		return cdcBufferTableExists(tf, sqlConn());
	}

	/** Connection overload of {@link #cdcBufferTableExists(SITabFile)}. */
	public boolean cdcBufferTableExists(SITabFile tf, Connection onboardConn) throws SQLException {
		// Uses the same name split and keep-case option as createCdcBufferTable, so both probe the
		// same relation.
		String[] tabFld = splitQualifiedTable(getCdcBufferTableName(tf));
		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
			ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
		return isTableExists(onboardConn, tabFld, keepCase);
	}

	/**
	 * True when the given qualified table name is a CDC routing buffer relation
	 * ({@code STGCDC_...}).
	 */
	public static boolean isCdcBufferTableName(String tableName) {
		if (tableName == null) {
			return false;
		}
		// A quoted schema can contain '.', so cut the table name at the last UNQUOTED dot
		// and compare against the unquoted STGCDC_ prefix.
		int dot = lastUnquotedDot(tableName);
		// An unqualified name has no unquoted dot and is never reported as a buffer.
		if (dot < 0) {
			return false;
		}
		// The prefix test is case-sensitive, so "stgcdc_x" does not match.
		return stripIdentQuotes(tableName.substring(dot + 1)).startsWith("STGCDC_");
	}

	/**
	 * Removes a matched pair of identifier quotes (backticks or double quotes) from an identifier
	 * part, so a quoted name ({@code `sch.1`}) can be compared against its unquoted logical form.
	 */
	static String stripIdentQuotes(String name) {
		// E.g. "`sch.1`" gives "sch.1"; mismatched quotes, a one-character name or null come back
		// unchanged.
		if (name != null && name.length() >= 2) {
			char first = name.charAt(0);
			char last = name.charAt(name.length() - 1);
			if ((first == '`' && last == '`') || (first == '"' && last == '"')) {
				return name.substring(1, name.length() - 1);
			}
		}
		return name;
	}

	/**
	 * Human-readable buffer row count for log messages (avoids propagating JDBC
	 * failures from SELECT {@code COUNT(*)} on absent or unreachable tables).
	 * */
	public String getCdcBufferRowCountForLog(SITabFile tf) {
		try {
			// A missing buffer reports "0" without running COUNT(*).
			if (!cdcBufferTableExists(tf)) {
				return "0";
			}
			// E.g. 1234567 is formatted as "1,234,567" under the default locale's grouping.
			return String.format("%,d", getTableRowCount(getCdcBufferTableName(tf)));
		} catch (Exception ex) {
			// Any failure, including a failed existence probe, yields a phrase that still reads
			// naturally in a log sentence.
			return "an unknown number of";
		}
	}

	/**
	 * Creates a table file object with destination table name populated, using
	 * {@link #sqlConn()} after making sure a connection is available.
	 *
	 * @param srcTable fully qualified source table name
	 * @return populated SITabFile instance
	 */
	public SITabFile createOnboardTabFile(String srcTable) throws Exception {
		// Opens the shared connection first when no thread-bound connection is active.
		ensureConnection();
		return createOnboardTabFile(srcTable, sqlConn());
	}

	/**
	 * Connection overload of {@link #createOnboardTabFile(String)}. Builds the SITabFile with the
	 * supplied connection.
	 */
	public SITabFile createOnboardTabFile(String srcTable, Connection onboardConn) throws Exception {
		return new SITabFile(Central.getConfigManager(), onboardConn, srcTable, getDestTab(srcTable), true);
	}

	/**
	 * Runs {@code cb} with a new dedicated connection bound to the calling thread only. The
	 * connection is closed afterwards.
	 *
	 * @param srcTable fully qualified source table name
	 * @param cb callback with a populated SITabFile
	 * @return value returned by {@code cb}
	 */
	public <T> T runOnboardIsolated(String srcTable, OnboardTabCallback<T> cb) throws Exception {
		// Each call opens its own connection, which this method alone owns and closes.
		Connection dedicated = createConnRetry();
		try {
			setupSession(dedicated);
			// Bound after setupSession, so code reached from the callback sees a configured
			// session.
			threadConn.set(dedicated);
			try {
				SITabFile tf = new SITabFile(Central.getConfigManager(), dedicated, srcTable,
					getDestTab(srcTable), true);
				return cb.apply(tf);
			} finally {
				// The binding is removed before the connection closes, so the thread never keeps a
				// closed connection bound.
				threadConn.remove();
			}
		} finally {
			dedicated.close();
		}
	}

	/**
	 * Ensures the CDC routing buffer exists for this source table when its deltas are routed to
	 * the buffer.
	 *
	 * @param srcTable the fully-qualified source table
	 * @throws Exception if the buffer cannot be created
	 */
	public void ensureOnboardCdcBuffer(String srcTable) throws Exception {
		ensureOnboardCdcBuffer(srcTable, null);
	}

	/**
	 * As {@link #ensureOnboardCdcBuffer(String)}, but the first attempt runs on the caller-supplied
	 * connection when one is given. Attempts failing because destination metadata is temporarily
	 * unavailable are retried with an increasing delay, each retry on its own dedicated connection,
	 * up to five attempts in all.
	 *
	 * @param srcTable the fully-qualified source table
	 * @param ddlConn caller-owned connection for the first attempt, or {@code null}
	 * @throws Exception if the buffer cannot be created after retrying
	 */
	public void ensureOnboardCdcBuffer(String srcTable, Connection ddlConn) throws Exception {
		// Failed attempts are followed by waits of 250, 500, 750 and 1000 ms, at most 2500 ms in
		// total; the fifth failure is rethrown.
		final int maxAttempts = 5;
		Exception last = null;
		for (int attempt = 0; attempt < maxAttempts; attempt++) {
			try {
				// Only attempt 0 uses the caller's connection; retries open a fresh dedicated
				// connection each time.
				Connection onboardConn = (ddlConn != null && attempt == 0) ? ddlConn : null;
				if (onboardConn != null) {
					runOnboardOnConnection(srcTable, onboardConn, onboardCdcBufferCallback());
				} else {
					runOnboardIsolated(srcTable, onboardCdcBufferCallback());
				}
				return;
			} catch (Exception ex) {
				last = ex;
				// Failures other than unavailable metadata are rethrown at once, with no retry.
				if (!isDestinationMetadataUnavailable(ex) || attempt == maxAttempts - 1) {
					throw ex;
				}
				try {
					Thread.sleep(250L * (attempt + 1));
				} catch (InterruptedException ie) {
					// The interrupt flag is restored before the InterruptedException is rethrown,
					// so outer code can still observe it.
					Thread.currentThread().interrupt();
					throw ie;
				}
			}
		}
		if (last != null) {
			throw last;
		}
	}

	private OnboardTabCallback<Void> onboardCdcBufferCallback() {
		return tf -> {
			// The buffer is created only for tables whose deltas route to it; others return null
			// without any DDL.
			if (shouldRouteDeltaToCdcBuffer(tf)) {
				// Calls the single-argument overload, which uses sqlConn() while the onboard
				// connection is bound to this thread.
				createCdcBufferTable(tf);
			}
			return null;
		};
	}

	/**
	 * Runs {@code cb} on a caller-owned connection. The connection is bound to the calling thread
	 * for the duration, then the previous binding is restored. This method does not close it.
	 */
	public <T> T runOnboardOnConnection(String srcTable, Connection onboardConn, OnboardTabCallback<T> cb) throws Exception {
		// The session is set up on every call, even though the caller keeps the connection
		// afterwards.
		setupSession(onboardConn);
		// The previous binding is saved so a nested call restores the outer connection rather than
		// clearing it.
		Connection prev = threadConn.get();
		threadConn.set(onboardConn);
		try {
			SITabFile tf = new SITabFile(Central.getConfigManager(), onboardConn, srcTable,
				getDestTab(srcTable), true);
			return cb.apply(tf);
		} finally {
			if (prev != null) {
				threadConn.set(prev);
			} else {
				threadConn.remove();
			}
		}
	}

	/**
	 * True when the exception or one of its causes reports CTL508 "No columns found", meaning the
	 * destination metadata could not be read; lets {@link #ensureOnboardCdcBuffer(String, Connection)}
	 * retry.
	 */
	static boolean isDestinationMetadataUnavailable(Throwable ex) {
		// Walks the whole cause chain; the code and the text must both appear in the same message
		// for a match.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			String msg = t.getMessage();
			if (msg != null && msg.contains(ErrorCode.CTL508.getCode()) && msg.contains("No columns found")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the row count for a table via COUNT(*).
	 *
	 * @param tableFqn schema-qualified table name
	 * @return row count
	 * @throws Exception if count fails
	 */
	public long getTableRowCount(String tableFqn) throws Exception {
		ensureConnection();
		return getTableRowCount(tableFqn, sqlConn());
	}

	/** Connection overload of {@link #getTableRowCount(String)}. */
	public long getTableRowCount(String tableFqn, Connection onboardConn) throws Exception {
		// tableFqn is concatenated as given, so it must already be qualified and quoted; when no
		// row is returned, 0 is the result.
		String sql = "SELECT COUNT(*) FROM " + tableFqn;
		try (PreparedStatement stmt = onboardConn.prepareStatement(sql);
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				return rs.getLong(1);
			}
		}
		return 0L;
	}

	/**
	 * Creates a new destination connection with its session set up.
	 *
	 * @return a new, fully configured destination connection
	 * @throws Exception if the connection cannot be created
	 */
	public Connection createOnboardConnection() throws Exception {
		// Not stored in conn: the caller owns this connection and must close it.
		Connection onboardConn = createConn();
		setupSession(onboardConn);
		return onboardConn;
	}

	/**
	 * Ensures the shared connection is open when no thread-bound connection is active.
	 *
	 * @throws Exception if the connection cannot be opened
	 */
	protected void ensureConnection() throws Exception {
		// A thread-bound connection being present means the shared conn is neither opened nor
		// checked.
		if (threadConn.get() != null) {
			return;
		}
		if (conn == null || conn.isClosed()) {
			conn = createConn();
			setupSession(conn);
		}
	}

	/**
	 * Returns the fully qualified destination table name.
	 */
	protected String getDestTableFqn(SITabFile tf) {
		// Same format as getStagingTableName(tf, -1).
		return tf.getDestSchema() + "." + tf.getDestTable();
	}

	/**
	 * Resolves the onboarding state of a table from its configured table details.
	 * */
	protected XlOnboardState getOnboardState(SITabFile tf) {
		ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
		// The onboarding state is looked up by the source table name, not the destination name.
		Map<String, String> map = ct.getTabDetails(tf.getSourceTable());
		return XlOnboardState.fromTableConfig(map);
	}

	/**
	 * True when the table has a configured, non-blank primary key.
	 */
	protected boolean hasConfiguredPrimaryKey(SITabFile tf) {
		// A whitespace-only pkey counts as no primary key.
		return tf != null && tf.pkey != null && tf.pkey.trim().length() > 0;
	}

	/**
	 * True when delta batches for this table are written to the CDC buffer instead of the
	 * destination table: the table loads by primary key (PKEY or PKEY_HIST, not append or changes),
	 * has a configured primary key, and is in a buffer-routing onboarding state.
	 */
	protected boolean shouldRouteDeltaToCdcBuffer(SITabFile tf) {
		// Checks run cheapest first; e.g. a PKEY table with pkey "id" routes to the buffer only if
		// its onboarding state is a buffer-routing one.
		if (tf == null || tf.isLoadXferAppend() || tf.isLoadXferChanges()) {
			return false;
		}
		if (!tf.isLoadXferPkey() && !tf.isLoadXferPkeyHist()) {
			return false;
		}
		if (!hasConfiguredPrimaryKey(tf)) {
			return false;
		}
		// Reads table configuration on every call, so a state change takes effect on the next
		// delta.
		return XlOnboardState.isBufferRoutingState(getOnboardState(tf));
	}

	/**
	 * Table name reported for delta load events: the CDC buffer when deltas are routed there,
	 * otherwise the destination table.
	 */
	public String getDeltaLoadLogTableName(SITabFile tf) {
		// A null tf yields "" rather than a table name.
		if (tf == null) {
			return "";
		}
		try {
			if (shouldRouteDeltaToCdcBuffer(tf)) {
				return getCdcBufferTableName(tf);
			}
		} catch (Exception ex) {
			// A failure to decide the route is logged and falls back to the destination table
			// name.
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLD1025,
				"Unable to resolve CDC buffer log table for " + tf.getDestFullTable() + " - " + ex.getMessage());
		}
		return tf.getDestFullTable();
	}

	/**
	 * Resolves the merge target for a delta load, creating the CDC buffer first when deltas are
	 * routed to it and it does not exist yet (unless the table is in the ERROR state).
	 */
	protected String getDeltaMergeTargetFqn(SITabFile tf) throws SQLException {
		if (!shouldRouteDeltaToCdcBuffer(tf)) {
			return getDestTableFqn(tf);
		}
		if (!cdcBufferTableExists(tf)) {
			// A table in the ERROR state keeps merging into the destination instead of getting a
			// new buffer.
			if (getOnboardState(tf) == XlOnboardState.ERROR) {
				return getDestTableFqn(tf);
			}
			// Creates the buffer on the shared connection path before it is returned as the merge
			// target.
			createCdcBufferTable(tf);
		}
		return getCdcBufferTableName(tf);
	}

	/**
	 * True when the merge target is the CDC buffer relation.
	 */
	protected boolean isMergingIntoCdcBuffer(String mergeTarget, SITabFile tf) {
		// Matches the exact buffer name ignoring case, or any qualified name whose table part
		// starts with STGCDC_.
		return mergeTarget != null && tf != null
			&& (mergeTarget.equalsIgnoreCase(getCdcBufferTableName(tf))
				|| isCdcBufferTableName(mergeTarget));
	}

	/**
	 * Builds the SELECT column list for PKEY merge. When merging into the CDC buffer, the list
	 * also carries {@code op_}, the source date column when extracted, and the sequence column.
	 */
	protected String buildPkeyMergeInsertSelectList(SITabFile tf, String mergeTarget, String tableAlias) {
		// E.g. alias "s" gives prefix "s."; a null or empty alias leaves the column names
		// unprefixed.
		String colPrefix = (tableAlias != null && !tableAlias.isEmpty()) ? tableAlias + "." : "";
		String dataCols = TabUtils.generateDbPhrase(colList, colPrefix + "%", ",\n\t");
		if (!isMergingIntoCdcBuffer(mergeTarget, tf)) {
			return dataCols;
		}
		StringBuilder sb = new StringBuilder();
		// Buffer rows start with op_, followed by the data columns, the source date when
		// extracted, and SEQ_NO_COL last.
		sb.append(colPrefix).append("op_");
		sb.append(",\n\t").append(dataCols);
		// The source date is added only when srcDate is non-empty and Central.isExtractWithSrcDate
		// holds for tf.srcTab.
		if (srcDate.length() > 0 && Central.isExtractWithSrcDate(tf.srcTab)) {
			sb.append(",\n\t").append(colPrefix).append(wrap(srcDate));
		}
		sb.append(",\n\t").append(colPrefix).append(SEQ_NO_COL);
		return sb.toString();
	}

}
