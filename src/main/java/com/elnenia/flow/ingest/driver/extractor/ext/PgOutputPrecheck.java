/*
 * Decides whether a PostgreSQL source is ready for logical-decoding capture, and returns every
 * problem as a Finding instead of stopping at the first one. run reads the version and wal_level,
 * then the role's rights and the slot, and for pgoutput passes to checkPublication, which runs the
 * ownership, replica-identity, option, membership, filter and key checks against the catalogs.
 * Each catalog read after the version goes through attempt, so a failing query adds a PGE787
 * warning and returns null; the check that depends on it is skipped and the rest still run. Tables
 * travel as Tab records and are matched across query results by their quoted name. selectedTables
 * builds the input list from the configuration, and the create statements that findings quote are
 * built here.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.ColumnNameMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Change-data-capture preconditions for a PostgreSQL extraction: the server
 * version, logical WAL, the replication rights, the replication slot, and for
 * pgoutput the publication and the selected tables' keys and replica
 * identities. Everything is read from the catalogs. A check whose query fails
 * is reported as PGE787 rather than answered.
 */
final class PgOutputPrecheck {

  /**
   * One precheck result. error separates an error from a warning, as addNoKey uses it, and code
   * with message is what the user sees.
   */
  record Finding(boolean error, ErrorCode code, String message) { }

  /**
   * The capture Flow will create on the first extract when it does not exist:
   * the slot and/or the publication.
   */
  record Plan(boolean createsSlot, boolean createsPublication) {
    /**
     * The two common plans: Flow creates nothing, or Flow creates both the slot and the
     * publication.
     */
    static final Plan NONE = new Plan(false, false);
    static final Plan BOTH = new Plan(true, true);
  }

  /** A selected table and its extraction key, schemas unquoted. */
  record Tab(String schema, String table, boolean hasKey, List<String> key,
      Map<String, String> colMap) {
    /**
     * Shorthand for tables read back from the catalog, which carry no key and no column map.
     */
    Tab(String schema, String table, boolean hasKey) {
      this(schema, table, hasKey, List.of(), Map.of());
    }

    Tab(String schema, String table, boolean hasKey, List<String> key) {
      this(schema, table, hasKey, key, Map.of());
    }

    /**
     * The quoted schema.table is the identity every set in this class compares by, so a selected
     * table and a catalog row match only when both spell schema and table the same way.
     */
    String quoted() {
      return PostgresExtractor.quoteIdent(schema) + "." + PostgresExtractor.quoteIdent(table);
    }

    /**
     * Unquoted form, used in messages through names and as the table name given to
     * ColumnNameMap.build.
     */
    String name() {
      return schema + "." + table;
    }
  }

  /** The pg_publication facts the checks need. */
  private record Publication(boolean allTables, boolean dml, boolean viaRoot, String genCols,
      boolean owned) { }

  /** Oldest server version change data capture supports. */
  static final int MIN_TEST_DECODING_VERSION = 110000;

  /** Oldest server version the pgoutput plugin is used on. */
  static final int MIN_PGOUTPUT_VERSION = 180000;

  /** Listed objects shown in one finding, the rest summarized. */
  static final int MAX_LISTED = 10;

  /**
   * server_version_num is an integer such as 170002 for 17.2, which the MIN_ constants compare
   * against; server_version is the readable text quoted in messages.
   */
  static final String VERSION_SQL =
      "SELECT current_setting('server_version_num')::int, current_setting('server_version'), "
          + "current_setting('wal_level')";

  /** Superuser, replication-or-managed-service member, database CREATE. */
  static final String RIGHTS_SQL =
      "SELECT r.rolsuper, r.rolreplication OR EXISTS (SELECT 1 FROM pg_roles g "
          + "WHERE g.rolname IN ('rds_replication', 'azure_pg_admin', 'cloudsqlsuperuser') "
          + "AND pg_has_role(current_user, g.oid, 'MEMBER')), "
          + "has_database_privilege(current_database(), 'CREATE') "
          + "FROM pg_roles r WHERE r.rolname = current_user";

  /**
   * Counts every existing slot, not only logical ones, against the configured maximum.
   */
  static final String FREE_SLOTS_SQL =
      "SELECT count(*), current_setting('max_replication_slots')::int FROM pg_replication_slots";

  /** The publication's flags and whether the connecting user owns it. */
  static final String PUBLICATION_SQL =
      "SELECT p.puballtables, p.pubinsert, p.pubupdate, p.pubdelete, "
          + "p.pubviaroot, p.pubgencols, pg_has_role(current_user, p.pubowner, 'USAGE') "
          + "FROM pg_publication p WHERE p.pubname = ?";

