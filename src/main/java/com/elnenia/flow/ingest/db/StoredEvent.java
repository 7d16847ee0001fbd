/*
 * Immutable pair of a generated string and its JSON text.
 */
package com.elnenia.flow.ingest.db;

record StoredEvent(String generated, String json) {
}
