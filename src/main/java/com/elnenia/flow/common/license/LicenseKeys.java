/*
 * Licence key checks for a host. productCode derives a short code from the host string, which
 * identifies the installation when a licence is requested. This build knows no key format, so
 * validate accepts no key and rollbackKey produces none: the free default licence applies.
 */
package com.elnenia.flow.common.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;
import java.util.Optional;

public final class LicenseKeys {

  /** A validated licence. */
  public interface License {
    boolean isExpiredOn(Calendar when);

    String expiryDescription();

    int units();
  }

  private LicenseKeys() {
  }

  /** The first 8 hex digits (upper case) of the SHA-256 of the host string. */
  public static String productCode(String host) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256")
          .digest((host == null ? "" : host).getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < 4; i++) {
        sb.append(String.format(Locale.ROOT, "%02X", d[i] & 0xff));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException ex) {
      // Every Java runtime provides SHA-256.
      throw new IllegalStateException(ex);
    }
  }

  /** No key is accepted: the result is always empty, which leaves the free default licence. */
  public static Optional<License> validate(String key, String host) {
    return Optional.empty();
  }

  /** No legacy key can be produced, so rollback leaves the stored key untouched. */
  public static Optional<String> rollbackKey(String key, String host) {
    return Optional.empty();
  }
}
