/*
 * Full Oracle extraction that also reports itself as multi-delta by table.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

public class OraclefullMultiExtractor  extends OraclefullExtractor {
	public boolean isMultiDeltaByTable()
	{
		return true;
	}
}
