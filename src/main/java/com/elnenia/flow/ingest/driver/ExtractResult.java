/*
 * Carries one extract run's source time window, record and file counts and next key; setSourceDate
 * parses local time, keeping toSourceTS on ParseException.
 */
package com.elnenia.flow.ingest.driver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ExtractResult
{
	public Date fromSourceTS;
	public Date toSourceTS;
	public long recCount;
	public String newToKey = null;
	public int fileCount = 1;
	
	public void setSourceDate(String s)
	{
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			toSourceTS = sdf.parse(s);
		} 
		catch (ParseException e)
		{
		}
	}
}
