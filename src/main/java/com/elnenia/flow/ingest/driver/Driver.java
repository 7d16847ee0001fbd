/*
 * Base for all drivers: it holds a name and a private copy of the connection parameters, leaves
 * field definitions and connection testing to subclasses, and supplies static helpers for
 * pipe-delimited record text. cleanForJdbc blanks control characters, pipes and backslashes in a
 * value before it is written. parse splits a record on unescaped pipes and keeps the escapes,
 * while parse2 splits and also decodes them. normalizeDateForSingleStore rewrites zero years,
 * months and days in date text.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class Driver {  
  public static final char REC_TYPE_STRUCT = 't';
  public static final char REC_TYPE_CREATE = 'C';
  public static final char REC_TYPE_CHANGE = 'c';
  public static final char REC_TYPE_START = 'S';
  public static final char REC_TYPE_END = 'E';
  public static final char REC_TYPE_EXIT = 'X';
  public static final char REC_TYPE_STATS = 'N';
  /**
   * Indices into a parsed stats record: for "|N|" plus getStatsRec, parse gives "", "N", "S",
   * source date, "", "", toKey, extRunId. So 3 is the source date, 6 the toKey and 7 the extRunId,
   * and 4 and 5 are left empty by that writer.
   */
  public static final int  REC_TYPE_STATS_SRC_DATE = 3;
  public static final int  REC_TYPE_STATS_DB_DATE = 4;
  public static final int  REC_TYPE_STATS_SRV_DATE = 5;
  public static final int  REC_TYPE_STATS_SEQ = 6;
  public static final int  REC_TYPE_STATS_EXT_ID = 7;
  
  public static final char REC_TYPE_DDL = 'M';
  
  public static final String DELTA_NULL_VALUE = "*NULL*";
  
  protected String driverName;
  
  protected Map<String,String> params;
  
  /**
   * Example with isDateTime: "0000-00-00 00:00:00" logs DRV050 and becomes "1000-00-00 00:00:00",
   * then the zero month and day become 01, giving "1000-01-01 00:00:00". Null maps to
   * DELTA_NULL_VALUE, and values under four characters or without a numeric leading year come back
   * unchanged.
   */
  public static String normalizeDateForSingleStore(String value, boolean isDateTime) {
    if (value == null || value.equals(DELTA_NULL_VALUE)) {
      return DELTA_NULL_VALUE;
    }

    if (value.length() < 4) {
      return value;
    }

    String prefix = value;
    final int yearEnd = 4;
    try {
      int year = Integer.parseInt(prefix.substring(0, yearEnd));
      if (year == 0) {
        Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.DRV050, "Encountered invalid date " + value);
        prefix = "1000" + prefix.substring(yearEnd);
      } else if (year > 9999) {
        prefix = "9999" + prefix.substring(yearEnd);
      } else if (year < 1000 && prefix.charAt(0) == '0') {
        // A leading-zero year such as 0123 becomes 1123; only the first digit is replaced.
        prefix = "1" + prefix.substring(1);
      }
    } catch (NumberFormatException e) {
      // Not a well-formed leading year; pass through unchanged.
      return value;
    }

    // Only date-times are split, at the first space, so the separator and zero fixes never touch
    // the time part; a plain date is treated whole.
    final int split = isDateTime ? prefix.indexOf(" ") : -1;
    String datePart = split == -1 ? prefix : prefix.substring(0, split);
    String timePart = split == -1 ? "" : prefix.substring(split);
    
    datePart = datePart.replace(":", "-");  // handle bad date separators
    
    // replace a zero month or day with 01
    datePart = datePart.replaceAll("-(00)(?=-|$)", "-01");
    prefix = datePart + timePart;
    return prefix;
  }
  
  public void setDriverName(String driverName){
    this.driverName=driverName;
  }
  
  public String getDriverName(){
    return this.driverName;
  }
  
  public void setParams(Map<String,String> params){
    // A copy is stored, so later changes to the caller's map are not seen, and null becomes an
    // empty map; getParams hands back the stored map itself.
    if (params==null) this.params=new HashMap<String,String>();
    else this.params=new HashMap<String,String>(params);
  }
  
  public Map<String,String> getParams(){
    return params;
  }
  
  abstract public String[][] getFields();
  
  public String isConnComplete(){
   String[][] fld = getFields();
   String msg = null;
   for (int i=0; i < fld.length; i++){
     if (fld[i].length<4 || fld[i][3].equals("Y")) {
       String fldName=fld[i][0];
       boolean optional = false;
       if (fldName.endsWith("*") || fld[i].length<4 || fld[i][3].equals("Y")) {
         optional=true;
         fldName=fldName.substring(0,fldName.length()-1);
       }
       if (!optional && (params.get(fldName)==null || params.get(fldName).length()==0)){
         if (msg==null) msg=fld[i][2];
         else msg+=", " + fld[i][2]; 
       }
     }
   }
   if (msg!=null) msg+=" not specified.";
   return msg;
  }
  
  public String testConn(){
    return "Not implemented";
  }
  
  abstract public ConnectionStatus testConnForError();

  static char delim2 = '|';
  
  /**
   * Backslash escapes are skipped while splitting and kept in the output: "a\|b|c" gives "a\|b"
   * and "c". A trailing pipe yields a final empty field, and an empty string yields one empty
   * field.
   */
  public static String[] parse(String st){
    int len = st.length();
    int bslash = st.indexOf('\\');
    if (bslash==-1) bslash=len;
    int start = 0;
    ArrayList<String> list = new ArrayList<String>();
    
    int delim = st.indexOf(delim2);
    if (delim==-1) delim=len;
    
    // split on delim2, skipping delimiters escaped by a backslash
    while (start<=len) {              
      // A backslash before the next delimiter hides the character after it; when that character is
      // the delimiter, the search resumes past it.
      if (bslash<delim){
        int delim_lst = bslash+2;
        bslash = st.indexOf('\\',delim_lst);
        if (bslash==-1) bslash=len;
        if (delim_lst>delim){
          delim = st.indexOf(delim2,delim_lst);
          if (delim==-1) delim=len;
        }
      }
      if (bslash>=delim){
        String str = st.substring(start, delim);
        list.add(str);
        start = delim + 1;
        delim = st.indexOf(delim2,start);
        if (delim==-1) delim=len;        
      }
    }
    String retVal[] = new String[list.size()];
    return list.toArray(retVal);
  } 
  
  /**
   * While decoding, \xHH becomes the character with that hex code, so the \x0A written by
   * cleanForJdbc comes back as a newline; any other backslash is dropped and the next character is
   * kept literally.
   */
  public static String[] parse2(String st){
    int len = st.length();
    int bslash = st.indexOf('\\');
    if (bslash==-1) bslash=len;
    int start = 0;
    ArrayList<String> list = new ArrayList<String>();
    
    int delim = st.indexOf(delim2);
    if (delim==-1) delim=len;
    
    // split on delim2 like parse(), then unescape \xHH and backslash escapes
    while (start<=len) {              
      if (bslash<delim){
        int delim_lst = bslash+2;
        bslash = st.indexOf('\\',delim_lst);
        if (bslash==-1) bslash=len;
        if (delim_lst>delim){
          delim = st.indexOf(delim2,delim_lst);
          if (delim==-1) delim=len;
        }
      }
      if (bslash>=delim){
        String str = st.substring(start, delim);
        if (str.indexOf('\\')!=-1) {
          StringBuffer sb = new StringBuffer(str);
          int inx=0;
          while (true){
            inx = sb.indexOf("\\",inx);
            if (inx==-1) break;
            if (sb.charAt(inx+1)=='x') {
              int chr;
              // Hex digits map by range: '0'-'9' minus 0x30, 'A'-'F' minus 0x37 and 'a'-'f' minus
              // 0x57, so 'A' and 'a' both give 10.
              if (sb.charAt(inx+2) <= '9') { 
                chr = (sb.charAt(inx+2) - 0x30);
              } else if (sb.charAt(inx+2) <= 'F' ) {
                chr = (sb.charAt(inx+2) - 0x37);
              } else {
                chr = (sb.charAt(inx+2) - 0x57);
              }
              chr<<=4;
              if (sb.charAt(inx+3) <= '9') { 
                chr += (sb.charAt(inx+3) - 0x30);
              } else if (sb.charAt(inx+3) <= 'F' ) {
                chr += (sb.charAt(inx+3) - 0x37);
              } else {
                chr += (sb.charAt(inx+3) - 0x57);
              }
              sb.delete(inx,inx+4);
              sb.insert(inx, (char) chr);
            } else {
              sb.delete(inx,inx+1);
              // Stepping past the kept character stops an escaped backslash from starting another
              // escape.
              inx++;
            }
          }
          str = sb.toString();
        }
        list.add(str);
        start = delim + 1;
        delim = st.indexOf(delim2,start);
        if (delim==-1) delim=len;        
      }
    }
    String retVal[] = new String[list.size()];
    return list.toArray(retVal);
  }
  
  /**
   * clean a string to place into a jdbc driver of delta / command cache
   */
  public static String cleanForJdbc(String s ){
    if (s==null) return "";
    // A newline survives as the text \x0A only when a loader exists and uses the JDBC format;
    // otherwise it becomes a space like other control characters.
    boolean useJdbc = Central.getLoader()!=null && Central.getLoader().useJdbcFormat();
    StringBuilder sb = new StringBuilder(s);
    for (int i=0; i<sb.length(); i++){
      if (sb.charAt(i)<32 || sb.charAt(i)==127){
        if (sb.charAt(i)=='\n' && useJdbc){
          sb.delete(i, i+1);
          sb.insert(i, "\\x0A");
          // Skips the three inserted characters, so the loop's increment lands after the sequence.
          i+=3;
        } else sb.setCharAt(i, ' ');
      } else if (sb.charAt(i)=='|' || sb.charAt(i)=='\\'){
        // Pipes and backslashes are blanked, so the value's own characters cannot split a record
        // or start an escape for parse2.
        sb.setCharAt(i, ' ');
      }
    }
    return sb.toString();
  }
  
}
