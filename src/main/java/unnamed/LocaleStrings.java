/*
 * Loads name/value string pairs from a stream into one shared static table, looks them up by key,
 * and fills numbered placeholders in a format string.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class LocaleStrings {
	
	public static Hashtable strings;
	
	public static void load(final InputStream is) throws IOException {  
		strings = new Hashtable();	
		DataInputStream dis = new DataInputStream(is);
		// Reads UTF pairs until available() reports 0. A repeated name keeps its last value, and
		// each call replaces the whole table.
		while (dis.available() != 0) {      
			String name = dis.readUTF();
			String value = dis.readUTF();
			strings.put(name, value);
		}           
	}	
	
	/**
	 * load must have run first. A missing key throws instead of returning null.
	 */
	public static String get(final String key) {  
		final String value = (String)strings.get(key);   
		if (value == null) {
			throw new RuntimeException("Label not found: " + key);
		}
		return value;
	}	
	
	public static String format(final String format, final String[] args) {           
		StringBuffer buf = new StringBuffer(format);
		char wildcard[] = { 0x00, 0x01, 0x02 };    
		for (int index = 0; index < buf.length(); index++) {
			for (int i = 0; i < wildcard.length && index < buf.length(); i++) {
				if (buf.charAt(index) == wildcard[i]) {
					buf.deleteCharAt(index);
					buf.insert(index, args[i]);
				}
			}
		}
		return buf.toString();
	}	
	
}
