/*
 * Reads whole tables from a SingleStore source. The connection is set up from host, port,
 * database, user, password and optional JDBC options, and goes through the driver class the
 * SingleStore loader names, with a jdbc:singlestore: URL. Everything else comes from
 * Jdbc2Extractor, whose singlestore branches pick backtick quoting, UTC_TIMESTAMP as the current
 * time and database-only naming, so a table's database is carried in its table name
 * (default.database.table).
 */
package com.elnenia.flow.ingest.driver.extractor.singlestore;

import com.elnenia.flow.ingest.driver.extractor.Jdbc2Extractor;

public class SingleStoreFullExtractor extends Jdbc2Extractor {

	/**
	 * The same driver class the SingleStore loader names.
	 */
	public static final String DRIVER_CLASS = "com.elnenia.jdbc.Driver";

	/**
	 * Connection panel rows: config key, input type and size, label and the Y/N flag, as in the other
	 * JDBC extractors. The options key ends with * because it may be left empty.
	 */
	String[][] fields = {
			{ "host", "text40", "Host name", "N" },
			{ "port", "text5", "Port", "N" },
			{ "db", "text10", "Database Name", "Y" },
			{ "uid", "text20", "User Id", "Y" },
			{ "pwd", "pass20", "Password", "Y" },
			{ "pwd2", "pass20", "Confirm Password", "Y" },
			{ "options*", "text50", "JDBC Options(optional)", "Y" } };

	@Override
	public String[][] getFields() {
		return fields;
	}

	@Override
	public String getDriver() {
		return DRIVER_CLASS;
	}

	/**
	 * jdbc:singlestore://host[:port][/db][?options]. The second colon-separated part of the URL is
	 * "singlestore", which the Jdbc2Extractor branches test.
	 */
	@Override
	public String getDbUrl() {
		String port = params.get("port");
		String dbName = params.get("db");
		String key = params.get("options");
		return "jdbc:" + JDBC_NAME_SINGLESTORE + "://" + params.get("host")
				+ (port == null || port.length() == 0 ? "" : ":" + port)
				+ (dbName == null || dbName.length() == 0 ? "" : "/" + dbName)
				+ (key == null || key.length() == 0 ? "" : "?" + key);
	}
}
