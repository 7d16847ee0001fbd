/*
 * Maps the root and the ingest API and SSE routes. Each API or SSE request is copied into a
 * Request with its route prefix removed, then either run through IngestWebFacade or streamed by
 * LogService on its own thread. A facade result can be a body, a status, an empty reply sent as
 * 204, or a forward whose static resource text is returned.
 */
package com.elnenia.flow.ingest.auth;

import com.elnenia.flow.ingest.webapp.IngestWebFacade;
import com.elnenia.flow.ingest.webapp.LogService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.server.ResponseStatusException;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Controller
public class UserController {

  @RequestMapping(value = "/", method = RequestMethod.GET)
  public String index(HttpServletRequest r) throws Exception {
    // Serves the app shell for the root path, which IngestPathPrefixes leaves unchanged.
    return "forward:/res/ingest/index.html";
  }
	
	@RequestMapping(value = "/api/ingest/**", method = { RequestMethod.GET, RequestMethod.POST, RequestMethod.PATCH })
	public @ResponseBody String api(HttpServletRequest request, HttpServletResponse r) throws Exception {
    Request req = new Request();
    req.setRequest(request);
    req.path = request.getRequestURI();
    // Leaves the facade a path relative to the API root, so "/api/ingest/jobs" becomes "/jobs".
    req.removePrefix("/api/ingest");

    IngestWebFacade ff = new IngestWebFacade();
    ff.handle(req);
    // Only a non-200 status is copied, so the servlet default is left alone otherwise.
    if(req.getHttpStatus() != 200) {
      r.setStatus(req.getHttpStatus());
    }
    // A content type the handler set (for example the Prometheus text of /metrics) replaces the
    // default one.
    if(req.contentType != null) {
      r.setContentType(req.contentType);
    }
    if(req.isForward) {
      // For a forward, resp names a static resource, and that file's text becomes the response
      // body.
      return getStringFromResource(req.resp);
    }
    if(req.resp.length() == 0) {
        // An empty response is turned into a 204 reply through the exception rather than sent as
        // an empty body.
        throw new ResponseStatusException(HttpStatus.NO_CONTENT, "");
    }
    return req.resp;
	}
	
	@RequestMapping(value = "/apisse/ingest/**", method = RequestMethod.GET)
	public SseEmitter apiSSE(HttpServletRequest request) throws Exception {
	  Request req = new Request();
	  req.setRequest(request);
    req.path = request.getRequestURI();
    req.removePrefix("/apisse/ingest");

    String h = request.getHeader("Last-Event-ID");
    // The Last-Event-ID request header is copied into the "from" parameter for LogService,
    // overwriting any "from" query value.
    if (h != null) {
      req.setParameter("from", h);
    }

    // The timeout is 6 × 60 × 1000 = 360000 ms, that is, six minutes.
    SseEmitter emitter = new SseEmitter(6 * 60 * 1000L);
    // Each SSE request gets its own single-thread executor. Calling shutdown right after execute
    // lets the already-submitted LogService run to completion, after which the thread ends.
    ExecutorService sseMvcExecutor = Executors.newSingleThreadExecutor();
    LogService ls = new LogService(req, emitter);
    sseMvcExecutor.execute(ls);
    sseMvcExecutor.shutdown();
    return emitter;
	}

	public static String getStringFromResource(String fName) throws IOException {
    // The name is appended to a fixed classpath prefix. For example, "/res/ingest/index.html" is
    // looked up at "/BOOT-INF/classes/static/res/ingest/index.html".
    String resource = "/BOOT-INF/classes/static" + fName;
    InputStream stream = UserController.class.getResourceAsStream(resource);
    if (stream == null) {
      throw new FileNotFoundException("Static resource not found on classpath: " + resource);
    }
    StringBuilder sb = new StringBuilder();
    try (BufferedReader inp = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
      String line;
      // The file is decoded as UTF-8 and re-joined with '\n' line ends, with a newline added after
      // the last line.
      while ((line = inp.readLine()) != null) {
        sb.append(line);
        sb.append('\n');
      }
    }
    return sb.toString();
  }

}
