/*
 * Request keeps the headers of an HTTP request; header names are case-insensitive, so a header
 * sent as X-TZ-Offset is found under x-tz-offset, the name the report route asks for.
 */
package com.elnenia.flow.ingest.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class RequestHeadersTest {

  @Test
  void headerLookupIgnoresCase() throws Exception {
    MockHttpServletRequest http = new MockHttpServletRequest("GET", "/api/ingest/report/RunDay");
    http.addHeader("X-TZ-Offset", "-300");
    Request req = new Request();
    req.setRequest(http);
    assertEquals("-300", req.getHeader("x-tz-offset"));
    assertEquals("-300", req.getHeader("X-Tz-Offset"));
  }
}
