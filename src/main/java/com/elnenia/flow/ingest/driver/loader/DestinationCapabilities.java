/*
 * Holds a lowercased map from collation to charset and answers whether the destination supports a
 * collation and which charset it belongs to. read queries INFORMATION_SCHEMA.COLLATIONS on a
 * connection owned by the caller, builds an instance, and returns null on any failure. The
 * constructor normalizes its input and uses the baseline map when nothing usable remains.
 * Instances are immutable, and lookups ignore case.
 */
package com.elnenia.flow.ingest.driver.loader;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The destination's collation inventory -- which collations it supports and each one's charset -- read
 * from {@code INFORMATION_SCHEMA.COLLATIONS}.
 * <p>
 * {@link #BASELINE} is the {@code <charset>}x{@code {_bin,_general_ci,_unicode_ci}} set plus
 * {@code binary}; a successful {@link #read} yields the actual instance's set.
 * <p>
 * Read with {@link #read} from an open destination connection; a null return means the read failed, which
 * callers map to {@link #BASELINE}.
 */
public final class DestinationCapabilities {

    /** Baseline collation->charset map. */
    public static final DestinationCapabilities BASELINE;
    static {
        // Two charsets times three suffixes, plus binary, gives 7 entries; for example,
        // utf8mb4_bin maps to utf8mb4.
        Map<String, String> m = new HashMap<>();
        for (String cs : new String[] { "utf8mb4", "utf8" }) {
            m.put(cs + "_bin", cs);
            m.put(cs + "_general_ci", cs);
            m.put(cs + "_unicode_ci", cs);
        }
        m.put("binary", "binary");
        // BASELINE is still null while this constructor runs, so the empty-map fallback is skipped
        // and the map is stored as built.
        BASELINE = new DestinationCapabilities(m);
    }

    /** lowercased collation name -> lowercased charset. Never null. */
    private final Map<String, String> collations;

    /** @param collations collation name -> charset (null values/keys skipped); an empty/null map yields the {@link #BASELINE} set */
    public DestinationCapabilities(Map<String, String> collations) {
        Map<String, String> m = new HashMap<>();
        if (collations != null) {
            for (Map.Entry<String, String> e : collations.entrySet()) {			// copy, normalized + null-filtered
                if (e.getKey() != null && e.getValue() != null) {
                    m.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue().toLowerCase(Locale.ROOT));
                }
            }
        }
        // When filtering leaves nothing, this instance shares the baseline's map. For example, a
        // map whose values are all null falls back to the baseline.
        this.collations = m.isEmpty() && BASELINE != null ? BASELINE.collations : Collections.unmodifiableMap(m);
    }

    /**
     * Read the destination's collation inventory as collation->charset. Null on failure (caller pairs it
     * with {@link #BASELINE}).
     */
    public static DestinationCapabilities read(Connection conn) {
        Map<String, String> collations = new HashMap<>();
        // Try-with-resources closes the statement and the result set, but the connection stays
        // open for the caller.
        try (PreparedStatement stmt = conn.prepareStatement(
                    "SELECT COLLATION_NAME, CHARACTER_SET_NAME FROM INFORMATION_SCHEMA.COLLATIONS");
                ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {													// accept every collation the instance returns
                // Rows with a null name or charset are kept here and dropped by the constructor. A
                // query that returns no usable rows produces the baseline set.
                collations.put(rs.getString(1), rs.getString(2));
            }
        } catch (Exception ex) {												// non-fatal: the caller falls back to the baseline
            Central.log(LogMessage.LOG_TYPE.INFO, "Info(SAT010): cannot read destination collations, using the SingleStore baseline - " + ex);
            // The failure is logged at INFO and not rethrown.
            return null;														// caller pairs this with BASELINE
        }
        return new DestinationCapabilities(collations);
    }

    /** Whether the destination supports {@code collation}. */
    public boolean hasCollation(String collation) {
        // The lookup is case-insensitive, so UTF8MB4_BIN matches the stored key utf8mb4_bin.
        return collation != null && collations.containsKey(collation.toLowerCase(Locale.ROOT));
    }

    /** The destination charset that {@code collation} belongs to, or null when unknown. */
    public String charsetOf(String collation) {
        return collation == null ? null : collations.get(collation.toLowerCase(Locale.ROOT));
    }
}
