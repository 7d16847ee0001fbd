/*
 * Driver roles, each with a numeric code and a display label. fromLabel and fromValue scan the
 * constants linearly, match labels case-sensitively and return null, rather than throwing, when
 * nothing matches.
 */
package com.elnenia.flow.ingest.driver;

public enum DriverType {
  Extractor (1,"Extractor"),
  Writer (2,"Writer"),
  Reader(3,"Reader"),
  Loader(4,"Loader"),
  Mailer(5,"Mailer"),
  Metadata (6, "Metadata"),
  Comms (7,"Comms");
  
  public final String label;  
  public final int value;
  
  private DriverType(int value, String label) {
    this.value = value;
      this.label = label;
  }    
  
  public static DriverType fromLabel(String label) {
    for (DriverType e: values()) {
      if (e.label.equals(label)) { return e; }
    }
    return null;
  }
  
  public static DriverType fromValue(int value) {
    for (DriverType e: values()) {
      if (e.value==value) { return e; }
    }
    return null;
  }
}
