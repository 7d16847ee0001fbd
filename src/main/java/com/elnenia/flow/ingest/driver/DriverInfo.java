/*
 * Pairs a driver's public name with a Supplier that yields a Driver on request.
 */
package com.elnenia.flow.ingest.driver;

import java.util.function.Supplier;

class DriverInfo {
  public String publicDriverName;
  public Supplier<Driver> constructor;
  
  public DriverInfo(String publicdn, Supplier<Driver> constructor){
    publicDriverName=publicdn;
    this.constructor=constructor;    
  }
}
