/*
 * Checks a submitted MySQL binlog bookmark against the source's retained binary logs before it is
 * written. validate rejects badly formed keys and opens a short-timeout connection through the
 * Connector. It reads SHOW BINARY LOGS into BinlogFile entries and passes them to the pure
 * classify method. toResponse then turns the resulting code into an outcome and message: a null
 * code means OK, codes listed in isBlocking become BLOCKING, and all others become CONFIRMABLE.
 * Once a connection is opened, it is closed in finally on every return path, and close failures
 * are only logged.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlFastThread;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Advisory probe behind CDC position confirmation.
 *
 * <p>Reads {@code SHOW BINARY LOGS} from the source to check a submitted binlog bookmark.
 */
final class CdcPositionMysqlFastValidator {
  static final String LOGS_SQL = "SHOW BINARY LOGS";
  /**
   * Position used by firstKey to build the starting key of a log file, as in name:4, for the
   * retained-range message.
   */
  static final long BINLOG_FIRST_POSITION = 4L;
  static final String KEY_DISPLAY_SEPARATOR = ":";
  /**
   * Converted to milliseconds by withProbeTimeouts and sent as the driver's connectTimeout option.
   */
  static final int PROBE_CONNECT_TIMEOUT_SECONDS = 5;
  /**
   * Converted to milliseconds by withProbeTimeouts and sent as the driver's socketTimeout option.
   */
  static final int PROBE_SOCKET_TIMEOUT_SECONDS = 20;
  /**
   * Passed in seconds to setQueryTimeout on the SHOW BINARY LOGS statement.
   */
  static final int PROBE_QUERY_TIMEOUT_SECONDS = 10;
  private static final int MS_PER_SECOND = 1000;

  /**
   * Opens the probe connection from a parameter map; the no-arg constructor uses openDefault, and
   * the other constructor lets callers supply their own.
   */
  private final Connector connector;

  CdcPositionMysqlFastValidator() {
    this(CdcPositionMysqlFastValidator::openDefault);
  }

  CdcPositionMysqlFastValidator(Connector connector) {
    this.connector = connector;
  }

  /** Classifies a submitted bookmark against the source's binary logs. */
  CdcPositionContract.WriteResponse validate(
      CdcPositionContract.WriteRequest request,
      Map<String, String> source,
      String currentBookmark) {
    // Trimmed so surrounding whitespace does not fail the format check; this same trimmed value is
    // what classify compares.
    String bookmark = request.getBookmark().trim();
    if (!MysqlFastThread.isWellFormedBinlogKey(bookmark)) {
      return toResponse(
          CdcPositionContract.Code.MALFORMED, currentBookmark, request);
    }

    Connection conn;
    try {
      // Any connect failure becomes HOST_UNREACHABLE, which isBlocking marks as BLOCKING.
      conn = connector.connect(probeParams(request, source));
    } catch (Exception ex) {
      Central.log(
          LogMessage.LOG_TYPE.WARNING,
          ErrorCode.CDV107.format(
              "CDC position probe could not connect to "
                  + request.getHost()
                  + ":"
                  + request.getPort()
                  + " - "
                  + ex));
      return toResponse(
          CdcPositionContract.Code.HOST_UNREACHABLE, currentBookmark, request);
    }

    try {
      List<BinlogFile> logs;
      try {
        // A failed listing becomes PROBE_INCOMPLETE, which is not in isBlocking, so the write
        // stays CONFIRMABLE rather than blocked.
        logs = readLogs(conn);
      } catch (Exception ex) {
        Central.log(
            LogMessage.LOG_TYPE.WARNING,
            ErrorCode.CDV108.format("CDC position probe query failed - " + ex));
        return toResponse(
            CdcPositionContract.Code.PROBE_INCOMPLETE, currentBookmark, request);
      }
      CdcPositionContract.Code code =
          classify(
              logs,
              bookmark,
              currentBookmark,
              CdcPositionWrite.endpointChanged(request, source));
      return toResponse(code, currentBookmark, request, logs);
    } catch (Exception ex) {
      Central.log(
          LogMessage.LOG_TYPE.WARNING,
          ErrorCode.CDV109.format("CDC position probe failed - " + ex));
      return toResponse(
          CdcPositionContract.Code.HOST_UNREACHABLE, currentBookmark, request);
    } finally {
      try {
        conn.close();
      } catch (Exception ex) {
        Central.log(
            LogMessage.LOG_TYPE.WARNING,
            ErrorCode.CDV110.format("CDC position probe close failed - " + ex));
      }
    }
  }

