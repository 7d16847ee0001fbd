/*
 * Carries one batch's run id and status; success means the status equals SUCCESS in any letter
 * case.
 */
package com.elnenia.flow.ingest.db;

/**
 * One batch's status as the derby state store reports it: the run id and its status.
 */
record BatchRow(String runId, String status) {
    boolean isSuccess() { return "SUCCESS".equalsIgnoreCase(status); }
}
