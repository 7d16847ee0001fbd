/*
 * Runs ahead of the other filters and swaps the request URI for the one computed by
 * IngestPathPrefixes. A rewrite is applied through a wrapper request, so the rest of the chain and
 * the Spring mappings see only the rewritten path.
 */
package com.elnenia.flow.ingest.auth;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Rewrites incoming request URIs with {@link IngestPathPrefixes#rewriteIncomingUri(String, String)} before dispatch:
 * probe paths, paths carrying a known ingest marker behind a gateway prefix, and the SPA shell fallback for
 * unknown GET/HEAD navigations. Requests whose URI is unchanged pass through as they are.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class IngestGatewayPathFilter extends OncePerRequestFilter {

  /**
   * The null check covers a null request URI, for which rewriteIncomingUri returns null. In that
   * case, as with an unchanged URI, the original request is passed on unwrapped.
   */
  @Override
  protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
    String requestUri = request.getRequestURI();
    String rewritten = IngestPathPrefixes.rewriteIncomingUri(requestUri, request.getMethod());
    if (rewritten != null && !rewritten.equals(requestUri)) {
      filterChain.doFilter(new RewrittenUriRequest(request, rewritten), response);
      return;
    }
    filterChain.doFilter(request, response);
  }

  /**
   * getServletPath returns the whole rewritten URI and getPathInfo returns null. Path matching
   * therefore resolves against the rewritten URI alone, with nothing left over from the original
   * path.
   */
  private static final class RewrittenUriRequest extends HttpServletRequestWrapper {
    private final String uri;

    RewrittenUriRequest(HttpServletRequest request, String uri) {
      super(request);
      this.uri = uri;
    }

    @Override
    public String getRequestURI() {
      return uri;
    }

    @Override
    public String getServletPath() {
      return uri;
    }

    @Override
    public String getPathInfo() {
      return null;
    }
  }
}
