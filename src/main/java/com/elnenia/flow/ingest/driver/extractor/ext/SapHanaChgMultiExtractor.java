/*
 * Inherits HANA trigger-based change extraction, reporting per-table multi-delta mode as enabled.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

public class SapHanaChgMultiExtractor extends SapHanaChgExtractor {
	
	@Override
	public boolean isMultiDeltaByTable() {
		return true;
	}

}
