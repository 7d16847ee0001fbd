/*
 * Timestamps for generated events, in UTC ISO form such as 2024-05-01T10:15:30.123Z. Both
 * methods use JsonUtils.getISODateString, so 0 gives "null".
 */
package com.elnenia.flow.ingest.util;

public final class Constants {

  private Constants() {
  }

  public static String getCurrentISODateString() {
    return JsonUtils.getISODateString(System.currentTimeMillis());
  }

  public static String getISODateString(long millis) {
    return JsonUtils.getISODateString(millis);
  }
}
