/*
 * Splits, builds and normalizes table names of the forms db:schema.table, schema.table and table,
 * and cleans names for use as destination identifiers, display text or tokens. The split helpers
 * return a three-slot array {db, schema, table}, with null for absent parts. The key builders
 * combine those splits with ConfigTabList.encode and decode to produce every spelling under which
 * a table may be stored, putting "default" in place of a missing database. Name cleaning reads the
 * tab-allow, keep-case and no-prefix settings from ConfigManager on every call, and the
 * generateDbPhrase overloads expand a template once per value into a separated SQL fragment.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Utilities for sharing/formatting table and column values.
 */
public class TabUtils {
	// Tab-allow characters Flow cannot carry through naming: '/' plus '`', '"', ',' and '%'.
	public static final String TAB_ALLOW_FORBIDDEN = "/`\",%";

	// Generate SQL phrase for filtering:
	//  Input: list (comma separated), template (may include %), and separator.
	//  Output: each comma separated value replaces each % in the template,
	//		and the templates are separated by separator.
	public static String generateDbPhrase(String list, String template, String separator) {
		// For list "a,b", template "x=%" and separator " OR " the result is "x=a OR x=b".
		// StringTokenizer skips empty tokens, so "a,,b" yields two items and an empty list yields
		// "".
		StringBuffer sb = new StringBuffer();
		StringTokenizer strtok = new StringTokenizer(list, ",");
		while (strtok.hasMoreTokens()) {
			int inx = 0;
			String val = strtok.nextToken();
			String temp = template;
			// inx moves past the inserted value, so a '%' inside the value itself is not replaced
			// again.
			while ((inx = temp.indexOf("%", inx)) != -1) {
				temp = temp.substring(0, inx) + val + temp.substring(inx + 1);
				inx += val.length();
			}
			sb.append(temp);
			if (strtok.hasMoreTokens())
				sb.append(separator);
		}
		return sb.toString();
	}

	public static String generateDbPhrase(List<String> list1, String template, String separator) {
		StringBuffer sb = new StringBuffer();
		// Same expansion as the comma-string form but over list elements; String.valueOf turns a
		// null element into "null".
		int len = list1.size();
		for (int j = 0; j < len; j++) {
			int inx = 0;
			String val = String.valueOf(list1.get(j));
			String s = template;
			while ((inx = s.indexOf("%", inx)) != -1) {
				s = s.substring(0, inx) + val + s.substring(inx + 1);
				inx += val.length();
			}
			sb.append(s);
			if (j < len - 1)
				sb.append(separator);
		}
		return sb.toString();
	}

	/**
	 * Every %1 gets list1's element and every %2 gets list2's element at the same index, so list2
	 * needs at least as many elements as list1; "%1=%2" with [a] and [b] gives "a=b".
	 */
	public static String generateDbPhrase(List<String> list1, List<String> list2, String template, String separator) {
		StringBuffer sb = new StringBuffer();
		int len = list1.size();
		for (int j = 0; j < len; j++) {
			int inx = 0;
			String s = template;
			while ((inx = s.indexOf('%', inx)) != -1) {
				if (inx + 1 < s.length() && (s.charAt(inx + 1) == '1' || s.charAt(inx + 1) == '2')) {
					String val = String.valueOf(s.charAt(inx + 1) == '1' ? list1.get(j) : list2.get(j));
					s = s.substring(0, inx) + val + s.substring(inx + 2);
					inx += val.length();
				} else
					inx++;
			}
			sb.append(s);
			if (j < len - 1)
				sb.append(separator);
		}
		return sb.toString();
	}

	// Split a (possibly encoded) table name into its identifier fields.
	public static String[] splitTable(String fullTable) {
		// Result is {db, schema, table}: "db:s.t" gives {db, s, t}, "s.t" gives {null, s, t}, and
		// "t" gives {null, null, t}.
		String[] fld = new String[3];

		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			// Try splitting on "." instead
			String f[] = fullTable.split("\\.");
			if (f.length == 3)
				return f;
			fld[0] = null;
		} else {
			fld[0] = fullTable.substring(0, inx);
			fullTable = fullTable.substring(inx + 1);
		}

