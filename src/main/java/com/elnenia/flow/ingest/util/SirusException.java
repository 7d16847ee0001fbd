/*
 * Unchecked exception that carries a message and, optionally, the exception that caused it.
 */
package com.elnenia.flow.ingest.util;

public class SirusException extends RuntimeException {
	static final long serialVersionUID = 1;

	public SirusException(String msg) {
		super(msg);
	}

	public SirusException(String msg, Exception ex) {
		super(msg, ex);
	}
}
