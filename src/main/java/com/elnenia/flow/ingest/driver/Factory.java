/*
 * Keeps a fixed registry from driver key strings to DriverInfo entries (display label plus
 * constructor), grouped by DriverType and built once in a static initializer. getDriver looks up a
 * type and key, builds a fresh instance through the registered constructor and stamps it with the
 * key. resolveMetadataType rewrites retired metadata keys to a current one before lookup and logs
 * each rewrite only the first time. All maps are filled before any method can run and are only
 * read afterwards.
 */
package com.elnenia.flow.ingest.driver;

import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.driver.extractor.Jdbc2Extractor;
import com.elnenia.flow.ingest.driver.extractor.ext.PostgresExtractor;
import com.elnenia.flow.ingest.driver.extractor.ext.SapHanaExtractor;
import com.elnenia.flow.ingest.driver.extractor.mongodb.MongodbAtlasExtractor;
import com.elnenia.flow.ingest.driver.extractor.mongodb.MongodbExtractor;
import com.elnenia.flow.ingest.driver.extractor.mssql.MsCdcMultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.mssql.MsjdbcFullMultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.mssql.MsjdbcchgtrkMultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlClmExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlExtractor;
import com.elnenia.flow.ingest.driver.extractor.mysql.MysqlFastExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclefullMultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmPDExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmmultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmracExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmracPDExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.Oraclelmredo19Extractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.Oraclelmredo19PDExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmredoExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmredoPDExtractor;
import com.elnenia.flow.ingest.driver.extractor.oracle.OraclelmremmultiExtractor;
import com.elnenia.flow.ingest.driver.extractor.sf.SforceExtractor;
import com.elnenia.flow.ingest.driver.extractor.singlestore.SingleStoreFullExtractor;
import com.elnenia.flow.ingest.driver.loader.SingleStoreMultiLoader;
import com.elnenia.flow.ingest.driver.mailer.MailMailer;
import com.elnenia.flow.ingest.driver.mailer.NullMailer;
import com.elnenia.flow.ingest.driver.metadata.NoneMetadata;
import com.elnenia.flow.ingest.main.Central;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Factory
{
	/**
	 * Several keys may share one class: rds.mysql and rds.maria both build MysqlExtractor, and the
	 * instances differ only by the key set as driver name.
	 */
	private static Map<String, DriverInfo> extractList = new HashMap<String, DriverInfo>();
	private static Map<String, DriverInfo> loaderList;
	private static Map<String, DriverInfo> writerList;
	private static Map<String, DriverInfo> mailerList;
	private static Map<String, DriverInfo> metadataList;
	private static Map<String, DriverInfo> commsList;
	/**
	 * Writer and Reader both point at writerList, which no entry is ever added to, so a lookup for
	 * either type finds no DriverInfo and getDriver returns null.
	 */
	private static Map<DriverType, Map<String, DriverInfo>> driverList;
	// Retired metadata driver keys and the driver used in their place.
	private static final Map<String, String> RETIRED_METADATA_KEYS;
	/**
	 * Records which retired keys have already been logged; the concurrent set makes add atomic, so
	 * only one caller per key sees true.
	 */
	private static final Set<String> reportedRetiredKeys;

	/**
	 * Each map is created before driverList indexes it, and the retired-key map is wrapped as
	 * unmodifiable once filled.
	 */
	static
	{
		//List of Extracts
		extractList.put("rds.oracle11lm", new DriverInfo("Oracle LogMiner", OraclelmExtractor::new));
		extractList.put("rds.oracle11lmp", new DriverInfo("Oracle LogMiner (Pluggable DB)", OraclelmPDExtractor::new));
		extractList.put("rds.oracle11lmrm", new DriverInfo("Oracle Remote LogMiner", OraclelmremmultiExtractor::new));
		extractList.put("rds.oracle11lfm", new DriverInfo("Oracle Fast LogMiner", OraclelmmultiExtractor::new));
		extractList.put("rds.oraclefem", new DriverInfo("Oracle (Full extracts)", OraclefullMultiExtractor::new));
		extractList.put("rds.oracle11lmc", new DriverInfo("Oracle Continuous LogMiner", OraclelmredoExtractor::new));
		extractList.put("rds.oracle11lmcp", new DriverInfo("Oracle Continuous LogMiner (Pluggable DB)", OraclelmredoPDExtractor::new));
		extractList.put("rds.oracle11lmc19", new DriverInfo("Oracle 19C Continuous LogMiner", Oraclelmredo19Extractor::new));
		extractList.put("rds.oracle11lmcp19", new DriverInfo("Oracle 19C Continuous LogMiner (Pluggable DB)", Oraclelmredo19PDExtractor::new));
		extractList.put("rds.oracle11lmrac", new DriverInfo("Oracle RAC", OraclelmracExtractor::new));
		extractList.put("rds.oracle11lmracp", new DriverInfo("Oracle RAC (Pluggable DB)", OraclelmracPDExtractor::new));
		extractList.put("rds.msadbctm", new DriverInfo("Microsoft SQL Server (Change Tracking)", MsjdbcchgtrkMultiExtractor::new));
		extractList.put("rds.mscdcm", new DriverInfo("Microsoft SQL Server (CDC)", MsCdcMultiExtractor::new));
		extractList.put("rds.msfull", new DriverInfo("Microsoft SQL Server (Full extracts)", MsjdbcFullMultiExtractor::new));
		extractList.put("rds.mysql", new DriverInfo("MySQL 5.1 or later", MysqlExtractor::new));
		extractList.put("rds.mysqlc", new DriverInfo("MySQL 5.1 or later (Continuous)", MysqlClmExtractor::new));
		extractList.put("rds.mysqlfast", new DriverInfo("MySQL 5.1 or later (Fast)", MysqlFastExtractor::new));
		extractList.put("rds.maria", new DriverInfo("Maria DB", MysqlExtractor::new));
		extractList.put("rds.hanafe", new DriverInfo("SAP HANA (Full extracts)", SapHanaExtractor::new));
		extractList.put("rds.mongo", new DriverInfo("Mongo DB", MongodbExtractor::new));
		extractList.put("rds.mongoatlas", new DriverInfo("Mongo DB (Atlas)", MongodbAtlasExtractor::new));
		extractList.put("rds.jdbcfe", new DriverInfo("Any database (Full extracts)", Jdbc2Extractor::new));
		extractList.put("rds.pgres", new DriverInfo("Postgres", PostgresExtractor::new));
		extractList.put("rds.sforce",new DriverInfo("Salesforce", SforceExtractor::new));
		extractList.put("rds.sstfe", new DriverInfo("SingleStore (Full extracts)", SingleStoreFullExtractor::new));
		
		//List of Loaders
		loaderList = new HashMap<String, DriverInfo>();
		loaderList.put("rds.sstorem", new DriverInfo("SingleStore (Multi)", SingleStoreMultiLoader::new));
		
		//List of Writers
		writerList = new HashMap<String, DriverInfo>();
		
		//List of Mailers
		mailerList = new HashMap<String, DriverInfo>();
		mailerList.put("tls", new DriverInfo("SMTP using TLS", MailMailer::new));		
		// HashMap accepts a null key, so asking for Mailer with a null key yields NullMailer.
		mailerList.put(null, new DriverInfo("No Mailer", NullMailer::new));

		metadataList = new HashMap<String, DriverInfo>();
		metadataList.put("none", new DriverInfo("No metadata database", NoneMetadata::new));
		
		commsList = new HashMap<String, DriverInfo>();
		// Registered with no constructor, so getDriver throws ClassNotFoundException for it
		// instead of returning null.
		commsList.put("none", new DriverInfo("No Comms Driver", null));		
		
		driverList = new HashMap<DriverType, Map<String, DriverInfo>>();
		
		driverList.put(DriverType.Extractor,  extractList);
		driverList.put(DriverType.Writer,     writerList);
		driverList.put(DriverType.Reader,     writerList);
		driverList.put(DriverType.Loader,     loaderList);
		driverList.put(DriverType.Mailer,     mailerList);
		driverList.put(DriverType.Metadata,   metadataList);
		driverList.put(DriverType.Comms,      commsList);

		Map<String, String> m = new HashMap<String, String>();
		// Both retired keys map to none, which metadataList registers as NoneMetadata, so the
		// rewritten key always resolves.
		m.put("rds.aurora", "none");
		m.put("dest.redshift", "none");
		RETIRED_METADATA_KEYS = Collections.unmodifiableMap(m);
		reportedRetiredKeys = ConcurrentHashMap.newKeySet();
	}
	
	/**
	 * Maps a retired metadata driver key onto the driver Flow now runs instead, and logs the change once.
	 * Keys without a retired mapping are returned unchanged.
	 */
	public static String resolveMetadataType(String type)
	{
		// Keys without a mapping, including null, come back unchanged; rds.aurora becomes none,
		// logged on the first call only.
		String replacement = RETIRED_METADATA_KEYS.get(type);
		if (replacement == null) return type;

		// Log once per key.
		if (reportedRetiredKeys.add(type))
		{
			Central.log(LogMessage.LOG_TYPE.INFO, "Metadata driver no longer supported : " + type + ", using " + replacement
				+ " : Flow keeps its pipeline state in the embedded database, so extraction and loading are unaffected");
		}

		return replacement;
	}
	
	/**
	 * Three outcomes: an unknown key logs and returns null; a key with no constructor throws;
	 * otherwise a new instance is built on every call. A type with no map in driverList raises
	 * NullPointerException, which the catch logs and rethrows.
	 */
	public static Driver getDriver(DriverType type, String loadClass) throws Exception
	{
		try
		{
			DriverInfo drvInfo = driverList.get(type).get(loadClass);
			if (drvInfo == null)
			{
				Central.log(LogMessage.LOG_TYPE.INFO, "Unsupported driver type for : " + type.label + ", " + loadClass);
				return null;
			}
			
			if (drvInfo.constructor == null) throw new ClassNotFoundException("no implementation registered for " + loadClass);
			
			Driver d = drvInfo.constructor.get();
			// The key, not the class, becomes the driver name, which keeps instances from shared
			// classes apart.
			d.setDriverName(loadClass);
			return d;
		}
		catch (Exception ex)
		{
			// Logs with the driver type label and key, then rethrows the same exception, so
			// callers see the original failure.
			Central.log(LogMessage.LOG_TYPE.INFO, "Unsupported driver : " + type.label + ", " + loadClass + " : " + ex.getMessage());
			throw ex;
		}
	}
}
