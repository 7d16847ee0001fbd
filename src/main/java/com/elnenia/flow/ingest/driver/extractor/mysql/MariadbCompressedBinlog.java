/*
 * Decodes MariaDB compressed row events so the shyiko binlog library can read them as plain row
 * events. Header reads each event header, keeps the raw type byte and reports compressed types as
 * their plain row types. install puts an InflatingRows wrapper around the six row deserializers,
 * and every wrapper shares that same Header. For each body, a wrapper checks the raw type of the
 * last header read. For a compressed event it reads the whole body, rebuilds it with
 * decompressRowBody and passes the inflated bytes to the deserializer that was registered before.
 * A body must therefore be read right after its own header.
 */
package com.elnenia.flow.ingest.driver.extractor.mysql;

import com.github.shyiko.mysql.binlog.event.EventData;
import com.github.shyiko.mysql.binlog.event.EventHeaderV4;
import com.github.shyiko.mysql.binlog.event.EventType;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDataDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.EventDeserializer;
import com.github.shyiko.mysql.binlog.event.deserialization.EventHeaderDeserializer;
import com.github.shyiko.mysql.binlog.io.ByteArrayInputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * MariaDB's compressed row events.
 *
 * The V1 forms (event numbers 166 to 168) and the V2 forms (169 to 171), which
 * carry a variable header, hold the row images zlib-compressed. They are mapped
 * onto the plain row event types and their bodies are inflated before shyiko's
 * row deserializers read them.
 */
final class MariadbCompressedBinlog {

    /**
     * Raw type numbers as they appear in the header byte. The V2 test in decompressRowBody relies
     * on every V2 number being at or above WRITE_ROWS_COMPRESSED_V2.
     */
    static final int WRITE_ROWS_COMPRESSED_V1 = 166;
    static final int UPDATE_ROWS_COMPRESSED_V1 = 167;
    static final int DELETE_ROWS_COMPRESSED_V1 = 168;
    static final int WRITE_ROWS_COMPRESSED_V2 = 169;
    static final int UPDATE_ROWS_COMPRESSED_V2 = 170;
    static final int DELETE_ROWS_COMPRESSED_V2 = 171;

    // the prologue before the images: table id(6) + flags(2)
    private static final int ROWS_HEADER_LEN_V1 = 6 + 2;

    private MariadbCompressedBinlog() {
    }

    /**
     * Reads the 19 byte event header and remembers the raw event type, so that
     * compressed row events can be told apart from the plain ones they map to.
     */
    static final class Header implements EventHeaderDeserializer<EventHeaderV4> {
        /**
         * Mutable state shared with every InflatingRows built from this instance; it is zero until
         * a header has been read and is overwritten by each later header.
         */
        private int rawType;

        /**
         * The raw event type of the last header read off the wire.
         */
        int rawType() {
            return rawType;
        }

        @Override
        public EventHeaderV4 deserialize(ByteArrayInputStream inputStream) throws IOException {
            EventHeaderV4 header = new EventHeaderV4();
            // The wire timestamp is in seconds and becomes milliseconds (1 becomes 1000); the
            // reads follow the 19 byte layout 4 + 1 + 4 + 4 + 4 + 2.
            header.setTimestamp(inputStream.readLong(4) * 1000L);
            rawType = inputStream.readInteger(1);
            // Reporting compressed types as plain row types sends their bodies to the row
            // deserializers that install wraps.
            header.setEventType(mapType(rawType));
            header.setServerId(inputStream.readLong(4));
            header.setEventLength(inputStream.readLong(4));
            header.setNextPosition(inputStream.readLong(4));
            header.setFlags(inputStream.readInteger(2));
            return header;
        }
    }

    /**
     * Compressed row types are checked first; otherwise the library's lookup by number is used,
     * and a number it does not know becomes UNKNOWN rather than null, e.g. 169 gives
     * EXT_WRITE_ROWS.
     */
    static EventType mapType(int rawType) {
        EventType uncompressed = uncompressedRowType(rawType);
        if (uncompressed != null) {
            return uncompressed;
        }
        EventType known = EventType.byEventNumber(rawType);
        return known == null ? EventType.UNKNOWN : known;
    }

    /**
     * The event type a compressed row event reduces to once its body is inflated,
     * or null if the raw type is not a compressed row event.
     */
    static EventType uncompressedRowType(int rawType) {
        switch (rawType) {
            case WRITE_ROWS_COMPRESSED_V1:
                return EventType.WRITE_ROWS;
            case UPDATE_ROWS_COMPRESSED_V1:
                return EventType.UPDATE_ROWS;
            case DELETE_ROWS_COMPRESSED_V1:
                return EventType.DELETE_ROWS;
            case WRITE_ROWS_COMPRESSED_V2:
                return EventType.EXT_WRITE_ROWS;
            case UPDATE_ROWS_COMPRESSED_V2:
                return EventType.EXT_UPDATE_ROWS;
            case DELETE_ROWS_COMPRESSED_V2:
                return EventType.EXT_DELETE_ROWS;
            default:
                return null;
        }
    }

