/*
 * What a component hands the common customer log: its name and versions, how its configuration is
 * read, where the log's own errors go, how JDBC drivers are loaded, and whether and how a resolved
 * Flow identity is saved. A component installs one through CustomerLog.installRuntime.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;

/**
 * The component side of the customer log.
 */
public interface CustomerLogRuntime {

  /** The component name, for example "ingest". */
  String component();

  /** The component's version. */
  String componentVersion();

  /** The product name. */
  String programName();

  /** The product version with its build, as "version" + "b" + "build". */
  String programVersion();

  /** Loads JDBC drivers for the destination connection. */
  DestinationConnection.DriverLoader driverLoader();

  /** A site config section by id, or null when it is absent or cannot be read. */
  Map<String, String> section(String id);

  /** A main-section setting by name, or null when it is not set or cannot be read. */
  String setting(String name);

  /** Reports one line about a failure of the customer log itself. */
  void reportError(String line);

  /** Whether {@link #saveIdentity} can persist a resolved identity. */
  boolean persistsIdentity();

  /** Persists the resolved name and/or id, as the flags say. False when nothing was saved. */
  boolean saveIdentity(String resolvedName, String resolvedId, boolean writeName, boolean writeId);
}
