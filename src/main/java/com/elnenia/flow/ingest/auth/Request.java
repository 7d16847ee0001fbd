/*
 * Copies an HTTP request's method, URI, parameters, headers and body into plain fields. The result
 * can be passed to handler code and also carries that code's response text, status and forward
 * flag back to the controller. The controller fills the request, trims the path prefix and reads
 * the result fields after the handler runs.
 */
package com.elnenia.flow.ingest.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

public class Request {

  public static enum RestType {
    get,
    patch,
    delete,
    post
  }

  /**
   * Public fields are changed directly by callers. UserController, for example, reassigns path
   * after setRequest.
   */
  public RestType rt;
  public String path;
  public HashMap<String, String> qs = new HashMap<String, String>();
  public String body;
  /**
   * When true, resp holds a static resource path to load rather than a response body.
   */
  boolean isForward = false;

  /**
   * Starts empty. UserController treats a still-empty resp as "no content".
   */
  String resp = "";
  HashMap<String, String> header = new HashMap<String, String>();
  String contentType = null;
  /**
   * Defaults to 200, and the controller sets the servlet status only when a handler changed it.
   */
  int httpStatus = 200;

  public Request() {
  }

  public void setHttpStatus(int x) {
    this.httpStatus = x;
  }

  public int getHttpStatus() {
    return this.httpStatus;
  }

  public void setRequest(HttpServletRequest request) throws IOException {
    BufferedReader inp;
    switch (request.getMethod()) {
      // default sits before case "GET" and falls through to it, so any other method, such as HEAD
      // or PUT, is treated as get.
      default:
      case "GET":
        this.rt = RestType.get;
        break;
      case "PATCH":
        this.rt = RestType.patch;
        break;
      case "DELETE":
          this.rt = RestType.delete;
          break;
        case "POST":
        this.rt = RestType.post;
        break;
    }
    this.path = request.getRequestURI();
    Enumeration<String> e = request.getParameterNames();
    while (e.hasMoreElements()) {
      String n = e.nextElement();
      // getParameter gives only the first value of a multi-valued parameter, so repeated keys keep
      // one value each.
      String v = request.getParameter(n);
      this.qs.put(n, v);
    }

    Enumeration<String> e1 = request.getHeaderNames();
    while (e1.hasMoreElements()) {
      String n = e1.nextElement();
      String v = request.getHeader(n);
      // Keys are stored in lower case and getHeader lowers its argument, since header names are
      // case-insensitive.
      this.header.put(n.toLowerCase(java.util.Locale.ROOT), v);
    }

    // Only POST and PATCH read a body. For other methods body stays null.
    if (this.rt == RestType.post || this.rt == RestType.patch) {
      inp = request.getReader();
      StringBuilder sb = new StringBuilder();
      String line;
      // readLine strips line terminators and each line is re-joined with "\n", so CRLF becomes LF
      // and a trailing newline is always added.
      while ((line = inp.readLine()) != null) {
        sb.append(line);
        sb.append("\n");
      }
      this.body = sb.toString();
    }
  }

  public void removePrefix(String s) {
    // Applied only on a leading match. For example, "/api/ingest/jobs" with prefix "/api/ingest"
    // becomes "/jobs", and a path without the prefix is left unchanged.
    if (this.path.startsWith(s)) {
      this.path = this.path.substring(s.length());
    }
  }

  public String getParameter(String n) {
    return this.qs.get(n);
  }

  public void setParameter(String n, String v) {
    this.qs.put(n, v);
  }

  public String getRequestBody() {
    return this.body;
  }

  public Set<String> getParameterNames() {
    return this.qs.keySet();
  }

  public void setResponse(String s) {
    this.resp = s;
  }

  public void addResponse(String s) {
    this.resp = this.resp + s;
  }

  public String getResponse() {
    return this.resp;
  }

  public String getHeader(String s) {
    return this.header.get(s.toLowerCase(java.util.Locale.ROOT));
  }

  public void setContentType(String x) {
    this.contentType = x;
  }

  public void setForward(String t) {
    // Overwrites any response text built so far with the resource path.
    this.resp = t;
    this.isForward = true;
  }
}
