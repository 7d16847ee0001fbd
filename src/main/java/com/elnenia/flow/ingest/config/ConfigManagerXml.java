/*
 * Loads the XML configuration file into the inherited section map and writes that map back to the
 * same file. loadConfigFixed copies the packaged template when the file is missing, parses the
 * file and turns each <XList> element into sets of Param name/value pairs stored under section X.
 * saveConfig walks the map and writes the same layout through AtomicFile, encrypting and escaping
 * each value. resetConfig overwrites the file with the template and reloads it. Loading and
 * saving are synchronized on the instance, so a save never interleaves with a load on the same
 * manager.
 */
package com.elnenia.flow.ingest.config;

import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.main.Central;
import com.elnenia.flow.ingest.util.AtomicFile;
import com.elnenia.flow.ingest.util.IngestException;
import com.elnenia.flow.ingest.util.SecureXml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Manage the configuration of the application.
 * The configuration is the content from the XML config file and
 * it is built as a tree of tables of tables.  On the top is the 
 * TOC table with entries pointing to the configuration section tables 
 * and for each configuration section table, there is an entry 
 * associating short names to Map object or table storing the key/value 
 * parameters for the config section.
 * If a section has more than one set of parameters, we store a table 
 * of parameter tables using the same pattern described above.  
 * Each section table has a sub-section for each set and each section 
 * sub item is a Map of key/value parameter pairs, and a "ID" parameter 
 * set to the name the section sub-item is associated with.
 *  
 */
/**
 * The configuration read from the XML config file.
 *
 */
public class ConfigManagerXml extends ConfigManager {

	/**
	 * Classpath resource that createConfig copies byte for byte to make a new or reset
	 * configuration file.
	 */
	private static final String CONFIG_TEMPLATE = "/BOOT-INF/classes/WEB-INF/config.bin";

	/// Name of the configuration file.
	protected String	fileName;

	/**
	 * Constructor
	 * @param file Name of the configuration file.
	 */
	public ConfigManagerXml(String file) {
		// Public construction always passes register=true; only subclasses can choose not to
		// register.
		this(file, true);
	}

	/**
	 * Constructor
	 * @param file Name of the configuration file.
	 * @param register Register or not with the central component.
	 */
	protected ConfigManagerXml(String file, boolean register) {
		// The register flag is handed to the ConfigManager constructor before the file name is
		// stored.
		super(register);
		fileName = file;
	}
	
	/**
	 * Whether or not to create the config file if it does not exist.
	 */
	protected boolean createWhenMissing() {
		// A subclass that returns false makes loadConfigFixed throw when the file is absent,
		// instead of creating it from the template.
		return true;
	}

