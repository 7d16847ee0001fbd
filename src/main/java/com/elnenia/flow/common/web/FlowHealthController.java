/*
 * Serves the liveness and readiness probe endpoints, combining Spring Boot's availability state
 * with an optional FlowHealthSignals bean. Both endpoints hand a single boolean to a shared
 * helper, which turns it into a small plain-text response that is never cached. Liveness fails
 * only on a broken state or a reported failure. Readiness needs both accepting traffic and
 * started.
 */
package com.elnenia.flow.common.web;

import java.nio.charset.StandardCharsets;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.availability.ApplicationAvailability;
import org.springframework.boot.availability.LivenessState;
import org.springframework.boot.availability.ReadinessState;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Liveness ({@code /healthz}) and readiness ({@code /readyz}) probes for Flow web components.
 */
@RestController
public class FlowHealthController {

  /**
   * Built once and reused, so every probe response declares UTF-8 plain text.
   */
  private static final MediaType TEXT_PLAIN_UTF8 = new MediaType(MediaType.TEXT_PLAIN, StandardCharsets.UTF_8);

  private final ApplicationAvailability availability;
  private final FlowHealthSignals signals;

  /**
   * When no {@link FlowHealthSignals} bean is available, {@link FlowHealthSignals#NONE} is used.
   * @param availability the Spring Boot liveness/readiness state
   * @param signals the optional health signals
   */
  @Autowired
  public FlowHealthController(
    ApplicationAvailability availability,
    ObjectProvider<FlowHealthSignals> signals
  ) {
    // The supplier runs only when no FlowHealthSignals bean resolves, so the probes fall back to
    // Spring state alone instead of failing to start.
    this(availability, signals.getIfAvailable(() -> FlowHealthSignals.NONE));
  }

  /**
   * Takes the signals directly, bypassing the ObjectProvider lookup, so the probes can be built
   * with any signals instance.
   */
  FlowHealthController(ApplicationAvailability availability, FlowHealthSignals signals) {
    this.availability = availability;
    this.signals = signals;
  }

  /**
   * Liveness probe. {@code 200 ok} unless Spring marks the app broken or the signals report a failure;
   * {@code 503} otherwise.
   * @return the plain-text health status body ({@code ok} or {@code not ready})
   */
  @GetMapping("/healthz")
  public ResponseEntity<String> healthz() {
    // CORRECT is the default when no liveness state has been published, so only an explicit BROKEN
    // state makes this probe fail.
    boolean broken = availability.getState(LivenessState.class, LivenessState.CORRECT) == LivenessState.BROKEN;
    return probe(!broken && !signals.failed());
  }

  /**
   * Readiness probe. {@code 200 ok} when Spring reports accepting traffic and the signals report started;
   * {@code 503} otherwise.
   * @return the plain-text readiness status body ({@code ok} or {@code not ready})
   */
  @GetMapping("/readyz")
  public ResponseEntity<String> readyz() {
    // Both conditions must hold. An app that Spring reports as accepting traffic still returns 503
    // until the signals report started.
    return probe(
      availability.getReadinessState() == ReadinessState.ACCEPTING_TRAFFIC
        && signals.started()
    );
  }

  /**
   * no-store keeps clients and proxies from reusing an old probe answer. A false value yields 503
   * with body "not ready" on both endpoints.
   */
  private static ResponseEntity<String> probe(boolean ok) {
    return ResponseEntity
      // @formatter:off
      .status(ok ? HttpStatus.OK : HttpStatus.SERVICE_UNAVAILABLE)
      .cacheControl(CacheControl.noStore())
      .contentType(TEXT_PLAIN_UTF8)
      .body(ok ? "ok" : "not ready");
      // @formatter:on
  }
}
