/*
 * Streams row changes out of the MySQL binary log by running mysqlbinlog as a child process and
 * parsing its verbose text output on a background thread. The thread gathers the "### " row lines
 * into one command per INSERT, UPDATE or DELETE and keeps those whose schema.table is in tabList.
 * It puts them on a bounded queue that getRecord() drains with a one-second timeout. Callers set
 * the start key and the table set through startTableListRefresh(), addTable() and
 * finishTableListRefresh(), in that order, and the last call starts the thread if none is running.
 * When the thread fails it sets exit, and the next getRecord() or refresh starts a new thread from
 * lastKey.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.util.ProcessStream;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A class that reads change records from the MySQL binlog through mysqlbinlog and exposes a
 * getRecord() method to read one change at a time.
 * 
 */
public class MysqlChangeReader
{
  /**
   * Milliseconds without a queued change after which a position-only item is queued, so the
   * restart key still advances while the listed tables are idle.
   */
  public static final long STATS_INTERVAL = 10000;

  /**
   * The thread starts itself from its constructor, and run() reads parent.lastKey at once, so the
   * key must be set before one is created.
   */
  static class MysqlChangeThread extends Thread
  {
    public MysqlChangeThread(MysqlChangeReader rdr)
    {
      parent = rdr;
      ext = parent.extractor;
      start();
    }

    MysqlChangeReader parent;
    MysqlClmExtractor ext;

