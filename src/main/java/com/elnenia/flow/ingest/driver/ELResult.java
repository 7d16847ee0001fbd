/*
 * Holds the source, database and server times of an extract and uses the current time for any
 * null. Both getters format in the JVM default zone.
 */
package com.elnenia.flow.ingest.driver;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ELResult{
  public Date srcDate;
  public Date dbDate;
  public Date serverDate;
  public ELResult(Date srcDate, Date dbDate, Date serverDate){
    this.srcDate=srcDate==null?new Date():srcDate;
    this.dbDate=dbDate==null?new Date():dbDate;
    this.serverDate=serverDate==null?new Date():serverDate;    
  }  
  public String getSrcLocalDateStr(){
    // server/db clock difference rounded to the nearest 15 minutes
    long diff = serverDate.getTime()-dbDate.getTime();
    // Adding half a quarter hour before truncating division rounds the value: 1,000,000 ms becomes
    // 900,000. Floor division rounds negatives the same way, so -1,000,000 ms becomes -900,000.
    diff+=15*60*1000/2;
    diff=Math.floorDiv(diff, 15L*60*1000);
    diff*=15*60*1000;
    
    Date srcLocalDate=new Date(srcDate.getTime()+diff);
    // formatted in the local time zone
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    return sdf.format(srcLocalDate);
  }
  
  public String getSrcDateStr(){
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z");
    return sdf.format(srcDate);        
  }
}
