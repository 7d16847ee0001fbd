/*
 * Runs one numbered key of an Oracle log-mining job on its own thread for a parent
 * OraclelmmultiExtractor. The parent supplies parameters, connections, the PD flag and the job
 * record, so every worker uses the parent's resources while processKey does the mining. run
 * reports the outcome to the parent through setDone or setError with the key number, which is how
 * the parent learns that each worker has finished.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ExpiredLogException;

import java.sql.Connection;
import java.util.List;

// code for multiple thread processing for oraclelm
public class LMLocalThread extends OraclelmExtractor implements Runnable {

	static List<MDTable> list = null;

	static boolean isInfo = false;

	OraclelmmultiExtractor parent;
	int keySeq;

	public LMLocalThread(OraclelmmultiExtractor ext, int key) {
		parent = ext;
		keySeq = key;
		params = ext.getParams();
		// The name is built once here and applied to the executing thread in run, because the
		// constructor runs on the thread that creates the worker.
		setThreadName(createThreadName());
	}

	protected Connection getLMConn(boolean errExit) throws Exception {
		return parent.getLMConn(errExit);
	}

	protected Connection getDBConn(boolean errExit) throws Exception {
		return parent.getDBConn(errExit);
	}

	protected boolean isPD() {
		return parent.isPD();
	}

	public void run() {
		Thread.currentThread().setName(getThreadName());
		try {
			runTask();
			parent.setDone(keySeq);
		} catch (Exception ex) {
			// Expired logs skip the stack trace, but every failure is still logged and reported to
			// the parent.
			if (!(ex instanceof ExpiredLogException))
				ex.printStackTrace();
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.LMT38, "processing key " + keySeq + " (" + stage + ")" + ex);
			parent.setError(keySeq);
		}
	}

	protected RowProcessorIntf getRowProcessor() throws Exception {
		return new RowLmProcessor("" + keySeq);
	}

	public void runTask() throws Exception {
		long now = System.currentTimeMillis();
		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Start " + Thread.currentThread().getName());

		processKey("" + keySeq);

		// Adding 500 before dividing rounds to the nearest second: 1499 ms logs 1s and 1500 ms
		// logs 2s.
		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Completed " + Thread.currentThread().getName() + " in "
					+ ((System.currentTimeMillis() - now + 500) / 1000) + "s");
	}

	@Override
	public JobRecord getJobRecord() {
		return parent.getJobRecord();
	}

	protected boolean showMessage() {
		return true;
	}
	

}
