/*
 * Static helpers that convert between JSON text and the loosely typed HashMap and List trees
 * Jackson produces, pull typed values out of those maps, read and write whole text files and
 * classpath resources, and format dates as UTC ISO-8601 strings. Each conversion builds a fresh
 * ObjectMapper, so callers share no mapper state. Parsing and serializing catch every exception
 * and return null, while a null input to a parser yields an empty container, so callers can tell a
 * failed parse from no input.
 */
package com.elnenia.flow.ingest.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TimeZone;

/**
 * A collection of utility methods for converting to/from JSON
 */
public class JsonUtils {
    /**
     * Malformed text, or a top-level value that is not an object such as [1,2], yields null rather
     * than an empty map.
     */
    public static HashMap<String,Object> getMapFromJson(String s)
	{
		if (s == null)
			return new HashMap<String,Object>();
		try {
			ObjectMapper om = new ObjectMapper();
			@SuppressWarnings("unchecked")
			HashMap<String,Object> map = om.readValue(s,HashMap.class);
			return map;
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Works like getMapFromJson but for a top-level JSON array, so an object such as {} yields
	 * null.
	 */
	public static List<Object> getListFromJson(String s)
	{
		if (s == null)
			return new ArrayList<Object>();
		try {
			ObjectMapper om = new ObjectMapper();
			@SuppressWarnings("unchecked")
			List<Object> map = om.readValue(s,List.class);
			return map;
		} catch(Exception ex) {
			return null;
		}
	}

	public static String getJsonFromMap(Object omap)
	{
		// The cast runs before the try, so a non-HashMap argument throws ClassCastException to the
		// caller instead of returning null, and a null argument serializes as the text null.
		@SuppressWarnings("unchecked") HashMap<String,Object> map = (HashMap<String,Object>)omap;
		try {
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(map);
		} catch(Exception ex) {
			return null;
		}
	}

	public static String getPrettyJsonFromMap(Object omap)
	{
		@SuppressWarnings("unchecked") HashMap<String,Object> map = (HashMap<String,Object>)omap;
		try {
			ObjectMapper om = new ObjectMapper();
			return om.writerWithDefaultPrettyPrinter().writeValueAsString(map);
		} catch(Exception ex) {
			return null;
		}
	}

	public static String getJsonFromObject(Object omap)
	{
		try {
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(omap);
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * Requires a LinkedHashMap, so the output keeps the keys in insertion order; a plain HashMap
	 * throws ClassCastException from the cast.
	 */
	public static String getJsonFromTMap(Object omap)
	{
		@SuppressWarnings("unchecked")
        LinkedHashMap<String,Object> map = (LinkedHashMap<String,Object>)omap;
		try {
			ObjectMapper om = new ObjectMapper();
			return om.writeValueAsString(map);
		} catch(Exception ex) {
			return null;
		}
	}

	/**
	 * This only casts and makes no copy; a non-map argument throws ClassCastException, which is
	 * caught here and turned into null.
	 */
	public static HashMap<String,Object> getMapFromObject(Object o)
	{
		if (o == null)
			return new HashMap<String,Object>();
		try {
			@SuppressWarnings("unchecked")
            HashMap<String,Object> map = (HashMap<String,Object>)o;
			return map;
		} catch(Exception ex) {
			return null;
		}
	}

	public static List<Object> getList(HashMap<String,Object> map,String field)
	{
		@SuppressWarnings("unchecked") List<Object> list = (List<Object>)map.get(field);
		return list;
	}

	public static List<HashMap<String,Object>> getHMList(HashMap<String,Object> map, String field)
	{
		@SuppressWarnings("unchecked") List<HashMap<String,Object>> list = (List<HashMap<String,Object>>)map.get(field);
		return list;
	}

	public static HashMap<String,Object> getHashMap(Object o)
	{
		@SuppressWarnings("unchecked") HashMap<String, Object> map = (HashMap<String, Object>)o;
		return map;
	}

	public static String escape(String s)
	{
		if (s == null)
			return null;
		// Backslashes are doubled before quotes are escaped, because the reverse order would also
		// double the backslash added for each quote; a"b\ becomes a\"b\\.
		return s.replaceAll("\\\\","\\\\\\\\").replaceAll("\"","\\\\\"");
	}

	/**
	 * Jackson gives Integer for small whole numbers and Long for larger ones, so both are widened
	 * to Long; any other type, such as a Double, yields null.
	 */
	public static Long getLong(HashMap<String,Object> map,String field)
	{
		Object o = map.get(field);
		if (o == null)
			return null;
		else if (o instanceof Long)
			return (Long)o;
		else if (o instanceof Integer)
			return new Long((Integer)o);
		else
			return null;

	}

	public static String getStringFromFile(String fName) throws IOException
	{
		// Every line, including the last, gets a trailing '\n', so CRLF files come back with LF
		// endings and a file with no final newline gains one; FileReader decodes with the platform
		// default charset.
		StringBuffer sb = new StringBuffer();
		String line;
		BufferedReader inp = new BufferedReader(new FileReader(fName));
		try {
			while ((line = inp.readLine()) != null)
			{
				sb.append(line);
				sb.append('\n');
			}
		} finally {
			inp.close();
		}
		return sb.toString();
	}

	public static void putStringToFile(String fName,String s) throws IOException
	{
		PrintWriter out = new PrintWriter(new FileWriter(fName));
		out.println(s);
		out.close();
		if (out.checkError())
			throw new IOException("Error writing file: " + fName);
	}

	/**
	 * Read the full text of a classpath resource (a path without a leading slash
	 * is resolved relative to the package of {@link com.elnenia.flow.ingest.util.JsonUtils}).
	 */
	public static String getStringFromResource(String fName) throws IOException {
		InputStream stream = JsonUtils.class.getResourceAsStream(fName);
		if (stream == null)
			throw new FileNotFoundException("Resource not found on classpath: " + fName);
		StringBuilder sb = new StringBuilder();
		// Unlike getStringFromFile, this always decodes UTF-8, and try-with-resources closes the
		// stream even when a read fails.
		try (BufferedReader inp = new BufferedReader(
				new InputStreamReader(stream, StandardCharsets.UTF_8))) {
			String line;
			while ((line = inp.readLine()) != null) {
				sb.append(line);
				sb.append('\n');
			}
		}
		return sb.toString();
	}

	public static final String ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	public static String getISODateString(Date dt)
	{
		if (dt == null)
			return "null";
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe; the
		// pattern has no zone field, so the Z is added by hand after forcing UTC.
		SimpleDateFormat sdf = new SimpleDateFormat(ISO_DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(dt)+"Z";
	}

	public static String getISODateString(long time)
	{
		// Epoch zero counts as no value, so 0L returns "null" while 1000L gives
		// 1970-01-01T00:00:01.000Z.
		if (time == 0)
			return "null";
		return getISODateString(new Date(time));
	}
}
