package com.elnenia.flow.ingest.driver;

/**
 * Supports extractors which extract in one pass based on sequential keys.
 */
public interface ScheduledCombinedExtractor
{
	/**
	 * Returns true if this extractor supports scheduling.
	 * @return true if extractor is scheduled extraction.
	 */
	public boolean isScheduled();

	/**
	 * Returns the next key which can be used by the extractor.  
	 * @param serverKey - key to start from, may be null.
	 * @return next key.
	 * @throws Exception
	 */
	public String getNextKey(String serverKey) throws Exception;
	
	/**
	 * Perform an extract from fromKey to toKey.
	 * @param fromKey - lowest key to extract from.
	 * @param toKey - upper key to extract to.
	 * @return batch statistics.
	 * @throws Exception
	 */
	public BatchStatistics processKeyRange(String fromKey, String toKey) throws Exception;
	
    /**
     * Returns true to indicate the extractor needs to catch up.
     * @return true if in catch-up mode.
     */
    public boolean inCatchupMode();
}
