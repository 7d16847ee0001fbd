/*
 * One background thread per database that opens a database-wide change stream and turns insert,
 * update, replace and delete events for the watched collections into MongodbChangeItem objects.
 * The owning extractor changes the watched set through startTableListRefresh, then addTable for
 * each wanted collection, then finishTableListRefresh, which also starts the thread on its first
 * call. Events pass to the consumer through a bounded queue drained by getRecord. Failures are
 * reported through errorMsg or the exit flag.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

import com.mongodb.MongoCommandException;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;
import com.elnenia.flow.common.custlog.ErrorCode;
import com.elnenia.flow.common.log.LogMessage;
import com.elnenia.flow.ingest.config.ConfigManager;
import com.elnenia.flow.ingest.main.Central;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonObjectId;
import org.bson.BsonTimestamp;
import org.bson.Document;
import org.bson.codecs.DecoderContext;
import org.bson.codecs.DocumentCodec;
import org.bson.types.ObjectId;

public class MongodbChangeReader extends Thread 
{
	String database;
	/**
	 * This set is shared by the extractor thread and this reader thread; every access to it is
	 * synchronized on the set.
	 */
	HashSet<String> tabList = new HashSet<String>(); 
	/**
	 * Holds the collections that were watched before the refresh and have not yet been confirmed
	 * by addTable. It must be created by startTableListRefresh before addTable is called.
	 */
	List<String> removeList;
	MongodbExtractor extractor;
	boolean exit = false;
	String lastKey = null;
	MongoClient mc = null;
	
	/**
	 * The queue holds at most 100 items, so run() blocks on put when the consumer falls behind.
	 */
	LinkedBlockingQueue<MongodbChangeItem> changeQueue = new LinkedBlockingQueue<MongodbChangeItem>(100);
    public String errorMsg = null;
	
	public MongodbChangeReader(MongodbExtractor ext, String db)
	{
		this.extractor = ext;
		this.database = db;
	}
	
	public void startTableListRefresh(String fromKey)
	{
		// Every current collection starts out as a removal candidate, and addTable keeps a
		// candidate by taking it off this list.
		removeList = new ArrayList<String>(tabList);
		this.lastKey = fromKey;
	}
	
	public void addTable(String tab)
	{
		synchronized (tabList)
		{
			// A collection that was already watched is only taken off the removal list; one that
			// was not watched is added to the set.
			if (!removeList.remove(tab))
			{
				tabList.add(tab);
			}
		}
	}
	
	public void finishTableListRefresh()
	{
		synchronized(tabList)
		{
			for (String tab: removeList)
			{
				tabList.remove(tab);
			}
			
		}
		// The thread is started only while it is not running and has not exited after a
		// failure.
		if (!isAlive() && !exit)
		{
			start();
		}
	}
	
	public MongodbChangeItem getRecord()
	{
		try 
		{
			// The call waits up to one second, so null means the queue stayed empty for that
			// second or the wait was interrupted.
			MongodbChangeItem item = changeQueue.poll(1000, TimeUnit.MILLISECONDS);
			return item;
		}
		catch (InterruptedException ex)
		{
			return null;
		}
	}
	
	public void run() 
	{
		try
		{
			this.mc = (MongoClient)extractor.createDbConn();
			MongoDatabase mdb = mc.getDatabase(database);
			
			String diffSecondsStr = ConfigManager.getConfig().getParamDeafult(ConfigManager.CONFIG_SECTION_MAIN,
					ConfigManager.CONFIG_VALUE_NULL, "mongo_timediffseconds", ""+5);
			// The resume point is pulled back by the configured mongo_timediffseconds, which
			// defaults to 5, so events just before lastKey are read again.
			lastKey = (getBsonTS(lastKey).getTime() - Long.parseLong(diffSecondsStr)) + lastKey.substring(lastKey.indexOf("."));
			BsonTimestamp resumeToken = getBsonTS(lastKey);
			
	        ChangeStreamIterable<Document> changeStream;
	        // UPDATE_LOOKUP makes update events carry the current full document, so updates can be
	        // written as whole documents like inserts.
	        changeStream = mdb.watch().fullDocument(FullDocument.UPDATE_LOOKUP);
	        String tab;
	        while (!exit) 
	        {
	        	// Whenever the cursor ends, the stream is reopened from the cluster time of the
	        	// last handled event, or from the initial key if none was handled yet.
	        	if (resumeToken != null)
		        {
	        		changeStream = changeStream.startAtOperationTime(resumeToken);
		        }
	        	
	        	try (MongoCursor cursor = changeStream.iterator()) {
	        	while (cursor.hasNext()) 
		        {
	        		ChangeStreamDocument change =  (ChangeStreamDocument)cursor.next(); 
		            tab = change.getNamespace().getCollectionName();
		            synchronized (tabList)
		            {
			            if (!tabList.contains(tab))
			            {
			            	// Events for collections that are not watched are skipped before
			            	// resumeToken is updated, so they do not move the resume point.
			            	continue;
			            }
		            }
		            MongodbChangeItem item = new MongodbChangeItem();
		        	BsonDocument bdoc = change.getDocumentKey();
		        	Map keyMap = (Map)bdoc;
		            Object idval;
		        	Document idDoc = null;
		            Document docId = new Document(keyMap);

					idval = docId.get("_id");
		            
		            // The id is wrapped in an $oid document, e.g. {"$oid": "<hex id>"}
					if (idval instanceof BsonObjectId) 
					{
						ObjectId oid = ((BsonObjectId)idval).getValue();
						// ObjectId keys become their hex text, matching the id form that
						// MongodbChangeItem uses for snapshot rows.
						idDoc = new Document("$oid", oid.toHexString());
					} 
					else 
					{
						idDoc = new Document("$oid", new DocumentCodec().decode(bdoc.asBsonReader(), DecoderContext.builder().build()).get("_id").toString()); // Non-ObjectId ids are stored as strings
					}
		            
		            item.id = MongodbChangeItem.getDocAsBytes(idDoc);
		            item.database = database;
		            item.tabName = tab;
		
		            // Cluster time is already in seconds
		            item.srcDate = change.getClusterTime().getTime();
		            switch (change.getOperationType()) 
		            {
			            case INSERT:
			            	Document data = (change.getFullDocument() != null ? (Document)change.getFullDocument() : null);
			            	byte[] buffer = MongodbChangeItem.getDocAsBytes(data);
				            item.bson = buffer;
			                item.operation = 'I';
				            changeQueue.put(item);
			            	break;
			            case UPDATE:
			            case REPLACE:
			            	Document data2 = (change.getFullDocument() != null ? (Document)change.getFullDocument() : null);
			            	buffer = MongodbChangeItem.getDocAsBytes(data2);
			            	item.bson = buffer;
			                item.operation = 'U';
			            	changeQueue.put(item);
			                break;
			            case DELETE:
			            	// Deletes carry an empty BSON document, because only the key
			            	// identifies the removed document.
			            	item.bson = MongodbChangeItem.getDocAsBytes(new Document() );
			                item.operation = 'D';
			            	changeQueue.put(item);
			                break;
			            default:
			            	// Other operation types put nothing on the queue, but they still
			            	// advance resumeToken below.
			            	break;
		            }
		            resumeToken = change.getClusterTime();
		        }
	        	}
	        }
        } 
		catch (MongoCommandException e) 
        {
            // Check the error code
            if (e.getErrorCode() == 286) {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR053);
                errorMsg = ErrorCode.MCR053.format("Resume point no longer exists in oplog. A full re-sync is required.");
            } else if (e.getErrorCode() == 136) {
                Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR054);
                errorMsg = ErrorCode.MCR054.format("Lost tailable cursor due to capped collection rollover. Consider increasing oplog size.");
            } else {
                errorMsg = ErrorCode.MCR056.format(e);
            }
            exit = true;
        } 
		catch (Exception ex) 
		{
        	Central.log(LogMessage.LOG_TYPE.ERROR, ErrorCode.MCR055, ex);
        	// Setting exit keeps finishTableListRefresh from starting this thread again.
        	exit = true;
        } 
	}
	BsonTimestamp getBsonTS(String key)
	{
		int inx = key.indexOf(".");
		// Parses a "seconds.increment" key, so "120.3" gives time 120 and increment 3. The key
		// must contain a dot.
		return new BsonTimestamp(Integer.parseInt(key.substring(0, inx)), Integer.parseInt(key.substring(inx+1)));
	}
	String getBsonKey(BsonTimestamp bts)
	{
		// This is the inverse of getBsonTS: time 120 with increment 3 gives "120.3".
		return bts.getTime()+"."+bts.getInc();
	}

}
