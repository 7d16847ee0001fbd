/*
 * Extractor contract: schedule check, next key from the current one, and processing a key into
 * statistics.
 */
package com.elnenia.flow.ingest.driver;

public interface ContinuousExtractor {
  public boolean isScheduled();
  
  public String getNextKey(String currentKey);
  
  public BatchStatistics processKey(String newToKey) throws Exception;
  
}