  /** Which of the given tables the publication includes, listed or FOR ALL TABLES. */
  static final String MEMBERS_SQL =
      "SELECT n.nspname, c.relname FROM pg_class c "
          + "JOIN pg_namespace n ON n.oid = c.relnamespace "
          + "JOIN unnest(?::text[], ?::text[]) AS s(nsp, rel) "
          + "ON s.nsp = n.nspname AND s.rel = c.relname "
          + "WHERE EXISTS (SELECT 1 FROM pg_publication_tables pt "
          + "WHERE pt.pubname = ? AND pt.schemaname = n.nspname AND pt.tablename = c.relname) "
          + "OR EXISTS (SELECT 1 FROM pg_publication_rel r "
          + "JOIN pg_publication p ON p.oid = r.prpubid "
          + "WHERE p.pubname = ? AND r.prrelid = c.oid)";

  /** Of the given tables, the ones the connecting user owns neither directly nor by membership. */
  static final String NOT_OWNED_SQL =
      "SELECT n.nspname, c.relname FROM pg_class c "
          + "JOIN pg_namespace n ON n.oid = c.relnamespace "
          + "JOIN unnest(?::text[], ?::text[]) AS s(nsp, rel) "
          + "ON s.nsp = n.nspname AND s.rel = c.relname "
          + "WHERE NOT pg_has_role(current_user, c.relowner, 'USAGE')";

  /**
   * Every column of every given table whose replica identity is the default
   * or an index, and whether the column is in that identity.
   */
  static final String IDENTITY_SQL =
      "SELECT n.nspname, c.relname, a.attname, "
          + "EXISTS (SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid "
          + "AND CASE WHEN c.relreplident = 'i' THEN i.indisreplident ELSE i.indisprimary END "
          + "AND a.attnum = ANY((i.indkey::int2[])[0:i.indnkeyatts - 1])) FROM pg_class c "
          + "JOIN pg_namespace n ON n.oid = c.relnamespace "
          + "JOIN unnest(?::text[], ?::text[]) AS s(nsp, rel) "
          + "ON s.nsp = n.nspname AND s.rel = c.relname "
          + "JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum > 0 AND NOT a.attisdropped "
          + "WHERE c.relreplident IN ('d', 'i') ORDER BY n.nspname, c.relname, a.attnum";

  /** The given tables that are ordinary or partitioned tables and not partitions. */
  private static final String TABLES_SQL =
      "SELECT n.nspname, c.relname FROM pg_class c "
          + "JOIN pg_namespace n ON n.oid = c.relnamespace "
          + "JOIN unnest(?::text[], ?::text[]) AS s(nsp, rel) "
          + "ON s.nsp = n.nspname AND s.rel = c.relname "
          + "WHERE c.relkind IN ('r', 'p') AND NOT c.relispartition";

  /** A permanent table with a usable replica identity. */
  private static final String CAN_PUBLISH =
      "c.relpersistence = 'p' AND (c.relreplident = 'f' "
          + "OR (c.relreplident IN ('d', 'i') AND EXISTS "
          + "(SELECT 1 FROM pg_index i WHERE i.indrelid = c.oid "
          + "AND CASE WHEN c.relreplident = 'i' THEN i.indisreplident ELSE i.indisprimary END)))";

  /**
   * PUBLISHABLE_SQL and UNPUBLISHABLE_SQL split the rows TABLES_SQL finds, so a selected table
   * that is missing from the catalog, is a partition or is not a table appears in neither list.
   */
  static final String PUBLISHABLE_SQL = TABLES_SQL + " AND " + CAN_PUBLISH;

  /** Of the given tables, the ones that cannot be published. */
  static final String UNPUBLISHABLE_SQL =
      TABLES_SQL + " AND NOT (" + CAN_PUBLISH + ")";

  /** Every table the publication lists explicitly. */
  static final String LISTED_SQL =
      "SELECT n.nspname, c.relname FROM pg_publication_rel r "
          + "JOIN pg_publication p ON p.oid = r.prpubid "
          + "JOIN pg_class c ON c.oid = r.prrelid "
          + "JOIN pg_namespace n ON n.oid = c.relnamespace "
          + "WHERE p.pubname = ?";

  /** Listed members with a row filter or column list. */
  static final String FILTERED_SQL = LISTED_SQL + " AND (r.prqual IS NOT NULL OR r.prattrs IS NOT NULL)";

  /** Listed members whose persisted replica identity cannot support UPDATE or DELETE. */
  static final String NO_KEY_SQL =
      "SELECT pt.schemaname, pt.tablename FROM pg_publication_tables pt "
          + "JOIN pg_namespace n ON n.nspname = pt.schemaname "
          + "JOIN pg_class c ON c.relnamespace = n.oid AND c.relname = pt.tablename "
          + "WHERE pt.pubname = ? AND (c.relreplident = 'n' "
          + "OR (c.relreplident = 'd' AND NOT EXISTS (SELECT 1 FROM pg_index i "
          + "WHERE i.indrelid = c.oid AND i.indisprimary)) "
          + "OR (c.relreplident = 'i' AND NOT EXISTS (SELECT 1 FROM pg_index i "
          + "WHERE i.indrelid = c.oid AND i.indisreplident)))";

