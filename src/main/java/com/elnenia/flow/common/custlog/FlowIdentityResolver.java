/*
 * Works out the Flow instance identity. The environment variables FLOW_INSTANCE_NAME and
 * FLOW_INSTANCE_ID win; otherwise flow_instance_name and flow_instance_id are read from the
 * metadata config section. A missing name falls back to the source database name (or the id), and
 * a missing id is generated. Values that were derived here, rather than read, are handed back to
 * the source to persist, so the next start finds the same identity.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;
import java.util.UUID;

/**
 * Resolves the {@link FlowIdentity} from a component's configuration and the environment.
 */
public final class FlowIdentityResolver {

  /** Environment variable that overrides the configured instance name. */
  static final String ENV_NAME = "FLOW_INSTANCE_NAME";
  /** Environment variable that overrides the configured instance id. */
  static final String ENV_ID = "FLOW_INSTANCE_ID";

  private FlowIdentityResolver() {
  }

  /**
   * Resolves the identity. When the metadata section can be read and the source persists, a name
   * or id derived here is saved through {@link Source#save}; a failed save still returns the
   * resolved identity, which then holds for this run only.
   */
  public static FlowIdentity resolve(Source source, FlowIdentity.EnvLookup env) {
    Map<String, String> section = source.metadataSection();
    String name = firstOf(env.get(ENV_NAME), section == null ? null : section.get(CustomerLogConfig.FLOW_INSTANCE_NAME));
    String id = firstOf(env.get(ENV_ID), section == null ? null : section.get(CustomerLogConfig.FLOW_INSTANCE_ID));
    boolean writeId = id == null;
    if (writeId) {
      id = UUID.randomUUID().toString();
    }
    boolean writeName = name == null;
    if (writeName) {
      String db = firstOf(source.sourceDatabaseName(), null);
      name = db == null ? id : db;
    }
    // An unreadable section (null) is not written to: the values may well be there.
    if ((writeName || writeId) && section != null && source.persists()) {
      source.save(name, id, writeName, writeId);
    }
    return new FlowIdentity(name, id);
  }

  /** The first value that is not blank, trimmed, or null when there is none. */
  private static String firstOf(String first, String second) {
    if (first != null && !first.trim().isEmpty()) {
      return first.trim();
    }
    return second == null || second.trim().isEmpty() ? null : second.trim();
  }

  /**
   * Where a component keeps the identity: its metadata config section, its source database name,
   * and how it saves a resolved identity.
   */
  public interface Source {
    /** The metadata config section, or null when it cannot be read. */
    Map<String, String> metadataSection();

    /** The configured source database name, or null. */
    String sourceDatabaseName();

    /** Whether {@link #save} can persist anything. */
    boolean persists();

    /**
     * Stores the resolved name and/or id, as the flags say. False when nothing was saved.
     */
    boolean save(String resolvedName, String resolvedId, boolean writeName, boolean writeId);
  }
}
