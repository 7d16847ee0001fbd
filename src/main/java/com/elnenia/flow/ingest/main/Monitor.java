/*
 * Tracks the status of each table's extraction per file and publishes progress as JSON lines on
 * the SVC log topic. resetTabList opens a file entry and setTabStatus records each table's state
 * in it. setFullStatusStart and setFullStatusEnd bracket a full extract by flipping the shared
 * fullExtractinProgress flag, and that flag decides whether events are labelled Full Extract or
 * Delta Extract. Every method synchronizes on the class, so the maps and the flag change together,
 * and getTabData serializes the retained entries.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.log.LogMessage.LOG_TYPE;
import com.elnenia.flow.common.log.Loggable;
import com.elnenia.flow.ingest.util.Constants;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.util.HashMap;
import java.util.TreeMap;

public class Monitor {

    static final int MAX_LIST_SIZE = 10;
    static final String COUNT_ENTRY = "_count";

    /**
     * Keyed by fileId in ascending order; each value holds the "_count" entry as a string, plus
     * uppercase table names mapped to TabStatus.
     */
    static TreeMap<Integer, HashMap<String, Object>> fileTabMap = new  TreeMap<Integer, HashMap<String, Object>>();
    /**
     * Maps a fileId to the last table reported EXTRACTED during a full extract;
     * setFullFileTabError uses it, and setTabStatus uses it to keep the Full Extract label.
     */
    static HashMap<Integer, String> fullFileTabMap = new HashMap<Integer, String>();
    static boolean fullExtractinProgress = false;

    public static enum TabStatus {
        TAB_STAT_SCHEDULED {
            @Override public String toString() { return "S"; }
            @Override public String getCode() { return "Scheduled"; }
        },
        TAB_STAT_EXTRACTING {
            @Override public String toString() { return "L"; }
            @Override public String getCode() { return "Extracting"; }
        },
        TAB_STAT_EXTRACTED {
            @Override public String toString() { return "C"; }
            @Override public String getCode() { return "Extracted"; }
        },
        TAB_STAT_LOADING {
            @Override public String toString() { return "C"; }
            @Override public String getCode() { return "Loading"; }
        },
        TAB_STAT_LOADED {
            @Override public String toString() { return "R"; }
            @Override public String getCode() { return "Loaded"; }
        },
        TAB_STAT_NO_CHANGE {
            @Override public String toString() { return "X"; }
            @Override public String getCode() { return "No Change"; }
        },
        TAB_STAT_ERROR {
            @Override public String toString() { return "E"; }
            @Override public String getCode() { return "Error"; }
        },
        ;
        public String getCode() { return "Unknown"; }
    }

    public static synchronized void resetTabList(int tabCount, int fileId) {
        HashMap<String, Object> map  = new HashMap<String, Object>();
        // Replaces any earlier entry for the same fileId, dropping its table statuses.
        fileTabMap.put(fileId, map);
        map.put(COUNT_ENTRY, "" + tabCount);

        // The delta start event is sent only outside a full extract; setFullStatusStart sends the
        // full-extract one.
        if (fullExtractinProgress == false)
            setDeltaStatusStart(tabCount, fileId);

        // limit size
        while (fileTabMap.size() > MAX_LIST_SIZE)
            fileTabMap.pollFirstEntry();
    }

    public static synchronized void setTabStatus(String tab, TabStatus status, int fileId) {
        // Uppercasing merges table names that differ only in case into one key.
        tab = tab.toUpperCase();

        HashMap<String, Object> map  = fileTabMap.get(fileId);
        // With no entry for fileId, because it was never reset or was evicted, the status is not
        // stored but the event is still logged.
        if (map != null)
            map.put(tab, status);

        if (fullExtractinProgress == true) {
            if (status == TabStatus.TAB_STAT_EXTRACTED)
                fullFileTabMap.put(fileId, tab);

            // let service listener know what is happening
            Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Full Extract\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"fileId\":" + fileId + ",\"table\":\"" + tab + "\",\"status\":\"" + status.getCode() + "\"}");
        }
        else {
            // files that took part in a Full Extract keep reporting as Full Extract
            if (status != TabStatus.TAB_STAT_EXTRACTING && (fullFileTabMap.containsKey(fileId))) {
                // let service listener know what is happening
                Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Full Extract\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"fileId\":" + fileId + ",\"table\":\"" + tab + "\",\"status\":\"" + status.getCode() + "\"}");
                return;
            }
            // let service listener know what is happening
            Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Delta Extract\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"fileId\":" + fileId + ",\"table\":\"" + tab + "\",\"status\":\"" + status.getCode() + "\"}");
        }
    }

    // if ending Full Extract in error, report error on last table
    public static synchronized void setFullFileTabError(int fileId) {
        // The re-entrant call to setTabStatus takes the label from the flag's current value.
        String tab = fullFileTabMap.get(fileId);
        if (tab != null) 
            setTabStatus(tab, TabStatus.TAB_STAT_ERROR, fileId);
    }

    public static synchronized void setFullStatusStart(int tabCount, int fileId) {
        fullExtractinProgress = true;

        // let service listener know what is happening
        Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Full Extract\",\"status\":\"" + TabStatus.TAB_STAT_SCHEDULED.getCode() + "\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"fileId\":" + fileId + ",\"tableCount\":\"" + tabCount + "\"}");
    }

    public static synchronized void setDeltaStatusStart(int tabCount, int fileId) {
        // let service listener know what is happening
        Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Delta Extract\",\"status\":\"" + TabStatus.TAB_STAT_SCHEDULED.getCode() + "\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"fileId\":" + fileId + ",\"tableCount\":\"" + tabCount + "\"}");
    }

    /**
     * Carries no fileId and leaves both maps untouched; it only emits a progress event.
     */
    public static synchronized void setFullStatus(String tab, TabStatus status, long rowsDone, long bytesDone, long rowsTotal, long bytesTotal, long secDone, long secTotal) {

        // let service listener know what is happening
        Central.log(LOG_TYPE.INFO, Loggable.LOG_TOPIC.SVC, "{\"type\":\"Full Extract\",\"generated\":\"" + Constants.getCurrentISODateString() + "\",\"table\":\"" + tab + "\",\"status\":\"" + status.getCode() + "\",\"rowsDone\":" + rowsDone + ",\"rowsTotal\":" + rowsTotal + ",\"bytesDone\":" + bytesDone + ",\"bytesTotal\":" + bytesTotal + ",\"secondsDone\":" + secDone + ",\"secondsTotal\":" + secTotal + "}");
    }

    public static synchronized void setFullStatusEnd() {
        fullExtractinProgress = false;
    }
    
    public static synchronized String getTabData() {
        String json;
        // Returns only the entries that survived the ten-entry limit.
        json = JsonUtils.getJsonFromMap(fileTabMap);
        return json;
    }
}
