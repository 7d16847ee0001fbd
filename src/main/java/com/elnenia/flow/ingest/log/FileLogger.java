/*
 * Writes log messages through FlowLogback under a named prefix, keeping the last 100 formatted
 * lines in memory and the last error for each topic. The log methods drop DEBUG messages unless
 * debug logging is on and format each message through write. ERROR messages with topic EXT or LDR
 * also update the extract or load error in FlowStatus, while logRecoverable skips that status
 * update.
 */
package com.elnenia.flow.ingest.log;

import com.elnenia.flow.common.log.FlowLogLevel;
import com.elnenia.flow.common.log.FlowLogback;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.ingest.main.FlowStatus;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileLogger extends Loggable {

	static String LOG_DIR = "./log";
	static final int MAX_LOG_ITEMS = 100;
	
	String logFile = null;
	
	String prefix = "sirus";

	boolean mainLog = true;      // echo messages to console
	
	/**
	 * Only changed inside write, which is called only from the synchronized log methods.
	 * getLogLines iterates a copy of this list taken under the logger lock.
	 */
	List<String> logList = new ArrayList<String>();
	HashMap<String,LogMessage> lastError = new HashMap<String,LogMessage>();

	public FileLogger() {
		mainLog = true;
		open();
	}

	public FileLogger(String pref) {
		prefix = pref;
		// The prefix-only constructor turns console echo off.
		mainLog = false;
		open();
	}

	public FileLogger(String pref, boolean echoToConsole) {
		this.prefix = pref;
		this.mainLog = echoToConsole;
		open();
	}

	/**
	 * Point both appenders at the current log directory.
	 */
	public static void reopen() {
		// Installs the "sirus" and "error" appenders whatever prefixes the instances use.
		FlowLogback.install("sirus", LOG_DIR);
		FlowLogback.install("error", LOG_DIR);
	}

	private void open() {
		FlowLogback.install(prefix, LOG_DIR);
		logFile = FlowLogback.currentFile(prefix);
	}

	public void writeLine(String output) {
		// When FlowLogback.write returns false, "No log file" is printed to stdout instead.
		if ( !FlowLogback.write(prefix, output) )
			System.out.println("No log file");
	}

	@Override
	public synchronized void log(LogMessage.LOG_TYPE mt, String msg) {
		log(mt, null, msg);
	}
	
	@Override
	public synchronized void log(LogMessage.LOG_TYPE mt, LOG_TOPIC topic, String msg) {
		if ( dropped(mt) )
			return;
		LogMessage lm = write(mt, topic, msg);
		if ( mt != LogMessage.LOG_TYPE.ERROR )
			return;
		
		if ( "EXT".equals(lm.getTopic()) )
			FlowStatus.getFlowStatus().updateExtractError(0,lm.message,null);
		else if ( "LDR".equals(lm.getTopic()) )
			FlowStatus.getFlowStatus().updateLoadError(0,lm.message,null);
	}
	
	@Override
	public synchronized void logRecoverable(LogMessage.LOG_TYPE mt, String msg) {
		if ( dropped(mt) )
			return;
		write(mt, null, msg);
	}

	/** DEBUG messages are dropped unless debug logging is enabled */
	private static boolean dropped(LogMessage.LOG_TYPE mt) {
		return mt == LogMessage.LOG_TYPE.DEBUG && !FlowLogLevel.debug();
	}

	private LogMessage write(LogMessage.LOG_TYPE mt, LOG_TOPIC topic, String msg)
	{
		logFile = FlowLogback.currentFile(prefix); // re-read so callers see rollovers
		LogMessage lm = new LogMessage(mt,msg);
		if ( topic != null )
			lm.setTopic(topic.name());

		String log = lm.toString();

		logList.add(log);
		// Removes the oldest entries first, so adding the 101st line drops the first.
		while ( logList.size() > MAX_LOG_ITEMS )
			logList.remove(0);

		writeLine(log);
		processLog(lm);

		// A message is echoed only for the main log and non-SVC topics, and is printed to stdout
		// only when FlowLogback.console returns false.
		if ( mainLog && topic != LOG_TOPIC.SVC && !FlowLogback.console(log) )
			System.out.println(log);
		
		return lm;
	}

	public PrintWriter getLogOutput() {
		return FlowLogback.writer(prefix);
	}

	public Iterator<String> getLogLines() {
		synchronized (this) {
			return new ArrayList<String>(logList).iterator();
		}
	}
	
	public String getLogFile() {
		return logFile;
	}
	
	@Override
	public void processLog(LogMessage lm) {
		// Keep last error for each log message topic
		if ( lm.getMsgType() == LogMessage.LOG_TYPE.ERROR ) {
			// A separate lock is used because processLog and getLastMessage are not synchronized
			// on the logger itself.
			synchronized (lastError) {
				lastError.put(lm.getTopic(), lm);
			}
		}
		
		// When a buffer is set, each message is also passed to it.
		if ( buffer != null )
			buffer.addMessage(lm);
	}
	
	@Override
	public LogMessage getLastMessage(String topic) {
		synchronized (lastError) {
			return lastError.get(topic);
		}
	}
}