    @Override
    public void run()
    {
      Central.log(LogMessage.LOG_TYPE.INFO, "Info(MCR032): start reading binlog");
      String file = "";
      String statRec = "";
      Process p = null;
      try {
        String dburl = ext.getDbUrl();
        // The key is file name, extension and position joined by dots: for "binlog.000003.4",
        // fld[0] and fld[1] rebuild the file "binlog.000003" and fld[2] gives start position 4.
        String[] fld = parent.lastKey.split("\\.");
        List<String> args = new ArrayList<>();
        args.add("mysqlbinlog");
        args.add("--start-position=" + fld[2]);
        args.add("--base64-output=DECODE-ROWS");
        args.add("--host=" + ext.getParam("host"));

        // Optional port parameter - only add if explicitly specified
        String port = ext.getParam("port");
        if (port != null && port.length() > 0) {
          args.add("--port=" + port);
        }

        args.add("--user=" + ext.getParam("uid"));
        String pwd = ext.getParam("pwd");
        args.add("--read-from-remote-server");
        // The SSL mode is read from the JDBC URL text, so only these three exact sslMode values pass
        // an SSL mode to mysqlbinlog.
        if (dburl.contains("sslMode=REQUIRED"))
          args.add("--ssl-mode=REQUIRED");
        if (dburl.contains("sslMode=VERIFY_IDENTITY"))
          args.add("--ssl-mode=VERIFY_IDENTITY");
        if (dburl.contains("sslMode=VERIFY_CA"))
          args.add("--ssl-mode=VERIFY_CA");
        if (dburl.contains("serverSslCert=")) {
          // 14 is the length of "serverSslCert="; the value runs to the next "&" or to the end of
          // the URL.
          int inx1 = dburl.indexOf("serverSslCert=") + 14;
          int inx2 = dburl.indexOf("&", inx1);
          if (inx2 == -1)
            inx2 = dburl.length();
          // Arguments are passed without a shell, so the path must not be quoted
          String certPath = dburl.substring(inx1, inx2);
          args.add("--ssl-ca=" + certPath);
        }
        args.add("--verbose");
        // With --stop-never mysqlbinlog stays connected and waits for new events, so the read loop
        // below has no normal exit.
        args.add("--stop-never");
        file = fld[0] + "." + fld[1];
        args.add(file);

        ProcessBuilder builder = new ProcessBuilder(args);
        // The password is passed through the environment rather than the argument list
        if (pwd != null)
          builder.environment().put("MYSQL_PWD", pwd);
        p = builder.start();
        BufferedReader inp =
            new BufferedReader(new InputStreamReader(p.getInputStream(), "utf-8"));
        // Capture stderr to check for error messages
        ProcessStream errStream = new ProcessStream(p.getErrorStream());
        errStream.start();

        String line;
        statRec = "";
        long lastRecTS = System.currentTimeMillis();
        for (;;) {
          line = inp.readLine();
          if (line != null) {
            // A run of "### " lines is one block of decoded row events, gathered until the first
            // line without that prefix.
            if (line.startsWith("### ")) {
              List<List<String>> buffer = new ArrayList<>();
              List<String> cmd = new ArrayList<>();
              cmd.add(line.substring(4));
              buffer.add(cmd);
              for (;;) {
                line = inp.readLine();
                // At end of input in the middle of a block, wait briefly and read again while the
                // process is alive rather than dropping the partial block.
                if (line == null) {
                  if (!p.isAlive()) {
                    throw new RuntimeException("mysqlbinlog process terminated unexpectedly. "
                        + "Exit code: " + p.exitValue() + ", File: " + file
                        + ", Last position: " + statRec);
                  }
                  sleep(10);
                } else if (!line.startsWith("### ")) {
                  for (List<String> cmd2 : buffer) {
                    // Splitting on backticks puts schema and table at indexes 1 and 3: "INSERT
                    // INTO `shop`.`orders`" gives "shop" and "orders", so the key is
                    // "shop.orders"; lines with fewer parts are skipped.
                    String[] fld2 = cmd2.get(0).split("`");
                    if (fld2.length >= 4) {
                      String table = fld2[1] + "." + fld2[3];
                      boolean isValidTable = false;
                      // tabList is changed by addTable() and finishTableListRefresh() on other
                      // threads, so the lookup holds its lock.
                      synchronized (parent.tabList) {
                        isValidTable = parent.tabList.contains(table);
                      }
                      if (isValidTable) {
                        MysqlChangeItem mci =
                            new MysqlChangeItem(fld2[1], fld2[3], cmd2, file, statRec);
                        lastRecTS = System.currentTimeMillis();
                        // put() blocks while the queue holds 100 items, so mysqlbinlog output is
                        // not read again until getRecord() drains the queue.
                        parent.changeQueue.put(mci);
                      }
                    }
                  }
                  // The line that ended the block is kept in line and falls through to the
                  // end_log_pos check below.
                  break;
                } else {
                  // A new INSERT, UPDATE or DELETE line starts its own command; any other "### "
                  // line is added to the current command.
                  if (line.startsWith("### INSERT") || line.startsWith("### UPDATE")
                      || line.startsWith("### DELETE")) {
                    cmd = new ArrayList<>();
                    cmd.add(line.substring(4));
                    buffer.add(cmd);
                  } else {
                    cmd.add(line.substring(4));
                  }
                }
              }
            }

            if (line.contains("end_log_pos")) {
              statRec = line;
              // For example, if no item has been queued for more than 10000 ms, the next header
              // line produces a position-only item and restarts the timer.
              if (System.currentTimeMillis() - lastRecTS > STATS_INTERVAL) {
                MysqlChangeItem mci = new MysqlChangeItem(file, statRec);
                lastRecTS = System.currentTimeMillis();
                parent.changeQueue.put(mci);
              }
              // Follow a rotation to the next binlog file
              String tag = "Rotate to ";
              // The new file name runs from just after "Rotate to " up to the next space, and
              // later items and error messages carry it.
              if (line.contains(tag)) {
                int inx1 = line.indexOf(tag) + tag.length();
                int inx2 = line.indexOf(" ", inx1);
                file = line.substring(inx1, inx2);
              }
            }
          } else {
            // EOF
            // Check for any error messages from stderr
            String log = errStream.readResponse();
            if (log.length() > 0) {
              Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR191,
                  "mysqlbinlog stderr output - " + log);
              Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR192, "Binlog file: " + file
                  + ", Command may have encountered issues");
            }
            sleep(1000);
            // A dead process ends the thread through the catch below, while a live one is read
            // again after the one-second sleep.
            if (!p.isAlive()) {
              int exitCode = p.exitValue();
              String errorMsg =
                  "mysqlbinlog process terminated unexpectedly. " + "Exit code: " + exitCode
                      + ", File: " + file + ", Last position: " + statRec;
              throw new RuntimeException(errorMsg);
            }
          }
        }
      } catch (Exception ex) {
        // Add detailed error logging with context
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR186,
            "Failed to read binlog changes - " + ex.getMessage());
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR187,
            "Binlog file: " + file + ", Last position: " + statRec);
        if (ex.getCause() != null) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR188,
              "Root cause - " + ex.getCause().getMessage());
        }
        // Update metrics
        FlowMetrics.recordParsingError();
        ex.printStackTrace();
        if (p != null)
          p.destroy();
        // Marks the thread as failed, so that getRecord() and refreshThread() start a replacement.
        parent.exit = true;
      }
    }
  }

  MysqlChangeThread thread = null;
  /**
   * Tables to capture, as "schema.table"; access from other threads locks this set.
   */
  HashSet<String> tabList = new HashSet<>();
  /**
   * Working copy made by startTableListRefresh(); whatever is still in it after the addTable()
   * calls is removed from tabList.
   */
  List<String> removeList;
  MysqlClmExtractor extractor;
  boolean exit = false;
  /**
   * Key in file.extension.position form, read by each newly started thread.
   */
  String lastKey = null;
  LinkedBlockingQueue<MysqlChangeItem> changeQueue;

  /**
   * Constructor
   * 
   * @param ext extractor providing the connection parameters
   */
  public MysqlChangeReader(MysqlClmExtractor ext)
  {
    extractor = ext;
    // The capacity of 100 limits how far the reader thread can run ahead of getRecord().
    changeQueue = new LinkedBlockingQueue<>(100);
  }

  /**
   * Restart the reader thread if it is not running
   */
  public void refreshThread()
  {
    if (thread == null || exit) {
      Central.log(LogMessage.LOG_TYPE.INFO, "Info(MCR128): Log reader restarted");
      // Items from the previous thread are dropped because the new thread starts again from
      // lastKey.
      changeQueue.clear();
      exit = false;
      thread = new MysqlChangeThread(this);
    }
  }

  /**
   * Preparation to refresh the list of expected tables
   * 
   * @param fromKey last restart point that should be reused
   */
  public void startTableListRefresh(String fromKey)
  {
    // Must run before addTable(), which otherwise finds removeList null; the new lastKey only
    // takes effect when a thread is next started.
    removeList = new ArrayList<>(tabList);
    lastKey = fromKey;
  }

  /**
   * Add a single table to the table list
   * 
   * @param tab table to be added
   */
  public void addTable(String tab)
  {
    synchronized (tabList) {
      // A table already listed is taken off removeList and kept, and an unknown one is added;
      // adding the same name twice leaves one entry, since tabList is a set.
      if (!removeList.remove(tab))
        tabList.add(tab);
    }
  }

  /**
   * Clean up and remove tables that are no longer in the list
   */
  public void finishTableListRefresh()
  {
    synchronized (tabList) {
      for (String tab : removeList) {
        tabList.remove(tab);
      }
    }

    // Starts a reader only when none is running or the last one failed; a running thread keeps its
    // position and sees the new table set at once.
    refreshThread();
  }

  /**
   * Returns the next available change record
   * 
   * @return change record or null if none were available for given timeout
   */
  public MysqlChangeItem getRecord()
  {
    try {
      // A stopped reader is restarted, but this call still throws, so the caller's batch fails.
      if (thread == null || exit) {
        // Enhanced error message with context
        String errorDetails = "Binlog reader thread is not running. ";
        if (thread == null) {
          errorDetails += "Thread is null. ";
        }
        if (exit) {
          errorDetails += "Exit flag is set (likely due to previous error). ";
        }
        errorDetails += "Last key processed: " + (lastKey != null ? lastKey : "none");

        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR233,
            "Binlog reader failure detected - " + errorDetails);
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR234);
        refreshThread();
        throw new RuntimeException(ErrorCode.MCR213.format("Binlog reader not operational. "
            + errorDetails + " Restart attempted."));
      }
      // Waits up to one second; null means no change arrived, which callers take as the end of the
      // current batch.
      MysqlChangeItem item = changeQueue.poll(1000, TimeUnit.MILLISECONDS);
      return item;
    } catch (InterruptedException ex) {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.MCR235);
      // Interruption is reported as no record, so it ends the caller's loop the same way a timeout
      // does.
      return null;
    }
  }
}
