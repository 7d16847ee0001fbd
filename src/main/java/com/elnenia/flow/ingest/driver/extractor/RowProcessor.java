/*
 * Spools change records to a file, then passes only those of finished transactions to the Writer.
 * The constructor truncates the output file and copies in the lines left over by the previous run,
 * marking their transactions open. Each writeRecord call appends a pipe-joined record and updates
 * the transaction's status in xidStatus. close() re-reads the file through processDatFile, which
 * writes finished transactions to the writer, moves still-open ones to the remain file for the
 * next run, and sends malformed or unknown lines to the error file.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmExtractor;
import com.elnenia.flow.ingest.main.Central;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;

public class RowProcessor implements RowProcessorIntf {
    public static String SPOOL_DIR = "./spool/";
    public static String OUT_FILE = "output.dat";
    public static String ERR_FILE = "output.err";
    public static String REMAIN_FILE = "outtemp.dat";
    public static String OUT_TXN_FILE = "outtxn.dat";
    private boolean hasSourceDate = false;
    protected boolean hasSplitRows = false;
    Writer writer;

    /**
     * Maps a transaction id to "O" while it is open, or to the letter of its end record ("E" or
     * "e"). processDatFile acts on that letter when the spool is re-read.
     */
    HashMap<String, String> xidStatus = new HashMap<>();
    protected PrintWriter outTxn;

    public RowProcessor(Writer w) throws Exception {
        writer = w;
        // Passing false truncates the file. Remain lines survive only by being copied here,
        // because processDatFile later rewrites the remain file.
        outTxn = new PrintWriter(new OutputStreamWriter(new FileOutputStream(SPOOL_DIR + OUT_FILE, false), "UTF-8"));
        hasSourceDate = Central.hasSourceDateCol();
        try {
            // carry over records of transactions left open by the previous run
            BufferedReader inp = new BufferedReader(new InputStreamReader(new FileInputStream(SPOOL_DIR + REMAIN_FILE), "utf-8"));
            String line;
            while ((line = inp.readLine()) != null) {
                outTxn.println(line);
                // A limit of 4 keeps any pipes inside the data in the last field. vals[1] is the
                // transaction id.
                String vals[] = line.split("\\|", 4);
                String xid = vals[1];
                if (xidStatus.get(xid) == null) {
                    xidStatus.put(xid, "O");
                }
            }
            inp.close();
        } catch (Exception ex) {
            // On a first run there is no remain file, so this only warns and the processor starts
            // empty.
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: No remain file");
        }
    }

    @Override
    public void writeRecord(String tab, String xid, String date, String op, String data) {
        String rec = tab + "|" + xid + "|" + date + "|" + op + "|" + data;
        switch (op.charAt(0)) {
            // Split LOB parts are meant to fall through. They are spooled like data and also flag
            // hasSplitRows for the post-process log line.
            case 'y':
                hasSplitRows = true;
            case 'i':
            case 'u':
            case 'd':
            case 'U':
            case 'I':
            case 'D':
                // A record whose data is blank is not written, but it still opens its transaction.
                if (!OraclelmExtractor.isBlank(data))
                    printLine(outTxn, rec);
                if (xidStatus.get(xid) == null) {
                    xidStatus.put(xid, "O");
                }
                break;
            case 'E':
            case 'e':
                // An end marker for an id never seen, in this run or in the remain file, is
                // dropped. Otherwise the status becomes the marker letter: "E" later publishes the
                // records, while "e" makes processDatFile skip them. For example, xid 42 gets "O"
                // from an 'i' record and "E" from its end marker; without the marker it stays "O"
                // and is carried to the next run.
                if (xidStatus.get(xid) != null) {
                    xidStatus.put(xid, op);
                } //else skip delimiter from previous run
                break;
            // 'N', 'c' and 't' records close their transaction themselves by setting "E". 'M' is
            // spooled without changing the status.
            case 'N':
                printLine(outTxn, rec);
                xidStatus.put(xid, "E");
                break;
            case 'M':
                printLine(outTxn, rec);
                break;
            case 'c':
            case 't':
                printLine(outTxn, rec);
                xidStatus.put(xid, "E");
        }
    }

    private void printLine(PrintWriter out, String s) {
        out.println(s);
    }

    public void close() throws Exception {
        outTxn.close();

        // Second read of the file to split LOBs and remove uncommitted transactions
        if (hasSplitRows)
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(RP113): Split LOBs detected, Post process");
        // statRecs is null here, so 'N' lines are written but not collected.
        processDatFile(SPOOL_DIR+OUT_FILE, xidStatus, writer, hasSourceDate, null);
    }


    @Override
    public void abort() {
        if (outTxn != null) {
            outTxn.close();
        }
    }

    /**
     * Makes one pass over the spool file and routes each line by its transaction's status. The
     * remain and error files are replaced on every call.
     */
    public static void processDatFile(String inpFile, HashMap<String,String> xidStatus, Writer writer, boolean hasSourceDate, List<String> statRecs)
            throws IOException {
        LobBuffer buffer = new LobBuffer();
        String datRec, fullRec, delRec = null;
        BufferedReader inp = new BufferedReader(new InputStreamReader(new FileInputStream(inpFile), "utf-8"));
        PrintWriter remain = new PrintWriter(new OutputStreamWriter(new FileOutputStream(SPOOL_DIR + REMAIN_FILE),"utf-8"));
        PrintWriter error = new PrintWriter(new OutputStreamWriter(new FileOutputStream(SPOOL_DIR + ERR_FILE), "utf-8"));
        String line;
        try {
        while ((line=inp.readLine())!=null) {
            String vals[] = line.split("\\|", 4);
            if (vals.length<4) {
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RPR120,"Fewer values than expected in " + line);
                error.println(line);
                continue;
            }
            String status = xidStatus.get(vals[1]);
            // A transaction id missing from the map means an unknown transaction.
            if (status==null) {
                // records of unknown transactions go to the error file, end markers are dropped
                if (!(vals[3].startsWith("E|") || vals[3].startsWith("e|")))
                    error.println(line);
                continue;
            }
            if (status.equals("O")) {
                remain.println(line);
                continue;
            }
            if (status.equals("e")) continue;
            // 'N' output carries no table name: the writer gets "|" plus the op and data.
            if (status.equals("N")) {
                if (statRecs != null)
                    statRecs.add(line);
                writer.write("|" + vals[3]);
                continue;
            }
            if (status.equals("E")) {
                char op = vals[3].charAt(0);
                if (vals[3].startsWith("E|")) {
                    continue;
                } else if (op == 'N') {
                    if (statRecs != null)
                        statRecs.add(line);
                    writer.write("|" + vals[3]);
                } else  if (op == 'c' || op == 't') {
                    writer.write(vals[0] + "|" + vals[3]);
                } else {
                    // The table name is joined to the op and data, and the source date is appended
                    // when that column exists. For example, "T1|42|D1|i|a|b|" with hasSourceDate
                    // gives "T1|i|a|b|D1|".
                    fullRec = vals[0] + "|" + vals[3] + (hasSourceDate ? vals[2] + "|" : "") ;
                    if (op == 'd') {
                        writer.write(fullRec);
                        // The latest 'd' line is remembered so that a following 'u' can be paired
                        // with it in the LOB buffer.
                        delRec = line;
                    } else if (op == 'u') {
                        writer.write(fullRec);
                        buffer.addRecord(delRec, line);
                    } else if (op != 'y') {
                        writer.write(fullRec);
                    } else {
                        // split LOB part: merge into the buffered update record
                        if (buffer.isInBuffer(delRec)) {
                            datRec = buffer.getUpdateRecord(delRec, vals);
                            String vals2[] = datRec.split("\\|", 4);
                            fullRec = vals2[0] + "|" + vals2[3] + (hasSourceDate ? vals2[2] + "|" : "");
                            writer.write(fullRec);
                            buffer.addRecord(delRec, datRec);
                        } else {
                            // A 'y' line with no buffered update for the current 'd' line is
                            // logged and nothing is written for it.
                            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RPR189, "No u record for y <" + delRec + ">");
                        }
                    }
                }
            }
        } // while not eof
        } finally {
            remain.close();
            error.close();
            inp.close();
        }
    }

}
