/*
 * Serves the WebApp's ingest requests. Each public method reads a Request's body, parameters or
 * headers, then reads or changes settings through the ConfigManager held by Central, or works with
 * a driver built by Factory or the loaded extractor and loader, and writes JSON or pipe-delimited
 * text back with addResponse or setResponse. Connection saves and CDC position saves take the same
 * CdcPositionWrite.SAVE_LOCK. Every path that turns the scheduler ON goes through turnSchedulerOn,
 * so it cannot start while a position save holds the gate. Rollbacks from both routes go through
 * applySavepoint, which retries under the extract-state and not-loading guards until a deadline.
 * The settings topics use a field catalog loaded lazily from a bundled JSON resource into a static
 * map shared by all instances.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.common.custlog.CustomerLogConfig;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.common.log.Loggable.LOG_TOPIC;
import com.elnenia.flow.ingest.IngestMain;
import com.elnenia.flow.ingest.auth.Request;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigSchedule;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqBatch;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.Driver;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.singlestore.SingleStoreFullExtractor;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.driver.reader.SosiReader;
import com.elnenia.flow.ingest.log.FileLogger;
import com.elnenia.flow.ingest.main.Build;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.FlowStatus;
import com.elnenia.flow.ingest.main.FlowStatus.SchedStatus;
import com.elnenia.flow.ingest.main.LicenseManager;
import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.main.SIProcess;
import com.elnenia.flow.ingest.main.SOProcess;
import com.elnenia.flow.ingest.onboard.XlOnboardService;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.parity.ParityOrchestrator;
import com.elnenia.flow.ingest.parity.ParitySchedule;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.JsonUtils;
import com.elnenia.flow.ingest.util.TabUtils;
import com.elnenia.flow.ingest.webapp.bulk.BulkSelectService;
import com.elnenia.flow.ingest.webapp.report.ReportBatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLNonTransientConnectionException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

/**
 * Each instance owns one XlOnboardService and one BulkSelectService built over it. The settings
 * field catalog (configIdList) is static, so every instance shares it.
 */
public class IngestService {

    // Retry interval and bounded wait for a rollback savepoint to find a
    // window in which no load or extract is active.
    private static final long ROLLBACK_RETRY_MS = 100L;
    /**
     * Text sent whenever a scheduler turn-ON is refused because CdcPositionWrite reports a
     * position save in progress. schedSet sends it with HTTP 409, and queueSyncOp, extract and
     * setInitExtract put it in their replies.
     */
    private static final String MSG_SCHED_CDC_SAVE =
            "A CDC position save is in progress. Retry once it has finished.";
    /**
     * Total time applySavepoint keeps retrying before it gives up. With the 100 ms retry interval,
     * 20 000 ms allows roughly 200 attempts. The field is package-private and not final, so code
     * in the same package can change it.
     */
    long rollbackWaitMs = 20_000L;

    /**
     * Month labels for the year view of graph. Index 0 is January and is used for bucket 0.
     */
    private static String[] month = { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" };
    /**
     * getConnType returns the 1-based position of a match in this array, e.g. "dst" gives 4 and
     * "meta" gives 6. DriverType.fromValue then receives that number.
     */
    private static String[] driverCode = {"src", "file", "reader", "dst", "mail", "meta"};
    /**
     * getConnType bounds its loop by this array's length but compares against driverCode, so the
     * two arrays must keep the same length.
     */
    private static String[] driverCodeChar = {"s", "f", "f", "d", "m", "t"};

    /**
     * loadConfig tries this classpath path first. If that fails, it tries the same path without
     * the /BOOT-INF/classes prefix, so the catalog is found inside a packaged Spring Boot jar and
     * on a plain classpath.
     */
    private static final String CONFIG_FILE = "/BOOT-INF/classes/static/res/ingest/config/ingest-config.json";

    private final XlOnboardService xlOnboardService;
    private final BulkSelectService bulkSelectService;

    public IngestService() {
        this(new XlOnboardService());
    }

    /**
     * A null service falls back to a new XlOnboardService. The bulk service is built over the same
     * onboarding instance, so both see one shared onboarding service.
     */
    IngestService(XlOnboardService xlOnboardService) {
        this.xlOnboardService = xlOnboardService != null ? xlOnboardService : new XlOnboardService();
        this.bulkSelectService = new BulkSelectService(this.xlOnboardService);
    }

    // --- Config stuff ---

    static class ConfigField {
        /**
         * A ConfigField describes one settings field from the catalog. Its type drives conversion
         * in both directions: "password", "boolean" and "integer" are special, and any other type
         * is treated as a quoted string. patchConfig drops writes to fields marked readOnly.
         */
        String id;
        String type;
        Boolean readOnly = false;

        /**
         * A catalog entry without "readOnly" gets false. The casts assume the JSON gives a string
         * id and type and a Boolean flag.
         */
        ConfigField(HashMap<String, Object> map) {
            id = (String) map.get("id");
            type = (String) map.get("type");
            readOnly = (Boolean) map.get("readOnly");
            if (readOnly == null)
                readOnly = false;
        }

        /**
         * Builds a string field for a key that is not in the catalog, such as a UDF entry, so it
         * can be converted like any other field.
         */
        ConfigField(String key) {
            id = key;
            type = "string";
            readOnly = false;
        }

        /**
         * Turns a stored string into one {"name":..,"value":..} JSON object for the WebApp. A null
         * or empty value returns "", and getConfig uses that to skip the element and its comma.
         * Passwords are always masked as "******", booleans become true only for "y" or "Y",
         * integers stay unquoted, and everything else is quoted without escaping. For example, a
         * boolean field holding "Y" gives {"name":"x","value":true}.
         */
        public String getJsonValue(String key, String value) {
            if (value == null || value.length() == 0)
                return "";
            // UDF keys are shown without their 'user.' prefix
            String id = key;
            if (id.startsWith("user.")) {
                // Removes exactly the five characters of "user.", so "user.region" is shown as
                // "region".
                id = id.substring(5);
            }
            String jValue = "";
            switch (type) {
            case "password":
                jValue = "\"******\"";
                break;
            case "boolean":
                jValue = "" + value.equalsIgnoreCase("y");
                break;
            case "integer":
                jValue = "" + value;
                break;
            default:
                jValue = "\"" + value + "\"";
                break;
            }
            return "{\"name\":\"" + id + "\",\"value\":" + jValue + "}";
        }

        /**
         * Turns a JSON value from the WebApp into the string stored in config; it is the reverse
         * of getJsonValue. A null value returns "". The casts require a String for password fields
         * and a Boolean for boolean fields. Any other value is stored through string
         * concatenation.
         */
        public String getConfigValue(String key, Object value) {
            if (value == null)
                return "";
            // UDF keys carry a 'user.' prefix
            String id = key;
            if (id.startsWith("user.")) {
                id = id.substring(5);
            }
            String jValue = "";
            switch (type) {
            case "password":
                jValue = (String) value;
                break;
            case "boolean":
                // For example, JSON true is stored as "Y" and false as "N", which getJsonValue
                // reads back as true and false.
                jValue = (Boolean) value ? "Y" : "N";
                break;
            case "integer":
                jValue = "" + value;
                break;
            default:
                jValue = "" + value;
                break;
            }
            return jValue;
        }
    }

    /**
     * Goes through the map constructor, so readOnly ends up false. getConfig uses this for UDF
     * keys, which have no catalog entry.
     */
    static ConfigField getConfigField(String id) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("type", "string");
        return new ConfigField(map);
    }

    /**
     * Maps topic id to field id to ConfigField. It stays null until the first configVarGet or
     * configVarSet call runs loadConfig, which replaces it wholesale. getConfig and patchConfig
     * both assume it is already loaded.
     */
    private static volatile HashMap<String, HashMap<String, ConfigField>> configIdList = null;

    public String stage = "0";

    static final String XL_READ_PANEL = "xldb";
    static final String XL_READ_OK_MSG =
            "Read endpoint is reachable with the configured Ingest JDBC settings";
    static final String XL_READ_FAIL_MSG =
            "Read endpoint connection test failed. XL Ingest will fall back to the primary source if needed";
    static final String XL_READ_PRIMARY = "xprimary";
    /**
     * Each row is: the read-endpoint config key, the primary connection key it overrides, and the
     * flag key that decides whether the primary value is inherited. A null flag means the row is
     * never inherited, so a non-blank xhost always replaces host.
     */
    static final String[][] XL_READ_FIELDS = {
            {"xhost", "host", null},
            {"xport", "port", XL_READ_PRIMARY},
            {"xdb", "db", XL_READ_PRIMARY},
            {"xuid", "uid", XL_READ_PRIMARY},
            {"xpwd", "pwd", XL_READ_PRIMARY},
            {"xoptions", "options", XL_READ_PRIMARY}
    };