  /**
   * Holds only static checks and is never instantiated.
   */
  private PgOutputPrecheck() { }

  /**
   * The version row decides whether any other check runs, and the publication checks come last
   * because they reuse the rights read here. Only the keyed tables of selected are checked for
   * membership, identity and ownership.
   */
  static List<Finding> run(Connection conn, String plugin, String slot, boolean slotKnown,
      String slotPlugin, Plan plan, String publication, boolean managed,
      List<Tab> selected) throws SQLException {
    List<Finding> out = new ArrayList<>();
    // Only the exact plugin name pgoutput turns on the publication checks and makes the version
    // and wal_level findings errors; with any other plugin they are warnings.
    boolean pgoutput = "pgoutput".equals(plugin);

    // Server version and wal_level in one query.
    int version;
    String versionText;
    String walLevel;
    try (PreparedStatement ps = prepare(conn, VERSION_SQL);
        ResultSet rs = ps.executeQuery()) {
      // The query has no FROM clause, so it yields exactly one row.
      rs.next();
      version = rs.getInt(1);
      versionText = rs.getString(2);
      walLevel = rs.getString(3);
    }

    // The checks run unless pgoutput is wanted, by the plugin or the existing
    // slot, on a server older than pgoutput's minimum.
    if (!pgoutput && !"pgoutput".equals(slotPlugin) || version >= MIN_PGOUTPUT_VERSION) {
      // A server older than 11 is reported, but the other checks still run so the user sees every
      // problem at once.
      if (version < MIN_TEST_DECODING_VERSION) {
        out.add(new Finding(pgoutput, ErrorCode.PGE777,
            "Change data capture needs PostgreSQL 11 or later, and this server is "
                + versionText + "."));
      }
      // Any level other than logical, for example replica, is reported; the finding is an error
      // only for pgoutput.
      if (walLevel != null && !"logical".equals(walLevel)) {
        out.add(new Finding(pgoutput, ErrorCode.PGE778, "wal_level is " + walLevel
            + ", but change data capture needs logical. Set wal_level = logical "
            + "(Amazon RDS and Aurora: rds.logical_replication = 1; Google Cloud SQL: "
            + "cloudsql.logical_decoding = on), then restart the server."));
      }

      // Managed services grant replication through their own roles as well.
      boolean[] rights = attempt(out, "replication rights", () -> rights(conn));
      // Rights that could not be read count as not superuser, so the ownership checks below still
      // run.
      boolean superuser = rights != null && rights[0];
      // A missing or failed rights read gives no PGE779. The warning needs both no superuser and
      // no replication right, and rights[1] already includes membership in the managed-service
      // roles.
      if (rights != null && !rights[0] && !rights[1]) {
        out.add(new Finding(false, ErrorCode.PGE779, "The connecting user has no replication "
            + "rights. Grant REPLICATION, or the service's role: rds_replication on Amazon "
            + "RDS, azure_pg_admin on Azure, cloudsqlsuperuser on Google Cloud SQL."));
      }

      // slotPlugin null means the slot was looked up and not found; when slotKnown is false the
      // slot was not looked up and nothing is said about it.
      boolean slotMissing = slotKnown && slotPlugin == null;
      if (slotMissing) {
        // The warning either says Flow will create the slot or gives the statement to run, and for
        // pgoutput it adds that the publication must come first.
        out.add(new Finding(false, ErrorCode.PGE780, "Replication slot " + slot
            + " does not exist. " + (plan.createsSlot()
            ? "Flow creates it with " + plugin + " on the first extract."
            : "Create it" + (pgoutput ? " after the publication" : "") + " with "
                + createSlotSql(slot, plugin) + " before the first extract.")));
        // Only a slot still to be created needs a free entry. Example: 10 slots in use with
        // max_replication_slots 10 gives 10 >= 10 and this finding.
        int[] slots = attempt(out, "free replication slots", () -> slots(conn));
        if (slots != null && slots[0] >= slots[1]) {
          out.add(new Finding(pgoutput, ErrorCode.PGE780, "All " + slots[1]
              + " replication slots are in use (max_replication_slots), so the slot "
              + "cannot be created. Drop an unused slot or raise max_replication_slots."));
        }
      }

      // canCreate is false only when a readable rights row shows neither superuser nor database
      // CREATE. flowCreates needs both a managed publication and a plan that creates it.
      if (pgoutput) {
        // When the rights could not be read, creating the publication is
        // assumed possible.
        boolean canCreate = rights == null || superuser || rights[2];
        checkPublication(conn, publication, managed, superuser, managed && plan.createsPublication(),
            canCreate, selected, out);
      }
      return out;
    }

    // pgoutput is wanted on a server older than 18.
    out.add(new Finding(true, ErrorCode.PGE777, "The pgoutput plugin needs PostgreSQL 18 or "
        + "later, and this server is " + versionText + ". Keep test_decoding, or upgrade the "
        + "server to 18."));
    // Reached only when pgoutput is wanted, by plugin or by slot, on a server before 18; this
    // single error takes the place of all other findings.
    return out;
  }

