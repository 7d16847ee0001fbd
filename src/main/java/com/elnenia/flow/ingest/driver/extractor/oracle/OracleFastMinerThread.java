/*
 * Parses one redo log file, or an SCN range of it, on a pool thread and records the resulting
 * transaction file and last SCN for OracleFastMinerPool. Connections, parameters, the PD flag and
 * the job record come from the pool's parent extractor. The pool reads runStatus, error and
 * txnFile while polling, and discard may call abandon at any time, so completion and cleanup are
 * coordinated through the volatile runStatus and abandoned flags.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ExpiredLogException;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

// worker thread that parses one redo log file for OracleFastMinerPool
public class OracleFastMinerThread extends Oraclelmredo19Extractor implements Runnable {

	static List<MDTable> list = null;

	static boolean isInfo = false;

	public enum RunStatus { RUN_QUEUED, RUN_STARTED, RUN_ERROR, RUN_DONE }

	OracleFastMinerPool pool;
	
	String logFile;
	String aheadFile;

	long startSCN;
	long endSCN;
	long lastSCN;
	long lastSCNInFile;

	int fileSeq;

	String txnFile;
	/**
	 * Moves from QUEUED to STARTED, then to DONE or ERROR. It is volatile, and error and txnFile
	 * are written before it, so a reader that sees DONE or ERROR also sees them.
	 */
	volatile RunStatus runStatus;
	Exception error;
	// Set by the pool's discard so a worker that finishes afterwards deletes its txn file
	volatile boolean abandoned;

	//unique per worker (including resubmits) so concurrent attempts on the same file
	//cannot clobber each other's unapplied-transaction files
	final long workerId;

	public OracleFastMinerThread(OracleFastMinerPool pool, String logFile, String aheadFile, int fileSeq, long lastSCN, long startSCN, long endSCN) {
		this.pool = pool;
		this.logFile = logFile;
		this.aheadFile = aheadFile;
		this.fileSeq = fileSeq;
		this.lastSCN = lastSCN;
		this.startSCN = startSCN;
		this.endSCN = endSCN;
		this.params = pool.getParent().getParams();
		this.runStatus = RunStatus.RUN_QUEUED;
		this.workerId = pool.nextWorkerId();
		java.util.List<MDTable> batchTables = pool.batchTables;
		// Takes a private copy of the pool's batch table snapshot into the inherited list field,
		// so a later setBatchTables leaves this worker's filter unchanged.
		super.list = (batchTables == null) ? null : new ArrayList<MDTable>(batchTables);
	}

	void abandon() {
		this.abandoned = true;
		// The flag is set before the status is read, while run sets the status before reading the
		// flag. Both are volatile, so at least one side deletes the file and both may; the exists
		// check then skips a file already gone.
		if (this.runStatus == RunStatus.RUN_DONE || this.runStatus == RunStatus.RUN_ERROR) {
			//worker already finished and published its file (or failed without one)
			deleteTxnFile();
		}
		//otherwise the running worker checks abandoned when it completes and cleans up
	}

	private void deleteTxnFile() {
		if (this.txnFile == null)
			return;
		File f = new File(this.txnFile);
		// A file that no longer exists is skipped, and a failed delete is only logged.
		if (f.exists() && !f.delete())
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OFP105.format("Unable to delete unapplied txn file " + f.getAbsolutePath()));
	}
	
	protected Connection getLMConn(boolean errExit) throws Exception {
		return pool.getParent().getLMConn(errExit);
	}	

	protected Connection getDBConn(boolean errExit) throws Exception {
		return pool.getParent().getDBConn(errExit);
	}
	
	protected boolean isPD() {
		return pool.getParent().isPD();
	}


	public void run() {
	  	runStatus = RunStatus.RUN_STARTED;
		try {
			runTask();
			runStatus = RunStatus.RUN_DONE;
		} catch (Exception ex) {
			if ( !(ex instanceof ExpiredLogException) )
				ex.printStackTrace();
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.LMT38, "processing key " + fileSeq + " (" + stage + ")" +  ex);
			error = ex;
			runStatus = RunStatus.RUN_ERROR;
		}
		// Checked after the final status is set, so a discard that arrived during the run still
		// removes the file.
		if (abandoned)
			deleteTxnFile();
    }	

	protected RowProcessorIntf getRowProcessor() throws Exception {
		//name the TXN file after lastSCN plus the worker id so each worker gets a distinct file
		String name = lastSCN + "_" + workerId;
		RowLmProcessor rp = new RowLmProcessor(name);
		// Recorded as soon as the processor is created, so cleanup can find the file even if
		// parsing later fails.
		txnFile = rp.getDatFile(name);
		return rp;
	}

	public void runTask() throws Exception {
		long now = System.currentTimeMillis();
		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Start " + Thread.currentThread().getName());

		BatchStatistics er = new BatchStatistics();
		
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(OFT096): Processing file " + fileSeq);
		
        Connection connLM = null;
		Connection connDB = null;
		try {
			// Each worker opens its own connections through the parent and wraps them with the
			// redo timeout before parsing.
			connLM = withRedoTimeout(getLMConn(true));
			connDB = withRedoTimeout(getDBConn(true));
			//LOB fetches during parsing use this worker's DB connection
			xmlFetchConn = connDB;
			// lastSCNInFile is set only when parsing returns normally.
			lastSCNInFile = parseLogFile(connLM, connDB, er, this.logFile, startSCN, endSCN);
		} finally {
			// Cleared before the connections close, so no fetch uses a closed connection. Close
			// errors are ignored so they cannot replace a parsing error.
			xmlFetchConn = null;
			try {
				if(connDB != null) connDB.close();
            } catch (Exception ex) {}
            try {
				if (connLM != null ) connLM.close();
			} catch (Exception ex) {}
		}

		// Adding 500 before dividing rounds to the nearest second: 2499 ms logs 2s.
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(OFT096): Processed file " + fileSeq + " in " + ((System.currentTimeMillis() - now + 500)/1000) + "s");
		
		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Completed " + Thread.currentThread().getName() + " in " + ((System.currentTimeMillis() - now + 500) / 1000) + "s");
		 
	}
	

	@Override
	public JobRecord getJobRecord() {
		return pool.getParent().getJobRecord();
	}

	protected boolean showMessage() {
		 return true;
	}

}
