/*
 * One snapshot of the settings a metadata writer works with: whether writing is on, off or waiting
 * for usable settings, the metadata database, the Flow identity the rows are written under, and
 * the reason shown while not writing. Snapshots are compared by value, so a writer can skip a
 * refresh when nothing changed.
 */
package com.elnenia.flow.common.custlog;

import java.util.Objects;

/**
 * Immutable writer settings.
 */
public final class WriterSettings {

  /** Whether the writer writes. */
  public enum Mode {
    /** Writing is on. */
    ON,
    /** Writing is switched off. */
    OFF,
    /** The settings are not usable yet. */
    WAITING
  }

  private final Mode mode;
  private final String metaDb;
  private final FlowIdentity identity;
  private final String reason;

  private WriterSettings(Mode mode, String metaDb, FlowIdentity identity, String reason) {
    this.mode = mode;
    this.metaDb = metaDb;
    this.identity = identity;
    this.reason = reason;
  }

  /** Settings that are not usable yet, with the reason to show. */
  public static WriterSettings waiting(String reason) {
    return new WriterSettings(Mode.WAITING, null, null, reason);
  }

  public Mode getMode() {
    return mode;
  }

  /** The metadata database, or null when there is none. */
  public String getMetaDb() {
    return metaDb;
  }

  /** The identity rows are written under, or null when there is none. */
  public FlowIdentity getIdentity() {
    return identity;
  }

  /** Why the writer is not writing, or null. */
  public String getReason() {
    return reason;
  }

  /** Whether {@code other} writes to the same metadata database, so a connection can be kept. */
  public boolean sameDestination(WriterSettings other) {
    return other != null && metaDb != null && metaDb.equals(other.metaDb);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof WriterSettings)) {
      return false;
    }
    WriterSettings other = (WriterSettings) o;
    return mode == other.mode && Objects.equals(metaDb, other.metaDb) && Objects.equals(identity, other.identity)
        && Objects.equals(reason, other.reason);
  }

  @Override
  public int hashCode() {
    return Objects.hash(mode, metaDb, identity, reason);
  }
}
