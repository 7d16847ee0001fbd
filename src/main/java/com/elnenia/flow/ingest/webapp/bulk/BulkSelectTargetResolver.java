/*
 * Turns the targets array of a bulk request into one settings map per table. validate and
 * parseShape check each target's shape without I/O and classify it as a schema-level or
 * table-level target. resolve then warms a per-call CatalogCache, expands each target to (db,
 * schema, table) triples through expand, and merges the targets' fields per table in an Overlay
 * keyed by TabUtils.toConfigTableKey. Scope deselects differ: one no selection covers reads only
 * configured tables, and a covered one walks the source catalog and also sweeps configured rows.
 * Tables come out in the order they were first reached.
 */
package com.elnenia.flow.ingest.webapp.bulk;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.TabUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

// Expands bulk table-select targets into per-table settings; overlapping targets
// are merged per table.
public final class BulkSelectTargetResolver
{
    // Target specificity levels; where targets overlap, the more specific one wins.
    static final int SPEC_DB = 1;
    static final int SPEC_SCHEMA = 2;
    static final int SPEC_TABLE = 3;

    // Database-level selection is not supported.
    static final String DATABASE_TARGET_MESSAGE =
            "invalid target shape: database-level selection is not supported";

    /**
     * Each of these keys that is present is copied into the target's fields, with a null value
     * stored as an empty string. Their presence restricts a target to a single table, and the
     * joined list also forms the error label.
     */
    private static final String[] TABLE_SETTINGS = {"pkey", "mask", "where", "xfer", "skip", "redo"};

    private BulkSelectTargetResolver() {}

    // Shape-only check, no catalog I/O.
    @SuppressWarnings("unchecked")
    public static void validate(Map<String, Object> body)
    {
        if (body == null)
        {
            throw new BulkSelectException(400, "Invalid JSON body");
        }
        // A missing, non-array or empty targets value is a 400. Every item must then be an object
        // and pass the full parseShape check, so resolve can cast without checking again.
        Object raw = body.get("targets");
        if (!(raw instanceof List) || ((List<?>)raw).isEmpty())
        {
            throw new BulkSelectException(400, "targets must be a non-empty array");
        }
        for (Object item : (List<?>)raw)
        {
            if (!(item instanceof Map))
            {
                throw new BulkSelectException(400, "each target must be an object");
            }
            // The parsed shape is thrown away here; resolve parses each target again and relies on
            // this pass having already rejected any bad one.
            parseShape((Map<String, Object>)item);
        }
    }

    @SuppressWarnings("unchecked")
    static List<BulkSelectResolvedTable> resolve(Map<String, Object> body, DbExtractor extractor,
            BulkSourceConn src, ConfigTabList ct) throws Exception
    {
        if (ct == null)
        {
            throw new IllegalArgumentException("configured tables must not be null");
        }
        // These unchecked casts hold only because validate ran on this same body first.
        List<Object> targets = (List<Object>)body.get("targets");
        List<TargetShape> shapes = new ArrayList<>();
        for (Object item : targets)
        {
            shapes.add(parseShape((Map<String, Object>)item));
        }

        // A linked map keeps tables in first-reached order, and one Overlay per config key means a
        // table reached by several targets is output once, with its fields merged.
        Map<String, Overlay> merged = new LinkedHashMap<>();
        // One cache for the whole call, shared by priming and every expand, so a schema listed for
        // one target is not listed again for another.
        CatalogCache catalog = new CatalogCache();

        // Warm the table cache with one database-wide listing for databases whose
        // schema targets will walk the source, before each target is expanded.
        primeSchemaTargets(shapes, extractor, src, catalog);

        for (TargetShape shape : shapes)
        {
            // All shapes are passed so that a scope deselect can look for covering selections and
            // pick up tables named by table targets.
            List<String[]> tables = expand(shape, extractor, src, ct, catalog, shapes);
            Map<String, String> fields = shape.fields;
            for (String[] t : tables)
            {
                String key = TabUtils.toConfigTableKey(t[0], t[1], t[2]);
                Overlay overlay = merged.get(key);
                if (overlay == null)
                {
                    overlay = new Overlay(t[0], t[1], t[2]);
                    merged.put(key, overlay);
                }
                // Example: a schema target with select=N (spec 2) and a table target on t1 with
                // select=Y and mask (spec 3) leave t1 with select=Y and the mask, and the schema's
                // other tables with select=N, whichever target comes first.
                overlay.merge(fields, shape.spec);
            }
        }

        List<BulkSelectResolvedTable> out = new ArrayList<>();
        for (Overlay overlay : merged.values())
        {
            out.add(new BulkSelectResolvedTable(overlay.db, overlay.schema, overlay.table, overlay.toSettings()));
        }
        return out;
    }

