/*
 * Records one file's batch: wall-clock extract and load times, plus the source time the extract
 * reached, tagged with file and run ids. setExtractStart stamps the start and key range.
 * setExtractEnd stamps the end and hands the object to Central's sequence manager. The static
 * setLoadStart and setLoadEnd later fetch it from there by file id and stamp the load. merge
 * widens one record's time span with another's, and the static helpers turn database and source
 * timestamp strings into dates.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * This is a class to help measure the time of a load. It is used in extract and load.
 */
public class BatchStatistics implements Cloneable{
  public String fileId;
  public String extRunId;
  public String loadRunId;
  public String tableName;
  /**
   * All timestamps are epoch milliseconds; zero means not yet stamped, which merge ignores for
   * start times and toString prints as the epoch.
   */
  public long extractStartTS;
  public long extractEndTS;
  public long extractSourceTS;
  public long loadStartTS;
  public long loadEndTS;
  public long loadSourceTS;
  public Date fromSourceTS;
  public Date toSourceTS;
  public String fromKey;
  public String toKey;
  public String newToKey = null;
  
  public long recCount;
  public long totalRecCount;
  public long byteCount;
  
  public int fileCount = 1;
  public List<String> tabList = new ArrayList<>();
  public boolean completed = false;
  
  public void merge(BatchStatistics stats){
    // keep the earliest non-zero start times and the latest end/source times
    if (stats.extractStartTS<extractStartTS && stats.extractStartTS>0l) extractStartTS=stats.extractStartTS;
    if (stats.extractEndTS>extractEndTS)  extractEndTS=stats.extractEndTS;
    if (stats.extractSourceTS>extractSourceTS) extractSourceTS=stats.extractSourceTS;
    if (stats.loadStartTS<loadStartTS && stats.loadStartTS>0l) loadStartTS=stats.loadStartTS;
    if (stats.loadEndTS>loadEndTS) loadEndTS=stats.loadEndTS;
    if (stats.loadSourceTS>loadSourceTS) loadSourceTS=stats.loadSourceTS;
  }
  
  public void setExtractStart(String fileId, String extRunId, String tableName, String fromKey, String toKey){
    this.fileId=fileId;
    this.extRunId=extRunId;
    this.tableName=tableName;
    long now=System.currentTimeMillis();
    extractStartTS=now;
    this.fromKey=fromKey;
    this.toKey=toKey;
  }
    
  public void setExtractEnd(String srcDate){
    // A string that does not parse becomes null and so takes the warning path, with the source
    // time falling back to now.
    setExtractEnd(getUtcDate(srcDate));
  }

