/*
 * Drives an Oracle LogMiner extraction over time windows whose keys are "from>to" strings in the
 * yyyy-MM-dd HH:mm:ss pattern. getNextKey builds the next key from the end of the previous one,
 * and getToKey seeds it from a 1900 bookmark. setupLogMiner turns a key into Oracle-pattern dates
 * and starts DBMS_LOGMNR over that span. The boolean overrides tell the parent extractor that this
 * variant is scheduled, is not per table, and is not archive-log, RAC or Oracle 19.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class OraclelmredoExtractor extends OraclelmExtractor implements Watchable {
    final static String DATE_FMT_INP = "yyyy-MM-dd HH:mm:ss";
    /**
     * Pattern used for the STARTTIME and ENDTIME values that setupLogMiner passes to LogMiner; key
     * strings use DATE_FMT_INP.
     */
    final static String DATE_FMT_ORA = "dd/MMM/yyyy HH:mm:ss";

    /**
     * getStage returns this value, and nothing in this class changes it.
     */
    String stage = "none";
    String id = "OraRedo:" + hashCode();
    /**
     * Each row gives a parameter name, an input type with width, a label and a Y/N flag, and
     * getFields returns the array as is.
     */
    String[][] fields = new String[][] {
            {"host", "text40", "Host name", "N"},
            {"port", "text5", "Port", "N"},
            {"db", "text10", "Database Name", "Y"},
            {"uid", "text20", "User Id", "Y"},
            {"pwd", "pass20", "Password", "Y"},
            {"pwd2", "pass20", "Confirm Password", "Y"},
            {"options*", "text50", "JDBC Options(optional)", "Y"}};

    @Override
    public String[][] getFields() {
        return fields;
    }

    @Override
    public boolean isScheduled() {
        return true;
    }

    @Override
    public boolean isDeltaByTable() {
        return false;
    }

    /**
     * getNextKey
     * Returns from, to dates for LogMiner
     * @param prevKey Prev key fr>to
     */
    @Override
    public String getNextKey(String prevKey) {
        // Splitting on > gives the previous from and to; a key without > gives a single part,
        // which is logged below and leaves the from side of the result empty.
        String[] range = prevKey.split(">");
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FMT_INP);
        Connection conn = (Connection) createConnRetry();
        Date dateDb = null;
        Date fromDate = null;

        String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_REDO_WINDOW, "0");
        long redoWinMins = 0L;

        try {
            // The window setting is in minutes and becomes milliseconds, e.g. "30" gives 30 *
            // 60000 = 1,800,000; the default "0" or a non-numeric value leaves 0, which turns the
            // cap below off.
            redoWinMins = Integer.parseInt(s) * 60000L;
        } catch (NumberFormatException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD083,
                    "Value " + s + " for " + ConfigManager.CONFIG_SETTINGS_SRC_REDO_WINDOW + " is not a valid " +
                            "number");
        }

        try {
            // The new window ends at the database's current time.
            try (conn; Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT SYSDATE FROM DUAL")) {
                rs.next();
                dateDb = new Date(rs.getTimestamp(1).getTime());
            }
        }
        catch(IngestException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORE053, ex);
            throw ex;
        }
        catch(SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.ORE054, ex);
            throw new IngestException(ErrorCode.ORE054.format("Error getting date"), ex);
        }

        // Check for large gap between re-run
        if(range.length <= 1) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD066, "Previous key is " + prevKey);
        }
        else if(redoWinMins > 0 && !range[1].startsWith("1900") ) {
                // initial bookmark is probably 1900 date
            try {
                // The cap needs a positive window and a previous end that is not the 1900
                // bookmark; when the new end lies more than one window past the previous end, it
                // is pulled back to previous end plus window.
                fromDate = sdf.parse(range[1]);
                if (dateDb.getTime() - fromDate.getTime() > redoWinMins) {
                    dateDb = new Date(fromDate.getTime() + redoWinMins);
                }
            }
            catch(ParseException ex) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.ORD084,
                        "Previous date " + range[1] + " should have format yyyy-MM-dd HH:mm:ss");
            }
        }

        // The result is "previousTo>newTo", so each window starts where the previous key ended.
        return (range.length > 1 ? range[1] : "") + ">" + sdf.format(dateDb);
    }

    @Override
    public String getToKey() {
        // Because the seed starts with 1900, the window cap is skipped for the first key.
        return getNextKey("1900-01-01 00:00:00>1900-01-01 00:00:00");
    }

    @Override
    protected String getToken(String seq) {
        // The token is the end date of the key.
        String[] range = seq.split(">");
        return range[1];
    }

    @Override
    protected long[] setupLogMiner(Connection connLM, String seq) throws SQLException {
        String[] range = seq.split(">");
        String[] dateRange = new String[2];

        SimpleDateFormat inp = new SimpleDateFormat(DATE_FMT_INP);
        SimpleDateFormat out = new SimpleDateFormat(DATE_FMT_ORA);

        try {
            // Both ends are reparsed from the key pattern into the Oracle pattern; a malformed
            // date ends the call with an ORE429 IngestException.
            dateRange[0] = out.format(inp.parse(range[0]));
            dateRange[1] = out.format(inp.parse(range[1]));
        }
        catch (ParseException ex) {
            throw new IngestException(ErrorCode.ORE429.format(), ex);
        }

        Central.log(LogMessage.LOG_TYPE.INFO,"Extracting to " + range[1]);
        Central.setSOStatus("R", "Extracting to " + range[1]);

        // LogMiner takes its dictionary from the online catalog, mines continuously between the
        // two times, and leaves SQL delimiters and ROWIDs out of the redo text.
        sql = "{CALL DBMS_LOGMNR.START_LOGMNR(STARTTIME => '" + dateRange[0] + "'," +
                "ENDTIME => '" + dateRange[1] + "'," +
                "OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG + DBMS_LOGMNR.CONTINUOUS_MINE + " +
                "DBMS_LOGMNR.NO_SQL_DELIMITER + DBMS_LOGMNR.NO_ROWID_IN_STMT)}";

        try (CallableStatement cs = connLM.prepareCall(sql)) {
            cs.execute();
        }

        return null;
    }

    @Override
    protected boolean showMessage() {
        return (true);
    }
    @Override
    protected boolean isPD() {
        return (false);
    }

    @Override
    protected boolean isArchLog() {
        return (false);
    }
    @Override
    protected boolean worksOnOra19() { return(false); }

    @Override
    protected boolean isRAC() {
        return(false);
    }

    @Override
    public String getStage() {
        return(stage);
    }
}
