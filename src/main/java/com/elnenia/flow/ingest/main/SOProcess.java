/*
 * Drives extraction as one long-lived thread. Each pass of runSO decides under processLock whether
 * to exit, rebuild the extractor after a config change, hold back on a failed volume check, run a
 * requested init or sync extract, or run a delta on the schedule. The extract itself then runs
 * outside the lock. Other threads only set request flags through startInitExtract,
 * queueOrStartInit and startDeltaExtract, and read state through isIdle or withExtractState.
 * Extracts go table by table, optionally on worker threads, or key by key through a combined
 * change log, and the keys behind each output file are recorded with the sequence manager.
 */
package com.elnenia.flow.ingest.main;

import static com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SECTION_MAIN;
import static com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_CATCHUP_COUNT;
import static com.elnenia.flow.ingest.config.ConfigManager.CONFIG_SETTINGS_CATCHUP_TIME;
import static com.elnenia.flow.ingest.config.ConfigManager.CONFIG_VALUE_NULL;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.custlog.Operation;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.log.Loggable.LOG_TOPIC;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigSchedule;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.custlog.CustomerLogContext;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ContinuousExtractor;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Extractor;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.Writer;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.ExtractType;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.extractor.MultiExtractHelper;
import com.elnenia.flow.ingest.driver.extractor.MultiExtractThread;
import com.elnenia.flow.ingest.driver.extractor.SpoolPublishException;
import com.elnenia.flow.ingest.driver.extractor.TableCache;
import com.elnenia.flow.ingest.driver.extractor.Tokenizer;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlFastExtractor;
import com.elnenia.flow.ingest.main.FlowStatus.SchedStatus;
import com.elnenia.flow.ingest.metrics.FlowMetrics;
import com.elnenia.flow.ingest.onboard.XlOnboardState;
import com.elnenia.flow.ingest.util.ExpiredLogException;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SchedulerStoppedException;
import com.elnenia.flow.ingest.util.TimerScheduler;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.function.Function;

public class SOProcess extends Thread {
	
	/**
	 * Lifecycle of a queued sync op. NONE maps to a null API value so the published status can
	 * leave idle ops out, while QUEUED and RUNNING map to display strings.
	 */
	public enum QueuedOpStatus {
		NONE, QUEUED, RUNNING;

		public String toApiValue() {
			if (this == NONE) return null;
			if (this == QUEUED) return "Queued";
			return "Running";
		}
	}

	/**
	 * Immutable reply from queueOrStartInit. success is false only when the same op is already
	 * queued or running, and status then says which of those it is.
	 */
	public static class InitOpResult {
		public final boolean success;
		public final String message;
		public final QueuedOpStatus status;

		public InitOpResult(boolean success, String message, QueuedOpStatus status) {
			this.success = success;
			this.message = message;
			this.status = status;
		}

		/**
		 * Null-tolerant, so a result built without a status publishes null instead of failing.
		 */
		public String statusApiValue() {
			return status == null ? null : status.toApiValue();
		}
	}

	private static final long TIME_MS_PAUSED = 10000L;
	private static final long TIME_MS_ERROR = 1000L;
	private static final long LOOP_MS_ERROR = 60L;
	private static final long TIME_LOOKING = 300000L;
	/**
	 * Total time a combined-log extractor may keep looking for the same next key before
	 * checkFileDelay sends an alarm. It is counted in TIME_LOOKING steps, not measured on the
	 * clock.
	 */
	private long TIME_NO_FILE_ALARM = 7200000L;	//2 hours
	/**
	 * Sleep between schedule polls in runSO: 10 s normally, and 300 ms (YTIME_SCH_DELAY) when the
	 * delta schedule reports itself as fast, so a short schedule interval is not stepped over by
	 * one long sleep.
	 */
	private static final long XTIME_SCH_DELAY = 10000L;
	private static final long YTIME_SCH_DELAY = 300L;
	/**
	 * Catchup timing unit in runCombinedDelta. Progress there is logged once every twelve units,
	 * which is every two minutes.
	 */
	private static final long CATCHUP_DELAY = 10000L;
	
	
	/**
	 * Last volume-check message. It is static, so every instance shares it. A failed or exceeded
	 * check overwrites it, and nothing here ever clears it.
	 */
	private static String volStatus = null;
	
	ConfigManager cm;
	
	/**
	 * Rebuilt by setExtractor whenever the config timestamp advances. The table extract paths cast
	 * it to DbExtractor.
	 */
	Extractor extractor;
	
	DbAccess db;
	
	//Run states
	boolean initStart = false;
	/**
	 * initStart means an init or sync extract was requested and is waiting for runSO. initRunning
	 * covers the extract itself. runInitialExtract clears the first and sets the second in one
	 * locked step, so there is no moment when neither is set.
	 */
	boolean initRunning = false;
	/**
	 * deltaStart is set by startDeltaExtract and cleared when runDeltaExtract begins. deltaActive
	 * spans the whole runDeltaExtract call, while deltaRunning is set only once an extract mode is
	 * chosen, which is why extractInFlight checks all three.
	 */
	boolean deltaStart = false;
	//deltaRunning is read from other threads
	volatile boolean deltaRunning = false;
	/**
	 * exitStart asks runSO to shut down the extractor at the top of its next pass. exitDone then
	 * tells run() to return instead of starting runSO again.
	 */
	boolean exitStart = false;
	volatile boolean exitDone = false;
	
	/**
	 * extractRequest holds the type that was asked for. runInitialExtract copies it into
	 * extractExecute and resets the request to DELTA_EXTRACT, so a new request can be recorded
	 * while the old one runs.
	 */
	ExtractType extractRequest = ExtractType.DELTA_EXTRACT;
	
	ExtractType extractExecute = ExtractType.DELTA_EXTRACT;
	/**
	 * runCount counts unscheduled delta passes that found files. An exitCount of -1 disables the
	 * limit; otherwise the program exits once runCount goes above it, so an exitCount of 2 exits
	 * after the third pass with files.
	 */
	int runCount = 0;
	int exitCount = -1;
	
	Writer writer;
	/**
	 * Config timestamp the current extractor was built from. The starting value of 0 forces
	 * setExtractor on the first pass.
	 */
	long configTS = 0;
	
	/**
	 * Minimum number of log keys batched into one combined delta file. It is re-read from config
	 * on every combined delta, and a non-integer value leaves the previous count in place.
	 */
	int catchupCount;
	
	/**
	 * Guards every run-state flag and both sync-op statuses. Cross-thread requests and the state
	 * decisions in runSO all synchronize on it.
	 */
	Object processLock = new Object();
	
	boolean deltaActive = false;
	
	/**
	 * Time of the last "looking for next key" log. runCombinedDelta resets it when it finds a key,
	 * so the throttle starts over.
	 */
	long timeLastLog = 0;
	
	/**
	 * File id currently being written. setFileId copies it into the thread name.
	 */
	int currFileId=0;
	String extId = null;
	
	/**
	 * followKey is the last key for which checkFileDelay found no successor. followKeyTime counts
	 * toward the next alarm and resets after each alarm, while followKeyTimeTotal keeps growing
	 * and is used in the alarm message.
	 */
	String followKey = null;
	long followKeyTime = 0;
	long followKeyTimeTotal = 0;
	long lastPeriodicLog = 0;

	/**
	 * Records extracted by the last extract. It is reset at the start of each table or combined
	 * run and feeds the throughput and empty-poll metrics.
	 */
	long lastExtractRecordCount = 0;

	// Queue status for syncstruct/syncnew only; delta stays on the schedule.
	QueuedOpStatus syncStructStatus = QueuedOpStatus.NONE;
	QueuedOpStatus syncNewStatus = QueuedOpStatus.NONE;

