/*
 * Reads the build identifier from the jar manifest and pairs it with the package implementation
 * version. Both are exposed through one lazily created, synchronized singleton.
 */
package com.elnenia.flow.ingest.main;

import com.elnenia.flow.common.log.LogMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class Build {
	public static String prog = "sirus-37";
	public static String product = "Ingest";
	public static String licencePrefix = "I5B";
	private String build = "";
	private String version = "#version#";
	private static Build instance = null;

	private Build() {
		this.version = getClass().getPackage().getImplementationVersion();
	}
	public synchronized static Build getInstance() {
		if (instance == null) {
			instance = new Build();
			try {
				// From a plain jar the manifest is that jar's own; otherwise, as from a classes folder or
				// the packaged program's nested classes, it is looked up on the class path.
				String classUrl = Build.class.getResource("Build.class").toString();
				URL manifestUrl = classUrl.startsWith("jar:file:") && classUrl.indexOf("!/") == classUrl.lastIndexOf("!/")
						? new URL(classUrl.substring(0, classUrl.indexOf("!/") + 1) + "/META-INF/MANIFEST.MF")
						: Build.class.getResource("/META-INF/MANIFEST.MF");
				Manifest manifest;
				try (InputStream in = manifestUrl.openStream()) {
					manifest = new Manifest(in);
				}
				Attributes attr = manifest.getMainAttributes();
				// A trailing "-dirty" marker is cut off, so "abc-dirty" becomes "abc" by removing
				// its last 6 characters. A missing attribute leaves the build as "".
				String b = attr.getValue("Implementation-Build");
				if (null != b) {
					instance.build = b;
					if (b.endsWith("-dirty")) {
						instance.build = b.substring(0, b.length()-6);
					}					
				}
			} catch (IOException ex) {
				// When the manifest can't be read, the error is only logged, the build stays empty
				// and the instance is still returned.
				Central.log(LogMessage.LOG_TYPE.ERROR, "Impossible to read build version : " + ex.getMessage());
			}
		}
		return instance;	
	}
	public String getBuild() {
		return this.build;
	}
	public String getVersion() {
		return this.version;
	}
}
