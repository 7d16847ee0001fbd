/*
 * Routes ingest web API requests by path and HTTP method to IngestService calls or to static JSON
 * resources, and turns malformed input into HTTP errors. handle wraps process: a
 * ConfigConflictException is logged and rethrown as 409 CONFLICT, while every other exception is
 * logged and rethrown unchanged, including the 400 and 405 ResponseStatusExceptions that process
 * raises itself. process tests the path against a fixed sequence of exact and prefix matches, so a
 * more specific path must be checked before any prefix that also covers it. Path parameters come
 * from splitting the path on '/': for a path starting with '/', index 0 is empty and index 1 is
 * the route name.
 */
package com.elnenia.flow.ingest.webapp;

import com.elnenia.flow.ingest.auth.Request;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ConfigConflictException;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import org.springframework.http.HttpStatus;
import org.springframework.web.server.ResponseStatusException;

public class IngestWebFacade {
    /**
     * Does all the work behind each route. The public constructor builds a new IngestService,
     * while the package-private one lets a given instance be passed in.
     */
    private final IngestService service;

    public IngestWebFacade() {
        this(new IngestService());
    }

    IngestWebFacade(IngestService service) {
        this.service = service;
    }

    private static ResponseStatusException badRequest(String message) {
        return new ResponseStatusException(HttpStatus.BAD_REQUEST, message);
    }

