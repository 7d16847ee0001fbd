/*
 * Runs one background thread that asks each registered Watchable for its current stage every five
 * minutes. It logs an INFO event when a stage has stayed the same for at least five minutes.
 * addWatch, removeWatch and the scan share the object's lock, so the id-keyed list and snap maps
 * always change together.
 */
package com.elnenia.flow.ingest.util;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.oracle.Watchable;
import com.elnenia.flow.ingest.main.Central;

import java.util.Date;
import java.util.HashMap;

public class WatchDog extends Thread
{
	static WatchDog wd = null;
	/**
	 * The first call creates and starts the thread; later calls return the same instance.
	 */
	public static WatchDog getWD()
	{
		if(wd == null)
		{
			wd = new WatchDog();
			wd.start();
		}
		return wd;
	}
	
	HashMap<String, Watchable> list = new HashMap<String, Watchable>();
	HashMap<String, Snapshot> snap = new HashMap<String, Snapshot>();
	
	public synchronized void addWatch(String id, Watchable wt)
	{
		list.put(id, wt);
		snap.put(id, new Snapshot(id, wt));
	}
	
	public synchronized void removeWatch(String id)
	{
		list.remove(id);
		snap.remove(id);
	}
	
	public void run()
	{
		while(true)
		{
			try
			{
				synchronized(this)
				{
					for(String id: list.keySet())
					{
						Snapshot s = snap.get(id);
						Watchable wt = list.get(id);
						String stage = wt.getStage();
						if(s.isStuck(stage))
							Central.log(LogMessage.LOG_TYPE.INFO, "Info(WDG047): Watchdog event on " + s);
					}
				}
				// The sleep runs outside the lock, so addWatch and removeWatch can proceed between
				// scans.
				sleep(300_000L);
			}
			catch(Exception ex)
			{
			 Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.WDG037, "Watchdog error " + ex);
			}
		}
	}
	
	class Snapshot
	{
		String wId;
		Watchable wWt;
		String wStage;
		long time; 
		Snapshot(String id, Watchable wt)
		{
			wId = id;
			wWt = wt;
		}
		// Stuck when the same stage has been reported for at least five minutes
		boolean isStuck(String stage)
		{
			// A first-seen or changed stage resets time to now and reports not stuck. Only a stage
			// that repeats after five minutes counts as stuck.
			if(wStage != null && stage.equals(wStage))
			{
				if(System.currentTimeMillis() < time + 300_000L)
					return false;
				else
					return true;
			}
			else
			{
				wStage = stage;
				time = System.currentTimeMillis();
				return false;
			}
			
		}
		public String toString()
		{
			return wId + " at " + wStage + " since " + new Date(time);
		}
	}
}
