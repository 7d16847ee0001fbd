/*
 * Extracts rows from SQL Server tables using change tracking. An initial load selects every row of
 * the table and tags it 'A'. A delta joins CHANGETABLE(CHANGES ...) to the live table on the
 * primary key and keeps versions above fromKey up to toKey. Every column is rendered as text, with
 * NULL shown as '*NULL*'. readToKey reads the upper bound per table from that table's own
 * database. Three static sets, shared by all instances, throttle the warnings so that an untracked
 * database or table is reported once until tracking comes back.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Change-tracking variant of the JDBC extractor. The keys handed to setLimits and appendLimits are
 * change-tracking versions, or commit timestamps when the table is extracted with source dates.
 */
public class MsjdbcchgtrkExtractor extends MsjdbcExtractor {


   // Tables already reported as not change-tracked, so the warning is logged once per table.
   private static final Set<String> UNTRACKED_TABLES = ConcurrentHashMap.newKeySet();
   // Databases already reported as not change-tracked, so the warning is logged once per database.
    private static final Set<String> UNTRACKED_DATABASES = ConcurrentHashMap.newKeySet();

    // Tables whose missing toKey has already been explained by a warning.
    private static final Set<String> EXPLAINED_NULLS = ConcurrentHashMap.newKeySet();

    // Resets the warning-throttle sets.
    static void clearUntrackedReports() {
        // Clearing all three sets means the next untracked database or table produces a WARNING
        // again instead of being suppressed.
        UNTRACKED_TABLES.clear();
        UNTRACKED_DATABASES.clear();
        EXPLAINED_NULLS.clear();
    }

