/*
 * Holds the wire types for reading and writing a CDC bookmark, plus the per-source UI label and
 * placeholder used to build a read response. Outcome and Code serialise through Jackson as their
 * lowercase tokens and parse back only from an exact token. ReadResponse and WriteResponse are
 * immutable, copying their lists through copyList. WriteRequest is a mutable bean whose
 * acknowledgement list is never null.
 */
package com.elnenia.flow.ingest.webapp;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/*
 * JSON contract for the Web App CDC bookmark endpoint: request and response bodies and enums.
 *
 * Shared string tokens:
 *  source-type : rds.mysqlfast, rds.pgres
 *  codes       : see CdcPositionContract.Code
 *  outcome     : see CdcPositionContract.Outcome
 */
public final class CdcPositionContract
{
	/**
	 * These tokens are the only source types that isSupportedSource and fieldMetadata recognise.
	 */
	public static final String SOURCE_MYSQL_FAST = "rds.mysqlfast";
	public static final String SOURCE_POSTGRES = "rds.pgres";

	// UI labels and example placeholders for the supported source types
	public static final String LABEL = "CDC Bookmark";
	public static final String MYSQL_FAST_LABEL = "Binlog Position";
	public static final String POSTGRES_LABEL = "Log Sequence Number";
	public static final String MYSQL_FAST_PLACEHOLDER = "mysql-bin.000042:1547";
	public static final String POSTGRES_PLACEHOLDER = "0/1A2B3C48";

	/**
	 * Private constructor: the class is only a holder for constants, nested types and static
	 * helpers.
	 */
	private CdcPositionContract()
	{
	}

	public static boolean isSupportedSource(String sourceType)
	{
		// The equals call is made on the constants, so a null sourceType returns false instead of
		// throwing.
		return SOURCE_MYSQL_FAST.equals(sourceType) || SOURCE_POSTGRES.equals(sourceType);
	}

	/**
	 * Any other or null source type falls back to the generic LABEL with no placeholder.
	 */
	static FieldMetadata fieldMetadata(String sourceType)
	{
		if(SOURCE_MYSQL_FAST.equals(sourceType))
			return new FieldMetadata(MYSQL_FAST_LABEL, MYSQL_FAST_PLACEHOLDER);
		if(SOURCE_POSTGRES.equals(sourceType))
			return new FieldMetadata(POSTGRES_LABEL, POSTGRES_PLACEHOLDER);
		return new FieldMetadata(LABEL, null);
	}

	/* Write outcomes:
	 *  OK                - the bookmark change was accepted
	 *  BLOCKING          - the request is rejected
	 *  CONFIRMABLE       - the request may succeed after the listed codes are acknowledged */
	public enum Outcome
	{
		OK("ok"),
		BLOCKING("blocking"),
		CONFIRMABLE("confirmable");

		private final String value;

		Outcome(String value)
		{
			this.value = value;
		}

		/**
		 * The token is what appears in JSON, e.g. BLOCKING is written as "blocking".
		 */
		@JsonValue
		public String getValue()
		{
			return value;
		}

		@JsonCreator
		public static Outcome fromValue(String value)
		{
			for(Outcome v : values())
				if(v.value.equals(value))
					return v;
			throw new IllegalArgumentException("Unknown CDC position outcome: " + value);
		}
	}

	// Gate, result and acknowledgement codes.
	public enum Code
	{
		SCHEDULER_ON("scheduler_on"),
		CDC_NOT_IDLE("cdc_not_idle"),
		NO_INITIAL_EXTRACT("no_initial_extract"),
		UNSUPPORTED_SOURCE("unsupported_source"),
		MALFORMED("malformed"),
		HOST_UNREACHABLE("host_unreachable"),
		WRITE_FAILED("write_failed"),
		INVALID_REQUEST("invalid_request"),
		BOOKMARK_NOT_FOUND("bookmark_not_found"),
		PROBE_INCOMPLETE("probe_incomplete"),
		OLDER("older"),
		NEWER("newer"),
		BOOKMARK_UNCHANGED("bookmark_unchanged"),
		POSTGRES_SLOT("postgres_slot");

		private final String value;

		Code(String value)
		{
			this.value = value;
		}

		@JsonValue
		public String getValue()
		{
			return value;
		}

		@JsonCreator
		public static Code fromValue(String value)
		{
			for(Code v : values())
				if(v.value.equals(value))
					return v;
			throw new IllegalArgumentException("Unknown CDC position code: " + value);
		}
	}

	// A code together with its user-facing message.
	public static final class Blocker
	{
		private final Code code;
		private final String message;

		/** @param code structured code. @param message user-facing explanation. */
		public Blocker(Code code, String message)
		{
			this.code = code;
			this.message = message;
		}

		public Code getCode() { return code; }
		public String getMessage() { return message; }
	}

	/* Response for a bookmark read.
	 * editAllowed is true exactly when blockers is empty.
	 * host/port/slot/plugin carry the current connection identity. */
	public static final class ReadResponse
	{
		private final String sourceType;
		private final String label;
		private final String placeholder;
		private final String currentBookmark;
		private final String host;
		private final String port;
		private final String slot;
		private final String plugin;
		private final boolean editAllowed;
		private final List<Blocker> blockers;

