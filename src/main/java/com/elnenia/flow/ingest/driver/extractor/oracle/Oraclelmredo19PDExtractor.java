/*
 * Uses a separate rdb/ruid/rpwd login, on the same host and port as the main connection, to open
 * the LogMiner connection, and reports isPD as true; the rest of the extraction comes from the
 * parent class.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import java.sql.Connection;

public class Oraclelmredo19PDExtractor extends Oraclelmredo19Extractor {
	/**
	 * The r-prefixed keys feed getLMConn. The plain db, uid and pwd keys are left to the parent
	 * class.
	 */
	String[][] fields = {
			{"host", "text40", "Host name", "N"},
			{"port", "text5", "Port", "N"},
			{"db", "text10", "Database Name", "Y"},
			{"uid", "text20", "User Id", "Y"},
			{"pwd", "pass20", "Password", "Y"},
			{"pwd2", "pass20", "Confirm Password", "Y"},
			{"options*", "text50", "JDBC Options(optional)", "Y"},
			{"rdb", "text10", "Database Name", "Y"},
			{"ruid", "text20", "User Id", "Y"},
			{"rpwd", "pass20", "Password", "Y"},
			{"rpwd2", "pass20", "Confirm Password", "Y"}
	};
	
	@Override
	public String[][] getFields() {
		return fields;
	}
	
	/**
	 * With retry true, connecting repeats until it succeeds or handleConnError returns true, which
	 * makes the method return null.
	 */
	@Override
	protected Connection getLMConn(boolean retry) throws Exception {
		Connection c = null;
		int i = 1;
		while (i==1 || retry) {
			try {
				c = createConnection(
						params.get("host"), params.get("port"),
						params.get("rdb"),
						params.get("ruid"), params.get("rpwd"),
						params.get("options"), params.get("url"),
						false);
				break;
			} catch (Exception ex) {
				if (handleConnError(ex, i, retry))
					return null;
				i++;
			}
		}
		return c;
	}
	@Override protected boolean isPD() { return true; }
}
