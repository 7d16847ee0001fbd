/*
 * Finds the archived redo log file of a log sequence in a directory. The template is the file
 * name pattern of the archive (the "wcard" setting) in the style of Oracle's LOG_ARCHIVE_FORMAT:
 * %s and %S stand for the sequence (zero padding allowed), %t, %T, %r and %a for a number, %d for
 * a hex database id and %% for a percent sign, while * and ? are wildcards. A template without %s
 * or %S, or no template at all, matches only names that hold the sequence as a whole number.
 * getFileForSeq returns the path of the first matching file in name order, or null when the
 * directory or the file is not there (yet).
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Pattern;

final class OracleHelper {

	/** Template used when none is configured: the sequence anywhere in the name. */
	static final String DEFAULT_TEMPLATE = "*%s*";

	private OracleHelper() {
	}

	/**
	 * Example: dir "/arch", template "1_%s_*.arc" and seq 42 give "/arch/1_42_1034.arc" when that
	 * file exists, and null otherwise.
	 */
	static String getFileForSeq(String dir, String template, int seq) {
		if (dir == null || dir.trim().length() == 0) {
			return null;
		}
		File folder = new File(dir.trim());
		String[] names = folder.list();
		if (names == null) {
			// missing directory or not a directory
			return null;
		}
		Pattern p = templatePattern(template, seq);
		Arrays.sort(names);
		for (String name : names) {
			if (p.matcher(name).matches()) {
				File f = new File(folder, name);
				if (f.isFile()) {
					return f.getPath();
				}
			}
		}
		return null;
	}

	/** Builds the whole-name pattern for one sequence number. */
	static Pattern templatePattern(String template, int seq) {
		String t = (template == null || template.trim().length() == 0) ? DEFAULT_TEMPLATE : template.trim();
		// Only the name part counts; a directory in the template is ignored.
		int slash = Math.max(t.lastIndexOf('/'), t.lastIndexOf('\\'));
		if (slash >= 0) {
			t = t.substring(slash + 1);
		}
		// The sequence may not run into other digits: 4 does not match the 4 of "42".
		String seqRegex = "(?<![0-9])0*" + seq + "(?![0-9])";
		StringBuilder sb = new StringBuilder();
		// A template without %s or %S (a plain wildcard) still has to hold the sequence.
		if (t.indexOf("%s") < 0 && t.indexOf("%S") < 0) {
			sb.append("(?=.*").append(seqRegex).append(")");
		}
		StringBuilder literal = new StringBuilder();
		for (int i = 0; i < t.length(); i++) {
			char c = t.charAt(i);
			String part = null;
			if (c == '%' && i + 1 < t.length()) {
				char f = t.charAt(i + 1);
				switch (f) {
				case 's':
				case 'S':
					part = seqRegex;
					break;
				case 't':
				case 'T':
				case 'r':
				case 'a':
					part = "[0-9]+";
					break;
				case 'd':
					part = "[0-9A-Fa-f]+";
					break;
				case '%':
					literal.append('%');
					i++;
					continue;
				default:
					break;
				}
				if (part != null) {
					i++;
				}
			} else if (c == '*') {
				part = ".*";
			} else if (c == '?') {
				part = ".";
			}
			if (part == null) {
				literal.append(c);
				continue;
			}
			if (literal.length() > 0) {
				sb.append(Pattern.quote(literal.toString()));
				literal.setLength(0);
			}
			sb.append(part);
		}
		if (literal.length() > 0) {
			sb.append(Pattern.quote(literal.toString()));
		}
		return Pattern.compile(sb.toString());
	}
}
