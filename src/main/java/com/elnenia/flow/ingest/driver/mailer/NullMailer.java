package com.elnenia.flow.ingest.driver.mailer;

import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.Mailer;

/**
 * Mailer that does nothing: sendMessage discards every message, getFields returns an empty array,
 * and testConnForError returns null instead of a ConnectionStatus, so callers get a null status
 * from it.
 */
public class NullMailer extends Mailer
{
  String[][] fields = {};

  /**
   * ignore the message; this mailer sends nothing.
   * @param subject is the message subject.
   * @param text is the message text.
   */
  @Override
  public void sendMessage(String subject, String text) throws Exception
  {
  }

  /**
   * @return the fields of this mailer, which are none.
   */
  @Override
  public String[][] getFields() {
    return this.fields;
  }

  @Override
  public ConnectionStatus testConnForError() {
    return null;
  }
}
