package com.elnenia.flow.ingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.IngestException;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class ConfigManager {
	protected static volatile ConfigManager me;
	public static ConfigManager getConfig() {
		return me;
	}

	// Installs the given instance as the singleton.
	public static void setConfig(ConfigManager cm) {
		me = cm;
	}

	static public String	CONFIG_ID_CDC_SRC = "CDCSRC";
	static public String	CONFIG_ID_CDC_DST = "CDCDST";
	static public String CONFIG_ID_CDC_MAIL = "CDCMAIL";
	static public String CONFIG_ID_CDC_METADATA = "CDCMETA";
	static public String CONFIG_ID_CDC_AWS = "CDCAWS";
	static public String CONFIG_ID_CDC_PREFIX = "CDC";
	static public String CONFIG_ID_CDC_SUFFIX_SRC = "SRC";
	static public String CONFIG_ID_CDC_SUFFIX_DST = "DST";

	static public String CONFIG_PARAM_TYPE = "type";
	static public String CONFIG_PARAM_STAT = "status";



	static public String	CONFIG_SECTION_MAIN = "Setting";
	static public String	CONFIG_SECTION_SITE = "Site";
	static public String	CONFIG_SECTION_TABLE = "Table";

	static public String	CONFIG_PARAM_ID = "id";

	static public String	CONFIG_VALUE_NULL = "";

	// re-org of settings
	public static String	CONFIG_SETTINGS_DST_OPT_MAX_THREADS = "max_threads";
	public static String	CONFIG_SETTINGS_DST_OPT_MAX_UPDATES = "max_updates";
	public static String	CONFIG_SETTINGS_DST_OPT_INIT_TRUNCATE = "init_truncate";
	public static String	CONFIG_SETTINGS_DST_OPT_DB_PREFIX = "dst_db_prefix";
	public static String	CONFIG_SETTINGS_DST_OPT_SCHEMA = "dst_schema";
	public static String	CONFIG_SETTINGS_DST_OPT_STG_SCHEMA = "dst_stg_schema";
	public static String	CONFIG_SETTINGS_DST_OPT_KEEP_STG = "keep_stg";
	public static String CONFIG_SETTINGS_DST_OPT_NO_DB_PREFIX = "no_db_prefix";
	public static String CONFIG_SETTINGS_DST_OPT_SRC_ATTRS = "dst_src_attrs";
	public static String CONFIG_SETTINGS_ALLOW_DUP = "allow_dup";
	public static String CONFIG_SETTINGS_LOAD_RETRY_COUNT = "load_retry";
	public static String CONFIG_SETTINGS_KEEP_S3 = "keep_s3";
	public static String CONFIG_SETTINGS_KEEP_STG = "keep_stg";
	public static String CONFIG_SETTINGS_S3_SSE = "s3_sse";
	public static String CONFIG_SETTINGS_DST_STG_PREFIX = "dst_stg_prefix";
	public static String CONFIG_SETTINGS_SRC_MAX_THREADS = "src_threads";
	public static String CONFIG_SETTINGS_CATCHUP_COUNT = "catchup";
	public static String CONFIG_SETTINGS_MS_BCP = "use_bcp";
	public static String CONFIG_SETTINGS_BULK_TOUT = "bulk_timeout";

	public static String CONFIG_SETTINGS_LIC_CODE = "key";
	public static String	CONFIG_SETTINGS_PROC_ID = "service_id";
	public static String CONFIG_SETTINGS_WEB_PORT = "web_port";
	public static String CONFIG_SETTINGS_ALLOW_CONFIG_CLEAR = "allow_clear";

	public static String CONFIG_SETTINGS_FLOW_INSTANCE_NAME = "flow_instance_name";
	public static String CONFIG_SETTINGS_FLOW_INSTANCE_ID = "flow_instance_id";

	public static String CONFIG_SETTINGS_KEEP_PREV_FULL = "keep_prev_full";
    public static String CONFIG_SETTINGS_QRY_TOUT = "qry_timeout_hrs";
    public static String CONFIG_SETTINGS_NO_MAX  = "no_maxsize";
    public static String CONFIG_SETTINGS_FETCH_SIZE  = "fetch_size";
	public static String CONFIG_SETTINGS_ZIP_DAT = "use_zip";
	public static String CONFIG_SETTINGS_NO_DELTA = "no_delta";
	public static String CONFIG_SETTINGS_INIT_TRUNCATE = "init_truncate";
	public static String CONFIG_SETTINGS_XFER_HIST = "keep_hist";
	public static String CONFIG_SETTINGS_MSG_FREQ_HRS = "msg_freq_hrs";
	public static String CONFIG_SETTINGS_CATCHUP_TIME = "catchup_mins";
	public static String CONFIG_SETTINGS_CATCHUP_OFFSET = "catchup_offset";
	public static String CONFIG_SETTINGS_CUTOFF_TIME = "cutoff_period";
	public static String CONFIG_SETTINGS_CUTOFF_OFFSET = "cutoff_offset";
	public static String CONFIG_SETTINGS_CUTOFF_WINDOW = "cutoff_window";
	public static String	CONFIG_SETTINGS_LOAD_FREQ = "load_freq";
	public static String	CONFIG_SETTINGS_RAW_SUPPORT = "raw";
	public static String CONFIG_SETTINGS_ESCAPE = "use_esc";
	public static String CONFIG_SETTINGS_REPLACE_BS = "replace_bs";
	public static String CONFIG_SETTINGS_REPLACE_VB = "replace_vb";
	public static String CONFIG_SETTINGS_BCP_DELIM = "use_bcp_delim";
	public static String CONFIG_SETTINGS_UTF_PROC = "utf_proc";
	public static String CONFIG_SETTINGS_PARTITION_SORT = "partition_sort";
	public static String CONFIG_SETTINGS_S3_PROXY_HOST = "s3_proxy_host";
	public static String CONFIG_SETTINGS_S3_PROXY_PORT = "s3_proxy_port";
	public static String CONFIG_SETTINGS_S3_PROXY_USERID = "s3_proxy_uid";
	public static String CONFIG_SETTINGS_S3_PROXY_PASSWORD = "s3_proxy_pwd";
	
	public static String CONFIG_SETTINGS_TRUE_VERSION = "true_version";
	public static String CONFIG_SETTINGS_USE_NULL_VALUE = "use_null";
	public static String CONFIG_SETTINGS_LM_DIAG = "lm_diag";
	
	// Source settings
	public static String	CONFIG_SETTINGS_SRC_FORMAT = "src_format";
	public static String	CONFIG_SETTINGS_SRC_ORALM_AHEAD = "lm_ahead";
	public static String	CONFIG_SETTINGS_SRC_ORALM_CUTOFF = "lm_cutoff";
	public static String	CONFIG_SETTINGS_SRC_ISOLATE = "src_isolate"; //Isolation level
	public static String	CONFIG_SETTINGS_SRC_BACK_WINDOW = "src_back";
	public static String	CONFIG_SETTINGS_USE_DATE = "use_date";
	public static String	CONFIG_SETTINGS_SRC_REDO_WINDOW = "redo_win_mins"; //Redo window in minutes
	public static String	CONFIG_SETTINGS_SRC_REDO_WINDOW_LSN = "redo_win_lsn"; //Redo window in LSN values
	public static String CONFIG_SETTINGS_SRC_REDO_TIMEOUT = "redo_timeout_mins"; //Redo query timeout in minutes
	public static String	CONFIG_SETTINGS_SRC_PG_CHANGES = "pg_changes";

	
	// Destination settings
	public static String	CONFIG_SETTINGS_DST_FORMAT = "dst_format";
	public static String	CONFIG_SETTINGS_DST_DB_PREFIX = "dst_db_prefix";
	public static String	CONFIG_SETTINGS_DST_CTL_SCHEMA = "dst_ctl_schema";
	public static String	CONFIG_SETTINGS_DST_CTL_SEQ = "dst_ctl_seq";
	public static String	CONFIG_SETTINGS_DST_CASE = "dst_case";
	public static String	CONFIG_SETTINGS_DST_KEEP_CASE = "keep_case";
	public static boolean CONFIG_DEFAULT_DST_KEEP_CASE = true;
	public static String	CONFIG_SETTINGS_DST_KEEP_RESERVED = "keep_res";
	public static String CONFIG_SETTINGS_DST_TAB_ALLOW = "dst_tab_allow";
	public static String	CONFIG_SETTINGS_DST_NO_PREFIX = "dst_no_prefix";
	public static String	CONFIG_SETTINGS_DST_STG_SCHEMA = "dst_stg_schema";
	public static String	CONFIG_SETTINGS_DST_RS_COPY = "dst_rs_copy";
	public static String	CONFIG_SETTINGS_DST_NUM_DEC = "dst_num_dec";
	public static String	CONFIG_SETTINGS_DST_DELTA = "dst_delta";
	public static String CONFIG_SETTINGS_DST_ADLS2_FMT = "adls2_fmt";
	public static String CONFIG_SETTINGS_DST_BIT_BOOL = "bit_boolean";
	public static String CONFIG_SETTINGS_DST_KEEP_COL = "keep_col";
	public static String CONFIG_SETTINGS_DST_NO_HIST = "dst_no_hist";
	public static String CONFIG_SETTINGS_DST_KAFKA_TXN = "kafka_txn";
	public static String CONFIG_SETTINGS_DST_NO_EMR_MERGE = "no_emr_merge";
	public static String CONFIG_SETTINGS_DST_ADLS2_UC = "dst_adls2_uc";
	public static String CONFIG_SETTINGS_DST_NO_SYNC = "no_sync";

	final public static String CONFIG_SETTINGS_CHAR_FACTOR = "char_factor";
	final public static String	CONFIG_SETTINGS_NCHAR_FACTOR = "nchar_factor";
	final public static String CONFIG_SETTINGS_VCHAR_FACTOR = "vchar_factor";
	final public static String	CONFIG_SETTINGS_NVCHAR_FACTOR = "nvchar_factor";
		
	public static String CONFIG_SETTINGS_NO_DB_PREFIX = "no_db_prefix";
	public static String CONFIG_SETTINGS_NO_APPEND = "no_append";
	public static String	CONFIG_SETTINGS_SRC_DB_NAME = "src_db_name";
	final public static int MAX_SRC_DB_NAME_LENGTH = 50;

	
	static public String	CONFIG_SETTINGS_FULL_REPLACE = "ts_replace";
	static public String	CONFIG_SETTINGS_INST_ID = "inst_id";
	static public String	CONFIG_SETTINGS_TS_CREATE = "ts_create";
	static public String	CONFIG_SETTINGS_TS_UPDATE = "ts_update";
	static public String	CONFIG_SETTINGS_TS_DEL_FLAG = "ts_del_flag";
	static public String	CONFIG_SETTINGS_TS_DEL_VALS = "ts_del_vals";
	static public String	CONFIG_SETTINGS_TS_EXPR = "ts_expr";
	static public String	CONFIG_SETTINGS_TS_GETDATE = "ts_getdt";
	static public String	CONFIG_SETTINGS_TS_WHERE = "ts_where";
	static public String	CONFIG_SETTINGS_AGREE = "agree";
	static public String	CONFIG_SETTINGS_SCHED_ON = "sched_on";
	static public String	CONFIG_SETTINGS_SCHED_ERROR = "sched_error";
	static public String	CONFIG_SETTINGS_NEW_COL_POS = "new_col_pos";
	static public String	CONFIG_SETTINGS_NO_SORT = "no_sort";
	static public String	CONFIG_SETTINGS_SKIP_DB = "skip_db";
	static public String CONFIG_SETTINGS_USE_TABS = "use_tabs";
	final static public String CONFIG_SETTINGS_DIAG_ON = "dpack";

	final static public String	CONFIG_SETTINGS_END_DATE = "end_date";
	final static public String	CONFIG_SETTINGS_END_ID = "end_id";
	
	final static public String	CONFIG_SETTINGS_HIST_END = "hist_end";
	final static public String	CONFIG_SETTINGS_HIST_ID_END = "hist_id_end";
	final static public String	CONFIG_SETTINGS_HIST_START = "hist_start";
	final static public String	CONFIG_SETTINGS_HIST_ID_START = "hist_id_start";
	
	final static public String	CONFIG_SETTINGS_SOURCE_DATE = "src_date";
	final static public String	CONFIG_SETTINGS_SEQ_COL = "seq_col";
	static public String	CONFIG_SETTINGS_EMR_JAR = "s3_work";
	static public String	CONFIG_SETTINGS_EMR_SLICES = "emr_slices";
	static public String	CONFIG_SETTINGS_EMR_ZIP = "emr_zip";

	static public String	CONFIG_SETTINGS_REC_ENABLE = "rec_enable";
	static public String	CONFIG_SETTINGS_REC_S3_DIR = "rec_s3dir";
	static public String	CONFIG_SETTINGS_REC_KMS_ID = "rec_kms_id";

	static public String CONFIG_SETTINGS_EMR_ROLE_ARN = "emr_role_arn";
	static public String CONFIG_SETTINGS_S3_ROLE_ARN = "s3_role_arn";
	static public String CONFIG_SETTINGS_LOG_S3_ENABLE = "s3_log_enable";
	static public String CONFIG_SETTINGS_LOG_S3_LOC = "s3_log_loc";
	static public String CONFIG_SETTINGS_LOG_KMS_ID = "s3_log_kms_id";
	static public String CONFIG_SETTINGS_LOG_CWL_ENABLE = "cwl_enable";
	static public String CONFIG_SETTINGS_LOG_CWL_GROUP = "cwl_group";
	static public String CONFIG_SETTINGS_LOG_CWL_STREAM = "cwl_stream";
	static public String CONFIG_SETTINGS_LOG_CWM_ENABLE = "cwm_enable";
	static public String CONFIG_SETTINGS_LOG_CWM_NAMESPACE = "cwm_nspace";
	static public String CONFIG_SETTINGS_LOG_SNS_ENABLE = "sns_enable";
	static public String CONFIG_SETTINGS_LOG_SNS_TOPIC = "sns_topic";
	static public String CONFIG_SETTINGS_LOG_KINESIS_STREAM = "kinesis_stream";

	final public static String SRC_DATE_COL_TYPE = "_SRC_DATE";
	
	protected  volatile long timestamp = 0L;
	private static final AtomicLongFieldUpdater<ConfigManager> TIMESTAMP =  AtomicLongFieldUpdater.newUpdater(ConfigManager.class, "timestamp");

	protected boolean noSort = false;
	protected Map<String,Map<String,Map<String,String>>> config = noSort ? new LinkedHashMap<>() : new ConfigMap<>();

	public ConfigManager() {
		this(true);
	}

	// When register is false the instance is not installed as the singleton.
	protected ConfigManager(boolean register) {
		if (!register) {
			return;
		}
		if (me != null) {
			throw new IngestException("ConfigReader already loaded");
		}
		me = this;
	}

	// Section entry for one id, or null if absent
	public Map<String, String>  getConfigSection(String section, String id) {
		Map<String, Map<String, String>> mapMap = config.get(section);
		if (mapMap == null) {
			return null;
		}
		return mapMap.get(id);
	}

	// get all ids
	public Map<String,Map<String, String>> getConfigSection(String section) {
		Map<String, Map<String, String>> mapMap = config.get(section);
		return mapMap;
	}

	//Convenience function
	public String  getParamDeafult(String section, String id, String param, String defValue) {
		Map<String,String> confSection = getConfigSection(section,id);
		if (confSection == null) {
			return defValue;
		}
		String value = confSection.get(param);
		if (value == null && section.equals(CONFIG_SECTION_MAIN)) {
			value = confSection.get("user."+param);
		}
		if (value == null) {
			return defValue;
		}
		return value;	
	}

	//Convenience function
	public String getParam(String param) {
		return getParam(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, param);
	}

	public String getParam(String section, String id, String param) {
		Map<String,String> confSection = getConfigSection(section,id);
		if (confSection == null) {
			Central.log(LOG_TYPE.WARNING, "Warning: Section "+section+"." + id+ " not configured");
			return null;
		}
		String value = confSection.get(param);
		if (value == null && section.equals(CONFIG_SECTION_MAIN)) {
			value = confSection.get("user."+param);
		}
		if (value == null) {
			Central.log(LOG_TYPE.WARNING, "Warning: Section "+section+"." + id+ " does not have parameter " + param);
		}
		return value;
	}

	protected Map<String, Map<String, String>> getOrCreateConfigSection(String section) {
		Map<String, Map<String, String>> mapMap = config.get(section);
		if (mapMap == null) {
			Map<String, Map<String, String>> fresh = noSort ? new LinkedHashMap<>() : new ConfigMap<>();
			mapMap = config.putIfAbsent(section, fresh);
			if (mapMap == null) {
				mapMap = fresh;
			}
		}
		return mapMap;
	}

	//Update whole section
	public void setConfigSection(String section, Map<String, String> map )  {
		String id = map.get(CONFIG_PARAM_ID);
		if (id == null) {
			id = CONFIG_VALUE_NULL;
		}
		Map<String, Map<String, String>> mapMap = getOrCreateConfigSection(section);
		mapMap.put(id, noSort ? new LinkedHashMap<>(map) : new ConfigMap<>(map));
		setTimestamp();
	}

	public void setParam(String section, String id, String param, String value) {
		Map<String,String> confSection = getConfigSection(section,id);
		if (confSection == null) {
			// Atomic creation of section -> id -> map, then populate via
			// the returned innermost reference. putIfAbsent returns null when
			// OUR reference won the slot; otherwise another writer beat us
			// and their map is now installed (fall through to populate it).
			Map<String, Map<String, String>> mapMap = getOrCreateConfigSection(section);
			Map<String, String> fresh = noSort ? new LinkedHashMap<>() : new ConfigMap<>();
			fresh.put(CONFIG_PARAM_ID, id);
			if (value != null)	fresh.put(param, value);
			confSection = mapMap.putIfAbsent(id, fresh);
			if (confSection == null) {
				// Our fresh map (with param already populated) is now live.
				setTimestamp();
				return;
			}
		}
		if (value == null) {
			confSection.remove(param);
		} else {
			confSection.put(param,value);
		}
		setTimestamp();
	}

	public void deleteConfigSection(String section, String id) {
		Map<String, Map<String, String>> mapMap = config.get(section);
		if (mapMap == null) {
			return;
		}
		mapMap.remove(id);
		setTimestamp();
	}

	/**
	 * Loads the configuration; reloads into an insertion-ordered map when
	 * no_sort is set, and saves again if any secret was only decryptable
	 * under a non-current key so it gets re-encrypted under the current one.
	 */
	public synchronized void loadConfig() {
		AtomicBoolean pending = new AtomicBoolean(false);
		ROTATION_PENDING.set(pending);
		try {
			loadConfigFixed();
			String s = getParamDeafult(CONFIG_SECTION_MAIN, CONFIG_VALUE_NULL, CONFIG_SETTINGS_NO_SORT, "N");
			if (s.equals("Y") && !noSort) {
				noSort = true;
				config = new LinkedHashMap<>();
				loadConfigFixed();
			}
			if (pending.get()) {
				Central.log(LOG_TYPE.INFO, "Info(CMG502): Encryption key rotation detected; re-encrypting secrets under current key");
				saveConfig();
			}
		} finally {
			ROTATION_PENDING.remove();
		}
	}

	abstract public void loadConfigFixed();

	abstract public void saveConfig();

	abstract public void resetConfig();

	public void setTimestamp() {
		// Keep timestamps strictly increasing: bump by 1 ms when the wall
		// clock hasn't advanced.
		long now = System.currentTimeMillis();
		TIMESTAMP.updateAndGet(this, prev -> Math.max(now, prev + 1L));
	}

	public long getTimestamp() {
		return(timestamp);
	}

	public static boolean getOption(String option, boolean defValue) {
		String flag = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, option, (defValue == true ? "Y" : "N")).toUpperCase();
		return (flag.toUpperCase().equals("Y") == true);
	}

	/**
	 * Feature toggle for source attributes, read from the destination Site
	 * config. Defaults to "n"; any value other than "Y"/"y" (after trim)
	 * reads as false.
	 */
	public static boolean isSourceAttributesEnabled() {
		// No config manager installed yet: return the default.
		ConfigManager cm = Central.getConfigManager();
		if (cm == null) return false;
		String flag = cm.getParamDeafult(
				ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_DST,
				ConfigManager.CONFIG_SETTINGS_DST_OPT_SRC_ATTRS, "n");
		return flag != null && flag.trim().equalsIgnoreCase("y");
	}

	public static int getIntOption(String option, int defValue) {
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, option, ""+defValue);
		int 	value = 0;
		try {
				if (s.length() == 0) {
				value = 1;	
			} else {
				value = Integer.parseInt(s);
			}
		} catch (NumberFormatException ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.CNM355, "Non-integer value of " +s+ " for "+option);
			value = defValue;
		}
		return(value);
	}
	
	// Parameters whose values are stored encrypted
	public static String encryptedFields[] = {
			"pwd","pwd2","s3skey","s3_proxy_pwd", "rpwd","rpwd2","az-key"
	};
	
		
	// --- Encryption envelope ---
	// Two formats coexist in the datastore. A value is parsed by
	// {@link #decrypt(String, String)} as:
	//   - Prefix "2:" -> AES/CBC/PKCS5Padding with a random 16-byte IV
	//     prepended to the ciphertext, Base64-encoded. Always produced by
	//     {@link #encrypt(String, String)}.
	//   - Anything else -> legacy "AES" (ECB) mode. Read-only; never written.
	private static final String	ALGORITHM = "AES";
	private static final String	ALGORITHM_CBC = "AES/CBC/PKCS5Padding";
	private static final String	CBC_PREFIX = "2:";
	private static final int	IV_LENGTH = 16;
	// Minimum length of a CBC body (payload plus trailing padding-count char).
	private static final int	CBC_MIN_PAYLOAD_LEN = 2;
	// Largest padding count accepted in a CBC value's trailing char.
	private static final int	CBC_MAX_PADDING_COUNT = 2;
	private static final String	KEY_ENV_VAR = "FLOW_ENCRYPTION_KEY";
	private static final String	KEY_SYS_PROP = "flow.encryption.key";
	private static final String	OLD_KEY_ENV_VAR = "OLD_FLOW_ENCRYPTION_KEY";
	private static final String	OLD_KEY_SYS_PROP = "flow.encryption.key.old";
	private static final int	EXPECTED_KEY_LENGTH_BYTES = 32; // AES-256
	// Legacy fallback key; only its first 16 characters are used (AES-128).
	private final static String keyValue = "LEGACY_KEY_PLACEHOLDER";
	// Lazy-resolved, cached AES key bytes. Sourced from the FLOW_ENCRYPTION_KEY
	// env var or flow.encryption.key system property (Base64-encoded,
	// enforced 32-byte / AES-256), or a hardcoded fallback derived from
	// 'keyValue'. See resolveKeyBytes().
	private static volatile byte[] resolvedKeyBytes;
	// Old key bytes for rotation. Sourced from OLD_FLOW_ENCRYPTION_KEY
	// env var or flow.encryption.key.old system property; resolved in
	// validateConfiguredKey. Only used for decryption fallback.
	private static volatile byte[] resolvedOldKeyBytes;
	// Where the current key came from. Diagnostic only.
	private enum KeySource { ENV_VAR, SYS_PROP, LEGACY_HARDCODED }
	private static volatile KeySource resolvedKeySource;
	// Where the old key came from, for log diagnostics.
	private static volatile KeySource resolvedOldKeySource;
	// CMG500 fires once per process via this flag. Set in validateConfiguredKey.
	private static volatile boolean keyResolutionLogged;

	// Per-thread rotation flag. Set by decrypt() when a value was only
	// decryptable under a non-current key (the legacy hardcoded key or
	// OLD_FLOW_ENCRYPTION_KEY). Read by loadConfig() to trigger a save
	// under the current key, which re-encrypts every entry.
	private static final ThreadLocal<AtomicBoolean> ROTATION_PENDING = new ThreadLocal<>();

	static void markRotationPending() {
		AtomicBoolean pending = ROTATION_PENDING.get();
		if (pending != null) {
			pending.set(true);
		}
	}

	// Shared, thread-safe source of fresh IVs for every encrypt call.
	private static final SecureRandom	IV_RNG = new SecureRandom();

	public static String encrypt(String paramName, String valueToEnc) {
		if (isEncrypted(paramName) == false)
			return(valueToEnc);
		try {
			Key key = getOrLoadAesKey();
			Cipher c = Cipher.getInstance(ALGORITHM_CBC);
			byte[] iv = new byte[IV_LENGTH];
			IV_RNG.nextBytes(iv);
			c.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] encValue = c.doFinal(valueToEnc.getBytes(StandardCharsets.UTF_8));
			byte[] ivAndCiphertext = new byte[iv.length + encValue.length];
			System.arraycopy(iv, 0, ivAndCiphertext, 0, iv.length);
			System.arraycopy(encValue, 0, ivAndCiphertext, iv.length, encValue.length);
			String encryptedValue = Base64.getEncoder().encodeToString(ivAndCiphertext);
			// Strip trailing '=' padding and record how many were removed
			// in the trailing char (count + 103) so decrypt can restore it.
			int i = 0;
			while (i < 9 && encryptedValue.charAt(encryptedValue.length() - 1) == '=') {
				encryptedValue = encryptedValue.substring(0, encryptedValue.length() - 1);
				i++;
			}
			return (CBC_PREFIX + encryptedValue + (char) (i + 103));
		} catch (IngestException ex) {
			// Key resolution failures propagate unchanged.
			throw ex;
		} catch (Exception ex) {
			Central.log(LOG_TYPE.ERROR, ErrorCode.CMG318, ex);
			return("");
		}
	}

	public static String decrypt(String paramName, String encryptedValue) {
		if (isEncrypted(paramName) == false || encryptedValue == null || encryptedValue.length() == 0)
			return(encryptedValue);
		String origValue = encryptedValue;
		// The "2:" prefix selects the CBC format; anything else is legacy.
		if (encryptedValue.startsWith(CBC_PREFIX)) {
			// Parse 2:<Base64(IV || ciphertext) without padding><count char>,
			// where the trailing char is (padding count + 103).
			byte[] iv;
			byte[] ciphertext;
			try {
				String body = encryptedValue.substring(CBC_PREFIX.length());
				if (body.length() < CBC_MIN_PAYLOAD_LEN) {
					throw new IngestException("CBC ciphertext for " + paramName + " is malformed");
				}
				int cnt = body.charAt(body.length() - 1) - 103;
				if (cnt < 0 || cnt > CBC_MAX_PADDING_COUNT) {
					throw new IngestException("CBC ciphertext for " + paramName + " has invalid padding count");
				}
				// Rebuild canonical Base64: drop the count char, append
				// exactly cnt '=' bytes.
				StringBuilder b64 = new StringBuilder(body.length() - 1 + cnt);
				b64.append(body, 0, body.length() - 1);
				for (int i = 0; i < cnt; i++) {
					b64.append('=');
				}
				byte[] decoded = Base64.getDecoder().decode(b64.toString());
				if (decoded.length < IV_LENGTH) {
					throw new IngestException("CBC ciphertext for " + paramName + " is too short to contain an IV");
				}
				iv = new byte[IV_LENGTH];
				System.arraycopy(decoded, 0, iv, 0, IV_LENGTH);
				ciphertext = new byte[decoded.length - IV_LENGTH];
				System.arraycopy(decoded, IV_LENGTH, ciphertext, 0, ciphertext.length);
			} catch (IngestException ex) {
				throw ex;
			} catch (Exception ex) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.CMG337, "Failed to parse CBC value for " + paramName + " (" + ex.getClass().getSimpleName() + ": " + ex.getMessage() + ")");
				throw new IngestException("Failed to parse CBC-encrypted value for " + paramName + ": " + ex.getClass().getSimpleName(), ex);
			}
			// Try the current key first; on a wrong-key failure fall back to
			// the old key, then to the legacy key.
			Key currentKey;
			try {
				currentKey = getOrLoadAesKey();
			} catch (IngestException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new IngestException("Failed to load current encryption key for " + paramName + ": " + ex.getClass().getSimpleName(), ex);
			}
			try {
				return decryptCbc(currentKey, iv, ciphertext);
			} catch (javax.crypto.BadPaddingException
					| IllegalBlockSizeException
					| CharacterCodingException currentFailure) {
				// These are the failure shapes of a wrong key; try
				// OLD_FLOW_ENCRYPTION_KEY for rotation.
				byte[] oldBytes = resolvedOldKeyBytes;
				Exception oldFailureToReport = null;
				if (oldBytes != null) {
					try {
						String plaintext = decryptCbc(new SecretKeySpec(oldBytes, ALGORITHM), iv, ciphertext);
						Central.log(LOG_TYPE.INFO, "Info(CMG504): Decrypted CBC value for " + paramName + " via OLD_FLOW_ENCRYPTION_KEY; rotation pending");
						markRotationPending();
						return plaintext;
					} catch (javax.crypto.BadPaddingException
							| IllegalBlockSizeException
							| CharacterCodingException oldFailure) {
						// Wrong key as well; remember it and try the legacy key.
						oldFailureToReport = oldFailure;
					} catch (Exception oldFailure) {
						// Unexpected error under the old key: report it as
						// primary with the current-key failure suppressed.
						Central.log(LOG_TYPE.ERROR, ErrorCode.CMG338, "Failed to decrypt CBC value for " + paramName + " under both current and old keys");
						IngestException toThrow = new IngestException("Failed to decrypt CBC-encrypted value for " + paramName + " under both current and old keys", oldFailure);
						toThrow.addSuppressed(currentFailure);
						throw toThrow;
					}
				}
				// Last resort: the legacy hardcoded key. Success under an
				// explicitly configured key marks the value for rotation.
				Exception legacyFailureToReport = null;
				try {
					String plaintext = decryptCbc(getLegacyAesKey(), iv, ciphertext);
					if (isKeyExplicitlyConfigured()) {
						Central.log(LOG_TYPE.INFO, "Info(CMG505): Decrypted CBC value for " + paramName + " under legacy hardcoded fallback key; rotation pending under FLOW_ENCRYPTION_KEY");
						markRotationPending();
					}
					return plaintext;
				} catch (Exception legacyFailure) {
					legacyFailureToReport = legacyFailure;
					if (oldBytes == null) {
						// Only the current and legacy keys were tried.
						Central.log(LOG_TYPE.ERROR, ErrorCode.CMG339, "Failed to decrypt CBC value for " + paramName + " under current key and no OLD_FLOW_ENCRYPTION_KEY configured");
						IngestException toThrow = new IngestException("Failed to decrypt CBC-encrypted value for " + paramName + " under current key and no OLD_FLOW_ENCRYPTION_KEY configured", currentFailure);
						if (legacyFailureToReport != null) {
							toThrow.addSuppressed(legacyFailureToReport);
						}
						throw toThrow;
					}
					// Current, old and legacy keys all failed; attach every
					// failure for triage.
					Central.log(LOG_TYPE.ERROR, ErrorCode.CMG341, "Failed to decrypt CBC value for " + paramName + " under both current and old keys");
					IngestException toThrow = new IngestException("Failed to decrypt CBC-encrypted value for " + paramName + " under both current and old keys", currentFailure);
					if (oldFailureToReport != null) {
						toThrow.addSuppressed(oldFailureToReport);
					}
					if (legacyFailureToReport != null) {
						toThrow.addSuppressed(legacyFailureToReport);
					}
					throw toThrow;
				}
			} catch (Exception ex) {
				// Any other failure under the current key.
				Central.log(LOG_TYPE.ERROR, ErrorCode.CMG336, "Failed to decrypt CBC value for " + paramName + " (" + ex.getClass().getSimpleName() + ": " + ex.getMessage() + ")");
				throw new IngestException("Failed to decrypt CBC-encrypted value for " + paramName + ": " + ex.getClass().getSimpleName(), ex);
			}
		}
		// Legacy decoder: the trailing char holds (padding count + 103).
		int		count = encryptedValue.charAt(encryptedValue.length() - 1) - 103;
		encryptedValue = encryptedValue.substring(0, encryptedValue.length() - 1);
		for (int i = 0; i < count; i++) {
			encryptedValue += "=";
		}
		try {
			Key key = getLegacyAesKey();
			Cipher c = Cipher.getInstance(ALGORITHM);
			c.init(Cipher.DECRYPT_MODE, key);
			byte[] decordedValue = Base64.getDecoder().decode(encryptedValue);
			byte[] decValue = c.doFinal(decordedValue);
			String decryptedValue = new String(decValue, Charset.defaultCharset());
			// A legacy value read while an explicit key is configured
			// should be re-encrypted under that key.
			if (isKeyExplicitlyConfigured()) {
				markRotationPending();
			}
			return decryptedValue;
		} catch (Exception ex) {
			// With an explicit key configured, returning the ciphertext as
			// plaintext would pass corrupted credentials on; fail instead.
			if (isKeyExplicitlyConfigured()) {
				Central.log(LOG_TYPE.ERROR, ErrorCode.CMG340, "Failed to decrypt legacy value for " + paramName
						+ " (" + ex.getClass().getSimpleName() + ") and encryption key is explicitly configured "
						+ "(FLOW_ENCRYPTION_KEY env var or flow.encryption.key system property); refusing to "
						+ "echo ciphertext as plaintext");
				throw new IngestException("Failed to decrypt legacy ECB value for " + paramName
						+ ": " + ex.getClass().getSimpleName(), ex);
			}
			// No explicit key: the value may be stored as plain text.
			Central.log(LOG_TYPE.WARNING, "Warn(CMG336): Could not decrypt legacy value for "
					+ paramName + " (" + ex.getClass().getSimpleName() + "); using as-is");
			return origValue;
		}
	}

	public static boolean isEncrypted(String paramName) {
		// Null names are never encrypted.
		if (paramName == null)	return(false);
		String normalizedVar = paramName.toLowerCase();
		// any variable with pwd
		if (normalizedVar.contains("pwd"))	return(true);
		
		for (int i = 0; i < encryptedFields.length; i++) {
			if (encryptedFields[i].equals(paramName) == true)
				return(true);
		}
		return(false);
	}

	/**
	 * Lazy, cached resolution of the current AES key from the
	 * FLOW_ENCRYPTION_KEY env var or flow.encryption.key system property,
	 * falling back to the legacy hardcoded key derived from 'keyValue'.
	 */
	private static Key getOrLoadAesKey() throws Exception {
		byte[] cached = resolvedKeyBytes;
		if (cached == null) {
			synchronized (ConfigManager.class) {
				cached = resolvedKeyBytes;
				if (cached == null) {
					cached = resolveKeyBytes(KEY_ENV_VAR, KEY_SYS_PROP, true);
					resolvedKeyBytes = cached;
				}
			}
		}
		return new SecretKeySpec(cached, ALGORITHM);
	}

	private static Key getLegacyAesKey() {
		return new SecretKeySpec(keyValue.substring(0, 16).getBytes(StandardCharsets.UTF_8), ALGORITHM);
	}

	/**
	 * True iff the current key is explicitly configured (FLOW_ENCRYPTION_KEY
	 * env var or flow.encryption.key system property).
	 */
	static boolean isKeyExplicitlyConfigured() {
		return System.getProperty(KEY_SYS_PROP) != null
				|| System.getenv(KEY_ENV_VAR) != null;
	}

	/** Mirror of {@link #isKeyExplicitlyConfigured()} for the OLD key. */
	static boolean isOldKeyExplicitlyConfigured() {
		return System.getProperty(OLD_KEY_SYS_PROP) != null
				|| System.getenv(OLD_KEY_ENV_VAR) != null;
	}

	/**
	 * Resolves raw AES key bytes from a paired env-var / system-property
	 * source (system property wins), with optional fall-back to the legacy
	 * hardcoded keyValue. Records the resolved source on the matching field
	 * ('resolvedKeySource' or 'resolvedOldKeySource').
	 *
	 * Returns null only when 'fallbackToLegacy' is false AND neither the
	 * sysprop nor the env var is set.
	 */
	private static byte[] resolveKeyBytes(String envVarName, String sysPropName, boolean fallbackToLegacy) {
		String propValue = System.getProperty(sysPropName);
		String envValue = System.getenv(envVarName);
		String configured;
		KeySource source;
		if (propValue != null) {
			configured = propValue;
			source = KeySource.SYS_PROP;
		} else if (envValue != null) {
			configured = envValue;
			source = KeySource.ENV_VAR;
		} else {
			// Neither set: legacy hardcoded fallback if allowed.
			if (fallbackToLegacy) {
				resolvedKeySource = KeySource.LEGACY_HARDCODED;
				return keyValue.substring(0, 16).getBytes(StandardCharsets.UTF_8);
			}
			return null;
		}
		if (configured.trim().isEmpty()) {
			throw new IngestException(
					envVarName + " / " + sysPropName
							+ " is set but blank; refusing to silently fall "
							+ "back to the legacy hardcoded key");
		}
		byte[] decoded;
		try {
			decoded = Base64.getDecoder().decode(configured.trim());
		} catch (IllegalArgumentException ex) {
			throw new IngestException(
					envVarName + " / " + sysPropName
							+ " is set but is not valid Base64", ex);
		}
		if (decoded.length != EXPECTED_KEY_LENGTH_BYTES) {
			throw new IngestException(
					envVarName + " / " + sysPropName + " decodes to "
							+ decoded.length + " bytes; expected "
							+ EXPECTED_KEY_LENGTH_BYTES + " bytes (AES-256)");
		}
		if (fallbackToLegacy) {
			resolvedKeySource = source;
		} else {
			resolvedOldKeySource = source;
		}
		return decoded;
	}

	/**
	 * Runs the AES/CBC/PKCS5Padding decrypt and returns the UTF-8 string.
	 * A wrong key typically surfaces as {@link BadPaddingException},
	 * {@link IllegalBlockSizeException} or, through the strict decoder,
	 * {@link CharacterCodingException}; decrypt() uses these to try
	 * fallback keys.
	 */
	private static String decryptCbc(Key key, byte[] iv, byte[] ciphertext) throws Exception {
		Cipher c = Cipher.getInstance(ALGORITHM_CBC);
		c.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] decValue = c.doFinal(ciphertext);
		// REPORT turns malformed bytes into a CharacterCodingException
		// instead of silently substituting U+FFFD.
		return StandardCharsets.UTF_8
				.newDecoder()
				.onMalformedInput(CodingErrorAction.REPORT)
				.onUnmappableCharacter(CodingErrorAction.REPORT)
				.decode(ByteBuffer.wrap(decValue))
				.toString();
	}

	/**
	 * First 8 bytes of the SHA-256 digest of the key, as 16 hex chars, for
	 * identifying a key in logs without revealing it.
	 */
	private static String fingerprint(byte[] keyBytes) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyBytes);
			StringBuilder hex = new StringBuilder(16);
			for (int i = 0; i < 8; i++) {
				hex.append(String.format("%02x", digest[i] & 0xFF));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException ex) {
			return "unavailable";
		}
	}

	/**
	 * Eager startup validation of the encryption key configuration. Resolves
	 * the current key, rejects an old key configured without a current key,
	 * resolves the old key and warns if it equals the current one, and logs
	 * the key sources and fingerprints once per process.
	 */
	public static void validateConfiguredKey() {
		try {
			getOrLoadAesKey();
		} catch (IngestException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new IngestException(
					"Failed to validate encryption key: "
							+ ex.getClass().getSimpleName() + ": " + ex.getMessage(), ex);
		}
		// An old key without a current key gives rotation no target.
		boolean oldConfigured = isOldKeyExplicitlyConfigured();
		if (oldConfigured && !isKeyExplicitlyConfigured()) {
			throw new IngestException(
					"OLD_FLOW_ENCRYPTION_KEY / " + OLD_KEY_SYS_PROP + " is set without "
							+ "FLOW_ENCRYPTION_KEY / " + KEY_SYS_PROP + "; refusing to "
							+ "start (rotation requires both)");
		}
		// Resolve the old key eagerly so an identical-to-current
		// configuration is detected at startup.
		if (oldConfigured) {
			byte[] oldCached = resolvedOldKeyBytes;
			if (oldCached == null) {
				synchronized (ConfigManager.class) {
					oldCached = resolvedOldKeyBytes;
					if (oldCached == null) {
						oldCached = resolveKeyBytes(OLD_KEY_ENV_VAR, OLD_KEY_SYS_PROP, false);
						resolvedOldKeyBytes = oldCached;
					}
				}
			}
			if (oldCached != null
					&& resolvedKeyBytes != null
					&& Arrays.equals(oldCached, resolvedKeyBytes)) {
				Central.log(LOG_TYPE.WARNING, "Warn(CMG501): OLD_FLOW_ENCRYPTION_KEY is identical to FLOW_ENCRYPTION_KEY; "
						+ "rotation is a no-op");
			}
		}
		// Emit diagnostic on first successful resolution.
		KeySource src = resolvedKeySource;
		if (src != null && !keyResolutionLogged) {
			keyResolutionLogged = true;
			byte[] cached = resolvedKeyBytes;
			int bits = (cached == null) ? 0 : cached.length * 8;
			String fp = (cached == null) ? "n/a" : fingerprint(cached);
			Central.log(LOG_TYPE.INFO,
					"Info(CMG500): Resolved AES-" + bits + " encryption key from "
							+ describeKeySource(src, KEY_ENV_VAR, KEY_SYS_PROP)
							+ " (fingerprint " + fp + ")");
			if (resolvedOldKeyBytes != null) {
				// Name the old key's recorded source; fall back to the env
				// var name if none was recorded.
				KeySource oldSrc = resolvedOldKeySource;
				String oldLabel = (oldSrc == null)
						? OLD_KEY_ENV_VAR
						: describeKeySource(oldSrc, OLD_KEY_ENV_VAR, OLD_KEY_SYS_PROP);
				Central.log(LOG_TYPE.INFO, "Info(CMG503): Old encryption key configured from " + oldLabel
						+ " (fingerprint " + fingerprint(resolvedOldKeyBytes) + "); rotation enabled");
			}
		}
	}

	private static String describeKeySource(KeySource src, String envVarName, String sysPropName) {
		switch (src) {
			case ENV_VAR:  return envVarName + " env var";
			case SYS_PROP: return sysPropName + " system property";
			default:       return "legacy hardcoded fallback (set " + envVarName + " to override)";
		}
	}

	/**
	 * Reset cached key state — for tests that simulate env/sysprop changes
	 * across runs.
	 */
	static void resetKeyCacheForTesting() {
		// Wipe the previous key bytes after dropping the references.
		byte[] previousKey = resolvedKeyBytes;
		byte[] previousOldKey = resolvedOldKeyBytes;
		resolvedKeyBytes = null;
		resolvedKeySource = null;
		resolvedOldKeyBytes = null;
		resolvedOldKeySource = null;
		keyResolutionLogged = false;
		if (previousKey != null) Arrays.fill(previousKey, (byte) 0);
		if (previousOldKey != null) Arrays.fill(previousOldKey, (byte) 0);
	}

	/**
	 * Reset the singleton pointer — for tests only. Allows the constructor
	 * to be re-entered after a prior instance was installed.
	 */
	static void resetSingletonForTesting() {
		me = null;
	}
}
