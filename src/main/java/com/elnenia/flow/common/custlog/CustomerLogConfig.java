/*
 * Names and reads the customer-log settings of the metadata site section (CDCMETA). The metadata
 * database is stored under meta_db and, for older configurations and the WebApp, also under
 * err_meta_db; configuredMetaDb picks it from whichever of the two is set, meta_db first.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;

/**
 * The customer-log configuration keys and the metadata database lookup.
 */
public final class CustomerLogConfig {

  /** Id of the site section that holds the metadata settings. */
  static final String METADATA_SECTION = "CDCMETA";
  /** The metadata database. */
  static final String META_DB = "meta_db";
  /** The same database under its older name. */
  static final String ERR_META_DB = "err_meta_db";
  /** The configured instance name. */
  static final String FLOW_INSTANCE_NAME = "flow_instance_name";
  /** The configured instance id. */
  static final String FLOW_INSTANCE_ID = "flow_instance_id";
  /** Main-section setting holding the source database name. */
  static final String SOURCE_DB_NAME = "src_db_name";

  private CustomerLogConfig() {
  }

  /**
   * The metadata database configured in the section, trimmed: meta_db when set, else err_meta_db,
   * else "" (also for a null section).
   */
  public static String configuredMetaDb(Map<String, String> metadataSection) {
    if (metadataSection == null) {
      return "";
    }
    String db = trimmed(metadataSection.get(META_DB));
    return db.isEmpty() ? trimmed(metadataSection.get(ERR_META_DB)) : db;
  }

  private static String trimmed(String value) {
    return value == null ? "" : value.trim();
  }
}
