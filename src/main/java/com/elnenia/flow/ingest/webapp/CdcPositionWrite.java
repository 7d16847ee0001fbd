/*
 * Validates a JSON request to move the CDC bookmark and, optionally, the source host, port, slot
 * and plugin, then persists it. A save first takes SAVE_LOCK, then raises SAVE_IN_FLIGHT under
 * SCHED_GATE, so startUnlessSaving refuses to run while the save is in progress. The request is
 * parsed, then checked by the gates, then checked by the probe for the configured source type.
 * Only then does persist write the bookmark to the seq manager, notify the extractor, and write
 * the endpoint to config and the extractor's params, in that order. The probe fields are
 * replaceable statics, read again on every validation and restored by resetProbes.
 */
package com.elnenia.flow.ingest.webapp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.ext.PostgresExtractor;
import com.elnenia.flow.ingest.main.Central;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Validates and persists CDC position write requests. Saves are serialized; each request is checked
 * against the live source config and the source-type probe before anything is written. Blocking findings
 * stop the save, confirmable findings need every code acknowledged by the request. The bookmark is
 * recorded before the endpoint is saved to config, and a failed config save restores the previous
 * endpoint in memory.
 */
final class CdcPositionWrite {

    /*
     * User-facing outcome messages - fixed strings naming the user's action. Per-failure
     * diagnostics go to the server log instead.
     */
    static final String MSG_INVALID_REQUEST = "Host, port, and bookmark are required.";
    static final String MSG_INVALID_SLOT =
        "The replication slot cannot be blank, and the decoding plugin must be test_decoding or pgoutput.";
    static final String MSG_PGOUTPUT_VERSION =
        "The pgoutput plugin needs PostgreSQL 18 or later. Keep test_decoding, or upgrade the server to 18.";
    static final String MSG_MALFORMED = "The CDC bookmark is not a valid PostgreSQL LSN.";
    static final String MSG_MALFORMED_MYSQL = "The CDC bookmark is not a valid MySQL binlog file and position.";
    static final String MSG_HOST_UNREACHABLE = "Unable to connect to the source at the specified host and port.";
    static final String MSG_POSTGRES_SLOT =
        "The replication slot is missing, lost, or not using the source's decoding plugin (test_decoding or pgoutput).";
    static final String MSG_PROBE_INCOMPLETE =
        "The replication slot is active. Wait until it is idle and try again.";
    static final String MSG_PROBE_QUERY_FAILED =
        "Unable to read the replication slot or current WAL position. Check source permissions and try again.";
    static final String MSG_PROBE_INCOMPLETE_MYSQL =
        "Unable to list binary logs on the source. Check that binary logging is enabled and try again.";
    static final String MSG_BOOKMARK_NOT_FOUND =
        "The CDC bookmark is outside the range this replication slot can resume from. "
            + "PostgreSQL will not move a slot backwards, and will not move it past the current WAL "
            + "position, so pick a position inside the range, or run a full extract to re-seed CDC.";
    static final String MSG_BOOKMARK_BEHIND_RANGE =
        "The CDC bookmark is behind the position this replication slot has already confirmed. "
            + "PostgreSQL cannot move a slot backwards, so those changes can no longer be replayed: "
            + "pick a position inside the range, or run a full extract to re-seed CDC.";
    static final String MSG_BOOKMARK_AHEAD_OF_RANGE =
        "The CDC bookmark is ahead of the current WAL position on the source, so it does not exist "
            + "there yet. A slot cannot be advanced past the current WAL position: pick a position "
            + "inside the range.";
    static final String MSG_BOOKMARK_NOT_FOUND_MYSQL =
        "The CDC bookmark is outside the range of binary logs the source retains. Purged logs cannot "
            + "be re-read, and a dump cannot start past what the source has written, so pick a "
            + "position inside the range, or run a full extract to re-seed CDC.";
    static final String MSG_BOOKMARK_BEHIND_RANGE_MYSQL =
        "The CDC bookmark names a binary log the source no longer retains. Purged logs cannot be "
            + "re-read, so those changes can no longer be replayed: pick a position inside the range, "
            + "or run a full extract to re-seed CDC.";
    static final String MSG_BOOKMARK_AHEAD_OF_RANGE_MYSQL =
        "The CDC bookmark is past the end of the source's binary logs, so it does not exist there "
            + "yet. A dump cannot start beyond what the source has written: pick a position inside the "
            + "range.";
    static final String MSG_OLDER =
        "The submitted bookmark is older than the current bookmark.";
    static final String MSG_NEWER =
        "The submitted bookmark is newer than the current bookmark. Changes the source committed "
            + "between the two positions will never be replicated: rows they inserted, updated or "
            + "deleted stay missing or stale at the destination until their tables are reloaded.";
    static final String MSG_BOOKMARK_UNCHANGED =
        "The CDC bookmark is unchanged on a new host or port.";
    static final String MSG_WRITE_FAILED = "The CDC bookmark could not be saved. Try again.";
    static final String MSG_ENDPOINT_NOT_SAVED =
        "The CDC bookmark was saved but the host and port were not. CDC will resume from the bookmark "
            + "shown here against the previous host: re-submit the host and port, or set the bookmark "
            + "the previous host should resume from.";

    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Held across both validation and persistence, so the bookmark and config that a validation
     * reads cannot be changed by another save before this save writes.
     */
    static final Object SAVE_LOCK = new Object();
    // True for the whole duration of a save; set under SCHED_GATE so startUnlessSaving sees a consistent state.
    private static final AtomicBoolean SAVE_IN_FLIGHT = new AtomicBoolean(false);
    // Monitor shared by save start and startUnlessSaving.
    private static final Object SCHED_GATE = new Object();