	/**
	 * Read and parse the content of the configuration file. 
	 */
	@Override
	public synchronized void loadConfigFixed() {
		// First step: read the configuration XML.
		File file = new File(fileName);
		// A missing file is either rejected or created from the template, and then parsed like any
		// other file.
		if (!file.exists()) {
			if (!createWhenMissing()) {
				throw new IngestException("Config file " + fileName + " does not exist");
			}
			// Copy the default template when the file is missing.
			try {
				// With overwrite=false, createConfig checks existence again, so a file that
				// appeared after the check above is left untouched; its IOException becomes an
				// unchecked RuntimeException.
				createConfig(file,false);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}
		Document doc;
		try {
			// Any parser or I/O failure becomes an IngestException that keeps the original message
			// and cause, and the existing map is left unchanged.
			doc = SecureXml.newDocumentBuilder().parse(file);
		} catch (Exception ex) {
			throw new IngestException(ex.getMessage(), ex);
		}
		// Normalizing merges adjacent text nodes; only element names and attributes are read
		// below.
		doc.getDocumentElement().normalize();
		
		// Second step:  build the configuration structure. 
		NodeList main = doc.getChildNodes();
		// The first child of the document is taken as the root, and its child elements are the
		// section lists.
		Node root = main.item(0);
		NodeList nl1 = root.getChildNodes();
		for (int s1 = 0; s1 < nl1.getLength(); s1++) {
			Node n1 = nl1.item(s1);
			if (n1.getNodeType() == Node.ELEMENT_NODE)
				if (n1.getNodeName().endsWith("List")) {
					// Strip the four-character "List" suffix: "ScheduleList" gives the section
					// "Schedule".
					String section = n1.getNodeName();
					section = section.substring(0, section.length()-4);
					NodeList nl2 = n1.getChildNodes();
					for (int s2 = 0; s2 < nl2.getLength(); s2++) {
						Node n2 = nl2.item(s2);
						if (n2.getNodeType() == Node.ELEMENT_NODE)
							if (n2.getNodeName().equals(section)) {
								NodeList nl3 = n2.getChildNodes();
								// The inherited noSort flag picks a LinkedHashMap that keeps the
								// file's order; otherwise a ConfigMap holds the parameters.
								Map<String, String> map = noSort?new LinkedHashMap<String, String>():new ConfigMap<String, String>();
								String id = null;
								for (int s3 = 0; s3 < nl3.getLength(); s3++) {
									Node n3 = nl3.item(s3);
									if (n3.getNodeType() == Node.ELEMENT_NODE)
									if (n3.getNodeName().equals("Param")) {
										// A Param without a name or value attribute makes
										// getNamedItem return null, and the load then fails with a
										// NullPointerException.
										String name = n3.getAttributes().getNamedItem("name").getNodeValue();
										String value = n3.getAttributes().getNamedItem("value").getNodeValue();
										// The value is stored after decrypt, which is keyed by the
										// parameter name; the test below compares the raw
										// attribute text.
										map.put(name,decrypt(name,value));
										if (name.equals(CONFIG_PARAM_ID)) 
											id = value;
									}
								}
								if (id == null) 
									id = CONFIG_VALUE_NULL;
								
								// Each set element is handed separately to setConfigSection under
								// the section name.
								setConfigSection(section,map);
							}
					}
				}
		}
		// The timestamp is set only after the whole file has been processed, because any failure
		// above throws before reaching it.
		setTimestamp();
	}

	/**
	 * Save the configuration represented by this object into the XML file
	 * associated with this config class.
	 */
	@Override
	public synchronized void saveConfig() {
		// Traverse the config object and rebuild the XML file.
		try {
			// The callback writes the whole document into AtomicFile.writeText; any exception it
			// throws ends in the catch below.
			AtomicFile.writeText(new File(fileName), out -> {
				out.println("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>");
				out.println();
				out.println("<Config>");
				// Output order follows the key order of config, so the sorting or insertion order
				// chosen at load time carries through.
				Iterator<String> itList = config.keySet().iterator();
				while (itList.hasNext()) {
					String key1 = itList.next();
					out.println("	<" + key1 + "List>");
					Map<String,Map<String,String>> key1Map = config.get(key1);
					// A null section map writes an empty list element, and a null parameter map
					// writes an empty set element, so both load back with no parameters.
					if (key1Map != null) {
						Iterator<String> itSec = key1Map.keySet().iterator();
						while (itSec.hasNext()) {
							// The set key itself is never written; a set is written back only
							// through its Param entries.
							String key2 = itSec.next();
							out.println("		<" + key1 + ">");
							Map<String,String> key2Map = key1Map.get(key2);
							if (key2Map != null) {
								Iterator<String> itParam = key2Map.keySet().iterator();
								while (itParam.hasNext()) {
									String key3 = itParam.next();
									String value = key2Map.get(key3);
									// Names are only escaped, while values are first passed
									// through encrypt, the counterpart of decrypt in
									// loadConfigFixed, and then escaped.
									out.println("			<Param name=\"" + escapeXml(key3) + "\" value=\"" + escapeXml(encrypt(key3,value)) + "\"/>");
								}
							}
							out.println("		</" + key1 + ">");
						}
					}
					out.println("	</" + key1 + "List>");
				}
				out.println("</Config>");
			});
		} catch (Exception ex) {
			// The failure is logged with its error code and then rethrown, so callers such as
			// ReloadFlags.saveUnsaved see it.
			Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.CMX121, "Unable to save " + fileName + " (previous contents kept): " + ex);
			throw new IngestException(ex.getMessage(), ex);
		}
	}
	
	/**
	 * The template is written only when the file is absent or overwrite is set; the stream is
	 * closed by try-with-resources.
	 */
	private void createConfig(File f, boolean overwrite) throws IOException {
		if (!f.exists() || overwrite)
			try (final InputStream inp = this.getClass().getResourceAsStream(CONFIG_TEMPLATE)) {
				AtomicFile.writeBytes(f, inp);
			}
	}

	/**
	 * Replace the configuration representation of this object with
	 * a copy of the template, config.bin.  This allows a user to recover from any
	 * configuration error by resetting the XML files to defaults.
	 */
	@Override
	public void resetConfig() {
		try {
			File file = new File(fileName);
			// A reset always overwrites the file, and the in-memory map is reloaded from it.
			createConfig(file,true);
			synchronized (this) { config.clear(); loadConfig(); }
		} catch (Exception ex) {
			throw new IngestException("Unable to reset config", ex);
		}		
	}
	/**
	 * Escape the XML special characters of the string (null gives an empty string).
	 */
	public static String escapeXml(String s) {
		// The builder is created lazily at the first special character; copied marks where the
		// unescaped text resumes. For "a<b": at i=1 it appends "a" and "&lt;" and sets copied=2,
		// then the tail "b" gives "a&lt;b". A string with no special characters is returned as the
		// same instance.
		if (s == null) return "";
		StringBuilder sb = null;
		int copied = 0;
		for (int i = 0; i < s.length(); i++) {
			final String entity = xmlEntity(s.charAt(i));
			if (entity != null) {
				if (sb == null) sb = new StringBuilder(s.length() + 16);
				sb.append(s, copied, i).append(entity);
				copied = i + 1;
			}
		}
		if (sb == null) return s;
		return sb.append(s, copied, s.length()).toString();
	}

	/**
	 * Returns null for any character that needs no entity, which escapeXml uses as its "copy as
	 * is" signal.
	 */
	private static String xmlEntity(char c) {
		switch (c) {
			case '<': return "&lt;";
			case '>': return "&gt;";
			case '"': return "&quot;";
			case '&': return "&amp;";
			case '\'': return "&apos;";
			default: return null;
		}
	}
}
