/*
 * Pulls Salesforce objects into the pipeline's pipe-delimited change output, acting as a
 * DbExtractor driver. oauth2Login signs in with either a JWT bearer assertion or a username and
 * password, then stores the instance URL and access token on an SFConn. Every later REST or Bulk
 * API call builds its URL from those two values plus the shared version field. Object and column
 * metadata come from the sobjects list and per-object describe calls, which fill the mdTabs cache
 * and each MDTable's colList. extract then runs either a full bulk export, parsed from a CSV spool
 * file, or a SystemModstamp window query whose rows go straight to writer, with currentSql,
 * lineCount and srcDate carrying state between the calls of one extract.
 */
package com.elnenia.flow.ingest.driver.extractor.sf;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.config.ConfigTabList;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.extractor.DbExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.driver.loader.RdbmsUtilLoader;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.SirusException;

import jakarta.xml.soap.SOAPConnectionFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Objects are exposed as tables of one database, split into two pseudo-schemas by whether the
 * object reports itself replicateable. The schema then decides whether extract may take deltas or
 * must reload the whole object.
 */
public class SforceExtractor extends DbExtractor {

  /**
   * Target row count per bulk chunk or ranged query. PK chunking asks for 10 percent more, which
   * is 55000 with this default. getUnchunkedData closes an Id range once adding the next prefix's
   * count would go past this value.
   */
  static int CHUNK_SIZE = 50000;

  public final static String CONFIG_DB_SANDBOX = "host";
  public final static String CONFIG_DB_UID = "uid";
  public final static String CONFIG_DB_PWD = "pwd";

  public final static String CONFIG_DB_CKEY = "consumerKey";
  public final static String CONFIG_DB_CSECRET = "consumerSecret";
  /**
   * Holds the private key used to sign the JWT assertion, not a ready-made token. getPrivateKey
   * expects it base64-encoded twice.
   */
  public final static String CONFIG_DB_JWT_TOKEN = "jwtToken";

  private static final String SF_DB_NAME = "SFORCE";

  /**
   * Schema given to objects reported replicateable, which extract updates by SystemModstamp
   * deltas. Objects under NO_DELTAS are always fully re-extracted.
   */
  private static final String SF_SCH_DELTA = "DELTA_AVAILABLE";
  private static final String SF_SCH_NO_DELTA = "NO_DELTAS";

  /**
   * Appended to the login host to reach the token endpoint.
   */
  private static String OAUTH_ENDPOINT = "/services/oauth2/token";
  /**
   * Appended to the instance URL, with /v and the version, to form baseUri.
   */
  private static String REST_ENDPOINT = "/services/data";

  Header prettyPrintHeader = new BasicHeader("X-PrettyPrint", "1");
  /**
   * Authorization header assigned by oauth2Login. The request methods here build their own headers
   * from SFConn.access_token instead.
   */
  Header oauthHeader;

  /**
   * UTC extract time, set per extract only when the source-date column is enabled. When it is
   * non-null, every written row gets it as an extra trailing field.
   */
  private String srcDate = null;

  /**
   * Connection form definition returned by getFields. The password is asked for twice, under pwd
   * and pwd2.
   */
  String[][] fields = {
      {CONFIG_DB_SANDBOX, "text10", "Database Name", "Y"},
      {CONFIG_DB_UID, "text20", "User Id", "Y"},
      {CONFIG_DB_PWD, "pass20", "Password", "Y"},
      {CONFIG_DB_PWD + "2", "pass20", "Confirm Password", "Y"},
      {CONFIG_DB_CKEY + "*", "text20", "Consumer Key", "Y"},
      {CONFIG_DB_CSECRET + "*", "text20", "Consumer Secret", "Y"},
      {CONFIG_DB_JWT_TOKEN + "*", "text20", "JWT Token", "Y"},

  };

  // cached table metadata
  protected HashMap<String, MDTable> mdTabs = new HashMap<String, MDTable>();

  /**
   * API version placed in every URL. It is reread from the "<driver>.version" setting on connect,
   * on login and before each delta query, with 54.0 as the default.
   */
  protected String version = "54.0";

  /**
   * REST root, the instance URL plus /services/data/v<version>, set by oauth2Login on success.
   */
  String baseUri;

  @Override
  public String[][] getFields() {
    return fields;
  }

  /**
   * Tests the connection; returns null on success or an error message.
   */
  @Override
  public String testConn() {
    // With both key and secret, oauth2Login is called directly so its failure text comes back to
    // the caller. Otherwise createConn is used, which throws the login's failure text, returned
    // here as the exception message. Any message lacking "successful" is returned as the error,
    // and null means success.
    String msg = null;
    try {
      String cKey = params.get(CONFIG_DB_CKEY);
      String cSecret = params.get(CONFIG_DB_CSECRET);
      boolean useKey = cKey != null && cKey.length() > 0 && cSecret != null && cSecret.length() > 0;

      if (useKey) {
        // Test client credential flow
        SFConn c = new SFConn();
        // closeConn closes c.conn, so the SOAP connection must exist even though login itself runs
        // over HTTP.
        SOAPConnectionFactory scFactory = SOAPConnectionFactory.newInstance();
        c.conn = scFactory.createConnection();
        msg = oauth2Login(c);
        closeConn(c);
      } else {
        Object c = createConn();
        closeConn(c);
      }

      if (msg != null && !msg.contains("successful")) {
        return msg;
      }

    } catch (Exception ex) {
      return ex.getMessage();
    }
    return null;
  }

  @Override
  public Object createDbConn() throws Exception {
    // Delegates to createConn, so callers through the base class get the same SFConn.
    return createConn();
  }

  public Object createConn() throws Exception {
    // A failed login is logged as SFE436 and thrown with the login's message, so no caller goes on
    // with a connection that has no access_token or instance set.
    SFConn c = new SFConn();
    SOAPConnectionFactory scFactory = SOAPConnectionFactory.newInstance();
    c.conn = scFactory.createConnection();

    version = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        getDriverName() + ".version",
        "54.0");
    Central.log(LogMessage.LOG_TYPE.INFO, "SF API version is " + version);

