/*
 * One log entry: its type, topic, text and UTC time. When no topic is set, the topic is the
 * three-letter prefix of the logging thread's name (EXT:, LDR:, TOP:, ...). toString gives the
 * formatted log line "<utc time> <type> <topic> <text>". Entries are chained through next by the
 * LogBuffer that holds them.
 */
package com.elnenia.flow.common.log;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogMessage {

  public enum LOG_TYPE { DEBUG, INFO, WARNING, ERROR }

  /**
   * The shared UTC formatter, "yyyy-MM-dd'T'HH:mm:ss.SSS". Its format and parse are synchronized,
   * so callers may use it from any thread.
   */
  public static final SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS") {
    private static final long serialVersionUID = 1L;

    @Override
    public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
      return super.format(date, toAppendTo, pos);
    }

    @Override
    public synchronized Date parse(String text, ParsePosition pos) {
      return super.parse(text, pos);
    }
  };

  static {
    sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
  }

  /** Thread names such as "EXT:000012:0000" carry the topic before the first colon. */
  private static final Pattern THREAD_TOPIC = Pattern.compile("^([A-Z]{3}):");

  /** The message text as given by the caller. */
  public String message;

  /** The UTC creation time formatted by sdfUTC; it also serves as the SSE event id. */
  public String utcDateStr;

  private final LOG_TYPE msgType;
  private String topic;

  /** The next (newer) entry in the LogBuffer; set once by the buffer. */
  private volatile LogMessage next;

  public LogMessage(LOG_TYPE type, String msg) {
    this.msgType = type;
    this.message = msg;
    this.utcDateStr = sdfUTC.format(new Date());
    this.topic = threadTopic(Thread.currentThread().getName());
  }

  private static String threadTopic(String threadName) {
    if (threadName == null) {
      return null;
    }
    Matcher m = THREAD_TOPIC.matcher(threadName);
    return m.find() ? m.group(1) : null;
  }

  public LOG_TYPE getMsgType() {
    return msgType;
  }

  public String getTopic() {
    return topic;
  }

  public void setTopic(String topic) {
    this.topic = topic;
  }

  public LogMessage getNext() {
    return next;
  }

  void setNext(LogMessage next) {
    this.next = next;
  }

  public boolean isSvcMessage() {
    return "SVC".equals(topic);
  }

  /**
   * For example "2024-05-01T10:15:30.123 ERROR   EXT Error(JDE139): ...". A message without a
   * topic shows "---" in the topic column.
   */
  @Override
  public String toString() {
    return utcDateStr + " " + String.format("%-7s", msgType) + " " + (topic == null ? "---" : topic) + " " + message;
  }
}
