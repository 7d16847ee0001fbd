/*
 * Holds the ingest process's shared state in static fields and routes logging, mail, licensing and
 * scheduler control through them. Drivers and managers are plugged in by setters. Most methods
 * read or persist settings through the config manager, so it must be set first. The mailer and the
 * metadata driver are rebuilt lazily whenever the config timestamp changes. setRunning switches
 * the scheduler flag, updates FlowStatus and saves the on/error settings that initRunning reads
 * back at startup, while error reports are opened, filled and then mailed on close.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.FlowLogger;
import com.elnenia.flow.common.log.LogBuffer;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.common.log.Loggable.LOG_TOPIC;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqEntry;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.config.SeqManager;
import com.elnenia.flow.ingest.config.SeqManagerFile;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.Mailer;
import com.elnenia.flow.ingest.driver.Metadata;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlFastExtractor;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.log.FileLogger;
import com.elnenia.flow.ingest.main.FlowStatus.SchedStatus;
import com.elnenia.flow.ingest.util.DelayedTask;
import com.elnenia.flow.ingest.util.LimitsEncoder;

import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class Central {
	/**
	 * Upper bound for status messages cut by get1stLine, including the three-character ellipsis.
	 */
	private static final int MAX_MSG_LEN = 80;
	private static LogBuffer logBuffer = new LogBuffer();
	
	// configManager
	private static volatile ConfigManager configManager = null;

	// seqManager
	private static SeqManagable seqManager;

	// mailer
	private static Mailer mailer = null;
	
	// metadata
	private static Metadata meta = null;
	/**
	 * Config timestamp at the last metadata refresh; starting at 0 forces a refresh on the first
	 * getMetadataConn call.
	 */
	private static long metaTS = 0;

	// loader
	private static RdbmsLoader loader = null;
	
	// extractor
	private static DbExtractor extractor = null;

	/**
	 * Config timestamp the cached mailer was built for; a different timestamp discards the cached
	 * mailer.
	 */
	private static long timestampMailer = 0L;
	/**
	 * Read by the off-thread suspend task, so it is volatile; true only while the scheduler status
	 * is Running.
	 */
	private static volatile boolean runFlag = true;
	// {@link #setRunning} guard: true while an async fast-capture suspend is in flight
	private static final AtomicBoolean fastSuspendInFlight = new AtomicBoolean(false);
	// high-level states
	private static String soStatus = "I";  // Idle
	private static String soMessage = "Idle"; 
	private static String siStatus = "I";  // Idle
	private static String siMessage = "Idle"; 
	private static LogMessage lastSchStatus = null;

	private static ErrorReport loadRep = null;
	private static ErrorReport extRep = null;
	
	/**
	 * licence manager
	 */
	private static LicenseManager licenseManager = null;
	
	private static StatisticChecker statsChecker = null;
	
	private static DelayedTask statsOutputTask = null;
	
	/**
	 * @return the statsChecker
	 */
	private static StatisticChecker getStatsChecker() {
		// Built once, seeded from the encoded row/size counters persisted under the PROC_ID
		// setting, so counts survive restarts.
		if ( null == statsChecker) {
			final String limits = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
						ConfigManager.CONFIG_SETTINGS_PROC_ID, "");
			final LimitsEncoder.ValuesPair values = LimitsEncoder.decode(limits);
			statsChecker = new StatisticChecker(getLicenceManager(), values.rows, values.size);
			Central.log(LOG_TYPE.INFO, "Initialized service. " + statsChecker.getExtractedRows() + ":" + statsChecker.getExtractedSize());
		}
		return statsChecker;
	}
	
	/**
	 * Adds one batch's rows and bytes to the running totals; the check and the persisting happen
	 * only for a free licence, and anything else returns at once.
	 */
	public static void addAndVerifyRecStats(final int rows, final int size) throws LimitsException {
		if(!getLicenceManager().getCurrentLicenseDescription().isFree()) return;
		try {
			getStatsChecker().addAndVerifyRecStats(rows, size);
			final long extractedRows = getStatsChecker().getExtractedRows();
			final long extractedBytes = getStatsChecker().getExtractedSize();
			// Totals are saved only when they land exactly on a multiple: for example 2000 rows,
			// or 3145728 bytes (3 MiB). Totals such as 1999 rows and 1000000 bytes are not saved
			// here.
			if(extractedRows % 1000 == 0 || extractedBytes % (1024*1024) == 0) updateConfigForLimits(extractedRows, extractedBytes);
		} catch (LimitsException e) {
			// On reaching the limit, the final totals are always persisted and the periodic stats
			// output is cancelled before the exception is rethrown to the caller.
			final long extractedRows = getStatsChecker().getExtractedRows();
			final long extractedBytes = getStatsChecker().getExtractedSize();
			updateConfigForLimits(extractedRows, extractedBytes);
			Central.log(LOG_TYPE.INFO, "Limits reached");
			if(statsOutputTask != null) statsOutputTask.cancel();
			throw e;
		}
	}
	
	/**
	 * Writes the totals in encoded form and saves the whole config at once, so every call costs a
	 * config write.
	 */
	private static void updateConfigForLimits(final long rows, final long bytes){
		getConfigManager().setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_PROC_ID, LimitsEncoder.encode(rows, bytes));
		getConfigManager().saveConfig();
	}
	
	/**
	 * @return the licenseManager
	 */
	private static LicenseManager getLicenceManager() {
		// Created on first use with the current calendar and reused afterwards.
		if (null == licenseManager) {
			licenseManager = new LicenseManager(Calendar.getInstance());
		}
		return licenseManager;
	}
	
	public static LicenseDescription getUpdatedLicenseDescription() {
		final LicenseManager licManager = getLicenceManager();
		// Reads the stored licence code (empty when unset) and lets the manager rebuild its
		// description from it.
		final String key = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
													ConfigManager.CONFIG_SETTINGS_LIC_CODE, "");
		return licManager.updateLicenseForKey(key);
	}
	
	public static LicenseDescription getCurrentLicenseDescription() {
		return getLicenceManager().getCurrentLicenseDescription();
	}

	public static void setLoggable(Loggable l) {
		FlowLogger.setLoggable(l);
		// The shared buffer is attached to every loggable set here, so messages stay in one buffer
		// across replacements.
		l.setLogBuffer(logBuffer);
	}
	public static void setErrorLoggable(Loggable l) {
		FlowLogger.setErrorLoggable(l);
	}

	public static Loggable getLoggable() {
		return FlowLogger.getLoggable();
	}
	public static LogBuffer getLogBuffer() {
		return logBuffer;
	}
	
	public static void setConfigManager(ConfigManager cm) {
		Central.configManager = cm;
	}
	public static ConfigManager getConfigManager() {
		return Central.configManager;
	}
	
	public static void setSeqManager(SeqManagable sm) {
		seqManager = sm;
	}
	
	public static SeqEntry getNewSeqEntry(String tabName) {
		SeqEntry se = new SeqEntry();
		se.tabName = tabName;
		return se;
	}

	public static SeqManagable getSeqManager() {
		return seqManager;
	}
	
	public static Mailer getMailer() {
		// Any config change drops the cached mailer, including one installed through setMailer, so
		// it is rebuilt from the current settings.
		if (Central.timestampMailer != Central.configManager.getTimestamp()) {
			Central.mailer = null;
			Central.timestampMailer = Central.configManager.getTimestamp();
		}
		if (Central.mailer != null) {
			return Central.mailer;
		}
		Map<String,String> map = Central.configManager.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_MAIL);
		// A mailer is built only when the mail section exists and names a host; otherwise null is
		// returned and callers skip sending.
		if (null != map && null != map.get("email_host")) {
			try {
				Central.mailer = (Mailer) Factory.getDriver(DriverType.Mailer, map.get(ConfigManager.CONFIG_PARAM_TYPE));
				Central.mailer.setParams(map);
			} catch (Exception ex) {
				// Creation failures are logged only while the scheduler runs, so a stopped
				// scheduler doesn't log the same failure on every call.
				if (Central.getRunning()) {
					Central.log(LOG_TYPE.ERROR, "Error: Can't create mailer due to "+ex);
				}
			}
		}
		return Central.mailer;
	}
	/**
	 * Set mailer driver.
	 */
	public static void setMailer(Mailer m) {
		mailer = m;
	}
	
	public static void setLoader(RdbmsLoader l) {
		loader = l;
	}
	public static Loader getLoader() {
		return loader;
	}

	public static void setExtractor(DbExtractor e) {
		extractor = e;
	}
	public static DbExtractor getExtractor() {
		return extractor;
	}

	public static void setMetadata(Metadata m) {
		meta = m;
	}
	public static Metadata getMetadataConn() {
		try {
			// Refreshes only when the config is newer than the last refresh. metaTS advances even
			// when the refresh kept the old driver, so a failed refresh is not retried until the
			// next config change.
			if (Central.getConfigManager().getTimestamp() > metaTS) {
				refreshMetaDriver();
				metaTS = Central.getConfigManager().getTimestamp();
			}
			return meta;
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.CEN190.format(ex.getMessage()));
			return null;
		}
	}
	/**
	 * Rebuild the Metadata driver from the CDC_METADATA section.
	 * An empty type is treated as none; if no driver is found the current one is kept,
	 * and construction/wiring errors are logged rather than surfaced.
	 */
	private static void refreshMetaDriver() {
		Map<String, String> map = Central.getConfigManager().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_METADATA);
		// A missing metadata section leaves the current driver untouched.
		if (null == map) return;
		String configured = map.get(ConfigManager.CONFIG_PARAM_TYPE);
		if (null == configured || configured.trim().isEmpty()) configured = "none";
		String type = Factory.resolveMetadataType(configured);
		try {
			Metadata driver = (Metadata) Factory.getDriver(DriverType.Metadata, type);
			if (null == driver) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.CEN203.format("no metadata driver is registered for type " + type + "; keeping the current one"));
				return;
			}
			driver.setParams(map);
			Central.setMetadata(driver);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.CEN203.format(ex.getMessage()));
		}
	}
	
	/**
	 * Restores the scheduler state saved by setRunning: SCHED_ON "Y" gives Running; otherwise
	 * SCHED_ERROR "Y" gives Error, and anything else gives Stopped.
	 */
	public static void initRunning() {
		// Do NOT restore the configured scheduler status over a scheduler
		// error raised during startup.
		if(isSchedError()) {
			Central.log(LOG_TYPE.INFO, "Info(CEN117): Keeping scheduler in ERROR raised during startup; not restoring the configured status");
			return;
		}

		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
													ConfigManager.CONFIG_SETTINGS_SCHED_ON, "N");

		// The error flag counts only when the scheduler was saved as off, so SCHED_ON "Y" with
		// SCHED_ERROR "Y" restores Running.
		boolean wasError = !s.equals("Y") && Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
													ConfigManager.CONFIG_SETTINGS_SCHED_ERROR, "N").equals("Y");
		SchedStatus restored = s.equals("Y") ? SchedStatus.Running : (wasError ? SchedStatus.Error : SchedStatus.Stopped);
		Central.log(LOG_TYPE.INFO, "Info(CEN116): Setting to " + (s.equals("Y") ? "ON" : (wasError ? "ERROR" : "OFF")));
		Central.setRunning(restored, "Restore on startup", null);
	}
	public static void setRunning(SchedStatus status, String topic, String msg) {
		// Only Running turns the flag on; Stopped and Error both mean off.
		runFlag = (status == SchedStatus.Running);
		Central.log(LOG_TYPE.INFO, LOG_TOPIC.SCH, "Info(CEN294): Scheduler set to " + (runFlag? "ON":"OFF") + "(" + topic + ")");
		if(runFlag) {
			siStatus = "I";
			soStatus = "I";
			FlowStatus.getFlowStatus().updateSchedStatus(SchedStatus.Running);
			// reset the halt-reported flag when the scheduler is switched ON
			SeqManagerFile.clearHaltReported();
		} else {
			// When switched off with a null topic, FlowStatus is not updated, though the flag and
			// the saved settings still change.
			if(topic != null) {
				FlowStatus.getFlowStatus().updateSchedStatus(status, topic, msg);
			}
		}
		// Recorded for every call, with the topic and message joined by a colon; a null part
		// appears as "null".
		lastSchStatus = new LogMessage(LOG_TYPE.INFO, topic+":"+msg);

		// Suspend the fast binlog capture off-thread whenever the scheduler goes OFF.
		// Guarded in-flight so repeated calls can't pile up threads.
		if(!runFlag && fastSuspendInFlight.compareAndSet(false, true)) {
			final Thread suspend = new Thread(() -> {
				// The flag is checked again inside the thread because the scheduler may have been
				// switched back on before the thread ran; finally clears the in-flight guard even
				// if the suspend throws.
				try { if(!runFlag) MysqlFastExtractor.suspendIfFast("scheduler is off"); }
				finally { fastSuspendInFlight.set(false); }
			}, "flow-mysql-fast-suspend");
			suspend.setDaemon(true);
			suspend.start();
		}

		// Persisted only when a config manager exists. SCHED_ERROR is "Y" only for the Error
		// status, which is what initRunning later relies on.
		if(configManager != null) {
			Central.getConfigManager().setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SCHED_ON, runFlag ? "Y" : "N");
			Central.getConfigManager().setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SCHED_ERROR, status == SchedStatus.Error? "Y" : "N");
			Central.getConfigManager().saveConfig();
		}
	}
	public static boolean getRunning() {
		return runFlag;
	}
	public static boolean isSchedError() {
		// Compares against FlowStatus's stored string form of the Error status.
		return FlowStatus.getFlowStatus().fetchSchedStatus().equals(SchedStatus.Error.toString());
	}
	public static LogMessage getSchStatus() {
		return Central.lastSchStatus;
	}
	
	/**
	 * Returns the status code and the message joined by "|", for example "I|Idle" before any
	 * update.
	 */
	public static String getSIStatus() {
		return Central.siStatus + "|" + Central.siMessage;
	}
	public static String getSOStatus() {
		return Central.soStatus + "|" + Central.soMessage;
	}
	public static String getBatch(int fileId) {
		// Looks up the batch by the file id in string form; an unknown id gives "Stats: None".
		BatchStatistics stats = getSeqManager().getBatch("" + fileId);
		if (null == stats) {
			return "Stats: None";
		}
		return stats.toString();
	}
	public static BatchStatistics getMainStats() {
		// Null until a sequence manager is set, even though the stats themselves come from
		// SeqManager's static accessor.
		if (Central.seqManager == null) {
			return null; 
		}
		return SeqManager.getStats();
	}

	public static void sendMessage(String subject, String text) {
		Mailer mailer = Central.getMailer();
		if (mailer != null) {
			String srcDbName = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
					ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "");
			try {
				// Wraps the text in a one-error report header naming the source system; sending
				// failures are logged and not rethrown.
				mailer.sendMessage(subject, 
						"Flow Error Report\n--------------------------------------------------------------------------------\n"
						+"System    : " + (srcDbName==null ? "default" : srcDbName) + "\nErrors    : 1\n\n"
						+ text);
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.RUL130, ex);
			}
		}
	}
	public static void sendRawMessage(String subject, String text) {
		Mailer mailer = Central.getMailer();
		if (mailer != null) {
			try {
				mailer.sendMessage(subject, text);
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.RUL137, ex);
			}
		}
	}
	
	private static HashMap<String, Long> topicMessages = new HashMap<String, Long>(); 

	public static void sendTopicMessage(String topic, String subject, String text) {
		// The interval between mails for one topic is read in hours; a missing setting gives 24.
		final String s = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_MSG_FREQ_HRS, "24");
		int hours = 24;
		try {
			// A value that doesn't parse silently keeps the 24-hour default.
			hours = Integer.parseInt(s);
		} catch (Exception ignore) {
		}
		
		Long lastTime = topicMessages.get(topic);
		if (null != lastTime) {
			// Integer division truncates elapsed hours: with hours 24, a mail sent 23.9 hours ago
			// gives 23 and is suppressed, while 24.0 hours gives 24 and is sent.
			if ( (System.currentTimeMillis()-lastTime)/(3600*1000) < hours) {
				Central.log(LOG_TYPE.INFO, "Info: Sending a message suppressed due to high frequency of messages");
				return;
			}
		}
		// The send time is recorded before sending, so a missing mailer or a failed send still
		// starts a new suppression interval.
		topicMessages.put(topic, System.currentTimeMillis());

		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("message", text);
		map.put("errorId", topic);
		
		Mailer mailer = Central.getMailer();
		if (mailer != null) {
			try {
				mailer.sendMessage(subject, text);
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.RUL131, ex);
			}
		}
	}
	
	public static boolean isConnOk(String type) {
		ConfigManager cm = Central.getConfigManager();
		// The section id is the CDC prefix plus the type in upper case, so "src" and "SRC" find
		// the same section. The connection counts as OK only when its status parameter is exactly
		// "Y".
		Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_PREFIX+type.toUpperCase());
		if(null == map) {
			return false;
		}
		String stat = map.get(ConfigManager.CONFIG_PARAM_STAT);
		if(stat == null) {
			return false;
		}
		return stat.equals("Y");
	}
	/**
	 * Only the first line of the message is kept, and it is shortened to fit MAX_MSG_LEN.
	 */
	public static void setSIStatus(String status, String msg) {
		Central.siStatus = status;
		Central.siMessage = get1stLine(msg);
	}
	public static void setSOStatus(String status, String msg) {
		Central.soStatus = status;
		Central.soMessage = get1stLine(msg);
	}

	/**
	 * Starts true; this class only stores the flag for its callers.
	 */
	private static boolean siWaitFlag = true;
	public static void setSIWait(boolean b) {
		siWaitFlag = b;
	}
	public static boolean getSIWait() {
		return siWaitFlag;
	}
	
	public static void log(LOG_TYPE type, String msg) {
		FlowLogger.log(type, msg);
	}
	public static void log(LOG_TYPE type, LOG_TOPIC topic, String msg) {
		FlowLogger.log(type, topic, msg);
	}

	public static void log(ErrorCode code) {
		FlowLogger.log(code);
	}
	public static void log(ErrorCode code, Object extra) {
		FlowLogger.log(code, extra);
	}
	public static void log(LOG_TYPE type, ErrorCode code) {
		FlowLogger.log(type, code);
	}
	public static void log(LOG_TYPE type, ErrorCode code, Object extra) {
		FlowLogger.log(type, code, extra);
	}

	public static void logRecoverable(LOG_TYPE type, String msg) {
		FlowLogger.logRecoverable(type, msg);
	}
	public static void logRecoverable(LOG_TYPE type, ErrorCode code, Object extra) {
		FlowLogger.logRecoverable(type, code, extra);
	}
	public static LogMessage getLastError(String name) {
		return FlowLogger.getLoggable().getLastMessage(name);
	}

	public static void conlog(String msg) {
		log(LOG_TYPE.INFO, msg);
	}
	public static void logException(Exception ex) {
		FlowLogger.logException(ex);
	}
	public static PrintWriter getWriter() {
		// Assumes the current loggable is a FileLogger; any other logger makes the cast throw.
		return ((FileLogger)FlowLogger.getLoggable()).getLogOutput();
	}
	/**
	 * Null gives "". Text after the first newline is dropped and the rest trimmed: "abc \ndef"
	 * gives "abc". A 100-character line becomes its first 77 characters plus "...", 80 in total.
	 */
	public static String get1stLine(String s) {
		if(s == null) {
			return "";
		}
		int inx = s.indexOf("\n");
		if(inx != -1) {
			s = s.substring(0, inx).trim();
		}
		if(s.length() > MAX_MSG_LEN) {
			s = s.substring(0, MAX_MSG_LEN-3) + "...";
		}
		
		return s;
	}
	
	public static String getSourceDateCol() {
		// The configured source-date column name is lower-cased; an empty result means no
		// source-date column is configured.
		String sourceDate = getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
														"src_date", "").toLowerCase();
		return sourceDate;		
	}
	/**
	 * Both overloads need a source-date column and a table loaded as pkey-history or insert. This
	 * one uses the table's own transfer type, and the String overload looks the table up in the
	 * configured table list.
	 */
	public static boolean isExtractWithSrcDate(MDTable tab) {
		return !(Central.getSourceDateCol().length() == 0)
				&& (ConfigTabList.isLoadTypePkeyHist(tab.xferType) || ConfigTabList.isLoadTypeInsert(tab.xferType));
	}
	public static boolean isExtractWithSrcDate(String tab) {
		ConfigTabList ct = new ConfigTabList(getConfigManager());
		return !(Central.getSourceDateCol().length() == 0)
				&& (ct.isLoadPkeyHist(tab) || ct.isLoadInsert(tab));
	}
	/**
	 * Checks if src_date is configured.
	 * @return true if src_date is configured
	 */
	public static boolean hasSourceDateCol() {
		return !(Central.getSourceDateCol().length() == 0);
	}

	/**
	 * Replaces any open report of the same type without closing it, so lines already collected in
	 * that report are neither mailed nor kept. Unknown types are ignored.
	 */
	public static void openReport(int type, int fid) {
		if(type == ErrorReport.REP_TYPE_EXTRACT) Central.extRep = new ErrorReport(type, fid);
		if(type == ErrorReport.REP_TYPE_LOAD) Central.loadRep = new ErrorReport(type, fid);
	}
	public static void addLoadError(String line) {
		// Lines are dropped while no load report is open; each stored line gets its own trailing
		// newline.
		if(Central.loadRep != null) loadRep.addError(line+"\n");
	}
	public static String getLoadReport() {
		return Central.loadRep.getReport();
	}
	
	public static void addExtractError(String line) {
		if(Central.extRep != null) extRep.addError(line+"\n");
	}
	public static void closeLoadReport() {
		// Closing mails any collected lines, then clears the field so later errors are ignored
		// until a new report is opened.
		if(Central.loadRep != null) {
			Central.loadRep.close();
			Central.loadRep = null;
		}
	}
	public static void closeExtractReport() {
		if(Central.extRep!= null) {
			Central.extRep.close();
			Central.extRep = null;
		}
	}
}
