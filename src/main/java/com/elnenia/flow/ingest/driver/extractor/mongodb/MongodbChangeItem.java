/*
 * Carries one MongoDB document event and renders it as a single pipe-separated text record of the
 * form database:default.collection|op|hex id|hex BSON|UTC time. Items come either from the
 * constructor taking a full document, used for snapshots with the current time, or from the change
 * reader filling the fields directly. getDocAsBytes is the shared BSON encoder for both the id
 * wrapper and the document body.
 */
package com.elnenia.flow.ingest.driver.extractor.mongodb;

import com.elnenia.flow.ingest.driver.extractor.oracle.OracleBaseExtractor;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.bson.BsonBinaryWriter;
import org.bson.Document;
import org.bson.codecs.DocumentCodec;
import org.bson.codecs.EncoderContext;
import org.bson.io.BasicOutputBuffer;
import org.bson.types.ObjectId;

public class MongodbChangeItem 
{
	public String database;
	public String tabName;
	public char operation;
	public byte[] id;
	public byte[] bson;
	/**
	 * Epoch seconds; getRecord multiplies this value by 1000 before formatting it.
	 */
	int srcDate;
	int srcInx;
	
	/**
	 * Each item has its own formatter fixed to UTC, so record timestamps do not depend on the host
	 * time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	public MongodbChangeItem()
	{
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	public MongodbChangeItem(String db, String tab, Document doc, char op)
	{
		this();
		this.database = db;
		this.tabName = tab;
		this.operation = op;
		// Snapshot items are stamped with the time they were read, not with any time stored in the
		// document.
		srcDate = (int)(System.currentTimeMillis()/1000);
		
		// The id is wrapped in an $oid document, e.g. {"$oid": "<hex id>"}
		Object idval = doc.get("_id");
		Document idDoc;
		if (idval instanceof ObjectId) 
		{
			String idvalhex = idval.toString();
			idDoc = new Document("$oid", idvalhex);
		} 
		else 
		{
			// For an id that is not an ObjectId, the $oid value is its toString() text, so every
			// id ends up with the same single-field shape.
			idDoc = new Document("$oid", idval.toString()); // Non-ObjectId ids are stored as strings
		}
		
		this.id = getDocAsBytes(idDoc);
		this.bson = getDocAsBytes(doc);
	}
	
	public String getRecord()
	{
		return database+":default."+tabName + "|" + operation + "|"+
							OracleBaseExtractor.bytesToHex(id)+"|"+
							OracleBaseExtractor.bytesToHex(bson)+ "|"+
							sdf.format(new Date(((long)srcDate)*1000));
	}
	
	public static byte[] getDocAsBytes(Document doc) 
	{
		// A null document yields null, and bytesToHex then receives null in getRecord.
		if (doc == null) return null;
		// Use Mongo's internal memory buffer as the source
		BasicOutputBuffer buffer = new BasicOutputBuffer();
		BsonBinaryWriter writer = new BsonBinaryWriter(buffer);
		// create DocumentCodec out of Document
		DocumentCodec codec = new DocumentCodec();
		// encode Document into BsonBinaryWriter(buffer)
		codec.encode(writer, doc, EncoderContext.builder().isEncodingCollectibleDocument(true).build());
		writer.close();
		// Read encoded document from memory buffer
		return buffer.toByteArray();
	}

}
