/*
 * Declares one method, getStage, which reports a stage name as text.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

public interface Watchable {
	String getStage();
}
