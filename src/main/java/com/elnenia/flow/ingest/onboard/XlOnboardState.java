/*
 * Models a table's XL onboarding lifecycle as an enum whose lower-case values are stored under
 * onboard_state in a table config map, and holds the rules that other ingest code keys off that
 * state. Callers parse the stored string with fromTableConfig or fromString, then ask predicates
 * such as isBufferRoutingState, blocksConfigChange or shouldDeferDeltaUntilSyncnew, and gate state
 * writes with validateTransitionTo. applyInitModeFromSkip changes the config map in place,
 * deriving init_mode and sometimes onboard_state from skip, and checks each state change against
 * canTransitionTo before writing it. No state is kept beyond the enum constants and two fixed
 * EnumSets.
 */
package com.elnenia.flow.ingest.onboard;

import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.config.SeqManagable;
import com.elnenia.flow.ingest.util.TabUtils;

import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Lifecycle state of a table's initial XL onboarding, kept as {@code onboard_state} in the
 * table config.
 *
 * <ul>
 * <li>NONE — default; no XL onboarding for this table.</li>
 * <li>XL_PENDING — init_mode=xl requested, onboarding not started yet.</li>
 * <li>XL_RUNNING — the XL onboarding is running.</li>
 * <li>HANDOFF — XL is done and the table is being handed back.</li>
 * <li>ACTIVE — onboarding finished.</li>
 * <li>ERROR — onboarding failed.</li>
 * </ul>
 */
public enum XlOnboardState {
    /**
     * Each constant carries the exact lower-case string stored in config; fromString compares
     * ignoring case, so both "XL_RUNNING" and "xl_running" parse to XL_RUNNING.
     */
    NONE("none"),
    XL_PENDING("xl_pending"),
    XL_RUNNING("xl_running"),
    HANDOFF("handoff"),
    ACTIVE("active"),
    ERROR("error");

    /**
     * Values of the init_mode key; isXlInitMode and validateInitModeChange compare against
     * INIT_MODE_XL ignoring case, while applyInitModeFromSkip writes these exact strings.
     */
    public static final String INIT_MODE_INGEST = "ingest";
    public static final String INIT_MODE_XL = "xl";

    /** Default / initial {@code onboard_state}. */
    public static final String DEFAULT_ONBOARD_STATE = NONE.value;

    /** Transfer type of tables without a primary key. */
    private static final String XFER_FULL_TABLE = "FT";

    private final String value;

