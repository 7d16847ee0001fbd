/*
 * Signals a batch whose publish failed in a way that is not retried; the SPB053 message embeds the
 * cause's text. isCauseOf checks, through IngestException.hasCause, whether a throwable carries
 * this type.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.ingest.util.IngestException;

public class SpoolPublishException extends IngestException {
    static final long serialVersionUID = 1L;

    public SpoolPublishException(Exception cause) {
        super(ErrorCode.SPB053.format("Publishing the batch failed part way and may have left records in the spool; not retrying it - " + cause), cause);
    }

    public static boolean isCauseOf(Throwable ex) {
        return IngestException.hasCause(ex, SpoolPublishException.class);
    }
}
