/*
 * Writes change records for one source table into an Avro data file used for bulk loads. open()
 * only fixes the file name and resets the sequence number. The first write() parses its record,
 * builds the Avro schema from the table's columns and creates the file; every write() then turns
 * one parsed record into a GenericData.Record and appends it. Column names are renamed, sanitized
 * and deduplicated once, when the schema is built, and write() looks fields up through those
 * parallel lists. MySQL insert, update and delete records whose value count differs from the table
 * are realigned by column name against an archived table structure.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.driver.extractor.mssql.MsjdbcchgtrkExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.Oraclelmredo19Extractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ColumnDefinitionUtil;
import com.elnenia.flow.ingest.util.ColumnNameMap;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.File;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;

/**
 * Avro file writes S2Db bulk loads
 *
 */
public class SIAvroFile extends SITabFile {

    /**
     * Non-null exactly while a file is being written; close() always sets it back to null, and
     * isOpen() reports this.
     */
    DataFileWriter<GenericRecord> out = null;
    /**
     * When set, replaces the inherited destTab as the table whose columns shape both schema and
     * record; it also enables recorded column names in getAvroSchema and can change
     * historyTrailer.
     */
    MDTable newDestTab = null;
    /**
     * Built on the first write after each open from that record's op, so whether op_ and seq_no_
     * exist is fixed for the whole file.
     */
    Schema schema;
    /**
     * Set on malformed input, short records, bad binary values and write or close failures; this
     * class never resets it.
     */
    protected boolean error = false;
    /** A drifted record was seen and the warning was logged; warn only once. */
    protected boolean schemaDriftWarned = false;
    private List<String> avroFields = null;             // Normalized Avro field names (parallel to colList)
    private List<String> mappedColNames = null;         // Post-rename source column names (parallel to colList)
    // Record payload column count -> archived column name => position map, or null when no archived
    // structure matches; resolved once per payload column count.
    private final java.util.HashMap<Integer, java.util.Map<String, Integer>> archivedColPositions =
        new java.util.HashMap<>();
    
    public SIAvroFile(ConfigManager cm, java.sql.Connection conn, String srcTable, String dstTable) throws Exception {
       super(cm, conn, srcTable, dstTable);
    }
    
    /**
     * A null mdt leaves newDestTab null, so write() falls back to destTab.
     */
    public SIAvroFile(ConfigManager cm, java.sql.Connection conn, String srcTable, String dstTable, MDTable mdt) throws Exception {
        super(cm, conn, srcTable, dstTable);
        if (mdt != null) {
           newDestTab = mdt;
        }
     }
    
    @Override
    public boolean isOpen() {
       return (out != null);
    }
      
  /**
   * Sets names only: the file itself is created lazily by the first write(), which reaches
   * fileName through getFullFileName(). The sequence number restarts at 1 for each file, and a
   * null suffix adds nothing to either name.
   */
  @Override
  public void open(int fileId, String suffix) throws Exception {
        currFileId = fileId;
        fileName = RdbmsUtilLoader.getFileName(srcTab, fileId) +  ((suffix==null)? "" : suffix);
        tabFileName = RdbmsUtilLoader.cleanTab(srcTab) + ".dat" + ((suffix==null)? "" : suffix);
        dirName = RdbmsUtilLoader.getDirName();
        seqNo = 1;
  }
    
   /**
    * Parsed fields 0 and 1 precede the column values, with fld[1] holding the op code, so column k
    * sits at fld[2 + k].
    */
   private final static int ext_op_offset = 2;
   
  /**
   * Write Avro record
   *
   */
  @Override
  public void write(String record) {
      // Blank or null input is logged and skipped without setting error, unlike a malformed
      // record. Any failure after the file is created throws IngestException with error set.
      if ((record == null) || (record.trim().isEmpty())) {
           Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF50);
           return;
      }

      String[] fld = Driver.parse(record);
      MDTable mdt = (newDestTab == null) ? destTab : newDestTab;

