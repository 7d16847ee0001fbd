/*
 * Computes the internal URI for an inbound path. It tries a canonical probe path first, then cuts
 * the path at the first known marker, then keeps the root unchanged. Finally it sends unknown
 * GET/HEAD paths to the app shell. The first rule that gives a result wins, so the order of the
 * checks decides which rule applies.
 */
package com.elnenia.flow.ingest.auth;

import com.elnenia.flow.common.web.ProbePaths;

/**
 * Maps actual request paths to what the servlet mappings on {@link UserController} expect.
 * <p>
 * A path recognised by {@link ProbePaths#canonical(String)} is mapped to its canonical probe path.
 * <p>
 * Otherwise, if a URL contains one of {@code /api/ingest}, {@code /apisse/ingest}, {@code /res/ingest/},
 * {@code /setup/res/} or {@code /report/res/} (checked in that order), everything from that marker onward is used,
 * so a gateway prefix in front of the app-relative path is dropped.
 * <p>
 * Paths that match none of the above, other than {@code /}, are unknown to the servlet layer. A <strong>GET/HEAD</strong>
 * for such a path is forwarded to {@link #INDEX_HTML} so direct navigation and reloads load the ingest app.
 * Other methods pass through unchanged.
 */
final class IngestPathPrefixes {

  private static final String INDEX_HTML = "/res/ingest/index.html";
  /**
   * Order matters because the first marker found anywhere in the URI wins. "/res/ingest/" and the
   * other resource markers end in a slash, so a URI like "/x/res/ingestfoo" does not match any of
   * them.
   */
  private static final String[] MARKERS = new String[] { "/api/ingest", "/apisse/ingest", "/res/ingest/", "/setup/res/", "/report/res/" };

  private IngestPathPrefixes() {
  }

  /**
   * @param requestUri the inbound request URI (may include a gateway prefix)
   * @param method the HTTP method (GET/HEAD trigger SPA fallback for unknown paths; see above)
   * @return the URI to dispatch internally, or {@code null} when {@code requestUri} is {@code null}
   */
  static String rewriteIncomingUri(String requestUri, String method) {
    if (requestUri == null) {
      return null;
    }
    // Probe paths are checked before markers, so a probe URL keeps its canonical form even when it
    // contains a marker string.
    String probe = ProbePaths.canonical(requestUri);
    if (probe != null) {
      return probe;
    }
    String canonical = findFirstFromMarkers(requestUri);
    if (canonical != null) {
      return canonical;
    }
    // The root is returned as is, so UserController.index can forward it, instead of it falling
    // into the shell fallback.
    if ("/".equals(requestUri)) {
      return requestUri;
    }
    // For example, GET "/gw/settings" becomes "/res/ingest/index.html", while a POST to the same
    // path is passed through unchanged.
    return isAppShellFallbackMethod(method) ? INDEX_HTML : requestUri;
  }

  /**
   * Returns the URI from the first occurrence of the first {@code MARKERS} entry, in list order, that the URI contains,
   * or {@code null} when none is present.
   */
  private static String findFirstFromMarkers(String requestUri) {
    for (String marker : MARKERS) {
      // indexOf finds the first occurrence of the current marker. For
      // "/gw/res/ingest/api/ingest/x", "/api/ingest" is checked first, so the result is
      // "/api/ingest/x".
      int index = requestUri.indexOf(marker);
      if (index >= 0) {
        return requestUri.substring(index);
      }
    }
    return null;
  }

  private static boolean isAppShellFallbackMethod(String method) {
    // The comparison ignores case, and a null method is simply not GET or HEAD, so it does not
    // throw.
    return "GET".equalsIgnoreCase(method) || "HEAD".equalsIgnoreCase(method);
  }
}
