/*
 * Queues Oracle redo files to a fixed thread pool of OracleFastMinerThread workers and lets the
 * caller wait for each file's transaction file. Each submission is keyed "fileSeq:startSCN" in
 * seqThreadMap. The caller polls getTxnFileForSeq with that key and reads the SCN values, then
 * calls release to forget the worker or discard to have its transaction file deleted. One shared
 * instance, built on first use, takes its thread count and wait limit from the main config section
 * and the current extractor as its parent.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SchedulerStoppedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicLong;

public class OracleFastMinerPool {

	static OracleFastMinerPool me = null;

	// lm_wait: max minutes to wait for a file to be processed
	public static final String CONFIG_LM_WAIT_MINS = "lm_wait";
	public static final int DEFAULT_LM_THREAD_COUNT = 4;

	static final int DEFAULT_LM_WAIT_MINS = 30;
	HashMap<String, OracleFastMinerThread> seqThreadMap = new HashMap<String, OracleFastMinerThread>();
	ThreadPoolExecutor executor;
	OraclelmExtractor parent;
	int threadCount = DEFAULT_LM_THREAD_COUNT;
	int waitMins = DEFAULT_LM_WAIT_MINS;
	/**
	 * A failed worker is re-queued at most this many times per getTxnFileForSeq call before its
	 * error is thrown.
	 */
	int workerRetries = 2;
	/**
	 * Delay between status checks while waiting for a worker.
	 */
	long pollMs = 10000L;

	private final AtomicLong workerIds = new AtomicLong();

	// table filter snapshot used for both the main queue and every resubmit retry
	volatile List<MDTable> batchTables;

	void setBatchTables(List<MDTable> tables) {
		// Copies the list so later changes by the caller do not alter what queued or resubmitted
		// workers filter on; null stays null.
		batchTables = (tables == null) ? null : new ArrayList<MDTable>(tables);
	}

	public static OracleFastMinerPool getPool() {
		if (me == null)
			me = new OracleFastMinerPool();
		return me;
	}

	private OracleFastMinerPool() {
		String tc = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_MAX_THREADS,
				String.valueOf(DEFAULT_LM_THREAD_COUNT));
		if (tc != null) {
			try {
				// If parsing fails, threadCount keeps its default of 4.
				threadCount = Integer.parseInt(tc);
			} catch (NumberFormatException ex) {
				Central.log(LogMessage.LOG_TYPE.ERROR,
						"Invalid value " + tc + " for " + ConfigManager.CONFIG_SETTINGS_SRC_MAX_THREADS);
			}
		}

		String wait = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, CONFIG_LM_WAIT_MINS, String.valueOf(DEFAULT_LM_WAIT_MINS));
		if (wait != null) {
			try {
				waitMins = Integer.parseInt(wait);
			} catch (NumberFormatException ex) {
				Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value " + wait + " for " + CONFIG_LM_WAIT_MINS);
			}
		}

		parent = (OraclelmExtractor) Central.getExtractor();

		Central.log(LogMessage.LOG_TYPE.INFO,
				"Info(OLM138): Queue with " + threadCount + " threads, max wait " + waitMins + " mins");
		if (executor == null) {
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
		}
	}

	public void addLMFile(String file, String aheadFile, int fileSeq, long lastSCN) {
		// Lets re-set the queue size in case the config file changes
		String tc = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_MAX_THREADS,
				String.valueOf(DEFAULT_LM_THREAD_COUNT));
		if (tc != null) {
			try {
				threadCount = Integer.parseInt(tc);
				// Resizing only happens when the count changes. Going from 4 to 8 raises the
				// maximum to 8 before the core size. Shrinking lowers the core size and leaves the
				// maximum as it is.
				if (executor.getCorePoolSize() != threadCount) {
					// the core size may not exceed the maximum size
					if (threadCount > executor.getMaximumPoolSize())
						executor.setMaximumPoolSize(threadCount);
					executor.setCorePoolSize(threadCount);
					Central.log(LogMessage.LOG_TYPE.INFO, "Info(OFP092): Queue threads set to " + threadCount);
				}
			} catch (NumberFormatException ex) {
				Central.log(LogMessage.LOG_TYPE.ERROR,
						"Invalid value " + tc + " for " + ConfigManager.CONFIG_SETTINGS_SRC_MAX_THREADS);
			}
		}

		// Whole-file request: startSCN 0 and endSCN -1, so fileSeq 12 gets the key "12:0".
		addLMFile(file, aheadFile, fileSeq, lastSCN, 0L, -1L);
	}

	public void addLMFile(String file, String aheadFile, int fileSeq, long lastSCN, long startSCN, long endSCN) {
		String key = fileSeq + ":" + startSCN;
		OracleFastMinerThread prevThread = seqThreadMap.get(key);
		// A key that is still queued or started is not submitted again. A finished or failed one
		// is replaced by a new worker.
		if (prevThread != null && prevThread.runStatus != OracleFastMinerThread.RunStatus.RUN_DONE
				&& prevThread.runStatus != OracleFastMinerThread.RunStatus.RUN_ERROR) {
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OFP090, "Key " + key + " still " + prevThread.runStatus);
			return;
		}

		OracleFastMinerThread thread = new OracleFastMinerThread(this, file, aheadFile, fileSeq, lastSCN, startSCN, endSCN);
		seqThreadMap.put(key, thread);
		executor.submit(thread);
	}

	public String getTxnFileForSeq(String key) {
		OracleFastMinerThread thread = seqThreadMap.get(key);
		int retries = 0;
		long deadline = System.currentTimeMillis() + waitMins * 60000L;
		// Polls every pollMs until the worker reports done. A non-deterministic failure is
		// re-queued through resubmit up to workerRetries times. A deterministic failure, or one
		// past the limit, is thrown as IngestException with the worker's error as cause, and so is
		// a wait past waitMins. A stopped scheduler or an interrupted sleep ends the wait with
		// SchedulerStoppedException.
		while (thread.runStatus != OracleFastMinerThread.RunStatus.RUN_DONE) {
			if (thread.runStatus == OracleFastMinerThread.RunStatus.RUN_ERROR
					&& retries < workerRetries && !RedoParseException.isDeterministic(thread.error)) {
				retries++;
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OFP103.format("Worker for file " + key + " failed with "
						+ thread.error + "; re-queueing (" + retries + "/" + workerRetries + ")"));
				thread = resubmit(key, thread);
				continue;
			}
			if (thread.runStatus == OracleFastMinerThread.RunStatus.RUN_ERROR) {
				Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.OFP102, "encountered processing file " + key);
				throw new IngestException(
						ErrorCode.OFP102.format("Error encountered processing file " + key + ": " + thread.error),
						thread.error);
			}
			if (!Central.getRunning()) {
				throw new SchedulerStoppedException(ErrorCode.OFP106
						.format("Scheduler stopped while waiting for file " + key));
			}
			if (System.currentTimeMillis() >= deadline) {
				throw new IngestException(ErrorCode.OFP102.format("Waited over " + waitMins
						+ " mins for file " + key + ", status " + thread.runStatus), (Throwable) null);
			}
			try {
				Thread.sleep(pollMs);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new SchedulerStoppedException(ErrorCode.OFP106
						.format("Interrupted while waiting for file " + key));
			}
		}
		// The worker sets RUN_DONE only after runTask returns, so this reads the file name it
		// recorded.
		return thread.txnFile;
	}

	public void release(String key) {
		// Forgets the worker without touching its transaction file.
		seqThreadMap.remove(key);
	}

	public void discard(String key) {
		// Removes the worker and marks it abandoned, so its transaction file is deleted now or
		// when it finishes.
		OracleFastMinerThread thread = seqThreadMap.remove(key);
		if (thread != null) {
			thread.abandon();
		}
	}

	long nextWorkerId() {
		// Starts at 1 and is atomic, so ids stay distinct even when workers are created from
		// different threads.
		return workerIds.incrementAndGet();
	}

	// failed worker is replaced in the seqThreadMap and no TXN file is deleted.
	// caller's poll loop will pick up the new worker
	OracleFastMinerThread resubmit(String key, OracleFastMinerThread failed) {
		// The replacement keeps the failed worker's file and SCN range but gets a new worker id,
		// and so a differently named transaction file.
		OracleFastMinerThread thread = new OracleFastMinerThread(this, failed.logFile, failed.aheadFile,
				failed.fileSeq, failed.lastSCN, failed.startSCN, failed.endSCN);
		seqThreadMap.put(key, thread);
		executor.submit(thread);
		return thread;
	}

	public long getLastSCNInFileForSeq(String key) {
		OracleFastMinerThread thread = seqThreadMap.get(key);
		// Both getters need a worker stored under the key. lastSCNInFile is the value parseLogFile
		// returned.
		return thread.lastSCNInFile;
	}

	public long getLastSCNForSeq(String key) {
		OracleFastMinerThread thread = seqThreadMap.get(key);
		return thread.lastSCN;
	}

	public OraclelmExtractor getParent() {
		return parent;
	}

}
