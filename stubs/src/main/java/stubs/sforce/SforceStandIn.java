/*
 * Stand-in for Salesforce, used in tests and local runs; it binds 127.0.0.1 only and speaks
 * HTTPS with a self-signed certificate (SAN 127.0.0.1, localhost; one per JVM) that it writes at
 * start into <dir>/sforce-keystore.p12, with the certificate alone in <dir>/sforce-truststore.p12
 * (PKCS12, password changeit) for the client's javax.net.ssl.trustStore. It answers the calls of the
 * rds.sforce extractor, whose host setting is 127.0.0.1:<port>:
 *   POST /services/oauth2/token            password grant (username, password, client_id,
 *                                          client_secret) or JWT bearer grant (RS256 assertion
 *                                          signed with a key registered for its iss)
 *   GET  /services/data/vNN/sobjects        object list; .../sobjects/{obj}/describe field list
 *   GET  /services/data/vNN/query?q=        SOQL (Soql), paged by nextRecordsUrl
 *        /services/data/vNN/queryAll?q=     the same, with rows marked IsDeleted
 *   Bulk API 1.0 under /services/async/NN/job: create a query or queryAll job (with
 *   Sforce-Enable-PKChunking: chunkSize=N the batch is split into Id-range batches and itself
 *   left NotProcessed), add a batch (the SOQL), list batches, list a batch's results, get the
 *   CSV result, close the job. Batches run when they are added.
 * REST answers are pretty-printed (two-space indent, "key" : value) when X-PrettyPrint: 1 is
 * sent. Objects and rows live in memory (SObjects), set up through the methods below or a JSON
 * file:
 *   {"users": {"user": "password"}, "clients": {"consumerKey": "consumerSecret"},
 *    "jwtClients": {"consumerKey": "<base64 X.509 public key>"}, "pageSize": 2000,
 *    "objects": [{"name": "Account", "keyPrefix": "001", "replicateable": true,
 *      "pkChunking": true, "fields": ["Name:string:80", "Amount:currency:18:2"],
 *      "records": [{"Name": "Acme", "Amount": 12.5}]}]}
 * A field is name:type[:n[:scale]], n being the length of text types and the precision of numbers.
 *
 * Start by hand: java stubs.sforce.SforceStandIn port=9106 data=sforce.json dir=.
 */
package stubs.sforce;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/**
 * Serves a fake Salesforce over HTTPS on the loopback address from a cached pool of daemon
 * threads, using a key and self-signed certificate made once per JVM and written into key and
 * trust stores by the constructor. handle routes each request by path to token, to bulk
 * (X-SFDC-Session header) or to rest (Authorization header); bulk and rest look the caller up in
 * the tokens map that token fills. Rows live in the shared SObjects store, which this file reads
 * while synchronized on it, and Bulk jobs and REST query cursors sit in concurrent maps. Users,
 * clients and objects have to be added before a client calls, and trustItHere changes JVM-wide
 * trust settings that stop puts back.
 */
public final class SforceStandIn {

  public static final String STORE_PASSWORD = "changeit";
  private static final String NS = "http://www.force.com/2009/06/asyncapi/dataload";
  private static final ObjectMapper JSON = new ObjectMapper();

  private final SObjects store = new SObjects();
  private final Map<String, String> users = new ConcurrentHashMap<>();
  private final Map<String, String> clients = new ConcurrentHashMap<>();
  private final Map<String, PublicKey> jwtClients = new ConcurrentHashMap<>();
  private final Map<String, String> tokens = new ConcurrentHashMap<>(); // access token -> user
  private final Map<String, Job> jobs = new ConcurrentHashMap<>();
  private final Map<String, Object[]> cursors = new ConcurrentHashMap<>(); // id -> {Soql, rows}
  private volatile int pageSize = 2000;
  private long seq;

  private final HttpsServer https;
  private final ExecutorService pool;
  private final Path trustStore;
  private final Map<String, String> priorTrust = new LinkedHashMap<>();

