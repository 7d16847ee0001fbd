/*
 * Carries the outcome of one load run (ids, dates, sequence range, success, message, table
 * counts); toString packs these into one log line.
 */
package com.elnenia.flow.ingest.driver;

import java.util.Date;

public class LoadResult
{
	public String runId;
	public String extRunId;
	public int fileId;
	public Date srcDate;
	public Date dbDate;
	public Date serverDate;
	public String fromSeq;
	public String toSeq;
	
	public boolean success;
	public String message;
	
	public int loadTableCount;
	public int errorTableCount;
	
	@Override
	public String toString()
	{
		return "runId=" + runId + 
				",success=" + success + ",msg=" + message + ",tab E=" + errorTableCount + 
				",L=" + loadTableCount + ",extRunId=" + extRunId + ",fid=" + fileId +
				",src=" + srcDate + ",db=" + dbDate + ",srv=" + serverDate +
				",seq=" + fromSeq + "-" + toSeq;
	}
}
