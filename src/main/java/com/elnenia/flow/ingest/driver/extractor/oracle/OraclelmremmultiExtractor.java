/*
 * Schedules log mining of archive sequences on a fixed thread pool and returns finished sequences
 * one at a time as extraction keys. getNextKey has startNextFile submit LMThread tasks for
 * upcoming archives, then polls the shared files map, guarded by procLock, until its own sequence
 * is done. processKey merges the carried-over remain file with that sequence's .dat file and sorts
 * each line by its transaction's final status. Completed transactions are written out, and open
 * ones are saved to the remain file for the next key.
 */
package com.elnenia.flow.ingest.driver.extractor.oracle;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ExtractMonitor;
import com.elnenia.flow.ingest.driver.extractor.LobBuffer;
import com.elnenia.flow.ingest.driver.extractor.RowProcessor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class OraclelmremmultiExtractor extends OraclelmremExtractor{

	public static final String CONFIG_LM_THREAD_COUNT = "lm_threads";
	public static final String CONFIG_LM_WAIT_MINS = "lm_wait";
	public static final int WAIT_FOR_COUNT = 12;
	public static final int WAIT_FOR_DELAY = 5;
	/**
	 * States in files are FILE_IN_PROGRESS after submission and FILE_DONE when ready to process; a
	 * missing key means the sequence is not scheduled.
	 */
	public static final int FILE_DONE = 0;
	public static final int FILE_IN_PROGRESS = 1;

	static final int defaultThreads = 4;
	private boolean hasSourceDate = false;

	ThreadPoolExecutor executor ; 
	int threadCount = defaultThreads;
	int waitMins = WAIT_FOR_DELAY;
	/**
	 * Maps sequence to state. It is null until the first getNextKey fills it, so that call must
	 * come before any startNextFile, which reads it without a null check.
	 */
	HashMap<Integer,Integer> files = null;
	
	int lastSeqInput = 0;
	Object procLock = new Object();
	HashMap<String,String> xidStatus;
	
	public OraclelmremmultiExtractor () {
		hasSourceDate = Central.hasSourceDateCol();
		// An unparsable value is logged and the default stays: 4 threads and 5 wait rounds.
		String tc = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, 
										ConfigManager.CONFIG_VALUE_NULL,CONFIG_LM_THREAD_COUNT, String.valueOf(defaultThreads));
		if (tc != null){
			try{
				threadCount = Integer.parseInt(tc);
			}
			catch (NumberFormatException ex){
				Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value " + tc + " for " + CONFIG_LM_THREAD_COUNT);
			}
		}
		String wait = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, 
										ConfigManager.CONFIG_VALUE_NULL, CONFIG_LM_WAIT_MINS, String.valueOf(WAIT_FOR_DELAY));
		if (wait != null){
			try{
				waitMins = Integer.parseInt(wait);
			}
			catch (NumberFormatException ex){
				Central.log(LogMessage.LOG_TYPE.ERROR, "Invalid value " + wait + " for " + CONFIG_LM_WAIT_MINS);
			}
		}

		executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
	}

	// get archive sequence for key
	@Override
	public String getNextKey(String prevKey) {
		int seq;
		try{
			// Keys are archive sequences as text, so prevKey "41" gives seq 42; a non-numeric key
			// throws IngestException with OLM76.
			seq = Integer.parseInt(prevKey) + 1;
		}
		catch (Exception ex){
			throw new IngestException(ErrorCode.OLM76.format(ex.toString() +" on parsing archive file sequence in "+ prevKey), ex);
		}
		// On the first call, existing .dat files are marked done: with txn_42.dat and txn_43.dat
		// present and txn_44.dat absent, 42 and 43 become done and lastSeqInput becomes 43.
		if (files == null) {
			files = new HashMap<Integer, Integer>();
			int i = seq;
			while (true) {
				File f = new File(RowLmProcessor.getDatFile("" + i));
				if (!f.exists())
					break;
				files.put(i, FILE_DONE);
				Central.log(LogMessage.LOG_TYPE.INFO, "\tFound file " + i);
				i++;
			}
			lastSeqInput = i - 1;
		}
		if (Central.getRunning())
			startNextFile();
		int waitForCount = WAIT_FOR_COUNT;
		// Only a scheduled sequence is awaited. Each of waitMins rounds polls WAIT_FOR_COUNT times
		// at WAIT_FOR_DELAY seconds and then sleeps once more, so the defaults give up after about
		// 5 × (12 × 5 + 5) = 325 seconds and return null.
		boolean scheduled;
		synchronized (procLock) {
			scheduled = files.get(seq) != null;
		}
		if (scheduled) {
			long now = System.currentTimeMillis();
			for (int i = 0; i < waitMins; i++) {
				for (int j = 0; j < WAIT_FOR_COUNT; j++) {
					synchronized (procLock) {
						// The entry is removed before returning, so each sequence is handed out
						// once.
						if (files.get(seq) != null && files.get(seq) == FILE_DONE) {
							files.remove(seq);
							return "" + seq;
						}
						if (executor.getActiveCount() < threadCount && Central.getRunning())
							startNextFile();
					}
					try{
						Thread.sleep(1000 * WAIT_FOR_DELAY);
					}
					catch (InterruptedException ex){
						Thread.currentThread().interrupt();
						return null;
						
					}
				}
				if (--waitForCount <= 0) {
					Central.log(LogMessage.LOG_TYPE.INFO, "\tWait for file " + seq);
					waitForCount = WAIT_FOR_COUNT;
				}
				try{
					Thread.sleep(1000 * WAIT_FOR_DELAY);
				}
				catch (InterruptedException ex){
					Thread.currentThread().interrupt();
					return null;
					
				}
			}
			Central.log(LogMessage.LOG_TYPE.INFO, "Timeout(" + ((System.currentTimeMillis() - now + 500) / 1000) 
                                                  + ") on file " + seq);
		}
		else{ //walk ahead the sequence if nothing to do
			// An unscheduled sequence, such as one dropped by setError, rewinds lastSeqInput to
			// seq - 1 so that a later startNextFile can submit it again.
			synchronized (procLock) {
				lastSeqInput = seq - 1;
			}			
		}
		return null;
	}

	private boolean startNextFile() {
		synchronized (procLock) {
			// Skips tracked sequences, then any that have a .dat file, marking those done without
			// mining.
			while (files.get(lastSeqInput + 1) != null)
				lastSeqInput++;
			while (true) {
				File f = new File(RowLmProcessor.getDatFile("" + (lastSeqInput + 1)));
				if (!f.exists()) {
					break;
				}
				lastSeqInput++;
				setDone(lastSeqInput); //nothing to process, but move through it
			}
			boolean procingFile = false;
			// With the ahead option, a sequence is submitted only once the archive after it also
			// exists.
			boolean lmAhead = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_SRC_ORALM_AHEAD, false);
			String nextProcFile = OracleHelper.getFileForSeq(params.get("arch-dir"), params.get("wcard"), 
					                                           lastSeqInput + 1);
			String aheadProcFile = null;
			if (lmAhead) {
				aheadProcFile = OracleHelper.getFileForSeq(params.get("arch-dir"), params.get("wcard"), lastSeqInput + 2);
				procingFile = aheadProcFile != null;
			}
			else {
				procingFile = nextProcFile != null;
			}
			while (executor.getActiveCount() < threadCount && procingFile && files.get(lastSeqInput + 1) == null) {
				lastSeqInput++;
				String dadic = params.get("dadic");
				files.put(lastSeqInput,FILE_IN_PROGRESS);
				executor.execute(new LMThread(this, nextProcFile, dadic, lastSeqInput));
				nextProcFile = OracleHelper.getFileForSeq(params.get("arch-dir"), params.get("wcard"), lastSeqInput + 1);
				aheadProcFile = null;
				if (lmAhead) {
					aheadProcFile = OracleHelper.getFileForSeq(params.get("arch-dir"), params.get("wcard"), lastSeqInput + 2);
					procingFile = aheadProcFile != null;
				}
				else {
					procingFile = nextProcFile != null;
				}
			}
			if (!procingFile){
				return false;
			}else{
				return true;
			}
		}
	}
	
	public void setDone(int seq) {
		synchronized (procLock) {
			files.put(seq,FILE_DONE);
		}
	}
	
	public void setError(int seq) {
		synchronized (procLock) {
			files.remove(seq);
		}
	}
	
	String lastSeq = null;
	
	@Override
	public BatchStatistics processKey(String seq) throws Exception {
		ExtractMonitor monitor = new ExtractMonitor();
		BatchStatistics stats = monitor.getResult();
		Central.log(LogMessage.LOG_TYPE.INFO, "Info(ORM141): Processing "+seq);
		xidStatus = new HashMap<String,String>();
		Map<String,String> rowKeys = snapshotRowKeys();
		boolean applied = false;
		PrintWriter out1 = null;
		BufferedReader inp = null;
		try{
			// First pass: remain lines, then this sequence's lines, go through processLine into
			// OUT_TXN_FILE while statuses are recorded.
			out1 = new PrintWriter(new OutputStreamWriter(new FileOutputStream(RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE), "UTF-8"));
			try{
				// A missing remain file only logs a warning.
				inp = new BufferedReader(new InputStreamReader(new FileInputStream(RowProcessor.SPOOL_DIR + RowProcessor.REMAIN_FILE), "utf-8"));
				String line;
				while ((line = inp.readLine()) != null) {
					processLine(out1, line);
				}
				inp.close();
			}
			catch (IOException ex) {
				Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: No remain file");
			}
			String inpFile = RowLmProcessor.getDatFile(seq);
			inp = new BufferedReader(new InputStreamReader(new FileInputStream(inpFile), "utf-8"));
			String line;
			while ((line = inp.readLine()) != null) {
				try{
					processLine(out1, line);
					stats.recCount++;
				}catch (Exception ex) {
					ex.printStackTrace();
					throw ex;
				}
			}
			inp.close();
			out1.close();
			if (out1.checkError()) {
				throw new IOException("Error writing " + RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE);
			}
			// Statuses are final at this point, so an end marker late in the data still decides
			// the fate of earlier lines.
			PrintWriter outRemain = new PrintWriter(new OutputStreamWriter(new FileOutputStream(RowProcessor.SPOOL_DIR + RowProcessor.REMAIN_FILE), "UTF-8"));
			BufferedReader inpTxn = new BufferedReader(new InputStreamReader(new FileInputStream(RowProcessor.SPOOL_DIR + RowProcessor.OUT_TXN_FILE), "utf-8"));
			PrintWriter outError = new PrintWriter(new OutputStreamWriter(new FileOutputStream(RowProcessor.SPOOL_DIR + RowProcessor.ERR_FILE, true), "UTF-8"));
			LobBuffer lobs = new LobBuffer();
			String delRec = null;
			try{
			while ((line = inpTxn.readLine()) != null) {
				// Splitting into at most four fields keeps op and data together, e.g.
				// "T1|x9|d1|I|v" gives vals[3] = "I|v".
				String[] vals = line.split("\\|", 4);
				String status = xidStatus.get(vals[1]);
				String recOp = vals[3];
					
				// Lines of a transaction with no status go to the error file, except end markers.
				if (status == null) {
					if (!recOp.startsWith("E|") && !recOp.startsWith("e|")){ 
						outError.println(line);
					}
					continue;
				}
				// Statuses are O for open, N for new key, or else the op letter of the
				// transaction's end marker.
				if (status.equals("O")) { // hasn't completed
					outRemain.println(line);
				} else if (status.equals("e")) {
					continue;
				} else if (status.equals("E")) {
					// Status E writes table|op|data, then the date and '|' when hasSourceDate,
					// e.g. "T1|I|v" or "T1|I|vd1|"; the end line itself is skipped. A split LOB
					// part (y) is merged into the update after its d line and written as that
					// update, as RowProcessor.processDatFile does.
					if(recOp.startsWith("E|")){
						continue;
					} else if (recOp.startsWith("d|")) {
						delRec = line;
					} else if (recOp.startsWith("u|")) {
						lobs.addRecord(delRec, line);
					} else if (recOp.startsWith("y|")) {
						if (!lobs.isInBuffer(delRec)) {
							Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.RPR189, "No u record for y <" + delRec + ">");
							continue;
						}
						line = lobs.getUpdateRecord(delRec, vals);
						lobs.addRecord(delRec, line);
						vals = line.split("\\|", 4);
					}
					writer.write(vals[0] + "|" + vals[3] + (hasSourceDate ? vals[2] + "|" : "" ));
				}else if (status.equals("N")){ //new key
					String[] vals2 = line.split("\\|");
					// Lines with ten or more fields write fields 5 to 8 and the run id (0 without
					// a job record) and pass field 8 to setSeq; shorter lines are written like E
					// rows without the date.
					if(vals2.length>=10){
						writer.write("|" + "N" + "|" + "S" + "|" + vals2[5] + "|" + vals2[6] + "|" + vals2[7] + "|" + vals2[8] + "|" + (getJobRecord() == null?"0":getJobRecord().getFullRunId()));
						setSeq(vals2[8]);
					}else{
						writer.write(vals[0] + "|" + vals[3]);
					}
				}
			} 

			}finally{
				outRemain.close();
				outError.close();
				inpTxn.close();
			}
			lastSeq=seq;
			// applied becomes true only after every stream is closed, and finishRowKeys receives
			// it on every exit.
			applied=true;
			return stats;
		}finally{
			if (out1 != null) out1.close();
			if (inp != null) {
				try {
					inp.close();
				} catch (Exception ex) {}
			}
			finishRowKeys(applied, rowKeys);
			
		}			
	}
	
	void processLine(PrintWriter out1, String line) {
		String[] vals = line.split("\\|", 5);
		if (vals.length < 5){
			Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.OMR363,"Bad line <" + line + ">");
			return;
		}
		String tab = vals[0];
		String xid = vals[1];
		String date = vals[2];
		String op = vals[3];
		String data = vals[4];
		
		switch (op.charAt(0)) {
		case 'i':
		case 'I':
		case 'u':
		case 'd':
		case 'D':
		case 'y':
			out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
			// Only a transaction with no status yet becomes open, so an earlier N or end status
			// stays.
			if (xidStatus.get(xid) == null)
				xidStatus.put(xid, "O");
			break;
		case 'M':
			out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
			break;
		case 'N':
			out1.println(tab + "|" + xid + "|" + date + "|" + op + "|" + data);
			if (xidStatus.get(xid) == null)
				xidStatus.put(xid, "N");
			break;
		case 'E':
		case 'e':
			// End markers are not copied; they set the status to their op letter only for a
			// transaction already seen.
			if(xidStatus.get(xid)!=null)
				xidStatus.put(xid, op);
			break;
		case 'K':
			applyRememberedKey(out1, xidStatus, tab, xid, date, data);
			break;
		default:

			break;
		}
	}


}
