/*
 * Builds a full SELECT for each Oracle table, view or synonym on a schedule, with an optional
 * per-table where clause from configuration. Rows are always tagged as incremental. getToKey reads
 * the database's current time to use as the end key. getNextKey returns null and processKey
 * returns empty statistics, so a run never steps through a series of keys.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ScheduledExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

/**
 * Oracle full extractor.
 */ 
public class OraclefullExtractor extends OracleBaseExtractor implements ScheduledExtractor {
    /**
     * Connection form fields; each row holds a parameter name, an input type with its width, a
     * label and a Y/N flag.
     */
    String[][] fields = {{"host", "text40", "Host name", "N"}, {"port", "text5", "Port", "N"},{"db", "text10", "Database Name", "Y"},{"uid", "text20", "User Id", "Y"},{"pwd", "pass20", "Password", "Y"},{"pwd2", "pass20", "Confirm Password", "Y"},{"options*", "text50", "JDBC Options(optional)", "Y"}};

	public String[][] getFields(){
		return(fields);
	}

	@Override
    // this extractor is scheduled to run at regular intervals according to the schedule of the job
    public boolean isScheduled() {
        return true;
    }

    // this returns a query to pull exact data set for the slice
    protected String getExtractSql( MDTable tab , boolean incremental, String sweepFrom, String sweepTo , String sweepSliceCol){
      // Stays null when the table has no config entry or no "where" key, and then no filter is
      // added.
      String where = null;
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        Map<String, String> map = ct.getTabDetails(tab.getFullTable());
        if (map != null) where = map.get("where");

        // The incremental argument is overwritten, so the 'I' branch below never runs and every
        // row starts with the literal 'A'.
        incremental=true;
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT\n");

        if (!incremental) sb.append("'I'");
        else sb.append("'A'");
        buildSql(sb, tab);
        // A blank or whitespace-only clause is skipped; any other clause is wrapped in parentheses
        // so its own AND/OR operators stay grouped.
        if( where!=null && where.trim().length()>0) sb.append("\nWHERE (" + where + ")");
        return sb.toString();
    }

    // Get current timestamp from the db
    public String getToKey() throws Exception {
        String toKey = null;
        // Formatting in the database returns text such as YYYY-MM-DD HH24:MI:SS rather than a
        // driver timestamp; toKey stays null if no row comes back.
        String sql = "SELECT TO_CHAR(CURRENT_TIMESTAMP, 'YYYY-MM-DD HH24:MI:SS')\n"+
                     "FROM DUAL";
        Connection conn = createConn();
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Connected EXT (" + conn + ")");
        try( PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
            if (rs.next())  toKey = rs.getString(1);
        } finally {
            conn.close();
        }
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Disconnected EXT (" + conn + ")");
        return toKey;
    }


    public BatchStatistics  processKey( String seq ) throws Exception {
        return new BatchStatistics();
    }

    // Only sync one key or timestamp
    public String getNextKey( String prevKey ) {
        // A null key means there is nothing after prevKey.
        return null;
    }

    public BatchStatistics extract( MDTable table, boolean isIncremental, String startKey, String endKey) throws Exception {
        // isIncremental is ignored and true is always passed on.
        return super.extract( table, true, startKey , endKey );
    }
    protected String[] getTableTypes() {
        String[] types = {"TABLE","VIEW","SYNONYM"};
        return (types);
    }

@Override
    public boolean needsPrimaryKey() {
        return false;   // if true , only tables with primary key are processed
    }

}
