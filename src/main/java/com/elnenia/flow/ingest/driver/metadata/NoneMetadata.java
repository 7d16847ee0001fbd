/*
 * Metadata with no configuration fields, whose connection test always reports success by returning
 * null.
 */
package com.elnenia.flow.ingest.driver.metadata;

import com.elnenia.flow.ingest.driver.Metadata;

/**
 * 
 * Metadata without configuration fields
 *
 */
public class NoneMetadata extends Metadata 
{
	String fields[][] = {
	};
	
	
	public String[][] getFields() { return fields; }

    public String testConn() {
        return null;
    }
}
