/*
 * Classifies a Throwable from SQL work by walking its getCause() chain and inspecting each link in
 * turn. isPermanent decides whether retrying the same data will fail again, using JDBC exception
 * subclasses, the two-character SQLSTATE class, vendor codes reported under HY000, and Flow
 * error-code prefixes on IngestException messages. isMissingTable decides whether a referenced
 * table is absent, first from SQLSTATE and vendor error codes, then from message text. Both return
 * at the first link that matches, and all rules come from fixed static sets shared by the private
 * helpers.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLSyntaxErrorException;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Central place for multi-vendor SQL classifications.
 */
public final class SqlErrorClassifier {

	private SqlErrorClassifier() { }

	// ---- Missing-table detection -------------------------------------------

	static final Set<String> MISSING_TABLE_SQL_STATES = Set.of(
			"42P01",                 // Postgres: undefined_table
			"42S02",                 // ANSI / MySQL / MariaDB: base table or view not found
			"S0002"                  // ANSI / MSSQL: invalid object name (SQLState form)
	);

	/**
	 * Vendor error codes; matchesStructured accepts each one only alongside a compatible SQLSTATE
	 * prefix.
	 */
	static final int ORACLE_TABLE_OR_VIEW_MISSING = 942;
	static final int MYSQL_ER_NO_SUCH_TABLE = 1146;
	static final int MYSQL_ER_BAD_TABLE_ERROR = 1051;   // "Unknown table" in DROP
	static final int MSSQL_INVALID_OBJECT_NAME = 208;

	/**
	 * Both patterns are searched anywhere in the message, ignoring case, and apply to every link
	 * in the chain, not only SQLExceptions.
	 */
	static final Pattern NO_COLUMNS_FOUND = Pattern.compile(
			"no columns found for table", Pattern.CASE_INSENSITIVE);
	static final Pattern SQLITE_NO_SUCH_TABLE = Pattern.compile(
			"no such table", Pattern.CASE_INSENSITIVE);

	// ---- Permanent-error detection -----------------------------------------

	static final Set<String> PERMANENT_SQL_STATE_CLASSES = Set.of(
			"21",  // cardinality / subquery / row count errors
			"22",  // data exception (arithmetic, division by zero, invalid format)
			"23",  // constraint violation (NOT NULL, CHECK, PK, FK, UNIQUE)
			"42",  // syntax error / access rule violation (includes undefined_table,
			//     undefined_column, undefined_function, undefined_parameter,
			//     datatype_mismatch, names_column_ambiguous, duplicate_table,
			//     duplicate_column, duplicate_function, grouping_error,
			//     windowing_error, invalid_schema_definition, datatype_error,
			//     object_not_in_prerequisite_state, etc.)
			"44",  // WITH CHECK OPTION violation
			"0A"   // feature not supported (explicitly unrecoverable)
	);

	/**
	 * Vendor error codes treated as permanent when they are reported with the
	 * HY000 "general error" SQLSTATE.
	 */
	static final Set<Integer> PERMANENT_VENDOR_CODES = Set.of(
			1366,  // ER_TRUNCATED_WRONG_VALUE_FOR_FIELD  (Invalid UTF8 etc.)
			1706
	);

	/**
	 * Compared against the code captured by FLOW_CODE_PREFIX; a message carrying any other code is
	 * not treated as permanent.
	 */
	static final Set<ErrorCode> PERMANENT_FLOW_CODES = EnumSet.of(
			ErrorCode.RL397,
			ErrorCode.SAF238,
			ErrorCode.SAF239,
			ErrorCode.SAT005
	);

	// Matches a leading "PREFIX(CODE): " in a Flow error message and captures CODE.
	private static final Pattern FLOW_CODE_PREFIX =
			Pattern.compile("[A-Za-z]+\\(([A-Za-z0-9_]+)\\): ");

