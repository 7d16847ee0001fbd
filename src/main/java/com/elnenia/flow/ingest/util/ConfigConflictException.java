/*
 * Unchecked IllegalStateException subtype that carries only a message.
 */
package com.elnenia.flow.ingest.util;

public class ConfigConflictException extends IllegalStateException {
    static final long serialVersionUID = 1;
    public ConfigConflictException(String msg) { super(msg); }
}
