/*
 * Sends the engine's formatted log lines through logback. Each prefix gets a daily rolling file
 * appender, <dir>/<prefix>-<yyyy-MM-dd>.log, held by the logger "flow.log.<prefix>"; console
 * lines go to a console appender held by "flow.console". Lines are written as given, one per
 * event, straight to the appenders. install is idempotent, and an appender lost to a logback reset
 * (Spring Boot resets the context while it starts) is rebuilt by the next install, write or
 * currentFile. When logback is not the SLF4J backend nothing is installed, and write and console
 * return false.
 */
package com.elnenia.flow.common.log;

import java.io.File;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.Appender;
import ch.qos.logback.core.ConsoleAppender;
import ch.qos.logback.core.OutputStreamAppender;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

public final class FlowLogback {

  static final String LOGGER_PREFIX = "flow.log.";
  static final String CONSOLE_LOGGER = "flow.console";
  static final String APPENDER_PREFIX = "FLOW-";
  static final String CONSOLE_APPENDER = "FLOW-CONSOLE";

  /** Directory each installed prefix writes to, kept so a lost appender can be rebuilt. */
  private static final Map<String, String> DIRS = new ConcurrentHashMap<>();

  private FlowLogback() {
  }

  /**
   * Makes sure the prefix has a started file appender under {@code dir}. Calling it again with the
   * same directory changes nothing; a new directory replaces the appender.
   */
  public static synchronized void install(String prefix, String dir) {
    String old = DIRS.put(prefix, dir);
    LoggerContext ctx = context();
    if (ctx == null) {
      return;
    }
    Logger logger = ctx.getLogger(LOGGER_PREFIX + prefix);
    RollingFileAppender<ILoggingEvent> current = fileAppender(logger, prefix);
    if (current != null && current.isStarted() && dir.equals(old)) {
      configure(logger);
      return;
    }
    attachFile(ctx, logger, prefix, dir);
  }

  /** The file the prefix currently writes to, or null when it has no appender. */
  public static String currentFile(String prefix) {
    RollingFileAppender<ILoggingEvent> a = ensure(prefix);
    return a == null ? null : a.getFile();
  }

  /** Writes one line to the prefix's file; false when the prefix has no appender. */
  public static boolean write(String prefix, String line) {
    RollingFileAppender<ILoggingEvent> a = ensure(prefix);
    if (a == null) {
      return false;
    }
    a.doAppend(event(a, LOGGER_PREFIX + prefix, line));
    return true;
  }

  /** Writes one line to the console; false when logback is not available. */
  public static boolean console(String line) {
    LoggerContext ctx = context();
    if (ctx == null) {
      return false;
    }
    Logger logger = ctx.getLogger(CONSOLE_LOGGER);
    Appender<ILoggingEvent> a = logger.getAppender(CONSOLE_APPENDER);
    if (a == null || !a.isStarted()) {
      synchronized (FlowLogback.class) {
        a = logger.getAppender(CONSOLE_APPENDER);
        if (a == null || !a.isStarted()) {
          attachConsole(ctx, logger);
        }
      }
    }
    a = logger.getAppender(CONSOLE_APPENDER);
    if (a == null) {
      return false;
    }
    a.doAppend(event(a, CONSOLE_LOGGER, line));
    return true;
  }

  /**
   * A writer whose text goes to the prefix's file, one log line per completed line; text without
   * a line end is written on flush or close.
   */
  public static PrintWriter writer(String prefix) {
    return new PrintWriter(new LineWriter(prefix), true);
  }

  // ===== internals =====

  /**
   * Events go straight to the appender, so logger levels and turbo filters (Spring Boot denies
   * all logging while it initialises) cannot drop an engine line.
   */
  private static LoggingEvent event(Appender<ILoggingEvent> a, String loggerName, String line) {
    Logger logger = ((LoggerContext) a.getContext()).getLogger(loggerName);
    return new LoggingEvent(FlowLogback.class.getName(), logger, Level.INFO, line, null, null);
  }

