/*
 * Extracts whole SQL Server tables over JDBC, with every column rendered as text and SQL NULL
 * shown as the marker '*NULL*'. getMDTable fills an MDTable with column metadata, setupSession
 * switches the connection to the table's database and sets session options, and getExtractSql then
 * builds one SELECT from getExtractColList and an optional configured filter. The fromKey and
 * toKey values never bound the query, and setLimits binds nothing. getSchemas, getTables and
 * getColListForTable list objects through JDBC metadata, and isSystemObject drops system schemas.
 * Several methods overwrite the inherited sql field with each call.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.ScheduledExtractor;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;

public class MsjdbcFullExtractor extends MsBaseExtactor implements ScheduledExtractor {
    
    /**
     * Each row holds a parameter key, an input type with width, a label and a Y/N flag; getDbUrl
     * reads host, port, db and options from params.
     */
    String [][] fields = new String [][] {
        {"host","text40","Host name","N"},
        {"port","text5","Port","N"},
        {"db","text10","Database Name","Y"},
        {"uid*","text20","User Id","Y"},
        {"pwd*","pass20","Password","Y"},
        {"pwd2*","pass20","Confirm Password","Y"},
        {"options*","text50","JDBC Options(optional)","Y"}
    };
    
    
    @Override
    public String[][] getFields() {
        return fields;
    }

    @Override
    public String getDriver() {
        return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
    }

    @Override
    public String getDbUrl() {        
        // A missing or empty port falls back to 1433.
        String port = params.get("port");
        if (port == null || port.length() == 0) {
            port = "1433";
        }
        String dbName = params.get("db");                // catalog name
        if (dbName == null) {
            dbName = "";
        } else if (dbName.length() > 0) {
            dbName = ";DatabaseName=" + dbName;
        }
        
        String key = params.get("options");
        return "jdbc:sqlserver://" + params.get("host") + ":" + port + dbName
                + ((key==null || key.length()==0) ? "" : ";" + key);
    }

    @Override
    public boolean isScheduled() {
        return true;
    }
    
    
    /**
     * The init, fromKey, toKey and sliceCol arguments are not read, so each run selects every row
     * that passes the configured filter.
     */
    @Override
    protected String getExtractSql(MDTable tab, boolean init, String fromKey, String toKey, String sliceCol) {
        StringBuffer sb = new StringBuffer();
        String where=null;

        // The filter comes from the per-table configuration entry "where". It is added verbatim
        // inside parentheses, and only when it is non-blank.
        ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
        Map<String, String> map = ct.getTabDetails(tab.getFullTable());
        if (map != null) {
            where = map.get("where");
        }
        
        sb.append("SELECT\n");
        // The literal 'A' must come first because getExtractColList starts each column with a
        // comma. The server's current time in style 21 is always appended as the last column.
        sb.append("'A'");
        sb.append(getExtractColList(tab));
        sb.append(",CONVERT(VARCHAR, GETDATE(), 21)");
        
        sb.append("\nFROM ");
        // The database part of the name is optional. Double-quoted names rely on
        // QUOTED_IDENTIFIER, which setupSession turns on.
        if (tab.db != null) {
            sb.append("\"" + tab.db+"\"");
            sb.append(".");
        }

        sb.append("\"" + tab.schema+"\"");
        sb.append(".");
        sb.append("\"" + tab.table+"\"");
        
        if (where != null && where.trim().length() > 0) {
            sb.append("\nWHERE ("+where+")");            
        }

        return sb.toString();
    }


    /** Builds the select column list, rendering each column as text with '*NULL*' for nulls. */
    @Override
    protected String getExtractColList(MDTable tab) {
        StringBuffer sb = new StringBuffer();
        // The setting is used only when it splits into exactly two values. For example, "Y,N"
        // renders bit 1 as 'Y' and bit 0 as 'N'; any other count falls back to the plain cast.
        String bitToBool = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,ConfigManager.CONFIG_VALUE_NULL,ConfigManager.CONFIG_SETTINGS_DST_BIT_BOOL,"");
        String bools[] = null;
        if (bitToBool.length() > 0) {
            bools = bitToBool.split(",");
            if (bools.length != 2) {
                bools = null;
            }
        }

        for (Iterator<MDColumn> it = tab.colList.iterator(); it.hasNext();) {
            // Every column, the first included, gets a leading comma, so the list can follow the
            // 'A' literal directly.
            sb.append(",\n");
            MDColumn ec = it.next();
            String colType = ec.colType.toUpperCase();
            sb.append('\t');
            // A procType 1 column reads no data and keeps only its name, as a one-space
            // placeholder.
            if (ec.procType == 1) {
                sb.append("' ' AS ");
                sb.append(wrap(ec.colName));
                continue;
            }
            if (colType.equals("BIGINT") || colType.equals("DECIMAL")
                    || colType.equals("INT") || colType.equals("NUMERIC")
                    || colType.equals("SMALLINT") || colType.equals("TINYINT")) {
                sb.append("ISNULL(CAST(\"");
                sb.append(ec.colName);
                sb.append("\" AS VARCHAR), '*NULL*')");
            } else if (colType.equals("DATE")) {
                String col = "\"" + ec.colName + "\"";
                sb.append(shiftBeforeYear1000(
                        col,
                        col,
                        c -> "ISNULL(CAST(" + c + " AS VARCHAR), '*NULL*')"));
            } else if (colType.equals("BIT")) {
                if (bools == null) {
                    sb.append("ISNULL(CAST(\"");
                    sb.append(ec.colName);
                    sb.append("\" AS VARCHAR), '*NULL*')");
                } else {
                    // The ELSE branch covers NULL, because a NULL bit matches neither 1 nor 0.
                    sb.append("CASE WHEN \"" + ec.colName + "\" = 1 THEN '"
                            + bools[0] + "' WHEN \"" + ec.colName
                            + "\" = 0 THEN '" + bools[1] + "' ELSE '*NULL*' END");
                }
            } else if (colType.equals("MONEY")) {
                // The cast through DECIMAL(19,4) keeps all four fractional digits of MONEY in the
                // text.
                sb.append("ISNULL(CAST(CAST(\"");
                sb.append(ec.colName);
                sb.append("\" AS DECIMAL(19,4)) AS VARCHAR), '*NULL*')");
            } else if (colType.equals("SMALLMONEY")) {
                sb.append("ISNULL(CAST(CAST(\"");
                sb.append(ec.colName);
                sb.append("\" AS DECIMAL(10,4)) AS VARCHAR), '*NULL*')");
            } else if (colType.equals("FLOAT") || colType.equals("REAL")) {
                // get all digits; fall back to a wider STR when the value doesn't fit
                sb.append("CASE WHEN \"");
                sb.append(ec.colName);
                sb.append("\" IS NULL THEN '*NULL*' ");
                sb.append("WHEN LTRIM(STR(\"");
                sb.append(ec.colName);
                // STR fills the whole width with asterisks when the value does not fit, so this
                // literal must be exactly 42 characters long. A value such as 1e50 then takes the
                // 310-wide branch, and LTRIM removes STR's left padding.
                sb.append("\", 42, 38))='******************************************' THEN LTRIM(STR(\"");
                sb.append(ec.colName);
                sb.append("\", 310, 38)) ELSE LTRIM(STR(\"");
                sb.append(ec.colName);
                sb.append("\", 42, 38)) END");
            } else if (colType.equals("DATETIME")
                    || colType.equals("DATETIME2")
                    || colType.equals("SMALLDATETIME")) {
                String col = "\"" + ec.colName + "\"";
                // Style 21 is cut to 26 characters, which keeps at most six fractional-second
                // digits. Only DATETIME2 gets the year-1000 shift.
                UnaryOperator<String> cut = c -> "ISNULL(SUBSTRING(CONVERT(VARCHAR, " + c + ", 21), 1, 26), '*NULL*')";
                sb.append(colType.equals("DATETIME2")
                        ? shiftBeforeYear1000(col, col, cut)
                        : cut.apply(col));
            } else if (colType.equals("TIME")) {
                // TIME has its own NULL check because it is not wrapped in ISNULL.
                sb.append("CASE WHEN \"" + ec.colName + "\" IS NULL THEN '*NULL*' ELSE CONVERT(VARCHAR, \"" + ec.colName + "\", 21) END");
                
            } else if (colType.equals("CLOB")) {
                sb.append("' '");
               
            } else if (colType.equals("VARBINARYx")) {
                sb.append("CASE WHEN \"" + ec.colName
                        + "\" IS NULL THEN '*NULL*' ELSE ");
                // Each byte becomes two hex digits, so the width is twice colSize. A size of -1 or
                // one above 4096 uses varchar(max).
                if (ec.colSize > 4096 || ec.colSize == -1) {
                    sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\""
                            + ec.colName + "\") )','varchar(max)')");
                } else {
                    sb.append("cast('' as xml).value('xs:hexBinary(sql:column(\""
                            + ec.colName + "\") )','varchar(" + (ec.colSize * 2)
                            + ")')");
                }

                sb.append(" END");
            } else if (colType.equals("IMAGE") || colType.equals("VARBINARY")
                    || colType.equals("BINARY")) {
                // Convert style 2 gives hex digits without a 0x prefix.
                sb.append("ISNULL(CONVERT(VARCHAR(MAX), CONVERT(VARBINARY(MAX), \"");
                sb.append(ec.colName);
                sb.append("\"), 2), '*NULL*')");
               
            } else if (colType.equals("TIMESTAMP")) {
                // A TIMESTAMP value is eight bytes, which is why it fits varchar(16) as hex.
                sb.append("CASE WHEN \"" + ec.colName
                        + "\" IS NULL THEN '*NULL*' ELSE cast('' as xml).value('xs:hexBinary(sql:column(\""
                        + ec.colName + "\") )','varchar(16)') END");
               
            } else if (colType.equals("BINARYx")) {
                // The width is sized at two hex characters per byte.
                if (ec.colSize > 4096) {
                    sb.append("ISNULL(CONVERT(CHAR(MAX),\"");
                } else {
                    sb.append("ISNULL(CONVERT(CHAR("+(2*ec.colSize)+"),\"");
                }
                sb.append(ec.colName);
                sb.append("\", 2), '*NULL*')");
               
            } else if (colType.equals("DATETIMEOFFSET")) {
                String col = "\"" + ec.colName + "\"";
                // The year test compares the value cast to DATETIME2, while the shift is applied
                // to the raw column. The cast to DATETIME2(7) keeps the local time and drops the
                // offset.
                sb.append(shiftBeforeYear1000(
                        "CAST(" + col + " AS DATETIME2)",
                        col,
                        c -> "ISNULL(SUBSTRING(CONVERT(VARCHAR, CAST(" + c + " AS DATETIME2(7)), 21), 1, 26), '*NULL*')"
                ));
               
            } else if (colType.equals("UNIQUEIDENTIFIER")) {
                sb.append("ISNULL(CAST(\"");
                sb.append(ec.colName);
                sb.append("\" AS VARCHAR(36)), '*NULL*')");
            } else {
                // MsHelper decides which remaining types need an NVARCHAR(MAX) cast; all other
                // types go to COALESCE unchanged.
                if (MsHelper.castUnknownToNvarchar(colType)) {
                    sb.append("ISNULL(CAST(\"" + ec.colName + "\" AS NVARCHAR(MAX)), '*NULL*')");

                } else {
                    sb.append("COALESCE(\"" + ec.colName + "\", '*NULL*')");
                }
            }
        }
        return sb.toString();        
    }

    

    @Override
    public boolean isSystemObject(String tab) {
        // Element 1 of the split name is the schema, which matches how getSchemas and getTables
        // join db, schema and table. The match ignores case.
        String[] fld = TabUtils.splitEncodedTable(tab);
        if (fld[1] != null
                && (fld[1].toLowerCase().equals("information_schema")
                || fld[1].toLowerCase().equals("cdc")
                || fld[1].toLowerCase().startsWith("db_"))) {
            return true;
        }
        return false;
    }
    
    
    
    public List<String> getSchemas(Connection conn, String db) throws SQLException {
        // A "default" database becomes a null catalog, so JDBC does not narrow the schemas by
        // catalog.
        if (db!=null && db.equals("default")) {
            db = null;
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        List<String> list = new ArrayList<>();
        // db is TABLE_CAT
        ResultSet rs = dbmd.getSchemas(db, null);
        while (rs.next()) {
            String sch = rs.getString("TABLE_SCHEM");
            // Schemas are checked through isSystemObject with an empty table name, so the
            // system-schema rule drops them here as well.
            if (isSystemObject(TabUtils.joinEncodedTable(db,sch,""))) {
                continue;
            }
            list.add(sch);
        }
        rs.close();
        Collections.sort(list);
        return list;
    }




    @Override
    protected void setupSession(Connection conn, MDTable table) throws SQLException {
        try
        {
            // The catalog is set first so that the SET statements apply to the session that then
            // runs the extract in the table's database.
            conn.setCatalog(table.db);

            try (PreparedStatement stmt = conn.prepareStatement("SET NUMERIC_ROUNDABORT OFF"))
            {
                stmt.execute();
            }

            try (PreparedStatement stmt = conn.prepareStatement(
                    "SET ANSI_NULLS, ANSI_PADDING, ANSI_WARNINGS, ARITHABORT, CONCAT_NULL_YIELDS_NULL, QUOTED_IDENTIFIER ON"))
            {
                stmt.execute();
            }
        }
        catch (SQLException ex)
        {
            // The failure is logged with its error code and then rethrown unchanged to the caller.
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MJE328);
            throw ex;
        }
    }
    

    @Override
    public List<String> getTables(Connection conn, String db, String sch) throws SQLException {
        if (db!=null && db.equals("default")) {
            db = null;
        }
        DatabaseMetaData dbmd = conn.getMetaData();
        List<String> list = new ArrayList<>();
        // catalog is database in SQL Server
        String[] types = getTableTypes();

        // The schema is a search pattern, so backslash, '[' and '%' each get a backslash in front.
        // The i++ skips past the inserted backslash so the loop does not escape it again. Example:
        // a%b becomes a\%b.
        StringBuffer sb = new StringBuffer(sch);
        // escape \ and [ and % in the schema pattern
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%') {
                sb.insert(i, '\\');
                i++;
            }
        }


        // A null table pattern matches every table of the allowed types.
        ResultSet rs = dbmd.getTables(db, sb.toString(), null, types);
        rs.setFetchSize(5000);
        
        while (rs.next()) {
            String tab = rs.getString("TABLE_NAME");
            // The filter uses the unescaped schema name.
            if (isSystemObject(TabUtils.joinEncodedTable(db,sch,tab))) {
                continue;
            }
            list.add(tab);
        }
        rs.close();
        Collections.sort(list);
        return list;
    }

    @Override
    public List<String> getColListForTable(Object conn, String db, String sch, String tab) throws SQLException {
        List<String> cols = new ArrayList<>();

        // Both schema and table go through the same pattern escaping as in getTables. The db
        // catalog is passed as given, with no mapping for "default".
        StringBuffer sb = new StringBuffer(sch);
        // escape \ and [ and % in the schema pattern
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%') {
                sb.insert(i, '\\');
                i++;
            }
        }
        sch = sb.toString();

        sb = new StringBuffer(tab);
        // escape \ and [ and % in the table pattern
        for (int i = 0; i < sb.length(); i++) {
            if (sb.charAt(i) == '\\' || sb.charAt(i) == '[' || sb.charAt(i) == '%') {
                sb.insert(i, '\\');
                i++;
            }
        }
        tab = sb.toString();

        DatabaseMetaData dbmd = ((Connection)conn).getMetaData();
        ResultSet rs = dbmd.getColumns(db, sch, tab, null);
        
        while (rs.next()) {
            cols.add(rs.getString("COLUMN_NAME"));
        }
        rs.close();

        return cols;
    }



    

    @Override
    public MDTable getMDTable(Object o, String tab) throws SQLException {
        Connection conn = (Connection) o;
        MDTable mt = new MDTable(tab);

        // INFORMATION_SCHEMA exists in each database, so the database name is placed in the FROM
        // clause, while the three name parts are bound as parameters.
        sql = 
            "SELECT *\n" +
            "FROM " + wrap(mt.db) + ".INFORMATION_SCHEMA.COLUMNS\n" +
            "WHERE TABLE_CATALOG = ?\n" +
            "AND   TABLE_SCHEMA = ?\n" +
            "AND   TABLE_NAME = ?";

        try (PreparedStatement ps = conn.prepareStatement(sql))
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

        // No rows means the table is missing or not visible, and that case is reported as an error
        // instead of returning an empty table.
        if (mt.colList.size() == 0) {
            throw new IngestException("No columns found for table " + tab);
        }

        return mt;
    }



    @Override
    public Map<String, MDTable> getMDTablesFast(Object conn, List<String> tabs) throws SQLException
    {
        return MsHelper.getMDTablesFast(this, conn, tabs);
    }

        @Override
    public Map<String, List<String>> getPkeysFast(Object conn, List<String> tabs) throws SQLException
    {
        return MsHelper.getPkeysFast(this, conn, tabs);
    }


    protected static boolean hasUpdates() {
        return true;
    }



    

    /**
     * Opens its own connection and returns the server's current time in style 21. It returns null
     * if no row comes back.
     */
    @Override
    public String getToKey() throws Exception {
        String toKey = null;
        Connection conn = createConn();
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Connected EXT ("+conn+")");
        // DATETIME style 21 gives  "2016-05-15 15:23:27.153"
        sql = "SELECT CONVERT(VARCHAR, GETDATE(), 21)";
        try (PreparedStatement stmt = conn.prepareStatement(sql); ResultSet rs = stmt.executeQuery())
        {
            if (rs.next())
            {
                toKey = rs.getString(1);
            }
        }
        finally
        {
            conn.close();
        }
        Central.log(LogMessage.LOG_TYPE.DEBUG, "Disconnected EXT ("+conn+")");
        return toKey;
    }

   
    /**
     * Nothing is bound, because getExtractSql builds SQL without placeholders.
     */
    @Override
    protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {
    }

    protected long getTableCount(Connection conn, MDTable mt) throws Exception {
        long count=0;
        // COUNT_BIG returns bigint, so large row counts fit in the long.
        sql = "SELECT COUNT_BIG(*) FROM " + (mt.db==null?"":wrap(mt.db)+".") + wrap(mt.schema)+"."+wrap(mt.table);
        try (
            PreparedStatement stmt = conn.prepareStatement(sql);
            ResultSet rs = stmt.executeQuery())
            {
                if (rs.next())
                {
                    count = rs.getLong(1);
                }
            }
        return count;
    }

    @Override
    public long[] getTabCount(Object c, String tab) throws Exception {
        // The counts come from the superclass. Element 1 is then replaced by the data size that
        // sp_spaceused reports, and it keeps its earlier value if any step fails.
        long[] count = super.getTabCount(c, tab);
        
        Connection conn = (Connection) c;
        MDTable mt = new MDTable(tab);
        // sp_spaceused works on the current database, so the catalog is switched first.
        conn.setCatalog(mt.db);
        
        try
        {
            sql = "EXECUTE sp_spaceused ?";

            String spName = wrap(mt.schema)+"."+wrap(mt.table);
            try (PreparedStatement stmt = conn.prepareStatement(sql))
            {
                stmt.setString(1, spName);
                try (ResultSet rs = stmt.executeQuery())
                {
                    while (rs.next())
                    {
                        // returns DATA column in format like 432 KB
                        String s = rs.getString("DATA");
                        String fld[] = s.split(" ");
                        // The DATA column holds a number and a unit; for example, "432 KB" gives
                        // 432 * 1000 = 432000. A unit other than KB, MB or GB leaves the number as
                        // it is.
                        long val = Long.parseLong(fld[0]);
                        if (fld[1].equals("KB")) {
                            val *= 1000;
                        } else if (fld[1].equals("MB")) {
                            val *= 1000000;
                        } else if (fld[1].equals("GB")) {
                            val *= 1000000000;
                        }
                        count[1] = val;
                    }
                }
            }
        } catch (Exception e) {
        }
        return count;            
    }

    @Override
    public Map<String, JdbcExtractor.TabStats> getTabStatsFast(Object c, List<String> tabs) throws Exception {
        return MsHelper.getTabStatsFast((Connection) c, tabs);
    }
    
    /**
     * Returns a CASE that renders the value shifted forward 1000 years when test is below
     * 1000-01-01, and unshifted otherwise. Keeping test separate from col lets the caller compare
     * a cast form while the shift is applied to the raw column.
     */
    private static String shiftBeforeYear1000(String test, String col, UnaryOperator<String> render) {
        return "CASE WHEN " + test + " < '1000-01-01' THEN "
                + render.apply("DATEADD(YEAR, 1000, " + col + ")")
                + " ELSE " + render.apply(col) + " END";
    }


    @Override
    public boolean needsPrimaryKey() {
        return false;
    }
    

}
