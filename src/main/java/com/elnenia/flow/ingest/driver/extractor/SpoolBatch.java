/*
 * Holds one row processor for a try-with-resources block. open() registers the processor and a
 * rollback action, and publish() closes the processor and marks success. close() aborts and runs
 * the rollback only if publish never succeeded. A failed close is rethrown unchanged when the
 * processor calls it retryable, and wrapped in SpoolPublishException otherwise.
 */
package com.elnenia.flow.ingest.driver.extractor;

public class SpoolBatch implements AutoCloseable {
    private RowProcessorIntf rp;
    private Runnable rollback;
    private boolean published;

    public <T extends RowProcessorIntf> T open(T processor, Runnable onAbort) {
        if (rp != null) {
            throw new IllegalStateException("SpoolBatch is already open");
        }
        rp = processor;
        rollback = onAbort;
        return processor;
    }

    public void publish() throws Exception {
        if (rp == null) {
            throw new IllegalStateException("SpoolBatch was never opened");
        }
        try {
            rp.close();
        } catch (Exception ex) {
            if (rp.isCloseRetryable()) {
                throw ex;
            } else {
                throw new SpoolPublishException(ex);
            }
        }
        published = true;
    }

    public boolean isPublished() {
        return published;
    }


    @Override
    public void close() {
        // A failed publish leaves published false, so this still aborts and rolls back. Clearing
        // rp makes a second close a no-op and lets open be called again.
        if (rp != null && !published) {
            try {
                rp.abort();
            } finally {
                rp = null;
                if (rollback != null) {
                    rollback.run();
                }
            }
            return;
        }
    }


}
