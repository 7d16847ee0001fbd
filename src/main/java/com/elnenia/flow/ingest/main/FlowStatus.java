/*
 * Keeps one shared status record for the ingest process and publishes it as JSON. getFlowStatus
 * lazily creates the singleton, filling instance name, product, version, build, license expiry and
 * disk and memory figures once, and it refreshes the generated time and customer-log fields on
 * every call. The update methods change scheduler, sync, parity, extract or load fields and then
 * call sendSVCMessage. sendSVCMessage logs a JSON record limited by a StatusView class, so each
 * event carries only its own fields plus the header. toJson instead writes every field, after
 * fetching the expiry text again.
 */
package com.elnenia.flow.ingest.main;

import com.fasterxml.jackson.annotation.JsonView;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.FlowIdentity;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.ingest.IngestMain;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.parity.ParityOrchestrator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class FlowStatus {

    /**
     * Singleton instance, created only by getFlowStatus; the update methods read and write its
     * fields through this reference.
     */
    static FlowStatus me = null;

    /**
     * Customer-facing state, message and counters copied from CustomerLog, read again on every
     * getFlowStatus call.
     */
    public static class CustomerLogging {
        public String state;
        public String message;
        public Date lastSuccessfulWrite;
        public String lastFailureReason;
        public long rowsWritten;

        static CustomerLogging read() {
            CustomerLogging c = new CustomerLogging();
            c.state = CustomerLog.getState().name();
            c.message = CustomerLog.getMessage();
            long last = CustomerLog.getLastSuccessfulWrite();
            // A stored 0 means no write has succeeded yet; mapping it to null keeps an epoch
            // timestamp out of the JSON.
            c.lastSuccessfulWrite = (last == 0) ? null : new Date(last);
            c.lastFailureReason = CustomerLog.getLastFailureReason();
            c.rowsWritten = CustomerLog.getWrittenTotal();
            return c;
        }
    }

    /**
     * Shared by the extract and load phases: Running on start, Idle on a successful end, Error on
     * failure.
     */
    public enum ELStatus {
        Idle, Running, Error
    }

    ;

    public enum SchedStatus {
        Running, Error, Stopping, Stopped
    }

    ;

    public class StatusView {
        static public class Header {
        } // always included

        static public class Sched extends Header {
        }

        static public class SchedFull extends Sched {
        }

        static public class ExtractStart extends Header {
        }

        static public class ExtractFinish extends ExtractStart {
        }

        static public class LoadStart extends Header {
        }

        static public class LoadFinish extends LoadStart {
        }
    }

    @JsonView(StatusView.Header.class)
    public String type = "status";
    @JsonView(StatusView.Header.class)
    public Date generated;

    public String instanceName;
    public String flowInstanceName;
    public String flowInstanceId;

    public CustomerLogging customerLogging;

    public String product;
    public String release;
    public String build;
    public String expiry;
    public int diskFreeGB;
    public int memFreeMB;
    public boolean helios;

    @JsonView(StatusView.Header.class)
    public String syncStructStatus;
    @JsonView(StatusView.Header.class)
    public String syncNewStatus;
    @JsonView(StatusView.Header.class)
    public Map<String, Object> parity = ParityOrchestrator.Snapshot.disabledMap();

    @JsonView(StatusView.Sched.class)
    public SchedStatus schedStatus = SchedStatus.Running;
    @JsonView(StatusView.SchedFull.class)
    public String schedStatusDesc;
    @JsonView(StatusView.SchedFull.class)
    public String schedErrorMessage;
    @JsonView(StatusView.Sched.class)
    public Date schedStatusTime;
    @JsonView(StatusView.SchedFull.class)
    public Date schedErrorTime;

    @JsonView(StatusView.ExtractStart.class)
    public int extractId;
    @JsonView(StatusView.ExtractStart.class)
    public ELStatus extractStatus;
    @JsonView(StatusView.ExtractStart.class)
    public String extractStatusDesc;
    @JsonView(StatusView.ExtractStart.class)
    public Date extractStatusTime;
    @JsonView(StatusView.ExtractFinish.class)
    public Date extractErrorTime;
    @JsonView(StatusView.ExtractFinish.class)
    public String extractErrorMessage;
    @JsonView(StatusView.ExtractFinish.class)
    public Date lastExtract;
    @JsonView(StatusView.ExtractFinish.class)
    public Date lastExtractSource;

    @JsonView(StatusView.LoadStart.class)
    public int loadId;
    @JsonView(StatusView.LoadStart.class)
    public ELStatus loadStatus;
    @JsonView(StatusView.LoadStart.class)
    public String loadStatusDesc;
    @JsonView(StatusView.LoadStart.class)
    public Date loadStatusTime;
    @JsonView(StatusView.LoadFinish.class)
    public Date loadErrorTime;
    @JsonView(StatusView.LoadFinish.class)
    public String loadErrorMessage;
    @JsonView(StatusView.LoadFinish.class)
    public Date lastLoad;
    @JsonView(StatusView.LoadFinish.class)
    public Date lastLoadSource;

    /**
     * Synchronized so that concurrent first callers build only one instance. The identity, version
     * and license fields are filled once, while generated and the customer logging are refreshed
     * on every call.
     */
    public static synchronized FlowStatus getFlowStatus() {
        if (me == null) {
            me = new FlowStatus();
            me.instanceName = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                    ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "");
            me.product = Build.product;
            me.release = Build.getInstance().getVersion();
            me.helios = IngestMain.isHelios;
            me.build = Build.getInstance().getBuild();
            if (IngestMain.isHelios) { // no expiry for helios
                me.expiry = "";
            } else {
                me.expiry = Central.getCurrentLicenseDescription().getStringDescription();
            }
            me.updateDiskMem();
        }
        me.generated = new Date();
        me.updateCustomerLogging();
        return me;
    }

    private void updateCustomerLogging() {
        this.customerLogging = CustomerLogging.read();
        FlowIdentity id = CustomerLog.getIdentity();
        this.flowInstanceName = (id == null) ? "" : id.getName();
        this.flowInstanceId = (id == null) ? "" : id.getId();
    }

    public void updateDiskMem() {
        File file = new File(".");
        // Divides by 2^30 and truncates, so 5.9 GiB free on the working directory's volume reports
        // 5.
        me.diskFreeGB = (int) ((double) file.getFreeSpace() / 1073741824);
        // Counts free memory inside the JVM's currently allocated heap, in units of 2^20 bytes,
        // truncated.
        me.memFreeMB = (int) ((double) Runtime.getRuntime().freeMemory() / 1048576);
    }

    public void updateSchedStatus(SchedStatus status) {
        // Sends a record only when the state changes; repeating the current state is ignored.
        if (me.schedStatus != status) {
            me.schedStatus = status;
            me.schedStatusTime = new Date();
            me.sendSVCMessage(StatusView.Sched.class);
        }
    }

    public void updateSyncOpStatus(String syncStruct, String syncNew) {
        me.syncStructStatus = syncStruct;
        me.syncNewStatus = syncNew;
        me.sendSVCMessage(StatusView.Header.class);
    }

    public void updateParity(Map<String, Object> parity) {
        me.parity = parity;
        me.sendSVCMessage(StatusView.Header.class);
    }

    /**
     * Unlike the one-argument form, a change also replaces the description and message and, for
     * Error, stamps schedErrorTime. Because of the change check, a new message that comes with the
     * same status is dropped and the earlier text stays.
     */
    public void updateSchedStatus(SchedStatus status, String topic, String msg) {
        if (me.schedStatus != status) {
            me.schedStatus = status;
            me.schedStatusDesc = topic;
            me.schedErrorMessage = msg;
            me.schedStatusTime = new Date();
            if (status == SchedStatus.Error) {
                me.schedErrorTime = me.schedStatusTime;
            }
            me.sendSVCMessage(StatusView.SchedFull.class);
        }
    }

    public String fetchSchedStatus() {
        return me.schedStatus.toString();
    }

    /**
     * Leaves extractErrorTime and extractErrorMessage from an earlier failure in place; the
     * ExtractStart view does not include them.
     */
    public void updateExtractStart(int id) {
        extractStatus = ELStatus.Running;
        extractId = id;
        extractStatusDesc = "Extracting batch " + id;
        extractStatusTime = new Date();
        me.sendSVCMessage(StatusView.ExtractStart.class);
    }

    public void updateExtractEnd(int id, Date srcDate) {
        extractStatus = ELStatus.Idle;
        extractId = id;
        // Formats the source time in UTC with milliseconds and no zone suffix; a null srcDate
        // leaves the parentheses empty, giving "Extracted batch 7 (Source )".
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        extractStatusDesc = "Extracted batch " + id + " (Source " + (srcDate == null ? "" : sdfUTC.format(srcDate)) + ")";
        extractStatusTime = new Date();
        lastExtract = extractStatusTime;
        lastExtractSource = srcDate;
        me.sendSVCMessage(StatusView.ExtractFinish.class);
    }

    /**
     * desc replaces the running description, and the error time is set equal to the status time so
     * both show the same moment.
     */
    public void updateExtractError(int id, String desc, String msg) {
        extractStatus = ELStatus.Error;
        extractId = id;
        extractStatusDesc = desc;
        extractStatusTime = new Date();
        extractErrorTime = extractStatusTime;
        extractErrorMessage = msg;
        me.sendSVCMessage(StatusView.ExtractFinish.class);
    }

    public void updateLoadStart(int id) {
        loadStatus = ELStatus.Running;
        loadId = id;
        loadStatusDesc = "Loading batch " + id;
        loadStatusTime = new Date();
        me.sendSVCMessage(StatusView.LoadStart.class);
    }

    /**
     * Mirrors updateExtractEnd for the load phase, with the same UTC format and the same handling
     * of a null srcDate.
     */
    public void updateLoadEnd(int id, Date srcDate) {
        loadStatus = ELStatus.Idle;
        loadId = id;
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        loadStatusDesc = "Loaded batch " + id + " (Source " + (srcDate == null ? "" : sdfUTC.format(srcDate)) + ")";
        loadStatusTime = new Date();
        lastLoad = loadStatusTime;
        lastLoadSource = srcDate;
        me.sendSVCMessage(StatusView.LoadFinish.class);
    }

    /**
     * Mirrors updateExtractError, leaving lastLoad and lastLoadSource from the last success
     * unchanged.
     */
    public void updateLoadError(int id, String desc, String msg) {
        loadStatus = ELStatus.Error;
        loadId = id;
        loadStatusDesc = desc;
        loadStatusTime = new Date();
        loadErrorTime = loadStatusTime;
        loadErrorMessage = msg;
        me.sendSVCMessage(StatusView.LoadFinish.class);
    }

    /**
     * Stamps generated, then writes this object through the given view and logs it under the SVC
     * topic. A serialization failure is logged with FST273 and not rethrown, so the update methods
     * are not aborted by it.
     */
    public void sendSVCMessage(Class<?> viewClass) {
        me.generated = new Date();
        // Turning off DEFAULT_VIEW_INCLUSION drops every field that lacks @JsonView, keeping the
        // instance, license and resource fields out of event records.
        ObjectMapper mapper = JsonMapper.builder()
                .disable(MapperFeature.DEFAULT_VIEW_INCLUSION)
                .build();
        String jsonString;
        try {
            // Dates are written as UTC text with milliseconds instead of Jackson's default epoch
            // numbers; SimpleDateFormat keeps mutable state, so each call builds its own.
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mapper.setDateFormat(sdfUTC);

            jsonString = mapper.writerWithView(viewClass).writeValueAsString(this);
            Central.log(LogMessage.LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, jsonString);
        } catch (JsonProcessingException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.FST273, "creating status record - " + ex);
            ex.printStackTrace();
        }
    }

    /**
     * Fetches the expiry text through getUpdatedLicenseDescription on every toJson call, while
     * getFlowStatus used getCurrentLicenseDescription once at creation.
     */
    private void refreshExpiry() {
        if (IngestMain.isHelios) { // no expiry for helios
            me.expiry = "";
        } else {
            me.expiry = Central.getUpdatedLicenseDescription().getStringDescription();
        }
    }

    /**
     * Applies no view, so a plain ObjectMapper includes the unannotated fields as well. Returns
     * null if serialization fails, after logging FST288.
     */
    public String toJson() {
        refreshExpiry();
        ObjectMapper mapper = new ObjectMapper();
        String jsonString = null;
        try {
            SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
            mapper.setDateFormat(sdfUTC);
            jsonString = mapper.writeValueAsString(this);
        } catch (JsonProcessingException ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.FST288, "creating status record - " + ex);
        }
        return jsonString;
    }
}
