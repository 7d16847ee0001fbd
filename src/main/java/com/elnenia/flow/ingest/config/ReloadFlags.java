/*
 * Static helper that stores a per-table reload marker as "reload"="Y" in the table details map
 * given by ConfigTabList, and saves the configuration when markers change. The volatile unsaved
 * flag keeps a change pending until a save succeeds. set and saveUnsaved are synchronized on the
 * class, and each map is also locked while it is read or edited.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.util.Map;
import java.util.Set;

/**
 * Maintains and saves the per-table "reload" indicator, which lives inside
 * the table details map (key "reload").
 */
public final class ReloadFlags {

	private ReloadFlags() {
	}

	/// Whether flag changes are waiting to be saved.
	static volatile boolean unsaved = false;

	/**
	 * Set or clear reload indicators for the named tables and save the
	 * configuration if anything changed. When the save fails, the change stays
	 * pending for the next saveUnsaved call.
	 */
	public static synchronized void set(Set<String> tables, boolean on) {
		// Tables without details are skipped silently.
		for (final String tab : tables) {
			final Map<String,String> map = tabDetails(tab);
			if (map == null) continue;
			synchronized (map) {
				// Only a real change marks the flags unsaved; setting a marker already at Y or
				// clearing one that is absent changes nothing.
				if (on && !"Y".equals(map.get("reload"))) {
					map.put("reload", "Y");
					unsaved = true;
				} else if (!on && map.remove("reload") != null) {
					unsaved = true;
				}
			}
		}
		// Also saves changes left pending by an earlier failed save; a save error propagates to
		// the caller.
		saveUnsaved();
	}

	public static boolean isSet(String table) {
		final Map<String,String> map = tabDetails(table);
		if (map == null) return false;
		synchronized (map) {
			return "Y".equals(map.get("reload"));
		}
	}

	/**
	 * Save the configuration if flag changes are pending.
	 */
	public static synchronized void saveUnsaved() {
		if (!unsaved) return;
		try {
			Central.getConfigManager().saveConfig();
			// The flag is cleared only after saveConfig returns, so a failure leaves it set for
			// the next call.
			unsaved = false;
		} catch (final Exception ex) {
			throw new IngestException("Unable to save the reload flags - " + ex, ex);
		}
	}

	/**
	 * Whether flag changes are waiting to be saved.
	 */
	public static boolean hasUnsaved() {
		return unsaved;
	}

	/**
	 * Drop the pending state without saving.
	 */
	public static void resetUnsaved() {
		// The in-memory markers stay as edited; a later configuration save still writes them.
		unsaved = false;
	}

	private static Map<String,String> tabDetails(String table) {
		final ConfigManager cm = Central.getConfigManager();
		// Returns null when no manager is available; a new ConfigTabList is built on every call.
		return cm == null ? null : new ConfigTabList(cm).getTabDetails(table);
	}
}
