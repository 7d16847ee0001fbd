/*
 * Publishes the customer-log status as Prometheus metrics, read from CustomerLog at each scrape:
 * one state series per State (1 for the current state, 0 for the others) and the rows written.
 */
package com.elnenia.flow.common.custlog;

import io.prometheus.metrics.core.metrics.CounterWithCallback;
import io.prometheus.metrics.core.metrics.GaugeWithCallback;
import io.prometheus.metrics.model.registry.PrometheusRegistry;

/**
 * Customer-log metrics.
 */
public final class CustomerLogMetrics {

  private CustomerLogMetrics() {
  }

  /** Adds the customer-log metrics to {@code registry}. */
  public static void register(PrometheusRegistry registry) {
    GaugeWithCallback.builder()
        .name("flow_customer_log_state")
        .help("Customer log state: 1 for the current state, 0 for the others")
        .labelNames("state")
        .callback(callback -> {
          CustomerLog.State current = CustomerLog.getState();
          for (CustomerLog.State state : CustomerLog.State.values()) {
            callback.call(state == current ? 1.0 : 0.0, state.name());
          }
        })
        .register(registry);

    CounterWithCallback.builder()
        .name("flow_customer_log_rows_written")
        .help("Rows the customer log has written since process start")
        .callback(callback -> callback.call((double) CustomerLog.getWrittenTotal()))
        .register(registry);
  }
}
