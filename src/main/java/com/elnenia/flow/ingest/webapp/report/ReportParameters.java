/*
 * Turns a period type (year, month or day) and an optional start date into a half-open local range
 * [from, to) that begins at midnight. It also keeps the same bounds shifted back by tzOffsetSec,
 * and wraps those shifted bounds as SQL TIMESTAMP literals. All the work happens in the
 * constructor; the getters only format the stored LocalDateTime fields.
 */
package com.elnenia.flow.ingest.webapp.report;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class ReportParameters {

  enum PeriodType {
    YEAR,
    MONTH,
    DAY
  }

  /**
   * Local midnight bounds. The ...UTC pair are the same values minus tzOffsetSec; with 39600 s,
   * local midnight becomes 13:00 on the previous day.
   */
  LocalDateTime ldtFrom = null;
  LocalDateTime ldtTo = null;
  LocalDateTime ldtFromUTC = null;
  LocalDateTime ldtToUTC = null;

  String startTS;
  String endTS;

  public ReportParameters(PeriodType pt, String sDate, int tzOffsetSec) {
    // yyyy-MM-dd
    DateTimeFormatter inpFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    String fromDate = null;
    // With no date, the start is the client's today: the current UTC time plus tzOffsetSec. MONTH
    // moves it to the 1st, while YEAR and DAY keep the current day, so YEAR then spans the 12
    // months from today.
    if (sDate == null) {
      LocalDateTime ldt = LocalDateTime.now(java.time.ZoneOffset.UTC);
      ldt = ldt.plusSeconds(tzOffsetSec);
      if (pt == PeriodType.MONTH) {
        ldt = ldt.withDayOfMonth(1);
      }
      fromDate = inpFormat.format(ldt);
    } else {
      fromDate = sDate;
      // Pads partial input before parsing. A four-character year gets -01 twice, a seven-character
      // year-month gets one -01, and anything longer than ten characters is cut to its yyyy-MM-dd
      // part.
      if (fromDate.length() <= 4) {
        fromDate += "-01";
      }
      if (fromDate.length() <= 7) {
        fromDate += "-01";
      }
      if (fromDate.length() > 10) {
        fromDate = fromDate.substring(0, 10);
      }
    }

    LocalDate ldFrom = LocalDate.parse(fromDate, inpFormat);
    LocalDate ldTo = null;

    switch (pt) {
      case YEAR:
        ldTo = ldFrom.plusMonths(12);
        break;
      case MONTH:
        ldTo = ldFrom.plusMonths(1);
        break;
      case DAY:
        ldTo = ldFrom.plusDays(1);
        break;
    }

    ldtFrom = ldFrom.atStartOfDay();
    ldtTo = ldTo.atStartOfDay();

    DateTimeFormatter tsFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    ldtFromUTC = ldtFrom.minusSeconds(tzOffsetSec);
    ldtToUTC = ldtTo.minusSeconds(tzOffsetSec);

    startTS = "TIMESTAMP('" + ldtFromUTC.format(tsFormat) + "')";
    endTS = "TIMESTAMP('" + ldtToUTC.format(tsFormat) + "')";
  }

  public String getFromUTC(String fmt) {
    DateTimeFormatter df = DateTimeFormatter.ofPattern(fmt);
    return ldtFromUTC.format(df);
  }

  public String getFrom(String fmt) {
    DateTimeFormatter df = DateTimeFormatter.ofPattern(fmt);
    return ldtFrom.format(df);
  }

  public String getFromUTC() {
    return getFromUTC("yyyy-MM-dd HH:mm:ss.SSS");
  }

  public String getFrom() {
    return getFrom("yyyy-MM-dd HH:mm:ss.SSS");
  }

  public String getToUTC(String fmt) {
    DateTimeFormatter df = DateTimeFormatter.ofPattern(fmt);
    return ldtToUTC.format(df);
  }

  public String getTo(String fmt) {
    DateTimeFormatter df = DateTimeFormatter.ofPattern(fmt);
    return ldtTo.format(df);
  }

  /**
   * Counts whole days in the local range: 1 for DAY, 28 to 31 for MONTH, and 365 or 366 for YEAR.
   */
  public long getDays() {
    Duration dur = Duration.between(ldtFrom, ldtTo);
    return dur.toDays();
  }

  public String getStartTS() {
    return startTS;
  }

  public String getEndTS() {
    return endTS;
  }

  /**
   * Builds a DAY range for the current day with a 39600 s offset, discards it, and logs Done.
   */
  public static void main(String[] params) {
    new ReportParameters(PeriodType.DAY, null, 39600);
    Central.log(LogMessage.LOG_TYPE.INFO, "Done");
  }
}
