/*
 * Keeps one process-wide map from full table key to MDTable, saved as a JSON array at tabFile and
 * reloaded by the singleton's constructor. The lookups get and getEncoded re-extract the live
 * structure through the extractor from Central, under a per-key lock, and reconcile it with the
 * cached entry: a new table is adopted, a table with matching columns absorbs positions and
 * attributes, and a changed table is retired, archived and replaced. changeDetect runs the same
 * reconciliation and also writes create and structure records. Start, end and positionsSince dates
 * come from sourceNow, so they follow the source database's clock once setSourceClockAhead has
 * been called. Retired structures are found again in archiveDir by archivedAtOrAfter, which
 * indexes files named table-<key with ':' as '.'>-yyyyMMdd-HHmmss.json by change instant and
 * checks recorded archive failures first, and by findArchivedStructure, which picks the newest
 * archive with a given column count.
 */
package com.elnenia.flow.ingest.driver.extractor;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.RecWriter;
import com.elnenia.flow.ingest.driver.StructRecord;
import com.elnenia.flow.ingest.main.Central;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TableCache {

    /**
     * Resolved against the working directory; the singleton's constructor reads it once, and every
     * saveJson(Path) call in this class writes to it, so changing it later only redirects later
     * saves.
     */
    public static String tabFile = "config/tables.json";

    /**
     * All JSON here goes through this one mapper: NON_NULL leaves null fields out of the written
     * files and INDENT_OUTPUT pretty-prints them; a configured ObjectMapper can be shared by
     * concurrent reads and writes.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT);

    /**
     * Created during class initialization; because tabFile is declared above, its initializer has
     * already run, so this load always reads the default path.
     */
    private static final TableCache INSTANCE = new TableCache(true);

    /**
     * Keyed by full table key; after updateChildTable, a child key and its parent key hold the
     * very same MDTable object.
     */
    private final ConcurrentHashMap<String, MDTable> cache = new ConcurrentHashMap<>();

    /** Per-table refresh locks so concurrent refreshes of the SAME table can't interleave their cache decisions;
     *  refreshes of DIFFERENT tables stay concurrent.
     */
    private final ConcurrentHashMap<String, Object> refreshLocks = new ConcurrentHashMap<>();

    // source-clock correction: version instants are dated against the source database's clock, which may be
    // offset from this machine's wall clock by sourceClockAheadMs
    private static volatile long sourceClockAheadMs;

    /**
     * Kept apart from the offset so that a measured offset of zero can be told from no measurement
     * at all.
     */
    private static volatile boolean sourceClockRead;

    /** record how far the source database's clock runs ahead of this machine's */
    public static void setSourceClockAhead(long ms) {
        // Only sourceNow reads the offset, so dates stamped before this call keep the offset that
        // was in force when they were taken.
        sourceClockAheadMs = ms;
        sourceClockRead = true;
    }

    /** whether the source clock offset has been measured */
    public static boolean sourceClockRead() {
        return sourceClockRead;
    }

    /** drop the source clock reading */
    public static void forgetSourceClock() {
        // Back to the unmeasured state, after which sourceNow follows this machine's clock
        // unchanged.
        sourceClockAheadMs = 0L;
        sourceClockRead = false;
    }

    /** a version instant: this machine's wall clock shifted by the measured source clock offset (zero until measured)
     */
    static Date sourceNow() {
        // Example: with an offset of 2000 ms and a local clock at 10:00:00.000, the stamp is
        // 10:00:02.000; a negative offset stands for a source clock running behind.
        return new Date(System.currentTimeMillis() + sourceClockAheadMs);
    }

    public static TableCache getInstance() { return INSTANCE; }

    /**
     * With loadFromDisk false the cache starts empty; INSTANCE always passes true.
     */
    private TableCache(boolean loadFromDisk) {
        try {
            if (!loadFromDisk) {
                return;
            }
            Path path = Path.of(tabFile);
            // A missing file, or a directory at that path, simply leaves the cache empty; only a
            // read or parse failure reaches the catch below.
            if (Files.exists(path) && Files.isRegularFile(path)) {
                loadJson(path);
            }
        }
        catch(Exception ex) {
            // A cache-load failure is recoverable - entries are re-extracted from the source on use - so
            // degrade to an empty cache rather than failing getInstance().
            Central.log(LogMessage.LOG_TYPE.ERROR,ErrorCode.TCH065,"Failed to load table cache from " + tabFile + " - starting with an empty cache - " + ex);
        }
    }

    //-----------------------------------------------------------------------

    public void clear()                       { cache.clear(); }
    /**
     * Counts keys, so a mirrored partition child counts once more even though it shares its
     * parent's table object.
     */
    public int  size()                        { return cache.size(); }

    /**
     * Cache-aware MDTable lookup, non-encoded identifiers.
     */
    public MDTable get(Object conn,String key)                throws Exception { return refresh(conn, key, false); }

    /**
     * Cache-aware MDTable lookup, encoded identifiers. */
    public MDTable getEncoded(Object conn,String key)         throws Exception { return refresh(conn, key, true);  }

    /**
     * Re-extract the MDTable for {@code key} and reconcile it with the cached entry:
     * No cached table -> adopt the extractor's table.
     * Same structure (names+types+sizes+scales) -> keep the cached entry but absorb the freshly-extracted
     * {@code hasLob}, segment positions and attributes.
     * Structural change -> archive and retire the cached MDTable, replace it with the extractor's one,
     * and persist the refreshed cache so it survives restart.
     *
     * @param conn connection used to read the source structure
     * @param key  full table key
     * @return the cached (after any absorb) or newly-extracted MDTable; the cached one if extraction returned null
     * @throws Exception if the source structure can't be read
     */
    private MDTable refresh(Object conn, String key, boolean encoded) throws Exception {
        // serialize per table; distinct tables keep refreshing in parallel
        synchronized (refreshLocks.computeIfAbsent(key, k -> new Object())) {
            // A lock object is created once per key and never removed, so refreshLocks gains one
            // entry for every distinct key ever looked up.
            return refreshLocked(conn, key, encoded);
        }
    }

    private MDTable refreshLocked(Object conn, String key, boolean encoded) throws Exception {
        MDTable t = cache.get(key);
        DbExtractor ext = Central.getExtractor();
        // Extraction runs on every lookup, cache hit or not; the encoded flag only selects which
        // extractor method reads the key.
        MDTable mdt = encoded ? ext.getMDTableEncoded(conn, key) : ext.getMDTable(conn, key);
        if (mdt == null) {
            // no live structure available: keep serving the existing cache entry
            return t;
        }
        // Stamped before any branch, but it only lasts when mdt is adopted or replaces the entry;
        // the same-structure branch returns t with t's own startDate.
        mdt.startDate = sourceNow();

        if (t == null) {
            // First sight of the table - adopt the extractor's schema.
            mdt.changedOnStartup = true;
            put(key, mdt);
            // A failed save is logged, not thrown: the entry stays in memory and reaches disk with
            // the next successful save.
            try { saveJson(Path.of(tabFile)); }
            catch (IOException ex) { Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCH118, "Failed to persist table cache to " + tabFile + " - " + ex); }
            return mdt;
        }

        if (isSameStructure(mdt, t)) {
            // hasLob is not part of the structure test, so it is copied over whenever the columns
            // match.
            t.hasLob = mdt.hasLob;
            // fill in segment positions the cached entry does not know yet
            boolean positions = adoptPositions(t, mdt);
            // a changed segment layout leaves names, types and sizes untouched, so the structure test cannot see it
            boolean laid = relayout(t, mdt);
            // Only a position change triggers a save here; a change to hasLob alone does not
            // rewrite the file.
            if (positions | laid) {
                try { saveJson(Path.of(tabFile)); }
                catch (IOException ex) { Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCH118, "Failed to persist table cache to " + tabFile + " - " + ex); }
            }
            // While the structure holds, the key keeps returning the same MDTable object, updated
            // in place.
            t.takeAttributes(mdt);
            return t;
        }

        // Structure changed - retire the cached MDTable and replace it with the new source schema
        if (t != null) t.endDate = sourceNow();
        if (!TableJson.from(t).saveOldTable()) {
            // the old structure could not be archived: positions of the new one are only valid from the retirement on
            mdt.positionsSince = t.endDate;
        }
        // The extractor's table becomes the entry, and mdt keeps the startDate stamped above.
        put(key, mdt);
        try { saveJson(Path.of(tabFile)); }
        catch (IOException ex) { Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCH118, "Failed to persist table cache to " + tabFile + " - " + ex); }
        return mdt;
    }

    /** copy segment positions carried by freshly extracted columns into the cached table where the cached column has
     *  none; a position present on both sides is never overwritten.
     *
     * @return whether any position was learned
     */
    static boolean adoptPositions(MDTable kept, MDTable fresh) {
        // Positions are paired by index, so with null input or a different column count nothing
        // can be learned.
        if (kept == null || fresh == null || kept.colList.size() != fresh.colList.size()) {
            return false;
        }
        boolean learned = false;
        for (int i = 0; i < kept.colList.size(); i++) {
            MDColumn k = kept.colList.get(i);
            MDColumn f = fresh.colList.get(i);
            // Zero means no known position, so a fresh zero never clears a cached one, and a
            // cached nonzero is never replaced here.
            if (k.segmentId == 0 && f.segmentId != 0) {
                k.segmentId = f.segmentId;
                learned = true;
            }
        }
        // the learned positions are only known to hold from now on
        if (learned) {
            // Example: positions learned at 10:00:00.700 source time make positionsKnownAt accept
            // a row stamped 10:00:01 but refuse one stamped 10:00:00.
            kept.positionsSince = sourceNow();
        }
        return learned;
    }

    /** are the layout's positions valid for a row written at {@code recTs}?
     *
     *  A null positionsSince date is permissive. Otherwise the row must be strictly later than that date,
     *  compared to the second; an unreadable timestamp is not.
     *
     * @param layout the structure the rows will be decoded by
     * @param recTs the source commit instant, exactly as it arrived
     */
    public static boolean positionsKnownAt(MDTable layout, String recTs) {
        if (layout == null || layout.positionsSince == null) {
            // Either no layout or no date means the positions are taken as always valid.
            return true;
        }
        try {
            // Both sides are cut to whole seconds; a null or blank timestamp fails to parse and
            // gives false, while DateFormat.parse(String) ignores text after the pattern, so
            // fractional seconds are accepted and dropped.
            long at = utcFormat("yyyy-MM-dd HH:mm:ss").parse(recTs == null ? "" : recTs.trim()).getTime() / 1000L;
            return at > layout.positionsSince.getTime() / 1000L;
        }
        catch (ParseException ex) {
            return false;
        }
    }

    /**
     * Whether column names, types, sizes and scales of the two tables are the same.
     */
    public boolean isSameStructure(MDTable t1, MDTable t2) {
        // Columns are compared by position, so a reordering counts as a structural change; segment
        // positions, hasLob and attributes are not compared, and a null colName or colType on t1
        // throws.
        if (t1.colList.size() != t2.colList.size()) return false;
        for (int i=0; i<t1.colList.size(); i++) {
            MDColumn c1 = t1.colList.get(i);
            MDColumn c2 = t2.colList.get(i);
            if (!c1.colName.equals(c2.colName)) return false;
            if (!c1.colType.equals(c2.colType)) return false;
            if (c1.colSize != c2.colSize) return false;
            if (c1.colScale != c2.colScale) return false;
        }
        return true;
    }

    /**
     * The two tables have the same structure and the same segment positions.
     * A position left blank on either side carries no claim and is ignored.
     */
    public static boolean isSameLayout(MDTable t1, MDTable t2) {
        // Uses the singleton only for the instance method, which reads no cache state.
        if (!getInstance().isSameStructure(t1, t2)) return false;
        for (int i = 0; i < t1.colList.size(); i++) {
            int p1 = t1.colList.get(i).segmentId;
            int p2 = t2.colList.get(i).segmentId;
            // Example: {3,0} and {3,9} count as the same layout, while {3,5} and {3,9} do not.
            if (p1 != 0 && p2 != 0 && p1 != p2) return false;
        }
        return true;
    }

    /** when the layout changed, archive the kept structure as ended now, take the fresh segment positions and
     *  restart the kept structure's start date.
     *
     * @return whether the layout changed
     */
    static boolean relayout(MDTable kept, MDTable fresh) {
        // A structural mismatch also makes isSameLayout false, so this relies on callers having
        // matched structures: the loop below reads fresh by kept's column count.
        if (kept == null || fresh == null || isSameLayout(kept, fresh)) {
            return false;
        }
        Date now = sourceNow();
        // The archive snapshot is taken before the positions are overwritten, so it keeps the old
        // layout, ended now.
        TableJson old = TableJson.from(kept);
        old.endDate = now;
        // the retirement could not be archived: the new positions are only valid from now on
        if (!old.saveOldTable()) {
            kept.positionsSince = now;
        }
        for (int i = 0; i < kept.colList.size(); i++) {
            // Every position is taken from fresh, including a zero that replaces a known cached
            // position when another column differs.
            kept.colList.get(i).segmentId = fresh.colList.get(i).segmentId;
        }
        // The kept table now starts at the same instant its archived layout ended, so the two
        // dated ranges meet.
        kept.startDate = now;
        return true;
    }

    /**
     * get the MDTable entry in the cache.
     */
    public MDTable get(String key) {
        // A plain cache read with no extraction, unlike the two-argument lookup.
        return cache.get(key);
    }

    /**
     * Partition child: adopt the parent's schema by mirroring the parent's MDTable under the child key.
     */
    public void updateChildTable(Connection conn, String parentTabKey, String childTabKey) {
        try {
            // Goes through the refreshing lookup, so the parent is extracted and reconciled first;
            // the child key then maps to the parent's own object, and the mirror is not saved to
            // disk here.
            MDTable parentMDT = get(conn, parentTabKey);
            if (parentMDT != null) cache.put(childTabKey,parentMDT);
        }
        catch(Exception ex) {
            // Any failure is logged and the child entry is left as it was; nothing is thrown to
            // the caller.
            Central.log(LogMessage.LOG_TYPE.WARNING,ErrorCode.TCH142,"Could not resolve parent table "+ parentTabKey + " for partition child " + childTabKey + " - " + ex);
        }
    }

    /**
     * Detect a table-structure change for {@code key} and write the table's create and structure records to
     * {@code writer}. If the live DB structure differs from the cached MDTable, the cache is updated.
     * No-op when the table is not cached.
     */
    public static void changeDetect(Connection conn, String key, RecWriter writer) {
        // Works on the cache directly instead of through refresh, but takes the same per-key lock
        // that get uses.
        TableCache tc = TableCache.getInstance();
        synchronized (tc.refreshLocks.computeIfAbsent(key, k -> new Object())) {
        MDTable oldT = tc.cache.get(key);
        if (oldT == null) {
            // Not cached - nothing to compare.
            return;
        }

        DbExtractor ext = Central.getExtractor();
        try {
            MDTable newT = ext.getMDTable(conn, key);
            if (newT == null) {
                // keep the cached structure untouched and try again on the next change detection
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.TCH194,
                        "Live structure unavailable for " + key + " during change detection - skipping");
                return;
            }

            if (tc.isSameStructure(newT, oldT)) {
                // same structure, but the segment positions may have changed
                if (TableCache.adoptPositions(oldT, newT) | TableCache.relayout(oldT, newT)) {
                    try { tc.saveJson(Path.of(TableCache.tabFile)); }
                    catch (IOException ex) { Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCH118, "Failed to persist table cache to " + TableCache.tabFile + " - " + ex); }
                }
                // announce the live structure with the cached positions and dates
                for (int i = 0; i < newT.colList.size(); i++) newT.colList.get(i).segmentId = oldT.colList.get(i).segmentId;
                newT.startDate = oldT.startDate;
                newT.positionsSince = oldT.positionsSince;
                // newT is only announced; oldT stays the cached object and takes the fresh
                // attributes.
                oldT.takeAttributes(newT);
                ext.writeCreateRec(newT, writer, 'c');
                writer.write(structRecord(key, newT));
                return;
            }

            // Structural change: retire and archive the old structure, then replace it with the live one
            oldT.endDate = sourceNow();
            // The new structure starts exactly where the old one ended, leaving no gap between
            // their dated ranges.
            newT.startDate = oldT.endDate;
            if (!TableJson.from(oldT).saveOldTable()) {
                newT.positionsSince = oldT.endDate;
            }
            // Unlike the same-structure branch, the records are written before the save, and a
            // failed save is logged by the catch below under TCH185 instead of TCH118.
            tc.cache.put(key, newT);
            ext.writeCreateRec(newT, writer, 'c');
            writer.write(structRecord(key, newT));
            tc.saveJson(Path.of(TableCache.tabFile)); // refreshed structure survives restart

        } catch(Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.TCH185, "detecting schema change for "+ key + " - " + ex);
        }
        }
    }

    // StructRecord owns the encoding of the structure record
    public static String structRecord(String key, MDTable t) throws JsonProcessingException {
        return StructRecord.structRecord(key, t);
    }

    // null when the record is absent or unreadable
    public static MDTable structFromRecord(String data) {
        if (data == null) return null;
        try {
            // Only IOException, which includes Jackson's parse errors, becomes null.
            return TableJson.to(StructRecord.parseStructJson(data));
        }
        catch (IOException ex) {
            return null;
        }
    }

    // archive stamp of an archived entry, ignoring the collision suffix
    private static String archiveStamp(Path p) {
        // Strips .json, then any trailing -N after the eight- and six-digit groups, so a name with
        // suffix -3 sorts on the same stamp as the unsuffixed entry of that second.
        return p.getFileName().toString().replaceFirst("\\.json$", "").replaceFirst("(-\\d{8}-\\d{6})-\\d+$", "$1");
    }

    // collision suffix of an archived entry, zero when there is none; numeric, because string order would put
    // "-10" before "-2"
    private static int archiveSuffix(Path p) {
        Matcher m = Pattern.compile("-\\d{8}-\\d{6}-(\\d+)\\.json$").matcher(p.getFileName().toString());
        // Example: -10 gives 10 and -2 gives 2, so in the reversed order the -10 entry is tried
        // first.
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    /**
     * Read by both archive lookups; the next archiveIndex call notices a change and lists the new
     * directory.
     */
    public static String archiveDir = "config";

    // the only timestamp shape an archive entry carries, since name matching alone also picks up a same-prefix
    // sibling table
    private static final Pattern ARCHIVE_STAMP = Pattern.compile("\\d{8}-\\d{6}\\.json");

    // archives whose save failed, keyed by table, with the instant of each replacement
    private static final ConcurrentHashMap<String, NavigableSet<Long>> ARCHIVE_FAILURES = new ConcurrentHashMap<>();

    // the replacement instant is truncated to the second
    static void archiveFailed(String key, Date replacedAt) {
        if (key == null || replacedAt == null) return;
        ARCHIVE_FAILURES.computeIfAbsent(key, k -> new ConcurrentSkipListSet<>())
                .add(replacedAt.getTime() / 1000L * 1000L);
    }

    public static void forgetArchiveFailures() { ARCHIVE_FAILURES.clear(); }

    // per table, the archived entries found in the archive directory, keyed by change instant
    private static final ConcurrentHashMap<String, TreeMap<Long, Path>> ARCHIVE_INDEX = new ConcurrentHashMap<>();

    // the archive directory the index above was built against, so a changed directory is listed again
    private static String indexedDir;

    /**
     * Guards ARCHIVE_INDEX, indexedDir and the TreeMaps held inside, which have no locking of
     * their own.
     */
    private static final Object INDEX_LOCK = new Object();

    public static void forgetArchiveIndex() {
        // indexedDir is kept, so the next lookup lists the same directory again for each key.
        synchronized (INDEX_LOCK) { ARCHIVE_INDEX.clear(); }
    }

    // add a newly written archive entry to an already built index
    static void archived(String key, Date replacedAt, Path path) {
        synchronized (INDEX_LOCK) {
            // Only an index already built is updated; an unbuilt one finds the file when it is
            // first listed. putIfAbsent keeps the first entry of a given second.
            TreeMap<Long, Path> index = ARCHIVE_INDEX.get(key);
            if (index != null && ARCHIVE_STAMP.matcher(stampOf(key, path)).matches()) {
                index.putIfAbsent(replacedAt.getTime() / 1000L * 1000L, path);
            }
        }
    }

    // the file name minus the table's own prefix is the time stamp; anything else sharing the prefix is a sibling
    private static String stampOf(String key, Path p) {
        // Example: key a:b gives prefix table-a.b-, and a file table-a.b-x-... of another table
        // yields a remainder that ARCHIVE_STAMP rejects.
        String prefix = "table-" + key.replace(":", ".") + "-";
        String name = p.getFileName().toString();
        return name.startsWith(prefix) ? name.substring(prefix.length()) : "";
    }

    private static TreeMap<Long, Path> archiveIndex(String key, Path dir) throws IOException {
        synchronized (INDEX_LOCK) {
            // Every index was listed against the old directory, so a changed archiveDir drops all
            // of them at once.
            if (!archiveDir.equals(indexedDir)) { ARCHIVE_INDEX.clear(); indexedDir = archiveDir; }
            TreeMap<Long, Path> index = ARCHIVE_INDEX.get(key);
            if (index != null) return index;
            index = new TreeMap<>();
            String prefix = "table-" + key.replace(":", ".") + "-";
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
                for (Path p : ds) {
                    String name = p.getFileName().toString();
                    if (!name.startsWith(prefix)) continue;
                    String stamp = name.substring(prefix.length());
                    if (!ARCHIVE_STAMP.matcher(stamp).matches()) continue; // a sibling table
                    // The first 15 characters hold the eight-digit date, the dash and the
                    // six-digit time; a digit-shaped but impossible stamp, such as month 13, is
                    // dropped by the non-lenient parser.
                    try { index.put(utcFormat("yyyyMMdd-HHmmss").parse(stamp.substring(0, 15)).getTime(), p); }
                    catch (ParseException dropped) {}
                }
            }
            ARCHIVE_INDEX.put(key, index);
            return index;
        }
    }

    /** The archived structure of the first change at or after {@code recTs}.
     *
     * @return the archived entry, or null when no archived change lies at or after that time.
     * @throws IOException if the timestamp is unreadable, if an archive failure at or after that time comes no later
     *                     than the first archived entry, or if that entry is unreadable or for another table.
     */
    public static MDTable archivedAtOrAfter(String key, String recTs) throws IOException {
        Path dir = Path.of(archiveDir);
        // with no archive directory and no recorded failure there is nothing to answer
        boolean haveDir = Files.isDirectory(dir);
        // Without a directory, a recorded failure can still turn this lookup into an error below.
        if (!haveDir && !ARCHIVE_FAILURES.containsKey(key)) return null;
        long rowEpoch;
        try { rowEpoch = utcFormat("yyyy-MM-dd HH:mm:ss").parse(recTs == null ? "" : recTs.trim()).getTime(); }
        catch (ParseException pe) { throw new IOException("no readable time for the change at " + recTs, pe); }
        Map.Entry<Long, Path> next = null;
        // ceilingEntry gives the earliest archived change at or after the row's instant;
        // archiveIndex takes INDEX_LOCK again, which Java's reentrant monitors allow, and the
        // TreeMap is read while the lock is still held.
        if (haveDir) { synchronized (INDEX_LOCK) { next = archiveIndex(key, dir).ceilingEntry(rowEpoch); } }
        // a failed archive at or before the first archived change means the needed structure is missing
        NavigableSet<Long> failed = ARCHIVE_FAILURES.get(key);
        Long gap = failed == null ? null : failed.ceiling(rowEpoch);
        // Example: row at 10:00:00, failure at 10:00:05, archive at 10:00:09 throws, because the
        // structure in force at the row was lost; a failure at 10:00:12 instead lets the 10:00:09
        // archive be returned.
        if (gap != null && (next == null || gap <= next.getKey())) {
            throw new IOException("the structure of " + key + " replaced at "
                    + utcFormat("yyyy-MM-dd HH:mm:ss").format(new Date(gap)) + " could not be archived");
        }
        if (next == null) return null; // no change after this date -> nothing to gate
        Path first = next.getValue();
        try (InputStream is = Files.newInputStream(first)) {
            // The archive file is read afresh on every call; only its path is indexed.
            TableJson tj = MAPPER.readValue(is, TableJson.class);
            if (tj == null || tj.colList == null)
                throw new IOException("archived structure has no columns: " + first);
            MDTable mdt = TableJson.to(tj);
            // the name check catches an entry of a table that shares the file prefix
            if (!mdt.getFullTable().equals(key)) {
                throw new IOException("archived structure is for " + mdt.getFullTable() + ", not " + key + ": " + first);
            }
            return mdt;
        }
    }

    /** was the archived structure replaced within one second of {@code ts}?
     *
     *  True when either side is missing or {@code ts} is unreadable.
     */
    public static boolean replacedNear(MDTable archived, String ts) {
        // Both stamps are cut to whole seconds. Example: endDate 10:00:05.900 against ts 10:00:04
        // differs by 1 and is near; against 10:00:07 it differs by 2 and is not.
        if (archived.endDate == null || ts == null) return true;
        try {
            long at = utcFormat("yyyy-MM-dd HH:mm:ss").parse(ts.trim()).getTime() / 1000L;
            return Math.abs(archived.endDate.getTime() / 1000L - at) <= 1L;
        }
        catch (ParseException pe) {
            return true;
        }
    }

    // timestamps are always read and written in UTC, never the host zone; non-lenient so invalid dates are rejected
    private static SimpleDateFormat utcFormat(String pattern) {
        // A new instance each call, since SimpleDateFormat is not thread-safe; Locale.ROOT keeps
        // parsing independent of the host locale.
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        f.setLenient(false);
        return f;
    }

    /**
     * Find the archived table structure matching a column count. Entries for the table are tried newest-to-oldest
     * (by file name stamp and suffix); the first whose colList size equals {@code colCount} wins.
     */
    public static MDTable findArchivedStructure(String key, int colCount) {
        // Unlike archivedAtOrAfter, any name with this prefix and a .json ending qualifies,
        // including collision-suffixed entries and tables whose key extends this one; the name
        // check below drops the latter.
        String prefix = "table-" + key.replace(":", ".") + "-";
        List<Path> candidates = new ArrayList<>();
        // A missing or unreadable archive directory raises an IOException here, which is logged
        // and ends the search with null.
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Path.of(archiveDir))) {
            for (Path p : ds) {
                String name = p.getFileName().toString();
                if (name.startsWith(prefix) && name.endsWith(".json")) candidates.add(p);
            }
        }
        catch (IOException ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.TCH240,"Cannot scan archived structures for " + key + " - " + ex);
            return null;
        }
        // newest-to-oldest; among same-second entries the higher collision suffix comes first
        candidates.sort(Collections.reverseOrder(Comparator.comparing(TableCache::archiveStamp).thenComparingInt(TableCache::archiveSuffix)));
        for (Path p : candidates) {
            try (InputStream is = Files.newInputStream(p)) {
                TableJson tj = MAPPER.readValue(is, TableJson.class);
                // A file with the wrong column count is passed over, so an older archive with the
                // right count can still answer.
                if (tj == null || tj.colList == null || tj.colList.size() != colCount) continue;
                // only a file that names the table asked for can answer
                MDTable mdt = TableJson.to(tj);
                if (!mdt.getFullTable().equals(key)) continue;
                return mdt;
            }
            catch (IOException ex) {
                // An unreadable or malformed archive is logged and skipped, so one bad file does
                // not stop the search.
                Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.TCH241,"Cannot read archived structure " + p + " - " + ex);
            }
        }
        return null;
    }

    //-----------------------------------------------------------------------
    // JSON - the table structure persisted to disk.

    public void put(String key, MDTable value) { cache.put(key, value); }
    /**
     * A live view of the map, not a copy.
     */
    public Collection<MDTable> values()        { return cache.values(); }
    /**
     * Returns the live map itself, so writes through it change lookups here and the next save, but
     * are not saved on their own.
     */
    public Map<String, MDTable> asMap()        { return cache; }

    /** Write the table cache to {@code path} (one JSON array of table objects, pretty-printed). */
    public synchronized void saveJson(Path path) throws IOException {
        // write to a sibling temp file then atomically move over the target, so an interrupted write cannot
        // leave a truncated file behind
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        try (OutputStream os = Files.newOutputStream(tmp)) { saveJson(os); }
        try {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        }
        catch (AtomicMoveNotSupportedException ex) { // non-atomic fallback
            // Falls back to a plain replacing move when the file system cannot move atomically.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Serialize the table cache to {@code os} as a pretty-printed JSON array. */
    public void saveJson(OutputStream os) throws IOException {
        List<TableJson> out = new ArrayList<>(cache.size());
        // The map's iteration is weakly consistent, so an entry put during a save may or may not
        // be written; a mirrored child's shared table is written once for each key.
        for (MDTable t : cache.values()) out.add(TableJson.from(t));
        MAPPER.writeValue(os, out);
    }

    /** Load the table cache from {@code path}, replacing current entries. */
    public void loadJson(Path path) throws IOException {
        try (InputStream is = Files.newInputStream(path)) { loadJson(is); }
    }

    /** Load the table cache from {@code is} (a JSON array of table objects), replacing current entries. */
    public void loadJson(InputStream is) throws IOException {
        // Parsed before clear, so a malformed stream throws and leaves the current entries in
        // place.
        List<TableJson> in = MAPPER.readValue(is, new TypeReference<List<TableJson>>() {});
        cache.clear();
        if (in == null) return;
        for (TableJson t : in) {
            if (t == null) continue;
            // Entries are keyed by the table's own getFullTable, so an entry saved under another
            // key, as updateChildTable creates, comes back under its table's name; the stored
            // table is a second, separate conversion of t.
            String key = TableJson.to(t).getFullTable();
            // A blank or null key is skipped, and when two objects name the same table, the later
            // one wins.
            if (key != null && !key.isBlank()) cache.put(key, TableJson.to(t));
        }
    }

}
