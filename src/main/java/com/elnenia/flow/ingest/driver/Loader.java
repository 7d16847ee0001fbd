/*
 * Base for load drivers: it defines configuration key names and change-tracking column names, sets
 * thread names per file id, and turns identifiers into SQL text. wrap leaves plain identifiers as
 * they are unless reserved and decodes and quotes all others; unwrap removes ANSI double quotes.
 * Subclasses supply open, write, close, create and change, along with their volume units and
 * reserved word list.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.util.SqlIdentifiers;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.main.Central;

import java.util.HashSet;
import java.util.regex.Pattern;

public abstract class Loader extends Driver
{
	public final static String CONFIG_S3_HOST = "bucket";
	public final static String CONFIG_S3_WORK_DIR = "dir";
	public final static String CONFIG_S3_DATA_DIR = "tdir";
	public final static String CONFIG_S3_EMR_ID = "emrid";
	
	public final static String CONFIG_DB_HOST = "host";
	public final static String CONFIG_DB_PORT = "port";
	public final static String CONFIG_DB_ACC = "acc";
	public final static String CONFIG_DB_WHOUSE = "wh";
	public final static String CONFIG_DB_DB = "db";
	public final static String CONFIG_DB_UID = "uid";
	public final static String CONFIG_DB_PWD = "pwd";
	public final static String CONFIG_DB_PWD2 = "pwd2";
	public final static String CONFIG_DB_IAM_ROLE = "iam_role";
	
	public final static String CHG_TYPE = "chg_type_";
	/**
	 * Unlike its neighbours this is not final, so its value can be reassigned at run time.
	 */
	public static String SEQ_NO_COL = "seq_no_";
	public final static String SEQ_NO2_COL = "seq_no2_";
	
	protected boolean emrTable = false;
	
	public final static String COL_PKEY_HASH = "pkey_hash";
	public final static String COL_REC_HASH = "rec_hash";
	public final static String COL_CURR_FLAG = "curr_flag";
	
	protected JobRecord jr;
	protected int threadInx = 1;

	public static void createLoadEntry(int fId, String tab)
	{
		Central.getSeqManager().loadedTable(fId, tab);
	}
	
	public void setFileId(int fileId)
	{
		// File id 42 gives LDR:000042:0000, the same form getName builds; resetFileId puts back
		// the all-zero form.
		Thread.currentThread().setName("LDR:" + String.format("%06d", fileId) + ":" + "0000");
	}
	
	public void resetFileId()
	{
		Thread.currentThread().setName("LDR:000000:0000");
	}

	public abstract void open(JobRecord jobRec, int fileId);
	public abstract void write(String rec);
	public abstract void close();
	public abstract void create(String tab);
	public abstract void change(String tab);
	
	public abstract int getVolumeUnits();
	
	public synchronized int getNewId()
	{
		// Post-increment: the first call returns 1.
		return threadInx++;
	}
	
	public String getName(int id)
	{
		return "LDR:" + String.format("%06d", id) + ":0000";
	}
	
	public final static String normalIdent = "[A-Za-z][A-Za-z_0-9]*";

	public final static Pattern NORMAL_IDENT = Pattern.compile(normalIdent);
	
	/**
	 * Plain names (a letter, then letters, digits or underscores) go through renameReserved, so a
	 * reserved word such as order comes back double-quoted. Any other name, such as one with a
	 * space, is decoded by ConfigTabList and quoted by SqlIdentifiers in ANSI double-quote style.
	 */
	public String wrap(String s)
	{
		if (NORMAL_IDENT.matcher(s).matches())
		{
			return renameReserved(s);
		}
		// Identifiers that are not plain names are decoded and quoted.
		return SqlIdentifiers.quoteAllowingSpecial(ConfigTabList.decode(s), SqlIdentifiers.Dialect.ANSI_DOUBLE_QUOTE);
	}

	public String unwrap(String s)
	{
		// Null, empty and one-character values, and any value not quoted at both ends, come back
		// unchanged; for example "a""b" becomes a"b.
		if (s == null || s.length() < 2) return s;
		if (s.charAt(0) != '"' || s.charAt(s.length() - 1) != '"') return s;
		// Strip the surrounding quotes and turn doubled '""' back into '"'.
		return s.substring(1, s.length() - 1).replace("\"\"", "\"");
	}
	
	protected HashSet<String> reservedInx = null;
	
	/**
	 * The set is built on first use from getReservedWords in upper case, so matching ignores case.
	 * The base list is empty, so nothing is quoted here unless a subclass supplies words. Only
	 * plain identifiers reach this from wrap, so no inner quotes need escaping.
	 */
	public String renameReserved(String s)
	{
		if (reservedInx == null)
		{
			reservedInx = new HashSet<String>();
			String[] list = getReservedWords();
			for (int i=0; i<list.length; i++)
			{
				reservedInx.add(list[i].toUpperCase());
			}
		}
		
		if (reservedInx.contains(s.toUpperCase())) return "\"" + s + "\"";
		return s;
	}
	
	public boolean useJdbcFormat()
	{
		return false;
	}
	
	protected String[] getReservedWords()
	{
		return new String[0];
	}
}