    String msg;
    try {
      msg = oauth2Login(c);
    } catch (Exception e) {
      msg = e.getMessage();
    }
    if (msg == null || !msg.contains("successful")) {
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE436, msg);
      throw new Exception("" + msg);
    }

    return c;
  }

  /**
   * Chooses between two flows. JWT bearer is used when the consumer key or secret is missing but a
   * JWT key is configured; otherwise it uses username-password with whatever key and secret exist.
   * On success both flows store the instance URL and token on c and set baseUri. Both return
   * "Connection successful." or a failure message rather than throwing for HTTP, I/O and
   * null-pointer problems.
   */
  public String oauth2Login(SFConn c) throws JSONException, Exception {
    String cKey = params.get(CONFIG_DB_CKEY);
    String cSecret = params.get(CONFIG_DB_CSECRET);
    String jToken = params.get(CONFIG_DB_JWT_TOKEN);
    boolean useKey = cKey != null && cKey.length() > 0 && cSecret != null && cSecret.length() > 0;
    boolean useJwtToken = false;

    // no key, pickup jToken, if available, that's the last best option
    if (!useKey) {
      // A configured key and secret always win, even when a JWT key is present as well.
      useJwtToken = jToken != null && jToken.length() > 0;
    }

    version = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        getDriverName() + ".version",
        "54.0");
    HttpResponse response = null;
    String loginHostUri = "https://" + params.get(CONFIG_DB_SANDBOX) + OAUTH_ENDPOINT;

    if (useJwtToken) {
      CloseableHttpClient httpClient = null;
      try {
        String jwtToken = null;

        if (useJwtToken) {
          // A null here means getJWTToken has already logged SFE439. The plain Exception thrown
          // next is not among the catches below, so it leaves oauth2Login.
          jwtToken = getJWTToken();
          if (jwtToken == null) {
            throw new Exception("JWT token is invalid.");
          }
        }


        String proxyHost = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
            ConfigManager.CONFIG_VALUE_NULL, "http_proxy_host", null);
        String proxyPort = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
            ConfigManager.CONFIG_VALUE_NULL, "http_proxy_port", "");
        if (proxyHost == null || proxyHost.length() == 0) {
          httpClient = HttpClientBuilder.create().build();
        } else {
          HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
          httpClient = HttpClientBuilder.create().setProxy(proxy).build();
        }
        HttpPost httpPost = new HttpPost(loginHostUri);

        // The signed JWT is sent as the assertion form field without extra encoding, since
        // base64url characters and the separating dots are form-safe.
        StringBuffer requestBodyText = new StringBuffer(
            "grant_type=urn:ietf:params:oauth:grant-type:jwt-bearer");
        requestBodyText.append("&assertion=");
        requestBodyText.append(jwtToken);

        StringEntity requestBody = new StringEntity(requestBodyText.toString());
        requestBody.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        httpPost.setEntity(requestBody);
        response = httpClient.execute(httpPost);

        String response_string = EntityUtils.toString(response.getEntity());
        // Only status 200 counts as success. Any other status is read as a JSON error body.
        if (response.getStatusLine().getStatusCode() == 200) {
          try {
            JSONObject json = new JSONObject(response_string);
            baseUri = json.getString("instance_url") + REST_ENDPOINT + "/v" + version;
            oauthHeader = new BasicHeader("Authorization", "OAuth " + "dsadasdsad");
            c.access_token = json.getString("access_token");
            c.instance = json.getString("instance_url");
            return "Connection successful.";
          } catch (JSONException je) {
            je.printStackTrace();
            return "Connection successful.";
          }
        } else {
          // Maps the service's error_description to friendlier text by substring match.
          // Descriptions that match none of the three cases are passed through unchanged.
          JSONObject json = new JSONObject(response_string);
          String errorMsg = (String) json.get("error_description");
          if (errorMsg.contains("approved this consumer")) {
            errorMsg = "User Id is not valid or user hasn't approved this consumer.";
          } else if (errorMsg.contains("client identifier invalid")) {
            errorMsg = "Consumer key is not valid";
          } else if (errorMsg.contains("invalid assertion")) {
            errorMsg = "Private key is not valid or it is not in valid format.";
          }

          return "Connection failed. " + errorMsg + ".";
        }
      } catch (UnsupportedEncodingException uee) {
        uee.printStackTrace();
        return uee.getMessage();
      } catch (IOException ioe) {
        ioe.printStackTrace();
        return ioe.getMessage();
      } catch (NullPointerException npe) {
        npe.printStackTrace();
        return npe.getMessage();
      } finally {
        if (httpClient != null) {
          httpClient.close();
        }
      }
    }

    // fall back to username+password
    OAuth2Response oauth2Response = null;
    CloseableHttpClient httpClient = null;

    try {
      String proxyHost = null;
      // Proxy host and port come from the main config section. When a host is set, the port must
      // parse as an int; otherwise a NumberFormatException escapes, because it is not among the
      // catches below.
      proxyHost = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
          ConfigManager.CONFIG_VALUE_NULL, "http_proxy_host", proxyHost);
      String proxyPort = "";
      proxyPort = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
          ConfigManager.CONFIG_VALUE_NULL, "http_proxy_port", proxyPort);
      if (proxyHost == null || proxyHost.length() == 0) {
        httpClient = HttpClientBuilder.create().build();
      } else {
        HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort));
        httpClient = HttpClientBuilder.create().setProxy(proxy).build();
      }

      HttpPost httpPost = new HttpPost(loginHostUri);

      httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

      // UrlEncodedFormEntity form-encodes each value, so special characters in the user id or
      // password reach the token endpoint intact.
      List<NameValuePair> nvps = new ArrayList<NameValuePair>();
      nvps.add(new BasicNameValuePair("grant_type", "password"));
      nvps.add(new BasicNameValuePair("username", params.get(CONFIG_DB_UID)));
      nvps.add(new BasicNameValuePair("password", params.get(CONFIG_DB_PWD)));
      nvps.add(new BasicNameValuePair("client_id", params.get(CONFIG_DB_CKEY)));
      nvps.add(new BasicNameValuePair("client_secret", params.get(CONFIG_DB_CSECRET)));
      httpPost.setEntity(new UrlEncodedFormEntity(nvps));

      httpPost.addHeader(prettyPrintHeader);

      // Send the actual request to Salesforce Server
      response = httpClient.execute(httpPost);

      // A non-200 answer logs SFE303 with the status code only, without reading the response body.
      if (response.getStatusLine().getStatusCode() == 200) {
        String response_string = EntityUtils.toString(response.getEntity());
        try {
          JSONObject json = new JSONObject(response_string);
          oauth2Response = new OAuth2Response(json);
        } catch (JSONException je) {
          je.printStackTrace();
        }

        // The same four values the JWT branch sets are set here, so later calls do not depend on
        // which flow was used.
        baseUri = oauth2Response.instance_url + REST_ENDPOINT + "/v" + version;
        oauthHeader = new BasicHeader("Authorization", "OAuth " + oauth2Response.access_token);
        c.access_token = oauth2Response.access_token;
        c.instance = oauth2Response.instance_url;

        return "Connection successful.";
      } else {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE303,
            "Http status: " + response.getStatusLine().getStatusCode());
        return "Connection failed.";
      }
    } catch (UnknownHostException uhe) {
      uhe.printStackTrace();
      return "Unknown host exception: " + uhe.getMessage();
    } catch (MalformedURLException mue) {
      mue.printStackTrace();
      return "Malformed URL exception: " + mue.getMessage();
    } catch (UnsupportedEncodingException uee) {
      uee.printStackTrace();
      return uee.getMessage();
    } catch (IOException ioe) {
      ioe.printStackTrace();
      return ioe.getMessage();
    } catch (NullPointerException npe) {
      npe.printStackTrace();
      return npe.getMessage();
    } finally {
      if (httpClient != null) {
        httpClient.close();
      }
    }
  }

  /**
   * Builds header.claims.signature, each part base64url-encoded without padding, and signs the
   * first two parts with SHA256withRSA. Any failure, such as an unreadable key or missing
   * settings, logs SFE439 and returns null.
   */
  public String getJWTToken() {
    String header = "{\"alg\":\"RS256\"}";
    // MessageFormat treats braces as placeholders, so the JSON braces are quoted as '{' and '}'.
    // Placeholders {0} to {3} receive iss, sub, aud and exp in that order.
    String claimTemplate =
        "'{'\"iss\": \"{0}\", \"sub\": \"{1}\", \"aud\": \"{2}\", \"exp\": {3}'}'";


    try {
      // Security.addProvider leaves the provider list unchanged when the provider is already
      // installed, so repeated calls do not stack providers.
      Security.addProvider(new BouncyCastleProvider());

      StringBuffer token = new StringBuffer();

      //Encode the JWT Header and add it to our string to sign
      token.append(Base64.encodeBase64URLSafeString(header.getBytes("UTF-8")));

      //Separate with a period
      token.append(".");

      //Create the JWT Claims Object
      String endpoint = "https://" + params.get(CONFIG_DB_SANDBOX);

      // expiry time is based on current time
      String jwtTimeOut = ConfigManager.getConfig()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
              "sf_jwt_time", "30000");
      // the configured value is overridden with a fixed expiry of 3000 seconds
      jwtTimeOut = "3000";

      // iss is the consumer key, sub is the user id, aud is the https login host, and exp is the
      // expiry in epoch seconds.
      String[] claimArray = new String[4];
      claimArray[0] = params.get(CONFIG_DB_CKEY);
      claimArray[1] = params.get(CONFIG_DB_UID);
      claimArray[2] = endpoint;
      // exp is passed as a String, so MessageFormat applies no locale digit grouping. For example,
      // a clock of 1000000 seconds plus the 3000-second lifetime gives exp 1003000.
      claimArray[3] = Long.toString(((System.currentTimeMillis() / 1000)
          + Integer.parseInt(jwtTimeOut)));
      MessageFormat claims;
      claims = new MessageFormat(claimTemplate);
      String payload = claims.format(claimArray);

      //Add the encoded claims object
      token.append(Base64.encodeBase64URLSafeString(payload.getBytes("UTF-8")));

      // decode the private key from jwtToken
      String encodedKey = params.get(CONFIG_DB_JWT_TOKEN);
      //Get a Private Key Object from the configured key
      PrivateKey privateKey = getPrivateKey(encodedKey);
      //Create a signature object and sign it with our private key
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      // The signature covers exactly the text appended so far, header and claims joined by one
      // period, before the second period is added.
      signature.update(token.toString().getBytes("UTF-8"));
      String signedPayload = Base64.encodeBase64URLSafeString(signature.sign());

      //Separate with a period
      token.append(".");

      //Add the encoded signature
      token.append(signedPayload);
      return token.toString();
    } catch (Exception e) {
       Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE439, e.getMessage());
    }

    return null;
  }

  /**
   * The setting is decoded twice: once to text, and that text is itself base64 of a PKCS#8 RSA
   * key. The basic decoder rejects line breaks and PEM BEGIN/END lines, so the inner text must be
   * bare base64.
   */
  private static PrivateKey getPrivateKey(String encodedKey)
      throws NoSuchAlgorithmException, InvalidKeySpecException {
    String newKey = new String(java.util.Base64.getDecoder().decode(encodedKey));
    Security.addProvider(new BouncyCastleProvider());
    PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(newKey));
    KeyFactory kf = null;
    kf = KeyFactory.getInstance("RSA");
    PrivateKey privKey = kf.generatePrivate(keySpec);
    return privKey;
  }

  @Override
  public void closeDbConn(Object conn) throws Exception {
    closeConn(conn);
  }

  public void closeConn(Object conn) throws Exception {
    // Only the SOAP connection is closed. The HTTP connections used by the other methods are
    // opened per request.
    SFConn c = (SFConn) conn;
    c.conn.close();
  }

  public boolean isSystemObject(String tab) {
    // No object is treated as a system object, so nothing is filtered out on that basis.
    return false;
  }

  public boolean isPerTableToKey() {
    // One to-key from getToKey serves every table, rather than a key per table.
    return false;
  }

  public List<String> getPkeyForTable(Object c, String db, String sch, String tab) {
    return new ArrayList<String>(List.of("Id")); // every object is keyed by its Id
  }


  @Override
  public String getToKey() throws Exception {
    // Current UTC time as "yyyy-MM-dd HH:mm:ss". convertToSalesforceTimestamp and getChangeIds cut
    // this layout by position when it comes back as fromKey or toKey.
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    String utcTime = sdf.format(new Date());
    return utcTime;
  }

  /**
   * The order of steps matters. The table is opened in the journal, column metadata is loaded if
   * absent, a create record is written on init, and rows are written. Only then is the table
   * closed with its counts. A full extract runs on init or for NO_DELTAS objects; otherwise
   * updates and then deletes are taken for the fromKey to toKey window.
   */
  public BatchStatistics extract(MDTable table, boolean init, String fromKey, String toKey)
      throws Exception {
    if (Central.hasSourceDateCol()) {
      srcDate = getToKey(); // set srcDate only if configuration is enabled.
    }
    setSeqs(fromKey, toKey);
    String tabId = jr.openTable(table.table, init);


    // Load column metadata if not already known
    SFConn c = (SFConn) createDbConn();
    try {
    // Describe runs only when the column list is empty, so an MDTable that already holds columns
    // keeps them across extracts.
    if (table.colList.size() == 0) {
      try {
        getMDTableCols(c, table);
      } catch (Exception ex) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE167,
            "bindump error " + currentSql);
        throw ex;
      }
    }
    // If init then recreate the table
    if (init) {
      // The create record goes out before any data row, so the destination table exists before
      // rows for it arrive.
      writeCreateRec(table, writer, 'C');
    }

    BatchStatistics result = new BatchStatistics();
    long rows = 0l;
    tabInsCount = 0l;
    tabUpdCount = 0l;
    tabDelCount = 0l;


    if (init || table.schema.equals(SF_SCH_NO_DELTA)) {
      try {
        tabInsCount = extractFull(c, table, tabId);
      } catch (Exception ex) {
        ex.printStackTrace();
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE191,
            "bindump error " + currentSql);
        throw ex;
      }
    } else {
      extractDelta(c, table, fromKey, toKey);
    }

    // Each update is written as a delete row plus an insert row, so it counts twice. For example,
    // 10 inserts, 3 updates and 2 deletes give 10 + 6 + 2 = 18 rows.
    rows = tabInsCount + 2 * tabUpdCount + tabDelCount;

    TableResult tr = new TableResult();
    tr.msg = "";
    tr.extract = true;
    tr.success = true;
    tr.init = init;
    tr.srcDate = null;
    tr.insCount = tabInsCount;
    tr.updCount = tabUpdCount;
    tr.delCount = tabDelCount;

    jr.closeTable(tabId, tr);
    jr.addFileRecCount(rows);

    return result;
    } finally {
      closeDbConn(c);
    }
  }

  protected String encodeColumnName(MDColumn col) {
    // Column names are used exactly as the describe call returned them.
    return col.colName;
  }

  public String getDestinationColType(MDColumn mc) {
    // Uses the same mapping as getColType but falls back to the lowercased source type without
    // logging a warning.
    String mapped = mapColTypeOrNull(mc);
    return mapped != null ? mapped : mc.colType.toLowerCase();
  }

  /**
   * Maps the column type, logging a warning for unknown types.
   */
  protected String getColType(MDColumn mc) {
    String mapped = mapColTypeOrNull(mc);
    if (mapped != null) {
      return mapped;
    }
    String col = mc.colType.toLowerCase();
    Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SFE299,
        "Unknown type " + col);
    // The fallback is the lowercased source type name itself, passed on as the destination type.
    return col;
  }

  private String mapColTypeOrNull(MDColumn mc) {
    // Returns null for unknown types, which lets each caller choose between a silent fallback and
    // a logged one. Text-like types take their size from the field length: a string of length 80
    // gives VARCHAR(80), and a length of 6 or less gives VARCHAR(60).
    String col = mc.colType.toLowerCase();
    if (col.equals("combobox") || col.equals("email") || col.equals("ID") || col.equals(
        "masterrecord") || col.equals("multipicklist") || col.equals("phone") || col.equals(
        "reference") || col.equals("textarea") || col.equals("url") || col.equals("string")) {
      if (mc.colSize <= 6) {
        return "VARCHAR(60)";
      }
      return "VARCHAR(" + mc.colSize + ")";
    } else if (col.equals("picklist")) {
      if (mc.colSize <= 6) {
        return "VARCHAR(60)";
      }
      return "VARCHAR(" + (mc.colSize > 255 ? mc.colSize : 255) + ")";
    } else if (col.equals("date") || col.equals("datetime") || col.equals("time")) {
      return "TIMESTAMP";
    } else if (col.equals("int")) {
      return "INT8";
    } else if (col.equals("id")) {
      return "VARCHAR(18)";
    } else if (col.equals("currency") || col.equals("double") || col.equals("percent")) {
      return "FLOAT";

    } else if (col.equals("boolean")) {
      // Values are written as text through toString, and "false", the longer value, is exactly 5
      // characters.
      return "VARCHAR(5)";
    } else if (col.equalsIgnoreCase("anyType")) {
      return "VARCHAR(*)";
    } else if (col.equalsIgnoreCase("base64") || col.equalsIgnoreCase("byte")
        || col.equalsIgnoreCase("encryptedstring")) {
      return "CHAR(1)";
    } else if (col.equalsIgnoreCase("address") || col.equalsIgnoreCase("calculated")
        || col.equalsIgnoreCase("DataCategoryGroupReference")
        || col.equalsIgnoreCase("JunctionIdList") || col.equalsIgnoreCase("location")) {
      return "CHAR(1)";
    } else if (col.equals("_SRC_DATE")) {
      return "TIMESTAMP";
    }
    return null;
  }

  public List<String> getDatabases(Object conn) throws Exception {
    // Always the single SFORCE database, whatever the connection.
    List<String> l = new ArrayList<String>();
    l.add(SF_DB_NAME);
    return l;
  }

  public List<String> getSchemas(Object conn, String db) throws Exception {
    // The two pseudo-schemas, which getObjList assigns from each object's replicateable flag.
    List<String> l = new ArrayList<String>();
    l.add(SF_SCH_DELTA);
    l.add(SF_SCH_NO_DELTA);
    return l;
  }

  public List<String> getTables(Object conn, String db, String sch) throws Exception {
    // The first call lists every object into mdTabs at once. Later calls only filter that cache by
    // schema, so a newly created object appears only after clearCachedMDTables. Names are returned
    // sorted.
    List<String> list = new ArrayList<String>();
    // First time we get the tables we get all in one go
    if (mdTabs.size() == 0) {
      try {
        getObjList(conn, mdTabs);
      } catch (Exception ex) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE349,
            "bindump error " + currentSql);
        throw ex;
      }
    }
    Iterator<MDTable> it = mdTabs.values().iterator();
    while (it.hasNext()) {
      MDTable tab = it.next();
      if (tab.schema.equals(sch)) {
        list.add(tab.table);
      }
    }
    Collections.sort(list);
    return list;
  }


  protected boolean hasDbInTableName() {
    // Table names are qualified with the database name.
    return true;
  }

  public MDTable getMDTable(Object conn, String tab) throws Exception {
    // Not cached: every call issues a fresh describe. getCachedMDTable is the cached form.
    SFConn c = (SFConn) conn;
    MDTable mt = new MDTable(tab);
    getMDTableCols(c, mt);
    return mt;
  }

  /**
   * Parses the pretty-printed describe output line by line, relying on the indentation that
   * X-PrettyPrint produces. Field objects open after the line holding "fields" : [ {, their
   * properties sit at four spaces, and each object closes at a line starting with two spaces and
   * "}". Columns are appended to mt.colList, so calling this on a table that already has columns
   * adds them again.
   */
  public List<MDColumn> getMDTableCols(SFConn c, MDTable mt) throws Exception {
    // TODO: add support for multiple primary keys
    mt.pkeyList = "ID";
    String sUrl = c.instance + "/services/data/v" + version + "/sobjects/" + mt.table
        + "/describe/";
    currentSql = sUrl;
    String[][] headers = {{"Content-Type", "application/json"},
        {"Authorization", "OAuth " + c.access_token}, {"X-PrettyPrint", "1"}};
    URL url = new URL(sUrl);

    HttpURLConnection hc = openConnectionWithProxy(url);

    hc.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      hc.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int respCode = hc.getResponseCode();
    if (respCode != HttpURLConnection.HTTP_OK) {
      // A non-200 describe raises SirusException with SFE400.
      throw new SirusException(ErrorCode.SFE400.format("SOAP request response was " + respCode));
    }

    BufferedReader rd = new BufferedReader(
        new InputStreamReader(hc.getInputStream(), StandardCharsets.UTF_8));
    String line;


    boolean parse = false;
    String name = null, type = null, length = null, scale = null;
    boolean isCompound = false;
    while ((line = rd.readLine()) != null) {
      if (line.indexOf("\"fields\" : [ {") != -1) {
        parse = true;
      }
      if (parse) {
        // A line starting with two spaces and "}" closes one field. The collected name, type,
        // length and scale become an MDColumn, and the holders are reset for the next field.
        // Length and scale must have been seen by then, since Integer.parseInt rejects null.
        if (line.startsWith("  }")) {
          MDColumn mc = new MDColumn();
          mc.colName = name;
          mc.colType = type;
          mc.colSize = Integer.parseInt(length);
          mc.colScale = Integer.parseInt(scale);
          // These types count as compound even without a compoundFieldName, so their values are
          // never extracted.
          if (type.equalsIgnoreCase("address") ||
              type.equalsIgnoreCase("anyType") ||
              type.equalsIgnoreCase("calculated") ||
              type.equalsIgnoreCase("DataCategoryGroupReference") ||
              type.equalsIgnoreCase("JunctionIdList") ||
              type.equalsIgnoreCase("location")) {
            isCompound = true;
          }
          mc.isCompound = isCompound;
          mt.colList.add(mc);
          name = null;
          type = null;
          length = null;
          scale = null;
          isCompound = false;
        } else if (line.startsWith("    \"compoundFieldName\"")) {
          // A line such as the one for compoundFieldName with value null splits on quotes into
          // only three parts. Only a quoted parent name produces a fourth part, and that is what
          // marks the field compound.
          String[] fld = line.split("\"");
          if (fld.length > 3 && !fld[3].equalsIgnoreCase("null")) {
            isCompound = true;
          }
        } else if (line.startsWith("    \"name\"")) {
          // A name line splits on quotes into five parts: indent, the key, the colon text, the
          // value, and the trailing comma. Index 3 is the value.
          String[] fld = line.split("\"");
          name = fld[3];
        } else if (line.startsWith("    \"type\"")) {
          String[] fld = line.split("\"");
          type = fld[3];
        } else if (line.startsWith("    \"length\"")) {
          // Numbers are unquoted, so the split also cuts at colon and comma. A length line for 255
          // gives index 3 = " 255", which the trim turns into 255.
          String[] fld = line.split("\"|:|,");
          length = fld[3].trim();
        } else if (line.startsWith("    \"scale\"")) {
          String[] fld = line.split("\"|:|,");
          scale = fld[3].trim();
        }
      }
      // The last field closes with a line that also passed the "}" test above, so the final column
      // is stored before parsing stops.
      if (parse && line.equals("  } ],")) {
        parse = false;
      }
    }
    rd.close();

    return mt.colList;
  }

  public long[] getTabCount(Object c, String tab) throws Exception {
    // Row counts are not known for objects, so both entries are -1.
    long[] count = new long[2];
    count[0] = count[1] = -1;
    return count;
  }

  public void clearCachedMDTables() {
    // Replaces the map, so the next getTables call fetches the object list again.
    mdTabs = new HashMap<String, MDTable>();
  }

  public MDTable getCachedMDTable(Object conn, String tab) throws Exception {
    // Describes each object once and serves it from mdTabs afterwards.
    MDTable mdTab = mdTabs.get(tab);
    if (mdTab == null) {
      mdTab = getMDTable(conn, tab);
      mdTabs.put(tab, mdTab);
    }
    return mdTab;
  }

  @Override
  public boolean isScheduled() {
    // Marks this driver as one that runs on a schedule.
    return true;
  }

  /**
   * A letter followed only by letters or underscores. Digits do not match.
   */
  static String normalIdent = "[A-Za-z][A-Za-z_]*";


  /**
   * Names such as Foo or My_Obj come back unchanged. A name such as Obj2 contains a digit, so it
   * is decoded with ConfigTabList.decode and wrapped in double quotes.
   */
  public static String wrap(String s) {
    if (Pattern.matches(normalIdent, s)) {
      return s;
    }
    return ("\"" + ConfigTabList.decode(s) + "\"");
  }

  /**
   * Reads the pretty-printed sobjects list line by line. A "replicateable" line sets isRep, and
   * the object's later "sobject" URL line uses it. The flag must therefore appear before the URL
   * inside each object.
   */
  private void getObjList(Object conn, HashMap<String, MDTable> tabList)
      throws IOException, SirusException {
    SFConn c = (SFConn) conn;
    String sUrl = c.instance + "/services/data/v" + version + "/sobjects";
    currentSql = sUrl;
    String[][] headers = {{"Content-Type", "application/json"},
        {"Authorization", "Bearer " + c.access_token}, {"X-PrettyPrint", "1"}};
    URL url = new URL(sUrl);
    HttpURLConnection hc = openConnectionWithProxy(url);
    hc.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      hc.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int respCode = hc.getResponseCode();
    if (respCode != HttpURLConnection.HTTP_OK) {
      throw new SirusException(ErrorCode.SFE400.format("SOAP request response was " + respCode));
    }
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(hc.getInputStream(), StandardCharsets.UTF_8));
    String line, rep = "replicateable";
    String[] fld2;
    boolean isRep = false;
    while ((line = rd.readLine()) != null) {
      fld2 = line.split("\"");
      // A replicateable line splits on quotes into exactly three parts, the third holding the
      // value text such as " : true,".
      if (fld2.length == 3 && rep.equals(fld2[1])) {
        isRep = fld2[2].indexOf("true") != -1;
      }
      if (line.indexOf("\"sobject\"") != -1) {
        String[] fld = line.split("\"");
        // A URL value such as /services/data/v54.0/sobjects/Foo splits on slashes into "",
        // services, data, v54.0, sobjects and Foo. Index 5 is therefore the object name.
        String[] fld3 = fld[3].split("\\/");
        MDTable tab = new MDTable();
        tab.db = SF_DB_NAME;
        tab.schema = isRep ? SF_SCH_DELTA : SF_SCH_NO_DELTA;
        tab.table = fld3[5];
        tabList.put(tab.table, tab);
      }
    }
    rd.close();
  }


  /**
   * Reads the describe again to get field names in API order and drops columns with procType 1 or
   * compound columns from the query. It then hands off to getBulkData, whose count becomes the
   * insert count.
   */
  private int extractFull(SFConn c, MDTable table, String tabId) throws Exception {
    // Get all the column names first
    String sUrl = c.instance + "/services/data/v" + version + "/sobjects/" + table.table
        + "/describe/";
    currentSql = sUrl;
    String[][] headers = {{"Content-Type", "application/json"},
        {"Authorization", "OAuth " + c.access_token},
        {"X-PrettyPrint", "1"}};
    String colList = getRespColList(sUrl, headers);

    String[] cols = colList.split(",");
    boolean isMasked = false;
    List<String> unMaskedColList = new ArrayList<>();

    for (int i = 0; i < cols.length; i++) {
      MDColumn mc = table.getCol(cols[i]);
      if (mc != null) {
        if (mc.procType == 1 || mc.isCompound) {
          isMasked = true;
        } else {
          unMaskedColList.add(cols[i]);
        }
      }
    }

    // When no column is masked, the describe list is used as it stands, including names that
    // table.getCol does not find.
    if (isMasked) {
      // rebuild the column list without masked or compound columns
      colList = "";
      for (int i = 0; i < unMaskedColList.size(); i++) {
        if (i > 0) {
          colList += ",";
        }
        colList += unMaskedColList.get(i);
      }
    }

    int rows = getBulkData(c, table, colList, tabId, isMasked);
    return rows;
  }

  /**
   * Lines written to the spool file across every result download of one getBulkData call. This
   * includes the CSV header kept from the first non-append write, and getBulkData logs this
   * count.
   */
  int lineCount = 0;

  /**
   * Tries a PK-chunked bulk query first. Any non-null return means chunking was refused, and the
   * Id-range path then fetches into the same spool file. CsvRead.parseFile turns the CSV into rows
   * on writer, and its count is logged next to lineCount.
   */
  public int getBulkData(SFConn c, MDTable table, String colList, String tabId, boolean isMasked) throws Exception {
    String fileName = RdbmsUtilLoader.getDirName() + "/" + RdbmsUtilLoader.getSpoolFileName("file", tabId);
    String error = null;
    lineCount = 0;
    try {
      error = getChunkedData(c, table, colList, tabId, null, fileName);
      if (error != null) {
        getUnchunkedData(c, table, colList, fileName);
      }
    } catch (Exception ex) {
      Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE733,
          "bindump error " + currentSql);
      throw ex;
    }
    // Now parse the CSV FileName with colList
    CsvRead cr = new CsvRead();
    int count = cr.parseFile(writer, fileName, table, srcDate, isMasked);
    Central.log(LogMessage.LOG_TYPE.INFO, "Rows " + count + "/" + lineCount);
    return count;
  }

  // Returns a message if chunking is not available, null after a chunked extract, otherwise the last Id read
  public String getChunkedData(SFConn c, MDTable table, String colList, String tabIdx,
      String lastId, String fileName) throws Exception {
    // A null lastId asks for a PK-chunked job. A non-null lastId asks for a plain job whose query
    // continues after that Id in Id order.
    String jobId = this.getRespGetJob(c, table.table,
        (lastId == null ? CHUNK_SIZE : 0)); // get job id
    boolean chunking = (lastId == null);
    // Job creation answered with HTTP 400 shows up here as a null job id.
    if (jobId == null) {
      Central.log(LogMessage.LOG_TYPE.INFO,
          "Info(SFE693): Chunked extract not available for " + table.table);
      return "Chunking not supported";
    }
    String batchId = this.getRespGetBatch(c, table.table, colList, jobId, lastId); // get batch id

    Central.log(LogMessage.LOG_TYPE.INFO, "Info(SFE706): Execute batch " + batchId);

    // Now wait for the batch to finish excution
    int time = 0, inc;
    List<String> batches;
    //noinspection ConstantConditions
    while ((batches = getRespGetBatchStat(c, jobId)) == null) {
      inc = (time < 120 ? 10000 : 120000);
      try {
        Thread.sleep(inc);
      } catch (InterruptedException ex) {
      }
      ;
      if (time / 300 != (time + inc / 1000) / 300) { // every 5 minutes
        Central.log(LogMessage.LOG_TYPE.INFO,
            "Info(SFE706): Wait on job " + jobId + " for " + time + " seconds...");
      }
      time += inc / 1000;
    }
    // Now read all the batches
    String lastIdInBatch = null;
    Iterator<String> it = batches.iterator();
    while (it.hasNext()) {
      // Now get results
      String bId = it.next();
      String id = getRespGetResultId(c, jobId, bId);
      int i;
      long spoolLen = new File(fileName).length();
      int spoolLines = lineCount;
      // If we hit an error try again after a minute
      for (i = 1; i < 10; i++) {
        try {
          // append is true once any Id has been seen. The first batch therefore creates the file
          // with its CSV header, and later batches append without their own header.
          lastIdInBatch = getRespGetResult(c, jobId, bId, id, fileName, (lastId != null));
          Central.log(LogMessage.LOG_TYPE.INFO, "Info(SFE706): " + lineCount + " records generated");
          lastId = lastIdInBatch; // get ready for next batch
          break;
        } catch (Exception ex) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE745,
              "getting data " + ex + ". Retry " + i);
          lineCount = spoolLines;
          try (RandomAccessFile raf = new RandomAccessFile(fileName, "rw")) {
            raf.setLength(spoolLen);
          }
        }
        try {
          Thread.sleep(60000);
        } catch (InterruptedException ex) {
        }
        ;
      }
      if (i == 10) {
        throw new Exception("Max 10 retries reached");
      }
    }
    this.getRespCloseJob(c, jobId);
    // For a chunked job, null means done. Otherwise the last Id read is returned so a follow-up
    // call can continue from it.
    return (chunking ? null : lastIdInBatch);
  }

  /**
   * Counts Ids by 13-character prefix, then walks the prefixes in sorted order, closing an Id
   * range whenever the next prefix's count would push the total past CHUNK_SIZE. Example: prefixes
   * p1 30000, p2 25000, p3 10000. At p2 the total would be 55000, so [0, p2) is fetched first,
   * then [p2, z) with 35000 Ids. The first range writes a new file, and later ranges append.
   */
  public void getUnchunkedData(SFConn c, MDTable table, String colList, String fileName)
      throws Exception {
    TreeMap<String, Integer> cMap = this.getIdCounts(c, table, 13);
    int count = 0;
    String minId = "0";
    String maxId = "z";
    boolean append = false;

    for (String key : cMap.keySet()) {
      int sliceCount = cMap.get(key);
      if (sliceCount + count > CHUNK_SIZE) {
        if (count >= 0) {
          maxId = key;
          this.getRangedData(c, table, colList, minId, maxId, fileName, append);
          append = true;
        }
        minId = key;
        maxId = "z";
        count = sliceCount;
      } else {
        count += sliceCount;
      }
    }

    if (count >= 0) {
      maxId = "z";
      this.getRangedData(c, table, colList, minId, maxId, fileName, append);
    }
  }

  public TreeMap<String, Integer> getIdCounts(SFConn c, MDTable table, int size)
      throws Exception {
    // Get job id
    String jobId = this.getRespGetJob(c, table.table, 0);
    if (jobId == null) {
      throw new Exception("Unable to get job");
    }
    String query = "SELECT Id FROM " + table.table;
    String where = getWhere(table);
    if (where != null && where.length() > 0) {
      query = query + " where " + where;
    }
    this.getRespGetQuery(c, table.table, query, jobId, null);
    // Now wait for the batch to finish excution
    int time = 0;
    List<String> batches;
    //noinspection ConstantConditions
    while ((batches = getRespGetBatchStat(c, jobId)) == null) {
      try {
        Thread.sleep(30000);
      } catch (InterruptedException ex) {
      }
      ;
      time += 30;
    }
    // Now read all result batches
    TreeMap<String, Integer> countMap = new TreeMap<String, Integer>();
    Iterator<String> it = batches.iterator();
    while (it.hasNext()) {
      // Now get results
      String bId = it.next();
      String id = getRespGetResultId(c, jobId, bId);
      int i;
      // Up to 10 attempts per batch, with no pause between them.
      for (i = 0; i < 10; i++) {
        try {
          this.getRespGetCounts(c, jobId, bId, id, countMap, size);
          break;
        } catch (Exception ex) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE143, ex);
        }
      }
      if (i == 10) {
        throw new Exception("Max 10 retries reached");
      }
    }
    this.getRespCloseJob(c, jobId);
    return countMap;
  }

  public int getRangedData(SFConn c, MDTable table, String colList, String minId, String maxId,
      String fileName, boolean append) throws Exception {
    String tab = table.table;
    // Bounds are right-padded with zeros to the 18-character Id length. A 13-character prefix
    // gains 5 zeros, "0" becomes eighteen zeros, and "z" becomes z followed by seventeen zeros.
    minId = minId + "000000000000000000".substring(minId.length());
    maxId = maxId + "000000000000000000".substring(maxId.length());

    // Get job id
    String jobId = this.getRespGetJob(c, tab, 0);
    if (jobId == null) {
      throw new Exception("Unable to get job");
    }
    String where = getWhere(table);
    // Ids are compared as strings, with an inclusive lower bound and an exclusive upper bound, so
    // adjacent ranges neither overlap nor leave gaps.
    String qry = "SELECT " + colList + " FROM " + tab + " WHERE Id >= '" + minId + "' AND Id < '"
        + maxId + "'";
    if (where != null && where.length() > 0) {
      qry = qry + " and " + where;
    }
    this.getRespGetQuery(c, tab, qry, jobId, null);
    // Now wait for the batch to finish excution
    int time = 0;
    List<String> batches;
    //noinspection ConstantConditions
    while ((batches = getRespGetBatchStat(c, jobId)) == null) {
      try {
        Thread.sleep(10000);
      } catch (InterruptedException ex) {
      }
      ;
      time += 10;
    }
    // Now read all result batches
    Iterator<String> it = batches.iterator();
    while (it.hasNext()) {
      // Now get results
      String bId = it.next();
      String id = getRespGetResultId(c, jobId, bId);
      int i;
      long spoolLen = new File(fileName).length();
      int spoolLines = lineCount;
      // Up to 10 attempts per batch, with no pause. Each result is appended or written according
      // to the append flag.
      for (i = 0; i < 10; i++) {
        try {
          this.getRespGetResult(c, jobId, bId, id, fileName, append);
          break;
        } catch (Exception ex) {
          Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE206, ex);
          lineCount = spoolLines;
          try (RandomAccessFile raf = new RandomAccessFile(fileName, "rw")) {
            raf.setLength(spoolLen);
          }
        }
      }
      if (i == 10) {
        throw new Exception("Max 10 retries reached");
      }
    }
    this.getRespCloseJob(c, jobId);
    return 0;
  }

  private String getWhere(MDTable mdt) {
    // Returns "" when the table has no configured details, and null when details exist without a
    // where key. Callers therefore test for both.
    String where = "";
    ConfigTabList ct = new ConfigTabList(Central.getConfigManager());
    Map<String, String> map = ct.getTabDetails(mdt.getFullTable());
    if (map != null) {
      where = map.get("where");
      if (where != null && where.length() > 0) {
      }
    }
    return where;
  }

  private void extractDelta(SFConn c, MDTable tab, String fromKey, String toKey) throws Exception {
    // Updates are fetched before deletes, so within one window the delete rows follow the update
    // rows in the output.
    int updatedCount = streamDeltaDataUsingSystemModstamp(c, tab, fromKey, toKey, false, true), deletedCount;
    tabUpdCount += updatedCount;
    deletedCount = streamDeltaDataUsingSystemModstamp(c, tab, fromKey, toKey, true, false);
    tabDelCount += deletedCount;
  }

  /**
   * For deletes, builds one D row per Id, with the Id first and one empty field for each remaining
   * column; 4 columns give "tab|D|id||||". For updates, it queries all listed Ids in one SOQL IN
   * clause and builds an i row per record.
   */
  private String getDeltaData(SFConn c, MDTable tab, List<String> id, boolean update)
      throws Exception {
    StringBuffer sb = new StringBuffer();
    StringBuffer dsb = null;
    if (!update) {
      // create just the deleted record as single.
      StringBuffer dData = new StringBuffer();
      for (int i = 0; i < tab.colList.size() - 1; i++) {
        dData.append("|");
      }
      dsb = new StringBuffer();
      for (String idStr : id) {
        //Tabname
        dsb.append(tab.getFullTable());
        dsb.append('|');
        dsb.append('D');
        dsb.append('|');
        dsb.append(idStr + "|" + dData);
        //srcdatetime
        if (srcDate != null) {
          dsb.append(srcDate);
          dsb.append('|');
        }
        dsb.append('\n');
      }
      return dsb.toString();
    } else {
      // only build a list of columns that are not masked
      LinkedList<String> colliList = new LinkedList<>();
      for (int i = 0; i < tab.colList.size(); i++) {
        MDColumn mc = tab.colList.get(i);
        if (mc != null && mc.procType != 1 && !mc.isCompound) {
          colliList.add(mc.colName);
        }
      }

      // Ids are joined as 'a','b','c' to form the IN list.
      String idStr = id.stream().collect(Collectors.joining("','", "'", "'"));
      //Extract the id and details
      String sUrl = c.instance + "/services/data/v" + version + "/query?q=SELECT+"
          + String.join(",", colliList)
          + "+FROM+" + tab.table + "+WHERE+id+in+(" + idStr + ")";
      String[][] headers = {{"Content-Type", "application/json; charset=UTF-8"},
          {"Authorization", "OAuth " + c.access_token},
          {"X-PrettyPrint", "1"}};
      currentSql = sUrl;
      URL url = new URL(sUrl);
      HttpURLConnection conn = openConnectionWithProxy(url);
      conn.setRequestMethod("GET");
      for (int i = 0; i < headers.length; i++) {
        conn.setRequestProperty(headers[i][0], headers[i][1]);
      }
      int responseCode = conn.getResponseCode();

      InputStream is = conn.getInputStream();
      BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      ObjectMapper objectMapper = new ObjectMapper();
      // converting json to Java map and extracting the list of values.
      HashMap<String, ArrayList> colValueMap = objectMapper.readValue(rd, HashMap.class);
      ArrayList<Object> colValList = colValueMap.get("records");
      // iterating the records, each one a map of column name to value.
      for (Object object : colValList) {
        LinkedHashMap<String, Object> entryMap = (LinkedHashMap<String, Object>) object;
        dsb = new StringBuffer();
        //Tabname
        sb.append(tab.getFullTable());
        sb.append('|');
        sb.append(update ? 'i' : 'D');
        sb.append('|');
        //Tabname
        dsb.append(tab.getFullTable());
        dsb.append('|');
        dsb.append('D');
        dsb.append('|');
        for (int i = 0; i < tab.colList.size(); i++) {
          MDColumn mc = tab.colList.get(i);
          if (mc != null) {
            // Masked and compound columns keep their position but carry a single space.
            if (mc.procType == 1 || mc.isCompound) {
              sb.append(" ");
              dsb.append(" ");
            } else {
              if (entryMap.get(tab.colList.get(i).colName) == null) {
                sb.append("");
                dsb.append("");
              } else if (entryMap.get(tab.colList.get(i).colName).toString().contains("|")) {
                String value = entryMap.get(tab.colList.get(i).colName).toString();
                value = CsvRead.clean(value);
                sb.append(value);
                dsb.append(value);
              } else if (mc.colType.equals("date") || mc.colType.equals("datetime")
                  || mc.colType.equals("time")) {
                String fld = cleanDate((String) entryMap.get(tab.colList.get(i).colName));
                sb.append(fld);
                dsb.append(fld);
              } else {
                String value = entryMap.get(tab.colList.get(i).colName).toString();
                value = CsvRead.clean(value);
                sb.append(value);
                dsb.append(value);
              }
            }
          }
          sb.append('|');
          dsb.append('|');
        }
        //srcdatetime
        if (srcDate != null) {
          sb.append(srcDate);
          sb.append('|');
          dsb.append(srcDate);
          dsb.append('|');
        }
        sb.append('\n');
        dsb.append('\n');
        if (update) {
          dsb.append(sb);
        }
      }
    }
    return sb.toString();
  }

  /**
   * Keeps the date, puts a space in place of the T separator, and drops everything after the
   * milliseconds: "yyyy-MM-ddTHH:mm:ss.SSS+0000" becomes "yyyy-MM-dd HH:mm:ss.SSS". Null values
   * and values shorter than 23 characters come back unchanged.
   */
  public static String cleanDate(String s) {
    // 2018-07-31 10:05:00.000 Z -> 2018-07-31 10:05:00.000
    if (s != null && s.length() >= "2018-07-31 10:05:00.000".length()) {
      s = s.substring(0, 10) + " " + s.substring(11, 23);
    }
    return s;
  }


  /**
   * Streams records changed between fromKey and toKey via the REST query API,
   * filtered on SystemModstamp.
   * @throws Exception
   */
  private int streamDeltaDataUsingSystemModstamp(SFConn c, MDTable tab, String fromKey, String toKey,
      boolean fetchDeleted, boolean isUpdate)
      throws Exception {
    // Returns the number of records fetched, not rows written. With isUpdate, each record produces
    // two rows.
    int totalRecords = 0;

    // only build a list of columns that are not masked
    LinkedList<String> colList = new LinkedList<>();
    // Uses the same filter as extractFull: columns with procType 1 or compound columns are left
    // out of the SELECT.
    for (MDColumn mc : tab.colList) {
      if (mc != null && mc.procType != 1 && !mc.isCompound) {
        colList.add(mc.colName);
      }
    }

    // SystemModstamp works with timestamp
    String fromTimestamp = convertToSalesforceTimestamp(fromKey);
    String toTimestamp = convertToSalesforceTimestamp(toKey);

    // SOQL query
    StringBuilder query = new StringBuilder();
    query.append("SELECT ").append(String.join(",", colList));
    query.append(" FROM ").append(tab.table);
    // The window is half-open, from inclusive and to exclusive, so two windows sharing a boundary
    // do not both include a change stamped exactly at it. The timestamps go in unquoted, as SOQL
    // datetime literals.
    query.append(" WHERE SystemModstamp >= ").append(fromTimestamp);
    query.append(" AND SystemModstamp < ").append(toTimestamp);
    if (fetchDeleted) {
      query.append(" AND IsDeleted=true");
    }

    // Add Where clause
    String customWhere = getWhere(tab);
    if (customWhere != null && customWhere.length() > 0) {
      // The configured clause is parenthesized, so an OR inside it cannot widen the time filter.
      query.append(" AND (").append(customWhere).append(")");
    }

    String soqlQuery = query.toString();
    currentSql = soqlQuery;

    version = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        getDriverName() + ".version",
        "54.0");
    // REST API setup; query leaves deleted rows out, queryAll returns them
    String sUrl = c.instance + "/services/data/v" + version + (fetchDeleted ? "/queryAll?q=" : "/query?q=") +
        URLEncoder.encode(soqlQuery, "UTF-8");
    String[][] headers = {{"Content-Type", "application/json; charset=UTF-8"},
        {"Authorization", "OAuth " + c.access_token},
        {"X-PrettyPrint", "1"}};

    ObjectMapper objectMapper = new ObjectMapper();
    StringBuilder rowBuffer = new StringBuilder(4096);

    // Initial request
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("GET");
    for (String[] header : headers) {
      conn.setRequestProperty(header[0], header[1]);
    }

    int responseCode = conn.getResponseCode();
    // Any page that answers with a non-200 status throws, here and in the paging loop below.
    if (responseCode != HttpURLConnection.HTTP_OK) {
      throw new Exception("Failed to execute SOQL query. Response code: " + responseCode);
    }

    InputStream is = conn.getInputStream();
    BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    HashMap<String, Object> response = objectMapper.readValue(rd, HashMap.class);
    rd.close();
    conn.disconnect();

    if (response.containsKey("records")) {
      ArrayList<Object> records = (ArrayList<Object>) response.get("records");
      totalRecords += records.size();
      writeRecordsToFile(tab, records, isUpdate, rowBuffer);
    }

    // Follow nextRecordsUrl for the remaining pages
    while (response.containsKey("nextRecordsUrl")) {
      // nextRecordsUrl holds a path, so it is appended to the instance URL.
      String nextUrl = c.instance + (String) response.get("nextRecordsUrl");

      url = new URL(nextUrl);
      conn = openConnectionWithProxy(url);
      conn.setRequestMethod("GET");
      for (String[] header : headers) {
        conn.setRequestProperty(header[0], header[1]);
      }

      responseCode = conn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new Exception("Failed to fetch next SOQL page. Response code: " + responseCode);
      }

      is = conn.getInputStream();
      rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
      response = objectMapper.readValue(rd, HashMap.class);
      rd.close();
      conn.disconnect();

      if (response.containsKey("records")) {
        ArrayList<Object> records = (ArrayList<Object>) response.get("records");
        totalRecords += records.size();
        writeRecordsToFile(tab, records, isUpdate, rowBuffer);
      }
    }
    return totalRecords;
  }

  /**
   * Writes one row per record: i when isUpdate is set, D otherwise. With isUpdate, a D row
   * carrying the same current values comes first. Every colList entry ends with a pipe, and masked
   * or compound entries hold a single space. rowBuffer is cleared before each row.
   */
  @SuppressWarnings("unchecked")
  private void writeRecordsToFile(MDTable tab, ArrayList<Object> records, boolean isUpdate,
      StringBuilder rowBuffer)
      throws Exception {
    for (Object recordObj : records) {
      Map<String, Object> record = (Map<String, Object>) recordObj;
      // Delete first for updates
      if (isUpdate) {
        rowBuffer.setLength(0);
        rowBuffer.append(tab.getFullTable());
        rowBuffer.append('|');
        rowBuffer.append('D');
        rowBuffer.append('|');

        for (int j = 0; j < tab.colList.size(); j++) {
          MDColumn mc = tab.colList.get(j);
          if(mc != null) {
            if (mc.procType == 1 || mc.isCompound) {
              rowBuffer.append(" ");
            } else {
              Object value = record.get(mc.colName);
              rowBuffer.append(formatFieldValue(mc, value));
            }
          }
          rowBuffer.append('|');
        }

        // Add source date if configured
        if (srcDate != null) {
          rowBuffer.append(srcDate).append('|');
        }
        rowBuffer.append('\n');
        writer.write(rowBuffer.toString());
      }

      // For inserts/updates (or fetchDeleted mode)
      rowBuffer.setLength(0);
      rowBuffer.append(tab.getFullTable());
      rowBuffer.append('|');
      rowBuffer.append(isUpdate ? 'i' : 'D');
      rowBuffer.append('|');

      for (int j = 0; j < tab.colList.size(); j++) {
        MDColumn mc = tab.colList.get(j);
        if(mc != null) {
          if (mc.procType == 1 || mc.isCompound) {
            rowBuffer.append(" ");
          } else {
            Object value = record.get(mc.colName);
            rowBuffer.append(formatFieldValue(mc, value));
          }
        }
        rowBuffer.append('|');
      }

      // Add source date if configured
      if (srcDate != null) {
        rowBuffer.append(srcDate).append('|');
      }
      rowBuffer.append('\n');
      writer.write(rowBuffer.toString());
    }
  }

  private String convertToSalesforceTimestamp(String timestamp) {
    // Convert from "2024-01-01 10:05:00.000" to "2024-01-01T10:05:00Z"
    if (timestamp != null && timestamp.length() >= 19) {
      String datepart = timestamp.substring(0, 10);
      String timepart = timestamp.substring(11, 19);
      return datepart + "T" + timepart + "Z";
    }
    return timestamp;
  }

  // Field value formatting
  private String formatFieldValue(MDColumn mc, Object value) {
    if (value == null) {
      // A null value becomes *NULL* unless the site's use-null-value setting is something other
      // than y (default y), in which case it becomes an empty field.
      boolean useNullVal = Central.getConfigManager()
          .getParamDeafult(ConfigManager.CONFIG_SECTION_SITE, ConfigManager.CONFIG_ID_CDC_SRC,
              ConfigManager.CONFIG_SETTINGS_USE_NULL_VALUE, "y").toLowerCase().equals("y");
      return useNullVal ? "*NULL*" : "";
    }

    String strValue = value.toString();

    if (mc.colType.equals("date") || mc.colType.equals("datetime") || mc.colType.equals("time")) {
      return cleanDate(strValue);
    } else {
      // Runs of CR and LF become a single space, so a value cannot split a row across lines.
      strValue = strValue.replaceAll("[\r\n]+", " ");
      return CsvRead.clean(strValue);
    }
  }

  // Reads the field names from a describe response
  private String getRespColList(String urlToRead, String[][] headers) throws Exception {
    // Uses the same line-based describe parsing as getMDTableCols, but collects only the names, in
    // describe order, as a comma-separated list.
    StringBuilder colList = new StringBuilder();
    URL url = new URL(urlToRead);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
    String line;
    boolean parse = false;
    String name = null;
    while ((line = rd.readLine()) != null) {
      if (line.indexOf("\"fields\" : [ {") != -1) {
        parse = true;
      }
      if (parse) {
        if (line.startsWith("  }") || line.equals("  } ],")) {
          if (colList.length() != 0) {
            colList.append(",");
          }
          colList.append(name);
          name = null;
        } else if (line.startsWith("    \"name\"")) {
          String[] fld = line.split("\"");
          name = fld[3];
        }
      }
      if (parse && line.equals("  } ],")) {
        parse = false;
      }
    }
    rd.close();
    return colList.toString();
  }

  private String getRespGetJob(SFConn c, String object, int chunkSize) throws Exception {
    // Creates a CSV query job for the object in Parallel mode. chunkSize only decides whether the
    // PK chunking header is sent; its value is always CHUNK_SIZE plus 10 percent. Returns the last
    // id tag in the reply, or null on HTTP 400.
    String sUrl = c.instance + "/services/async/" + version + "/job";
    currentSql = sUrl;
    String[][] noChunkHeaders = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "application/xml; charset=UTF-8"}};
    String[][] chunkHeaders = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "application/xml; charset=UTF-8"},
        {"Sforce-Enable-PKChunking", "chunkSize=" + (CHUNK_SIZE + (CHUNK_SIZE / 10))}};
    String headers[][] = (chunkSize > 0 ? chunkHeaders : noChunkHeaders);
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("POST");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    wr.writeBytes(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jobInfo\n"
            + "    xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\n"
            + "  <operation>query</operation>\n"
            + "  <object>" + object + "</object>\n"
            + "  <concurrencyMode>Parallel</concurrencyMode>\n"
            + "  <contentType>CSV</contentType>\n"
            + "</jobInfo>");
    wr.flush();
    wr.close();
    // getResponseCode completes the POST. Only 400 is treated as refusal; other error codes reach
    // getInputStream, which throws an IOException for them.
    int responseCode = conn.getResponseCode();
    if (responseCode == 400) {
      return null; //Bulk Chunking not supported
    }
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
    String line;
    String id = null, s;
    while ((line = rd.readLine()) != null) {
      if ((s = getXmlText(line, "id")) != null) {
        id = s;
      }
    }
    rd.close();
    return id;
  }

  private String getRespGetBatch(SFConn c, String object, String colList, String jobId,
      String lastId) throws Exception {
    String sUrl = c.instance + "/services/async/" + version + "/job/" + jobId + "/batch";
    currentSql = sUrl;
    String[][] headers = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "text/csv; charset=UTF-8"}};
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("POST");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    wr.writeBytes(
        "SELECT " + colList + " FROM " + object +
            (lastId == null ? "" : " WHERE Id > '" + lastId + "' ORDER BY Id") // assuming ASCII!
    );
    wr.flush();
    wr.close();
    int responseCode = conn.getResponseCode();
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
    String line;
    String id = null, s;
    while ((line = rd.readLine()) != null) {
      if ((s = getXmlText(line, "id")) != null) {
        id = s;
      }
    }
    rd.close();
    return id;
  }

  private String getRespGetQuery(SFConn c, String object, String query, String jobId,
      String lastId) throws Exception {
    String sUrl = c.instance + "/services/async/" + version + "/job/" + jobId + "/batch";
    String[][] headers = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "text/csv; charset=UTF-8"}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("POST");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    // The query text must stay within single-byte characters, because writeBytes sends only the
    // low eight bits of each char.
    wr.writeBytes(query);
    wr.flush();
    wr.close();
    int responseCode = conn.getResponseCode();
    InputStream is = (responseCode >= 400 && conn.getErrorStream() != null)
        ? conn.getErrorStream() : conn.getInputStream();
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(is, StandardCharsets.UTF_8));
    String line;
    String id = null, s;
    while ((line = rd.readLine()) != null) {
      if ((s = getXmlText(line, "id")) != null) {
        id = s;
      }
      if (responseCode >= 400) {
        Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.SFE390, "" + line);
      }
    }
    rd.close();
    if (responseCode >= 400) {
      throw new IOException("Batch submission failed. Response code: " + responseCode);
    }
    return id;
  }

  // Get batch status detail
  private List<String> getRespGetBatchStat(SFConn c, String jobId) throws Exception {
    int retry = 1;
    while (true) {
      try {
        List<String> list = new ArrayList<String>();
        String sUrl = c.instance + "/services/async/" + version + "/job/" + jobId + "/batch";
        String[][] headers = {{"X-SFDC-Session", c.access_token}};
        currentSql = sUrl;
        URL url = new URL(sUrl);
        HttpURLConnection conn = openConnectionWithProxy(url);
        conn.setRequestMethod("GET");
        for (int i = 0; i < headers.length; i++) {
          conn.setRequestProperty(headers[i][0], headers[i][1]);
        }
        int responseCode = conn.getResponseCode();
        BufferedReader rd = new BufferedReader(
            new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
        String line;
        String id = null, s;
        int done = 0;
        int total = 0;
        boolean wait = false;
        while ((line = rd.readLine()) != null) {
          // Relies on each batch's id line coming before its state line, since a Completed state
          // records the id seen last.
          if ((s = getXmlText(line, "id")) != null) {
            id = s;
            total++;
          }
          if ((s = getXmlText(line, "state")) != null) {
            if (s.equals("Queued") || s.equals("InProgress")) {
              wait = true;
            } else if (s.equals("Failure") || s.equals("Failed")) {
              throw new Exception("Failure on batch");
            } else if (s.equals("Completed")) {
              list.add(id);
              done++;
            } else {
              done++;
            }
          }
        }
        rd.close();
        return (!wait ? list : null);
      } catch (Exception ex) {
        if (retry > 10) {
          throw ex;
        } // Retry up to 10 times for a failure
        try {
          Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SFE1005,
              "Wait 1 minute and retry " + retry + "...(" + ex + ")");
          Thread.sleep(60 * 1000);
        } // wait 1 minute
        catch (InterruptedException iex) {
        }
        retry++;
      }
    }
  }

  // Get result id
  private String getRespGetResultId(SFConn c, String jobId, String batchId) throws Exception {
    // Returns the value of the last result tag in the reply. When a batch lists several results,
    // only the last one is kept.
    String sUrl =
        c.instance + "/services/async/" + version + "/job/" + jobId + "/batch/" + batchId
            + "/result";
    String[][] headers = {{"X-SFDC-Session", c.access_token}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    String line;
    String id = null, s;
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
    while ((line = rd.readLine()) != null) {
      if ((s = getXmlText(line, "result")) != null) {
        id = s;
      }
    }
    rd.close();
    return id;
  }

  // Get result
  private String getRespGetResult(SFConn c, String jobId, String batchId, String resultId,
      String fileName, boolean append)
      throws Exception {
    String sUrl =
        c.instance + "/services/async/" + version + "/job/" + jobId + "/batch/" + batchId
            + "/result/" + resultId;
    String[][] headers = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "text/csv; charset=UTF-8"}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    // A 60-second read timeout makes a stalled download fail into the caller's retry loop instead
    // of blocking.
    conn.setReadTimeout(60000); // 1 minute
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    InputStream inp = conn.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8));
    BufferedWriter bw = null;
    String line;
    String id = null;
    boolean firstLine = append;
    int lCount = 0, rCount = 0;
    try {
      bw = new BufferedWriter(
          new OutputStreamWriter(new FileOutputStream(fileName, append), StandardCharsets.UTF_8));
      while ((line = br.readLine()) != null) {
        if (firstLine) {
          firstLine = false;
          continue;
        }
        // Sanity check on first col to make sure its the Id col
        int inx = line.indexOf("\"", 1);
        if (inx == 19) {
          id = line.substring(1, inx);
          rCount++;
        }
        bw.write(line);
        bw.newLine();
        lineCount++;
        lCount++;
      }
    } finally {
      try {
        if (bw != null) {
          bw.close();
        }
      } finally {
        br.close();
        conn.disconnect();
      }
    }
    return id;
  }

  // Get result counts
  private String getRespGetCounts(SFConn c, String jobId, String batchId, String resultId,
      TreeMap<String, Integer> countMap, int idSize)
      throws Exception {
    String sUrl =
        c.instance + "/services/async/" + version + "/job/" + jobId + "/batch/" + batchId
            + "/result/" + resultId;
    String[][] headers = {{"X-SFDC-Session", c.access_token}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);

    conn.setReadTimeout(60000); // 1 minute
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    InputStream inp = conn.getInputStream();
    BufferedReader br = new BufferedReader(new InputStreamReader(inp, StandardCharsets.UTF_8));
    String line, id = "";
    int totalCount = 0, keyCount = 0;
    boolean firstLine = true;
    try {
    while ((line = br.readLine()) != null) {
      if (firstLine) {
        firstLine = false;
        continue;
      } // skip header line
      // Sanity check on first col to make sure its the Id col
      if (line.length() > 18) {
        id = line.substring(1, 19);
        String key = id.substring(0, idSize);
        Integer count = countMap.get(key);
        if (count == null) {
          count = 1;
          keyCount++;
        } else {
          count++;
        }
        totalCount++;
        countMap.put(key, count);
      } else {
        if (line.length() > 0) {
          Central.log(LogMessage.LOG_TYPE.WARNING, ErrorCode.SFE500,
              "Incomplete line <" + line + ">");
        }
      }
    }
    } finally {
      br.close();
    }
    return id;
  }


  // Close the job
  private void getRespCloseJob(SFConn c, String jobId) throws Exception {
    // Marks the job Closed. Reading the response code is what actually sends the request.
    String sUrl = c.instance + "/services/async/" + version + "/job/" + jobId;
    String[][] headers = {{"X-SFDC-Session", c.access_token},
        {"Content-Type", "text/csv; charset=UTF-8"}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("POST");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    conn.setDoOutput(true);
    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
    wr.writeBytes(
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\n"
            + "  <state>Closed</state>\n"
            + "</jobInfo>");
    wr.flush();
    wr.close();
    int responseCode = conn.getResponseCode();
  }

  /**
   * Builds start and end from keys in "yyyy-MM-dd HH:mm..." form, keeping date, hour and minute,
   * forcing seconds to 00 and the offset to +00:00, with %3A and %2B standing for colon and plus.
   * It then collects every 18-character token between quotes on lines mentioning "ids" or "id".
   */
  private List<String> getChangeIds(SFConn c, String op, String table, String fromKey, String toKey)
      throws
      Exception {
    List<String> list = new ArrayList<String>();
    String sUrl = c.instance + "/services/data/v" + version + "/sobjects/" + table + "/" + op
        + "/?start="
        + fromKey.substring(0, 10) + "T" + fromKey.substring(11, 13) + "%3A" + fromKey
        .substring(14, 16) + "%3A00%2B00%3A00"
        + "&end="
        + toKey.substring(0, 10) + "T" + toKey.substring(11, 13) + "%3A" + toKey.substring(14, 16)
        + "%3A00%2B00%3A00";
    String[][] headers = {{"Content-Type", "application/json; charset=UTF-8"},
        {"Authorization", "OAuth " + c.access_token}, {"X-PrettyPrint", "1"}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    BufferedReader rd = new BufferedReader(
        new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
    String line;
    while ((line = rd.readLine()) != null) {
      if (line.indexOf("\"ids\"") == -1 && line.indexOf("\"id\"") == -1) {
        continue;
      }
      String[] fld = line.split("\"");
      for (int i = 0; i < fld.length; i++) {
        if (fld[i].length() == 18) {
          list.add(fld[i]);
        }
      }
    }
    rd.close();
    return list;
  }

  // Builds the change rows for one record; update writes a delete row before the insert row
  private String getChangeData(SFConn c, MDTable tab, String id, boolean update) throws Exception {
    // Values start after the line that closes the attributes block, with one field per line in
    // colList order and the last field without a trailing comma. null becomes empty, and quoted
    // values lose their quotes.
    StringBuffer sb = new StringBuffer();
    String sUrl = c.instance + "/services/data/v" + version + "/sobjects/" + tab.table + "/" + id;
    String[][] headers = {{"Content-Type", "application/json; charset=UTF-8"},
        {"Authorization", "OAuth " + c.access_token}, {"X-PrettyPrint", "1"}};
    currentSql = sUrl;
    URL url = new URL(sUrl);
    HttpURLConnection conn = openConnectionWithProxy(url);
    conn.setRequestMethod("GET");
    for (int i = 0; i < headers.length; i++) {
      conn.setRequestProperty(headers[i][0], headers[i][1]);
    }
    int responseCode = conn.getResponseCode();
    InputStream is = conn.getInputStream();
    BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    String line, rec = "";
    boolean parse = false;
    int count = 0;
    int colCount = 0;
    boolean lastRec = false;
    boolean isMasked = false;
    List<Integer> unMaskedColIndexList = new ArrayList<>();
    for (int i = 0; i < tab.colList.size(); i++) {
      MDColumn mc = tab.colList.get(i);
      if (mc != null && (mc.procType == 1 || mc.isCompound)) {
        isMasked = true;
        unMaskedColIndexList.add(i);
      }
    }
    while ((line = rd.readLine()) != null) {
      if (parse) {
        if (line.endsWith(",")) {
          line = line.substring(0, line.length() - 1);
        } else {
          lastRec = true;
        }
        int inx = line.indexOf("\" : ");
        line = line.substring(inx + 4);
        if (line.equals("null")) {
          line = "";
        } // Prefer empty string than the word "null" displayed
        else if (line.startsWith("\"")) {
          line = line.substring(1, line.length() - 1);
        } // Clean up quoted fields
        // Replace escaped unicode characters
        int uinx;
        // Each backslash-u escape is replaced by its character, which requires four hex digits to
        // follow it.
        while ((uinx = line.indexOf("\\u")) != -1) {
          int ch = Integer.parseInt(line.substring(uinx + 2, uinx + 6), 16);
          line = line.substring(0, uinx) + (char) ch + line.substring(uinx + 6);
        }
        line = line.replaceAll("\\\\", "");
        line = line.replaceAll("\\|", " "); // Important: Remove pipes as they are out separator
        line = line.replaceAll("[\r\n]", " ");
        if (parse) {
          MDColumn col = tab.colList.get(colCount);
          if (col.colType.equals("date") || col.colType.equals("datetime") || col.colType.equals(
              "time")) {
            line = CsvRead.cleanDate(line);
          }
          if (rec.length() > 0) {
            rec = rec + "|";
          }
          // A masked or compound column keeps its separator but contributes no value.
          if (col.procType != 1 && !col.isCompound) {
            rec = rec + line;
          }
          colCount++;
        }
        if (lastRec) {
          parse = false;
          lastRec = false;
        }
        if (!parse) {
          // For updates, a lowercase d row goes first, with masked positions rewritten to a single
          // space, followed by the i row.
          if (update) {
            sb.append(tab.getFullTable());
            sb.append('|');
            sb.append('d');
            sb.append('|');
            if (isMasked) {
              List<String> data = null;
              data = new ArrayList<String>(Arrays.asList(rec.split("\\|", -1)));

              // Replace Masked values to " "
              for (Integer index : unMaskedColIndexList) {
                data.set(index, " ");
              }

              rec = String.join("|", data);
            }
            sb.append(rec);
            sb.append("|");
            if (srcDate != null) {
              sb.append(srcDate);
              sb.append("|");
            }
            sb.append('\n');
          }
          sb.append(tab.getFullTable());
          sb.append('|');
          sb.append(update ? 'i' : 'D');
          sb.append('|');
          sb.append(rec);
          sb.append("|");
          if (srcDate != null) {
            sb.append(srcDate);
            sb.append("|");
          }
          sb.append('\n');
          count++;
        }
      }
      if (line.startsWith("  },")) {
        parse = true;
        rec = "";
        colCount = 0;
      }
    }
    rd.close();
    return sb.toString();
  }


  /**
   * The opening and closing tags must be on the same line. For example, "<id>abc</id>" gives
   * "abc". The offset 2 + tag.length() is the length of the opening tag.
   */
  private static String getXmlText(String line, String tag) {
    String s = null;
    int inx1 = line.indexOf("<" + tag + ">");
    int inx2 = line.indexOf("</" + tag + ">");
    if (inx1 != -1 && inx2 != -1) {
      s = line.substring(inx1 + 2 + tag.length(), inx2);
    }
    return s;
  }

  /**
   * Fields are read in declaration order, and getString throws on a missing key. One absent key
   * therefore leaves that field and every later one null; for example, without signature,
   * access_token also stays null.
   */
  static class OAuth2Response {
    String id;
    String issued_at;
    String instance_url;
    String signature;
    String access_token;

    public OAuth2Response() {

    }

    public OAuth2Response(JSONObject json) {
      try {
        this.id = json.getString("id");
        this.issued_at = json.getString("issued_at");
        this.instance_url = json.getString("instance_url");
        this.signature = json.getString("signature");
        this.access_token = json.getString("access_token");
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Proxy settings are reread on every call. With a host set, the port must be numeric, or
   * NumberFormatException is thrown.
   */
  private static HttpURLConnection openConnectionWithProxy(URL url) throws IOException {
    String proxyHost = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        "http_proxy_host", null);
    String proxyPort = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN, ConfigManager.CONFIG_VALUE_NULL,
        "http_proxy_port", "");

    if (proxyHost == null || proxyHost.isEmpty()) {
      return (HttpURLConnection) url.openConnection();
    } else {
      Proxy proxy = new Proxy(Proxy.Type.HTTP,
          new InetSocketAddress(proxyHost, Integer.parseInt(proxyPort)));
      return (HttpURLConnection) url.openConnection(proxy);
    }
  }

  @Override
  public List<HashMap<String, String>> checkTable(Object c, String db, String sch, String tab) {
    // No table checks are made, so the list is always empty.
    List<HashMap<String, String>> errorList = new ArrayList<HashMap<String, String>>();
    return errorList;
  }


  @Override
  protected String getUtcDateExpr() {
    // Yields text in the same "yyyy-MM-dd HH:mm:ss" UTC layout that getToKey produces.
    return "DATE_FORMAT(UTC_TIMESTAMP, '%Y-%m-%d %T')";
  }

  @Override
  protected String getUtcDateSql() {
    return "SELECT " + getUtcDateExpr();
  }

  @Override
  public ConnectionStatus testConnForError() {
    ConnectionStatus error = new ConnectionStatus();

    try {
      Object c = createConn();
      closeConn(c);
    } catch (Exception ex) {
      ex.printStackTrace();
      error.setError(null, "E", ex.getMessage(), null);
    }
    return error;
  }
}
