/*
 * Reads and edits the table section of the configuration held by the ConfigManager. That section
 * maps each table key to a row of string fields: select flag, transfer code, masks, column map and
 * error state. Selection is inherited: getChecked walks from the full key up through '.' and ':'
 * boundaries until a Y or N row decides, and include/exclude wildcards narrow a Y. Concurrent
 * edits use snapshotTabDetails to copy a row, then replaceTabDetailsIfUnchanged to write back only
 * the changed keys if the watched fields are still unchanged.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.driver.extractor.mongodb.MongodbExtractor;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.driver.loader.SingleStoreLoader;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SingleStoreColumnMetadata;
import com.elnenia.flow.ingest.util.SqlErrorClassifier;
import com.elnenia.flow.ingest.util.TabUtils;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Table section of the configuration
 *
 */
public class ConfigTabList {

	/**
	 * Field names used inside each table row map.
	 */
	public static final String PARAM_TAB_NAME				= "id";
	public static final String PARAM_TAB_SELECT			= "select";
	public static final String PARAM_TAB_SLICES			= "slices";
	public static final String PARAM_TAB_SLICE_RECS		= "slice_recs";
	public static final String PARAM_TAB_TRANSFER			= "xfer";
	public static final String PARAM_TAB_PKEY				= "pkey";
	public static final String PARAM_TAB_MASK				= "mask";
	public static final String PARAM_TAB_VIEW				= "view";
	public static final String PARAM_TAB_INCLUDE			= "include";
	public static final String PARAM_TAB_EXCLUDE			= "exclude";
	public static final String PARAM_TAB_PART_FOLDER		= "partition_folder";
	public static final String PARAM_TAB_SKIP				= "skip";
	public static final String PARAM_TAB_REDO				= "redo";
	public static final String PARAM_TAB_RELOAD			= "reload";
	public static final String PARAM_TAB_WHERE				= "where";
	public static final String PARAM_TAB_INIT_MODE		= "init_mode";
	public static final String PARAM_TAB_ONBOARD_STATE	= "onboard_state";
	public static final String PARAM_TAB_XL_SLICE_COL	= "xl_slice_col";
	public static final String PARAM_TAB_ERROR				= "error";
	public static final String PARAM_TAB_ERROR_MSG		= "message";
	public static final String PARAM_TAB_DROPPED			= "dropped";
	public static final String PARAM_TAB_COL_MAP			= "colmap";

	/**
	 * Values of the select field; getChecked treats I (or a missing value) as undecided and defers
	 * to the parent row.
	 */
	public static final String PARAM_TAB_SELECT_YES	= "Y";
	public static final String PARAM_TAB_SELECT_NO	= "N";
	public static final String PARAM_TAB_SELECT_IGNORE	= "I";

	/**
	 * Written into the error field on auto-deselect, so that field is not only Y or N;
	 * getTabInSyncCount counts a row as clean only when error is null or N.
	 */
	public static final String TAB_ERROR_NOT_FOUND	= "not_found";

	/**
	 * Transfer codes are two letters: the first is compared against the PARAM_TAB_SO_* letters and
	 * the second against the PARAM_TAB_SI_* letters.
	 */
	static final String PARAM_TAB_XFER_FULL_TXN     	= "FT";
	// full keyed reload
	static final String PARAM_TAB_XFER_FULL_PKEY     	= "FP";
	// full reload with history
	static final String PARAM_TAB_XFER_FULL_HIST     	= "FH";
	// incremental keyed load
	public static final String PARAM_TAB_XFER_DELTA_PKEY  	= "DP";
	public static final String PARAM_TAB_XFER_DELTA_HIST  	= "DH";
	static final String PARAM_TAB_XFER_DELTA_APPEND  	= "DA";
	static final String PARAM_TAB_XFER_DELTA_INSERT  	= "DI";
	static final String PARAM_TAB_XFER_DELTA_CHANGES    = "DC";

	/**
	 * isExtractDelta and isExtractTypeDelta compare character 0 of the transfer code with D.
	 */
	static final char PARAM_TAB_SO_XFER_FULL = 'F';
	static final char PARAM_TAB_SO_XFER_DELTA = 'D';

	/**
	 * The isLoad* methods compare character 1 of the transfer code with these letters.
	 */
	static final char PARAM_TAB_SI_XFER_TXN       = 'T';
	static final char PARAM_TAB_SI_XFER_PKEY      = 'P';
	static final char PARAM_TAB_SI_XFER_PHIST     = 'H';
	static final char PARAM_TAB_SI_XFER_INSERT    = 'I';
	static final char PARAM_TAB_SI_XFER_CHANGES   = 'C';
	static final char PARAM_TAB_SI_XFER_APPEND    = 'A';

	/**
	 * getXferType and newDefaultTabFields fall back to DP or DH, not to this constant.
	 */
	public static final String PARAM_TAB_XFER_DEFAULT = PARAM_TAB_XFER_FULL_TXN;
	/**
	 * Static and mutable, so one setting applies to every instance; it only affects wildcard
	 * tokens containing '*', because plain tokens are always compared exactly.
	 */
	public static boolean caseSensitive = false;

	/**
	 * Serialises finding and creating rows in the snapshot and compare-and-swap paths and in
	 * listConfiguredTables. Field reads and writes in those paths lock the row map itself, and the
	 * two locks are never held together.
	 */
	private static final Object TABLE_SECTION_LOCK = new Object();

	/**
	 * Owner of the config map; every mutator here bumps its timestamp after a change.
	 */
	ConfigManager cm;

	public ConfigTabList(ConfigManager cm){
		this.cm = cm;
	}

