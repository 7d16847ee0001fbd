/*
 * Stand-in for tests and local runs: the in-memory objects of the Salesforce stand-in. Each object
 * has a field list (the system fields Id, IsDeleted, CreatedDate, LastModifiedDate and
 * SystemModstamp first, then its own) and rows keyed by an 18-character Id made of the object's
 * key prefix, a base-62 sequence and the case-check suffix, so Ids sort in creation order. Values
 * are held typed by the field type (String, BigDecimal, Boolean, Instant, LocalDate) and written
 * out as the REST API (JSON) or the Bulk API (CSV) shows them. Deleting a row only marks it
 * IsDeleted, as the recycle bin does, and every change stamps SystemModstamp.
 */
package stubs.sforce;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SObjects {

  static final String B62 = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
  static final DateTimeFormatter IN_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX]");
  static final DateTimeFormatter JSON_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").withZone(ZoneOffset.UTC);
  static final DateTimeFormatter CSV_TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

  static final class Field {
    final String name;
    final String type;
    final int length;
    final int precision;
    final int scale;

    Field(String name, String type, int length, int precision, int scale) {
      this.name = name;
      this.type = type;
      this.length = length;
      this.precision = precision;
      this.scale = scale;
    }

    boolean isNumber() {
      return type.equals("int") || type.equals("double") || type.equals("currency") || type.equals("percent");
    }
  }

  static final class SObj {
    final String name;
    final String keyPrefix;
    final boolean replicateable;
    final boolean pkChunking;
    final Map<String, Field> fields = new LinkedHashMap<>(); // by lower-case name, in describe order
    final TreeMap<String, Map<String, Object>> rows = new TreeMap<>(); // by Id
    long seq;

    SObj(String name, String keyPrefix, boolean replicateable, boolean pkChunking) {
      this.name = name;
      this.keyPrefix = keyPrefix;
      this.replicateable = replicateable;
      this.pkChunking = pkChunking;
    }

    Field field(String name) {
      Field f = fields.get(name.toLowerCase());
      if (f == null) {
        throw new IllegalArgumentException("No such column '" + name + "' on entity '" + this.name + "'");
      }
      return f;
    }
  }

  final Map<String, SObj> objects = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private long idSeq;

  synchronized SObj define(String name, String keyPrefix, boolean replicateable, boolean pkChunking, List<Field> own) {
    if (keyPrefix == null) {
      keyPrefix = "a" + B62.charAt(objects.size() / 62) + B62.charAt(objects.size() % 62);
    }
    SObj o = new SObj(name, keyPrefix, replicateable, pkChunking);
    List<Field> all = new ArrayList<>(List.of(new Field("Id", "id", 18, 0, 0),
        new Field("IsDeleted", "boolean", 0, 0, 0), new Field("CreatedDate", "datetime", 0, 0, 0),
        new Field("LastModifiedDate", "datetime", 0, 0, 0), new Field("SystemModstamp", "datetime", 0, 0, 0)));
    all.addAll(own);
    for (Field f : all) {
      o.fields.put(f.name.toLowerCase(), f);
    }
    objects.put(name, o);
    return o;
  }

  synchronized SObj get(String name) {
    SObj o = objects.get(name);
    if (o == null) {
      throw new IllegalArgumentException("sObject type '" + name + "' is not supported.");
    }
    return o;
  }

  synchronized String insert(String obj, Map<String, Object> values) {
    SObj o = get(obj);
    String id = newId(o.keyPrefix, ++o.seq);
    Map<String, Object> row = new LinkedHashMap<>();
    for (Field f : o.fields.values()) {
      row.put(f.name, null);
    }
    put(o, row, values);
    Instant now = now();
    row.put("Id", id);
    row.put("IsDeleted", Boolean.FALSE);
    row.put("CreatedDate", now);
    row.put("LastModifiedDate", now);
    row.put("SystemModstamp", now);
    o.rows.put(id, row);
    return id;
  }

  synchronized void update(String obj, String id, Map<String, Object> values) {
    SObj o = get(obj);
    Map<String, Object> row = live(o, id);
    put(o, row, values);
    Instant now = now();
    row.put("LastModifiedDate", now);
    row.put("SystemModstamp", now);
  }

  synchronized void delete(String obj, String id) {
    SObj o = get(obj);
    Map<String, Object> row = live(o, id);
    row.put("IsDeleted", Boolean.TRUE);
    row.put("SystemModstamp", now());
  }

  private static Map<String, Object> live(SObj o, String id) {
    Map<String, Object> row = o.rows.get(id);
    if (row == null || Boolean.TRUE.equals(row.get("IsDeleted"))) {
      throw new IllegalArgumentException("entity is deleted or does not exist: " + id);
    }
    return row;
  }

  private static void put(SObj o, Map<String, Object> row, Map<String, Object> values) {
    for (Map.Entry<String, Object> e : values.entrySet()) {
      Field f = o.field(e.getKey());
      row.put(f.name, coerce(f, e.getValue()));
    }
  }

  /** Later than any stamp handed out before, at millisecond precision. */
  private Instant last = Instant.EPOCH;

  private Instant now() {
    Instant t = Instant.now().truncatedTo(ChronoUnit.MILLIS);
    last = t.isAfter(last) ? t : last.plusMillis(1);
    return last;
  }

  /** prefix + 12 base-62 digits of seq, then the suffix that records the case of those 15. */
  static String newId(String prefix, long seq) {
    char[] body = new char[12];
    for (int i = 11; i >= 0; i--, seq /= 62) {
      body[i] = B62.charAt((int) (seq % 62));
    }
    String id15 = prefix + new String(body);
    StringBuilder id = new StringBuilder(id15);
    for (int chunk = 0; chunk < 3; chunk++) {
      int bits = 0;
      for (int i = 0; i < 5; i++) {
        char c = id15.charAt(chunk * 5 + i);
        if (c >= 'A' && c <= 'Z') {
          bits |= 1 << i;
        }
      }
      id.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ012345".charAt(bits));
    }
    return id.toString();
  }

  /** A value from the caller, a data file or a SOQL literal, as held for the field's type. */
  static Object coerce(Field f, Object v) {
    if (v == null) {
      return null;
    }
    String s = v.toString();
    switch (f.type) {
      case "boolean":
        if (!s.equalsIgnoreCase("true") && !s.equalsIgnoreCase("false")) {
          throw new IllegalArgumentException("value not of required type: " + s);
        }
        return Boolean.valueOf(s);
      case "datetime":
        return v instanceof Instant ? v : OffsetDateTime.parse(s, IN_TS).toInstant();
      case "date":
        return LocalDate.parse(s);
      default:
        return f.isNumber() ? new BigDecimal(s) : s;
    }
  }

  static Object json(Field f, Object v) {
    if (v instanceof Instant) {
      return JSON_TS.format((Instant) v);
    } else if (v instanceof LocalDate) {
      return v.toString();
    } else if (v instanceof BigDecimal && f.type.equals("int")) {
      return ((BigDecimal) v).longValue();
    }
    return v;
  }

  static String csv(Object v) {
    if (v == null) {
      return "";
    } else if (v instanceof Instant) {
      return CSV_TS.format((Instant) v);
    } else if (v instanceof BigDecimal) {
      return ((BigDecimal) v).toPlainString();
    }
    return v.toString();
  }
}
