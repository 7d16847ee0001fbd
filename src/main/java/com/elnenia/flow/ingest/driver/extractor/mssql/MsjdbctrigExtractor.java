/*
 * Extracts SQL Server rows with two paths. A delta reads each table's bf_cdc_ companion table
 * between two trans_id bounds and maps its numeric operation codes to letters. An initial load
 * scans the source table, optionally split by a slice column range. The toKey is the server's
 * current UTC time, one value for every table.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;

public class MsjdbctrigExtractor extends MsjdbcExtractor {
	
	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
		stmt.setString(1, fromKey);
		stmt.setString(2, toKey);
	}
	
	@Override
	protected String appendLimits(String sql, String fromKey, String toKey) throws Exception {
		
		// Placeholders are filled from the front, fromKey first and then toKey. This matches both
		// 'trans_id > ? AND trans_id <= ?' and the slice range 'col >= ? AND col < ?'.
		int inx = sql.indexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + fromKey + "'" + sql.substring(inx + 1);
		}
		
		inx = sql.indexOf("?");
		if (inx != -1) {
			sql = sql.substring(0, inx) + "'" + toKey + "'" + sql.substring(inx + 1);
		}

		return sql;
	}
	
    @Override
    protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey, String sliceCol) {
    	String tabName = (tab.db == null ? "\"" : ("\"" + tab.db + "\".\"")) + tab.schema + "\".\"" + tab.table + "\"";
    	String cdcTabName = (tab.db == null ? "\"" : ("\"" + tab.db + "\".\"")) + tab.schema + "\".\"bf_cdc_" + tab.table + "\"";
    	
        String pkey = null;    	
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    	String extType = ct.getXferType(tab.getFullTable());
        Map<String, String> map = ct.getTabDetails(tab.getFullTable());
        if (map != null) {
        	pkey = map.get("pkey");
        }
        
        // Unlike the change-tracking extractor, only the primary-key and primary-key-history load
        // types require pkey here.
        if ((pkey == null || pkey.length() == 0)
        && (ConfigTabList.isLoadTypePkey(extType) || ConfigTabList.isLoadTypePkeyHist(extType))) {
        	throw new IngestException("No primary key defined for table " + tabName);
        }
		
        StringBuffer sb = new StringBuffer();
        sb.append("SELECT\n");
        
        if (!init) {    	
            // Operation codes 1 to 4 map to 'D', 'I', 'd' and 'i'. Any other code yields NULL,
            // because the CASE has no ELSE.
            sb.append("\tCASE WHEN operation = 1 THEN 'D'\n"
            + "\t\tWHEN operation = 2 THEN 'I'\n"
            + "\t\tWHEN operation = 3 THEN 'd'\n"
            + "\t\tWHEN operation = 4 THEN 'i'\n"
            + "\tEND\n");
        }
        else
        {
            sb.append("\t'A'");        	
        }
                  
        sb.append(getExtractColList(tab));
        
        // Source-date tables get the extraction time in style 20, 'yyyy-mm-dd hh:mi:ss'.
        if (Central.isExtractWithSrcDate(tab))
        {
            sb.append(",CONVERT(VARCHAR, GETDATE(), 20)");
        }

        sb.append("\nFROM ");
        
        if (!init) {
            // The lower bound is exclusive and the upper inclusive, so runs that chain toKey into
            // the next fromKey neither repeat nor skip a trans_id.
            sb.append(cdcTabName + "\nWHERE trans_id > ?\nAND   trans_id <= ?");
        }
        else
        {
            if (tab.db != null) {
                sb.append(tab.db);
                sb.append(".");
            }
            
            sb.append("\"" + tab.schema + "\"");
            sb.append(".");
            sb.append("\"" + tab.table + "\"");
        	
        	// With a slice column, the initial load reads the half-open range [from, to), bound in
        	// that order by setLimits.
        	if (sliceCol != null)
        	{
                sb.append("\nWHERE " + sliceCol + " >= ?");
                sb.append("\nAND   " + sliceCol + " < ?");
        	}
        }
                
    	String sql = sb.toString();
        return sql;        
    }

    /**
     * A single toKey from getToKey() serves every table, and getToKey(table) ignores its argument.
     */
    @Override
    public boolean isPerTableToKey() {
        return false; 
    }
    
    @Override
    public String getToKey() throws Exception {
		String toKey = null;
		
        Connection conn = createConn();
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Connected EXT (" + conn + ")");
        
        // The upper bound is the server's UTC clock at the moment of the call.
        sql = "SELECT GETUTCDATE()";
        
        try (PreparedStatement stmt = conn.prepareStatement(sql);
             ResultSet rs = stmt.executeQuery()) {
            if (rs.next()) {
                toKey = rs.getString(1);
            }
        } finally {
            conn.close();
        }
		
		Central.log(LogMessage.LOG_TYPE.DEBUG, "Disconnected EXT (" + conn + ")");
		
		return toKey;
    }
    
    @Override
    public String getToKey(MDTable table) throws Exception {
		return getToKey();
    }
}
