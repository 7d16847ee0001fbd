/*
 * Mutable public-field carrier for one table's load outcome: file, success and message, source
 * date, source and destination row counts, size and table names.
 */
package com.elnenia.flow.ingest.db;

import java.util.Date;

public class TableResult {
    public String fileName;

    public boolean success;

    public boolean extract = false;

    public boolean init = false;

    public String msg;

    public Date srcDate;

    public long appCount;

    public long insCount;

    public long updCount;

    public long delCount;

    public long dstInsCount;

    public long dstUpdCount;

    public long dstDelCount;

    public long dataSize;

    public boolean created = false;

    public String baseTable;

    public String fullPartitionTable;

    public String partitionKey;

    public String destTable;

    /**
     * Example: counts 1, 2, 3, 4 and 5, 6, 7 with 100 bytes give [S A=1,I=2,U=3,D=4][D
     * I=5,U=6,D=7][Size=100 bytes].
     */
    public String countToString() {
        return "[S A=" + appCount +
                ",I=" + insCount +
                ",U=" + updCount +
                ",D=" + delCount +
                "]" +
                "[D I=" + dstInsCount +
                ",U=" + dstUpdCount +
                ",D=" + dstDelCount +
                "]" +
                "[Size=" + dataSize + " bytes]";
    }
}