	public void selUnsel(String type, String name, boolean sel) {
		Map<String, Map<String, String>> mapMap = cm.getOrCreateConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		Map<String, String> tabMap = mapMap.get(name);
		if (tabMap == null) {
			tabMap = createTabEntry(mapMap, name);
		}
		tabMap.put(PARAM_TAB_SELECT, sel ? PARAM_TAB_SELECT_YES : PARAM_TAB_SELECT_NO);

		if (name.indexOf(".") != -1) {
			cm.setTimestamp();
			return;
		}
		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String tab = ent.getKey();
			if (tab.length() > name.length() && tab.startsWith(name)) {
				char sep = tab.charAt(name.length());
				if (sep == ':' || sep == '.') {
					ent.getValue().put(PARAM_TAB_SELECT, PARAM_TAB_SELECT_IGNORE);
				}
			}
		}
		cm.setTimestamp();
		return;
	}

	/**
	 * Sets error to Y and appends the message to a '|' separated list, skipping duplicates. With
	 * "a|b" stored, adding "b" leaves "a|b" and adding "c" gives "a|b|c". Does nothing when the
	 * section or row is absent, because it never creates rows.
	 */
	public void addError(String table, String error) {

		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return;
		Map<String, String> tabMap = mapMap.get(table);
		if (tabMap == null) return;

		tabMap.put(PARAM_TAB_ERROR, "Y");

		String prevError = tabMap.get(PARAM_TAB_ERROR_MSG);
		if (prevError != null) {
			String errorList[] = prevError.split("\\|");
			for (int i=0; i<errorList.length; i++) {
				if (errorList[i].equals(error)) {
					error = null;
					break;
				}
			}
		}
		// A null error here means a duplicate was found, so the stored list is rewritten
		// unchanged.
		if (error == null) {
			error = prevError;
		} else if (prevError != null) {
			error = prevError + "|" + error;
		}
		tabMap.put(PARAM_TAB_ERROR_MSG, error);
		cm.setTimestamp();

		return;
	}

	/**
	 * Resets the flag to N and drops the message list; an absent row is left absent.
	 */
	public void clearError(String table) {

		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return;
		Map<String, String> tabMap = mapMap.get(table);
		if (tabMap == null) return;

		tabMap.put(PARAM_TAB_ERROR, "N");
		tabMap.remove(PARAM_TAB_ERROR_MSG);
		cm.setTimestamp();

		return;
	}

	/**
	 * An explicit select on the encoded key wins; otherwise the raw joined form is tried when it
	 * differs. Failing both, inheritance runs from the encoded key.
	 */
	public boolean isChecked(String d, String s, String t) {

		String encoded = TabUtils.toConfigTableKey(d, s, t);
		if (exactSelect(encoded) != null) {
			return getChecked(encoded, encoded).equals(ConfigTabList.PARAM_TAB_SELECT_YES);
		}
		String raw = TabUtils.joinTable(d, s, t);
		if (!raw.equals(encoded) && exactSelect(raw) != null) {
			return getChecked(raw, raw).equals(ConfigTabList.PARAM_TAB_SELECT_YES);
		}

		return getChecked(encoded, encoded).equals(ConfigTabList.PARAM_TAB_SELECT_YES);
	}

	/**
	 * Select value of the exact row, with no inheritance; null means no row or no select field.
	 */
	private String exactSelect(String name) {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return null;
		Map<String, String> tabMap = mapMap.get(name);
		if (tabMap == null) return null;
		return tabMap.get(PARAM_TAB_SELECT);
	}

	public boolean isChecked(String name) {
		return getChecked(name, name).equals(ConfigTabList.PARAM_TAB_SELECT_YES);
	}

	/**
	 * Recursive lookup where origName stays the full key for wildcard matching while name shrinks.
	 * For "db:sch.t" with no deciding row, the '.' cut gives "db:sch", then the ':' cut gives
	 * "db". If "db" is Y with include "sch.t*", matchWildcard tests "sch.t" and returns Y. Returns
	 * N when no ancestor decides.
	 */
	private String getChecked(String origName, String name) {

		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return ConfigTabList.PARAM_TAB_SELECT_NO;
		Map<String, String> tabMap = mapMap.get(name);
		if (tabMap != null) {
			String sel = tabMap.get(PARAM_TAB_SELECT);
			if (sel != null) {
				if (sel.equals(PARAM_TAB_SELECT_YES)) {
					// A Y on an ancestor is still filtered by that ancestor's include and exclude
					// lists, evaluated on the rest of the original key.
					boolean match = matchWildcard(origName, name, tabMap.get(PARAM_TAB_INCLUDE),
						tabMap.get(PARAM_TAB_EXCLUDE));
					return match ? PARAM_TAB_SELECT_YES : PARAM_TAB_SELECT_NO;
				} else if (sel.equals(PARAM_TAB_SELECT_NO)) {
					return sel;
				}
			}
		}

		// The '.' cut is tried first, and the ':' cut only applies to names without a dot, so the
		// schema level is consulted before the database level.
		int inx = name.indexOf(".");
		if (inx != -1) {
			String sel = getChecked(origName, name.substring(0, inx));
			if (sel.equals(PARAM_TAB_SELECT_YES) || sel.equals(PARAM_TAB_SELECT_NO)) {
				return sel;
			}
		} else {
			inx = name.indexOf(":");
			if (inx != -1) {
				String sel = getChecked(origName, name.substring(0, inx));
				if (sel.equals(PARAM_TAB_SELECT_YES) || sel.equals(PARAM_TAB_SELECT_NO)) {
					return sel;
				}
			}
		}

		return PARAM_TAB_SELECT_NO;
	}

	/**
	 * True only for a prefix name, one without a '.', that is not itself checked yet has at least
	 * one descendant row with its own select Y.
	 */
	public boolean isPartSelected(String name) {

		int inx = name.indexOf(".");
		if (inx != -1) {
			return false;
		}
		if (isChecked(name)) {
			return false;
		}
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return false;

		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String tab = ent.getKey();

			if (tab.length() > name.length() && tab.startsWith(name)) {
				char sep = tab.charAt(name.length());
				if (sep == ':' || sep == '.') {
					if (ConfigTabList.PARAM_TAB_SELECT_YES.equals(ent.getValue().get(ConfigTabList.PARAM_TAB_SELECT))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Lookup order: the key is normalised, then TabUtils candidates are tried, then a "default:"
	 * prefixed form when the split finds no database and no ':'. With create false a miss returns
	 * null; with create true a row is created.
	 */
	public Map<String, String> getTabDetails(String tab, boolean create) {
		tab = normalizeTabKey(tab);

		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			if (!create) {
				return null;
			}
			mapMap = cm.getOrCreateConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		}

		for (String candidate : TabUtils.configTableKeyCandidates(tab)) {
			Map<String, String> tabMap = mapMap.get(candidate);
			if (tabMap != null) {
				return tabMap;
			}
		}

		String[] fld = TabUtils.splitEncodedTable(tab);
		String lookup = tab;
		if ((fld[0] == null || fld[0].length() == 0) && lookup.indexOf(':') < 0) {
			lookup = "default:" + lookup;
		}
		Map<String, String> tabMap = mapMap.get(lookup);
		if (tabMap == null) {
			if (!create) return null;
			// The created row is keyed by the canonical form, not by the lookup string;
			// createTabEntry returns any row a concurrent creator put first.
			lookup = TabUtils.toConfigTableKey(tab);
			tabMap = createTabEntry(mapMap, lookup);
		}
		return tabMap;
	}

	/**
	 * Unlike getTabDetails this does not normalise the key and never creates a row; it returns the
	 * first existing candidate, otherwise the canonical key.
	 */
	public String resolveTabKey(String tab) {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap != null) {
			for (String candidate : TabUtils.configTableKeyCandidates(tab)) {
				if (mapMap.containsKey(candidate)) {
					return candidate;
				}
			}
		}
		return TabUtils.toConfigTableKey(tab);
	}

	public Map<String, String> getTabDetails(String tab) {
		return getTabDetails(tab, false);
	}

	/** Defensive copy of the table-config row, or a transient default - never the live map. */
	public Map<String, String> snapshotTabDetails(String tab) {
		// The section lock covers only the lookup, and the copy is taken under the row lock. An
		// absent row yields unpublished default fields, which is exactly what commitUnderLock
		// later requires as expected before it creates the row.
		tab = normalizeTabKey(tab);
		Map<String, String> live;
		synchronized (TABLE_SECTION_LOCK) {
			live = getTabDetails(tab, false);
			if (live == null) {
				return newDefaultTabFields(tab);
			}
		}
		synchronized (live) {
			return copyFailFast(live);
		}
	}

	/**
	 * Publish @p working onto the live row iff it still equals @p expected under the row's lock.
	 * All-or-nothing: on conflict nothing is written (or, for a created row, published) and false is
	 * returned. Bumps the config timestamp on success.
	 */
	public boolean replaceTabDetailsIfUnchanged(String tab, Map<String, String> expected,
		Map<String, String> working) {
		return replaceTabDetailsIfUnchanged(tab, expected, working, null);
	}

	/**
	 * Field-aware compare-and-swap: under the live row's lock, when @p readKeys is non-null every
	 * @p readKeys field must still equal the caller's @p expected; fields outside @p readKeys are not
	 * compared, so they may differ from @p expected without blocking the write. Then only @p working's
	 * changed keys are written. An absent row is created as the default row plus @p working's changes and
	 * published; @p working is only consulted for key/value pairs, never stored by reference.
	 *
	 * <p>@p readKeys = null compares the full row (except COMPARE_IGNORED_KEYS). An empty set is
	 * rejected as a caller bug.
	 */
	public boolean replaceTabDetailsIfUnchanged(String tab, Map<String, String> expected,
		Map<String, String> working, Set<String> readKeys) {
		// Arguments are checked before any lock is taken.
		if (expected == null || working == null) {
			throw new IllegalArgumentException("expected and working table config must not be null");
		}
		if (readKeys != null && readKeys.isEmpty()) {
			throw new IllegalArgumentException(
				"readKeys must not be empty; pass null to compare all");
		}
		// Normalised the same way as in snapshotTabDetails, so both resolve to the same row.
		tab = normalizeTabKey(tab);
		boolean committed = commitUnderLock(tab, expected, working, readKeys);
		// The timestamp is bumped only after the row lock is released, and only when something was
		// written.
		if (committed) {
			cm.setTimestamp();
		}
		return committed;
	}

	/**
	 * Two phases: under the section lock, find the row or create and publish it; under the row's
	 * own lock, compare and write. The section lock is released before the row lock is taken.
	 */
	private boolean commitUnderLock(String tab, Map<String, String> expected,
		Map<String, String> working, Set<String> readKeys) {
		Map<String, String> live;
		synchronized (TABLE_SECTION_LOCK) {
			live = getTabDetails(tab, false);
			if (live == null) {
				// Absent row: expected can only be its default; creation is conditioned on that snapshot.
				Map<String, String> fields = newDefaultTabFields(tab);
				if (!fields.equals(expected)) {
					return false; // expected is not the default row
				}
				// Changes are applied to the fresh default fields before publishing, so other
				// threads never see a half-built row.
				writeChangedKeys(fields, expected, working);
				Map<String, String> present = publishTabEntry(tab, fields);
				if (present == null) {
					return true; // published
				}
				live = present; // lost the publish race: fall through to honour the winner's row
			}
		}
		// Runs for an existing row and also for a row another thread published first.
		synchronized (live) {
			return commitIfUnchanged(live, expected, working, readKeys);
		}
	}

	// fields excluded from whole-row compares
	private static final Set<String> COMPARE_IGNORED_KEYS =
		Set.of(PARAM_TAB_COL_MAP, PARAM_TAB_XL_SLICE_COL);

	// bound on the ConcurrentModificationException retry loop
	static final int MAX_SNAPSHOT_ATTEMPTS = 3;

	/**
	 * Compare @p live to @p expected, then publish only the keys @p working changed off @p expected.
	 * An unstable live map reads as a conflict.
	 */
	static boolean commitIfUnchanged(Map<String, String> live, Map<String, String> expected,
		Map<String, String> working, Set<String> readKeys) {
		// A fail-fast iteration error while comparing is reported as a conflict rather than
		// thrown.
		try {
			if (!agrees(live, expected, readKeys)) {
				return false;
			}
		} catch (ConcurrentModificationException ex) {
			return false;
		}
		// Writes happen only after the whole compare has passed, so a conflict leaves the row
		// untouched.
		writeChangedKeys(live, expected, working);
		return true;
	}

	/**
	 * Conflict probe: with a non-null @p readKeys, re-read only those fields and ignore all others; with
	 * null @p readKeys, fall back to a whole-row compare. readKeys may be empty (vacuously agrees).
	 */
	static boolean agrees(Map<String, String> live, Map<String, String> expected,
		Set<String> readKeys) {
		// Without readKeys the whole row is compared, except COMPARE_IGNORED_KEYS.
		if (readKeys == null) {
			return equalsIgnoringUnreadKeys(live, expected);
		}
		// get returns null both for a missing key and for a null value, so containment is compared
		// too. If live lacks "mask" and expected holds mask→null, the values agree but containment
		// does not, so false is returned.
		for (String key : readKeys) {
			if (!Objects.equals(live.get(key), expected.get(key))
				|| live.containsKey(key) != expected.containsKey(key)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whole-row equality for the full-row fallback. Containment must align on null values too:
	 * a null value in @p live only matches a key present in @p expected. COMPARE_IGNORED_KEYS is excluded
	 * on both sides of both the key-count and per-entry checks.
	 */
	static boolean equalsIgnoringUnreadKeys(Map<String, String> live, Map<String, String> expected) {
		// The count check catches keys present only in expected, which the loop over live never
		// visits. For example, expected has skip=Y and live has no skip: the counts differ by one.
		if (countComparedKeys(live) != countComparedKeys(expected)) {
			return false;
		}
		for (Map.Entry<String, String> e : live.entrySet()) {
			if (COMPARE_IGNORED_KEYS.contains(e.getKey())) {
				continue;
			}
			if (!Objects.equals(e.getValue(), expected.get(e.getKey()))) {
				return false;
			}
			// A null value matches expected.get only if the key is actually present there.
			if (e.getValue() == null && !expected.containsKey(e.getKey())) {
				return false;
			}
		}
		return true;
	}

	/** Keys counted toward whole-row equality, excluding COMPARE_IGNORED_KEYS. */
	private static int countComparedKeys(Map<String, String> map) {
		int n = 0;
		for (String key : map.keySet()) {
			if (!COMPARE_IGNORED_KEYS.contains(key)) {
				n++;
			}
		}
		return n;
	}

	/** Defensive copy that re-attempts on fail-fast ConcurrentModificationException, up to a bound. */
	static Map<String, String> copyFailFast(Map<String, String> live) {
		// The HashMap copy constructor iterates the source, so a concurrent change can throw. The
		// copy is retried up to MAX_SNAPSHOT_ATTEMPTS times, after which the last exception is
		// rethrown.
		ConcurrentModificationException last = null;
		for (int i = 0; i < MAX_SNAPSHOT_ATTEMPTS; i++) {
			try {
				return new HashMap<>(live);
			} catch (ConcurrentModificationException ex) {
				last = ex;
			}
		}
		throw last;
	}

	/**
	 * Apply @p working's changes to @p live: a key whose value differs from @p expected is put (or
	 * removed when working nulls it), and any expected key working has dropped is removed. Keys working
	 * left untouched are never written.
	 */
	static void writeChangedKeys(Map<String, String> live, Map<String, String> expected,
		Map<String, String> working) {
		// For expected {select=Y, xfer=DP} and working {select=N, xfer=DP, mask=c1}, select
		// becomes N, mask is added, and xfer is not written. A key that working leaves equal to
		// expected is skipped even if live now differs, so concurrent edits to unread fields
		// survive.
		for (Map.Entry<String, String> e : working.entrySet()) {
			if (Objects.equals(e.getValue(), expected.get(e.getKey()))) {
				continue;
			}
			if (e.getValue() == null) {
				live.remove(e.getKey());
			} else {
				live.put(e.getKey(), e.getValue());
			}
		}
		// A key that working dropped entirely is removed from live, whatever its current value.
		for (String key : expected.keySet()) {
			if (!working.containsKey(key)) {
				live.remove(key);
			}
		}
	}

	/**
	 * Marks only descendants of name with I, using the same ':' or '.' boundary rule; the row for
	 * name itself keeps its flag. Unlike selUnsel, no check for a dot is made.
	 */
	public void disableContents(String name) {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return;
		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String tab = ent.getKey();
			if (tab.length() > name.length() && tab.startsWith(name)) {
				char sep = tab.charAt(name.length());
				if (sep == ':' || sep == '.') {
					ent.getValue().put(PARAM_TAB_SELECT, PARAM_TAB_SELECT_IGNORE);
				}
			}
		}
		cm.setTimestamp();
		return;
	}

	/**
	 * Uses the cache-only path, since no connection or extractor is passed.
	 */
	public List<MDTable> getTableList() {
		return getTableListFromDB(null, null);
	}

	/**
	 * Counts rows with their own select Y; inherited selection is not counted.
	 */
	public int getTabCount() {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return 0;
		int tabCount = 0;
		for (Map<String, String> map : mapMap.values()) {
			String sel = map.get(PARAM_TAB_SELECT);
			if (sel == null || !sel.equals(PARAM_TAB_SELECT_YES)) {
				continue;
			}
			tabCount++;
		}
		return tabCount;
	}

	/**
	 * A row counts when it is selected, not skipped, not dropped, and its error is null or N;
	 * not_found or Y errors exclude it.
	 */
	public int getTabInSyncCount() {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return 0;
		int count = 0;
		for (Map<String, String> map : mapMap.values()) {
			String sel = map.get(PARAM_TAB_SELECT);
			String skip = map.get(PARAM_TAB_SKIP);
			String error = map.get(PARAM_TAB_ERROR);
			String dropped = map.get(PARAM_TAB_DROPPED);
			if (PARAM_TAB_SELECT_YES.equals(sel)
				&& !PARAM_TAB_SELECT_YES.equals(skip)
				&& !PARAM_TAB_SELECT_YES.equals(dropped)
				&& (error == null || PARAM_TAB_SELECT_NO.equals(error))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Builds metadata for rows with their own Y that also pass isChecked. Each cache key from
	 * TabUtils is tried in order, stopping at the first hit. Missing-table errors are remembered
	 * and cleared by a later hit; any other error is rethrown at once. A table with no hit and no
	 * error is skipped silently.
	 */
	public List<MDTable> getTableListFromDB(Object conn, DbExtractor ext) {
		List<MDTable> tabList = new ArrayList<>();
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return tabList;

		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String tab = ent.getKey();
			Map<String, String> map = ent.getValue();
			String sel = map.get(PARAM_TAB_SELECT);
			if (sel == null || !sel.equals(PARAM_TAB_SELECT_YES)) {
				continue;
			}
			// Read raw from the row, so the code set on the MDTable may be null or not two
			// letters, unlike getXferType.
			String xfer = map.get(PARAM_TAB_TRANSFER);
			if (!isChecked(tab)) {
				continue;
			}
			try {
				MDTable mdt = null;
				Exception missing = null;
				for (String cacheKey : TabUtils.cacheKeysForConfigTab(tab)) {
					try {
						// Without a connection the cache is queried by key alone; with one, the
						// connection is passed along.
						MDTable found = (conn == null)
							? TableCache.getInstance().get(cacheKey)
							: TableCache.getInstance().get(conn, cacheKey);
						if (found != null) {
							mdt = found;
							missing = null;
							break;
						}
					} catch (Exception ex) {
						if (!isTableMissingError(ex)) {
							throw ex;
						}
						missing = ex;
					}
				}
				if (mdt == null && missing != null) {
					throw missing;
				}
				if (mdt == null) continue;
				String maskCols = map.get(PARAM_TAB_MASK);
				if (maskCols != null) {
					mdt.setMasks(maskCols);
				}
				mdt.xferType = xfer;
				tabList.add(mdt);
			} catch (Exception ex) {
				// Missing tables are logged and reported only the first time, while dropped is not
				// yet Y. Every time, the row is marked N, dropped Y and error not_found, and the
				// config is saved, so the table stops being selected.
				if (isTableMissingError(ex)) {
					String priorDropped = map.get(PARAM_TAB_DROPPED);
					if (!PARAM_TAB_SELECT_YES.equals(priorDropped)) {
						// first time we have seen this table missing: loudly auto-deselect it
						try (CustomerLog.Scope ignored = CustomerLogContext.table(tab)) {
							Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTL446,
								"Table " + tab + " error " + ex);
						}
						Central.log(LogMessage.LOG_TYPE.INFO,
							"Info(CTL444): Table " + tab + " appears to be dropped or is no longer"
								+ " accessible at source; auto-deselecting to stop repeated errors."
								+ " Re-select the table in Configuration if it returns.");
						Central.addExtractError("Table " + tab
							+ ": Source table appears to be dropped or is no longer accessible at"
							+ " source (auto-deselected)\n\tError : " + ex);
					}
					// persist so the table does not keep erroring every cycle
					map.put(PARAM_TAB_SELECT, PARAM_TAB_SELECT_NO);
					map.put(PARAM_TAB_DROPPED, PARAM_TAB_SELECT_YES);
					map.put(PARAM_TAB_ERROR, TAB_ERROR_NOT_FOUND);
					map.remove(PARAM_TAB_ERROR_MSG);
					// A save failure is only logged, and the in-memory deselect still holds for
					// this process.
					try {
						cm.saveConfig();
					} catch (Exception saveEx) {
						Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTL445,
							"Failed to persist auto-deselect for table " + tab + ": " + saveEx);
					}
					continue;
				}
				// For any other error the row is left as it is, so the same table is tried again
				// on the next call.
				try (CustomerLog.Scope ignored = CustomerLogContext.table(tab)) {
					Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTL443,
						"Table " + tab + " error " + ex);
					if (ext != null) {
						Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CTL443,
							"bindump error " + Tokenizer.dumpLine(ext.sql));
					}
				}
				Central.addExtractError("Table " + tab + ": Change in table structure\n\tError : " + ex);
			}
		}
		return tabList;
	}

	public static boolean isTableMissingError(Throwable ex) {
		return SqlErrorClassifier.isMissingTable(ex);
	}

	public boolean isSelected(String d, String s, String t) {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return false;

		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String tab = ent.getKey();
			String sel = ent.getValue().get(PARAM_TAB_SELECT);
			if (sel != null && sel.equals(PARAM_TAB_SELECT_NO)) {
				continue;
			}
			String[] tabFld = TabUtils.splitEncodedTable(tab);
			if (d == null || tabFld == null || tabFld.length != 3) {
				continue;
			}
			if (s == null) {
				if (d.equals(tabFld[0])) {
					return true;
				}
			} else if (t == null) {
				if (d.equals(tabFld[0]) && s.equals(tabFld[1])) {
					return true;
				}
			} else {
				if (d.equals(tabFld[0]) && s.equals(tabFld[1]) && t.equals(tabFld[2])) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * If re-encoding the encoded split does not reproduce the key, the key is taken as a raw name
	 * and split with splitTable instead.
	 */
	public static String[] splitConfigKey(String key) {
		String[] fld = TabUtils.splitEncodedTable(key);
		if (fld[2] != null && !key.equals(TabUtils.toConfigTableKey(fld[0], fld[1], fld[2]))) {
			fld = TabUtils.splitTable(key);
		}
		return fld;
	}

	/**
	 * Configured table keys for database @p db, restricted to @p schemas when non-null. A null, empty
	 * or "default" database name matches keys without a database or with "default".
	 */
	public List<String[]> listConfiguredTables(String db, Collection<String> schemas) {
		// Runs under the section lock so rows cannot be created during the scan. Keys without
		// schema or table are skipped, and a null database part is reported as "default".
		List<String[]> out = new ArrayList<>();
		synchronized (TABLE_SECTION_LOCK) {
			Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
			if (mapMap == null) return out;
			for (String key : mapMap.keySet()) {
				String[] fld = splitConfigKey(key);
				if (fld[1] == null || fld[2] == null) {
					continue;
				}
				String keyDb = (fld[0] == null) ? "default" : fld[0];
				if (!sameConfiguredDb(db, keyDb)) {
					continue;
				}
				if (schemas != null && !schemas.contains(fld[1])) {
					continue;
				}
				out.add(new String[] {keyDb, fld[1], fld[2]});
			}
			return out;
		}
	}

	/**
	 * For example, requested "" or null matches a key whose database is "default"; any other
	 * requested name must equal it exactly.
	 */
	private static boolean sameConfiguredDb(String requested, String keyDb) {
		if (requested == null || requested.isEmpty() || "default".equals(requested)) {
			return keyDb == null || keyDb.isEmpty() || "default".equals(keyDb);
		}
		return requested.equals(keyDb);
	}

	/**
	 * Raw keys of rows with their own select Y, with no inheritance or wildcard filtering.
	 */
	public List<String> getTableNameList() {
		List<String> tabList = new ArrayList<>();
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) return tabList;

		for (Map.Entry<String, Map<String, String>> ent : mapMap.entrySet()) {
			String sel = ent.getValue().get(PARAM_TAB_SELECT);
			if (sel == null || !sel.equals(PARAM_TAB_SELECT_YES)) {
				continue;
			}
			tabList.add(ent.getKey());
		}
		return tabList;
	}

	/**
	 * Reads destination column metadata. An RdbmsLoader supplies the lookup names itself.
	 * Otherwise schema and table are lowercased unless the destination case flag is Y or keep-case
	 * is on. The returned MDTable keeps the names as split, before lowercasing. Throws
	 * IngestException when no columns remain.
	 */
	public static MDTable getDestMDTable(Connection conn, String fullTable) throws SQLException {
		String flag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
			ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_CASE, "N").toUpperCase();
		boolean keepCase = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE,
			ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE);
		MDTable mt = new MDTable();
		DatabaseMetaData dmd = conn.getMetaData();

		String[] fld = TabUtils.splitDestTable(fullTable);

		mt.db = fld[0];
		// A "default" database and an empty schema are stored as null on the MDTable.
		if (fld[0] != null && fld[0].equals("default")) {
			mt.db = null;
		}
		if (fld[1] != null && fld[1].length() == 0) {
			fld[1] = null;
		}
		mt.schema = fld[1];
		mt.table = fld[2];
		Loader loader = Central.getLoader();
		DbExtractor ext = Central.getExtractor();
		if (loader instanceof RdbmsLoader rloader) {
			String[] params = rloader.getColMetaParams(fullTable, conn);
			fld[0] = params[0];
			fld[1] = params[1];
			fld[2] = params[2];
		} else if (!flag.equals("Y") && !keepCase) {
			if (fld[1] != null) {
				fld[1] = fld[1].toLowerCase();
			}
			fld[2] = fld[2].toLowerCase();
		}
		if (loader instanceof SingleStoreLoader) {
			// For SingleStore the schema is passed when present, otherwise the database name is
			// passed in its place.
			String schema = (fld[1] != null && !fld[1].isEmpty()) ? fld[1] : fld[0];
			String table = fld[2];
			for (MDColumn mc : SingleStoreColumnMetadata.fetchColumns(conn, schema, table,
				SingleStoreColumnMetadata.ColumnTypeMode.CONFIG_TAB_LIST,
				SingleStoreColumnMetadata.CharLengthOverflowMode.CAP_TO_INT_MAX)) {
				// With a MongodbExtractor the "$_id" column is flagged as generated and left out
				// of the list.
				mc.isGenCol = (ext instanceof MongodbExtractor && mc.colName.equals("$_id"));
				if (!mc.isGenCol) {
					mt.colList.add(mc);
				}
			}
		} else {
			// JDBC getColumns with a null column pattern returns every column of the matched
			// table.
			ResultSet rs = dmd.getColumns(fld[0], fld[1], fld[2], null);
			while (rs.next()) {
				MDColumn mc = new MDColumn();
				mc.colName = rs.getString("COLUMN_NAME");
				mc.colType = rs.getString("TYPE_NAME");
				mc.sqlColType = rs.getInt("DATA_TYPE");
				mc.colSize = rs.getInt("COLUMN_SIZE");
				mc.colScale = rs.getInt("DECIMAL_DIGITS");
				mc.isGenCol = (ext instanceof MongodbExtractor && mc.colName.equals("$_id"));
				if (!mc.isGenCol) {
					mt.colList.add(mc);
				}
			}
			rs.close();
		}
		if (mt.colList.size() == 0) {
			throw new IngestException(ErrorCode.CTL508.format("No columns found for table " + fullTable));
		}
		return mt;
	}

	public long getTimestamp() {
		return cm.getTimestamp();
	}

	/**
	 * A stored value is used only if it has exactly two characters, so the callers' charAt(0) and
	 * charAt(1) always find one. Otherwise the code is DH when the history option is on, else DP.
	 */
	public String getXferType(String tab) {
		Map<String, String> map = getTabDetails(tab);
		if (map != null) {
			String val = map.get(PARAM_TAB_TRANSFER);
			if (val != null && val.length() == 2) {
				return val;
			}
		}

		boolean keepHist = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_XFER_HIST, false);
		return keepHist ? PARAM_TAB_XFER_DELTA_HIST : PARAM_TAB_XFER_DELTA_PKEY;
	}

	public String getPKeyx(String tab) {
		Map<String, String> map = getTabDetails(tab);
		if (map != null) {
			String val = map.get(PARAM_TAB_PKEY);
			if (val != null) {
				return val;
			}
		}
		return null;
	}

	/**
	 * Parses "src=dst|src=dst"; the destination is decoded while the source key stays as stored.
	 * Entries with no '=' or a leading '=' are dropped, so "c1=new%20name" yields c1 → "new name".
	 * A missing row or empty field yields an empty ordered map.
	 */
	public Map<String, String> getColMap(String tab) {

		Map<String, String> colMap = new LinkedHashMap<>();
		Map<String, String> map = getTabDetails(tab);
		String val = (map == null ? null : map.get(PARAM_TAB_COL_MAP));
		if (val == null || val.length() == 0) {
			return colMap;
		}

		String entry[] = val.split("\\|");
		for (int i=0; i<entry.length; i++) {
			int inx = entry[i].indexOf('=');
			if (inx > 0) {
				colMap.put(entry[i].substring(0, inx), decode(entry[i].substring(inx+1)));
			}
		}
		return colMap;
	}

	/**
	 * An empty map removes the field without creating a row, and saves nothing if the field was
	 * absent. Otherwise the row is created if needed and the config saved, unless the encoded
	 * string is unchanged.
	 */
	public void setColMap(String tab, Map<String, String> colMap) {
		Map<String, String> map = getTabDetails(tab, !colMap.isEmpty());
		if (map == null) return;
		if (colMap.isEmpty()) {
			if (map.remove(PARAM_TAB_COL_MAP) == null) {
				return;
			}
		} else {
			StringBuffer sb = new StringBuffer();
			for (Iterator<String> it = colMap.keySet().iterator(); it.hasNext(); ) {
				String src = it.next();
				if (sb.length() > 0) sb.append("|");
				// Decoding before encoding makes a key passed in plain or already encoded produce
				// the same stored text.
				sb.append(encode(decode(src)));
				sb.append("=");
				sb.append(encode(colMap.get(src)));
			}
			if (sb.toString().equals(map.get(PARAM_TAB_COL_MAP))) {
				return;
			}
			map.put(PARAM_TAB_COL_MAP, sb.toString());
		}
		Central.log(LogMessage.LOG_TYPE.INFO, "Table " + tab + " column name mapping is now " + colMap);
		cm.setTimestamp();
		cm.saveConfig();
	}

	public boolean isExtractDelta(String tab) {
		return getXferType(tab).charAt(0) == PARAM_TAB_SO_XFER_DELTA;
	}

	public boolean isLoadTrans(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_TXN);
	}

	public boolean isLoadPkey(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_PKEY);
	}

	public boolean isLoadPkeyHist(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_PHIST);
	}

	public boolean isLoadChanges(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_CHANGES);
	}

	public boolean isLoadAppend(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_APPEND);
	}

	public boolean isLoadInsert(String tab) {
		return isLoadType(tab, PARAM_TAB_SI_XFER_INSERT);
	}

	private boolean isLoadType(String tab, char loadType) {
		return getXferType(tab).charAt(1) == loadType;
	}

	public char getLoadXferType(String tab) {
		return getXferType(tab).charAt(1);
	}

	/**
	 * These static helpers read characters 0 and 1, so the code passed must have at least two
	 * characters.
	 */
	public static boolean isLoadTypePkey(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_PKEY;
	}

	public static boolean isLoadTypePkeyHist(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_PHIST;
	}

	/**
	 * Tests the same H letter as isLoadTypePkeyHist.
	 */
	public static boolean isLoadTypeHist(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_PHIST;
	}

	public static boolean isExtractTypeDelta(String type) {
		return type.charAt(0) == PARAM_TAB_SO_XFER_DELTA;
	}

	public static boolean isLoadTypeChanges(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_CHANGES;
	}

	public static boolean isLoadTypeAppend(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_APPEND;
	}

	public static boolean isLoadTypeInsert(String type) {
		return type.charAt(1) == PARAM_TAB_SI_XFER_INSERT;
	}

	/**
	 * Logs only the row keys, not their fields.
	 */
	public void showMap() {
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(CT599): Table map is null");
			return;
		}
		for (Iterator<String> it = mapMap.keySet().iterator(); it.hasNext(); ) {
			String tab = it.next();
			Central.log(LogMessage.LOG_TYPE.INFO, "Info(CT601): table is " + tab);
		}
	}

	/**
	 * putIfAbsent keeps any row already stored, so the caller always gets the row that is in the
	 * section.
	 */
	private Map<String, String> createTabEntry(Map<String, Map<String, String>> mapMap, String name) {
		Map<String, String> tabMap = newEntryMap(newDefaultTabFields(name));
		Map<String, String> present = mapMap.putIfAbsent(name, tabMap);
		return (present != null) ? present : tabMap;
	}

	/** Live table-config rows must be config-rendering maps, not just counted maps. */
	private static Map<String, String> newEntryMap(Map<String, String> fields) {
		// Rows are rebuilt as ConfigMap instances instead of storing the HashMap from
		// newDefaultTabFields directly.
		Map<String, String> entry = new ConfigMap<>();
		entry.putAll(fields);
		return entry;
	}

	/** Publish @p fields as table @p tab's row; null on success, else the concurrently-published row. */
	private Map<String, String> publishTabEntry(String tab, Map<String, String> fields) {
		// The section is created if absent, and putIfAbsent returns the winning row when another
		// thread published first.
		Map<String, Map<String, String>> mapMap = cm.config.get(ConfigManager.CONFIG_SECTION_TABLE);
		if (mapMap == null) {
			mapMap = cm.getOrCreateConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
		}
		return mapMap.putIfAbsent(tab, newEntryMap(fields));
	}

	/** Prefix a key without a database part with "default:" so lookups match the stored row. */
	private static String normalizeTabKey(String tab) {
		// Only the database part from TabUtils.splitTable is checked; when it is null or empty the
		// whole string gets the "default:" prefix.
		String[] fld = TabUtils.splitTable(tab);
		if (fld[0] == null || fld[0].length() == 0) {
			return "default:" + tab;
		}
		return tab;
	}

	private Map<String, String> newDefaultTabFields(String name) {
		Map<String, String> tabMap = new HashMap<String, String>();
		tabMap.put(ConfigTabList.PARAM_TAB_NAME, name);
		tabMap.put(ConfigTabList.PARAM_TAB_SELECT, PARAM_TAB_SELECT_IGNORE);
		boolean keepHist = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_XFER_HIST, false);
		tabMap.put(ConfigTabList.PARAM_TAB_TRANSFER, keepHist ? PARAM_TAB_XFER_DELTA_HIST : PARAM_TAB_XFER_DELTA_PKEY);
		tabMap.put(ConfigTabList.PARAM_TAB_INIT_MODE, "ingest");
		tabMap.put(ConfigTabList.PARAM_TAB_ONBOARD_STATE, XlOnboardState.DEFAULT_ONBOARD_STATE);
		return tabMap;
	}

	/**
	 * The rest of origName after name and its separator is matched: at least one include token
	 * must match, and any matching exclude token rejects. For name "db", origName "db:sch.t1",
	 * include "sch.t*" and exclude "sch.tmp", "sch.t1" is accepted. Splitting with -1 keeps empty
	 * tokens, which match only an empty name.
	 */
	private boolean matchWildcard(String origName, String name, String incl, String excl) {
		if (!origName.startsWith(name)) {
			return false;
		}
		if (origName.equals(name)) {
			return true;
		}
		String matchName = origName.substring(name.length()+1);
		if (incl != null) {
			String fld[] = incl.split(",", -1);
			int i;
			for (i = 0; i < fld.length; i++) {
				if (matchWildcardToken(matchName, fld[i])) {
					break;
				}
			}
			if (i == fld.length) {
				return false;
			}
		}
		if (excl != null) {
			String fld[] = excl.split(",", -1);
			int i;
			for (i = 0; i < fld.length; i++) {
				if (matchWildcardToken(matchName, fld[i])) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only the first '*' acts as a wildcard: the text before it must prefix the name and the text
	 * after it must end it. For "ab*yz" against "abcxyz", inx is 2, "ab" matches, and the suffix
	 * taken from index 4 is "yz", so true. A negative substring index throws and is caught as no
	 * match.
	 */
	private boolean matchWildcardToken(String name, String wcard) {

		if (wcard.equals("*")) {
			return true;
		}

		int inx = wcard.indexOf("*");
		if (inx == -1) {
			return name.equals(wcard);
		}

		try {
			if (caseSensitive) {
				if (name.length() >= wcard.length()-1 && wcard.substring(0, inx).equals(name.substring(0, inx))) {
					if (wcard.substring(inx+1).equals(name.substring(name.length()-wcard.length()+inx+1))) {
						return true;
					}
				}
			} else {
				if (name.length() >= wcard.length()-1 && wcard.substring(0, inx).toUpperCase().equals(name.substring(0, inx).toUpperCase())) {
					if (wcard.substring(inx+1).toUpperCase().equals(name.substring(name.length()-wcard.length()+inx+1).toUpperCase())) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			// an out-of-range substring means no match
		}
		return false;
	}

	/**
	 * Letters, digits and '_' pass through; every other character becomes '%' plus two lowercase
	 * hex digits. A space becomes "%20", '|' becomes "%7c" and '=' becomes "%3d", so colmap
	 * separators cannot occur inside a value. Null yields "".
	 */
	public static String encode(String s) {
		if (s == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			if (!Character.isLetter(s.charAt(i)) && !Character.isDigit(s.charAt(i)) && s.charAt(i) != '_') {
				char ch = s.charAt(i);
				int chi = ch;
				sb.append('%');
				sb.append(Character.forDigit((chi >> 4) & 0xF, 16));
				sb.append(Character.forDigit(chi & 0xF, 16));
			} else {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	// prefix match must end at a qualified-table boundary ':' or '.', never 'testa_extra'.
	static boolean isDescendant(String tab, String name) {
		// The length check keeps the charAt below within the string.
		if (tab.length() <= name.length() || !tab.startsWith(name)) {
			return false;
		}
		char sep = tab.charAt(name.length());
		return sep == ':' || sep == '.';
	}

	/**
	 * '%' followed by two hex digits of either case becomes one character, so "a%7cb" gives "a|b".
	 * Otherwise the '%' is kept literally: "%zz" stays "%zz", and a trailing "%4" stays because
	 * fewer than two characters follow. Null yields null.
	 */
	public static String decode(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i=0; i<s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '%' && i+3 <= s.length()) {
				int hi = Character.digit(s.charAt(i+1), 16);
				int lo = Character.digit(s.charAt(i+2), 16);
				if (hi < 0 || lo < 0) {
					sb.append(ch);
					continue;
				}
				sb.append((char)((hi << 4) | lo));
				i += 2;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

}