    // Present-with-null must be a 400, not a silent fallback to another shape.
    private static void rejectExplicitNull(Map<String, Object> target, String key)
    {
        // stringVal and stringList return null for both an absent key and a JSON null, so this
        // check is the only thing that tells the two apart.
        if (target.containsKey(key) && target.get(key) == null)
        {
            throw new BulkSelectException(400, key + " must not be null");
        }
    }

    static TargetShape parseShape(Map<String, Object> target)
    {
        // db must be a non-empty string; a non-string value already fails inside stringVal with a
        // 400 before the emptiness check.
        String db = stringVal(target.get("db"), "db");
        if (db == null || db.isEmpty())
        {
            throw new BulkSelectException(400, "each target requires db");
        }

        // Presence, not value, selects the shape; an explicit null is a 400.
        rejectExplicitNull(target, "schemas");
        rejectExplicitNull(target, "schema");
        rejectExplicitNull(target, "tables");
        List<String> schemas = stringList(target.get("schemas"), "schemas");
        String schema = stringVal(target.get("schema"), "schema");
        List<String> tables = stringList(target.get("tables"), "tables");
        // select is optional, but when present it must be exactly "Y" or "N", case-sensitive.
        String select = stringVal(target.get("select"), "select");
        if (select != null && !"Y".equals(select) && !"N".equals(select))
        {
            throw new BulkSelectException(400, "select must be Y or N");
        }
        boolean hasTableSettings = false;
        Map<String, String> fields = new LinkedHashMap<>();
        if (select != null)
        {
            fields.put("select", select);
        }
        for (String key : TABLE_SETTINGS)
        {
            if (target.containsKey(key))
            {
                hasTableSettings = true;
                String value = stringVal(target.get(key), key);
                // A present key with a null value is kept as an empty string rather than dropped,
                // so it still counts as a table setting and still reaches the table's settings.
                fields.put(key, value == null ? "" : value);
            }
        }

        // A table list wins and requires a schema.
        if (tables != null)
        {
            if (tables.isEmpty())
            {
                throw new BulkSelectException(400, "tables[] must not be empty");
            }
            if (schemas != null)
            {
                throw new BulkSelectException(400, "target cannot combine schemas[] with tables[]");
            }
            if (schema == null || schema.isEmpty())
            {
                throw new BulkSelectException(400, "tables[] requires schema");
            }
            // Example: tables ["a"] with mask and no select passes as a settings-only edit; tables
            // ["a","b"] with mask fails at the next check; and a list with neither select nor
            // settings always fails.
            boolean singleTable = tables.size() == 1;
            if (hasTableSettings && !singleTable)
            {
                throw new BulkSelectException(400,
                        tableSettingsLabel() + " require a single-table target");
            }
            // Omitting select is allowed only for a single-table settings edit.
            if (select == null && !hasTableSettings)
            {
                throw new BulkSelectException(400, "target requires select or table settings");
            }
            if (select == null && !singleTable)
            {
                throw new BulkSelectException(400,
                        "select may be omitted only for a single-table settings edit");
            }
            // For a table target schemas stays null and the single schema goes in schema; expand
            // reads only db, schema and tables from this shape.
            return new TargetShape(db, SPEC_TABLE, null, schema, tables, fields);
        }
        // Settings with no table list have no single table to write them to.
        if (hasTableSettings)
        {
            throw new BulkSelectException(400, tableSettingsLabel() + " require a single-table target");
        }
        if (select == null)
        {
            throw new BulkSelectException(400, "target requires select");
        }
        if (schemas != null)
        {
            if (schemas.isEmpty())
            {
                throw new BulkSelectException(400, "schemas[] must not be empty");
            }
            if (schema != null)
            {
                throw new BulkSelectException(400, "target cannot combine schema with schemas[]");
            }
            return new TargetShape(db, SPEC_SCHEMA, schemas, null, null, fields);
        }
        if (schema != null)
        {
            // A named empty schema is a 400, not a database-level target.
            if (schema.isEmpty())
            {
                throw new BulkSelectException(400, "schema must not be empty");
            }
            // Both schema forms yield a schemas list, whether from schemas[] or a single schema
            // wrapped in one, so later code reads only shape.schemas for schema targets.
            return new TargetShape(db, SPEC_SCHEMA, Collections.singletonList(schema), null, null, fields);
        }
        // Reached when db is the only scope key, for example {"db":"d","select":"Y"}.
        throw new BulkSelectException(400, DATABASE_TARGET_MESSAGE);
    }

