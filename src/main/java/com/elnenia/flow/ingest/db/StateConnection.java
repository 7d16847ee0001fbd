/*
 * Owns at most one lazily opened connection and writes each list of changes as a single
 * transaction through the StateSender. The connection is reused across writes until a failure or
 * close drops it; the next write then asks the source for a new one.
 */
package com.elnenia.flow.ingest.db;

import com.elnenia.flow.common.custlog.WriterSupport;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

/**
 * A metadata-store connection together with the write of a list of changes onto it. It does no
 * locking.
 *
 * <p>A failed write rolls back and drops the connection, so the caller can carry the changes to the
 * next write.
 */
final class StateConnection {

	private final WriterSupport.ConnectionSource source;
	private final StateSender sender;
	/**
	 * Null until the first write, and again after close or any failed write.
	 */
	private Connection conn;

	/**
	 * @param source the source that opens the connection
	 * @param sender the write that puts the changes onto the connection
	 */
	StateConnection(WriterSupport.ConnectionSource source, StateSender sender) {
		this.source = source;
		this.sender = sender;
	}

	/**
	 * Writes the changes and commits, or rolls back on failure and drops the connection, leaving the
	 * caller to carry the changes forward.
	 */
	void write(String db, String instanceId, List<StateChange> changes) throws Exception {
		// The inner catch rolls back a failed send or commit. The outer one also covers a failed
		// open, and it closes the connection in every failure case before rethrowing.
		try {
			Connection c = open();
			try {
				sender.send(c, db, instanceId, changes);
				c.commit();
			} catch (Exception ex) {
				rollback(c);
				throw ex;
			}
		} catch (Exception ex) {
			close();
			throw ex;
		}
	}

	/**
	 * Closes and drops the connection, so the next write opens a fresh one.
	 */
	void close() {
		// The field is cleared before closing, so a repeated close does nothing and a close error
		// still leaves no connection held.
		Connection c = conn;
		conn = null;
		if (c == null) {
			return;
		}
		try {
			c.close();
		} catch (SQLException ignored) {
			// Closing a dying connection; nothing is left to recover from it.
		}
	}

	private Connection open() throws Exception {
		// A connection the driver reports as closed is dropped and replaced rather than reused.
		if (conn != null && conn.isClosed()) {
			conn = null;
		}
		if (conn == null) {
			Connection c = source.open();
			// A null from the source becomes an SQLException, so the failure path in write applies
			// to it.
			if (c == null) {
				throw new java.sql.SQLException("The metadata store returned no connection");
			}
			conn = c;
			// Every write commits as a unit, so the driver's auto-commit is off for this connection.
			c.setAutoCommit(false);
		}
		return conn;
	}

	private static void rollback(Connection c) {
		try {
			c.rollback();
		} catch (SQLException ignored) {
			// The failed write already surfaced.
		}
	}
}
