/*
 * Base of every logger. It declares the logging operations a logger implements and holds the
 * shared LogBuffer that processed messages are passed to.
 */
package com.elnenia.flow.common.log;

public abstract class Loggable {

  /** Topics a message can be logged under; they match the thread-name prefixes. */
  public enum LOG_TOPIC { EXT, LDR, MSC, SCH, SVC, WEB }

  /** The buffer processed messages are added to; null until setLogBuffer is called. */
  protected volatile LogBuffer buffer;

  public void setLogBuffer(LogBuffer buffer) {
    this.buffer = buffer;
  }

  public abstract void log(LogMessage.LOG_TYPE mt, String msg);

  public abstract void log(LogMessage.LOG_TYPE mt, LOG_TOPIC topic, String msg);

  /** Logs like log, but the message does not count as the current extract or load error. */
  public abstract void logRecoverable(LogMessage.LOG_TYPE mt, String msg);

  /** Handles a message once it is written: records it and passes it to the buffer. */
  public abstract void processLog(LogMessage lm);

  /** The last ERROR message logged under the topic, or null. */
  public abstract LogMessage getLastMessage(String topic);
}
