/*
 * Turns table definitions into single-line records split by '|' and reads them back. Structure
 * records list each column as a name and a type, with pipes in types backslash-escaped so that
 * split can tell them from delimiters; parse reverses format. Struct records and attribute records
 * instead hold one JSON object after the key and a one-character flag. They are written by a
 * shared mapper whose escape table never lets a raw '|' into the JSON. parseStruct reads both JSON
 * kinds and tells them apart by the attrOnly field.
 */
package com.elnenia.flow.ingest.driver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;
import com.elnenia.flow.ingest.driver.extractor.TableJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class StructRecord {
	private static final char DELIM = '|';
	private static final char ESC = '\\';
	private static final String PIPE = "|";
	private static final String ESCAPED_PIPE = ESC + PIPE;
	private static final String ATTR_ONLY = "attrOnly";
	private static final String MASKED_TYPE = "CHAR(1)";

	/** One parsed record: table structure or table attributes. */
	public record Struct(TableJson layout, TableDef attributes) {}

	/**
	 * Body of an attribute record. formatAttributes always sets attrOnly to true, which is how
	 * parseStruct picks this shape over a layout; null columns or attrs are left out.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	record AttributeJson(boolean attrOnly, List<TableDef.Column> columns, TableAttrs attrs) {}

	private static final ObjectMapper JSON = new ObjectMapper();
	static {
		// Escape '|' on output so a JSON string holding the delimiter can't end the record early.
		JSON.getFactory().setCharacterEscapes(new PipeEscapes());
	}

	/**
	 * Standard JSON ASCII escapes plus the pipe. Setting its entry to -1, Jackson's
	 * ESCAPE_STANDARD, makes the generator write it as a six-character unicode escape, so no raw
	 * delimiter appears in the JSON text.
	 */
	private static final class PipeEscapes extends CharacterEscapes {
		private static final long serialVersionUID = 1L;
		private final int[] codes = standardAsciiEscapesForJSON();
		PipeEscapes() {
			codes[(int) DELIM] = -1;
		}
		public int[] getEscapeCodesForAscii() {
			return codes;
		}
		/**
		 * Jackson asks for this only for custom escape codes, and the table above holds only
		 * standard ones.
		 */
		public SerializableString getEscapeSequence(int ch) {
			return null;
		}
	}

	private StructRecord() {}

	/** Column type used for masked columns. */
	public static String maskedType() {
		return MASKED_TYPE;
	}

	/** Serializes the structure definition of a table as table|flag|name type|...
	    Types are escaped (see {@link #escapeType}) so the record survives the driver delimiter. */
	public static String format(TableDef def) {
		StringBuilder sb = new StringBuilder();
		// Example: table orders, flag x and columns id INT and tag ENUM('a|b') give orders|x|id
		// INT|tag ENUM('a\|b'), and the escaped pipe keeps the type in one field when split.
		sb.append(def.table()).append(DELIM).append(def.flag()).append(DELIM);
		for (int i = 0; i < def.columns().size(); i++) {
			TableDef.Column col = def.columns().get(i);
			if (i > 0) {
				sb.append(DELIM);
			}
			sb.append(col.name()).append(' ').append(escapeType(col.type()));
		}
		return sb.toString();
	}

	/** Serializes a table's non-structural attribute record; column types are left out. */
	public static String formatAttributes(TableDef def) throws JsonProcessingException {
		// Copies the columns with a null type, so the NON_NULL rule on Column drops types from the
		// JSON.
		List<TableDef.Column> cols = new ArrayList<>(def.columns().size());
		for (TableDef.Column c : def.columns()) {
			cols.add(new TableDef.Column(c.name(), null, c.attrs()));
		}
		// Key, flag t, JSON and a trailing delimiter: the same frame as structRecord, which
		// parseStruct and structNode expect.
		return def.table() + DELIM + "t" + DELIM
				+ JSON.writeValueAsString(new AttributeJson(true, cols, def.attrs())) + DELIM;
	}

	/** Rebuilds the structure-only definition written by {@link #format}. */
	public static TableDef parse(String line) {
		if (line == null || line.trim().isEmpty()) {
			return null;
		}
		// Field 0 is the table, field 1 the flag and every later field one column; a line with no
		// delimiter yields a table with no columns.
		List<String> fld = split(line);
		String table = fld.get(0);
		if (table.isEmpty()) {
			return null;
		}
		char flag = fld.size() > 1 && !fld.get(1).isEmpty() ? fld.get(1).charAt(0) : 0;
		List<TableDef.Column> columns = new ArrayList<>();
		for (int i = 2; i < fld.size(); i++) {
			String col = fld.get(i);
			// Empty fields, such as the one after a trailing delimiter, add no column.
			if (col.isEmpty()) {
				continue;
			}
			// The name ends at the first space, so the type may hold spaces; a field with no space
			// gets an empty type.
			int sp = col.indexOf(' ');
			String name = sp < 0 ? col : col.substring(0, sp);
			String type = sp < 0 ? "" : unescapeType(col.substring(sp + 1));
			columns.add(new TableDef.Column(name, type, null));
		}
		return new TableDef(table, flag, columns, null);
	}

	/** The text before the first delimiter, or the whole line when there is none; empty for null. */
	public static String tableOf(String line) {
		if (line == null) {
			return "";
		}
		int i = line.indexOf(DELIM);
		return i < 0 ? line : line.substring(0, i);
	}

	/** Splits a record at every delimiter not preceded by the escape character. */
	static List<String> split(String line) {
		List<String> fld = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < line.length(); i++) {
			// A delimiter counts only when the previous character is not the escape. The escape
			// stays in the field for unescapeType to remove, so a|b\|c|d gives a, b\|c and d.
			if (line.charAt(i) == DELIM && (i == 0 || line.charAt(i - 1) != ESC)) {
				fld.add(line.substring(start, i));
				start = i + 1;
			}
		}
		// The text after the last delimiter is always added, so a trailing delimiter yields a
		// final empty field and the list is never empty.
		fld.add(line.substring(start));
		return fld;
	}

	/** Escapes a column type so embedded delimiters round-trip safely. */
	public static String escapeType(String type) {
		// A null type becomes empty, which parse reads back as an empty type, not null.
		return type == null ? "" : type.replace(PIPE, ESCAPED_PIPE);
	}

	/** Inverse of {@link #escapeType}; use when rebuilding a table from its serialized columns. */
	public static String unescapeType(String type) {
		return type.replace(ESCAPED_PIPE, PIPE);
	}

	/** Serializes a table's structure as one JSON object after the key. */
	public static String structRecord(String key, MDTable t) throws JsonProcessingException {
		return key + DELIM + "t" + DELIM + JSON.writeValueAsString(TableJson.from(t)) + DELIM;
	}

	/** Parses either kind of struct record: an attribute record (attrOnly set) or a table layout.
	    Throws when the line is not a struct record. */
	public static Struct parseStruct(String line) throws IOException {
		int first = line == null ? -1 : line.indexOf(DELIM);
		// The flag must be exactly one character: for orders|t|{...}| the first delimiter is at 6,
		// position 8 must be the second, and the JSON starts at 9.
		if (first < 0 || line.length() < first + 3 || line.charAt(first + 2) != DELIM) {
			throw new IOException("not a struct record");
		}
		JsonNode node = structNode(line.substring(first + 3));
		// A missing attrOnly counts as false, so the body is read as a table layout.
		if (node.path(ATTR_ONLY).asBoolean(false)) {
			AttributeJson aj = JSON.treeToValue(node, AttributeJson.class);
			if (aj.columns() == null) {
				throw new IOException("attribute record has no columns");
			}
			// The key before the first delimiter becomes the table name, and the flag is always t.
			return new Struct(null, new TableDef(line.substring(0, first), 't', aj.columns(), aj.attrs()));
		}
		return new Struct(layout(node), null);
	}

	public static TableJson parseStructJson(String json) throws IOException {
		return layout(structNode(json));
	}

	private static JsonNode structNode(String json) throws IOException {
		// Drops the single trailing delimiter that structRecord and formatAttributes append.
		if (json.endsWith(String.valueOf(DELIM))) {
			json = json.substring(0, json.length() - 1);
		}
		JsonNode node = JSON.readTree(json);
		// Anything but a JSON object is refused, including empty input.
		if (node == null || !node.isObject()) {
			throw new IOException("struct record holds no JSON object");
		}
		return node;
	}

	private static TableJson layout(JsonNode node) throws IOException {
		TableJson tj = JSON.treeToValue(node, TableJson.class);
		// A layout without colList is refused, so callers never get a table with no columns.
		if (tj == null || tj.colList == null) {
			throw new IOException("struct record has no columns");
		}
		return tj;
	}

	/** The raw text after a struct record's key and flag, exactly as stored. */
	public static String structText(String line) {
		int first = line == null ? -1 : line.indexOf(DELIM);
		// A line too short to hold a key and a flag comes back whole, and null comes back as the
		// text null.
		return first < 0 || line.length() < first + 3 ? String.valueOf(line) : line.substring(first + 3);
	}
}
