/*
 * Buffers change records per transaction so that only committed transactions reach the Writer.
 * While records arrive they are spooled to SPOOL_DIR+OUT_FILE, and xidStatus tracks each xid as
 * open, committed ("E") or aborted ("e"). The constructor first copies the previous round's
 * leftover records from REMAIN_FILE into the spool and marks their xids open. close() replays the
 * spool: records of committed xids go to the writer, aborted ones are dropped, and still-open ones
 * are written back to REMAIN_FILE for the next round.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.RecWriter;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.main.Central;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;

/*  This class acts like a filter.  It will write records as it is,
 *  but it checks the transaction level.  Incomplete transactions are
 *  captured for the next round.
 */

public class RowPGProcessor implements RowProcessorIntf,
      RecWriter
{
    public static String SPOOL_DIR = "./spool/";
    public static String OUT_FILE = "output.dat";
    public static String ERR_FILE = "output.err";
    public static String REMAIN_FILE = "outtemp.dat";
    public static String OUT_TXN_FILE = "outtxn.dat";

    /**
     * Read once in the constructor; it decides whether close() appends the commit timestamp to
     * committed data records.
     */
    private boolean hasSourceDate = false;

    Writer writer;
    /**
     * Values are "O" (open), "E" (committed) or "e" (aborted); an xid absent from the map has no
     * spooled records.
     */
    HashMap<String, String> xidStatus = new HashMap<String, String>();
    /**
     * Filled by end records, or by t, N or c records when unset, and read by close() as the source
     * date of that xid's records.
     */
    HashMap<String, String> xidTimestamp = new HashMap<String, String>();

    protected PrintWriter outTxn;

    public RowPGProcessor(Writer w)
      throws Exception
    {
        writer = w;
        // The spool is truncated each round, which is why the leftover records are copied into it
        // just below.
        outTxn = new PrintWriter(
            new OutputStreamWriter(
                new FileOutputStream(SPOOL_DIR+OUT_FILE, false), "UTF-8"));
        hasSourceDate = Central.hasSourceDateCol();
        // need to read the outTemp file and preload all the transactions
        try {
            BufferedReader inp = new BufferedReader(new InputStreamReader
                (new FileInputStream(SPOOL_DIR+REMAIN_FILE), "utf-8"));
            String line;
            while ((line = inp.readLine()) != null)
            {
                outTxn.println(line);
                // Spooled lines have the form tab|xid|date|op|data; the split limit of 4 keeps op
                // and data together in vals[3].
                String[] vals = line.split("\\|", 4); // tab, xid, date, op|data
                String xid = vals[1];
                if ( xidStatus.get(xid) == null )
                {
                    xidStatus.put(xid, "O"); // open
                }
            }
            inp.close();
        }
        catch (Exception ex)
        {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: No remain file");
        }
    }

    /**
     * Records given here all use xid "0" and an empty date, so they reach the writer only once a
     * record for xid "0" marks it committed.
     */
    public void write(String s)
    {
        String[] fld = s.split("\\|", 3); // tab, op, data

        writeRecord(fld[0], "0",   "", fld[1], fld[2] );
    }

    public void writeRecord(String tab, String xid, String date, String op, String data)
    {
        switch (op.charAt(0))
        {
          case 'i':
          case 'I':
          case 'u':
          case 'U':
          case 'd':
          case 'D':
              // The xid is marked open only the first time, so a later commit or abort status is
              // not overwritten by more data records.
              outTxn.println(tab+"|"+xid+"|"+date+"|"+op+"|"+data);
              if ( xidStatus.get(xid) == null )
              {
                  xidStatus.put(xid, "O"); // open
              }
              break; // default action: write to output
          case 'E':
          case 'e':
              // An end record for an xid with no data records is ignored, so it never creates an
              // entry for close() to act on.
              if ( xidStatus.get(xid) != null )
              {
                  // if txn was not seen, it has no data so don't write it.
                  xidStatus.put(xid, op);
                  xidTimestamp.put(xid, date);
              }
              break; // end commit
          case 't':
          case 'N':
          case 'c':
              // write the record and force a commit of its transaction.
              outTxn.println(tab+"|"+xid+"|"+date+"|"+op+"|"+data);
              // These records commit their own xid immediately, overriding an open status.
              xidStatus.put(xid, "E");
              if ( xidTimestamp.get(xid) == null )
              {
                  xidTimestamp.put(xid, date);
              }
              break;
        }
    }

    public void close()
      throws Exception
    {
        outTxn.close();
        BufferedReader inp = new BufferedReader(new InputStreamReader
            (new FileInputStream(SPOOL_DIR+OUT_FILE), "utf-8"));
        String line;
        PrintWriter remain = new PrintWriter(
            new OutputStreamWriter(
                new FileOutputStream(SPOOL_DIR+REMAIN_FILE), "utf-8"));
        PrintWriter error = new PrintWriter(
                    new OutputStreamWriter(
                      new FileOutputStream(SPOOL_DIR+ERR_FILE), "utf-8"));
        try {
        while ((line = inp.readLine()) != null)
        {
            String[] vals = line.split("\\|", 4); // tab, xid, date, op|data
            // A spooled line whose xid has no status goes to ERR_FILE instead of the writer or
            // REMAIN_FILE.
            String status = xidStatus.get(vals[1]);
            if ( status == null )
            {
                error.println(line); // shouldn't happen
                continue;
            }
            switch ( status )
            {
              case "O": // transaction still open -> roll over..
                    remain.println(line);
                    break;
              case "e": // do nothing.  transaction aborted
                    break;
              case "E": // committed
                    String ts = xidTimestamp.get(vals[1]);
                    // Records with op N, c or t are written without the timestamp; for example,
                    // the line "T1|42|ts|I|a" becomes "T1|I|a", then "ts|" is appended when
                    // hasSourceDate is set.
                    if ( vals[3].startsWith("N|") ||
                         vals[3].startsWith("c|") ||
                         vals[3].startsWith("t|")
                       )
                    {
                        writer.write(vals[0]+"|"+vals[3]);
                    } else {
                        writer.write(vals[0]+"|"+vals[3]+(hasSourceDate ? ts+"|" : ""));
                    }
                    break;
            }
        }
        } finally {
            remain.close();
            error.close();
            inp.close();
        }
    }

    public void abort()
    {
        if (outTxn != null)
        {
            outTxn.close();
        }
    }
}
