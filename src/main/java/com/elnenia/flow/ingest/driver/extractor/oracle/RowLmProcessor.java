/*
 * Spools one sequence's mined records to txn_<seq>.tmp in the spool directory. On close it
 * publishes them by renaming the file to txn_<seq>.dat, the name the multi-threaded extractor
 * checks for and reads; abort instead closes and deletes the temp file.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.driver.extractor.RowProcessorIntf;
import com.elnenia.flow.ingest.main.Central;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.SQLException;

public class RowLmProcessor implements RowProcessorIntf{

	protected PrintWriter outTxn;
	protected String keySeq;
	
	public RowLmProcessor(String seq) throws Exception{
		this.keySeq=seq;
		this.outTxn = new PrintWriter(new OutputStreamWriter(new FileOutputStream(getTempFile(keySeq)), "UTF-8"));
	}
	
	@Override
	public void writeRecord(String tab, String xid, String date, String op, String data){
		// Records are pipe-joined as table|xid|date|op|data, the five fields processLine expects.
		outTxn.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
	}
	
	@Override
	public void close() throws Exception {
		outTxn.close();
		if (outTxn.checkError()) {
			throw new IOException("Error writing " + getTempFile(keySeq));
		}
		// Makes up to ten attempts. An existing .dat is deleted first, with a 30 s wait if
		// deletion fails and 10 s after it succeeds; then the temp file is renamed, and a failed
		// rename waits 10 s. After ten failures SQLException is thrown.
		for (int i = 0; i < 10; i++) {
			File f1 = new File(getTempFile(keySeq));
			File f2 = new File(getDatFile(keySeq));
			if (f1.exists() && f2.exists()){
				boolean b = f2.delete();
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLP30,f2.getAbsolutePath() + " deleted");
				if (!b){
					Central.log(LogMessage.LOG_TYPE.INFO, "Unable to delete file" + f2
					.getAbsolutePath() + ", retry " + i + "...");
					Thread.sleep(30000);
					continue;
				}
				else{
					Thread.sleep(10000);					
				}
			}
			boolean b = f1.renameTo(f2);
			if (b) {
				return;
			} else {
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLP29,
						"Unable to rename " + f1.getAbsolutePath() + "("
						+ f1.exists() + ") to " + f2.getAbsolutePath() + "(" + f2.exists()
						+ ") attempt " + i);
				Thread.sleep(10000);
			}
		}
		throw new SQLException("Rename of file failed");		
	}

	@Override
	public void abort(){
		if(outTxn != null){
			outTxn.close();
		}
		File f = new File(getTempFile(keySeq));
		if (f.exists()){
			if(!f.delete()){
				Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.RLP31.format("Unable to delete partial txn file " + f.getAbsolutePath()));
			}
		}
	}
	
	@Override
	public boolean isCloseRetryable(){
		// Always true; calling close again re-closes the writer and repeats the delete and rename
		// steps.
		return true;
	}
	
	/**
	 * Seq "42" gives SPOOL_DIR + "txn_42.tmp", and getDatFile gives "txn_42.dat".
	 */
	public static String getTempFile(String seq)
	{
		return RowProcessor.SPOOL_DIR + "txn_" + seq + ".tmp";
	}

	public static String getDatFile(String seq)
	{
		return RowProcessor.SPOOL_DIR + "txn_" + seq + ".dat";
	}


}
