/*
 * Handles one bulk table-selection request. apply parses the JSON body, shape-checks its targets,
 * confirms a source extractor is loaded, then takes an in-flight flag before passing the body to
 * BulkApplyService with a fresh ConfigTabList and writing the result as JSON. A
 * BulkSelectException becomes an HTTP status with an error/message JSON reply, while other
 * exceptions leave apply. The flag is a compare-and-set on an AtomicBoolean and is released in a
 * finally block.
 */
package com.elnenia.flow.ingest.webapp.bulk;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.auth.Request;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.onboard.XlOnboardService;
import com.elnenia.flow.ingest.util.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Validates, resolves and applies one bulk table-selection request. The default
 * in-flight guard is shared by every instance, so only one apply runs at a time.
 */
public class BulkSelectService
{
    static final String RUNNING_MESSAGE = "A bulk table-select apply is already running";

    /**
     * Process-wide default guard: every instance built with the public constructor shares it, so a
     * second concurrent apply from any of them gets a 409.
     */
    private static final AtomicBoolean APPLY_IN_FLIGHT = new AtomicBoolean();

    private final AtomicBoolean inFlight;
    private final XlOnboardService xlOnboardService;

    public BulkSelectService(XlOnboardService xlOnboardService)
    {
        this(APPLY_IN_FLIGHT, xlOnboardService);
    }

    // Lets a caller supply its own in-flight guard instead of the shared one.
    BulkSelectService(AtomicBoolean inFlight, XlOnboardService xlOnboardService)
    {
        this.inFlight = inFlight;
        this.xlOnboardService = xlOnboardService;
    }

    // Known outcomes reply in place with their status; anything unexpected propagates.
    public void apply(Request req) throws Exception
    {
        try
        {
            applyOrThrow(req);
        }
        catch (BulkSelectException ex)
        {
            Central.log(LogMessage.LOG_TYPE.WARNING, "Warning: bulk apply rejected with " + ex.status + ": " + ex.getMessage());
            writeError(req, ex.status, ex.getMessage());
        }
    }

    private void applyOrThrow(Request req) throws Exception
    {
        Map<String, Object> body = JsonUtils.getMapFromJson(req.body);

        // Shape-check every target before any resolve I/O so a malformed body never
        // hits the source catalog walk.
        BulkSelectTargetResolver.validate(body);

        DbExtractor extractor = Central.getExtractor();
        if (extractor == null)
        {
            throw new BulkSelectException(503, NO_EXTRACTOR_MESSAGE);
        }

        // The flag is taken only after validation and the extractor check, so a malformed body or
        // a missing extractor answers 400 or 503 without ever holding it. A concurrent apply finds
        // it true and gets 409.
        if (!inFlight.compareAndSet(false, true))
        {
            throw new BulkSelectException(409, RUNNING_MESSAGE);
        }
        try
        {
            ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
            BulkApplyResult result = BulkApplyService.apply(ct, extractor, body, xlOnboardService);
            req.addResponse(JsonUtils.getJsonFromObject(result.toMap()));
        }
        finally
        {
            // Released on success and failure alike; without the finally, one exception from the
            // apply would leave every later request stuck at 409.
            inFlight.set(false);
        }
    }

    static final String NO_EXTRACTOR_MESSAGE =
            "Source extractor not loaded; save and test the source connection first";

    /**
     * Sets the status before adding the body; the reply is {"error":true,"message":...} with keys
     * in insertion order.
     */
    private static void writeError(Request req, int status, String message)
    {
        req.setHttpStatus(status);
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error", true);
        map.put("message", message);
        req.addResponse(JsonUtils.getJsonFromObject(map));
    }
}
