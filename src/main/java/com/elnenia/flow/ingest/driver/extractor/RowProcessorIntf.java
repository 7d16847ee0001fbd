/*
 * Contract for spooling change records: writeRecord is called for each record, then close()
 * publishes the batch or abort() discards it, and SpoolBatch drives close() and abort().
 */
package com.elnenia.flow.ingest.driver.extractor;

public interface RowProcessorIntf {

    void writeRecord(String tab, String xid, String date, String op, String data);

    void close() throws Exception;

    void abort();

    /**
     * If {@link #close()} fails with an exception, advise whether to retry
     * publishing or not.  The default answer is "not retryable".
     *
     * @return whether this failed close can be re-attempted
     */
    default boolean isCloseRetryable() {
        return false;
    }

}
