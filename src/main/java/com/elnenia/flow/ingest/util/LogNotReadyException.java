/*
 * Unchecked exception that adds no message, fields or behaviour of its own.
 */
package com.elnenia.flow.ingest.util;

/**
 * Signals that a log is not ready yet.
 */
public class LogNotReadyException extends RuntimeException {
	static final long serialVersionUID = 1L;
}
