/*
 * Runs a background thread that reports extraction progress for one batch while another thread
 * feeds it counts through incRecord. Every ten seconds run publishes the running record and byte
 * counts to Monitor, along with a projected total size and duration, until completed() sets the
 * batch flag. Every seventh pass it also writes a percentage log line and reports catch-up
 * progress. Source and target timestamps are kept in the shared BatchStatistics and read and
 * written as UTC text with a "yyyy-MM-dd HH:mm:ss" pattern.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.main.Monitor;
import com.elnenia.flow.ingest.metrics.FlowMetrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ExtractMonitor extends Thread
{
	/**
	 * Pause between passes in milliseconds; with the pass counter in run, the log line appears
	 * about every 70 seconds.
	 */
	final static long delay = 10000;
	
	BatchStatistics result;
	/**
	 * Set when the monitor is created, so elapsed durations count from construction, not from the
	 * first record.
	 */
	long startTS = System.currentTimeMillis();

	public ExtractMonitor()
	{
		result = new BatchStatistics();
		
		// The monitor thread takes the creating thread's name, so its status and log output carry
		// the same name.
		String name = Thread.currentThread().getName();
		setName(name);
		result.recCount = 0;

		// The thread starts inside the constructor, so reporting begins at once and stops only
		// after completed() is called.
		start();
	}

	public BatchStatistics getResult()
	{
		return result;
	}

	public void setTotalRecCount(long count)
	{
		result.totalRecCount = count;
	}
	
	public long getTotalRecCount()
	{
		return result.totalRecCount;
	}
	
	public void setSourceTimex(Date dt)
	{
		result.fromSourceTS = dt;
	}

	public Date getSourceTime()
	{
		return result.fromSourceTS;
	}
	
	public String getSourceTimeStr()
	{
		// A new formatter is built on each call, so no formatter instance is shared between
		// threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(result.fromSourceTS);
	}

	public void setToSourceTS(Date dt)
	{
		result.toSourceTS = dt;
	}

	/**
	 * Parses the text as UTC; any failure, including a thrown NullPointerException for null text,
	 * is caught and stores defDate instead.
	 */
	public void setToSourceTS(String sdt, Date defDate)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try
		{
			result.toSourceTS = sdf.parse(sdt);
		}
		catch (Exception ex)
		{
			result.toSourceTS = defDate;
		}	
	}

	public Date getToSourceTS()
	{
		return result.toSourceTS;
	}
		
	public String getToSourceTSStr()
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		return sdf.format(result.toSourceTS);
	}
	
	/**
	 * Adds to this batch's counters and also to the process-wide totals kept by Central.
	 */
	public void incRecord(int recs, int bytes)
	{
		result.recCount+=recs;
		result.byteCount+=bytes;
		Central.addAndVerifyRecStats(recs, bytes);
	}
	
	public void addTable(String table)
	{
		if (result.tabList == null) result.tabList = new ArrayList<String>();
		result.tabList.add(table);
	}

	public void completed()
	{
		result.completed = true;
	}

	@Override
	public void run()
	{
		int i = 0;
		while (!result.completed)
		{
			long duration = (System.currentTimeMillis() - startTS) / 1000;
			// Projections scale by the share done: with 1,000 of 4,000 records read, 50,000 bytes
			// and 30 seconds elapsed, the projected size is 200,000 bytes and the projected
			// duration 120 seconds; a zero record count reports 0 to avoid dividing by zero.
			if (result.tabList != null && !result.tabList.isEmpty())
			Monitor.setFullStatus(result.tabList.get(0),
					Monitor.TabStatus.TAB_STAT_EXTRACTING, 
					result.recCount, 
					result.byteCount,
					result.totalRecCount,
					result.recCount == 0 ? 0 : (result.byteCount * result.totalRecCount) / result.recCount,
					duration,
					result.recCount == 0 ? 0 : (duration * result.totalRecCount) / result.recCount);
			
			// Pre-increment means the seventh pass logs, then the counter resets.
			if (++i > 6)
			{
				long percentage = 0;
				if (result.totalRecCount > 0)
				{
				    // Adding 0.5 rounds half up: 1,234 of 5,000 gives 24.68, logged as 25%. The
				    // metric receives the unrounded fraction 0.2468.
				    percentage = (long)(((result.recCount * 100.0) / result.totalRecCount) + 0.5);
				    FlowMetrics.setCdcCatchupProgress("initial_extract", (double) result.recCount / result.totalRecCount);
				}
				Central.log(LogMessage.LOG_TYPE.INFO, "Extracting " + result.tableName + " " + result.recCount + "/" + 
							result.totalRecCount + "(" + percentage + "%) records...");
				i = 0;
			}

			try
			{
				sleep(delay);
			}
			catch (InterruptedException e)
			{
			}			
		}
	}
}
