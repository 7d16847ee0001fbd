/*
 * Collects error lines for one extract or load run and, on close, mails them as one formatted
 * report through Central's raw mail path.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.ingest.config.ConfigManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ErrorReport {
	public static final int REP_TYPE_EXTRACT = 0;
	public static final int REP_TYPE_LOAD = 1;
	/**
	 * Indexed by the REP_TYPE constants: 0 gives "Extract" and 1 gives "Load".
	 */
	public static final String[] repTypeDesc = {"Extract", "Load"};
	String srcDbName;
	int repType;
	int fid;
	List<String> repLine = new ArrayList<String>();
	
	public ErrorReport() {
		// Type -1 leaves the Operation line out of the mailed report.
		this(-1, 0);
	}
	public ErrorReport(int type, int fileId) {
		this.repType = type;
		this.fid = fileId;
		// The config manager must already be set in Central, since the source system name is read
		// at construction.
		this.srcDbName = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
				ConfigManager.CONFIG_SETTINGS_SRC_DB_NAME, "");
	}
	public void addError(String line) {
		repLine.add(line);
	}
	public String getReport() {
		StringBuilder sb = new StringBuilder();
		for (String rep: repLine) {
			sb.append(rep);
			sb.append('\n');
		}
		return sb.toString();
	}
	public void close() {
		// An empty report sends nothing. Each line gets one more newline, in addition to any
		// newline it already carries.
		if (repLine.size() > 0) {
			String subject = "Flow Error Report: " + repLine.size() + " errors";
			String text = "Flow Error Report\n--------------------------------------------------------------------------------\n"
					+"System    : " + (srcDbName==null ? "default" : srcDbName)+"\n"
					+(repType==-1 ? "" : "Operation : "+repTypeDesc[repType]+"\n")
					+"Errors    : "+repLine.size()+"\n\n";
			
			Iterator<String> it = repLine.iterator();
			while (it.hasNext()) {
				text += (it.next()+"\n"); 
			}
			Central.sendRawMessage(subject, text);
		}
	}
}
