/*
 * Keeps the most recent log messages as a linked list for the live log stream. Readers walk the
 * list through LogMessage.getNext and, at its end, wait in waitOnLogWithTimeout: a new message
 * ends the wait with an InterruptedException, while a normal return means the time ran out.
 */
package com.elnenia.flow.common.log;

public class LogBuffer {

  /** Messages kept; older ones are dropped from the head (readers holding them can still walk on). */
  static final int MAX_MESSAGES = 1000;

  private LogMessage head;
  private LogMessage tail;
  private int size;

  /** Counts every message added; a waiting reader compares it to see whether one arrived. */
  private long added;

  public synchronized void addMessage(LogMessage lm) {
    if (lm == null) {
      return;
    }
    if (tail == null) {
      head = lm;
    } else {
      tail.setNext(lm);
    }
    tail = lm;
    size++;
    // Dropped messages keep their next link, so a reader positioned on one still reaches the rest.
    while (size > MAX_MESSAGES) {
      head = head.getNext();
      size--;
    }
    added++;
    notifyAll();
  }

  /**
   * Returns the message after which a stream for {@code from} continues: the message just before
   * the first one stamped at or after {@code from}. With no {@code from} it is the newest message,
   * so only messages logged from now on follow. When every kept message is at or after
   * {@code from}, the oldest kept message is returned. Null only while the buffer is empty.
   */
  public synchronized LogMessage getLogMessageJustBefore(String from) {
    if (head == null || from == null || from.isEmpty()) {
      return tail;
    }
    LogMessage before = null;
    for (LogMessage m = head; m != null; m = m.getNext()) {
      if (m.utcDateStr.compareTo(from) >= 0) {
        break;
      }
      before = m;
    }
    return before == null ? head : before;
  }

  /**
   * Waits up to {@code ms} for a new message. Returns normally when the time runs out and throws
   * InterruptedException when a message was added (or the thread was interrupted).
   */
  public synchronized void waitOnLogWithTimeout(long ms) throws InterruptedException {
    final long seen = added;
    final long deadline = System.currentTimeMillis() + ms;
    while (added == seen) {
      long left = deadline - System.currentTimeMillis();
      if (left <= 0) {
        return;
      }
      wait(left);
    }
    throw new InterruptedException("new log message");
  }
}