    /**
     * Atomically gated against {@link #save}: runs {@code start} and returns true only if no save is in
     * flight; returns false without running it otherwise.
     */
    static boolean startUnlessSaving(Runnable start) {
        synchronized (SCHED_GATE) {
            // The flag is read under the same monitor that save uses to raise it, so a start
            // either finishes before a save raises the flag or sees that flag set.
            if (SAVE_IN_FLIGHT.get()) return false;
            // start runs while SCHED_GATE is held, so a save that begins at the same moment waits
            // to raise its flag until start returns.
            start.run();
            return true;
        }
    }

    /**
     * Source probe for one source type: PostgreSQL (rds.pgres) or MySQL fast-restore (rds.mysqlfast),
     * chosen by the configured source type on each validation.
     */
    @FunctionalInterface
    interface SourceProbe {
        CdcPositionContract.WriteResponse validate(CdcPositionContract.WriteRequest request,
            Map<String, String> source, String currentBookmark);
    }

    /**
     * Not final: a replacement takes effect on the next validation, because validate reads these
     * fields on every call.
     */
    static SourceProbe postgresProbe = CdcPositionWrite::probePostgres;
    static SourceProbe mysqlFastProbe = CdcPositionWrite::probeMysqlFast;

    private CdcPositionWrite() {
    }

    /** Restores the default source probes after they were substituted. */
    static void resetProbes() {
        postgresProbe = CdcPositionWrite::probePostgres;
        mysqlFastProbe = CdcPositionWrite::probeMysqlFast;
    }

    /**
     * A dry run with no lock and no persistence; a null, blank or unparseable body yields a
     * BLOCKING INVALID_REQUEST response.
     */
    static CdcPositionContract.WriteResponse validate(String body) {
        return validate(parse(body));
    }

    /** Validate-then-persist: saves only when nothing blocks and every confirmable finding is acknowledged. */
    static CdcPositionContract.WriteResponse save(String body) {
        synchronized (SAVE_LOCK) {
            // Raise under SCHED_GATE so a gated start either already ran or sees the save in flight.
            synchronized (SCHED_GATE) {
                SAVE_IN_FLIGHT.set(true);
            }
            try {
                // A null result from parse is turned into BLOCKING INVALID_REQUEST by validate, so
                // persist never receives a null request.
                CdcPositionContract.WriteRequest request = parse(body);
                CdcPositionContract.WriteResponse checked = validate(request);
                if (checked.getOutcome() == CdcPositionContract.Outcome.BLOCKING) {
                    return checked;
                }
                // A confirmable result saves only when the request's acks cover every code, for
                // example codes [NEWER] with acks [NEWER]; with no acks, the same response is
                // returned unchanged so the caller can resubmit with acknowledgements.
                if (checked.getOutcome() == CdcPositionContract.Outcome.CONFIRMABLE
                        && !allAcked(request, checked.getCodes())) {
                    return checked;
                }
                // The bookmark seen during validation becomes previousBookmark for the log and for
                // failure responses; a NEWER code adds the skipped-changes note to the log.
                return persist(request, checked.getCurrentBookmark(),
                    checked.getCodes().contains(CdcPositionContract.Code.NEWER));
            } finally {
                // Cleared in finally, so an early return or an exception never leaves gated starts
                // refused after the save ends.
                SAVE_IN_FLIGHT.set(false);
            }
        }
    }