  /**
   * Pure classifier. Well-formedness is checked first; syntax failures never become endpoint,
   * incomplete-probe, or range results.
   */
  static CdcPositionContract.Code classify(
      List<BinlogFile> logs,
      String bookmark,
      String currentBookmark,
      boolean endpointChanged) {
    // Re-parsed here so classify can be called on its own; an unparsable key returns MALFORMED
    // before the logs are looked at.
    MysqlFastThread.BinlogKey key = MysqlFastThread.parseBinlogKey(bookmark);
    if (key == null) return CdcPositionContract.Code.MALFORMED;
    // No rows, for example when the source lists no binary logs, gives PROBE_INCOMPLETE instead of
    // a range result.
    if (logs == null || logs.isEmpty()) {
      return CdcPositionContract.Code.PROBE_INCOMPLETE;
    }
    BinlogFile match = find(logs, key.file);
    // The file must be listed and the position must not exceed its size: with size 400, position
    // 400 passes and 500 gives BOOKMARK_NOT_FOUND.
    if (match == null || key.position > match.size) {
      return CdcPositionContract.Code.BOOKMARK_NOT_FOUND;
    }

    // Returning null means OK with no code, so a missing or bad current bookmark never blocks a
    // valid, in-range submission.
    if (!MysqlFastThread.isWellFormedBinlogKey(currentBookmark)) {
      return null; // No valid current bookmark to compare against.
    }
    // A null comparison means the keys cannot be ordered, which is also treated as OK.
    Integer cmp = MysqlFastThread.compareBinlogKeys(bookmark, currentBookmark);
    if (cmp == null) return null;
    // The same key on the same endpoint is a no-op; the same key on a changed host or port is
    // flagged as BOOKMARK_UNCHANGED.
    if (cmp == 0) {
      return endpointChanged ? CdcPositionContract.Code.BOOKMARK_UNCHANGED : null;
    }
    // When the endpoint changed, a different key is not ranked against the old endpoint's
    // bookmark; otherwise a negative cmp gives OLDER and a positive one NEWER.
    if (endpointChanged) return null;
    return cmp < 0 ? CdcPositionContract.Code.OLDER : CdcPositionContract.Code.NEWER;
  }

  /** Caps the validation connection with connect and socket timeouts. */
  private static Map<String, String> probeParams(
      CdcPositionContract.WriteRequest request, Map<String, String> source) {
    // Works on a copy, so the caller's source map is not modified, and the request's trimmed host
    // and port replace the stored ones.
    Map<String, String> params = new HashMap<>(source);
    params.put("host", request.getHost().trim());
    params.put("port", request.getPort().trim());
    params.put("options", withProbeTimeouts(params.get("options")));
    return params;
  }

  /**
   * Appends both timeouts to the option string: null or blank gives
   * connectTimeout=5000&socketTimeout=20000, and useSSL=true&& gives
   * useSSL=true&connectTimeout=5000&socketTimeout=20000.
   */
  static String withProbeTimeouts(String options) {
    String conn = "connectTimeout=" + (PROBE_CONNECT_TIMEOUT_SECONDS * MS_PER_SECOND);
    String sock = "socketTimeout=" + (PROBE_SOCKET_TIMEOUT_SECONDS * MS_PER_SECOND);
    if (options == null || options.isBlank()) return conn + "&" + sock;
    String trimmed = options.trim();
    // Trailing ampersands are stripped so the join below does not produce an empty option between
    // them.
    while (trimmed.endsWith("&")) {
      trimmed = trimmed.substring(0, trimmed.length() - 1);
    }
    return trimmed.isBlank() ? conn + "&" + sock : trimmed + "&" + conn + "&" + sock;
  }

