/*
 * Builds the JSON bodies for the ingest run, performance and record reports. Each public method
 * loads a JSON template from the classpath and adds breadcrumb and parameter entries. It then runs
 * one or more SQL queries over s_batches and s_batch_tables through the inherited addReportData
 * and addReportRow, and serializes the map with JsonUtils. Month and day reports take their bounds
 * from ReportParameters, while the operation and table reports take a UTC window from
 * computeRange. Those reports copy the last attempt of each (run, table) pair into one session
 * temporary table, query it, then drop it, all under DEDUP_LOCK on the connection from
 * Main.getConn(). Shared static helpers generate the SQL fragments, so every query applies the
 * same status and dedupe rules.
 */
package com.elnenia.flow.ingest.webapp.report;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Has only static members. The state shared between calls is the temp-table lock and the
 * once-per-JVM memory flag; everything else lives in report maps built fresh per request.
 */
public class ReportBatch extends Report {

    /**
     * Classpath locations of the JSON templates, one per report, inside the packaged jar's
     * BOOT-INF/classes tree. Each is handed to loadTemplate before any other key is put, so later
     * puts of the same key replace what the template supplied.
     */
    static String resRunMonth = "/BOOT-INF/classes/static/res/ingest/report/RunMonth.json";
    static String resRunDay = "/BOOT-INF/classes/static/res/ingest/report/RunDay.json";
    static String resRunDetail = "/BOOT-INF/classes/static/res/ingest/report/RunDetail.json";
    static String resPerfMonth = "/BOOT-INF/classes/static/res/ingest/report/PerfMonth.json";
    static String resPerfDay = "/BOOT-INF/classes/static/res/ingest/report/PerfDay.json";
    static String resRec = "/BOOT-INF/classes/static/res/ingest/report/Rec.json";
    static String resRunOperation = "/BOOT-INF/classes/static/res/ingest/report/RunOperation.json";
    static String resRunOperationDetail = "/BOOT-INF/classes/static/res/ingest/report/RunOperationDetail.json";
    static String resRunTable = "/BOOT-INF/classes/static/res/ingest/report/RunTable.json";
    static String resRunTableDetail = "/BOOT-INF/classes/static/res/ingest/report/RunTableDetail.json";

    /**
     * Fixed name of the declared global temporary table in the SESSION schema. Every report that
     * fills it uses this one name, so fills on the same connection would collide without
     * DEDUP_LOCK.
     */
    private static final String DEDUP_TEMP = "SESSION.RPT_DEDUP";
    /**
     * Columns match, in name and order, what both dedupe subqueries select, from run_id through
     * stat_msg. NOT LOGGED skips logging for this scratch data. ON COMMIT PRESERVE ROWS keeps the
     * rows if a commit happens between the fill and the reads; the table is dropped explicitly
     * after each report instead.
     */
    private static final String DEDUP_TEMP_DDL =
        "DECLARE GLOBAL TEMPORARY TABLE " + DEDUP_TEMP + " (\n" +
            "  run_id VARCHAR(32),\n" +
            "  tab_id VARCHAR(32),\n" +
            "  tab_name VARCHAR(255),\n" +
            "  display_name VARCHAR(255),\n" +
            "  src_app_rec_count INTEGER,\n" +
            "  src_ins_rec_count INTEGER,\n" +
            "  src_upd_rec_count INTEGER,\n" +
            "  src_del_rec_count INTEGER,\n" +
            "  dst_ins_rec_count INTEGER,\n" +
            "  dst_upd_rec_count INTEGER,\n" +
            "  dst_del_rec_count INTEGER,\n" +
            "  load_start_ts TIMESTAMP,\n" +
            "  load_end_ts TIMESTAMP,\n" +
            "  stat_code VARCHAR(10),\n" +
            "  stat_msg VARCHAR(255)\n" +
            ") NOT LOGGED ON COMMIT PRESERVE ROWS";
    /**
     * Used twice in each fill statement, as the INSERT target list and as the SELECT list from the
     * dedupe subquery, so values land by position. Adding a column means changing this list,
     * DEDUP_TEMP_DDL and both dedupe builders together.
     */
    private static final String DEDUP_COLS =
        "run_id, tab_id, tab_name, display_name, src_app_rec_count, src_ins_rec_count, " +
        "src_upd_rec_count, src_del_rec_count, dst_ins_rec_count, dst_upd_rec_count, " +
        "dst_del_rec_count, load_start_ts, load_end_ts, stat_code, stat_msg";

