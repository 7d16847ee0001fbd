/*
 * Tracks the license in effect for this host, and on request switches the stored key to a legacy
 * form. LicenseKeys validates keys and produces rollback keys, in both cases against a host string
 * built from Build.prog and Main.host. The current description starts as the free default and
 * changes only when updateLicenseForKey runs.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.license.LicenseKeys;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

public class LicenseManager {

    private LicenseDescription licenseDescription = new LicenseDescription();

    /**
     * Reference time for the expiry check in updateLicenseForKey, supplied through the
     * constructor.
     */
    private Calendar calendar = null;

    public static final String ROLLBACK_ENV = "FLOW_LICENSE_ROLLBACK";

    LicenseManager(Calendar calendar) {
        this.calendar = calendar;
    }

    public static String productCode() {
        return Build.licencePrefix + "-" + LicenseKeys.productCode(host());
    }

    // Returns the description for a valid, unexpired key and the free default otherwise
    public LicenseDescription updateLicenseForKey(String key) {
        // Default = "no valid license". A key that is expired as of the calendar is rejected here.
        licenseDescription = LicenseKeys.validate(key, host())
                .filter(l -> !l.isExpiredOn(calendar))
                .map(l -> new LicenseDescription(l.expiryDescription(), l.units()))
                .orElseGet(LicenseDescription::new);
        return licenseDescription;
    }

    public LicenseDescription getCurrentLicenseDescription() {
        return licenseDescription;
    }

    /** True for values an operator would put in "FLOW_LICENSE_ROLLBACK" to request rollback. */
    public static boolean rollbackRequested(String flag) {
        // Trims and lowercases with Locale.ROOT before matching, so " YES " counts, while "on" and
        // null do not.
        return flag != null && Arrays.asList("true", "yes", "y", "1")
                .contains(flag.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * If rollback is requested and a current key is present, replace it (in {@code cm},
     * in memory) with the legacy ("rollback") key - same expiry and units, but one that
     * older Flow versions accept - so the operator can roll back without losing the
     * license. The in-memory change is persisted by the caller's next {@code saveConfig()}.
     *
     * @return true only when a legacy key was installed. A false return means nothing
     *         was changed and {@code cm} is untouched.
     */
    public static boolean prepareRollback(ConfigManager cm, String flag) {
        if (!rollbackRequested(flag)) {
            return false;
        }
        String key = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_LIC_CODE, "");
        Optional<String> legacy = LicenseKeys.rollbackKey(key, host());
        if (!legacy.isPresent()) {
            return false;
        }
        cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
                ConfigManager.CONFIG_SETTINGS_LIC_CODE, legacy.get());
        return true;
    }

    /**
     * Wires the rollback flag at startup: installs the legacy key when one can be
     * produced, then saves the config once.
     */
    public static void prepareRollbackAtStartup(ConfigManager cm, String flag) {
        // saveConfig runs only when a key was replaced. A flag that is unset or not recognized
        // logs nothing at all.
        if (prepareRollback(cm, flag)) {
            cm.saveConfig();
            Central.log(LogMessage.LOG_TYPE.WARNING,
                    "FLOW_LICENSE_ROLLBACK is set: the license key was replaced by the legacy key for this installation, "
                            + "with the same expiry and units, which older Flow versions accept. Stop Flow, install the older "
                            + "version, and unset FLOW_LICENSE_ROLLBACK.");
        } else if (rollbackRequested(flag)) {
            Central.log(LogMessage.LOG_TYPE.INFO,
                    "FLOW_LICENSE_ROLLBACK is set, but there is no current license key to replace; older Flow versions read "
                            + "the stored key as it is.");
        }
    }

    /**
     * Concatenates Build.prog and Main.host with no separator; every key operation in this class
     * uses this same string.
     */
    private static String host() {
        return Build.prog + Main.host;
    }

}
