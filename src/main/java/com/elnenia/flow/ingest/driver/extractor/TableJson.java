/*
 * Converts table metadata between MDTable/MDColumn objects and a JSON-shaped form, writes it out
 * with a shared Jackson mapper, and archives a superseded table structure. The static from and to
 * methods copy field by field in each direction and keep column order. fetchColumn lazily builds a
 * name index over colList. saveOldTable writes the JSON to a temp file in TableCache.archiveDir,
 * then links or moves it to the first free archive name, and reports the outcome to TableCache and
 * Central.log.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TableJson {
    /**
     * One mapper serves saveJson, toString and saveOldTable. It drops null fields and indents its
     * output.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
        .setSerializationInclusion(JsonInclude.Include.NON_NULL)
        .enable(SerializationFeature.INDENT_OUTPUT);

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ColumnJson {
        public String colName;
        public String colType;
        public Integer colSize;
        public Integer colScale;
        public int colSqlType;

        /**
         * segmentId is left out of the JSON when it is 0. Reading a file without it also gives 0,
         * so the round trip keeps the value.
         */
        @JsonInclude(JsonInclude.Include.NON_DEFAULT)
        public int segmentId;

        public static ColumnJson from(MDColumn c) {
            ColumnJson cj = new ColumnJson();
            cj.colName = c.colName;
            cj.colType = c.colType;
            cj.colSize = c.colSize;
            cj.colScale = c.colScale;
            cj.colSqlType = c.sqlColType;
            cj.segmentId = c.segmentId;
            return cj;
        }

        public static MDColumn to(ColumnJson cj) {
            MDColumn mdc = new MDColumn();
            mdc.colName = cj.colName;
            mdc.colType = cj.colType;
            mdc.colSize = cj.colSize;
            mdc.colScale = cj.colScale;
            mdc.sqlColType = cj.colSqlType;
            mdc.segmentId = cj.segmentId;
            return mdc;
        }

        @Override
        public String toString() {
            // Null sizes print literally, e.g. name "a", type "VARCHAR", size 20, no scale, SQL
            // type 12 gives "a,VARCHAR(20,null)/12".
            return colName+","+colType+"("+colSize+","+colScale+")/"+colSqlType;
        } // toString
    } // ColumnJson

    public String db;
    public String schema;
    public String table;
    public ArrayList<ColumnJson> colList;
    public boolean hasLob;
    public Date startDate;
    /**
     * endDate and positionsSince may stay null, and the class-level NON_NULL rule then omits them.
     * saveOldTable formats endDate, so it must be set before that call.
     */
    public Date endDate = null;
    public Date positionsSince = null;

    /**
     * Built on the first fetchColumn call and never rebuilt, so columns added to colList
     * afterwards are not found. With duplicate names, the later column wins.
     */
    @JsonIgnore
    private HashMap<String, ColumnJson> colMap = null;

    public static TableJson from(MDTable t) {
        TableJson tj = new TableJson();
        tj.db = t.db;
        tj.schema = t.schema;
        tj.table = t.table;

        tj.colList = new ArrayList<>();
        for (MDColumn c : t.colList) {
            ColumnJson cj = ColumnJson.from(c);
            tj.colList.add(cj);
        }

        tj.hasLob = t.hasLob;
        tj.startDate = t.startDate;
        tj.endDate = t.endDate;
        tj.positionsSince = t.positionsSince;
        return tj;
    }

    /**
     * colList must be non-null here. A JSON document without colList leaves it null, and the loop
     * then throws NullPointerException.
     */
    public static MDTable to(TableJson tj) {
        MDTable mdt = new MDTable();
        mdt.db = tj.db;
        mdt.schema = tj.schema;
        mdt.table = tj.table;

        mdt.colList = new ArrayList<>();
        for (ColumnJson cj : tj.colList) {
            MDColumn mdc = ColumnJson.to(cj);
            mdt.colList.add(mdc);
        }

        mdt.hasLob = tj.hasLob;
        mdt.startDate = tj.startDate;
        mdt.endDate = tj.endDate;
        mdt.positionsSince = tj.positionsSince;
        return mdt;
    }

    public ColumnJson fetchColumn(String colName) {
        if (colMap == null) {
            colMap = new HashMap<>();
            for (ColumnJson cj : colList)
                colMap.put(cj.colName, cj);
        }
        return colMap.get(colName);
    } // fetchColumn

    public void saveJson(Path path) throws IOException {
        try (OutputStream os = Files.newOutputStream(path)) {
            MAPPER.writeValue(os, this);
        }
    } // saveJson

    @Override
    public String toString() {
        try {
            return MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            // Serialization failure yields this fixed marker instead of an exception, so logging
            // callers never fail.
            return "{\"error\"}";
        }
    } // toString

    public String fetchTabKey() {
        String tabKey = new MDTable(db, schema, table).getFullTable();
        return tabKey;
    } // fetchTabKey

    /*
     * Method: saveOldTable
     *   Save this old table structure in archive dir.
     *   Use first 'free' archive file name.
     *     table-<table key, ':' as '.'>-<endDate yyyyMMdd-HHmmss UTC>[-n].json
     * Return: true if saved; false if error.
     */
    public boolean saveOldTable() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Colons in the key become dots so the name is usable as a file name. The time is
        // formatted in UTC with a fixed locale, so the name does not depend on the host's zone or
        // language.
        String base = "table-"+fetchTabKey().replace(":", ".")+"-"+sdf.format(endDate);
        Path path = Path.of(TableCache.archiveDir, base+".json");

        Path tmp = null;
        try {
            // Stage into tmp then link if possible; else fall back to move (no overwrite).
            tmp = Files.createTempFile(Path.of(TableCache.archiveDir), base, ".tmp");
            try (OutputStream os = Files.newOutputStream(tmp)) {
                MAPPER.writeValue(os, this);
            }
            // Ensure we never overwrite an existing archive file.
            int n = 1;
            while (true) {
                try {
                    try {
                        // FileAlreadyExistsException is a FileSystemException subclass. It is
                        // rethrown first so a taken name tries the next suffix instead of falling
                        // into the move fallback.
                        Files.createLink(path, tmp);
                    } catch (FileAlreadyExistsException taken) {
                        throw taken;
                    } catch (UnsupportedOperationException | FileSystemException noLinks) {
                        // Without REPLACE_EXISTING, move also throws FileAlreadyExistsException on
                        // a taken name, so neither path overwrites an archive.
                        Files.move(tmp, path);
                    }
                    break;
                } catch (FileAlreadyExistsException taken) {
                    // If base.json is taken, the next tries are base-1.json, base-2.json, and so
                    // on until one is free.
                    path = Path.of(TableCache.archiveDir, base+"-"+(n++)+".json");
                }
            }
            // After a link the temp file still exists and is removed here. After a move it is
            // already gone and deleteIfExists does nothing.
            deleteQuietly(tmp);
            TableCache.archived(fetchTabKey(), endDate, path);
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(TCH107): Saved old structure in "+path);
            return true;
        } catch (IOException ex) {
            // path holds the last name tried, or the unsuffixed name if the failure came from
            // creating or writing the temp file.
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning(TCH107): Error saving old structure in "+path+" - "+ex);
            TableCache.archiveFailed(fetchTabKey(), endDate);
            deleteQuietly(tmp);
            return false;
        }
    } // saveOldTable

    /**
     * Cleanup errors are swallowed so they never replace the result or exception of the caller.
     */
    private static void deleteQuietly(Path p) {
        try {
            if (p != null)
                Files.deleteIfExists(p);
        } catch (IOException ignore) {}
    } // deleteQuietly
} // TableJson
