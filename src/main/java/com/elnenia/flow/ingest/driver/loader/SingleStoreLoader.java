/*
 * Loads data into SingleStore and keeps destination tables in step with a source. Spool files are
 * read into staging tables with LOAD DATA LOCAL INFILE in Avro format. Staged rows are then merged
 * into plain or versioned (history) destinations by phased DELETE, INSERT and UPDATE statements.
 * The class also maps source types to SingleStore column types and builds CREATE TABLE DDL with
 * primary, shard and sort keys. It decides whether staging tables are reference or sharded, and
 * whether a leftover CDC buffer can be reused. The inherited fields sql and stage are set before
 * each statement is prepared or run. A merge or append records tf.mergedAutoIncrementHigh, which
 * afterMerge later reads against the static SYNCED_PAST memo.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;
import com.elnenia.flow.ingest.driver.extractor.mongodb.MongodbExtractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.DestinationKeySpec;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SingleStoreColumnMetadata;
import com.elnenia.flow.ingest.util.SingleStoreKeyMetadata;
import com.elnenia.flow.ingest.util.TabUtils;

import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

public class SingleStoreLoader extends RdbmsUtilLoader {
    /**
     * Destination tables already reported as reference tables. Set.add returns true only on the
     * first insert, so the info message in destinationReferenceTriState is logged once per table
     * for the whole process, across all loader instances.
     */
    private static final java.util.Set<String> REFERENCE_DEST_LOGGED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Cached result of isTableNameCaseSensitive; null means not read yet. setParams clears it, so
     * the next call reads the setting again over the new connection.
     */
    private volatile Boolean tableNameCaseSensitive;

    /**
     * Destination capabilities, read once and reused for every column and table.
     */
    private volatile DestinationCapabilities capabilities;

	/**
	 * The string and int forms of the same CHAR size cap must stay equal; getType caps CHAR and
	 * NCHAR sizes at MAX_CHAR_ALLOWED, and switches to TEXT for VARCHAR sizes above it.
	 */
	public static final String MAX_CHAR = "21844";
	public static final int MAX_CHAR_ALLOWED = 21844;

	@Override
	public String getDriver() {
		return "com.elnenia.jdbc.Driver";
	}

	/**
	 * JDBC URL, with the connection attributes:
	 * <ul>
	 *   <li>{@code program_name}:{@code program_version}</li>
	 * </ul>
	 * The program_name and program_version are set from the Build class
	 */
	@Override
	public String getDbUrl() {
		String port=params.get("port");
		String dbName=params.get("db");
		String key=params.get("options");
		String url="jdbc:singlestore://"+params.get("host")+
				(port==null || port.length()==0?"":":"+port)+
				(dbName==null || dbName.length()==0?"":"/"+dbName)+
				"?allowLocalInfile=true&connectionAttributes=program_name:"+com.elnenia.flow.ingest.main.Build.product+",program_version:"+com.elnenia.flow.ingest.main.Build.getInstance().getVersion()+"b"+com.elnenia.flow.ingest.main.Build.getInstance().getBuild()+
				(key==null || key.length()==0?"":"&"+key);
		return url;
	}

	/**
	 * Connection form rows returned by getFields. The first element of each row is the parameter
	 * key; host, port, db and options are the keys that getDbUrl reads back from params.
	 */
	String[][] fields = {
		{ "host", "text40", "Host name"},
		{ "port", "text5", "Port"},
		{ "db", "text10", "Database Name"},
		{ "uid", "text20", "User Id"},
		{ "pwd", "pass20", "Password"},
		{ "pwd2", "pass20", "Confirm Password"},
		{ "options*", "text50", "JDBC Options(optional)", "Y"}};
	@Override
	public String[][] getFields() {
		return fields;
	}

	@Override
	public Connection createConnRetry() {
		// Autocommit is turned off so that work on this connection is durable only when it is
		// committed, as runCopy does after its load. If autocommit cannot be changed, the error is
		// logged and the connection is still returned.
		Connection c = super.createConnRetry();
		try {
			c.setAutoCommit(false);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.VL62, ex);
		}
		return c;
	}

	/**
	 * returns array of {schema, null, table}
	 * @param tab - table name
	 */
	@Override
	public String[] getColMetaParams(String tab) {
		// Uses the loader's shared connection for the case lookup in catalogTableName.
		return getColMetaParams(tab, sqlConn());
	}
	/**
	 * returns array of {schema, null, table}
	 * @param tab - table name
	 * @param c - connection to use
	 */
	@Override
	public String[] getColMetaParams(String tab, Connection c) {
		// splitDestTable puts the schema at index 1 and the table at index 2. Both are unwrapped,
		// and the table name is then replaced by its stored catalog spelling when the destination
		// ignores case.
		String[] fld = TabUtils.splitDestTable(tab);
		String[] params = new String[3];
		params[0] = unwrap(fld[1]);
		params[1] = null;
		params[2] = catalogTableName(c, params[0], unwrap(fld[2]));
		return params;
	}

	/**
	 * Resolve a destination table name to its stored catalog case via {@code INFORMATION_SCHEMA}
	 * when table names are not case-sensitive. Returns the configured name unchanged when it
	 * cannot be resolved.
	 */
	String catalogTableName(Connection c, String schema, String table) {
		// Without a connection or either name, there is nothing to look up, so the name comes back
		// as given.
		if (c == null || schema == null || table == null) {
			return table;
		}
		try {
			// The lookup runs only when names ignore case. For example, a configured name of
			// Orders with a stored name of orders returns orders. When no row matches, the
			// configured name is kept. When several rows differ only in case, the first row
			// returned wins.
			if (isTableNameCaseSensitive(c)) {
					return table;
			}
			try (PreparedStatement stmt = c.prepareStatement(
						"SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND LOWER(TABLE_NAME) = LOWER(?)")) {
				stmt.setString(1, schema);
				stmt.setString(2, table);
				try (ResultSet rs = stmt.executeQuery()) {
					return rs.next() ? rs.getString(1) : table;
				}
			}
		} catch (SQLException ex) {
			// Any SQL failure, including a failure while reading the case-sensitivity setting,
			// ends in an IngestException whose message names schema.table.
			throw new IngestException("Could not read the stored case of " + schema + "." + table + ": " + ex, ex);
		}
	}

	@Override
	protected boolean isSchemaExists(String[] tabFld, boolean keepCase) throws java.sql.SQLException {
		return isSchemaExists(sqlConn(), tabFld, keepCase);
	}
	@Override
	protected boolean isSchemaExists(Connection checkConn, String[] tabFld, boolean keepCase) throws java.sql.SQLException {
		// SingleStore databases are reported as JDBC catalogs, so the schema is matched against
		// TABLE_CAT. keepCase chooses an exact match or a match that ignores case, and the scan
		// stops at the first hit.
		DatabaseMetaData dmd = checkConn.getMetaData();
		java.sql.ResultSet rs = dmd.getCatalogs();
		boolean schemaExists = false;
		rs.setFetchSize(5000);
		while(rs.next()) {
			String sch = rs.getString("TABLE_CAT");
			if ((keepCase && sch.equals(unwrap(tabFld[1])))
			|| (!keepCase && sch.equalsIgnoreCase(unwrap(tabFld[1])))) {
				schemaExists = true;
				break;
			}
		}
		rs.close();
		return schemaExists;
	}

	@Override
	protected boolean isTableExists(String[] tabFld, boolean keepCase) throws java.sql.SQLException {
		return isTableExists(sqlConn(), tabFld, keepCase);
	}
	@Override
	protected boolean isTableExists(Connection checkConn, String[] tabFld, boolean keepCase) throws java.sql.SQLException {
		boolean tableExists = false;
		String schema = unwrap(tabFld[1]);
		String table = unwrap(tabFld[2]);
		String[] types = {"TABLE"};
		// When keeping case, the table name is matched exactly only on a case-sensitive destination;
		// otherwise it is matched ignoring case.
		boolean matchTableCase = keepCase && isTableNameCaseSensitive(checkConn);
		DatabaseMetaData dmd = checkConn.getMetaData();
		// The schema is passed as the catalog argument, and the schema pattern and table name
		// pattern are null. Every table in that database is therefore listed and then filtered in
		// the loop below.
		java.sql.ResultSet rs = dmd.getTables(schema, null, null, types);
		rs.setFetchSize(5000);
		while(rs.next()) {
			String sc = rs.getString("TABLE_CAT");
			String tb = rs.getString("TABLE_NAME");
			boolean schemaMatches = keepCase ? sc.equals(schema) : sc.equalsIgnoreCase(schema);
			boolean tableMatches = matchTableCase ? tb.equals(table) : tb.equalsIgnoreCase(table);
			if (schemaMatches && tableMatches) {
				tableExists = true;
				break;
			}
		}
		rs.close();
		return tableExists;
	}
	/**
	 * Whether table names are case-sensitive on the destination, read from
	 * {@code @@table_name_case_sensitivity} and cached. Defaults to true when no value is returned.
	 */
	boolean isTableNameCaseSensitive(Connection checkConn) throws java.sql.SQLException {
		// Read once per parameter set. With no row, or a null value, the answer stays true. Only
		// "0", "OFF" or "FALSE" (in any case) make it false; any other value, such as "1", counts
		// as case-sensitive.
		Boolean cached = tableNameCaseSensitive;
		if (cached != null) {
			return cached;
		}
		boolean sensitive = true;
		try (PreparedStatement stmt = checkConn.prepareStatement("SELECT @@table_name_case_sensitivity");
				ResultSet rs = stmt.executeQuery()) {
			if (rs.next()) {
				String v = rs.getString(1);
				sensitive = !("0".equals(v) || "OFF".equalsIgnoreCase(v) || "FALSE".equalsIgnoreCase(v));
			}
		}
		tableNameCaseSensitive = sensitive;
		return sensitive;
	}
	/**
	 * Reset the cached case-sensitivity read when the connection parameters change.
	 */
	@Override
	public void setParams(Map<String, String> map) {
		// The parameters may point at another server, so the cached case setting is dropped and
		// read again when next needed.
		super.setParams(map);
		tableNameCaseSensitive = null;
	}
	static String buildAvroCastSetExpr(String colName, String varName, String colTypeUpper) {
		// SET expression that casts a variable-bound Avro field to the destination column's type:
		// DECIMAL with its precision and scale, UNSIGNED for BIT and unsigned types, SIGNED otherwise.
		if (colTypeUpper != null && (colTypeUpper.startsWith("NUMERIC(") || colTypeUpper.startsWith("DECIMAL("))) {
			// The precision and scale text is copied as written. For example, NUMERIC(10,2) with
			// variable f gives `c` = CAST(@f AS DECIMAL(10,2)). If there is no closing
			// parenthesis, everything from '(' to the end is used.
			int open = colTypeUpper.indexOf('(');
			int close = colTypeUpper.indexOf(')', open);
			String params = (close > open) ? colTypeUpper.substring(open, close + 1) : colTypeUpper.substring(open);
			return "`" + colName + "` = CAST(@" + varName + " AS DECIMAL" + params + ")";
		}
		// BIT is tested before the signed default, so BIT(1) and INT UNSIGNED cast AS UNSIGNED
		// while BIGINT casts AS SIGNED. The caller must pass an upper-cased type, because these
		// prefix tests are case-sensitive.
		if (colTypeUpper != null && (colTypeUpper.startsWith("BIT") || colTypeUpper.contains("UNSIGNED"))) {
			return "`" + colName + "` = CAST(@" + varName + " AS UNSIGNED)";
		}
		return "`" + colName + "` = CAST(@" + varName + " AS SIGNED)";
	}

	@Override
	public void loadStagingData(SIFile f) throws Exception {
		// A file with no loadable spool data is skipped without touching the database. Otherwise
		// the file goes into staging table 0 with appendOnly false, so the op_ and seq_no_
		// bindings are added that the merge SQL later needs.
		SITabFile tf = (SITabFile) f;
		if (!hasLoadableSpoolData(tf)) {
			Central.log(LOG_TYPE.INFO, "Skipping staging load - no spool data in " + tf.getFullFileName());
			return;
		}
		Central.log(LOG_TYPE.INFO, "Loading " + tf.getFullFileName() + " into " + tf.getDestFullTable());
		runCopy(getStagingTableName(tf, 0), tf.getFullFileName(), tf.destTab, false, tf.isLoadXferPkeyHist());
		Central.log(LOG_TYPE.INFO, "Loaded " + tf.getFullFileName());
	}

	/**
	 * The empty string is what buildAvroColumnBindings passes for a null type. It never needs a
	 * cast.
	 */
	private static boolean isIntegerColTypeForAvroCast(String colTypeUpper) {
		if (colTypeUpper.isEmpty()) {
			return false;
		}
		// INT and INTEGER must stand alone or be followed by '(' or a space. For example, INT
		// UNSIGNED and INT(11) match, but INTERVAL YEAR, which also starts with INT, does not.
		return colTypeUpper.startsWith("TINYINT")
			|| colTypeUpper.startsWith("SMALLINT")
			|| colTypeUpper.startsWith("MEDIUMINT")
			|| colTypeUpper.startsWith("BIGINT")
			|| colTypeUpper.equals("INT")
			|| colTypeUpper.startsWith("INT(")
			|| colTypeUpper.startsWith("INT ")
			|| colTypeUpper.equals("INTEGER")
			|| colTypeUpper.startsWith("INTEGER(")
			|| colTypeUpper.startsWith("INTEGER ");
	}

	/**
	 * Build the Avro field to table column binding list for LOAD DATA. BIT, integer and
	 * NUMERIC/DECIMAL columns are bound to a variable and converted by a CAST appended to
	 * {@code setClause}; other columns are bound directly. On a history load the last two
	 * columns are left out.
	 */
	static String buildAvroColumnBindings(MDTable destTab, boolean isHist, StringBuilder setClause) {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		// Binding leaves out the metadata columns that history, append, insert and change tables
		// end with, as the Avro file does; on a history load runCopy adds its own srcDate and
		// seq_no_ bindings. For example, five destination columns ending with src_dt and end_dt
		// give lastCol 3, so only the first three are bound here.
		int lastCol = destTab.colList.size() - SIAvroFile.metaColumnCount(destTab);
		// Avro field names are read by position and run parallel to colList, so the list must have
		// at least as many entries as the columns that get bound.
		java.util.List<String> avroFields = SIAvroFile.avroFieldNames(destTab);
		for (MDColumn mc : destTab.colList) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			String colTypeUpper = mc.colType != null ? mc.colType.toUpperCase(Locale.ROOT) : "";
			boolean isBit = colTypeUpper.startsWith("BIT");
			boolean isInteger = isIntegerColTypeForAvroCast(colTypeUpper);
			boolean isNumeric = colTypeUpper.startsWith("NUMERIC(") || colTypeUpper.startsWith("DECIMAL(");
			boolean needsCast = isBit || isInteger || isNumeric;
			String avroField = avroFields.get(i);
			if (needsCast) {
				// A cast column is first read into a user variable and then assigned in SET. For
				// example, column amt DECIMAL(10,2) read from field amt gives the binding @amt <-
				// %::amt and the SET text `amt` = CAST(@amt AS DECIMAL(10,2)).
				sb.append("@" + avroField + " <- %::" + avroField);
				if (setClause.length() > 0) {
					setClause.append(",");
				}
				setClause.append(buildAvroCastSetExpr(mc.colName, avroField, colTypeUpper));
			} else {
				sb.append("`" + mc.colName + "` <- %::" + avroField);
			}
			i++;
			if (i >= lastCol) {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Builds two binding lists: sb for a relational source and sb2 for a MongoDB source. op_ is
	 * bound first on history and merge loads. An append-only load, which replaceData uses, binds
	 * no op_, because it writes straight into the destination.
	 */
	private void runCopy(String table, String file, MDTable destTab, boolean appendOnly, boolean isHist) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringBuilder sb2 = new StringBuilder(); // bindings for a MongoDB source
		StringBuilder setClause = new StringBuilder();
		if (isHist) {
			sb.append("`op_` <- %::op_");
			sb2.append("`op_` <- %::op_,");
		} else if (!appendOnly) {
			sb.append("`op_` <- %::op_");
			sb2.append("`op_` <- %::op_,");
		}
		// setClause is filled as a side effect of the column bindings and is used only on the
		// non-MongoDB path.
		String colBindings = buildAvroColumnBindings(destTab, isHist, setClause);
		if (sb.length() > 0 && colBindings.length() > 0) {
			sb.append(",");
		}
		sb.append(colBindings);
		sb2.append("`_id` <- %::_id, @V1 <- %::_more");
		if (isHist) {
			// a history load also carries the source date, the Avro file's eff_dt field
			sb.append(",`" + srcDate + "` <- %::eff_dt");
			sb.append(",`seq_no_` <- %::seq_no_");
			sb2.append(",`" + srcDate + "` <- %::eff_dt");
			sb2.append(",`seq_no_` <- %::seq_no_");
		} else if (!appendOnly) {
			// a merge load carries the sequence number
			sb.append(",`seq_no_` <- %::seq_no_");
			sb2.append(",`seq_no_` <- %::seq_no_");
		}
		// For a MongoDB source, _id is bound directly and all remaining fields go into @V1. The
		// SET clause then builds _more from @V1 through BSON_EXCLUDE_MASK with the mask {"_id":1}.
		DbExtractor dbExt = Central.getExtractor();
		boolean isMongoDb = (dbExt instanceof MongodbExtractor);
		// Each load opens its own connection with autocommit off, so the commit after
		// executeUpdate is what ends the load.
		Connection copyConn = createConnRetry();
		// Rejected records are kept under a per-load error handle.
		sql = "LOAD DATA LOCAL INFILE '" + file + "' INTO TABLE " + table + " FORMAT AVRO "
				+ (isMongoDb ? " (" + sb2 + ") SET _more = BSON_EXCLUDE_MASK(@V1, '{\"_id\":1}')" : " (" + sb + ")"
						+ (setClause.length() > 0 ? " SET " + setClause : ""))
				+ " ERRORS HANDLE 'Flow_" + System.currentTimeMillis() + "'";
		// The error handle includes the current time in milliseconds, so loads started in
		// different milliseconds get different handles. A failed load is logged with SSL198 and
		// rethrown to the caller.
		try (PreparedStatement stmt = copyConn.prepareStatement(sql)) {
			stmt.executeUpdate();
			copyConn.commit();
		} catch (Exception e) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SSL198, "Loading data into " + table + " failed: " + e.getMessage());
			throw e;
		} finally {
			copyConn.close();
		}
	}

	@Override
	public void replaceData(SIFile f) throws Exception {
		// A full replace skips staging. The destination is truncated on the main connection and
		// the file is then loaded straight into it with appendOnly true, on the separate
		// connection that runCopy opens.
		try {
			SITabFile tf = (SITabFile) f;
			Central.log(LOG_TYPE.INFO, "Loading " + tf.getFullFileName() + " into " + tf.getDestFullTable());
			String dstTable = wrap(tf.getDestSchema()) + "." + wrap(tf.getDestTable());
			sql = "TRUNCATE TABLE " + dstTable;
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.execute();
			}
			Central.log(LOG_TYPE.INFO, "Truncated table " + dstTable);
			runCopy(dstTable, tf.getFullFileName(), tf.destTab, true, tf.isLoadXferPkeyHist());
			Central.log(LOG_TYPE.INFO, "Loaded " + tf.getFullFileName());
		} catch (Exception ex) {
			throw ex;
		}
	}

	@Override
	public void processStagingTablePkey(SITabFile tf) throws SQLException {
		// A merge into a CDC buffer appends the staging rows to it instead.
		String mergeTarget = resolveMergeTargetFqn(tf);
		String staging0 = resolveStagingTableName(tf, 0);
		// Runs before the CDC-buffer branch, so both the buffer path and the merge path pass
		// through this check on staging table 0.
		rejectZeroAutoIncrementIds(tf, staging0);
		// Cleared first, so the CDC-buffer path records no merged auto-increment id.
		tf.mergedAutoIncrementHigh = null;
		// A CDC-buffer target receives the staging rows as they are and skips the phased merge, so
		// mergedAutoIncrementHigh stays null there.
		if (isMergingIntoCdcBuffer(mergeTarget, tf)) {
			appendStagingToCdcBuffer(tf, mergeTarget, staging0);
			return;
		}
		// Highest staged auto-increment id, used by afterMerge to sync the counter.
		tf.mergedAutoIncrementHigh = highestAutoIncrementId(tf, staging0);
		// With the full-replace option on, the merge is handed to processStagingTablePkeyReplace
		// and none of the phased statements below are prepared.
		boolean fullReplace = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_FULL_REPLACE, false);
		if (fullReplace) {
			processStagingTablePkeyReplace(tf);
			return;
		}
		stage = "8.0p";
		// Returns the number of phases the loop below runs. Rows of staging table 2 carry a
		// seq_no2_ phase number, and every statement below selects one phase by binding it.
		int maxPhase = createKeyStagingTable(tf);
		stage = "8.1p";
		ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_ALLOW_DUP, false);
		stage = "8.2p";
		// Deletes the destination rows whose key appears in staging table 2 for the bound phase.
		// For example, with pkey id the text reads WHERE seq_no2_ = ? AND a.id = b.id.
		String delSql = "DELETE FROM " + mergeTarget + " a\n"
			+ "WHERE EXISTS (\n"
			+ "	SELECT " + tf.pkey + "\n"
			+ "	FROM " + getStagingTableName(tf, 2) + " b\n"
			+ "	WHERE seq_no2_ = ?\n" + TabUtils.generateDbPhrase(tf.pkey, "	AND a.% = b.%", "\n") + ")\n";
		sql = delSql;
		PreparedStatement psDel = sqlConn().prepareStatement(sql);
		stage = "8.3p";
		// Inserts the staging rows whose key and sequence number belong to the bound phase. Only
		// insert-type rows or an upper-case U qualify, because the U test uses the binary utf8_bin
		// collation. Lower-case u rows are turned into i rows by sqlUpd instead.
		String insSql = "INSERT INTO " + mergeTarget + "\n"
		 	+ "SELECT\n\t" + buildPkeyMergeInsertSelectList(tf, mergeTarget, "a") + "\n"
			+ "FROM " + staging0 + " a\n"
			+ "WHERE EXISTS (\n"
			+ "	SELECT " + tf.pkey + ", " + SEQ_NO_COL + "\n"
			+ "	FROM " + getStagingTableName(tf, 2) + " b\n"
			+ "	WHERE b.seq_no2_ = ?\n"
			+ "	AND   a." + SEQ_NO_COL + " = b." + SEQ_NO_COL + "\n"
				+ TabUtils.generateDbPhrase(tf.pkey, "	AND   a.% = b.%", "\n")
			+ ")\n"
			+ "AND  (op_ = 'i' OR op_ = 'I' OR op_ = 'A' OR op_:> text collate utf8_bin = 'U')";
		sql = insSql;
		PreparedStatement psIns = sqlConn().prepareStatement(sql);
		stage = "8.4p";
		// Pairs each lower-case u row with the d row for the same key whose sequence number is one
		// lower, and writes a new i row at the u row's sequence number. A column takes the u value
		// unless both rows hold NULL, in which case the current destination value is kept. For
		// example, d at seq 10 and u at seq 11 for key 5, with c NULL in both, produce an i row at
		// seq 11 with c taken from the destination.
		String sqlUpd = "INSERT INTO " + staging0 + "\n"
			+ "SELECT\n"
			+ "	'i'\n"
			+ ",	" + TabUtils.generateDbPhrase(colList, "	CASE WHEN s1.% IS NULL AND s2.% IS NULL THEN t.% ELSE s1.% END", ",\n") + "\n"
			+ "	,s1." + SEQ_NO_COL + "\n"
			+ "FROM " + staging0 + " s1\n"
			+ "INNER JOIN " + staging0 + " s2\n"
			+ "	ON  s1.op_ = 'u'\n"
			+ "	AND s2.op_:> text collate utf8_bin = 'd'\n"
			+ "   AND s1." + SEQ_NO_COL + " = s2." + SEQ_NO_COL + " + 1\n"
			+ "   AND " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s2.%", "\n	AND ") + "\n"
			+ "INNER JOIN " + mergeTarget + " t\n"
			+ "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = t.%", "\n	AND ") + "\n"
			+ "INNER JOIN " + getStagingTableName(tf, 2) + " s3\n"
			+ "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s3.%", "\n	AND ") + "\n"
			+ "	AND s1." + SEQ_NO_COL + " = s3." + SEQ_NO_COL + "\n"
			+ "WHERE s3.seq_no2_ = ?";
		sql = sqlUpd;
		PreparedStatement psUpd = sqlConn().prepareStatement(sql);
		stage = "8.5p";
		// Odd phases run the u/d pairing against phase i+1 and then delete phase i. Even phases
		// delete and then insert phase i. With maxPhase 4 the order is: 1 = pairing(2) and
		// delete(1), 2 = delete(2) and insert(2), 3 = pairing(4) and delete(3), 4 = delete(4) and
		// insert(4). The i rows made at step 1 therefore share a sequence number with phase 2 and
		// are inserted at step 2.
		try {
		for (int i = 1; i <= maxPhase; ++i) {
			stage = "8.6p:" + i;
			if (i % 2 == 1) {
				// update
				sql = sqlUpd;
				psUpd.setInt(1, i + 1);
				int rows = psUpd.executeUpdate();
				stage = "8.6p:" + i + ":1";
				logDiag("B2" + i, rows);
				// delete
				sql = delSql;
				psDel.setInt(1, i);
				rows = psDel.executeUpdate();
				stage = "8.6p:" + i + ":2";
				// The delete and insert counts build up on tf as long values across every phase.
				tf.tabDstDelCount += (long)rows;
				logDiag("B3" + i, rows);
			} else {
				// delete
				sql = delSql;
				psDel.setInt(1, i);
				int rows = psDel.executeUpdate();
				stage = "8.6p:" + i + ":3";
				tf.tabDstDelCount += (long)rows;
				logDiag("B4" + i, rows);
				// insert
				sql = insSql;
				psIns.setInt(1, i);
				rows = psIns.executeUpdate();
				stage = "8.6p:" + i + ":4";
				tf.tabDstInsCount += (long)rows;
				logDiag("B5" + i, rows);
			}
		}
		} finally {
			// The three statements are closed once the loop ends, whether or not it fails.
			psIns.close();
			psDel.close();
			psUpd.close();
		}
		stage = "8.6p:5";
	}
	@Override
	public void processStagingTablePkeyHist(SITabFile tf) throws SQLException {
		// True version
		boolean trueVersion = Central
			.getConfigManager()
			.getParamDeafult(com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SECTION_MAIN, com.elnenia.flow.ingest.config.ConfigManager.CONFIG_VALUE_NULL, com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_TRUE_VERSION, "n")
			.toLowerCase()
			.equals("y");
		if (trueVersion) {
			// Under true versioning, staging rows that match the current destination version
			// (histEnd = endDate) in every column are removed first, so unchanged rows create no
			// new version. COALESCE with nullValueList makes two NULLs compare as equal.
			sql = "DELETE FROM " + getStagingTableName(tf, 0) + "\n"
				+ "USING " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
				+ "WHERE " + TabUtils.generateDbPhrase(tf.pkey, getStagingTableName(tf, 0) + ".% = " + tf.getDestSchema() + "." + tf.getDestTable() + ".%", "\n	AND ") + "\n"
				+ "AND " + TabUtils.generateDbPhrase(
					colList,
					nullValueList,
					"COALESCE(" + getStagingTableName(tf, 0) + ".%1, %2) = COALESCE(" + tf.getDestSchema() + "." + tf.getDestTable() + ".%1, %2)",
					"\n	AND ") + "\n"
				+ "AND " + tf.getDestSchema() + "." + tf.getDestTable() + "." + histEnd + " = ?";
			int rows;
			try (PreparedStatement stmt = conn.prepareStatement(sql)) {
				stmt.setString(1, endDate);
				rows = stmt.executeUpdate();
			}
			logDiag("C0", rows);
		}
		// Phase numbering works as in processStagingTablePkey; maxPhase bounds the loop below.
		int maxPhase = createKeyStagingTable(tf);
		logDiag("Cp-", maxPhase);
		ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_ALLOW_DUP, false);
		// Ends the current version of the destination rows whose key is in this phase.
		String sqlDel = "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
			+ "INNER JOIN " + getStagingTableName(tf, 2) + " b\n"
			+ "ON " + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n		AND ") + "\n"
			// Only rows of this phase
			+ "AND b.seq_no2_ = ?\n"
			+ "SET " + histEnd + " = " + (srcDate.length() == 0 ? getTimestampArg("?") : "b." + srcDate) + "\n"
				+ (histIdStart.length() == 0 ? "" : ", " + histIdEnd + " = ?\n")
			+ "WHERE a." + histEnd + " = ?";
		sql = sqlDel;
		PreparedStatement psDel = conn.prepareStatement(sql);
		// Counts the open destination rows for the phase, so the closing UPDATE runs only when at
		// least one exists.
		String sqlDelSel = "SELECT COUNT(1)\n"
			+ "FROM " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
			+ "INNER JOIN " + getStagingTableName(tf, 2) + " b\n"
			+ "ON  " + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n		AND ") + "\n"
			// Only rows of this phase
			+ "AND b.seq_no2_ = ?\n"
			// but only use currently valid rows
			+ "AND a." + histEnd + " = ?";
		sql = sqlDelSel;
		PreparedStatement psDelSel = conn.prepareStatement(sql);
		// There is no column list in this INSERT, so the select order must match the destination's
		// column order. That order is the data columns, srcDate, histStart, the histEnd value,
		// histIdStart and histIdEnd, each optional part present only when configured.
		String sqlIns = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
			+ "SELECT\n\t" + TabUtils.generateDbPhrase(colList, "a.%", ",") + (srcDate.length() == 0 ? "" : ",b." + srcDate)
			+ (histStart.length() == 0 ? "" : "," + getTimestampArg("?"))
			+ ",?\n"
			+ (histIdStart.length() == 0 ? "" : ",?") + (histIdEnd.length() == 0 ? "" : ",?")
			+ "FROM " + getStagingTableName(tf, 0) + " a\n"
			+ "INNER JOIN " + getStagingTableName(tf, 2) + " b\n"
			+ "	ON    b.seq_no2_ = ?\n"
			+ "	AND   a." + SEQ_NO_COL + " = b." + SEQ_NO_COL + "\n"
				+ TabUtils.generateDbPhrase(tf.pkey, "	AND   a.% = b.%", "\n")
			+ "\n"
			+ "WHERE (a.op_ = 'i' OR a.op_ = 'I' OR a.op_ = 'A' OR a.op_:> text collate utf8_bin = 'U')";
		sql = sqlIns;
		PreparedStatement psIns = conn.prepareStatement(sql);
		// The same u/d pairing as in the plain merge, but it also carries srcDate. It matches the
		// phase through the d row's sequence number and uses only the open destination version,
		// whose histEnd (and histIdEnd, when configured) equal the bound values.
		String sqlUpd = "INSERT INTO " + getStagingTableName(tf, 0) + "\n"
			+ "SELECT\n"
			+ "	'i'\n"
			+ ",	" + TabUtils.generateDbPhrase(colList, "	CASE WHEN s1.% IS NULL AND s2.% IS NULL THEN t.% ELSE s1.% END", ",\n") + "\n"
			+ (srcDate.length() == 0 ? "" : ",s1." + srcDate)
			+ "	,s1." + SEQ_NO_COL + "\n"
			+ "FROM " + getStagingTableName(tf, 0) + " s1\n"
			+ "INNER JOIN " + getStagingTableName(tf, 0) + " s2\n"
			+ "	ON  s1.op_ = 'u'\n"
			+ "	AND s2.op_:> text collate utf8_bin = 'd'\n"
			+ "   AND s1." + SEQ_NO_COL + " = s2." + SEQ_NO_COL + " + 1\n"
			+ "   AND " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s2.%", "\n	AND ") + "\n"
			+ "INNER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " t\n"
			+ "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = t.%", "\n	AND ") + "\n"
			+ "INNER JOIN " + getStagingTableName(tf, 2) + " s3\n"
			+ "   ON  " + TabUtils.generateDbPhrase(tf.pkey, "s1.% = s3.%", "\n	AND ") + "\n"
			+ "	AND s2." + SEQ_NO_COL + " = s3." + SEQ_NO_COL + "\n"
			+ "	AND t." + histEnd + " = ?\n"
			+ (histIdEnd.length() == 0 ? "" : "	AND t." + histIdEnd + " = ?\n")
			+ "WHERE s3.seq_no2_ = ?";
		sql = sqlUpd;
		PreparedStatement psUpd = conn.prepareStatement(sql);
		try {
		for (int i = 1; i <= maxPhase; ++i) {
			// Each pair of phases gets a time one second later. i = 1 and 2 use runtime, i = 3 and
			// 4 use runtime + 1 s, and i = 5 uses runtime + 2 s. Successive versions of a key
			// therefore get increasing start and end times.
			Timestamp tm = new Timestamp(runtime.getTime() + ((i - 1) / 2) * 1000L);
			if (i % 2 == 1) {
				// merge update rows with their preceding delete into new staging rows
				sql = sqlUpd;
				// Bind order follows the placeholders in sqlUpd: endDate, then endIdLong when
				// histIdEnd is set, then the phase number.
				int updInx = 1;
				psUpd.setString(updInx++, endDate);
					if (histIdEnd.length() > 0) {
						psUpd.setLong(updInx++, endIdLong);
					}
				psUpd.setInt(updInx++, i);
				int rows = psUpd.executeUpdate();
				logDiag("C2" + i, rows);
				// See if any deletes needed
				sql = sqlDelSel;
				psDelSel.setInt(1, i);
				psDelSel.setString(2, endDate);
				int count = 0;
				ResultSet rs = psDelSel.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
				rs.close();
				logDiag("C6" + i, count);
				if (count > 0) {
					// end the current row
					sql = sqlDel;
					// Bind order follows sqlDel: the phase in the join, then the timestamp only when
					// no srcDate column is set, runId when histIdStart is set, and endDate for the
					// open-row test.
					int inx = 1;
					psDel.setInt(inx++, i);
					if (srcDate.length() == 0) {
						psDel.setTimestamp(inx++, tm);
					}
					if (histIdStart.length() > 0) {
						psDel.setLong(inx++, runId);
					}
					psDel.setString(inx++, endDate);
					rows = psDel.executeUpdate();
					tf.tabDstUpdCount += (long)rows;
					logDiag("C3" + i, rows);
				}
			} else {
				// See if any deletes needed
				sql = sqlDelSel;
				psDelSel.setInt(1, i);
				psDelSel.setString(2, endDate);
				int count = 0;
				ResultSet rs = psDelSel.executeQuery();
				if (rs.next()) {
					count = rs.getInt(1);
				}
				rs.close();
				logDiag("C7" + i, count);
				if (count > 0) {
					// end the current row
					sql = sqlDel;
					int inx = 1;
					psDel.setInt(inx++, i);
					if (srcDate.length() == 0) {
						psDel.setTimestamp(inx++, tm);
					}
					if (histIdStart.length() > 0) {
						psDel.setLong(inx++, runId);
					}
					psDel.setString(inx++, endDate);
					int rows = psDel.executeUpdate();
					tf.tabDstUpdCount += (long)rows;
					logDiag("C4" + i, rows);
				}
				// insert
				sql = sqlIns;
				// Bind order follows sqlIns: the start timestamp, endDate as the open end value,
				// runId, endIdLong, and finally the phase number in the join.
				int inx = 1;
				if (histStart.length() > 0) {
					psIns.setTimestamp(inx++, tm);
				}
				psIns.setString(inx++, endDate);
				if (histIdStart.length() > 0) {
					psIns.setLong(inx++, runId);
				}
				if (histIdEnd.length() > 0) {
					psIns.setLong(inx++, endIdLong);
				}
				psIns.setInt(inx++, i);
				int rows = psIns.executeUpdate();
				tf.tabDstInsCount += (long)rows;
				logDiag("C5" + i, rows);
			}
		}
		} finally {
			psIns.close();
			psDel.close();
			psUpd.close();
			psDelSel.close();
		}
	}

	/**
	 * Initial history load: ends the destination rows whose key is missing from, or whose values
	 * differ from, the staging table, then inserts the staging rows that have no current
	 * destination version. Requires a primary key.
	 */
	@Override
	public void processStagingTableInitPkeyHist(SITabFile tf) throws SQLException {
		// Closes the open destination rows whose key is missing from staging table 0. The key
		// conditions are added below, one per key column.
		String selDel = "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
			+ "SET " + histEnd + " = " + getTimestampArg("?") + "\n"
			+ (histIdEnd.length() == 0 ? "" : ", " + histIdEnd + " = ?\n")
			+ "WHERE NOT EXISTS (\n"
			+ "	SELECT 'x'\n"
			+ "	FROM " + getStagingTableName(tf, 0) + " a\n"
			+ "	WHERE 1 = 1\n";
		// Without a primary key, the key-missing test cannot be written, so the load stops with an
		// IngestException.
		if (tf.pkey == null || tf.pkey.length() == 0) {
			throw new IngestException("Primary key for table " + tf.getDestFullTable() + " not defined");
		}
		// Each comma-separated key column becomes a join condition. For example, pkey id,region
		// adds AND a.id = dest.id and AND a.region = dest.region.
		StringTokenizer strtok = new StringTokenizer(tf.pkey, ",");
		while (strtok.hasMoreTokens()) {
			String token = strtok.nextToken();
			selDel += "	AND a." + token + " = " + tf.getDestSchema() + "." + tf.getDestTable() + "." + token + "\n";
		}
		selDel += ")\n"
			+ "AND " + histEnd + " = ?";
		// When an instance id column is configured, only destination rows whose instance id equals
		// the highest one in staging are closed, and rows of other instances stay open.
		String instId = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_INST_ID, "");
		if (instId.length() > 0) {
			selDel += "\nAND " + instId + " = (\n"
				+ "SELECT MAX(" + instId + ")\n"
				+ "FROM " + getStagingTableName(tf, 0) + ")";
		}
		sql = selDel;
		PreparedStatement psDel = conn.prepareStatement(sql);
		// Without a source date, rows with no matching staging row by value are ended at the run time;
		// with one, rows whose values changed are ended at the staging row's source date.
		if (srcDate.length() == 0) {
			sql = "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
				+ "SET " + histEnd + " = " + getTimestampArg("?") + "\n"
				+ (histIdEnd.length() == 0 ? "" : ", " + histIdEnd + " = ?\n")
				+ "WHERE NOT EXISTS (\n"
				+ "	SELECT 'x'\n"
				+ "	FROM " + getStagingTableName(tf, 0) + " a\n"
				+ "	WHERE "
					+ TabUtils.generateDbPhrase(
						colList,
						nullValueList,
						"COALESCE(a.%1, %2) = COALESCE(" + tf.getDestSchema() + "." + tf.getDestTable() + ".%1, %2)",
						"\n	AND ")
				+ ")\n"
				+ "AND " + histEnd + " = ?";
		} else {
			sql = "UPDATE " + tf.getDestSchema() + "." + tf.getDestTable() + " a\n"
				+ "INNER JOIN " + getStagingTableName(tf, 0) + " b\n"
				+ "	ON " + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n	AND ") + "\n"
				+ "	AND (" + TabUtils.generateDbPhrase(colList, nullValueList, "COALESCE(a.%1, %2) != COALESCE(b.%1, %2)", "\n	OR ") + ")\n"
				+ "SET " + histEnd + " = b." + srcDate + "\n"
				+ (histIdEnd.length() == 0 ? "" : ", " + histIdEnd + " = ?\n")
				+ "WHERE " + histEnd + " = ?";
		}
		// Kept separately because sql is reassigned for the insert before this statement is bound.
		String sqlUpd = sql;
		PreparedStatement psUpd = conn.prepareStatement(sql);
		// Inserts the staging rows that have no open destination row equal in every column. The
		// LEFT JOIN leaves the key NULL for them. The final endDate placeholder belongs to the ON
		// clause and comes after the inserted values.
		String selIns = "INSERT INTO " + tf.getDestSchema() + "." + tf.getDestTable() + "\n"
			+ "SELECT\n\t" + TabUtils.generateDbPhrase(colList, "a.%", ",") + (srcDate.length() == 0 ? "" : ",a." + srcDate)
			+ (histStart.length() == 0 ? "" : ",?") + ",?" + (histIdStart.length() == 0 ? "" : ",?") + (histIdEnd.length() == 0 ? "" : ",?")
			+ "\nFROM " + getStagingTableName(tf, 0) + " a\n"
			+ "LEFT OUTER JOIN " + tf.getDestSchema() + "." + tf.getDestTable() + " b\n"
			+ "	ON " + TabUtils.generateDbPhrase(colList, nullValueList, "COALESCE(a.%1, %2) = COALESCE(b.%1, %2)\n", "\n	AND ")
			+ "	AND b." + histEnd + " = ?"
			+ "WHERE " + TabUtils.generateDbPhrase(tf.pkey, "b.% IS NULL", "\n	AND ");
		sql = selIns;
		PreparedStatement psIns = conn.prepareStatement(sql);
		// All three steps share the run time, so versions closed and opened in this load meet at
		// the same instant.
		Timestamp tm = runtime;
		sql = selDel;
		int delInx = 1;
			psDel.setTimestamp(delInx++, tm);
			if (histIdEnd.length() > 0) {
				psDel.setLong(delInx++, runId);
			}
		// The order matters: closing comes first, and the insert runs last. The insert skips only
		// staging rows that still have an identical open version, so rows closed here get a fresh
		// version.
		psDel.setString(delInx++, endDate);
		int rows = psDel.executeUpdate();
		tf.tabDstUpdCount += (long)rows;
		logDiag("E1", rows);
		sql = sqlUpd;
		int inx = 1;
		if (srcDate.length() == 0) {
			psUpd.setTimestamp(inx++, tm);
		}
			if (histIdEnd.length() > 0) {
				psUpd.setLong(inx++, runId);
			}
		psUpd.setString(inx++, endDate);
		rows = psUpd.executeUpdate();
		tf.tabDstUpdCount += (long)rows;
		logDiag("E2", rows);
		sql = selIns;
		inx = 1;
		if (histStart.length() > 0) {
			psIns.setTimestamp(inx++, tm);
		}
		psIns.setString(inx++, endDate);
		if (histIdStart.length() > 0) {
			psIns.setLong(inx++, runId);
		}
		if (histIdEnd.length() > 0) {
			psIns.setLong(inx++, endIdLong);
		}
		// This second endDate fills the b.histEnd test in the LEFT JOIN, after the values bound
		// for the inserted columns.
		psIns.setString(inx++, endDate);
		rows = psIns.executeUpdate();
		tf.tabDstInsCount += (long)rows;
		logDiag("E3", rows);
		psIns.close();
		psUpd.close();
		psDel.close();
	}

	@Override
	public String getType(String type) {
		// The ucode_factor and vchar_factor options scale NCHAR/NVARCHAR and VARCHAR sizes and
		// default to 1.0. A value that is not a number makes Double.parseDouble throw.
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "ucode_factor", "1.0");
		double ucodeFactor = Double.parseDouble(s);
		s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "vchar_factor", "1.0");
		double vcharFactor = Double.parseDouble(s);
		String enumValues = null;
		String typeUpper = type.toUpperCase();
		// Only the type name is upper-cased; ENUM and SET value lists keep their case. For
		// example, enum('a','B') becomes ENUM('a','B').
		if (typeUpper.startsWith("ENUM(") || typeUpper.startsWith("SET(")) {
			int openParen = type.indexOf("(");
			enumValues = type.substring(openParen);
			type = type.substring(0, openParen).toUpperCase();
		} else { 
			type = type.toUpperCase();
		}
		// Integer-valued NUMBER types map by precision. 10 to 18 digits give BIGINT, 5 to 9 give
		// INT and 1 to 4 give SMALLINT, so NUMBER(12,0) becomes BIGINT.
		if (type.startsWith("NUMBER")) {
			if (type.equals("NUMBER(18,0)")
					|| type.equals("NUMBER(17,0)")
					|| type.equals("NUMBER(16,0)")
					|| type.equals("NUMBER(15,0)")
					|| type.equals("NUMBER(14,0)")
					|| type.equals("NUMBER(13,0)")
					|| type.equals("NUMBER(12,0)")
					|| type.equals("NUMBER(11,0)")
					|| type.equals("NUMBER(10,0)")
			) {
				return "BIGINT";
			} else if (type.equals("NUMBER(9,0)")
					|| type.equals("NUMBER(8,0)")
					|| type.equals("NUMBER(7,0)")
					|| type.equals("NUMBER(6,0)")
					|| type.equals("NUMBER(5,0)")) {
				return "INT";
			} else if (type.equals("NUMBER(4,0)")
					|| type.equals("NUMBER(3,0)")
					|| type.equals("NUMBER(2,0)")
					|| type.equals("NUMBER(1,0)")) {
				return "SMALLINT";
			} else {
			// other NUMBER(p,s): NUMERIC, widened when the scale exceeds the precision
			// or shifted when the scale is negative
				int[] vals = getTypeParams(type);
				if (vals[0] >= vals[1] && vals[1] >= 0) {
					return "NUMERIC(" + vals[0] + "," + vals[1] + ")";
				} else if (vals[0] < vals[1] && vals[1] >= 0) {
					return "NUMERIC(" + vals[1] + "," + vals[1] + ")";
				} else if (vals[1] < 0) {
					return "NUMERIC(" + (vals[0] - vals[1]) + ",0)";
				}
				return "NUMERIC" + type.substring(6);
			}
		} else if (type.equals("INTBYTE(8)")) {
			return "BIGINT";
		} else if (type.equals("INTBYTE(4)")) {
			return "INT";
		} else if (type.equals("INTBYTE(2)")) {
			return "SMALLINT"; 
		} else if (type.equals("INTBYTE(1)")) {
			return "SMALLINT";
		} else if (type.equals("BOOL") || type.equals("BOOLEAN")) {
			return "TINYINT(1)";
		} else if (type.startsWith("DOUBLE")) {
			// Sized DOUBLE(x,y) and unsigned doubles pass through unchanged. A bare DOUBLE or
			// DOUBLE PRECISION becomes FLOAT8.
			if (type.startsWith("DOUBLE(")
					|| isUnsignedDouble(type)) {
				// DOUBLE(x,y) and DOUBLE UNSIGNED are passed through unchanged
				return type;
			} else {
				return "FLOAT8";
			}
		} else if (type.startsWith("INTERVAL YEAR") &&
				(type.indexOf(" TO MONTH") != -1)) {
			return "INTERVAL YEAR TO MONTH";
		} else if (type.startsWith("CHAR(")) {
			if (type.endsWith("(*)")) {
				return "CHAR(" + MAX_CHAR_ALLOWED + ")";
			}
			try {
				// The size is the text between "CHAR(" and the last character. CHAR(30) stays
				// CHAR(30), and CHAR(30000) is capped at MAX_CHAR_ALLOWED. Text that is not a
				// number, such as CHAR(10 BYTE), fails to parse, and the type is returned
				// unchanged.
				int size = Integer.parseInt(type.substring(5, type.length() - 1));
				if (size > MAX_CHAR_ALLOWED) {
					return "CHAR(" + MAX_CHAR_ALLOWED + ")";
				} else {
					return "CHAR(" + size + ")";
				}
			} catch (Exception ex) {
				return type;
			}
		} else if (type.startsWith("NCHAR(")) {
			if (type.endsWith("(*)")) {
				return "CHAR(" + MAX_CHAR_ALLOWED + ")";
			}
			try {
				int size = Integer.parseInt(type.substring(6, type.length() - 1));
				// The size is scaled and rounded half up. For example, NCHAR(10) with a factor of
				// 1.5 gives CHAR(15), and the result is still capped.
				size = (int) (size * ucodeFactor + 0.50);
				if (size > MAX_CHAR_ALLOWED) {
					return "CHAR(" + MAX_CHAR_ALLOWED + ")";
				} else {
					return "CHAR(" + size + ")";
				}
			} catch (Exception ex) {
				return type;
			}
		} else if (type.startsWith("VARCHAR(")) {
			if (type.endsWith("(*)")) {
				return "LONGTEXT";
			}
			try {
				// A scaled size above the cap becomes TEXT instead of being cut. For example,
				// VARCHAR(30000) gives TEXT, and VARCHAR(*) gives LONGTEXT.
				int size = Integer.parseInt(type.substring(8, type.length() - 1));
				size = (int) (size * vcharFactor + 0.50);
				if (size > MAX_CHAR_ALLOWED) {
					return "TEXT";
				} else {
					return "VARCHAR(" + size + ")";
				}
			} catch (Exception ex) {
				return type;
			}
		} else if (type.startsWith("NVARCHAR(")) {
			if (type.endsWith("(*)")) {
				return "LONGTEXT";
			}
			try {
				// NVARCHAR is scaled by ucodeFactor and kept as VARCHAR, with no cap applied.
				int size = Integer.parseInt(type.substring(9, type.length() - 1));
				return "VARCHAR(" + (int) (size * ucodeFactor + 0.50) + ")";
			} catch (Exception ex) {
				return type;
			}
		} else if (enumValues != null) {
			return type + enumValues;
		} else {
			return type;
		}
	}

	/**
	 * History and metadata timestamps use DATETIME with microsecond precision.
	 */
	@Override
	protected String getMetadataTimestampType() { return "DATETIME(6)"; }

	/** Shifts a timestamp expression by the given number of seconds. */
	@Override
	protected String histShiftSecondsExpr(String tsExpr, String unitsExpr) {
		// For example, tsExpr t with unitsExpr 2 gives DATE_ADD(t, INTERVAL (2) SECOND); the
		// parentheses let unitsExpr be any expression.
		return "DATE_ADD(" + tsExpr + ", INTERVAL (" + unitsExpr + ") SECOND)";
	}

	/**
	 * Copies the effective date from staging table 4 into staging table 2, matched by key and
	 * history version.
	 */
	@Override
	protected String getHistEffDateSyncSql(SITabFile tf) {
		// Rows of staging table 2 whose srcDate is NULL keep NULL, and only rows that already have
		// a date take b._hist_eff.
		String stg4 = getStagingTableName(tf, 4);
		return 
			"UPDATE " + getStagingTableName(tf, 2) + " a\n"
			+ "INNER JOIN " + stg4 + " b\n"
			+ "ON " + TabUtils.generateDbPhrase(tf.pkey, "a.% = b.%", "\n		AND ") + "\n"
			+ "	AND " + histVersionExpr("a.") + " = b._hist_ver\n"
			+ "SET a." + srcDate + " = b._hist_eff\n"
			+ "WHERE a." + srcDate + " IS NOT NULL";
	}

	/**
	 * Total leaf CPUs divided by 8, or 9999 when it cannot be read.
	 */
	@Override
	public int getVolumeUnits() {
		// Integer division by 8. For example, 64 leaf CPUs give 8 and 7 CPUs give 0. A NULL sum
		// reads as 0. Any failure, including failing to connect, returns 9999. The query runs on a
		// connection of its own.
		int units = 9999;
		try {
			Connection c = createConn();
			sql = "SELECT SUM(num_cpus)\n"
					+ "FROM information_schema.mv_nodes\n"
					+ "WHERE type = 'LEAF'";
			try (c; PreparedStatement stmt = c.prepareStatement(sql);
					ResultSet rs = stmt.executeQuery()) {
				if(rs.next()) {
					units = rs.getInt(1) / 8;
				}
			}
		} catch (Exception ex) {
			return 9999;
		}
		return units;
	}

	@Override
	protected String getCreateTableSql(final String tab, final String cols, final String pkey, final boolean isHist,
			final DestinationKeySpec keySpec, final AttributeDdl attrDdl) {
		// A MongoDB source always gets a fixed layout and ignores cols and most of keySpec. _id
		// and _more are stored as bson, with a persisted normalized $_id that the shard key
		// (unless the table is a reference table) and the unique hash key are built on. History
		// tables add srcDate to that unique key.
		DbExtractor dbExt = Central.getExtractor();
		if (dbExt instanceof MongodbExtractor) {
			final boolean mongoReference = keySpec != null && keySpec.isReference();
			final String sql = "CREATE " + (mongoReference ? "REFERENCE " : "") + "TABLE " + tab + " (\r\n"
				+ " `_id` bson NOT NULL,\r\n"
				+ " `_more` bson NOT NULL COMMENT 'KAI_MORE' ,\r\n"
				+ (isHist ? " " + srcDate + " TIMESTAMP,\r\n " + histEnd + " TIMESTAMP,\r\n" : "")
				+ " `$_id` as BSON_NORMALIZE_NO_ARRAY(`_id`) PERSISTED longblob COMMENT 'KAI_AUTO',\r\n"
				+ (mongoReference ? "" : " SHARD KEY `__SHARDKEY` (`$_id`),\r\n")
				+ " UNIQUE KEY `__PRIMARY` (`$_id` " + (isHist ? ("," + srcDate) : "")  + ") USING HASH,\r\n"
				+ " SORT KEY `__UNORDERED` ())\r\n";
			return sql;
		}
		// A null key spec is treated as empty, so only the primary key shapes the table.
		final DestinationKeySpec keys = keySpec == null ? DestinationKeySpec.empty() : keySpec;
			// A reference table has no shard key
		final boolean reference = keys.isReference();
		// The destination shard key is re-applied only where it is contained in the primary key
		// (a history load also adds the source date column); otherwise the primary key shards the table.
		final java.util.Set<String> pkCols = pkeyColumns(pkey);
		if (isHist && srcDate != null && !srcDate.trim().isEmpty()) {
			pkCols.add(unwrap(srcDate.trim()));
		}
		final DestinationKeySpec applied = keys.retainingShardKeyWithin(pkCols);
		if (keys.hasShardKeyClause() && !applied.hasShardKeyClause()) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.VL63, "destination "
					+ (keys.hasKeylessShardKey() ? "keyless shard key (random distribution)"
							: "shard key " + keys.shardKeyColumns() + " is not contained in the primary key")
					+ " cannot coexist with the primary key (" + pkey + ") of " + tab
					+ " and cannot be re-applied - the primary key will shard the table");
		}
		final List<String> tail = new ArrayList<>();
		if (pkey != null && !pkey.trim().isEmpty()) {
			// A history table may hold several versions per key, so srcDate is appended to the
			// primary key.
			tail.add(isHist ? "PRIMARY KEY (" + pkey + "," + srcDate + ")" : "PRIMARY KEY (" + pkey + ")");
		}
			// An AUTO_INCREMENT column outside the primary key gets a plain KEY of its own.
		final AttributeDdl attrs = attrDdl == null ? AttributeDdl.NONE : attrDdl;
		final String autoIncCol = attrs.autoIncrementColumn();
		// The auto-increment column is compared with the key columns ignoring case. A column
		// outside the key gets its own KEY so the auto-increment column is indexed.
		if (autoIncCol != null && pkCols.stream().noneMatch(autoIncCol::equalsIgnoreCase)) {
			tail.add("KEY (" + wrap(autoIncCol) + ")");
		}
			// A shard key list, the empty form (keyless random distribution), or nothing;
			// a reference table takes none of them.
		if (!reference) {
			if (applied.hasShardKey()) {
				tail.add("SHARD KEY (" + joinWrapped(applied.shardKeyColumns()) + ")");
			} else if (applied.hasKeylessShardKey()) {
				tail.add("SHARD KEY ()");
			}
		}
		if (applied.hasSortKey()) {
			tail.add("SORT KEY (" + joinWrapped(applied.sortKeyColumns()) + ")");
		}

		final StringBuilder sb = new StringBuilder();
		// For example, a non-reference columnstore table with key id gives CREATE TABLE t(\n
		// cols,\nPRIMARY KEY (id),\nSHARD KEY (`id`)\n), followed by any table options.
		sb.append("CREATE ").append(applied.isRowstore() ? "ROWSTORE " : "")
			.append(reference ? "REFERENCE " : "").append("TABLE ").append(tab).append("(\n")
			.append(cols);
		if (!tail.isEmpty()) {
			sb.append(",\n").append(String.join(",\n", tail)).append("\n");
		} else {
			sb.append("\n");
		}
		sb.append(")").append(attrs.tableOptions()).append("\n");
		return sb.toString();
	}

	/**
	 * The SingleStore attribute DDL rules for the destination, or null when the extractor's
	 * columns do not carry over to the destination.
	 */
	@Override
	protected SingleStoreAttributeDdl getAttributeRules() {
		if (!destinationFollowsColumns()) {
			return null;
		}
		// Read the capabilities once and reuse them.
		if (capabilities == null) {
			capabilities = DestinationCapabilities.read(sqlConn());
		}
		return new SingleStoreAttributeDdl(capabilities == null ? DestinationCapabilities.BASELINE : capabilities);
	}

	@Override
	protected DestinationAttributes readDestinationAttributes(String dstTable)
			throws java.sql.SQLException {
		// Nothing to compare when the extractor's columns do not carry over to the destination.
		if (!destinationFollowsColumns()) {
			return DestinationAttributes.NONE;
		}
		// info[0] is the schema and info[1] the table name. Column attributes are keyed by the
		// column name as the catalog returns it, and a later duplicate name would replace an
		// earlier one.
		String[] info = getInfoSchemaParams(dstTable);
		java.util.Map<String, ColumnAttrs> columns = new java.util.HashMap<>();
		for (com.elnenia.flow.ingest.driver.extractor.MDColumn mc : SingleStoreColumnMetadata
				.fetchColumns(sqlConn(), info[0], info[1],
						SingleStoreColumnMetadata.ColumnTypeMode.CONFIG_TAB_LIST,
						SingleStoreColumnMetadata.CharLengthOverflowMode.CAP_TO_INT_MAX)) {
			columns.put(mc.colName, mc.attrs);
		}
		String collation = null;
		try (PreparedStatement stmt = sqlConn().prepareStatement(
				"SELECT TABLE_COLLATION FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			stmt.setString(1, info[0]);
			stmt.setString(2, info[1]);
			try (java.sql.ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					collation = rs.getString(1);
				}
			}
		}
		// A blank or missing table collation leaves the table attributes null, so no table-level
		// collation is compared.
		return new DestinationAttributes(columns,
				collation == null || collation.trim().isEmpty() ? null : new TableAttrs(collation.trim(), null));
	}

	/**
	 * With no extractor, columns are assumed to carry over.
	 */
	private static boolean destinationFollowsColumns() {
		DbExtractor ext = Central.getExtractor();
		return ext == null || ext.destinationFollowsColumns();
	}

	@Override
	protected String buildStagingColumnDef(com.elnenia.flow.ingest.driver.extractor.MDColumn col) {
		// Only when columns carry over is the attribute clause added, worked out from the
		// destination type and not the source type.
		String def = super.buildStagingColumnDef(col);
		if (!destinationFollowsColumns()) {
			return def;
		}
		// The staging column copies the column's attribute clause for its destination type.
		return def + SingleStoreAttributeDdl.stagingClause(
				col.attrs, getDestColType(col));
	}

	@Override
	public void afterInitialLoad(SITabFile tf, Connection c) {
		// Returns at once when there is nothing to sync: a missing file, table or connection, or
		// no auto-increment column.
		if (tf == null || tf.destTab == null || c == null) {
			return;
		}
		boolean hasAutoInc = false;
		for (com.elnenia.flow.ingest.driver.extractor.MDColumn mc : tf.destTab.colList) {
			hasAutoInc |= mc.isAutoIncrement();
		}
		if (!hasAutoInc) {
			return;
		}
		String target = getDestTableFqn(tf);
		// The table was just loaded - forget any remembered sync so the counter is synced again.
		SYNCED_PAST.remove(target);
		// Unlike afterMerge, this path records no synced id, so the next merge compares against an
		// empty memo for this table.
		syncAutoIncrement(target, c);
	}

	/** A reset table's remembered sync is stale. */
	@Override
	protected void afterTableReset(String dstTable) {
		// The memo key is built by syncKey from the table name passed in.
		SYNCED_PAST.remove(syncKey(dstTable));
	}

	/**
	 * Schema-qualified key for the per-table sync memo.
	 */
	static String syncKey(String dstTable) {
		// Uses the split fields as they are, quoting included, so the key matches only names
		// spelled the same way.
		String[] fld = TabUtils.splitDestTable(dstTable);
		return fld[1] + "." + fld[2];
	}

	/**
	 * Per-process record of the highest merged auto-increment id each destination table's
	 * counter has been synced past.
	 */
	private static final Map<String, BigInteger> SYNCED_PAST = new ConcurrentHashMap<>();

	/**
	 * Clears the memo for every table and every loader instance in the process.
	 */
	static void forgetMergeSyncs() {
		SYNCED_PAST.clear();
	}

	/**
	 * After a merge, sync the table's AUTO_INCREMENT counter unless an earlier sync already
	 * covered the highest merged id. The sync is best-effort.
	 */
	@Override
	public void afterMerge(SITabFile tf, Connection c) {
		BigInteger high = tf == null ? null : tf.mergedAutoIncrementHigh;
		if (high == null || c == null) {
			return;
		}
		String target = getDestTableFqn(tf);
		BigInteger synced = SYNCED_PAST.get(target);
		// Example: a memo of 600 with a merged high of 500 skips the sync. A high of 700 syncs and
		// raises the memo to 700. Merging with max keeps the larger value when two merges record
		// at once.
		if (synced != null && high.compareTo(synced) <= 0) {
			return;
		}
		if (syncAutoIncrement(target, c)) {
			// The memo is updated only after a successful sync, so a failed sync is tried again
			// after the next merge.
			SYNCED_PAST.merge(target, high, BigInteger::max);
		}
	}

	/**
	 * Records the highest staged auto-increment id for {@link #afterMerge} before appending.
	 */
	@Override
	public void processStagingTableAppend(SITabFile tf) throws SQLException {
		// The high value is taken from staging before the append, so afterMerge can sync the
		// counter past the appended ids.
		tf.mergedAutoIncrementHigh = highestAutoIncrementId(tf, resolveStagingTableName(tf, 0));
		super.processStagingTableAppend(tf);
	}

	/**
	 * The highest value of the destination's first AUTO_INCREMENT column in the staging table,
	 * or null when there is no such column or no value.
	 */
	BigInteger highestAutoIncrementId(SITabFile tf, String staging0) throws SQLException {
		// Only the first auto-increment column is checked. The method returns after querying it,
		// even when the maximum is NULL because staging is empty.
		if (tf.destTab == null) {
			return null;
		}
		for (com.elnenia.flow.ingest.driver.extractor.MDColumn mc : tf.destTab.colList) {
			if (!mc.isAutoIncrement()) {
				continue;
			}
			stage = "8.0aih";
			sql = "SELECT MAX(" + wrap(mc.colName) + ") FROM " + staging0;
			try (PreparedStatement stmt = sqlConn().prepareStatement(sql);
					ResultSet rs = stmt.executeQuery()) {
				if (rs.next()) {
					// The value is read as a BigDecimal, so values beyond the long range, such as
					// large unsigned BIGINT values, survive. toBigInteger drops any fraction.
					java.math.BigDecimal high = rs.getBigDecimal(1);
					return high == null ? null : high.toBigInteger();
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * After a rebuild, sync the AUTO_INCREMENT counter past the restored rows when the table has
	 * an auto-increment column. Best-effort.
	 */
	@Override
	protected void afterRebuild(String dstTable) {
		// The memo is cleared first, so a rebuilt table is synced again even when no
		// auto-increment column is found.
		SYNCED_PAST.remove(syncKey(dstTable));
		try {
			String[] info = getInfoSchemaParams(dstTable);
			try (PreparedStatement stmt = sqlConn().prepareStatement(
					"SELECT 1 FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?"
					+ " AND EXTRA LIKE '%auto_increment%' LIMIT 1")) {
				stmt.setString(1, info[0]);
				stmt.setString(2, info[1]);
				try (ResultSet rs = stmt.executeQuery()) {
					// No auto-increment column means there is no counter to sync. A catalog error
					// is logged as a SAT004 warning, and the sync is skipped.
					if (!rs.next()) {
						return;
					}
				}
			}
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.SAT004, dstTable + " - " + ex);
			return;
		}
		syncAutoIncrement(dstTable, sqlConn());
	}

	/**
	 * Syncs the table's AUTO_INCREMENT counter through the aggregator. True when the sync ran.
	 */
	private static boolean syncAutoIncrement(String target, Connection c) {
		// Returns false, after a SAT004 warning, instead of throwing, so callers treat the sync as
		// best-effort.
		String syncSql = "AGGREGATOR SYNC AUTO_INCREMENT ON " + target + " ALL";
		try (PreparedStatement stmt = c.prepareStatement(syncSql)) {
			stmt.execute();
			Central.log(LOG_TYPE.INFO, "Info(SAT012): synced the AUTO_INCREMENT counter of " + target);
			return true;
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.SAT004, target + " - " + ex);
			return false;
		}
	}

	/** The unwrapped, non-empty column names of a primary key list, in order. */
	private Set<String> pkeyColumns(String pkey) {
		// Insertion order is kept and duplicates are dropped. For example, `a`,`b,c`, d gives a,
		// then b,c as one name, then d.
		Set<String> cols = new LinkedHashSet<>();
		for (String c : splitTopLevelCommas(pkey)) {
			String col = unwrap(c.trim());
			if (!col.isEmpty()) {
				cols.add(col);
			}
		}
		return cols;
	}

	/** Splits a column list on commas outside backtick-quoted names. */
	private static List<String> splitTopLevelCommas(String list) {
		List<String> parts = new ArrayList<>();
		if (list == null) {
			return parts;
		}
		// A comma inside a backtick-quoted name does not split. For example, `a``b`,c gives `a``b`
		// and c. Null gives an empty list, while the empty string gives a single empty part.
		StringBuilder cur = new StringBuilder();
		boolean inQuote = false;
		for (int i = 0; i < list.length(); i++) {
			char ch = list.charAt(i);
			if (ch == '`') {
				// a doubled backtick inside a quoted name is an escaped backtick
				if (inQuote && i + 1 < list.length() && list.charAt(i + 1) == '`') {
					cur.append('`').append('`');
					i++;
				} else {
					inQuote = !inQuote;
					cur.append(ch);
				}
			} else if (ch == ',' && !inQuote) {
				parts.add(cur.toString());
				cur.setLength(0);
			} else {
				cur.append(ch);
			}
		}
		parts.add(cur.toString());
		return parts;
	}

	/**
	 * Each column is quoted with wrap and joined with commas without spaces, for SHARD KEY and
	 * SORT KEY clauses.
	 */
	private String joinWrapped(List<String> columns) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.size(); i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(wrap(columns.get(i)));
		}
		return sb.toString();
	}

	@Override
	protected String getDropTableSql(String table) {
		// IF EXISTS makes dropping a missing table a no-op instead of an error.
		return "DROP TABLE IF EXISTS " + table;
	}

	/**
	 * Reads a SingleStore destination table's key structure.
	 */
	@Override
	protected DestinationKeySpec readDestinationKeySpec(Connection conn, String schema, String table)
			throws SQLException {
		// Delegates to SingleStoreKeyMetadata on the connection passed in, not on the loader's own
		// connection.
		return SingleStoreKeyMetadata.read(conn, schema, table);
	}

	/**
	 * Shard key clause for a staging table, e.g. {@code "SHARD KEY (col)"}, or empty when there
	 * is no key or the source is MongoDB.
	 */
	@Override
	protected String getStagingTableKey(String pkey) {
		if (pkey == null || pkey.trim().isEmpty()) {
			return "";
		}
		DbExtractor dbExt = Central.getExtractor();
		if (dbExt instanceof MongodbExtractor) {
			return "";
		}
		StringBuilder cols = new StringBuilder();
		// This splits on every comma, without the backtick handling of splitTopLevelCommas, and
		// drops empty parts. For example, id, region gives SHARD KEY (`id`, `region`).
		for (String part : pkey.split(",")) {
			String col = part.trim();
			if (!col.isEmpty()) {
				if (cols.length() > 0) {
					cols.append(", ");
				}
				cols.append(wrap(col));
			}
		}
		if (cols.length() == 0) {
			return "";
		}
		return "SHARD KEY (" + cols + ")";
	}
	/**
	 * Staging shard columns for {@code tf}: the destination's shard key columns when they all lie
	 * within the primary key, otherwise the primary key. Falls back to the primary key when the
	 * destination key cannot be read. The result is cached on {@code tf}.
	 */
	@Override
	protected String getStagingShardColumns(SITabFile tf) {
		String pkey = tf.pkey;
		if (pkey == null || pkey.trim().isEmpty() || sqlConn() == null) {
			return pkey;
		}
		// Only a resolved value is cached on tf. A failed catalog read returns the primary key
		// without caching, so the next call reads again.
		String cached = tf.getStagingShardColumns();
		if (cached != null) {
			return cached;
		}
		DestinationKeySpec spec;
		try {
			String[] info = getInfoSchemaParams(getDestTableFqn(tf));
			spec = readDestinationKeySpec(sqlConn(), info[0], info[1]);
		} catch (SQLException | RuntimeException ex) {
			// Cannot read the destination shard key - keep the primary key.
			return pkey;
		}
		String resolved = shardColumnsWithinPkey(spec, pkey);
		tf.setStagingShardColumns(resolved);
		return resolved;
	}

	/**
	 * The destination shard key columns, spelled as in the primary key list and matched ignoring
	 * case, joined by commas; {@code pkey} unchanged when there is no shard key or any shard key
	 * column is not in the primary key.
	 */
	private String shardColumnsWithinPkey(DestinationKeySpec spec, String pkey) {
		if (!spec.hasShardKey()) {
			return pkey;
		}
		java.util.List<String> pkeyCols = new java.util.ArrayList<>();
		// Primary key entries keep their original spelling, and shard columns are matched against
		// their unwrapped form ignoring case. For example, pkey `Id`,`Region` with shard key
		// [region] gives `Region`, while shard key [tenant] gives the full pkey back.
		for (String col : pkey.split(",")) {
			if (!col.trim().isEmpty()) {
				pkeyCols.add(col.trim());
			}
		}
		java.util.List<String> shardCols = new java.util.ArrayList<>();
		for (String shardCol : spec.shardKeyColumns()) {
			String match = null;
			for (String pkeyCol : pkeyCols) {
				if (shardCol.equalsIgnoreCase(unwrap(pkeyCol))) {
					match = pkeyCol;
					break;
				}
			}
			if (match == null) {
				// A shard column outside the primary key - fall back to the primary key.
				return pkey;
			}
			shardCols.add(match);
		}
		return String.join(",", shardCols);
	}

	/**
	 * Staging tables of a confirmed reference destination are built as reference tables;
	 * anything else stays distributed.
	 */
	@Override
	protected RdbmsLoader.StagingDistribution getStagingDistribution(SITabFile tf) {
		// Only a confirmed reference read builds reference staging tables. A null or indeterminate
		// read falls to DISTRIBUTED.
		return isReferenceDestination(tf) ? RdbmsLoader.StagingDistribution.REFERENCE
				: RdbmsLoader.StagingDistribution.DISTRIBUTED;
	}

	protected boolean isReferenceDestination(SITabFile tf) {
		// An indeterminate read counts as not-reference.
		Boolean reference = destinationReferenceTriState(tf);
		return reference != null && reference;
	}

	/**
	 * Whether the destination is a reference table: TRUE or FALSE for a confirmed read, null when
	 * indeterminate. Only a confirmed read is cached on {@code tf}.
	 */
	private Boolean destinationReferenceTriState(SITabFile tf) {
		// With no file there is nothing to read, so the answer is FALSE.
		if (tf == null) {
			return Boolean.FALSE;
		}
		Boolean resolved = tf.getDestReferenceTable();
		if (resolved != null) {
			return resolved;
		}
		String dstTable = getDestTableFqn(tf);
		Boolean read = readIsReferenceTable(dstTable);
		if (read == null) {
			return null; // indeterminate - not cached, so it is read again next time
		}
		boolean reference = read;
		// The confirmed answer is cached on tf, so later calls skip the catalog read.
		tf.setDestReferenceTable(reference);
		if (reference && REFERENCE_DEST_LOGGED.add(dstTable)) {
			Central.log(LOG_TYPE.INFO, ErrorCode.SSL202.format("destination " + dstTable
				+ " is a reference table - its staging tables are built as reference tables too, so staging writes replicate to"
				+ " every node instead of staying colocated"));
		}
		return reference;
	}

	/**
	 * Reads whether a table is a reference table: TRUE or FALSE on a confirmed read (FALSE also
	 * without a connection), null when the distribution is unknown or cannot be read.
	 */
	private Boolean readIsReferenceTable(String tableFqn) {
		// With no connection the answer is a confirmed FALSE and is cached by the caller. An
		// unknown distribution or a SQL failure gives null, which the caller does not cache.
		if (sqlConn() == null) {
			return Boolean.FALSE;
		}
		try {
			String[] info = getInfoSchemaParams(tableFqn);
			DestinationKeySpec.Distribution distribution = SingleStoreKeyMetadata.readDistribution(sqlConn(),
					info[0], info[1]);
			switch (distribution) {
				case REFERENCE:
					return Boolean.TRUE;
				case SHARDED:
					return Boolean.FALSE;
				default:
					return null;
			}
		} catch (java.sql.SQLException ex) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.SSL201.format(
				"could not tell whether " + tableFqn
					+ " is a reference table - this staging table will be sharded, and a merge into a reference table"
					+ " will fail as unsupported. The next one re-reads the catalog rather than reusing this answer: "
					+ ex));
			return null;
		}
	}

	/**
	 * A leftover CDC buffer is reusable only if its distribution (reference or sharded) matches
	 * the destination's. An unknown or indeterminate read on either side keeps the buffer.
	 */
	@Override
	protected boolean cdcBufferMatchesDistribution(SITabFile tf, String bufferFqn)
			throws java.sql.SQLException {
		if (sqlConn() == null) {
			return true; // nothing to compare against - leave the buffer alone
		}
		String[] info = getInfoSchemaParams(bufferFqn);
		DestinationKeySpec.Distribution actual = SingleStoreKeyMetadata.readDistribution(sqlConn(),
				info[0], info[1]);
		// The buffer is rejected only when both sides are known and differ. For example, a
		// REFERENCE buffer for a SHARDED destination returns false, while an UNKNOWN buffer or an
		// indeterminate destination returns true.
		if (actual == DestinationKeySpec.Distribution.UNKNOWN) {
			return true;
		}
		Boolean destReference = destinationReferenceTriState(tf);
		if (destReference == null) {
			return true;
		}
		boolean bufferIsReference = (actual == DestinationKeySpec.Distribution.REFERENCE);
		return bufferIsReference == destReference;
	}

	/**
	 * A leftover CDC buffer is reusable only if every column that carries an attribute clause
	 * still has the wanted collation; columns without a known collation on either side are not
	 * compared.
	 */
	@Override
	protected boolean cdcBufferMatchesCollations(SITabFile tf, String bufferFqn) throws SQLException {
		if (sqlConn() == null || tf == null || tf.destTab == null || !destinationFollowsColumns()) {
			return true;
		}
		// Only columns whose staging definition carries an attribute clause are compared. Names
		// are lower-cased with Locale.ROOT so that the match does not depend on the default
		// locale.
		Map<String, String> wanted = new HashMap<>();
		for (MDColumn mc : tf.destTab.colList) {
			if (!SingleStoreAttributeDdl.stagingClause(mc.attrs, getDestColType(mc)).isEmpty()) {
				wanted.put(mc.colName.toLowerCase(Locale.ROOT), mc.collation().trim());
			}
		}
		if (wanted.isEmpty()) {
			return true;
		}
		String[] info = getInfoSchemaParams(bufferFqn);
		try (PreparedStatement stmt = sqlConn().prepareStatement(
				"SELECT COLUMN_NAME, COLLATION_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?")) {
			stmt.setString(1, info[0]);
			stmt.setString(2, info[1]);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					String name = rs.getString(1);
					String want = name == null ? null : wanted.get(name.toLowerCase(Locale.ROOT));
					String have = rs.getString(2);
					// A buffer column missing from wanted, or a NULL collation on either side, is
					// skipped. The first differing collation, compared ignoring case, rejects the
					// buffer.
					if (want != null && have != null && !want.equalsIgnoreCase(have)) {
						return false;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected String getDestColType(com.elnenia.flow.ingest.driver.extractor.MDColumn mc) {
		// Only the bare name decimal is renamed; decimal(10,2) is returned unchanged.
		if (mc.colType.equalsIgnoreCase("decimal")) {
			return "numeric";
		}
		return mc.colType;
	}

	@Override
	protected boolean compareColType(com.elnenia.flow.ingest.driver.extractor.MDColumn mc1,
			com.elnenia.flow.ingest.driver.extractor.MDColumn mc2) {
		// An integer widened to BIGINT for an AUTO_INCREMENT destination column is not a difference.
		if (mc2.isAutoIncrement() && isWidenedAutoIncrement(mc1.colType, mc2.colType)) {
			return true;
		}
		// Compare canonical type names, so aliases such as DECIMAL/NUMERIC and DOUBLE/FLOAT8 match.
		MDColumn src = mc1.clone();
		MDColumn dst = mc2.clone();
		src.colType = canonicalType(mc1.colType);
		dst.colType = canonicalType(mc2.colType);
		// A sized FLOAT8/NUMERIC column whose scale differs is reported as a mismatch.
		if (isScaledAlias(src.colType) && src.colSize > 0
				&& src.colScale != dst.colScale) {
			Central.log(LOG_TYPE.INFO, "Scales don't match for " + mc1.colName + " - " + mc1.colScale + "/"
					+ mc2.colScale);
			return false;
		}
		return super.compareColType(src, dst);
	}

	/**
	 * True when the destination type is BIGINT and the source an integer type of the same
	 * signedness.
	 */
	static boolean isWidenedAutoIncrement(String srcType, String dstType) {
		String src = ColumnDefinitionUtil.baseTypeName(srcType);
		String dst = ColumnDefinitionUtil.baseTypeName(dstType);
		// Signedness must agree. INT UNSIGNED against BIGINT UNSIGNED is true, and INT against
		// BIGINT UNSIGNED is false.
		boolean srcUnsigned = src.endsWith(" UNSIGNED");
		boolean dstUnsigned = dst.endsWith(" UNSIGNED");
		if (srcUnsigned != dstUnsigned) {
			return false;
		}
		String srcBase = srcUnsigned ? src.substring(0, src.length() - " UNSIGNED".length()).trim() : src;
		String dstBase = dstUnsigned ? dst.substring(0, dst.length() - " UNSIGNED".length()).trim() : dst;
		return dstBase.equals("BIGINT") && SingleStoreAttributeDdl.isIntegerType(srcBase);
	}

	/**
	 * Canonical name of a type: DOUBLE, DOUBLE PRECISION and FLOAT8 become FLOAT8, DECIMAL and
	 * NUMERIC become NUMERIC, keeping UNSIGNED. Any other type is returned unchanged.
	 */
	static String canonicalType(String type) {
		if (type == null) {
			return null;
		}
		// The switch compares only the base name from baseTypeName. A mapped type returns only the
		// canonical name plus UNSIGNED, while an unmapped type is returned exactly as given.
		String base = ColumnDefinitionUtil.baseTypeName(type);
		boolean unsigned = base.endsWith(" UNSIGNED");
		String name = unsigned ? base.substring(0, base.length() - " UNSIGNED".length()).trim() : base;
		String canon;
		switch (name) {
			case "DOUBLE":
			case "DOUBLE PRECISION":
			case "FLOAT8":
				canon = "FLOAT8"; break;
			case "DECIMAL":
			case "NUMERIC":
				canon = "NUMERIC"; break;
			default:
				return type;
		}
		return unsigned ? canon + " UNSIGNED" : canon;
	}

	/**
	 * True for the canonical FLOAT8 and NUMERIC types.
	 */
	private static boolean isScaledAlias(String canonical) {
		return canonical != null
				&& (canonical.startsWith("FLOAT8") || canonical.startsWith("NUMERIC"));
	}

	/**
	 * True for a type that {@link #canonicalType(String)} maps to {@code FLOAT8 UNSIGNED}.
	 */
	private static boolean isUnsignedDouble(String type) {
		// Used by getType to pass unsigned double types through unchanged.
		return "FLOAT8 UNSIGNED".equals(canonicalType(type));
	}
	/**
	 * Reads precision and scale between '(' and ',' and between ',' and ')'. For example,
	 * NUMBER(10,2) gives [10, 2], and text without a comma gives [0, 0]. A part that is not a
	 * number, such as *, makes Integer.parseInt throw.
	 */
	private int[] getTypeParams(String type) {
		int[] vals = new int[2];
		int inx1 = type.indexOf("(");
		int inx2 = type.indexOf(",");
		int inx3 = type.indexOf(")");
		if (inx1 != -1 && inx2 != -1 && inx3 != -1) {
			vals[0] = Integer.parseInt(type.substring(inx1 + 1, inx2));
			vals[1] = Integer.parseInt(type.substring(inx2 + 1, inx3));
		}
		return vals;
	}

	@Override
	public String getNullDate() {
		return "STR_TO_DATE('1970-01-01 00:00:00','%Y-%m-%d %h:%i:%s')";
	}

	@Override
	protected String getRenameSql(MDTable tab) {
		// Only the table part is renamed, with the schema kept. For example, table t gives RENAME
		// TO `t_bak`, wrapped after unwrapping so the quotes are not doubled.
		return "ALTER TABLE " + tab.getSchema() + "." + tab.getTable() + " RENAME TO " +
				wrap(unwrap(tab.getTable()) + "_bak");
	}

	/**
	 * Quote a single SingleStore identifier in backticks. An already-quoted identifier is
	 * unwrapped first.
	 */
	@Override
	public String wrap(String s) {
		// Unwrapping first keeps an already quoted name from being quoted twice. For example, `a`
		// and a both wrap to the same form. Null and the empty string come back unchanged, and so
		// does a name that unwraps to nothing.
		if (s == null || s.isEmpty()) {
			return s;
		}
		String inner = unwrap(s);
		if (inner.isEmpty()) {
			return inner;
		}
		return SqlIdentifiers.quoteAllowingSpecial(inner, SqlIdentifiers.Dialect.BACKTICK);
	}

	/**
	 * Strip the surrounding backticks (if any) and unescape embedded backtick pairs.
	 */
	@Override
	public String unwrap(String s) {
		// Only a value of at least two characters that both starts and ends with a backtick is
		// unwrapped. For example, `a``b` gives a`b, and a lone backtick is returned unchanged.
		if (s != null && s.length() >= 2 && s.charAt(0) == '`' && s.charAt(s.length() - 1) == '`') {
			return s.substring(1, s.length() - 1).replace("``", "`");
		}
		return s;
	}

	/**
	 * Re-quotes the schema and table names in SingleStore form before counting the rows.
	 */
	@Override
	public long getTableRowCount(String tableFqn) throws Exception {
		// The names are re-quoted only when both schema and table were split out; otherwise the
		// name is passed on as given.
		String[] fld = TabUtils.splitDestTable(tableFqn);
		if (fld[1] != null && fld[2] != null) {
			tableFqn = wrap(fld[1]) + "." + wrap(fld[2]);
		}
		return super.getTableRowCount(tableFqn);
	}

	@Override
	public String isFatalError(Exception ex) {
		// For an integrity-constraint violation, the exception text is split on ':'. With more
		// than four pieces the fourth piece is returned, otherwise the whole text. Any other
		// exception gives null.
		if (ex.toString().contains("java.sql.SQLIntegrityConstraintViolationException:")) {
			String[] fld = ex.toString().split(":");
			if (fld.length > 4)
			{
				return fld[3];
			}
			return ex.toString();
		} else {
			return null;
		}
	}

	@Override
	protected String[] getReservedWords() {
		// Supplies the SingleStore reserved-word list from the common utilities.
		return com.elnenia.flow.common.util.ReservedWords.singleStore();
	}
}
