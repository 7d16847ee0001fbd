/*
 * Holds one parsed table definition and combines a structure-only definition with the column and
 * table attributes of another one. mismatch checks that both list the same column names in the
 * same order. withAttributesOf relies on that, since it pairs columns by index.
 */
package com.elnenia.flow.ingest.driver;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.elnenia.flow.ingest.driver.extractor.ColumnAttrs;
import com.elnenia.flow.ingest.driver.extractor.TableAttrs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A table definition: name, flag, columns and optional table attributes.
 * The columns are kept as an unmodifiable copy.
 */
public record TableDef(String table, char flag, List<Column> columns, TableAttrs attrs) {
	/** Null fields are left out when serialized. */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@JsonIgnoreProperties(ignoreUnknown = true)
	public record Column(String name, String type, ColumnAttrs attrs) {}

	public TableDef {
		// Null columns become an empty list; otherwise the list is copied before wrapping, so
		// later changes to the caller's list do not show here.
		columns = columns == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(columns));
	}

	public List<String> names() {
		// Builds a new list on each call.
		List<String> names = new ArrayList<>(columns.size());
		for (Column c : columns) {
			names.add(c.name());
		}
		return names;
	}

	/** True when this definition carries any non-structural attribute worth persisting separately. */
	public boolean hasAttributes() {
		if (attrs != null) {
			return true;
		}
		for (Column c : columns) {
			if (!ColumnAttrs.isEmpty(c.attrs())) {
				return true;
			}
		}
		return false;
	}

	/** A structural definition with another definition's attributes applied by ordinal position. */
	public TableDef withAttributesOf(TableDef other) {
		List<Column> cols = new ArrayList<>(columns.size());
		for (int i = 0; i < columns.size(); i++) {
			Column c = columns.get(i);
			// Reads other by this definition's positions, so other needs at least as many columns;
			// an empty result from mismatch ensures equal counts.
			cols.add(new Column(c.name(), c.type(), other.columns().get(i).attrs()));
		}
		return new TableDef(table, flag, cols, other.attrs());
	}

	/** The first column count or name mismatch between two parsed definitions, or null when there is none. */
	public String mismatch(TableDef other) {
		if (other.columns().size() != columns.size()) {
			// Example: 3 structure columns against 2 attribute columns report 3 and 2 before any
			// name is checked.
			return "the structure record has " + columns.size() + " columns but the attributes cover "
					+ other.columns().size();
		}
		for (int i = 0; i < columns.size(); i++) {
			String mine = columns.get(i).name();
			String theirs = other.columns().get(i).name();
			if (mine == null || !mine.equals(theirs)) {
				// Positions in the message start at 1, and a null name on this side always counts
				// as a mismatch.
				return "column " + (i + 1) + " is " + mine + " in the structure record but "
						+ theirs + " in the attributes";
			}
		}
		return null;
	}
}
