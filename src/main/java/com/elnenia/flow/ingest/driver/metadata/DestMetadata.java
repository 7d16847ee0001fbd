/*
 * Base for destination metadata: a single required schema field, and connection methods that
 * return null until a subclass overrides them.
 */
package com.elnenia.flow.ingest.driver.metadata;

import java.sql.Connection;

public abstract class DestMetadata extends JdbcMetadata {
    String fields[][] = { { "schema", "text20", "Schema", "Y" }, };



    public String[][] getFields() {
        return fields;
    }

    public Connection createConn() throws Exception { return null; } // to be overriden
    public String testConn() { return null; } // to be overriden
    public String getDriver() { return null; } // to be overriden
    public String getDbUrl() { return null; } // to be overriden
}