    static boolean isCompressedRow(int rawType) {
        return uncompressedRowType(rawType) != null;
    }

    /**
     * Swaps a delegating deserializer in for each row event type, so that the body
     * of a compressed row event is inflated before the original deserializer reads it.
     */
    static void install(EventDeserializer deserializer, Header header) {
        // The delegate captured is whatever is registered for the type when this runs, so running
        // it a second time on the same deserializer would wrap an existing wrapper.
        wrap(deserializer, header, EventType.WRITE_ROWS);
        wrap(deserializer, header, EventType.UPDATE_ROWS);
        wrap(deserializer, header, EventType.DELETE_ROWS);
        wrap(deserializer, header, EventType.EXT_WRITE_ROWS);
        wrap(deserializer, header, EventType.EXT_UPDATE_ROWS);
        wrap(deserializer, header, EventType.EXT_DELETE_ROWS);
    }

    private static void wrap(EventDeserializer deserializer, Header header, EventType type) {
        EventDataDeserializer delegate = deserializer.getEventDataDeserializer(type);
        deserializer.setEventDataDeserializer(type, new InflatingRows(header, delegate));
    }

    /**
     * Rebuilds the plain row event body: everything before the compressed payload
     * is copied untouched and the payload is replaced by its inflated rows.
     */
    static byte[] decompressRowBody(byte[] body, int rawType) throws IOException {
        if (!isCompressedRow(rawType)) {
            throw new IOException("Not a MariaDB compressed row event: " + rawType);
        }
        // The walk skips the 8 byte prologue, the V2 variable header, the packed column count and
        // one or two column bitmaps; from pos on lies the compressed payload.
        int pos = ROWS_HEADER_LEN_V1;
        // This holds because all V2 numbers (169 to 171) are above the V1 ones.
        boolean v2 = rawType >= WRITE_ROWS_COMPRESSED_V2;
        if (v2) {
            if (pos + 2 > body.length) {
                throw new IOException("Truncated MariaDB compressed row header");
            }
            // Little-endian 16 bit: bytes 0x0A 0x00 give 10, which moves pos from 8 to 18.
            int varHeaderLen = (body[pos] & 0xFF) | ((body[pos + 1] & 0xFF) << 8);
            // the length includes its own two bytes
            if (varHeaderLen < 2) {
                throw new IOException("MariaDB compressed row var-header length " + varHeaderLen);
            }
            pos += varHeaderLen;
        }
        Packed width = readPackedLength(body, pos);
        pos = width.next;
        // Rounded up to whole bytes, so 9 columns need (9 + 7) / 8 = 2 bytes.
        int bitmapBytes = (width.value + 7) / 8;
        pos += bitmapBytes;
        // update events carry a second column bitmap for the after image
        if (rawType == UPDATE_ROWS_COMPRESSED_V1 || rawType == UPDATE_ROWS_COMPRESSED_V2) {
            pos += bitmapBytes;
        }

        // This also catches a column count or bitmaps that claim more bytes than the body has.
        if (pos >= body.length) {
            throw new IOException("MariaDB compressed row event has no payload");
        }
        // This runs before the algorithm test, so a bad marker or length is reported first.
        int uncompressedLen = uncompressedLength(body, pos);

        // In the marker byte, bits 0 to 2 give the number of length bytes and bits 4 to 6 the
        // algorithm; only 0 (zlib) is accepted.
        int lenlen = body[pos] & 0x07;
        int alg = (body[pos] & 0x70) >> 4;
        if (alg != 0) {
            throw new IOException("MariaDB compressed row algorithm " + alg + " is not zlib");
        }
        // The data starts after the marker and length bytes, e.g. a marker at 20 with 2 length
        // bytes puts the data at 23.
        int dataAt = pos + 1 + lenlen;
        if (dataAt > body.length) {
            throw new IOException("Truncated MariaDB compressed row length");
        }
        // Every byte from dataAt to the end of the body is treated as one zlib stream.
        byte[] rows = inflate(body, dataAt, body.length - dataAt, uncompressedLen);

        // The bytes before pos are kept as they are and the rows follow them, so the marker and
        // length bytes are dropped from the rebuilt body.
        byte[] out = new byte[pos + rows.length];
        System.arraycopy(body, 0, out, 0, pos);
        System.arraycopy(rows, 0, out, pos, rows.length);
        return out;
    }

