/*
 * Connects Ingest to the shared customer-log runtime as one eager singleton, installed into
 * CustomerLog by install(). Config lookups go through Central's current ConfigManager on every
 * call, and runtime errors are routed to the Ingest log at ERROR level. Version strings come from
 * Build, JDBC drivers load through JdbcDriverLoader, and saving a resolved identity is handed to
 * IngestFlowIdentity.
 */
package com.elnenia.flow.ingest.custlog;

import com.elnenia.flow.common.custlog.ConfigBackedRuntime;
import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.CustomerLogRuntime;
import com.elnenia.flow.common.custlog.DestinationConnection;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Build;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;

import java.util.Map;

/**
 * Wires the shared customer-facing logging layer to Ingest. Settings are read from the live
 * configuration on every call.
 */
public final class IngestCustomerLog extends ConfigBackedRuntime {

    private static final IngestCustomerLog INSTANCE = new IngestCustomerLog();

    /**
     * The arguments are the component name "ingest", the site-section reader, the main-setting
     * reader, and the error sink.
     */
    private IngestCustomerLog() {
        // Both reads tolerate an absent ConfigManager; the runtime's own errors go to the Ingest log.
        super("ingest", IngestCustomerLog::readSection, IngestCustomerLog::readSetting,
                line -> Central.log(LogMessage.LOG_TYPE.ERROR, line));
    }

    /** Installs this runtime into the common {@link CustomerLog}. */
    public static void install() {
        CustomerLog.installRuntime(INSTANCE);
    }

    static CustomerLogRuntime runtime() {
        return INSTANCE;
    }

    @Override
    public String componentVersion() {
        return Build.getInstance().getVersion();
    }

    @Override
    public String programName() {
        return Build.product;
    }

    @Override
    public String programVersion() {
        Build build = Build.getInstance();
        // The result is the version joined to the build with a literal "b", as in
        // "<version>b<build>".
        return build.getVersion() + "b" + build.getBuild();
    }

    @Override
    public DestinationConnection.DriverLoader driverLoader() {
        return JdbcDriverLoader::load;
    }

    /** This runtime persists the resolved identity. */
    @Override
    public boolean persistsIdentity() {
        return true;
    }

    /**
     * Writes the resolved identity back to the configuration. Details live in
     * {@link IngestFlowIdentity#save}.
     */
    @Override
    public boolean saveIdentity(String resolvedName, String resolvedId, boolean writeName, boolean writeId) {
        // When Central has no ConfigManager, save() returns false.
        return IngestFlowIdentity.save(Central.getConfigManager(), resolvedName, resolvedId, writeName, writeId);
    }

    /** Reads a site config section by id. */
    private static Map<String, String> readSection(String id) {
        ConfigManager cm = Central.getConfigManager();
        return cm == null ? null : cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, id);
    }

    /** Reads one main-section config value by its exact name. */
    private static String readSetting(String name) {
        ConfigManager cm = Central.getConfigManager();
        // Main-section settings are looked up under CONFIG_VALUE_NULL as the id, with null as the
        // default.
        return cm == null ? null
                : cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, name, null);
    }
}
