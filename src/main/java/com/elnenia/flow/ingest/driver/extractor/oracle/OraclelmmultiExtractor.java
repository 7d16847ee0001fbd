/*
 * Processes numbered data files on a fixed thread pool and hands them back in sequence order.
 * getNextKey turns the previous key into the next sequence number. On its first call it records
 * files already on disk, then asks startNextFile to queue LMLocalThread jobs. It then polls the
 * shared files map under procLock until that sequence is done or the wait runs out. Workers report
 * through setDone or setError. processKey replays a remain file and the sequence's dat file
 * through processLine into a spool file, applies it with RowProcessor.processDatFile and deletes
 * the dat file.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class OraclelmmultiExtractor extends OraclelmExtractor {
    public static final String CONFIG_LM_THREAD_COUNT = "lm_threads";  
    public static final String CONFIG_LM_WAIT_MINS = "lm_wait";
    public static final int WAIT_FOR_COUNT = 12;
    public static final int WAIT_FOR_DELAY = 5;    
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    public static final long CONN_TIMEOUT = 5 * 60 * 1000L;    /* 5 mins */
    public static final int  FILE_DONE = 0;
    public static final int  FILE_IN_PROGRESS = 1;
        
    ThreadPoolExecutor executor;
    int threadCount = 4;
    int waitMins = 5;
    /**
     * Maps a sequence number to FILE_DONE or FILE_IN_PROGRESS; it is null until the first
     * getNextKey, and a missing key means not started or removed by setError.
     */
    HashMap <Integer,Integer> files = null;
    /**
     * Highest sequence already claimed or found; startNextFile always takes the next one from
     * lastSeqInput+1.
     */
    int lastSeqInput = 0;
    int threadInx = 1;
    String parentName;
    /**
     * Guards files and lastSeqInput, which the caller thread and pool workers share.
     */
    Object procLock = new Object();

    static final int defaultThreads = 4;

    public OraclelmmultiExtractor() {
        parentName = Thread.currentThread().getName();
        // The default is 4; a non-numeric value is logged and the field keeps 4.
        String tc = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN ,ConfigManager.CONFIG_VALUE_NULL, CONFIG_LM_THREAD_COUNT, "" + defaultThreads);
        if (tc != null) {
            try {
                threadCount = Integer.parseInt(tc);
            } catch (NumberFormatException ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value " + tc + " for " + CONFIG_LM_THREAD_COUNT);
            }
        }

        String wait =  Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, CONFIG_LM_WAIT_MINS, "5");

        if (wait != null) {
            try {
                waitMins = Integer.parseInt(wait);
            } catch (NumberFormatException ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value " + wait + " for " + CONFIG_LM_WAIT_MINS);
            }
        }
        // Created after the config is parsed so the pool size uses the configured thread count.
        executor = (ThreadPoolExecutor)Executors.newFixedThreadPool(threadCount);
    }

    public String getNextKey( String prevKey ) {
        int seq;
        try {
            // For example, prevKey "41" gives seq 42; a null or non-numeric key is wrapped in an
            // IngestException.
            seq = Integer.parseInt(prevKey) + 1;
        } catch (Exception ex) {
            throw new IngestException(ErrorCode.OLM76.format( ex.toString() +  " on parsing archive file sequence in " + prevKey), ex);
        }

        // First call only: consecutive dat files already present from seq on are marked done. With
        // 42 and 43 present and 44 missing, files holds 42 and 43, and lastSeqInput is 43.
        if (files == null) {
            files = new HashMap<Integer,Integer>();
            int i = seq;
            while( true ) {
                File f = new File(RowLmProcessor.getDatFile("" + i));
                if( !f.exists() ) break;
                files.put(i,FILE_DONE);
                Central.log(LogMessage.LOG_TYPE.INFO, "\tFound file " + i );
                i++;
            }
            lastSeqInput = i-1;
        }

        if( Central.getRunning() ) startNextFile();

        int waitForCount = WAIT_FOR_COUNT;
        // Only a sequence already tracked is waited for. Otherwise lastSeqInput is reset to seq-1
        // so the next startNextFile begins at seq, and null is returned.
        boolean tracked;
        synchronized (procLock) {
            tracked = files.get(seq) != null;
        }
        if (tracked) {
            long now = System.currentTimeMillis();
            // Each outer step polls 12 times, 5 s apart, then sleeps 5 s more: 65 s per step, so
            // the default 5 steps wait about 325 s.
            for (int i=0; i < waitMins; i++ ) {
                for (int j=0;  j< WAIT_FOR_COUNT; j++ ) {
                    synchronized (procLock) {
                        if (files.get(seq) != null && files.get(seq) == FILE_DONE ) {
                            // A done entry is removed once handed out, so the map holds only
                            // pending sequences.
                            files.remove(seq);
                            return("" + seq);
                        } else {
                            if (executor.getActiveCount() < threadCount && Central.getRunning()) startNextFile();
                        }
                    }
                    try{
                        Thread.sleep(WAIT_FOR_DELAY*1000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return(null);
                    }
                }
                // The counter drops once per outer step, so "Wait for file" is logged only every
                // 12th step.
                if (--waitForCount <= 0) {
                    Central.log(LogMessage.LOG_TYPE.INFO, "\tWait for file " + seq );
                    waitForCount = WAIT_FOR_COUNT;
                } 
                try{
                    Thread.sleep(WAIT_FOR_DELAY*1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return(null);
                }
            }
            // Adding 500 before dividing rounds the elapsed milliseconds to the nearest second.
            Central.log(LogMessage.LOG_TYPE.INFO, "Timeout(" + ((System.currentTimeMillis() - now + 500) / 1000) + ") on file "  + seq );
        } else { 
            synchronized(procLock) {
                lastSeqInput = seq-1;
            }
        }
        return(null);
        }

    boolean fileNotReady = false;

    HashMap <String, String> xidStatus;

    /**
     * Returns false without queuing when the next sequence (or, with the ahead option, the one
     * after it) has no key from the parent. A second miss in a row first sleeps 5*1000*6 = 30 s
     * while holding procLock. Otherwise it fills free pool threads with consecutive sequences.
     */
    private boolean startNextFile() {
       synchronized(procLock) { 

           while( files.get(lastSeqInput+1) != null ) lastSeqInput++;
           
           // check existing files
           while( true ) {
                // Dat files that already exist past lastSeqInput are marked done without starting
                // a worker.
                File f = new File(RowLmProcessor.getDatFile("" + (lastSeqInput+1)));
                if (!f.exists()) break;
                lastSeqInput++;
                setDone(lastSeqInput);
            }

            /* Process in seq order */
           boolean  lmAhead = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false);
           String nextProcSeq = "" + (lastSeqInput + 1);
           String aheadProcSeq = null;
           if (lmAhead) {
               aheadProcSeq = "" + (lastSeqInput + 2);
               if (super.getNextKey(aheadProcSeq) == null) {
                   if (fileNotReady) {
                        try{
                            Thread.sleep(WAIT_FOR_DELAY*1000*6);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                   }
                   fileNotReady = true;
                   return false;
               }
           } else {
               if (super.getNextKey( nextProcSeq ) == null) {
                   if (fileNotReady) {
                        try{
                            Thread.sleep(WAIT_FOR_DELAY*1000*6);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                   }
                   fileNotReady = true;
                   return false;
               }
           }
           fileNotReady = false;
           // Both strings are built by concatenation and are never null. So procingFile is true
           // here, and the loop stops only when the pool is full or the next sequence is already
           // tracked.
           boolean procingFile = lmAhead ? aheadProcSeq != null : nextProcSeq != null;
           while( executor.getActiveCount() < threadCount &&  procingFile)  {
               if (files.get(lastSeqInput+1) != null) break;
                lastSeqInput++;
               // The entry is marked before execute so a concurrent check sees the sequence as
               // claimed and does not start it twice.
               files.put(lastSeqInput,FILE_IN_PROGRESS);         // mark it started and run it

               /* Starting LM processor */ 
               executor.execute( new LMLocalThread( this,lastSeqInput));
               nextProcSeq = "" + (lastSeqInput + 1);
               aheadProcSeq = null;
               if (lmAhead) aheadProcSeq =  "" + (lastSeqInput + 2);
               procingFile = lmAhead ? aheadProcSeq != null : nextProcSeq != null;
         }
         if (!procingFile) return false;
         return true;
       }
    }

    public void setDone(int seq) {
        synchronized(procLock) { 
            files.put(seq,FILE_DONE);
        }
    }

    /**
     * Removing the entry means a waiting getNextKey no longer sees the sequence as done and keeps
     * polling until its wait ends.
     */
    public void setError(int seq) {
        synchronized(procLock) { 
            files.remove(seq);
        }
    }

    String lastSeq = null;
    @Override
    public BatchStatistics  processKey( String seq ) throws Exception {
        BatchStatistics result = new BatchStatistics();
        // Transaction states are rebuilt for every key; processLine fills them and processDatFile
        // reads them.
        xidStatus = new HashMap<String,String>();
        Map<String, String> rowKeys = snapshotRowKeys();
        boolean applied = false;

        PrintWriter out1 = null;
        BufferedReader inp = null;
        try { 
            // The spool file is overwritten on each call and gets the remain file's lines first,
            // then this sequence's lines.
            out1 = new PrintWriter(new OutputStreamWriter(new FileOutputStream(RowProcessor.SPOOL_DIR+ RowProcessor.OUT_TXN_FILE), "UTF-8"));
            try {
                // A missing or unreadable remain file is only logged as a warning, and processing
                // continues with the dat file.
                inp = new BufferedReader(new InputStreamReader(new FileInputStream(RowProcessor.SPOOL_DIR+RowProcessor.REMAIN_FILE),"utf-8"));
                String line;
                while((line = inp.readLine()) != null) {

                    processLine(out1, line);
                }
                inp.close();
            } catch (IOException ex) {
                // ignore missing remain file
                Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: No remain file"); 
            }


            String inpFile = RowLmProcessor.getDatFile(seq);
            inp = new BufferedReader(new InputStreamReader(new FileInputStream(inpFile),"utf-8"));
            String line;
            while((line = inp.readLine()) != null) {
                try{
                    processLine( out1 , line);
                    result.recCount++;
                } catch (Exception ex) {
                    // The reader is closed before rethrowing; applied stays false, so
                    // finishRowKeys sees a failed run.
                    ex.printStackTrace();
                    inp.close();
                    throw ex;
                }
            }
            inp.close();
            out1.close();
            if (out1.checkError()) throw new IOException("Error writing " + RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE);
            List<String> statRecs = new ArrayList<String> ();

            RowProcessor.processDatFile(  RowProcessor.SPOOL_DIR+ RowProcessor.OUT_TXN_FILE, xidStatus, writer , true, statRecs);
            lastSeq=seq;
            applied = true;
            (new File(inpFile)).delete();
        } finally {
            // Runs on both success and failure, with applied telling finishRowKeys which one
            // happened.
            if (out1 != null) out1.close();
            if (inp != null) {
                try {
                    inp.close();
                } catch (Exception ex) {}
            }
            finishRowKeys(applied, rowKeys);
        }

        return result;
    }

    private void processLine( PrintWriter out1, String line)
    {
        // A limit of 5 keeps any '|' inside the data field: "T|x1|d|I|a|b" gives data "a|b"; lines
        // with fewer than five fields are logged and skipped.
        String vals[] = line.split("\\|",5);
        if (vals.length < 5) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OMR363,"Bad line <"+ line +">");
        } else {
            String tab= vals[0];
            String xid = vals[1];
            String date = vals[2];
            String op = vals[3];
            String data = vals[4];
            // Only the first character of op is used, and an empty op throws
            // StringIndexOutOfBoundsException. Lines with op letters not listed here are dropped.
            switch (op.charAt(0)) {
                case 'E':
                case 'e':
                    // An E line only updates a transaction already seen in this run; for an unseen
                    // xid it is ignored.
                    if (xidStatus.get(xid) != null) xidStatus.put(xid,op);
                    break;
                case 'I':
                case 'i':
                case 'D':
                case 'd':
                case 'u':
                case 'y':
                    out1.println(""+tab+"|"+xid+"|"+date+"|"+op+"|"+data);
                    // The first row op seen for a transaction sets "O", unless an earlier line
                    // already set its status.
                    if (xidStatus.get(xid) == null) xidStatus.put(xid,"O");
                    break;
                case 'K':
                    // K lines are not copied directly; applyRememberedKey receives the spool
                    // writer and xidStatus.
                    applyRememberedKey( out1, xidStatus, tab, xid, date, data);
                    break;
                case 'N':
                    out1.println(""+tab+"|"+xid+"|"+date+"|"+op+"|"+data);
                    if (xidStatus.get(xid) == null) xidStatus.put(xid,"N");
                    break;
            }
        }
    }

}
