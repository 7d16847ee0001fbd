/*
 * Translates a SingleStore column type name, matched case-insensitively, into a java.sql.Types
 * constant through one static lookup; the class holds no state and cannot be instantiated. Several
 * spellings collapse to the same constant, and any name not listed, as well as VECTOR, yields
 * Types.OTHER, so every input produces an int.
 */
package com.elnenia.flow.ingest.util;

import java.sql.Types;
import java.util.Locale;

/**
 * Shared SingleStore-to-{@link java.sql.Types} mapping for column data type names.
 */
public final class SingleStoreSqlTypes {
    private SingleStoreSqlTypes() {}

    /**
     * Map a SingleStore {@code DATA_TYPE} string (case-insensitive) to a JDBC
     * {@link Types} constant.
     *
     * <p>A null name maps to {@link Types#VARCHAR}; unknown names fall back to
     * {@link Types#OTHER}.
     */
    public static int jdbcTypeForDataType(String dataType) {
        // A null name gives VARCHAR rather than OTHER, so a column with no reported type is
        // handled as a plain string.
        if (dataType == null) {
            return Types.VARCHAR;
        }
        // Upper-casing lets "int", "Int" and "INT" reach the same case; Locale.ROOT keeps the
        // result independent of the default locale.
        String dt = dataType.toUpperCase(Locale.ROOT);
        switch (dt) {
            case "TINYINT":
                return Types.TINYINT;
            case "SMALLINT":
                return Types.SMALLINT;
            // MEDIUMINT shares INTEGER with INT, so "mediumint" returns Types.INTEGER.
            case "MEDIUMINT":
            case "INT":
            case "INTEGER":
                return Types.INTEGER;
            case "BIGINT":
                return Types.BIGINT;
            // FLOAT maps to REAL, while DOUBLE and DOUBLE PRECISION map to DOUBLE.
            case "FLOAT":
            case "REAL":
                return Types.REAL;
            case "DOUBLE":
            case "DOUBLE PRECISION":
                return Types.DOUBLE;
            case "DECIMAL":
            case "NUMERIC":
                return Types.DECIMAL;
            case "BIT":
                return Types.BIT;
            case "BOOL":
            case "BOOLEAN":
                return Types.BOOLEAN;
            case "CHAR":
                return Types.CHAR;
            case "VARCHAR":
                return Types.VARCHAR;
            // All four text sizes become LONGVARCHAR, as JSON does further down.
            case "TEXT":
            case "TINYTEXT":
            case "MEDIUMTEXT":
            case "LONGTEXT":
                return Types.LONGVARCHAR;
            case "BINARY":
                return Types.BINARY;
            case "VARBINARY":
                return Types.VARBINARY;
            case "BLOB":
            case "TINYBLOB":
            case "MEDIUMBLOB":
            case "LONGBLOB":
                return Types.BLOB;
            // YEAR is reported as a numeric SMALLINT, not as a date type.
            case "YEAR":
                return Types.SMALLINT;
            case "DATE":
                return Types.DATE;
            case "DATETIME":
            case "TIMESTAMP":
                return Types.TIMESTAMP;
            case "TIME":
                return Types.TIME;
            case "JSON":
                return Types.LONGVARCHAR;
            // ENUM, SET and both geography types become VARCHAR, so their values are carried as
            // strings.
            case "ENUM":
            case "SET":
                return Types.VARCHAR;
            case "GEOGRAPHY":
            case "GEOGRAPHYPOINT":
                return Types.VARCHAR;
            case "VECTOR":
                return Types.OTHER;
            default:
                // Unrecognized: fall back to OTHER.
                return Types.OTHER;
        }
    }
}