  private static CdcPositionContract.WriteResponse toResponse(
      CdcPositionContract.Code code,
      String currentBookmark,
      CdcPositionContract.WriteRequest request) {
    return toResponse(code, currentBookmark, request, null);
  }

  private static CdcPositionContract.WriteResponse toResponse(
      CdcPositionContract.Code code,
      String currentBookmark,
      CdcPositionContract.WriteRequest request,
      List<BinlogFile> logs) {
    // A null code is a plain OK, with no code and no message.
    if (code == null) {
      return CdcPositionWrite.result(
          CdcPositionContract.Outcome.OK,
          null,
          null,
          currentBookmark,
          request);
    }
    CdcPositionContract.Outcome outcome =
        isBlocking(code)
            ? CdcPositionContract.Outcome.BLOCKING
            : CdcPositionContract.Outcome.CONFIRMABLE;
    return CdcPositionWrite.result(
        outcome,
        code,
        message(code, logs, submittedBookmark(request)),
        currentBookmark,
        request);
  }

  /**
   * PROBE_INCOMPLETE, OLDER, NEWER and BOOKMARK_UNCHANGED fall to the default, so the user can
   * confirm them instead of being stopped.
   */
  private static boolean isBlocking(CdcPositionContract.Code code) {
    return switch (code) {
      case MALFORMED,
          HOST_UNREACHABLE,
          INVALID_REQUEST,
          UNSUPPORTED_SOURCE,
          SCHEDULER_ON,
          CDC_NOT_IDLE,
          NO_INITIAL_EXTRACT,
          WRITE_FAILED,
          BOOKMARK_NOT_FOUND ->
          true;
      default -> false;
    };
  }

  /**
   * Codes without their own text fall back to code.getValue().
   */
  private static String message(
      CdcPositionContract.Code code,
      List<BinlogFile> logs,
      String bookmark) {
    return switch (code) {
      case MALFORMED ->
          "The CDC bookmark is not a valid MySQL binlog file and position.";
      case HOST_UNREACHABLE ->
          "Unable to connect to the source at the specified host and port.";
      // Only this message uses the log list, which is null on the three-argument toResponse path;
      // outOfRangeMessage handles that case.
      case BOOKMARK_NOT_FOUND -> outOfRangeMessage(logs, bookmark);
      case PROBE_INCOMPLETE ->
          "Unable to list binary logs on the source. Check that binary logging "
              + "is enabled and try again.";
      case OLDER ->
          "The submitted bookmark is older than the current bookmark.";
      case NEWER ->
          "The submitted bookmark is newer than the current bookmark. Changes "
              + "the source committed between the two positions will never be "
              + "replicated: rows they inserted, updated or deleted stay missing "
              + "or stale at the destination until their tables are reloaded.";
      case BOOKMARK_UNCHANGED ->
          "The CDC bookmark is unchanged on a new host or port.";
      default -> code.getValue();
    };
  }