    private static CdcPositionContract.WriteResponse validate(CdcPositionContract.WriteRequest request) {
        // Checked before any config or seq lookup, so a malformed request never reaches the gates
        // or the probes, and its response carries a null current bookmark.
        if (request == null || isBlank(request.getHost()) || isBlank(request.getPort())
                || isBlank(request.getBookmark())) {
            return result(CdcPositionContract.Outcome.BLOCKING, CdcPositionContract.Code.INVALID_REQUEST,
                MSG_INVALID_REQUEST, null, request);
        }
        // Empty when there is no config manager or CDC source section; sourceType is then null.
        Map<String, String> source = sourceConfig();
        String sourceType = source.get(ConfigManager.CONFIG_PARAM_TYPE);
        String currentBookmark = currentBookmark();

        // The gates are consulted before any source-specific check, so any blocker overrides the
        // probes, and all blocker codes are returned together.
        List<CdcPositionContract.Blocker> blockers = CdcPositionGates.getBlockers(sourceType);
        if (!blockers.isEmpty()) {
            return fromBlockers(blockers, currentBookmark, request);
        }

        // MySQL first: a fast-restore source's CDC endpoint has no slot/plugin to validate.
        if ("rds.mysqlfast".equals(sourceType)) {
            return mysqlFastProbe.validate(request, source, currentBookmark);
        }
        // Any other type, including a missing one, is refused here.
        if (!"rds.pgres".equals(sourceType)) {
            return result(CdcPositionContract.Outcome.BLOCKING, CdcPositionContract.Code.UNSUPPORTED_SOURCE,
                "Editing the CDC bookmark is not supported for this source type.", currentBookmark, request);
        }
        // Runs only for PostgreSQL and before its probe, so the probe is never reached with a
        // blank slot name or an unsupported plugin.
        if (!isValidSlot(request)) {
            return result(CdcPositionContract.Outcome.BLOCKING, CdcPositionContract.Code.INVALID_REQUEST,
                MSG_INVALID_SLOT, currentBookmark, request);
        }
        return postgresProbe.validate(request, source, currentBookmark);
    }

