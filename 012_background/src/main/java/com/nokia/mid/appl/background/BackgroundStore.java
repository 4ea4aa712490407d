/*
 * Keeps a catalog of entries and their binary data in the MIDP record store "BGData". Record 1
 * holds the serialized ItemCatalog, and every change to the catalog is followed by save(), which
 * rewrites that record. For each entry, width holds the record id of its image bytes and height
 * the id of its saved record, or -1 if there is none. The catalog also holds a FIFO list of
 * "disturbance" record ids and a selected id that points at the save-data record, with -1 meaning
 * there is no save data yet.
 */
package com.nokia.mid.appl.background;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

final class BackgroundStore
{

	private final static String BG_DATA_STORE = "BGData";

	/**
	 * Open handle to "BGData". It is replaced by resetStore().
	 */
	private RecordStore recordStore;
	/**
	 * In-memory copy of record 1. Any change to it is lost unless save() runs afterwards.
	 */
	private ItemCatalog data;

	public BackgroundStore() throws IOException
	{
		try
		{
			// The store is created if it does not exist. load() then reads the catalog from record
			// 1, or writes an empty one there.
			recordStore = RecordStore.openRecordStore( BG_DATA_STORE, true );
			load();
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	public final int getIntValue( String name )
	{
		// Only type-1 entries are searched. The integer is kept in the entry's x field.
		ItemInfo q = data.findItem( ( byte ) 1, name );
		return q.getX();
	}

	public final void setIntValue( String name, int val ) throws IOException
	{
		ItemInfo q = data.findItem( ( byte ) 1, name );
		q.setX( val );
		save();
	}

	public final void deletePendingMove( String name ) throws IOException
	{
		ItemInfo q = data.findItem( ( byte ) 1, name );

		int i = q.getHeight();
		try
		{
			// Any value above 0 is taken as a record id. After the delete, height goes back to -1,
			// so isRegistered() then reports false.
			if( i > 0 )
			{
				recordStore.deleteRecord( i );
				q.setHeight( -1 );
				save();
			}
		}
		catch( RecordStoreException e )
		{
			throw new IOException( "Could not delete pending move!" );
		}
	}

	public final void deleteDisturbance( ) throws IOException
	{
		int[] keys = data.getIndices( );
		int k = keys[0];
		// The id is taken out of the catalog and persisted before the record is deleted. If the
		// delete then fails, the catalog no longer refers to that record.
		data.removeFirstIndex( );
		save( );

		try
		{
			recordStore.deleteRecord( k );
		}
		catch( RecordStoreException e )
		{
			throw new IOException( "Could not delete disturbance!" );
		}
	}

	public final byte[] getRecordByName( String name ) throws IOException
	{
		byte[] res = null;

		ItemInfo[] items = data.getItems();
		for( int i = 0; i < items.length; i++ )
		{
			ItemInfo q = items[ i ];
			// The loop does not break, so when several type-1 entries share the name, the last one
			// wins. Without a match, or when height is 0 or less, the result is null.
			if( q.getType() == 1 && name.equals( q.getSubtitle() ) )
			{
				int k = q.getHeight();
				if( k > 0 )
				{
					try
					{
						res = recordStore.getRecord( k );
					}
					catch( RecordStoreException e )
					{
						throw new IOException( "Could not read disturbance record!" );
					}
				}
				else
				{
					res = null;
				}
			}
		}

		return res;
	}

	public final byte[] getDisturbance() throws IOException
	{
		byte[] res = null;

		int[] keys = data.getIndices( );

		// Reads the oldest queued id without removing it. The result is null when the queue is
		// empty.
		if( keys.length > 0 )
		{
			try
			{
				res = recordStore.getRecord( keys[ 0 ] );
			}
			catch( RecordStoreException e )
			{
				throw new IOException( "Could not read disturbance record!" );
			}
		}

		return res;
	}

	public final void addDisturbance( byte[] recordBytes ) throws IOException
	{
		try
		{
			int nr = recordStore.addRecord( recordBytes, 0, recordBytes.length );
			// The new id goes to the end of the queue, so getDisturbance() returns it only after
			// all older ones have been deleted.
			data.addIndex( nr );
			save();
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	public final void saveRecord( final String name, final byte[] recordBytes ) throws IOException
	{
		ItemInfo q = data.findItem( ( byte ) 1, name );
		int k = -1;
		try
		{
			// The first call adds a record and points height at it. Later calls overwrite that
			// record in place.
			k = q.getHeight();
			if( k > 0 )
			{
				// Overwriting keeps the same id, so the catalog needs no save.
				recordStore.setRecord( k, recordBytes, 0, recordBytes.length );
			}
			else
			{
				k = recordStore.addRecord( recordBytes, 0, recordBytes.length );
				q.setHeight( k );
				save();
			}
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	public final void resetStore() throws IOException
	{
		try
		{
			if( recordStore != null )
				recordStore.closeRecordStore();
			RecordStore.deleteRecordStore( BG_DATA_STORE );
			// MIDP numbers records from 1 in a new store, so the empty catalog that load() writes
			// becomes record 1 again.
			recordStore = RecordStore.openRecordStore( BG_DATA_STORE, true );
			load();
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	/**
	* Retrieves the saved data, if any
	*/

	public final byte[] getSaveData() throws IOException
	{
		final int i = data.getSelected();
		try
		{
			// -1 means saveData() has never stored anything since the catalog was created.
			return ( i == -1 ) ? null : recordStore.getRecord( i );
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	/**
	* Saves the save data
	*/
	public final void saveData( byte[] data1 ) throws IOException
	{
		try
		{
			final int i = data.getSelected();
			// Same add-or-overwrite pattern as saveRecord(): the catalog is saved only when a new
			// record id has to be remembered.
			if( i == -1 )
			{
				int nr = recordStore.addRecord( data1, 0, data1.length );
				data.setSelected( nr );
				save();
			}
			else
			{
				recordStore.setRecord( i, data1, 0, data1.length );
			}
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}

	public final boolean hasDisturbance()
	{
		int[] keys = data.getIndices( );
		return keys.length > 0;
	}

	public final boolean isRegistered( byte type, String name )
	{
		ItemInfo q = data.findItem( type, name );

		return ( q != null && q.getHeight() != -1 );
	}

	public final boolean hasData()
	{
		return data.hasItems();
	}

	/**
	 * The result is in catalog order, at the same positions as getNames().
	 */
	public final byte[] getEntryTypes()
	{
		ItemInfo[] items = data.getItems();
		byte[] s = new byte[ items.length ];
		for( int i = 0; i < items.length; i++ )
		{
			s[ i ] = items[ i ].getType();
		}
		return s;
	}

	/**
	 * Matches on subtitle alone, whatever the type, and returns the icon string of the first
	 * match.
	 */
	public final String getDescription( final String subtitle )
	{
		String s = null;

		ItemInfo[] items = data.getItems();
		for( int i = 0; i < items.length; i++ )
		{
			ItemInfo q = items[ i ];

			if( subtitle.equals( q.getSubtitle() ) )
			{
				s = q.getIcon();
				break;
			}
		}
		return s;
	}

	public final String getLabel( final String subtitle )
	{
		String s = null;

		ItemInfo[] items = data.getItems();
		for( int i = 0; i < items.length; i++ )
		{
			ItemInfo q = items[ i ];

			if( subtitle.equals( q.getSubtitle() ) )
			{
				s = q.getTitle();
				break;
			}
		}
		return s;
	}

	public final String[] getNames()
	{
		ItemInfo[] items = data.getItems();
		String[] s = new String[ items.length ];
		for( int i = 0; i < items.length; i++ )
		{
			s[ i ] = items[ i ].getSubtitle();
			// An empty subtitle is reported as null.
			if( "".equals( s[ i ] ) )
				s[ i ] = null;
		}
		return s;
	}

	public final void removeEntry( byte type, String subtitle ) throws IllegalArgumentException, IOException
	{
		ItemInfo q = data.findItem( type, subtitle );
		if( q == null )
			throw new IllegalArgumentException( "Game not found!" );

		int h = q.getWidth();
		int k = q.getHeight();
		try
		{
			// Both records belonging to the entry are deleted: width holds the image bytes and
			// height the pending record, which exists only when height is above -1. The catalog is
			// persisted only after both deletions succeed.
			data.removeItem( type, subtitle );
			recordStore.deleteRecord( h );
			if( k > -1 )
				recordStore.deleteRecord( k );
		}
		catch( RecordStoreException ex )
		{
			throw new IOException( ex.getMessage() );
		}

		save();
	}

	public final Object[] getEntryDetails( byte type, String subtitle ) throws IOException
	{
		ItemInfo q = data.findItem( type, subtitle );
		int k = q.getWidth();
		byte[] gb = null;
		Object[] data1 = null;
		try
		{
			if( k != -1 )
				gb = recordStore.getRecord( k );

			// Fixed order: type, title, subtitle, icon, x, y. The outer result is {image bytes or
			// null, this array}.
			data1 = new Object[] { new Byte( q.getType() ), q.getTitle(), q.getSubtitle(), q.getIcon(), new Integer( q.getX() ), new Integer( q.getY() ) };
		}
		catch( RecordStoreException ex )
		{
			throw new IOException( ex.getMessage() );
		}

		return new Object[] { gb, data1 };
	}

	/**
	* Puts a (game) entry to the store
	@param type the entry type
	@param title the label
	@param subtitle the canonical name for the entry
	@param icon the entry icon

	 */
	public final void putEntry( byte type, String title, String subtitle, String icon, int x, int y, byte[] images ) throws IOException
	{
		ItemInfo q = data.findItem( type, subtitle );
		try
		{
			// A new entry stores the id of its image record as width and -1 as height, which means
			// no saved record yet. An existing entry updates only x, y and the image bytes; title
			// and icon stay unchanged.
			if( q == null )
			{
				int nr = recordStore.addRecord( images, 0, images.length );
				ItemInfo itemInfo = new ItemInfo( type, title, subtitle, icon, x, y, nr, -1 );
				data.addItem( itemInfo );
				save();
			}
			else
			{
				q.setX( x );
				q.setY( y );
				save();

				int n = q.getWidth();
				recordStore.setRecord( n, images, 0, images.length );
			}
		}
		catch( RecordStoreException ex )
		{
			throw new IOException( ex.getMessage() );
		}

	}

	/**
	 * Probes for record 1. InvalidRecordIDException is a subclass of RecordStoreException, so it
	 * must be caught first to mean "absent".
	 */
	private boolean hasDataRecord() throws IOException
	{
		boolean k = true;
		try
		{
			recordStore.getRecord( 1 );
		}
		catch( InvalidRecordIDException e )
		{
			k = false;
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
		return k;
	}

	private void load() throws IOException
	{
		if( hasDataRecord() )
		{

			byte[] result;
			try
			{
				result = recordStore.getRecord( 1 );
			}
			catch( RecordStoreException e )
			{
				throw new IOException( e.getMessage() );
			}
			data = new ItemCatalog( result );
		}
		else
		{
			data = new ItemCatalog();
			// Writing the empty catalog right away makes it record 1, because this is the first
			// record in a fresh store.
			save();
		}
	}

	private void save() throws IOException
	{
		final byte[] d = data.toBytes();

		try
		{
			if( hasDataRecord() )
			{
				recordStore.setRecord( 1, d, 0, d.length );
			}
			else
			{
				// Only reached when record 1 is missing, which in practice means the store is
				// empty, so the added record gets id 1.
				recordStore.addRecord( d, 0, d.length );
			}
		}
		catch( RecordStoreException e )
		{
			throw new IOException( e.getMessage() );
		}
	}
}
