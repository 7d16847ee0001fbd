/*
 * Holds a column default as a kind plus an optional value, serialized with Jackson so null fields
 * are left out and unknown properties are skipped on read. The factory methods fix the kind, and
 * nullDefault always leaves the value null.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Locale;

/**
 * A structured column default: its kind and, where the kind needs one, its value.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public record DefaultSpec(Kind kind, String value) {

	/**
	 * The kind of the default.
	 */
	public enum Kind {
		LITERAL, NULL, CURRENT_TIMESTAMP, EXPRESSION;

		/**
		 * Lenient reader: an unknown name reads as EXPRESSION, a null name stays null.
		 */
		@JsonCreator
		public static Kind of(String name) {
			if (name == null) {
				return null;
			}
			try {
				// Trims and upper-cases in the ROOT locale, so " current_timestamp " reads as
				// CURRENT_TIMESTAMP whatever the JVM locale is.
				return Kind.valueOf(name.trim().toUpperCase(Locale.ROOT));
			} catch (IllegalArgumentException e) {
				// An unrecognized name reads as EXPRESSION instead of failing deserialization.
				return EXPRESSION;
			}
		}
	}

	public static DefaultSpec literal(String value) {
		return new DefaultSpec(Kind.LITERAL, value);
	}

	public static DefaultSpec nullDefault() {
		return new DefaultSpec(Kind.NULL, null);
	}

	public static DefaultSpec currentTimestamp(String value) {
		return new DefaultSpec(Kind.CURRENT_TIMESTAMP, value);
	}

	public static DefaultSpec expression(String value) {
		return new DefaultSpec(Kind.EXPRESSION, value);
	}
}
