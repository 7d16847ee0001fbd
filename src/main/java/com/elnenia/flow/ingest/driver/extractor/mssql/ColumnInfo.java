/*
 * Plain holder for one column's metadata, its raw bytes and a text value.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

public class ColumnInfo {
	String allocation_unit_id;
	String name;
	int leaf_offset;
	int system_type_id;
	int colorder;
	int scale;
	String isnullable;
	byte[] data;
	String actualData;
}