    private static boolean isScopeDeselect(TargetShape shape)
    {
        // Only schema- or database-level targets with select=N count; a table target with select=N
        // is merged like any other field.
        return shape.spec != SPEC_TABLE && "N".equals(shape.fields.get("select"));
    }

    // True when a non-deselect scope target in the same database, at the same or a
    // broader level, covers any of this deselect's schemas.
    private static boolean coveredBySelect(TargetShape deselect, List<TargetShape> shapes)
    {
        for (TargetShape other : shapes)
        {
            // Skips table targets, other deselects, other databases and targets narrower than this
            // one.
            if (other.spec == SPEC_TABLE || isScopeDeselect(other) || !other.db.equals(deselect.db)
                    || other.spec > deselect.spec)
            {
                continue;
            }
            if (other.spec == SPEC_DB)
            {
                return true;
            }
            // Example: a deselect of schemas [s1,s2] is covered by a select of schema s2 in the
            // same database, because one schema appears in both lists.
            for (String sch : other.schemas)
            {
                if (deselect.schemas.contains(sch))
                {
                    return true;
                }
            }
        }
        return false;
    }

    // Collect the schemas of every scope target that will walk the source catalog
    // (a selection, or a deselect covered by a selection) and warm each database
    // with two or more such schemas in one listing. An uncovered deselect only
    // reads the local configuration, so it is left out.
    private static void primeSchemaTargets(List<TargetShape> shapes, DbExtractor extractor, BulkSourceConn src,
            CatalogCache catalog)
    {
        // wholeDb collects databases with a database-level target, and byDb collects the union of
        // schemas per database from the other targets.
        Set<String> wholeDb = new HashSet<>();
        Map<String, Set<String>> byDb = new LinkedHashMap<>();
        for (TargetShape shape : shapes)
        {
            // && binds tighter than ||, so this skips table targets and only those deselects that
            // no selection covers.
            if (shape.spec == SPEC_TABLE || isScopeDeselect(shape) && !coveredBySelect(shape, shapes))
            {
                continue;
            }
            if (shape.spec == SPEC_DB)
            {
                wholeDb.add(shape.db);
                continue;
            }
            byDb.computeIfAbsent(shape.db, k -> new LinkedHashSet<>()).addAll(shape.schemas);
        }
        Map<String, Set<String>> toPrime = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> e : byDb.entrySet())
        {
            // A database is primed only when it has two or more distinct schemas, matching
            // CatalogCache.prime, which does nothing for fewer; a single schema is listed directly
            // by tables().
            if (!wholeDb.contains(e.getKey()) && e.getValue().size() >= 2)
            {
                toPrime.put(e.getKey(), e.getValue());
            }
        }
        if (toPrime.isEmpty())
        {
            // Returning here leaves the source unopened when nothing needs priming.
            return;
        }

        Object conn;
        try
        {
            // This can be the first call that opens the source; BulkSourceConn hands the same
            // connection to every later expand.
            conn = src.get();
        }
        catch (Exception ex)
        {
            // A source that cannot open is a 503 rather than a silently incomplete catalog.
            throw new BulkSelectException(503, "Could not connect to the source; nothing was applied: "
                    + BulkApplyService.messageOf(ex));
        }

