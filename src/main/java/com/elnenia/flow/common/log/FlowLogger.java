/*
 * Static entry point for engine logging. Messages go to the installed main Loggable; ERROR
 * messages are also copied to the error Loggable. Coded messages are formatted by their ErrorCode
 * and, unless a type is given, logged at the code's own severity. Before any Loggable is
 * installed, messages are printed to standard output (ERROR to standard error).
 */
package com.elnenia.flow.common.log;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.log.Loggable.LOG_TOPIC;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class FlowLogger {

  private static volatile Loggable loggable;
  private static volatile Loggable errorLoggable;

  private FlowLogger() {
  }

  public static void setLoggable(Loggable l) {
    loggable = l;
  }

  public static void setErrorLoggable(Loggable l) {
    errorLoggable = l;
  }

  public static Loggable getLoggable() {
    return loggable;
  }

  public static void log(LOG_TYPE type, String msg) {
    log(type, (LOG_TOPIC) null, msg);
  }

  public static void log(LOG_TYPE type, LOG_TOPIC topic, String msg) {
    Loggable l = loggable;
    if (l == null) {
      fallback(type, topic, msg);
    } else if (topic == null) {
      l.log(type, msg);
    } else {
      l.log(type, topic, msg);
    }
    copyError(l, type, msg);
  }

  public static void log(ErrorCode code) {
    log(code.getSeverity(), code.format());
  }

  public static void log(ErrorCode code, Object extra) {
    log(code.getSeverity(), code.format(extra));
  }

  public static void log(LOG_TYPE type, ErrorCode code) {
    log(type, code.format());
  }

  public static void log(LOG_TYPE type, ErrorCode code, Object extra) {
    log(type, code.format(extra));
  }

  /** Logs without making the message the current extract or load error. */
  public static void logRecoverable(LOG_TYPE type, String msg) {
    Loggable l = loggable;
    if (l == null) {
      fallback(type, null, msg);
    } else {
      l.logRecoverable(type, msg);
    }
    copyError(l, type, msg);
  }

  public static void logRecoverable(LOG_TYPE type, ErrorCode code, Object extra) {
    logRecoverable(type, code.format(extra));
  }

  /**
   * Writes the exception's stack trace as one ERROR entry. Callers log the error itself first, so
   * the trace is logged as recoverable and does not replace that message as the current error.
   */
  public static void logException(Exception ex) {
    StringWriter sw = new StringWriter();
    try (PrintWriter pw = new PrintWriter(sw)) {
      ex.printStackTrace(pw);
    }
    logRecoverable(LOG_TYPE.ERROR, sw.toString());
  }

  /**
   * ERROR entries also go to the error log. They are logged there as recoverable, so the status
   * error the main log already set is not updated twice.
   */
  private static void copyError(Loggable main, LOG_TYPE type, String msg) {
    Loggable e = errorLoggable;
    if (type == LOG_TYPE.ERROR && e != null && e != main) {
      e.logRecoverable(type, msg);
    }
  }

  private static void fallback(LOG_TYPE type, LOG_TOPIC topic, String msg) {
    if (type == LOG_TYPE.DEBUG && !FlowLogLevel.debug()) {
      return;
    }
    LogMessage lm = new LogMessage(type, msg);
    if (topic != null) {
      lm.setTopic(topic.name());
    }
    if (type == LOG_TYPE.ERROR) {
      System.err.println(lm);
    } else {
      System.out.println(lm);
    }
  }
}
