/*
 * Collects Prometheus metrics for the replication process in one lazily built instance and renders
 * them as text on request. Pipeline code calls the static record and set helpers. Each helper
 * fetches the instance and updates a counter, gauge or histogram held in the instance's private
 * registry. Callback gauges work differently: they recompute their values from config, the spool
 * directory and the JVM each time exportMetrics scrapes. Record and byte totals are mirrored in
 * atomic longs, restored from config/metrics.dat at construction and written back every thirty
 * seconds and at shutdown, so those counters keep growing across restarts. The first getInstance
 * call therefore reads that file and starts the save thread.
 */
package com.elnenia.flow.ingest.metrics;

import com.elnenia.flow.common.custlog.CustomerLogMetrics;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.main.Build;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.main.LicenseDescription;

import io.prometheus.metrics.core.metrics.Counter;
import io.prometheus.metrics.core.metrics.Gauge;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.core.metrics.Histogram;
import io.prometheus.metrics.expositionformats.ExpositionFormats;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Central metrics interface for the Flow replication system.
 * Provides Prometheus metrics collection and export functionality.
 */
public class FlowMetrics {

    /**
     * Holder class for lazy singleton initialization
     */
    private static final class Holder {
        /**
         * Built when Holder is first touched, which only getInstance does. JVM class
         * initialization makes this lazy and runs the constructor exactly once, even when several
         * threads make the first call at the same moment.
         */
        static final FlowMetrics INSTANCE = new FlowMetrics();
    }

    // Registry owned by this instance
    private final PrometheusRegistry registry;

    /**
     * Captured when the instance is constructed, so the uptime gauge counts from the first use of
     * this class rather than from JVM launch.
     */
    private final long startTime = System.currentTimeMillis();

    // Counters
    private final Counter recordsMovedCounter;
    private final Counter dataSizeBytesCounter;

    // Histograms — extraction & loading
    private final Histogram extractionDuration;
    private final Histogram loadingDuration;
    private final Histogram endToEndLatency;
    /**
     * A gauge rather than a histogram: each setThroughput call replaces that stage's previous
     * value, so a scrape shows the last reported rate, not an average.
     */
    private final Gauge throughputRecordsPerSec;
    private final Histogram batchSizeRecords;

    // CDC
    private final Gauge cdcLagSeconds;
    private final Gauge cdcLastSourceTimestamp;
    private final Gauge cdcSourcePosition;
    private final Counter cdcChangesTotal;
    private final Counter cdcEmptyPollsTotal;
    private final Gauge cdcCatchupProgressRatio;
    private final Counter cdcLogEventsTotal;

    // Spool
    private final Counter spoolFilesCreatedTotal;
    private final Counter spoolFilesProcessedTotal;
    private final Histogram spoolFileSizeBytes;
    private final Gauge spoolWriteBytesPerSec;
    private final Gauge spoolReadBytesPerSec;

    // Connections
    private final Gauge connectionUp;
    private final Counter connectionErrorsTotal;
    private final Counter connectionRetriesTotal;
    private final Gauge connectionLatencySeconds;
    private final Gauge connectionPoolActive;
    private final Gauge connectionPoolIdle;

    // Errors
    private final Counter errorsTotal;
    private final Counter retriesTotal;
    private final Counter failedTablesTotal;
    private final Counter typeMappingErrorsTotal;
    private final Counter parsingErrorsTotal;

    // Job lifecycle
    private final Histogram jobDurationSeconds;
    private final Counter jobsCompletedTotal;

    // Running total counters — used for file persistence
    private final AtomicLong totalRecordsAppend = new AtomicLong(0);
    /**
     * These mirror the four operation series of recordsMovedCounter and the byte counter, because
     * the Prometheus counters start at zero in each process and are not written to disk here.
     * doSaveMetrics writes these values and loadMetrics restores them.
     */
    private final AtomicLong totalRecordsInsert = new AtomicLong(0);
    private final AtomicLong totalRecordsUpdate = new AtomicLong(0);
    private final AtomicLong totalRecordsDelete = new AtomicLong(0);
    private final AtomicLong totalDataSizeBytes = new AtomicLong(0);

    // Keys used for file persistence
    private static final String KEY_RECORDS_APPEND = "records_append";
    /**
     * These are the property keys in config/metrics.dat. If one is renamed, the next load finds
     * the old key missing, reads 0 and that total restarts from zero.
     */
    private static final String KEY_RECORDS_INSERT = "records_insert";
    private static final String KEY_RECORDS_UPDATE = "records_update";
    private static final String KEY_RECORDS_DELETE = "records_delete";
    private static final String KEY_DATA_SIZE_BYTES = "data_size_bytes";

