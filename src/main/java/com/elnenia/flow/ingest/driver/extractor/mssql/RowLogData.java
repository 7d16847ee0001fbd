/*
 * Plain holder for one row's raw parts: fixed-length bytes, null bitmap, variable-length column
 * values and allocation unit name.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

public class RowLogData
{
    public byte[] fixedData;
    public byte[] nullBitmap;
    public byte[][] variableData;
    public String allocUnitName;   
}
