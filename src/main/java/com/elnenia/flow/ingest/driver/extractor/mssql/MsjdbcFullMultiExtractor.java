/*
 * Same full SQL Server extraction, with multi-delta by table switched on.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

public class MsjdbcFullMultiExtractor  extends MsjdbcFullExtractor {

    @Override
    public boolean isMultiDeltaByTable() {
        return true;
    }
    
}
