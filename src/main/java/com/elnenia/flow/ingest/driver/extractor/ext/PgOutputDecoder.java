/*
 * Turns one binary pgoutput payload at a time into a Message: BEGIN and COMMIT with their commit
 * time, CHANGE with schema, table, operation and named columns, or IGNORED. Relation messages fill
 * a per-instance map from relation id to column names and key flags. Every later INSERT, UPDATE or
 * DELETE looks its relation up in that map. So an R message for a table must be decoded, by the
 * same instance, before any change that references it. Each payload is read front to back through
 * a ByteBuffer, and reading past the end surfaces as one "truncated" error.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.ErrorCode;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decodes one {@code pgoutput} binary message. The tuple it carries is decoded here and
 * delivered as the same {@link PostgresTokenizer.PGDeltaColumn} tokens a text-format
 * ({@code test_decoding}) line would produce.
 * <p>
 * {@code pgoutput} keeps a relation's schema out of band: a {@code R} (relation) message
 * names the table and its columns, and later change messages reference it by an id
 * assigned by the source. The decoder remembers those relations and uses them to name
 * every column. BEGIN and COMMIT messages are returned so the caller can group changes
 * into their transaction.
 */
public class PgOutputDecoder {

   /** A parsed {@code pgoutput} message a caller must act on. */
   public enum Kind {
      /** Transaction begins; carries the commit timestamp of the transaction. */
      BEGIN,
      /** Transaction commits. */
      COMMIT,
      /** A change: {@link #schema}, {@link #table}, {@link #op} and {@link #cols} are set. */
      CHANGE,
      /** A message Flow ignores. */
      IGNORED
   }

   /**
    * A decoded {@code pgoutput} message. The fields set depend on {@link #kind}.
    */
   public static final class Message {
      public final Kind kind;
      public final Date commitTime; // BEGIN and COMMIT: transaction commit time
      public final String schema;   // CHANGE
      public final String table;    // CHANGE
      public final String op;       // CHANGE: INSERT, UPDATE or DELETE
      public final List<PostgresTokenizer.PGDeltaColumn> cols; // CHANGE

      private Message(Kind kind, Date commitTime, String schema, String table, String op,
            List<PostgresTokenizer.PGDeltaColumn> cols) {
         this.kind = kind;
         this.commitTime = commitTime;
         this.schema = schema;
         this.table = table;
         this.op = op;
         this.cols = cols;
      }
   }

   /** A relation (table) as last described by an {@code R} message. */
   private static final class Relation {
      final String schema;
      final String table;
      final String[] cols;
      final boolean[] key; // true where the column is part of the relation's REPLICA IDENTITY

      Relation(String schema, String table, String[] cols, boolean[] key) {
         this.schema = schema;
         this.table = table;
         this.cols = cols;
         this.key = key;
      }
   }

   /** Milliseconds between the unix epoch (1970) and the PostgreSQL epoch (2000-01-01). */
   private static final long PG_EPOCH_MS = 946_684_800_000L;

   /**
    * A single shared instance is returned for every ignored message, including R messages, so all
    * its fields other than kind are null.
    */
   private static final Message IGNORED = new Message(Kind.IGNORED, null, null, null, null, null);

   /**
    * Kept across decode calls and keyed by the id read from the R message; a later R message for
    * the same id replaces the entry, and a change for an id never seen fails in relation().
    */
   private final Map<Integer, Relation> relations = new HashMap<>();

   /**
    * Decodes one {@code pgoutput} payload.
    *
    * @throws Exception if the payload is empty, of an unsupported type, truncated, has
    *    trailing bytes, or references a relation the decoder has not seen
    */
   public Message decode(byte[] data) throws Exception {
      // Null and empty payloads are rejected here, so the readTag below always has a byte to read
      // and can sit outside the try.
      if (data == null || data.length == 0) {
         throw new Exception(ErrorCode.PGE773.format("Empty pgoutput message"));
      }
      ByteBuffer buf = ByteBuffer.wrap(data);
      char type = readTag(buf);
      try {
         Message msg;
         switch (type) {
            case 'B': { // BEGIN: final LSN, commit time (int8), xid (int4)
               // Fields are read only to move the position forward; skipping any of them would
               // make the following reads, and the trailing-bytes check, misaligned.
               buf.getLong(); // final LSN: unused
               Date commitTime = toDate(buf.getLong());
               buf.getInt();
               msg = new Message(Kind.BEGIN, commitTime, null, null, null, null);
               break;
            }
            case 'C': { // COMMIT: flags (int1), commit LSN, end of transaction LSN, commit time
               buf.get(); // flags (int1): unused
               buf.getLong(); // commit LSN: unused
               buf.getLong(); // end of transaction LSN: unused
               // The commit time is the last field of COMMIT, so it is read after the flags byte
               // and both LSNs.
               msg = new Message(Kind.COMMIT, toDate(buf.getLong()), null, null, null, null);
               break;
            }
            case 'R': // RELATION: learn the table's shape for the tuples that follow
               readRelation(buf);
               // R updates the relations map as a side effect but gives the caller nothing to act
               // on.
               msg = IGNORED;
               break;
            case 'I':
               msg = readInsert(buf);
               break;
            case 'U':
               msg = readUpdate(buf);
               break;
            case 'D':
               msg = readDelete(buf);
               break;
            case 'Y': // TYPE
            case 'M': // LOGICAL DECODING MESSAGE
            case 'T': // TRUNCATE
            case 'O': // ORIGIN
               // Ignored, without checking for trailing bytes.
               return IGNORED;
            default:
               throw new Exception(
                  ErrorCode.PGE773.format("Unsupported pgoutput message type=" + show(type)));
         }
         // Every branch consumes exactly the fields it knows, so any leftover byte means the
         // layout did not match and the message is rejected rather than partly trusted.
         if (buf.hasRemaining()) {
            throw new Exception(ErrorCode.PGE773.format(
               "pgoutput message type=" + show(type) + " has " + buf.remaining() + " trailing bytes"));
         }
         return msg;
      } catch (BufferUnderflowException ex) {
         throw new Exception(ErrorCode.PGE773.format("Truncated pgoutput message type=" + show(type)));
      }
   }