      if ((fld.length < 2) || (fld[1] == null)) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF51, "Malformed record - insufficient fields (found " + fld.length + ", expected at least 2): " + 
                  ((record.length() > 200 ? record.substring(0, 200) + "..." : record)));
          error = true;
          return;
      }

      // Only the exact op "A" counts as append; it decides the op_ and seq_no_ fields below and
      // rules out MySQL realignment.
      appendData = fld[1].equals("A");

      // Open file if not open
      if (!isOpen()) {
       // dataOnly is decided once, from the record that opens the file.
       dataOnly = (appendData && isLoadXferPkey());
          // getAvroSchema must run before the column loop, because it fills avroFields and
          // mappedColNames, which the loop indexes.
          schema = new Schema.Parser().parse(getAvroSchema(mdt));          // Create schema from database columns
          File avroFile = new File(getFullFileName());                     // Opening Avro file for writing
          GenericDatumWriter<GenericRecord> datumWriter = new GenericDatumWriter<GenericRecord>(schema);
          out = new DataFileWriter<GenericRecord>(datumWriter);
          try {
             out.create(schema, avroFile);
          }
          catch (Exception ex) {
             error = true;
             throw new IngestException(
                ErrorCode.SAF086.format("creating file " + avroFile + " for table " + srcTab + " - " + ex.getMessage()), ex);
          }
      }

      // Create record
      GenericData.Record avroRecord = new GenericData.Record(schema);
      // Mirrors the schema: XFER_PKEY append files have no op_ field, every other file does.
      if (isLoadXferPkey()) {
         if (!appendData) {
            avroRecord.put("op_", fld[1]);
         }
      }
      else {
         avroRecord.put("op_", fld[1]);
      }
      
      int i = ext_op_offset;                                              // MDTable field offset
      // lastCol excludes the history trailer. Example: 6 columns and a trailer of 2 give lastCol =
      // 2 + 6 - 2 = 6 and dataColCount = 4, so only the first 4 columns are filled.
      int lastCol = i + mdt.colList.size() - historyTrailer(mdt);         // MDTable field offset of last expected col
      int dataColCount = lastCol - ext_op_offset;                         // The record-space column count now
   // Record whose payload count differs from the table's column count: realign by column name against the
   // archived structure, when one matches.
   int payloadCount = getMysqlDeltaPayloadCount(fld);
      // Example: a MySQL update with 9 parsed fields has payloadCount 5; against a dataColCount of
      // 4 it counts as drift, and recColPos stays null when no archived structure matches.
      java.util.Map<String, Integer> recColPos = null;
   if (payloadCount >= 0 && payloadCount != dataColCount) {
        recColPos = resolveRecordColPositions(payloadCount);
      if (!schemaDriftWarned) {
            schemaDriftWarned = true;   // warn once
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SAF91,
                  "Record for table " + mdt.getFullTable() + " has " + payloadCount
                  + " values but the table now has " + dataColCount
                  + " columns - the record predates a structure change; "
                  + (recColPos != null
                     ? "realigning by column name using the archived structure"
                     : "no archived structure matches - mapping positionally, columns missing from the record load as NULL and extra values are ignored"));
        }
      }
    // The null-marker setting defaults to y: then a value equal to *NULL* after trimming means
    // NULL; with n, an empty value means NULL instead.
    boolean useNullVal = Central.getConfigManager().getParamDeafult(
        ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
      String nullValue = (useNullVal ? "*NULL*" : "");
   // i walks record positions from ext_op_offset in step with colList, and the loop stops at
   // lastCol, so trailer columns are never written as data.
   for (MDColumn mc : mdt.colList) {
         String raw;                      // This column's raw token (null = column absent)
         // raw comes from the archived name map on drift, is null once a MySQL payload runs out,
         // and otherwise is the column's own position; a too-short non-MySQL record is an error
         // that stops filling columns, yet the record is still appended.
         if (recColPos != null) {
            // Drifted: look up the post-rename column name at this position in the record's own payload
            Integer pos = recColPos.get(mappedColNames.get(i - ext_op_offset).toUpperCase());
            // The record value is used only when the name exists in the archived structure and its
            // position lies inside the payload; otherwise the column loads as NULL.
            raw = (pos != null && pos < payloadCount) ? fld[ext_op_offset + pos] : null;
         } else if (payloadCount >= 0 && i >= ext_op_offset + payloadCount) {
            raw = null;                   // Positional path, record runs out: remaining columns load as NULL
         } else if (i >= fld.length) {
             error = true;
             Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF90, "Insufficient fields for table " + mdt.getFullTable() + " at column " + mc.colName + " (expected " + lastCol + " fields, found " + fld.length + ")");
             break;
         } else {
            raw = fld[i];
         }
         // avroFields is parallel to colList, so the offset i - ext_op_offset indexes it directly.
         String field = avroFields.get(i - ext_op_offset);   // Avro field name (normalized)
         if (raw == null) {
            avroRecord.put(field, null);
         } else if (!useNullVal && (raw.length() == 0)) {
            avroRecord.put(field, null);
         } else if (useNullVal && raw.trim().equals(nullValue)) {
            avroRecord.put(field, null);
         } else if (isEnumColType(mc.colType) && isMysql() && (!appendData)) {
            avroRecord.put(field, getInt(raw));
         } else if (isBinary(mc)) {
            try {
               avroRecord.put(field, getByteBuffer(raw));
            } catch (com.elnenia.flow.ingest.util.IngestException ex) {
               error = true;
               throw new com.elnenia.flow.ingest.util.IngestException(
                       ErrorCode.SAF145.format("invalid binary value for " + mdt.getFullTable()
                       + "." + mc.colName + " (field " + i + ", seq " + seqNo
                       + ", len " + raw.length() + "): " + ex.getMessage()),
                       ex);
            }
         } else {
            avroRecord.put(field, unClean(raw, mc.colType));
         }
         // Pre-increment leaves i just past the last filled column when the loop ends, which is
         // where eff_dt is read when no payload count is known.
         if (++i >= lastCol) {
            break;
         }
      }

      // Trailer values mirror getAvroSchema: only seq_no_ for XFER_PKEY non-append, eff_dt and
      // seq_no_ outside XFER_PKEY.
      if (isLoadXferPkey()) {
         if (!appendData) {
            avroRecord.put("seq_no_",  "" + seqNo);
         }
      }
      else {
         // On a drifted record, eff_dt follows the record's own payload
         if (payloadCount >= 0) {
            // For a MySQL delta record eff_dt is the field right after the payload: with 9 fields
            // and payloadCount 5 it is fld[7], and the empty last field is fld[8].
            i = ext_op_offset + payloadCount;
         }
         // A missing eff_dt is logged and written as an empty string instead of dropping the
         // record.
         if (i >= fld.length) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF140, "Insufficient fields for eff_dt (expected at least " + (i + 1) + " fields, found " + fld.length + ")");
            avroRecord.put("eff_dt", "");
         }
         else {
            avroRecord.put("eff_dt", fld[i++]);
         }
         avroRecord.put("seq_no_",  "" + seqNo);
      }

      // Write data to record
      seqNo++;
      // seqNo advances before the append, so the first record of a file carries seq_no_ "1" and a
      // failed append still uses up a number.
      try {
         out.append(avroRecord);
      }
      catch (Exception ex) {
         error = true;
         throw new IngestException(ErrorCode.SAF162.format("writing avro file " + getFullFileName() + " - " + ex.getMessage()), ex);
      }
      // size counts characters of the source record text, not bytes written to the Avro file.
      size += record.length();
      switch (fld[1].charAt(0)) {

      case 'A':  tabAppCount++;  break;
      
         case 'U':
         case 'u':
         case 'i':  tabUpdCount++;  break;
         
      case 'I':  tabInsCount++;  break;
      case 'D':  tabDelCount++;  break;
      }
  }

  /**
   * Flush and Close Avro file if open
   *
   */
  @Override
  public void close() {
      // out ends up null in every case, so isOpen() turns false; on a close failure the partial
      // file is renamed with an .err suffix, the rename outcome is logged, and the failure is
      // rethrown.
      if (out != null) {
         try {
             out.close();
          } catch (Exception ex) {
              out = null;
              error = true;
              boolean success = (new File(getFullFileName())).renameTo(new File(getFullFileName() + ".err"));
              Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF203, "writing avro file " + getFullFileName() 
                   + " and rename " + (success ? "successful" : "failed") + " to " + getFullFileName() + ".err");
              throw new IngestException(ErrorCode.SAF204.format("closing avro file " + getFullFileName() + " for table " + srcTab + " - " + ex.getMessage()), ex);
          }
       }
       out = null;
  }
  
    /**
     * Convert a hex-encoded binary string to a ByteBuffer.
     */
    protected ByteBuffer getByteBuffer(final String s) {
        // Null passes through as null; otherwise the decoded array is wrapped, not copied.
        if (s == null) {
            return null;
        }
        return ByteBuffer.wrap(hexToBytes(s));
    }

    /**
     * Strict hex -> bytes decode: an odd length is rejected up front and
     * each invalid digit is reported with its position.
     */
    static byte[] hexToBytes(final String s) {
        final int len = s.length();
        // Checked first, since pairing digits at i and i + 1 would otherwise read past the end.
        if ((len & 1) != 0) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF238, "odd-length hex binary value (len=" + len);
            throw new IngestException(ErrorCode.SAF238.format(
                "odd-length hex binary value (len=" + len
                + "); refusing to decode to avoid silent truncation"));
        }
        final byte[] byteArr = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            final int hi = hexNibble(s.charAt(i));
            final int lo = hexNibble(s.charAt(i + 1));
            if (hi < 0 || lo < 0) {
                final int badPos = (hi < 0) ? i : (i + 1);
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SAF239, "invalid hex character '" + s.charAt(badPos));
                throw new IngestException(ErrorCode.SAF239.format(
                    "invalid hex character '" + s.charAt(badPos)
                    + "' at position " + badPos + " in binary value"));
            }
            // High nibble shifted left 4 plus low nibble: "0aFF" yields 0x0A, then 0xFF, which is
            // stored as byte -1.
            byteArr[i / 2] = (byte) ((hi << 4) + lo);
        }
        return byteArr;
    }

    /** Returns 0..15 for a hex digit, or -1 if not a valid hex digit. */
    private static int hexNibble(final char c) {
        if (c >= '0' && c <= '9') { return c - '0'; }
        if (c >= 'a' && c <= 'f') { return 10 + (c - 'a'); }
        if (c >= 'A' && c <= 'F') { return 10 + (c - 'A'); }
        return -1;
    }

    /**
     * Parse an Integer value, returning null if the value is not a valid integer.
     * 
     * @param s String representation of an integer
     * @return parsed Integer value, or null if parsing fails
     */
    protected Integer getInt(String s) {
      try {
         return Integer.valueOf(s);
      }
      catch (NumberFormatException ex) {
         return null;
      }
    }

    /**
     * Resolve (once per payload column count) the archived structure for realigning a drifted record:
     * returns null when no fitting structure exists, otherwise the archived structure's column name
     * => position map.
     */
    private java.util.Map<String, Integer> resolveRecordColPositions(int payloadCount) {
        // containsKey rather than a null check, so a cached null (no matching structure) is not
        // looked up again.
        if (archivedColPositions.containsKey(payloadCount)) {
            return archivedColPositions.get(payloadCount);
        }
        String[] tabFld = com.elnenia.flow.ingest.util.TabUtils.splitTable(srcTab);
        // The key joins the split parts as first:second.third, dropping the first part and its
        // colon when it is null, empty or "default"; for example, parts {"default","s","t"} give
        // "s.t".
        String key = ((tabFld[0] == null || tabFld[0].length() == 0 || tabFld[0].equals("default")) ? "" : tabFld[0] + ":")
            + tabFld[1] + "." + tabFld[2];
        MDTable old = TableCache.findArchivedStructure(key, payloadCount);
        java.util.Map<String, Integer> map = null;
        if (old != null) {
            // Archived columns go through the same renaming as live ones so they compare with
            // mappedColNames; names are uppercased on both sides, making the match
            // case-insensitive.
            List<String> oldCols = destColNames(old.colList, key, recordedColNames());
            map = new java.util.HashMap<>();
            for (int p = 0; p < oldCols.size(); p++) {
                map.put(oldCols.get(p).toUpperCase(), p);
            }
        }
        // Stored even when null, so later records with this count skip the lookup.
        archivedColPositions.put(payloadCount, map);
        return map;
    }

    /**
     * Payload column count of a MySQL insert/update/delete record (op I, U or D in either case)
     * whose last field is empty, or -1 for any other record.
     */
    protected int getMysqlDeltaPayloadCount(String[] fld) {
        // Needs two leading and two trailing fields; an append record or a record from another
        // extractor is never realigned.
        if (appendData || fld.length < 4 || (fld[1].isEmpty())         // append, too few, empty op
        || !(Central.getExtractor() instanceof MysqlExtractor)) {      // non-MySQL source
            return -1;
        }
        char op = fld[1].charAt(0);
        if (op != 'I' && op != 'i' && op != 'd' && op != 'D' && op != 'u' && op != 'U') {   // not a delta op
            return -1;
        }
        if (!fld[fld.length - 1].isEmpty()) {                          // last field must be empty
            return -1;
        }
        // Example: 7 fields with an empty last field give 3 payload values.
        return fld.length - 4;                                         // two leading and two trailing fields
    }

    public static boolean isMysql() { 
        return Central.getExtractor() instanceof MysqlExtractor;
    } // isMysql
    
    /**
     * Maps one hex digit by range comparison alone: anything up to '9' is a digit, up to 'F'
     * uppercase, the rest lowercase, so 'b' gives 11; the input must already be a hex digit.
     */
    public static byte toHex(char c) {
      if (c <= '9') {          // Digit
         return (byte)(((byte)c) - '0');         // Convert digit to a byte
      }
      else if (c <= 'F')       // Uppercase 
      {
         return (byte)((byte)(c) - 'A' + 10);
      }
      else                     // Lowercase
      {
         return (byte)((byte)(c) - 'a' + 10);
      }
    } // toHex
    
   /**
    * Returns the schema JSON and, as a side effect, sets mappedColNames and avroFields, which
    * write() relies on. Fields are op_ (except for XFER_PKEY append), the data columns up to
    * lastCol as nullable unions, then eff_dt and seq_no_, or only seq_no_ for XFER_PKEY
    * non-append, or neither for XFER_PKEY append.
    */
   private String getAvroSchema(MDTable mdt) { 
       StringBuilder sb = new StringBuilder();
       if (isLoadXferPkey()) {
          if (!appendData) {
             sb.append("{\"name\": \"op_\", \"type\": \"string\"}");
          }
       }
       else {
          sb.append("{\"name\": \"op_\", \"type\": \"string\"}");
       }
       
       int i = ext_op_offset;                                              // MDTable field offset
       List<MDColumn> colList = mdt.colList;
       int lastCol = i + colList.size() - historyTrailer(mdt);             // MDTable field offset of last expected col
       // Post-rename column names and Avro field names (parallel to colList), derived here once at
       // schema-write time and used by write() for field lookups. Recorded column names are only
       // applied for the new destination table.
       mappedColNames = destColNames(colList, mdt.getFullTable(),
           mdt == newDestTab ? recordedColNames() : null);
       avroFields = avroFieldNames(mappedColNames, mdt.getFullTable());    // Sanitized + deduped field names
       for (MDColumn mc : colList) {
          // Comma only when something precedes, which covers the case where op_ is left out.
          if (sb.length() > 0) {
             sb.append(",");
          }
          String field = avroFields.get(i - ext_op_offset);
          // Types must match what write() puts: int for MySQL non-append enums, bytes for binary
          // columns, string otherwise, each nullable.
          if (isEnumColType(mc.colType) && isMysql() && (!appendData)) {
           sb.append("{\"name\": \"" + field + "\", \"type\": [\"null\", \"int\"]}");
          } else {
           sb.append("{\"name\": \"" + field + "\", \"type\": [\"null\", \"" + (isBinary(mc) ? "bytes" : "string") + "\"]}");
          }
          if (++i >= lastCol) {
             break;
          }
       }
       // The record header is prepended after the fields are built; its name is the destination
       // table with backticks removed, then sanitized.
       sb.insert(0, "{\"type\":\"record\"," + "\"name\": \"" + sanitizeAvroName(unwrap(getDestTable())) + "\"," + "\"fields\": [");
       
       if (isLoadXferPkey()) {
          if (!appendData) {
             sb.append(",");
             sb.append("{\"name\": \"seq_no_\", \"type\": \"string\"}");
          }
       }
       else {
          sb.append(",");
          sb.append("{\"name\": \"eff_dt\", \"type\": \"string\"}");
          sb.append(",");
          sb.append("{\"name\": \"seq_no_\", \"type\": \"string\"}");
       }
    
       sb.append("]}");
       return sb.toString();
   } // getAvroSchema

   @Override
   public String getDestTable() {
      // Third part of the split destination name, the bare table.
      String[] fld = TabUtils.splitDestTable(dstTab);
      return fld[2];
   } // getDestTable
   
   /**
    * @return meta fields appended after the payload: the table's metadata columns
    *     (metaColumnCount), which the payload does not carry
    */
   private int historyTrailer(MDTable mdt) {
    // On a history load the trailer is 0 for newDestTab when the extractor is
    // MsjdbcchgtrkExtractor or Oraclelmredo19Extractor.
    if (!isLoadXferPkeyHist()) {
            return metaColumnCount(mdt);
    } else if ((mdt == newDestTab) && (Central.getExtractor() instanceof MsjdbcchgtrkExtractor || Central.getExtractor() instanceof Oraclelmredo19Extractor)) {
            return 0;
        } else {
            return metaColumnCount(mdt);
        }
   } // historyTrailer

   /**
    * Count of the columns the loader adds at the end of an append, insert or change table: the
    * configured src_date, hist_* columns, chg_type_ and seq_no_. A source layout has none.
    */
   static int metaColumnCount(MDTable mdt) {
      java.util.Set<String> meta = new java.util.HashSet<>(List.of("chg_type_", Loader.SEQ_NO_COL.toLowerCase()));
      for (String param : new String[] {"src_date", "hist_start", "hist_end", "hist_id_start", "hist_id_end"}) {
         meta.add(Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
               ConfigManager.CONFIG_VALUE_NULL, param, "").toLowerCase());
      }
      int n = 0;
      for (MDColumn mc : mdt.colList) {
         if (meta.contains(mc.colName.toLowerCase())) n++;
      }
      return n;
   }
   
   /**
    * Destination column names, parallel to cols, renamed for destination reserved words; recorded
    * source names, when given, are passed on to the column name map.
    */
   static List<String> destColNames(List<MDColumn> cols, String table) {
      return destColNames(cols, table, null);
   }

   static List<String> destColNames(List<MDColumn> cols, String table,
         java.util.Map<String, String> recordedNames) {
      List<String> names = new ArrayList<>(cols.size());
      for (MDColumn mc : cols) {
         // Names are encoded before renaming, so reserved-word checks and recorded names see the
         // encoded form.
         names.add(ConfigTabList.encode(mc.colName));       // Encoded source column name
      }
      // A null renamer or null recordedNames is passed on to ColumnNameMap.build unchanged.
      return ColumnNameMap.build(names, reservedRenamer(), table, recordedNames).destNames();
   }

   /**
    * Avro field names, parallel to the table's colList: reserved-word renamed (via destColNames),
    * then sanitized and deduplicated for Avro identity rules.
    */
   static List<String> avroFieldNames(MDTable mdt) {
      String table = mdt.getFullTable();
      return avroFieldNames(destColNames(mdt.colList, table), table);
   }

   private static List<String> avroFieldNames(List<String> destCols, String table) {
      List<String> fields = new ArrayList<>(destCols.size());
      for (String d : destCols) {
         // Sanitizing can merge distinct names, e.g. "a-b" and "a b" both become "a_b", which is
         // why dedup runs afterwards.
         fields.add(sanitizeAvroName(d));
      }
      return ColumnNameMap.dedup(fields, table);
   }

   /** Reserved-word renamer of the configured RDBMS loader, or null for any other loader. */
   private static UnaryOperator<String> reservedRenamer() {
      Loader loader = Central.getLoader();
      return (loader instanceof RdbmsLoader) ? ((RdbmsLoader) loader)::renameReserved : null;
   }

   /**
    * Sanitize a name for Avro: characters outside [A-Za-z0-9_] become '_', a leading digit gets an
    * 'f' prefix, and a null or empty name becomes "_".
    */
   static String sanitizeAvroName(String name) {
      if (name == null || name.isEmpty()) {
         return "_";
      }
      StringBuilder sb = new StringBuilder(name.length() + 1);
      for (int i = 0; i < name.length(); i++) {
         char c = name.charAt(i);
         boolean valid = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                      || (c >= '0' && c <= '9') || c == '_';
         sb.append(valid ? c : '_');
      }
      // Example: "2nd col" becomes "2nd_col" and then "f2nd_col".
      if (sb.charAt(0) >= '0' && sb.charAt(0) <= '9') {
         sb.insert(0, 'f');                 // Avro names cannot start with a digit
      }
      return sb.toString();
   }

   static boolean isEnumColType(String colType) {
        // Case-insensitive prefix match, so "ENUM('a','b')" is true; null is false.
        return ((colType != null) && (colType.toLowerCase().startsWith("enum(")));
    } // isEnumColType
   
   protected boolean isBinary(MDColumn mc) {
       return isBinaryColType(mc.colType); 
   }

   /** Base type, cut at the first space, contains BINARY or BLOB - e.g. 'binary', 'varbinary',
    *  'tinyblob', 'mediumblob', 'longblob', 'blob' (hex-encoded in record space). */
   static boolean isBinaryColType(String colType) {
    if (ColumnDefinitionUtil.isEnumType(colType) || ColumnDefinitionUtil.isSetType(colType)) {
            return false;    // enum and set types are never binary
        } else {
            String type = ColumnDefinitionUtil.baseTypeName(colType);
            // Only the first word is checked, so attribute words after the type cannot match.
            int space = type.indexOf(' ');                              // keep only the first word
            if (space >= 0) {
                type = type.substring(0, space);
            }
            return (type.contains("BINARY") || type.contains("BLOB"));
        }
    } // isBinaryColType
   
   public String unwrap(String s) {
      if (s == null) return null;
      // Strips the first and last character when the name starts with a backtick, so "`orders`"
      // becomes "orders"; a closing backtick is expected.
      return (s.startsWith("`")) ? s.substring(1, s.length()-1) : s;   
   }

   public String unClean(String s, String colType) {
       return unescapeDelimitedField(s);
   } // unClean
   
   /**
    * Unescape a delimited field.
    */
   public static String unescapeDelimitedField(String s) {
       if (s == null) {
           return null;
       }
       // Fast path: without a backslash the input string itself is returned.
       int inx = s.indexOf('\\');
       if (inx == -1) {
           return s;
       }
       int n = s.length();
       StringBuilder sb = new StringBuilder(n);
       if (inx > 0) {
           sb.append(s, 0, inx);
       }
       
       for (int i = inx;i < n;i++) {
           char c = s.charAt(i);
           // Recognized escapes are \|, \', \\, \r, \n and \t, and i++ consumes the escaped
           // character. Any other backslash, a trailing one included, is kept, so a\|b\x becomes
           // a|b\x.
           if (c == '\\' && i + 1 < n) {
               char nextChar = s.charAt(i+1);
               if (nextChar == '|' || nextChar == '\'' || nextChar == '\\') {
                   sb.append(nextChar);
                   i++;
               } else if (nextChar == 'r') {
                   sb.append('\r');
                   i++;
               } else if (nextChar == 'n') {
                   sb.append('\n');
                   i++;
               } else if (nextChar == 't') {
                   sb.append('\t');
                   i++;
               } else {
                   sb.append(c);
               }
           } else {
               sb.append(c);
           }
       }
       return sb.toString();
   }
}   // class SIAvroFile
