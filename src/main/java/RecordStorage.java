import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * One open record store, read and written by record id; the caller closes store.
 */
public final class RecordStorage
{
	RecordStore store;

	static RecordStorage open( String name ) throws RecordStoreException
	{
		RecordStorage storage = new RecordStorage();
		storage.store = RecordStore.openRecordStore( name, true );
		return storage;
	}

	/**
	 * The record's bytes, or null where the store has no such record or it is empty.
	 */
	byte[] read( int id ) throws RecordStoreException
	{
		try
		{
			byte[] data = store.getRecord( id );
			// The empty records that write adds as padding read as null here.
			return ( data == null || data.length == 0 ) ? null : data;
		}
		catch( InvalidRecordIDException e )
		{
			return null;
		}
	}

	/**
	 * Sets record id, adding empty records up to it where the store has fewer.
	 */
	void write( int id, byte[] data ) throws RecordStoreException
	{
		// Ids are handed out from 1 in order. Writing id 3 to a new store adds empty records 1, 2
		// and 3, then sets 3.
		while( store.getNextRecordID() <= id )
			store.addRecord( null, 0, 0 );
		// data must not be null, since its length is read.
		store.setRecord( id, data, 0, data.length );
	}
}
