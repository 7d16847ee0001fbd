/*
 * Recognises liveness and readiness probe requests. A URI whose last path segment is "healthz" or
 * "readyz" is a probe, whatever gateway prefix stands in front of it, and maps to the canonical
 * "/healthz" or "/readyz" that FlowHealthController serves. Any other URI gives null.
 */
package com.elnenia.flow.common.web;

public final class ProbePaths {

  private static final String HEALTHZ = "/healthz";
  private static final String READYZ = "/readyz";

  private ProbePaths() {
  }

  /**
   * For example "/healthz" and "/gw/app/healthz" give "/healthz", "/readyz" gives "/readyz", and
   * "/healthz/x", "/myhealthz" and null give null.
   */
  public static String canonical(String requestUri) {
    if (requestUri == null) {
      return null;
    }
    if (requestUri.endsWith(HEALTHZ)) {
      return HEALTHZ;
    }
    if (requestUri.endsWith(READYZ)) {
      return READYZ;
    }
    return null;
  }
}
