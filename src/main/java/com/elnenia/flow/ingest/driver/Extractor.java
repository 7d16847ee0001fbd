/*
 * Base for extract drivers: it holds the output Writer, the JobRecord, the open flag and per-table
 * change counters. open and close pair the writer with the job record for one file id. clean
 * escapes values for '|'-delimited records, and the thread-index methods build numbered worker
 * thread names.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.ingest.db.JobRecord;
import com.elnenia.flow.ingest.driver.extractor.MDTable;

public abstract class Extractor extends Driver
{
	protected Writer writer;
	protected JobRecord jr;
	protected boolean open = false;
	protected String fileId;
	protected long fileRecCount = 0L;
	protected long tabAppCount = 0L;
	protected long tabInsCount = 0L;
	protected long tabUpdCount = 0L;
	protected long tabDelCount = 0L;
	protected int threadInx = 1;
	protected String threadName = "EXT:000000:0000";
	public static final char fieldDelim = '|';
	
	/**
	 * init runs here and again at every open, so an override can reset per-file state.
	 */
	public Extractor()
	{
		init();
	}
	
	protected void init()
	{
	}

	public void setWriter(Writer w)
	{
		writer = w;
	}
	
	public Writer getWriter()
	{
		return writer;
	}
	
	public boolean isDeltaSupported()
	{
		return false;
	}
	
	/**
	 * The writer opens the file before the job record registers it; close undoes the open flag and
	 * closes the writer first, then closes the job record's file with true and an empty message.
	 */
	public void open(JobRecord jr, String fileId)
	{
		init();
		open = true;
		this.jr = jr;
		this.fileId = fileId;
		
		writer.open(fileId);
		jr.openFile(fileId);
	}
	
	public void close()
	{
		open = false;
		writer.close();
		jr.closeFile(true, "");
	}
	
	public boolean isOpen()
	{
		return open;
	}
	
	public void shutdown()
	{
		writer.shutdown();
	}
	
	public JobRecord getJobRecord()
	{
		return jr;
	}
	
	public String getDbTable(String fullTable)
	{
		return fullTable;
	}
	
	public abstract boolean isScheduled();
 		
	static public Boolean noMax = null;
	
	/**
	 * Nulls become the marker *NULL*; backslash and '|' gain a backslash prefix; newline, return
	 * and tab become \n, \r and \t; other control characters and DEL become a space. The builder
	 * is only created at the first character that needs changing, so an unchanged input returns
	 * the same string; for example a|b becomes a\|b.
	 */
	public String clean(String s)
	{
		if (s==null) return "*NULL*";

		int n = s.length();
		StringBuilder sb = null;
		for (int i=0; i<n; i++)
		{
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x7f || c=='|' || c == '\\')
			{
				if (sb == null)
				{
					sb = new StringBuilder(n + 16);
					sb.append(s, 0, i);
				}
				
				if (c == '\\' || c == '|')
				{
					sb.append('\\').append(c);
					continue;
				}

				if (c == '\n')
				{
					sb.append('\\').append('n');
					continue;
				}

				if (c == '\r')
				{
					sb.append('\\').append('r');
					continue;
				}

				if (c == '\t')
				{
					sb.append('\\').append('t');
					continue;
				}
				
				sb.append(' ');
			}
			else
			{
				if (sb != null)
				{
					sb.append(c);
				}
			}
		}
		
		return sb == null ? s : sb.toString();
	}
	
	public static String getCleanColCol(String col)
	{
		return MDTable.getCleanCol(col, true);
	}
	

	public static String getCleanCol(String col)
	{
		return MDTable.getCleanCol(col, false);
	}
	
	protected String replaceSpace(String col)
	{
		// replaceAll treats the space as a regex, which matches every single space.
		return col.replaceAll(" ", "_");
	}
	
	public void setThreadName(String name)
	{
		threadName = name;
	}
	
	public String getThreadName()
	{
		return threadName;
	}
	
	public synchronized int resetId()
	{
		threadInx = 1;
		return threadInx;
	}
	
	/**
	 * Post-increment: the first call after resetId returns 1 and leaves the index at 2.
	 */
	public synchronized int getNewId()
	{
		return threadInx++;
	}
	
	/**
	 * Keeps the current thread's name up to its last ':' and appends a new four-digit index, so
	 * EXT:000123:0000 with next id 3 becomes EXT:000123:0003; a name with no ':' gets the suffix
	 * appended to the whole name.
	 */
	public synchronized String createThreadName()
	{
		String tName = Thread.currentThread().getName();
		int inx = tName.lastIndexOf(":");
		if (inx == -1) inx = tName.length();
		tName = tName.substring(0, inx) + ":" + String.format("%04d", getNewId());
		return tName;
	}
}
