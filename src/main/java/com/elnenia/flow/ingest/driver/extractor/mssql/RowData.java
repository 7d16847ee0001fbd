/*
 * Holds a row's columns and, after index() is called, a second list of those same columns sorted
 * by colorder in ascending order.
 */
package com.elnenia.flow.ingest.driver.extractor.mssql;

import java.util.ArrayList;
import java.util.Comparator;

public class RowData {

    public ArrayList<ColumnInfo> colList;
    
    public ArrayList<ColumnInfo> colOrderList = new ArrayList<>();

  
    public void index() {
		colOrderList.addAll(colList);
		colOrderList.sort(new Comparator<ColumnInfo>() {
			@Override
			public int compare(ColumnInfo a, ColumnInfo b) {
				return a.colorder - b.colorder;
			}
		});
    }
}