  private static final class Job {
    String id;
    String object;
    String operation;
    String state = "Open";
    int chunkSize;
    final List<Batch> batches = new ArrayList<>();
  }

  private static final class Batch {
    String id;
    /**
     * A batch starts as Completed, so a client never sees a batch here as Queued or InProgress,
     * while Salesforce queues batches and works on them later.
     */
    String state = "Completed";
    String message;
    String resultId;
    List<SObjects.Field> fields;
    List<Map<String, Object>> rows = new ArrayList<>();
  }

  /** The key and certificate, made once per JVM so every stand-in a JVM has trusted stays trusted. */
  private static KeyPair key;
  private static X509Certificate cert;

  private static synchronized void makeKey() throws Exception {
    if (key != null) {
      return;
    }
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
    X500Principal name = new X500Principal("CN=127.0.0.1, O=Salesforce stand-in");
    gen.setSerialNumber(BigInteger.valueOf(System.currentTimeMillis()));
    gen.setIssuerDN(name);
    gen.setSubjectDN(name);
    gen.setNotBefore(new Date(System.currentTimeMillis() - 3600_000L));
    gen.setNotAfter(new Date(System.currentTimeMillis() + 3650L * 86400_000L));
    gen.setPublicKey(kp.getPublic());
    gen.setSignatureAlgorithm("SHA256WithRSA");
    gen.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.iPAddress, "127.0.0.1"), new GeneralName(GeneralName.dNSName, "localhost")}));
    cert = gen.generate(kp.getPrivate());
    key = kp;
  }

  private SforceStandIn(int port, Path dir) throws Exception {
    Files.createDirectories(dir);
    makeKey();
    char[] pw = STORE_PASSWORD.toCharArray();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setKeyEntry("sforce", key.getPrivate(), pw, new Certificate[] {cert});
    try (OutputStream o = new FileOutputStream(dir.resolve("sforce-keystore.p12").toFile())) {
      ks.store(o, pw);
    }
    KeyStore ts = KeyStore.getInstance("PKCS12");
    ts.load(null, null);
    ts.setCertificateEntry("sforce", cert);
    trustStore = dir.resolve("sforce-truststore.p12").toAbsolutePath();
    try (OutputStream o = new FileOutputStream(trustStore.toFile())) {
      ts.store(o, pw);
    }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, pw);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);
    https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
    pool = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "sforce-stand-in");
      t.setDaemon(true);
      return t;
    });
    https.setExecutor(pool);
    https.createContext("/", this::handle);
  }

  /** Starts on 127.0.0.1:port (0: any free port), writing its key and trust stores into dir. */
  public static SforceStandIn start(int port, Path dir) throws Exception {
    SforceStandIn s = new SforceStandIn(port, dir);
    s.https.start();
    return s;
  }

  /** Stops the server and gives back the trust store settings trustItHere replaced. */
  public void stop() {
    https.stop(0);
    pool.shutdownNow();
    priorTrust.forEach((k, v) -> {
      if (v == null) {
        System.clearProperty(k);
      } else {
        System.setProperty(k, v);
      }
    });
  }

  public int port() {
    return https.getAddress().getPort();
  }

  /** The value for the extractor's host setting. */
  public String host() {
    return "127.0.0.1:" + port();
  }

  public Path trustStore() {
    return trustStore;
  }

  /**
   * Points this JVM's javax.net.ssl.trustStore settings at the stand-in's certificate until stop,
   * and makes HttpsURLConnection take them up now (it reads them once per JVM otherwise).
   */
  public void trustItHere() throws Exception {
    for (String[] p : new String[][] {{"javax.net.ssl.trustStore", trustStore.toString()},
        {"javax.net.ssl.trustStorePassword", STORE_PASSWORD}, {"javax.net.ssl.trustStoreType", "PKCS12"}}) {
      if (!priorTrust.containsKey(p[0])) {
        priorTrust.put(p[0], System.getProperty(p[0]));
      }
      System.setProperty(p[0], p[1]);
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init((KeyStore) null);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(null, tmf.getTrustManagers(), null);
    HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
  }

  public void addUser(String user, String password) {
    users.put(user, password);
  }

  public void addClient(String consumerKey, String consumerSecret) {
    clients.put(consumerKey, consumerSecret);
  }

  public void addJwtClient(String consumerKey, PublicKey key) {
    jwtClients.put(consumerKey, key);
  }

  public void pageSize(int rows) {
    pageSize = rows;
  }

  /** Defines an object; fields are name:type[:n[:scale]] (see the top of the file). */
  public void defineObject(String name, boolean replicateable, boolean pkChunking, String... fields) {
    defineObject(name, null, replicateable, pkChunking, List.of(fields));
  }

  private void defineObject(String name, String keyPrefix, boolean replicateable, boolean pkChunking, List<String> fields) {
    List<SObjects.Field> own = new ArrayList<>();
    for (String spec : fields) {
      String[] p = spec.split(":");
      String type = p[1].toLowerCase();
      int n = p.length > 2 ? Integer.parseInt(p[2]) : 0;
      SObjects.Field probe = new SObjects.Field(p[0], type, 0, 0, 0);
      own.add(new SObjects.Field(p[0], type, probe.isNumber() ? 0 : n, probe.isNumber() ? n : 0,
          p.length > 3 ? Integer.parseInt(p[3]) : 0));
    }
    store.define(name, keyPrefix, replicateable, pkChunking, own);
  }

  /** Adds a row and returns its Id. */
  public String insert(String object, Map<String, Object> values) {
    return store.insert(object, values);
  }

  public void update(String object, String id, Map<String, Object> values) {
    store.update(object, id, values);
  }

  /** Marks the row deleted (IsDeleted = true), as the recycle bin keeps it. */
  public void delete(String object, String id) {
    store.delete(object, id);
  }

  /** Adds the users, clients, settings and objects of a JSON file laid out as at the top. */
  public void load(Path file) throws Exception {
    JsonNode root = JSON.readTree(file.toFile());
    root.path("users").properties().forEach(e -> addUser(e.getKey(), e.getValue().asText()));
    root.path("clients").properties().forEach(e -> addClient(e.getKey(), e.getValue().asText()));
    for (Map.Entry<String, JsonNode> e : root.path("jwtClients").properties()) {
      addJwtClient(e.getKey(), KeyFactory.getInstance("RSA").generatePublic(
          new X509EncodedKeySpec(Base64.getMimeDecoder().decode(e.getValue().asText()))));
    }
    if (root.has("pageSize")) {
      pageSize(root.get("pageSize").asInt());
    }
    for (JsonNode o : root.path("objects")) {
      List<String> fields = new ArrayList<>();
      o.path("fields").forEach(f -> fields.add(f.asText()));
      String name = o.get("name").asText();
      defineObject(name, o.hasNonNull("keyPrefix") ? o.get("keyPrefix").asText() : null,
          o.path("replicateable").asBoolean(true), o.path("pkChunking").asBoolean(true), fields);
      for (JsonNode r : o.path("records")) {
        Map<String, Object> values = new LinkedHashMap<>();
        r.properties().forEach(e -> values.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText()));
        insert(name, values);
      }
    }
  }

  public static void main(String[] args) throws Exception {
    Map<String, String> a = new HashMap<>();
    for (String s : args) {
      int eq = s.indexOf('=');
      a.put(s.substring(0, Math.max(eq, 0)), s.substring(eq + 1));
    }
    SforceStandIn s = start(Integer.parseInt(a.getOrDefault("port", "9106")), Path.of(a.getOrDefault("dir", ".")));
    if (a.containsKey("data")) {
      s.load(Path.of(a.get("data")));
    }
    System.out.println("Salesforce stand-in on https://" + s.host() + "; trust store " + s.trustStore()
        + " (PKCS12, password " + STORE_PASSWORD + ")");
  }

  // ---- HTTP ----

  private void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath();
    boolean bulk = path.startsWith("/services/async/");
    try {
      String[] seg = path.split("/");
      if (path.equals("/services/oauth2/token") && ex.getRequestMethod().equals("POST")) {
        token(ex);
      } else if (bulk && seg.length >= 5 && seg[4].equals("job")) {
        if (user(ex, true) == null) {
          reply(ex, 401, "application/xml", error("InvalidSessionId", "Invalid session id"));
        } else {
          bulk(ex, seg);
        }
      } else if (seg.length >= 5 && path.startsWith("/services/data/v")) {
        if (user(ex, false) == null) {
          reply(ex, 401, "application/json", JSON.writeValueAsString(List.of(
              Map.of("message", "Session expired or invalid", "errorCode", "INVALID_SESSION_ID"))));
        } else {
          rest(ex, seg);
        }
      } else {
        notFound(ex, bulk);
      }
    } catch (IllegalArgumentException | java.time.DateTimeException e) {
      if (bulk) {
        reply(ex, 400, "application/xml", error("InvalidBatch", e.getMessage()));
      } else {
        reply(ex, 400, "application/json", JSON.writeValueAsString(List.of(
            Map.of("message", String.valueOf(e.getMessage()), "errorCode", "MALFORMED_QUERY"))));
      }
    } catch (Exception e) {
      reply(ex, 500, "text/plain", String.valueOf(e));
    }
  }

  private String user(HttpExchange ex, boolean bulk) {
    String t = ex.getRequestHeaders().getFirst(bulk ? "X-SFDC-Session" : "Authorization");
    if (t != null && !bulk) {
      t = t.replaceFirst("^(OAuth|Bearer) ", "");
    }
    return t == null ? null : tokens.get(t);
  }

  private void notFound(HttpExchange ex, boolean bulk) throws IOException {
    if (bulk) {
      reply(ex, 404, "application/xml", error("InvalidUrl", "Destination URL not reset."));
    } else {
      reply(ex, 404, "application/json", JSON.writeValueAsString(List.of(Map.of(
          "message", "The requested resource does not exist", "errorCode", "NOT_FOUND"))));
    }
  }

  private static void reply(HttpExchange ex, int code, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
    try (OutputStream o = ex.getResponseBody()) {
      o.write(b);
    }
  }

  private static String body(HttpExchange ex) throws IOException {
    return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
  }

  private synchronized String newId(String prefix) {
    return SObjects.newId(prefix, ++seq);
  }

  /** https:// and the host the client asked for. */
  private String base(HttpExchange ex) {
    String h = ex.getRequestHeaders().getFirst("Host");
    return "https://" + (h == null ? host() : h);
  }

  // ---- OAuth 2 ----

  private void token(HttpExchange ex) throws Exception {
    Map<String, String> form = new HashMap<>();
    for (String kv : body(ex).split("&")) {
      int eq = kv.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
            URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
      }
    }
    String grant = form.getOrDefault("grant_type", "");
    String user;
    String secret = null;
    if (grant.equals("password")) {
      secret = clients.get(form.getOrDefault("client_id", ""));
      if (secret == null) {
        oauthError(ex, "invalid_client_id", "client identifier invalid");
        return;
      } else if (!secret.equals(form.get("client_secret"))) {
        oauthError(ex, "invalid_client", "invalid client credentials");
        return;
      }
      user = form.getOrDefault("username", "");
      if (!users.containsKey(user) || !users.get(user).equals(form.get("password"))) {
        oauthError(ex, "invalid_grant", "authentication failure");
        return;
      }
    } else if (grant.equals("urn:ietf:params:oauth:grant-type:jwt-bearer")) {
      String[] jwt = form.getOrDefault("assertion", "").split("\\.");
      JsonNode claims;
      try {
        claims = JSON.readTree(Base64.getUrlDecoder().decode(jwt[1]));
      } catch (Exception e) {
        oauthError(ex, "invalid_grant", "invalid assertion");
        return;
      }
      PublicKey key = jwtClients.get(claims.path("iss").asText());
      if (key == null) {
        oauthError(ex, "invalid_client_id", "client identifier invalid");
        return;
      }
      boolean signed;
      try {
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(key);
        sig.update((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII));
        signed = jwt.length == 3 && sig.verify(Base64.getUrlDecoder().decode(jwt[2]));
      } catch (java.security.SignatureException | IllegalArgumentException e) {
        signed = false;
      }
      if (!signed) {
        oauthError(ex, "invalid_grant", "invalid assertion");
        return;
      }
      user = claims.path("sub").asText();
      if (!users.containsKey(user)) {
        oauthError(ex, "invalid_grant", "user hasn't approved this consumer");
        return;
      } else if (!claims.path("aud").asText().equals(base(ex))) {
        oauthError(ex, "invalid_grant", "audience is invalid");
        return;
      } else if (claims.path("exp").asLong() * 1000 < System.currentTimeMillis()) {
        oauthError(ex, "invalid_grant", "expired assertion");
        return;
      }
    } else {
      oauthError(ex, "unsupported_grant_type", "grant type not supported");
      return;
    }
    // Tokens here never expire and cannot be revoked, unlike Salesforce sessions, and every token
    // begins with the same fixed org prefix.
    String token = "00D000000000001!" + UUID.randomUUID().toString().replace("-", "");
    tokens.put(token, user);
    Map<String, Object> r = new LinkedHashMap<>();
    String issued = String.valueOf(System.currentTimeMillis());
    String id = base(ex) + "/id/00D000000000001AAA/" + SObjects.newId("005", new ArrayList<>(users.keySet()).indexOf(user) + 1);
    r.put("access_token", token);
    r.put("instance_url", base(ex));
    r.put("id", id);
    r.put("token_type", "Bearer");
    r.put("issued_at", issued);
    if (secret != null) {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      r.put("signature", Base64.getEncoder().encodeToString(mac.doFinal((id + issued).getBytes(StandardCharsets.UTF_8))));
    }
    reply(ex, 200, "application/json", JSON.writeValueAsString(r));
  }

  private static void oauthError(HttpExchange ex, String error, String description) throws IOException {
    reply(ex, 400, "application/json", JSON.writeValueAsString(Map.of("error", error, "error_description", description)));
  }

  // ---- REST ----

  private void rest(HttpExchange ex, String[] seg) throws Exception {
    // seg: "", services, data, vNN, sobjects|query|queryAll, ...
    String ver = seg[3];
    Object out;
    // Any method other than GET gets NOT_FOUND here. Salesforce's REST API also takes POST, PATCH
    // and DELETE under sobjects to write records, and GET of a single record by Id, and this stub
    // offers none of these.
    if (!ex.getRequestMethod().equals("GET")) {
      out = null;
    } else if (seg[4].equals("sobjects") && seg.length == 5) {
      List<Object> list = new ArrayList<>();
      synchronized (store) {
        for (SObjects.SObj o : store.objects.values()) {
          list.add(describe(o, ver, false));
        }
      }
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("encoding", "UTF-8");
      m.put("maxBatchSize", 200);
      m.put("sobjects", list);
      out = m;
    } else if (seg[4].equals("sobjects") && seg.length == 7 && seg[6].equals("describe")) {
      synchronized (store) {
        SObjects.SObj o = store.objects.get(seg[5]);
        out = o == null ? null : describe(o, ver, true);
      }
    } else if ((seg[4].equals("query") || seg[4].equals("queryAll")) && seg.length == 5) {
      String q = null;
      for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
        if (kv.startsWith("q=")) {
          q = URLDecoder.decode(kv.substring(2), StandardCharsets.UTF_8);
        }
      }
      if (q == null) {
        throw new IllegalArgumentException("missing q");
      }
      Soql soql = new Soql(q, store);
      out = page(ver + "/" + seg[4], soql, soql.run(seg[4].equals("queryAll")), 0, newId("01g"));
    } else if ((seg[4].equals("query") || seg[4].equals("queryAll")) && seg.length == 6) {
      String[] c = seg[5].split("-");
      Object[] cur = c.length == 2 ? cursors.get(c[0]) : null;
      @SuppressWarnings("unchecked")
      Object page = cur == null ? null
          : page(ver + "/" + seg[4], (Soql) cur[0], (List<Map<String, Object>>) cur[1], Integer.parseInt(c[1]), c[0]);
      out = page;
    } else {
      out = null;
    }
    if (out == null) {
      notFound(ex, false);
      return;
    }
    boolean pretty = "1".equals(ex.getRequestHeaders().getFirst("X-PrettyPrint"));
    reply(ex, 200, "application/json",
        pretty ? JSON.writerWithDefaultPrettyPrinter().writeValueAsString(out) : JSON.writeValueAsString(out));
  }

  /** The sobjects list entry of an object, or with fields its describe. */
  private static Map<String, Object> describe(SObjects.SObj o, String ver, boolean fields) {
    // Only a few describe keys are given here, while Salesforce's describe carries many more, such
    // as createable and updateable, for each object and each field.
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("custom", o.name.endsWith("__c"));
    if (fields) {
      List<Object> list = new ArrayList<>();
      for (SObjects.Field f : o.fields.values()) {
        Map<String, Object> fm = new LinkedHashMap<>();
        fm.put("byteLength", f.length * 3);
        fm.put("compoundFieldName", null);
        fm.put("custom", f.name.endsWith("__c"));
        fm.put("label", f.name);
        fm.put("length", f.length);
        fm.put("name", f.name);
        fm.put("nillable", !f.type.equals("id") && !f.type.equals("boolean"));
        fm.put("precision", f.precision);
        fm.put("scale", f.scale);
        fm.put("type", f.type);
        list.add(fm);
      }
      m.put("fields", list);
    }
    m.put("keyPrefix", o.keyPrefix);
    m.put("label", o.name);
    m.put("name", o.name);
    m.put("queryable", true);
    m.put("replicateable", o.replicateable);
    String url = "/services/data/" + ver + "/sobjects/" + o.name;
    Map<String, Object> urls = new LinkedHashMap<>();
    urls.put("describe", url + "/describe");
    urls.put("rowTemplate", url + "/{ID}");
    urls.put("sobject", url);
    m.put("urls", urls);
    return m;
  }

  /** One page of rows from from on; where is vNN/query or vNN/queryAll. */
  private Map<String, Object> page(String where, Soql q, List<Map<String, Object>> rows, int from, String cursor) {
    String ver = where.substring(0, where.indexOf('/'));
    int to = Math.min(rows.size(), from + pageSize);
    List<Object> records = new ArrayList<>();
    for (Map<String, Object> r : rows.subList(Math.min(from, to), to)) {
      Map<String, Object> rec = new LinkedHashMap<>();
      Map<String, Object> attributes = new LinkedHashMap<>();
      attributes.put("type", q.obj.name);
      attributes.put("url", "/services/data/" + ver + "/sobjects/" + q.obj.name + "/" + r.get("Id"));
      rec.put("attributes", attributes);
      for (SObjects.Field f : q.fields) {
        rec.put(f.name, SObjects.json(f, r.get(f.name)));
      }
      records.add(rec);
    }
    Map<String, Object> out = new LinkedHashMap<>();
    out.put("totalSize", rows.size());
    out.put("done", to >= rows.size());
    if (to < rows.size()) {
      cursors.put(cursor, new Object[] {q, rows});
      out.put("nextRecordsUrl", "/services/data/" + where + "/" + cursor + "-" + to);
    } else {
      cursors.remove(cursor);
    }
    out.put("records", records);
    return out;
  }

  // ---- Bulk API 1.0 ----

  private void bulk(HttpExchange ex, String[] seg) throws Exception {
    // seg: "", services, async, NN, job, [jobId, [batch, [batchId, [result, [resultId]]]]]
    boolean post = ex.getRequestMethod().equals("POST");
    Job job = seg.length > 5 ? jobs.get(seg[5]) : null;
    if (seg.length == 5 && post) {
      String xml = body(ex);
      job = new Job();
      job.operation = tag(xml, "operation");
      job.object = tag(xml, "object");
      if (!"query".equals(job.operation) && !"queryAll".equals(job.operation)) {
        reply(ex, 400, "application/xml", error("InvalidJob", "operation not supported by this stand-in: " + job.operation));
        return;
      }
      SObjects.SObj o = store.get(job.object);
      job.object = o.name;
      String chunking = ex.getRequestHeaders().getFirst("Sforce-Enable-PKChunking");
      if (chunking != null) {
        if (!o.pkChunking) {
          reply(ex, 400, "application/xml", error("InvalidJob", "PKChunking is not supported for " + o.name));
          return;
        }
        Matcher m = Pattern.compile("chunkSize=(\\d+)").matcher(chunking);
        // No upper limit is checked on chunkSize, while Salesforce refuses a PK chunking size
        // above 250,000.
        job.chunkSize = m.find() ? Integer.parseInt(m.group(1)) : 100000;
      }
      job.id = newId("750");
      jobs.put(job.id, job);
      reply(ex, 201, "application/xml", jobInfo(job));
    } else if (job == null) {
      notFound(ex, true);
    } else if (seg.length == 6 && post) {
      String state = tag(body(ex), "state");
      if (state != null) {
        // Any state text is accepted, and a job that is no longer Open only refuses new batches.
        // Salesforce accepts only Closed or Aborted in this update.
        job.state = state;
      }
      reply(ex, 200, "application/xml", jobInfo(job));
    } else if (seg.length == 7 && seg[6].equals("batch") && post) {
      if (!job.state.equals("Open")) {
        reply(ex, 400, "application/xml", error("InvalidJobState", "Job is not open"));
        return;
      }
      Batch b = runBatch(job, body(ex));
      reply(ex, 201, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + batchInfo(job, b));
    } else if (seg.length == 7 && seg[6].equals("batch")) {
      StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<batchInfoList xmlns=\"" + NS + "\">\n");
      synchronized (job) {
        for (Batch b : job.batches) {
          sb.append(batchInfo(job, b));
        }
      }
      reply(ex, 200, "application/xml", sb.append("</batchInfoList>\n").toString());
    } else if (seg.length >= 9 && seg[6].equals("batch") && seg[8].equals("result")) {
      Batch b = null;
      synchronized (job) {
        for (Batch x : job.batches) {
          b = x.id.equals(seg[7]) ? x : b;
        }
      }
      if (b == null || b.resultId == null) {
        reply(ex, 400, "application/xml", error("InvalidBatch", "Batch not completed or unknown"));
      } else if (seg.length == 9) {
        reply(ex, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result-list xmlns=\""
            + NS + "\">\n<result>" + b.resultId + "</result>\n</result-list>\n");
      } else if (seg.length == 10 && seg[9].equals(b.resultId)) {
        reply(ex, 200, "text/csv", csv(b));
      } else {
        notFound(ex, true);
      }
    } else {
      notFound(ex, true);
    }
  }

  /** Runs the batch's SOQL at once; under PK chunking its rows go to Id-range batches instead. */
  private Batch runBatch(Job job, String soql) {
    Batch b = new Batch();
    b.id = newId("751");
    List<Batch> made = new ArrayList<>(List.of(b));
    try {
      Soql q = new Soql(soql, store);
      if (!q.obj.name.equals(job.object)) {
        throw new IllegalArgumentException("query object " + q.obj.name + " is not the job object " + job.object);
      }
      boolean all = job.operation.equals("queryAll");
      List<Map<String, Object>> rows = q.run(all);
      if (job.chunkSize == 0) {
        b.fields = q.fields;
        b.rows = rows;
        b.resultId = newId("752");
      } else {
        b.state = "NotProcessed";
        List<String> ids = new ArrayList<>();
        synchronized (store) {
          q.obj.rows.values().stream().filter(r -> all || !Boolean.TRUE.equals(r.get("IsDeleted")))
              .forEach(r -> ids.add((String) r.get("Id")));
        }
        for (int i = 0; i == 0 || i < ids.size(); i += job.chunkSize) {
          String lo = ids.isEmpty() ? "" : ids.get(i);
          String hi = i + job.chunkSize < ids.size() ? ids.get(i + job.chunkSize) : null;
          Batch c = new Batch();
          c.id = newId("751");
          c.fields = q.fields;
          for (Map<String, Object> r : rows) {
            String id = (String) r.get("Id");
            if (id.compareTo(lo) >= 0 && (hi == null || id.compareTo(hi) < 0)) {
              c.rows.add(r);
            }
          }
          c.resultId = newId("752");
          made.add(c);
        }
      }
    } catch (IllegalArgumentException | java.time.DateTimeException e) {
      b.state = "Failed";
      b.message = "InvalidBatch : " + e.getMessage();
    }
    synchronized (job) {
      job.batches.addAll(made);
    }
    return b;
  }

  private static String csv(Batch b) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < b.fields.size(); i++) {
      sb.append(i > 0 ? "," : "").append('"').append(b.fields.get(i).name).append('"');
    }
    sb.append('\n');
    for (Map<String, Object> r : b.rows) {
      for (int i = 0; i < b.fields.size(); i++) {
        String v = SObjects.csv(r.get(b.fields.get(i).name));
        sb.append(i > 0 ? "," : "").append('"').append(v.replace("\"", "\"\"")).append('"');
      }
      sb.append('\n');
    }
    return sb.toString();
  }

  private String jobInfo(Job job) {
    // Salesforce's jobInfo also reports the creator, creation and modification times and record
    // counts, which this stub leaves out.
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jobInfo\n   xmlns=\"" + NS + "\">\n"
        + " <id>" + job.id + "</id>\n"
        + " <operation>" + job.operation + "</operation>\n"
        + " <object>" + job.object + "</object>\n"
        + " <state>" + job.state + "</state>\n"
        + " <concurrencyMode>Parallel</concurrencyMode>\n"
        + " <contentType>CSV</contentType>\n"
        + " <numberBatchesTotal>" + job.batches.size() + "</numberBatchesTotal>\n"
        + "</jobInfo>\n";
  }

  private static String batchInfo(Job job, Batch b) {
    // Salesforce's batchInfo also gives creation time, numberRecordsFailed and processing times,
    // which this stub leaves out.
    return " <batchInfo>\n"
        + "  <id>" + b.id + "</id>\n"
        + "  <jobId>" + job.id + "</jobId>\n"
        + "  <state>" + b.state + "</state>\n"
        + (b.message == null ? "" : "  <stateMessage>" + esc(b.message) + "</stateMessage>\n")
        + "  <numberRecordsProcessed>" + b.rows.size() + "</numberRecordsProcessed>\n"
        + " </batchInfo>\n";
  }

  private static String error(String code, String message) {
    return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error\n   xmlns=\"" + NS + "\">\n <exceptionCode>" + code
        + "</exceptionCode>\n <exceptionMessage>" + esc(message) + "</exceptionMessage>\n</error>\n";
  }

  private static String tag(String xml, String tag) {
    Matcher m = Pattern.compile("<" + tag + ">\\s*([^<]*?)\\s*</" + tag + ">").matcher(xml);
    return m.find() ? m.group(1) : null;
  }

  private static String esc(String s) {
    return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }
}