		/** @param host current host. @param port current port. @param slot PostgreSQL replication slot. @param plugin PostgreSQL decoding plugin. */
		public ReadResponse(String sourceType, String label, String placeholder, String currentBookmark, String host, String port, String slot, String plugin, List<Blocker> blockers)
		{
			this.sourceType = sourceType;
			this.label = label;
			this.placeholder = placeholder;
			this.currentBookmark = currentBookmark;
			this.host = host;
			this.port = port;
			this.slot = slot;
			this.plugin = plugin;
			// The list is copied before editAllowed is derived. A null blockers argument therefore
			// yields an empty list and editAllowed true, and later changes to the caller's list
			// have no effect.
			this.blockers = copyList(blockers);
			this.editAllowed = this.blockers.isEmpty();
		}

		/** CDC source type. */
		public String getSourceType() { return sourceType; }
		/** CDC-bookmark label in UI */
		public String getLabel() { return label; }
		/** Placeholder text for the bookmark text box.*/
		public String getPlaceholder() { return placeholder; }
		/** Current bookmark, or null. */
		public String getCurrentBookmark() { return currentBookmark; }
		/** Current host, or null. */
		public String getHost() { return host; }
		/** Current port, or null. */
		public String getPort() { return port; }
		/** Current replication slot, or null. */
		public String getSlot() { return slot; }
		/** Current decoding plugin, or null. */
		public String getPlugin() { return plugin; }
		/** True exactly when there are no blockers. */
		public boolean getEditAllowed() { return editAllowed; }
		/** Blockers preventing an edit; never null. */
		public List<Blocker> getBlockers() { return blockers; }
	}

	// Request body for a bookmark write
	public static final class WriteRequest
	{
		private String host;
		private String port;
		// PostgreSQL identity
		private String slot;
		private String plugin;
		private String bookmark;
		/**
		 * Starts empty, so getAcks returns a list even when the JSON body has no acks field.
		 */
		private List<Code> acks = new ArrayList<>();

		/** Desired host, or null. */
		public String getHost() { return host; }
		public void setHost(String host) { this.host = host; }
		/** Desired port, or null. */
		public String getPort() { return port; }
		public void setPort(String port) { this.port = port; }
		/** Desired replication slot, or null. */
		public String getSlot() { return slot; }
		public void setSlot(String slot) { this.slot = slot; }
		/** Desired decoding plugin, or null. */
		public String getPlugin() { return plugin; }
		public void setPlugin(String plugin) { this.plugin = plugin; }
		/** Desired native bookmark text. */
		public String getBookmark() { return bookmark; }
		public void setBookmark(String bookmark) { this.bookmark = bookmark; }
		/** Acknowledged codes; never null. */
		public List<Code> getAcks() { return acks; }
		/**
		 * A null argument becomes an empty list. Otherwise the values are copied, so the caller's
		 * list stays separate from this request.
		 */
		public void setAcks(List<Code> acks) { this.acks = (acks == null) ? new ArrayList<>() : new ArrayList<>(acks); }
	}

	/** Response for a bookmark write. */
	public static final class WriteResponse
	{
		private final Outcome outcome;
		private final List<Code> codes;
		private final String message;
		private final String currentBookmark;
		private final String submittedBookmark;
		private final String host;
		private final String port;

		public WriteResponse(Outcome outcome, List<Code> codes, String message, String currentBookmark, String submittedBookmark, String host, String port)
		{
			this.outcome = outcome;
			this.codes = copyList(codes);
			this.message = message;
			this.currentBookmark = currentBookmark;
			this.submittedBookmark = submittedBookmark;
			this.host = host;
			this.port = port;
		}

		/** Write outcome. */
		public Outcome getOutcome() { return outcome; }
		/** Codes explaining the outcome; never null. */
		public List<Code> getCodes() { return codes; }
		/** User-facing message, or null. */
		public String getMessage() { return message; }
		/** Current bookmark, or null. */
		public String getCurrentBookmark() { return currentBookmark; }
		/** Submitted bookmark text. */
		public String getSubmittedBookmark() { return submittedBookmark; }
		/** Current host, or null. */
		public String getHost() { return host; }
		/** Current port, or null. */
		public String getPort() { return port; }
	}

	// UI label + placeholder for a source type.
	static final class FieldMetadata
	{
		/**
		 * Package-visible fields that other classes in this package read directly.
		 */
		final String label;
		final String placeholder;

		FieldMetadata(String label, String placeholder)
		{
			this.label = label;
			this.placeholder = placeholder;
		}
	}

	private static <T> List<T> copyList(List<T> values)
	{
		// A null argument becomes an empty list. The copy is wrapped as unmodifiable, so a
		// response's lists cannot change after construction.
		return Collections.unmodifiableList(new ArrayList<>((values == null) ? List.of() : values));
	}
}
