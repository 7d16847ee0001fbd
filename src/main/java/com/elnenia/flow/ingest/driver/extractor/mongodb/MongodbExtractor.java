/*
 * Exposes MongoDB to the JDBC-style extractor framework. Each database appears as a catalog with
 * one "default" schema, and each collection appears as a table with two fixed columns, _id and
 * _more. extract performs a full read of one collection and writes each document as an 'A' record.
 * For incremental loading, setTableList keeps one MongodbChangeReader per database in the static
 * threadList, and processKeyRange drains those readers into the writer. Keys have the form
 * "seconds.1" and are taken from the server's local time.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.elnenia.flow.ingest.db.TableResult;
import com.elnenia.flow.ingest.driver.BatchStatistics;
import com.elnenia.flow.ingest.driver.ConnectionStatus;
import com.elnenia.flow.ingest.driver.ExtractMonitor;
import com.elnenia.flow.ingest.driver.ScheduledCombinedExtractor;
import com.elnenia.flow.ingest.driver.extractor.JdbcExtractor;
import com.elnenia.flow.ingest.driver.extractor.MDColumn;
import com.elnenia.flow.ingest.driver.extractor.MDTable;
import com.elnenia.flow.ingest.util.TabUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;

public class MongodbExtractor extends JdbcExtractor implements ScheduledCombinedExtractor
{
	String stage = "none";
	/**
	 * Connection form fields; each row gives the parameter name, input kind, label and a flag.
	 * pwd2 is the password confirmation.
	 */
	String[][] fields = 
		{
				{"host","text40","Host name","N"},
	            {"port","text5","Port","N"},
	            {"uid", "text20","User Id","Y"},
	            {"pwd","pass20","Password","Y"},
	            {"pwd2","pass20","Confirm Password","Y"}
	    };

	/**
	 * The map is static, so every MongodbExtractor in the process shares one reader per database
	 * name.
	 */
	static HashMap<String, MongodbChangeReader> threadList = new HashMap<String,MongodbChangeReader>();

	public String[][] getFields() {return fields;}
	
	@Override
	public String getDriver() {return "java.lang.Object";}

	/**
	 * Returns a formatted URL string based on the parameters.
	 */
	public String getDbUrl() 
	{
		String port = params.get("port");
		if (port != null && port.length()==0) port = null;
		String uid = params.get("uid");
		if (uid != null && uid.length()==0) uid = null;
		String key = params.get("options");
		String url = "mongodb://"+(uid == null ? "" : encodeCred(params.get("uid"))+":"+encodeCred(params.get("pwd"))+"@")+params.get("host")+(port == null ? "" : ":"+port)+"/"+(key != null && key.length()!=0 ? "?"+key : "");
		return url;
	}

	static String encodeCred(String s) {
		if (s == null) return null;
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public String testConn() {
		try {
			MongoClient mc = (MongoClient) createDbConn();
			// Creating a client does not contact the server, so fetching the first database name
			// forces a real round trip. A null return means success; otherwise the exception
			// message is returned.
			try {
				mc.listDatabaseNames().first();
			} finally {
				mc.close();
			}
			return null;
		}  catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}
	}

	public ConnectionStatus testConnForError() {
		ConnectionStatus error = new ConnectionStatus();
		try {
			MongoClient mc = (MongoClient) createDbConn();
			try {
				mc.listDatabaseNames().first();
			} finally {
				mc.close();
			}
		} catch(Exception ex) {
			// On failure the message is recorded on the "db" field with flag "E"; on success an
			// empty status is returned.
			error.setError("db", "E", ex.getMessage(), null);
		}
		return error;
	}

	public Object createDbConn() throws Exception {
		MongoClient mc = MongoClients.create(getDbUrl());
		return mc;
	}

	public void closeDbConn(Object conn) throws Exception {
		((MongoClient)conn).close();
	}
	
	public boolean isScheduled()
	{
		return true;
	}

	@Override
	protected void setLimits(PreparedStatement stmt, String fromKey, String toKey) throws Exception {}
	
	@Override
	protected String getExtractSql(MDTable tab, boolean firstBatch,String fromKey,String toKey, String sliceCol)
	{
		return null;
	}
	
	@Override
	protected String getUtcDateExpr() 
	{
		return null;
	}

	@Override
	protected String getUtcDateSql() 
	{
		return null;
	}

	@Override
	public boolean destinationFollowsColumns() {return false;}

	@Override
	protected String[] getReservedWords() {
		return new String[0];
	}
	
	@Override
	protected String[] getSupportedTypes() {
		return new String[0];
	}

	@Override
	public boolean isDeltaByTable() {
		return false;
	}

	@Override
	public boolean inCatchupMode() 
	{
		return true;
	}

	@Override
	public String getNextKey(String prevKey) throws Exception
	{
		// prevKey is ignored, so every range ends at the server's current time.
		return getToKey();
	}

	@Override
	public String getToKey() throws Exception
	{
		MongoClient conn = (MongoClient)createConnRetry();
		long now;
		try {
		// Uses the server clock from the hello command's localTime rather than the local clock.
		Document result = conn.getDatabase("admin").runCommand(new Document("hello", 1));
		Date serverTime = result.getDate("localTime");
		now = serverTime.getTime();
		} finally {
			closeDbConn(conn);
		}
		// Milliseconds are cut to whole seconds and given increment 1, so localTime 1234567 ms
		// gives "1234.1".
		return (now/1000)+".1";
	}
	
	@Override
	public BatchStatistics processKeyRange(String fromKey,String toKey) throws Exception
	{
		
		stage = "Start";
		BatchStatistics stats = new BatchStatistics();
		
		srcDate = new Date();

		int rows = 0;
		
		stats.setExtractStart(fileId, this.getJobRecord().getFullRunId(), null, fromKey, toKey);
		// Readers are drained one after another. Each drain ends only after a one-second poll
		// returns nothing, so every reader adds at least one second to the batch.
		for (MongodbChangeReader mcr: threadList.values())
		{
			// A failure recorded by a reader stops the batch before any of that reader's queued
			// items are written.
			if (mcr.errorMsg != null)
				throw new RuntimeException(mcr.errorMsg);
				
			MongodbChangeItem item;
			while ( (item = mcr.getRecord()) != null )
			{
				writer.write(item.getRecord());
				rows++;
			}
		}
		
		// The batch end time is the time this method started, not the time of any change event.
		stats.setExtractEnd(srcDate);
		
		stats.recCount = rows;
		
		return stats;
	}

	public MDTable getMDTable(Object c, String tab) throws Exception 
	{
		MDTable mt = new MDTable(tab);
		MDColumn mc = new MDColumn();
		mc.colName = "_id";
		mc.colType = "BSON";
		mc.sqlColType = Types.VARCHAR;
		// _id is described as VARCHAR(30), and the whole document goes into the CLOB column _more.
		mc.colSize = 30;
		mt.colList.add(mc);
		mc = new MDColumn();
		mc.colName = "_more";
		mc.colType = "BSON";
		mc.sqlColType = Types.CLOB;
		mc.colSize = 0;
		mt.colList.add(mc);
		return mt;
	}
	
	@Override
	public BatchStatistics extract(MDTable table, boolean init, String fromKey, String toKey) throws Exception 
	{
		ExtractMonitor monitor = new ExtractMonitor();
		BatchStatistics stats = monitor.getResult();
		
		monitor.addTable(table.getFullTable());
		String tabId = jr.openTable(table.getFullTable(), true);
		MongoClient conn = (MongoClient)createConnRetry();
		try {
		// A create record is written only on the initial load, before any document rows.
		if (init) writeCreateRec(table,writer,'C');
		Date dbDate = new Date();
		stats.setExtractStart(fileId, this.getJobRecord().getFullRunId(), table.getFullTable(), fromKey, toKey);
		srcDate = dbDate;
		MongoCollection<Document> coll = conn.getDatabase(table.db).getCollection(table.table);
		MongoCursor cursor;
		FindIterable<Document> list = coll.find();
		cursor = list.iterator();
		try {
		// Every document in the collection is read with no filter or key range, so fromKey and
		// toKey only label the statistics.
		while (cursor.hasNext()) 
		{
			Document doc = (Document)cursor.next();
			MongodbChangeItem item = new MongodbChangeItem(table.db,table.table,doc,'A');
			String rec = item.getRecord();
			// Each item is stamped with the time it was read, so srcDate ends as the read time of
			// the last document, or as dbDate for an empty collection.
			srcDate = new Date(((long)item.srcDate)*1000);
			writer.write(rec);
			monitor.incRecord(1, rec.length());
		}
		} finally {
			cursor.close();
		}
		} finally {
			closeDbConn(conn);
		}
		stats.setExtractEnd(srcDate);
		
		TableResult tr = new TableResult();
		tr.msg = "";
		tr.extract = true;
		tr.success = true;
		tr.init = init;
		tr.srcDate = null;
		tr.appCount = monitor.getTotalRecCount();
		jr.closeTable(tabId, tr);
		jr.addFileRecCount(monitor.getTotalRecCount());
		monitor.completed();	
		return stats;
	}
	
	@Override
	public List<String> getDatabases(Object conn) throws SQLException {
		List<String> list = new ArrayList<String>();
				MongoClient mc = (MongoClient)conn;
		MongoCursor cursor;
		cursor = mc.listDatabaseNames().iterator();
		while (cursor.hasNext()) 
		{
			String dbName = (String)cursor.next();
			list.add(dbName);
		}
		Collections.sort(list);
		return list;
	}

	@Override
	public List<String> getSchemas(Object conn, String db) throws SQLException {
		List<String> list = new ArrayList<String>();
		// MongoDB has no schemas, so every database reports the single schema "default".
		list.add("default");
		return list;
	}

	@Override
	public List<String> getTables(Object conn, String db, String sch) throws SQLException {
		MongoClient mc = (MongoClient)conn;
		MongoDatabase mdb = mc.getDatabase(db);
		List<String> list = new ArrayList<String>();
		
		MongoCursor cursor = mdb.listCollectionNames().iterator();
		while (cursor.hasNext()) 
		{
			String tab = (String)cursor.next();
			list.add(tab);
		}
		Collections.sort(list);
		return list;
	}

	@Override
	public List<String> getColListForTable(Object conn, String db, String sch, String tab) throws SQLException {
		List<String> cols = new ArrayList<String>();
		// These names match the two columns built in getMDTable.
		cols.add("_id");
		cols.add("_more");
		return cols;
	}

	public List<String> getPkeyForTable(Object c, String db, String sch,
			String tab) throws SQLException {
		List<String> cols = new ArrayList<String>();
		cols.add("_id");
		return cols;
	}

	public void setTableList(List<String> list,String fromKey)
	{
		for (MongodbChangeReader mcr: threadList.values())
		{
			mcr.startTableListRefresh(fromKey);
		}
		
		for (String tab: list)
		{
			// Encoded names are split into database in part 0 and collection in part 2; part 1 is
			// not used.
			String[] fld = TabUtils.splitEncodedTable(tab);
			String db = fld[0];
			MongodbChangeReader mcr = threadList.get(db);
			if (mcr == null)
			{
				mcr = new MongodbChangeReader(this,db);
				threadList.put(db, mcr);
				// A new reader gets its refresh started here, so its removal list exists before
				// addTable is called.
				mcr.startTableListRefresh(fromKey);
			}
			mcr.addTable(fld[2]);
		}
		
		// After all tables are assigned, each reader drops the collections that were not listed
		// again and starts if it is not running yet. A reader whose database is no longer listed
		// loses all its collections but remains in threadList.
		for (MongodbChangeReader mcr: threadList.values())
		{
			mcr.finishTableListRefresh();
		}
	}
}
