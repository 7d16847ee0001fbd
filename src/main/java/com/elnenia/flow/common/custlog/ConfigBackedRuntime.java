/*
 * Base for a customer-log runtime whose settings come from plain readers: one for site sections by
 * id and one for main settings by name, plus a sink for error lines. A reader that throws never
 * reaches the customer log: the read answers null and the failure goes to the sink, and a sink that
 * throws drops its line.
 * Versions, the driver loader and identity saving are left to the component.
 */
package com.elnenia.flow.common.custlog;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * A {@link CustomerLogRuntime} reading its configuration through functions.
 */
public abstract class ConfigBackedRuntime implements CustomerLogRuntime {

  private final String component;
  private final Function<String, Map<String, String>> sectionReader;
  private final Function<String, String> settingReader;
  private final Consumer<String> errorSink;

  /**
   * @param component     the component name
   * @param sectionReader reads a site section by id
   * @param settingReader reads a main setting by name
   * @param errorSink     takes the log's own error lines
   */
  protected ConfigBackedRuntime(String component, Function<String, Map<String, String>> sectionReader,
      Function<String, String> settingReader, Consumer<String> errorSink) {
    this.component = component;
    this.sectionReader = sectionReader;
    this.settingReader = settingReader;
    this.errorSink = errorSink;
  }

  @Override
  public String component() {
    return component;
  }

  @Override
  public Map<String, String> section(String id) {
    return read(sectionReader, "config section", id);
  }

  @Override
  public String setting(String name) {
    return read(settingReader, "setting", name);
  }

  /** What reader answers for key; a reader that throws answers null and its failure goes to the sink. */
  private <T> T read(Function<String, T> reader, String what, String key) {
    try {
      return reader.apply(key);
    } catch (RuntimeException ex) {
      reportError("Customer log: could not read " + what + " " + key + " - " + ex);
      return null;
    }
  }

  @Override
  public void reportError(String line) {
    try {
      errorSink.accept(line);
    } catch (RuntimeException ignored) {
      // The sink is the last place to report to; a failing sink leaves nothing to tell.
    }
  }
}
