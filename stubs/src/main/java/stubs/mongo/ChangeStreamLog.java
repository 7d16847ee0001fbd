/*
 * Stand-in for tests and local runs: the change-stream log of MongoStandIn. The in-memory backend
 * reports every insert, update, delete and collection drop here; each becomes a change event with
 * a cluster time (server seconds, increment counting up within a second). An aggregate with a
 * $changeStream stage on a collection, or on a whole database (`aggregate: 1`), opens a tailing
 * cursor over these events from startAtOperationTime, from after a resume token, or from now.
 * Inserts and replacements carry the written document; with fullDocument "updateLookup" an update
 * event carries the document as it is when read.
 */
package stubs.mongo;

import de.bwaldvogel.mongo.MongoBackend;
import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.backend.Cursor;
import de.bwaldvogel.mongo.backend.CursorRegistry;
import de.bwaldvogel.mongo.backend.aggregation.Aggregation;
import de.bwaldvogel.mongo.bson.BsonTimestamp;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.Oplog;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

final class ChangeStreamLog implements Oplog {
  /** How long a getMore on an open stream waits for a new event before answering empty. */
  private static final long AWAIT_MILLIS = 200;

  private final MongoBackend backend;
  private final CursorRegistry cursors;
  /** Change events in cluster-time order; guarded by this. */
  private final List<Document> events = new ArrayList<>();
  private BsonTimestamp lastTime;

  ChangeStreamLog(MongoBackend backend, CursorRegistry cursors) {
    this.backend = backend;
    this.cursors = cursors;
  }

  @Override
  public void handleInsert(String ns, List<Document> docs) {
    for (Document doc : docs) {
      add(event("insert", ns, doc.get("_id")).append("fullDocument", doc.cloneDeeply()));
    }
  }

  @Override
  public void handleUpdate(String ns, Document selector, Document update, List<Object> ids) {
    // An update document without $-operators replaces the whole document.
    boolean replace = update.keySet().stream().noneMatch(k -> k.startsWith("$"));
    for (Object id : ids) {
      Document e = event(replace ? "replace" : "update", ns, id);
      if (replace) e.append("fullDocument", new Document("_id", id).appendAll(update.cloneDeeply()));
      add(e);
    }
  }

  @Override
  public void handleDelete(String ns, Document query, List<Object> ids) {
    for (Object id : ids) {
      add(event("delete", ns, id));
    }
  }

  @Override
  public void handleDropCollection(String ns) {
    Document e = event("drop", ns, null);
    e.remove("documentKey");
    add(e);
  }

  @Override
  public Cursor createCursor(Document changeStream, String ns, Aggregation aggregation) {
    String db = ns.substring(0, ns.indexOf('.'));
    String coll = ns.substring(ns.indexOf('.') + 1);
    // `aggregate: 1` (a database-wide stream) arrives as the namespace "<db>.1".
    StreamCursor c = new StreamCursor(cursors.generateCursorId(), db, coll.equals("1") ? null : coll,
        "updateLookup".equals(changeStream.get("fullDocument")), startIndex(changeStream));
    cursors.add(c);
    return c;
  }

  private Document event(String op, String ns, Object id) {
    int dot = ns.indexOf('.');
    return new Document("operationType", op)
        .append("ns", new Document("db", ns.substring(0, dot)).append("coll", ns.substring(dot + 1)))
        .append("documentKey", new Document("_id", id));
  }

  private synchronized void add(Document e) {
    long secs = backend.getClock().instant().getEpochSecond();
    BsonTimestamp ts = lastTime != null && lastTime.getTime() >= secs
        ? new BsonTimestamp(Instant.ofEpochSecond(lastTime.getTime()), lastTime.getInc() + 1)
        : new BsonTimestamp(Instant.ofEpochSecond(secs), 1);
    lastTime = ts;
    Document full = new Document("_id", new Document("_data", Long.toHexString(ts.getValue())));
    full.append("clusterTime", ts);
    full.putAll(e);
    events.add(full);
    notifyAll();
  }

  /** Index of the first event the stream returns. */
  private synchronized int startIndex(Document changeStream) {
    Object at = changeStream.get("startAtOperationTime");
    Object token = changeStream.get("startAfter") != null ? changeStream.get("startAfter") : changeStream.get("resumeAfter");
    for (int i = 0; i < events.size(); i++) {
      BsonTimestamp t = (BsonTimestamp) events.get(i).get("clusterTime");
      if (at instanceof BsonTimestamp && t.compareTo((BsonTimestamp) at) >= 0) return i;
      if (token instanceof Document && Long.compareUnsigned(t.getValue(),
          Long.parseUnsignedLong(String.valueOf(((Document) token).get("_data")), 16)) > 0) return i;
    }
    return events.size();
  }

  /** A tailing cursor over the log; it stays open until the client kills it. */
  private final class StreamCursor implements Cursor {
    private final long id;
    private final String db;
    private final String coll;
    private final boolean lookup;
    private int pos;
    private boolean first = true;

    StreamCursor(long id, String db, String coll, boolean lookup, int pos) {
      this.id = id;
      this.db = db;
      this.coll = coll;
      this.lookup = lookup;
      this.pos = pos;
    }

    @Override
    public long getId() {
      return id;
    }

    @Override
    public boolean isEmpty() {
      return false;
    }

    @Override
    public List<Document> takeDocuments(int max) {
      List<Document> out = new ArrayList<>();
      synchronized (ChangeStreamLog.this) {
        long end = System.currentTimeMillis() + (first ? 0 : AWAIT_MILLIS);
        first = false;
        while (true) {
          for (; pos < events.size() && (max <= 0 || out.size() < max); pos++) {
            Document e = events.get(pos);
            Document ns = (Document) e.get("ns");
            if (db.equals(ns.get("db")) && (coll == null || coll.equals(ns.get("coll")))) out.add(e.clone());
          }
          long left = end - System.currentTimeMillis();
          if (!out.isEmpty() || left <= 0) break;
          try {
            ChangeStreamLog.this.wait(left);
          } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            break;
          }
        }
      }
      // Looked up outside the lock: the backend may hold its own locks while it reports changes.
      for (Document e : out) {
        if (lookup && "update".equals(e.get("operationType"))) e.put("fullDocument", current(e));
      }
      return out;
    }

    private Document current(Document e) {
      Document ns = (Document) e.get("ns");
      MongoCollection<?> c = backend.resolveDatabase(db).resolveCollection((String) ns.get("coll"), false);
      if (c == null) return null;
      Object key = ((Document) e.get("documentKey")).get("_id");
      return c.handleQueryAsStream(new Document("_id", key)).findFirst().orElse(null);
    }
  }
}
