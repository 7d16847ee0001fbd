/*
 * Normalizes PostgreSQL date and time text from the change stream into the forms the full extract
 * writes over JDBC. TIMESTAMPTZ becomes yyyy-MM-dd HH:mm:ss.SSSSSS in UTC, TIMETZ becomes
 * HH:mm:ss.SSSSSS in UTC, and TIMESTAMP keeps its wall-clock time with six fractional digits. A
 * TSTZRANGE or TSTZMULTIRANGE keeps its brackets and has each timestamp bound rewritten to the UTC
 * form. Infinity maps to the destination's upper timestamp limit, and -infinity and BC values to
 * its lower limit, as the extract does.
 */
package com.elnenia.flow.common.postgres;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PostgresTemporalUtil {

  /** Destination timestamp limits; the same text as the extract's PG_MAX/MIN_TIMESTAMP. */
  public static final String MAX_TIMESTAMP = "9999-12-31 00:00:00.000000";
  public static final String MIN_TIMESTAMP = "1000-01-01 00:00:00.000000";

  /** Date, time, optional fraction, optional offset (+hh, +hh:mm, +hh:mm:ss or Z). */
  private static final Pattern TIMESTAMP = Pattern.compile(
      "(\\d{4,})-(\\d{1,2})-(\\d{1,2})[ T](\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?"
      + "\\s*(Z|[+-]\\d{1,2}(?::?\\d{2}(?::?\\d{2})?)?)?");

  /** Time, optional fraction, optional offset. */
  private static final Pattern TIME = Pattern.compile(
      "(\\d{1,2}):(\\d{2}):(\\d{2})(?:\\.(\\d+))?\\s*(Z|[+-]\\d{1,2}(?::?\\d{2}(?::?\\d{2})?)?)?");

  private static final long NANOS_PER_DAY = 86_400_000_000_000L;

  private PostgresTemporalUtil() {
  }

  /**
   * 2024-03-10 12:30:45.5+02 gives 2024-03-10 10:30:45.500000. A value without an offset is
   * taken as UTC.
   * @throws IllegalArgumentException when the text is not a timestamp
   */
  public static String normalizePgTimestamptzText(String value) {
    return normalizeTimestamp(value, m -> {
      if (!m.matches()) {
        throw new IllegalArgumentException("Not a timestamp with time zone: " + value);
      }
      LocalDateTime local = localDateTime(m);
      int offsetSeconds = m.group(8) == null ? 0 : offsetSeconds(m.group(8));
      LocalDateTime utc = local.minusSeconds(offsetSeconds);
      return fixYear(format(utc));
    });
  }

  /**
   * Rewrites each timestamp bound of a range, or of every range in a multirange, to the UTC form
   * and quotes it; brackets, empty bounds, infinity bounds and "empty" are kept. For example
   * ["2024-01-01 10:00:00+02","2024-01-02 00:00:00+00") gives
   * ["2024-01-01 08:00:00.000000","2024-01-02 00:00:00.000000").
   * @throws IllegalArgumentException when the text is not a range or a bound is not a timestamp
   */
  public static String normalizeTstzRangeText(String value) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    StringBuilder sb = new StringBuilder();
    if (v.startsWith("{")) {
      // multirange: {range,range,...}
      if (!v.endsWith("}")) {
        throw new IllegalArgumentException("Not a multirange: " + value);
      }
      int[] pos = { 1 };
      int end = v.length() - 1;
      sb.append('{');
      skipSpace(v, pos);
      boolean first = true;
      while (pos[0] < end) {
        if (!first) {
          if (v.charAt(pos[0]) != ',') {
            throw new IllegalArgumentException("Not a multirange: " + value);
          }
          pos[0]++;
          skipSpace(v, pos);
          sb.append(',');
        }
        first = false;
        readRange(v, pos, end, sb);
        skipSpace(v, pos);
      }
      sb.append('}');
      return sb.toString();
    }
    int[] pos = { 0 };
    readRange(v, pos, v.length(), sb);
    if (pos[0] != v.length()) {
      throw new IllegalArgumentException("Not a range: " + value);
    }
    return sb.toString();
  }

  /**
   * 10:00:00+02 gives 08:00:00.000000; the result wraps around midnight. The end of day 24:00:00
   * at UTC gives 23:59:59.999999, the latest time the extract can write.
   * @throws IllegalArgumentException when the text is not a time
   */
  public static String normalizePgTimetzToUtcTime(String value) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    Matcher m = TIME.matcher(v);
    if (!m.matches()) {
      throw new IllegalArgumentException("Not a time with time zone: " + value);
    }
    int h = Integer.parseInt(m.group(1));
    int mi = Integer.parseInt(m.group(2));
    int s = Integer.parseInt(m.group(3));
    if (h > 24 || mi > 59 || s > 59 || (h == 24 && (mi > 0 || s > 0 || fractionNanos(m.group(4)) > 0))) {
      throw new IllegalArgumentException("Not a time with time zone: " + value);
    }
    long offsetNanos = (m.group(5) == null ? 0 : offsetSeconds(m.group(5))) * 1_000_000_000L;
    long nanos = ((h * 60L + mi) * 60L + s) * 1_000_000_000L + fractionNanos(m.group(4)) - offsetNanos;
    if (nanos == NANOS_PER_DAY) {
      return "23:59:59.999999";
    }
    nanos = Math.floorMod(nanos, NANOS_PER_DAY);
    LocalTime t = LocalTime.ofNanoOfDay(nanos);
    return String.format("%02d:%02d:%02d.%06d", t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000);
  }

  /**
   * 2024-03-10 12:30:45.5 gives 2024-03-10 12:30:45.500000; the time is not shifted. Text that is
   * not a timestamp is returned unchanged.
   */
  public static String normalizePgTimestampLocalText(String value) {
    return normalizeTimestamp(value, m -> {
      if (!m.matches() || m.group(8) != null) {
        return value;
      }
      try {
        return fixYear(format(localDateTime(m)));
      } catch (RuntimeException ex) {
        return value;
      }
    });
  }

  /**
   * The timestamp rules' common part: null stays null, infinity, -infinity and BC values map to the
   * destination limits, and other text (trimmed) goes to rule as a TIMESTAMP matcher.
   */
  private static String normalizeTimestamp(String value, Function<Matcher, String> rule) {
    if (value == null) {
      return null;
    }
    String v = value.trim();
    String special = specialTimestamp(v);
    if (special != null) {
      return special;
    }
    return rule.apply(TIMESTAMP.matcher(v));
  }

  /** infinity, -infinity and BC values map to the destination limits; other text gives null. */
  private static String specialTimestamp(String v) {
    if (v.equalsIgnoreCase("infinity") || v.equalsIgnoreCase("+infinity")) {
      return MAX_TIMESTAMP;
    }
    if (v.equalsIgnoreCase("-infinity")) {
      return MIN_TIMESTAMP;
    }
    if (v.toUpperCase().endsWith(" BC")) {
      return MIN_TIMESTAMP;
    }
    return null;
  }

  private static LocalDateTime localDateTime(Matcher m) {
    LocalDate d = LocalDate.of(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
        Integer.parseInt(m.group(3)));
    int h = Integer.parseInt(m.group(4));
    LocalDateTime t = d.atTime(h == 24 ? 0 : h, Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)))
        .withNano(fractionNanos(m.group(7)));
    // 24:00:00 is accepted by PostgreSQL as midnight of the next day.
    return h == 24 ? t.plusDays(1) : t;
  }

  /** Fraction digits to nanoseconds, keeping at most microseconds. */
  private static int fractionNanos(String digits) {
    if (digits == null || digits.isEmpty()) {
      return 0;
    }
    String six = digits.length() > 6 ? digits.substring(0, 6) : digits;
    StringBuilder sb = new StringBuilder(six);
    while (sb.length() < 6) {
      sb.append('0');
    }
    return Integer.parseInt(sb.toString()) * 1000;
  }

  /** +05, +0530, +05:30 or +05:30:15 (and Z) to seconds east of UTC. */
  private static int offsetSeconds(String off) {
    if (off.equals("Z")) {
      return 0;
    }
    int sign = off.charAt(0) == '-' ? -1 : 1;
    String digits = off.substring(1).replace(":", "");
    int h;
    int mi = 0;
    int s = 0;
    if (digits.length() <= 2) {
      h = Integer.parseInt(digits);
    } else {
      int hl = digits.length() % 2 == 0 ? 2 : 1;
      h = Integer.parseInt(digits.substring(0, hl));
      mi = Integer.parseInt(digits.substring(hl, hl + 2));
      if (digits.length() >= hl + 4) {
        s = Integer.parseInt(digits.substring(hl + 2, hl + 4));
      }
    }
    if (mi > 59 || s > 59) {
      throw new IllegalArgumentException("Not a time zone offset: " + off);
    }
    return sign * (h * 3600 + mi * 60 + s);
  }

  private static String format(LocalDateTime t) {
    return String.format("%04d-%02d-%02d %02d:%02d:%02d.%06d", t.getYear(), t.getMonthValue(),
        t.getDayOfMonth(), t.getHour(), t.getMinute(), t.getSecond(), t.getNano() / 1000);
  }

  /** The extract lifts a year written with a leading zero into the 1000s (0999 becomes 1999). */
  private static String fixYear(String s) {
    if (s.length() >= 4 && s.charAt(0) == '0') {
      return "1" + s.substring(1);
    }
    return s;
  }

  private static void skipSpace(String v, int[] pos) {
    while (pos[0] < v.length() && Character.isWhitespace(v.charAt(pos[0]))) {
      pos[0]++;
    }
  }

  /**
   * Reads one range starting at pos[0] (no further than end) and appends its normalized text.
   */
  private static void readRange(String v, int[] pos, int end, StringBuilder sb) {
    if (v.regionMatches(true, pos[0], "empty", 0, 5)) {
      sb.append("empty");
      pos[0] += 5;
      return;
    }
    char open = pos[0] < end ? v.charAt(pos[0]) : 0;
    if (open != '[' && open != '(') {
      throw new IllegalArgumentException("Not a range: " + v);
    }
    pos[0]++;
    sb.append(open);
    appendBound(sb, readBound(v, pos, end, ','));
    if (pos[0] >= end || v.charAt(pos[0]) != ',') {
      throw new IllegalArgumentException("Not a range: " + v);
    }
    pos[0]++;
    sb.append(',');
    String upper = readBound(v, pos, end, ']');
    appendBound(sb, upper);
    char close = pos[0] < end ? v.charAt(pos[0]) : 0;
    if (close != ']' && close != ')') {
      throw new IllegalArgumentException("Not a range: " + v);
    }
    pos[0]++;
    sb.append(close);
  }

  /**
   * Reads one bound up to the separator: a quoted bound ("..." with \ or doubled-quote escapes)
   * or bare text. Returns null for an empty (unbounded) bound.
   */
  private static String readBound(String v, int[] pos, int end, char stop) {
    StringBuilder sb = new StringBuilder();
    boolean any = false;
    while (pos[0] < end) {
      char c = v.charAt(pos[0]);
      if (c == '"') {
        any = true;
        pos[0]++;
        while (true) {
          if (pos[0] >= end) {
            throw new IllegalArgumentException("Unterminated quoted bound: " + v);
          }
          char q = v.charAt(pos[0]++);
          if (q == '\\' && pos[0] < end) {
            sb.append(v.charAt(pos[0]++));
          } else if (q == '"') {
            if (pos[0] < end && v.charAt(pos[0]) == '"') {
              sb.append('"');
              pos[0]++;
            } else {
              break;
            }
          } else {
            sb.append(q);
          }
        }
        continue;
      }
      if (c == ',' || (stop == ']' && (c == ']' || c == ')'))) {
        break;
      }
      any = true;
      sb.append(c);
      pos[0]++;
    }
    return any ? sb.toString() : null;
  }

  private static void appendBound(StringBuilder sb, String bound) {
    if (bound == null) {
      return;
    }
    String b = bound.trim();
    if (b.equalsIgnoreCase("infinity") || b.equalsIgnoreCase("-infinity")) {
      sb.append(b.toLowerCase());
      return;
    }
    sb.append('"').append(normalizePgTimestamptzText(b)).append('"');
  }
}