  /**
   * Explains why a well-formed bookmark is not among the source's retained binary logs: it names a
   * log older than the oldest retained one of its series, or lies past the newest. When the series
   * can be matched, the retained range is appended.
   */
  private static String outOfRangeMessage(List<BinlogFile> logs, String bookmark) {
    // Without a parsed sequence there is nothing to compare against the retained logs, so the
    // generic message is returned.
    MysqlFastThread.BinlogKey wished = MysqlFastThread.parseBinlogKey(bookmark);
    if (logs == null || wished == null || !wished.hasSequence()) {
      return "The CDC bookmark is outside the range of binary logs the source "
          + "retains. Purged logs cannot be re-read, and a dump cannot start past "
          + "what the source has written, so pick a position inside the range, or "
          + "run a full extract to re-seed CDC.";
    }
    BinlogFile oldest = null;
    BinlogFile newest = null;
    long oldestSequence = 0L;
    long newestSequence = 0L;
    // Each retained log is parsed as name:4 to get its series and sequence. Logs of other series
    // are skipped, and the lowest and highest sequences of the matching series are tracked.
    for (BinlogFile log : logs) {
      MysqlFastThread.BinlogKey key = MysqlFastThread.parseBinlogKey(firstKey(log.name));
      if (key == null || !key.hasSequence() || !key.series.equals(wished.series)) {
        continue;
      }
      if (oldest == null || key.sequence < oldestSequence) {
        oldest = log;
        oldestSequence = key.sequence;
      }
      if (newest == null || key.sequence > newestSequence) {
        newest = log;
        newestSequence = key.sequence;
      }
    }
    if (oldest == null) {
      // No retained log shares the bookmark's series.
      return "The CDC bookmark is outside the range of binary logs the source "
          + "retains. Purged logs cannot be re-read, and a dump cannot start past "
          + "what the source has written, so pick a position inside the range, or "
          + "run a full extract to re-seed CDC.";
    }
    // With logs 000005 to 000009 retained, a bookmark in 000003 gets the purged text, while one in
    // 000012 gets the past-the-end text. A position beyond the size of 000009 also gets the
    // past-the-end text, because its sequence is not below the oldest.
    String cause =
        wished.sequence < oldestSequence
            ? "The CDC bookmark names a binary log the source no longer retains. "
                + "Purged logs cannot be re-read, so those changes can no longer "
                + "be replayed: pick a position inside the range, or run a full "
                + "extract to re-seed CDC."
            : "The CDC bookmark is past the end of the source's binary logs, so "
                + "it does not exist there yet. A dump cannot start beyond what "
                + "the source has written: pick a position inside the range.";
    // Prints the range from the oldest log's first key to the newest log's name and size, for
    // example mysql-bin.000005:4 to mysql-bin.000009:1200.
    return cause
        + " Retained range: "
        + firstKey(oldest.name)
        + " to "
        + newest.name
        + KEY_DISPLAY_SEPARATOR
        + newest.size
        + ".";
  }

  private static String firstKey(String file) {
    return file + KEY_DISPLAY_SEPARATOR + BINLOG_FIRST_POSITION;
  }

  /**
   * Null-safe: a missing request or bookmark yields an empty string, so building the message
   * cannot fail on it.
   */
  private static String submittedBookmark(CdcPositionContract.WriteRequest request) {
    String bookmark = request == null ? null : request.getBookmark();
    return bookmark == null ? "" : bookmark.trim();
  }

  /**
   * Column 1 is taken as the log name and column 2 as its size in bytes. Rows with a blank name
   * are dropped, so an empty list can reach classify.
   */
  private static List<BinlogFile> readLogs(Connection conn) throws Exception {
    List<BinlogFile> logs = new ArrayList<>();
    try (PreparedStatement ps = conn.prepareStatement(LOGS_SQL)) {
      ps.setQueryTimeout(PROBE_QUERY_TIMEOUT_SECONDS);
      try (ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
          String name = rs.getString(1);
          long size = rs.getLong(2);
          if (name != null && !name.isBlank()) logs.add(new BinlogFile(name, size));
        }
      }
    }
    return logs;
  }

  /**
   * Exact, case-sensitive name match returning the first hit; null means the file is not retained.
   */
  private static BinlogFile find(List<BinlogFile> logs, String file) {
    for (BinlogFile log : logs) {
      if (file.equals(log.name)) return log;
    }
    return null;
  }

  /**
   * Lets MysqlExtractor build the connection from the merged params, including the probe timeouts.
   */
  private static Connection openDefault(Map<String, String> params)
      throws Exception {
    MysqlExtractor extractor = new MysqlExtractor();
    extractor.setParams(params);
    return extractor.createConn();
  }

  @FunctionalInterface
  interface Connector {
    Connection connect(Map<String, String> params) throws Exception;
  }

  /**
   * A row of SHOW BINARY LOGS; classify compares the bookmark position against size, which is also
   * printed as the end of the retained range.
   */
  static final class BinlogFile {
    final String name;
    final long size;

    BinlogFile(String name, long size) {
      this.name = name;
      this.size = size;
    }
  }
}