   // RELATION: OID (int4), schema (string), table (string),
   // replica identity (int1), number of columns (int2), columns...
   // Each column: flags (int1, low bit marks the REPLICA IDENTITY columns),
   // name (string), type OID (int4), type modifier (int4).
   private void readRelation(ByteBuffer buf) throws Exception {
      int relId = buf.getInt();
      String schema = readString(buf);
      String table = readString(buf);
      buf.get(); // replica identity setting: the flags below already say which columns matter
      // getShort is signed, so a count field of 0x8000 comes out as -32768 and is refused instead
      // of being used as an array size.
      int n = buf.getShort(); // column count
      if (n < 0) {
         throw new Exception(ErrorCode.PGE773.format(
            "Invalid pgoutput column count " + n + " for relation " + schema + "." + table));
      }
      String[] cols = new String[n];
      boolean[] key = new boolean[n];
      for (int i = 0; i < n; i++) {
         // Only the low bit of the flags byte is used, to mark the key columns that readTuple
         // keeps for a key-only DELETE.
         key[i] = (buf.get() & 0x1) != 0;
         cols[i] = readString(buf);
         buf.getInt(); // type OID (int4): unused; text values are decoded as strings
         buf.getInt(); // type modifier (int4): unused
      }
      // Column names and key flags are stored by position, and tuples for this relation are later
      // matched to them by the same index.
      relations.put(relId, new Relation(schema, table, cols, key));
   }

   // INSERT: relation OID (int4), 'N', then the inserted tuple.
   private Message readInsert(ByteBuffer buf) throws Exception {
      Relation rel = relation(buf.getInt());
      expect(buf, 'N');
      return change(rel, "INSERT", readTuple(buf, rel, false));
   }

   // UPDATE: relation OID (int4), optionally 'K' (old key) or 'O' (old row), then 'N' the new row.
   // Flow replays the new row; the old tuple is only skipped over.
   private Message readUpdate(ByteBuffer buf) throws Exception {
      Relation rel = relation(buf.getInt());
      char tag = readTag(buf);
      if (tag == 'K' || tag == 'O') {
         // The whole old tuple has to be consumed so that the next byte read is the 'N' tag of the
         // new row.
         skipTuple(buf, rel);
         tag = readTag(buf);
      }
      if (tag != 'N') {
         throw new Exception(
            ErrorCode.PGE773.format("Unexpected pgoutput tuple tag=" + show(tag) + " in UPDATE"));
      }
      return change(rel, "UPDATE", readTuple(buf, rel, false));
   }

   // DELETE: relation OID (int4), then 'K' for the key columns or 'O' for the old row.
   // For a 'K' tuple the null non-key columns are left out.
   private Message readDelete(ByteBuffer buf) throws Exception {
      Relation rel = relation(buf.getInt());
      char tag = readTag(buf);
      if (tag != 'K' && tag != 'O') {
         throw new Exception(
            ErrorCode.PGE773.format("Unexpected pgoutput tuple tag=" + show(tag) + " in DELETE"));
      }
      // Only a 'K' tuple drops null non-key columns; an 'O' tuple keeps every column, nulls
      // included.
      return change(rel, "DELETE", readTuple(buf, rel, tag == 'K'));
   }

