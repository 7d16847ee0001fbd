/*
 * Change-tracking extractor that reports multi-delta extraction by table.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

public class MsjdbcchgtrkMultiExtractor extends MsjdbcchgtrkExtractor {

    @Override
    public boolean isMultiDeltaByTable() {
        return true;
    }
}