	/**
	 * Must run before the thread starts. If the internal database cannot be opened, the failure is
	 * reported and the scheduler is set to Error, but initialisation carries on and still reads
	 * the catchup count. An empty setting gives 1; a non-integer is logged and leaves catchupCount
	 * at its default of 0 until runCombinedDelta reads it again.
	 */
	public void init(ConfigManager cm, SeqManagable sm, Writer wr) {
		this.cm = cm;
		writer = wr;
		db = new DbAccess();
		try {
			db.init();
		} catch (SQLException ex) {
			Central.setSOStatus("E", ex.getMessage());
			Central.log(LOG_TYPE.INFO, "Info(SOP79): Setting to OFF");
			Central.setRunning(SchedStatus.Error, "Init Failure(SoP41)", "Init internal db failure");
			Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: "+ex.toString()+"\nStage(SOP79): None");
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP41, ex);
		}
		String s = Central.getConfigManager().getParamDeafult(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, CONFIG_SETTINGS_CATCHUP_COUNT, "1");
		try {
			if (s.length() == 0)
				catchupCount = 1;
			else
				catchupCount = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP717, "non-integer value of " +s+ " for " +CONFIG_SETTINGS_CATCHUP_COUNT);
		}
	}

	/**
	 * Acts only when config/tables.json is absent, the configuration names at least one table and
	 * the active extractor is database-backed. It loads table details from the source through
	 * getTableListFromDB, on the extractor's own connection (JDBC or not), which closeDbConn
	 * closes. Failures are logged and not rethrown. Because setExtractor calls it, the check
	 * repeats on every extractor rebuild while the file is still absent.
	 */
	private void createTablesJson() {
		File f = new File("config/tables.json");
		if (!f.exists()) {
			ConfigTabList ct = new ConfigTabList(cm);

			List<String> tabList = ct.getTableNameList();
			if (tabList != null && tabList.size() > 0) {
				Extractor ext = Central.getExtractor();
				if (ext instanceof DbExtractor dbext) {
					Object conn = null;
					try {
						conn = dbext.createDbConn();
						ct.getTableListFromDB(conn, dbext);
					} catch (Exception ex) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP166, "Unable to get table details to create tables.json - " +ex);
					} finally {
						try { if (conn != null) dbext.closeDbConn(conn); } catch (Exception ex) {}
					}
				}
			}
		}
	}

	@Override
	public void run() {
		// The thread name encodes the file id being extracted; 000000 means no file is open.
		Thread.currentThread().setName("EXT:000000:0000");
		while (true) {
			try {
				runSO();
				// runSO returns only through its exit path, which sets exitDone first, so the 10 s
				// sleep is only a fallback.
				if (exitDone) {
					return;
				}
				try { sleep(10000); } catch (InterruptedException ex) {}
			} catch (Exception ex) {
				// Any exception that escapes runSO is logged, and the whole loop restarts after 30
				// s with fresh local schedule state, so one failure does not end the thread.
				Central.log(LOG_TYPE.ERROR, ErrorCode.SOP123, ex);
				try { sleep(30000); } catch (InterruptedException ex1) {}
			}
		}
	}
	
	/**
	 * Free disk in GB from the last periodic status. Because it starts at 0 (below 20), the first
	 * stats log comes after two minutes instead of five.
	 */
	int diskFree = 0;
	
	/**
	 * Main loop. Each pass decides under processLock what to do (exit, init/sync, delta or pause),
	 * then does the work outside the lock, so request methods on other threads are never blocked
	 * by a running extract. deltaTimeToNext and prevEvent carry the schedule's event index between
	 * passes. expired is 0 while the volume check passes; otherwise it holds the time of the last
	 * logged failure.
	 */
	public void runSO() {
		long deltaTimeToNext = -1;
		long expired = 0;
		int dispCount = 0;
		long prevEvent = -1;
		long timeSchedDelay = XTIME_SCH_DELAY;
		
		while (true) {
			
			boolean doInit = false;
			boolean doDelta = false;
			boolean pauseFastDump = false;
			synchronized (processLock) {							
				// Exit is handled before anything else, even while the scheduler is off. A
				// shutdown error is logged and the loop still ends.
				if (exitStart) {
					exitDone = true;
					try {
						extractor.shutdown();
					} catch (Exception ex) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP105, ex.getMessage());
					}
					return;
				}
				// A newer config rebuilds the extractor and drops the pending schedule point, so a
				// changed schedule starts measuring from its current event.
				if (cm.getTimestamp() > configTS) {
					setExtractor(writer);
					deltaTimeToNext = -1;
					configTS = cm.getTimestamp();
				}

				// Volume is enforced only for non-free licences, with desc.mode() as the unit
				// allowance. More than the allowance logs a warning; more than 1.5 times it fails
				// the check. With a mode of 10, 12 units warns and 16 units fails. The loader
				// reporting -1 (no size estimate) or 9999 (no connection) also fails.
				LicenseDescription desc = Central.getUpdatedLicenseDescription();		
				if (!desc.isFree()) {
					//Check volume
					try {
						// A NumberFormatException from the loader is ignored and leaves expired as
						// it was.
						try {
							Loader loader = Central.getLoader();
							if (loader == null) {
								volStatus = "Error: Destination database not accessible";
								throw new IngestException(volStatus);
							}
							int units = loader.getVolumeUnits();
							if (units == -1) {
								volStatus = "Error: Unable to estimate destination database size";
								throw new IngestException(volStatus);
							}
							if (units == 9999) {
								volStatus = "Error: Unable to connect to destination database";
								throw new IngestException(volStatus);
							}
							if (units > desc.mode() * 1.5) {
								volStatus = "Error: Volume of " + desc.mode() + " units exceeded - found " + units +" units";
								Central.log(LOG_TYPE.ERROR, volStatus);
								throw new IngestException(volStatus);
							}
							
							if (units > desc.mode()) {
								volStatus = "Warning: Volume of " + desc.mode() + " units exceeded - found " + units +" units";
								Central.log(LOG_TYPE.WARNING, volStatus);
							}
							//Return to normal
							expired = 0;
							
						} catch (NumberFormatException ex) {}
					} catch (RuntimeException ex) {
						// Failures are logged at most once a minute, and expired keeps the time of
						// that log. While expired is non-zero, no extract starts and a fast dump
						// is suspended. The log level follows the Error or Warning prefix of the
						// message.
						if (System.currentTimeMillis() > expired + 60000) {
							String msg = ex.getMessage();
							LOG_TYPE type = LOG_TYPE.INFO;
							if (msg != null && msg.startsWith("Error"))
								type = LOG_TYPE.ERROR;
							else if (msg != null && msg.startsWith("Warning"))
								type = LOG_TYPE.WARNING;
							Central.log(type, msg);
							expired = System.currentTimeMillis();
						}
					}
				}
				
				// Queued sync ops are promoted only while the volume check passes. Status is
				// republished only when a queued op actually started, so there is no publish on
				// every pass.
				if (expired == 0) {
					boolean hadQueued = syncStructStatus == QueuedOpStatus.QUEUED
						|| syncNewStatus == QueuedOpStatus.QUEUED;
					promoteQueuedInitLocked();
					if (hadQueued && (initStart
						|| syncStructStatus == QueuedOpStatus.RUNNING
						|| syncNewStatus == QueuedOpStatus.RUNNING)) {
						publishSioStatusLocked();
					}
				}

				// With the scheduler running, a pending init or sync wins over delta. exitInit
				// mode exits once no init is pending, and a delta runs only when no init is
				// requested or running.
				if (Central.getRunning() && expired == 0) {
					if (initStart && !initRunning) {
						doInit = true;
					} else if (Main.exitInit) {
						//exit on extract
						Central.log(LOG_TYPE.INFO, "Initial extract complete. Set program to exit");
						setExit();
					} else if (!initStart && !initRunning) {
						doDelta = true;
					}

				} else {
					// Paused. A scheduler in Stopping is marked Stopped here, and sync ops may
					// still start, so structure and new-table syncs work while the scheduler is
					// off.
					pauseFastDump = true;
					if (FlowStatus.getFlowStatus().fetchSchedStatus().equals(SchedStatus.Stopping.toString()))
						FlowStatus.getFlowStatus().updateSchedStatus(SchedStatus.Stopped);
					//Sync ops may still run while the scheduler is off
					if (expired == 0 && initStart && !initRunning && isSyncOp(extractRequest))
						doInit = true;
					
				}
			}
			// Suspension happens outside the lock. The reason text depends on whether the
			// scheduler is off or the volume check failed.
			if (pauseFastDump) {
				boolean schedOff = !Central.getRunning();
				// suspend a MySQL fast dump while paused
				if (schedOff || expired != 0)
					MysqlFastExtractor.suspendIfFast(schedOff ? "scheduler is off" : "license/volume check failed");
			}
			if (doInit) {
				runInitialExtract();
			} else if (doDelta) {
				// Scheduled mode: a delta runs only when the schedule's event index moves past the
				// one seen before. If the index is 5 on the first pass, that pass just arms
				// deltaTimeToNext and sleeps, and later passes at 5 also sleep. At 6, prevEvent
				// becomes 6 and a delta runs. An index of -1 disarms the schedule entirely.
				if (isExtractScheduled()) {
						ConfigSchedule cs = new ConfigSchedule(cm);
						//Get current event index
						long now = cs.getEventIndex("delta");
						timeSchedDelay = cs.isFast("delta") ? YTIME_SCH_DELAY : XTIME_SCH_DELAY;
						if (prevEvent == -1)
							prevEvent = now;
						
						if (now == -1) {
							prevEvent = -1;
							deltaTimeToNext = -1;
						}
						if (deltaTimeToNext == -1 || prevEvent >= now) {
							deltaTimeToNext = now;
							try { sleep(timeSchedDelay); } catch (InterruptedException ex) { }
						} else {
							prevEvent = now;
							try { 
								// After a failed delta, if the scheduler is still on, the loop
								// waits 60 s in 1 s steps and stops waiting early when an init is
								// requested, so a sync is not held up by the back-off.
								runDeltaExtract();
							} catch (Exception ex) {
								try {
									if (Central.getRunning()) {
										Central.log(LOG_TYPE.INFO, "Retrying after 60 seconds");
										for (int i=0; i<60 ; i++) {
											sleep(1000);
											if (initStart)
												break;
										}
									}
								} catch (InterruptedException ex1) {}
							} 
							// Re-arm, so the next delta again waits for a fresh event index.
							deltaTimeToNext = -1;
						}
				} else {
					// Unscheduled mode: deltas run back to back, with a 10 s sleep only when
					// nothing was found or the run failed.
					int filesFound = 0;
					try { 
						filesFound = runDeltaExtract(); 
					} catch (Exception ex) {
					    try {
							if (Central.getRunning()) {
								Central.log(LOG_TYPE.INFO, "Retrying after 60 seconds");
								for (int i=0; i<60 ; i++) {
									sleep(1000);
									if (initStart)
										break;
								}
							}
						} catch (InterruptedException ex1) {}
					} 
					// Only passes that found files count toward the exitCount limit.
					if (filesFound > 0) {
						runCount++;
						if (runCount > exitCount && exitCount != -1)
							setExit();
					} else {
						// no files found or error
						try { sleep(10000); } catch (InterruptedException ex) { }
					}
				}
			} else {
				// Nothing to do: poll every 10 s. In verbose mode, SI/SO status is reported once
				// every 61 polls, roughly every ten minutes.
				try { sleep(10000); } catch (InterruptedException ex) { }
				//display a message
				if (++dispCount > 60) {
					dispCount = 0;
					if (Main.verbose)
						Central.log(LOG_TYPE.INFO, "Paused: SI=" +Central.getSIStatus()+ "/SO=" +Central.getSOStatus());
				}
			}
			// Stats are logged every five minutes, or every two when free disk is under 20 GB. &&
			// binds tighter than ||, so the two-minute rule applies only to low disk.
			if (lastPeriodicLog == 0) {
				lastPeriodicLog = System.currentTimeMillis();
			} else if (diskFree < 20 && System.currentTimeMillis() - lastPeriodicLog > 60000 * 2 ||  
					System.currentTimeMillis() - lastPeriodicLog > 60000 * 5) {	
				//Periodically write out stats to log & event queue
				FlowStatus status = FlowStatus.getFlowStatus();
				status.updateDiskMem();
				diskFree = status.diskFreeGB;
				Central.log(LOG_TYPE.INFO, LOG_TOPIC.MSC, "Info(SOP463): Status for " +Build.product+ " " + Build.getInstance().getVersion() + "v" + Build.getInstance().getBuild());
				Central.log(LOG_TYPE.INFO, LOG_TOPIC.MSC, "Info(SOP463): Disk Free=" + diskFree + "GB, Memory Free=" + status.memFreeMB + "MB");
				Extractor ext = Central.getExtractor();
				Central.log(LOG_TYPE.INFO, LOG_TOPIC.MSC, "Info(SOP463): Source Driver=" + (ext == null ? "No Extractor configured" : ext.getDriverName()));
				Loader ldr = Central.getLoader();
				Central.log(LOG_TYPE.INFO, LOG_TOPIC.MSC, "Info(SOP463): Destination Driver=" + (ldr == null ? "No Loader configured" : ldr.getDriverName()));
				Central.log(LOG_TYPE.INFO, LOG_TOPIC.SVC, status.toJson());
				lastPeriodicLog = System.currentTimeMillis();
			}
		}
	}
	
	/**
	 * Marks one table's initial extract as done without extracting it. The anchor is the key the
	 * source reports for that table or, failing that, the extractor-wide key, together with the
	 * current time. Any error, including a cast failure when the extractor is not database-backed,
	 * is logged and the table stays unmarked.
	 */
	public void skipInitialTableExtract(String table) {
		DbExtractor ext = null;
		Object conn = null;
		try {
			ext = (DbExtractor)extractor;
			conn = ext.createConnRetry();
			MDTable mdt = TableCache.getInstance().get(conn, table);
			//Get key
			String key = ext.getToKey(mdt);
			if (key == null) {
				key = ext.getToKey();
				if (key == null) {
					key = ext.getToKey(mdt);
				}
			}
			Date dt = new Date();
			Central.getSeqManager().skipInitialTableExtract(table, key, dt);
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP372, "encountered " + ex);
		} finally {
			try { if (conn != null) ext.closeDbConn(conn); } catch (Exception ex) {}
		}
	}

	/**
	 * Claims the pending request under the lock (initStart moves to initRunning, the request is
	 * copied and reset to delta) and marks a sync op RUNNING, then extracts outside the lock.
	 * runExtractByTable catches its own errors except on the structure-sync path, so failures
	 * reaching the catch set the scheduler to Error. Either way, initRunning and the sync-op
	 * status are cleared under the lock and, for sync ops, republished so callers see the op end.
	 */
	private void runInitialExtract() {
		synchronized (processLock) {
			initRunning = true;
			initStart = false;
			extractExecute = extractRequest;
			extractRequest = ExtractType.DELTA_EXTRACT;
			markSyncOpRunningLocked(extractExecute);
		}
		Central.setSOStatus("R", extractExecute.getDescription() + " started");

		try {
			runExtractCycle(() -> {
				runExtractByTable(extractExecute);
				return null;
			});

		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP163, ex);
			Central.setSOStatus("E", ex.getMessage());
			Central.log(LOG_TYPE.INFO, "Info(SOP163): Setting to OFF");
			Central.setRunning(SchedStatus.Error, "Table Extract Failure(SOP163)", "Initial extract failed");
			Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: "+ex.toString()+"\nStage(SOP163): None");
			synchronized (processLock) {
				initRunning = false;
				clearSyncOpStatusLocked(extractExecute);
			}
			if (isSyncOp(extractExecute))
				publishSioStatus();
			Central.setSOStatus("E", extractExecute.getDescription() + " failed");
			return;
		}
		Central.setSOStatus("I", extractExecute.getDescription() + " complete");
		synchronized (processLock) {
			initRunning = false;
			clearSyncOpStatusLocked(extractExecute);
		}
		if (isSyncOp(extractExecute))
			publishSioStatus();
	}

	/**
	 * Writes one file holding a create record marked 'c' for every table the source database
	 * reports, without extracting rows. The listing connection is released right after the table
	 * list is read, and the job is closed with the table count. Errors propagate to the caller.
	 * The job's table count comes from config when multiExtract is set and is 0 otherwise.
	 */
	private void runInitStructSync(boolean multiExtract) {
		DbExtractor ext = (DbExtractor)extractor;
		ConfigTabList ct = new ConfigTabList(cm);
		Object conn = null;
		conn = ext.createConnRetry();
		List<MDTable> list;
		try (CustomerLog.Scope ignored = CustomerLogContext.extract(
				Operation.SYNC_STRUCT, null, null, null)) {
			list = ct.getTableListFromDB(conn, ext);
		}
		try {
			ext.closeDbConn(conn);
		} catch(Exception ex) {}
		//create file id
		SeqManagable sm = Central.getSeqManager();
		sm.createNewFileId();
		currFileId = sm.getCurrentFileId();
		setFileId();
		Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
		FlowStatus.getFlowStatus().updateExtractStart(currFileId);
		ext.clearDateSeq();
		Central.openReport(0, currFileId);
		int tableCount = multiExtract ? ct.getTabCount() : 0;
		ext.open(db.getExtractJob("EXTRACT", ExtractType.INIT_STRUCT_SYNC.getCode(), currFileId, tableCount), ""+currFileId);
		for (MDTable table : list) {
			ext.writeCreateRec(table, writer, 'c');
		}
		ext.close();
		ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, 0, list.size(), currFileId);
		Central.closeExtractReport();
		Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
		FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
		try {
			if (conn instanceof Connection)
				((Connection)conn).close();
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, ErrorCode.SOP369, "closing connection " + ex);
		}
		//clear file id
		resetFileId();
	}

	
	/**
	 * Shared across instances, so the per-table failure email goes out at most once per 24 hours
	 * across both the single-threaded and multi-threaded paths.
	 */
	static long lastExtractErrorSent = 0;
	
	/**
	 * Table-at-a-time extract in two passes over one table list. Pass 1 drops tables that must not
	 * be extracted now: deltas deferred until syncnew, skipped tables (which get only a create
	 * record in a file of their own for syncnew and full extract) and, for syncnew, tables already
	 * extracted without redo or reload. Pass 2 extracts each remaining table from its last
	 * recorded key to toKey. Every error is caught here and closes the job as failed.
	 */
	private void runExtractByTable(ExtractType type) {
		lastExtractRecordCount = 0;
		if (type == ExtractType.INIT_STRUCT_SYNC) {
			runInitStructSync(false);
			return;
		}
		// stage labels each step, so the error log shows where a failure happened, for example
		// 5t-<table>-2 or 4.1tk=<key>.
		String stage = "1t";
		BatchStatistics result;
		try {
			SeqManagable sm = Central.getSeqManager();
			DbExtractor ext = (DbExtractor)extractor;
			ConfigTabList ct = new ConfigTabList(cm);

			sm.createNewFileId();
			currFileId = sm.getCurrentFileId();
			setFileId();

			stage = "2t";
			Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
			FlowStatus.getFlowStatus().updateExtractStart(currFileId);
			ext.clearDateSeq();
			Central.openReport(0, currFileId);
			// The job's table count is 1 for a full extract, because each table gets its own file;
			// other types count all configured tables.
			ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, type == ExtractType.INIT_FULL_EXTRACT ? 1 : ct.getTabCount()), ""+currFileId);

			stage = "3t";
			List<String> tabNameList = ct.getTableNameList();
			Object conn = null;
			conn = ext.createConnRetry();
			List<MDTable> list;
			try (CustomerLog.Scope ignored = CustomerLogContext.extract(
					type.operation(), ext.getJobRecord(),
					String.valueOf(currFileId), null)) {
				// A delta uses the configured table list; other types list tables from the source,
				// so new tables are picked up.
				if (type == ExtractType.DELTA_EXTRACT)
					list = ct.getTableList(); //from config file
				else
					list = ct.getTableListFromDB(conn, ext);
			}

			// Full extract and syncnew drive the full-status progress view, which the finally
			// block always ends. Tab list entries are tied to the file id only for the other
			// types.
			boolean newTabOrFullExtract = type == ExtractType.INIT_FULL_EXTRACT || type == ExtractType.NEW_TAB_SYNC;
			if (newTabOrFullExtract)
				Monitor.setFullStatusStart(list.size(), currFileId);
			Monitor.resetTabList(list.size(), newTabOrFullExtract ? 0 : currFileId);

			ext.closeDbConn(conn);
			
			// noDelta means every run is a full extract that uses file ids as keys. keyByTable is
			// set when the extractor has no single current key, so each table asks for its own.
			boolean noDelta = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_NO_DELTA, false);
			String toKey = null;
			if (!noDelta)
				toKey = ext.getToKey();
			boolean keyByTable = toKey == null;
			String initToKey = null;
			//save toKey for initial full extract
			if ((!keyByTable) && !noDelta)
				initToKey = ext.getToKey();

			stage = "4t";
			// The table list and the run-wide key are handed to the extractor before any table is
			// read. The key is null when keys are per table or in noDelta mode.
			ext.setTableList(tabNameList, initToKey);
			
			//pass 1: skipped, excluded and deferred tables
			Iterator<MDTable> it = list.iterator();
			while (it.hasNext()) {
				MDTable tab = it.next();
				stage = "5t-" + tab.getFullTable() + "-0";
				// ext is null only after a skipped table closed its file. A fresh file id and job
				// are then opened before the next table is handled.
				if (ext == null) {
					//re-created file
					ext = (DbExtractor)extractor;
					if (ext == null) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP466);
						throw new Exception(ErrorCode.SOP466.format("Extractor not configured"));
					}

					sm.createNewFileId();
					currFileId = sm.getCurrentFileId();
					setFileId();
					//Initial status of tables
					if (type != ExtractType.INIT_FULL_EXTRACT)
						Monitor.resetTabList(type == ExtractType.NEW_TAB_SYNC ? 1 : list.size(), currFileId);
					Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
					FlowStatus.getFlowStatus().updateExtractStart(currFileId);
					ext.clearDateSeq();
					Central.openReport(0, currFileId);
					ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, type == ExtractType.INIT_FULL_EXTRACT ? 1 : list.size()), ""+currFileId);
				}
				stage = "5t-" + tab.getFullTable() + "-1";
				// A table with no config entry aborts the whole run.
				Map<String, String> map = ct.getTabDetails(tab.getConfigTable());
				if (map == null)
					throw new Exception(ErrorCode.SOP892.format("No entry found for " +tab.getConfigTable()));
				stage = "5t-" + tab.getFullTable() + "-2";
				// Only deltas check the onboarding deferral. A deferred table leaves the list
				// without any monitor status.
				if (type == ExtractType.DELTA_EXTRACT
					&& XlOnboardState.shouldDeferDeltaUntilSyncnew(ct, tab.getConfigTable(), sm)) {
					it.remove();
					continue;
				}
				// Skip applies to non-delta types only. The table is recorded as extracted with no
				// rows at the current key (its own key when keyByTable), so later deltas start
				// from now.
				String skip = map.get("skip");
				if (skip != null && skip.equals("Y") && type != ExtractType.DELTA_EXTRACT) {
					Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " set to be skipped");
					// For syncnew on an XL-init table, onboard_state moves to xl_pending and the
					// config is saved before the anchor is written.
					if (type == ExtractType.NEW_TAB_SYNC && XlOnboardState.isXlInitMode(map)) {
						XlOnboardState onboardState = XlOnboardState.fromTableConfig(map);
						if (XlOnboardState.shouldSyncnewSetPending(onboardState)) {
							map.put("onboard_state", XlOnboardState.XL_PENDING.getValue());
							Central.getConfigManager().saveConfig();
							Central.log(LOG_TYPE.INFO, "Info(XOB): syncnew onboarding registration for table " + tab.getConfigTable() + " — onboard_state=xl_pending");
						}
					}
					//Need to force creation of table
					boolean tableDone = sm.isInitialTableExtractDone(tab.getNoDefaultTable());
					if (keyByTable) {
						String toKey2 = ext.getToKey(tab);
						sm.initialTableExtractDone(tab.getNoDefaultTable(), toKey2, sm.getCurrentFileId(), new Date(), 0);
					} else
						sm.initialTableExtractDone(tab.getNoDefaultTable(), toKey, sm.getCurrentFileId(), new Date(), 0);
					if (type == ExtractType.NEW_TAB_SYNC && XlOnboardState.isXlInitMode(map)) {
						Central.log(LOG_TYPE.INFO, "Info(XOB): syncnew onboarding registration for table "
								+ tab.getConfigTable() + " — CDC anchor set, destination DDL queued");
					}
					it.remove();
					// Only syncnew and full extract write a create record; other types just drop
					// the skipped table.
					if (type != ExtractType.NEW_TAB_SYNC && type != ExtractType.INIT_FULL_EXTRACT) {
						continue;
					}
					Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " create if needed");
					ext.writeCreateRecForCopiedTable(tab, writer, tableDone ? 'c' : 'C');
					ext.close();
					Central.closeExtractReport();
					Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
					FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
					// Closing the file here makes the next table, in either pass, open a new one.
					ext = null;
					Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_NO_CHANGE, currFileId);
					resetFileId();
					continue;
				} else if (type != ExtractType.INIT_FULL_EXTRACT) {
					Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_NO_CHANGE, currFileId);
				}

				stage = "4.1t";
				String redo = map.get("redo");
				String key = sm.getLastTableExtract(tab.getNoDefaultTable());
				stage = "4.1tk="+key;
				//for sync new exclude tables already extracted
				//unless redo or reload is set
				if (type == ExtractType.NEW_TAB_SYNC && key != null) {
					// reload=Y acts like redo=Y here, but only redo is set back to N after a
					// successful extract below.
					if ((redo == null || redo.equals("N")) && !"Y".equals(map.get("reload"))) {
						//not in redo list exclude the table
						Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " was previously extracted");
						it.remove();
						continue;
					} else {
						Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " set to redo initial extract");
					}
				}
				
				String pkey = map.get("pkey");
				// A missing primary key is only a warning, and only when the extractor says it
				// needs one.
				if (ext.needsPrimaryKey()) {
					if (pkey == null || pkey.length() == 0) {
						Central.log(LOG_TYPE.WARNING, "Warning: Table " + tab.getFullTable() + " has no primary key defined");
					}
				}
			}

			stage = "5t";
			boolean extractError = false;
			int errTab = 0;
			result = null;
			it = list.iterator();
			
			while (it.hasNext()) {
				extractError = false;
				if (ext == null) {
					//re-created file
					ext = (DbExtractor)extractor;
					if (ext == null) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP466);
						throw new Exception(ErrorCode.SOP466.format("Extractor not configured"));
					}

					sm.createNewFileId();
					currFileId = sm.getCurrentFileId();
					setFileId();
					//Initial status of tables
					Monitor.resetTabList(list.size(), currFileId);
					Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
					FlowStatus.getFlowStatus().updateExtractStart(currFileId);
					ext.clearDateSeq();
					Central.openReport(0, currFileId);
					ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, type != ExtractType.NEW_TAB_SYNC && type != ExtractType.INIT_FULL_EXTRACT ? list.size() : 1), ""+currFileId);
				}
				// The run-wide key is refreshed from the extractor before each table. With
				// keyByTable it is then replaced by the table's own key, or by the file id as a
				// string when noDelta.
				if (!noDelta)
					toKey = ext.getToKey();
				
				stage = "51t";
				MDTable tab = it.next();
				try (CustomerLog.Scope ignored = CustomerLogContext.extract(
						type.operation(), ext.getJobRecord(),
						String.valueOf(currFileId), tab)) {
					Central.log(LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable());
					if (keyByTable) {
						if (noDelta) {
							toKey = "" + currFileId;
						} else {
							toKey = ext.getToKey(tab, type);
						}
					}
					stage = "52t";
					String key = sm.getLastTableExtract(tab.getNoDefaultTable());
					// First letter of the table's transfer type. 'F' tables are extracted with the
					// full flag even in a delta and need no previous key. Any other table in a
					// delta without a previous key, unless noDelta, is logged, noted against the
					// file, counted in errTab and skipped.
					char extType = tab.xferType.charAt(0);
					
					//Skip and report tables without a usable key
					if (key == null && type == ExtractType.DELTA_EXTRACT && extType != 'F' && !noDelta) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SSP90, "No previous initial extract for " + tab.getFullTable());
						errTab++;
						db.noteFailedExtractTable(currFileId, tab.getFullTable());
						Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
						continue;
					}
					// With no current key, the table is skipped. The error is logged only if the
					// extractor has not already reported it for that table.
					if (toKey == null) {
						if (!ext.isMissingToKeyReported(tab))
							Central.log(LOG_TYPE.ERROR, ErrorCode.SSP467, "No current key found for " + tab.getFullTable());
						errTab++;
						Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
						continue;
					}
					if (toKey != null) {
						stage = "53t";
						String fromKey = "";
						if (key != null)
							fromKey = key;
						try {					
							try {
								// The full flag is set for every non-delta type and for 'F'
								// tables. An SQL error logs a dump of the extractor's statement
								// before being rethrown.
								result = ext.extract(tab, type != ExtractType.DELTA_EXTRACT || extType == 'F', fromKey, toKey);
							} catch (LimitsException ex) {
								throw ex;
							} catch (SQLException ex) {
								ex.printStackTrace();
								Central.log(LOG_TYPE.ERROR, ErrorCode.SSP72, "bindump error " + Tokenizer.dumpLine(ext.sql));
								throw ex;
							}
							if (result != null)
								lastExtractRecordCount += result.recCount;
							// A delta records both ends of the range. Other types record the new
							// anchor key and set a redo flag back to N in the saved config, so the
							// table is not redone next time.
							if (type == ExtractType.DELTA_EXTRACT)
								sm.deltaTableExtractDone(tab.getNoDefaultTable(), fromKey, toKey, sm.getCurrentFileId(), result.toSourceTS, result.recCount);
							else {
								sm.initialTableExtractDone(tab.getNoDefaultTable(), toKey, sm.getCurrentFileId(), result.toSourceTS, result.recCount);

								//mark as done
								Map<String, String> map = ct.getTabDetails(tab.getFullTable());
								String redo = map.get("redo");
								if (redo != null && redo.equals("Y")) {
									map.put("redo", "N");
									cm.saveConfig();
								}
							}
							stage = "56t";

						} catch (Exception ex) {
							// A table failure does not stop the run: it is counted, marked ERROR,
							// and the loop goes on. When extract itself failed, the table's key
							// was not advanced, so the next run retries the same range.
							ex.printStackTrace();
							extractError = true;
							errTab++;
							Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
							//at most one message a day
							if (System.currentTimeMillis() - lastExtractErrorSent > 1000*60*60*24) {
								Central.sendMessage("Flow: Error extracting table " + tab, "Error encountered while doing a delta extract of table " + tab + ". Check log for error.\nThe extract will be retried on the next scheduled extract");
								lastExtractErrorSent = System.currentTimeMillis();
							}
							Central.log(LOG_TYPE.ERROR, "Error(SSP73-" + stage + "): " + ex);
						}
					}
					if (extractError) {
						//Report with error
						Central.log(LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable() + " in error and skipped");
						Central.setSOStatus("E", "Extract error for " + tab.getFullTable());
						Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
					} else {
						Central.log(LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable() + " complete (" +result.recCount+ " records)");
						Central.setSOStatus("I", "Extracted " + tab.getFullTable() + " (" +result.recCount+ " records)");
						Monitor.setTabStatus(tab.getFullTable(), result.recCount == 0 ? Monitor.TabStatus.TAB_STAT_NO_CHANGE : Monitor.TabStatus.TAB_STAT_EXTRACTED, currFileId);
					}
					// Non-delta types close the file after each successful table and null ext, so
					// the next table opens a new file id. A failed table leaves the file open for
					// the next one.
					if (type != ExtractType.DELTA_EXTRACT && !extractError) {
						ext.close();
						ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, 0, list.size(), currFileId);
						Central.closeExtractReport();
						Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
						FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
						resetFileId();
						ext = null;
					}
				}
			}

			stage = "6t";
			// A full extract ends by recording the run-wide initial key with the last table's
			// source timestamp, or the current time when no table produced a result.
			if (type == ExtractType.INIT_FULL_EXTRACT) {
				if (result != null)
					sm.initialExtractDone(sm.getCurrentFileId(), initToKey, result.toSourceTS);
				else
					sm.initialExtractDone(sm.getCurrentFileId(), initToKey, ext == null ? new Date() : new Date());
			}

			stage = "7t";
			// Whatever file is still open, either the shared delta file or one left by a failure,
			// is closed with the error count.
			if (ext != null) {
				ext.close();
				ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, errTab, list.size(), currFileId);
				Central.closeExtractReport();
				Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
				FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
				resetFileId();
				ext = null;
			}
			try {
				if (conn instanceof Connection)
					((Connection)conn).close();
			} catch (Exception ex) {
				Central.log(LOG_TYPE.WARNING, ErrorCode.SOP369, "closing connection " + ex);
			}
			
		} catch (LimitsException ex) {
			// Any failure closes the extractor's job as failed, and stage shows where it happened.
			Central.log(LOG_TYPE.ERROR, "Error(SSP891-" + stage + "): " + ex);
			extractor.getJobRecord().closeJob(false, ex.toString());
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, "Error(SSP75-" + stage + "): " + ex);
			Central.logException(ex);
			extractor.getJobRecord().closeJob(false, ex.toString());
		} finally {
			if (type == ExtractType.INIT_FULL_EXTRACT || type == ExtractType.NEW_TAB_SYNC)
				Monitor.setFullStatusEnd();
		}
	}	
	
	/**
	 * Same two-pass plan as runExtractByTable, but pass 2 hands each table to a
	 * MultiExtractThread, and keys, config flags and statuses are recorded on this thread only
	 * after all workers finish. toKey and keyByTable are decided once, from the extractor, before
	 * the table list is read. Any error closes the job as failed.
	 */
	private void runMultiExtractByTable(ExtractType type) {
		lastExtractRecordCount = 0;
		if (type == ExtractType.INIT_STRUCT_SYNC) {
			runInitStructSync(true);
			return;
		}
		String stage = "1";
		boolean noDelta = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_NO_DELTA, false);
		String toKey = null;
		boolean keyByTable = false;
		try {
			ConfigTabList ct = new ConfigTabList(cm);
			SeqManagable sm = Central.getSeqManager();
			DbExtractor ext = (DbExtractor)extractor;

			sm.createNewFileId();
			currFileId = sm.getCurrentFileId();

			stage = "2";
			setFileId();
			Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
			FlowStatus.getFlowStatus().updateExtractStart(currFileId);
			ext.clearDateSeq();
			
			Central.openReport(0, currFileId);
			ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, ct.getTabCount()), ""+currFileId);

			// Determine the toKey here
			if (!noDelta)
				toKey = ext.getToKey();
			
			if (toKey == null)
				keyByTable = true;
			
			stage = "3";
			Object conn = null;
			conn = ext.createConnRetry();
			List<MDTable> list;
			try (CustomerLog.Scope ignored = CustomerLogContext.extract(
					type.operation(), ext.getJobRecord(),
					String.valueOf(currFileId), null)) {
				if (type == ExtractType.DELTA_EXTRACT)
					list = ct.getTableList(); //from config file
				else
					list = ct.getTableListFromDB(conn, ext);
			}
			ext.closeDbConn(conn);
			String initToKey = null;
			//save toKey for initial full extract
			if ((!keyByTable) && !noDelta)
				initToKey = ext.getToKey();

			stage = "4";
			if (type == ExtractType.INIT_FULL_EXTRACT || type == ExtractType.NEW_TAB_SYNC)
				Monitor.setFullStatusStart(list.size(), currFileId);
			//Initial status of tables
			Monitor.resetTabList(list.size(), currFileId);
			
			MultiExtractHelper helper = new MultiExtractHelper(Thread.currentThread().getName());
			Iterator<MDTable> it = list.iterator();
			
			//pass 1 is for defaults and exclusions
			while (it.hasNext()) {
				MDTable tab = it.next();
				stage = "5-" + tab.getFullTable() + "-0";
				if (ext == null) {
					//re-created file
					ext = (DbExtractor)extractor;
					if (ext == null) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP466);
						throw new Exception(ErrorCode.SOP466.format("Extractor not configured"));
					}

					sm.createNewFileId();
					currFileId = sm.getCurrentFileId();
					setFileId();
					Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
					FlowStatus.getFlowStatus().updateExtractStart(currFileId);
					ext.clearDateSeq();
					Central.openReport(0, currFileId);
					// The job's table count is the configured total for deltas and 1 otherwise,
					// matching one file per table.
					ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, type == ExtractType.DELTA_EXTRACT ? ct.getTabCount() : 1), ""+currFileId);
				}
				
				stage = "5-" + tab.getFullTable() + "-1";				
				Map<String, String> map = ct.getTabDetails(tab.getFullTable());
				stage = "5-" + tab.getFullTable() + "-2";
				if (type == ExtractType.DELTA_EXTRACT
					&& XlOnboardState.shouldDeferDeltaUntilSyncnew(ct, tab.getConfigTable(), sm)) {
					it.remove();
					continue;
				}
				String skip = map.get("skip");
				if (skip != null && skip.equals("Y") && type != ExtractType.DELTA_EXTRACT) {
					Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " set to be skipped");
					//Mark as done
					boolean tableDone = sm.isInitialTableExtractDone(tab.getNoDefaultTable());
					if (keyByTable) {
						String toKey2 = ext.getToKey(tab);
						sm.initialTableExtractDone(tab.getNoDefaultTable(), toKey2, sm.getCurrentFileId(), new Date(), 0);
					} else
						sm.initialTableExtractDone(tab.getNoDefaultTable(), toKey, sm.getCurrentFileId(), new Date(), 0);
										
					it.remove();
					if (type != ExtractType.NEW_TAB_SYNC && type != ExtractType.INIT_FULL_EXTRACT) {
						continue;
					}
					Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " create if needed");
					// A skipped table in syncnew or full extract gets a new file id and job
					// holding only its create record. The file is closed and ext nulled, so the
					// next table opens another.
					sm.createNewFileId();
					currFileId = sm.getCurrentFileId();
					setFileId();
					Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
					FlowStatus.getFlowStatus().updateExtractStart(currFileId);
					ext.clearDateSeq();
					Central.openReport(0, currFileId);
					ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, 1), ""+currFileId);
					ext.writeCreateRecForCopiedTable(tab, writer, tableDone ? 'c' : 'C');
					ext.close();
					Central.closeExtractReport();
					Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
					FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
					ext = null;
					resetFileId();
				} else {
					String redo = map.get("redo");
					String key = sm.getLastTableExtract(tab.getNoDefaultTable());
					//for sync new exclude tables already extracted
					//unless redo or reload is set
					if (type == ExtractType.NEW_TAB_SYNC && key != null) {
						if ((redo == null || redo.equals("N")) && !"Y".equals(map.get("reload"))) {
							//not in redo list exclude the table
							Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " was previously extracted");
							it.remove();
							continue;
						} else {
							Central.log(LOG_TYPE.INFO, "Table " + tab.getFullTable() + " set to redo initial extract");
						}
					}

					String pkey = map.get("pkey");
					// Unlike the single-threaded path, the missing primary-key warning is raised
					// whatever the extractor needs.
					if (pkey == null || pkey.length() == 0) {
						Central.log(LOG_TYPE.WARNING, "Warning: Table " + tab.getFullTable() + " has no primary key defined");
					}
				}
			}
			//Extract all values
			stage = "5";
			int errTab = 0;
			it = list.iterator();
			while (it.hasNext()) {
				if (ext == null) {
					//re-created file
					ext = (DbExtractor)extractor;
					if (ext == null) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SOP466);
						throw new Exception(ErrorCode.SOP466.format("Extractor not configured"));
					}

					sm.createNewFileId();
					currFileId = sm.getCurrentFileId();
					setFileId();
					Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
					FlowStatus.getFlowStatus().updateExtractStart(currFileId);
					ext.clearDateSeq();
					Central.openReport(0, currFileId);
					ext.open(db.getExtractJob("EXTRACT", type.getCode(), currFileId, type == ExtractType.DELTA_EXTRACT ? ct.getTabCount() : 1), ""+currFileId);
				}
				
				// As in the single-threaded path: the run-wide key is refreshed per table, then
				// replaced by the table key or the file id when keyByTable.
				if (!noDelta)
					toKey = ext.getToKey();
				
				stage = "51";
				MDTable tab = it.next();
				try (CustomerLog.Scope ignored = CustomerLogContext.extract(
						type.operation(), ext.getJobRecord(),
						String.valueOf(currFileId), tab)) {
					Central.log(LOG_TYPE.INFO, type.getDescription() + " " + tab.getFullTable());
					if (keyByTable) {
						if (noDelta) {
							toKey = "" + currFileId;
						} else {
							toKey = ext.getToKey(tab, type);
						}
					}
					stage = "52";
					String key = sm.getLastTableExtract(tab.getNoDefaultTable());

					char extType = tab.xferType.charAt(0);
					//Skip and report tables without a usable key
					if (key == null && type == ExtractType.DELTA_EXTRACT && extType != 'F' && !noDelta) {
						Central.log(LOG_TYPE.ERROR, ErrorCode.SSP90, "No previous initial extract for " + tab.getFullTable());
						Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
						errTab++;
						continue;
					}
										
					if (toKey == null) {
						if (!ext.isMissingToKeyReported(tab))
							Central.log(LOG_TYPE.ERROR, ErrorCode.SSP468, "No previous key found for " + tab.getFullTable());
						Monitor.setTabStatus(tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
						errTab++;
						continue;
					}
					
					if (toKey != null) {
						stage = "53";
						String fromKey = "";
						if (key != null)
							fromKey = key;
							
						//Add to multi-threaded extract
						MultiExtractThread thread = new MultiExtractThread(ext, tab, fromKey, toKey, type);
						helper.add(thread);
					}
				}
			}
			// Blocks until every worker has finished; results are recorded only after this.
			helper.waitFor();
			// Failed tables are noted against the file id that was in use while the workers ran,
			// because currFileId can change as files close in the loop below.
			int extractFileId = currFileId;
			//Store result
			for (MultiExtractThread thread : helper.getThreads()) {
				if (!thread.extractError) {
					if (thread.result != null)
						lastExtractRecordCount += thread.result.recCount;
					if (type == ExtractType.DELTA_EXTRACT)
						sm.deltaTableExtractDone(thread.tab.getNoDefaultTable(), thread.fromKey, thread.toKey, sm.getCurrentFileId(), thread.result.toSourceTS, thread.result.recCount);
					else {
						sm.initialTableExtractDone(thread.tab.getNoDefaultTable(), thread.toKey, sm.getCurrentFileId(), thread.result.toSourceTS, thread.result.recCount);
						//mark as done
						Map<String, String> map = ct.getTabDetails(thread.tab.getFullTable());
						String redo = map.get("redo");
						if (redo != null && redo.equals("Y")) {
							map.put("redo", "N");
							cm.saveConfig();
						}
					}
				} else {
					errTab++;
					db.noteFailedExtractTable(extractFileId, thread.tab.getFullTable());
					Monitor.setTabStatus(thread.tab.getFullTable(), Monitor.TabStatus.TAB_STAT_ERROR, currFileId);
					//at most one message a day
					if (System.currentTimeMillis() - lastExtractErrorSent > 1000*60*60*24) {
						Central.sendMessage("Flow: Error extracting table " + thread.tab, "Error encountered while doing a delta extract of table " + thread.tab + ". Check log for error.\nThe extract will be retried on the next scheduled extract");
						lastExtractErrorSent = System.currentTimeMillis();
					}
				}
				if (!thread.extractError)
					Monitor.setTabStatus(thread.tab.getFullTable(), (thread.result == null || thread.result.recCount == 0) ? Monitor.TabStatus.TAB_STAT_NO_CHANGE : Monitor.TabStatus.TAB_STAT_EXTRACTED, currFileId);
				if (thread.extractError)
					//Report with error
					Central.setSOStatus("E", "Extract error for " + thread.tab.getFullTable());
				else
					Central.setSOStatus("I", "Extracted " + thread.tab.getFullTable() + " (" +thread.result.recCount+ " records)");

				// For non-delta types, each successful table closes the current file, and the next
				// table reopens a new one at the top of the loop.
				if (type != ExtractType.DELTA_EXTRACT && !thread.extractError) {
					ext.close();
					ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, 0, list.size(), currFileId);
					Central.closeExtractReport();
					Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
					
					FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
					resetFileId();
					ext = null;
				}
				stage = "6";
				// For non-delta types, the initial extract is recorded after every worker, using
				// the worker's source timestamp or the current time.
				if (type != ExtractType.DELTA_EXTRACT) {
					if (thread.result != null)
						sm.initialExtractDone(sm.getCurrentFileId(), initToKey, thread.result.toSourceTS);
					else
						sm.initialExtractDone(sm.getCurrentFileId(), initToKey, ext == null ? new Date() : new Date());
				}
			}
			
			stage = "7";
			if (ext != null) {
				ext.close();
				ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, errTab, list.size(), currFileId);
				Central.closeExtractReport();
				Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext));
				FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
				resetFileId();
				ext = null;
			}

			try {
				if (conn instanceof Connection)
					((Connection)conn).close();
			} catch (Exception ex) {
				Central.log(LOG_TYPE.WARNING, ErrorCode.SOP369, "closing connection " + ex);
			}
			
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, "Error(SSP74-" + stage + "): " + ex);
			Central.logException(ex);
			extractor.getJobRecord().closeJob(false, ex.toString());
		} 
	}	
	
	/**
	 * Consumes the delta request and marks a delta active for the whole call, including setup, so
	 * isIdle and queueOrStartInit treat it as in flight. The finally block clears deltaActive even
	 * when the extract throws.
	 */
	private int runDeltaExtract() throws Exception {
		synchronized (processLock) {
			deltaStart = false;
			deltaActive = true;
		}

		try {
			return runExtractCycle(this::extractDelta);

		} finally {
			synchronized (processLock) {
				deltaActive = false;
			}
		}

	}

	/**
	 * Every extract, init or delta, first tells the sequence manager that a cycle is starting. It
	 * then runs the callable on the calling thread and returns its result unchanged.
	 */
	private <T> T runExtractCycle(Callable<T> cycle) throws Exception {
		Central.getSeqManager().startExtractCycle();
		
		return cycle.call();
	}
	
	/**
	 * Chooses the delta strategy: noDelta runs a full table extract, table-based extractors run
	 * the multi-threaded or single-threaded table path, and anything else reads the combined
	 * change log. The table modes always report one file found. Duration, throughput, empty-poll
	 * and lag metrics are published afterwards.
	 */
	private int extractDelta() throws Exception {
		int filesFound = 0;
		boolean noDelta = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_NO_DELTA, false);
		long extractStart = System.currentTimeMillis();
		String sourceType = getSourceType();
		String operation = noDelta ? "full" : "delta";
		try {
			DbExtractor ext = (DbExtractor)extractor;

			if (noDelta) {
				deltaRunning = true;
				Central.setSOStatus("R", "Full extract started");
				runExtractByTable(ExtractType.INIT_FULL_EXTRACT);
				filesFound = 1;
				Central.setSOStatus("I", "Full extract complete");
			} else if (ext.isMultiDeltaByTable()) {
				deltaRunning = true;
				Central.setSOStatus("R", "Multi-delta extract started");
				runMultiExtractByTable(ExtractType.DELTA_EXTRACT);
				filesFound = 1;
				Central.setSOStatus("I", "Delta extract complete");
			} else if (ext.isDeltaByTable()) {
				deltaRunning = true;
				Central.setSOStatus("R", "Delta extract started");
				runExtractByTable(ExtractType.DELTA_EXTRACT);
				filesFound = 1;
				Central.setSOStatus("I", "Delta extract complete");
			} else {
				filesFound = runCombinedDelta(ext);
			}

			// For example, 5,000 records in 2.5 s gives a throughput of 2,000 records per second.
			// A zero duration skips throughput, so there is no division by zero.
			double durationSec = (System.currentTimeMillis() - extractStart) / 1000.0;
				FlowMetrics.recordExtractionDuration(operation, sourceType, durationSec);
			FlowMetrics.recordJobDuration(operation, durationSec);

			if (durationSec > 0)
				FlowMetrics.setThroughput("extraction", lastExtractRecordCount / durationSec);

			if (lastExtractRecordCount == 0 && !noDelta) {
				FlowMetrics.recordCdcEmptyPoll(sourceType);
			}

				// Lag is skipped when the source date is ahead of the clock. Any error reading lag
				// or position is swallowed, so metrics never fail a completed extract.
				if (!noDelta) {
				try {
					DbExtractor dbExt = (DbExtractor) extractor;
					Date srcDate = dbExt.getSrcDate();
					if (srcDate != null) {
						double lagSec = (System.currentTimeMillis() - srcDate.getTime()) / 1000.0;
						if (lagSec >= 0)
							FlowMetrics.setCdcLag(sourceType, lagSec);
						FlowMetrics.setCdcLastSourceTimestamp(sourceType, srcDate.getTime() / 1000.0);
					}
					String toSeq = dbExt.getToSeq();
					if (toSeq != null) {
						double pos = parseLsn(toSeq);
						if (pos >= 0)
							FlowMetrics.setCdcSourcePosition(sourceType, pos);
					}
				} catch (Exception e) {
				}
			}
		} catch (ExpiredLogException ex) {
			// Expired logs and scheduler stops are rethrown as they are, without touching the
			// scheduler state; runSO then backs off before retrying.
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP275, ex);
			FlowMetrics.recordCdcLogEvent("expired");
			FlowMetrics.recordError("extraction", "log_expired");
			deltaRunning = false;
			throw ex;
		} catch (SchedulerStoppedException ex) {
			Central.log(LOG_TYPE.INFO, ErrorCode.SOP623.format("Delta extract stopped - " + ex.getMessage()));
			Central.setSOStatus("I", "Delta extract stopped");
			deltaRunning = false;
			throw ex;
		} catch (Exception ex) {
			// Any other failure sets the scheduler to Error with the message, or with the class
			// name when the message is null, and sends the cause by email. deltaRunning is cleared
			// on every exit path.
			String errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.getClass().getName();

			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP276, ex);
			FlowMetrics.recordError("extraction", ex.getClass().getSimpleName());
			
			if (ex instanceof RuntimeException) {
				// A runtime error whose message contains MCR213 also logs a list of likely causes.
				if (errorMsg.contains("MCR213")) {
					Central.log(LOG_TYPE.ERROR, ErrorCode.SOP277);
					Central.log(LOG_TYPE.INFO, "  - MySQL binlog file is corrupted or incomplete");
					Central.log(LOG_TYPE.INFO, "  - Network connection to MySQL server was lost");
					Central.log(LOG_TYPE.INFO, "  - Insufficient permissions to read binlog");
					Central.log(LOG_TYPE.INFO, "  - mysqlbinlog utility encountered an error");
				}
			}
			
			if (ex.getCause() != null) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.SOP278, "Root cause - " + ex.getCause().getMessage());
			}

			Central.setSOStatus("E", "Delta extract error: " + errorMsg);
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP649);
			Central.log(LOG_TYPE.INFO, "Info(SOP650): To resume: Fix the underlying issue and restart the scheduler");

			Central.setRunning(SchedStatus.Error, "Table Extract Failure(SOP276)", "Delta extract failure - " + errorMsg);
			Central.sendMessage("Flow: Error - Scheduler set to OFF", 
				"Exception: "+ex.toString()+
				"\nRoot Cause: " + (ex.getCause() != null ? ex.getCause().getMessage() : "N/A") +
				"\nError encountered while doing a delta extract. Check log for detailed error messages and last known state");

			deltaRunning = false;
			ex.printStackTrace();
			throw ex;
		}
		
		if (filesFound > 0)
			Central.setSOStatus("I", "Delta extract complete");
		deltaRunning = false;
		return filesFound;
	}

	/**
	 * Extracts from a combined change log (continuous or scheduled extractor) into one file,
	 * starting after the last delta key the sequence manager holds. With no previous delta it
	 * throws, because an initial extract must come first. When the source has no next key, it only
	 * runs checkFileDelay and returns 0. Otherwise it takes keys until enough are batched, the
	 * catchup period rolls over, the scheduler stops or keys run out. It then records lastFromKey
	 * to lastToKey and returns the number of keys processed.
	 */
	private int runCombinedDelta(DbExtractor ext) throws Exception {
		lastExtractRecordCount = 0;
		// timeVal is the catchup period index of the current source date, -1 when time batching is
		// off; see getPeriod.
		long timeVal = getPeriod(ext);
		Date startSrcDate = null;
		startSrcDate = ext.getSrcDate();
		SeqManagable sm = Central.getSeqManager();
		// A key is acknowledged only once its file is loaded: wait for a queued file first, so the
		// next key follows it instead of extracting the same key again.
		while (sm.hasUnprocessedFiles()) {
			if (!Central.getRunning())
				return 0;
			try { Thread.sleep(1000); } catch (InterruptedException ex) { }
		}
		String lastToKey = sm.getLastDelta();
		String lastFromKey = lastToKey;
		if (lastToKey == null)
			throw new IngestException(ErrorCode.SOC90.format("Cannot extract delta without an initial extract"));
		
		//get next toKey first
		String toKey = null;
		if (ext instanceof ContinuousExtractor)
			toKey = ((ContinuousExtractor)ext).getNextKey(lastToKey);
		else if (ext instanceof ScheduledCombinedExtractor)
			toKey = ((ScheduledCombinedExtractor)ext).getNextKey(lastToKey);
		if (toKey != null) {
			deltaRunning = true;
			timeLastLog = System.currentTimeMillis();
			//create file id
			sm.createNewFileId();
			//resume from the last acknowledged delta key
			String ackedToKey = sm.getLastDelta();
			// The last delta is read again after the new file id is created and, when present,
			// replaces the start of the range.
			if (ackedToKey != null) {
				lastToKey = ackedToKey;
				lastFromKey = ackedToKey;
			}
			
			currFileId = sm.getCurrentFileId();
			setFileId();
			ConfigTabList ct = new ConfigTabList(cm);
			JobRecord job = db.getExtractJob("EXTRACT", ExtractType.DELTA_EXTRACT.getCode(), currFileId, ct.getTabCount());
			try (CustomerLog.Scope ignored = CustomerLogContext.extract(
					Operation.DELTA, job, String.valueOf(currFileId), null)) {
				Central.log(LOG_TYPE.INFO, "Extracting " + currFileId);
				FlowStatus.getFlowStatus().updateExtractStart(currFileId);
				ext.clearDateSeq();
						
				Central.openReport(0, currFileId);

				ext.open(job, ""+currFileId);
				List<String> list = ct.getTableNameList();
				ext.setTableList(list, lastFromKey);
				Monitor.resetTabList(list.size(), currFileId);
				// The catchup count is read again on every run, so config changes apply without a
				// restart. An empty value means 1.
				String s = Central.getConfigManager().getParamDeafult(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, CONFIG_SETTINGS_CATCHUP_COUNT, "1");
				try {
					if (s.length() == 0)
						catchupCount = 1;
					else
						catchupCount = Integer.parseInt(s);
				} catch (NumberFormatException ex) {
					Central.log(LOG_TYPE.ERROR, ErrorCode.SOP717, "non-integer value of " +s+ " for " +CONFIG_SETTINGS_CATCHUP_COUNT);
				}
				int fileCount = 0;
				BatchStatistics result = null;
				long now = System.currentTimeMillis();
				// Suppose catchupCount is 3 and time batching is off. Keys 1, 2 and 3 are
				// processed, then the fileCount >= catchupCount check breaks. If only two keys
				// exist, the wait after the second finds none, and "No files ready" ends the batch
				// at 2.
				while (fileCount <= catchupCount || timeVal >= 0) {
					if (toKey != null) {
						try {
							// A scheduled extractor processes a whole key range and stops after
							// one range unless it reports catchup mode. A continuous extractor
							// processes one key per pass.
							if (ext instanceof ScheduledCombinedExtractor) {
								//extract now
								result = ((ScheduledCombinedExtractor)ext).processKeyRange(lastToKey, toKey);
								// lastToKey moves to the key actually reached, or to toKey when
								// none is reported. It moves only after success, so the committed
								// range never includes a failed key.
								lastToKey = result.newToKey == null ? toKey : result.newToKey;
								if (result != null)
									lastExtractRecordCount += result.recCount;
								//check for catchup
								if (!((ScheduledCombinedExtractor)ext).inCatchupMode())
									break;
							} else if (ext instanceof ContinuousExtractor) {
								//extract now
								result = ((ContinuousExtractor)ext).processKey(toKey);
								lastToKey = toKey;
								if (result != null)
									lastExtractRecordCount += result.recCount;
							}
						} catch (ExpiredLogException ex) {
							// An expired log always aborts the batch, and nothing is recorded.
							throw ex;
						} catch (Exception ex)	{
							// Other errors keep the batch only when keepsEarlierKeys allows it;
							// the loop then ends, and the keys done so far are committed.
							if (!keepsEarlierKeys(ex, toKey, lastToKey, fileCount)) {
								throw ex;
							}
							break;
						}
						fileCount++;
						Central.log(LOG_TYPE.INFO, "Adding " + toKey + " to " + currFileId + " (" +fileCount+ " files)");
					}
					// Progress is logged every two minutes (12 × CATCHUP_DELAY).
					if (System.currentTimeMillis() - now > CATCHUP_DELAY * 12) {
						now = System.currentTimeMillis();
						Central.log(LOG_TYPE.INFO, fileCount + " files found, waiting for " + catchupCount);
					}
					if (fileCount >= catchupCount && timeVal <= 0) {	//if not in time mode, no point waiting
						break;
					}

					int delay = 0;
					long timeVal2 = 0;
					timeVal2 = getPeriod(ext);
					// A later catchup period than the one the batch started in ends the batch.
					// With a 60-minute catchup and a batch started between 10:00 and 11:00, the
					// index grows by one once the source date reaches 11:00, and the batch closes.
					if (timeVal2 > timeVal && timeVal2 != -1) {
						Central.log(LOG_TYPE.INFO, "Catchup time reached (" +timeVal+ "->" +timeVal2+ ")");
						break;
					}
					//wait for new file
					while (true) {							
						// Looks for the next key after the last one processed. The source date
						// read here fills in startSrcDate, and timeVal when it was 0 because no
						// source date was known at the start.
						if (ext instanceof ContinuousExtractor)
							toKey = ((ContinuousExtractor)ext).getNextKey(lastToKey);
						else if (ext instanceof ScheduledCombinedExtractor)
							toKey = ((ScheduledCombinedExtractor)ext).getNextKey(lastToKey);
						Date dt = ext.getSrcDate();
						if (toKey != null) {
							timeVal2 = getPeriod(ext);
							if (timeVal == 0)
								timeVal = timeVal2;
							if (startSrcDate == null)
								startSrcDate = dt;
							break;	//keep going
						} else if (timeVal <= 0) {
							break;	//ok
						} else if (!Central.getRunning()) {
							Central.log(LOG_TYPE.INFO, "Halt run");
							break;
						} else {
							try { Thread.sleep(CATCHUP_DELAY); } catch (InterruptedException ex) { }
							delay += CATCHUP_DELAY / 1000;
							if (delay >= 60) {
								delay = 0;
								if (dt == null || startSrcDate == null)
									Central.log(LOG_TYPE.INFO, "? mins elapsed (" + startSrcDate + " -> " + dt + ") - waiting for " + getCatchupMins() + " mins");
								else
									Central.log(LOG_TYPE.INFO, ((dt.getTime() - startSrcDate.getTime()) / (1000*60*60)) + " mins elapsed (" + startSrcDate + " -> " + dt + ") - waiting for " + getCatchupMins() + " mins");
							}
						}
					}
					//exit time check
					if (timeVal2 > timeVal && timeVal2 != -1) {
						Central.log(LOG_TYPE.INFO, "Catchup time reached (" +timeVal+ "->" +timeVal2+ ")");
						break;
					}
					
					if (!Central.getRunning()) {
						Central.log(LOG_TYPE.INFO, "Halt run 2");
						break;
					}
					if (toKey == null && timeVal <= 0) {
						//No point looking further once catchup is impossible
						Central.log(LOG_TYPE.INFO, "No files ready");
						break;
					}
				}

				// Commits the range with the statistics of the last successful result. The job is
				// closed with zero errors, because any kept failure ended the batch before the
				// failed key.
				sm.deltaExtractDone(lastFromKey, lastToKey, currFileId, result.toSourceTS, result.recCount);
				ext.close();
				ext.getJobRecord().closeExtractJob(true, "", ext.getSrcDate(), ext.getFromSeq(), ext.getToSeq(), extId, 0, 0, currFileId);
				//Update CDC lag and source timestamp from extractor after the delta completes
				try {
					// Same lag and position metrics as in extractDelta, refreshed right after the
					// commit. Failures are ignored.
					java.util.Date sd = ext.getSrcDate();
					if (sd != null) {
						double lagSec = (System.currentTimeMillis() - sd.getTime()) / 1000.0;
						if (lagSec >= 0)
							FlowMetrics.setCdcLag(getSourceType(), lagSec);
						FlowMetrics.setCdcLastSourceTimestamp(getSourceType(), sd.getTime() / 1000.0);
					}
					String seq = ext.getToSeq();
					if (seq != null) {
						double pos = parseLsn(seq);
						if (pos >= 0)
							FlowMetrics.setCdcSourcePosition(getSourceType(), pos);
					}
				} catch (Exception e) {}
				Central.closeExtractReport();
				// A "+" after the count means another key was already waiting when the batch
				// closed.
				Central.log(LOG_TYPE.INFO, "Extracted " + currFileId + getSrcDateStr(ext) + " (" +fileCount + (toKey == null ? "" : "+") + " files)");
				FlowStatus.getFlowStatus().updateExtractEnd(currFileId, ext.getSrcDate());
				resetFileId();
				return fileCount;
			}
		} else {
			//time gap logging
			checkFileDelay(lastToKey);
		}
		
		return 0;
	}
	
	/**
	 * Decides whether a failure while processing a key keeps the keys already processed in the batch.
	 *
	 * return true  when at least one key was processed before the failure and the failure
	 *              does not carry a spool-publish failure in its cause chain.
	 * return false when no key was processed yet or on a publish failure; the caller then rethrows.
	 */
	static boolean keepsEarlierKeys(Exception ex, String toKey, String lastToKey, int fileCount) {
		// A scheduler stop keeps the keys already processed
		if (ex instanceof SchedulerStoppedException) {
			// A stop mid-batch keeps earlier keys when there are any. With none, the stop is
			// rethrown by the caller and reaches extractDelta as a scheduler stop.
			if (fileCount > 0)
				Central.log(LOG_TYPE.INFO, ErrorCode.SOP622.format(
					"Stopped before " + toKey + "; keeping the " + fileCount + " files already processed"));
			return fileCount > 0;
		}
		// Every other failure is fully logged first, whatever the outcome. With fileCount 2 and a
		// plain parse error, the result is true and the two keys are committed. With a
		// SpoolPublishException in the cause chain, or with fileCount 0, the result is false.
		Central.log(LOG_TYPE.ERROR, ErrorCode.SOP614.format("Failed to parse binlog file: " + toKey));
		Central.log(LOG_TYPE.ERROR, ErrorCode.SOP615.format("Error details - " + ex.getMessage()));
		Central.log(LOG_TYPE.ERROR, ErrorCode.SOP616.format("Last processed key: " + lastToKey + ", Files processed in batch: " + fileCount));
		if (ex.getCause() != null) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP617.format("Root cause - " + ex.getCause().getMessage()));
		}
		ex.printStackTrace();
		if (fileCount == 0) {
			// Nothing processed yet: rethrow
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP618.format("No files processed before error - rethrowing exception"));
			return false;
		}
		// A publish failure is rethrown
		if (SpoolPublishException.isCauseOf(ex)) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.SOP621.format("Batch for " + toKey + " failed while publishing - rethrowing exception"));
			return false;
		}
		Central.log(LOG_TYPE.WARNING, ErrorCode.SOP619.format("Continuing with " + fileCount + " successfully processed files"));
		return true;
	}
	
	/**
	 * getPeriod sets catchupMins and catchupOffset from the catchup time setting. Both keep their
	 * last values when the setting is empty, and a catchupMins of -1 means no time batching.
	 */
	int catchupMins = -1;
	int catchupOffset = 0;
	
	private int getCatchupMins() {
		return catchupMins;
	}
	
	/**
	 * Returns the catchup period index of the source date: -1 when time batching is off, and 0
	 * when the source date is unknown. The setting is either a number of minutes or a duration
	 * TimerScheduler can parse, optionally followed by a space and an offset duration that shifts
	 * the period boundaries.
	 */
	private long getPeriod(DbExtractor ext) {
		//multiple files batching
		String s2 = Central.getConfigManager().getParamDeafult(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, CONFIG_SETTINGS_CATCHUP_TIME, "");
		if (s2.length() > 0) {
			try {
				catchupMins = Integer.parseInt(s2);
			} catch (NumberFormatException ex) {
				int inx = s2.indexOf(" ");
				if (inx == -1) {
					catchupMins = (int)(TimerScheduler.getSeconds(s2) / 60);
					catchupOffset = 0;
				} else {
					catchupMins = (int)(TimerScheduler.getSeconds(s2.substring(0, inx)) / 60);
					catchupOffset = (int)(TimerScheduler.getSeconds(s2.substring(inx + 1)) / 60);
				}
			}
		}
		long timeVal = -1;
		Date startSrcDate = null;
		
		//Check time
		if (catchupMins > 0) {
			String dateFormat = "yyyy-MM-dd HH:mm:ss";
			SimpleDateFormat utcSdf = new SimpleDateFormat(dateFormat);
			utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			SimpleDateFormat localSdf = new SimpleDateFormat(dateFormat);
			Date dt = ext.getSrcDate();

			if (dt == null)
				return 0;
			try {
				// Formats the date in the JVM default zone and reads that wall-clock text back as
				// UTC, so period boundaries line up with local clock time rather than UTC.
				startSrcDate = utcSdf.parse(localSdf.format(dt));
			} catch (ParseException ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.SOP904, "parsing date" +localSdf.format(ext.getSrcDate()));
			}
			if (startSrcDate != null) {
				// With 60 minutes and offset 0, local 10:30 gives (10:30 as UTC milliseconds) /
				// 3,600,000, the hour count since the epoch, which grows by one at 11:00. A
				// 30-minute offset moves the boundary to the half hour.
				timeVal = (startSrcDate.getTime() - (catchupOffset * 60 * 1000L)) / (catchupMins * 60 * 1000L);
			}
		}
		return timeVal;
	}
	
	/**
	 * Throttles "looking" logs to one per five minutes while no next key appears. Time spent on
	 * the same key is counted in five-minute steps. After 25 counted steps (125 minutes, over the
	 * two-hour limit), a missing-file message is sent with the total whole hours, the alarm count
	 * restarts and the total keeps growing. A different key resets both counts.
	 */
	private void checkFileDelay(String toKey) {
		if (System.currentTimeMillis() - timeLastLog > TIME_LOOKING) {
			Central.log(LOG_TYPE.INFO, "Looking for next key after " + toKey);
			timeLastLog = System.currentTimeMillis();

			if (followKey != null && followKey.equals(toKey)) {
				followKeyTime += TIME_LOOKING;
				followKeyTimeTotal += TIME_LOOKING;
				if (followKeyTime > TIME_NO_FILE_ALARM) {
					Central.sendMessage("Archive log file missing", "Archive log file after " + followKey + " not found for " + followKeyTimeTotal / (1000*60*60) +  " hours");
					followKeyTime = 0;
				}
			} else {
				followKey = toKey;
				followKeyTime = 0;
				followKeyTimeTotal = 0;
			}
		}
	}
	
	/**
	 * False without an extractor. noDelta forces scheduled runs; otherwise the extractor decides.
	 */
	public boolean isExtractScheduled() {
		boolean noDelta = ConfigManager.getOption(ConfigManager.CONFIG_SETTINGS_NO_DELTA, false);
		if (extractor == null)
			return false;
		if (noDelta)
			return true;
		return extractor.isScheduled();
	}
	
	/**
	 * Rebuilds the extractor from the site's CDC source section: the driver is created by type and
	 * given the section's parameters and the writer. A database extractor is published through
	 * Central and triggers the tables.json check. With no extractor, the scheduler is left Stopped
	 * if no source type is set yet, or set to Error with an alert when a type is set but no driver
	 * could be created.
	 */
	private void setExtractor(Writer wr) {
		extractor = null;
		//Currently only one extractor configured
		Map<String,String>map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
		String srcType = (map == null) ? null : map.get(ConfigManager.CONFIG_PARAM_TYPE);
		boolean srcConfigured = srcType != null && srcType.trim().length() > 0;
		if (map == null)
			Central.log(LOG_TYPE.INFO, "No entry for Source");
		else {
			try {
				extractor = (Extractor)Factory.getDriver(DriverType.Extractor, map.get(ConfigManager.CONFIG_PARAM_TYPE));
				if (Main.verbose)
					Central.log(LOG_TYPE.INFO, "Extractor configured(" +extractor+ ")");
			} catch (Exception ex) { Central.log(LOG_TYPE.ERROR, "Driver error " + ex); }
			if (extractor == null) {
				if (Central.getRunning())
					Central.log(LOG_TYPE.INFO, "No driver for " + map.get(ConfigManager.CONFIG_PARAM_TYPE));
			} else {
				extractor.setParams(map);
				extractor.setWriter(wr);
			}
		}
		Central.setExtractor(extractor instanceof DbExtractor ? (DbExtractor)extractor : null);
		if (extractor instanceof DbExtractor) {
			createTablesJson();
		}
		if (extractor == null) {
			//Only report as an error if a source type was configured but has no driver;
			//an unconfigured source leaves the scheduler stopped
			if (!srcConfigured) {
				Central.setSIStatus("I", "Source not yet configured");
				Central.setRunning(SchedStatus.Stopped, "Source not yet configured", "");
				Central.log(LOG_TYPE.INFO, "Info(SOP619): Source not yet configured; scheduler left Stopped");
			} else {
				Central.setSIStatus("E", "Source configuration error");
				Central.setRunning(SchedStatus.Error, "Source configuration error", "Unable to create extractor for source type " + srcType);
				Central.log(LOG_TYPE.ERROR, ErrorCode.SOP620, "Setting to OFF - no driver for " +srcType);
				Central.sendMessage("Flow: Error - Scheduler set to OFF", "Exception: None\nStage(SOP169): Configuring Extractor");
			}
		}
	}

	/**
	 * Records an init or sync request unless one is already pending or running. Unlike
	 * queueOrStartInit, it does not check for a running delta: the request waits in initStart
	 * until the next runSO pass, after any delta on that thread has finished. A sync op is marked
	 * RUNNING at request time, and its status is published outside the lock.
	 */
	public void startInitExtract(ExtractType type) {
		synchronized (processLock) {
			if (initRunning)
				return;
			if (initStart)
				return;
			extractRequest = type;
			initStart = true;
			markSyncOpRunningLocked(type);
			Central.setSOStatus("R", extractRequest.getDescription() + " requested");
		}
		if (isSyncOp(type))
			publishSioStatus();
	}

	/**
	 * Starts or queues a sync op (syncstruct/syncnew).
	 *
	 * return RUNNING + initStart when no extract is in flight
	 * return QUEUED when an extract is in flight (or, for syncnew, a syncstruct is queued)
	 * return an unsuccessful result when the same sync op is already running/queued
	 *
	 * Other extract types are rejected.
	 */
	public InitOpResult queueOrStartInit(ExtractType type) {
		// A syncstruct requested during a delta becomes QUEUED, and a syncnew requested next is
		// QUEUED behind it. When the delta ends, promoteQueuedInitLocked starts syncstruct first,
		// and syncnew on a later pass once that finishes.
		if (type != ExtractType.INIT_STRUCT_SYNC && type != ExtractType.NEW_TAB_SYNC)
			throw new IllegalArgumentException("queueOrStartInit only supports syncstruct/syncnew");
		synchronized (processLock) {
			QueuedOpStatus current = getSyncOpStatusLocked(type);
			if (current == QueuedOpStatus.RUNNING)
				return new InitOpResult(false, type.getDescription() + " already running", current);
			if (current == QueuedOpStatus.QUEUED)
				return new InitOpResult(false, type.getDescription() + " already queued", current);
			// Idle also excludes pending requests, because extractInFlight counts initStart and
			// deltaStart.
			boolean idle = !extractInFlight();
			//a syncnew waits behind a queued syncstruct
			if (type == ExtractType.NEW_TAB_SYNC && syncStructStatus == QueuedOpStatus.QUEUED)
				idle = false;
			if (idle) {
				extractRequest = type;
				initStart = true;
				setSyncOpStatusLocked(type, QueuedOpStatus.RUNNING);
				Central.setSOStatus("R", type.getDescription() + " requested");
				InitOpResult result = new InitOpResult(true, type.getDescription() + " requested", QueuedOpStatus.RUNNING);
				publishSioStatusLocked();
				return result;
			}
			setSyncOpStatusLocked(type, QueuedOpStatus.QUEUED);
			Central.log(LOG_TYPE.INFO, "Info(SOP1293): " + type.getDescription() + " queued until the current operation completes");
			InitOpResult result = new InitOpResult(true, type.getDescription() + " queued until the current operation completes", QueuedOpStatus.QUEUED);
			publishSioStatusLocked();
			return result;
		}
	}

	/**
	 * Read under the lock, so the caller sees the value from the last completed state change.
	 */
	public QueuedOpStatus getSyncStructStatus() {
		synchronized (processLock) {
			return syncStructStatus;
		}
	}

	public QueuedOpStatus getSyncNewStatus() {
		synchronized (processLock) {
			return syncNewStatus;
		}
	}

	/**
	 * Promotes a queued sync op when no extract is in flight and publishes the status.
	 */
	void promoteQueuedInitIfNeeded() {
		synchronized (processLock) {
			promoteQueuedInitLocked();
		}
		// Publishes every time, even when nothing was promoted.
		publishSioStatus();
	}

	//caller holds processLock;
	private void promoteQueuedInitLocked() {
		// runSO calls this on each pass. syncstruct is promoted before syncnew, and at most one op
		// per call, since setting initStart makes extractInFlight true for the next check.
		if (extractInFlight())
			return;
		if (syncStructStatus == QueuedOpStatus.QUEUED) {
			extractRequest = ExtractType.INIT_STRUCT_SYNC;
			initStart = true;
			syncStructStatus = QueuedOpStatus.RUNNING;
			Central.setSOStatus("R", ExtractType.INIT_STRUCT_SYNC.getDescription() + " requested");
			return;
		}
		if (syncNewStatus == QueuedOpStatus.QUEUED) {
			extractRequest = ExtractType.NEW_TAB_SYNC;
			initStart = true;
			syncNewStatus = QueuedOpStatus.RUNNING;
			Central.setSOStatus("R", ExtractType.NEW_TAB_SYNC.getDescription() + " requested");
		}
	}

	//caller holds processLock;
	private QueuedOpStatus getSyncOpStatusLocked(ExtractType type) {
		if (type == ExtractType.INIT_STRUCT_SYNC)
			return syncStructStatus;
		if (type == ExtractType.NEW_TAB_SYNC)
			return syncNewStatus;
		return QueuedOpStatus.NONE;
	}

	//caller holds processLock;
	private void setSyncOpStatusLocked(ExtractType type, QueuedOpStatus status) {
		if (type == ExtractType.INIT_STRUCT_SYNC)
			syncStructStatus = status;
		else if (type == ExtractType.NEW_TAB_SYNC)
			syncNewStatus = status;
	}

	private static boolean isSyncOp(ExtractType type) {
		return type == ExtractType.INIT_STRUCT_SYNC || type == ExtractType.NEW_TAB_SYNC;
	}

	//caller holds processLock;
	private void markSyncOpRunningLocked(ExtractType type) {
		if (isSyncOp(type))
			setSyncOpStatusLocked(type, QueuedOpStatus.RUNNING);
	}

	//caller holds processLock;
	private void clearSyncOpStatusLocked(ExtractType type) {
		if (isSyncOp(type))
			setSyncOpStatusLocked(type, QueuedOpStatus.NONE);
	}

	private void publishSioStatus() {
		synchronized (processLock) {
			publishSioStatusLocked();
		}
	}

	//caller holds processLock;
	private void publishSioStatusLocked() {
		// Publish failures are only logged, so reporting never aborts or undoes a state change.
		try {
			FlowStatus.getFlowStatus().updateSyncOpStatus(
				syncStructStatus.toApiValue(), syncNewStatus.toApiValue());
		} catch (Exception ex) {
			Central.log(LOG_TYPE.WARNING, "Warn(SOP2301): sync-op status publish failed: " + ex);
		}
	}

	/**
	 * Ignored when the extractor has no delta support, a delta is pending, active or running, or
	 * an init is pending or running. It only sets deltaStart, which runDeltaExtract clears; runSO
	 * decides to run a delta without looking at it. While it is set, extractInFlight reports busy.
	 */
	public void startDeltaExtract() {
		synchronized (processLock) {
			if (!extractor.isDeltaSupported())
				return;
			if (deltaRunning || deltaActive)
				return;
			if (deltaStart)
				return;
			if (initStart || initRunning)
				return;
			extractRequest = ExtractType.DELTA_EXTRACT;
			deltaStart = true;
			Central.setSOStatus("R", "Delta extract requested");
		}
	}

	/**
	 * Created on first use and reused afterwards. The pattern includes the zone, so logged source
	 * dates carry their offset.
	 */
	SimpleDateFormat sdf = null;
	
	private String getSrcDateStr(DbExtractor ext) {
		if (ext.getSrcDate() == null)
			return "(Source=)";
		if (sdf == null)
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
		return "(Source=" + sdf.format(ext.getSrcDate()) + ")";
	}

	/**
	 * True when no extract is requested or running.
	 */
	public boolean isIdle() {
		synchronized (processLock) {
			return !extractInFlight();
		}
	}

	//caller holds processLock
	private boolean extractInFlight() {
		// Requested as well as running extracts count, so a request runSO has not picked up yet
		// already makes the process busy.
		return initRunning || deltaRunning || initStart || deltaStart || deltaActive;
	}

	/**
	* Runs the action with whether an extract is in flight, while holding processLock.
	*
	* @param <T> result type
	* @param action receives true when an extract is in flight
	* @return action result
	*/
	public <T> T withExtractState(Function<Boolean, T> action) {
		// The action runs while processLock is held, so no request can start between the check and
		// the action. runSO and every request method wait until it returns.
		synchronized (processLock) {
			boolean extracting = extractInFlight();
			return action.apply(extracting);
		}
	}

	public String getStatus() {
		// For example, I=true/false,D=false/true means an init is requested but not started while
		// a delta is running.
		return "I=" + initStart + "/" + initRunning + ",D=" + deltaStart + "/" + deltaRunning;
	}

	/**
	 * A count of -1, the default, disables the exit limit.
	 */
	public void setExitCount(int count) {
		exitCount = count;
	}
	
	public void setExit() {
		// Takes effect at the start of the next runSO pass, after any running extract has
		// finished.
		exitStart = true;
	}
	
	public boolean hasExited() {
		return exitDone;
	}
	
	public Writer getWriter() {
		return writer;
	}
	
	public Extractor getExtractor() {
		return extractor;
	}
	
	public void setFileId() {
		// File 123 gives the thread name EXT:000123:0000.
		Thread.currentThread().setName("EXT:"  +String.format("%06d", currFileId)  + ":0000");
	}

	public void resetFileId() {
		Thread.currentThread().setName("EXT:000000:0000");
	}

	/**
	 * Lower-cased source type used as a metric label. A missing section, a missing type or any
	 * error gives "unknown".
	 */
	private String getSourceType() {
		try {
			Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
			if (map == null) return "unknown";
			String type = map.get(ConfigManager.CONFIG_PARAM_TYPE);
			return type != null ? type.toLowerCase() : "unknown";
		} catch (Exception e) {
			return "unknown";
		}
	}

	/**
	 * Parses a position / sequence string to a double for gauge publishing.
	 * Returns -1 when the string cannot be parsed.
	 */
	static double parseLsn(String lsn) {
		// Tries three forms in order: a plain number ("12345" gives 12345), two hex halves joined
		// by "/" ("1/A" gives 1<<32 | 10 = 4294967306), and the digits after the last dot
		// ("bin.000042" gives 42). Anything else, including null or empty input, gives -1.
		if (lsn == null || lsn.isEmpty()) return -1;
		// Try numeric
		try { return Double.parseDouble(lsn); } catch (NumberFormatException ignored) {}
		// Try hex "high/low" form
		try {
			String[] parts = lsn.split("/");
			if (parts.length == 2) {
				long high = Long.parseLong(parts[0], 16);
				long low = Long.parseLong(parts[1], 16);
				return (high << 32) | low;
			}
		} catch (Exception ignored) {}
		// Try the number after the last '.'
		try {
			int dotIndex = lsn.lastIndexOf('.');
			if (dotIndex < 0) return -1;
			String numPart = lsn.substring(dotIndex + 1);
			long seq = Long.parseLong(numPart);
			return seq;
		} catch (Exception ignored) {}
		return -1;
	}

}