  /**
   * Single quotes in the slot name are doubled so the literal stays intact, e.g. a'b becomes
   * 'a''b'; the plugin name is inserted as given.
   */
  static String createSlotSql(String slot, String plugin) {
    return "SELECT pg_create_logical_replication_slot('" + slot.replace("'", "''")
        + "', '" + plugin + "')";
  }

  /**
   * The statement that creates the publication over the keyed tables with the
   * options Flow needs.
   */
  static String createPublicationSql(String publication, List<Tab> selected) {
    // Unkeyed tables are dropped first. With none keyed, the statement has no FOR TABLE part and
    // creates the publication with only its options, the same three options checkPublication later
    // demands of an existing one.
    List<Tab> keyed = withKey(selected);
    return "CREATE PUBLICATION " + PostgresExtractor.quoteIdent(publication)
        + (keyed.isEmpty() ? "" : " FOR TABLE " + tableList(keyed))
        + " WITH (publish = 'insert, update, delete', publish_via_partition_root = true,"
        + " publish_generated_columns = stored)";
  }

  /** Logs and throws PGE777 when the server is older than PostgreSQL 18. */
  static void requirePgoutputVersion(Connection conn) throws Exception {
    // Uses the driver's reported major version rather than server_version_num, so 17 with any
    // minor version fails and 18 passes.
    int major = conn.getMetaData().getDatabaseMajorVersion();
    if (major < 18) {
      String detail = "The pgoutput plugin needs PostgreSQL 18 or later, and this server is "
          + major + ". Keep test_decoding, or upgrade the server to 18.";
      // The error is logged before it is thrown, and the thrown message is the PGE777-formatted
      // detail.
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.PGE777, detail);
      throw new Exception(ErrorCode.PGE777.format(detail));
    }
  }

  /**
   * Builds the pgoutput findings in a fixed order. When their read succeeds, tables that cannot be
   * published are taken out of the keyed list first, so the ownership, identity and membership
   * checks see only tables that can be added. A missing publication yields its create statement
   * and ends the checks that need its row.
   */
  private static void checkPublication(Connection conn, String publication, boolean managed,
      boolean superuser, boolean flowCreates, boolean canCreate, List<Tab> selected,
      List<Finding> out) {
    // pub is the quoted identifier for SQL text in messages; publication stays raw for the catalog
    // lookups and the prose.
    String pub = PostgresExtractor.quoteIdent(publication);
    // null means the read failed and already reported PGE787.
    Optional<Publication> found = attempt(out, "publication " + publication,
        () -> readPublication(conn, publication));
    // A failed read has already added PGE787, and with existence unknown every other publication
    // check is skipped.
    if (found == null) {
      return;
    }
    // Keyed tables the server cannot publish are reported and left out below.
    List<Tab> unpublishable = attempt(out, "tables that cannot be published",
        () -> unpublishable(conn, withKey(selected)));
    // Reported as a warning, because these tables are then left out rather than blocking the
    // extract.
    if (unpublishable != null && !unpublishable.isEmpty()) {
      out.add(new Finding(false, ErrorCode.PGE794, unpublishableMessage(unpublishable)));
    }
    // A null read reported PGE787 and names nothing as unpublishable.
    Set<String> leftOut = unpublishable == null ? Set.of()
        : unpublishable.stream().map(Tab::quoted).collect(java.util.stream.Collectors.toSet());
    // keyed keeps the configured order minus the left-out tables, and it is the list that the
    // create statement and the ownership, identity and membership checks share.
    List<Tab> keyed = withKey(selected).stream()
        .filter(t -> !leftOut.contains(t.quoted())).collect(Collectors.toList());
    // A Flow-managed publication needs the user to own it and the selected tables.
    if (managed) {
      // A publication not yet created counts as owned, so then only table ownership can be
      // reported.
      checkOwnership(conn, publication, superuser,
          found.map(Publication::owned).orElse(true), keyed, out);
    }
    // Deletes carry only the replica identity's columns, so it must cover Flow's key.
    List<Tab> uncovered = attempt(out, "replica identities", () -> identityMissesKey(conn, keyed));
    // Runs whether or not the publication exists, since the replica identity belongs to the
    // tables.
    if (uncovered != null && !uncovered.isEmpty()) {
      out.add(new Finding(true, ErrorCode.PGE789, uncoveredMessage(uncovered)));
    }

    // The publication has to exist before the replication slot is created.
    if (found.isEmpty()) {
      // The create statement lists only the publishable keyed tables.
      String create = createPublicationSql(publication, keyed);
      // Three cases. Flow creates it and may do so: a warning. Flow creates it but the user lacks
      // CREATE: PGE784 as an error. The user must create it: PGE781 as an error.
      if (flowCreates && canCreate) {
        out.add(new Finding(false, ErrorCode.PGE781, "Publication " + publication
            + " does not exist. Flow creates it before the replication slot on"
            + " the first extract: " + create));
      } else if (flowCreates) {
        out.add(new Finding(true, ErrorCode.PGE784, "Flow creates publication " + publication
            + ", which needs CREATE on the database. Grant it, or create the"
            + " publication yourself before the replication slot: " + create));
      } else {
        out.add(new Finding(true, ErrorCode.PGE781, "Publication " + publication
            + " does not exist. Create it before the replication slot: " + create));
      }
      // With no publication there are no options, members or filters to read.
      return;
    }
    Publication p = found.get();
    List<String> missing = new ArrayList<>();
    // dml is true only when insert, update and delete are all published, so any one of them
    // missing asks for all three.
    if (!p.dml()) {
      missing.add("publish = 'insert, update, delete'");
    }
    if (!p.viaRoot()) {
      missing.add("publish_via_partition_root = true");
    }
    // Only the stored setting, read as s, passes; any other pubgencols value, or null, adds the
    // option.
    if (!"s".equals(p.genCols())) {
      missing.add("publish_generated_columns = stored");
    }
    if (!missing.isEmpty()) {
      // One ALTER sets every missing option together, e.g. SET (publish_via_partition_root = true,
      // publish_generated_columns = stored).
      String alter = "ALTER PUBLICATION " + pub + " SET (" + String.join(", ", missing) + ")";
      out.add(new Finding(true, ErrorCode.PGE782, "Publication " + publication + " is missing "
          + String.join(", ", missing) + ". Run " + alter + "."));
    }

    // Built from all selected tables, keyed or not, so the filter and key checks below also cover
    // unkeyed selections.
    Set<String> selectedNames = selected.stream().map(Tab::quoted).collect(java.util.stream.Collectors.toSet());
    // Membership is asked only for keyed tables. A keyed table that no longer exists in the
    // catalog also comes back absent here.
    List<Tab> members = attempt(out, "the publication's tables",
        () -> members(conn, publication, keyed));
    if (members != null) {
      Set<String> memberNames = members.stream().map(Tab::quoted)
          .collect(java.util.stream.Collectors.toSet());
      // absent keeps keyed order, so the ADD TABLE list matches the names in the message.
      List<Tab> absent = keyed.stream().filter(t -> !memberNames.contains(t.quoted()))
          .collect(Collectors.toList());
      if (!absent.isEmpty()) {
        // A FOR ALL TABLES publication gets the SET LOGGED advice instead of an ADD TABLE
        // statement, and a listed publication gets an ADD TABLE for exactly the absent tables.
        out.add(new Finding(true, ErrorCode.PGE783, "Publication " + publication
            + " does not include " + names(absent) + ", so their changes would not be"
            + " captured. " + (p.allTables()
                ? "A FOR ALL TABLES publication skips unlogged tables: run"
                    + " ALTER TABLE ... SET LOGGED."
                : "Run " + "ALTER PUBLICATION " + pub + " ADD TABLE " + tableList(absent) + ".")));
      }
    }

    // Row filters and column lists would drop changes of the selected tables.
    List<Tab> filtered = attempt(out, "row filters and column lists",
        () -> tables(conn, FILTERED_SQL, publication));
    // FILTERED_SQL returns every filtered member of the publication, and only the selected ones
    // are reported.
    if (filtered != null) {
      List<Tab> selectedFiltered = filtered.stream()
          .filter(t -> selectedNames.contains(t.quoted())).collect(Collectors.toList());
      if (!selectedFiltered.isEmpty()) {
        // The re-add in the suggestion carries no WHERE clause or column list, which is what
        // removes the filter.
        String recreate = "ALTER PUBLICATION " + pub + " DROP TABLE "
            + tableList(selectedFiltered) + " and ALTER PUBLICATION " + pub
            + " ADD TABLE " + tableList(selectedFiltered);
        out.add(new Finding(true, ErrorCode.PGE786, "Publication " + publication
            + " filters the rows or columns of " + names(selectedFiltered)
            + ", so some of their changes would not be captured. In one transaction, "
            + "run " + recreate + "."));
      }
    }

    // Every member whose replica identity cannot carry updates and deletes:
    // an error for selected tables, a warning for the others.
    List<Tab> noKey = attempt(out, "tables without a key",
        () -> tables(conn, NO_KEY_SQL, publication));
    // A failed read skips both lists. Otherwise each member lands in exactly one list, by whether
    // its quoted name is selected.
    if (noKey != null) {
      List<Tab> noKeySelected = new ArrayList<>();
      List<Tab> noKeyOther = new ArrayList<>();
      for (Tab t : noKey) {
        (selectedNames.contains(t.quoted()) ? noKeySelected : noKeyOther).add(t);
      }
      // Each call does nothing for an empty list, so at most two PGE785 findings result.
      addNoKey(out, true, publication, noKeySelected);
      addNoKey(out, false, publication, noKeyOther);
    }
  }

  /**
   * Worded for tables that checkPublication has already removed from the keyed list.
   */
  static String unpublishableMessage(List<Tab> tabs) {
    return names(tabs) + " cannot be in the publication, so Flow leaves them out"
        + " and their changes are not captured. Make each a logged table whose"
        + " replica identity has a key (a primary key, a replica identity index,"
        + " or REPLICA IDENTITY FULL), then full-reload it.";
  }

  /**
   * Gives one ALTER TABLE ... REPLICA IDENTITY FULL for every table, not cut at MAX_LISTED as the
   * names are.
   */
  static String uncoveredMessage(List<Tab> tabs) {
    return "The replica identity of " + names(tabs) + " does not include Flow's key,"
        + " so their deletes arrive without it and cannot be applied at the destination."
        + " Run "
        + tabs.stream().map(t -> "ALTER TABLE " + t.quoted() + " REPLICA IDENTITY FULL;")
            .collect(java.util.stream.Collectors.joining(" "))
        + " Or use an index on Flow's key as the replica identity.";
  }

  /**
   * Of the given keyed tables, the ones whose replica identity misses a column
   * of Flow's key, compared by destination column name.
   */
  static List<Tab> identityMissesKey(Connection conn, List<Tab> keyed) throws SQLException {
    // Tables without key columns have nothing to cover and are not queried, and an empty remainder
    // skips the query entirely.
    List<Tab> withCols = keyed.stream().filter(t -> !t.key().isEmpty()).collect(Collectors.toList());
    if (withCols.isEmpty()) {
      return List.of();
    }
    Map<String, List<String>> columns = new HashMap<>();
    Map<String, List<String>> identity = new HashMap<>();
    // Rows come ordered by table and attribute number, so each table's column list keeps catalog
    // order.
    try (PreparedStatement ps = withTables(conn, IDENTITY_SQL, withCols);
        ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        // Rows are grouped by quoted name so they match the selected Tab's quoted().
        String tab = new Tab(rs.getString(1), rs.getString(2), false).quoted();
        // Both the column list and the identity list hold names passed through
        // ConfigTabList.encode.
        String col = ConfigTabList.encode(rs.getString(3));
        columns.computeIfAbsent(tab, k -> new ArrayList<>()).add(col);
        if (rs.getBoolean(4)) {
          identity.computeIfAbsent(tab, k -> new ArrayList<>()).add(col);
        }
      }
    }
    return withCols.stream().filter(t -> {
      List<String> ident = identity.get(t.quoted());
      // The query keeps only replica identities d and i, so tables with FULL or NOTHING yield no
      // rows. A default identity without a primary key yields columns but no identity ones. In
      // every such case ident is null and the table is not returned.
      if (ident == null) {
        // No identity columns, which PGE785 reports.
        return false;
      }
      // Key and identity columns are both mapped to destination names before comparing, using the
      // table's column map.
      ColumnNameMap names = ColumnNameMap.build(columns.get(t.quoted()), null, t.name(), t.colMap());
      Set<String> covered = ident.stream().map(names::destFor).collect(java.util.stream.Collectors.toSet());
      // A key column whose destination is null is ignored. Example: key [id, region] and identity
      // {id}: if region maps to a destination not in covered, the table is returned.
      return t.key().stream().map(names::destFor).anyMatch(d -> d != null && !covered.contains(d));
    }).collect(Collectors.toList());
  }

  /** Superusers skip the checks; otherwise the publication and the tables must be owned. */
  private static void checkOwnership(Connection conn, String publication, boolean superuser,
      boolean pubOwned, List<Tab> keyed, List<Finding> out) {
    // Superusers skip the table query, so notOwned is empty; a failed query leaves it null, and
    // only the publication part can then be reported.
    List<Tab> notOwned = superuser ? List.of()
        : attempt(out, "table ownership", () -> notOwned(conn, keyed));
    List<String> parts = new ArrayList<>();
    // pubOwned comes from pg_has_role with USAGE, so membership in the owning role counts as
    // owning.
    if (!superuser && !pubOwned) {
      parts.add("publication " + publication);
    }
    if (notOwned != null && !notOwned.isEmpty()) {
      parts.add("the selected tables " + names(notOwned));
    }
    // Both kinds of missing ownership go into one PGE784 error, joined by and.
    if (!parts.isEmpty()) {
      out.add(new Finding(true, ErrorCode.PGE784, "Flow manages the publication's tables,"
          + " which needs the connecting user to own " + String.join(" and ", parts)
          + ". Make that user the owner, or turn off Flow-managed publication and add the"
          + " tables yourself."));
    }
  }

  /** Selected tables are an error, other members a warning. */
  private static void addNoKey(List<Finding> out, boolean error, String publication, List<Tab> tabs) {
    if (tabs.isEmpty()) {
      return;
    }
    // The warning for other members adds the phrase about tables Flow does not replicate; both
    // findings share code PGE785.
    out.add(new Finding(error, ErrorCode.PGE785, "Publication " + publication
        + " includes " + (error ? "" : "tables Flow does not replicate, ")
        + names(tabs) + ", which have no primary key or have REPLICA IDENTITY NOTHING,"
        + " so their updates and deletes fail at the source. Add a primary key, set"
        + " REPLICA IDENTITY FULL, or remove them from the publication."));
  }

  /**
   * The checked, not dropped, delta-extracted tables of the database, with
   * their keys and column maps.
   */
  static List<Tab> selectedTables(ConfigManager cm, String db) {
    // Returns an empty list when there is no configuration or no table section.
    List<Tab> out = new ArrayList<>();
    Map<String, Map<String, String>> section =
        cm == null ? null : cm.getConfigSection(ConfigManager.CONFIG_SECTION_TABLE);
    if (section == null) {
      return out;
    }
    ConfigTabList ct = new ConfigTabList(cm);
    for (Map.Entry<String, Map<String, String>> e : section.entrySet()) {
      // t[0] is compared with the database, and t[1] and t[2] become schema and table; a key
      // missing either part is skipped.
      String[] t = ConfigTabList.splitConfigKey(e.getKey());
      // A null db accepts every database. A table is kept only if it is checked, is not marked
      // dropped with Y, and is extracted by delta.
      if (t[1] == null || t[2] == null || (db != null && !db.equals(t[0]))
          || !ct.isChecked(e.getKey()) || "Y".equals(e.getValue().get("dropped"))
          || !ct.isExtractDelta(e.getKey())) {
        continue;
      }
      // pkey is a comma list whose names are trimmed, so "id, region" becomes [id, region]; a
      // blank value means no key.
      String key = e.getValue().get("pkey");
      boolean hasKey = key != null && !key.trim().isEmpty();
      out.add(new Tab(t[1], t[2], hasKey,
          hasKey ? Arrays.stream(key.split(",")).map(String::trim).collect(Collectors.toList()) : List.of(),
          ct.getColMap(e.getKey())));
    }
    return out;
  }

  /** A catalog query that may fail. */
  @FunctionalInterface
  private interface Query<T> {
    /**
     * Lets attempt run lambdas that throw SQLException.
     */
    T get() throws SQLException;
  }

  /**
   * Run one catalog query whose failure must not cost the other findings.
   * Null means the check could not run, and PGE787 already says so; a null
   * is never read as an answer.
   */
  private static <T> T attempt(List<Finding> out, String what, Query<T> query) {
    // Only SQLException is caught, and its message becomes a PGE787 warning; a runtime exception
    // still escapes to the caller of run.
    try {
      return query.get();
    } catch (SQLException ex) {
      out.add(new Finding(false, ErrorCode.PGE787, "Could not check " + what
          + ": " + ex.getMessage()));
      return null;
    }
  }

  /**
   * Returns superuser, replication or managed role, and database CREATE, in that order; null when
   * current_user has no pg_roles row.
   */
  private static boolean[] rights(Connection conn) throws SQLException {
    try (PreparedStatement ps = prepare(conn, RIGHTS_SQL);
        ResultSet rs = ps.executeQuery()) {
      return rs.next() ? new boolean[] {rs.getBoolean(1), rs.getBoolean(2), rs.getBoolean(3)}
          : null;
    }
  }

  /**
   * Returns slots in use and max_replication_slots. An aggregate without GROUP BY returns one row,
   * so the null branch is not reached.
   */
  private static int[] slots(Connection conn) throws SQLException {
    try (PreparedStatement ps = prepare(conn, FREE_SLOTS_SQL);
        ResultSet rs = ps.executeQuery()) {
      return rs.next() ? new int[] {rs.getInt(1), rs.getInt(2)} : null;
    }
  }

  /** Whether the publication exists; a failed read throws. */
  static boolean publicationExists(Connection conn, String publication) throws SQLException {
    // Unlike checkPublication, this lets SQLException propagate instead of turning it into PGE787.
    return readPublication(conn, publication).isPresent();
  }

  private static Optional<Publication> readPublication(Connection conn, String publication)
      throws SQLException {
    // The name is bound as a text parameter, so it is compared with pubname exactly as given.
    try (PreparedStatement ps = prepare(conn, PUBLICATION_SQL)) {
      ps.setString(1, publication);
      try (ResultSet rs = ps.executeQuery()) {
        if (!rs.next()) {
          return Optional.empty();
        }
        // The three publish flags are collapsed into dml here; owned uses USAGE, so role
        // membership counts.
        return Optional.of(new Publication(rs.getBoolean(1),
            rs.getBoolean(2) && rs.getBoolean(3) && rs.getBoolean(4),
            rs.getBoolean(5), rs.getString(6), rs.getBoolean(7)));
      }
    }
  }

  private static List<Tab> notOwned(Connection conn, List<Tab> selected) throws SQLException {
    // Empty input skips the query and returns no tables.
    if (selected.isEmpty()) {
      return List.of();
    }
    try (PreparedStatement ps = withTables(conn, NOT_OWNED_SQL, selected)) {
      return read(ps);
    }
  }

  /** Of the given keyed tables, the ones that can be published, in the given order. */
  static List<Tab> publishable(Connection conn, List<Tab> keyed) throws SQLException {
    if (keyed.isEmpty()) {
      return List.of();
    }
    Set<String> ok;
    // Catalog rows come back in catalog order, and the filter below restores the caller's order.
    try (PreparedStatement ps = withTables(conn, PUBLISHABLE_SQL, keyed)) {
      ok = read(ps).stream().map(Tab::quoted).collect(java.util.stream.Collectors.toSet());
    }
    return keyed.stream().filter(t -> ok.contains(t.quoted())).collect(Collectors.toList());
  }

  /** Of the given keyed tables, the ones that cannot be published. */
  static List<Tab> unpublishable(Connection conn, List<Tab> keyed) throws SQLException {
    if (keyed.isEmpty()) {
      return List.of();
    }
    // Empty input returns early above, so the unnest arrays are never empty here.
    try (PreparedStatement ps = withTables(conn, UNPUBLISHABLE_SQL, keyed)) {
      return read(ps);
    }
  }

  /** Every table the publication lists, selected or not. */
  static List<Tab> listed(Connection conn, String publication) throws SQLException {
    return tables(conn, LISTED_SQL, publication);
  }

  /**
   * Of the given tables, the ones the publication already includes, whether
   * listed directly or through a publication that covers all tables.
   */
  static List<Tab> members(Connection conn, String publication, List<Tab> keyed)
      throws SQLException {
    // Empty input returns no members, so nothing is reported absent.
    if (keyed.isEmpty()) {
      return List.of();
    }
    try (PreparedStatement ps = withTables(conn, MEMBERS_SQL, keyed)) {
      // Parameters 1 and 2 are the table arrays; 3 and 4 both take the publication name, one for
      // each EXISTS branch.
      ps.setString(3, publication);
      ps.setString(4, publication);
      return read(ps);
    }
  }

  /** Binds the two parallel schema/table arrays the queries above unnest. */
  private static PreparedStatement withTables(Connection conn, String sql, List<Tab> tabs)
      throws SQLException {
    PreparedStatement ps = prepare(conn, sql);
    try {
      // The two arrays are parallel: unnest pairs element i of each, so schema and table must come
      // from the same order of tabs.
      ps.setArray(1, conn.createArrayOf("text", tabs.stream().map(Tab::schema).toArray()));
      ps.setArray(2, conn.createArrayOf("text", tabs.stream().map(Tab::table).toArray()));
      return ps;
    } catch (SQLException e) {
      // The caller's try-with-resources never receives the statement when binding fails, so it is
      // closed here before rethrowing.
      ps.close();
      throw e;
    }
  }

  private static List<Tab> tables(Connection conn, String sql, String publication)
      throws SQLException {
    try (PreparedStatement ps = prepare(conn, sql)) {
      // Every query used here has one placeholder, the publication name.
      ps.setString(1, publication);
      return read(ps);
    }
  }

  private static List<Tab> read(PreparedStatement ps) throws SQLException {
    List<Tab> out = new ArrayList<>();
    try (ResultSet rs = ps.executeQuery()) {
      while (rs.next()) {
        // Only schema and table are read, so rows never carry a key and hasKey is false.
        out.add(new Tab(rs.getString(1), rs.getString(2), false));
      }
    }
    return out;
  }

  static List<Tab> withKey(List<Tab> tabs) {
    return tabs.stream().filter(Tab::hasKey).collect(Collectors.toList());
  }

  static String tableList(List<Tab> tabs) {
    // Joins every quoted name for SQL text, without the MAX_LISTED cut that names applies.
    return tabs.stream().map(Tab::quoted).collect(java.util.stream.Collectors.joining(", "));
  }

  static String names(List<Tab> tabs) {
    // Example: 12 tables show the first 10 names followed by "and 2 more"; 10 or fewer show all of
    // them.
    String shown = tabs.stream().limit(MAX_LISTED).map(Tab::name)
        .collect(java.util.stream.Collectors.joining(", "));
    return tabs.size() > MAX_LISTED
        ? shown + " and " + (tabs.size() - MAX_LISTED) + " more" : shown;
  }

  private static PreparedStatement prepare(Connection conn, String sql) throws SQLException {
    PreparedStatement ps = conn.prepareStatement(sql);
    // Every statement gets a 10-second query timeout, so a stalled catalog query ends as an
    // SQLException, which attempt reports as PGE787.
    ps.setQueryTimeout(10);
    return ps;
  }
}
