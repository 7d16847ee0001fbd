package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.ingest.driver.extractor.MDTable;

/**
 * Supports extractors which do scheduled extracts from a source database.
 */
public interface ScheduledExtractor
{
	/**
	 * Returns true if this extractor supports scheduling.
	 * @return true if extractor is scheduled extraction.
	 */
	public boolean isScheduled();

	/**
	 * Perform a full or later extract.
	 * @param table - table to extract
	 * @param fullLoad - true if full load required.
	 * @param lastUpdCol - last update column.
	 * @param lastAppTime - time of last app table load.
	 * @return batch statistics.
	 * @throws Exception
	 */
	public BatchStatistics extract(MDTable table, boolean fullLoad, String lastUpdCol, String lastAppTime) throws Exception;
}