    // A literal '+' in a path segment must survive decoding instead of becoming a space.
    private static String decodePathSegment(String segment) {
        try {
            // For example "a+b%20c" becomes "a%2Bb%20c" before decoding and then "a+b c".
            return URLDecoder.decode(
                    segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException ex) {
            // A malformed escape such as a lone '%' makes URLDecoder throw, and the raw segment is
            // then used undecoded.
            return segment;
        }
    }

    /**
     * Only the table name is checked for emptiness; empty db or schema values pass through to the
     * service.
     */
    private static void requireNonEmptyTable(String tab) {
        if (tab.isEmpty()) {
            throw badRequest("the table query parameter must not be empty");
        }
    }

    public void handle(Request req) throws Exception {
        try {
            process(req);
        } catch (ConfigConflictException ex) {
            Central.logException(ex);
            // Maps a lost optimistic-update race, such as the one TableConfigApplier reports after
            // its commit retries, to 409 so the client can retry the request.
            throw new ResponseStatusException(
                    HttpStatus.CONFLICT, ex.getMessage());
        } catch (Exception ex) {
            Central.logException(ex);
            throw ex;
        }
    }

    public void process(Request req) throws Exception {
        String apiURL = req.path;

        // These are exact matches, so a trailing slash or extra segment on these paths falls
        // through to later branches or to the unknown-request reply.
        if (apiURL.equals("/conn-src/definition")) {
            req.setForward("/res/ingest/config/ingest-src.json");
        } else if (apiURL.equals("/conn-src")) {
            // Request methods other than GET and PATCH fall through without calling the service or
            // adding a response.
            if (req.rt == Request.RestType.get) {
                service.connGet(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC);
            } else if (req.rt == Request.RestType.patch) {
                service.connPatch(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC, false);
            }
        } else if (apiURL.equals("/conn-src/test")) {
            service.connTest(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_SRC);

        } else if (apiURL.equals("/conn-dst/definition")) {
            req.setForward("/res/ingest/config/ingest-dst.json");
        } else if (apiURL.equals("/conn-dst")) {
            if (req.rt == Request.RestType.get) {
                service.connGet(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_DST);
            } else if (req.rt == Request.RestType.patch) {
                service.connPatch(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_DST, false);
            }
        } else if (apiURL.equals("/conn-dst/test")) {
            service.connTest(req, ConfigManager.CONFIG_ID_CDC_SUFFIX_DST);

        } else if (apiURL.startsWith("/list-db")) {
            // Query parameters take precedence over path segments.
            String db = req.getParameter("db");
            String sch = req.getParameter("schema");
            String tab = req.getParameter("table");
            // Split example: "/list-db" or "/list-db/" gives 2 elements, because split drops
            // trailing empties. "/list-db/d" gives 3, "/list-db/d/s" gives 4 and "/list-db/d/s/t"
            // gives 5. Segments after the fifth are ignored, and none are percent-decoded.
            String[] fld = apiURL.split("/");
            // A table query needs both db and schema, and a schema query needs db; a partial query
            // set is rejected with 400 rather than completed from the path.
            if (tab != null) {
                if (db == null || sch == null) {
                    throw badRequest(
                            "table lookup requires the db and schema query parameters");
                }
                requireNonEmptyTable(tab);
                service.dbTabColList(req, db, sch, tab);
            } else if (sch != null) {
                if (db == null) {
                    throw badRequest(
                            "schema lookup requires the db query parameter");
                }
                service.dbTabList(req, db, sch);
            } else if (db != null) {
                service.dbSchList(req, db);
            } else if (fld.length <= 2) {
                service.dbDbList(req);
            } else if (fld.length == 3) {
                String[] pathFld = req.path.split("/");
                service.dbSchList(req, pathFld[2]);
            } else if (fld.length == 4) {
                String[] pathFld = req.path.split("/");
                service.dbTabList(req, pathFld[2], pathFld[3]);
            } else {
                String[] pathFld = req.path.split("/");
                service.dbTabColList(req, pathFld[2], pathFld[3], pathFld[4]);
            }

        } else if (apiURL.startsWith("/config-tab/list")) {
            // This is a prefix match, so it also takes anything beginning with "/config-tab/list".
            // This branch and the sizes and bulk branches must stay ahead of the generic
            // config-tab branch below, which would otherwise capture them.
            service.configTabList(req);

        } else if (apiURL.equals("/config-tab/sizes") || apiURL.equals("/config-tab/sizes/")) {
            service.configTabSizes(req);

        } else if (apiURL.equals("/config-tab/bulk") || apiURL.equals("/config-tab/bulk/")) {
            // Any method other than POST is answered with 405 before the service is called.
            if (req.rt != Request.RestType.post) {
                throw new ResponseStatusException(
                        HttpStatus.METHOD_NOT_ALLOWED, "config-tab/bulk supports POST");
            }
            service.configTabBulk(req);

        } else if (apiURL.equals("/config-tab") || apiURL.startsWith("/config-tab/")) {
            String db = req.getParameter("db");
            String sch = req.getParameter("schema");
            String tab = req.getParameter("table");
            // Either all three query parameters or none. With none, the path form
            // /config-tab/{db}/{schema}/{table} is used, which splits into 5 elements, so
            // "/config-tab/d/s" (4 elements) is rejected. A partial set of query parameters is
            // rejected even when the path carries the rest.
            if (db == null && sch == null && tab == null) {
                String[] pathFld = req.path.split("/");
                if (pathFld.length < 5) {
                    throw badRequest(
                            "config-tab requires the db, schema and table query parameters");
                }
                db = pathFld[2];
                sch = pathFld[3];
                tab = pathFld[4];
            } else if (db == null || sch == null || tab == null) {
                throw badRequest(
                        "config-tab requires the db, schema and table query parameters");
            }
            requireNonEmptyTable(tab);
            // Any method besides GET and PATCH yields 405 here, whereas the conn and config-sched
            // routes do nothing for other methods.
            if (req.rt == Request.RestType.get) {
                service.configTabGet(req, db, sch, tab);
            } else if (req.rt == Request.RestType.patch) {
                service.configTabPatch(req, db, sch, tab);
            } else {
                throw new ResponseStatusException(
                        HttpStatus.METHOD_NOT_ALLOWED, "config-tab supports GET and PATCH");
            }

        } else if (apiURL.startsWith("/config-reset")) {
            // Called for any request method and any path starting with "/config-reset".
            service.configReset(req);

        } else if (apiURL.startsWith("/config-sched")) {
            if (req.rt == Request.RestType.get) {
                service.configSchedGet(req);
            } else if (req.rt == Request.RestType.patch) {
                service.configSchedPatch(req);
            }

        } else if (apiURL.equals("/config-var/definition")) {
            // This exact match must stay ahead of the "/config-var" prefix branch further down,
            // which would otherwise read "definition" as a variable name.
            req.setForward("/res/ingest/config/ingest-config.json");

        } else if (apiURL.equals("/ops/cdcpos/validate")) {
            if (req.rt != Request.RestType.post) {
                throw new ResponseStatusException(
                        HttpStatus.METHOD_NOT_ALLOWED, "cdcpos/validate supports POST");
            }
            service.cdcPositionValidate(req);
        }  else if (apiURL.equals("/ops/cdcpos")) {
            if (req.rt == Request.RestType.get) {
                service.cdcPositionGet(req);
            } else if (req.rt == Request.RestType.patch) {
                service.cdcPositionSave(req);
            } else {
                throw new ResponseStatusException(
                        HttpStatus.METHOD_NOT_ALLOWED, "cdcpos supports GET and PATCH");
            }

        } else if (apiURL.equals("/ops/spoint/list")) {
            service.savePointList(req);

        } else if (apiURL.startsWith("/ops/spoint/exec/")) {
            // For "/ops/spoint/exec/ID" the split yields "", "ops", "spoint", "exec", "ID", so the
            // savepoint id is element 4; only POST runs it.
            String[] pathFld = req.path.split("/");
            if (req.rt == Request.RestType.post) {
                if (pathFld.length < 5) {
                    throw badRequest("spoint/exec requires a savepoint id");
                }
                service.savepointExecute(req, pathFld[4]);
            }

        } else if (apiURL.equals("/ops/sched")) {
            if (req.rt == Request.RestType.get) {
                service.schedGet(req);
            } else if (req.rt == Request.RestType.patch || req.rt == Request.RestType.post) {
                // PATCH and POST are treated alike here.
                service.schedSet(req);
            }

        } else if (apiURL.startsWith("/ops/extract/")) {
            String[] pathFld = req.path.split("/");
            // For "/ops/extract/X" the name is element 3.
            if (pathFld.length < 4) {
                throw badRequest("extract requires a name");
            }
            service.extract(req, pathFld[3]);

        } else if (apiURL.startsWith("/ops/parity/")) {
            String[] pathFld = req.path.split("/");
            // A missing fourth element, as in "/ops/parity/", is passed on as the empty string.
            service.parity(req, pathFld.length > 3 ? pathFld[3] : "");

        } else if (apiURL.equals("/ops/onboard/xl-register")) {
            if (req.rt == Request.RestType.post) {
                // The onboarding routes report a wrong method through service.xlOnboardError
                // instead of throwing a 405.
                service.xlOnboardRegister(req);
            } else {
                service.xlOnboardError(req, "xl-register requires POST");
            }
        } else if (apiURL.equals("/ops/onboard/xl-handoff")) {
            if (req.rt == Request.RestType.post) {
                service.xlOnboardHandoff(req);
            } else {
                service.xlOnboardError(req, "xl-handoff requires POST");
            }
        } else if (apiURL.equals("/ops/onboard/xl-running")) {
            if (req.rt == Request.RestType.post) {
                service.xlOnboardSetRunning(req);
            } else {
                service.xlOnboardError(req, "xl-running requires POST");
            }
        } else if (apiURL.startsWith("/ops/onboard/xl-status/")) {
            String[] pathFld = req.path.split("/");
            if (req.rt != Request.RestType.get) {
                service.xlOnboardError(req, "xl-status requires GET");
            } else if (pathFld.length < 7) {
                service.xlOnboardError(req,
                    "xl-status requires /ops/onboard/xl-status/{db}/{schema}/{table}");
            } else {
                service.xlOnboardStatus(req,
                    decodePathSegment(pathFld[4]),
                    decodePathSegment(pathFld[5]),
                    decodePathSegment(pathFld[6]));
            }

        } else if (apiURL.startsWith("/config-var")) {

            // For "/config-var/NAME" the variable name is element 2; methods other than GET and
            // PATCH do nothing.
            String[] pathFld = req.path.split("/");
            if (pathFld.length < 3) {
                throw badRequest("config-var requires a name");
            }
            if (req.rt == Request.RestType.get) {
                service.configVarGet(req, pathFld[2]);
            } else if (req.rt == Request.RestType.patch) {
                service.configVarSet(req, pathFld[2]);
            }

        } else if (apiURL.equals("/status")) {
            service.statusGet(req);

        } else if (apiURL.startsWith("/graph")) {
            String[] pathFld = req.path.split("/");
            // Element 3, when present, is passed as an optional second argument; otherwise null is
            // passed.
            if (pathFld.length < 3) {
                throw badRequest("graph requires a name");
            }
            service.graph(req, pathFld[2], pathFld.length > 3 ? pathFld[3] : null);

        } else if (apiURL.startsWith("/report")) {
            String[] pathFld = req.path.split("/");
            if (pathFld.length < 3) {
                throw badRequest("report requires a topic");
            }
            service.reportData(req, pathFld[2]);

        } else if (apiURL.equals("/monitor/status")) {
            service.getMonitorStatus(req);

        } else if (apiURL.equals("/monitor/list")) {
            service.getMonitorList(req);

        } else if (apiURL.equals("/monitor/event")) {
            service.getMonitorEvent(req);

        } else if (apiURL.equals("/metrics")) {

            service.getMetrics(req);

        } else {

            // Unmatched paths can still be served through the cmd=croom query parameter; anything
            // else gets a JSON error body rather than an exception.
            String cmd = req.getParameter("cmd");
            if (cmd != null && cmd.equals("croom")) {
                service.getCRoom(req);
            } else {
                // Backslashes are doubled first and quotes escaped second, so the backslash added
                // before each quote is not itself doubled. A path such as /x"y is written as
                // /x\"y.
                String safeURL = apiURL.replace("\\", "\\\\").replace("\"", "\\\"");
                req.addResponse("{\"error\":true,\"message\":\"Unknown request <" + safeURL + ">\"}");
            }
        }

    }

}
