/*
 * The sorted map used for configuration sections and settings: iteration, and so the saved
 * order, follows key order. Iterators are fail-fast, as callers that catch
 * ConcurrentModificationException expect.
 */
package com.elnenia.flow.ingest.config;

import java.util.Map;
import java.util.TreeMap;

public class ConfigMap<K, V> extends TreeMap<K, V> {
  private static final long serialVersionUID = 1L;

  public ConfigMap() {
    super();
  }

  public ConfigMap(Map<? extends K, ? extends V> m) {
    super(m);
  }
}