  private static LoggerContext context() {
    ILoggerFactory f = LoggerFactory.getILoggerFactory();
    return f instanceof LoggerContext ? (LoggerContext) f : null;
  }

  @SuppressWarnings("unchecked")
  private static RollingFileAppender<ILoggingEvent> fileAppender(Logger logger, String prefix) {
    Appender<ILoggingEvent> a = logger.getAppender(APPENDER_PREFIX + prefix);
    return a instanceof RollingFileAppender ? (RollingFileAppender<ILoggingEvent>) a : null;
  }

  /** The prefix's started appender, rebuilt when a reset removed or stopped it; null if none. */
  private static RollingFileAppender<ILoggingEvent> ensure(String prefix) {
    String dir = DIRS.get(prefix);
    LoggerContext ctx = context();
    if (dir == null || ctx == null) {
      return null;
    }
    Logger logger = ctx.getLogger(LOGGER_PREFIX + prefix);
    RollingFileAppender<ILoggingEvent> a = fileAppender(logger, prefix);
    if (a != null && a.isStarted()) {
      return a;
    }
    synchronized (FlowLogback.class) {
      a = fileAppender(logger, prefix);
      if (a == null || !a.isStarted()) {
        a = attachFile(ctx, logger, prefix, dir);
      }
      return a != null && a.isStarted() ? a : null;
    }
  }

  /** A reset makes loggers additive again; other events sent to these loggers stay out of root. */
  private static void configure(Logger logger) {
    logger.setAdditive(false);
  }

  private static PatternLayoutEncoder encoder(LoggerContext ctx) {
    PatternLayoutEncoder enc = new PatternLayoutEncoder();
    enc.setContext(ctx);
    enc.setPattern("%msg%n");
    enc.setCharset(StandardCharsets.UTF_8);
    enc.start();
    return enc;
  }

  private static RollingFileAppender<ILoggingEvent> attachFile(LoggerContext ctx, Logger logger, String prefix,
      String dir) {
    detach(logger, APPENDER_PREFIX + prefix);

    RollingFileAppender<ILoggingEvent> a = new RollingFileAppender<>();
    a.setContext(ctx);
    a.setName(APPENDER_PREFIX + prefix);
    a.setAppend(true);
    a.setEncoder(encoder(ctx));

    TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
    policy.setContext(ctx);
    policy.setParent(a);
    policy.setFileNamePattern(new File(dir, prefix + "-%d{yyyy-MM-dd}.log").getPath());
    policy.start();
    a.setRollingPolicy(policy);
    a.start();

    configure(logger);
    logger.addAppender(a);
    return a;
  }

  private static void attachConsole(LoggerContext ctx, Logger logger) {
    detach(logger, CONSOLE_APPENDER);
    ConsoleAppender<ILoggingEvent> a = new ConsoleAppender<>();
    a.setContext(ctx);
    a.setName(CONSOLE_APPENDER);
    a.setEncoder(encoder(ctx));
    a.start();
    configure(logger);
    logger.addAppender(a);
  }

  private static void detach(Logger logger, String name) {
    Appender<ILoggingEvent> old = logger.getAppender(name);
    if (old != null) {
      logger.detachAppender(old);
      if (old instanceof OutputStreamAppender) {
        old.stop();
      }
    }
  }

  /** Collects text into lines for writer(prefix). */
  private static final class LineWriter extends Writer {
    private final String prefix;
    private final StringBuilder pending = new StringBuilder();

    LineWriter(String prefix) {
      this.prefix = prefix;
    }

    @Override
    public synchronized void write(char[] cbuf, int off, int len) {
      for (int i = off; i < off + len; i++) {
        char c = cbuf[i];
        if (c == '\n') {
          emit();
        } else if (c != '\r') {
          pending.append(c);
        }
      }
    }

    private void emit() {
      FlowLogback.write(prefix, pending.toString());
      pending.setLength(0);
    }

    @Override
    public synchronized void flush() {
      if (pending.length() > 0) {
        emit();
      }
    }

    @Override
    public void close() {
      flush();
    }
  }
}