  public void setExtractEnd(Date srcDate){
    long now=System.currentTimeMillis();
    extractEndTS=now;
    if (srcDate!=null) {
      extractSourceTS=srcDate.getTime();
    } else {
      Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.BST091);
      extractSourceTS=now;
    }
    // This is the only place in this class that hands the object to the sequence manager, which
    // setLoadStart and setLoadEnd later query by file id.
    Central.getSeqManager().addBatch(this);
  }
    
  public static void setLoadStart(long fileId) {
    // The long overloads turn the id into its decimal string, so both lookups use the same key
    // form.
    setLoadStart(""+fileId);
  }
  
  public static void setLoadStart(String fileId) {
    final BatchStatistics stats = Central.getSeqManager().getBatch(fileId);
    // no batch registered for this file id
    if (stats==null) return;
    long now=System.currentTimeMillis();
    stats.loadStartTS=now;
  }
 
  public static void setLoadEnd(long fileId){
    setLoadEnd(""+fileId);
  }
  
  public static void setLoadEnd(String fileId){
    final BatchStatistics stats = Central.getSeqManager().getBatch(fileId);
    // no batch registered for this file id
    if (stats==null) return;
    long now=System.currentTimeMillis();
    stats.loadEndTS=now;
    // The load is taken to have reached the same source point the extract recorded.
    stats.loadSourceTS=stats.extractSourceTS;
  }
    
  public String getFullStatsRec() {
    return "|N|"+getStatsRec();
  }
  
  public String getStatsRec() {
    // The source time is always written in UTC to the second; a null toKey or extRunId is written
    // as the text null.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return "S|"+sdf.format(new Date(extractSourceTS))+"|||" +
            toKey+"|"+extRunId; 
  }
  
  /**
   * Derives the database's UTC offset from a database-local timestamp and the matching epoch time
   * tsForDbDate, rounded to whole quarter hours. Any failure, including input shorter than 19
   * characters, yields the UTC epoch.
   */
  public static OffsetDateTime parseDbDatex(String ts, long tsForDbDate){
    OffsetDateTime odt=null;
    
    try {
      if (ts==null || ts.length()<19) throw new Exception( ErrorCode.BST047.format("Date " + ts + " too short"));
     
      // Accepts a space or 'T' at index 10 and drops anything after the seconds, such as fractions
      // or an offset.
      if (ts.charAt(10)!='T'){
        ts=ts.substring(0,10)+'T'+ts.substring(11,19);
      } else {
        ts=ts.substring(0,19);
      }
      SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      long dbDateMS=sdf.parse(ts).getTime();
      
      long offsetMS=dbDateMS-tsForDbDate;
      // round to nearest 15min
      long offsetMins=Math.round(offsetMS/(900000.0))*15;
      boolean negativeSign = offsetMins<0;
      if (offsetMins<0) offsetMins = -offsetMins;
      
      String dbDateOffset=String.format("%s%c%02d:%02d",ts,
              (negativeSign?'-':'+'),    
              (offsetMins/60),
              offsetMins % 60);
      odt=OffsetDateTime.parse(dbDateOffset,DateTimeFormatter.ISO_OFFSET_DATE_TIME);  
    } catch (Exception ex){
      odt = OffsetDateTime.parse("1970-01-01T00:00:00+00:00", DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
    return odt;
  }
  
  /**
   * Reads the first 19 characters as UTC, moves the instant back by the zone's offset and labels
   * the result with that offset: 12:00:00 with +02:00 yields 10:00:00+02:00. A null or too-short
   * string throws, since only ParseException is caught.
   */
  public static OffsetDateTime parseAsDbTZonex(String ts, ZoneOffset zone) {
    final SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
   
    if (ts.length()>19) ts=ts.substring(0,19);
    if (ts.charAt(10)!='T'){
      ts=ts.substring(0,10)+'T'+ts.substring(11);
    }
    
    try {
    // shift by the zone offset
      long tsMs=sdf.parse(ts).getTime();
      tsMs-=zone.getTotalSeconds()*1000;
      String utcTS = sdf.format(new Date(tsMs));
      
      // append the zone offset and parse as odt
      utcTS+=zone.toString();
      
      // ZoneOffset.UTC prints as Z, which ISO_OFFSET_DATE_TIME accepts.
      OffsetDateTime odt = OffsetDateTime.parse(utcTS, DateTimeFormatter.ISO_OFFSET_DATE_TIME);
      return odt;
    } catch (ParseException ex){
      return OffsetDateTime.parse("1970-01-01T00:00:00+00:00", DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }
  }
  
  /**
   * Parses in the JVM's default time zone, unlike the UTC helpers, and leaves toSourceTS unchanged
   * when the value does not parse.
   */
  public void setSourceDatex(String value){
    SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      toSourceTS=sdf.parse(value);
    } catch (ParseException ex){
      
    }
  }
    
  /**
   * The copy is shallow, so tabList and the Date fields are shared with the original; clearing
   * tableName drops the tab part from the copy's toString.
   */
  public BatchStatistics getBatch() throws CloneNotSupportedException{
    BatchStatistics stats = (BatchStatistics) this.clone();
    stats.tableName=null;
    return stats;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException{
    return super.clone();
  }
  
  public static Date getUtcDate(String val) {
    try {
      SimpleDateFormat sdf;
      // Exactly 19 characters are read to the second, and any other length is read with
      // milliseconds; a parse failure returns null, which setExtractEnd turns into a warning.
      if (val.length()==19) {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      } else {
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
      }
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      Date dt = sdf.parse(val);
      return dt;
    } catch (ParseException ex) {
      // invalid date
      return null;
    }
  }

  @Override
  public String toString() {
    // XXX with the UTC zone prints Z, and an unstamped zero time prints as the epoch.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssXXX");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    StringBuilder sb=new StringBuilder();
    sb.append("Stats:");
    sb.append("fid="+fileId);
    if (tableName!=null && tableName.length()>0) sb.append(",tab="+tableName);
    sb.append(",ext="+sdf.format(new Date(extractStartTS)));
    sb.append("=>"+sdf.format(new Date(extractEndTS)));
    sb.append("(Src="+sdf.format(new Date(extractSourceTS))+")");
    sb.append(",load="+sdf.format(new Date(loadStartTS)));
    sb.append("=>"+sdf.format(new Date(loadEndTS)));
    sb.append("(Src="+sdf.format(new Date(loadSourceTS))+")");
    return sb.toString();
  }
}