   /**
    * Reads a tuple's columns. {@code keyOnly} is set for a DELETE's {@code 'K'} tuple, whose
    * non-key columns are sent as NULL; those columns are left out of the result.
    */
   private List<PostgresTokenizer.PGDeltaColumn> readTuple(ByteBuffer buf, Relation rel, boolean keyOnly)
         throws Exception {
      // columnCount guarantees the tuple has exactly as many columns as the relation, so
      // rel.cols[i] and rel.key[i] stay in range.
      int n = columnCount(buf, rel);
      List<PostgresTokenizer.PGDeltaColumn> cols = new ArrayList<>(n);
      for (int i = 0; i < n; i++) {
         PostgresTokenizer.PGDeltaColumn dc = new PostgresTokenizer.PGDeltaColumn();
         dc.colName = rel.cols[i];
         char kind = readTag(buf);
         // A null sets origValue to the marker "null" and leaves value unset; for example, with
         // columns (id key, name) a DELETE 'K' tuple [t "7", n] yields only id with value "7".
         if (kind == 'n') {
            if (keyOnly && !rel.key[i]) {
               continue;
            }
            dc.origValue = "null";
         } else if (kind == 'u') {
            // An unchanged TOAST value carries no data, so only the marker is set and value stays
            // unset.
            dc.origValue = "unchanged-toast-datum";
         } else if (kind == 't') {
            int len = textLength(buf);
            // The value is decoded straight from the backing array at the current position, with
            // arrayOffset added; the position is then moved past it by hand because this
            // constructor does not advance the buffer.
            dc.value = new String(buf.array(), buf.arrayOffset() + buf.position(), len,
               StandardCharsets.UTF_8);
            buf.position(buf.position() + len);
         } else {
            throw unsupportedKind(kind);
         }
         cols.add(dc);
      }
      return cols;
   }

   /**
    * Skips a tuple's column data without decoding it: a text value is a length-prefixed
    * string, a null or unchanged value has no data.
    */
   private static void skipTuple(ByteBuffer buf, Relation rel) throws Exception {
      // The same column count check applies, so an old tuple that does not match the relation is
      // rejected even though its values are discarded.
      int n = columnCount(buf, rel);
      for (int i = 0; i < n; i++) {
         char kind = readTag(buf);
         if (kind == 't') {
            int len = textLength(buf);
            buf.position(buf.position() + len);
         } else if (kind != 'n' && kind != 'u') {
            throw unsupportedKind(kind);
         }
      }
   }

   private static int columnCount(ByteBuffer buf, Relation rel) throws Exception {
      // A negative count from the signed short never equals an array length, so it fails here too.
      int n = buf.getShort();
      if (n != rel.cols.length) {
         throw new Exception(ErrorCode.PGE773.format("pgoutput tuple has " + n
            + " columns, relation " + rel.schema + "." + rel.table + " has " + rel.cols.length));
      }
      return n;
   }

   /**
    * Reads a {@code 't'} (text) tuple value's length prefix (int4) and returns the length,
    * treating a negative or overlong value as a truncated message.
    */
   private static int textLength(ByteBuffer buf) {
      // For example, a length of 10 with 4 bytes left throws the same exception a real underflow
      // would, so decode reports it as truncated.
      int len = buf.getInt();
      if (len < 0 || len > buf.remaining()) {
         throw new BufferUnderflowException(); // malformed length: the message is not complete
      }
      return len;
   }

   private static Exception unsupportedKind(char kind) {
      return new Exception(ErrorCode.PGE773.format("Unsupported pgoutput column kind=" + show(kind)));
   }

   private Relation relation(int relId) throws Exception {
      Relation rel = relations.get(relId);
      if (rel == null) {
         throw new Exception(ErrorCode.PGE773.format(
            "pgoutput change for unknown relation id=" + relId));
      }
      return rel;
   }

   /**
    * A change message. {@code commitTime} is left unset; the enclosing BEGIN carries it.
    */
   private static Message change(Relation rel, String op, List<PostgresTokenizer.PGDeltaColumn> cols) {
      return new Message(Kind.CHANGE, null, rel.schema, rel.table, op, cols);
   }

   private static void expect(ByteBuffer buf, char tag) throws Exception {
      char got = readTag(buf);
      if (got != tag) {
         throw new Exception(ErrorCode.PGE773.format(
            "Expected pgoutput tuple tag=" + tag + ", got " + show(got)));
      }
   }

   private static char readTag(ByteBuffer buf) {
      // Masking with 0xFF keeps the tag in 0..255; without it, a byte such as 0xC8 would
      // sign-extend to char 0xFFC8.
      return (char) (buf.get() & 0xFF);
   }

   private static String show(char c) {
      // Printable ASCII is shown as is and anything else in hex, so a 0x01 tag appears as "0x01"
      // in the error text.
      return c >= 0x20 && c < 0x7F ? String.valueOf(c) : String.format("0x%02x", (int) c);
   }

   /** Reads a NUL-terminated string. */
   private static String readString(ByteBuffer buf) {
      int start = buf.position();
      // The loop consumes the terminator too; a string without one runs off the end and raises
      // BufferUnderflowException.
      while (buf.get() != 0) {
         // scan to the terminating NUL
      }
      // The length excludes the NUL: for "pub" starting at position 10, the position ends at 14,
      // giving 14 - 10 - 1 = 3 bytes.
      return new String(buf.array(), buf.arrayOffset() + start,
         buf.position() - start - 1, StandardCharsets.UTF_8);
   }

   /** Converts a PostgreSQL timestamp (microseconds since 2000-01-01 UTC) to a {@link Date}. */
   private static Date toDate(long pgMicros) {
      // floorDiv rounds toward negative infinity, so -1500 microseconds becomes -2 ms rather than
      // -1; for example, 1,000,000 microseconds gives 946,684,801,000 ms.
      return new Date(PG_EPOCH_MS + Math.floorDiv(pgMicros, 1000L));
   }
}
