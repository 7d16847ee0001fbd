/*
 * Runs MultiExtractThread tasks on a fixed thread pool whose size comes from config. Each task is
 * recorded by its table's full name and given a name made from the parent name and a four-digit
 * id. waitFor shuts the pool down and returns once every task has finished.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MultiExtractHelper {
	static final int MAX_THREADS = 5;
	ExecutorService executor;
	HashMap<String,MultiExtractThread> threadMap = new HashMap<String,MultiExtractThread>();
	String parentName;
	int threadInx = 1;

	public MultiExtractHelper(String name) {
		parentName = name;
		String s = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
				ConfigManager.CONFIG_VALUE_NULL, ConfigManager.CONFIG_SETTINGS_SRC_MAX_THREADS, "x");
		// The "x" default cannot be parsed, so an unset or non-numeric setting leaves the pool at
		// 5 threads.
		int mp = MAX_THREADS;
		try {
			mp = Integer.parseInt(s);
		} catch (Exception f) {
		}

		executor = Executors.newFixedThreadPool(mp);
	}
	
	public void add(MultiExtractThread thread) {
		// Adding a second task for the same table replaces the map entry, but both tasks still
		// run.
		threadMap.put(thread.tab.getFullTable(), thread);
		thread.setThreadName( getName(getNewId()) );
		executor.execute(thread);
	}
	
	public void waitFor() {
		// After shutdown the pool takes no more work, so add must not be called after waitFor.
		executor.shutdown();
		while (true) {
			if (executor.isTerminated()) {
				break;
			}
		}
	}
	
	public Iterable<MultiExtractThread> getThreads() {
		return new Iterable<MultiExtractThread>() {
			public Iterator<MultiExtractThread> iterator() {
				return threadMap.values().iterator();
			}
		};
	}
	
	/**
	 * Synchronized so that concurrent callers get distinct ids.
	 */
	public synchronized int getNewId() {
		return threadInx++;
	}
	
	public String getName(int id) {
		String tName = parentName;
		int inx = tName.lastIndexOf(":");
		if (inx == -1) {
			inx = tName.length();
		}
		// The parent's last ':' part is replaced. For example, "src:main" with id 12 gives
		// "src:0012", and "src" gives "src:0012" too.
		tName = tName.substring(0, inx) + ":" + String.format("%04d", id);
		return tName;
	}
}
