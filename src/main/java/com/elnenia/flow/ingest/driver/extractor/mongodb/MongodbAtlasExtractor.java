/*
 * Builds a mongodb+srv connection URL that always embeds the user and password, adding the port
 * and the options query only when they are non-empty.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class MongodbAtlasExtractor extends MongodbExtractor 
{
	public String getDbUrl() 
	{
		String port = params.get("port");
		// An empty port is treated like a missing one, so no ":" is appended to the host.
		if (port != null && port.length()==0) port = null;
		String key = params.get("options");
		String url = "mongodb+srv://"+encodeCredential(params.get("uid"))+":"+encodeCredential(params.get("pwd"))+"@"
				+params.get("host")+(port == null ? "" : ":"+port)+"/"+ ((key != null && key.length()!=0) ? "?"+key : "");
		
		return url;
	}

	private static String encodeCredential(String s)
	{
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
