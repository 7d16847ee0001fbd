/*
 * Boots the ingest engine and then supervises it until both stream threads finish. init runs on
 * the calling thread: it sets up file logging, resolves the host name, validates the encryption
 * key, loads config.xml when both required config files exist, and applies the web port. It then
 * hands the rest to a background thread running init2. init2 opens the embedded Derby database,
 * prepares the spool, builds the writer, reader, mailer and loader, starts the SIProcess and
 * SOProcess threads, and optionally starts the parity orchestrator. process then polls every ten
 * seconds for exit signals, while other components reach the shared static state through the
 * getters.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.custlog.CustomerLog;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.FlowLogLevel;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.IngestMain;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigManagerXml;
import com.elnenia.flow.ingest.config.SeqManagerFile;
import com.elnenia.flow.ingest.custlog.IngestCustomerLog;
import com.elnenia.flow.ingest.db.DbAccess;
import com.elnenia.flow.ingest.driver.DriverType;
import com.elnenia.flow.ingest.driver.Factory;
import com.elnenia.flow.ingest.driver.Loader;
import com.elnenia.flow.ingest.driver.Mailer;
import com.elnenia.flow.ingest.driver.Metadata;
import com.elnenia.flow.ingest.driver.Reader;
import com.elnenia.flow.ingest.driver.loader.RdbmsLoader;
import com.elnenia.flow.ingest.driver.reader.SosiReader;
import com.elnenia.flow.ingest.driver.writer.SosiWriter;
import com.elnenia.flow.ingest.log.FileLogger;
import com.elnenia.flow.ingest.parity.HttpParityChannel;
import com.elnenia.flow.ingest.parity.ParityOrchestrator;
import com.elnenia.flow.ingest.parity.ParityStateFile;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

public class Main {
	// Silence commons-logging output.
	static {
		System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.NoOpLog");
	}

	/**
	 * Resolved against the working directory; process treats its mere existence as an exit
	 * request.
	 */
	private static String EXIT_FILE = "exit";
	/**
	 * Also relative to the working directory; process re-reads its presence on every cycle and
	 * mirrors it into Central.setSIWait.
	 */
	private static String SI_WAIT_FILE = "si_wait";
	static SOProcess so;
	static SIProcess si;
    static Connection conn = null;
    /// Live parity orchestrator, or {@code null} when the integration is off.
    /// Volatile because it is set from the startup thread while the status
    /// endpoint may read it from another thread.
    static volatile ParityOrchestrator parity;
	public static String host = "";
	public static String fullHost = "";
	public static int initPort;
	public static int webPort;
	public static boolean verbose = false;
    public static boolean exitInit = false;
    static boolean exitMessage = false;
    static boolean exitOnCmd = false;
    static Reader reader = null;
    /// Set once the startup thread has completed its initialization.
    private static volatile boolean started = false;
    /// Set when an ingest stream thread — stream-in or stream-out — dies on
    /// an uncaught exception. Recovery is a full restart, so the flag is
    /// never cleared.
    private static volatile boolean streamFailed = false;
	/**
	 * Both files must exist under config/ for init to load the configuration early; otherwise
	 * init2 loads it instead.
	 */
	public static String[] fileList = {"config.xml", "CDCSRC.list"};

    public static void init() throws Exception {
        // The startup thread takes the 000001 name in init2, so log lines show which phase wrote
        // them.
        Thread.currentThread().setName("TOP:000000:0000");

		FileLogger fl = new FileLogger();
		FileLogger fe = new FileLogger("error");

		Central.setLoggable(fl);
		Central.setErrorLoggable(fe);

		try {
			// The short name goes to host and the canonical name to fullHost; fullHost is the
			// value put in the boot message built by init2.
			InetAddress ia = InetAddress.getLocalHost();
			host = ia.getHostName();
			fullHost = ia.getCanonicalHostName();
			if (fullHost == null) {
				fullHost = ia.getHostAddress();
			}
		} catch (UnknownHostException e) {
			// The fallback host is the text between the first and second colon of the exception
			// message, trimmed: a message "abc: node7: x" gives host "node7"; a message without a
			// colon leaves host empty and logs a warning.
			String[] val = e.getMessage().split(":");
			if (val.length >= 2) {
				host = val[1].trim();
			} else {
				Central.log(LOG_TYPE.WARNING, "Unable to get machine name");
			}
		}

        Central.log(LOG_TYPE.INFO, "");
        Central.log(LOG_TYPE.INFO, "-----------------------------------------------------");
        Central.log(LOG_TYPE.INFO, "Running Flow Ingest " + Build.getInstance().getVersion()
                + " (Build " + Build.getInstance().getBuild() + ")"
                + (IngestMain.isHelios ? " on Helios" : ""));
        Central.log(LOG_TYPE.INFO, "Info(MAI089): Log level " + FlowLogLevel.describe()
                + "; -Dflow.log.level or FLOW_LOG_LEVEL=DEBUG|INFO sets it");
        // Validate the configured encryption key before any stream thread starts.
        ConfigManager.validateConfiguredKey();
        // In a cloud deployment a missing key configuration means encrypted
        // fields depend on the hardcoded legacy key. Surface that loudly.
        if (IngestMain.isHelios
                && System.getenv("FLOW_ENCRYPTION_KEY") == null
                && System.getProperty("flow.encryption.key") == null) {
            Central.log(LOG_TYPE.WARNING, "Warn(MAI088): -helios is set but FLOW_ENCRYPTION_KEY is not configured; falling back to the legacy hardcoded encryption key. This is unsafe in a cloud deployment.");
        }

		// webPort starts equal to initPort, so host stays unchanged unless the configured port
		// differs or fails to parse.
		initPort = 8081;
		webPort = initPort;

		ConfigManager cm = null;
		// When either file is missing, the configuration manager is not created here and init2
		// creates it from config/config.xml.
		boolean files_exist = doFilesExist();
		if (files_exist) {
			cm = new ConfigManagerXml("config/config.xml");
			cm.loadConfig();
			Central.setConfigManager(cm);

            if (IngestMain.isHelios) {
                // The same override is repeated in init2, because init2 may build its own
                // configuration manager when this branch was skipped.
                cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_MS_BCP, "N");
            }

            applyWebPortAndLicense(cm, System.getenv("FLOW_LICENSE_ROLLBACK"));
		}

		Central.log(LOG_TYPE.INFO, "Server started on " + webPort);

        // The rest of startup runs off the calling thread, so init returns at once; started
        // becomes true only after init2 returns normally, and any exception from init2 is logged
        // and ends the JVM with status 1.
        new Thread(
                new Runnable() {
                    public void run() {
                        try {
                            init2();
                            started = true;
                        } catch (Exception ex) {
                            Central.log(LOG_TYPE.ERROR, ErrorCode.MNN131, ex);
                            // The full startup stack goes to the error file only;
                            // the operator console has the one-line summary above.
                            Central.logException(ex);
                            System.exit(1);
                        }
                    }
                }
        ).start();
    }

    /**
     * Apply the configured web port and prepare the licence state at startup.
     * The {@code rollbackEnv} value is the raw {@code FLOW_LICENSE_ROLLBACK}
     * environment variable (or {@code null}).
     */
    static void applyWebPortAndLicense(ConfigManager cm, String rollbackEnv) {
        // A non-numeric web_port makes parseInt throw before the assignment, so webPort keeps the
        // 8081 set in init. When the port parses but differs, host gets initPort appended: host
        // "node1" with web_port 9090 becomes "node1:8081".
        String s = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_WEB_PORT, "8081");
        try {
            webPort = Integer.parseInt(s);
            if (initPort != webPort) {
                host = host + ":" + initPort;
            }
        } catch (NumberFormatException e) {}

        // Licence rollback preparation runs whether or not the port parsed.
        LicenseManager.prepareRollbackAtStartup(cm, rollbackEnv);
    }

    public static boolean doFilesExist() {
        for (String file : fileList) {
            // Stops at the first missing file, so the result is true only when every entry in
            // fileList exists.
            File f = new File("config", file);
            if (!f.exists()) {
                return false;
            }
        }

        return true;
    }

    public static int getWebPort() {
        return webPort;
    }

	public static void init2() throws Exception {
        Thread.currentThread().setName("TOP:000001:0000");

        ConfigManager cm = Central.getConfigManager();
        // A null manager means init skipped loading because a required file was missing.
        if (cm == null) {
			cm = new ConfigManagerXml("config/config.xml");
        	cm.loadConfig();
			Central.setConfigManager(cm);
        }

        if (IngestMain.isHelios) {
            cm.setParam(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_MS_BCP, "N");
        }

        // Sequence state lives in ./config under the CDC source id plus ".list".
        SeqManagerFile sm = new SeqManagerFile("./config", ConfigManager.CONFIG_ID_CDC_SRC+".list");
        Central.setSeqManager(sm);

        try {
            // Any failure other than a missing database is taken to mean another process holds the
            // database, and the JVM exits with status 0. A missing database leaves conn null, and
            // the connection is tried again further down.
            conn = DriverManager.getConnection("jdbc:derby:db", new Properties());
        } catch (SQLException ex) {
            if (ex.getMessage().indexOf("Database 'db' not found.") == -1) {
                Central.log(LOG_TYPE.ERROR, ErrorCode.TT48, ex);
                Central.log(LOG_TYPE.ERROR, "Error: Unable to get exclusive access.");
                Central.log(LOG_TYPE.INFO, "Exiting... Server is already running. Kill process first");
                System.exit(0);
            }
        }

        File lDir = new File("./spool");
        if (!lDir.exists()) {
            // mkdir creates one level only and its result is not checked.
            lDir.mkdir();
        }

		Central.initRunning();

        // Reconcile the spool once, before stream-out reopens it.
        SosiWriter.reconcileSpool(sm);

        SosiWriter writer = new SosiWriter();

		/// mailer configuration
		Map<String, String> map = cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_MAIL);
		if (verbose) {
			Central.log(LOG_TYPE.INFO, "Starting mailer");
		}
		Mailer mailer = null;

		// The mailer is registered only when the mail section exists and Factory returns a driver
		// for its type.
		if (map != null) {
			mailer = (Mailer)Factory.getDriver(DriverType.Mailer, map.get(ConfigManager.CONFIG_PARAM_TYPE));
			if (mailer != null) {
				mailer.setParams(map);
				Central.setMailer(mailer);
			}
		}

		// The reader must exist before loadLoader, which attaches the loader to it.
		reader = new SosiReader(writer);

		if (verbose) {
			Central.log(LOG_TYPE.INFO, "Reader configured(" + reader + ")");
		}
		loadLoader();

		Metadata meta = Central.getMetadataConn();
		if (verbose) {
			Central.log(LOG_TYPE.INFO, "Metadata configured(" + meta + ")");
		}

        // Install the ingest customer log before the stream components start.
        IngestCustomerLog.install();

        // Customer log: initialise before any component that could publish.
        CustomerLog.init();
        CustomerLog.registerShutdownHook();

        java.util.LinkedHashMap<String, Object> bootMsg = new java.util.LinkedHashMap<>();
        bootMsg.put("release", Build.getInstance().getVersion());
        bootMsg.put("build", Build.getInstance().getBuild());
        bootMsg.put("host", fullHost);

		// The SOProcess shares the same writer instance that the reader wraps.
		so = new SOProcess();
		so.init(cm, sm, writer);

		if (verbose) {
			Central.log(LOG_TYPE.INFO, "StreamOut configured(" + so + ")");
		}
		si = new SIProcess();
		si.init(cm, reader);
		if (verbose) {
			Central.log(LOG_TYPE.INFO, "StreamIn configured(" + si + ")");
		}

        // This retry runs only when the first attempt found no database; a failure here is logged
        // and startup continues with conn null.
        if (conn == null) {
            try {
                conn = DriverManager.getConnection("jdbc:derby:db", new Properties());
            } catch (SQLException ex) {
                Central.log(LOG_TYPE.ERROR, ErrorCode.TT55, ex);
            }
        }

        // Surface an ingest stream-thread death instead of letting it end in the
        // logs. Any death from an uncaught exception is unexpected and is
        // reported prominently on the operator console.
        Thread.UncaughtExceptionHandler onStreamDeath = (t, e) -> {
            streamFailed = true;
            Central.log(LOG_TYPE.ERROR, "Error(MNN132): " + t.getName() + " stopped unexpectedly - " + String.valueOf(e));
        };
        // Handlers are installed before start, so a death at any point of either thread sets
        // streamFailed.
        si.setUncaughtExceptionHandler(onStreamDeath);
        so.setUncaughtExceptionHandler(onStreamDeath);

		si.start();
		so.start();

        // Parity integration: off unless the engine is launched with the
        // -parity argument or PARITY_ENABLED=true.
        startParityWatcher();
    }

	public static void setCommandLine(String[] args) {
		// The array is copied so later changes by the caller do not alter the parity check; null
		// becomes an empty array.
		commandLine = args == null ? new String[0] : args.clone();
	}

	/** The process command line, for the parity switch check; empty until set. */
	private static volatile String[] commandLine = new String[0];

	static String[] commandLine() {
		return commandLine.clone();
	}

	/// CLI switch that turns the parity integration on for a single run.
	static final String CLI_PARITY = "-parity";

	/// Environment variable that turns the parity integration on.
	static final String ENV_PARITY_ENABLED = "PARITY_ENABLED";

	/// Whether the parity integration is opted in, and why. Off by default;
	/// turned on by the {@value #CLI_PARITY} argument or a truthy
	/// {@value #ENV_PARITY_ENABLED} value. Null return = off.
	static String paritySwitch(String[] args, java.util.Map<String, String> env) {
		// Arguments are checked before the environment, and the first "-parity" or "--parity"
		// wins.
		for (String a : args == null ? new String[0] : args) {
			if (CLI_PARITY.equals(a) || "--parity".equals(a)) {
				return "the " + a + " argument";
			}
		}
		// The value is trimmed and lowercased with the ROOT locale, so " Yes " matches and yields
		// "PARITY_ENABLED=Yes"; any other value, such as "on", leaves parity off.
		String v = env == null ? null : env.get(ENV_PARITY_ENABLED);
		if (v != null) {
			String t = v.trim().toLowerCase(java.util.Locale.ROOT);
			if (t.equals("true") || t.equals("1") || t.equals("yes")
					|| t.equals("y")) {
				return ENV_PARITY_ENABLED + "=" + v.trim();
			}
		}
		return null;
	}

	/// A main-section setting from config.xml, or null when there is no config
	/// or the value is missing or blank.
	static String mainSetting(String param) {
		// Null until a configuration manager has been set, which also makes this return null
		// before init or init2 load config.xml.
		ConfigManager cm = Central.getConfigManager();
		if (cm == null) return null;
		String v = cm.getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL, param, null);
		return v == null || v.isBlank() ? null : v.trim();
	}

	/// Create (or skip) the parity integration for this process. The default is
	/// OFF. When the engine is launched with {@value #CLI_PARITY} (or
	/// {@value #ENV_PARITY_ENABLED}=true) the orchestrator is started and
	/// reports to the parity server.
	static void startParityWatcher() {
		String on = paritySwitch(commandLine(), System.getenv());
		if (on == null) {
			Central.log(LOG_TYPE.INFO, "Info(MAP923): Parity checks are off "
					+ "(public preview: start Ingest with -parity or "
					+ ENV_PARITY_ENABLED + "=true to turn them on)");
			return;
		}
		Central.log(LOG_TYPE.INFO, "Info(MAP924): Parity checks are on (" + on + ")");
		// The parity_url main setting is passed as the argument, or null when it is missing or
		// blank.
		HttpParityChannel channel = HttpParityChannel
				.fromEnvironment(mainSetting("parity_url"));
		Central.log(LOG_TYPE.INFO, "Info(MAP922): Parity server expected at " + channel.baseUrl());
		ParityOrchestrator orch = new ParityOrchestrator(channel,
				new ParityStateFile(new File("config", "parity.json").toPath()));
		// Mirror events and runs to the local database; the database is looked
		// up on each call.
		orch.setEventSink(m -> parityDb().insertEvent(m));
		orch.setRunSink(record -> parityDb().insertParityRun(record));
		// Mirror live parity onto the status payload.
		orch.setStatusListener(s -> FlowStatus.getFlowStatus().updateParity(s.toMap()));
		// Seeds the status payload before the loop starts, so the status endpoint has a parity
		// value from the start.
		FlowStatus.getFlowStatus().updateParity(orch.snapshot().toMap());
		// Published before startLoop, so readers of getParityOrchestrator see the orchestrator
		// while its loop begins.
		parity = orch;
		orch.startLoop();
	}

	/// The parity-DB access wrapper, or fail loud. Only ever called on the
	/// parity-on path, so a null here is a wiring fault, not a customer state.
	/// Never returns null.
	private static DbAccess parityDb() {
		SIProcess sip = getSIProcess();
		DbAccess db = sip == null ? null : sip.getDbAccess();
		if (db == null) throw new IllegalStateException("the local database is not open");
		return db;
	}

	/// The live parity orchestrator, or null when the parity integration is off.
	public static ParityOrchestrator getParityOrchestrator() {
		return parity;
	}

    public static boolean isStarted() {
        return started;
    }

    /// True once an ingest stream thread (stream-in or stream-out) has died on
    /// an uncaught exception. Never reset — a dead pipeline needs a restart.
    public static boolean hasStreamFailure() {
        return streamFailed;
    }

    public static void process() {
		do {
            try {
                // Sleeping first means an exit signal takes up to ten seconds to act on; an
                // interrupt only shortens the wait.
                Thread.sleep(10 * 1000);
            } catch (InterruptedException e) {
            }

            if (!started) {
                continue;
            }

            if (exitOnCmd) {
                if (!exitMessage) {
                    Central.log(LOG_TYPE.INFO, "Exit command received");

                    exitMessage = true;
                }

                // Once exitOnCmd is set, setExit is called again on every cycle until the loop
                // ends.
                so.setExit();
            }

            // The exit file is no longer checked once any exit message has been logged, whether by
            // command, by this file, or by setExitx.
            if (!exitMessage) {
                File f = new File(EXIT_FILE); 
                boolean exists = f.exists();
                if (exists) {
                    if (!exitMessage) {
                        Central.log(LOG_TYPE.INFO, "Exit file detected");

                        exitMessage = true;
                    }

                    so.setExit();
                }
            }

            File f = new File(SI_WAIT_FILE); 
            boolean exists = f.exists();
            if (exists) {
                Central.setSIWait(true);
            } else {
                Central.setSIWait(false);
            }
		} while (!started || !so.hasExited() || !si.hasExited());

		Central.log(LOG_TYPE.INFO, "Exiting program");
	}

    public static void refreshConnection() {
        try {
            // On failure conn keeps its previous value and the error is logged.
            conn = DriverManager.getConnection("jdbc:derby:db", new Properties());
        } catch (SQLException ex) {
            Central.log(LOG_TYPE.ERROR, ErrorCode.TT359, ex);
        }
    }

    /** The opened embedded-Derby connection, or null until it has been opened. */
    public static Connection getConn() {
        return conn;
    }

    /** public access to current so object */
	public static SOProcess getSOProcess() {
		return so;
	}

	public static void setSOProcess(SOProcess sop) {
		so = sop;
	}

    /** public access to current si object */
	public static SIProcess getSIProcess() {
		return si;
	}

	public static void setSIProcess(SIProcess sip) {
		si = sip;
	}

	/**
	 * Delegates straight to the SOProcess, so it must not be called before init2 has created it.
	 */
	public static boolean isExtractScheduled() {
		return so.isExtractScheduled();
	}
	public static void setExitx() {
        // Setting exitMessage here also stops process from checking the exit file.
        exitMessage = true;
        Central.log(LOG_TYPE.INFO, "Exit request received...");
		so.setExit();
	}

	public static void setExitCmd() {
		// Acted on by process at its next ten-second cycle.
		exitOnCmd = true;
	}
	public static void loadLoader() {
		// Throws when no configuration manager is set, so it must run after init or init2 has
		// loaded config.xml.
		Map<String, String> map = Central.getConfigManager().getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST);
		if (map != null) {
			Loader loader = null;

			try {
                loader = (Loader) Factory.getDriver(DriverType.Loader,
                        map.get(ConfigManager.CONFIG_PARAM_TYPE));

                // Only an RdbmsLoader is registered with Central; any non-null loader still gets
                // its parameters and is attached to the reader below.
                if(loader instanceof RdbmsLoader)
                    Central.setLoader((RdbmsLoader)loader);
			} catch (Exception ex) {
                // A factory failure is logged at INFO with the message only; loader stays null and
                // the reader gets no loader.
                Central.log(LOG_TYPE.INFO, ex.getMessage());
			}

			if (loader != null) {
				loader.setParams(map);
				reader.setLoader(loader);
			}
		}
	}
}
