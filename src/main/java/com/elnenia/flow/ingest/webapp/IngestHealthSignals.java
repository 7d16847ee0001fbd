/*
 * Reports the ingest service's started and failed health states by passing each check through to
 * static state in Main, and keeps no state of its own.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.common.web.FlowHealthSignals;
import com.elnenia.flow.ingest.main.Main;

import org.springframework.stereotype.Component;

/**
 * Status and health signals for the ingest service: started once the stream is running, failed when
 * the stream hit a failure.
 */
@Component
public class IngestHealthSignals implements FlowHealthSignals {

    @Override
    public boolean started() {
        return Main.isStarted();
    }

    @Override
    public boolean failed() {
        return Main.hasStreamFailure();
    }
}
