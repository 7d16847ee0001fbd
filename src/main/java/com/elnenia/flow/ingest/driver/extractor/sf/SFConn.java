/*
 * Public holder for a SOAPConnection with its session, instance and token strings.
 */
package com.elnenia.flow.ingest.driver.extractor.sf;

import jakarta.xml.soap.SOAPConnection;

public class SFConn {
	public String sessionId;
	public String instance;
	public SOAPConnection conn;
	public String access_token;
}
