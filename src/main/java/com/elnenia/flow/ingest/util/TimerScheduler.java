/*
 * Works out which fixed-length time slot the current moment falls in, and turns duration strings
 * into seconds and seconds into text. getPeriod reads the local wall-clock time as if it were UTC,
 * converts both strings with getSeconds, then divides. Bad input is logged through Central, not
 * thrown.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimerScheduler
{
	public static long getPeriod(String sDuration, String sOffset)
	{
		String dateFormat = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat utcSdf = new SimpleDateFormat(dateFormat); 
		utcSdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		SimpleDateFormat localSdf = new SimpleDateFormat(dateFormat); 

		// Reinterpret the local wall-clock time as UTC
		Date dt = new Date();
		try
		{
		    // Formatting in the local zone and parsing back as UTC shifts the instant by the local
		    // offset, so slots follow local clock boundaries. On a ParseException, dt keeps the
		    // real current time.
		    dt = utcSdf.parse(localSdf.format(dt));
		}
		catch (ParseException ex)
		{
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMN230);
		}		
        long now = dt.getTime() / 1000;
		
        long period = 0;
        long offset = 0;
        
        if(sOffset == null)
        {
        	period = getSeconds(sDuration);
        }
        else
        {
        	period = getSeconds(sDuration);
        	offset = getSeconds(sOffset);
        }
        
        // Example: "1h" with offset "30m" at now = 7200 gives (7200 - 1800) / 3600 = 1. A zero
        // period returns -1 instead of dividing by zero.
        if(period == 0)
        	return -1; 
        	
		return (now - offset)/ period;
	}
	
	// Parses durations such as "1d2h30m15s" into seconds
	public static long getSeconds(String s)
	{
		long r = 0;
		long t = 0;
		// Digits build up in t until a unit letter adds them to r. Digits after the last letter
		// are dropped, so "90" yields 0. Example: "1d2h" gives 86400 + 7200 = 93600.
		for(int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if(c >= '0' && c <= '9')
			{
				t *= 10;
				t += (c - '0');
			}
			else switch(c)
			{
			case 's' : r += t; t = 0; break;
			case 'm' : r += t * 60; t = 0; break;
			case 'h' : r += t * 60 * 60; t = 0; break;
			case 'd' : r += t * 24 * 60 * 60; t = 0; break;
			default: Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CPT075, "Unexpected character " + c + " in " + s);
			}
		}
		return r;
	}

	public static String getDurationText(long seconds)
	{
		long tmp = seconds;
		// Each step takes the remainder and then divides by 60. Example: 3725 gives 05s, 02m, 01h.
		long ss = tmp % 60; tmp = tmp / 60;
		long mm = tmp % 60; tmp = tmp / 60;
		long hh = tmp % 60; 
		return 	(hh < 10 ? "0" : "")+ hh + "h" +
				(mm < 10 ? "0" : "")+ mm + "m" +
				(ss < 10 ? "0" : "")+ ss + "s"
				;
	}
}