	/**
	 * Algorithmic classifier for SQL-level data errors: returns true if the
	 * same data is expected to produce the same error on every retry.
	 *
	 * <p>The cause chain is walked and these signals are checked:
	 *
	 * <ol>
	 *   <li><b>JDBC type</b> — any of the four dedicated
	 *       {@link java.sql.SQLException} subclasses
	 *       ({@link SQLIntegrityConstraintViolationException},
	 *        {@link SQLSyntaxErrorException},
	 *        {@link SQLDataException},
	 *        {@link SQLFeatureNotSupportedException}).</li>
	 *   <li><b>SQLSTATE class</b> — see {@link #PERMANENT_SQL_STATE_CLASSES}.</li>
	 *   <li><b>Vendor code</b> — HY000 with a code in {@link #PERMANENT_VENDOR_CODES}.</li>
	 *   <li><b>Flow error code</b> — an {@link IngestException} without an SQL cause
	 *       whose message carries a code in {@link #PERMANENT_FLOW_CODES}.</li>
	 * </ol>
	 */
	public static boolean isPermanent(Throwable ex) {
		// Checks run from ex outward through each cause, so a permanent SQLException wrapped
		// several layers deep still returns true; a null ex returns false at once.
		for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
			if (cur instanceof SQLIntegrityConstraintViolationException
					|| cur instanceof SQLSyntaxErrorException
					|| cur instanceof SQLDataException
					|| cur instanceof SQLFeatureNotSupportedException) {
				return true;
			}
			if (cur instanceof SQLException) {
				String state = ((SQLException) cur).getSQLState();

				// Only the first two characters are compared, upper-cased in the ROOT locale:
				// "23505" gives class "23" and returns true, while "08001" gives "08" and falls
				// through. A state shorter than two characters is skipped.
				if (state != null && state.length() >= 2) {
					String cls = state.substring(0, 2).toUpperCase(Locale.ROOT);
					if (PERMANENT_SQL_STATE_CLASSES.contains(cls)) {
						return true;
					}
				}

				// HY000 alone is not enough; the vendor code must also be in
				// PERMANENT_VENDOR_CODES, so a general error with any other code is left
				// retryable.
				if ("HY000".equals(state) && PERMANENT_VENDOR_CODES.contains(
						((SQLException) cur).getErrorCode())) {
					return true;
				}
			}

			// An IngestException counts only when no SQLException lies beneath it; otherwise the
			// SQL link further down the chain is judged on its own.
			if (cur instanceof IngestException && isPermanentFlowError(cur.getMessage())
					&& !hasSqlCause(cur)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if the IngestException message starts with a Flow error
	 * code prefix whose code is a known-permanent Flow data error.
	 */
	private static boolean isPermanentFlowError(String msg) {
		// A null message gives false. lookingAt needs the prefix at the very start: "Abc(SAT005):
		// ..." captures "SAT005", which is then looked up through ErrorCode.byCode, while the same
		// text after other words does not match.
		Matcher m = msg == null ? null : FLOW_CODE_PREFIX.matcher(msg);
		return m != null && m.lookingAt() && PERMANENT_FLOW_CODES.contains(ErrorCode.byCode(m.group(1)));
	}

	private static boolean hasSqlCause(Throwable ex) {
		// Starts at the cause rather than ex, so the exception being checked never counts as its
		// own SQL cause.
		for (Throwable cur = ex.getCause(); cur != null; cur = cur.getCause()) {
			if (cur instanceof SQLException)
				return true;
		}
		return false;
	}

	/**
	 * True when {@code ex} indicates that a query referenced a table the source
	 * database does not (yet) recognize. The primary signal is the SQLSTATE
	 * ({@code 42S02} / {@code 42P01} / {@code S0002}); otherwise the
	 * vendor-specific errorCode is checked and, failing that, the
	 * human-readable message.
	 */
	public static boolean isMissingTable(Throwable ex) {
		// Both checks run on every link, so a wrapper whose message mentions a missing table
		// matches even with no SQLException in the chain.
		for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
			if (cur instanceof SQLException && matchesStructured((SQLException) cur)) {
				return true;
			}
			String msg = cur.getMessage();
			if (msg != null && matchesFallback(msg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * SQLSTATE + errorCode check. Returns true if the SQLSTATE is a known
	 * missing-relation state, or if a known vendor errorCode is reported with
	 * a compatible SQLSTATE.
	 */
	private static boolean matchesStructured(SQLException sqlEx) {
		String state = sqlEx.getSQLState();
		if (state != null && MISSING_TABLE_SQL_STATES.contains(state)) {
			return true;
		}
		int code = sqlEx.getErrorCode();
		// With a zero error code none of the vendor checks below can match, so only the SQLSTATE
		// test above decides.
		if (code == 0) {
			return false;
		}
		// The Oracle code counts only with a 42xxx state.
		if (code == ORACLE_TABLE_OR_VIEW_MISSING
				&& (state != null && state.startsWith("42"))) {
			return true;
		}
		if (code == MYSQL_ER_NO_SUCH_TABLE || code == MYSQL_ER_BAD_TABLE_ERROR) {
			// The MySQL codes are also accepted with a null or empty state, as well as with 42xxx
			// or S0xxx.
			return state == null || state.isEmpty()
					|| state.startsWith("42") || state.startsWith("S0");
		}
		if (code == MSSQL_INVALID_OBJECT_NAME
				&& (state != null && (state.startsWith("42") || state.startsWith("S0")))) {
			return true;
		}
		return false;
	}

	/**
	 * Message-based fallback, checked for every throwable in the cause chain.
	 */
	private static boolean matchesFallback(String msg) {
		// find() matches the phrase anywhere, so "Error: No such table: t" matches.
		return NO_COLUMNS_FOUND.matcher(msg).find()
				|| SQLITE_NO_SUCH_TABLE.matcher(msg).find();
	}
}
