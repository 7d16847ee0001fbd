/*
 * Reads archived-log metadata from v$archived_log to drive LogMiner over archived redo logs, using
 * each log's recid as both the key and the token. getToKey finds the highest live recid,
 * getNextKey steps forward from a previous recid by SCN, and setupLogMiner loads every archived
 * log overlapping one recid's SCN range and then starts LogMiner. setupLogMiner records the last
 * recid it loaded in lastSeq, which getTS reads afterwards, so getTS must follow setupLogMiner on
 * the same instance. The overridden flags mark this variant as archive-log based, RAC and usable
 * on Oracle 19.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class OraclelmracExtractor extends OraclelmExtractor {

    /**
     * Returns the file name of the non-standby, undeleted archived log whose recid is seq. When no
     * row exists it logs that the log is not ready and returns null; on a SQLException it logs
     * OLR056 and also returns null.
     */
    private static String getRecFileForSeq(Connection conn, int seq) {
        /* -------------------------------------------------------------- */
        /* Define programming variables                                   */
        /* -------------------------------------------------------------- */
        String sql = null;
        String file = null;

        try {
            sql = "SELECT name\n" +
                    "FROM v$archived_log\n" +
                    "WHERE recid = ?\n" +
                    "AND   standby_dest = 'NO'\n" +
                    "AND   deleted = 'NO'";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, seq);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        file = rs.getString(1);
                    } else {
                        Central.log(LogMessage.LOG_TYPE.INFO, "Info: Latest archive log file not ready");
                    }
                }
            }
            return file;
        } catch (SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OLR056, ex);
            return null;
        }
    }

    /**
     * Returns the log's next_time and the database's current SYSDATE as 'YYYY-MM-DD HH24:MI:SS'
     * strings. When no row matches, both elements stay null but the array is still returned; only
     * a SQLException yields null.
     */
    private static String[] getRecTSForSeq(Connection conn, int seq) {
        /* -------------------------------------------------------------- */
        /* Define programming variables                                   */
        /* -------------------------------------------------------------- */
        String sql = null;
        String[] ts = new String[2];

        try {
            sql = "SELECT TO_CHAR(next_time, 'YYYY-MM-DD HH24:MI:SS'),\n" +
                    "\tTO_CHAR(SYSDATE, 'YYYY-MM-DD HH24:MI:SS')\n" +
                    "FROM v$archived_log\n" +
                    "WHERE recid = ?\n" +
                    "AND   standby_dest = 'NO'\n" +
                    "AND   deleted = 'NO'";

            try (PreparedStatement stmt = conn.prepareStatement(sql)) {
                stmt.setInt(1, seq);
                try (ResultSet rs = stmt.executeQuery()) {
                    if (rs.next()) {
                        ts[0] = rs.getString(1);
                        ts[1] = rs.getString(2);
                    } else {
                        Central.log(LogMessage.LOG_TYPE.INFO, "Info: Latest archive log file not ready");
                    }
                }
            }
        } catch (SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OLR094, ex);
            return null;
        }
        return ts;
    }

    /* -------------------------------------------------------------- */
    /* Logminer specific methods                                      */
    /* -------------------------------------------------------------- */
    /* Routine returns the next archive log record id                 */
    /* -------------------------------------------------------------- */
    @Override
    public String getNextKey(String prevKey) {
        // Diagnostic tracing is on only when the main-section parameter dpack equals y in any
        // case; the default N keeps it off.
        boolean isDiag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, "dpack", "N").toLowerCase().equals("y");
        /* -------------------------------------------------------------- */
        /* Define programming variables                                   */
        /* -------------------------------------------------------------- */
        String sql = null;
        String key = null;
        String nextKey = null;
        long lastScn = 0L;
        long nextScn = 0L;
        boolean hasNext = false;


        try (Connection conn = (Connection) createConnRetry()) {
            // A new connection is opened for every call and closed on every return.

            // locate last key info
            sql = "SELECT next_change# FROM v$archived_log WHERE recid = ?";
            PreparedStatement ps = conn.prepareStatement(sql);

            ps.setString(1, prevKey);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                lastScn = rs.getLong(1);
            }
            rs.close();
            ps.close();

            if (lastScn > 0L) {
                // Picks the earliest recovery-area log starting at or after lastScn, which is the
                // first row under ORDER BY first_change#. Example: the previous log ends with
                // next_change# 5000 and candidates start at 5000 and 6200, so the log starting at
                // 5000 is chosen.
                sql = "SELECT recid, next_change#\n" +
                        "FROM v$archived_log\n" +
                        "WHERE first_change# >= ?\n" +
                        "AND   standby_dest = 'NO'\n" +
                        "AND   deleted = 'NO'\n" +
                        "AND   is_recovery_dest_file = 'YES'\n" +
                        "ORDER BY first_change#";

                ps = conn.prepareStatement(sql);

                ps.setLong(1, lastScn);
                rs = ps.executeQuery();
                if (rs.next()) {
                    nextKey = rs.getString(1);
                    nextScn = rs.getLong(2);
                }
                rs.close();
                ps.close();

                if (nextScn > 0L) {
                    // The candidate is returned only when more than one log starts at or after its
                    // own next_change#. Example: a count of 2 returns nextKey, while a count of 1
                    // or 0 leaves key null, so the caller sees no next key yet.
                    sql = "SELECT COUNT(*)\n" +
                            "FROM v$archived_log\n" +
                            "WHERE first_change# >= ?\n" +
                            "AND   standby_dest = 'NO'\n" +
                            "AND   deleted = 'NO'\n" +
                            "AND   is_recovery_dest_file = 'YES'";

                    ps = conn.prepareStatement(sql);

                    ps.setLong(1, nextScn);
                    rs = ps.executeQuery();
                    if (rs.next()) {
                        int count = rs.getInt(1);
                        hasNext = count > 1;
                    }
                    rs.close();
                    ps.close();

                    if (!hasNext) {
                        key = null;
                    } else {
                        key = nextKey;
                    }
                }
            }

            // Traces only successful advances in diagnostic mode, logging the previous and next
            // recid.SCN pairs plus one of two fixed codes chosen by hasNext.
            if ((key != null) && isDiag) {
                Central.log(LogMessage.LOG_TYPE.INFO, "Info: " + prevKey + "." + lastScn + ":" + nextKey + "." + nextScn + ":" + (hasNext ? "4176" : "3434"));
            }
            return key;
        } catch (Exception ex) {
            // Any failure, including SQL errors, is rethrown unchecked with OLE98 text.
            throw new RuntimeException(ErrorCode.OLE98.format(ex.toString()));

        }
    }

    /* -------------------------------------------------------------- */
    /* Routine returns the last archive log record id                 */
    /* -------------------------------------------------------------- */
    @Override
    public String getToKey() {
        /* -------------------------------------------------------------- */
        /* Define programming variables                                   */
        /* -------------------------------------------------------------- */
        String sql = null;

        try (Connection conn = (Connection) createConnRetry()) {
            // Takes the highest recid among non-standby, undeleted logs, without the recovery-area
            // filter that getNextKey applies. MAX on an empty view still returns one row holding
            // NULL, so lastSeq comes back null rather than reaching the else branch.
            sql = "SELECT MAX(recid)\n" +
                    "FROM v$archived_log\n" +
                    "WHERE standby_dest = 'NO'\n" +
                    "AND   deleted = 'NO'";
            String lastSeq = null;

            try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    lastSeq = rs.getString(1);
                } else {
                    Central.log(LogMessage.LOG_TYPE.ERROR, "Error: Unable to get the latest archive log file");
                    Central.setSOStatus("E", "Error: Unable to get the latest archive log file");
                }
            }
            return lastSeq;
        } catch (Exception ex) {
            // Sets status "E" with the raw exception message before rethrowing with MLE252 text.
            Central.setSOStatus("E", ex.getMessage());
            throw new RuntimeException(ErrorCode.MLE252.format(ex.toString()));
        }

    }

    /* -------------------------------------------------------------- */
    /* The sequence itself serves as the token                        */
    /* -------------------------------------------------------------- */
    @Override
    protected String getToken(String seq) {
        // The recid string is passed through unchanged, so key and token are the same value.
        return seq;
    }

    /**
     * Recid of the last log added by setupLogMiner. It is 0 until the first setup and is read by
     * getTS.
     */
    int lastSeq = 0;

    @Override
    protected long[] setupLogMiner(Connection conn, String seq) throws SQLException {
        /* -------------------------------------------------------------- */
        /* Define programming variables                                   */
        /* -------------------------------------------------------------- */
        long startScn = 0L;
        long endScn = 0L;

        // obtain the starting and ending SCN of the archive log
        sql = "SELECT first_change#, next_change# - 1\n" +
                "FROM v$archived_log\n" +
                "WHERE recid = ?";

        PreparedStatement ps = conn.prepareStatement(sql);
        ps.setString(1, seq);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
            startScn = rs.getLong(1);
            endScn = rs.getLong(2);
        }

        rs.close();
        ps.close();

        String seqList = null;

        // collect all archive logs overlapping the SCN range
        sql = "SELECT recid\n" +
                "FROM v$archived_log\n" +
                "WHERE first_change# <= ?\n" +
                "AND   next_change# >= ?\n" +
                "AND   standby_dest = 'NO'\n" +
                "AND   deleted = 'NO'\n" +
                "AND   is_recovery_dest_file = 'YES'\n" +
                "ORDER BY recid";

        ps = conn.prepareStatement(sql);
        ps.setLong(1, endScn);
        ps.setLong(2, startScn);
        rs = ps.executeQuery();
        while (rs.next()) {
            int recid = rs.getInt(1);
            if (seqList == null) {
                // Recids are joined with ':' and split back below. Example: rows 41, 42, 43 give
                // "41:42:43".
                seqList = "" + recid;
            } else {
                seqList = seqList + ":" + recid;
            }
        }

        rs.close();
        ps.close();

        if (seqList == null) {
            throw new SQLException("No archive log found overlapping recid " + seq);
        }

        String fld[] = seqList.split(":");

        for (int i = 0; i < fld.length; i++) {
            int iSeq = Integer.parseInt(fld[i]);

            String file = getRecFileForSeq(conn, iSeq);
            Central.log(LogMessage.LOG_TYPE.INFO, "Loading file " + file + " for " + iSeq);

            // The first file uses DBMS_LOGMNR.NEW to begin a fresh log list, and later files use
            // ADDFILE to append to it, so the loop must keep the i == 0 case first.
            if (i == 0) {
                sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?," +
                        "OPTIONS => DBMS_LOGMNR.NEW)}";
            } else {
                sql = "{CALL DBMS_LOGMNR.ADD_LOGFILE(LOGFILENAME => ?," +
                        "OPTIONS => DBMS_LOGMNR.ADDFILE)}";
            }

            CallableStatement cs = conn.prepareCall(sql);
            cs.setString(1, file);
            cs.execute();
            cs.close();

            // After the loop lastSeq holds the highest recid loaded, because the rows are ordered
            // by recid.
            lastSeq = iSeq;
        } // end of for

        // start the logminer

        stage = "Alt2";
        // Starts LogMiner with the dictionary taken from the online catalog, and with no SQL
        // delimiters and no ROWIDs in the reconstructed statements. The SCN pair returned is the
        // range of seq alone, not the union of all the logs added.
        sql = "{CALL DBMS_LOGMNR.START_LOGMNR(\n" + "   OPTIONS => DBMS_LOGMNR.DICT_FROM_ONLINE_CATALOG +\n" + "   DBMS_LOGMNR.NO_SQL_DELIMITER +\n" + "   DBMS_LOGMNR.NO_ROWID_IN_STMT\n" + "   )}";

        CallableStatement cs = conn.prepareCall(sql);
        cs.execute();
        cs.close();

        long[] scnRange = new long[2];

        scnRange[0] = startScn;
        scnRange[1] = endScn;
        return scnRange;
    }

    @Override
    protected String[] getTS(Connection conn, String seq) {
        /* -------------------------------------------------------------- */
        /* Extract the last loaded log's next time and the current time   */
        /* -------------------------------------------------------------- */
        String[] ts = getRecTSForSeq(conn, lastSeq);
        return ts;

    }

    /**
     * These four constant flags describe this variant: isPD false, isArchLog true, worksOnOra19
     * true and isRAC true.
     */
    @Override
    protected boolean isPD() {
        return false;
    }

    @Override
    protected boolean isArchLog() {
        return true;
    }

    @Override
    protected boolean worksOnOra19() {
        return true;
    }

    @Override
    protected boolean isRAC() {
        return true;
    }

}
