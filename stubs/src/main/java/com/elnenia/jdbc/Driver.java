/*
 * Stand-in for the destination's JDBC driver, used in tests and local runs, handing on to MariaDB.
 * It accepts jdbc:singlestore://host:port/db?... URLs and opens the same URL as jdbc:mariadb://...
 * through MariaDB Connector/J, with the user, password and properties as given. The connection and
 * its statements are wrapped: every SQL text passed to them goes through Dialect.rewrite, and
 * LOAD DATA ... FORMAT AVRO is run by AvroLoad on the same connection. Results, metadata and
 * errors are MariaDB's own.
 */
package com.elnenia.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
  static final String PREFIX = "jdbc:singlestore:";
  private static final String TARGET_PREFIX = "jdbc:mariadb:";

  static {
    try {
      DriverManager.registerDriver(new Driver());
    } catch (SQLException ex) {
      throw new ExceptionInInitializerError(ex);
    }
  }

  private final java.sql.Driver target = new org.mariadb.jdbc.Driver();

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    Connection c = target.connect(TARGET_PREFIX + url.substring(PREFIX.length()), info);
    if (c == null) {
      throw new SQLException("MariaDB Connector/J did not take " + TARGET_PREFIX + url.substring(PREFIX.length()), "08001");
    }
    Handler h = new Handler(c, c, null);
    h.connection = (Connection) Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {Connection.class}, h);
    return h.connection;
  }

  @Override
  public boolean acceptsURL(String url) {
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
    return acceptsURL(url) ? target.getPropertyInfo(TARGET_PREFIX + url.substring(PREFIX.length()), info)
        : new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException("no java.util.logging parent logger");
  }

  /**
   * Wraps a MariaDB Connection or Statement. SQL arguments are rewritten, returned statements are
   * wrapped too, and a statement prepared from LOAD DATA ... FORMAT AVRO runs that load when
   * executed (its target is then a plain Statement that serves close, warnings and the like).
   */
  private static final class Handler implements InvocationHandler {
    private final Object target;
    /** The MariaDB connection the load runs on. */
    private final Connection real;
    /** The wrapped connection handed to the caller. */
    private Connection connection;
    /** The load of a prepared LOAD DATA ... FORMAT AVRO, or null. */
    private final AvroLoad load;
    /** Row count of the last load this statement ran, or null after any other statement. */
    private Long loaded;

    Handler(Object target, Connection real, AvroLoad load) {
      this.target = target;
      this.real = real;
      this.load = load;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
      String name = m.getName();
      switch (name) {
        case "equals":
          return proxy == args[0];
        case "hashCode":
          return System.identityHashCode(proxy);
        case "getConnection":
          if (target instanceof Statement) {
            return connection;
          }
          break;
        case "getUpdateCount":
          if (loaded != null) {
            return (int) (long) loaded;
          }
          break;
        case "getLargeUpdateCount":
          if (loaded != null) {
            return loaded;
          }
          break;
        default:
          break;
      }
      boolean sqlArg = args != null && args.length > 0 && args[0] instanceof String;
      boolean executes = name.startsWith("execute") || name.equals("addBatch");
      if (executes || name.equals("getMoreResults")) {
        loaded = null;
      }
      if (load != null && executes && !sqlArg) {
        return runLoad(name, load);
      }
      if (sqlArg && target instanceof Statement && executes) {
        AvroLoad l = AvroLoad.parse((String) args[0]);
        if (l != null) {
          return runLoad(name, l);
        }
        args[0] = Dialect.rewrite((String) args[0]);
      } else if (sqlArg && target instanceof Connection
          && (name.startsWith("prepare") || name.equals("nativeSQL"))) {
        AvroLoad l = name.equals("prepareStatement") ? AvroLoad.parse((String) args[0]) : null;
        if (l != null) {
          return wrap(PreparedStatement.class, real.createStatement(), l);
        }
        args[0] = Dialect.rewrite((String) args[0]);
      }
      if (!m.getDeclaringClass().isInstance(target)) {
        throw new SQLFeatureNotSupportedException(name + " is not available on LOAD DATA ... FORMAT AVRO");
      }
      Object result;
      try {
        result = m.invoke(target, args);
      } catch (InvocationTargetException ex) {
        throw ex.getCause();
      }
      Class<?> type = m.getReturnType();
      if (result instanceof Statement
          && (type == Statement.class || type == PreparedStatement.class || type == CallableStatement.class)) {
        return wrap(type, result, null);
      }
      return result;
    }

    /** Runs the load for an execute method and returns what that method returns. */
    private Object runLoad(String name, AvroLoad l) throws SQLException {
      if (!name.equals("execute") && !name.equals("executeUpdate") && !name.equals("executeLargeUpdate")) {
        throw new SQLFeatureNotSupportedException(name + " with LOAD DATA ... FORMAT AVRO");
      }
      long n = l.run(real);
      if (name.equals("execute")) {
        loaded = n;
        return false;
      }
      return name.equals("executeUpdate") ? (Object) (int) n : (Object) n;
    }

    private Object wrap(Class<?> type, Object statement, AvroLoad l) {
      Handler h = new Handler(statement, real, l);
      h.connection = connection;
      return Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[] {type}, h);
    }
  }
}
