/*
 * Records extraction progress as a sequence of typed SeqEntry events, such as extract done, file
 * generated, file processed, table loaded, discard and savepoint. Subclasses persist them through
 * writeSeq and replay them through readSeq. Live calls go through addEntry, which stamps the
 * entry, writes it, and only after a successful write updates the static
 * seqList/deltaList/procSeqList maps and the per-file structures. A delta's key rows wait in
 * unprocTabList under their fileId until a type-5 processed entry promotes them into seqList. On
 * replay, parseEntry rebuilds the same state from logged entries, skipping those that a later
 * savepoint rolled back. When both locks are needed, ENTRY_LOCK is always taken before the
 * unprocessedFiles monitor.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.main.Central;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class SeqManager implements SeqManagable {

  /**
   * Holds the host time of the most recent entry built by this instance; every recording method
   * overwrites it before copying it into the entry's serverTimestamp.
   */
  String timeStamp = null;
  String dateFotmate = "yyyy-MM-dd HH:mm:ss";

  /**
   * Last extract entry per table name, with the empty name holding the whole-source extract;
   * static, so shared by every instance and replaced wholesale by initSeq.
   */
  protected static Map<String, SeqEntry> seqList = new HashMap<String, SeqEntry>();
  /**
   * Extract entries whose fromKey and toKey differ; rollbackExtractMarkers removes a discarded
   * file's entries from here.
   */
  protected static List<SeqEntry> deltaList = new LinkedList<SeqEntry>();
  /**
   * Last type-6 loaded-table entry per table; rollbackTable restores seqList from it.
   */
  protected static Map<String, SeqEntry> procSeqList = new HashMap<String, SeqEntry>();
  /**
   * When this limit has been reached, new spooled extracts shall
   * not begin until the file queue has shrunk.
   */
  protected final static int MAX_UNPROC_FILES = 1;
  /**
   * Pause between checks while createNewFileId waits for the unprocessed queue to shrink.
   */
  private static final long TIME_MS_PAUSED = 2000;    
  
  /**
   * FileIds recorded by generateFile and not yet processed or discarded, in arrival order; also
   * serves as a monitor, which is why initSeq clears it instead of replacing it.
   */
  protected final static List<Integer> unprocessedFiles = new ArrayList();

  /**
   * Highest allocated fileId; extract markers are stamped with it in prepareForPersist, whatever
   * fileId the caller passed.
   */
  protected int lastCreatedId = 0;

  /**
   * Highest positive fileId seen during replay, counted even for entries beyond the cutoff, so
   * recordOperatorBookmark never reuses an id already in the log.
   */
  protected int highestLoggedId = 0;

  /**
   * Pending extract key rows: fileId to table name to entry, kept in fileId order until
   * commitExtractKeys promotes them.
   */
  protected Map<Integer, HashMap<String, SeqEntry>> unprocTabList = new TreeMap<Integer, HashMap<String, SeqEntry>>();

  /**
   * Lazily built by getSavepoints; null means it must be reloaded, and processing a file or
   * reinitialising resets it to null.
   */
  protected Map<Integer, SeqBatch> savepointList = null;

  /**
   * Every applied entry except type 5, grouped by fileId; type-6 entries search it for their
   * file's extract keys.
   */
  protected Map<Integer, List<SeqEntry>> fileEntries = new HashMap<Integer, List<SeqEntry>>();

  /**
   * Savepoint entries of the log as {record index, fileId}, gathered by loadSeq; replay skips an
   * entry of a file above the fileId of any savepoint logged after it.
   */
  protected List<int[]> logSavepoints = new ArrayList<int[]>();

  /** Index of the next record in the current replay pass. */
  private int replayIndex = 0;

  // Map for batches
  protected Map<String, BatchStatistics> batchMap = new HashMap<String, BatchStatistics>();

  /**
   * Accumulates the batch statistics of every extract or processed file whose entry was persisted.
   */
  protected static BatchStatistics mainStats = new BatchStatistics();
    
  /**
   * A fileId missing from this map reads as Unpublished in getSpoolState.
   */
  private Map<Integer, SeqManagable.SpoolState> spoolStates = new HashMap<Integer, SeqManagable.SpoolState>();

  /** Set when an extract marker write fails; generateFile and canPublishFile refuse while it is set.
   *  Cleared when a new file ID is allocated or the sequence is reloaded. */
  private boolean extractMarkerPersistFailed = false;
  
  // Guards the sequence log and the in-memory sequence state so that both stay consistent.
  private final static Object ENTRY_LOCK = new Object();
  
  /**
   * Writes the entry to the log and then mirrors it in memory, all under ENTRY_LOCK, so readers
   * never see memory ahead of the log.
   */
  protected boolean addEntry(SeqEntry se) {
    synchronized(ENTRY_LOCK) {
      prepareForPersist(se);
      // On a failed write memory stays untouched; for extract markers (types 0, 1, 2, 7) the
      // failure flag also blocks generateFile and canPublishFile until createNewFileId or initSeq
      // clears it.
      if (!writeSeq(se)) {
        if (se.type == 2
            || se.type == 0
            || se.type == 1
            || se.type == 7) {
          extractMarkerPersistFailed = true;      
        }      
        return false;
      }
      applyToMemory(se);
      return true;
    }
  }

  /** Phase 1: mutate/derive the entry (stamp fileId, carry forward keys).
   *  Runs before the durable write and may change the entry's values. */
  private void prepareForPersist(SeqEntry se) {
    // Extract markers always carry the current allocated id: with lastCreatedId 8, a call passing
    // fileId 7 is logged under 8.
    if (se.type == 2
        || se.type == 0
        || se.type == 1
        || se.type == 7) {
      se.fileId = lastCreatedId;
    } else if (se.type == 6) {
      // A loaded-table entry copies the key range of the first type 0, 2 or 7 entry for the same
      // table in its file; with no entries for that file it is logged without keys.
      List<SeqEntry> list = fileEntries.get(se.fileId);
      if (list == null)
        return;
      for (SeqEntry matchEntry : list) {
        if (matchEntry.tabName.equals(se.tabName)
            && (matchEntry.type == 0
                || matchEntry.type == 2
                || matchEntry.type == 7)) {
          se.fromKey = matchEntry.fromKey;
          se.toKey = matchEntry.toKey;
          break;
        }
      }
    }
  }

  /** Phase 2: apply the persisted entry to the in-memory structures. */
  private void applyToMemory(SeqEntry se) {
    // Type 5 marks a file processed: its pending keys are promoted, it becomes Terminal, and all
    // per-file entry lists up to it are dropped.
    if (se.type == 5) {
      commitExtractKeys(se.fileId);

      spoolStates.put(se.fileId, SeqManagable.SpoolState.Terminal);
      // Processing file 4 drops the lists of files 1 through 4 and keeps those of file 5 and
      // later.
      for (Iterator<Integer> it = fileEntries.keySet().iterator(); it.hasNext();) {
        Integer key = it.next();
        if (key <= se.fileId) {
          it.remove(); // safe while iterating the keySet
        }
      }

      // Forces getSavepoints to reload, since the processed flags have changed.
      savepointList = null;
    } else {
      List<SeqEntry> fileIdList = fileEntries.get(se.fileId);
      if (fileIdList == null) {
        fileIdList = new ArrayList<SeqEntry>();
        fileEntries.put(se.fileId, fileIdList);
      }
      fileIdList.add(se);
    }

    // Delta rows wait in unprocTabList until their file is processed; initial and skipped extracts
    // go straight into seqList.
    if (se.type == 2) {
      stashPendingExtractKey(se);
    } else if (se.type == 0
        || se.type == 1
        || se.type == 7) {
      seqList.put(se.tabName, se);
      if (!se.fromKey.equals(se.toKey)) {
        deltaList.add(se);
      }
    } else if (se.type == 3) {
      // The unprocessed queue is guarded by its own monitor, which readers such as
      // hasUnprocessedFiles take without ENTRY_LOCK.
      synchronized (unprocessedFiles) {
        unprocessedFiles.add(se.fileId);
      }
      // A generated file whose id is above lastCreatedId also raises lastCreatedId.
      lastCreatedId = Math.max(lastCreatedId, se.fileId);
      spoolStates.put(se.fileId, SeqManagable.SpoolState.Queued);
    } else if (se.type == 4) {
      // Type 4 forgets the table, so isInitialTableExtractDone reports false afterwards.
      seqList.remove(se.tabName);
    } else if (se.type == 6) {
      // Remembers the last loaded entry so rollbackTable can return the table to it.
      procSeqList.put(se.tabName, se);
    }
  }

  /** Holds an extract's key rows until the end-of-extract entry promotes them. */
  private void stashPendingExtractKey(SeqEntry se) {
    // Re-stamps with the current allocated id, so the row is held under the file now being
    // extracted.
    se.fileId = lastCreatedId;

    HashMap<String, SeqEntry> map = unprocTabList.get(se.fileId);

    if (map == null) {
      map = new HashMap<String, SeqEntry>();
      // TreeMap keeps pending files in ascending fileId order.
      unprocTabList.put(se.fileId, map);
    }

    // One per table per extract
    map.put(se.tabName, se);
  }

  /** Promotes the pending key rows of a file into seqList and removes the file from the unprocessed queue. */
  protected void commitExtractKeys(int fileId) {
    // Runs under the queue monitor so that dequeuing the file and promoting its keys happen
    // together for queue readers.
    synchronized (unprocessedFiles) {
      HashMap<String, SeqEntry> map = unprocTabList.remove(fileId);
      if (map != null) {
        for (Iterator<SeqEntry> it = map.values().iterator(); it.hasNext();) {
          SeqEntry entry = it.next();
          seqList.put(entry.tabName, entry);
          // Initial-extract rows have a null fromKey, so only rows with both keys set and
          // differing are added to deltaList.
          if (entry.fromKey != null && entry.toKey != null && !entry.fromKey.equals(entry.toKey)) {
            deltaList.add(entry);
          }
        }
      }
      // Integer.valueOf selects List.remove(Object); a plain int would remove by index instead.
      unprocessedFiles.remove(Integer.valueOf(fileId));
    }
  }

  protected SeqEntry getEntry(String tabName) {
    synchronized(ENTRY_LOCK) {
      return seqList.get(tabName);
    }
  }

  protected void startEntry() {
    // Called before a replay pass so that pending rows from earlier passes are not carried over.
    unprocTabList = new TreeMap<Integer, HashMap<String, SeqEntry>>();
    replayIndex = 0;
  }

  protected void parseEntry(SeqEntry se) {
    int index = replayIndex++;
    // Counted before the cutoff test, so ids beyond a savepoint still raise highestLoggedId.
    if (se.fileId > 0)
      highestLoggedId = Math.max(highestLoggedId, se.fileId);
    // Each savepoint is noted once, with its place in the log.
    if (se.type == 8 && se.fileId > 0
        && (logSavepoints.isEmpty() || logSavepoints.get(logSavepoints.size() - 1)[0] < index))
      logSavepoints.add(new int[] {index, se.fileId});

    // With savepoint 5 logged later, entries of file 6 and above are skipped; entries logged
    // after the savepoint are kept.
    for (int[] sp : logSavepoints) {
      if (sp[0] > index && se.fileId > sp[1])
        return;
    }

    if (se.fileId > 0)
      lastCreatedId = Math.max(lastCreatedId, se.fileId);

    switch (se.type) {
      case 0:
      case 2:
        // On replay, initial table rows as well as deltas stay pending until their type-5 entry.
        HashMap<String, SeqEntry> map = unprocTabList.get(se.fileId);
        if (map == null) {
          map = new HashMap<String, SeqEntry>();
          unprocTabList.put(se.fileId, map);
        }
        map.put(se.tabName, se);
        break;
      case 1:
        // A whole-source initial extract is stored under the empty table name that getLastDelta
        // and isInitialExtractDone read.
        seqList.put("", se);
        break;
      case 3:
        unprocessedFiles.add(se.fileId);
        spoolStates.put(se.fileId, SeqManagable.SpoolState.Queued);
        break;
      case 4:
        seqList.remove(se.tabName);
        break;
      case 5: // commit extract keys
        commitExtractKeys(se.fileId);
        spoolStates.put(se.fileId, SeqManagable.SpoolState.Terminal);
        break;
      case 6:
        procSeqList.put(se.tabName, se);
        break;
      case 7:
        seqList.put(se.tabName, se);

        // A skipped table extract also counts as the whole-source extract when none has been
        // recorded yet.
        if (seqList.get("") == null) {
          seqList.put("", se);
        }
        break;
      case 9:
        // Type 9 replays a discard by removing every trace of that file, just as discardFile does
        // live.
        synchronized (unprocessedFiles) {
          unprocessedFiles.remove(Integer.valueOf(se.fileId));
        }
        unprocTabList.remove(Integer.valueOf(se.fileId));
        fileEntries.remove(Integer.valueOf(se.fileId));
        rollbackExtractMarkers(se.fileId);
        spoolStates.put(se.fileId, SeqManagable.SpoolState.Terminal);
        break;
      default:
        break;
    }
  }

  /**
   * fileId / savepoint association.
   * 
   * @param se
   */
  protected void addSavepointEntry(SeqEntry se) {
    // Requires savepointList to be non-null; getSavepoints creates it before calling
    // loadSavepoints.
    switch (se.type) {
      case 0:
      case 2:
        SeqBatch sb = savepointList.get(se.fileId);
        if (sb == null) {
          sb = new SeqBatch();
          sb.fileId = se.fileId;
          savepointList.put(se.fileId, sb);
        }
        // Initial and delta rows of one file are folded into a single SeqBatch for that fileId.
        sb.setValues(se);
        break;
      case 5:
        // Mark a batch fully processed
        sb = savepointList.get(se.fileId);
        if (sb != null) {
          // A processed entry for a file with no batch is ignored.
          sb.fileProcessed = true;
        }
        break;
      default:
        break;
    }
  }

  protected void endEntry() {
  }

  /**
   * Holds both locks so that no entry is written or applied while the in-memory state is rebuilt.
   */
  protected void loadSeq() {
    synchronized(ENTRY_LOCK) {
      synchronized (unprocessedFiles) {
        logSavepoints.clear();
        initSeq();
        readSeq();
        // If the log holds savepoints, the first pass applied entries before learning they were
        // rolled back, so the state is rebuilt once more with every savepoint known.
        if (!logSavepoints.isEmpty()) {
          initSeq();
          readSeq();
        }
      }
    }
  }

  protected void initSeq() {
    seqList = new HashMap<String, SeqEntry>();
    deltaList = new LinkedList<SeqEntry>();
    procSeqList = new HashMap<String, SeqEntry>();
    // The list is final and used as a monitor, so it is emptied in place.
    unprocessedFiles.clear();

    lastCreatedId = 0;
    highestLoggedId = 0;
    unprocTabList = new TreeMap<Integer, HashMap<String, SeqEntry>>();

    fileEntries = new HashMap<Integer, List<SeqEntry>>();

    savepointList = null;

    // A reload gives extract markers a fresh chance after an earlier write failure.
    extractMarkerPersistFailed = false;

    spoolStates = new HashMap<Integer, SeqManagable.SpoolState>();
  }

  /**
   * Blocks until the unprocessed file queue has room, then allocates the next file ID.
   * 
   * @return the new file ID
   */
  @Override
  public int createNewFileId() {
    // Loops until the unprocessed queue is below MAX_UNPROC_FILES; with the limit of 1, a new id
    // is only handed out when no generated file is waiting.
    while (true) {
      synchronized (ENTRY_LOCK) {
        synchronized (unprocessedFiles) {
          if (unprocessedFiles.size() < MAX_UNPROC_FILES) {
            inFirstFileIdWait = false;      
            // Marks this cycle as having an id, which turns off the first-wait exemption in
            // setSavepointUnlessExtracting.
            fileIdAllocatedThisCycle = true;
            lastCreatedId++;
            // A new file starts with a clear failure flag, re-enabling generateFile.
            extractMarkerPersistFailed = false;
            return lastCreatedId;
          }
        }
        // The queue is full: wait until it has shrunk before allocating a new file ID.
        inFirstFileIdWait = true;
      }
      // Sleeps outside both locks so processedFile or discardFile can shrink the queue; an
      // interrupt keeps the thread's interrupt status and ends the wait.
      try {
        Thread.sleep(TIME_MS_PAUSED);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IllegalStateException("Interrupted while waiting for the unprocessed file queue", e);
      }
    }
  }
  
  @Override
  public int getCurrentFileId() {
    synchronized(ENTRY_LOCK) {
      return lastCreatedId;
    }
  }

  @Override
  public int getNextProcessFileId() {
    synchronized(ENTRY_LOCK) {
      synchronized (unprocessedFiles) {
        // Returns the oldest queued file, or -1 when the queue is empty.
        if (unprocessedFiles.size() == 0) return -1;
        return unprocessedFiles.get(0);
      }
    }
  }
  
  @Override
  public boolean hasUnprocessedFiles() {
    synchronized (unprocessedFiles) {
      return !unprocessedFiles.isEmpty();
    }
  }

  /**
   * Logs every entry of seqList.
   */
  protected void dumpHash() {
    // Reads seqList without ENTRY_LOCK.
    for (Iterator<String> it = seqList.keySet().iterator(); it.hasNext();) {
      String key = it.next();
      Central.log(LogMessage.LOG_TYPE.INFO, key + "=" + seqList.get(key));
    }
    for (Iterator<String> it = seqList.keySet().iterator(); it.hasNext();) {
      String key = it.next();
      Central.log(LogMessage.LOG_TYPE.INFO, key + "=" + seqList.get(key));
    }
  }

  /**
   * Restores the seqList entry of a table to its last loaded entry from procSeqList.
   */
  @Override
  public void rollbackTable(String tab) {
    SeqEntry currentEntry;
    SeqEntry procEntry;

    synchronized(ENTRY_LOCK) {
      currentEntry = seqList.get(tab);
      procEntry = procSeqList.get(tab);
      // Restores only when both a current and a loaded entry exist; the warnings and the info line
      // are logged after the lock is released.
      if (currentEntry != null && procEntry != null) {
        seqList.put(tab, procEntry); // match
      }
    }
    
    if (currentEntry == null) {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SME226, "Table " + tab + " not found for roll back");
      return;
    }
    if (procEntry == null) {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SME236, "Old Delta key for " + tab + " not found for roll back");
      return;
    }

    Central.log(LogMessage.LOG_TYPE.INFO, "Info(SME237): Delta key for " + tab + " rolled back from " + currentEntry.toKey + " to " + procEntry.toKey);

  }

  /**
   *
   * @param      fileId    File ID
   * @param      srcDate   Extract source date
   * @param      recCount  Extract record count
   */
  @Override
  public void deltaExtractDone(String fromKey, String toKey, int fileId, Date srcDate, long recCount) {
    // No table name is set; prepareForPersist replaces the given fileId with lastCreatedId, and
    // the row waits in unprocTabList until its file is processed.
    SeqEntry se = new SeqEntry();
    se.type = 2;
    se.fromKey = fromKey;
    se.toKey = toKey;
    se.fileId = fileId;
    se.sourceTimestamp = this.getDateStr(srcDate);
    se.recCount = recCount;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    // Statistics are merged only when the entry reached the log.
    if (this.addEntry(se)) {
      updateMainStats(fileId);
    }
  }

  @Override
  public void deltaTableExtractDone(String table, String fromKey, String toKey, int fileId, Date srcDate, long recCount) {
    SeqEntry se = new SeqEntry();
    se.type = 2;
    se.tabName = table;
    se.fromKey = fromKey;
    se.toKey = toKey;
    se.fileId = fileId;
    se.sourceTimestamp = this.getDateStr(srcDate);
    se.recCount = recCount;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    if (this.addEntry(se)) {
      updateMainStats(fileId);
    }
  }

  /**
   * Record a completed initial extract of a table.
   */
  @Override
  public void initialTableExtractDone(String table, String toKey, int fileId, Date srcDate, long recCount) {
    SeqEntry se = new SeqEntry();
    se.type = 0;
    se.tabName = table;
    se.toKey = toKey;
    se.fileId = fileId;
    se.sourceTimestamp = this.getDateStr(srcDate);
    se.recCount = recCount;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    if (this.addEntry(se)) {
      updateMainStats(fileId);
    }
  }

  @Override
  public void initialExtractDone(int fileId, String toKey, Date srcDate) {
    SeqEntry se = new SeqEntry();
    se.type = 1;
    se.tabName = "";
    se.toKey = toKey;
    se.fileId = fileId;
    se.sourceTimestamp = this.getDateStr(srcDate);

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    if (this.addEntry(se)) {
      updateMainStats(fileId);
    }
  }

  /**
   * @return the last extract key of the table, or null if none
   */
  @Override
  public String getLastTableExtract(String table) {
    String delta = null;
    try {
      // A missing table makes getEntry return null, and the resulting exception is swallowed,
      // giving null.
      delta = getEntry(table).toKey;
    } catch (Exception e) {
    } // Missing only

    return delta;
  }

  /**
   * @return the last delta key, or null if none
   */
  @Override
  public String getLastDelta() {
    String delta = null;
    try {
      delta = getEntry("").toKey;
    } catch (Exception e) {
    } // Missing only

    return delta;
  }

  @Override
  public Boolean isInitialExtractDone() {
    // Done means an entry exists under the empty name, whether it came from an initial, skipped or
    // bookmark entry.
    Boolean done = false;
    if (getEntry("") != null) {
      done = true;
    }

    return done;
  }

  @Override
  public Boolean isInitialTableExtractDone(String table) {
    Boolean done = false;
    if (getEntry(table) != null) {
      done = true;
    }

    return done;
  }

  /**
   * @param      fileId    File ID
   * @param      table     Loaded table
   */
  @Override
  public void loadedTable(int fileId, String table) {
    SeqEntry se = new SeqEntry();
    se.type = 6;

    // Strip the "default_" prefix from the table name before recording it.
    if (table.startsWith("default_"))
      table = table.substring(8);

    se.tabName = table;

    se.fileId = fileId;
    se.recCount = 0;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    addEntry(se);

  }

  /**
   * Record the start of a file extraction.
   *
   * @param      fileId   File ID
   * @return true if the file was generated — i.e., if its extract marker was successfully persisted
   */
  @Override
  public boolean generateFile(int fileId) {
    
    // Refuses immediately after an extract marker write has failed, without writing anything.
    if (this.extractMarkerPersistFailed ) { 
      return false; // fail fast
    }  
    
    SeqEntry se = new SeqEntry();
    se.type = 3;
    se.fileId = fileId;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    // Once persisted, the file joins the unprocessed queue as Queued, which blocks createNewFileId
    // until the file is processed or discarded.
    return this.addEntry(se);
  }

  /**
   * May this file be published: is it the current extract, with its extract marker successfully persisted?
   */
  @Override
  public boolean canPublishFile(int fileId) {
    // Reads both fields without ENTRY_LOCK; only the most recently allocated file, with no failed
    // marker write, qualifies.
    return fileId == this.lastCreatedId && !extractMarkerPersistFailed;
  }

  @Override
  public SeqManagable.SpoolState getSpoolState(int fileId) {
    // Reads the map without ENTRY_LOCK; ids never recorded report Unpublished.
    SeqManagable.SpoolState state = spoolStates.get(fileId);
    return state == null ? SeqManagable.SpoolState.Unpublished : state;
  }
  
  public int getNextFileId() {
    // Returns the current id, the same value as getCurrentFileId; it allocates nothing.
    return getCurrentFileId();
  }

  /**
   * Record the completion of a file extraction.
   *
   * @param      fileId   File ID
   * @return true if the end-of-extract marker was written; false if the sequence log could not be written
   */
  @Override
  public boolean processedFile(int fileId) {
    SeqEntry se = new SeqEntry();
    se.type = 5;
    se.fileId = fileId;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    // A failed write leaves the file queued and its keys pending, so the delta keys do not
    // advance.
    if (!this.addEntry(se)) {
      return false; // sequence log is broken: do not advance the in-memory watermark
    }

    updateMainStats(fileId);
    return true;
  }

  /**
   * Discard a spooled extract: write a rollback marker and discard its in-memory state.
   *
   * @param fileId file to discard
   * @return true if the rollback marker was durably written
   */
  @Override
  public boolean discardFile(int fileId) {
    SeqEntry se = new SeqEntry();
    se.type = 9;
    se.fileId = fileId;
    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date());
    se.serverTimestamp = timeStamp;
    
    synchronized(ENTRY_LOCK) {
      boolean persisted = writeSeq(se);

      // The in-memory state is purged whether or not the marker was persisted.
      
      DbExtractor ext = Central.getExtractor();
      if (ext != null) {
        ext.onSpoolDiscarding(fileId);
      }
      
      // Queue changes always happen under its monitor, here nested inside ENTRY_LOCK in the usual
      // order.
      synchronized (unprocessedFiles) {
        unprocTabList.remove(fileId);
        unprocessedFiles.remove(Integer.valueOf(fileId));
      }
      fileEntries.remove(fileId);
      rollbackExtractMarkers(fileId);

      // Only a persisted discard raises lastCreatedId and marks the file Terminal; otherwise
      // memory is purged but the state is left as it was.
      if (persisted) {
        this.lastCreatedId = Math.max(this.lastCreatedId, fileId);
        spoolStates.put(fileId, SeqManagable.SpoolState.Terminal);
        return true;
      }
      return false;
    }
  }

  /**
   * Removes the seqList and deltaList entries recorded for a discarded fileId.
   *
   * @param fileId spool file being discarded
   */
  private void rollbackExtractMarkers(int fileId) {
    // Drops every seqList and deltaList entry stamped with the discarded file, including initial
    // and skipped extracts, so those tables read as not extracted again.
    seqList.entrySet().removeIf(e -> e.getValue() != null && e.getValue().fileId == fileId);
    deltaList.removeIf(e -> e.fileId == fileId);
  }

  @Override
  public void skipInitialTableExtract(String table, String toKey, Date srcDate) {
    SeqEntry se = new SeqEntry();
    // Type 7 is an extract marker, so prepareForPersist stamps it with lastCreatedId.
    se.type = 7;
    se.tabName = table;
    se.toKey = toKey;
    se.sourceTimestamp = this.getDateStr(srcDate);

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    addEntry(se);
  }

  @Override
  public void resetTableExtract(String table) {
    SeqEntry se = new SeqEntry();
    // Type 4 removes the table from seqList once it is persisted.
    se.type = 4;
    se.tabName = table;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    addEntry(se);
  }

  @Override
  public List<SeqBatch> getSavepoints() {
    synchronized(ENTRY_LOCK) {
      // Built once and then reused until a processed file or a reload sets it back to null.
      if (savepointList == null) {
        savepointList = new TreeMap<Integer, SeqBatch>();
        loadSavepoints();
      }
      // Returns a copy in ascending fileId order, so callers cannot change the cache.
      return new ArrayList<SeqBatch>(savepointList.values());
    }
  }

  @Override
  public void setSavepoint(int fileId) {
    writeSavepoint(fileId);
  }
  
  private boolean writeSavepoint(int fileId) {
    SeqEntry se = new SeqEntry();
    se.type = 8;
    se.fileId = fileId;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date()); //Time on the host
    se.serverTimestamp = timeStamp;

    // addEntry takes ENTRY_LOCK again; Java monitors are reentrant, so this thread does not block
    // on itself.
    synchronized (ENTRY_LOCK) {
      if (!this.addEntry(se)) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SME241.format(
            "could not record the rollback to savepoint " + fileId + " in the sequence log - the watermark is unchanged. Free space and retry."));
        return false; // sequence log is broken: leave the entries unchanged
      }

      // Re-read the sequence log from scratch once the savepoint entry is durable, so that the
      // later files drop out.
      loadSeq();
    }
    return true;
  }

  // --- Savepoint TOCTOU prevention ---
  // Tracks whether the first file extract cycle is blocked waiting for a fileId.

  private boolean fileIdAllocatedThisCycle = false;
  // Set while createNewFileId is waiting for the file queue to shrink.
  private boolean inFirstFileIdWait = false;

  /** Resets per-cycle state at the start of an extract cycle. */
  @Override
  public void startExtractCycle() {
    synchronized(ENTRY_LOCK) {
      fileIdAllocatedThisCycle = false;
    }
  }

  private boolean inFirstFileIdWait() {
    // True only while createNewFileId is blocked and no id has been allocated since
    // startExtractCycle.
    return inFirstFileIdWait && !fileIdAllocatedThisCycle;
  }

  /**
   * Atomically check whether a rollback is allowed, then write the savepoint entry and reload.
   * Eliminates the TOCTOU window where a fileId could be allocated between the caller's
   * check and the lock acquisition in setSavepoint.
   *
   * @param fileId cutoff file ID
   * @param extracting true if an extract is currently running
   * @return a result indicating whether the rollback was applied or why it was not
   */
  @Override
  public SavepointResult setSavepointUnlessExtracting(int fileId, boolean extracting) {
    synchronized(ENTRY_LOCK) {
      // A running extract blocks a rollback unless it is still waiting for its first fileId,
      // because then it has produced no file that the rollback could cut off.
      if (extracting && !inFirstFileIdWait()) {
        return SavepointResult.EXTRACT_IN_PROGRESS;
      }
      return writeSavepoint(fileId) ? SavepointResult.APPLIED : SavepointResult.NOT_PERSISTED;
    }
  }

  protected abstract void readSeq();

  protected abstract boolean writeSeq(SeqEntry se);

  protected abstract void loadSavepoints();

  protected void updateMainStats(int fileId) {
    // batchMap is keyed by the fileId as a string, so file 12 looks up "12".
    BatchStatistics stats = batchMap.get("" + fileId);

    if (stats != null) {
      mainStats.merge(stats);
    }
  }

  protected String getDateStr(Date dt) {
    if (dt == null) {
      // A null date is recorded as an empty string.
      return "";
    }

    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    return sdf.format(dt);
  }

  @Override
  public BatchStatistics getBatch(String fId)  {
    return batchMap.get(fId);
  }

  @Override
  public void addBatch(BatchStatistics stats)  {
    // The first batch for a fileId is stored as a copy made by getBatch; later batches for the
    // same id are merged into it.
    BatchStatistics oldBatch = batchMap.get(stats.fileId);

    if (oldBatch == null) 
      try {
        batchMap.put(stats.fileId, stats.getBatch());
      } catch (CloneNotSupportedException ex) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SMN548);
      }
    else 
      oldBatch.merge(stats);
  }
          
  public static BatchStatistics getStats(){
    return mainStats;
  }

  /**
   * Record an operator-initiated bookmark: allocates a fresh fileId and writes an initial-extract
   * key row with the bookmark as both fromKey and toKey and a record count of 0.
   *
   * @param bookmark bookmark key to set as the toKey
   * @return true if the marker was durably written and the in-memory state was updated
   */
  @Override
  public boolean recordOperatorBookmark(String bookmark) {
    SeqEntry se = new SeqEntry();
    se.type = 1;
    se.fromKey = bookmark;
    se.toKey = bookmark;
    se.recCount = 0;

    timeStamp = new SimpleDateFormat(dateFotmate).format(new Date());
    se.serverTimestamp = timeStamp;

    // Atomically allocate a fresh fileId, write the marker, and advance the in-memory state
    synchronized(ENTRY_LOCK) {
      // Allocates above both counters: with lastCreatedId 5 and highestLoggedId 9 from entries
      // beyond the cutoff, the bookmark gets file 10.
      int fileId = Math.max(lastCreatedId, highestLoggedId) + 1;
      se.fileId = fileId;
      // Bypasses addEntry so that prepareForPersist keeps this fileId; the in-memory update is
      // done here only after a successful write.
      if (!persistOperatorBookmark(se)) {
        return false; // sequence log is broken: leave lastCreatedId and seqList unchanged
      }
      lastCreatedId = fileId;
      seqList.put("", se);
      return true;
    }
  }

  /**
   * Persist an operator bookmark entry.
   */
  protected boolean persistOperatorBookmark(SeqEntry se) {
    // Subclasses may override how the bookmark is persisted; by default it is a plain log write.
    return writeSeq(se);
  }

}
