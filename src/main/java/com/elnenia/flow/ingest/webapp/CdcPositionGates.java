/*
 * Checks live scheduler, CDC and extract state against the edit preconditions and reports every
 * one that fails as a Blocker with its code and user message. ReadResponse relies on that list to
 * decide whether editing is allowed. The checks consult Central for the scheduler, sequence
 * manager and extractor, and Main for the SO process.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlFastExtractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Main;
import com.elnenia.flow.ingest.main.SOProcess;

import java.util.ArrayList;
import java.util.List;

/* Preconditions for editing the CDC bookmark. Reads live state without changing it:
*  scheduler off, CDC idle, initial extract completed,
*  and a supported CDC source type (MySQL fast or PostgreSQL). */
final class CdcPositionGates
{
	static final String MSG_SCHEDULER_ON = "Turn off the scheduler before editing the CDC bookmark.";
	static final String MSG_CDC_NOT_IDLE = "Wait until CDC is idle before editing the CDC bookmark.";
	static final String MSG_NO_INITIAL_EXTRACT = "Complete the initial extract before editing the CDC bookmark.";
	static final String MSG_UNSUPPORTED_SOURCE = "Editing the CDC bookmark is not supported for this source type.";

	// Reason the connection identity can no longer be changed after the initial extract.
	static final String MSG_CDC_IDENTITY_LOCKED = "The initial extract has completed, so the host and port (and on PostgreSQL the replication slot and decoding plugin) can no longer be changed here. Use Edit next to Port to change them together with a new CDC bookmark.";

	private CdcPositionGates()
	{
	}

	/** Returns the blockers currently preventing a bookmark edit, in gate order. */
	static List<CdcPositionContract.Blocker> getBlockers(String sourceType)
	{
		// Every gate is evaluated with no early return, so the result lists all failing gates, not
		// just the first.
		List<CdcPositionContract.Blocker> blockers = new ArrayList<>();
		if(Central.getRunning())
			add(blockers, CdcPositionContract.Code.SCHEDULER_ON, MSG_SCHEDULER_ON);
		if(isCdcNotIdle(sourceType))
			add(blockers, CdcPositionContract.Code.CDC_NOT_IDLE, MSG_CDC_NOT_IDLE);
		if(!isInitialExtractDone())
			add(blockers, CdcPositionContract.Code.NO_INITIAL_EXTRACT, MSG_NO_INITIAL_EXTRACT);
		if(!CdcPositionContract.isSupportedSource(sourceType))
			add(blockers, CdcPositionContract.Code.UNSUPPORTED_SOURCE, MSG_UNSUPPORTED_SOURCE);
		return blockers;
	}

	private static void add(List<CdcPositionContract.Blocker> blockers, CdcPositionContract.Code code, String message)
	{
		blockers.add(new CdcPositionContract.Blocker(code, message));
	}

	/** Whether the initial extract completed. */
	static boolean isInitialExtractDone()
	{
		SeqManagable seq = Central.getSeqManager();
		// A missing sequence manager, or any result other than TRUE, counts as not done, so that
		// gate blocks.
		return seq != null && Boolean.TRUE.equals(seq.isInitialExtractDone());
	}

	/** Whether CDC is busy: the SO process is not idle, unprocessed files remain,
	 *  or, for MySQL fast, the extractor's dump is not done. */
	static boolean isCdcNotIdle(String sourceType)
	{
		SOProcess so = Main.getSOProcess();
		// A missing SO process or sequence manager does not make CDC count as busy; only an
		// existing, active one does.
		if(so != null && !so.isIdle())
			return true;
		SeqManagable seq = Central.getSeqManager();
		if(seq != null && seq.hasUnprocessedFiles())
			return true;
		// The dump check applies only to the MySQL fast source; for other types this step is
		// false.
		return CdcPositionContract.SOURCE_MYSQL_FAST.equals(sourceType) && isFastDumpNotDown();
	}

	private static boolean isFastDumpNotDown()
	{
		DbExtractor extractor = Central.getExtractor();
		// instanceof is false for a null extractor or one of another type, so only a MySQL fast
		// extractor can report the dump as not done.
		return extractor instanceof MysqlFastExtractor && ((MysqlFastExtractor) extractor).isDumpNotDown();
	}
}
