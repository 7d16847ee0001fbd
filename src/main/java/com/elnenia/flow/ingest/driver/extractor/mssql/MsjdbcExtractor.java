/*
 * Extracts SQL Server tables for the ingest pipeline, either through the inherited JDBC path or,
 * when the MS BCP setting is "Y", by running the bcp command-line tool into a spool file and
 * parsing that file back. extract chooses the path. extractBcp builds a SELECT from getExtractSql
 * and getExtractColList, may split an initial load into key ranges, fills in range limits with
 * appendLimits, runs executeCommand once per range, and rewrites each row as a pipe-joined record
 * on the shared writer. Range keys are hexadecimal strings: getToKey(MDTable) reads the highest
 * start_lsn and getString turns its bytes into hex, which setLimits and appendLimits prefix with
 * "0x". The other methods list schemas, tables and columns, map source types to destination types,
 * prepare sessions and report row and size counts.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ScheduledExtractor;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.loader.RdbmsUtilLoader;
import com.elnenia.flow.ingest.driver.loader.Slice;
import com.elnenia.flow.ingest.driver.loader.SliceExtent;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.ProcessStream;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MsjdbcExtractor extends JdbcExtractor implements ScheduledExtractor
{
   /**
    * In Java source "\\0" is a backslash followed by '0', so this is literal text for the bcp -t
    * and -r arguments. FILE_DELIMITER below holds a real NUL character and is the separator
    * splitLine and splitNextLine search for in the spool file, so the two must describe the same
    * separator.
    */
   public static final String BCP_DELIMITER = "#\\0~";

   public static final String FILE_DELIMITER = "#\0~";

   public static final String spoolDir = "./spool";

   /**
    * Each row holds four strings: a parameter key, an input type with width, a display label and a
    * Y/N flag. getDbUrl and executeCommand read the host, port, db, uid, pwd and options values
    * from params.
    */
   String[][] fields =
   {
      {"host", "text40", "Host name", "N"},
      {"port", "text5", "Port", "N"},
      {"db", "text10", "Database Name", "Y"},
      {"uid", "text20", "User Id", "Y"},
      {"pwd", "pass20", "Password", "Y"},
      {"pwd2", "pass20", "Confirm Password", "Y"},
      {"options*", "text50", "JDBC Options(optional)", "Y"},
   };

   @Override
   public String[][] getFields()
   {
      // Returns the field array itself, not a copy, so a caller's changes affect this instance.
      return (this.fields);
   }

   @Override
   public String getDriver()
   {
      return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
   }

   @Override
   public String getDbUrl()
   {
      String port = this.params.get("port");
      if (port == null || port.length() == 0)
      {
         port = "1433";
      }
      String dbName = this.params.get("db");
      if (dbName == null)
      {
         dbName = "";
      }
      else if (dbName.length() > 0)
      {
         dbName = ";DatabaseName=" + dbName;
      }
      String key = this.params.get("options");
      return "jdbc:sqlserver://"
         + this.params.get("host") 
         + ":" + port 
         + dbName
         + ((key == null || key.length() == 0) ? "" : ";" + key);
   }

   @Override
   public boolean isScheduled()
   {
      return true;
   }

   @Override
   public BatchStatistics extract(MDTable table, boolean init, 
                                  String fromKey, String toKey)
      throws Exception
   {
      // The sequence range is recorded before choosing a path, so both the bcp and JDBC paths see
      // it.
      setSeqs(fromKey, toKey);

      String flag =
         Central
            .getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                                                ConfigManager.CONFIG_SETTINGS_MS_BCP, "N").toUpperCase();

      // The setting defaults to "N". Only "Y", in any case, selects bcp; every other value falls
      // through to the inherited JDBC extract.
      if (flag != null && flag.toUpperCase().equals("Y"))
      {
         return (extractBcp(table, init, fromKey, toKey));
      }

      return (super.extract(table, init, fromKey, toKey));
   }

   public BatchStatistics extractNoBcp(MDTable table, boolean init, 
                                       String fromKey, String toKey)
      throws Exception
   {
      // Always uses the JDBC path, whatever the bcp setting is.
      Central.log(LogMessage.LOG_TYPE.INFO, "Info(ME108): Using JDBC");
      return (super.extract(table, init, fromKey, toKey));
   }

   public BatchStatistics extractBcp(MDTable table, boolean init, 
                                     String fromKey, String toKey)
      throws Exception
   {
      // stage is updated as the method goes on, so the catch block can log which step failed as
      // "MJE257-<stage>" before rethrowing.
      String stage = "1";
      String extractSql = null;
      Connection conn = null;
      BufferedReader inp = null;

      try
      {
         // tabId keys the spool file name in executeCommand and is handed back to closeTable with
         // the results.
         String tabId = this.jr.openTable(table.getFullTable(), true);
         conn = (Connection)createConnRetry();
         // For delta runs the table structure may be re-read on the same connection before any SQL
         // is built, so the column list matches the source.
         if (!init && refreshesStructureOnDelta())
         {
            table = refreshStructureForDelta(conn, table);
         }
         stage = "2";
         ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
         String extType = ct.getXferType(table.getFullTable());
         Map<String, String> map = ct.getTabDetails(table.getFullTable());
         /*
          * Retrieve the primary key column
          */
         String pkey = null;
         if (map != null)
            pkey = map.get("pkey");
         // Primary-key load types need a key even when no slicing is requested.
         if ((pkey == null || pkey.length() == 0)
               && (ConfigTabList.isLoadTypePkey(extType) || ConfigTabList.isLoadTypePkeyHist(extType)))
         {
            throw new IngestException("No primary key defined for table " + table.getFullTable());
         }
         stage = "3";
         int slices = 1;
         long sliceRecs = 0;
         String sliceCol = null;
         Slice slice = new Slice();
         if (init)
         {
            // Slicing settings apply only to initial loads. An unparsable value is logged and the
            // default stays in place: one slice, or zero records per slice.
            String s = map == null ? null : map.get("slices");
            if (s != null)
            {
               try
               {
                  slices = Integer.parseInt(s);
               }
               catch (Exception ex)
               {
                  Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JDE113, "Value " + s + " must be a number");
               }
            }
            s = map == null ? null : map.get("slice_recs");
            if (s != null)
            {
               try
               {
                  sliceRecs = Long.parseLong(s);
               }
               catch (Exception ex)
               {
                  Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JDE128, "Value " + s + " must be a number");
               }
            }
            if (slices > 1)
            {
               // Slicing requires more than one configured slice and a key. Only the first column
               // of a comma-separated key is used, e.g. "id, region" gives slice column "id".
               if (pkey == null || pkey.length() == 0) // Slicing needs a primary key column
               {
                  throw new IngestException(ErrorCode.JDE124.format("No primary key defined for table "
                        + table.getFullTable()));
               }
               String[] fld = pkey.split(",");
               sliceCol = fld[0].trim();
               // A slice_recs value of zero divides the table into the configured number of
               // slices. Otherwise each slice is capped at that record count. In both cases slices
               // is reset afterwards to the number of extents actually produced, which may differ
               // from the configured number.
               if (sliceRecs == 0)
               {
                  stage = "3a";
                  slice.setSliceExtentByCount(conn, table, sliceCol, slices); // divide table into slices.. slice recs may
                                                                              // vary
                  stage = "3b";
               }
               else
               {
                  stage = "3c";
                  slice.setSliceExtentBySize(conn, table, sliceCol, sliceRecs); // limit record count to "sliceRecs"..
                                                                                // slices may vary
                  stage = "3d";
               }
               slices = slice.getList().size();
            }
         }
         stage = "4";

         // getExtractSql adds the two '?' range placeholders only when sliceCol is non-null, that
         // is, only for a sliced initial load.
         extractSql = getExtractSql(table, init, fromKey, toKey, sliceCol);
         stage = "5";
         if (init)
         {
            writeCreateRec(table, this.writer, 'C');
         }
         stage = "6";

         if (!init)
         {
            // Replaces the first two '?' in the SQL, if any, with the quoted hex keys. SQL without
            // placeholders passes through unchanged.
            extractSql = appendLimits(extractSql, fromKey, toKey);
         }
         stage = "7";
         BatchStatistics stats = new BatchStatistics();
         // Counters are reset per table because they feed the TableResult written at the end.
         tabAppCount = 0;
         tabInsCount = 0;
         tabUpdCount = 0;
         tabDelCount = 0;
         // pkeyFlag is indexed by column position. Row field 0 is the operation code, so field i
         // maps to pkeyFlag[i - 1].
         boolean pkeyFlag[] = table.getPkeyFlags(pkey);
         // srcDate starts at the database's current UTC time and is then overwritten by each row's
         // trailing date field, so it ends at the date of the last row read.
         Date dbDate = getUtcDateFromDB(conn);
         stats.setExtractStart(this.fileId, getJobRecord().getFullRunId(), table.getFullTable(), fromKey, toKey);
         this.srcDate = dbDate;
         int nullRecCount = 0;
         // A complete row has colCount + 2 fields: the operation code, one field per column, and
         // the GETUTCDATE() value. For example, three columns give five fields.
         int colCount = table.colList.size();

         for (int sl = 0; sl < slices; sl++)
         {
            // stage combines the slice index with a step letter, e.g. slice 2 at step b logs
            // "62b".
            stage = "6" + sl;

            String sliceSql = extractSql;
            if (slices > 1)
            {
               SliceExtent se = slice.getList().get(sl);
               // Each slice takes its extent min as the inclusive bound and its max as the
               // exclusive bound, matching the ">= ?" and "< ?" clauses from getExtractSql. The
               // bounds are key values, not hex keys: numbers go in as they are, text quoted.
               sliceSql = extractSql.replace(sliceCol + " >= ?", sliceCol + " >= " + sliceBound(se.min))
                     .replace(sliceCol + " < ?", sliceCol + " < " + sliceBound(se.max));
            }

            stage = "6" + sl + "a";

            Central.log(LogMessage.LOG_TYPE.INFO, "Info(ME188): Stage pre-bcp");

            // Blocks until bcp exits, then returns the path of the spool file it wrote. It throws
            // if bcp returned a non-zero exit code.
            String fileName = executeCommand(tabId, table.db, sliceSql);

            Central.log(LogMessage.LOG_TYPE.INFO, "Info(ME190): Stage post-bcp");

            stage = "6" + sl + "b";
            // The same setting chooses the bcp output mode in getBcpParam, so the reader's charset
            // matches how bcp encoded the file.
            String srcFmt =
               Central
                  .getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                                                      ConfigManager.CONFIG_SETTINGS_SRC_FORMAT, "utf-8").toLowerCase();
            inp = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), srcFmt));
            String prevLine = null;
            String line;

            while ((line = inp.readLine()) != null)
            {
               // Empty physical lines are skipped.
               if (line.length() == 0)
                  continue;

               String[] fld = splitLine(line);
               int inx2 = 0;
               String lastLine = line;

               // A value may contain line breaks; read on until all columns are present
               while (fld.length < colCount + 2)
               {
                  // The inner loop stops at end of file even if the row is still short, and the
                  // short row is processed as it stands.
                  String line2 = inp.readLine();
                  inx2++;
                  if (line2 == null)
                  {
                     break;
                  }
                  // lastLine tells splitNextLine whether the previous physical line ended with the
                  // delimiter, which decides whether the new line continues the last value or
                  // starts a new one.
                  fld = splitNextLine(fld, line2, lastLine);
                  lastLine = line2;
               }

               // sb builds the record for every row. sb2 builds an extra record, only when isUpd
               // is set, that carries the op code "d" and only the primary-key values, leaving
               // other columns empty.
               StringBuffer sb = new StringBuffer();
               StringBuffer sb2 = new StringBuffer();
               boolean isUpd = false;

               for (int i = 0; i < fld.length; i++)
               {
                  if (i == 0)
                  {
                     if (fld[0].length() == 0)
                     {
                        Central.log(LogMessage.LOG_TYPE.ERROR, "Error: Bad record <" + line + ">");
                     }
                     // The first character of field 0 is the operation code. getExtractSql always
                     // emits the literal 'A', so rows read on this path are counted as appends.
                     switch (fld[0].charAt(0))
                     {
                     case 'A':
                        this.tabAppCount++;
                        break;
                     case 'D':
                        this.tabDelCount++;
                        break;
                     case 'I':
                        this.tabInsCount++;
                        break;
                     case 'U':
                        this.tabUpdCount++;
                        break;
                     case 'i':
                        this.tabUpdCount++;
                        if (!hasUpdates()) // Convert to upd if source does not have updates
                        {
                           sb2.append("d");
                           fld[i] = "i";
                           sb2.append('|');
                           isUpd = true;
                        }
                        break;
                     default:
                        break;
                     }
                  }
                  else if (isUpd)
                  {
                     // Non-key columns still get a separator, so field positions in the extra
                     // record line up with the main record.
                     if (pkeyFlag[i - 1])
                     {
                        sb2.append(clean(fld[i]));
                     }
                     sb2.append('|');
                  }

                  // Every field, including the operation code and the trailing date, is passed
                  // through clean and joined with '|'.
                  sb.append(clean(fld[i]));
                  sb.append('|');

                  if (i == fld.length - 1)
                  {
                     // The last field is the UTC date column. A blank value is counted and logged
                     // as a format error for that row.
                     this.srcDate = getUtcDateFromStr(fld[i]);
                     if (fld[i].trim().length() == 0)
                     {
                        nullRecCount++;
                        Central.log(LogMessage.LOG_TYPE.INFO, "Info: Line format error <" + line + ">");
                     }
                  }
               }
               stats.recCount++;
               // Drops the trailing '|' added after the last field.
               sb.deleteCharAt(sb.length() - 1);

               if (isUpd)
               {
                  sb2.deleteCharAt(sb2.length() - 1);
                  this.writer.write(table.getFullTable() + "|" + sb2.toString());
               }
               // Only adjacent identical records are suppressed, because prevLine holds just the
               // last record written. The extra record from sb2 is still written when the main
               // record is skipped.
               if (prevLine == null || !prevLine.equals(sb.toString()))
               {
                  this.writer.write(table.getFullTable() + "|" + sb.toString());
                  prevLine = sb.toString();
               }
               // Flushing after each row keeps output current even if a later row fails.
               this.writer.flush();
            }
            inp.close();
            // nullRecCount is not reset between slices, so each slice's warning reports the
            // running total.
            if (nullRecCount > 0)
            {
               Central
                  .log(LogMessage.LOG_TYPE.WARNING, 
                       ErrorCode.ME260, nullRecCount + " records found with no source date for " + toKey);
            }
            Central
               .log(LogMessage.LOG_TYPE.INFO, "Info(ME260): Stage post-process of " + stats.recCount + " rows");

            stage = "6" + sl + "c";
            // The spool file is deleted only after it has been read fully. A failure earlier
            // leaves it in place.
            new File(fileName).delete();
            stage = "6" + sl + "d";
         }
         // The end of extract uses srcDate, i.e. the date field of the last row read, or the
         // database time if no rows were read.
         stats.setExtractEnd(this.srcDate);
         this.writer.write(stats.getFullStatsRec());
         setSeqs(fromKey, toKey);
         TableResult tr = new TableResult();
         tr.msg = "";
         tr.extract = true;
         tr.success = true;
         tr.init = init;
         // The TableResult carries the four operation counts gathered while reading all slices.
         tr.srcDate = null;
         tr.appCount = this.tabAppCount;
         tr.insCount = this.tabInsCount;
         tr.updCount = this.tabUpdCount;
         tr.delCount = this.tabDelCount;
         this.jr.closeTable(tabId, tr);
         this.jr.addFileRecCount(stats.recCount);
         stage = "7";
         conn.close();
         return (stats);
      }
      catch (Exception ex)
      {
         // Logs the failed stage with the exception message and rethrows, so callers still see the
         // original exception.
         Central.log(LogMessage.LOG_TYPE.ERROR, "Error(MJE257-" + stage + "): " + ex.getMessage());
         if (inp != null)
         {
            try
            {
               inp.close();
            }
            catch (Exception e)
            {
            }
         }
         if (conn != null)
         {
            try
            {
               conn.close();
            }
            catch (Exception e)
            {
            }
         }
         throw ex;
      }
   }

   /**
    * Splits a line into its component value parts
    *
    * @param line line to be split (CR stripped off)
    * @return the value parts
    */
   protected String[] splitLine(String line)
   {
      // Example, with D for the delimiter: "ADD5Dx" gives ["A", "", "5", "x"]. A trailing
      // delimiter produces no empty last element, because the loop ends once start reaches len:
      // "AD5D" gives ["A", "5"]. This is why splitNextLine checks whether the previous line ended
      // with the delimiter.
      ArrayList<String> list = new ArrayList<String>();

      int len = line.length();
      int start = 0;
      int inx;
      int delimLength = FILE_DELIMITER.length();

      while (start < len)
      {
         inx = line.indexOf(FILE_DELIMITER, start);
         if (inx == -1)
         {
            list.add(line.substring(start, len));
            start = len;
            break;
         }
         list.add(line.substring(start, inx));
         start = inx + delimLength;
      }
      String[] array = new String[list.size()];
      return (list.toArray(array));
   }

   protected String[] splitNextLine(String[] fld, String line, String lastLine)
   {
      // A line without a delimiter that follows a line not ending in one is part of the same
      // value, so it is appended with a space in place of the line break.
      int inx = line.indexOf(FILE_DELIMITER);

      if (inx == -1 && !lastLine.endsWith(FILE_DELIMITER)) // Continues on yet another line (Append to last value part)
      {
         int i = fld.length - 1; // Last value part
         fld[i] = fld[i] + " " + line; // Append to it
         return (fld);
      }

      // Otherwise, the last value (or an empty one, if the previous line ended with a delimiter)
      // is removed, joined with the new line and re-split. Example, with D for the delimiter:
      // fields ["A", "1", "ab"] and line "cdD7" give ["A", "1", "ab cd", "7"].
      ArrayList<String> list = new ArrayList<String>(Arrays.asList(fld));

      if (lastLine.endsWith(FILE_DELIMITER))
      {
         list.add("");
      }
      line = list.remove(list.size() - 1) + " " + line; // Remove last part

      int len = line.length();
      int start = 0;
      int delimLength = FILE_DELIMITER.length();

      while (start < len)
      {
         inx = line.indexOf(FILE_DELIMITER, start);
         if (inx == -1)
         {
            list.add(line.substring(start, len));
            start = len;
            break;
         }
         list.add(line.substring(start, inx));
         start = inx + delimLength;
      }
      String[] array = new String[list.size()];
      return (list.toArray(array));
   }

   protected String appendLimits(String sql, String fromKey, String toKey)
      throws Exception
   {
      // Example: "x >= ? AND x < ?" with keys "00A1" and "00FF" becomes "x >= '0x00A1' AND x <
      // '0x00FF'", the same strings setLimits binds on the JDBC path.
      int inx = sql.indexOf("?");
      if (inx != -1)
      {
         sql = sql.substring(0, inx) + "'0x" + fromKey + "'" + sql.substring(inx + 1);
      }
      inx = sql.indexOf("?");
      if (inx != -1)
      {
         sql = sql.substring(0, inx) + "'0x" + toKey + "'" + sql.substring(inx + 1);
      }
      return (sql);
   }

   private static String sliceBound(Object value)
   {
      return value instanceof String ? "'" + ((String) value).replace("'", "''") + "'" : value.toString();
   }

   protected String executeCommand(String tabId, String db, String qry)
      throws Exception
   {
      // bcp writes to a spool file named after tabId in the loader's spool directory and writes
      // its error rows to the same path plus ".err".
      String fileName = RdbmsUtilLoader.getDirName() + '/' + RdbmsUtilLoader.getSpoolFileName("file", tabId);

      // Every double quote in the query is doubled before it becomes the bcp query argument, e.g.
      // "T" becomes ""T"".
      qry = qry.replaceAll("\"", "\"\"");

      String port = this.params.get("port");
      List<String> cmdInp = new ArrayList<String>();
      cmdInp.add("bcp");
      cmdInp.add(qry);
      cmdInp.add("queryout");
      cmdInp.add(fileName);
      cmdInp.add("-e");
      cmdInp.add(fileName + ".err");
      cmdInp.add("-S");
      // The server argument is "host,port", or just the host when no port is configured.
      cmdInp.add(this.params.get("host") + (port == null || port.length() == 0 ? "" : "," + port));
      // A database name that starts with '/' or '-' is joined to -d as one argument, so it is not
      // read as a separate option.
      if (db.charAt(0) == '/' || db.charAt(0) == '-')
      {
         cmdInp.add("-d" + wrap(db));
      }
      else
      {
         cmdInp.add("-d");
         cmdInp.add(wrap(db));
      }
      cmdInp.add("-U");
      cmdInp.add(this.params.get("uid"));
      // getBcpParam returns space-padded text, which is trimmed and split into separate arguments,
      // e.g. " -c -C 65001 " becomes "-c", "-C", "65001".
      cmdInp.addAll(Arrays.asList(getBcpParam().trim().split("\\s+")));
      cmdInp.add("-P");
      cmdInp.add("{" + this.params.get("pwd") + "}");
      // Field and row terminators both use the delimiter, and rows also end with a newline. Each
      // row line therefore ends with the delimiter, which splitLine drops, and that makes the
      // colCount + 2 completeness check in extractBcp hold. -q turns on quoted identifiers, which
      // the double-quoted names in getExtractSql rely on.
      cmdInp.add("-t" + BCP_DELIMITER);
      cmdInp.add("-r" + BCP_DELIMITER + "\\n");
      cmdInp.add("-q");
      cmdInp.add("-b");
      cmdInp.add("100000");
      try
      { 
         // exec with an array runs bcp without a shell, so each list element reaches it as exactly
         // one argument.
         final Process p = Runtime.getRuntime().exec(cmdInp.toArray(new String[0]));
         final OutputStream out = p.getOutputStream();
         // stdout and stderr are each read on their own ProcessStream thread while waitFor blocks.
         // stdin is closed at once because bcp is given no input.
         final ProcessStream outStream = new ProcessStream(p.getInputStream());
         outStream.start();
         final ProcessStream errStream = new ProcessStream(p.getErrorStream()); 
         errStream.start();
         out.close();
         int exitCode = p.waitFor();
         if (exitCode != 0)
         {
            // On failure both captured outputs are logged line by line before throwing. The spool
            // and .err files are left in place.
            String log = outStream.getResponse();
            String[] lines = log.split("\\n");
            Central.log(LogMessage.LOG_TYPE.ERROR, "Extract error - Standard output of session below");
            for (int i = 0; i < lines.length; i++)
            {
               Central.log(LogMessage.LOG_TYPE.INFO, "\t" + lines[i]);
            }
            log = errStream.getResponse();
            lines = log.split("\\n");
            Central.log(LogMessage.LOG_TYPE.ERROR, "Extract error - Standard error of session below");
            for (int i = 0; i < lines.length; i++)
            {
               Central.log(LogMessage.LOG_TYPE.INFO, "\t" + lines[i]);
            }
            throw new IngestException(ErrorCode.MJE369.format());
         }
         // The .err file is removed only after a zero exit code.
         new File(fileName + ".err").delete();
         return (fileName);
      } 
      catch (Exception e)
      {
         throw e;
      }
   }

   public String getBcpParam()
   {
      String srcFmt =
         Central
            .getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                                                ConfigManager.CONFIG_SETTINGS_SRC_FORMAT, "utf-8").toLowerCase();
      // The source format setting is compared in lower case: "utf-8" gives character mode with
      // code page 65001, "utf-16" gives -w, and anything else gives plain -c.
      if (srcFmt.equals("utf-8"))
         return (" -c -C 65001 "); // UTF-8
      else if (srcFmt.equals("utf-16"))
         return (" -w "); // Unicode
      else
         return (" -c "); // ASCII
   }

   @Override
   protected void setLimits(PreparedStatement stmt, String fromKey, String toKey)
      throws Exception
   {
      // The JDBC path binds the same "0x"-prefixed hex strings that appendLimits inlines on the
      // bcp path.
      stmt.setString(1, "0x" + fromKey);
      stmt.setString(2, "0x" + toKey);
   }

   @Override
   protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey, String sliceCol)
   {
      // Output column order is: the literal 'A', each table column (each preceded by a comma from
      // getExtractColList), then GETUTCDATE(). Example: columns id INT and name for "S"."dbo"."T"
      // give SELECT 'A', CAST("id" AS VARCHAR), "name", GETUTCDATE() FROM "S"."dbo"."T". A null db
      // omits the database prefix.
      StringBuffer sb = new StringBuffer();
      sb.append("SELECT\n");
      sb.append("'A'");
      sb.append(getExtractColList(tab));
      sb.append(",");
      sb.append(getUtcDateExpr());
      sb.append("\nFROM ");
      if (tab.db != null)
      {
         sb.append("\"" + tab.db + "\"");
         sb.append(".");
      }
      sb.append("\"" + tab.schema + "\"");
      sb.append(".");
      sb.append("\"" + tab.table + "\"");
      if (sliceCol != null)
      {
         sb.append("\nWHERE " + sliceCol + " >= ?");
         sb.append("\nAND   " + sliceCol + " < ?");
      }
      return (sb.toString());
   }

   @Override
   protected String getExtractColList(MDTable tab)
   {
      // Each column is converted to text in SQL so that bcp's character output carries a
      // consistent format. Columns with procType 1 become a single-space placeholder under their
      // own alias. Binary types are rendered as hex through style 2.
      StringBuffer sb = new StringBuffer();
      Iterator<MDColumn> it = tab.colList.iterator();
      while (it.hasNext())
      {
         sb.append(",\n");
         MDColumn ec = it.next();
         String colType = ec.colType.toUpperCase();
         sb.append('\t');
         if (ec.procType == 1)
         {
            sb.append("' ' AS ");
            sb.append(wrap(ec.colName));
         }
         else if (colType.equals("BIGINT") || colType.equals("BIT") || colType.equals("DATE")
               || colType.equals("DECIMAL") || colType.equals("INT") || colType.equals("NUMERIC")
               || colType.equals("SMALLINT") || colType.equals("TINYINT"))
         {
            sb.append("CAST(\"");
            sb.append(ec.colName);
            sb.append("\" AS VARCHAR)");
         }
         else if (colType.equals("MONEY"))
         {
            sb.append("CAST(CAST(\"");
            sb.append(ec.colName);
            sb.append("\" AS DECIMAL(19,4)) AS VARCHAR)");
         }
         else if (colType.equals("SMALLMONEY"))
         {
            sb.append("CAST(CAST(\"");
            sb.append(ec.colName);
            sb.append("\" AS DECIMAL(10,4)) AS VARCHAR)");
         }
         else if (colType.equals("FLOAT") || colType.equals("REAL"))
         {
            // STR with length 38 and 38 decimals, then LTRIM, drops the left padding STR adds.
            sb.append("LTRIM(STR(\"");
            sb.append(ec.colName);
            sb.append("\", 38, 38))");
         }
         else if (colType.equals("DATETIME") || colType.equals("DATETIME2") || colType.equals("SMALLDATETIME"))
         {
            // Style 21 gives the yyyy-mm-dd hh:mi:ss form with fractional seconds.
            sb.append("CONVERT(VARCHAR, \"");
            sb.append(ec.colName);
            sb.append("\", 21)");
         }
         else if (colType.equals("TIME"))
         {
            // Style 8 gives hh:mi:ss. The CASE keeps NULL as NULL rather than converting it.
            sb.append("CASE WHEN \"" + ec.colName + "\" IS NULL THEN NULL ELSE CONVERT(VARCHAR, \"" + ec.colName
               + "\", 8) END");
         }
         else if (colType.equals("CLOB"))
         {
            sb.append("' '");
         }

         else if (colType.equals("VARBINARYx"))
         {
            if (ec.colSize <= 4096 && ec.colSize != -1)
            {
               sb.append(
                     "cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )"
                           + "','varchar(" + (2 * ec.colSize) + ")')");
            }
            else
            {
               sb.append(
                     "cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )"
                           + "','varchar(max)')");
            }
         }

         else if (colType.equals("IMAGE") || colType.equals("VARBINARY") || colType.equals("BINARY"))
         {
            sb.append("CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), \"" + ec.colName + "\"), 2)");
         }

         else if (colType.equals("TIMESTAMP"))
         {
            sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\"" + ec.colName + "\") )" + "','varchar(16)')");
         }
         else if (colType.equals("BINARYx"))
         {
            if (ec.colSize > 4096) // Unlimited
            {
               sb.append("CONVERT(CHAR(MAX),\"");
            }
            else
            {
               sb.append("CONVERT(CHAR(" + (2 * ec.colSize) + "),\"");
            }
            sb.append(ec.colName);
            sb.append("\", 2)");
         }
         else if (colType.equals("DATETIMEOFFSET"))
         {
            // Casting to DATETIME2(7) drops the offset, and style 21 then gives 27 characters with
            // seven fractional digits. Keeping the first 26 leaves six fractional digits, matching
            // the DATETIME(6) destination type in mapColType.
            sb.append("SUBSTRING(CONVERT(VARCHAR, CAST(\"");
            sb.append(ec.colName);
            sb.append("\" AS DATETIME2(7)), 21), 1, 26)");
         }

         else
         {
            sb.append("\"" + ec.colName + "\"");
         }
      }
      return (sb.toString());
   }

   @Override
   public String getToKey() throws Exception
   {
      String toKey = null;
      return (toKey);
   }

   @Override
   public String getToKey(MDTable table) throws Exception
   {
      String toKey = null;
      // Opens its own connection with the catalog set to the table's database and closes it after
      // the query.
      Connection conn = createConn();
      conn.setCatalog(table.db);

      Central.log(LogMessage.LOG_TYPE.DEBUG, "Connected EXT (" + conn + ")");

      // The highest start_lsn in the CDC mapping table becomes the upper range key, converted by
      // getString to uppercase hex.
      this.sql = "SELECT MAX(start_lsn)\n"
            + "FROM cdc.lsn_time_mapping";

      try (PreparedStatement stmt = conn.prepareStatement(this.sql); ResultSet rs = stmt.executeQuery())
      {
         if (rs.next())
         {
            byte[] val = rs.getBytes(1);
            toKey = val == null ? null : getString(val); // no LSN mapped yet: no key
         }
      }
      finally
      {
         conn.close();
      }
      Central.log(LogMessage.LOG_TYPE.DEBUG, "Disconnected EXT (" + conn + ")");
      return (toKey);
   }

   @Override
   public boolean isSystemObject(String tab)
   {
      // Index 1 is the part that getSchemas and getTables fill with the schema name. The schemas
      // information_schema and cdc, and any schema starting with db_, are treated as system
      // objects in any case and filtered from those lists.
      String[] fld = TabUtils.splitEncodedTable(tab);
      if (fld[1] != null &&
         (fld[1].toLowerCase().equals("information_schema") || fld[1].toLowerCase().equals("cdc") || fld[1].toLowerCase().startsWith("db_")))
      {
         return (true);
      }
      return (false);
   }

   @Override
   protected String getColType(MDColumn ec)
   {
      // Normal mode logs a warning for unknown types. getDestinationColType passes quiet=true and
      // suppresses it.
      return (mapColType(ec, false)); // Normal mode
   }

   @Override
   public String getDestinationColType(MDColumn ec)
   {
      return (mapColType(ec, true)); // Checking mode
   }

   private String mapColType(MDColumn ec, boolean quiet)
   {
      String colType = ec.colType.toUpperCase();
      if (colType.endsWith(" IDENTITY"))
      {
         // Strips the 9-character " IDENTITY" suffix, leading space included, so "INT IDENTITY"
         // maps like "INT" to INTBYTE(4).
         colType = colType.substring(0, colType.length() - 9);
      }
      if (colType.equals("BIGINT"))
      {
         return ("INTBYTE(8)");
      }
      if (colType.equals("INT"))
      {
         return ("INTBYTE(4)");
      }
      if (colType.equals("SMALLINT"))
      {
         return ("INTBYTE(2)");
      }
      if (colType.equals("TINYINT"))
      {
         return ("INTBYTE(1)");
      }
      else if (colType.equals("UNIQUEIDENTIFIER")) // GUID
      {
         return ("VARCHAR(40)");
      }
      else if (colType.equals("MONEY") || colType.equals("SMALLMONEY") || colType.equals("NUMERIC")
            || colType.equals("DECIMAL") || colType.equals("DECIMAL() IDENTITY"))
      {
         return ("NUMBER(" + ec.colSize + "," + ec.colScale + ")");
      }
      else if (colType.equals("BIT"))
      {
         return ("BIT");
      }
      else if (colType.equals("FLOAT"))
      {
         // Example: float(53) gives DOUBLE, while float(24) or smaller gives FLOAT.
         return ec.colSize < 25 ? "FLOAT" : "DOUBLE";
      }
      else if (colType.equals("REAL"))
      {
         return ("FLOAT");
      }
      else if (colType.equals("DATE"))
      {
         return ("DATE");
      }
      else if (colType.equals("TIME"))
      {
         return ("TIME(6)");
      }
      else if (colType.equals("SMALLDATETIME"))
      {
         return ("DATETIME");
      }
      else if (colType.equals("DATETIME") || colType.equals("DATETIMEOFFSET") || colType.equals("DATETIME2"))
      {
         return ("DATETIME(6)");
      }
      else if (colType.equals("_SRC_DATE"))
      {
         return ("TIMESTAMP");
      }
      else if (colType.equals("CHAR") || colType.equals("VARCHAR"))
      {
         // A size outside 0..4096 becomes "*", e.g. VARCHAR with size -1 maps to "VARCHAR(*)". The
         // type name keeps its original case from ec.colType.
         return (ec.colType + "(" + ((ec.colSize <= 4096) && (ec.colSize >= 0) ? ec.colSize : "*") + ")");
      }
      else if (colType.equals("NTEXT"))
      {
         return ("VARCHAR(*)");
      }
      else if (colType.equals("TEXT"))
      {
         return ("VARCHAR(*)");
      }
      else if (colType.equals("TIMESTAMP"))
      {
         return "VARCHAR(16)";
      }
      else if (colType.equals("BINARY"))
      {
         return "VARBINARY(" + ec.colSize + ")";
      }
      else if (colType.equals("VARBINARY"))
      {
         return (ec.colSize <= 4096 && ec.colSize >= 0 ? "VARBINARY(" + ec.colSize + ")" : "LONGBLOB");
      }
      else if (colType.equals("NCHAR") || colType.equals("NVARCHAR"))
      {
         // National character types allow explicit sizes up to 8000 before falling back to "*".
         return (ec.colType + "(" + ((ec.colSize <= 8000) && (ec.colSize >= 0) ? ec.colSize : "*") + ")");
      }
      else if (colType.equals("XML"))
      {
         return "VARCHAR(*)";
      }
      else if (colType.equals("IMAGE"))
      {
         return "LONGBLOB";
      }
      // Unrecognised types are returned as their uppercased source name.
      return (unknownColType(ec, colType, quiet));
   }

   protected String unknownColType(MDColumn ec, String colType, boolean quiet)
   {
      if (!quiet) // Default behavior - don't throw errors. Checking method for column will do that
         Central.log(LogMessage.LOG_TYPE.WARNING, "Warning (MSE795): Unknown type " + colType + " for column " + ec.colName);
      return (colType);
   }

   public List<String> getSchemas(Connection conn, String db)
      throws SQLException
   {
      // "default" means no catalog filter, so it is passed to the metadata call as null.
      if (db != null && db.equals("default"))
      {
         db = null;
      }
      DatabaseMetaData dbmd = conn.getMetaData();
      List<String> list = new ArrayList<String>();
      ResultSet rs = dbmd.getSchemas(db, null);
      while (rs.next())
      {
         String sch = rs.getString("TABLE_SCHEM");
         if (isSystemObject(TabUtils.joinEncodedTable(db, sch, "")))
         {
            continue;
         }
         list.add(sch);
      }
      rs.close();
      // Schemas and tables are returned sorted, with system objects already removed.
      Collections.sort(list);
      return (list);
   }

   @Override
   protected void setupSession(Connection conn, MDTable table)
      throws SQLException
   {
      try
      {
         // The catalog switch and both SET statements run in order on the same connection. A
         // failure logs MJE328 and rethrows.
         conn.setCatalog(table.db);
         try (PreparedStatement stmt = conn.prepareStatement("SET NUMERIC_ROUNDABORT OFF"))
         {
            stmt.execute();
         }
         try (PreparedStatement stmt =
               conn.prepareStatement(
                                     "SET ANSI_NULLS, ANSI_PADDING, ANSI_WARNINGS, ARITHABORT, CONCAT_NULL_YIELDS_NULL, QUOTED_IDENTIFIER ON"))
         {
            stmt.execute();
         }
      }
      catch (SQLException ex)
      {
         Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MJE328);
         throw ex;
      }
   }

   @Override
   public List<String> getTables(Connection conn, String db, String sch)
      throws SQLException
   {
      if (db != null && db.equals("default"))
      {
         db = null;
      }
      DatabaseMetaData dbmd = conn.getMetaData();
      List<String> list = new ArrayList<String>();
      String[] types = getTableTypes();
      // Escape pattern characters in the schema name before passing it as a search pattern
      StringBuffer sb = new StringBuffer(sch);
      // Example: "my%sch" becomes "my\%sch". The i++ steps over the inserted backslash so it is
      // not escaped again.
      for (int i = 0; i < sb.length(); i++)
      {
         if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%')
         {
            sb.insert(i, '\\');
            i++;
         }
      }
      // A null table pattern returns every table of the configured types in that schema.
      ResultSet rs = dbmd.getTables(db, sb.toString(), null, types);
      rs.setFetchSize(5000);
      while (rs.next())
      {
         String tab = rs.getString("TABLE_NAME");
         if (isSystemObject(TabUtils.joinEncodedTable(db, sch, tab)))
         {
            continue;
         }
         list.add(tab);
      }
      rs.close();
      Collections.sort(list);
      return (list);
   }

   /**
    * Retrieve list of columns in a table
    *
    * @param conn connection to db
    * @param db   encoded database name
    * @param sch  schema name
    * @param tab  table name
    * @return list of columns in table
    */
   @Override
   public List<String> getColListForTable(Object conn, String db, String sch, String tab)
      throws SQLException
   {
      List<String> cols = new ArrayList<String>();

      // Schema and table are escaped the same way as in getTables because both are passed as
      // search patterns. The database name is passed unchanged.
      StringBuffer sb = new StringBuffer(sch);
      for (int i = 0; i < sb.length(); i++)
      {
         if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%')
         {
            sb.insert(i, '\\');
            i++;
         }
      }
      sch = sb.toString();

      sb = new StringBuffer(tab);
      for (int i = 0; i < sb.length(); i++)
      {
         if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%')
         {
            sb.insert(i, '\\');
            i++;
         }
      }
      tab = sb.toString();

      DatabaseMetaData dbmd = ((Connection)conn).getMetaData();
      ResultSet rs = dbmd.getColumns(db, sch, tab, null);
      while (rs.next())
      {
         cols.add(rs.getString("COLUMN_NAME"));
      }
      rs.close();
      return (cols);
   }

   @Override
   public MDTable getMDTable(Object o, String tab)
      throws SQLException
   {
      Connection conn = (Connection)o;
      MDTable mt = new MDTable(tab);
      // Reads INFORMATION_SCHEMA.COLUMNS of the table's own database, prefixed with the wrapped
      // database name, and binds the three name parts as parameters. Each row is handed to
      // MsHelper.readColumn to fill mt.
      String metaSql =
         "SELECT *\n"
            + "FROM " + wrap(mt.db) + ".INFORMATION_SCHEMA.COLUMNS\n"
            + "WHERE TABLE_CATALOG = ?\n"
            + "AND   TABLE_SCHEMA = ?\n"
            + "AND   TABLE_NAME = ?"; // We need catalog here
      try (PreparedStatement ps = conn.prepareStatement(metaSql))
      {
         ps.setString(1, mt.db);
         ps.setString(2, mt.schema);
         ps.setString(3, mt.table);
         try (ResultSet rs = ps.executeQuery())
         {
            while (rs.next())
            {
               MsHelper.readColumn(rs, mt);
            }
         }
      }
      // Zero rows for the table is treated as an error rather than returning an empty table.
      if (mt.colList.size() == 0)
      {
         throw new IngestException("No columns found for table " + tab);
      }
      return (mt);
   }

   @Override
   public Map<String, MDTable> getMDTablesFast(Object conn, List<String> tabs)
      throws SQLException
   {
      return (MsHelper.getMDTablesFast(this, conn, tabs));
   }

   @Override
   public Map<String, List<String>> getPkeysFast(Object conn, List<String> tabs)
      throws SQLException
   {
      return (MsHelper.getPkeysFast(this, conn, tabs));
   }

   @Override
   protected boolean canListCatalogTables()
   {
      return true;
   }

   protected long getTableCount(Connection conn, MDTable mt)
      throws Exception
   {
      long count = 0L;
      // COUNT_BIG returns a bigint, so counts above the int range are read intact through getLong.
      // The count stays 0 if no row comes back.
      this.sql = "SELECT COUNT_BIG(*) FROM "
            + (mt.db == null ? "" : wrap(mt.db) + ".") + wrap(mt.schema) + "." + wrap(mt.table);
      try (PreparedStatement stmt = conn.prepareStatement(this.sql); ResultSet rs = stmt.executeQuery())
      {
         if (rs.next())
         {
            count = rs.getLong(1);
         }
      }
      return count;
   }

   @Override
   public long[] getTabCount(Object c, String tab)
      throws Exception
   {
      // Starts from the parent's counts and replaces only count[1] with the data size reported by
      // sp_spaceused. setCatalog changes the catalog of the caller's connection.
      long[] count = super.getTabCount(c, tab);

      Connection conn = (Connection)c;
      MDTable mt = new MDTable(tab);
      conn.setCatalog(mt.db);

      try
      {
         this.sql = "EXECUTE sp_spaceused ?";
         String spName = wrap(mt.schema) + "." + wrap(mt.table);
         try (PreparedStatement stmt = conn.prepareStatement(this.sql))
         {
            stmt.setString(1, spName);
            try (ResultSet rs = stmt.executeQuery())
            {
               while (rs.next())
               {
                  String s = rs.getString("DATA");
                  // The DATA value is "<number> <unit>", e.g. "1024 KB" gives 1024 * 1000 =
                  // 1024000.
                  String[] fld = s.split(" ");
                  long val = Long.parseLong(fld[0]);
                  if (fld[1].equals("KB"))
                  {
                     val *= 1000L;
                  }
                  else if (fld[1].equals("MB"))
                  {
                     val *= 1000000L;
                  }
                  else if (fld[1].equals("GB"))
                  {
                     val *= 1000000000L;
                  }
                  count[1] = val;
               }
            }
         }
      }
      catch (Exception e)
      {
         // For permissions (Warning/info)
      }
      return (count);
   }

   @Override
   public Map<String, JdbcExtractor.TabStats> getTabStatsFast(Object c, List<String> tabs)
      throws Exception
   {
      return (MsHelper.getTabStatsFast((Connection)c, tabs));
   }

   protected static boolean hasUpdates()
   {
      // Always true.
      return (true);
   }

   protected static String getString(byte[] b)
   {
      String s = "";
      // Each byte becomes two uppercase hex digits, high nibble first: bytes 0x0A and 0xFF give
      // "0AFF". Masking with 0x0F drops the sign extension of negative bytes. An empty array gives
      // "".
      for (int i = 0; i < b.length; i++)
      {
         s = s + toChar((b[i] >> 4) & 0x0F) + toChar(b[i] & 0x0F);
      }
      return (s);
   }

   @Override
   protected String getUtcDateExpr()
   {
      return ("GETUTCDATE()");
   }

   @Override
   protected String getUtcDateSql()
   {
      // The same expression is used as the last extract column and as this standalone query.
      return ("SELECT " + getUtcDateExpr());
   }

   private static char toChar(int b)
   {
      // Maps 0–9 to '0'–'9' and 10–15 to 'A'–'F'.
      return (char)(b < 10 ? (b + '0') : (b + 'A' - 10));
   }

   @Override
   protected String[] getSupportedTypes()
   {
      // A new array is built on each call, so callers can change it without affecting later calls.
      String[] types =
      {"BINARY", "BIGINT", "BIT", "BOOL", "BOOLEAN", "CHAR", "DATE", "DATETIME", "DATETIME2", "DATETIMEOFFSET",
         "DECIMAL", "DOUBLE", "DOUBLE PRECISION", "ENUM", "FLOAT", "INT", "INTEGER",
         "JSON", "LONGTEXT", "MEDIUMINT", "MEDIUMTEXT", "MONEY", "NCHAR", "NTEXT", "NUMERIC",
         "NVARCHAR", "REAL", "SMALLDATETIME", "SMALLINT", "SMALLMONEY", "TEXT", "TIME", "TIMESTAMP",
         "TINYINT", "TINYTEXT", "VARBINARY", "VARCHAR", "YEAR",};
      return (types);
   }
}