    /**
     * Reads the uncompressed length from the payload header: a marker byte whose low
     * three bits give the number (1 to 4) of big-endian length bytes that follow.
     */
    private static int uncompressedLength(byte[] body, int pos) throws IOException {
        // The top three bits must be 100, so only marker bytes 0x80 to 0x9F pass.
        if (pos >= body.length || (body[pos] & 0xE0) != 0x80) {
            throw new IOException("MariaDB compressed row is missing the zlib header");
        }
        int lenlen = body[pos] & 0x07;
        if (lenlen < 1 || lenlen > 4 || pos + 1 + lenlen > body.length) {
            throw new IOException("MariaDB compressed row length is " + lenlen + " bytes");
        }
        int len = 0;
        for (int i = 0; i < lenlen; i++) {
            // Big-endian: bytes 0x01 0x00 give 256.
            len = (len << 8) | (body[pos + 1 + i] & 0xFF);
        }
        // With four length bytes and a first byte of 0x80 or more, the int turns negative and is
        // rejected here too.
        if (len <= 0) {
            throw new IOException("MariaDB compressed row claims an empty image");
        }
        return len;
    }

    private static byte[] inflate(byte[] src, int offset, int len, int expected) throws IOException {
        // A new Inflater is made per call, and the finally block ends it even when inflation
        // throws.
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(src, offset, len);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            long total = 0;
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // A return of 0 while not finished means it needs more input or a dictionary; the
                // whole input is already set, so the loop stops and the length check reports it.
                if (n == 0) {
                    break;
                }
                total += n;
                // The loop stops before writing once output passes the header's length, so out
                // never holds more than expected bytes.
                if (total > expected) {
                    break;
                }
                out.write(buf, 0, n);
            }
            // Both an exact length and a finished stream are required, e.g. a header of 100 with
            // 99 bytes inflated fails.
            if (total != expected || !inflater.finished()) {
                throw new IOException("MariaDB compressed row inflated " + total
                        + " bytes, header said " + expected);
            }
            return out.toByteArray();
        } catch (DataFormatException ex) {
            throw new IOException("MariaDB compressed row is not zlib data", ex);
        } finally {
            inflater.end();
        }
    }

    /**
     * Reads a packed integer (the column count): under 251 is one byte, while 252,
     * 253 and 254 introduce 2, 3 and 8 little-endian bytes.
     */
    private static Packed readPackedLength(byte[] body, int pos) throws IOException {
        if (pos >= body.length) {
            throw new IOException("Truncated MariaDB compressed row column count");
        }
        // Markers 251 and 255 reach the exception at the end.
        int first = body[pos] & 0xFF;
        if (first < 251) {
            return new Packed(first, pos + 1);
        }
        if (first == 252) {
            return new Packed(uintLe(body, pos + 1, 2), pos + 3);
        }
        if (first == 253) {
            return new Packed(uintLe(body, pos + 1, 3), pos + 4);
        }
        if (first == 254) {
            return new Packed(uintLe(body, pos + 1, 8), pos + 9);
        }
        throw new IOException("MariaDB compressed row column count marker " + first);
    }

    private static int uintLe(byte[] body, int pos, int n) throws IOException {
        if (pos + n > body.length) {
            throw new IOException("Truncated MariaDB compressed row column count");
        }
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Little-endian: bytes 0x10 0x01 give 272.
            v |= (body[pos + i] & 0xFF) << (8 * i);
        }
        return v;
    }

    /**
     * A decoded packed integer and the position just past it.
     */
    private static final class Packed {
        final int value;
        final int next;

        Packed(int value, int next) {
            this.value = value;
            this.next = next;
        }
    }

    /**
     * Registered in place of a plain row deserializer; whether to inflate is decided by the raw
     * type that the shared Header read last, not by the mapped event type.
     */
    private static final class InflatingRows implements EventDataDeserializer {

        private final Header header;
        private final EventDataDeserializer delegate;

        InflatingRows(Header header, EventDataDeserializer delegate) {
            this.header = header;
            this.delegate = delegate;
        }

        @Override
        public EventData deserialize(ByteArrayInputStream inputStream) throws IOException {
            // This is valid only if this event's header was the last one the shared Header read.
            int raw = header.rawType();
            if (!isCompressedRow(raw)) {
                // a plain row event, read as is
                return delegate.deserialize(inputStream);
            }
            // Every byte still readable from inputStream is taken as the compressed body.
            byte[] compressed = readAvailable(inputStream);
            byte[] plain = decompressRowBody(compressed, raw);
            return delegate.deserialize(new ByteArrayInputStream(plain));
        }

        private static byte[] readAvailable(ByteArrayInputStream inputStream) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reading stops once read returns 0 or less.
            while ((n = inputStream.read(buf, 0, buf.length)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
