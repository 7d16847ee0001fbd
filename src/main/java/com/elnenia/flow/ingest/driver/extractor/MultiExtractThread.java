/*
 * Runs one table extract on its own thread. run() opens a customer-log scope for the table, names
 * the thread and asks the extractor for the rows between fromKey and toKey. Because run() can
 * neither return a value nor throw a checked exception, the outcome is left in public fields for
 * the thread's starter to read after it ends. On success the statistics go into result; on failure
 * extractError and exception are set. Recoverable SQL connection errors are retried after a 30
 * second pause, and any other exception ends the extract at once.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.main.Central;

import java.sql.SQLException;
import java.sql.SQLRecoverableException;

public class MultiExtractThread extends Thread {
    /**
     * Set only when extract returns normally; stays null when the thread ends through either error
     * path.
     */
    public BatchStatistics result;
    DbExtractor ext;
    public MDTable tab;
    public String fromKey;
    public String toKey;
    ExtractType type;
    /**
     * Always set together with exception, so a caller can test this flag and then read the cause.
     */
    public boolean extractError = false;
    public Exception exception;
    String threadName;

    public MultiExtractThread(DbExtractor extractor, MDTable table, String fKey, String tKey, ExtractType extType) {
        ext = extractor;
        tab = table;
        fromKey = fKey;
        toKey = tKey;
        type = extType;
    }

    public void setThreadName(String name) {
        threadName = name;
    }

    public void run() {
        // fileId stays null when Central has no sequence manager; the scope is still opened.
        String fileId = Central.getSeqManager() == null ? null : String.valueOf(Central.getSeqManager().getCurrentFileId());
        try (CustomerLog.Scope scope = CustomerLogContext.extract(type.operation(), ext.getJobRecord(), fileId, tab)) {
            Thread.currentThread().setName(threadName);
            Central.log(LogMessage.LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable());
            char xtype = tab.xferType.charAt(0);
            // retry recoverable connection errors up to 3 times, 30 seconds apart
            for (int i = 1; ; i++)
                try {
                    // The second argument is true for every type except DELTA_EXTRACT. For a delta
                    // it is true only when the table's xferType starts with 'F'; for example,
                    // DELTA_EXTRACT with xferType "F" passes true.
                    result = ext.extract(tab, type != ExtractType.DELTA_EXTRACT || xtype == 'F', fromKey, toKey);
                    break;
                } catch (SQLRecoverableException ex) {
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MET052, "Connection error " + ex);
                    // Attempts 1 to 3 sleep and loop again, and the fourth failure gives up, so
                    // extract is called at most four times with about 90 seconds of waiting.
                    if (i > 3) {
                        Central.log(LogMessage.LOG_TYPE.INFO, i + " retries for " + tab.getFullTable() + ". No more retries");
                        extractError = true;
                        exception = ex;
                        return;
                    }
                    Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in 30 seconds...");
                    try {
                        // An interrupt only cuts the pause short, and the next attempt starts at
                        // once.
                        sleep(30000);
                    } catch (InterruptedException exx) {
                    }
                } catch (Exception ex) {
                    // When the scope says it has reported the exception, only the formatted MET073
                    // text is logged; otherwise the exception itself goes to the log call.
                    if (scope.reported(ex))
                        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MET073.format(ex));
                    else
                        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MET073, ex);
                    
                    // For SQL failures the statement held in ext.sql is also logged through
                    // Tokenizer.dumpLine.
                    if (ex instanceof SQLException)
                        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MET073.format("bindump error " + Tokenizer.dumpLine(ext.sql)));

                    extractError = true;
                    exception = ex;
                    Central.log(LogMessage.LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable() + " in error and skipped");
                    return;
                }
            Central.log(LogMessage.LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable() + " complete (" + result.recCount + " records)");
        }
    }

}
