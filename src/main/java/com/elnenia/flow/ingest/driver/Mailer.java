/*
 * Driver base whose subclasses deliver a message body to a recipient.
 */
package com.elnenia.flow.ingest.driver;

public abstract class Mailer extends Driver
{
	public abstract void sendMessage(String to, String body) throws Exception;
}
