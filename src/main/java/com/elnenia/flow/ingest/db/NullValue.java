/*
 * Pairs a SQL type code with a null value, which prints as null.
 */
package com.elnenia.flow.ingest.db;

public class NullValue {
	public NullValue(int type) {
		sqlType = type;
	}
	public int getSqlType() {
		return sqlType;
	}
	@Override
	public String toString() { return "null";}
	public int sqlType;
}
