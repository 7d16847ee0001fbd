/*
 * Application-level health signals that the probe endpoints combine with Spring Boot's own
 * availability state. NONE stands in when no bean provides them and leaves Spring's state alone
 * in charge: started and never failed.
 */
package com.elnenia.flow.common.web;

public interface FlowHealthSignals {

  /** Signals for when the application provides none: always started, never failed. */
  FlowHealthSignals NONE = new FlowHealthSignals() {
    @Override
    public boolean started() {
      return true;
    }

    @Override
    public boolean failed() {
      return false;
    }
  };

  /** True once the application has finished starting; readiness waits for it. */
  boolean started();

  /** True when the application hit a failure that should fail the liveness probe. */
  boolean failed();
}
