package com.obdaro.android.common;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.MappingJsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Strings;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DataUtils {

	public static ObjectMapper getObjectMapper(){
		return SingletonHolder.OM_INSTANCE;
	}
	
	public static JsonFactory getJsonFactory() {
		return SingletonHolder.JSON_FACTORY_INSTANCE;
	}
	
	/**
	 * Returns a new instance on every call because SimpleDateFormat is not thread-safe and must
	 * not be shared.
	 */
	public static SimpleDateFormat getSimpleDateFormat() {
		return new SimpleDateFormat(SingletonHolder.DATE_FORMAT);
	}
	
	public static String readValue(JsonParser jp) throws JsonParseException, IOException {
		String result = null;
		// A JSON null yields null rather than the text "null".
		if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
			result = jp.getText();
		}
		return result;
	}
	
	/* TODO : May make the following nicer by extracting the date format into a property */ 
	public static Date readDate(JsonParser jp) throws JsonParseException, IOException {
		String date = readValue(jp);
		Date d;
		try {
		    // The text must match yyyy-MM-dd HH:mm:ss; a JSON null counts as unparseable text.
		    d = getSimpleDateFormat().parse(Strings.nullToEmpty(date));
		}
		catch (ParseException e) {
		    // Unparseable text falls back to the current time, not null.
		    d = new Date();
		}
		return d;
	}
	
	public static Integer readInteger(JsonParser jp) throws JsonParseException, IOException {
		Integer result = null;
		try {
			String tVal = DataUtils.readValue(jp);
			// Null and empty text both yield null; any parse failure, including overflow or
			// non-numeric text, also yields null.
			if (tVal != null && !"".equals(tVal)) {
				result = Integer.parseInt(tVal);
			}
		} catch (Throwable t) {
			; // Anything that goes wrong, go ahead and drop on the floor
		}
		return result;
	}
	
	/**
	 * Absent for a JSON null, empty text or text that is not a whole number.
	 */
	public static Optional<Long> readLong(JsonParser jp) throws JsonParseException, IOException {
		Long result = null;
		try {
			String tVal = DataUtils.readValue(jp);
			if (tVal != null && !"".equals(tVal)) {
				result = Long.parseLong(tVal);
			}
		} catch (NumberFormatException e) {
			; // Not a number: left absent
		}
		return Optional.fromNullable(result);
	}
	
	/**
	 * Returns null instead of throwing on null or non-numeric input.
	 */
	public static Integer quietlyParseInteger(String value) {
		Integer i = null;
		try {
			i = Integer.parseInt(value);
		} catch (Exception e) {
			
		}
		return i;
	}

	/**
	 * Returns defaultValue instead of throwing on null or non-numeric input.
	 */
	public static int quietlyParseInteger(String value, int defaultValue) {
		Integer i = quietlyParseInteger(value);
		return i == null ? defaultValue : i;
	}

	public static Float quietlyParseFloat(String value) {
		Float f = null;
		try {
			f = Float.parseFloat(value);
		} catch (Exception e) {
			
		}
		return f;
	}
	
	/**
	 * Holder idiom: the factory and mapper are built on first use, and class initialization makes
	 * that thread-safe.
	 */
	private static class SingletonHolder {
	    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	    public static final JsonFactory JSON_FACTORY_INSTANCE;
		public static final ObjectMapper OM_INSTANCE;
		
		static {
	        JSON_FACTORY_INSTANCE = new MappingJsonFactory();
	        // The mapper is built on the shared factory, so both use one instance.
	        OM_INSTANCE = new ObjectMapper(JSON_FACTORY_INSTANCE);
		}
	}
}
