/*
 * Sends notification mail over SMTP with Jakarta Mail, taking host, port, credentials and
 * addresses from the params map under the email_* keys. sendMessage first reads the site mail
 * status setting and does nothing unless it is Y. Both test methods send a fixed test message
 * through sendMessage and report any failure, as a message string or as a ConnectionStatus error.
 * Authentication is set up only when a user id is configured.
 */
package com.elnenia.flow.ingest.driver.mailer;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.Mailer;
import com.elnenia.flow.ingest.main.Central;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Date;
import java.util.Properties;

/**
 * class MailMailer sends mail via smtp.
 */
public class MailMailer extends Mailer
{
  /**
   * sendMessage uses the same literal key strings, not these constants.
   */
  public static final String CONFIG_MAIL_HOST = "email_host";
  public static final String CONFIG_MAIL_PORT = "email_port";
  public static final String CONFIG_MAIL_TO = "email_to";
  public static final String CONFIG_MAIL_FROM = "email_from";
  public static final String CONFIG_MAIL_UID = "email_uid";
  public static final String CONFIG_MAIL_PWD = "email_pwd";
  /**
   * Each row holds a field name, a type code such as text40 or pass20, a label, and a Y/N flag
   * that is Y only for host, to and from.
   */
  String[][] fields = {
    {"host", "text40", "Host name", "Y"}, {"port", "text5", "Port", "N"},
    {"uid", "text20", "User Id", "N"}, {"pwd", "pass20", "Password", "N"},
    {"pwd2", "pass20", "Confirm Password", "N"},
    {"to", "text20", "Recepient", "Y"}, {"from", "text20", "Sender", "Y"}};
  /**
   * Kept in fields because the anonymous Authenticator reads them when the session asks for
   * credentials; each send overwrites them.
   */
  String uid, pwd;

  /**
   * @return the field definitions of this mailer.
   */
  @Override
  public String[][] getFields() {
    return this.fields;
  }

  /**
   * test this mailer.
   * @return null if successful and an error message if not.
   */
  @Override
  public String testConn() {
    try {
      // When mail status is not Y, sendMessage returns without contacting the server, so this
      // reports success.
      sendMessage("Test message", "Test message testing the mail notification for Flow");
    }
    catch (Exception ex) {
      return ex.getMessage();
    }

    return null;
  }

  /**
   * test this Mailer's connections.
   * @return the ConnectionStatus result.
   */
  @Override
    public ConnectionStatus testConnForError() {
      ConnectionStatus error = new ConnectionStatus();

      try {
        sendMessage("Test message",
              "Test message testing the mail notification for Flow");
      }
      catch (Exception ex) {
        ex.printStackTrace();
        // Reported with code "E" and the exception message; on success the returned status has no
        // error set.
        error.setError(null, "E", ex.getMessage(), null);
      }

      return error;
    }


  /**
   * send a message via this mailer.
   * @param subject is the message subject.
   * @param text is the message text.
   */
  @Override
  public void sendMessage(String subject, String text)
    throws Exception
  {
    // The default "N" means mail stays off when the site status is not configured.
    String status = Central.getConfigManager().getParamDeafult(ConfigManager.CONFIG_SECTION_SITE,
      ConfigManager.CONFIG_ID_CDC_MAIL, "status", "N");

    if (!(status.equals("Y")))
      return;

    Central.log(LogMessage.LOG_TYPE.INFO, "Sending message " + subject);
    // A copy of the JVM-wide system properties, so the entries put below apply to this send only.
    Properties props = (Properties) System.getProperties().clone();
    props.put("mail.smtp.host", params.get("email_host"));
    String port = params.get("email_port");

    // A missing or empty port leaves mail.smtp.port as it already stands.
    if (port != null && port.length() > 0)
      props.put("mail.smtp.port", port);

    props.put("mail.smtp.starttls.enable", "true");

    uid = params.get("email_uid");
    pwd = params.get("email_pwd");
    Session session;
    props.put("mail.smtp.connectiontimeout", "20000"); // 20 seconds
    props.put("mail.smtp.timeout", "20000");           // 20 seconds

    if (uid == null || uid.length() == 0) {
      // A new session is built on every unauthenticated send, using the properties set above.
      session = Session.getInstance(props, null);
    }
    else {
      props.put("mail.smtp.auth", "true");
      // A new session is built on every authenticated send, each with its own Authenticator.
      session = Session.getInstance(props,
        new Authenticator() {
          protected PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(uid, pwd);
          }
      });
    }

    Message msg = new MimeMessage(session);
    msg.setFrom(new InternetAddress(params.get("email_from")));
    msg.setRecipients(Message.RecipientType.TO,
      InternetAddress.parse(params.get("email_to"), false));
    msg.setSubject(subject);
    msg.setText(text);
    msg.setSentDate(new Date());
    // Connects, sends and closes; any failure propagates to the caller.
    Transport.send(msg);
  }
}
