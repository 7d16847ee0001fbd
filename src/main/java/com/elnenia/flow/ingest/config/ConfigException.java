/*
 * Unchecked exception, built from a message alone, for configuration errors.
 */
package com.elnenia.flow.ingest.config;

public class ConfigException extends RuntimeException {
	static final long serialVersionUID = 1L;

	public ConfigException(String msg) {
		super(msg);
	}
}
