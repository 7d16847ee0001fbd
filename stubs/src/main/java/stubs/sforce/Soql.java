/*
 * Stand-in for tests and local runs: the SOQL subset of the Salesforce stand-in.
 *   SELECT f1, f2 FROM Obj [WHERE cond] [ORDER BY f [ASC|DESC], ...] [LIMIT n]
 * cond joins comparisons (= != <> < <= > >= LIKE, [NOT] IN (...)) with AND, OR, NOT and
 * parentheses; literals are 'quoted text', numbers, true/false/null, dates and datetimes
 * (2024-01-31T10:05:00Z). Names are matched without regard to case, literals are read as the
 * field's type, and rows come back in Id order unless ORDER BY says otherwise. The Bulk and REST
 * handlers run it against SObjects; query leaves rows marked IsDeleted out, queryAll keeps them.
 */
package stubs.sforce;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Soql {

  private static final Pattern TOKEN = Pattern.compile(
      "\\s*(?:('(?:[^'\\\\]|\\\\.)*')|([A-Za-z_][A-Za-z0-9_.]*)|([-+]?[0-9][0-9A-Za-z:.+\\-]*)|(<=|>=|!=|<>|[=<>(),]))");

  private final SObjects store;
  final SObjects.SObj obj;
  final List<SObjects.Field> fields = new ArrayList<>();
  private Predicate<Map<String, Object>> where = r -> true;
  private Comparator<Map<String, Object>> order;
  private int limit = Integer.MAX_VALUE;

  private final List<String> toks = new ArrayList<>();
  private final List<Boolean> quoted = new ArrayList<>();
  private int p;

  @SuppressWarnings({"unchecked", "rawtypes"})
  Soql(String q, SObjects store) {
    this.store = store;
    Matcher m = TOKEN.matcher(q);
    int at = 0;
    while (at < q.length() && !q.substring(at).isBlank()) {
      if (!m.find(at) || m.start() != at) {
        throw new IllegalArgumentException("unexpected token at " + at + ": " + q.substring(at));
      }
      String s = m.group(1);
      toks.add(s != null ? s.substring(1, s.length() - 1).replaceAll("\\\\(.)", "$1") : m.group().trim());
      quoted.add(s != null);
      at = m.end();
    }
    expect("SELECT");
    List<String> names = new ArrayList<>();
    do {
      names.add(word());
    } while (accept(","));
    expect("FROM");
    obj = store.get(word());
    for (String n : names) {
      fields.add(obj.field(n));
    }
    if (accept("WHERE")) {
      where = or();
    }
    if (accept("ORDER")) {
      expect("BY");
      do {
        SObjects.Field f = obj.field(word());
        Comparator<Map<String, Object>> c = Comparator.comparing(r -> (Comparable) r.get(f.name),
            Comparator.nullsFirst(Comparator.naturalOrder()));
        // Only ASC and DESC are read. The NULLS FIRST and NULLS LAST options that Salesforce
        // accepts are left in place and end in the unexpected-token error below.
        if (accept("DESC")) {
          c = c.reversed();
        } else {
          accept("ASC");
        }
        order = order == null ? c : order.thenComparing(c);
      } while (accept(","));
    }
    if (accept("LIMIT")) {
      limit = Integer.parseInt(word());
    }
    // Clauses that Salesforce also allows, such as OFFSET or GROUP BY, are never parsed and fail
    // here.
    if (p < toks.size()) {
      throw new IllegalArgumentException("unexpected token: " + toks.get(p));
    }
  }

  /** The matching rows (whole rows; callers write out the selected fields). */
  List<Map<String, Object>> run(boolean all) {
    List<Map<String, Object>> out = new ArrayList<>();
    synchronized (store) {
      for (Map<String, Object> r : obj.rows.values()) {
        if ((all || !Boolean.TRUE.equals(r.get("IsDeleted"))) && where.test(r)) {
          out.add(new LinkedHashMap<>(r));
        }
      }
    }
    if (order != null) {
      out.sort(order);
    }
    return out.size() > limit ? out.subList(0, limit) : out;
  }

  private Predicate<Map<String, Object>> or() {
    Predicate<Map<String, Object>> a = and();
    while (accept("OR")) {
      a = a.or(and());
    }
    return a;
  }

  private Predicate<Map<String, Object>> and() {
    Predicate<Map<String, Object>> a = not();
    while (accept("AND")) {
      a = a.and(not());
    }
    return a;
  }

  private Predicate<Map<String, Object>> not() {
    if (accept("NOT")) {
      return not().negate();
    }
    if (accept("(")) {
      Predicate<Map<String, Object>> a = or();
      expect(")");
      return a;
    }
    SObjects.Field f = obj.field(word());
    boolean negate = accept("NOT");
    if (accept("IN")) {
      expect("(");
      List<Object> vals = new ArrayList<>();
      do {
        vals.add(literal(f));
      } while (accept(","));
      expect(")");
      Predicate<Map<String, Object>> in = r -> vals.stream().anyMatch(v -> cmp(r.get(f.name), v) == 0);
      return negate ? in.negate() : in;
    }
    if (negate) {
      throw new IllegalArgumentException("expecting IN after NOT");
    }
    String op = word().toUpperCase();
    if (op.equals("LIKE")) {
      // Backslash escapes were already removed when the query was split into tokens, so \% and \_
      // still act as wildcards here, while Salesforce matches them as a literal percent sign and
      // underscore.
      Pattern like = Pattern.compile(("\\Q" + toks.get(p++) + "\\E").replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q"),
          Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
      return r -> r.get(f.name) != null && like.matcher(r.get(f.name).toString()).matches();
    }
    Object v = literal(f);
    switch (op) {
      case "=":
        return r -> cmp(r.get(f.name), v) == 0;
      case "!=":
      case "<>":
        return r -> cmp(r.get(f.name), v) != 0;
      case "<":
        return r -> r.get(f.name) != null && v != null && cmp(r.get(f.name), v) < 0;
      case "<=":
        return r -> r.get(f.name) != null && v != null && cmp(r.get(f.name), v) <= 0;
      case ">":
        return r -> r.get(f.name) != null && v != null && cmp(r.get(f.name), v) > 0;
      case ">=":
        return r -> r.get(f.name) != null && v != null && cmp(r.get(f.name), v) >= 0;
      default:
        throw new IllegalArgumentException("unexpected operator: " + op);
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static int cmp(Object a, Object b) {
    if (a == null || b == null) {
      return a == b ? 0 : (a == null ? -1 : 1);
    }
    // For String values this is a case-sensitive compareTo, while Salesforce matches text in =, !=
    // and IN without regard to case.
    return ((Comparable) a).compareTo(b);
  }

  private Object literal(SObjects.Field f) {
    boolean q = p < quoted.size() && quoted.get(p);
    String s = word();
    return !q && s.equalsIgnoreCase("null") ? null : SObjects.coerce(f, s);
  }

  private String word() {
    if (p >= toks.size()) {
      throw new IllegalArgumentException("unexpected end of query");
    }
    return toks.get(p++);
  }

  private boolean accept(String w) {
    if (p < toks.size() && !quoted.get(p) && toks.get(p).equalsIgnoreCase(w)) {
      p++;
      return true;
    }
    return false;
  }

  private void expect(String w) {
    if (!accept(w)) {
      throw new IllegalArgumentException("expecting " + w + " at " + (p < toks.size() ? toks.get(p) : "end"));
    }
  }
}
