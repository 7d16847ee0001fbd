/*
 * Runs the ingest reader on its own thread. init stores the config manager and reader and opens
 * the internal DbAccess, and it must be called before start. The thread then calls runSI over and
 * over. Each pass calls reader.read and turns any failure into a permanent error status on
 * Central: status E, scheduler Error, a log entry and a message. Once the reader reports that it
 * has exited, runSI sets exitDone, which ends the loop in run and is what hasExited returns.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigException;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.Reader;
import com.elnenia.flow.ingest.metrics.FlowMetrics;

import java.sql.SQLException;

public class SIProcess extends Thread {
    protected ConfigManager cm;
    protected Reader reader;
    protected DbAccess db;
    /**
     * Only runSI sets this, and only after reader.hasExited() returns true. Once it is true the
     * run loop breaks, and nothing clears it.
     */
    protected volatile boolean exitDone = false;

    public void init(ConfigManager cm, Reader r) {
        this.cm = cm;
        reader = r;

        // Create db access to internal db
        db = new DbAccess();
        // A failed db.init is reported through Central and not rethrown, so init returns normally
        // and db still refers to the DbAccess whose init failed, which getDbAccess hands out.
        try {
            db.init();
        } catch (SQLException ex) {
            Central.setSIStatus("E", ex.getMessage());
            Central.setRunning(FlowStatus.SchedStatus.Error, "Init Failure(SIP30)", "Init internal db failure");
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(SIP30): Setting to OFF");
            Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + ex + "\nStage(SIP33): None");
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SIP27, ex);
        }
    }

    public DbAccess getDbAccess() {
        return db;
    }

    @Override
    public void run() {
        // Loop until the reader has exited
        for (; ; ) {
            try {
                runSI();
                if (exitDone) {
                    break;
                }
                try {
                    // An interrupt only cuts this pause short and is swallowed, so exitDone is the
                    // only thing that ends the loop.
                    sleep(10000L);
                } catch (InterruptedException ignored) {
                }
            } catch (Exception ex) {
                // An exception escaping runSI skips both the exitDone check and the pause, so the
                // next pass starts right after logging.
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SIP50, ex);
            }
        }
    }

    public void runSI() {
        try {
            // Run once
            try {
                // Run SI
                if (Central.getRunning() || !reader.hasExited()) {
                    // Reads while Central reports running, and also while it does not, as long as
                    // the reader has not exited, so a stopped scheduler still drives reads until
                    // the reader reports exit.
                    reader.read();
                }
            } catch (ConfigException ex) {
                // Set permanent error status
                FlowMetrics.recordError("loading", "config");
                // A ConfigException is counted under the metric label "config" and always switches
                // the scheduler to Error, whether or not Central is still running.
                Central.setSIStatus("E", ex.getMessage());
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SIP51): Setting to OFF");
                Central.setRunning(FlowStatus.SchedStatus.Error, "Internal config error(SIP51)", ex.toString());
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SIP51, ex);
                Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + ex + "\nStage(SIP77): None");
            } catch (Exception ex) {
                FlowMetrics.recordError("loading", ex.getClass().getSimpleName());
                // Other exceptions are counted by their simple class name. When Central is already
                // not running the method returns here, which also skips the hasExited check and
                // the trailing delay.
                if (!Central.getRunning()) {
                    // Not running any more: no error is set
                    return;
                }

                // Set permanent error status
                Central.setSIStatus("E", ex.getMessage());
                Central.log(LogMessage.LOG_TYPE.INFO, "Info(SIP57): Setting to OFF");
                Central.setRunning(FlowStatus.SchedStatus.Error, "Internal error(SIP57)", ex.toString());
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SIP57.format(ex));
                Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + ex + "\nStage(SIP88): None");
            }

            // If reader has exited run no more
            if (reader.hasExited()) {
                // Returning here skips the delay below, so run sees exitDone at once and breaks.
                exitDone = true;
                return;
            }
        } catch (Exception ex) {
            // Set permanent error status
            Central.setSIStatus("E", ex.getMessage());
            // Catches failures thrown by hasExited or by the error handling above, and sets the
            // same Error status under its own code.
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(SIP69): Setting to OFF");
            Central.setRunning(FlowStatus.SchedStatus.Error, "Internal error(SIP68)", ex.toString());
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SIP68, ex);
            Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: " + ex + "\nStage(SIP103): None");
        }

        // Delay
        try {
            // Together with the pause in run, a normal pass waits about 20 seconds between read
            // calls: 10000 ms here plus 10000 ms there.
            sleep(10000L);
        } catch (InterruptedException ignored) {
        }
    }

    public boolean hasExited() {
        return exitDone;
    }
}
