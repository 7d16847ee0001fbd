/*
 * Holds the hook through which the customer log gets a JDBC driver class loaded before it connects
 * to the destination. Each runtime supplies its own loader (CustomerLogRuntime.driverLoader), so
 * the common code never has to know where a component keeps its drivers.
 */
package com.elnenia.flow.common.custlog;

/**
 * The destination connection of the customer log. Only its driver hook is part of the API.
 */
public final class DestinationConnection {

  private DestinationConnection() {
  }

  /**
   * Makes a JDBC driver class available, for example by loading it from a component's driver
   * directory.
   */
  @FunctionalInterface
  public interface DriverLoader {
    /**
     * Loads the driver class with this name.
     *
     * @throws ClassNotFoundException when no such driver can be found
     */
    void load(String className) throws ClassNotFoundException;
  }
}
