/*
 * Callback that receives one formatted record string per call.
 */
package com.elnenia.flow.ingest.driver;

public interface RecWriter
{
	void write(String rec);
}
