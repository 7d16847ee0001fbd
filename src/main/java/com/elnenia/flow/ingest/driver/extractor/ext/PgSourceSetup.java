/*
 * Prepares a PostgreSQL source before extraction and keeps its publication in step with the
 * selected tables. ensure() runs first and decides whether the run reads from the replication
 * slot. It creates the missing publication for pgoutput, then the missing slot, each only when the
 * matching managed flag allows it. reconcile() then adds the missing tables to an existing
 * publication and drops extra ones only when the publication carries Flow's comment. Both build
 * their checks from publishable(), and both route every statement they run through execute().
 * Every failure goes through failure(), which logs the error and names the statements the user
 * must run.
 */
package com.elnenia.flow.ingest.driver.extractor.ext;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Ensures that the {@link PgOutputPrecheck preconditions} of a logical decoding extraction hold,
 * creating the replication slot and the publication that are missing when Flow is allowed to,
 * and otherwise failing with the statements the user has to run.
 *
 * <p>What is created is marked through {@code obj_description}, the standard object comment:
 * {@link #FLOW_MARK} on a publication means Flow created it and may change it, anything else
 * means the user owns it. A slot is never marked; whether it belongs to this source is checked
 * through {@link PostgresExtractor#readSlotPlugin}.
 */
final class PgSourceSetup {

   /** The comment a publication carries when Flow created it. */
   static final String FLOW_MARK = "Created by SingleStore Flow";

   // Per statement timeout for the statements Flow runs on the source.
   static final int CREATE_TIMEOUT_SECONDS = 60;

   /**
    * The two placeholders take the slot name and the plugin, bound as strings by execute; the text
    * shown to the user is the separate slotSql.
    */
   static final String CREATE_SLOT_SQL = "SELECT pg_create_logical_replication_slot(?, ?)";

   /**
    * coalesce turns a publication without a comment into an empty string, so mark() can tell three
    * cases apart: no row (no publication), "" or another comment (user-owned), and FLOW_MARK.
    */
   static final String MARK_SQL =
      "SELECT coalesce(obj_description(oid, 'pg_publication'), '') "
         + "FROM pg_publication WHERE pubname = ?";

   /** SQLSTATE duplicate_object: the object already exists. */
   private static final String DUPLICATE_OBJECT = "42710";

   private PgSourceSetup() {
   }

   /**
    * Brings the source to a state Flow can extract, then returns. A missing publication
    * (for {@code pgoutput}) and a missing slot are created when Flow manages them; a new slot
    * is confirmed to belong to this source's database.
    *
    * @param selected the catalogued tables the extraction captures
    * @return whether the run extracts through the slot
    * @throws Exception if a precondition fails and Flow cannot fix it
    */
   static boolean ensure(Connection conn, String slot, String plugin, boolean slotManaged,
         String publication, boolean managed, boolean bookmark, List<PgOutputPrecheck.Tab> selected)
         throws Exception {
      // With nothing selected or an unsupported plugin the source is left untouched and the run
      // does not use the slot.
      if (selected.isEmpty() || !PostgresExtractor.SUPPORTED_PLUGINS.contains(plugin)) {
         return false;
      }
      String slotPlugin = PostgresExtractor.readSlotPlugin(conn, slot);
      boolean slotExists = slotPlugin != null;

      // A run resuming from a bookmark creates nothing; it only needs the slot to exist.
      if (bookmark) {
         // A missing slot here yields false rather than an error, and nothing is checked or
         // created.
         return slotExists;
      }
      // An existing slot that uses another plugin is left alone.
      if (slotExists && !slotPlugin.equals(plugin)) {
         throw failure(ErrorCode.PGE790,
            "Replication slot " + slot + " uses " + slotPlugin + ", but the source is set to "
            + plugin + ". Set the source's plugin to " + slotPlugin + ", or use a slot created "
            + "with " + plugin + '.');
      }
      // The statement shown to the user for creating the slot.
      String slotSql = PgOutputPrecheck.createSlotSql(slot, plugin);
      String pubSql = null;
      if ("pgoutput".equals(plugin)) {
         PgOutputPrecheck.requirePgoutputVersion(conn);
         boolean pubExists = PgOutputPrecheck.publicationExists(conn, publication);
         // The selection is checked whenever anything is to be created.
         if (!pubExists || !slotExists) {
            List<PgOutputPrecheck.Tab> publishable =
               publishable(conn, selected, PgSourceSetup::warn);
            if (!pubExists) {
               pubSql = PgOutputPrecheck.createPublicationSql(publication, publishable);
            }
         }
      }
      // Everything still to be run, for the failure messages.
      String[] toRun = Stream.of(pubSql, slotExists ? null : slotSql)
         .filter(Objects::nonNull).toArray(String[]::new);
      // This check comes before any statement is run, so an unmanaged missing slot leaves the
      // publication uncreated as well.
      if (!slotExists && !slotManaged) {
         throw failure(ErrorCode.PGE793,
            "Replication slot " + slot + " does not exist, and Flow is set to use an existing slot.",
            toRun);
      }

      if (pubSql != null) {
         if (!managed) {
            throw failure(ErrorCode.PGE781, "Publication " + publication + " does not exist.", toRun);
         }
         // With create set, a publication that already exists by the time this runs is accepted
         // instead of failing the run, but it was made elsewhere, so it is not marked below.
         boolean created = execute(conn, pubSql, List.of(), pubSql, true, toRun);
         // Mark the publication as Flow's own.
         String mark = "COMMENT ON PUBLICATION " + PostgresExtractor.quoteIdent(publication)
            + " IS '" + FLOW_MARK + "'";
         // The mark is applied only right after Flow creates the publication, so a publication the
         // user made is never marked here.
         if (created) {
            execute(conn, mark, List.of(), mark, true, mark);
         }
      }

      if (!slotExists) {
         execute(conn, CREATE_SLOT_SQL, List.of(slot, plugin), slotSql, true, slotSql);
         // The slot is read back because a 42710 from a slot of the same name in another database
         // is tolerated by execute, and only this lookup shows it is not usable here.
         if (PostgresExtractor.readSlotPlugin(conn, slot) == null) {
            // The slot exists, but is not visible from this source's database.
            throw failure(ErrorCode.PGE790,
               "Replication slot " + slot
                  + " belongs to another database. Set a slot name of its own for this source,"
                  + " then run the extract again.");
         }
      }
      return true;
   }

   /**
    * The selected tables the publication can be built from. Tables that cannot be published are
    * reported through {@code warn}; a table whose replica identity misses its key fails the run.
    *
    * @param warn the channel the unpublishable-table warning goes through
    */
   static List<PgOutputPrecheck.Tab> publishable(
      Connection conn, List<PgOutputPrecheck.Tab> selected, BiConsumer<ErrorCode, String> warn
   ) throws Exception {
      // The order matters: unpublishable tables are warned about and left out before the identity
      // check, so only tables that go into the publication can fail the run.
      List<PgOutputPrecheck.Tab> keyed = PgOutputPrecheck.withKey(selected);
      List<PgOutputPrecheck.Tab> unpublishable = PgOutputPrecheck.unpublishable(conn, keyed);
      if (!unpublishable.isEmpty()) {
         warn.accept(ErrorCode.PGE794, PgOutputPrecheck.unpublishableMessage(unpublishable));
      }
      List<PgOutputPrecheck.Tab> publishable = PgOutputPrecheck.publishable(conn, keyed);
      // A table whose identity does not cover its key is stopped here.
      List<PgOutputPrecheck.Tab> uncovered =
         PgOutputPrecheck.identityMissesKey(conn, publishable);
      if (!uncovered.isEmpty()) {
         throw failure(ErrorCode.PGE789, PgOutputPrecheck.uncoveredMessage(uncovered));
      }
      return publishable;
   }

   /**
    * Reconciles the publication against the selection. Tables missing from the publication are
    * added when Flow manages it, and otherwise fail the run with the statement to add them.
    *
    * <p>Tables in the publication but not in the selection are dropped only where the mark says
    * Flow created the publication; otherwise they are reported through {@code warn}.
    *
    * @param captured whether the table has extracted rows before
    * @param warn the channel the list of extra tables goes through
    * @return the captured tables added back to the publication: their changes made while they
    *    were out were not captured, so the caller marks them for reload
    * @throws Exception if a table is missing and Flow cannot put it back
    */
   static List<PgOutputPrecheck.Tab> reconcile(
      Connection conn, String publication, boolean managed, List<PgOutputPrecheck.Tab> selected,
      Predicate<PgOutputPrecheck.Tab> captured, BiConsumer<ErrorCode, String> warn
   ) throws Exception {
      // The desired list is computed first, so its warnings and any PGE789 failure occur even when
      // the publication turns out to be missing.
      List<PgOutputPrecheck.Tab> desired = publishable(conn, selected, warn);
      String mark = mark(conn, publication);
      if (mark == null) {
         // The publication does not exist.
         if (desired.isEmpty()) {
            // With no publication and nothing to publish there is nothing to add or drop, so no
            // table counts as lost.
            return List.of();
         }
         throw failure(ErrorCode.PGE781, "Publication " + publication + " does not exist.",
            PgOutputPrecheck.createPublicationSql(publication, desired));
      }
      String pub = PostgresExtractor.quoteIdent(publication);

      // Membership is compared on quoted names, so a table matches only when both sides quote it
      // the same way.
      Set<String> members = quoted(PgOutputPrecheck.members(conn, publication, desired));
      List<PgOutputPrecheck.Tab> missing = desired.stream()
         .filter(t -> !members.contains(t.quoted())).collect(Collectors.toList());
      // Built even when nothing is missing, but used only when the list is non-empty.
      String add = "ALTER PUBLICATION " + pub + " ADD TABLE "
         + PgOutputPrecheck.tableList(missing);
      // An unmanaged publication returns before the extra-table check, so its extra tables are
      // neither dropped nor reported.
      if (!managed) {
         // All tables in one statement.
         if (!missing.isEmpty()) {
            throw failure(ErrorCode.PGE783,
               "Publication " + publication + " does not include "
                  + PgOutputPrecheck.names(missing) + ", so their changes would not be captured.",
               add);
         }
         return List.of();
      }
      List<PgOutputPrecheck.Tab> lost = List.of();
      if (!missing.isEmpty()) {
         // create is false here, so a 42710 from this statement fails the run like any other
         // error.
         execute(conn, add, List.of(), add, false, add);
         // Only tables that extracted rows before count as lost; a new table added for the first
         // time needs no reload.
         lost = missing.stream().filter(captured).collect(Collectors.toList());
         if (!lost.isEmpty()) {
            Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.PGE792,
               "Flow added " + PgOutputPrecheck.names(lost) + " back to publication " + publication
               + ". Changes made while they were out of it were not captured, so Flow marked "
               + "them for reload; run a new-table sync to reload them.");
         }
      }

      Set<String> wanted = quoted(desired);
      // Compared against desired, not selected, so a selected table that cannot be published also
      // counts as extra.
      List<PgOutputPrecheck.Tab> extra = PgOutputPrecheck.listed(conn, publication).stream()
         .filter(t -> !wanted.contains(t.quoted())).collect(Collectors.toList());
      if (!extra.isEmpty()) {
         String drop = "ALTER PUBLICATION " + pub + " DROP TABLE "
            + PgOutputPrecheck.tableList(extra);
         // The comment must equal FLOW_MARK exactly; any other text means the user owns the
         // publication and it is only warned about.
         if (FLOW_MARK.equals(mark)) {
            execute(conn, drop, List.of(), drop, false, drop);
         } else {
            warn.accept(ErrorCode.PGE795,
               "Publication " + publication + " also includes " + PgOutputPrecheck.names(extra)
               + ", which Flow does not capture. Flow did not create the publication, so it leaves them. "
               + "To stop sending their changes, run " + drop + "; or, to let Flow drop them itself, run "
               + "COMMENT ON PUBLICATION " + pub + " IS '" + FLOW_MARK + "';");
         }
      }
      return lost;
   }

   private static String mark(Connection conn, String publication) throws SQLException {
      try (PreparedStatement ps = conn.prepareStatement(MARK_SQL)) {
         ps.setString(1, publication);
         try (ResultSet rs = ps.executeQuery()) {
            // Because of coalesce, an existing publication never yields null here, so null means
            // only that the row is missing.
            return rs.next() ? rs.getString(1) : null;
         }
      }
   }

   /**
    * Passed as the BiConsumer from ensure, so publishable's warnings go straight to the log there.
    */
   private static void warn(ErrorCode code, String message) {
      Central.log(LogMessage.LOG_TYPE.WARNING, code, message);
   }

   /** The quoted names of the tables. */
   private static Set<String> quoted(List<PgOutputPrecheck.Tab> tabs) {
      return tabs.stream().map(PgOutputPrecheck.Tab::quoted).collect(Collectors.toSet());
   }

   /**
    * Runs one statement with the per-statement timeout. With {@code create} set, SQLSTATE
    * 42710 (the object already exists) is tolerated and false is returned.
    *
    * @param shown the statement as shown in the success log and the failure hint
    * @param toRun the statements the failure hint asks the user to run
    */
   private static boolean execute(
      Connection conn, String sql, List<String> params, String shown, boolean create,
      String... toRun
   ) throws Exception {
      try (PreparedStatement ps = conn.prepareStatement(sql)) {
         // The timeout applies to each statement separately, so a blocked CREATE or ALTER fails
         // after CREATE_TIMEOUT_SECONDS instead of stalling the run.
         ps.setQueryTimeout(CREATE_TIMEOUT_SECONDS);
         for (int i = 0; i < params.size(); i++) {
            ps.setString(i + 1, params.get(i));
         }
         ps.execute();
      } catch (SQLException ex) {
         // A tolerated duplicate returns before the INFO log, so "Ran" is logged only for
         // statements that actually succeeded.
         if (create && DUPLICATE_OBJECT.equals(ex.getSQLState())) {
            return false;
         }
         throw failure(ErrorCode.PGE790, "Flow could not run " + shown + ": " + ex.getMessage(), toRun);
      }
      Central.log(LogMessage.LOG_TYPE.INFO, ErrorCode.PGE791, "Ran " + shown);
      return true;
   }

   private static Exception failure(ErrorCode code, String reason, String... toRun) {
      // The statements to run, if any, are appended to the reason.
      String detail = toRun.length == 0 ? reason
         : reason + " Run " + (toRun.length > 1 ? "these statements" : "this statement")
            + " on the source, then run the extract again: " + String.join("; ", toRun) + ";";
      // The failure is logged here and also returned, so callers throw it without logging again.
      Central.log(LogMessage.LOG_TYPE.ERROR, code, detail);
      return new Exception(code.format(detail));
   }
}
