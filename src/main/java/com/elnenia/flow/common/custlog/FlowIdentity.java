/*
 * The name and id this Flow instance is known by. FlowIdentityResolver builds it from the metadata
 * config section and the environment; CustomerLog holds the resolved value, and FlowStatus shows
 * it. Two identities are equal when both name and id are equal.
 */
package com.elnenia.flow.common.custlog;

import java.util.Objects;

/**
 * An immutable Flow instance identity: a display name and a stable id.
 */
public final class FlowIdentity {

  private final String name;
  private final String id;

  FlowIdentity(String name, String id) {
    this.name = name;
    this.id = id;
  }

  /** The instance name. */
  public String getName() {
    return name;
  }

  /** The instance id. */
  public String getId() {
    return id;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof FlowIdentity)) {
      return false;
    }
    FlowIdentity other = (FlowIdentity) o;
    return Objects.equals(name, other.name) && Objects.equals(id, other.id);
  }

  @Override
  public int hashCode() {
    return Objects.hash(name, id);
  }

  /**
   * Reads one environment variable; {@code System::getenv} in production, a map in tests.
   */
  @FunctionalInterface
  public interface EnvLookup {
    /** The value of the variable, or null when it is not set. */
    String get(String name);
  }
}