	/**
	 * Binds the bounds in the order they appear in the delta WHERE clause: parameter 1 is the
	 * exclusive lower version and parameter 2 the inclusive upper version.
	 */
	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
		stmt.setString(1, fromKey);
		stmt.setString(2, toKey);
	}
	
	@Override
	protected String appendLimits(String sql, String fromKey, String toKey) throws Exception {
	
		// Placeholders are replaced from the end. The last '?' is the upper bound, so toKey goes
		// there first, and fromKey then fills the '?' that is now last. With keys 5 and 9, 'v > ?
		// AND v <= ?' becomes "v > '5' AND v <= '9'".
		int inx = sql.lastIndexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + toKey + "'" + sql.substring(inx + 1);
		}
		
		inx = sql.lastIndexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + fromKey + "'" + sql.substring(inx + 1);
		}

		return sql;
	}
	
    /**
     * Builds the SELECT for one table. When init is set it is a plain scan of the table; otherwise
     * it is a change-table join whose two '?' bounds are filled later. Output columns are the
     * operation code, then one text column per entry of tab.colList in order, then a date column.
     */
    @Override
    protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey, String sliceCol) {
    	// The quoted name looks like "db"."dbo"."t", or "dbo"."t" when tab.db is null.
    	String tabName = (tab.db == null ? "\"" : ("\"" + tab.db + "\".\"")) + tab.schema + "\".\"" + tab.table + "\"";
    	
        String pkey = null;
    	String where = null;
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    	String extType = ct.getXferType(tab.getFullTable());
        Map<String, String> map = ct.getTabDetails(tab.getFullTable());
        // Per-table settings replace the transfer type read above; the where clause from the same
        // map is appended after the FROM clause.
        if (map != null) {
        	pkey = map.get("pkey");
        	extType = map.get("xfer");
        	where = map.get("where");
        }
        
        // Primary-key, primary-key-history and insert load types require pkey, because the delta
        // join matches change rows to table rows by key. A missing key aborts with
        // IngestException.
        if ((pkey == null || pkey.length() == 0)
        && (ConfigTabList.isLoadTypePkey(extType) || ConfigTabList.isLoadTypePkeyHist(extType) || ConfigTabList.isLoadTypeInsert(extType))) {
        	throw new IngestException("No primary key defined for table " + tabName);
        }
        
    	// flags is indexed by the same i that walks tab.colList below, marking which columns
    	// belong to the primary key.
    	boolean[] flags = tab.getPkeyFlags(pkey);
		
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT\n");
        
        // A delta emits the change-tracking operation code, while an initial load marks every row
        // 'A'.
        if (!init) {    	
            sb.append("\tchg.SYS_CHANGE_OPERATION");
        }
        else
        {
            sb.append("\t'A'");        	
        }
        // Optional pair of output strings for BIT values. For example, 'Y,N' maps 1 to 'Y' and 0
        // to 'N'. A setting that does not split into exactly two parts is ignored, and BIT is then
        // cast like a number.
        String bitToBool = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, 
            			ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL, "");        
        String[] bools = null;
        if (bitToBool.length() > 0) 
        {
            bools = bitToBool.split(",");
            if (bools.length != 2) {
                bools = null;
            }
        }        

		int i = 0;
		List<String> pkeyList = new ArrayList<>();
        Iterator<MDColumn> it = tab.colList.iterator();
        while (it.hasNext()) {
        	sb.append(",\n");
        	
        	MDColumn ec = it.next();
			// Key columns are collected in table order to build the join condition in the FROM
			// clause.
			if (flags[i]) {
				pkeyList.add(ec.colName);
			}
            
            String colName = ec.colName;
    		String colName2 = ec.colName;
            // In a delta, non-key columns come from the live table alias a and key columns come
            // from chg. Because the join is a LEFT OUTER JOIN, a deleted row has no match in a,
            // and only chg still holds its key.
            if (init) {
            	colName = "\"" + colName + "\"";
        		colName2 = "\"" + colName2 + "\"";
            }
            else
            {
            	if (!flags[i]) {
            		colName = "a.\"" + colName + "\"";
            		colName2 = "\"a." + colName2 + "\"";
            	}
            	else {
            		colName = "chg.\"" + colName + "\"";
            		colName2 = "\"chg." + colName2 + "\"";
            	}
            }
        	
            String colType = ec.colType.toUpperCase();        	
            sb.append('\t');
            
            // Columns with procType 1 are not read; each row gets a single space under the
            // column's name.
            if (ec.procType == 1) { // text procedures
            	sb.append("' ' AS ");
            	sb.append(wrap(ec.colName));
            }
            else {
                if (colType.equals("BIGINT")
                    || colType.equals("DATE")
                    || colType.equals("DECIMAL")
                    || colType.equals("INT")
                    || colType.equals("NUMERIC")
                    || colType.equals("SMALLINT")
                    || colType.equals("TINYINT")) {
                    // Numeric and date types are cast to text, NULL as '*NULL*'
                    sb.append("ISNULL(CAST(");
                    sb.append(colName);
                    sb.append(" AS VARCHAR), '*NULL*')");
                } else if (colType.equals("BIT")) {
                    if (bools == null) {
                        sb.append("ISNULL(CAST(");
                        sb.append(colName);
                        sb.append(" AS VARCHAR), '*NULL*')");
                    } else {
                       sb.append("CASE WHEN " + colName + " = 1 THEN '" + bools[0] + "' WHEN " + colName + " = 0 THEN '" + bools[1] + "' ELSE '*NULL*' END");
                    }                    
                } else if (colType.equals("MONEY")) {
                    sb.append("ISNULL(CAST(CAST(");
                    sb.append(colName);
                    sb.append(" AS DECIMAL(19,4)) AS VARCHAR), '*NULL*')");
                } else if (colType.equals("SMALLMONEY")) {
                    sb.append("ISNULL(CAST(CAST(");
                    sb.append(colName);
                    sb.append(" AS DECIMAL(10,4)) AS VARCHAR), '*NULL*')");
                } else if (colType.equals("FLOAT") || colType.equals("REAL")) {
                    // STR with width 42 and 38 decimals returns a row of asterisks when the number
                    // does not fit. In that case the value is formatted again with width 310.
                    // LTRIM removes STR's leading padding.
                    sb.append("CASE WHEN " + colName + " IS NULL THEN '*NULL*' ");
                    sb.append("WHEN LTRIM(STR(");
                    sb.append(colName);
                    sb.append(", 42, 38))="
                     + "'******************************************' THEN LTRIM(STR(");
                    sb.append(colName);
                    sb.append(", 310, 38)) ELSE LTRIM(STR(");
                    sb.append(colName);
                    sb.append(", 42, 38)) END");
                } else if (colType.equals("DATETIME") || colType.equals("DATETIME2") || colType.equals("SMALLDATETIME")) {
                    // ODBC canonical format (style 21), cut to 26 characters
                    sb.append("ISNULL(SUBSTRING(CONVERT(VARCHAR, ");
                    sb.append(colName);
                    // Keeping 26 characters leaves 'yyyy-mm-dd hh:mi:ss.ffffff', which is six
                    // fractional digits; a DATETIME2 seventh digit is cut off.
                    sb.append(", 21), 1, 26), '*NULL*')");
                } else if (colType.equals("TIME")) {
                    sb.append("CASE WHEN " + colName + " IS NULL THEN '*NULL*' "
                            + "ELSE CONVERT(VARCHAR, " + colName + ", 21) END");
                } else if (colType.equals("CLOB")) {
                    // CLOBs are not extracted; a space is used instead.
                	sb.append("' '");
                } else if (colType.equals("VARBINARYx")) {
                  	// Hex text is produced through the XML hexBinary conversion. Up to 4096 bytes
                  	// the target is varchar of twice colSize, since each byte becomes two hex
                  	// digits; otherwise it is varchar(max).
                  	sb.append("CASE WHEN " + colName + " IS NULL THEN '*NULL*' ELSE ");
                	if (ec.colSize <= 4096 && ec.colSize != -1) {
                		sb.append("cast('' as xml).value('xs:hexBinary(sql:column(" + colName2 + ") )','varchar("+2*ec.colSize+")')");
                	}
                	else
                		sb.append("cast(' ' as xml).value('xs:hexBinary(sql:column(" + colName2 + ") )','varchar(max)')");
                	sb.append(" END");
                } else if (colType.equals("IMAGE") || colType.equals("VARBINARY") || colType.equals("BINARY")) {
                	// Style 2 turns binary into hex digits without a '0x' prefix. All three types
                	// pass through VARBINARY(MAX) first, so they share one conversion.
                	sb.append("ISNULL(CONVERT(VARCHAR(MAX), ");
                	sb.append("CONVERT(VARBINARY(MAX), " + colName + "), 2), '*NULL*')");
                } else if (colType.equals("TIMESTAMP")) {
                	// TIMESTAMP (rowversion) is eight bytes, so its hex text fits varchar(16).
                	sb.append("CASE WHEN " + colName + " IS NULL THEN '*NULL*' ELSE cast(' ' as xml).value('xs:hexBinary(sql:column(" 
                				+ colName2 + ") )','varchar(16)')");
                	sb.append(" END");
                } else if (colType.equals("BINARYx")) {
                   	if (ec.colSize > 4096)
                    	sb.append("ISNULL(CONVERT(CHAR(MAX),");
                   	else 
                    	sb.append("ISNULL(CONVERT(CHAR(" + (2*ec.colSize) + "),");
                	sb.append(colName);
                    sb.append(", 2), '*NULL*')");
                } else if (colType.equals("DATETIMEOFFSET")) {
                	// Casting to DATETIME2(7) drops the offset before the same 26-character
                	// style-21 formatting used for DATETIME.
                	sb.append("ISNULL(SUBSTRING(CONVERT(VARCHAR, CAST(");
                	sb.append(colName);
                    sb.append(" AS DATETIME2(7)), 21), 1, 26), '*NULL*')");
                } else if (colType.equals("UNIQUEIDENTIFIER")) {
                	sb.append("ISNULL(CAST(");
                	sb.append(colName);
                    sb.append(" AS VARCHAR(36)), '*NULL*')");
                } else if (MsHelper.castUnknownToNvarchar(colType)) {
	                sb.append("ISNULL(CAST(" + colName + " AS NVARCHAR(MAX)), '*NULL*')");
                } else {
                    sb.append("COALESCE(" + colName + ", '*NULL*')");
                }
            }
            
            i++;
        }
        
        // The trailing date column uses getUtcDateExpr() for an initial load. A delta uses
        // tab.commit_time when src_date is set and falls back to GETDATE() otherwise or when null.
        if (init)
        {
        	sb.append(",");
        	sb.append(getUtcDateExpr());
        }
        else
        {
            String srcDateCfg = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
			"src_date", "");
            sb.append(srcDateCfg.length() > 0 ? ",CONVERT(VARCHAR, ISNULL(tab.commit_time, GETDATE()), 21)"
                : ",CONVERT(VARCHAR, GETDATE(), 21)");
        }
        
        sb.append("\nFROM ");
        
        // fromKey is written directly into CHANGETABLE(CHANGES ...), which returns changes after
        // that version. The WHERE bounds below then cap the range at toKey.
        if (!init) {
            sb.append("CHANGETABLE(CHANGES " + tabName 
                + ", " + fromKey + ") AS chg\n"
                + "\tLEFT OUTER JOIN " + tabName + " a\n"
                + "\t\tON  " + TabUtils.generateDbPhrase(pkeyList, "chg.\"%\" = a.\"%\"", "\n\t\tAND ") + "\n");
            
           
            // A non-empty src_date setting adds the join that maps each change version to its
            // commit row in sys.dm_tran_commit_table.
            String srcDate = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
			"src_date", "").toLowerCase();
            if (srcDate.length() > 0)
            {
            	sb.append("\tLEFT OUTER JOIN sys.dm_tran_commit_table tab\n"
                   + "\t\tON chg.SYS_CHANGE_VERSION = tab.commit_ts\n");            	
            }
            
            // The two '?' are the lower and upper version bounds. The configured where clause is
            // ANDed inside parentheses, so any OR terms in it stay grouped.
            sb.append("WHERE SYS_CHANGE_VERSION > ?\nAND   SYS_CHANGE_VERSION <= ?");
        	if (where != null && where.trim().length() > 0) {
        		sb.append("\nAND (" + where + ")");
        	}
        }
        else
        {
            // The initial load reads the table directly under alias a, the same alias that non-key
            // columns use in a delta.
            if (tab.db != null) {
                sb.append(wrap(tab.db));
                sb.append(".");
            }
            
            sb.append("\"" + tab.schema + "\"");
            sb.append(".");
            sb.append("\"" + tab.table + "\" a");

        	if (where != null && where.trim().length() > 0) {
        		sb.append("\nWHERE (" + where + ")");
        	}
        }
        
    	String sql = sb.toString();
        return sql;        
    }

    @Override
    protected boolean refreshesStructureOnDelta() {
        // Change-tracking deltas re-read the table structure.
        return true;
    }

    /**
     * Copies the live table's name and a clone of each column, so live is never modified. Only the
     * types are changed, to match what getExtractSql emits: a space for procType 1 columns and hex
     * text for IMAGE.
     */
    @Override
    protected MDTable structureForDeltaRecord(MDTable live) {
        MDTable ctRecord = new MDTable();
        ctRecord.db     = live.db;
        ctRecord.schema = live.schema;
        ctRecord.table  = live.table;
        for (MDColumn col : live.colList) {
            MDColumn c = col.clone();
            if (c.procType == 1) {
                // Text procedure columns load as CHAR(1)
                c.colType = "CHAR(1)";
            } else if (c.colType != null && c.colType.equalsIgnoreCase("IMAGE")) {
                c.colType = getColType(c);   // IMAGE -> hex-able binary
            }
            ctRecord.colList.add(c);
        }
        return ctRecord;
    }

    /**
     * toKey is read per table by readToKey, because versions are read from each table's own
     * database.
     */
    @Override
    public boolean isPerTableToKey() {
        return true; 
    }
    
    /**
     * Always null; an actual version comes only from the overloads that take a table.
     */
    @Override
    public String getToKey() throws Exception {
		String toKey = null;
		
		return toKey;
    }
    
    @Override
    public String getToKey(MDTable table) throws Exception {
        return readToKey(table, false, false);
    }

    /**
     * Initial full extracts and new-table syncs count as initial loads, which fall back to version
     * 0 when the database reports no version.
     */
    @Override
    public String getToKey(MDTable table, ExtractType type) throws Exception {
        boolean initialLoad = (type == ExtractType.INIT_FULL_EXTRACT
                || type == ExtractType.NEW_TAB_SYNC);
        // Only delta extracts that read the change table check per-table
        // tracking; transfer types starting with "F" are skipped.
        boolean readsChangeTable = (type == ExtractType.DELTA_EXTRACT)
                && (table.xferType == null || !table.xferType.startsWith("F"));
        return readToKey(table, initialLoad, readsChangeTable);
    }

    /**
     * Returns true once a warning has explained this table's null toKey, whether because its
     * database or the table itself is not change-tracked.
     */
    @Override
    public boolean isMissingToKeyReported(MDTable table) {
        return EXPLAINED_NULLS.contains(table.getFullTable());
    }
    
    /**
     * Opens a new connection for each call and closes it when the try-with-resources block ends.
     * Returns the current change-tracking version, or the newest commit timestamp when the table
     * is extracted with source dates.
     */
    private String readToKey(MDTable table, boolean isInitialLoad,
            boolean readsChangeTable) throws Exception {
		String toKey = null;
		
        Connection conn = createConn();
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Connected EXT (" + conn + ")");
        
        try (Connection connection = conn) {
            // Change tracking versions are per database.
            conn.setCatalog(table.db);

            // Tables extracted with source dates take MAX(commit_ts) instead of the
            // change-tracking version.
            boolean changeTrackingVersion = !Central.isExtractWithSrcDate(table);
            String sql = changeTrackingVersion
                ? "SELECT CHANGE_TRACKING_CURRENT_VERSION()"
                : "SELECT MAX(commit_ts) FROM sys.dm_tran_commit_table";

            try (PreparedStatement stmt = conn.prepareStatement(sql);
                    ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    toKey = rs.getString(1);
                }
            }

            if (toKey == null) {
                if (changeTrackingVersion) {
                    // A NULL current version means change tracking is not
                    // enabled for the database; warn once per database.
                    EXPLAINED_NULLS.add(table.getFullTable());
                    if (UNTRACKED_DATABASES.add(String.valueOf(table.db))) {
                        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MCT310,
                                "Change tracking is not enabled for database " + table.db);
                    }
                } else {
                    // A null commit timestamp is not a tracking problem, so any earlier
                    // explanation recorded for this table is withdrawn.
                    EXPLAINED_NULLS.remove(table.getFullTable());
                }
                // An initial load still starts from version 0.
                if (changeTrackingVersion && isInitialLoad) {
                    toKey = "0";
                }
            } else {
                // A version was read, so tracking is on for the database, and a later loss of
                // tracking will be warned about again.
                if (changeTrackingVersion) {
                    UNTRACKED_DATABASES.remove(String.valueOf(table.db));
                }

                // Per-table change-tracking check; an untracked table gets no toKey.
                if (readsChangeTable) {
                    if (!isTableTracked(conn, table)) {
                        String fullName = table.getFullTable();
                        // add returns false for a table that was already reported, and the message
                        // is then logged at DEBUG only.
                        if (UNTRACKED_TABLES.add(fullName)) {
                            // First report for this table: WARNING.
                            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MCT312,
                                    "Change tracking is not enabled for table " + fullName
                                            + " - change capture skipped");
                        } else {
                            // Subsequent reports: DEBUG only.
                            Central.log(LogMessage.LOG_TYPE.DEBUG,
                                    "Change tracking is still not enabled for table "
                                            + fullName + " - change capture skipped");
                        }
                        // The version already read is dropped, leaving the table without a toKey;
                        // EXPLAINED_NULLS records that a warning covers this.
                        EXPLAINED_NULLS.add(fullName);
                        toKey = null;
                    } else {
                        // Table is tracked again; clear its report state.
                        UNTRACKED_TABLES.remove(table.getFullTable());
                        EXPLAINED_NULLS.remove(table.getFullTable());
                    }
                }
            }
        }
		
		Central.log(LogMessage.LOG_TYPE.DEBUG, "Disconnected EXT (" + conn + ")");
		
		return toKey;
    }

    /**
     * Per-table check against sys.change_tracking_tables.
     *
     * Fail-open: an unresolvable table or any exception returns true.
     */
    boolean isTableTracked(Connection conn, MDTable table) {
        if (table.schema == null || table.table == null) {
            return true;  // can't build a two-part name; assume tracked
        }
        // Bracket-quote the two-part name for OBJECT_ID(), escaping ']'.
        String name = "[" + table.schema.replace("]", "]]") + "].[" + table.table.replace("]", "]]") + "]";
        // The one-row derived table always yields a row. object_id is null when the name does not
        // resolve, and the second column is 1 only when the object is listed in
        // sys.change_tracking_tables.
        try (PreparedStatement stmt = conn.prepareStatement("SELECT ids.object_id, "
                + "CASE WHEN ct.object_id IS NULL THEN 0 ELSE 1 END "
                + "FROM (SELECT OBJECT_ID(?) AS object_id) ids "
                + "LEFT JOIN sys.change_tracking_tables ct ON ct.object_id = ids.object_id")) {
            stmt.setString(1, name);
            try (ResultSet rs = stmt.executeQuery()) {
                if (!rs.next() || rs.getObject(1) == null) {
                    return true;
                }
                return rs.getInt(2) == 1;
            }
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.DEBUG,
                    "Change tracking lookup failed for " + table.getFullTable() + ": " + ex);
            return true;
        }
    }

    @Override
    protected String unknownColType(MDColumn ec, String colType, boolean quiet) {
        // Types with no mapping fall back to MsHelper's long-text handling, with quiet passed
        // through unchanged.
        return MsHelper.longtextFallback(ec, colType, quiet);
    }

    /**
     * Every column type is accepted for change-tracking extraction.
     */
    @Override
    protected boolean isSupportedType(MDColumn mdc, HashSet<String> supportedTypes) {
        return true;
    }

    /**
     * Adds long-text fallback warnings to the base check. It reuses prefetched metadata when
     * given; otherwise it reads the metadata under the name db:sch.tab. Failures there are logged,
     * and the base results are still returned.
     */
    @Override
    public List<HashMap<String, String>> checkTable(Object c, String db, String sch, String tab, MDTable prefetched) {
        List<HashMap<String, String>> errorList = super.checkTable(c, db, sch, tab, prefetched);

        try {
            MDTable mdt = (prefetched != null) ? prefetched
                    : getMDTableEncoded(c, (db + ":" + sch + "." + tab));
            MsHelper.addLongtextFallbackWarnings(this, mdt, errorList);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, "Error(MSE-CHECK): Error checking table - " + ex);
        }

        return errorList;
    }

}