    static CdcPositionContract.WriteRequest parse(String body) {
        if (body == null || body.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readValue(body, CdcPositionContract.WriteRequest.class);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.WARNING,
                ErrorCode.CDV105.format("CDC position request body rejected - " + ex));
            return null;
        }
    }

    static CdcPositionContract.WriteResponse result(CdcPositionContract.Outcome outcome,
                                                     CdcPositionContract.Code code,
                                                     String message,
                                                     String currentBookmark,
                                                     CdcPositionContract.WriteRequest request) {
        // A null code gives an empty code list, which is how OK responses are built.
        return response(outcome, code == null ? List.of() : List.of(code), message, currentBookmark, request);
    }

    /** True when the request's host or port differs from the source config. */
    static boolean endpointChanged(CdcPositionContract.WriteRequest request, Map<String, String> source) {
        // Both sides are trimmed, so a request port " 5432" matches a configured "5432"; a key
        // missing from config compares as null and counts as a change against any non-null request
        // value.
        return !Objects.equals(trim(request.getHost()), trim(source.get("host")))
            || !Objects.equals(trim(request.getPort()), trim(source.get("port")));
    }

    /** A named slot must not be blank, and a named output plugin must be a supported one. */
    private static boolean isValidSlot(CdcPositionContract.WriteRequest request) {
        // A null slot or plugin means the configured one is kept; a slot of only whitespace is
        // invalid, and the plugin is trimmed before the membership check.
        return (request.getSlot() == null || !request.getSlot().isBlank())
            && (request.getPlugin() == null
                || PostgresExtractor.SUPPORTED_PLUGINS.contains(request.getPlugin().trim()));
    }

    /** Overlays the request's slot name and output plugin onto a source config when it names any. */
    static Map<String, String> withRequestedSlot(CdcPositionContract.WriteRequest request,
                                                          Map<String, String> source) {
        // Copies into a new map so the live config section is not modified; blank request values
        // leave the configured slot and plugin in place.
        Map<String, String> out = new LinkedHashMap<>(source);
        if (!isBlank(request.getSlot())) {
            out.put("slot", request.getSlot().trim());
        }
        if (!isBlank(request.getPlugin())) {
            out.put("plugin", request.getPlugin().trim());
        }
        return out;
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    private static CdcPositionContract.WriteResponse fromBlockers(List<CdcPositionContract.Blocker> blockers,
                                                                   String currentBookmark,
                                                                   CdcPositionContract.WriteRequest request) {
        // Every blocker's code is reported but only the first message; this relies on validate
        // having checked that the list is not empty.
        return response(CdcPositionContract.Outcome.BLOCKING,
            blockers.stream().map(CdcPositionContract.Blocker::getCode).toList(),
            blockers.get(0).getMessage(), currentBookmark, request);
    }

    private static CdcPositionContract.WriteResponse response(CdcPositionContract.Outcome outcome,
                                                               List<CdcPositionContract.Code> codes,
                                                               String message,
                                                               String currentBookmark,
                                                               CdcPositionContract.WriteRequest request) {
        // A null request, such as an unparseable body, yields null host, port and submitted
        // bookmark in the response.
        String host = request == null ? null : request.getHost();
        String port = request == null ? null : request.getPort();
        String submitted = request == null ? null : request.getBookmark();
        return new CdcPositionContract.WriteResponse(outcome, codes, message, currentBookmark, submitted,
            host, port);
    }

    private static Map<String, String> sourceConfig() {
        ConfigManager cm = Central.getConfigManager();
        Map<String, String> source = cm == null ? null
            : cm.getConfigSection(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC);
        // Callers treat the empty map as no configured source.
        return source == null ? Map.of() : source;
    }

    private static String currentBookmark() {
        SeqManagable seq = Central.getSeqManager();
        // Null when no seq manager is available.
        return seq == null ? null : seq.getLastDelta();
    }

    private static boolean isBlank(String s) {
        return s == null || s.isBlank();
    }

    /** True when every code of the validation was acknowledged by the request. */
    private static boolean allAcked(CdcPositionContract.WriteRequest request, List<CdcPositionContract.Code> codes) {
        // An empty code list never counts as acknowledged, so a CONFIRMABLE result without codes
        // cannot be saved.
        return request != null && codes != null && !codes.isEmpty()
            && request.getAcks().containsAll(codes);
    }

    /** Records the position as an operator edit and saves the CDC endpoint to config. */
    private static CdcPositionContract.WriteResponse persist(CdcPositionContract.WriteRequest request,
                                                             String previousBookmark,
                                                             boolean movedForward) {
        // Lets the catch block tell a failure before the bookmark write from a failure after it,
        // when the bookmark is already in effect.
        boolean bookmarkSaved = false;
        try {
            Map<String, String> live = sourceConfig();
            // No source section means there is nothing to update, so this fails before the seq
            // manager is touched.
            if (live.isEmpty()) {
                return writeFailed(previousBookmark, request);
            }
            // source is the version that will be written, with the slot and plugin overlaid only
            // for PostgreSQL; savedSource is an untouched copy of live, used for restoring and for
            // the log's before text.
            Map<String, String> source = isPostgres(live) ? withRequestedSlot(request, live) : new LinkedHashMap<>(live);
            Map<String, String> savedSource = new LinkedHashMap<>(live);
            String host = request.getHost().trim();
            String port = request.getPort().trim();
            String bookmark = request.getBookmark().trim();
            // Read before host and port are overwritten below, so the log can show the old
            // endpoint.
            String oldHost = source.get("host");
            String oldPort = source.get("port");

            // First the bookmark: a failed bookmark write must not leave the new endpoint configured
            // against the old bookmark.
            SeqManagable seq = Central.getSeqManager();
            // A missing seq manager or a refused write returns with the previous bookmark, and
            // nothing has changed yet.
            if (seq == null || !seq.recordOperatorBookmark(bookmark)) {
                return writeFailed(previousBookmark, request);
            }
            bookmarkSaved = true;

            // Only after the seq write, so a seq failure never leaves the extractor ahead of persisted state.
            DbExtractor extractor = Central.getExtractor();
            if (extractor != null) {
                extractor.onOperatorBookmark(bookmark);
            }

            // Then the endpoint. If the config save is refused, put the previous endpoint back in memory
            // before surfacing the error.
            source.put("host", host);
            source.put("port", port);
            ConfigManager cm = Central.getConfigManager();
            // The section is replaced in memory first and persisted by saveConfig, which is why a
            // failed save needs restoreSource.
            cm.setConfigSection(ConfigManager.CONFIG_SECTION_SITE, source);
            try {
                cm.saveConfig();
            } catch (Exception ex) {
                restoreSource(cm, savedSource);
                // Rethrown so the outer catch reports the partial state, since the bookmark is
                // already saved.
                throw ex;
            }
            // The extractor gets the new endpoint only after the config save succeeded, so it
            // never runs ahead of the saved config.
            if (extractor != null) {
                extractor.setParams(source);
            }

            Central.log(LogMessage.LOG_TYPE.WARNING,
                "Warning(INS441): CDC bookmark updated from " + previousBookmark
                + " at " + oldHost + ":" + oldPort + slotText(savedSource)
                + " to " + bookmark + " at " + host + ":" + port + slotText(source)
                + (movedForward
                    ? "; moved forward: changes committed between the two positions are skipped"
                        + " and stay missing or stale at the destination until their tables are"
                        + " reloaded"
                    : ""));
            // On success, the response's current bookmark is the newly saved one.
            return result(CdcPositionContract.Outcome.OK, null, null, bookmark, request);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR,
                ErrorCode.INS442.format("CDC bookmark save failed: " + ex));
            // The bookmark alone is saved (endpoint refused): report that partial state with the
            // bookmark now in effect.
            if (bookmarkSaved) {
                // The bookmark is read again from the seq manager rather than using
                // previousBookmark, so the response shows the bookmark that is now in effect.
                return result(CdcPositionContract.Outcome.BLOCKING, CdcPositionContract.Code.WRITE_FAILED,
                    MSG_ENDPOINT_NOT_SAVED, currentBookmark(), request);
            }
            return writeFailed(previousBookmark, request);
        }
    }

    private static boolean isPostgres(Map<String, String> source) {
        return "rds.pgres".equals(source.get(ConfigManager.CONFIG_PARAM_TYPE));
    }

    /**
     * Log-friendly endpoint detail; the slot and plugin are PostgreSQL-only, so they are omitted for every
     * other source type.
     */
    private static String slotText(Map<String, String> source) {
        // Tested on each map separately, so the before and after text each reflect their own
        // source type.
        if (!isPostgres(source)) {
            return "";
        }
        return " (slot " + CdcPositionPostgresValidator.slotName(source)
            + ", plugin " + CdcPositionPostgresValidator.pluginName(source) + ")";
    }

    /**
     * Puts the previous CDC endpoint back in memory after a failed config save. A failure here is logged
     * rather than thrown, so the original error keeps unwinding.
     */
    private static void restoreSource(ConfigManager cm, Map<String, String> savedSource) {
        try {
            cm.setConfigSection(ConfigManager.CONFIG_SECTION_SITE, savedSource);
        } catch (Exception ex) {
            Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.INS443.format(
                "CDC endpoint could not be restored in memory after a failed config save"
                + " - the running source may not match config.xml until restart: " + ex));
        }
    }

    private static CdcPositionContract.WriteResponse writeFailed(String currentBookmark,
                                                                  CdcPositionContract.WriteRequest request) {
        return result(CdcPositionContract.Outcome.BLOCKING, CdcPositionContract.Code.WRITE_FAILED,
            MSG_WRITE_FAILED, currentBookmark, request);
    }

    // Default PostgreSQL source probe.
    private static CdcPositionContract.WriteResponse probePostgres(CdcPositionContract.WriteRequest request,
                                                                    Map<String, String> source,
                                                                    String currentBookmark) {
        // A new validator for each call, so no state is carried from one request to the next.
        return new CdcPositionPostgresValidator().validate(request, source, currentBookmark);
    }

    // Default MySQL fast-restore source probe.
    private static CdcPositionContract.WriteResponse probeMysqlFast(CdcPositionContract.WriteRequest request,
                                                                     Map<String, String> source,
                                                                     String currentBookmark) {
        // A new validator for each call as well, matching the PostgreSQL probe.
        return new CdcPositionMysqlFastValidator().validate(request, source, currentBookmark);
    }
}
