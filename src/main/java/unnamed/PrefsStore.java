/*
 * Saves and loads a string-to-string Hashtable in one RMS record. The record holds key and value
 * pairs, each written with writeUTF. save replaces every existing record with one new record, and
 * load reads that record back.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class PrefsStore {
	public static Hashtable load(String storeName) {
		Hashtable ht = new Hashtable();
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(storeName, false);
			RecordEnumeration en = rs.enumerateRecords( null, null, false );
			// Any record count other than one, including an empty store, returns an empty table.
			if ( en.numRecords() != 1 ) {
				rs.closeRecordStore();
				return ht;
			}
			byte[] data = en.nextRecord();
			if (data == null) throw new NullPointerException();
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( data ) );
			// Reads pairs until the record's bytes are used up, key first, then value.
			while ( dis.available() != 0 ) {
				String key = dis.readUTF();
				String val = dis.readUTF();
				ht.put( key, val );
			}
			dis.close();
			rs.closeRecordStore();
		} catch (Exception e) {
			// Errors are only logged with the store name; whatever pairs were already read are
			// still returned.
			System.err.println(new StringBuffer("Store name: ").append(storeName).toString());
			e.printStackTrace();
		} finally {
			// Runs on every path, including after an early return or a close that already
			// happened; a failed second close is ignored.
			try { rs.closeRecordStore(); } catch ( Exception ex ) {}
		}
		return ht;
	}

	public static void save( String storeName, Hashtable ht )
{
		RecordStore rs = null;
		try
		{
			rs = RecordStore.openRecordStore( storeName, true );
			RecordEnumeration en = rs.enumerateRecords( null, null, false );
			// Deletes all old records, so that load finds exactly one afterwards.
			for ( int i = 0; i < en.numRecords(); i++ )
			{
				int id = en.nextRecordId();
				rs.deleteRecord( id );
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream( baos );
			Enumeration keys = ht.keys();
			while ( keys.hasMoreElements() )
			{
				// Keys and values must be Strings; any other type throws, and the catch then only
				// prints it.
				String key = (String) keys.nextElement();
				String val = (String) ht.get( key );
				dos.writeUTF( key );
				dos.writeUTF( val );
			}
			byte[] data = baos.toByteArray();
			rs.addRecord( data, 0, data.length );
			rs.closeRecordStore();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
			// rs is still null when opening failed
			try { rs.closeRecordStore(); } catch ( Exception e ) {}
		}
	}
}