    XlOnboardState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return parsed state; null or empty gives {@link #NONE}, any other value that is not one
     * of the known states throws.
     */
    public static XlOnboardState fromString(String state) {
        // Null and empty both map to NONE, so a table with no stored state counts as never
        // onboarded; a whitespace-only string is not empty, reaches the loop, matches nothing and
        // throws.
        if (state == null || state.isEmpty())
            return NONE;
        for (XlOnboardState s : values()) {
            if (s.value.equalsIgnoreCase(state))
                return s;
        }
        // Every caller that parses a string passes this IllegalArgumentException on, including
        // fromTableConfig, isBufferRoutingState(String) and applyInitModeFromSkip.
        throw new IllegalArgumentException("Unknown onboard_state: " + state);
    }

    /**
     * A null map or a missing or empty onboard_state gives NONE; any other value goes through
     * fromString and may throw.
     */
    public static XlOnboardState fromTableConfig(Map<String, String> tabMap) {
        if (tabMap == null)
            return NONE;
        String state = tabMap.get("onboard_state");
        if (state == null || state.isEmpty())
            return NONE;
        return fromString(state);
    }

    public static boolean isXlInitMode(Map<String, String> tabMap) {
        if (tabMap == null)
            return false;
        String initMode = tabMap.get("init_mode");
        // Equals ignoring case on the constant side, so a null map, a missing key or a null value
        // all give false instead of throwing.
        return INIT_MODE_XL.equalsIgnoreCase(initMode);
    }

    /**
     * States in which CDC is routed to the buffer instead of the live store.
     */
    private static final Set<XlOnboardState> BUFFER_ROUTING_STATES =
            EnumSet.of(XL_PENDING, XL_RUNNING, HANDOFF, ERROR);

    /**
     * Every state except NONE and ACTIVE routes CDC to the buffer, so ERROR keeps buffering until
     * the table moves on; a null state is not in the EnumSet and gives false.
     */
    public static boolean isBufferRoutingState(XlOnboardState state) {
        return BUFFER_ROUTING_STATES.contains(state);
    }

    /**
     * Parses first, so null or empty gives NONE and therefore false, while an unknown string
     * throws.
     */
    public static boolean isBufferRoutingState(String state) {
        return isBufferRoutingState(fromString(state));
    }

    /**
     * {@link #NONE} or {@link #ERROR} still need {@code new_set} set before the next push.
     */
    public static boolean shouldSyncnewSetPending(XlOnboardState state) {
        // Every other state, ACTIVE included, returns false.
        return state == NONE || state == ERROR;
    }

    /**
     * With init_mode=xl or reload=Y the first Delta batch is deferred until the CDC anchor is
     * known; otherwise it is never deferred.
     */
    public static boolean shouldDeferDeltaUntilSyncnew(Map<String, String> tabMap, String cdcAnchor) {
        // Deferral applies only for xl init mode or reload equal to upper-case Y exactly, unlike
        // init_mode which ignores case; for example init_mode=ingest with reload=y returns false
        // here.
        if (!isXlInitMode(tabMap) && (tabMap == null || !"Y".equals(tabMap.get("reload"))))
            return false;
        // Once deferral applies, a null or empty anchor means the CDC start point is still unknown
        // and the Delta batch waits; any non-empty anchor lets it run.
        return cdcAnchor == null || cdcAnchor.isEmpty();
    }

    /**
     * Convenience overload: resolves the CDC anchor via
     * {@link SeqManagable#getLastTableExtract(String)}.
     */
    public static boolean shouldDeferDeltaUntilSyncnew(ConfigTabList ct, String configTable,
            SeqManagable sm) {
        // Missing collaborators, a missing table name or an unknown table mean no deferral rather
        // than an error.
        if (ct == null || sm == null || configTable == null)
            return false;
        Map<String, String> tabMap = ct.getTabDetails(configTable);
        if (tabMap == null)
            return false;
        String[] fld = TabUtils.splitTable(configTable);
        // The sequence key is built from the three parts of TabUtils.splitTable: a first part that
        // is empty or "default" in any case is dropped, otherwise it is prefixed with a colon;
        // parts sales, dbo, orders give sales:dbo.orders, and default, dbo, orders give
        // dbo.orders.
        String dbPrefix = fld[0] != null && fld[0].length() != 0 && !"default".equalsIgnoreCase(fld[0])
                ? fld[0] + ":" : "";
        String seqKey = dbPrefix + fld[1] + "." + fld[2];
        return shouldDeferDeltaUntilSyncnew(tabMap, sm.getLastTableExtract(seqKey));
    }

    /**
     * States in which an onboarding is in progress and config changes are checked by
     * {@link #validateConfigChange} and {@link #validateInitModeChange}.
     */
    private static final Set<XlOnboardState> CONFIG_LOCKED_STATES =
            EnumSet.of(XL_PENDING, XL_RUNNING, HANDOFF);

    /**
     * Only the three in-progress states lock config; NONE, ACTIVE and ERROR allow changes, and a
     * null state gives false.
     */
    public static boolean blocksConfigChange(XlOnboardState state) {
        return CONFIG_LOCKED_STATES.contains(state);
    }

    /**
     * Legal transitions for the state machine; same-state is always allowed (idempotent write).
     */
    public boolean canTransitionTo(XlOnboardState next) {
        // Same-state is answered first so rewriting the current value never throws, whatever the
        // switch says.
        if (this == next)
            return true;
        switch (this) {
        case NONE:
            return next == XL_PENDING;
        case XL_PENDING:
            // XL_PENDING may jump straight to HANDOFF without XL_RUNNING, or fall back to NONE
            // when a pending onboard is cancelled, as applyInitModeFromSkip does for skip=N.
            return next == XL_RUNNING || next == HANDOFF || next == ERROR || next == NONE;
        case XL_RUNNING:
            return next == HANDOFF || next == ERROR;
        case HANDOFF:
            return next == ACTIVE || next == ERROR;
        case ACTIVE:
            // ACTIVE only resets to NONE, so a finished table must pass through NONE before
            // another XL_PENDING.
            return next == NONE;
        case ERROR:
            // ERROR allows a retry into any in-flight state or a reset to NONE, but never a direct
            // move to ACTIVE.
            return next == XL_RUNNING || next == HANDOFF || next == XL_PENDING || next == NONE;
        default:
            return false;
        }
    }

    /**
     * @throws com.elnenia.flow.ingest.util.ConfigConflictException when the transition is
     *     illegal
     */
    public void validateTransitionTo(XlOnboardState next) {
        // applyInitModeFromSkip calls this before each write of onboard_state, so an illegal move
        // surfaces as ConfigConflictException and the stored state keeps its old value.
        if (!canTransitionTo(next)) {
            throw new com.elnenia.flow.ingest.util.ConfigConflictException(
                    "Invalid onboard_state transition from " + value + " to " + next.value);
        }
    }

    /**
     * init_mode=xl is rejected for {@code xfer=FT}, which has no primary key.
     */
    public static void validateXlInitMode(String xferType) {
        // Compared ignoring case, so ft or Ft are rejected as well; a null xferType passes.
        if (XFER_FULL_TABLE.equalsIgnoreCase(xferType)) {
            throw new IllegalArgumentException(
                    "init_mode=xl is not supported for xfer=FT (no primary key)");
        }
    }

    /**
     * @return {@code true} when {@code pkey} is present; absent/blank means the table has no
     *     primary key.
     */
    public static boolean hasPrimaryKey(Map<String, String> tabMap) {
        if (tabMap == null)
            return false;
        String pkey = tabMap.get("pkey");
        // A whitespace-only pkey counts as absent because it is trimmed before the empty check.
        return pkey != null && !pkey.trim().isEmpty();
    }

    /**
     * @return {@code true} when the table has a primary key and an {@code xfer} other than
     *     {@code FT}
     */
    public static boolean supportsCdcBufferRouting(Map<String, String> tabMap) {
        if (!hasPrimaryKey(tabMap))
            return false;
        String xfer = tabMap == null ? null : tabMap.get("xfer");
        // A missing xfer gives false, as does FT in any case; for example pkey=id with xfer=FT
        // gives false, pkey=id with xfer=PK gives true.
        return xfer != null && !XFER_FULL_TABLE.equalsIgnoreCase(xfer);
    }

    /**
     * Fail fast when a config change would corrupt an in-flight onboard.
     *
     * @param state current onboard state of the table
     * @param param config parameter name ({@code redo}, {@code skip}, …)
     * @param newValue new value of the parameter
     * @throws com.elnenia.flow.ingest.util.ConfigConflictException when the change is illegal
     */
    public static void validateConfigChange(XlOnboardState state, String param, String newValue) {
        // Passing no table config means the same-value shortcut never applies, so redo=Y or any
        // skip change is judged on state alone.
        validateConfigChange(state, param, newValue, null);
    }

    /**
     * Same as {@link #validateConfigChange(XlOnboardState, String, String)} but idempotent when the
     * incoming
     * value already matches {@code tabMap}.
     */
    public static void validateConfigChange(XlOnboardState state, String param, String newValue,
            Map<String, String> tabMap) {
        // Outside the three locked states every change passes; a null state passes too, since the
        // EnumSet never contains null.
        if (!blocksConfigChange(state))
            return;
        // only redo and skip are checked; other params may change while onboarding
        if ("redo".equals(param)) {
            if (tabMap != null) {
                String current = tabMap.get(param);
                // A value equal to the stored one, ignoring case, is a no-op write and is allowed
                // even while locked; for example stored redo=Y and incoming y returns here.
                if (current != null && current.equalsIgnoreCase(newValue))
                    return;
            }
            // Only turning redo on is refused while locked; redo=N or any other value passes.
            if ("Y".equalsIgnoreCase(newValue)) {
                throw new com.elnenia.flow.ingest.util.ConfigConflictException(
                        "Cannot set redo=Y while onboard_state is " + state.value
                                + " — retry once the XL onboarding has moved on");
            }
            return;
        }
        if ("skip".equals(param)) {
            if (tabMap != null) {
                String current = tabMap.get(param);
                if (current != null && current.equalsIgnoreCase(newValue))
                    return;
            }
            // skip=N during xl_pending cancels the pending onboard and is allowed
            if (state == XL_PENDING && "N".equalsIgnoreCase(newValue)) {
                return;
            }
            // Every other real skip change while locked is refused, including skip=N in XL_RUNNING
            // or HANDOFF and any change to skip=Y.
            throw new com.elnenia.flow.ingest.util.ConfigConflictException(
                    "Cannot change skip while onboard_state is " + state.value
                            + " — retry once the XL onboarding has moved on");
        }
    }

    /**
     * Fail fast when an init_mode change would corrupt an in-flight onboard.
     */
    public static void validateInitModeChange(XlOnboardState state, String newValue, String xferType) {
        // Unlike validateConfigChange there is no same-value shortcut: any init_mode write in a
        // locked state throws, even one repeating the stored value.
        if (blocksConfigChange(state)) {
            throw new com.elnenia.flow.ingest.util.ConfigConflictException(
                    "Cannot change init_mode while onboard_state is " + state.value
                            + " — retry once the XL onboarding has moved on");
        }
        // The FT check runs only when switching to xl, and only after the state check has passed.
        if (INIT_MODE_XL.equalsIgnoreCase(newValue)) {
            validateXlInitMode(xferType);
        }
    }

    /**
     * Keep init_mode consistent with skip and the onboard_state lifecycle.
     * skip=Y → init_mode=xl, and a NONE table moves to xl_pending. Any other skip →
     * init_mode=ingest, and skip=N moves an xl_pending, active or error table back to none.
     * Tables in xl_running or handoff are left untouched.
     */
    public static void applyInitModeFromSkip(Map<String, String> tabMap) {
        if (tabMap == null)
            return;
        // An unknown stored onboard_state throws from here, before anything in the map is written.
        XlOnboardState state = fromTableConfig(tabMap);
        if (state == XL_RUNNING || state == HANDOFF) {
            // an onboarding in progress is left as it is
            return;
        }
        String skip = tabMap.get("skip");
        // Y in any case sets init_mode=xl; only NONE also advances to XL_PENDING, while
        // XL_PENDING, ACTIVE and ERROR keep their state.
        if ("Y".equalsIgnoreCase(skip)) {
            tabMap.put("init_mode", INIT_MODE_XL);
            if (state == NONE) {
                // NONE to XL_PENDING is always legal, but going through validateTransitionTo keeps
                // this write under the same rules as the reset below.
                NONE.validateTransitionTo(XL_PENDING);
                tabMap.put("onboard_state", XL_PENDING.getValue());
            }
            return;
        }
        // A missing skip or any value other than Y lands here and sets init_mode=ingest; only an
        // explicit N also resets the state, so skip=N with onboard_state=active writes none while
        // an absent skip leaves active as it is.
        tabMap.put("init_mode", INIT_MODE_INGEST);
        if ("N".equalsIgnoreCase(skip) && (state == XL_PENDING || state == ACTIVE || state == ERROR)) {
            state.validateTransitionTo(NONE);
            tabMap.put("onboard_state", DEFAULT_ONBOARD_STATE);
        }
    }
}