    /**
     * Reads the site section named by the CDC prefix plus suffix and returns it as a name/value
     * list, with encrypted keys masked by getNameVarList.
     */
    public void connGet(Request req, String suffix) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_PREFIX + suffix);
        req.addResponse(getNameVarList(map == null ? new HashMap<String, String>() : map));
    }

    /**
     * Builds the CDC position read view. A missing config manager or source section is treated as
     * an empty map, so host, port and type come back null rather than failing. Slot and plugin are
     * resolved only when the source type is "rds.pgres"; for every other type they are null.
     */
    public void cdcPositionGet(Request req) {
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> source = cm == null ? null
                : cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
        if (source == null) {
            // Map.of() is immutable, which is enough because this method only reads from source.
            source = Map.of();
        }
        String sourceType = source.get(ConfigManager.CONFIG_PARAM_TYPE);
        SeqManagable seqManager = Central.getSeqManager();
        CdcPositionContract.FieldMetadata fields = CdcPositionContract.fieldMetadata(sourceType);
        boolean postgres = "rds.pgres".equals(sourceType);
        req.addResponse(JsonUtils.getJsonFromObject(new CdcPositionContract.ReadResponse(
                sourceType,
                fields.label,
                fields.placeholder,
                seqManager == null ? null : seqManager.getLastDelta(),
                source.get("host"),
                source.get("port"),
                postgres ? CdcPositionPostgresValidator.slotName(source) : null,
                postgres ? CdcPositionPostgresValidator.pluginName(source) : null,
                CdcPositionGates.getBlockers(sourceType))));
    }

    /**
     * Passes the raw request body to CdcPositionWrite and serializes whatever result object it
     * returns. Nothing is saved on this path.
     */
    public void cdcPositionValidate(Request req) {
        req.addResponse(JsonUtils.getJsonFromObject(CdcPositionWrite.validate(req.getRequestBody())));
    }

    /**
     * Saving the position runs in CdcPositionWrite under SAVE_LOCK, the same lock connPatch takes,
     * so position saves and connection saves never interleave.
     */
    public void cdcPositionSave(Request req) {
        req.addResponse(JsonUtils.getJsonFromObject(CdcPositionWrite.save(req.getRequestBody())));
    }

    /**
     * Merges a name/value payload into a saved connection and writes it. The steps run in this
     * order: table allow-list check, lock, re-read, identity-lock check, merge, save, loader
     * refresh. Returns false after setting a refusal response when either check fails, and true
     * once the section is saved. connTest relies on that return value to stop before testing.
     */
    public boolean connPatch(Request req, String suffix, boolean isTest) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_PREFIX + suffix);
        if (map == null) {
            map = new HashMap<String, String>();
            map.put(ConfigManager.CONFIG_PARAM_ID, ConfigManager.CONFIG_ID_CDC_PREFIX + suffix);
        }
        // The driver type before the save is captured from the first read, outside the lock. After
        // the save, it is compared with the new type to choose between rebuilding and refreshing
        // the loader.
        String oldDriver = map.get(ConfigManager.CONFIG_PARAM_TYPE);
        HashMap<String, String> payload = new HashMap<String, String>();
        // An empty or missing body merges nothing, but the section is still marked "M" and saved
        // below.
        if (req.body != null && req.body.length() > 0) {
            payload = parseNameVarList(req.body);
        }
        // Picks the log topic: the destination connection logs under LDR, the source under EXT,
        // and anything else under WEB.
        Loggable.LOG_TOPIC topic = LOG_TOPIC.WEB;
        if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_DST)) {
            topic = LOG_TOPIC.LDR;
        } else if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC)) {
            topic = LOG_TOPIC.EXT;
        }
        // Validate the destination table allow-list before anything is merged or
        // written, so a bad pattern rejects the whole save (nothing is stored).
        String allowErr = checkDestTabAllow(payload, suffix);
        // A bad pattern refuses the request before the lock is taken and before any value is
        // merged, so the stored connection stays unchanged.
        if (allowErr != null) {
            ConnectionStatus bad = new ConnectionStatus();
            bad.setError(null, "E", allowErr + " Nothing was saved.", null);
            bad.setRefused();
            Central.log(LOG_TYPE.ERROR, topic, ErrorCode.INS440.format(allowErr));
            req.setResponse(bad.getJson());
            return false;
        }
        // Re-read, validate and write the connection under SAVE_LOCK so a
        // concurrent CDC position save cannot interleave with this save.
        synchronized (CdcPositionWrite.SAVE_LOCK) {
            // The section is read again inside the lock, because a CDC position save may have
            // changed it between the first read and acquiring SAVE_LOCK. Without this, the older
            // copy would overwrite that save.
            Map<String, String> live = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE,
                    ConfigManager.CONFIG_ID_CDC_PREFIX + suffix);
            if (live != null) {
                map = live;
            }
            // Block an incompatible CDC-identity / hostname change after the
            // initial extract before merging anything (nothing is stored).
            String lockErr = checkCdcIdentityLock(payload, map, suffix);
            if (lockErr != null) {
                ConnectionStatus bad = new ConnectionStatus();
                bad.setError(null, "E", lockErr + " Nothing was saved.", null);
                bad.setRefused();
                Central.log(LOG_TYPE.ERROR, topic, ErrorCode.INS444.format(lockErr));
                req.setResponse(bad.getJson());
                return false;
            }
            for (String name : payload.keySet()) {
                String value = payload.get(name);
                // getNameVarList sends encrypted values back as "******". A value starting with
                // "***" for an encrypted key is skipped, so echoing the masked form never replaces
                // the stored secret.
                if (ConfigManager.isEncrypted(name) && value.startsWith("***")) {
                    continue;
                }
                map.put(name, value);
            }
            // Every save sets the status to "M"; connTest later overwrites it with "Y" or "N". A
            // plain save also logs a warning, while a save made by connTest skips it because the
            // test result follows.
            map.put(ConfigManager.CONFIG_PARAM_STAT, "M");
            if (!isTest) {
                Central.log(LOG_TYPE.WARNING, topic, ErrorCode.INS162.format("Connection saved but not yet tested"));
            }
            cm.setConfigSection(ConfigManager.CONFIG_SECTION_SITE, map);
            cm.saveConfig();
        }
        String newDriver = map.get(ConfigManager.CONFIG_PARAM_TYPE);
        if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_DST)) {
            // A first-time destination save (no previous type) or a type change rebuilds the
            // loader through Main.loadLoader. Keeping the same type only pushes the new parameters
            // into the current loader, if one is loaded.
            if ((oldDriver == null || !oldDriver.equals(newDriver))) {
                Main.loadLoader();
                Central.log(LOG_TYPE.INFO, "New loader reloaded");
            } else if (oldDriver != null && oldDriver.equals(newDriver)) {
                Loader l = Central.getLoader();
                if (l != null) {
                    l.setParams(map);
                    Central.log(LOG_TYPE.INFO, "Loader refreshed");
                }
            }
        }
        Central.log(LOG_TYPE.INFO, "Connection " + suffix + " saved");
        return true;
    }

    /**
     * Validate the destination table allow-list among the values being saved (the
     * destination connection's TAB_ALLOW). Returns the first problem with the
     * pattern, or null when the saved pattern (if any) is valid or not part of this
     * save. Only the destination connection carries TAB_ALLOW, so other panels
     * return null. A malformed pattern rejects the whole destination-connection save.
     */
    String checkDestTabAllow(Map<String, String> payload, String suffix) {
        // Only the destination connection carries TAB_ALLOW, so other suffixes, a null payload, or
        // a payload without that key pass. A key that is present is validated even when its value
        // is null or empty.
        if (!ConfigManager.CONFIG_ID_CDC_SUFFIX_DST.equals(suffix) || payload == null
                || !payload.containsKey(ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW)) {
            return null;
        }
        return com.elnenia.flow.ingest.util.TabUtils
                .validateTabAllow(payload.get(ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW));
    }

    /**
     * After the initial extract, the host and port (and, for PostgreSQL, the
     * replication slot and decoding plugin) of the source connection can no
     * longer be changed here. Returns a rejection message when a payload tries to
     * change one of them to a value different from the saved connection, or null
     * when the gate does not apply (no initial extract yet / not a supported CDC
     * source / a data type change) or the save leaves those fields unchanged. A
     * missing slot or plugin is compared as its default value.
     */
    String checkCdcIdentityLock(Map<String, String> payload, Map<String, String> source, String suffix) {
        // The gate applies only when every condition holds: source suffix, a supported CDC source
        // type, no data type change in the payload, and initial extract done. If any fails, it
        // returns null before the fields are compared.
        if (!ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC.equals(suffix) || payload == null || source == null) {
            return null;
        }
        String savedType = source.get(ConfigManager.CONFIG_PARAM_TYPE);
        if (!CdcPositionContract.isSupportedSource(savedType)) {
            return null;
        }
        // A payload that also changes the data type is not checked here.
        String newType = payload.get(ConfigManager.CONFIG_PARAM_TYPE);
        if (newType != null && !newType.equals(savedType)) {
            return null;
        }
        if (!CdcPositionGates.isInitialExtractDone()) {
            return null;
        }
        boolean changed = false;
        // Host and port are always locked. A source of type "rds.pgres" also locks slot and
        // plugin.
        List<String> locked = new ArrayList<>();
        locked.add("host");
        locked.add("port");
        if ("rds.pgres".equals(savedType)) {
            locked.add("slot");
            locked.add("plugin");
        }
        // Only fields present in the payload are compared, so leaving a field out never triggers
        // the lock. For example, a saved port "5432" and a payload port " 5432 " are equal after
        // trimming. A missing saved slot compared with a payload slot "testing" is also equal,
        // because the missing value takes its default.
        for (String name : locked) {
            if (payload.containsKey(name)
                    && !sameFieldValue(identityValue(name, payload.get(name)), identityValue(name, source.get(name)))) {
                changed = true;
                break;
            }
        }
        if (!changed) {
            return null;
        }
        return "The initial extract has completed, so the host and port (and on PostgreSQL the replication slot and "
                + "decoding plugin) can no longer be changed here. Use Edit next to Port to change them together with "
                + "a new CDC bookmark.";
    }

    /**
     * Non-blank values are kept as they are. A blank slot or plugin takes its default, and any
     * other blank field is returned unchanged for sameFieldValue to treat as "".
     */
    private static String identityValue(String name, String value) {
        if (value != null && !value.isBlank()) {
            return value;
        }
        if ("slot".equals(name)) {
            return "testing";
        }
        return "plugin".equals(name) ? "test_decoding" : value;
    }

    /**
     * Null and whitespace-only values compare equal to each other and to "", and surrounding
     * spaces are ignored.
     */
    private static boolean sameFieldValue(String a, String b) {
        String left = a == null ? "" : a.trim();
        String right = b == null ? "" : b.trim();
        return left.equals(right);
    }

    /**
     * First saves the payload through connPatch with isTest set, so a refused save ends here with
     * connPatch's response already set. Then it re-reads the saved section, builds a driver for
     * its type, tests it, and responds with the ConnectionStatus JSON. The test result is written
     * as "Y" or "N" into the section map.
     */
    public void connTest(Request req, String suffix) throws Exception {
        if (!connPatch(req, suffix, true)) {
            return;
        }
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_PREFIX + suffix);
        Loggable.LOG_TOPIC topic = LOG_TOPIC.WEB;
        if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_DST)) {
            topic = LOG_TOPIC.LDR;
        } else if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC)) {
            topic = LOG_TOPIC.EXT;
        }
        // Maps the suffix case-insensitively to the driver kind, e.g. "src" gives 1. That number
        // becomes the DriverType for Factory.
        int inx = getConnType(suffix);
        ConnectionStatus error = new ConnectionStatus();
        try {
            Driver drv = Factory.getDriver(DriverType.fromValue(inx), map.get(ConfigManager.CONFIG_PARAM_TYPE));
            if (drv == null) {
                throw new Exception("Driver not found for " + map.get(ConfigManager.CONFIG_PARAM_TYPE));
            }
            drv.setParams(map);
            // A non-null message from isConnComplete counts as failure without any connection
            // being opened. The message may carry a "panel|text" prefix, which setConnectionError
            // splits.
            String msg = drv.isConnComplete();
            if (msg != null) {
                setConnectionError(error, msg);
                map.put(ConfigManager.CONFIG_PARAM_STAT, "N");
                Central.log(LOG_TYPE.ERROR, topic, ErrorCode.INS439.format("Connection test failed"));
            } else {
                error = drv.testConnForError();
                if (error.isError()) {
                    Central.log(LOG_TYPE.ERROR, ErrorCode.IST253.format("Error - " + error));
                }
                // Only the source connection tests the XL read endpoint. The test runs after the
                // primary test and adds its own entry to the same status object.
                if (suffix.equals(ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC)) {
                    testXlReadEndpoint(error, map, inx);
                }
                // The saved status follows error.isError() after both tests.
                if (error.isError()) {
                    map.put(ConfigManager.CONFIG_PARAM_STAT, "N");
                } else {
                    map.put(ConfigManager.CONFIG_PARAM_STAT, "Y");
                    Central.log(LOG_TYPE.INFO, topic, "Info(INS439): Connection tested OK");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            error.setError(null, "E", "Error: Driver not found for " + map.get(ConfigManager.CONFIG_PARAM_TYPE),
                    null);
            // Any exception while building or testing the driver sets status "N" and returns an
            // error status instead of failing the request.
            map.put(ConfigManager.CONFIG_PARAM_STAT, "N");
        }
        req.setResponse(error.getJson());
    }

    /**
     * Splits at the first "|": "src|Host is required" sets panel "src" with text "Host is
     * required". A message without "|" goes to panel "db".
     */
    static void setConnectionError(ConnectionStatus status, String message) {
        int delimiter = message.indexOf("|");
        if (delimiter == -1) {
            status.setError("db", "E", message, null);
            return;
        }
        status.setError(message.substring(0, delimiter), "E", message.substring(delimiter + 1), null);
    }

    /**
     * Does nothing unless the source has a supported type and a non-blank xhost. It builds a
     * second driver of the same type with the read-endpoint overrides and opens one connection.
     * Success adds an "I" entry on the xldb panel. Any failure adds a "W" entry with the exception
     * text and logs it instead of throwing. The connection is closed in finally, and close errors
     * are ignored.
     */
    void testXlReadEndpoint(ConnectionStatus status, Map<String, String> map, int driverType) {
        if (!hasXlReadEndpoint(map)) {
            return;
        }
        String panel = getXlReadPanel(map);
        Object conn = null;
        try {
            Driver readDriver = Factory.getDriver(DriverType.fromValue(driverType),
                    map.get(ConfigManager.CONFIG_PARAM_TYPE));
            // The read endpoint is tested only through createDbConn of a JdbcExtractor; any other
            // driver kind goes straight to the warning path.
            if (!(readDriver instanceof JdbcExtractor)) {
                throw new Exception("XL Ingest read endpoint requires a JDBC source");
            }
            readDriver.setParams(getXlReadParams(map));
            conn = ((JdbcExtractor) readDriver).createDbConn();
            status.setError(panel, "I", XL_READ_OK_MSG, null);
        } catch (Exception ex) {
            String shortMsg = (ex.getMessage() != null) ? ex.getMessage() : String.valueOf(ex);
            status.setError(panel, "W", XL_READ_FAIL_MSG, shortMsg);
            Central.log(LOG_TYPE.WARNING, LOG_TOPIC.EXT, ErrorCode.INS163.format(XL_READ_FAIL_MSG + " - " + ex));
            Central.logException(ex);
        } finally {
            if (conn instanceof Connection) {
                try {
                    ((Connection) conn).close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Only types starting with "rds.mysql" or "rds.pgres" support a separate read endpoint; a null
     * type does not.
     */
    static boolean supportsXlReadEndpoint(Map<String, String> map) {
        String type = map.get(ConfigManager.CONFIG_PARAM_TYPE);
        return type != null && (type.startsWith("rds.mysql") || type.startsWith("rds.pgres"));
    }

    static boolean hasXlReadEndpoint(Map<String, String> map) {
        return supportsXlReadEndpoint(map) && hasText(map.get("xhost"));
    }

    private static boolean hasText(String value) {
        return value != null && value.trim().length() > 0;
    }

    /**
     * Rows with no flag key never inherit. Otherwise the primary value is inherited unless the
     * flag is explicitly "N" (trimmed, any case). For example, with no xprimary set, xport is
     * ignored and the primary port is used; with xprimary "n", a non-blank xport replaces it.
     */
    private static boolean inheritsPrimary(Map<String, String> map, String[] field) {
        if (field[2] == null) {
            return false;
        }
        String flag = map.get(field[2]);
        return !hasText(flag) || !"N".equalsIgnoreCase(flag.trim());
    }

    /**
     * Works on a copy, so the saved section is never changed. Unsupported types get a plain copy.
     * For example, host "a", xhost " b " and xprimary "Y" give host "b", while port stays the
     * primary port because it inherits.
     */
    static Map<String, String> getXlReadParams(Map<String, String> map) {
        Map<String, String> params = new HashMap<String, String>(map);
        if (!supportsXlReadEndpoint(map)) {
            return params;
        }
        for (String[] field : XL_READ_FIELDS) {
            String value = map.get(field[0]);
            if (!inheritsPrimary(map, field) && hasText(value)) {
                params.put(field[1], value.trim());
            }
        }
        return params;
    }

    /**
     * Always returns the xldb panel id, whatever the map holds.
     */
    static String getXlReadPanel(Map<String, String> map) {
        return XL_READ_PANEL;
    }

    /**
     * Builds a JSON array of {"name","value"} objects in map iteration order. Encrypted keys are
     * sent as "******", which connPatch recognises by its "***" prefix and does not save back.
     * Keys and values are not escaped.
     */
    public String getNameVarList(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for (String key : map.keySet()) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append("{\"name\":\"" + key + "\", \"value\":\"" + (ConfigManager.isEncrypted(key) ? "******" : map.get(key)) + "\"}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Expects a JSON array of objects with "name" and "value". A later duplicate name overwrites
     * an earlier one, an entry without "name" is stored under a null key, and the casts require
     * both to be strings.
     */
    public HashMap<String, String> parseNameVarList(String json) {
        HashMap<String, String> map = new HashMap<String, String>();
        List<Object> input = JsonUtils.getListFromJson(json);
        for (Object o : input) {
            HashMap<String, Object> entry = JsonUtils.getHashMap(o);
            String name = null;
            String value = null;
            for (String key : entry.keySet()) {
                if (key.equals("name")) {
                    name = (String) entry.get(key);
                } else if (key.equals("value")) {
                    value = (String) entry.get(key);
                }
            }
            map.put(name, value);
        }
        return map;
    }

    /**
     * Lists source databases through the loaded extractor. Each entry gets a token-safe id and a
     * selected flag that ConfigTabList computes at database level (schema and table null).
     */
    public void dbDbList(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        DbExtractor jdrv = requireExtractor();
        Object conn = jdrv.createDbConn();
        List<String> list;
        try {
            list = jdrv.getDatabases(conn);
        } finally {
            jdrv.closeDbConn(conn);
        }
        List<Hashtable<String, Object>> output = new ArrayList<Hashtable<String, Object>>();
        for (String db : list) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            output.add(map);
            map.put("id", TabUtils.cleanForToken(db));
            map.put("name", db);
            map.put("selected", ct.isSelected(db, null, null));
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Same as dbDbList one level down: the schemas of db, with the selected flag checked for db
     * plus schema.
     */
    public void dbSchList(Request req, String db) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        DbExtractor jdrv = requireExtractor();
        Object conn = jdrv.createDbConn();
        List<String> list;
        try {
            list = jdrv.getSchemas(conn, db);
        } finally {
            jdrv.closeDbConn(conn);
        }
        List<Hashtable<String, Object>> output = new ArrayList<Hashtable<String, Object>>();
        for (String s : list) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            output.add(map);
            map.put("id", TabUtils.cleanForToken(s));
            map.put("name", s);
            map.put("selected", ct.isSelected(db, s, null));
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    public void dbTabList(Request req, String db, String sch) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        DbExtractor jdrv = requireExtractor();
        Object conn = jdrv.createDbConn();
        List<String> list;
        try {
            HashMap<String, String> partitions = jdrv.getPartitions(conn, db);
            // The database's partition map is fetched first, so collapsePartitionedTables can fold the
            // raw table list before it is marked selected and returned.
            list = TabUtils.collapsePartitionedTables(jdrv.getTables(conn, db, sch), db, sch, partitions);
        } finally {
            jdrv.closeDbConn(conn);
        }
        List<Hashtable<String, Object>> output = new ArrayList<Hashtable<String, Object>>();
        for (String s : list) {
            Hashtable<String, Object> map = new Hashtable<String, Object>();
            output.add(map);
            map.put("id", TabUtils.cleanForToken(s));
            map.put("name", s);
            map.put("selected", ct.isSelected(db, sch, s));
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Returns one table's columns with source type, length, scale, primary-key position and, where
     * available, the destination type. The connection is closed in finally whether or not metadata
     * lookup fails.
     */
    public void dbTabColList(Request req, String db, String sch, String tab) throws Exception {
        DbExtractor jdrv = requireExtractor();
        Object conn = jdrv.createDbConn();
        try {
            if (db.equals("default"))
                db = null;
            // The metadata key has the form "db:schema.table", with each part encoded separately.
            // A database given as "default" is passed as null.
            MDTable mdt = jdrv.getMDTableEncoded(conn,
                    TabUtils.encodeForMetadata(db) + ":" + TabUtils.encodeForMetadata(sch) + "."
                            + TabUtils.encodeForMetadata(tab));
            List<String> pkeyList = jdrv.getPkeyForTable(conn, db, sch, tab);
            Hashtable<String, Object> tabMap = new Hashtable<String, Object>();
            List<Hashtable<String, Object>> colList = new ArrayList<Hashtable<String, Object>>();
            tabMap.put("columns", colList);
            tabMap.put("id", TabUtils.cleanForToken(db + ":" + sch + "." + tab));
            if (mdt.extendedAttribs != null && mdt.extendedAttribs.size() > 0) {
                String value = mdt.extendedAttribs.get("desc");
                if (value != null) {
                    tabMap.put("desc", value);
                }
                tabMap.put("attribList", getNameVarList(mdt.extendedAttribs));
            }
            for (MDColumn mc : mdt.colList) {
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                colList.add(map);
                map.put("name", mc.colName);
                map.put("type", mc.sourceDisplayType());
                map.put("length", mc.colSize);
                map.put("scale", mc.colScale);
                // The extractor proposes a destination type. When an RdbmsLoader is loaded, it
                // maps that type to its own name. A mapping failure only logs a warning and keeps
                // the unmapped type.
                String destinationType = jdrv.getDestinationColType(mc);
                if (destinationType != null) {
                    Loader destLoader = Central.getLoader();
                    if (destLoader instanceof RdbmsLoader) {
                        try {
                            destinationType = ((RdbmsLoader) destLoader).getType(destinationType);
                        } catch (Exception ex) {
                            Central.log(LOG_TYPE.WARNING, "Warning(INS445): Could not map destination type '"
                                    + destinationType + "' for column " + mc.colName + " - " + ex);
                        }
                    }
                    map.put("destinationType", destinationType);
                }
                if (pkeyList.contains(mc.colName)) {
                    map.put("isPkey", true);
                    // pkeySeq is the 1-based position in the key list. For a key [id, ts], column
                    // ts gets pkeySeq 2. Columns outside the key get neither field.
                    map.put("pkeySeq", pkeyList.indexOf(mc.colName) + 1);
                }
                if (mc.extendedAttribs != null && mc.extendedAttribs.size() > 0) {
                    String value = mc.extendedAttribs.get("desc");
                    if (value != null) {
                        map.put("desc", value);
                    }
                    map.put("attribList", getNameVarList(mc.extendedAttribs));
                }
            }
            req.addResponse(JsonUtils.getJsonFromObject(tabMap));
        } finally {
            jdrv.closeDbConn(conn);
        }
    }

    /**
     * Lists the tables saved in config, split into db, schema and table, with the transfer type
     * sent as "history".
     */
    public void configTabList(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        List<String> list = ct.getTableNameList();
        List<HashMap<String, Object>> output = new ArrayList<HashMap<String, Object>>();
        for (String tab : list) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            output.add(map);
            String[] fld = TabUtils.splitEncodedTable(tab);
            map.put("db", fld[0]);
            map.put("schema", fld[1]);
            map.put("table", fld[2]);
            map.put("history", ct.getXferType(tab));
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Returns row count and size for every selected table. It never fails the whole request: a
     * missing or non-JDBC extractor, a connection or query failure, or a missing stats entry each
     * become an "error" field on the affected rows.
     */
    public void configTabSizes(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);

        List<String> selected = ct.getTableNameList();
        List<HashMap<String, Object>> output = new ArrayList<HashMap<String, Object>>();
        if (selected.isEmpty()) {
            req.addResponse(JsonUtils.getJsonFromObject(output));
            return;
        }

        // Capture SKIP INITIAL values from the same config snapshot this
        // endpoint renders from.
        Map<String, String> skipByTab = new HashMap<String, String>();
        // SKIP INITIAL values are read before any source connection is opened, so every branch
        // below reports the same config snapshot.
        for (String tab : selected) {
            Map<String, String> details = ct.getTabDetails(tab);
            skipByTab.put(tab, details == null ? null : details.get("skip"));
        }

        // Uses Central.getExtractor rather than requireExtractor, so a missing extractor produces
        // skeleton rows instead of an exception.
        DbExtractor drv = Central.getExtractor();
        if (!(drv instanceof JdbcExtractor)) {
            // No JDBC extractor available -- emit the skeleton rows with an
            // error marker.
            String errorMsg = (drv == null)
                    ? "No extractor configured"
                    : "Extractor does not expose catalog stats";
            for (String tab : selected) {
                String[] fld = TabUtils.splitEncodedTable(tab);
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("db", fld[0]);
                map.put("schema", fld[1]);
                map.put("table", fld[2]);
                map.put("rowCount", null);
                map.put("size", null);
                map.put("rowCountIsEstimate", false);
                map.put("sizeIsEstimate", false);
                map.put("skip", skipByTab.get(tab));
                map.put("error", errorMsg);
                output.add(map);
            }
            req.addResponse(JsonUtils.getJsonFromObject(output));
            return;
        }

        JdbcExtractor jdrv = (JdbcExtractor) drv;
        // SingleStore keeps its database in the table name.
        boolean singleStore = jdrv instanceof SingleStoreFullExtractor;

        java.sql.Connection conn = null;
        Map<String, JdbcExtractor.TabStats> stats;
        try {
            // getTabStatsFast returns stats keyed by the same encoded names as selected; the
            // lookup below relies on that.
            conn = (java.sql.Connection) jdrv.createDbConn();
            stats = jdrv.getTabStatsFast(conn, selected);
        } catch (Exception ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.SVC_TAB_SIZES.format(ex.getMessage()));
            // Report the failure on every row instead of failing the request.
            stats = new LinkedHashMap<String, JdbcExtractor.TabStats>();
            for (String tab : selected) {
                JdbcExtractor.TabStats ts = new JdbcExtractor.TabStats();
                ts.error = ex.getMessage();
                stats.put(tab, ts);
            }
        } finally {
            // Runs even when createDbConn threw; closeQuietly ignores a null connection.
            closeQuietly(jdrv, conn, "table sizes");
        }

        for (String tab : selected) {
            String[] fld = TabUtils.splitEncodedTable(tab);
            JdbcExtractor.TabStats ts = stats.get(tab);
            HashMap<String, Object> map = new HashMap<String, Object>();
            putReviewIdentity(map, fld, singleStore);
            map.put("skip", skipByTab.get(tab));
            if (ts == null) {
                map.put("rowCount", null);
                map.put("size", null);
                map.put("rowCountIsEstimate", false);
                map.put("sizeIsEstimate", false);
                map.put("error", "No stats returned");
            } else {
                // Negative values mean unknown and are sent as JSON null.
                map.put("rowCount", ts.rowCount < 0 ? null : Long.valueOf(ts.rowCount));
                map.put("size",     ts.sizeBytes < 0 ? null : Long.valueOf(ts.sizeBytes));
                map.put("rowCountIsEstimate", ts.rowCountIsEstimate);
                map.put("sizeIsEstimate", ts.sizeIsEstimate);
                if (ts.error != null) map.put("error", ts.error);
            }
            output.add(map);
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Adds Review-grid table and database identity fields for one selected table.
     * SingleStore places a logical database in tab_name ({@code db.table}), so
     * its schema is absent and Show Schema is false. All other sources keep the
     * parsed three-segment identity.
     */
    private static void putReviewIdentity(Map<String, Object> map, String[] fld, boolean singleStore) {
        // Example for SingleStore with fld ["src","sales","orders"]: db "sales", schema "",
        // configDb "src", configSchema "sales", showSchema false. A null fld[1] becomes "". Other
        // sources send db "src" and schema "sales" unchanged.
        map.put("table", fld[2]);
        if (!singleStore) {
            map.put("db", fld[0]);
            map.put("schema", fld[1]);
            return;
        }

        String database = fld[1] == null ? "" : fld[1];
        map.put("db", database);
        map.put("schema", ""); // SingleStore has no Schema column.
        map.put("configDb", fld[0]); // Source value as selected in the config.
        map.put("configSchema", database);
        map.put("showSchema", Boolean.FALSE);
    }

    /**
     * Returns a table's saved settings with a fresh checkTable result. When the table has no
     * entry, or the check verdict is DESELECT, it returns a default unselected view with the
     * default transfer type and a looked-up primary key. The connection is closed in finally.
     */
    public void configTabGet(Request req, String db, String sch, String tab) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        HashMap<String, Object> output = new HashMap<String, Object>();
        String table = TabUtils.joinTable(db, sch, tab);
        Map<String, String> map = ct.getTabDetails(table, false);
        DbExtractor jdrv = requireExtractor();

        Object conn = null;
        try {
            conn = jdrv.createDbConn();
            List<HashMap<String, String>> errorList = jdrv.checkTable(conn,
                    TabUtils.encodeForMetadata(db), TabUtils.encodeForMetadata(sch), TabUtils.encodeForMetadata(tab));
            output.put("errorList", errorList);
            // With a DESELECT verdict, select is set to "N" and config is saved. If the table had
            // no entry, the new map is not attached to config, so only an existing entry is
            // changed.
            if (map == null || isError(errorList)) {
                if (map == null) {
                    map = new HashMap<String, String>();
                }
                if (isError(errorList)) {
                    map.put("select", "N");
                    cm.saveConfig();
                }
                output.put("id", TabUtils.cleanForToken(TabUtils.joinTable(db, sch, tab)));
                output.put("select", "N");
                output.put("xfer", getDefaultTabXfer());
                // The primary key is looked up only when checkTable reported no check-failed
                // error; otherwise it is null.
                output.put("pkey",
                        TableConfigApplier.hasCheckFailedError(errorList)
                                ? null
                                : TableConfigApplier.lookupPKey(jdrv, conn, db, sch, tab));
                req.addResponse(JsonUtils.getJsonFromObject(output));
                return;
            }
            // The stored "id" is converted to a token; every other saved key is copied as it is.
            for (String key : map.keySet()) {
                String value = map.get(key);
                if (key.equals("id")) {
                    output.put("id", TabUtils.cleanForToken(value));
                } else {
                    output.put(key, value);
                }
            }
            String sel = (String) output.get("select");
            output.put("selected", sel != null && sel.equals("Y"));
            output.put("errorList", errorList);
            req.addResponse(JsonUtils.getJsonFromObject(output));
        }
        finally {
            closeQuietly(jdrv, conn, "config-tab get");
        }
    }

    /**
     * Only a DESELECT verdict counts. Other verdicts keep the stored settings and are shown
     * through errorList.
     */
    private boolean isError(List<HashMap<String,String>> list) {
        return TableConfigApplier.verdictOf(list) == TableConfigApplier.CheckVerdict.DESELECT;
    }

    /**
     * Checks the body and its settings before any connection is opened; both failures become HTTP
     * 400. A deselect is applied with a null connection. Config is saved once the connection is
     * closed. After that, any onboarding reset is logged and pending onboarding work is cancelled.
     * A cancel failure is only logged, because the table change has already been saved.
     */
    public void configTabPatch(Request req, String db, String sch, String tab) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigTabList ct = new ConfigTabList(cm);
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        if (input == null) {
            throw badRequest("Invalid JSON body");
        }
        try {
            TableConfigApplier.validateSettings(input);
        } catch (IllegalArgumentException ex) {
            throw badRequest(ex.getMessage(), ex);
        }
        DbExtractor jdrv = requireExtractor();

        TableConfigApplier.TableConfigApplyResult result;
        Object conn = null;
        try {
            if (!TableConfigApplier.isDeselect(input)) {
                conn = jdrv.createDbConn();
            }
            result = TableConfigApplier.applyTableConfig(ct, jdrv, conn, db, sch, tab, input);
        } finally {
            closeQuietly(jdrv, conn, "config-tab patch");
        }

        cm.saveConfig();
        // Only the ACTIVE to NONE transition logs the re-onboard steps; other state changes are
        // silent.
        if (result.onboardBefore == XlOnboardState.ACTIVE && result.onboardAfter == XlOnboardState.NONE) {
            Central.log(LOG_TYPE.INFO, "Info(XOB): onboarding reset for table "
                    + XlOnboardService.toConfigTable(db, sch, tab)
                    + " — onboard_state active -> none. To onboard it again: drop the destination table,"
                    + " re-select SKIP INITIAL, then run syncnew. Dropping it first is required --"
                    + " syncnew only alters an existing destination table, and the XL baseline skips"
                    + " primary keys already present, so the previous snapshot would survive the re-onboard.");
        }
        // Cancel runs after saveConfig, so the cleanup never comes before the saved deselect or
        // reset.
        if (result.needsCancelPending) {
            try {
                xlOnboardService.cancelPending(db, sch, tab);
            } catch (Exception ex) {
                Central.log(LOG_TYPE.WARNING, ErrorCode.XOB_CANCEL_CLEANUP_FAIL,
                        "onboarding cancel cleanup failed for " + db + ":" + sch + "." + tab + ": " + ex);
            }
        }

        HashMap<String, Object> output = new HashMap<String, Object>();
        String sel = result.select;
        output.put("id", TabUtils.cleanForToken(TabUtils.joinTable(db, sch, tab)));
        output.put("select", sel);
        output.put("errorList", result.errorList);
        output.put("selected", sel != null && sel.equals("Y"));
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    public void configTabBulk(Request req) throws Exception {
        bulkSelectService.apply(req);
    }

    /**
     * Spring turns a thrown ResponseStatusException into a response with this status and message.
     */
    private static ResponseStatusException badRequest(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }

    private static ResponseStatusException badRequest(String message, Throwable cause) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message, cause);
    }

    /**
     * A null connection means it was never opened and is ignored. A close failure is logged as a
     * warning with the context and never thrown, so it cannot hide the original result or
     * exception.
     */
    private void closeQuietly(DbExtractor jdrv, Object conn, String context) {
        if (conn == null) {
            return;
        }
        try {
            jdrv.closeDbConn(conn);
        } catch (Exception ex) {
            Central.log(LOG_TYPE.WARNING,
                    "Warning: failed to close source connection after " + context + ": " + ex);
        }
    }

    private String getDefaultTabXfer() {
        return TableConfigApplier.getDefaultTabXfer();
    }

    /**
     * Endpoints that must reach the source call this. When no extractor is loaded, they fail with
     * a message telling the user to save and test the source connection.
     */
    private static DbExtractor requireExtractor() {
        DbExtractor jdrv = Central.getExtractor();
        if (jdrv == null) {
            throw new IngestException(
                    "Source extractor not loaded; save and test the source connection first");
        }
        return jdrv;
    }

    /**
     * Reads the "delta" schedule and adds whether an extract is currently scheduled.
     */
    public void configSchedGet(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigSchedule cs = new ConfigSchedule(cm);
        HashMap<String, Object> output = new HashMap<String, Object>();
        Map<String, String> dMap = cs.getScheduleDetails("delta", true);
        String dType = dMap.get("type");
        String dVal = dMap.get("duration");
        String dOffset = dMap.get("offset");
        String dFlags = dMap.get("weekFlags");
        output.put("type", dType);
        output.put("duration", dVal);
        output.put("offset", dOffset);
        output.put("weekFlags", dFlags);
        output.put("isScheduled", Main.isExtractScheduled());
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Validates the new values against the current delta schedule. Invalid input writes a 400 JSON
     * reply and returns instead of throwing; valid input is written and saved. The four fields are
     * cast to String.
     */
    public void configSchedPatch(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        ConfigSchedule cs = new ConfigSchedule(cm);
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        if (input == null) {
            writeBadRequest(req, "Invalid JSON body");
            return;
        }
        try {
            ConfigSchedule.validateScheduleDetails(input, cs.getScheduleDetails("delta"));
        } catch (IllegalArgumentException ex) {
            // Reject before anything is saved so an invalid value never
            // reaches the config.
            writeBadRequest(req, ex.getMessage());
            return;
        }
        String type = (String) input.get("type");
        String value = (String) input.get("duration");
        String offset = (String) input.get("offset");
        String flags = (String) input.get("weekFlags");
        cs.setScheduleDetails(type, value, offset, flags);
        cm.saveConfig();
    }

    /**
     * The status is set before the body is added, giving a 400 reply of
     * {"error":true,"message":...}.
     */
    private static void writeBadRequest(Request req, String message) {
        req.setHttpStatus(HttpStatus.BAD_REQUEST.value());
        HashMap<String, Object> output = new HashMap<String, Object>();
        output.put("error", true);
        output.put("message", message);
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * "on" when the scheduler is running. Otherwise the "code|message" statuses of both processes
     * are split: both "I" gives "off", either "E" gives "error" with the SO message preferred, and
     * anything else gives "off". For example, SO "E|Disk full" with SI "I|Idle" gives status
     * "error" and message "Disk full". schedStatus is always added.
     */
    public void schedGet(Request req) throws Exception {
        HashMap<String, Object> output = new HashMap<String, Object>();
        if (Central.getRunning()) {
            output.put("status", "on");
        } else {
            // split takes a regex, so the pipe is escaped to split on a literal "|".
            String soStatus[] = Central.getSOStatus().split("\\|");
            String siStatus[] = Central.getSIStatus().split("\\|");
            if (soStatus[0].equals("I") && siStatus[0].equals("I")) {
                output.put("status", "off");
            } else if (soStatus[0].equals("E") || siStatus[0].equals("E")) {
                output.put("status", "error");
                if (soStatus[0].equals("E")) {
                    output.put("message", soStatus[1]);
                } else {
                    output.put("message", siStatus[1]);
                }
            } else {
                output.put("status", "off");
            }
        }
        output.put("schedStatus", FlowStatus.getFlowStatus().fetchSchedStatus());
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * "on" goes through the guarded turn-on and answers 409 CONFLICT when a CDC position save
     * blocks it. "off" moves the scheduler to Stopping without any guard. Any other status value
     * changes nothing.
     */
    public void schedSet(Request req) throws Exception {
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        String status = (String) input.get("status");
        if (status.equals("on")) {
            // Same guarded turn-ON path the operations use.
            if (!turnSchedulerOn("Manual On", "")) {
                throw new ResponseStatusException(HttpStatus.CONFLICT,
                        MSG_SCHED_CDC_SAVE);
            }
            Central.log(LOG_TYPE.INFO, "Info(MAP943): Setting to ON");
        } else if (status.equals("off")) {
            Central.setRunning(SchedStatus.Stopping, "Manual Off", null);
            Central.log(LOG_TYPE.INFO, "Info(MAP950): Setting to OFF");
        }
    }

    /**
     * Guarded counterpart to {@link Central#setRunning}: turns the scheduler
     * ON only while no CDC position save holds the gate. Returns false (and
     * leaves the scheduler untouched) when a save is in progress.
     */
    private boolean turnSchedulerOn(String topic, String msg) {
        // startUnlessSaving runs the setRunning lambda only when no position save holds the gate,
        // and returns false without running it otherwise.
        if (!CdcPositionWrite.startUnlessSaving(() -> Central.setRunning(SchedStatus.Running, topic, msg))) {
            Central.log(LOG_TYPE.WARNING, ErrorCode.MAP944.format(
                    "Scheduler not started - " + MSG_SCHED_CDC_SAVE));
            return false;
        }
        return true;
    }

    /**
     * Queue a structure-align (syncstruct) or new-tables (syncnew) operation.
     * {@link SOProcess#queueOrStartInit} starts immediately when idle and
     * otherwise queues it. Turns the scheduler ON first when nothing of that
     * kind is pending and the scheduler is off.
     */
    private SOProcess.InitOpResult queueSyncOp(SOProcess so, ExtractType type, String opName) {
        // syncstruct and syncnew each have their own pending status, picked by type.
        SOProcess.QueuedOpStatus pending = (type == ExtractType.INIT_STRUCT_SYNC)
                ? so.getSyncStructStatus() : so.getSyncNewStatus();
        // The scheduler is turned ON automatically only when nothing of this kind is already
        // pending and it is off. A pending operation is queued without touching the scheduler.
        if (pending == SOProcess.QueuedOpStatus.NONE && !Central.getRunning()) {
            // When a CDC position save blocks turning the scheduler ON, the
            // operation is not queued and a failure is returned.
            if (!turnSchedulerOn("Auto-On on operation", "Operation is " + opName)) {
                // The refusal still carries the pending status, so callers can report
                // syncStructStatus or syncNewStatus as usual.
                return new SOProcess.InitOpResult(false, MSG_SCHED_CDC_SAVE, pending);
            }
            Central.log(LOG_TYPE.INFO, "Info(MAP916): Setting to ON");
        }
        return so.queueOrStartInit(type);
    }

    /**
     * syncstruct and syncnew are queued through queueSyncOp and report their queue status. full
     * and delta need an idle SO process and turn the scheduler ON first when it is off. Messages
     * use the SO status without its "X|" code, e.g. "I|Idle" becomes "Idle".
     */
    public void extract(Request req, String op) throws Exception
    {
        HashMap<String, Object> output = new HashMap<String, Object>();
        SOProcess so = Main.getSOProcess();
        boolean isSyncOp = op.equals("syncstruct") || op.equals("syncnew");

        if (isSyncOp) {
            ExtractType type = op.equals("syncstruct")
                    ? ExtractType.INIT_STRUCT_SYNC
                    : ExtractType.NEW_TAB_SYNC;
            SOProcess.InitOpResult result = queueSyncOp(so, type, op);
            output.put("success", result.success);
            output.put("message", result.message);
            String statusKey = op.equals("syncstruct") ? "syncStructStatus" : "syncNewStatus";
            output.put(statusKey, result.statusApiValue());
        } else {
            if (!so.isIdle()) {
                output.put("success", false);
                output.put("message", Central.getSOStatus().substring(2));
            } else {
                if (!Central.getRunning()) {
                    // These false entries are replaced by the true result below once turn-on
                    // succeeds; they remain only on the refused path, where the message is swapped
                    // for the CDC save text.
                    output.put("success", false);
                    output.put("message", Central.getSOStatus().substring(2));
                    // Auto-turning ON for the operation is guarded too.
                    if (!turnSchedulerOn("Auto-On on operation", "Operation is " + op)) {
                        output.put("message", MSG_SCHED_CDC_SAVE);
                        req.addResponse(JsonUtils.getJsonFromObject(output));
                        return;
                    }
                    Central.log(LOG_TYPE.INFO, "Info(MAP916): Setting to ON");
                }
                if (op.equals("full")) {
                    so.startInitExtract(ExtractType.INIT_FULL_EXTRACT);
                } else if (op.equals("delta")) {
                    so.startDeltaExtract();
                }
                output.put("success", true);
                output.put("message", Central.getSOStatus().substring(2));
            }
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Route a parity operation to the {@link ParityOrchestrator}, returning the
     * operation result together with the parity status -- mirrors
     * {@link #extract(Request, String)}. A null orchestrator answers with the
     * disabled notice.
     */
    public void parity(Request req, String op) throws Exception {
        req.addResponse(JsonUtils.getJsonFromObject(
                parityResponse(Main.getParityOrchestrator(), op, req.rt, req.body)));
    }

    /**
     * Core of the operation route: the JSON-ready response map for a parity
     * verb. With a null orchestrator only status is served (with the disabled
     * snapshot), and every other verb gets the disabled notice plus a false
     * success. Status accepts any method; the other verbs require POST.
     */
    static Map<String, Object> parityResponse(ParityOrchestrator orch, String op, Request.RestType rt, String body) {
        Map<String, Object> output = new java.util.LinkedHashMap<>();
        String error = parityMethodError(op, rt);
        if (error == null && orch == null && !"status".equals(op)) {
            error = "Parity checks are not enabled on this Flow instance (public preview: Ingest started with -parity or PARITY_ENABLED=true turns them on)";
        }
        com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult r = null;
        if (error != null) {
            r = new com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult(false, error);
        } else if (op.equals("start")) {
            r = parityStart(orch, body);
        } else if (op.equals("stop")) {
            r = orch.stop();
        } else if (!op.equals("status")) {
            r = new com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult(false, "Unknown parity op: " + op);
        }
        // r stays null only for a successful status request, which therefore reports success true
        // without a message.
        output.put("success", r == null || r.success());
        if (r != null) output.put("message", r.message());
        output.put("parity", orch == null
                ? com.elnenia.flow.ingest.parity.ParityOrchestrator.Snapshot.disabledMap()
                : orch.snapshot().toMap());
        return output;
    }

    /** Parse the start body's schedule block and arm the orchestrator with it (defaults: 10-min interval, strict off). */
    private static com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult parityStart(
            com.elnenia.flow.ingest.parity.ParityOrchestrator orch, String body) {
        // An empty body means all defaults. A body that is not a JSON object gives getMapFromJson
        // null and is rejected.
        Map<String, Object> input = (body == null || body.trim().isEmpty()) ? new HashMap<>() : JsonUtils.getMapFromJson(body);
        if (input == null) {
            return new com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult(
                    false, "The request body is not a JSON object");
        }
        String invalid = parityStartError(input);
        if (invalid != null) {
            return new com.elnenia.flow.ingest.parity.ParityOrchestrator.OpResult(false, invalid);
        }
        // Absent fields become 10 minutes and 0 seconds; resolveIntervalMillis decides how the two
        // combine.
        long iv = com.elnenia.flow.ingest.parity.ParityOrchestrator.resolveIntervalMillis(
                (int) asLong(input.get("intervalMinutes"), 10),
                (int) asLong(input.get("intervalSeconds"), 0));
        // sampleRows defaults to 0 when absent; parityStartError requires it only in sample mode.
        return orch.start(iv, asBool(input.get("strictLossy")), parityMode(input), asLong(input.get("sampleRows"), 0));
    }

    /** Status accepts any method; the other parity ops need POST. Null = allowed. */
    static String parityMethodError(String op, Request.RestType rt) {
        // For example, op "stop" sent with GET gives "Parity stop requires POST", while "status"
        // passes with any method.
        return (!"status".equals(op) && rt != Request.RestType.post)
                ? "Parity " + op + " requires POST" : null;
    }

    /** Field-level validation of the start body. Null = valid. */
    static String parityStartError(Map<String, Object> input) {
        // The upper bound is 604800 seconds, so minutes are capped at 604800 / 60 = 10080.
        long max = 604800L;
        if (input.containsKey("intervalMinutes")) {
            // Default -1 makes a non-numeric or fractional value fail the range check instead of
            // passing as absent.
            long m = asLong(input.get("intervalMinutes"), -1);
            if (m < 1 || m > max / 60) return "intervalMinutes must be between 1 and " + (max / 60);
        }
        if (input.containsKey("intervalSeconds")) {
            long s = asLong(input.get("intervalSeconds"), -1);
            if (s < 5 || s > max) return "intervalSeconds must be between 5 and " + max;
        }
        String mode = parityMode(input);
        // The mode defaults to "full" and is trimmed but not lower-cased, so "Full" fails here.
        if (!ParitySchedule.MODES.contains(mode)) {
            return "mode must be full, sample or fast";
        }
        if ("sample".equals(mode)) {
            long rows = asLong(input.get("sampleRows"), -1);
            if (rows < 1 || rows > 100000000L) {
                return "sampleRows must be a whole number between 1 and 100000000";
            }
        }
        return null;
    }

    private static String parityMode(Map<String, Object> input) {
        Object m = input.get("mode");
        return m == null ? "full" : m.toString().trim();
    }

    /** Boolean from a JSON value: handles true/"true", everything else false. */
    private static boolean asBool(Object o) {
        // Accepts Boolean true or the string "true" in any case; numbers such as 1 and any other
        // value give false.
        if (o instanceof Boolean) return (Boolean) o;
        return o != null && "true".equalsIgnoreCase(o.toString());
    }

    /** Whole number from a JSON value: numbers or trimmed numeric strings, dflt otherwise. */
    private static long asLong(Object o, long dflt) {
        // Only Integer and Long are taken directly. Other numbers go through their text, so a
        // Double such as 10.5 fails parseLong and gets dflt. Numeric strings are trimmed, so " 15
        // " gives 15.
        if (o instanceof Integer || o instanceof Long) return ((Number) o).longValue();
        try { return o == null ? dflt : Long.parseLong(o.toString().trim()); }
        catch (NumberFormatException e) { return dflt; }
    }

    /**
     * Sends a failure reply in the same shape as the onboarding endpoints.
     */
    public void xlOnboardError(Request req, String message) {
        HashMap<String, Object> output = new HashMap<String, Object>();
        output.put("success", false);
        output.put("message", message);
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Reads db, schema, table and xl_slice_col from the body and merges the service's result map
     * into the reply. Any exception is reported as success false with its message, inside a normal
     * response.
     */
    public void xlOnboardRegister(Request req) throws Exception {
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        HashMap<String, Object> output = new HashMap<String, Object>();
        if (input == null) {
            output.put("success", false);
            output.put("message", "Invalid JSON body");
            req.addResponse(JsonUtils.getJsonFromObject(output));
            return;
        }
        String db = (String) input.get("db");
        String schema = (String) input.get("schema");
        String table = (String) input.get("table");
        String xlSliceCol = (String) input.get("xl_slice_col");
        try {
            output.putAll(xlOnboardService.register(db, schema, table, xlSliceCol));
            output.put("success", true);
        } catch (Exception ex) {
            output.put("success", false);
            output.put("message", ex.getMessage());
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Merges the onboarding status for one table. Failures are reported in the body, not as an
     * HTTP error.
     */
    public void xlOnboardStatus(Request req, String db, String sch, String tab) throws Exception {
        HashMap<String, Object> output = new HashMap<String, Object>();
        try {
            output.putAll(xlOnboardService.getStatus(db, sch, tab));
            output.put("success", true);
        } catch (Exception ex) {
            output.put("success", false);
            output.put("message", ex.getMessage());
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * The same body and reply shape as register, without the slice column.
     */
    public void xlOnboardHandoff(Request req) throws Exception {
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        HashMap<String, Object> output = new HashMap<String, Object>();
        if (input == null) {
            output.put("success", false);
            output.put("message", "Invalid JSON body");
            req.addResponse(JsonUtils.getJsonFromObject(output));
            return;
        }
        String db = (String) input.get("db");
        String schema = (String) input.get("schema");
        String table = (String) input.get("table");
        try {
            output.putAll(xlOnboardService.handoff(db, schema, table));
            output.put("success", true);
        } catch (Exception ex) {
            output.put("success", false);
            output.put("message", ex.getMessage());
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Sets the table's onboarding state to XL_RUNNING and then reads its status back, so the reply
     * shows the state after the change.
     */
    public void xlOnboardSetRunning(Request req) throws Exception {
        HashMap<String, Object> input = JsonUtils.getMapFromJson(req.body);
        HashMap<String, Object> output = new HashMap<String, Object>();
        if (input == null) {
            output.put("success", false);
            output.put("message", "Invalid JSON body");
            req.addResponse(JsonUtils.getJsonFromObject(output));
            return;
        }
        String db = (String) input.get("db");
        String schema = (String) input.get("schema");
        String table = (String) input.get("table");
        try {
            xlOnboardService.setOnboardState(db, schema, table, com.elnenia.flow.ingest.onboard.XlOnboardState.XL_RUNNING);
            output.putAll(xlOnboardService.getStatus(db, schema, table));
            output.put("success", true);
        } catch (Exception ex) {
            output.put("success", false);
            output.put("message", ex.getMessage());
        }
        req.addResponse(JsonUtils.getJsonFromObject(output));
    }

    /**
     * Loads the field catalog on first use, because getConfig needs it to know a topic's fields.
     */
    public void configVarGet(Request req, String topic) throws Exception {
        if (configIdList == null) {
            loadConfig();
        }
        req.addResponse(getConfig(topic));
    }
    
    public void configVarSet(Request req, String topic) throws Exception  {
        if (configIdList == null) {
            loadConfig();
        }
        // Runs before patchConfig, so an over-long instance name refuses the whole save with HTTP
        // 400 and nothing is written.
        requireInstanceNameLength(topic, req.body);
        try {
            patchConfig(topic, req.body);
        } catch (Exception ex) {
            HashMap<String, Object> output = new HashMap<String, Object>();
            output.put("success", false);
            output.put("message", ex.getMessage());
            req.addResponse(JsonUtils.getJsonFromObject(output));
        }
    }

    /**
     * Applies only to topics whose catalog contains the instance-name field; it scans the body for
     * that entry. A new name over 50 characters is rejected, but a name equal to the stored one
     * passes. For example, resubmitting a stored 60-character name succeeds, while changing it to
     * a different 51-character name fails.
     */
    private void requireInstanceNameLength(String topic, String body) {
        HashMap<String, ConfigField> tMap = topic == null ? null : configIdList.get(topic);
        if (tMap == null || !tMap.containsKey(ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME)) {
            return;
        }
        List<Object> list = JsonUtils.getListFromJson(body);
        if (list == null) {
            return;
        }
        for (Object o : list) {
            HashMap<String, Object> field = JsonUtils.getMapFromObject(o);
            if (field == null || !ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME.equals(field.get("name"))) {
                continue;
            }
            Object value = field.get("value");
            String name = value == null ? "" : value.toString();
            // Length-limits WebApp saves of the Ingest Instance Name.
            // A name equal to what is already stored is accepted, so an
            // over-limit name does not block an unrelated save of the same form.
            String stored = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                    ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, null);
            if (name.length() > 50 && !name.equals(stored)) {
                throw badRequest("Saving " + topic + ": the Ingest Instance Name ("
                        + ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME + ") is " + name.length()
                        + " characters; the limit is 50");
            }
        }
    }

    /**
     * Clears config only when the allow-config-clear option is on; otherwise it is a silent no-op.
     * No response body is written either way.
     */
    public void configReset(Request req) {
        if (ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_ALLOW_CONFIG_CLEAR, false)) {
            ConfigManager.getConfig().resetConfig();
        }
    }

    /**
     * Reads the whole catalog resource in 10000-byte chunks. Each topic's "fieldList" is indexed
     * by field id into a fresh static map. Later fields with the same id replace earlier ones.
     */
    private void loadConfig() throws Exception {
        InputStream inp = getClass().getResourceAsStream(CONFIG_FILE);
        if (inp == null) {
            inp = getClass().getResourceAsStream(CONFIG_FILE.replace("/BOOT-INF/classes", ""));
        }
        StringBuilder sb = new StringBuilder();
        byte buffer[] = new byte[10000];
        int len;
        while ((len = inp.read(buffer)) > 0) {
            String line = new String(buffer, 0, len);
            sb.append(line);
        }
        inp.close();
        List<Object> list = JsonUtils.getListFromJson(sb.toString());
        HashMap<String, HashMap<String, ConfigField>> ids = new HashMap<String, HashMap<String, ConfigField>>();
        for (Object o : list) {
            HashMap<String, Object> map = JsonUtils.getHashMap(o);
            String id = (String) map.get("id");
            HashMap<String, ConfigField> fMap = new HashMap<String, ConfigField>();
            ids.put(id, fMap);
            List<Object> fields = JsonUtils.getList(map, "fieldList");
            for (Object o2 : fields) {
                HashMap<String, Object> map2 = JsonUtils.getHashMap(o2);
                ConfigField fld = new ConfigField(map2);
                fMap.put(fld.id, fld);
            }
        }
        configIdList = ids;
    }
    /**
     * Writes a name/value list into the config section that belongs to the topic and then saves
     * once. Unknown keys, read-only fields and masked passwords are skipped; "udf" accepts any
     * key. An unknown topic throws; "about" is read-only and returns at once.
     */
    private void patchConfig(String topic, String body) throws Exception {
        if (topic == null) {
            throw new Exception("No topic spcified");
        }
        HashMap<String, ConfigField> tMap = configIdList.get(topic);
        if (tMap == null) {
            throw new Exception("Unknown topic " + topic);
        }
        List<Object> list = JsonUtils.getListFromJson(body);
        String main = null;
        String section = "";
        // licence and every unlisted topic map to the main section; metadata, aws_* and email map
        // to their own site sections.
        if (topic.equals("licence")) {
            main = ConfigManager.CONFIG_SECTION_MAIN;
            section = ConfigManager.CONFIG_VALUE_NULL;
        } else if (topic.equals("about")) {
            return;
        } else if (topic.equals("metadata")) {
            main = ConfigManager.CONFIG_SECTION_SITE;
            section = ConfigManager.CONFIG_ID_CDC_METADATA;
        } else if (topic.startsWith("aws_")) {
            main = ConfigManager.CONFIG_SECTION_SITE;
            section = ConfigManager.CONFIG_ID_CDC_AWS;
        } else if (topic.equals("email")) {
            main = ConfigManager.CONFIG_SECTION_SITE;
            section = ConfigManager.CONFIG_ID_CDC_MAIL;
        } else {
            main = ConfigManager.CONFIG_SECTION_MAIN;
            section = ConfigManager.CONFIG_VALUE_NULL;
        }
        ConfigManager cm = Central.getConfigManager();
        for (Object o : list) {
            HashMap<String, Object> map2 = JsonUtils.getMapFromObject(o);
            String key = (String) map2.get("name");
            Object value = map2.get("value");
            // The error metadata database field is stored as meta_db
            if (topic.equals("metadata") && "err_meta_db".equals(key)) {
                key = "meta_db";
            }
            ConfigField cf = tMap.get(key);
            String k1 = key.equals("*") ? "" : "_l";
            String k2 = key.equals("*") ? "" : "k";
            if (key.equals(k1 + "ic_k" + (key.equals("*") ? "" : "ey"))) {
                if (IngestMain.isHelios && value.equals("")) {
                    continue;
                }
                key = k2 + "ey";
            }
            String getKey = key;
            // section is compared by reference. It holds the CONFIG_VALUE_NULL constant itself
            // whenever the topic fell to the main-section branch. UDF keys are stored as "user." +
            // key with a string field; other topics drop keys that are missing from the catalog or
            // read-only.
            if (topic.equals("udf") && section == ConfigManager.CONFIG_VALUE_NULL) {
                getKey = "user." + key;
                cf = new ConfigField(getKey);
            } else if (cf == null || cf.readOnly) {
                continue;
            }
            // A password that is null or still starts with "***" (the masked form sent by
            // getJsonValue) keeps its stored value. UDF fields are never skipped this way.
            if (cf != null && cf.type.equals("password") && !topic.equals("udf") && (value == null || value.toString().startsWith("***"))) {
                continue;
            }
            String configValue = cf.getConfigValue(getKey, value);
            // meta_db is written under both meta_db and err_meta_db inside synchronized(cm). Other
            // code that synchronizes on cm cannot run between the two writes.
            if (topic.equals("metadata") && getKey.equals("meta_db")) {
                // Store the value under both meta_db and err_meta_db.
                synchronized (cm) {
                    cm.setParam(main, section, "meta_db", configValue);
                    cm.setParam(main, section, "err_meta_db", configValue);
                }
            } else {
                cm.setParam(main, section, getKey, configValue);
            }
        }
        cm.saveConfig();
    }

    /**
     * Builds the settings JSON for a topic. licence and about are assembled from runtime values.
     * udf lists every "user." key in the main section, and other topics walk their catalog fields,
     * reading stored values with "" as the default. Throws for a null or unknown topic.
     */
    public String getConfig(String topic) throws Exception {
        if (topic == null) {
            throw new Exception("No topic specified");
        }
        HashMap<String, ConfigField> tMap = configIdList.get(topic);
        if (tMap == null) {
            throw new Exception("Unknown topic " + topic);
        }
        StringBuilder sb = new StringBuilder();
        if (topic.equals("licence")) {
            HashMap<String, String> map = new HashMap<String, String>();
            // The product code is always sent. On Helios the key and status are blank; elsewhere
            // they carry the stored key and the current license description.
            map.put("_lic_prod", LicenseManager.productCode());
            String val = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                        ConfigManager.CONFIG_VALUE_NULL, (Main.host == null ? "" : "k") + "ey", "");
            if (IngestMain.isHelios) {
                map.put("_lic_key", "");
                map.put("_lic_status", "");
            } else {
                map.put("_lic_key", val);
                val = Central.getUpdatedLicenseDescription().getStringDescription();
                map.put("_lic_status", val);
            }
            sb.append(mapToNVJson(map));
        } else if (topic.equals("about")) {
            HashMap<String, String> map = new HashMap<String, String>();
            // about reports version, host and the absolute working directory; build is always "".
            map.put("version", Build.getInstance().getVersion());
            map.put("build", "");
            map.put("host", Main.host);
            map.put("app_loc", new File(".").getAbsolutePath());
            sb.append(mapToNVJson(map));
        } else {
            String main = null;
            String section = "";
            if (topic.equals("metadata")) {
                main = ConfigManager.CONFIG_SECTION_SITE;
                section = ConfigManager.CONFIG_ID_CDC_METADATA;
            } else if (topic.startsWith("aws_")) {
                main = ConfigManager.CONFIG_SECTION_SITE;
                section = ConfigManager.CONFIG_ID_CDC_AWS;
            } else if (topic.startsWith("email")) {
                main = ConfigManager.CONFIG_SECTION_SITE;
                section = ConfigManager.CONFIG_ID_CDC_MAIL;
            } else {
                main = ConfigManager.CONFIG_SECTION_MAIN;
                section = ConfigManager.CONFIG_VALUE_NULL;
            }
            if (main == null) {
                throw new Exception("Error with topic "+topic);
            }
            sb.append("[");
            // Only keys starting with "user." are listed, shown without the prefix; other
            // main-section keys are skipped.
            if (topic.equals("udf") && section == ConfigManager.CONFIG_VALUE_NULL) {
                Map<String, String> confSection = ConfigManager.getConfig().getConfigSection(main, section);
                for (String key : confSection.keySet()) {
                    String dispKey = key;
                    if (!key.startsWith("user.")) {
                        continue;
                    } else {
                        dispKey = key.substring(5);
                    }
                    ConfigField cf = IngestService.getConfigField(dispKey);
                    String json = cf.getJsonValue(key, Central.getConfigManager().getParamDeafult(main, section, key, ""));
                    // "[" has length 1, so no comma goes before the first element. After an
                    // element the length exceeds 2 and commas follow. Empty json strings from
                    // unset values add nothing, and no comma is added for them.
                    if ((sb.length() > 2) && (json.length() > 0)) {
                        sb.append(",");
                    }
                    sb.append(json);
                }
            } else {
                for (String key : tMap.keySet()) {
                    ConfigField cf = tMap.get(key);
                    // The metadata database is resolved from the whole section.
                    String stored = topic.equals("metadata") && key.equals("meta_db")
                            ? CustomerLogConfig.configuredMetaDb(Central.getConfigManager()
                                    .getConfigSection(main, section))
                            : Central.getConfigManager().getParamDeafult(main, section, key, "");
                    String json = cf.getJsonValue(key, stored);
                    // Also emit the same value under err_meta_db.
                    if (topic.equals("metadata") && key.equals("meta_db")
                            && !json.isEmpty()) {
                        // The same stored value is sent again under err_meta_db, so the WebApp
                        // gets both names; patchConfig folds them back into one.
                        json += "," + cf.getJsonValue("err_meta_db", stored);
                    }
                    if ((sb.length() > 2) && (json.length() > 0)) {
                        sb.append(",");
                    }
                    sb.append(json);
                }
            }
            sb.append("]");
        }
        return sb.toString();
    }
    /**
     * Returns the FlowStatus JSON as it is.
     */
    public void statusGet(Request req) throws Exception {
        req.addResponse(FlowStatus.getFlowStatus().toJson());
    }

    /**
     * Sums batch record counts, over the deduped table rows (a table's extract and load rows count
     * once), into time buckets counted from local midnight. A func starting with 'd' (or null)
     * gives 24 hourly buckets. 'm' gives one bucket per day of the current month, and 'y' gives
     * one bucket per month from January 1. The SQL divides the seconds since start by period (or,
     * for 'y', counts whole months) to get each row's bucket index. For example, a day-view batch
     * at 14:30 gives 52200 / 3600 = 14 and label "14:00".
     */
    public void graph(Request req, String func, String tab) throws Exception
    {
        long start = 0;
        long end = 0;
        long period = 0;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.clear(Calendar.MINUTE);
        calendar.clear(Calendar.SECOND);
        calendar.clear(Calendar.MILLISECOND);
        int itemCount = 0;
        String strMonth = "";
        if ((func == null) || (func.charAt(0) == 'd'))
        {
            func = "d";
            start = calendar.getTimeInMillis();
            end = start + 86400000L;
            period = 3600;
            itemCount = 24;
        } else if (func.charAt(0) == 'm') {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            SimpleDateFormat sdf = new SimpleDateFormat("MMM");
            strMonth = sdf.format(calendar.getTime());
            start = calendar.getTimeInMillis();
            calendar.add(Calendar.MONTH, 1);
            // Going to the first of the next month and back one day lands on the last day of this
            // month. Its date is the day count, e.g. 30 for April.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            itemCount = calendar.get(Calendar.DATE);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            end = calendar.getTimeInMillis();
            period = 86400L;
        } else if (func.charAt(0) == 'y') {
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, 0);
            start = calendar.getTimeInMillis();
            calendar.add(Calendar.YEAR, 1);
            end = calendar.getTimeInMillis();
            period = 2592000L;
            itemCount = 12;
        }
        // The start and end instants are written as UTC text inside TIMESTAMP literals. Only the
        // optional table name is bound as a parameter.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String startTS = "TIMESTAMP('" + sdf.format(new Date(start)) + "')";
        String endTS = "TIMESTAMP('" + sdf.format(new Date(end)) + "')";
        String bucket = func.charAt(0) == 'y' ? "{fn TIMESTAMPDIFF(SQL_TSI_MONTH, " + startTS + ", b.ext_start_ts)}"
                : "INTEGER({fn TIMESTAMPDIFF(SQL_TSI_SECOND, " + startTS + ", b.ext_start_ts)} / " + period + ")";
        String sql = "SELECT " + bucket + ",\n" + "SUM(src_app_rec_count + src_ins_rec_count + src_upd_rec_count + src_del_rec_count),\n" + "SUM(src_app_rec_count),\n" + "SUM(src_ins_rec_count),\n" + "SUM(src_upd_rec_count),\n" + "SUM(src_del_rec_count)\n" + "FROM s_batches b\n" + "LEFT OUTER JOIN " + ReportBatch.dedupedBatchTables("t") + "\n" + "  ON b.run_id = t.run_id\n" + "WHERE b.ext_start_ts >= " + startTS + "\n" + "AND   b.ext_start_ts < " + endTS + "\n" + (tab == null || tab.length() == 0 ? "" : "AND t.display_name = ?\n") + "GROUP BY " + bucket;

        try (PreparedStatement ps = Main.getConn().prepareStatement(sql)) {
            if ((tab != null) && (tab.length() > 0)) {
                ps.setString(1, ReportBatch.normalizeTableName(tab));
            }
            // Every bucket starts at zero, so hours or days without batches still appear with zero
            // counts.
            IngestService.RecCount[] arr = new IngestService.RecCount[itemCount];
            for (int i = 0; i < itemCount; i++) {
                arr[i] = new IngestService.RecCount();
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    int xVal = rs.getInt(1);
                    // Column 1 is the bucket index computed by the SQL; it selects which counters
                    // the row fills.
                    arr[xVal].total = rs.getLong(2);
                    arr[xVal].app = rs.getLong(3);
                    arr[xVal].ins = rs.getLong(4);
                    arr[xVal].upd = rs.getLong(5);
                    arr[xVal].del = rs.getLong(6);
                }
            }
            switch (func.charAt(0)) {
                case 'd':
                    for (int i = 0; i < itemCount; i++) {
                        arr[i].label = (i + ":00");
                    }
                    break;
                case 'm':
                    for (int i = 0; i < itemCount; i++) {
                        arr[i].label = ((i + 1) + " " + strMonth);
                    }
                    break;
                case 'y':
                    for (int i = 0; i < itemCount; i++) {
                        arr[i].label = month[i];
                    }
                    break;
            }
            List<Object> list = new ArrayList<Object>();
            for (int i = 0; i < itemCount; i++) {
                Hashtable<String, Object> map = new Hashtable<String, Object>();
                map.put("label", arr[i].label);
                map.put("append", arr[i].app);
                map.put("insert", arr[i].ins);
                map.put("update", arr[i].upd);
                map.put("delete", arr[i].del);
                list.add(map);
            }
            req.addResponse(JsonUtils.getJsonFromObject(list));
        } catch (SQLNonTransientConnectionException ex) {
            Central.log(LOG_TYPE.WARNING, ErrorCode.MAP2034.format("Refresh connection - " + ex));
            Main.refreshConnection();
        } catch (Exception ex) {
            Central.log(LOG_TYPE.WARNING, ErrorCode.MAP2034.format("Unable to access database - " + ex));
        }
    }

    /**
     * Pages savepoints newest first: position i maps to list index size-1-i. For example, with 25
     * savepoints, start 0 and end 9 give indexes 24 down to 15; start 20 and end 29 give 4 down to
     * 0, and the rest are skipped. Unparseable start or end values keep the defaults 0 and 9.
     */
    public void savePointList(Request req) throws Exception {
        int start = 0;
        int end = 9;
        String s = req.getParameter("start");
        try {
            if (s != null) {
                start = Integer.parseInt(s);
            }
        } catch (Exception ex) {
            ;
        }
        s = req.getParameter("end");
        try {
            if (s != null) {
                end = Integer.parseInt(s);
            }
        } catch (Exception ex) {
            ;
        }
        List<SeqBatch> list = Central.getSeqManager().getSavepoints();
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("start", start);
        map.put("end", end);
        map.put("count", list == null ? 0 : list.size());
        List<Object> spList = new ArrayList<Object>();
        map.put("list", spList);
        for (int i = start; list != null && i <= end; i++) {
            int inx = list.size() - i - 1;
            if (inx >= 0) {
                HashMap<String, Object> map2 = new HashMap<String, Object>();
                spList.add(map2);
                SeqBatch sb = list.get(inx);
                map2.put("fileId", sb.fileId);
                map2.put("fromSeq", sb.fromKey);
                map2.put("toSeq", sb.toKey);
                map2.put("sourceDate", sb.toSourceTS);
                map2.put("execDate", sb.toServerTS);
            }
        }
        req.addResponse(JsonUtils.getJsonFromObject(map));
    }

    /**
     * GET route; it shares applySavepoint with setSavepoint and writes no body on success.
     */
    public void savepointExecute(Request req, String spoint) throws Exception {
        // Shared with the POST savepoint route (setSavepoint) so both rollback
        // entry points apply the same checks.
        applySavepoint(spoint);
    }
    
    public void tableStatusGet(Request req) throws Exception {
        req.addResponse(JsonUtils.getJsonFromObject(Monitor.getTabData()));
    }

    /**
     * Gate parity report URLs: null when the request may proceed to
     * ReportParity, otherwise a "parity disabled" JSON message the caller sends
     * instead. Gates only Parity* topics while the orchestrator is null;
     * non-parity topics return null.
     */
    static String parityReportGate(String topic, ParityOrchestrator orch) {
        // Only topics starting with "Parity" are gated, and only while no orchestrator exists;
        // every other topic returns null and proceeds.
        if (orch == null && topic != null && topic.startsWith("Parity")) {
            Map<String, Object> out = new java.util.LinkedHashMap<>();
            out.put("error", true);
            out.put("message", "Parity checks are not enabled on this Flow instance (public preview: Ingest started with -parity or PARITY_ENABLED=true turns them on)");
            return JsonUtils.getJsonFromObject(out);
        }
        return null;
    }

    /**
     * Dispatches a report topic to ReportBatch or ReportParity. The time offset defaults to the
     * server's current offset in seconds. The x-tz-offset header overrides it in minutes, so
     * "-300" becomes -18000 seconds, and an unparseable header keeps the server offset. RunDetail,
     * RunOperationDetail and the parity reports do not use the offset.
     */
    public void reportData(Request req, String topic) throws Exception {
        String gated = parityReportGate(topic, Main.getParityOrchestrator());
        if (gated != null) {
            req.addResponse(gated);
            return;
        }
        ZoneOffset o = OffsetDateTime.now().getOffset();
        int tzOffset = o.get(ChronoField.OFFSET_SECONDS);
        String headerTzOffset = req.getHeader("x-tz-offset");
        if (headerTzOffset != null) {
            try {
                tzOffset = Integer.parseInt(headerTzOffset) * 60; // Minutes to seconds
            } catch (NumberFormatException ex) {
            }
        }
        if (topic.equals("RunMonth")) {
            String dt = req.getParameter("dt");
            String tab = req.getParameter("tab");
            String resp = ReportBatch.reportBatchForMonth(dt, tab, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunDay")) {
            String dt = req.getParameter("dt");
            String tab = req.getParameter("tab");
            String resp = ReportBatch.reportBatchForDay(dt, tab, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunDetail")) {
            String id = req.getParameter("id");
            String resp = ReportBatch.reportBatchDetail(id);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("PerfMonth")) {
            String dt = req.getParameter("dt");
            String resp = ReportBatch.reportPerfForMonth(dt, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("PerfDay")) {
            String dt = req.getParameter("dt");
            String resp = ReportBatch.reportPerfForDay(dt, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RecMonth")) {
            String resp = ReportBatch.reportRec('M', tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RecDay")) {
            String resp = ReportBatch.reportRec('D', tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunOperation")) {
            String range = req.getParameter("range");
            String resp = ReportBatch.reportRunOperation(range, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunOperationDetail")) {
            String id = req.getParameter("id");
            String range = req.getParameter("range");
            String resp = ReportBatch.reportRunOperationDetail(id, range);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunTable")) {
            String range = req.getParameter("range");
            String resp = ReportBatch.reportRunTable(range, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("RunTableDetail")) {
            String tab = req.getParameter("tab");
            String range = req.getParameter("range");
            String resp = ReportBatch.reportRunTableDetail(tab, range, tzOffset);
            req.addResponse(resp);
            return;
        }
        if (topic.equals("ParityOperation")) {
            req.addResponse(com.elnenia.flow.ingest.webapp.report.ReportParity.reportParityOperation(req.getParameter("range")));
            return;
        }
        if (topic.equals("ParityOperationDetail")) {
            req.addResponse(com.elnenia.flow.ingest.webapp.report.ReportParity.reportParityOperationDetail(
                    req.getParameter("id"), req.getParameter("range")));
            return;
        }
        if (topic.equals("ParityTable")) {
            req.addResponse(com.elnenia.flow.ingest.webapp.report.ReportParity.reportParityTable(req.getParameter("range")));
            return;
        }
        if (topic.equals("ParityTableDetail")) {
            req.addResponse(com.elnenia.flow.ingest.webapp.report.ReportParity.reportParityTableDetail(
                    req.getParameter("tab"), req.getParameter("range")));
            return;
        }
        // Unknown report topic.
        req.addResponse("{\"error\":true,\"message\":\"Unknown request <" + req.path + ">\"}");
    }

    public String convertUtcToLocal(String s) {
        ZoneOffset o = OffsetDateTime.now().getOffset();
        // The shift uses the server's current offset: at +3600 it produces
        // timestampadd(SQL_TSI_SECOND, -3600, s), cast to VARCHAR(50).
        long offset = (long) o.get(ChronoField.OFFSET_SECONDS);
        return "CAST({fn timestampadd(SQL_TSI_SECOND, " + (-offset) + ", " + s + ")} AS VARCHAR(50))";
    }

    // Runs the statement and closes it (callers hand over a fresh statement, so
    // nothing lingers if executeQuery/next throws) -- mirrors addReportData.
    public void addReportRow(HashMap<String, Object> report, String key, PreparedStatement ps) throws Exception {
        // Reads only the first row and returns a list of {name, value} with camel-cased column
        // names. With no rows, an empty list is stored under key. The statement and result set are
        // closed by try-with-resources.
        List<Object> row = new ArrayList<Object>();
        try (PreparedStatement stmt = ps; ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            if (rs.next()) {
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", toCamelCase(rsmd.getColumnName(i)));
                    map.put("value", rs.getString(i));
                    row.add(map);
                }
            }
        }
        report.put(key, row);
    }

    // Runs the statement and closes it (callers hand over a fresh statement, so
    // nothing lingers if executeQuery/next throws). Callers must have set any
    // parameters and any setFetchSize before the call.
    public void addReportData(HashMap<String, Object> report, String key, PreparedStatement ps) throws Exception {
        // Like addReportRow, but every row becomes its own name/value list. All values are read as
        // strings.
        List<Object> reportData = new ArrayList<Object>();
        try (PreparedStatement stmt = ps; ResultSet rs = stmt.executeQuery()) {
            ResultSetMetaData rsmd = rs.getMetaData();
            while (rs.next()) {
                List<Object> row = new ArrayList<Object>();
                for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("name", toCamelCase(rsmd.getColumnName(i)));
                    map.put("value", rs.getString(i));
                    row.add(map);
                }
                reportData.add(row);
            }
        }
        report.put(key, reportData);
    }

    /**
     * Lower-cases the name, then removes each "_" and upper-cases the character after it. For
     * example, "EXT_START_TS" becomes "extStartTs". A null name is returned as null.
     */
    public String toCamelCase(String s) {
      if(s == null) {
        return s;
      }
      s = s.toLowerCase();
      int inx = 0;
      while((inx = s.indexOf("_")) != -1) {
        int end = Math.min(inx+2, s.length());
        s = s.substring(0, inx) + s.substring(inx+1, end).toUpperCase() + s.substring(end);
      }
      return s;
    }

    /**
     * Replies {"status":"OK"} only when applySavepoint returns; any refusal propagates as an
     * exception with the user-facing reason.
     */
    public void setSavepoint(Request req) throws Exception {
        applySavepoint(req.getParameter("id"));
        req.addResponse("{\"status\":\"OK\"}");
    }

    /**
     * Single rollback/savepoint entry point shared by GET {@link #savepointExecute}
     * and POST {@link #setSavepoint}, so the checks cannot diverge between the two
     * routes.
     *
     * @throws Exception with the user-facing reason when the rollback was
     *         not performed
     */
    private void applySavepoint(String savepointId) throws Exception {
        // The PostgreSQL refusal is checked first, so it wins even over an id that cannot be
        // parsed; a non-numeric id then throws NumberFormatException.
        rejectSavepointIfUnsupported();
        int fileId = Integer.parseInt(savepointId);
        // Retry until the rollback applies, cannot be recorded, or the wait
        // runs out while a load or extract stays active.
        long deadline = System.currentTimeMillis() + rollbackWaitMs;
        while (true) {
            SOProcess so = Main.getSOProcess();
            // With no SO process the attempt treats the extract as not idle. Otherwise
            // withExtractState passes the current idle flag to the attempt.
            SeqManagable.SavepointResult result = so == null
                    ? attempt(fileId, false)
                    : so.withExtractState(idle -> attempt(fileId, idle));
            if (result == SeqManagable.SavepointResult.APPLIED) {
                return;
            }
            // A rollback that could not be recorded in the log is not retried.
            if (result == SeqManagable.SavepointResult.NOT_PERSISTED) {
                throw new Exception("Could not record the rollback in the sequence log, so the "
                        + "scheduler has been turned OFF; free disk space, turn the scheduler ON "
                        + "and try again");
            }
            // When time runs out, the last attempt's result picks the message: a load is named for
            // null, an extract for anything else.
            if (System.currentTimeMillis() >= deadline) {
                throw new Exception(busyMessage(result));
            }
            try {
                Thread.sleep(ROLLBACK_RETRY_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before giving up, so code further up the stack can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new Exception(busyMessage(result));
            }
        }
    }

    /**
     * One rollback attempt while no load is running; {@code extractIdle} tells
     * the sequence manager whether the extract is idle. Returns the savepoint
     * outcome, or null when a load was in progress.
     */
    private SeqManagable.SavepointResult attempt(int fileId, boolean extractIdle) {
        // runIfNotLoading returns false without running the lambda while a load is active, and
        // this method then returns null. The one-element array carries the result out of the
        // lambda, because a lambda can only capture effectively final variables.
        SeqManagable sm = Central.getSeqManager();
        SeqManagable.SavepointResult[] outcome = new SeqManagable.SavepointResult[1];
        boolean ran = SosiReader.runIfNotLoading(() ->
                outcome[0] = sm.setSavepointUnlessExtracting(fileId, extractIdle));
        if (!ran) {
            return null;
        }
        // Let the extractor reset its watermark once the rollback is applied.
        if (outcome[0] == SeqManagable.SavepointResult.APPLIED) {
            // The extractor's watermark is reset only after an APPLIED result, once the
            // not-loading guard has returned; with no extractor loaded this step is skipped.
            DbExtractor ext = Central.getExtractor();
            if (ext != null) {
                ext.onWatermarkRollback(fileId);
            }
            return SeqManagable.SavepointResult.APPLIED;
        }
        return outcome[0];
    }

    /**
     * null always means a load blocked the attempt; any other non-applied result, other than
     * NOT_PERSISTED which the caller handles itself, is reported as a busy extract.
     */
    private static String busyMessage(SeqManagable.SavepointResult result) {
        return result == null
                ? "A load is in progress; try the rollback again after it finishes. If loads run back "
                        + "to back, turn the scheduler OFF and retry once the queue drains"
                : "An extract is in progress; try the rollback again after it finishes";
    }

    /**
     * Rollback is refused for PostgreSQL sources.
     */
    private void rejectSavepointIfUnsupported() throws Exception {
        // With no config manager or no source section there is nothing to check, and the rollback
        // goes ahead.
        ConfigManager cm = Central.getConfigManager();
        if (cm == null) {
            return;
        }
        Map<String, String> src = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE,
                ConfigManager.CONFIG_ID_CDC_SRC);
        if (src != null && "rds.pgres".equals(src.get(ConfigManager.CONFIG_PARAM_TYPE))) {
            throw new Exception("Rollback is not supported for PostgreSQL sources");
        }
    }

    /*****
     * OnBoard 
     *****/

    public void getDriverStat(Request req) throws Exception {
        int inx = getConnType(req.getParameter("type"));
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_PREFIX + driverCode[inx-1].toUpperCase());
        String stat;
        // A missing section and a section without a status both answer "N".
        if (map == null) {
            stat = "N";
        } else {
            stat = map.get(ConfigManager.CONFIG_PARAM_STAT);
            if (stat == null)
                stat = "N";
        }
        req.addResponse(stat);
    }

    /**
     * Answers the stored agreement flag, or "N" when it was never set.
     */
    public void getAgreeStat(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        String key = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_AGREE, "N");
        req.addResponse(key);
    }

    public void getAgreeText(Request req) throws Exception {
        // The file path is relative to the process working directory; each line is added to the
        // response as it is read.
        BufferedReader inp = new BufferedReader(new FileReader("web/licence.txt"));
        String line;
        while ((line = inp.readLine()) != null) {
            req.addResponse(line);
        }
        inp.close();
    }

    /**
     * Stores "Y" and saves at once, so getAgreeStat answers "Y" from then on.
     */
    public void getAgreeYes(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_AGREE, "Y");
        cm.saveConfig();
        req.addResponse("Y");
    }

    /**
     * Case-insensitive match against driverCode, returning a 1-based position; "SRC" gives 1, and
     * a null or unknown name gives -1.
     */
    private int getConnType(String param) {
        for (int i = 0; i < driverCodeChar.length; i++) {
            if (param != null && param.equalsIgnoreCase(driverCode[i]))
                return i + 1;
        }
        return -1;
    }

    /**
     * Loads or saves table selection details for a form-based page. Parameters come from the query
     * string. When "func" is absent there, the body is parsed instead as form data "a=b&c=d", with
     * each name and value URL-decoded and the values trimmed. Column type changes arrive as a JSON
     * string in "tab-sel-tchange", also accepted spelled "tab-sel-tChange".
     */
    public void getDbDetail(Request req) throws Exception {
        String func = req.getParameter("func");
        String type = req.getParameter("type");
        String key = req.getParameter("key");
        String tab = ConfigTabList.decode(key);
        String tChange = null;
        if (func == null) {
            String s = req.getRequestBody();
            if (s.length() > 0) {
                HashMap<String, String> params = new HashMap<String, String>();
                String fld[] = s.split("&");
                for (int i = 0; i < fld.length; i++) {
                    String fld2[] = fld[i].split("=", 2);
                    params.put(URLDecoder.decode(fld2[0], "UTF-8"), URLDecoder.decode(fld2[1], "UTF-8").trim());
                }
                func = params.get("func");
                type = params.get("type");
                key = params.get("key");
                tab = ConfigTabList.decode(key);
                tChange = params.get("tab-sel-tchange");
                if (tChange == null) {
                    tChange = params.get("tab-sel-tChange");
                }
            }
        }
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> mapDrv = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
        ConfigTabList ct = new ConfigTabList(cm);

        // A new driver is built from the saved source section rather than the loaded extractor, so
        // this endpoint follows the saved settings even before the extractor is reloaded.
        Driver drv = Factory.getDriver(DriverType.Extractor, mapDrv.get(ConfigManager.CONFIG_PARAM_TYPE));
        drv.setParams(mapDrv);
        JdbcExtractor jdrv = null;
        if (drv instanceof JdbcExtractor) {
            jdrv = (JdbcExtractor) drv;
        }
        if (func == null || func.equals("load")) {
            // Database and schema views answer with include/exclude patterns. With neither pattern
            // set, "<type>sel-assel" is true, otherwise "<type>sel-wildcard" is true; for example,
            // type "db" gives "dbsel-assel".
            if (type == null || type.equals("db") || type.equals("sch")) {
                String incl = null;
                String excl = null;
                Map<String, String> map = ct.getTabDetails(tab);
                if (map != null) {
                    incl = map.get("include");
                    excl = map.get("exclude");
                }
                req.addResponse("{");
                if (incl == null && excl == null) {
                    req.addResponse("\t\"" + type + "sel-assel\": true,");
                } else {
                    req.addResponse("\t\"" + type + "sel-wildcard\": true,");
                }
                req.addResponse("\t\"" + type + "sel-include\": \"" + (incl == null ? "" : incl) + "\",");
                req.addResponse("\t\"" + type + "sel-exclude\": \"" + (excl == null ? "" : excl) + "\"");
                req.addResponse("}");
            } else if (type.equals("tab")) {
                // Table view: each saved setting has a default when absent. pkey, mask, folder and
                // where default to "", and redo and skip to "N".
                String xferType = ct.getXferType(tab);
                String pkey = "";
                String mask = "";
                String pfold = "";
                String redo = "";
                String skip = "";
                String where = "";
                Map<String, String> map = ct.getTabDetails(tab, true);
                if (map != null) {
                    pkey = map.get("pkey");
                    if (pkey == null)
                        pkey = "";
                    mask = map.get("mask");
                    if (mask == null)
                        mask = "";
                    pfold = map.get("partition_folder");
                    if (pfold == null)
                        pfold = "";
                    redo = map.get("redo");
                    if (redo == null)
                        redo = "N";
                    skip = map.get("skip");
                    if (skip == null)
                        skip = "N";
                    where = map.get("where");
                    if (where == null)
                        where = "";
                }
                List<String> cols = new ArrayList<String>();
                MDTable mdt = null;
                if (jdrv != null) {
                    Object conn = jdrv.createConn();
                    try {
                        String fld[] = TabUtils.splitEncodedTable(tab);
                        cols = jdrv.getColListForTable(conn, fld[0], fld[1], fld[2]);
                        // An empty saved key is filled from the source's primary key, joined with
                        // commas (e.g. [id, region] gives "id,region"), stored in the table entry and
                        // saved.
                        if (pkey.length() == 0) {
                            List<String> pkeyCols = jdrv.getPkeyForTable(conn, fld[0], fld[1], fld[2]);
                            for (String col : pkeyCols) {
                                if (pkey.length() > 0)
                                    pkey += ",";
                                pkey += col;
                            }
                            map.put("pkey", pkey);
                            cm.saveConfig();
                        }
                        mdt = jdrv.getMDTable(conn, tab);
                    } finally {
                        jdrv.closeDbConn(conn);
                    }
                } else if (drv instanceof DbExtractor) {
                    Object conn = ((DbExtractor) drv).createDbConn();
                    try {
                        String fld[] = TabUtils.splitEncodedTable(tab);
                        DbExtractor ddrv = (DbExtractor) drv;
                        if (pkey.length() == 0) {
                            List<String> pkeyCols = ((DbExtractor) drv).getPkeyForTable(conn, fld[0], fld[1], fld[2]);
                            if (pkeyCols != null && pkeyCols.size() > 0) {
                                for (String col : pkeyCols) {
                                    if (pkey.length() > 0)
                                        pkey += ",";
                                    pkey += col;
                                }
                                map.put("pkey", pkey);
                                cm.saveConfig();
                            }
                        }
                        cols = new ArrayList<String>();
                        mdt = ddrv.getMDTable(conn, tab);
                        for (MDColumn col : mdt.colList) {
                            cols.add(col.colName);
                        }
                    } finally {
                        ((DbExtractor) drv).closeDbConn(conn);
                    }
                }
                // The reply JSON is assembled by hand, and the values are not escaped.
                req.addResponse("{");
                req.addResponse("\t\"tab-sel-key\" : {\n" + "\t\t\"tab-sel-pkey\": \"" + pkey + "\",");
                req.addResponse("\t\t\"tab-sel-tchange\":[" + getTypeChange(cols, map) + "],");
                req.addResponse("\t\t\"tab-sel-mask\": \"" + mask + "\",");
                req.addResponse("\t\t\"tab-sel-where\": \"" + where + "\",");
                req.addResponse("\t\t\"tab-sel-skip\": \"" + skip + "\",");
                req.addResponse("\t\t\"tab-sel-redo\": \"" + redo + "\",");
                req.addResponse("\t\t\"tab-sel-cols\": [");
                for (Iterator<String> it = cols.iterator(); it.hasNext();) {
                    req.addResponse("\"" + it.next() + "\"");
                    if (it.hasNext()) {
                        req.addResponse(", ");
                    }
                }
                req.addResponse("],");
                req.addResponse("\t\t\"tab-sel-pfold\": \"" + pfold + "\",");
                req.addResponse("\t\t\"tab-sel-xfer\": \"" + xferType + "\"");
                req.addResponse("\t}\n}");
            }
        } else if (func.equals("save")) {
            // Form fields map to table keys. An empty pfold or where removes its key. The mask is
            // removed unless a tab-mask field was sent, so a form without it clears any stored
            // mask.
            if (type.equals("tab")) {
                Map<String, String> map = ct.getTabDetails(tab, true);
                boolean maskReset = true;
                for (String param : req.getParameterNames()) {
                    String value = req.getParameter(param);
                    if (param.equals("tab-xfer")) {
                        map.put("xfer", value);
                    } else if (param.equals("tab-pkey")) {
                        map.put("pkey", value);
                    } else if (param.equals("tab-skip")) {
                        map.put("skip", value);
                    } else if (param.equals("tab-redo")) {
                        map.put("redo", value);
                    } else if (param.equals("tab-mask")) {
                        maskReset = false;
                        if (value != null && value.length() > 0) {
                            map.put("mask", value);
                        } else {
                            map.remove("mask");
                        }
                    } else if (param.equals("tab-pfold")) {
                        if (value != null && value.length() > 0) {
                            map.put("partition_folder", value);
                        } else {
                            map.remove("partition_folder");
                        }
                    } else if (param.equals("tab-where")) {
                        if (value != null && value.length() > 0) {
                            // A newline in the where clause is stored as the two characters
                            // backslash and n, e.g. "a\nb" becomes "a\\nb" in the value.
                            value = value.replaceAll("\n", "\\\\n");
                            map.put("where", value);
                        } else {
                            map.remove("where");
                        }
                    }
                }
                if (maskReset) {
                    map.remove("mask");
                }
                // For each column in the type-change list, the first entry uses plain key prefixes
                // and a repeated entry uses the "2" prefixes. The old col, delcol and newcol keys
                // are removed before the new one is written. A replace with newType DATE and
                // format yyyy-MM-dd stores col.c = "@DATE(yyyy-MM-dd)". A new column stores
                // newcol.c = "<newName>@<newType>", and a delete stores delcol.c = "".
                if (tChange != null) {
                    List<Object> tcList = JsonUtils.getListFromJson(tChange);
                    HashSet<String> found = new HashSet<String>();
                    for (Object o : tcList) {
                        HashMap<String, Object> tcMap = JsonUtils.getHashMap(o);
                        String colName = (String) tcMap.get("name");
                        boolean first = !found.contains(colName);
                        if (first) {
                            found.add(colName);
                        }
                        // The typeChange flag is cast to Boolean, so each entry must carry it as a
                        // JSON boolean.
                        boolean tcFlag = (Boolean) tcMap.get("typeChange");
                        map.remove("col" + (first ? "" : "2") + "." + colName);
                        map.remove("delcol" + (first ? "" : "2") + "." + colName);
                        map.remove("newcol" + (first ? "" : "2") + "." + colName);
                        if (tcFlag) {
                            boolean replace = (tcMap.get("replace") == null ? false : (Boolean) tcMap.get("replace"));
                            boolean delete = (tcMap.get("delete") == null ? false : (Boolean) tcMap.get("delete"));
                            String newType = (String) tcMap.get("newType");
                            String format = (String) tcMap.get("format");
                            String newName = (String) tcMap.get("newName");
                            if (replace) {
                                map.put("col" + (first ? "" : "2") + "." + colName, "@" + newType + (format != null && format.length() > 0 ? "(" + format + ")" : ""));
                            } else if (delete) {
                                map.put("delcol." + colName, "");
                            } else {
                                map.put("newcol" + (first ? "" : "2") + "." + colName, newName + "@" + newType + (format != null && format.length() > 0 ? "(" + format + ")" : ""));
                            }
                        }
                    }
                }
                cm.saveConfig();
            }
            // "OK|Table details saved" is returned for any save request, including types other
            // than "tab", which change nothing.
            req.addResponse("OK|Table details saved");
        }
    }

    /**
     * Only syncstruct, syncdata and fulldata are acted on; any other func writes no response.
     */
    public void schedDetail(Request req) throws Exception {
        String func = req.getParameter("func");
        if (func.equals("syncstruct") || func.equals("syncdata") || func.equals("fulldata")) {
            setInitExtract(req, func);
        }
    }

    /**
     * syncstruct maps to INIT_STRUCT_SYNC and syncdata to NEW_TAB_SYNC, both through queueSyncOp,
     * and the result is answered as "OK|" or "Err|" with its message. fulldata needs an idle SO
     * process and turns the scheduler ON first under the same CDC-save guard.
     */
    private void setInitExtract(Request req, String func) {
        SOProcess so = Main.getSOProcess();
        if (func.equals("syncstruct") || func.equals("syncdata")) {
            ExtractType type = func.equals("syncstruct") ? ExtractType.INIT_STRUCT_SYNC : ExtractType.NEW_TAB_SYNC;
            SOProcess.InitOpResult result = queueSyncOp(so, type, func);
            if (result.success) {
                req.addResponse("OK|" + result.message);
            } else {
                req.addResponse("Err|" + result.message);
            }
        } else if (!so.isIdle()) {
            req.addResponse("Err|Busy: " + Central.getSOStatus().substring(2));
        } else {
            if (!Central.getRunning()) {
                // A manual start must not flip the scheduler ON while a CDC
                // position save is in progress.
                if (!turnSchedulerOn("Auto-On on operation", "Operation is " + func)) {
                    req.addResponse("Err|" + MSG_SCHED_CDC_SAVE);
                    return;
                }
                Central.log(LOG_TYPE.INFO, "Info(MAP916): Setting to ON");
            }
            if (func.equals("fulldata")) {
                so.startInitExtract(ExtractType.INIT_FULL_EXTRACT);
            }
            req.addResponse("OK|" + Central.getSOStatus().substring(2));
        }
    }

    private String getTypeChange(List<String> cols, Map<String,String> tabConfig) {
        StringBuilder sb = new StringBuilder();
        for (String key : tabConfig.keySet()) {
            if (key.startsWith("col.")) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                String name = key.substring(4);
                String value = tabConfig.get(key);
                int inx = value.indexOf("(");
                String type = null;
                String format = null;
                if (inx == -1) {
                    type = value.substring(1);
                } else {
                    type = value.substring(1, inx);
                    format = value.substring(inx+1, value.length()-1);
                }
                sb.append("{\"name\":\"" + name
                    + "\",\"typeChange\":true,\"type\":\"STRING\",\"value\":\"\",\"replace\":true,\"newType\":\"" + type + "\""
                    + (format == null ? "" : (",\"format\":\"" + format + "\"" ))
                    + "}");
            } else if (key.startsWith("newcol.") || key.startsWith("newcol2.")) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                int inxDot = key.indexOf(".");
                String name = key.substring(inxDot+1);
                String value = tabConfig.get(key);
                int inx2 = value.indexOf("@");
                int inx = value.indexOf("(");
                String oldCol = value.substring(0, inx2);
                String type = null;
                String format = null;
                type = inx == -1 ? value.substring(inx2 + 1) : value.substring(inx2 + 1, inx);
                if (inx != -1) {
                    format = value.substring(inx+1, value.length()-1);
                }
                sb.append("{\"name\":\"" + name
                    + "\",\"typeChange\":true,\"type\":\"STRING\",\"value\":\"\",\"replace\":false,\"newName\":\"" + oldCol + "\",\"newType\":\"" + type + "\""
                    + (format == null ? "" : (",\"format\":\"" + format + "\"" ))
                    + "}");
            } else if (key.startsWith("delcol.")) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                String name = key.substring(7);
                sb.append("{\"name\":\"" + name
                    + "\",\"typeChange\":true,\"delete\":true}");
            }
        }
        return sb.toString();
    }

    /**
     * Dispatches on func: status, list or event. A missing or other func writes nothing.
     */
    public void getCRoom(Request req) throws Exception {
        String func = req.getParameter("func");
        if ((func != null) && func.equals("status")) {
            getMonitorStatus(req);
        } else if ((func != null) && func.equals("list")) {
            getMonitorList(req);
        } else if ((func != null) && func.equals("event")) {
            getMonitorEvent(req);
        }
    }
    
    /**
     * The extract (SO) and load (SI) "code|message" statuses, split into code and message.
     */
    public void getMonitorStatus(Request req) throws Exception {
        String s = Central.getSOStatus();
        if (s == null) {
            req.addResponse("{}");
            return;
        }
        String[] so = s.split("\\|", 2);

        s = Central.getSIStatus();
        if (s == null) {
            req.addResponse("{}");
            return;
        }
        String[] si = s.split("\\|", 2);
        Map<String, Object> out = new java.util.LinkedHashMap<>();
        out.put("soStatus", so[0]);
        out.put("soMessage", so.length > 1 ? so[1] : "");
        out.put("siStatus", si[0]);
        out.put("siMessage", si.length > 1 ? si[1] : "");
        req.addResponse(JsonUtils.getJsonFromObject(out));
    }
       
    /**
     * Lists only tables whose select is "Y" (any case). isPartitioned is true when a
     * partition_folder is set. Without any table section, nothing is written.
     */
    public void getMonitorList(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        Map<String, Map<String, String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
        if (mapMap == null) {
            return;
        }
        req.addResponse("[");
        boolean isFirst = true;
        for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
            String tab = ent.getKey();
            Map<String, String> map = ent.getValue();
            String sel = map.get("select");
            String xfer = map.get("xfer");
            String pFolder = map.get("partition_folder");
            if (sel == null || !sel.equalsIgnoreCase("Y"))
                continue;
            if (isFirst) {
                isFirst = false;
            } else {
                req.addResponse(",");
            }
            req.addResponse("{\"tableName\":\"" + tab + "\",\"transfer\":\"" + xfer + "\",\"isPartitioned\":" + ((pFolder == null || pFolder.length() == 0) ? "false" : "true") + "}");
        }
        req.addResponse("]");
    }
    
    /**
     * Passes the token parameter to the SI process's DbAccess. Nothing is written when there is no
     * SI process or no DbAccess.
     */
    public void getMonitorEvent(Request req) throws Exception {
        String id = req.getParameter("token");
        SIProcess sip = Main.getSIProcess();
        if (sip != null) {
            DbAccess db = sip.getDbAccess();
            if (db != null)
                req.addResponse(db.getEvents(id));
        }
    }

    /**
     * Returns the FlowMetrics export as Prometheus text exposition format. A failure still answers
     * with the same content type and a "#" comment line instead of an HTTP error.
     */
    public void getMetrics(Request req) throws Exception {
        try {
            // Generate Prometheus metrics and return as text/plain response
            String metricsOutput = com.elnenia.flow.ingest.metrics.FlowMetrics.getInstance().exportMetrics();
            req.addResponse(metricsOutput);

            // Set content type for Prometheus format
            req.setContentType("text/plain; version=0.0.4; charset=utf-8");
        } catch (Exception ex) {
            req.addResponse("# Error generating metrics: " + ex.getMessage() + "\n");
            req.setContentType("text/plain; version=0.0.4; charset=utf-8");
        }
    }

    static long ms_15mins = 15L * 60L * 1000L;

    /**
     * Rounds to the nearest 15 minutes (900000 ms), with halves going away from zero. For example,
     * 450000 gives 900000, 449999 gives 0, and -450000 gives -900000.
     */
    public static long round15(long l) {
        return (l + (l > 0 ? ms_15mins / 2 : -ms_15mins / 2)) / ms_15mins * ms_15mins;
    }

    /**
     * Counters for one graph bucket. total, app, ins, upd and del are filled from the SQL sums,
     * and label is set from func.
     */
    class RecCount {
        String label;
        long total;
        long app;
        long ins;
        long upd;
        long del;

        public String toString() {
            return this.label + ":t=" + this.total + ",a=" + this.app + ",i=" + this.ins + ",u=" + this.upd + ",d=" + this.del;
        }
    }

    /**
     * Logs every request parameter at info level and writes no response.
     */
    public void listParams(Request req) {
        for (String param : req.getParameterNames()) {
            Central.log(LOG_TYPE.INFO, param + "=" + req.getParameter(param));
        }
    }

    public void getLog(Request req) throws Exception {
        // The cast requires the active loggable to be a FileLogger; its lines are streamed one
        // response chunk each.
        FileLogger fl = (FileLogger) Central.getLoggable();
        Iterator<String> it = fl.getLogLines();
        while (it.hasNext()) {
            req.addResponse(it.next());
        }
    }
    
    /**
     * Writes one "table|select|xfer" line per configured table, whether selected or not; a missing
     * value appears as "null".
     */
    public void getTableList(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        Map<String, Map<String, String>> mapMap = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
        if (mapMap == null) {
            return;
        }
        for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
            Map<String, String> map = ent.getValue();
            String sel = map.get("select");
            String xfer = map.get("xfer");

            req.addResponse(ent.getKey()+"|"+sel+"|"+xfer);
        }
    }

    /**
     * Counts a configured table on the source through a new JDBC driver built from the saved
     * source section, and answers "table|count0|count1". Tables with no config entry or non-JDBC
     * sources write nothing, and any exception is logged.
     */
    public void getSrcCount(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        String tab = req.getParameter("t");
        try {
            String fld[] = TabUtils.splitEncodedTable(tab);
            if (fld[0] == null) {
                fld[0] = "default";
            }
            Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
            if (map == null) {
                return;
            }
            map = Central.getConfigManager().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
            Driver drv = Factory.getDriver(DriverType.Extractor, map.get(ConfigManager.CONFIG_PARAM_TYPE));
            if (drv != null) {
                drv.setParams(map);
                if (drv instanceof JdbcExtractor) {
                    JdbcExtractor jdrv = (JdbcExtractor) drv;
                    Connection conn = (Connection) jdrv.createConnRetry();
                    try {
                        long count[] = jdrv.getTabCount(conn, tab);
                        req.addResponse(tab + "|" + count[0] + "|" + count[1]);
                    } finally {
                        conn.close();
                    }
                }
            }
        } catch (Exception ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.MA1171.format(ex));
        }
    }

    /**
     * Counts a configured table on the destination through an RdbmsLoader, passing whether the
     * table's xfer is a history load, and answers with three counts.
     */
    public void getDstCount(Request req) throws Exception {
        ConfigManager cm = Central.getConfigManager();
        String tab = req.getParameter("t");
        try {
            String fld[] = TabUtils.splitEncodedTable(tab);
            if (fld[0] == null) {
                fld[0] = "default";
            }
            Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE, tab);
            if (map == null) {
                return;
            }
            String val = map.get("xfer");
            map = Central.getConfigManager().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
            Driver drv = Factory.getDriver(DriverType.Loader, map.get(ConfigManager.CONFIG_PARAM_TYPE));
            if (drv != null) {
                drv.setParams(map);
                if (drv instanceof RdbmsLoader) {
                    RdbmsLoader jdrv = (RdbmsLoader) drv;
                    Connection conn = jdrv.createConnRetry();
                    try {
                        long count[] = jdrv.getTabCount(conn, tab, ConfigTabList.isLoadTypeHist(val));
                        req.addResponse(tab + "|" + count[0] + "|" + count[1] + "|" + count[2]);
                    } finally {
                        conn.close();
                    }
                }
            }
        } catch (Exception ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.MA1171.format(ex));
        }
    }

    public void setExitCmd(Request req) throws Exception {
        Main.setExitCmd();
    }

    /**
     * Backslashes are doubled before quotes are escaped, so a"b\c becomes a\"b\\c. Escaping quotes
     * first would double the backslash added in front of each quote.
     */
    public static String encodeJson(String s) {
        return s.replaceAll("\\\\", "\\\\\\\\").replaceAll("\\\"", "\\\\\"");
    }
    
    /**
     * Builds a name/value JSON array. Values are escaped with encodeJson but keys are not. As in
     * getConfig, the length-above-2 check puts commas only between elements.
     */
    public static String mapToNVJson(HashMap<String, String> map) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (String key : map.keySet()) {
            if (sb.length() > 2) {
                sb.append(",");
            }
            sb.append("{\"name\": \"" + key + "\",\"value\":\"" + encodeJson(map.get(key)) + "\"}");
        }
        sb.append("]");
        return sb.toString();
    }
}