        // Each database is primed separately, and a failure for one is only logged, so the loop
        // goes on to the next.
        for (Map.Entry<String, Set<String>> e : toPrime.entrySet())
        {
            try
            {
                catalog.prime(extractor, conn, e.getKey(), new ArrayList<>(e.getValue()));
            }
            catch (Exception ex)
            {
                // Best-effort; the per-schema walk in expand still lists each schema.
                Central.log(LogMessage.LOG_TYPE.DEBUG,
                        "Debug: could not warm the table cache for " + e.getKey() + ", listing each schema instead - " + ex);
            }
        }
    }

    private static List<String[]> expand(TargetShape shape, DbExtractor extractor, BulkSourceConn src,
            ConfigTabList ct, CatalogCache catalog, List<TargetShape> shapes) throws Exception
    {
        // Table targets never touch the source: the named tables are returned as given, whether or
        // not the source has them.
        if (shape.spec == SPEC_TABLE)
        {
            List<String[]> named = new ArrayList<>();
            for (String tab : shape.tables)
            {
                named.add(new String[] {shape.db, shape.schema, tab});
            }
            return named;
        }
        // A null schema list means the whole database; namedInScope treats null as no schema
        // filter.
        List<String> scopeSchemas = shape.spec == SPEC_SCHEMA ? shape.schemas : null;
        boolean deselect = isScopeDeselect(shape);

        List<String[]> out;
        if (deselect && !coveredBySelect(shape, shapes))
        {
            // A deselect not covered by a selection must not touch the source, so a
            // source outage cannot stall it.
            out = new ArrayList<>(ct.listConfiguredTables(shape.db, scopeSchemas));
        }
        else
        {
            // The source catalog names what will be acted on. A per-schema failure
            // propagates rather than applying a partial scope.
            Object conn = src.get();
            out = new ArrayList<>();
            try
            {
                // With no schema list, the database's schemas come from the catalog, fetched once
                // per database and cached.
                List<String> schemas = scopeSchemas != null ? scopeSchemas
                        : catalog.schemas(extractor, conn, shape.db);

                // Warm this target's schemas from one database-wide listing before
                // the per-schema walk.
                catalog.prime(extractor, conn, shape.db, schemas);

                // Schemas the priming already cached are served from the cache; the rest are
                // listed one call each, with partitioned tables collapsed.
                for (String sch : schemas)
                {
                    for (String tab : catalog.tables(extractor, conn, shape.db, sch))
                    {
                        out.add(new String[] {shape.db, sch, tab});
                    }
                }
            }
            catch (Exception ex)
            {
                Central.log(LogMessage.LOG_TYPE.ERROR, "Error: bulk apply could not read the source catalog: " + ex);
                // The failure becomes a 503 BulkSelectException so apply answers with that status
                // instead of letting the exception escape; the cause's text comes from
                // BulkApplyService.messageOf.
                throw new BulkSelectException(503, "Could not connect to the source; nothing was applied: "
                        + BulkApplyService.messageOf(ex));
            }

            // A deselect also sweeps configured rows the catalog walk could not see,
            // so tables removed upstream are still purged.
            if (deselect)
            {
                // union keeps the catalog order and appends only configured tables that the walk
                // did not return.
                union(out, ct.listConfiguredTables(shape.db, scopeSchemas));
            }
        }
        // A scope deselect also covers tables that table targets name within its scope.
        if (deselect)
        {
            // Example: a deselect of schema s and a settings-only table target on s.t with mask
            // give s.t both select=N and the mask, even if s.t is in neither the catalog nor the
            // configuration.
            union(out, namedInScope(shape, scopeSchemas, shapes));
        }
        return out;
    }

    private static List<String[]> namedInScope(TargetShape scope, List<String> scopeSchemas,
            List<TargetShape> shapes)
    {
        List<String[]> named = new ArrayList<>();
        for (TargetShape other : shapes)
        {
            // Matches table targets in the same database and, when the deselect names schemas, in
            // one of them; a null scope matches any schema.
            if (other.spec != SPEC_TABLE || !scope.db.equals(other.db)
                    || scopeSchemas != null && !scopeSchemas.contains(other.schema))
            {
                continue;
            }
            for (String tab : other.tables)
            {
                named.add(new String[] {other.db, other.schema, tab});
            }
        }
        return named;
    }

    private static void union(List<String[]> out, List<String[]> extras)
    {
        // Duplicates are found by config table key, so keys already in out and repeats within
        // extras are both skipped; out keeps its order, with new entries appended.
        Set<String> seen = new HashSet<>();
        for (String[] t : out)
        {
            seen.add(TabUtils.toConfigTableKey(t[0], t[1], t[2]));
        }
        for (String[] t : extras)
        {
            if (seen.add(TabUtils.toConfigTableKey(t[0], t[1], t[2])))
            {
                out.add(t);
            }
        }
    }

    // Per-resolve cache of source catalog reads, so each schema listing, table
    // listing and partition map is fetched at most once.
    private static final class CatalogCache
    {
        /**
         * Schema names per database; a null result from the extractor is stored as an empty list.
         */
        private final Map<String, List<String>> schemaCache = new HashMap<>();
        /**
         * Partition map per database; it may hold null, and that null is still treated as cached.
         */
        private final Map<String, HashMap<String, String>> partitionCache = new HashMap<>();
        /**
         * Per database, per schema, the unmodifiable table list after partitions are collapsed.
         */
        private final Map<String, Map<String, List<String>>> tableCache = new HashMap<>();
        // (db, schema) pairs a database-wide listing proved empty; prime skips them
        // and tables() lists them on its own.
        private final Map<String, Set<String>> wideEmpty = new HashMap<>();

        List<String> schemas(DbExtractor extractor, Object conn, String db) throws Exception
        {
            List<String> list = schemaCache.get(db);
            if (list == null)
            {
                list = extractor.getSchemas(conn, db);
                // Cache an empty list rather than null so the database is not refetched.
                if (list == null)
                {
                    list = new ArrayList<>();
                }
                schemaCache.put(db, list);
            }
            return list;
        }

        // Lists the not-yet-cached schemas of a database in one call when there are
        // at least two. Best-effort: on failure the caches are left as they were and
        // tables() falls back to listing each schema.
        void prime(DbExtractor extractor, Object conn, String db, List<String> schemas)
        {
            Map<String, List<String>> perDb = tableCache.get(db);
            Set<String> emptied = wideEmpty.get(db);
            List<String> missing = new ArrayList<>();
            for (String sch : schemas)
            {
                if (perDb == null || perDb.get(sch) == null)
                {
                    // A schema a database-wide listing already proved empty is not missing.
                    if (emptied == null || !emptied.contains(sch))
                    {
                        missing.add(sch);
                    }
                }
            }
            // Example: schemas [a,b,c] with a already cached leave [b,c], which are listed in one
            // getTablesByScope call; with only b left, nothing happens here and tables() reads b
            // on its own.
            if (missing.size() < 2)
            {
                return;
            }
            Map<String, List<String>> listed;
            try
            {
                listed = extractor.getTablesByScope(conn, db, missing);
            }
            catch (Exception ex)
            {
                // Keep the affected schemas uncached so the per-schema walk re-reads each.
                Central.log(LogMessage.LOG_TYPE.DEBUG,
                        "Debug: database-wide table listing failed for " + db + ", listing each schema instead - " + ex);
                return;
            }
            if (listed == null)
            {
                // A null result caches nothing, so every schema falls back to tables().
                return;
            }
            if (perDb == null)
            {
                perDb = new HashMap<>();
                tableCache.put(db, perDb);
            }
            for (String sch : missing)
            {
                // A schema missing from the result gets neither a list nor an empty mark, so
                // tables() lists it on its own.
                List<String> tabs = listed.get(sch);
                if (tabs != null && !tabs.isEmpty())
                {
                    try
                    {
                        // Store unmodifiable like tables() so one caller cannot alter a
                        // shared list.
                        perDb.put(sch, java.util.Collections.unmodifiableList(
                                TabUtils.collapsePartitionedTables(tabs, db, sch, partitions(extractor, conn, db))));
                    }
                    catch (Exception ex)
                    {
                        // Stop warming; the remaining schemas are listed one by one.
                        Central.log(LogMessage.LOG_TYPE.DEBUG,
                                "Debug: could not collapse partitions for " + db + ":" + sch + " - " + ex);
                        // Schemas stored before this one stay cached; this one and the ones after
                        // it are left to tables().
                        return;
                    }
                }
                else if (tabs != null)
                {
                    // The listing succeeded but this schema has no tables.
                    wideEmpty.computeIfAbsent(db, k -> new HashSet<>()).add(sch);
                }
            }
        }

        List<String> tables(DbExtractor extractor, Object conn, String db, String sch) throws Exception
        {
            Map<String, List<String>> perDb = tableCache.get(db);
            if (perDb == null)
            {
                perDb = new HashMap<>();
                tableCache.put(db, perDb);
            }
            // A hit returns the same unmodifiable list to every caller. A miss lists the schema,
            // collapses partitions using the database's partition map, and caches the result.
            List<String> cached = perDb.get(sch);
            if (cached != null)
            {
                return cached;
            }
            List<String> collapsed = java.util.Collections.unmodifiableList(
                    TabUtils.collapsePartitionedTables(extractor.getTables(conn, db, sch), db, sch,
                            partitions(extractor, conn, db)));
            perDb.put(sch, collapsed);
            return collapsed;
        }

        private HashMap<String, String> partitions(DbExtractor extractor, Object conn, String db) throws Exception
        {
            // containsKey is used rather than a null check, so a null partition map is cached too
            // and getPartitions runs at most once per database.
            if (!partitionCache.containsKey(db))
            {
                partitionCache.put(db, extractor.getPartitions(conn, db));
            }
            return partitionCache.get(db);
        }
    }

    private static String tableSettingsLabel()
    {
        return String.join("/", TABLE_SETTINGS);
    }

    private static String stringVal(Object o, String field)
    {
        // An absent key and a JSON null both return null; any other non-string, such as a number
        // or boolean, is a 400 naming the field.
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof String))
        {
            throw new BulkSelectException(400, field + " must be a string");
        }
        return (String)o;
    }

    private static List<String> stringList(Object o, String field)
    {
        if (o == null)
        {
            return null;
        }
        if (!(o instanceof List))
        {
            throw new BulkSelectException(400, "schemas/tables must be arrays");
        }
        // Elements are copied into a new list. A null, non-string or empty element is a 400 naming
        // the field, while duplicates pass through.
        List<String> out = new ArrayList<>();
        for (Object item : (List<?>)o)
        {
            if (item == null)
            {
                throw new BulkSelectException(400, field + " must not contain null");
            }
            if (!(item instanceof String))
            {
                throw new BulkSelectException(400, field + " must contain strings");
            }
            String value = (String)item;
            if (value.isEmpty())
            {
                throw new BulkSelectException(400, field + " must not contain empty strings");
            }
            out.add(value);
        }
        return out;
    }

    /**
     * Parsed form of one target. Table targets use schema and tables, with schemas null; schema
     * targets use schemas, with schema and tables null. fields holds select plus any table
     * settings present.
     */
    static final class TargetShape
    {
        final String db;
        final int spec;
        final List<String> schemas;
        final String schema;
        final List<String> tables;
        final Map<String, String> fields;

        TargetShape(String db, int spec, List<String> schemas, String schema, List<String> tables,
                Map<String, String> fields)
        {
            this.db = db;
            this.spec = spec;
            this.schemas = schemas;
            this.schema = schema;
            this.tables = tables;
            this.fields = fields;
        }
    }

    // Fieldwise union: a field is set once any covering target sets it, with
    // higher specificity winning.
    private static final class Overlay
    {
        final String db;
        final String schema;
        final String table;
        final Map<String, FieldVal> fields = new LinkedHashMap<>();

        Overlay(String db, String schema, String table)
        {
            this.db = db;
            this.schema = schema;
            this.table = table;
        }

        void merge(Map<String, String> incoming, int spec)
        {
            for (Map.Entry<String, String> e : incoming.entrySet())
            {
                // Example: two schema targets covering t with select Y and then N leave N, because
                // on a tie the later one wins; a table target's select beats any schema target
                // before or after it.
                FieldVal cur = fields.get(e.getKey());
                if (cur == null || spec >= cur.spec)
                {
                    // A tie is last-wins.
                    fields.put(e.getKey(), new FieldVal(e.getValue(), spec));
                }
            }
        }

        Map<String, String> toSettings()
        {
            Map<String, String> map = new LinkedHashMap<>();
            for (Map.Entry<String, FieldVal> e : fields.entrySet())
            {
                // Only the winning value is output; the specificity that won it is dropped.
                map.put(e.getKey(), e.getValue().value);
            }
            return map;
        }
    }

    /**
     * A field value paired with the specificity of the target that set it, which merge compares.
     */
    private static final class FieldVal
    {
        final String value;
        final int spec;

        FieldVal(String value, int spec)
        {
            this.value = value;
            this.spec = spec;
        }
    }
}