		// Splits on the first dot, so "db:s.t.x" gives schema "s" and table "t.x".
		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = null;
			fld[2] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);	// Schema
			fld[2] = fullTable.substring(inx + 1);	// Table
		}

		return fld;
	}

	/**
	 * Same layout as splitTable, but every part goes through ConfigTabList.decode.
	 */
	public static String[] splitEncodedTable(String fullTable) {
		String[] fld = new String[3];

		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			// Try splitting on "." instead
			String f[] = fullTable.split("\\.");
			// The three-part dot form is returned raw only when no '%' is present; a name
			// containing '%' is split by colon and first dot and then decoded.
			if (f.length == 3 && fullTable.indexOf('%') < 0) {
				return f;
			}
			fld[0] = null;
		} else {
			fld[0] = ConfigTabList.decode(fullTable.substring(0, inx));
			fullTable = fullTable.substring(inx + 1);
		}

		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = null;
			fld[2] = ConfigTabList.decode(fullTable);
		} else {
			fld[1] = ConfigTabList.decode(fullTable.substring(0, inx));	// Schema
			fld[2] = ConfigTabList.decode(fullTable.substring(inx + 1));	// Table
		}

		return fld;
	}

	/**
	 * Split a destination-side fully-qualified name on the last UNQUOTED dot. Unlike
	 * {@link #splitEncodedTable} (which splits on the FIRST {@code .}), this understands
	 * backtick- and double-quote-quoted identifiers and so respects dots inside quoted
	 * component names, e.g. {@code `schema.with.dot`.`tab.with.dot`} or
	 * {@code "schema.with.dot"."tab.with.dot"}. Names without quotes are split with
	 * {@link #splitTable}.
	 */
	public static String[] splitDestTable(String fullTable) {
		// A null name gives an all-null array.
		if (fullTable == null)
			return new String[3];
		// With no quote character at all, the plain splitTable rules apply, including its
		// three-part dot form.
		if (fullTable.indexOf('`') < 0 && fullTable.indexOf('"') < 0)
			return splitTable(fullTable);
		String[] fld = new String[3];
		int inx = firstUnquoted(fullTable, ':');
		if (inx != -1) {
			fld[0] = fullTable.substring(0, inx);
			fullTable = fullTable.substring(inx + 1);
		}
		// Splitting on the last unquoted dot keeps quoted dots inside one part: `a.b`.`c.d` gives
		// schema `a.b` and table `c.d`, quotes kept.
		inx = lastUnquotedDot(fullTable);
		if (inx == -1) {
			fld[2] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);
			fld[2] = fullTable.substring(inx + 1);
		}
		return fld;
	}

	/**
	 * Index of the last {@code .} that sits outside a backtick- or
	 * double-quote-quoted identifier; -1 if none. A doubled quote inside a
	 * quoted identifier is treated as the escaped quote, not a terminator.
	 */
	public static int lastUnquotedDot(String fqn) {
		// quote holds the currently open quote character, or 0 outside quotes.
		int last = -1;
		char quote = 0;
		for (int i = 0; i < fqn.length(); i++) {
			char ch = fqn.charAt(i);
			if (quote != 0) {
				if (ch == quote) {
					// In `a``.b`.c the doubled backtick stays inside the quote, the first dot is
					// ignored, and the result is the index of the dot before c.
					if (i + 1 < fqn.length() && fqn.charAt(i + 1) == quote)
						i++;		// escaped (doubled) quote - stay inside
					else
						quote = 0;	// real closing quote
				}
			} else if (ch == '`' || ch == '"') {
				quote = ch;
			} else if (ch == '.') {
				last = i;
			}
		}
		return last;
	}

	/**
	 * First occurrence of {@code target} outside backtick- or double-quote-
	 * quoted identifiers, or -1. Honors doubled-quote escapes like
	 * {@link #lastUnquotedDot}. Used to find the {@code :} that separates a
	 * database from schema.table without being fooled by a ':' inside a quoted
	 * identifier.
	 */
	private static int firstUnquoted(String fqn, char target) {
		// Same quote tracking as lastUnquotedDot, but returns on the first match instead of
		// remembering the last.
		char quote = 0;
		for (int i = 0; i < fqn.length(); i++) {
			char ch = fqn.charAt(i);
			if (quote != 0) {
				if (ch == quote) {
					if (i + 1 < fqn.length() && fqn.charAt(i + 1) == quote)
						i++;		// escaped (doubled) quote - stay inside
					else
						quote = 0;	// real closing quote
				}
			} else if (ch == '`' || ch == '"') {
				quote = ch;
			} else if (ch == target) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Unlike splitTable, a name without ':' is returned whole in slot 0; with ':' the slots are
	 * db, schema and table, and "db:s" gives {db, s, null}.
	 */
	public static String[] splitTableSpec(String fullTable) {
		String[] fld = new String[3];

		int inx = fullTable.indexOf(":");
		if (inx == -1) {
			fld[0] = fullTable;
			return fld;
		}
		fld[0] = fullTable.substring(0, inx);
		fullTable = fullTable.substring(inx + 1);

		inx = fullTable.indexOf(".");
		if (inx == -1) {
			fld[1] = fullTable;
		} else {
			fld[1] = fullTable.substring(0, inx);
			fld[2] = fullTable.substring(inx + 1);
		}

		return fld;
	}

	public static List<String> collapsePartitionedTables(List<String> tables, String db, String sch,
			Map<String, String> partitions) {
		// Null gives an empty list; with no partition map the input is copied unchanged.
		if (tables == null)
			return new ArrayList<>();
		if (partitions == null || partitions.isEmpty())
			return new ArrayList<>(tables);

		List<String> collapsed = new ArrayList<>();
		Set<String> included = new HashSet<>();
		for (String s : tables) {
			// Each name is looked up under its encoded full key, and a partition is replaced by
			// the table part of its master, so partitions p1 and p2 of master m collapse to one
			// "m". included keeps first-seen order and drops repeats.
			String fullTab = joinEncodedTable(db, sch, s);
			if (partitions.containsKey(fullTab)) {
				String masterTable = partitions.get(fullTab);
				String masterFld[] = TabUtils.splitEncodedTable(masterTable);
				s = masterFld[2];
			}
			if (!included.add(s))
				continue;
			collapsed.add(s);
		}
		return collapsed;
	}

	public static String joinTable(String db, String sch, String tab) {
		// A null or empty db becomes "default"; schema and table are joined without encoding, so a
		// null schema appears as "null".
		return (db == null || db.isEmpty() ? "default" : db) + ":" + sch + "." + tab;
	}

	public static String joinEncodedTable(String db, String sch, String tab) {
		return joinEncodedDb(db, ConfigTabList.encode(sch) + "." + ConfigTabList.encode(tab));
	}

	public static String joinEncodedDb(String db, String encodedSchemaTable) {
		String fullDb = ConfigTabList.encode(db);
		// The db prefix is left off when the encoded db is null, empty or "default", so
		// joinEncodedDb("default", "s.t") gives "s.t".
		return (fullDb == null || fullDb.isEmpty() || fullDb.equals("default")) ? encodedSchemaTable : fullDb + ":" + encodedSchemaTable;
	}

	/**
	 * Normalize a source-table name - {@code [db:]schema.table}, {@code [db:]table},
	 * or {@code table} - to the config table keyspace.
	 */
	public static String toConfigTableKey(String srcTable) {
		if (srcTable == null || srcTable.isEmpty())
			return srcTable;
		String[] fld = splitEncodedTable(srcTable);
		return toConfigTableKey(fld[0], fld[1], fld[2]);
	}

	/**
	 * Normalize already-decoded source identifiers to the config keyspace
	 * ({@code db:schema.table} form).
	 */
	public static String toConfigTableKey(String db, String sch, String tab) {
		// Always yields an explicit db prefix, using "default" when none is given; with no schema
		// the key is db:table.
		String dbKey = db == null || db.isEmpty() ? "default" : db;
		if (sch == null || sch.isEmpty())
			return ConfigTabList.encode(dbKey) + ":" + ConfigTabList.encode(tab);
		String key = joinEncodedTable(dbKey, sch, tab);
		// joinEncodedTable drops a "default" db, so the prefix is put back here: (null, s, t)
		// gives "default:" followed by the encoded s.t.
		return key.indexOf(':') < 0 ? "default:" + key : key;
	}

	/**
	 * Candidate config keys for a source-table name in its different possible spellings.
	 */
	public static List<String> configTableKeyCandidates(String srcTable) {
		// LinkedHashSet keeps insertion order and drops duplicate spellings, so the canonical key
		// from toConfigTableKey always comes first.
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		if (srcTable == null || srcTable.isEmpty())
			return new ArrayList<>(keys);
		keys.add(toConfigTableKey(srcTable));
		// Names containing '%' are also kept exactly as written, and without a db also with a
		// "default:" prefix.
		if (srcTable.indexOf(':') < 0 && srcTable.indexOf('%') >= 0) {
			keys.add("default:" + srcTable);
			keys.add(srcTable);
		} else if (srcTable.indexOf('%') >= 0) {
			keys.add(srcTable);
		}
		String rest = srcTable;
		String colonDb = null;
		int colon = srcTable.indexOf(':');
		if (colon >= 0) {
			colonDb = srcTable.substring(0, colon);
			rest = srcTable.substring(colon + 1);
			// Rejoining the db with a dot means "db:s.t" also yields a candidate split on the last
			// dot of "db.s.t": schema "db.s", table "t", db "default".
			String reconstructed = colonDb + "." + rest;
			addLastDotMysqlKey(keys, reconstructed);
		}
		addLastDotMysqlKey(keys, rest);
		if (colon >= 0 && srcTable.indexOf('%') >= 0) {
			// For a name with a db and a '%', the split that is not decoded is offered as a key as
			// well.
			String[] raw = splitTable(srcTable);
			if (raw[2] != null && !raw[2].isEmpty())
				keys.add(toConfigTableKey(raw[0], raw[1], raw[2]));
		}
		String[] dec = splitEncodedTable(srcTable);
		// A plainly joined key is added only when neither the decoded schema nor the table
		// contains a dot, since a later first-dot split could not separate them again.
		if (dec[2] != null && !dec[2].isEmpty() && dec[2].indexOf('.') < 0
				&& (dec[1] == null || dec[1].indexOf('.') < 0)) {
			String db = dec[0] == null || dec[0].isEmpty() ? "default" : dec[0];
			keys.add(dec[1] == null || dec[1].isEmpty() ? db + ":" + dec[2] : joinTable(db, dec[1], dec[2]));
		}
		return new ArrayList<>(keys);
	}

	/**
	 * Encoded schema.table candidates for runtime event lookups from a config or metadata key.
	 */
	public static List<String> cacheKeysForConfigTab(String configTab) {
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		if (configTab == null || configTab.isEmpty())
			return new ArrayList<>(keys);
		// Each candidate is split and rejoined with joinEncodedTable using "default" for a missing
		// db, which drops the db prefix; candidates with no table part are skipped and duplicates
		// collapse.
		for (String candidate : configTableKeyCandidates(configTab)) {
			String[] fld = splitEncodedTable(candidate);
			if (fld[2] == null || fld[2].isEmpty())
				continue;
			String db = fld[0] == null || fld[0].isEmpty() ? "default" : fld[0];
			keys.add(joinEncodedTable(db, fld[1], fld[2]));
		}
		return new ArrayList<>(keys);
	}

	// Add a key built by splitting schema and table on the last dot.
	private static void addLastDotMysqlKey(Set<String> keys, String schemaTable) {
		if (schemaTable == null)
			return;
		int lastDot = schemaTable.lastIndexOf('.');
		// A dot at the very start or end would leave no schema or table, so nothing is added.
		if (lastDot <= 0 || lastDot >= schemaTable.length() - 1)
			return;
		String sch = ConfigTabList.decode(schemaTable.substring(0, lastDot));
		String tab = ConfigTabList.decode(schemaTable.substring(lastDot + 1));
		if (sch != null && !sch.isEmpty() && tab != null && !tab.isEmpty())
			keys.add(toConfigTableKey("default", sch, tab));
	}

	// Decode the specified string and clean it for use as a destination name.
	// Names are cleaned for special characters, and if key-case is not preserved they are converted to upper-case.
	public static String cleanEncodedForName(String s) {
		// Decoding happens before cleaning, so decoded characters are cleaned like any other
		// character.
		return applyDestCase(cleanForName(ConfigTabList.decode(s)));
	}

	// Clean an already-decoded identifier/name for use in destination SQL.
	public static String cleanDecodedForName(String s) {
		return applyDestCase(cleanForName(s));
	}

	// Upper-case the name unless destination key-case is preserved.
	private static String applyDestCase(String tab) {
		// Reads the keep-case option on each call; when it is false, "Orders" becomes "ORDERS".
		return ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_KEEP_CASE, ConfigManager.CONFIG_DEFAULT_DST_KEEP_CASE) ? tab : tab.toUpperCase();
	}

	// Validate a preserved-special-characters (tab_allow) value. Returns null when the value is
	// usable, or a user-facing error message naming each offending character.
	public static String validateTabAllow(String allow) {
		if (allow == null || allow.isEmpty())
			return null;
		StringBuilder bad = new StringBuilder();
		for (int i = 0; i < allow.length(); i++) {
			char c = allow.charAt(i);
			// Each forbidden character is reported once, so "a//%" puts "/%" in the message.
			if (TAB_ALLOW_FORBIDDEN.indexOf(c) != -1 && bad.indexOf(String.valueOf(c)) == -1)
				bad.append(c);
		}
		if (bad.length() == 0)
			return null;
		return "Preserved special characters cannot include " + bad + " - SingleStore does not accept / "
				+ "in an object name, and ` \" , % are how Flow quotes and separates table and column "
				+ "names. Remove them and try again.";
	}

	// Strip forbidden characters from a tab_allow value.
	static String sanitizeTabAllow(String allow) {
		if (allow == null || allow.isEmpty())
			return "";
		// When nothing needs removing, the same string is returned without building a copy.
		boolean clean = true;
		for (int i = 0; i < allow.length() && clean; i++)
			clean = TAB_ALLOW_FORBIDDEN.indexOf(allow.charAt(i)) == -1;
		if (clean)
			return allow;
		StringBuilder sb = new StringBuilder(allow.length());
		for (int i = 0; i < allow.length(); i++)
			if (TAB_ALLOW_FORBIDDEN.indexOf(allow.charAt(i)) == -1)
				sb.append(allow.charAt(i));
		return sb.toString();
	}

	// Clean the name for use in SingleStore: characters other than letters, digits, '_' and
	// allowed characters become '_'. If NO_PREFIX is set, then leading '/' will be stripped.
	public static String cleanForName(String s) {
		if (s == null)
			return "";
		// Settings are read on every call, so a changed setting applies to the next name cleaned.
		ConfigManager cm = ConfigManager.getConfig();
		// The site-scoped value takes precedence; the main-scoped value is the fallback.
		String legacyAllow = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW, "");
		String siteAllow = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST, ConfigManager.CONFIG_SETTINGS_DST_TAB_ALLOW, "");
		// Forbidden characters are stripped from the allow list, so they are replaced by '_' even
		// when configured.
		String allow = sanitizeTabAllow(siteAllow.isEmpty() ? legacyAllow : siteAllow);
		boolean noPrefix = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_DST_NO_PREFIX, false);
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			// Only index 0 is checked, and --i makes the loop re-examine the new first character,
			// so every leading '/' is removed: "//a" becomes "a", while "a/b" becomes "a_b".
			if (noPrefix && sb.charAt(i) == '/' && i == 0) {
				sb.delete(0, 1);
				--i;
			} else if (sb.charAt(i) < ' ')
				sb.setCharAt(i, '_');
			else if (Character.isLetter(sb.charAt(i)) || Character.isDigit(sb.charAt(i)) || sb.charAt(i) == '_')
				continue;
			else if (allow.indexOf(sb.charAt(i)) != -1)
				continue;
			else
				sb.setCharAt(i, '_');
		}
		return sb.toString();
	}

	// Clean the name for display: control characters become spaces, and backslashes and double quotes are escaped.
	public static String cleanForDisplay(String s) {
		if (s == null)
			return "";
		StringBuffer sb = new StringBuffer(s);
		// Convert controls to spaces and escape JSON.
		for (int i = 0; i < sb.length(); i++) {
			// Inserting the backslash shifts the character right, and i++ steps past it so it is
			// not escaped twice: a"b becomes a\"b.
			if (sb.charAt(i) < ' ')
				sb.setCharAt(i, ' ');
			else if (sb.charAt(i) == '\\' || sb.charAt(i) == '\"')
				sb.insert(i++, '\\');
		}
		return sb.toString();
	}

	// Encode a string for use as a token.
	public static String cleanForToken(String s) {
		if (s == null)
			return "";
		return ConfigTabList.encode(s);
	}

	/**
	 * Encode an identifier for an encoded metadata coordinate: ASCII characters
	 * are encoded one by one, non-ASCII characters are kept as they are.
	 */
	public static String encodeForMetadata(String identifier) {
		if (identifier == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < identifier.length(); i++) {
			char ch = identifier.charAt(i);
			// Characters above 0x7F are appended unchanged, while each ASCII character is encoded
			// on its own.
			if (ch > 0x7F) {
				sb.append(ch);
			} else {
				sb.append(ConfigTabList.encode(String.valueOf(ch)));
			}
		}
		return sb.toString();
	}

	// Reverse the effects of cleanForToken.
	public static String uncleanForToken(String s) {
		if (s == null)
			return "";
		return ConfigTabList.decode(s);
	}

	// Remove the DEFAULT: prefix from the string if present.
	public static String removeDefault(String tab) {
		// The check ignores case, and 8 is the length of "DEFAULT:", so "default:s.t" gives "s.t".
		if (tab != null && tab.toUpperCase().startsWith("DEFAULT:"))
			tab = tab.substring(8);
		return tab;
	}
}
