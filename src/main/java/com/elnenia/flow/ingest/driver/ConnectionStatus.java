/*
 * Builds a connection-test result as a map that JsonUtils renders to JSON. The map starts with
 * success=true. Each setError call appends one entry under messageList holding topic, status and
 * an optional message and comment. An entry with status E sets success to false and the top-level
 * status to N, which isError then reports. setRefused only adds a refused flag and leaves success
 * alone.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.ingest.util.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ConnectionStatus{
  public static String FLD_SUCCESS ="success";
  public static String FLD_STATUS = "status";
  public static String FLD_ERRORS = "messageList";
  
  public static String FLD_PANEL_STATUS = "status";
  public static String FLD_PANEL_SECTION = "topic";
  public static String FLD_PANEL_ERROR = "message";
  public static String FLD_PANEL_COMMENT = "comment";
  
  public static String FLD_REFUSED = "refused";
  
  HashMap<String,Object> map = new HashMap<>();
  
  public ConnectionStatus() {
    map.put(FLD_SUCCESS, true);
  }
  
  public void setError(String section,String status, String shortError,String longError){
    @SuppressWarnings("unchecked")
    List<Object> list = JsonUtils.getList(map, FLD_ERRORS);
    if (list==null) {
      list = new ArrayList<Object>();
      map.put(FLD_ERRORS, list);
    }
    HashMap<String,Object> mapPanel = new HashMap<String, Object>();
    list.add(mapPanel);
    mapPanel.put(FLD_PANEL_SECTION, section);
    mapPanel.put(FLD_PANEL_STATUS, status);
    // A null status throws here; statuses other than E are recorded without affecting success.
    if (status.equals("E")) {
      map.put(FLD_SUCCESS, false);
      map.put(FLD_STATUS, "N");
    }
    if (shortError!=null && shortError.length()>0) mapPanel.put(FLD_PANEL_ERROR, shortError);
    if (longError!=null && longError.length()>0) mapPanel.put(FLD_PANEL_COMMENT, longError);
  }
  
  public void setRefused(){
    map.put(FLD_REFUSED, true);
  }
  
  public boolean isError(){
    return (!(Boolean)map.get(FLD_SUCCESS));
  }
  
  public String getJson(){
    return JsonUtils.getJsonFromMap(map);
  }
  
  @Override
  public String toString(){
    return getJson();
  }
}
