/*
 * Shared JDBC connection handling for metadata drivers. Subclasses supply the driver class, URL
 * and field list, and createConn loads the driver and connects with the uid and pwd parameters.
 * createConnRetry wraps that in three attempts ten seconds apart and then refuses new attempts for
 * five minutes. getConnection keeps one cached connection and checks it with a probe query before
 * each reuse. getMaxId runs a schema-qualified query on that cached connection under a lock.
 */
package com.elnenia.flow.ingest.driver.metadata;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.Metadata;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.JdbcDriverLoader;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class JdbcMetadata extends Metadata {

    public static final long CONN_RETRY_MS = 10000;  // 10 seconds retry time for database connection loss
    public static final long CONN_BACKOFF  = 5*60*1000;    // 5 minutes backoff time to try database connection (after retries are done)

    public static final String CONFIG_DB_HOST = "host";
    public static final String CONFIG_DB_PORT = "port";
    public static final String CONFIG_DB_DB = "db";
    public static final String CONFIG_DB_UID = "uid";
    public static final String CONFIG_DB_PWD = "pwd";
    public static final String CONFIG_DB_SCHEMA = "schema";
    public static final String CONFIG_DB_OPTIONS = "options";


    public abstract String[][] getFields() ;

    public abstract String getDriver();

    public abstract String getDbUrl();

    /**
     * Validate connection attempt
     * @return error text if exists
     */
    public String testConn() {
        // Returns null on success and error text otherwise; a working connection is closed at
        // once, because only the attempt matters.
        try {
            Connection c = createConn();
            if (c == null)
                return "Unable to create connection."  + "Check log";
            c.close();
            return null;
        } catch (Exception ex) {
            return ex.getMessage();
        }
    }

    /**
     * On success the returned status has no error set; any exception is printed and its message
     * becomes an "E" error.
     */
    public ConnectionStatus testConnForError() {
        ConnectionStatus error = new ConnectionStatus();
        try {
            Connection c = createConn();
            c.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            error.setError(null, "E", ex.getMessage(), null);
        }
        return error;
    }

    /**
     * Time in milliseconds when the last full retry cycle failed. At 0 the first call to
     * createConnRetry always tries to connect.
     */
    long lastBadConn = 0;

    public Object createDbConn() throws Exception {
        return createConn();
    }

    /**
     * Create connection to database
     * @return Connection
     * @throws Exception
     */
    public Connection createConn() throws Exception {

        try {
            JdbcDriverLoader.load(getDriver());
        } catch (ClassNotFoundException ex) {
            // createConnRetry matches this exact message prefix to stop retrying at once, since a
            // missing driver will not appear between attempts.
            throw new Exception("Driver not found for " + ex.getMessage());
        }

        // Credentials come from params under the uid and pwd keys.
        Connection c = DriverManager.getConnection(getDbUrl(), params.get(CONFIG_DB_UID), params.get(CONFIG_DB_PWD));
        return c;
    }

    public void closeDbConn(Object conn) throws Exception {
        ((Connection) conn).close();
    }

    /**
     * Create connection for metadata database, retrying a few times
     * @return the connection or NULL
     */
    public Object createConnRetry() {

        // Backoff: within five minutes of a failed retry cycle this returns null without
        // connecting. For example, if a cycle failed at time t, a call at t+4 min gets null and a
        // call at t+5 min tries again.
        if (System.currentTimeMillis() - lastBadConn < 5 * 60 * 1000)
            return null;
        // Up to three attempts. Each failed attempt sleeps 10 s, including the last one, so a
        // fully failed cycle takes about 30 s before lastBadConn is set.
        for (int i = 1; i <= 3; i++)
        {
            try {
                Object conn = createDbConn();
                return conn;
            } catch (Exception ex) {
                if (ex.getMessage() != null && ex.getMessage().startsWith("Driver not found for ")) {
                    // A missing driver returns null without setting lastBadConn, so every later
                    // call tries again at once.
                    Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JMD070, ex);
                    return null;
                }
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.JMD073, "Connection error " + ex);
                Central.log(LogMessage.LOG_TYPE.INFO, "Retry connection attempt " + i + " in 10 seconds...");
                if ( i >= 3) {
                    Central.sendTopicMessage("MDT500", "Flow: Error - keep retrying", "Exception: " + ex.getCause() + "\nStage(MDT500): None\nError connecting to Metadata Database");
                }

                try {
                    // An interrupt restores the flag and stops further attempts.
                    Thread.sleep(CONN_RETRY_MS);
                } catch (InterruptedException ex1) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }

        // Set only after all attempts fail. This starts the five-minute window checked above.
        lastBadConn = System.currentTimeMillis();
        return null;
    }

    /**
     * Connection cached across getConnection calls. A null value means the next call creates one
     * through createConnRetry.
     */
    private Connection conn_ = null;

    protected Connection getConnection() {
        // A connection that fails the probe is closed quietly and dropped, so a new one is created
        // below.
        if (conn_ != null && !isValid(conn_)) {
            try {
                conn_.close();
            }
            catch (SQLException ex) {

            }
            finally
            {
                conn_ = null;
            }
        }

        if (conn_ == null) {
            // May be null while inside the backoff window or after failed attempts; callers must
            // handle null.
            conn_ = (Connection) createConnRetry();
            try {
                if (conn_ != null) {
                    // Each statement commits on its own. If setting this fails, the connection is
                    // dropped without being closed and a new one is made next call.
                    conn_.setAutoCommit(true);
                }
            }
            catch (SQLException ex) {
                conn_ = null;
            }
        }

        return conn_;
    }


    /**
     * Replaces every "{s}" with "schema." or, when schema is null, removes it. For example,
     * getSql("app", "SELECT max(id) FROM {s}t") gives "SELECT max(id) FROM app.t".
     */
    public static String getSql(String schema, String s) {
        int inx;
        while ( (inx = s.indexOf("{s}")) != -1) {
            s = s.substring(0,inx) + (schema==null?"":schema+".") + s.substring(inx+"{s}".length());
        }
        return s;
    }

    public abstract void createTab(String tabName, String schema) throws SQLException;

    /**
     * Lock guarding getMaxId in addition to the method's own synchronization.
     */
    Object idLock = new Object();

    /**
     * Run SQL to get the max id
     * @param sql
     * @return
     */
    public synchronized long getMaxId(String sql) throws SQLException {
        // Returns 0 when no connection is available or the query yields no row; otherwise returns
        // the first column of the first row.
        synchronized (idLock) {
            long maxId = 0;

            Connection conn = getConnection();
            if (conn == null)
                return 0;
            // The configured schema fills the placeholders through DbAccess.getSql.
            String s = DbAccess.getSql(params.get(CONFIG_DB_SCHEMA), sql);
            try (PreparedStatement stmt = conn.prepareStatement(s);
                 ResultSet rs = stmt.executeQuery();) {

                if (rs.next()) {
                    maxId = rs.getLong(1);
                }
            } catch (SQLException ex) {
                Central.log(LogMessage.LOG_TYPE.ERROR, com.elnenia.flow.common.custlog.ErrorCode.DBA197, "getting max id " + ex);
                // Logged here and then rethrown, so the caller still sees the failure.
                throw ex;
            }

            return maxId;
        }
    }

    /**
     * Probes with "SELECT NOW()". Any SQLException means invalid; the returned value itself is not
     * checked.
     */
    private boolean isValid(Connection c) {

        try {

            try (PreparedStatement stmt = c.prepareStatement("SELECT NOW()");
                 ResultSet rs = stmt.executeQuery();) {

                rs.next();
                return true;
            }
        } catch (SQLException ex) {
            return false;
        }
    }
}
