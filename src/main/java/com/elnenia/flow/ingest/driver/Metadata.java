/*
 * Driver base whose connection test always returns a new default ConnectionStatus.
 */
package com.elnenia.flow.ingest.driver;

public abstract class Metadata extends Driver
{
	@Override
	public ConnectionStatus testConnForError()
	{
		ConnectionStatus status = new ConnectionStatus();
		return status;
	}
}
