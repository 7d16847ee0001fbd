/*
 * Once Spring Boot has prepared the environment, re-points the "sirus" and "error" log appenders
 * at the log directory, ordered 21 places after the highest precedence.
 */
package com.elnenia.flow.ingest.log;

import org.springframework.boot.context.event.ApplicationEnvironmentPreparedEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.core.Ordered;

/**
 * Runs FileLogger.reopen() once the application environment has been prepared.
 */
public final class FlowLogInstaller
        implements ApplicationListener<ApplicationEnvironmentPreparedEvent>, Ordered {

    @Override
    public void onApplicationEvent(ApplicationEnvironmentPreparedEvent event) {
        FileLogger.reopen();
    }

    @Override
    public int getOrder() {
        return Ordered.HIGHEST_PRECEDENCE + 21;
    }
}
