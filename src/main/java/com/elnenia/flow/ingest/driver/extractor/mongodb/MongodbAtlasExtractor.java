/*
 * Builds a mongodb+srv connection URL that always embeds the user and password, adding the port
 * and the options query only when they are non-empty.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

public class MongodbAtlasExtractor extends MongodbExtractor 
{
	public String getDbUrl() 
	{
		String port = params.get("port");
		// An empty port is treated like a missing one, so no ":" is appended to the host.
		if (port != null && port.length()==0) port = null;
		String key = params.get("options");
		String url = "mongodb+srv://"+encodeCred(params.get("uid"))+":"+encodeCred(params.get("pwd"))+"@"
				+params.get("host")+(port == null ? "" : ":"+port)+"/"+ ((key != null && key.length()!=0) ? "?"+key : "");
		
		return url;
	}
}
