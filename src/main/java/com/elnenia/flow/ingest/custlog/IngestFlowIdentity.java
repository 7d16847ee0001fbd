/*
 * Binds the shared identity resolver to Ingest configuration. The resolver reads the CDC metadata
 * site section and the source database name from the main section. When it needs to persist a
 * result, it calls back into save(), which writes the instance name and/or id and saves the
 * config. If that save fails, save() puts back only the fields it wrote, and only where they still
 * hold the written value.
 */
package com.elnenia.flow.ingest.custlog;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.FlowIdentity;
import com.elnenia.flow.common.custlog.FlowIdentityResolver;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;

import java.util.Map;
import java.util.Objects;

/**
 * Ingest binding of the common {@link FlowIdentityResolver}: which config section carries the
 * identity values, where the source database name is read, and where a resolved identity is saved.
 */
public final class IngestFlowIdentity {

    private IngestFlowIdentity() {}

    /**
     * Resolves the Flow identity from {@code cm} through the common resolver.
     */
    static FlowIdentity resolve(ConfigManager cm, FlowIdentity.EnvLookup env) {
        return FlowIdentityResolver.resolve(source(cm), env);
    }

    /**
     * Stores the resolved name and/or id in the CDC metadata section and saves the config. Each
     * value is written only when its {@code writeX} flag is set. A missing manager returns
     * {@code false}; a failed save rolls the written values back and returns {@code false}.
     */
    static boolean save(ConfigManager cm, String resolvedName, String resolvedId,
                        boolean writeName, boolean writeId) {
        if (cm == null) return false;
        // Previous values are captured only for the fields about to be written; the others stay
        // null and are never used.
        String previousName = writeName ? metadata(cm, ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_NAME) : null;
        String previousId = writeId ? metadata(cm, ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_ID) : null;
        try {
            if (writeName)
                cm.setParam(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA,
                        ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_NAME, resolvedName);
            if (writeId)
                cm.setParam(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA,
                        ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_ID, resolvedId);
            // A single saveConfig() covers both setParam calls, so the name and id are persisted
            // together or not at all.
            cm.saveConfig();
            Central.log(LogMessage.LOG_TYPE.INFO, "Resolved Flow identity " + resolvedName + " (" + resolvedId + ")");
            return true;
        } catch (Exception ex) {
            // Put back the previous values of the fields written above before reporting failure.
            if (writeId) restore(cm, ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_ID, resolvedId, previousId);
            if (writeName) restore(cm, ConfigManager.CONFIG_SETTINGS_FLOW_INSTANCE_NAME, resolvedName, previousName);
            // Failures are logged with ErrorCode CLG121 and reported to the caller as false, never
            // thrown.
            Central.log(ErrorCode.CLG121, "Could not persist the resolved Flow identity - " + ex);
            return false;
        }
    }

    /**
     * Puts one metadata value back after a failed save, but only while the field still holds
     * the value that was written, so a newer value set by someone else is left alone.
     */
    private static void restore(ConfigManager cm, String param, String written, String previous) {
        try {
            // Objects.equals lets a null written value match an absent field.
            if (Objects.equals(written, metadata(cm, param)))
                cm.setParam(ConfigManager.CONFIG_SECTION_SITE,
                        ConfigManager.CONFIG_ID_CDC_METADATA, param, previous);
        } catch (RuntimeException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "Could not restore " + param + " after a failed save - " + ex);
        }
    }

    /** Reads one field of the CDC metadata section, or {@code null} when absent. */
    private static String metadata(ConfigManager cm, String param) {
        return cm.getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA,
                param, null);
    }

    /** The Ingest accessors as a resolver source. */
    private static FlowIdentityResolver.Source source(ConfigManager cm) {
        // persists() always answers true, and save() reuses the same ConfigManager that the reads
        // use.
        return new FlowIdentityResolver.Source() {
            @Override
            public Map<String, String> metadataSection() {
                return site(cm, ConfigManager.CONFIG_ID_CDC_METADATA);
            }

            @Override
            public String sourceDatabaseName() {
                return main(cm, ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME);
            }

            @Override
            public boolean persists() {
                return true;
            }

            @Override
            public boolean save(String resolvedName, String resolvedId, boolean writeName, boolean writeId) {
                return IngestFlowIdentity.save(cm, resolvedName, resolvedId, writeName, writeId);
            }
        };
    }

    /** Null-tolerant read of a site config section, swallowing any failure to {@code null}. */
    private static Map<String, String> site(ConfigManager cm, String section) {
        if (cm == null) return null;
        try {
            // Throwable is caught here, so even Errors raised while reading config make the
            // resolver see no section.
            return cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, section);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Null-tolerant read of a main-section config param, swallowing any failure to {@code null}. */
    private static String main(ConfigManager cm, String param) {
        if (cm == null) return null;
        try {
            // The id argument is CONFIG_VALUE_NULL and the default is null, the same lookup that
            // IngestCustomerLog.readSetting uses.
            return cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
                    ConfigManager.CONFIG_VALUE_NULL, param, null);
        } catch (Throwable t) {
            return null;
        }
    }
}
