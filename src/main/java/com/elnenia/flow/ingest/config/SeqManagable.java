/*
 * Sequence store that allocates export file ids and follows each file through generation,
 * processing and confirmation. A file id comes from createNewFileId; getNextProcessFileId hands
 * out the next file while keeping its state until processedFile confirms it, and
 * hasUnprocessedFiles reports whether any are still waiting. Per-table calls record initial, delta
 * and skipped extracts, loads and rollbacks, which later answer the isInitial… and getLast…
 * queries. Savepoints are read and set by file id, and setSavepointUnlessExtracting reports its
 * outcome as a SavepointResult.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.ingest.driver.BatchStatistics;

import java.util.Date;
import java.util.List;

/**
 * Interface provided to the info repository to manage the sequence
 * of operations performed during this process.
 * The sequence tracks the history of the different events such 
 * as table extractions, bundle generation, bundle reloaded, etc.
 * 
 *
 */
public interface SeqManagable {
	
	/**
	 * Spool state of a file.
	 */
	enum SpoolState { Unpublished, Queued, Terminal }

	/**
	 * Record the generation of the specified file.
	 */
	boolean generateFile(int nextFileId);

	/**
	 * Report whether the specified file can be published.
	 */
	boolean canPublishFile(int fileId);

	/**
	 * Return the spool state of the specified file.
	 */
	SpoolState getSpoolState(int sequenceNum);

	/**
	 * Result of requesting a savepoint.
	 */
	enum SavepointResult {
		/**
		 * The savepoint was set.
		 */
		APPLIED,
		/**
		 * Reported when an extract cycle is in progress and the savepoint is therefore not set.
		 */
		EXTRACT_IN_PROGRESS,
		NOT_PERSISTED
	}

	/**
	 * Create and store the next unique file ID in the list of
	 * generated files.
	 * @return New file ID generated.
	 */
	int createNewFileId();

	/**
	 * Return the last file ID stored in the list of generated files.
	 * @return Last file ID generated.
	 */
	int getCurrentFileId();

	/**
	 * Update the file as processed (records were loaded and confirmed 
	 * for all tables in this file) by removing it from the list of 
	 * unprocessed files and marking it as processed.
	 * @param fileId File ID to mark as processed.
	 * @return Whether file was marked as processed.
	 */
	boolean processedFile(int fileId);

	/**
	 * Return the next "processed" file ID and remove it from the list
	 * of unprocessed files.  The state is preserved until the file is actually
	 * marked as processed (after confirmation).
	 * @return File ID of the next file ID marked as processed.
	 */
	int getNextProcessFileId();
	
	/**
	 * Return a flag indicating if there are processed files
	 * that have not been confirmed.
	 * @return Flag indicating if there are unprocessed files.
	 */
	boolean hasUnprocessedFiles();

	/**
	 * Record the specified operator bookmark.
	 */
	boolean recordOperatorBookmark(String bookmark);

	/**
	 * Discard the specified file.
	 */
	boolean discardFile(int fileId);

	/**
	 * Mark a table as having been initially synchronized.
	 * @param tab Name of the table that was initially synchronized.
	 * @param maxkey Maximum key of the table.
	 * @param lastTs Time of the operation.
	 */
	public void skipInitialTableExtract(String tab, String maxkey, Date lastTs);
	
	/**
	 * Remove table from the list of initially synchronized tables.
	 * @param tab Name of the table that should be removed.
	 */
	public void resetTableExtract(String tab);
	
	/**
	 * Record that an initial extract has been completed for the table specified.
	 * @param tab Name of the table that was initially exported.
	 * @param lastTs Maximum key value of the records exported to file. 
	 * @param fileId Export file ID associated to this table.
	 * @param since Time the extract occurred.
	 * @param recCount Record count exported for the table.
	 */
	public void initialTableExtractDone(String tab, String lastTs, int fileId, Date since, long recCount);

	/**
	 * Record that the specified table has been fully loaded at the specified
	 * position (fileId).
	 * @param fileId File ID that was loaded.
	 * @param tab Name of the table that was loaded.
	 */
	public void loadedTable(int fileId, String tab);

	/**
	 * Record a rollback of the specified table.
	 * 
	 * @param tab      Name of the table.
	 */
	void rollbackTable(String tab);

	/**
	 * Return whether initial extract is done for the server.
	 * @return Flag indicating whether initial sync has been done.
	 */
	public Boolean isInitialExtractDone();

	/**
	 * Return whether initial extract is done for a specific table.
	 * @param tab Name of the table that was initially exported.
	 * @return Flag indicating whether initial sync has been done for this table.
	 */
	public Boolean isInitialTableExtractDone(String tab);

	/**
	 * Record that initial extract was completed successfully.
	 * @param fileId Initial extract file ID.
	 * @param lastTs Timestamp of the last delta extract during initial extract.
	 * @param since Time the extract occurred.
	 */
	public void initialExtractDone(int fileId, String lastTs, Date since);
	
	/**
	 * Returned the last delta extract done.
	 * @return Timestamp of the last delta extract recorded.
	 */
	public String getLastDelta();

	/**
	 * Return the timestamp of the last initial table extracted.
	 * @param tab Name of the table to check.
	 * @return Timestamp of the table last initially extracted.
	 */
	public String getLastTableExtract(String tab);

	/**
	 * Update the sequence with the details of the delta extract done for the table
	 * at the time and file ID specified.
	 * @param tab Name of the table.
	 * @param lastTs Last timestamp (from time) of the extraction.
	 * @param fileId File ID last written with the extract.
	 * @param since Time the delta extract occurred.
	 * @param recCount Record count exported for the table.
	 */
	public void deltaExtractDone(String tab, String lastTs, int fileId, Date since, long recCount);

	/**
	 * Update the sequence with the details of the table delta extract done for the
	 * table at the time and file ID specified.
	 * @param tab Name of the table.
	 * @param lastTs Last timestamp (from time) of the extraction.
	 * @param lastTsTo Last timestamp (to) of the extraction.
	 * @param fileId File ID last written with the extract.
	 * @param since Time the delta extract occurred.
	 * @param recCount Record count exported for the table.
	 */
	public void deltaTableExtractDone(String tab, String lastTs, String lastTsTo, int fileId, Date since, long recCount);

	/**
	 * Add the specified batch in the processed batch queue in memory.
	 * @param batch Processed batch to append.
	 */
	public void addBatch(BatchStatistics batch);
	
	/**
	 * Return the batch information for the table specified.  
	 * @param tabName Name of the table to lookup.
	 * @return BatchStatistics object containing the statistics about this table (or 
	 * null if nothing found).
	 */
	public BatchStatistics getBatch(String tabName);
	
	/**
	 * Return the list of savepoints.
	 */
	public List<SeqBatch> getSavepoints();

	/**
	 * Set a savepoint at the specified file ID.
	 */
	public void setSavepoint(int fileId);

	/**
	 * Start an extract cycle.
	 */
	public void startExtractCycle();

	/**
	 * Set a savepoint unless an extract cycle is in progress.
	 */
	public SavepointResult setSavepointUnlessExtracting(int fileId, boolean purge);

}
