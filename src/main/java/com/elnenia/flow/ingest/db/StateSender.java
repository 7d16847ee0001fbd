package com.elnenia.flow.ingest.db;

import java.sql.Connection;
import java.util.List;

/**
 * Sends a list of changes onto an open metadata-store connection.
 */
interface StateSender {

	/**
	 * Writes the changes. A failure propagates so the caller can roll back.
	 */
	void send(Connection conn, String db, String instanceId, List<StateChange> changes) throws Exception;
}