    /**
     * Month summary: one row per local day that has runs starting in the month, newest first, each
     * linking to the RunDay report. Table counts come from the deduped last attempts, as in
     * RunDay. When tab is non-null, only rows with that normalized name are kept. Because the
     * filter sits in WHERE on the outer-joined side, runs without that table drop out entirely.
     */
    public static String reportBatchForMonth(String dt, String tab, int tzOffsetSec) throws Exception
    {
        String sql = null;
        HashMap<String,Object> report = new HashMap<String,Object>();

        // Template first; the breadcrumb, parameters and data keys are put into the same map
        // afterwards.
        loadTemplate(report,resRunMonth);

        // Turns dt and the client's offset in seconds into the month's bounds. getStartTS and
        // getEndTS give SQL timestamp expressions spliced into the query text; getFrom with a
        // pattern gives the formatted labels.
        ReportParameters rp = new ReportParameters(ReportParameters.PeriodType.MONTH,dt,tzOffsetSec);

        // add the only breadcrumb
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Report for " + rp.getFrom("MMMM yyyy"));
        List<Object> list = new ArrayList<Object>();
        list.add(map);
        report.put("breadcrumb",list);

        // add the parameters used
        list = new ArrayList<Object>();
        map = new HashMap<String,Object>();
        map.put("type","month");
        map.put("value",rp.getFrom("yyyy-MM"));
        list.add(map);
        map = new HashMap<String,Object>();
        map.put("type","table");
        // tab may be null; the table entry is still added, with a null value.
        map.put("value",tab);
        list.add(map);
        report.put("parameters",list);

        // expression used to compute the day of the month
        String keyExpr =
            "  CAST({FN TIMESTAMPADD(SQL_TSI_DAY, {FN TIMESTAMPDIFF(SQL_TSI_DAY, \n"+
            "  " + rp.getStartTS() + ", ext_start_ts)}, TIMESTAMP('" + rp.getFrom() + "'))} AS VARCHAR(50))";

        // keyExpr buckets a run by the whole days elapsed between the period start and
        // ext_start_ts, then adds that many days to the timestamp from rp.getFrom(). Casting and
        // keeping the first 10 characters yields a yyyy-MM-dd label. For example, a run 3 days and
        // 5 hours after the start is labelled with the start day plus 3. The same text is used in
        // SELECT, GROUP BY, ORDER BY and rep_url, so the grouping, the label and the link agree.
        sql =
            "SELECT\n" +
            // return the date
            "SUBSTR(" + keyExpr + ", 1, 10) date, \n"+
            // count the number of runs
            "  COUNT(DISTINCT b.run_id) run_count,\n" +
            // count the number of tables
            "  COUNT(DISTINCT t.display_name) tab_count,\n" +
            // sum the record counts
            "  SUM(src_app_rec_count+src_ins_rec_count+src_upd_rec_count+src_del_rec_count) rec_count,\n" +
            // get the average seconds between extract_start and extract_end
            "  AVG({FN TIMESTAMPDIFF(SQL_TSI_SECOND, ext_start_ts, ext_end_ts)}) ext_duration,\n" +
            // get the average seconds between load_start and load_end
            "  AVG({FN TIMESTAMPDIFF(SQL_TSI_SECOND, b.load_start_ts, b.load_end_ts)}) load_duration,\n" +
            // provide a link to the next level of report detail
            " '/report/RunDay?dt='||SUBSTR("+keyExpr+", 1, 10) rep_url\n" +
            "FROM s_batches b\n" +
            "LEFT OUTER JOIN " + dedupedBatchTables("t") + "\n" +
            "  ON b.run_id = t.run_id\n" +
            "WHERE b.ext_start_ts >= " + rp.getStartTS() + "\n" +
            "AND   b.ext_start_ts < " +rp.getEndTS() + "\n" +
            (tab == null ? "" : "AND t.display_name = ?\n") +
            "GROUP BY " + keyExpr + "\n" +
            "ORDER BY " + keyExpr + " DESC";

        // The placeholder exists only when tab is non-null, so the bind follows the same
        // condition. Binding index 1 without it would fail.
        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            if (tab != null)
                ps.setString(1,normalizeTableName(tab));
            // The prepared statement is handed to addReportData, which fills the "data" entry; the
            // statement is closed afterwards.
            addReportData(report,"data",ps);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportBatchForMonth

    /**
     * Day list: one row per run whose ext_start_ts falls in the local day, newest first.
     * Table-level counts are summed over the deduped last attempts, so a retried table is counted
     * once per run.
     */
    public static String reportBatchForDay(String dt, String tab, int tzOffsetSec) throws Exception
    {
        String sql = null;
        HashMap<String,Object> report = new HashMap<String,Object>();

        loadTemplate(report,resRunDay);

        ReportParameters rp = new ReportParameters(ReportParameters.PeriodType.DAY,dt,tzOffsetSec);

        // add the breadcrumbs
        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Report for " + rp.getFrom("MMMM yyyy"));
        map.put("url","/report/RunMonth?dt=" + rp.getFrom("yyyy-MM"));
        list.add(map);
        map = new HashMap<String,Object>();
        map.put("name","Report for " + rp.getFrom("dd MMMM yyyy"));
        list.add(map);
        report.put("breadcrumb",list);

        // add the parameters used
        list = new ArrayList<Object>();
        map = new HashMap<String,Object>();
        map.put("type","date");
        map.put("value",rp.getFrom("yyyy-MM-dd"));
        list.add(map);
        map = new HashMap<String,Object>();
        map.put("type","table");
        map.put("value",tab);
        list.add(map);
        report.put("parameters",list);

        // Batch columns are wrapped in MAX because grouping is by run_id and the outer join
        // repeats each batch's values once per table row. load_duration spans from the earliest
        // deduped table start to the batch end, not from the batch's own load_start_ts.
        // Unqualified names such as FILE_ID or EXT_TYPE resolve only while they exist in just one
        // of s_batches and the dedupe subquery.
        sql =
        "select b.run_id,\n" +
        "  MAX(FILE_ID)          FILE_ID,\n" +
        "  MAX(EXT_TYPE)         EXT_TYPE,\n" +
        "  MAX(EXT_START_TS)     EXT_START_TS,\n" +
        "  MAX(EXT_END_TS)       EXT_END_TS,\n" +
        "  MAX({fn timestampdiff(SQL_TSI_SECOND, ext_start_ts, ext_end_ts)}) ext_duration,\n" +
        "  MIN(t.load_start_ts)  LOAD_START_TS,\n" +
        "  MAX(b.LOAD_END_TS)    LOAD_END_TS,\n" +
        "  {fn timestampdiff(SQL_TSI_SECOND, MIN(t.load_start_ts), MAX(b.load_end_ts))} load_duration,\n" +
        "  MAX(TOTAL_TAB_COUNT)  TOTAL_TAB_COUNT,\n" +
        "  MAX(LOAD_TAB_COUNT)   LOAD_TAB_COUNT,\n" +
        "  MAX(ERROR_TAB_COUNT)  ERROR_TAB_COUNT,\n" +
        "  MAX(b.STAT_CODE)      STAT_CODE,\n" +
        "  MAX(b.STAT_MSG)       STAT_MSG,\n" +
        "\t sum(src_app_rec_count) src_app_rec_count, \n" +
        "\t sum(src_ins_rec_count) src_ins_rec_count, \n" +
        "  sum(src_upd_rec_count) src_upd_rec_count, \n" +
        "  sum(src_del_rec_count) src_del_rec_count, \n" +
        "  '/report/RunDetail?id=' || b.run_id rep_url\n" +
        "from s_batches b\n" +
        "LEFT OUTER JOIN " + dedupedBatchTables("t") + " ON b.run_id = t.run_id\n" +
        "WHERE ext_start_ts >= " + rp.getStartTS() + "\n" +
        "AND   ext_start_ts < " + rp.getEndTS() + "\n" +
            (tab == null ? "" : "AND t.display_name = ?\n") +
        "GROUP BY b.run_id\n" +
        "ORDER BY MAX(EXT_START_TS) DESC";

        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            // The filter compares against display_name, which has 'default:' already stripped, so the
            // argument is normalized the same way. 'default:Foo' and 'Foo' therefore select the same
            // rows.
            if (tab != null)
                ps.setString(1, normalizeTableName(tab));
            addReportData(report,"data",ps);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportBatchForDay

    /**
     * Run detail: a header for one batch and a row per deduped table, plus breadcrumbs back to the
     * day and month pages built from the header's extract start. id is bound as a parameter in
     * both queries.
     */
    public static String reportBatchDetail(String id) throws Exception
    {
        HashMap<String,Object> report = new HashMap<String,Object>();

        loadTemplate(report,resRunDetail);

        String runId = id;

        // header: the batch row, with the earliest load start of its deduped tables
        String headerSql =
            "SELECT\n" +
            "  b.run_id, b.file_id, b.ext_type,\n" +
            "  b.ext_start_ts, b.ext_end_ts,\n" +
            "  agg.load_start_ts,\n" +
            "  b.load_end_ts, b.src_ts,\n" +
            "  b.total_tab_count, b.load_tab_count, b.error_tab_count,\n" +
            "  b.stat_code, b.stat_msg\n" +
            "FROM s_batches b\n" +
            "LEFT JOIN (\n" +
            "  SELECT t.run_id, MIN(t.load_start_ts) AS load_start_ts\n" +
            "  FROM " + dedupedBatchTables("t") + "\n" +
            "  GROUP BY t.run_id\n" +
            ") agg ON agg.run_id = b.run_id\n" +
            "WHERE b.run_id = ?";
        // The derived table agg gives each run its earliest deduped table load start. The LEFT
        // JOIN keeps the header when the run has no table rows, in which case load_start_ts is
        // null.
        try (PreparedStatement ps = Main.getConn().prepareStatement(headerSql)) {
            ps.setString(1,runId);
            addReportRow(report,"header",ps);
        }
        merge(report,"header","header2");

        String dataSql =
            "SELECT\n" +
            "  t.display_name AS tab_name,\n" +
            "  t.load_start_ts,\n" +
            "  t.load_end_ts,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, t.load_start_ts, t.load_end_ts)} AS load_duration,\n" +
            "  t.src_app_rec_count,\n" +
            "  t.src_ins_rec_count,\n" +
            "  t.src_upd_rec_count,\n" +
            "  t.src_del_rec_count,\n" +
            "  t.dst_ins_rec_count,\n" +
            "  t.dst_upd_rec_count,\n" +
            "  t.dst_del_rec_count,\n" +
            "  t.stat_code\n" +
            "FROM " + dedupedBatchTables("t") + "\n" +
            "WHERE t.run_id = ?\n" +
            "ORDER BY t.load_start_ts, t.display_name";
        // Table rows ordered by load start, ties broken by display name. Only the last attempt per
        // normalized name appears, because the same dedupe is applied.
        try (PreparedStatement ps = Main.getConn().prepareStatement(dataSql)) {
            ps.setString(1,runId);
            addReportData(report,"data",ps);
        }

        // Build breadcrumb so the user can navigate back to RunDay for this date
        String fromDate = null;
        // Scans the header entries for the one whose id is extStartTs and keeps its value. If
        // several match, the last one wins; if none match, fromDate stays null.
        List<Object> list = JsonUtils.getList(report,"header");
        if (list != null) {
            for (Object o : list) {
                HashMap<String,Object> map = JsonUtils.getHashMap(o);
                if (map != null && "extStartTs".equals(map.get("id")))
                    fromDate = (String) map.get("value");
            }
        }
        // no timezone offset is passed in, so use UTC
        ReportParameters rp = new ReportParameters(ReportParameters.PeriodType.DAY, fromDate, 0);

        // Without a start timestamp, no breadcrumb is added. Otherwise three levels are built:
        // month and day links from the day that ReportParameters derives from fromDate at offset
        // zero, then an unlinked label quoting fromDate as it appears in the header.
        if (fromDate != null) {
            list = new ArrayList<Object>();
            HashMap<String,Object> map = new HashMap<String,Object>();
            map.put("name","Report for " + rp.getFrom("MMMM yyyy"));
            map.put("url","/report/RunMonth?dt=" + rp.getFrom("yyyy-MM"));
            list.add(map);
            map = new HashMap<String,Object>();
            map.put("name","Report for " + rp.getFrom("dd MMMM yyyy"));
            map.put("url","/report/RunDay?dt=" + rp.getFrom("yyyy-MM-dd"));
            list.add(map);
            map = new HashMap<String,Object>();
            map.put("name","Report at " + fromDate);
            list.add(map);
            report.put("breadcrumb",list);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportBatchDetail

    /**
     * Performance by day for a month. Runs are bucketed by the local day of load_end_ts rather
     * than ext_start_ts, so a run whose load_end_ts is null fails both range tests and is left
     * out. Only s_batches is read, so each run contributes once to every average.
     */
    public static String reportPerfForMonth(String dt, int tzOffsetSec) throws Exception
    {
        String sql = null;
        HashMap<String,Object> report = new HashMap<String,Object>();

        loadTemplate(report,resPerfMonth);

        ReportParameters rp = new ReportParameters(ReportParameters.PeriodType.MONTH,dt,tzOffsetSec);

        // add the only breadcrumb
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Performance for " + rp.getFrom("MMMM yyyy"));
        List<Object> list = new ArrayList<Object>();
        list.add(map);
        report.put("breadcrumb",list);

        // add the parameters used
        list = new ArrayList<Object>();
        map = new HashMap<String,Object>();
        map.put("type","month");
        map.put("value",rp.getFrom("yyyy-MM"));
        list.add(map);
        report.put("parameters",list);

        // Title and axis values go into nested maps that setField creates on demand. The axis
        // takes UTC-formatted bounds, and count takes the number of days from rp.getDays().
        setField(report,"/graph/title","Performance for " + rp.getFrom("MMMM yyyy"));

        setField(report,"/graph/xAxis/min",rp.getFromUTC("yyyy-MM-dd HH:mm:ss"));
        setField(report,"/graph/xAxis/max",rp.getToUTC("yyyy-MM-dd HH:mm:ss"));
        setField(report,"/graph/xAxis/count",rp.getDays());

        // group by the day of the load end time
        String keyExpr =
            "  CAST({fn timestampadd(SQL_TSI_DAY, {fn timestampdiff(SQL_TSI_DAY, \n"+
            "  " + rp.getStartTS() + ", load_end_ts)}, TIMESTAMP('" + rp.getFrom() + "'))} AS VARCHAR(50))";

        // Each duration takes the earlier of ext_start_ts and src_ts as the run's origin.
        // total_duration runs from that origin to load end. db_delay_duration runs from the origin
        // to extract start, so it is 0 when extraction started first; src_ts 120 seconds before
        // ext_start_ts gives 120. load_wait_duration is the gap from extract end to load start.
        sql =
            "SELECT\n" +
            "SUBSTR(" + keyExpr + ", 1, 10) date, \n"+
            "  count(DISTINCT b.run_id) run_count,\n" +
            "  AVG({fn timestampdiff(SQL_TSI_SECOND, \n"+
            "  CASE WHEN ext_start_ts < src_ts THEN ext_start_ts ELSE src_ts END, load_end_ts)}) total_duration,\n" +
            "  AVG({fn timestampdiff(SQL_TSI_SECOND, \n"+
            "  CASE WHEN ext_start_ts < src_ts THEN ext_start_ts ELSE src_ts END, ext_start_ts)}) db_delay_duration,\n" +
            "  AVG({fn timestampdiff(SQL_TSI_SECOND, ext_start_ts, ext_end_ts)}) ext_duration,\n" +
            "  AVG({fn timestampdiff(SQL_TSI_SECOND, ext_end_ts, load_start_ts)}) load_wait_duration,\n" +
            "  AVG({fn timestampdiff(SQL_TSI_SECOND, load_start_ts, load_end_ts)}) load_duration,\n" +
            " '/report/PerfDay?dt='||SUBSTR("+keyExpr+", 1, 10) rep_url\n" +
            "from s_batches b\n" +
            "WHERE b.load_end_ts >= " + rp.getStartTS() + "\n" +
            "AND   b.load_end_ts < " +rp.getEndTS() + "\n" +
            "GROUP BY " + keyExpr + "\n" +
            "ORDER BY " + keyExpr + " DESC";

        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            addReportData(report,"data",ps);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportPerfForMonth

    /**
     * One row per run whose load ended in the local day. It uses the same duration breakdown as
     * the month view, but per run rather than averaged, and produces no rep_url column.
     */
    public static String reportPerfForDay(String dt, int tzOffsetSec) throws Exception
    {
        String sql = null;
        HashMap<String,Object> report = new HashMap<String,Object>();

        loadTemplate(report,resPerfDay);

        ReportParameters rp = new ReportParameters(ReportParameters.PeriodType.DAY,dt,tzOffsetSec);

        // add the breadcrumbs
        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Performance for " + rp.getFrom("MMMM yyyy"));
        map.put("url","/report/PerfMonth?dt=" + rp.getFrom("yyyy-MM"));
        list.add(map);
        map = new HashMap<String,Object>();
        map.put("name","Performance for " + rp.getFrom("dd MMMM yyyy"));
        list.add(map);
        report.put("breadcrumb",list);

        // add the parameters used
        list = new ArrayList<Object>();
        map = new HashMap<String,Object>();
        map.put("type","date");
        map.put("value",rp.getFrom("yyyy-MM-dd"));
        list.add(map);
        report.put("parameters",list);

        setField(report,"/graph/title","Performance for " + rp.getFrom("dd MMMM yyyy"));

        // Only min and max are set here; unlike the month graph, no count is put under xAxis.
        setField(report,"/graph/xAxis/min",rp.getFromUTC("yyyy-MM-dd HH:mm:ss"));
        setField(report,"/graph/xAxis/max",rp.getToUTC("yyyy-MM-dd HH:mm:ss"));

        // one row per run, by load end time
        sql =
            "select b.run_id,\n" +
            "  EXT_TYPE, load_end_ts,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, \n"+
            "  CASE WHEN ext_start_ts < src_ts THEN ext_start_ts ELSE src_ts END, load_end_ts)} total_duration,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, \n"+
            "  CASE WHEN ext_start_ts < src_ts THEN ext_start_ts ELSE src_ts END, ext_start_ts)} db_delay_duration,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, ext_start_ts, ext_end_ts)} ext_duration,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, ext_end_ts, load_start_ts)} load_wait_duration,\n" +
            "  {fn timestampdiff(SQL_TSI_SECOND, load_start_ts, load_end_ts)} load_duration\n" +
            "from s_batches b\n" +
            "WHERE load_end_ts >= " + rp.getStartTS() + "\n" +
            "AND   load_end_ts < " +rp.getEndTS() + "\n" +
            "ORDER BY load_end_ts DESC";
        // Same pattern as the other reports: the statement fills "data" and is closed before the
        // map is serialized.
        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            addReportData(report,"data",ps);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportPerfForDay

    /**
     * Record-volume chart. repType 'M' selects a month bucketed by day; any other character
     * selects a day bucketed by hour. ReportParameters receives a null date in both cases.
     */
    public static String reportRec(char repType, int tzOffsetSec) throws Exception
    {
        String sql = null;
        HashMap<String,Object> report = new HashMap<String,Object>();

        loadTemplate(report,resRec);

        ReportParameters rp = null;
        if (repType == 'M')
            rp = new ReportParameters(ReportParameters.PeriodType.MONTH,null,tzOffsetSec);
        else
            rp = new ReportParameters(ReportParameters.PeriodType.DAY,null,tzOffsetSec);

        String keyExpr = null;

        // expression used to compute the day of the month
        if (repType == 'M') {
            // Day bucket for the month case, built as in reportBatchForMonth and cut to 10
            // characters so the label is yyyy-MM-dd.
            keyExpr =
                "  SUBSTR(CAST({FN TIMESTAMPADD(SQL_TSI_DAY, {FN TIMESTAMPDIFF(SQL_TSI_DAY, \n"+
                "  " + rp.getStartTS() + ", ext_start_ts)}, TIMESTAMP('" + rp.getFrom() + "'))} AS VARCHAR(50)), 1, 10)";
        }
        else { // expression used to compute the hour of the day
            // Hour bucket: the whole hours since the period start are added to rp.getFrom(), cut
            // to 13 characters (yyyy-MM-dd HH) and completed with ':00:00'. A run 2 hours 40
            // minutes in therefore gets the start hour plus 2.
            keyExpr =
                "  SUBSTR(CAST({FN TIMESTAMPADD(SQL_TSI_HOUR, {FN TIMESTAMPDIFF(SQL_TSI_HOUR, \n"+
                "  " + rp.getStartTS() + ", ext_start_ts)}, TIMESTAMP('" + rp.getFrom() + "'))} AS VARCHAR(50)), 1, 13)" +
                " || ':00:00'";
        }

        // Sums come from the deduped table rows, so a table's extract and load rows count once. A
        // run with no table rows still forms a group and contributes only nulls, which SUM ignores.
        sql =
            "SELECT\n" + keyExpr + " label, \n" +
            "  SUM(src_app_rec_count) src_app_rec_count,\n" +
            "  SUM(src_ins_rec_count) src_ins_rec_count,\n" +
            "  SUM(src_upd_rec_count) src_upd_rec_count,\n" +
            "  SUM(src_del_rec_count) src_del_rec_count\n" +
            "FROM s_batches b\n" +
            "LEFT OUTER JOIN " + dedupedBatchTables("t") + "\n" +
            "  ON b.run_id = t.run_id\n" +
            "WHERE b.ext_start_ts >= " + rp.getStartTS() + "\n" +
            "AND   b.ext_start_ts < " + rp.getEndTS() + "\n" +
            "GROUP BY " + keyExpr+ "\n" +
            "ORDER BY " + keyExpr + " DESC";
        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            addReportData(report,"data",ps);
        }

        String resp = JsonUtils.getJsonFromObject(report);
        return resp;
    } // end reportRec

    // Operation-level report: one row per run in the given range.
    // range=24h (default), 7d, 30d.
    public static String reportRunOperation(String range, int tzOffsetSec) throws Exception
    {
        HashMap<String,Object> report = new HashMap<String,Object>();
        loadTemplate(report,resRunOperation);

        // computeRange gives the UTC window as literals. normalizeRange gives the same choice as a
        // query-string value, so the detail link can return to the same range.
        String[] window = computeRange(range);
        String startTS = window[0];
        String endTS   = window[1];
        // rangeQ is spliced into the rep_url string literal of the query; normalizeRange limits it
        // to one of three fixed values.
        String rangeQ  = normalizeRange(range);

        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Run reports for Operation");
        list.add(map);
        report.put("breadcrumb",list);

        // One row per run, aggregating its deduped tables
        String sql =
            "SELECT\n" +
            "  " + extractionTypeExpr("MAX(b.ext_type)") + " AS extraction_type,\n" +
            "  MAX(b.ext_start_ts) AS operation_start_timestamp,\n" +
            "  CASE\n" +
            "    WHEN MAX(b.stat_code) IN ('EXTRACTING','EXTRACTED','LOADING') THEN 'RUNNING'\n" +
            "    WHEN MAX(b.stat_code) IN ('FAILED','FAILURE') THEN 'FAILED'\n" +
            "    WHEN MAX(b.stat_code) = 'SUCCESS' AND COALESCE(MAX(b.error_tab_count), 0) > 0 THEN 'PARTIAL'\n" +
            "    WHEN MAX(b.stat_code) = 'SUCCESS' THEN 'SUCCESS'\n" +
            "    ELSE MAX(b.stat_code)\n" +
            "  END AS status,\n" +
            "  MAX(b.total_tab_count) AS total_tabs,\n" +
            "  SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN 1 ELSE 0 END) AS tabs_succeeded,\n" +
            "  SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN 1 ELSE 0 END) AS tabs_failed,\n" +
            "  COALESCE(SUM(COALESCE(t.src_app_rec_count, 0) + COALESCE(t.src_ins_rec_count, 0)\n" +
            "    + COALESCE(t.src_upd_rec_count, 0) + COALESCE(t.src_del_rec_count, 0)), 0) AS total_rec_count,\n" +
            "  COALESCE(SUM(t.src_app_rec_count), 0) AS src_app_rec_count,\n" +
            "  COALESCE(SUM(t.src_ins_rec_count), 0) AS src_ins_rec_count,\n" +
            "  COALESCE(SUM(t.src_upd_rec_count), 0) AS src_upd_rec_count,\n" +
            "  COALESCE(SUM(t.src_del_rec_count), 0) AS src_del_rec_count,\n" +
            "  MAX({fn timestampdiff(SQL_TSI_SECOND, b.ext_start_ts, b.ext_end_ts)}) AS ext_duration,\n" +
            // Load Dur matches RunDay: min(deduped tab load start) .. max(batch load end)
            "  {fn timestampdiff(SQL_TSI_SECOND, MIN(t.load_start_ts), MAX(b.load_end_ts))} AS load_duration,\n" +
            "  '/report/RunOperationDetail?id=' || b.run_id || '&range=" + rangeQ + "' AS rep_url\n" +
            "FROM s_batches b\n" +
             "LEFT OUTER JOIN " + dedupRefHashed("t") + " ON b.run_id = t.run_id\n" +
            "WHERE b.ext_start_ts >= " + startTS + "\n" +
            "AND   b.ext_start_ts <  " + endTS + "\n" +
            "GROUP BY b.run_id\n" +
            "ORDER BY MAX(b.ext_start_ts) DESC";

        // Dedupe the window's table rows once into the session temp table, then join against it
        synchronized (DEDUP_LOCK) {
            // The query above maps the batch stat_code to a status. EXTRACTING, EXTRACTED and
            // LOADING become RUNNING, and FAILED or FAILURE become FAILED. SUCCESS becomes PARTIAL
            // when error_tab_count is above 0 (for example 2) and stays SUCCESS when it is 0 or
            // null; any other code passes through. A run without table rows still appears, with
            // zeros from the COALESCE wrappers.
            Connection conn = Main.getConn();
            try {
                // The fill must come before the query, since the query reads SESSION.RPT_DEDUP.
                // The finally drops the table even when the fill or the query throws, so the next
                // request starts without it.
                materializeDedupInWindow(conn,startTS,endTS);
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    addReportData(report,"data",ps);
                }
            } finally {
                dropDedupTemp(conn);
            }
        }

        // The lock is released before serialization; only the fill, query and drop need to be
        // serialized.
        return JsonUtils.getJsonFromObject(report);
    } // end reportRunOperation

    // Header and per-table rows for one operation (run).
    public static String reportRunOperationDetail(String id, String range) throws Exception
    {
        HashMap<String,Object> report = new HashMap<String,Object>();
        loadTemplate(report,resRunOperationDetail);

        String headerSql =
            "SELECT\n" +
            "  " + extractionTypeExpr("MAX(b.ext_type)") + " AS extraction_type,\n" +
            "  MAX(b.ext_start_ts) AS operation_start_timestamp,\n" +
            "  MAX(b.load_end_ts) AS operation_end_timestamp,\n" +
            "  CASE\n" +
            "    WHEN MAX(b.stat_code) IN ('EXTRACTING','EXTRACTED','LOADING') THEN 'RUNNING'\n" +
            "    WHEN MAX(b.stat_code) IN ('FAILED','FAILURE') THEN 'FAILED'\n" +
            "    WHEN MAX(b.stat_code) = 'SUCCESS' AND COALESCE(MAX(b.error_tab_count), 0) > 0 THEN 'PARTIAL'\n" +
            "    WHEN MAX(b.stat_code) = 'SUCCESS' THEN 'SUCCESS'\n" +
            "    ELSE MAX(b.stat_code)\n" +
            "  END AS status,\n" +
            "  MAX(b.total_tab_count) AS total_tabs,\n" +
            "  SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN 1 ELSE 0 END) AS tabs_succeeded,\n" +
            "  SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN 1 ELSE 0 END) AS tabs_failed,\n" +
            "  COALESCE(SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN\n" +
            "      COALESCE(t.src_app_rec_count, 0) + COALESCE(t.src_ins_rec_count, 0)\n" +
            "    + COALESCE(t.src_upd_rec_count, 0) + COALESCE(t.src_del_rec_count, 0)\n" +
            "    ELSE 0 END), 0) AS total_rec_moved\n" +
            "FROM s_batches b\n" +
            "LEFT OUTER JOIN " + dedupRef("t") + " ON b.run_id = t.run_id\n" +
            "WHERE b.run_id = ?\n" +
            "GROUP BY b.run_id";

        String extType = null;
        String opStartTs = null;

        // Dedupe only this run's table rows into the session temp table (no time window)
        synchronized (DEDUP_LOCK) {
            Connection conn = Main.getConn();
            try {
                // ' = ?' is appended after run_id in both the inner and outer dedupe query, giving
                // two placeholders that materializeDedup binds to id. No time window is applied,
                // because the run is addressed directly.
                materializeDedup(conn," = ?",id);
                try (PreparedStatement ps = conn.prepareStatement(headerSql)) {
                    // The header query has one placeholder, for b.run_id. Unlike the list page,
                    // total_rec_moved sums record counts of SUCCESS tables only: tables of 100 and
                    // 40 records where the 40 failed give 100.
                    ps.setString(1,id);
                    addReportRow(report,"header",ps);
                }
                // Operation label + start timestamp for the breadcrumb, read before the merge
                List<Object> rawHeader = JsonUtils.getList(report,"header");
                if (rawHeader != null) {
                    for (Object o : rawHeader) {
                        HashMap<String,Object> m = JsonUtils.getHashMap(o);
                        if (m == null) continue;
                        Object n = m.get("name");
                        if ("extractionType".equals(n))
                            extType = (String) m.get("value");
                        else if ("operationStartTimestamp".equals(n))
                            opStartTs = (String) m.get("value");
                    }
                }
                merge(report,"header","header2");

                String dataSql =
                    "SELECT\n" +
                    "  t.display_name AS tab_name,\n" +
                    "  " + tableEffectiveStatusExpr("t", "b") + " AS status,\n" +
                    "  t.src_app_rec_count,\n" +
                    "  t.src_ins_rec_count,\n" +
                    "  t.src_upd_rec_count,\n" +
                    "  t.src_del_rec_count,\n" +
                    "  {fn timestampdiff(SQL_TSI_SECOND, t.load_start_ts, t.load_end_ts)} AS load_duration,\n" +
                    "  CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN t.stat_msg ELSE NULL END AS error_message\n" +
                    "FROM " + dedupRef("t") + "\n" +
                    "JOIN s_batches b ON b.run_id = t.run_id\n" +
                    "WHERE t.run_id = ?\n" +
                    "ORDER BY t.display_name";
                // error_message carries the table's stat_msg only when tableIsFailedExpr holds, so
                // running or successful tables show null.
                try (PreparedStatement ps = conn.prepareStatement(dataSql)) {
                    ps.setString(1,id);
                    addReportData(report,"data",ps);
                }
            } finally {
                dropDedupTemp(conn);
            }
        }

        // A missing or empty extraction type falls back to 'Operation'. The timestamp is cut to
        // its first 19 characters, so a 23-character value with milliseconds shows whole seconds;
        // shorter values are kept as they are.
        String operationLabel = (extType == null || extType.isEmpty()) ? "Operation" : extType;
        String tsDisplay = (opStartTs == null || opStartTs.isEmpty())
            ? null
            : (opStartTs.length() >= 19 ? opStartTs.substring(0,19) : opStartTs);

        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Run reports for Operation");
        map.put("url","/report/RunOperation?range=" + normalizeRange(range));
        list.add(map);
        map = new HashMap<String,Object>();
        // Yields, for example, the type followed by ' at ' and the trimmed timestamp, or the type
        // alone when no timestamp came back.
        map.put("name", operationLabel + (tsDisplay == null ? "" : " at " + tsDisplay));
        list.add(map);
        report.put("breadcrumb",list);

        return JsonUtils.getJsonFromObject(report);
    } // end reportRunOperationDetail

    // Table-level summary: one row per table in the given range.
    public static String reportRunTable(String range, int tzOffsetSec) throws Exception
    {
        HashMap<String,Object> report = new HashMap<String,Object>();
        loadTemplate(report,resRunTable);

        String[] window = computeRange(range);
        String startTS = window[0];
        String endTS   = window[1];

        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Run reports for Table");
        list.add(map);
        report.put("breadcrumb",list);

        // Per-table aggregation over the runs in the window
        String aggCte =
            "  SELECT\n" +
            "    t.display_name AS tab_name,\n" +
            "    MAX(b.ext_start_ts) AS last_operation_start_timestamp,\n" +
            totalOperationsExpr() + ",\n" +
            "    COALESCE(SUM(CASE WHEN t.stat_code = 'SUCCESS'\n" +
            "            THEN 1 ELSE 0 END), 0) AS operations_succeeded,\n" +
            "    COALESCE(SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + "\n" +
            "            THEN 1 ELSE 0 END), 0) AS operations_failed,\n" +
            "    COALESCE(SUM(COALESCE(t.src_app_rec_count, 0) + COALESCE(t.src_ins_rec_count, 0)\n" +
            "      + COALESCE(t.src_upd_rec_count, 0) + COALESCE(t.src_del_rec_count, 0)), 0) AS total_rec_count,\n" +
            "    COALESCE(SUM(t.src_app_rec_count), 0) AS src_app_rec_count,\n" +
            "    COALESCE(SUM(t.src_ins_rec_count), 0) AS src_ins_rec_count,\n" +
            "    COALESCE(SUM(t.src_upd_rec_count), 0) AS src_upd_rec_count,\n" +
            "    COALESCE(SUM(t.src_del_rec_count), 0) AS src_del_rec_count\n" +
            "  FROM " + dedupRef("t") + "\n" +
            // Derby hint forcing a hash join with s_batches
            "  JOIN s_batches b -- DERBY-PROPERTIES joinStrategy=HASH\n" +
            "  ON b.run_id = t.run_id\n" +
            "  WHERE b.ext_start_ts >= " + startTS + "\n" +
            "  AND   b.ext_start_ts <  " + endTS + "\n" +
            "  GROUP BY t.display_name";

        // Status of each table in its latest run within the window
        String latestCte =
            "  SELECT tab_name, MIN(status) AS status\n" +
            "  FROM (\n" +
            "    SELECT lt.display_name AS tab_name,\n" +
            "      " + tableEffectiveStatusExpr("lt", "lb") + " AS status\n" +
            "    FROM s_batches lb\n" +
            "    JOIN " + dedupRefHashed("lt") + " ON lt.run_id = lb.run_id\n" +
            "    JOIN (\n" +
            "      SELECT t2.display_name AS tn, MAX(b2.ext_start_ts) AS max_ts\n" +
            "      FROM s_batches b2\n" +
            "      JOIN " + dedupRefHashed("t2") + " ON t2.run_id = b2.run_id\n" +
            "      WHERE b2.ext_start_ts >= " + startTS + "\n" +
            "      AND   b2.ext_start_ts <  " + endTS + "\n" +
            "      GROUP BY t2.display_name\n" +
            "    ) m ON m.tn = lt.display_name AND lb.ext_start_ts = m.max_ts\n" +
            "    WHERE lb.ext_start_ts >= " + startTS + "\n" +
            "    AND   lb.ext_start_ts <  " + endTS + "\n" +
            "  ) per_run\n" +
            "  GROUP BY tab_name";

        // agg counts, per display name, the deduped loads that succeeded or failed across all runs
        // in the window, and describes the run mix through totalOperationsExpr. latest finds each
        // name's maximum ext_start_ts in the window and computes the effective status of rows at
        // that instant. MIN(status) settles ties by string order, so FAILED wins over RUNNING,
        // which wins over SUCCESS.
        String sql =
            "SELECT\n" +
            "  agg.tab_name,\n" +
            "  agg.last_operation_start_timestamp,\n" +
            "  latest.status,\n" +
            "  agg.total_operations,\n" +
            "  agg.operations_succeeded,\n" +
            "  agg.operations_failed,\n" +
            "  agg.total_rec_count,\n" +
            "  agg.src_app_rec_count,\n" +
            "  agg.src_ins_rec_count,\n" +
            "  agg.src_upd_rec_count,\n" +
            "  agg.src_del_rec_count\n" +
            "FROM (\n" + aggCte + "\n) agg\n" +
            "LEFT JOIN (\n" + latestCte + "\n) latest\n" +
            "  ON latest.tab_name = agg.tab_name\n" +
             "ORDER BY agg.last_operation_start_timestamp DESC";

        synchronized (DEDUP_LOCK) {
            Connection conn = Main.getConn();
            try {
                // The fill must use the same startTS and endTS as the query. Otherwise rows the
                // query expects would be missing from the temp table.
                materializeDedupInWindow(conn,startTS,endTS);
                try (PreparedStatement ps = conn.prepareStatement(sql)) {
                    addReportData(report,"data",ps);
                }
            } finally {
                dropDedupTemp(conn);
            }
        }

        return JsonUtils.getJsonFromObject(report);
    } // end reportRunTable

    // Timeline + operation-scoped metrics for one table.
    public static String reportRunTableDetail(String tab, String range, int tzOffsetSec) throws Exception
    {
        HashMap<String,Object> report = new HashMap<String,Object>();
        loadTemplate(report,resRunTableDetail);

        String[] window = computeRange(range);
        String startTS = window[0];
        String endTS   = window[1];
        String tabNorm = normalizeTableName(tab);

        // One aggregation over the table's rows in the window, CROSS JOINed with a one-row
        // subquery for the most recent operation in the window.
        String headerSql =
            "SELECT\n" +
            "  CAST(? AS VARCHAR(255)) AS tab_name,\n" +
            "  agg.last_operation_start_timestamp,\n" +
            "  lr.last_operation_type,\n" +
            "  lr.last_operation_status,\n" +
            "  agg.overall_status,\n" +
            "  agg.total_operations,\n" +
            "  agg.operations_succeeded,\n" +
            "  agg.operations_failed,\n" +
            "  agg.total_rec_moved\n" +
            "FROM (\n" +
            "  SELECT\n" +
            "    MAX(b.ext_start_ts) AS last_operation_start_timestamp,\n" +
            totalOperationsExpr() + ",\n" +
            "    COALESCE(SUM(CASE WHEN t.stat_code = 'SUCCESS'\n" +
            "            THEN 1 ELSE 0 END), 0) AS operations_succeeded,\n" +
            "    COALESCE(SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + "\n" +
            "            THEN 1 ELSE 0 END), 0) AS operations_failed,\n" +
            "    CASE\n" +
            "      WHEN SUM(CASE WHEN " + tableIsRunningExpr("t", "b") + " THEN 1 ELSE 0 END) > 0\n" +
            "        THEN 'RUNNING'\n" +
            "      WHEN SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN 1 ELSE 0 END) > 0\n" +
            "       AND SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN 1 ELSE 0 END) = 0\n" +
            "        THEN 'FAILED'\n" +
            "      WHEN SUM(CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN 1 ELSE 0 END) > 0\n" +
            "        THEN 'PARTIAL'\n" +
            "      WHEN SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN 1 ELSE 0 END) > 0\n" +
            "        THEN 'SUCCESS'\n" +
            "      ELSE '-'\n" +
            "    END AS overall_status,\n" +
            // records moved are counted only for successful table loads
            "    COALESCE(SUM(CASE WHEN t.stat_code = 'SUCCESS' THEN\n" +
            "        COALESCE(t.src_app_rec_count, 0) + COALESCE(t.src_ins_rec_count, 0)\n" +
            "      + COALESCE(t.src_upd_rec_count, 0) + COALESCE(t.src_del_rec_count, 0)\n" +
            "      ELSE 0 END), 0) AS total_rec_moved\n" +
            "  FROM " + dedupRef("t") + "\n" +
            "  JOIN s_batches b ON b.run_id = t.run_id\n" +
            "  WHERE t.display_name = ?\n" +
            "    AND b.ext_start_ts >= " + startTS + "\n" +
            "    AND b.ext_start_ts <  " + endTS + "\n" +
            ") agg\n" +
             "CROSS JOIN (\n" +
            "  SELECT\n" +
            "    " + extractionTypeExpr("b2.ext_type") + " AS last_operation_type,\n" +
            "    " + tableEffectiveStatusExpr("t2", "b2") + " AS last_operation_status\n" +
            "  FROM s_batches b2\n" +
            "  JOIN " + dedupRefHashed("t2") + " ON t2.run_id = b2.run_id\n" +
             "  WHERE t2.display_name = ?\n" +
            "    AND b2.ext_start_ts >= " + startTS + "\n" +
            "    AND b2.ext_start_ts <  " + endTS + "\n" +
            "  ORDER BY b2.ext_start_ts DESC\n" +
            "  FETCH FIRST 1 ROW ONLY\n" +
            ") lr";

        // Dedupe the window's table rows once into the session temp table, as above
        synchronized (DEDUP_LOCK) {
            // overall_status above is decided in order. Any running load gives RUNNING. Failures
            // with no success give FAILED. Failures alongside successes give PARTIAL (3 SUCCESS
            // and 1 FAILED, for example). Only successes give SUCCESS. Anything else, such as only
            // unlisted codes, gives '-'.
            Connection conn = Main.getConn();
            try {
                materializeDedupInWindow(conn,startTS,endTS);
                try (PreparedStatement ps = conn.prepareStatement(headerSql)) {
                    // Three placeholders in text order, all bound to the normalized name: the
                    // tab_name label, the agg filter and the lr filter. agg has no GROUP BY, so it
                    // always yields one row. When the table has no rows in the window, however, lr
                    // is empty and the CROSS JOIN returns no header row.
                    ps.setString(1,tabNorm);
                    ps.setString(2,tabNorm);
                    ps.setString(3,tabNorm);
                    addReportRow(report,"header",ps);
                }
                merge(report,"header","header2");

                // Timeline: one table-load row per operation, newest first. Status folds in the
                // parent batch so a table left 'LOADING' in a finished run shows FAILED.
                String dataSql =
                    "SELECT\n" +
                    "  " + extractionTypeExpr("b.ext_type") + " AS extraction_type,\n" +
                    "  b.ext_start_ts AS operation_start_timestamp,\n" +
                    "  " + tableEffectiveStatusExpr("t", "b") + " AS status,\n" +
                    "  COALESCE(t.src_app_rec_count, 0) AS src_app_rec_count,\n" +
                    "  COALESCE(t.src_ins_rec_count, 0) AS src_ins_rec_count,\n" +
                    "  COALESCE(t.src_upd_rec_count, 0) AS src_upd_rec_count,\n" +
                    "  COALESCE(t.src_del_rec_count, 0) AS src_del_rec_count,\n" +
                    "  {fn timestampdiff(SQL_TSI_SECOND, b.ext_start_ts, b.ext_end_ts)} AS ext_duration,\n" +
                    "  {fn timestampdiff(SQL_TSI_SECOND, t.load_start_ts, t.load_end_ts)} AS load_duration,\n" +
                    "  CASE WHEN " + tableIsFailedExpr("t", "b") + " THEN COALESCE(t.stat_msg, b.stat_msg) ELSE NULL END AS error_message\n" +
                    "FROM " + dedupRef("t") + "\n" +
                    "JOIN s_batches b ON b.run_id = t.run_id\n" +
                    "WHERE t.display_name = ?\n" +
                    "AND   b.ext_start_ts >= " + startTS + "\n" +
                    "AND   b.ext_start_ts <  " + endTS + "\n" +
                    "ORDER BY b.ext_start_ts DESC";
                try (PreparedStatement ps = conn.prepareStatement(dataSql)) {
                    // One placeholder, the display name. In the timeline, error_message falls back
                    // to the batch message when the table has none.
                    ps.setString(1,tabNorm);
                    addReportData(report,"data",ps);
                }
            } finally {
                dropDedupTemp(conn);
            }
        }

        List<Object> list = new ArrayList<Object>();
        HashMap<String,Object> map = new HashMap<String,Object>();
        map.put("name","Run reports for Table");
        // The back link carries the normalized range; the last crumb shows the normalized table
        // name.
        map.put("url","/report/RunTable?range=" + normalizeRange(range));
        list.add(map);
        map = new HashMap<String,Object>();
        map.put("name", tabNorm);
        list.add(map);
        report.put("breadcrumb",list);

        return JsonUtils.getJsonFromObject(report);
    } // end reportRunTableDetail

    // ---------------- helpers ----------------

    // 'FULL' -> 'Full Extract', anything else -> 'Delta Extract'.
    private static String extractionTypeExpr(String col) {
        // Any value other than 'FULL', including 'DELTA' or null, is labelled 'Delta Extract'.
        return "CASE WHEN " + col + " = 'FULL' THEN 'Full Extract' ELSE 'Delta Extract' END";
    }

    // Effective status of a table, folding in the parent batch: a table still 'LOADING' is
    // RUNNING while its batch is in progress and FAILED otherwise.
    private static String tableEffectiveStatusExpr(String tAlias, String bAlias) {
        // The order of WHENs matters: SUCCESS and FAILED are tested first, then the
        // batch-in-progress test comes before the plain LOADING fallback. A LOADING table in a
        // SUCCESS batch gives FAILED, and in a LOADING batch gives RUNNING. An unlisted code such
        // as EXTRACTED passes through unchanged.
        return "CASE WHEN " + tAlias + ".stat_code = 'SUCCESS' THEN 'SUCCESS' "
             + "WHEN " + tAlias + ".stat_code IN ('FAILED','FAILURE') THEN 'FAILED' "
             + "WHEN " + tAlias + ".stat_code = 'LOADING' AND " + bAlias + ".stat_code IN ('EXTRACTING','EXTRACTED','LOADING') THEN 'RUNNING' "
             + "WHEN " + tAlias + ".stat_code = 'LOADING' THEN 'FAILED' "
             + "ELSE " + tAlias + ".stat_code END";
    }

    // Boolean forms of tableEffectiveStatusExpr(...) = 'RUNNING' / 'FAILED', for CASE SUM counters.
    private static String tableIsRunningExpr(String tAlias, String bAlias) {
        // True only for a LOADING table whose batch is EXTRACTING, EXTRACTED or LOADING, matching
        // the RUNNING branch of tableEffectiveStatusExpr.
        return "(" + tAlias + ".stat_code = 'LOADING' AND "
             + "(" + bAlias + ".stat_code IN ('EXTRACTING','EXTRACTED','LOADING')))";
    }
    private static String tableIsFailedExpr(String tAlias, String bAlias) {
        // True for an explicit FAILED or FAILURE, or for a LOADING table whose batch has moved
        // past the in-progress codes. With a null batch stat_code, the NOT IN test is unknown, so
        // such a LOADING table is not counted here.
        return "(" + tAlias + ".stat_code IN ('FAILED','FAILURE') OR "
             + "(" + tAlias + ".stat_code = 'LOADING' AND "
             + "(" + bAlias + ".stat_code NOT IN ('EXTRACTING','EXTRACTED','LOADING'))))";
    }

    // Strip the 'default:' prefix from a table name.
    public static String normalizeTableName(String name) {
        // Null passes through unchanged. Only a leading 'default:' is removed: 'default:Foo' gives
        // 'Foo', while 'x.default:Foo' stays as it is.
        if (name != null && name.startsWith("default:"))
            return name.substring("default:".length());
        return name;
    }

    // SQL-side mirror of normalizeTableName: strip 'default:' prefix from tab_name.
    private static String normalizeTableNameExpr(String col) {
        // 'default:' is 8 characters, so SUBSTR from position 9 starts right after it;
        // 'default:Foo' gives 'Foo'. The prefix contains neither % nor _, so LIKE matches it
        // literally. A null column falls to ELSE and stays null.
        return "CASE WHEN " + col + " LIKE 'default:%' THEN SUBSTR(" + col + ", 9) ELSE " + col + " END";
    }

    // Last-attempt-per-(run,table) dedupe of s_batch_tables, matching on the normalized name so
    // 'default:Foo'/'Foo' pairs collapse. Returned as a parenthesized aliased subquery.
    public static String dedupedBatchTables(String alias) {
        // Unrestricted form: dedupes all of s_batch_tables with no run filter, so its cost grows
        // with the whole table. The run month, run day, run detail and record reports and the
        // graph use it.
        return dedupedBatchTables(alias, null);
    }

    /** Subquery returning distinct run_ids for batches whose ext_start_ts falls in [startTS,endTS). */
    private static String runsInWindow(String startTS, String endTS) {
        // Both bounds are spliced in as SQL text, in the form computeRange produces. DISTINCT
        // keeps a run_id from multiplying the join when several batch rows share it.
        return "(SELECT DISTINCT run_id FROM s_batches WHERE ext_start_ts >= " + startTS
            + " AND ext_start_ts < " + endTS + ")";
    }

    // Same dedupe, optionally restricted by a run_id condition (e.g. " = ?") applied in both the
    // inner and the outer query.
    private static String dedupedBatchTables(String alias, String runIdRestriction) {
        // The inner query finds the latest load_start_ts per run and normalized name, and the
        // outer join keeps only the s_batch_tables rows equal to it. So 'default:Foo' and 'Foo' in
        // one run collapse to the later attempt. Two rows sharing that latest start both survive.
        // Rows with a null load_start_ts never satisfy the equality and drop out.
        String norm = normalizeTableNameExpr("tab_name");
        String normT = normalizeTableNameExpr("t.tab_name");
        // The restriction text is appended right after run_id, so ' = ?' yields two placeholders,
        // the inner one first and the outer one second.
        String innerWhere = runIdRestriction == null ? "" : "          WHERE run_id" + runIdRestriction + "\n";
        String outerWhere = runIdRestriction == null ? "" : "    WHERE t.run_id" + runIdRestriction + "\n";
        return "(SELECT t.run_id,\n" +
               "        t.tab_id,\n" +
               "        t.tab_name,\n" +
               "        " + normT + " AS display_name,\n" +
               "        t.src_app_rec_count,\n" +
               "        t.src_ins_rec_count,\n" +
               "        t.src_upd_rec_count,\n" +
               "        t.src_del_rec_count,\n" +
               "        t.dst_ins_rec_count,\n" +
               "        t.dst_upd_rec_count,\n" +
               "        t.dst_del_rec_count,\n" +
               "        t.load_start_ts,\n" +
               "        t.load_end_ts,\n" +
               "        t.stat_code,\n" +
               "        t.stat_msg\n" +
               "   FROM s_batch_tables t\n" +
               "   JOIN (SELECT run_id,\n" +
               "                " + norm + " AS norm_name,\n" +
               "                MAX(load_start_ts) AS max_lst\n" +
               "           FROM s_batch_tables\n" +
               innerWhere +
               "          GROUP BY run_id, " + norm + ") d\n" +
               "     ON d.run_id = t.run_id\n" +
               "    AND d.norm_name = " + normT + "\n" +
               "    AND d.max_lst = t.load_start_ts\n" +
               outerWhere +
               "   ) " + alias;
    }

    /**
     * Dedupe of s_batch_tables restricted to the runs whose ext_start_ts falls in the window.
     *
     * @param alias       alias for the resulting subquery
     * @param startTS     window start expression (SQL timestamp literal)
     * @param endTS       window end expression (SQL timestamp literal)
     */
    private static String dedupedBatchTablesInWindow(String alias, String startTS, String endTS) {
        // runsInWindow is used twice, limiting both the scanned rows and the latest-start
        // computation to the same runs. Grouping and matching follow dedupedBatchTables.
        String runSrc = runsInWindow(startTS, endTS);
        String normT = normalizeTableNameExpr("t.tab_name");
        String normSbt = normalizeTableNameExpr("sbt.tab_name");
        return "(SELECT t.run_id,\n" +
               "        t.tab_id,\n" +
               "        t.tab_name,\n" +
               "        " + normT + " AS display_name,\n" +
               "        t.src_app_rec_count,\n" +
               "        t.src_ins_rec_count,\n" +
               "        t.src_upd_rec_count,\n" +
               "        t.src_del_rec_count,\n" +
               "        t.dst_ins_rec_count,\n" +
               "        t.dst_upd_rec_count,\n" +
               "        t.dst_del_rec_count,\n" +
               "        t.load_start_ts,\n" +
               "        t.load_end_ts,\n" +
               "        t.stat_code,\n" +
               "        t.stat_msg\n" +
               "   FROM " + runSrc + " w\n" +
               "   JOIN s_batch_tables t ON t.run_id = w.run_id\n" +
               "   JOIN (SELECT sbt.run_id,\n" +
               "                " + normSbt + " AS norm_name,\n" +
               "                MAX(sbt.load_start_ts) AS max_lst\n" +
               "           FROM " + runSrc + " w2\n" +
               "           JOIN s_batch_tables sbt ON sbt.run_id = w2.run_id\n" +
               "          GROUP BY sbt.run_id, " + normSbt + ") d\n" +
               "     ON d.run_id = t.run_id\n" +
               "    AND d.norm_name = " + normT + "\n" +
        "    AND d.max_lst = t.load_start_ts\n" +
               "   ) " + alias;
    }

    // Serializes the fill, use and drop of the session temp table across report requests.
    static final Object DEDUP_LOCK = new Object();

    // Reference to the materialized dedup temp table under the given alias.
    private static String dedupRef(String alias) {
        // Plain reference to the filled temp table. It is meaningful only between a materialize
        // call and dropDedupTemp on the same connection.
        return DEDUP_TEMP + " " + alias;
    }

    // Same, with a Derby hint forcing a hash join.
    private static String dedupRefHashed(String alias) {
        // The trailing newline ends the SQL comment that carries the hint. Without it, the text
        // that follows, such as the ON clause, would be commented out.
        return DEDUP_TEMP + " " + alias + " -- DERBY-PROPERTIES joinStrategy=HASH\n";
    }

    // Set derby.language.maxMemoryPerTable once per JVM for the hash joins; a failure is only
    // logged as a warning.
    private static volatile boolean hashJoinMemorySet = false;

    /**
     * The flag is set only after the CALL succeeds. After a failure it stays false, so each later
     * window fill retries the CALL and logs the warning again.
     */
    private static void ensureHashJoinMemory(Connection conn) {
        if (hashJoinMemorySet)
            return;
        try (PreparedStatement st = conn.prepareStatement(
                "CALL SYS" + "CS_UTIL.SYS" + "CS_SET_DATABASE_PROPERTY"
                + "('derby.language.maxMemoryPerTable', '65536')")) {
            st.execute();
            hashJoinMemorySet = true;
        } catch (SQLException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING,"Warn(RPT300): Could not raise derby.language.maxMemoryPerTable; report hash joins may fall back to nested loop: " + ex);
        }
    }

    // Declare the session temp table and fill it with the deduped rows, optionally restricted
    // by run_id.
    private static void materializeDedup(Connection conn, String runIdRestriction, String runIdBind)
            throws SQLException {
        // Drops any leftover table first, so the DECLARE does not meet an existing one. Unlike the
        // window form, this path does not touch the memory property.
        dropDedupTemp(conn);
        try (PreparedStatement st = conn.prepareStatement(DEDUP_TEMP_DDL)) {
            st.execute();
        }
        // 'src' only names the subquery; the values are taken in DEDUP_COLS order.
        String insert = "INSERT INTO " + DEDUP_TEMP + " (" + DEDUP_COLS + ")\n" +
            "SELECT " + DEDUP_COLS + " FROM " + dedupedBatchTables("src", runIdRestriction);
        try (PreparedStatement ps = conn.prepareStatement(insert)) {
            // A null bind assumes the restriction, if any, has no placeholders. A non-null bind
            // assumes exactly the two placeholders that a ' = ?' restriction produces.
            if (runIdBind != null) {
                // the restriction appears in both the inner and the outer query
                ps.setString(1, runIdBind);
                ps.setString(2, runIdBind);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Populate SESSION.RPT_DEDUP with deduped batch-table rows for the given window. Drops any
     * previous table, declares the global temp table, then fills it with INSERT INTO ... SELECT.
     */
    static void materializeDedupInWindow(Connection conn, String startTS, String endTS)
            throws SQLException {
        // Order: memory property first, then drop, declare and fill. The property call is skipped
        // once it has succeeded in this JVM.
        ensureHashJoinMemory(conn);
        dropDedupTemp(conn);
        try (PreparedStatement st = conn.prepareStatement(DEDUP_TEMP_DDL)) {
            st.execute();
        }
        String insert = "INSERT INTO " + DEDUP_TEMP + " (" + DEDUP_COLS + ")\n" +
            "SELECT " + DEDUP_COLS + " FROM " + dedupedBatchTablesInWindow("src", startTS, endTS);
        try (PreparedStatement st = conn.prepareStatement(insert)) {
            st.executeUpdate();
        }
    }

    /** Drop the session temp table, ignoring errors. */
    static void dropDedupTemp(Connection conn) {
        // Every SQLException from the drop is ignored. That lets this run in finally blocks and
        // before each declare whether or not the table exists, but callers cannot tell whether a
        // drop took place.
        try (PreparedStatement st = conn.prepareStatement("DROP TABLE " + DEDUP_TEMP)) {
            st.execute();
        } catch (SQLException e) {
            // the table doesn't exist
        }
    }

    // Human-readable operation count, e.g. "5 Full Extracts, 6 Delta Extracts",
    // "1 Full Extract" or "0", with singular/plural picked per term.
    private static String totalOperationsExpr() {
        // Counts only ext_type 'FULL' and 'DELTA'; any other or null type adds to neither, so such
        // rows alone yield '0'. CHAR turns each sum into text and TRIM removes padding before the
        // noun. A zero count omits its term: fc 5 and dc 0 give '5 Full Extracts'. The
        // VARCHAR(120) casts give every branch one type.
        String fc = "SUM(CASE WHEN b.ext_type = 'FULL' THEN 1 ELSE 0 END)";
        String dc = "SUM(CASE WHEN b.ext_type = 'DELTA' THEN 1 ELSE 0 END)";
        String fullNoun  = "CASE WHEN " + fc + " = 1 THEN 'Full Extract' "
                         + " ELSE 'Full Extracts' END";
        String deltaNoun = "CASE WHEN " + dc + " = 1 THEN 'Delta Extract' "
                         + "ELSE 'Delta Extracts' END";
        String full  = "TRIM(CHAR(" + fc + ")) || ' ' || " + fullNoun;
        String delta = "TRIM(CHAR(" + dc + ")) || ' ' || " + deltaNoun;
        return "  CASE\n" +
               "    WHEN " + fc + " > 0 AND " + dc + " > 0\n" +
               "      THEN CAST(" + full + " || ', ' || " + delta + " AS VARCHAR(120))\n" +
               "    WHEN " + fc + " > 0 THEN CAST(" + full + " AS VARCHAR(120))\n" +
               "    WHEN " + dc + " > 0 THEN CAST(" + delta + " AS VARCHAR(120))\n" +
               "    ELSE CAST('0' AS VARCHAR(120))\n" +
               "  END AS total_operations";
    }

    // Server-side window. Returns {startTS, endTS} as SQL timestamp expressions
    // (TIMESTAMP('...') literals), never embedding the client's timezone offset.
    static String[] computeRange(String range) {
        // now() in UTC is read once, so both bounds come from the same instant. '30d' goes back 30
        // days, '7d' 7 days, and anything else, including null, 24 hours. Milliseconds are kept,
        // so queries using < endTS exclude rows at or after that instant.
        LocalDateTime to = LocalDateTime.now(ZoneOffset.UTC);
        LocalDateTime from;
        if ("30d".equals(range))
            from = to.minusDays(30);
        else if ("7d".equals(range))
            from = to.minusDays(7);
        else
            from = to.minusHours(24);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
        return new String[] {
            "TIMESTAMP('" + from.format(f) + "')",
            "TIMESTAMP('" + to.format(f) + "')",
        };
    }

    /**
     * Mirrors computeRange's choice for links, so only '30d', '7d' or '24h' is returned; null and
     * unknown values map to '24h'.
     */
    static String normalizeRange(String range) {
        if ("30d".equals(range)) return "30d";
        if ("7d".equals(range)) return "7d";
        return "24h";
    }

    // Set a value at a path separated by slashes, creating intermediate maps as needed.
    public static void setField(HashMap<String,Object> map, String path, Object value)
    {
        // A leading slash is expected. '/graph/xAxis/min' splits into '', 'graph', 'xAxis' and
        // 'min'; the empty first element is skipped, graph and xAxis are fetched or created, and
        // min is put into xAxis.
        String field[] = path.split("/");
        int i;
        HashMap<String,Object> map2;

        for (i = 1; i < field.length - 1; i++) {
            map2 = JsonUtils.getHashMap(map.get(field[i]));
            // When JsonUtils.getHashMap returns null for the current value, a new empty map
            // replaces whatever was stored under that key.
            if (map2 == null) {
                // intermediate path doesn't exist so create it
                map2 = new HashMap<String,Object>();
                map.put(field[i],map2);
            }
            map = map2;
        }
        // After the loop, i is the last index. A one-segment path such as '/title' skips the loop
        // and puts straight into the top map. A path without a leading slash loses its first
        // segment, since index 0 is never read.
        map.put(field[i],value);
    } // end setField

} // end class ReportBatch
