/*
 * Wraps a Callable that opens the source connection: get calls it on first use and caches the
 * result, while opened returns the cached value without calling it.
 */
package com.elnenia.flow.ingest.webapp.bulk;

import java.util.concurrent.Callable;

// Opens the source connection at most once, lazily, so a body that never needs
// the source never touches it.
final class BulkSourceConn
{
    private final Callable<Object> opener;
    private Object conn;

    BulkSourceConn(Callable<Object> opener)
    {
        if (opener == null)
        {
            throw new IllegalArgumentException("opener must not be null");
        }
        this.opener = opener;
    }

    Object get() throws Exception
    {
        // A null result or a thrown exception leaves conn null, so the next get calls the opener
        // again.
        if (conn == null)
        {
            conn = opener.call();
        }
        return conn;
    }

    // The connection if something already opened it, otherwise null; never opens one.
    Object opened()
    {
        return conn;
    }
}