    // Metrics file path
    private static final String METRICS_FILE = "config/metrics.dat";

    // Persistence scheduler
    private final ScheduledExecutorService metricsSaveScheduler;

    /**
     * Private constructor for singleton
     */
    private FlowMetrics() {
        // Initialize registry BEFORE any metric builders
        this.registry = new PrometheusRegistry();

        // Initialize metrics save scheduler
        this.metricsSaveScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            // A daemon thread, so the save scheduler never keeps the JVM from exiting. The
            // shutdown hook added in initMetricsPersistence takes care of the final save.
            Thread t = new Thread(r, "metrics-save");
            t.setDaemon(true);
            return t;
        });

        // ==================== Record / data counters ====================
        this.recordsMovedCounter = Counter.builder()
                .name("flow_records_moved_total")
                .help("Total number of records moved by Flow")
                .labelNames("operation")
                .register(registry);

        this.dataSizeBytesCounter = Counter.builder()
                .name("flow_data_moved_size_bytes_total")
                .help("Total size of data moved by Flow in bytes")
                .register(registry);

        // Scheduler status
        GaugeWithCallback.builder()
                .name("flow_scheduler_status")
                .help("Current scheduler status")
                .labelNames("status")
                .callback(callback -> {
                    // Each scrape emits three series, one per status label, and exactly one of
                    // them is 1.0. getSchedulerStatus folds every other status into Stopped, so
                    // the three labels always cover its result.
                    String currentStatus = getSchedulerStatus();
                    callback.call(currentStatus.equals("Running") ? 1.0 : 0.0, "Running");
                    callback.call(currentStatus.equals("Stopped") ? 1.0 : 0.0, "Stopped");
                    callback.call(currentStatus.equals("Error") ? 1.0 : 0.0, "Error");
                })
                .register(registry);

        // Eagerly register operation labels so they appear with 0 at start
        recordsMovedCounter.labelValues("append");
        // These four names are the ones getAtomicForOperation maps to separate persisted totals.
        // loadMetrics later adds the restored totals onto these same series.
        recordsMovedCounter.labelValues("insert");
        recordsMovedCounter.labelValues("update");
        recordsMovedCounter.labelValues("delete");

        // ==================== Extraction / Loading Pipeline ====================
        this.extractionDuration = Histogram.builder()
                .name("flow_extraction_duration_seconds")
                .help("Duration of each extraction cycle")
                .labelNames("operation", "source_type")
                .classicUpperBounds(0.005, 0.01, 0.025, 0.05, 0.1, 0.25, 0.5, 1.0, 2.5, 5.0, 10.0, 30.0, 60.0)
                .register(registry);

        // Buckets are cumulative. A 0.3 s observation counts in the le=0.5 bucket and in every
        // larger bound. Anything over 60 s lands only in +Inf.
        this.loadingDuration = Histogram.builder()
                .name("flow_loading_duration_seconds")
                .help("Duration of each loading cycle")
                .labelNames("status")
                .classicUpperBounds(0.005, 0.01, 0.025, 0.05, 0.1, 0.25, 0.5, 1.0, 2.5, 5.0, 10.0, 30.0, 60.0)
                .register(registry);

        // Bounds stretch to 300 s because this covers a whole batch. For example, a 45 s batch is
        // counted in le=60 and above.
        this.endToEndLatency = Histogram.builder()
                .name("flow_end_to_end_latency_seconds")
                .help("Time from extract-start to load-complete per batch")
                .labelNames("operation")
                .classicUpperBounds(0.1, 0.5, 1.0, 2.5, 5.0, 10.0, 30.0, 60.0, 120.0, 300.0)
                .register(registry);

        // The stage label is whatever the caller passes, and each distinct value becomes its own
        // series.
        this.throughputRecordsPerSec = Gauge.builder()
                .name("flow_throughput_records_per_second")
                .help("Current records per second by stage")
                .labelNames("stage")
                .register(registry);

        // These bounds are record counts, not seconds. A batch of 750 records is counted in
        // le=1000 and every larger bucket.
        this.batchSizeRecords = Histogram.builder()
                .name("flow_batch_size_records")
                .help("Records per spool file batch")
                .labelNames("operation")
                .classicUpperBounds(100, 500, 1_000, 5_000, 10_000, 50_000, 100_000, 500_000, 1_000_000)
                .register(registry);

        // ==================== CDC ====================
        this.cdcLagSeconds = Gauge.builder()
                .name("flow_cdc_lag_seconds")
                .help("Replication lag behind source in seconds")
                .labelNames("source_type")
                .register(registry);

        // Holds raw epoch seconds exactly as given by the caller. Nothing here derives lag from
        // it; cdcLagSeconds is set separately.
        this.cdcLastSourceTimestamp = Gauge.builder()
                .name("flow_cdc_last_source_timestamp_seconds")
                .help("Unix epoch timestamp of the last extracted source event")
                .labelNames("source_type")
                .register(registry);

        this.cdcSourcePosition = Gauge.builder()
                .name("flow_cdc_source_position")
                .help("Current CDC source position (binlog offset / LSN / SCN)")
                .labelNames("source_type")
                .register(registry);

        // recordCdcChange drops counts of zero or less before they reach this counter, so no empty
        // change_type series is created.
        this.cdcChangesTotal = Counter.builder()
                .name("flow_cdc_changes")
                .help("CDC events processed by change type")
                .labelNames("change_type")
                .register(registry);

        this.cdcEmptyPollsTotal = Counter.builder()
                .name("flow_cdc_empty_polls")
                .help("Extraction cycles that returned zero changes")
                .labelNames("source_type")
                .register(registry);

        // setCdcCatchupProgress stores whatever ratio it receives, without clamping it to the
        // range in the help text.
        this.cdcCatchupProgressRatio = Gauge.builder()
                .name("flow_cdc_catchup_progress_ratio")
                .help("CDC catchup progress from 0.0 to 1.0")
                .labelNames("source_type")
                .register(registry);

        this.cdcLogEventsTotal = Counter.builder()
                .name("flow_cdc_log_events")
                .help("CDC log lifecycle events (expired, not_ready, reset)")
                .labelNames("event_type")
                .register(registry);

        // ==================== Spool ====================
        // Gauge backed by callback, computed from the spool directory on each scrape
        GaugeWithCallback.builder()
                .name("flow_spool_files_pending")
                .help("Spool files written but not yet loaded")
                .callback(callback -> callback.call(computeSpoolFilesPending()))
                .register(registry);

        // The written and processed counters come from caller reports. They are independent of the
        // pending gauge above, which recounts files on disk at every scrape.
        this.spoolFilesCreatedTotal = Counter.builder()
                .name("flow_spool_files_written")
                .help("Total spool files written")
                .labelNames("operation")
                .register(registry);

        this.spoolFilesProcessedTotal = Counter.builder()
                .name("flow_spool_files_processed")
                .help("Total spool files consumed")
                .labelNames("status")
                .register(registry);

        // Recomputed at each scrape by summing the lengths of the files in ./spool. Subdirectories
        // are neither counted nor descended into.
        GaugeWithCallback.builder()
                .name("flow_spool_disk_usage_bytes")
                .help("Current spool directory disk usage in bytes")
                .callback(callback -> callback.call((double) computeSpoolDiskUsage()))
                .register(registry);

        // Bounds are in bytes, growing tenfold from 1 KiB to 1 GiB. A 3 MB file falls in the
        // le=10485760 bucket.
        this.spoolFileSizeBytes = Histogram.builder()
                .name("flow_spool_file_size_bytes")
                .help("Individual spool file sizes")
                .classicUpperBounds(1024, 10_240, 102_400, 1_048_576, 10_485_760, 104_857_600, 1_073_741_824)
                .register(registry);

        // Unlabelled, so only the last value reported by any caller survives until the next set.
        this.spoolWriteBytesPerSec = Gauge.builder()
                .name("flow_spool_write_bytes_per_second")
                .help("SOProcess spool write rate")
                .register(registry);

        this.spoolReadBytesPerSec = Gauge.builder()
                .name("flow_spool_read_bytes_per_second")
                .help("SIProcess spool read rate")
                .register(registry);

        // ==================== Connection Health ====================
        this.connectionUp = Gauge.builder()
                .name("flow_connection_up")
                .help("Connection status: 1=connected, 0=disconnected")
                .labelNames("endpoint")
                .register(registry);

        // Two labels, so every distinct pair of endpoint and error_type becomes its own series.
        this.connectionErrorsTotal = Counter.builder()
                .name("flow_connection_errors")
                .help("Connection failures by endpoint and error type")
                .labelNames("endpoint", "error_type")
                .register(registry);

        this.connectionRetriesTotal = Counter.builder()
                .name("flow_connection_retries")
                .help("Connection retry attempts")
                .labelNames("endpoint")
                .register(registry);

        // Keeps only the latest measurement per endpoint. Earlier values are overwritten, not
        // aggregated.
        this.connectionLatencySeconds = Gauge.builder()
                .name("flow_connection_latency_seconds")
                .help("Last measured connection round-trip time")
                .labelNames("endpoint")
                .register(registry);

        this.connectionPoolActive = Gauge.builder()
                .name("flow_connection_pool_active")
                .help("Active connections in pool")
                .labelNames("endpoint")
                .register(registry);

        this.connectionPoolIdle = Gauge.builder()
                .name("flow_connection_pool_idle")
                .help("Idle connections in pool")
                .labelNames("endpoint")
                .register(registry);

        // ==================== Errors & Retries ====================
        this.errorsTotal = Counter.builder()
                .name("flow_errors")
                .help("Errors by processing stage and class")
                .labelNames("stage", "error_class")
                .register(registry);

        this.retriesTotal = Counter.builder()
                .name("flow_retries")
                .help("Automatic retry attempts")
                .labelNames("stage", "reason")
                .register(registry);

        this.failedTablesTotal = Counter.builder()
                .name("flow_failed_tables")
                .help("Tables that failed processing")
                .labelNames("operation")
                .register(registry);

        this.typeMappingErrorsTotal = Counter.builder()
                .name("flow_type_mapping_errors")
                .help("Data type conversion failures")
                .labelNames("source_type")
                .register(registry);

        // The only error counter without labels, which is why recordParsingError takes no
        // arguments.
        this.parsingErrorsTotal = Counter.builder()
                .name("flow_parsing_errors")
                .help("Record parsing / token errors")
                .register(registry);

        // ==================== Job Lifecycle ====================
        this.jobDurationSeconds = Histogram.builder()
                .name("flow_job_duration_seconds")
                .help("Duration per job run")
                .labelNames("operation")
                .classicUpperBounds(1.0, 5.0, 10.0, 30.0, 60.0, 120.0, 300.0, 600.0, 1800.0, 3600.0)
                .register(registry);

        this.jobsCompletedTotal = Counter.builder()
                .name("flow_jobs_completed")
                .help("Completed jobs by operation and status")
                .labelNames("operation", "status")
                .register(registry);

        // ==================== Topology ====================
        GaugeWithCallback.builder()
                .name("flow_configured_tables")
                .help("Number of tables configured for replication")
                .callback(callback -> {
                    // A fresh ConfigTabList is built on every scrape, so the count follows config
                    // changes without any caching. If there is no config manager yet, or any
                    // exception occurs, the gauge reports 0, so a config problem cannot fail the
                    // whole export.
                    try {
                        ConfigManager cm = Central.getConfigManager();
                        if (cm != null) {
                            ConfigTabList ct = new ConfigTabList(cm);
                            callback.call((double) ct.getTabCount());
                        } else {
                            callback.call(0.0);
                        }
                    } catch (Exception e) {
                        callback.call(0.0);
                    }
                })
                .register(registry);

        GaugeWithCallback.builder()
                .name("flow_tables_in_sync")
                .help("Number of tables currently in-sync")
                .callback(callback -> {
                    // Uses the same fallback to 0 but counts in-sync tables. This gauge builds its
                    // own ConfigTabList, so it may read config at a slightly different moment than
                    // flow_configured_tables.
                    try {
                        ConfigManager cm = Central.getConfigManager();
                        if (cm != null) {
                            ConfigTabList ct = new ConfigTabList(cm);
                            callback.call((double) ct.getTabInSyncCount());
                        } else {
                            callback.call(0.0);
                        }
                    } catch (Exception e) {
                        callback.call(0.0);
                    }
                })
                .register(registry);

        // ==================== Customer-Facing Events ====================
        CustomerLogMetrics.register(registry);

        // ==================== Runtime / JVM ====================
        GaugeWithCallback.builder()
                .name("flow_jvm_heap_used_bytes")
                .help("Current JVM heap memory in use")
                .callback(callback -> {
                    // Used heap is the allocated heap minus its free part. For example, 512 MiB
                    // allocated with 200 MiB free reports 312 MiB, in bytes.
                    Runtime rt = Runtime.getRuntime();
                    callback.call(rt.totalMemory() - rt.freeMemory());
                })
                .register(registry);

        GaugeWithCallback.builder()
                .name("flow_jvm_threads_active")
                .help("Active threads by pool")
                .labelNames("pool")
                .callback(callback -> {
                    // Climbs from the scraping thread's group up to the root, so activeCount
                    // covers every live thread in the JVM. The count is an estimate and is
                    // published under the single pool label "all".
                    ThreadGroup root = Thread.currentThread().getThreadGroup();
                    while (root.getParent() != null) {
                        root = root.getParent();
                    }
                    int active = root.activeCount();
                    callback.call((double) active, "all");
                })
                .register(registry);

        GaugeWithCallback.builder()
                .name("flow_jvm_gc_pause_seconds")
                .help("Cumulative GC pause time in seconds")
                .labelNames("gc_type")
                .callback(callback -> {
                    // Collector times are cumulative milliseconds, divided by 1000. A collector
                    // whose name contains "Old" or "Mark" is added to old, and every other
                    // collector to young. For example, 1500 ms on a young collector and 2500 ms on
                    // a "Mark" collector give young=1.5 and old=2.5.
                    double young = 0.0;
                    double old = 0.0;
                    for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                        if (gc.getName().contains("Old") || gc.getName().contains("Mark")) {
                            old += gc.getCollectionTime() / 1000.0;
                        } else {
                            young += gc.getCollectionTime() / 1000.0;
                        }
                    }
                    callback.call(young, "young");
                    callback.call(old, "old");
                })
                .register(registry);

        // Wall-clock difference converted to seconds. For example, 90500 ms since startTime
        // reports 90.5.
        GaugeWithCallback.builder()
                .name("flow_uptime_seconds")
                .help("Seconds since process start")
                .callback(callback -> callback.call((System.currentTimeMillis() - startTime) / 1000.0))
                .register(registry);

        GaugeWithCallback.builder()
                .name("flow_process_cpu_usage_ratio")
                .help("Process CPU utilization 0.0 to 1.0")
                .callback(callback -> {
                    double ratio = 0.0;
                    OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
                    // getProcessCpuLoad exists only on the com.sun extension of the bean. When the
                    // platform bean is not that type, 0.0 is reported.
                    if (os instanceof com.sun.management.OperatingSystemMXBean) {
                        double load = ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad();
                        // A negative load means the value is not available and maps to 0.0. Any
                        // reading above 1.0 is capped at 1.0.
                        ratio = load >= 0 ? Math.min(load, 1.0) : 0.0;
                    }
                    callback.call(ratio);
                })
                .register(registry);

        // ==================== Flow Instance Details ====================
        GaugeWithCallback.builder()
                .name("flow_instance_details")
                .help("Static info about this Flow instance")
                .labelNames("source_host", "destination_host", "ingest_version", "license_expiry")
                .callback(callback -> {
                    // An info-style gauge: the value is always 1.0 and the data is carried in the
                    // four labels. Empty strings are used when config, version (no jar manifest)
                    // or license data is absent; a null label value would fail the whole export.
                    String srcHost = "";
                    String dstHost = "";
                    String version = Build.getInstance().getVersion();
                    if (version == null) version = "";
                    String licenseExpiry = "";

                    try {
                        ConfigManager cm = Central.getConfigManager();
                        if (cm != null) {
                            // Both hosts come from the site section's CDC source and destination
                            // entries, with "" as the default. A null result is also turned into
                            // "".
                            String sh = cm.getParamDeafult(
                                    ConfigManager.CONFIG_SECTION_SITE,
                                    ConfigManager.CONFIG_ID_CDC_SRC,
                                    "host", "");
                            if (sh != null) srcHost = sh;

                            String dh = cm.getParamDeafult(
                                    ConfigManager.CONFIG_SECTION_SITE,
                                    ConfigManager.CONFIG_ID_CDC_DST,
                                    "host", "");
                            if (dh != null) dstHost = dh;
                        }
                    } catch (Exception ignored) {
                    }

                    // A null description leaves expiry empty, while an exception sets it to
                    // "Unknown", so the two cases can be told apart in the label.
                    try {
                        LicenseDescription ld = Central.getCurrentLicenseDescription();
                        if (ld != null) {
                            licenseExpiry = ld.getExpiryDescription();
                        }
                    } catch (Exception ignored) {
                        licenseExpiry = "Unknown";
                    }

                    // Because this is a callback gauge, each scrape contains only the label set
                    // built right now. A changed host or expiry replaces the old series instead of
                    // sitting beside it.
                    callback.call(1.0, srcHost, dstHost, version, licenseExpiry);
                })
                .register(registry);

        // Load metrics from persistent storage and start periodic saving
        loadMetrics();
        // No other thread can reach the instance until the constructor returns, so no increment is
        // lost before the restore. Loading before scheduling also means the first save, 30 s
        // later, writes the restored totals plus new work.
        initMetricsPersistence();
    }

    /**
     * Get the singleton instance of FlowMetrics using lazy initialization
     */
    public static FlowMetrics getInstance() {
        // The first call triggers construction, which includes reading the metrics file and
        // starting the save thread.
        return Holder.INSTANCE;
    }

    /**
     * Static convenience method to record data movement from anywhere
     */
    public static void recordDataMoved(long bytes) {
        // Byte counts of zero or less are dropped here and again in incrementDataSize, because a
        // counter can only move upward.
        if (bytes > 0) {
            getInstance().incrementDataSize(bytes);
        }
    }

    /**
     * Static convenience method to record records moved from anywhere
     */
    public static void recordRecordsMoved(String operation, long count) {
        // The null check matters because getAtomicForOperation switches on the string, and a
        // switch on a null String throws NullPointerException.
        if (operation != null && count > 0) {
            getInstance().incrementRecordsMoved(operation, count);
        }
    }

    // ==================== Static Convenience: Extraction & Loading ====================

    public static void recordExtractionDuration(String operation, String sourceType, double seconds) {
        // Label values pass straight to the library. Each distinct pair of operation and
        // sourceType creates a new histogram series with its own set of buckets.
        getInstance().extractionDuration.labelValues(operation, sourceType).observe(seconds);
    }

    public static void recordLoadingDuration(String status, double seconds) {
        getInstance().loadingDuration.labelValues(status).observe(seconds);
    }

    public static void recordEndToEndLatency(String operation, double seconds) {
        getInstance().endToEndLatency.labelValues(operation).observe(seconds);
    }

    public static void setThroughput(String stage, double recordsPerSec) {
        getInstance().throughputRecordsPerSec.labelValues(stage).set(recordsPerSec);
    }

    public static void recordBatchSize(String operation, long records) {
        // The long record count is widened to double for observe and bucketed against the
        // record-count bounds.
        getInstance().batchSizeRecords.labelValues(operation).observe(records);
    }

    // ==================== Static Convenience: CDC ====================

    public static void setCdcLag(String sourceType, double seconds) {
        // Stored as given. The caller computes the lag and this value overwrites the previous
        // reading for that source type.
        getInstance().cdcLagSeconds.labelValues(sourceType).set(seconds);
    }

    public static void setCdcLastSourceTimestamp(String sourceType, double epochSeconds) {
        getInstance().cdcLastSourceTimestamp.labelValues(sourceType).set(epochSeconds);
    }

    public static void setCdcSourcePosition(String sourceType, double position) {
        getInstance().cdcSourcePosition.labelValues(sourceType).set(position);
    }

    public static void recordCdcChange(String changeType, long count) {
        // Counts of zero or less return early, without creating a series for that change type.
        if (count > 0) {
            getInstance().cdcChangesTotal.labelValues(changeType).inc(count);
        }
    }

    public static void recordCdcEmptyPoll(String sourceType) {
        // One increment per call, whatever the poll covered.
        getInstance().cdcEmptyPollsTotal.labelValues(sourceType).inc();
    }

    public static void setCdcCatchupProgress(String sourceType, double ratio) {
        getInstance().cdcCatchupProgressRatio.labelValues(sourceType).set(ratio);
    }

    public static void recordCdcLogEvent(String eventType) {
        getInstance().cdcLogEventsTotal.labelValues(eventType).inc();
    }

    // ==================== Static Convenience: Spool ====================

    public static void recordSpoolFileCreated(String operation) {
        getInstance().spoolFilesCreatedTotal.labelValues(operation).inc();
    }

    public static void recordSpoolFileProcessed(String status) {
        getInstance().spoolFilesProcessedTotal.labelValues(status).inc();
    }

    public static void recordSpoolFileSize(long bytes) {
        // Unlabelled histogram, so files from every operation share one set of size buckets.
        getInstance().spoolFileSizeBytes.observe(bytes);
    }

    public static void setSpoolWriteRate(double bytesPerSec) {
        getInstance().spoolWriteBytesPerSec.set(bytesPerSec);
    }

    public static void setSpoolReadRate(double bytesPerSec) {
        getInstance().spoolReadBytesPerSec.set(bytesPerSec);
    }

    // ==================== Static Convenience: Connections ====================

    public static void setConnectionUp(String endpoint, boolean up) {
        // The boolean maps to 1.0 or 0.0, matching the meaning given in the help text.
        getInstance().connectionUp.labelValues(endpoint).set(up ? 1.0 : 0.0);
    }

    public static void recordConnectionError(String endpoint, String errorType) {
        getInstance().connectionErrorsTotal.labelValues(endpoint, errorType).inc();
    }

    public static void recordConnectionRetry(String endpoint) {
        getInstance().connectionRetriesTotal.labelValues(endpoint).inc();
    }

    public static void setConnectionLatency(String endpoint, double seconds) {
        getInstance().connectionLatencySeconds.labelValues(endpoint).set(seconds);
    }

    public static void setConnectionPoolActive(String endpoint, int count) {
        // The int count is stored as a double and replaces the previous pool size for that
        // endpoint.
        getInstance().connectionPoolActive.labelValues(endpoint).set(count);
    }

    public static void setConnectionPoolIdle(String endpoint, int count) {
        getInstance().connectionPoolIdle.labelValues(endpoint).set(count);
    }

    // ==================== Static Convenience: Errors & Retries ====================

    public static void recordError(String stage, String errorClass) {
        getInstance().errorsTotal.labelValues(stage, errorClass).inc();
    }

    public static void recordRetry(String stage, String reason) {
        getInstance().retriesTotal.labelValues(stage, reason).inc();
    }

    public static void recordFailedTable(String operation) {
        getInstance().failedTablesTotal.labelValues(operation).inc();
    }

    public static void recordTypeMappingError(String sourceType) {
        getInstance().typeMappingErrorsTotal.labelValues(sourceType).inc();
    }

    public static void recordParsingError() {
        getInstance().parsingErrorsTotal.inc();
    }

    // ==================== Static Convenience: Job Lifecycle ====================

    public static void recordJobDuration(String operation, double seconds) {
        // Observed against bounds from 1 s to 3600 s. A 45-minute job (2700 s) falls in le=3600.
        getInstance().jobDurationSeconds.labelValues(operation).observe(seconds);
    }

    public static void recordJobCompleted(String operation, String status) {
        getInstance().jobsCompletedTotal.labelValues(operation, status).inc();
    }

    // ==================== Instance Methods ====================

    /**
     * Increment records moved counter by operation type
     */
    public void incrementRecordsMoved(String operation, long count) {
        // Updates both the exported counter and the persisted total. The counter series uses the
        // caller's exact label, while the total comes from getAtomicForOperation. For example,
        // incrementRecordsMoved("insert", 20) after restoring insert=500 leaves both at 520, and
        // the next save writes 520.
        if (count > 0) {
            recordsMovedCounter.labelValues(operation).inc(count);
            getAtomicForOperation(operation).addAndGet(count);
        }
    }

    /**
     * Increment data size counter in bytes
     */
    public void incrementDataSize(long bytes) {
        // Applies the same pairing for bytes: the exported counter and its persisted mirror grow
        // together, so a save and the next restore agree with what was exported.
        if (bytes > 0) {
            dataSizeBytesCounter.inc(bytes);
            totalDataSizeBytes.addAndGet(bytes);
        }
    }

    private AtomicLong getAtomicForOperation(String operation) {
        // Any name other than the four listed falls back to the append total, so every positive
        // count lands in some persisted total. A null name throws here.
        switch (operation) {
            case "append": return totalRecordsAppend;
            case "insert": return totalRecordsInsert;
            case "update": return totalRecordsUpdate;
            case "delete": return totalRecordsDelete;
            default: return totalRecordsAppend;
        }
    }

    private void loadMetrics() {
        // This relative path resolves against the working directory. A missing file leaves every
        // total at 0.
        File file = new File(METRICS_FILE);
        if (!file.exists()) {
            return;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            Properties props = new Properties();
            props.load(fis);

            // All five values are parsed before any is applied. One malformed entry therefore
            // throws NumberFormatException before any counter changes, and the whole restore is
            // skipped. Keys that are absent read as 0.
            long append = Long.parseLong(props.getProperty(KEY_RECORDS_APPEND, "0"));
            long insert = Long.parseLong(props.getProperty(KEY_RECORDS_INSERT, "0"));
            long update = Long.parseLong(props.getProperty(KEY_RECORDS_UPDATE, "0"));
            long delete = Long.parseLong(props.getProperty(KEY_RECORDS_DELETE, "0"));
            long dataSize = Long.parseLong(props.getProperty(KEY_DATA_SIZE_BYTES, "0"));

            // The counters were created at zero just before, so adding the saved value makes them
            // equal to it. The atomics are set for the same reason. Values of zero or less are not
            // applied, because a counter can only be incremented by a non-negative amount.
            if (append > 0) {
                recordsMovedCounter.labelValues("append").inc(append);
                totalRecordsAppend.set(append);
            }
            if (insert > 0) {
                recordsMovedCounter.labelValues("insert").inc(insert);
                totalRecordsInsert.set(insert);
            }
            if (update > 0) {
                recordsMovedCounter.labelValues("update").inc(update);
                totalRecordsUpdate.set(update);
            }
            if (delete > 0) {
                recordsMovedCounter.labelValues("delete").inc(delete);
                totalRecordsDelete.set(delete);
            }
            if (dataSize > 0) {
                dataSizeBytesCounter.inc(dataSize);
                totalDataSizeBytes.set(dataSize);
            }

            Central.log(LogMessage.LOG_TYPE.INFO, "Restored metrics from " + METRICS_FILE
                    + ": records=[A=" + append + ",I=" + insert + ",U=" + update + ",D=" + delete + "]"
                    + ", dataSize=" + dataSize + " bytes");
        } catch (Exception e) {
            // A failure only logs a warning. The totals then start from 0, and the next save
            // replaces the file with whatever has been counted since start.
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.FM_LOAD, "Failed to load metrics from " + METRICS_FILE + ": " + e.getMessage());
        }
    }

    private void initMetricsPersistence() {
        // The first save runs after 30 s and then every 30 s. scheduleAtFixedRate never overlaps
        // two runs of this task on its own thread.
        metricsSaveScheduler.scheduleAtFixedRate(
                this::doSaveMetrics, 30, 30, TimeUnit.SECONDS);
        // Writes a final snapshot so increments made since the last tick survive a normal exit.
        // The hook can run while the scheduler thread is mid-save, which is why doSaveMetrics is
        // synchronized.
        Runtime.getRuntime().addShutdownHook(new Thread(this::doSaveMetrics, "metrics-flush"));
    }

    /**
     * synchronized serializes the scheduler and the shutdown hook, which both write the same .tmp
     * file and then move it.
     */
    private synchronized void doSaveMetrics() {
        try {
            Properties props = new Properties();
            // The five totals are read one after another, not as a single snapshot. Increments may
            // land between reads, but each value is still a whole count.
            props.setProperty(KEY_RECORDS_APPEND, Long.toString(totalRecordsAppend.get()));
            props.setProperty(KEY_RECORDS_INSERT, Long.toString(totalRecordsInsert.get()));
            props.setProperty(KEY_RECORDS_UPDATE, Long.toString(totalRecordsUpdate.get()));
            props.setProperty(KEY_RECORDS_DELETE, Long.toString(totalRecordsDelete.get()));
            props.setProperty(KEY_DATA_SIZE_BYTES, Long.toString(totalDataSizeBytes.get()));

            // Write to a temp file first, then move it over the real file atomically
            File tmpFile = new File(METRICS_FILE + ".tmp");
            try (OutputStream out = new FileOutputStream(tmpFile)) {
                props.store(out, "Flow metrics - persisted counters");
            }
            // Replacing by rename means a reader or a crash sees either the previous file or the
            // complete new one. If the file system cannot move atomically, Files.move throws an
            // IOException subclass, which is logged and leaves the previous file as it was.
            Files.move(tmpFile.toPath(), new File(METRICS_FILE).toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.FM_SAVE, "Failed to save metrics to " + METRICS_FILE + ": " + e.getMessage());
        }
    }

    /**
     * Get current scheduler status
     */
    private static String getSchedulerStatus() {
        // Only an exact "Running" or "Error" is passed through. Null or any other status becomes
        // "Stopped".
        String status = FlowStatus.getFlowStatus().fetchSchedStatus();
        if ("Running".equals(status)) return "Running";
        else if ("Error".equals(status)) return "Error";
        else return "Stopped";
    }

    private static long computeSpoolDiskUsage() {
        try {
            // "./spool" resolves against the working directory. A missing path, a path that is not
            // a directory (listFiles returns null) or any exception yields 0.
            File dir = new File("./spool");
            if (!dir.exists()) return 0;
            long totalSize = 0;
            File[] files = dir.listFiles();
            if (files != null) {
                // Only regular files at the top level are summed. For example, files of 1000 and
                // 2500 bytes plus a subdirectory report 3500.
                for (File f : files) {
                    if (f.isFile()) {
                        totalSize += f.length();
                    }
                }
            }
            return totalSize;
        } catch (Exception e) {
            return 0;
        }
    }

    private static int computeSpoolFilesPending() {
        try {
            // Counts every regular top-level file in the spool directory, whatever its state,
            // under the same rules as computeSpoolDiskUsage.
            File dir = new File("./spool");
            if (!dir.exists()) return 0;
            int count = 0;
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.isFile()) {
                        count++;
                    }
                }
            }
            return count;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Export all metrics in Prometheus text format, terminated by an EOF marker
     */
    public String exportMetrics() {
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // registry.scrape() runs every callback gauge on the calling thread at this moment.
            // The directory listing, config reads and MXBean queries therefore all happen during
            // export.
            ExpositionFormats.init().getPrometheusTextFormatWriter().write(outputStream, registry.scrape());
            String metrics = outputStream.toString("UTF-8");
            // The "# EOF" line is appended on both the success and the error path, so a reader
            // always finds the end marker.
            return metrics + "# EOF\n";
        } catch (IOException e) {
            // On failure, returns only a comment line carrying the message, never partial metric
            // output.
            return "# Error exporting metrics: " + e.getMessage() + "\n# EOF\n";
        }
    }
}
