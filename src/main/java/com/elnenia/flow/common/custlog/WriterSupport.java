/*
 * Helpers a metadata writer uses to judge its failures. classify sorts an exception by the first
 * SQLException in its cause chain: bad data (SQLState class 22 or 23) fails row by row, a refusal
 * of the statement itself (classes 28 and 42, or the JDBC subclasses for syntax, authorization and
 * unsupported features) fails again on retry, and anything else is transient. schemaNotReady spots
 * a missing table or database, backoffDelay doubles a base delay per failure up to a cap, and
 * Health is the immutable OK or BACKOFF value a writer swaps on each change.
 */
package com.elnenia.flow.common.custlog;

import java.sql.Connection;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLSyntaxErrorException;

/**
 * Failure classification, backoff and health for metadata writers.
 */
public final class WriterSupport {

  /** Delay before the first retry after a failure, in milliseconds. */
  static final long BASE_DELAY_MS = 5_000L;

  /** MySQL-protocol error codes for an unknown database and a missing table. */
  private static final int ER_BAD_DB = 1049;
  private static final int ER_NO_SUCH_TABLE = 1146;

  private WriterSupport() {
  }

  /** Opens a connection to the metadata store. */
  @FunctionalInterface
  public interface ConnectionSource {
    Connection open() throws Exception;
  }

  /** How a failed write is handled. */
  public enum Failure {
    /** The data was refused: write the rows one by one. */
    DATA,
    /** The statement itself was refused: retrying at once fails the same way. */
    REJECTED,
    /** Connection or server trouble: retry, then back off. */
    TRANSIENT
  }

  /** The writer's health state. */
  public enum State {
    OK,
    BACKOFF
  }

  /** Sorts a write failure by the first SQLException in its cause chain. */
  public static Failure classify(Exception ex) {
    SQLException sql = firstSql(ex);
    if (sql == null) {
      return Failure.TRANSIENT;
    }
    String cls = sqlStateClass(sql);
    if (sql instanceof SQLDataException || sql instanceof SQLIntegrityConstraintViolationException
        || "22".equals(cls) || "23".equals(cls)) {
      return Failure.DATA;
    }
    if (sql instanceof SQLSyntaxErrorException || sql instanceof SQLInvalidAuthorizationSpecException
        || sql instanceof SQLFeatureNotSupportedException || "42".equals(cls) || "28".equals(cls)) {
      return Failure.REJECTED;
    }
    return Failure.TRANSIENT;
  }

  /**
   * Whether the failure says the metadata schema is not there yet: a missing table (SQLState
   * 42S02 or 42P01, MySQL error 1146) or database (3D000, MySQL error 1049).
   */
  public static boolean schemaNotReady(Exception ex) {
    for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
      if (cur instanceof SQLException) {
        SQLException sql = (SQLException) cur;
        String state = sql.getSQLState();
        if ("42S02".equals(state) || "42P01".equals(state) || "3D000".equals(state)
            || sql.getErrorCode() == ER_NO_SUCH_TABLE || sql.getErrorCode() == ER_BAD_DB) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A one-line reason for a failure: the message of the first SQLException in the chain (with its
   * SQLState), else the exception's own message, else its class name.
   */
  public static String failureReason(Exception ex) {
    SQLException sql = firstSql(ex);
    if (sql != null && sql.getMessage() != null) {
      String state = sql.getSQLState();
      return firstLine(sql.getMessage()) + (state == null ? "" : " (SQLState " + state + ")");
    }
    return ex.getMessage() != null ? firstLine(ex.getMessage()) : ex.getClass().getName();
  }

  /**
   * The wait after the given number of consecutive failures: the base delay doubled per failure
   * after the first, never above {@code cap}. For example 5 s, 10 s, 20 s, ... with a 30 s cap
   * gives 5, 10, 20, 30, 30.
   */
  public static long backoffDelay(int failures, long cap) {
    if (failures <= 1) {
      return Math.min(BASE_DELAY_MS, cap);
    }
    // Shifting past 40 bits already exceeds any sensible cap and would overflow later.
    int shift = Math.min(failures - 1, 40);
    return Math.min(BASE_DELAY_MS << shift, cap);
  }

  private static SQLException firstSql(Throwable ex) {
    for (Throwable cur = ex; cur != null; cur = cur.getCause()) {
      if (cur instanceof SQLException) {
        return (SQLException) cur;
      }
    }
    return null;
  }

  private static String sqlStateClass(SQLException sql) {
    String state = sql.getSQLState();
    return state == null || state.length() < 2 ? null : state.substring(0, 2);
  }

  private static String firstLine(String text) {
    int nl = text.indexOf('\n');
    return (nl < 0 ? text : text.substring(0, nl)).trim();
  }

  /** An immutable health value: OK, or BACKOFF until a wake time after some failures. */
  public static final class Health {
    /** Writes are going through. */
    public static final Health OK = new Health(State.OK, 0L, 0);

    private final State state;
    private final long wakeAt;
    private final int failures;

    private Health(State state, long wakeAt, int failures) {
      this.state = state;
      this.wakeAt = wakeAt;
      this.failures = failures;
    }

    /** Backing off until {@code wakeAtMillis}, after {@code failures} consecutive failures. */
    public static Health backoff(long wakeAtMillis, int failures) {
      return new Health(State.BACKOFF, wakeAtMillis, failures);
    }

    public State getState() {
      return state;
    }

    /** Consecutive failures behind this health; 0 when OK. */
    public int getFailures() {
      return failures;
    }

    /** Whether writes must still wait at {@code now}. */
    public boolean inBackoff(long now) {
      return state == State.BACKOFF && now < wakeAt;
    }
  }
}
