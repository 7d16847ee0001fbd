/*
 * Mines one log file for a numbered key on behalf of an OraclelmremmultiExtractor, using the
 * parent's parameters and job record. processKey does the work. run then calls the parent's
 * setDone or setError with the key number, and any failure prints its stack trace and is logged.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.main.Central;

import java.util.List;

public class LMThread extends OraclelmremExtractor implements Runnable {

	static List<MDTable> list = null;

	static boolean isInfo = false;

	OraclelmremmultiExtractor parent;
	String lmFile;
	String dadicFile;
	int keySeq;

	public LMThread(OraclelmremmultiExtractor ext, String file, String dadic, int key) {
		parent = ext;
		lmFile = file;
		dadicFile = dadic;
		keySeq = key;
		// Settings are read from the parent, so all workers of one parent see the same parameters.
		params = ext.getParams();
	}

 	public void run() {
		try {
			runTask();
			parent.setDone(keySeq);
		} catch (Exception ex) {
			ex.printStackTrace();
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.LMT38, "processing key " + keySeq + " " + ex);
			parent.setError(keySeq);
		}
    }

	protected RowProcessorIntf getRowProcessor() throws Exception {
		return new RowLmProcessor("" + keySeq);
	}

	/**
	 * Ignores seq and keeps only the part of lmFile after the last slash, placed under the lmdir
	 * parameter. For example, "/arch/redo_12.log" with lmdir "/tmp/lm" gives
	 * "/tmp/lm/redo_12.log". With no slash, lastIndexOf returns -1 and the whole name is kept.
	 */
	protected String getLMLogFile(String seq) {
		int inx = lmFile.lastIndexOf("/");
		String s = lmFile.substring(inx + 1);
		return params.get("lmdir") + "/" + s;
	}

	public void runTask() throws Exception {
		long now = System.currentTimeMillis();
		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Start " + Thread.currentThread().getName());

		processKey("" + keySeq);

		if (isInfo)
			Central.log(LogMessage.LOG_TYPE.INFO, "Info: Completed " + Thread.currentThread().getName() + " in "
					+ ((System.currentTimeMillis() - now + 500) / 1000) + "s");
	}

	@Override
	public JobRecord getJobRecord() {
		return parent.getJobRecord();
	}

}
