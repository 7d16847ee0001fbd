/*
 * Provides the shared logic for loaders that write into relational databases. It supplies
 * placeholder literals for null values, handles reserved words, compares column types, and maps
 * encoded source table names to schema-qualified destination names. Subclasses supply the driver,
 * URL, rename SQL and null date, and may override type mapping, the destination database, the
 * separator and the reserved words. Settings are read from the central config manager on every
 * call. Per-job counters, per-table stats, a diagnostic string with its timer, and a thread id
 * counter live in fields; closeRLJob reads errTab, allTab and fId.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.ELResult;
import com.elnenia.flow.ingest.driver.LoadResult;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public abstract class RdbmsLoader extends Loader {

    /**
     * Built on the first renameReserved call from getReservedWords and stored uppercased, so
     * lookups ignore case; it stays null until that call.
     */
    protected HashSet<String> reservedInx = null;
    protected String diag = null;
    protected long diagTimer = 0;
    /**
     * Counter behind getNewId and resetId; those methods are synchronized on this instance, so
     * concurrent threads get distinct values.
     */
    int threadInx = 1;
    /**
     * Keyed by table name; the empty-string key holds the fallback entry that getStats returns
     * when a table has no entry of its own.
     */
    protected Map<String, String> statsList = new HashMap<>();
    protected int fId;
    protected int errTab = 0;
    protected int allTab = 0;

    /**
     * Picks a literal by the prefix of the uppercased type: "NUMBER(10,2)" gives "-1",
     * "TIMESTAMP(6)" gives the subclass date literal, and "DATETIME" or "TEXT" fall through to "'
     * '" because only an exact "DATE" matches the date branch.
     */
    public String getNullValue(MDColumn col) {
        String colType = col.colType.toUpperCase();
        if (colType.startsWith("DECIMAL") || colType.startsWith("NUMERIC") || colType.startsWith("FLOAT") || colType.startsWith("INT") || colType.startsWith("BIGINT")
                || colType.startsWith("NUMBER") || colType.startsWith("DOUBLE"))
            return "-1";
        else if (colType.equals("DATE") || colType.startsWith("TIMESTAMP"))
            return getNullDate();
        else if (colType.startsWith("CHAR") || colType.startsWith("VARCHAR") || colType.startsWith("BPCHAR"))
            return "' '";
        else if (colType.startsWith("BOOLEAN"))
            return "FALSE";
        else
            return "' '";
    }

    public boolean allowStgDrop() {
        return true;
    }

    abstract public String getNullDate();

    public String getType(String type) {
        return type;
    }

    /**
     * Goes through getType so that a subclass's type mapping also applies to metadata timestamp
     * columns.
     */
    protected String getMetadataTimestampType() {
        return getType("TIMESTAMP");
    }

    /**
     * Success means no table failed, so errTab, allTab and fId must be set before this runs. The
     * ELResult dates are read only after jr.closeLoadJob has received the result.
     */
    public ELResult closeRLJob() {
        getStats("");
        LoadResult result = new LoadResult();
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        result.success = (errTab == 0);
        result.errorTableCount = errTab;
        result.loadTableCount = allTab;
        result.fileId = fId;
        jr.closeLoadJob(result);
        ELResult elr = new ELResult(result.srcDate, result.dbDate, result.serverDate);
        return elr;
    }

    /**
     * Falls back to the "" entry, and returns null when neither the table nor the fallback has an
     * entry.
     */
    public String getStats(String tab) {
        String stats = statsList.get(tab);
        if (stats == null)
            stats = statsList.get("");
        return stats;
    }

    /**
     * Changes the list in place and returns it. With the default "y", renameReserved returns every
     * name as it is. Any other value wraps each name instead, so the "_" suffix rule is never used
     * on this path.
     */
    public List<String> renameReservedList(List<String> list) {
        boolean keepReserved = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED,
                "y").toLowerCase().equals("y");

        if (!keepReserved) {
            for (int i = 0; i < list.size(); i++)
                list.set(i, wrap(list.get(i)));
            return list;
        }
        for (int i = 0; i < list.size(); i++)
            list.set(i, renameReserved(list.get(i)));
        return list;
    }

    abstract public String getDbUrl();

    abstract public String getDriver();

    abstract protected String getRenameSql(MDTable table);

    @Override
    public String renameReserved(String s) {
        if (reservedInx == null) {
            reservedInx = new HashSet<String>();
            String[] list = getReservedWords();
            for (int i = 0; i < list.length; i++)
                reservedInx.add(list[i].toUpperCase());
        }
        boolean keepReserved = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC, ConfigManager.CONFIG_SETTINGS_DST_KEEP_RESERVED,
                "y").toLowerCase().equals("y");

        // The suffix is added only when the keep setting is not "y": for example, if a subclass
        // lists ORDER and the setting is "n", "order" becomes "order_".
        if (reservedInx.contains(s.toUpperCase()))
            if (keepReserved)
                return s;
            else
                return s + "_";
        return s;
    }

    /**
     * A name starting with a digit gets an "f" in front, so "9db" becomes "f9db"; null and empty
     * names are returned unchanged.
     */
    protected String ensureLegalDbName(String name) {
        if (name != null && name.length() > 0 && (name.charAt(0) >= '0' && name.charAt(0) <= '9'))
            return "f" + name;
        return name;
    }

    protected String derivedDestSchema(String name) {
        return wrap(ensureLegalDbName(name));
    }

    /**
     * mc1 is the side passed through getDestColType and mc2 the side it is checked against. A BIT
     * or TINYINT on the mc2 side accepts any boolean-like mc1 type before the other checks run.
     */
    protected boolean compareColType(MDColumn mc1, MDColumn mc2) {
        String mc1Type = mc1.colType.toUpperCase();
        String mc2Type = mc2.colType.toUpperCase();

        if ((mc2Type.equals("BIT") || mc2Type.equals("TINYINT"))
                && (mc1Type.equals("BOOL") || mc1Type.equals("BOOLEAN") || mc1Type.equals("TINYINT") || mc1Type.equals("BIT")))
            return true;

        boolean match = true;
        // By default getDestColType lowercases the type, and the comparison ignores case. Sizes
        // are checked only when the types already agree.
        if (!mc2.colType.equalsIgnoreCase(getDestColType(mc1))) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Types don't match for " + mc1.colName + " - " + getDestColType(mc1) + "/" + mc2.colType);
            match = false;
        } else if (mc1.colSize > 0 && mc1.colSize != mc2.colSize && !mc1.colType.equals("DATETIME")
            && !mc1.colType.equals("TIMESTAMP") && !mc1.colType.equals("DATE") && !mc1.colType.equals("TIME")) {
            Central.log(LogMessage.LOG_TYPE.INFO, "Sizes don't match for " + mc1.colName + " - " + mc1.colSize + "/" + mc2.colSize);
            match = false;
        }
        return match;

    }

    protected String getDestColType(MDColumn mc) {
        return mc.colType.toLowerCase();
    }

    @Override
    protected String[] getReservedWords() {
        return new String[0];
    }

    /**
     * Maps an encoded source table name to the destination table name.
     *
     * @param srcTab
     *            encoded source table name
     * @return destination table name
     */
    public String getDestTab(String srcTab) {
        String dstDbPrefix = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_DB_PREFIX, "");
        String sep = getDbSeparator();
        String finalDstSch = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_SCHEMA, "");

        String noDb = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_OPT_NO_DB_PREFIX, "N");

        // Unless the keep-case option is set, the prefix, the schema setting and the no-db flag
        // are all lowercased before use.
        if (!ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE)) {
            dstDbPrefix = dstDbPrefix.toLowerCase();
            finalDstSch = finalDstSch.toLowerCase();
            noDb = noDb.toLowerCase();
        }
        String db = getDestDb();

        // The three parts fill the %d, %s and %t placeholders below, so index 0 is the database
        // part, 1 the schema part and 2 the table part.
        String[] fld = TabUtils.splitEncodedTable(srcTab);
        // A database part missing from the encoded name is filled from the subclass's destination
        // database, which decides which half of the branch runs.
        if (fld[0] == null && db.length() > 0)
            fld[0] = db;
        String tab;
        if (fld[0] == null) {
            if (finalDstSch.length() > 0) {
                // A schema setting holding both "." and "%" is a full template. The raw parts are
                // substituted without cleaning, renaming or wrapping: "dw.%s_%t" with schema sales
                // and table orders gives "dw.sales_orders". In this branch %d is left in place.
                if (finalDstSch.contains(".") && finalDstSch.contains("%")) {
                    String stage = "9";
                    tab = finalDstSch;
                    tab = tab.replace("%s", fld[1] == null ? "" : fld[1]);
                    tab = tab.replace("%t", fld[2] == null ? "" : fld[2]);
                } else {
                    String stage = "0";
                    // A fixed schema is used as given. The database prefix, joined by the
                    // separator, is added only in this no-database branch.
                    tab = (dstDbPrefix.length() == 0 ? "" : dstDbPrefix + sep) + finalDstSch + "."
                             + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else if (dstDbPrefix.length() == 0) {
                String stage = "1";
                // The schema is derived from the source schema. derivedDestSchema wraps it and
                // prefixes "f" when it starts with a digit.
                tab = derivedDestSchema(renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                        + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
            } else {
                String stage = "2";
                tab = derivedDestSchema(renameReserved(TabUtils.cleanEncodedForName(dstDbPrefix) + sep + TabUtils.cleanDecodedForName(fld[1]))) + "."
                        + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
            }
        } else {
            if (finalDstSch.length() > 0) {
                if (finalDstSch.contains(".") && finalDstSch.contains("%")) {
                    String stage = "8";
                    tab = finalDstSch;
                    tab = tab.replace("%d", fld[0] == null ? "" : fld[0]);
                    tab = tab.replace("%s", fld[1] == null ? "" : fld[1]);
                    tab = tab.replace("%t", fld[2] == null ? "" : fld[2]);
                } else {
                    String stage = "3";
                    tab = finalDstSch + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            } else if (noDb.equals("y")) {
                if (dstDbPrefix.length() == 0) {
                    String stage = "4";
                    tab = derivedDestSchema(renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                            + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    String stage = "5";
                    tab = derivedDestSchema(renameReserved(TabUtils.cleanEncodedForName(dstDbPrefix)) + sep
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]))) + "."
                            + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }

            } else {
                if (dstDbPrefix.length() == 0) {
                    String stage = "6";
                    // The database and schema are joined with "_": database crm, schema public and
                    // table users give wrap("crm_public") + "." + wrap("users"), assuming cleaning
                    // leaves those names unchanged.
                    String derivedSchema = renameReserved(TabUtils.cleanDecodedForName(fld[0])) + "_"
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema) + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                } else {
                    String stage = "7";
                    // The prefix is joined to the database part with "_" before cleaning, so
                    // prefix p, database crm and schema public give the schema p_crm_public.
                    String derivedSchema = renameReserved(TabUtils.cleanDecodedForName(dstDbPrefix + "_" + fld[0])) + "_"
                            + renameReserved(TabUtils.cleanDecodedForName(fld[1]));
                    tab = derivedDestSchema(derivedSchema) + "." + wrap(renameReserved(TabUtils.cleanDecodedForName(fld[2])));
                }
            }

        }
        return tab;
    }

    protected String getDestDb() {
        return "";
    }

    protected String getDbSeparator() {
        return "_";
    }

    protected void startTimer() {
        diagTimer = System.currentTimeMillis();
    }

    /**
     * Appends ":stage_rows.elapsedMillis" and restarts the timer: stage ins, 500 rows and 120 ms
     * since the last mark give ":ins_500.120". startTimer must run before the first call.
     */
    protected void logDiag(String stage, int rows) {
        diag += (":" + stage + "_" + rows + "." + (System.currentTimeMillis() - diagTimer));
        startTimer();
    }

    protected void setupSession(Connection conn) {
    }

    public synchronized int resetId() {
        threadInx = 1;
        return 1;
    }

    @Override
    public synchronized int getNewId() {
        // Post-increment: the first call after resetId returns 1 and leaves the counter at 2.
        return threadInx++;
    }

    /**
     * Replaces the text after the last ":" with a zero-padded id, so "loader:0003" becomes
     * "loader:0007" when the next id is 7. A name without ":" gets the suffix appended, so "main"
     * becomes "main:0001".
     */
    public synchronized String getThreadName() {
        String tName = Thread.currentThread().getName();
        int inx = tName.lastIndexOf(":");
        if (inx == -1)
            inx = tName.length();
        tName = tName.substring(0, inx) + ":" + String.format("%04d", getNewId());
        return tName;
    }

    protected String getLoadString(long fId, ELResult result) {
        return getLoadString(fId + "", result);
    }

    protected String getLoadString(String fId, ELResult result) {
        return "Loaded file " + fId + "(Source=" + result.getSrcDateStr() + ")";
    }

    /**
     * Reads every row of the table, building a tab-separated header and body. Try-with-resources
     * closes the statement and result set even when a read fails.
     */
    public void dumpTable(Connection c, String tab, String stage) throws SQLException {
        String sql = "SELECT * FROM " + tab;
        try (PreparedStatement stmt = c.prepareStatement(sql); ResultSet rs = stmt.executeQuery();) {

            ResultSetMetaData rsmd = rs.getMetaData();
            String s1 = "";
            for (int i = 1; i <= rsmd.getColumnCount(); i++)
                s1 += (rsmd.getColumnName(i) + "\t");
            String s2 = "";
            while (rs.next()) {
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    String s = rs.getString(i);
                    // Values longer than 100 characters are cut to 97 plus "...", so no cell
                    // exceeds 100 characters.
                    if (s != null && s.length() > 100)
                        s = s.substring(0, 97) + "...";
                    s2 += (s + "\t");
                }
                s2 += "\n";
            }
        }
    }

}
