/*
 * Resolves the engine log level. The system property flow.log.level wins over the environment
 * variable FLOW_LOG_LEVEL; DEBUG turns debug messages on, INFO or no setting leaves them off.
 * The setting is read on every call, so a changed system property takes effect at once.
 */
package com.elnenia.flow.common.log;

import java.util.Locale;

public final class FlowLogLevel {

  static final String PROPERTY = "flow.log.level";
  static final String ENV = "FLOW_LOG_LEVEL";

  private FlowLogLevel() {
  }

  /** True when the effective level is DEBUG. */
  public static boolean debug() {
    return "DEBUG".equals(level(setting()));
  }

  /**
   * The effective level and where it came from, for example "DEBUG (-Dflow.log.level)",
   * "INFO (default)" or "INFO (FLOW_LOG_LEVEL=TRACE not recognised)".
   */
  public static String describe() {
    String[] s = setting();
    if (s == null) {
      return "INFO (default)";
    }
    String lvl = level(s);
    if (lvl == null) {
      return "INFO (" + s[0] + "=" + s[1] + " not recognised)";
    }
    return lvl + " (" + s[0] + ")";
  }

  /** {source, raw value} of the first non-blank setting, or null when neither is set. */
  private static String[] setting() {
    String v = System.getProperty(PROPERTY);
    if (v != null && !v.isBlank()) {
      return new String[] { "-D" + PROPERTY, v };
    }
    v = System.getenv(ENV);
    if (v != null && !v.isBlank()) {
      return new String[] { ENV, v };
    }
    return null;
  }

  /** "DEBUG" or "INFO" for a recognised setting, "INFO" when unset, null when unrecognised. */
  private static String level(String[] s) {
    if (s == null) {
      return "INFO";
    }
    String v = s[1].trim().toUpperCase(Locale.ROOT);
    return v.equals("DEBUG") || v.equals("INFO") ? v : null;
  }
}
