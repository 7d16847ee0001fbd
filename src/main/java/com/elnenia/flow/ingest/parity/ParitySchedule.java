/*
 * Validates and carries the automatic parity schedule as an immutable record, serialised to and
 * from JSON. Every construction path, including the shorter constructors, the with-methods and
 * fromJson, passes through the compact constructor. No instance can therefore hold an out-of-range
 * interval, an unknown mode, a bad sample budget or an unresolvable zone. The compact constructor
 * also normalises values: a null mode becomes full, and sampleRows is forced to 0 unless the mode
 * is sample. fromJson applies defaults for missing keys and turns wrong types and bad values into
 * IllegalArgumentException, except an unknown zone, which it drops to null.
 */
package com.elnenia.flow.ingest.parity;

import java.time.DateTimeException;
import java.time.ZoneId;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * When parity runs on its own. {@link #OFF} means manual only; otherwise a run is scheduled every
 * {@link #intervalSeconds}.
 */
public record ParitySchedule(
        boolean enabled,
        long intervalSeconds,
        boolean strictLossy,
        String mode,
        long sampleRows,
        String ingestTimeZone) {

    /** Five seconds. */
    public static final long MIN_INTERVAL_SECONDS = 5L;

    /** One week. */
    public static final long MAX_INTERVAL_SECONDS = 604_800L;

    /** Every ten minutes. */
    public static final long DEFAULT_INTERVAL_SECONDS = 600L;

    /** Upper bound of the row budget for sampled runs; the floor is 1. */
    public static final long MAX_SAMPLE_ROWS = 100_000_000L;

    /** The modes a schedule may run (see {@link ParityRunResult#mode}). */
    public static final Set<String> MODES = Set.of(
            ParityRunResult.MODE_FULL, ParityRunResult.MODE_SAMPLE, ParityRunResult.MODE_FAST);

    /** The default: scheduling off, known-lossy findings not counted as errors. */
    public static final ParitySchedule OFF = new ParitySchedule(false, DEFAULT_INTERVAL_SECONDS, false);

    /**
     * Both bounds are inclusive: 5 and 604800 pass, while 4 or 604801 throw.
     */
    public ParitySchedule {
        if (intervalSeconds < MIN_INTERVAL_SECONDS || intervalSeconds > MAX_INTERVAL_SECONDS) {
            throw new IllegalArgumentException("intervalSeconds must be between "
                    + MIN_INTERVAL_SECONDS + " and " + MAX_INTERVAL_SECONDS + ": " + intervalSeconds);
        }
        // Null is normalised before the MODES check, so it is accepted as full instead of
        // rejected.
        if (mode == null) {
            mode = ParityRunResult.MODE_FULL;
        }
        if (!MODES.contains(mode)) {
            throw new IllegalArgumentException("mode must be full, sample or fast: " + mode);
        }
        // Only a sample schedule needs a budget in 1..MAX_SAMPLE_ROWS; for full or fast any given
        // value, even a negative one, is replaced by 0, so toJson then omits it, e.g. mode fast
        // with sampleRows 500 stores 0.
        if (ParityRunResult.MODE_SAMPLE.equals(mode)) {
            if (sampleRows < 1 || sampleRows > MAX_SAMPLE_ROWS) {
                throw new IllegalArgumentException(
                        "sampleRows must be between 1 and " + MAX_SAMPLE_ROWS + ": " + sampleRows);
            }
        } else {
            sampleRows = 0L;
        }
        // The zone is only checked by ZoneId.of and kept as the original string; null means no
        // zone and skips the check.
        if (ingestTimeZone != null) {
            try {
                ZoneId.of(ingestTimeZone);
            } catch (DateTimeException e) {
                throw new IllegalArgumentException("ingestTimeZone is not a time zone: " + ingestTimeZone);
            }
        }
    }

    public ParitySchedule(boolean enabled, long intervalSeconds, boolean strictLossy, String mode, long sampleRows) {
        this(enabled, intervalSeconds, strictLossy, mode, sampleRows, null);
    }

    /**
     * Full mode with budget 0 is always accepted, because non-sample modes zero sampleRows anyway.
     */
    public ParitySchedule(boolean enabled, long intervalSeconds, boolean strictLossy) {
        this(enabled, intervalSeconds, strictLossy,
                ParityRunResult.MODE_FULL, 0L);
    }

    /** The interval in milliseconds, for driving a scheduler. */
    public long intervalMillis() {
        // intervalSeconds is at most 604800, so the product, at most 604800000, fits easily in a
        // long.
        return intervalSeconds * 1000L;
    }

    /**
     * This schedule with only the on/off switch changed, the other settings preserved.
     */
    public ParitySchedule withEnabled(boolean on) {
        return new ParitySchedule(on, intervalSeconds, strictLossy, mode, sampleRows, ingestTimeZone);
    }

    /**
     * This schedule with the ingest time zone set.
     */
    public ParitySchedule withIngestTimeZone(String zone) {
        return new ParitySchedule(enabled, intervalSeconds, strictLossy, mode, sampleRows, zone);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        o.put("enabled", enabled);
        o.put("intervalSeconds", intervalSeconds);
        o.put("strictLossy", strictLossy);
        o.put("mode", mode);
        if (sampleRows > 0) {
            o.put("sampleRows", sampleRows);
        }
        if (ingestTimeZone != null) {
            o.put("ingestTimeZone", ingestTimeZone);
        }
        return o;
    }

    /**
     * Tolerant of missing fields but strict about the ones present: a bad value throws
     * IllegalArgumentException. A zone this runtime cannot resolve is dropped, not rejected.
     */
    public static ParitySchedule fromJson(JSONObject o) {
        try {
            // Absent booleans read as false, an absent interval as 600 and an absent mode as full;
            // an absent sampleRows of 0 throws only when the mode is sample.
            return new ParitySchedule(
                    o.has("enabled") && o.getBoolean("enabled"),
                    o.has("intervalSeconds") ? o.getLong("intervalSeconds") : DEFAULT_INTERVAL_SECONDS,
                    o.has("strictLossy") && o.getBoolean("strictLossy"),
                    o.has("mode") ? o.getString("mode") : ParityRunResult.MODE_FULL,
                    o.has("sampleRows") ? o.getLong("sampleRows") : 0L,
                    o.has("ingestTimeZone") ? knownZone(o.getString("ingestTimeZone")) : null);
        } catch (JSONException e) {
            // A wrong type surfaces the same way a bad value does.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** The value when this runtime resolves it, else null (see {@link #fromJson}). */
    private static String knownZone(String id) {
        // Resolving the zone here lets fromJson drop an unknown zone instead of letting the
        // compact constructor reject the whole schedule.
        try {
            ZoneId.of(id);
            return id;
        } catch (DateTimeException e) {
            return null;
        }
    }
}
