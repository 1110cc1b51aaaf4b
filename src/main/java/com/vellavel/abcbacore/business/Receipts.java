package com.vellavel.abcbacore.business;

import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.db.DbObject;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

/**
 * Receipts keyed by their id, one entry per id.
 */
public class Receipts
{

//--------------------------------------------------------------------------------------------------
//
//  Fields
//
//--------------------------------------------------------------------------------------------------

	private Map<UUID, Receipt> _uuidMap = new HashMap<>();

//--------------------------------------------------------------------------------------------------
//
//  Methods
//
//--------------------------------------------------------------------------------------------------

//#####################
//  A U T O   M E T H O D S
//#####################

	public Map<UUID, Receipt> getUuidMap()
	{
		return this._uuidMap;
	}

//####################################
//  C R U D   M E T H O D S
//####################################

	public Receipt get( final UUID uuid )
	{
		return this._uuidMap.get( uuid );
	}

	public boolean exists( final UUID uuid )
	{
		return this._uuidMap.containsKey( uuid );
	}

	public void cloneToData( final Operation operation )
	{
		// Each clone replaces the operation's receipt, so the operation ends up holding only the
		// last clone. HashMap iteration order decides which one that is.
		for( final Entry<UUID, Receipt> receipt : this._uuidMap.entrySet() )
			receipt.getValue().cloneToData( operation );
	}

	public void add( final Receipt receipt )
	{
		// A receipt with the same id replaces the earlier one.
		this._uuidMap.put( receipt.getId(), receipt );
	}

	public void add( final Receipts receipts )
	{
		for( final Entry<UUID, Receipt> receipt : receipts.getUuidMap().entrySet() )
			this.add( receipt.getValue() );
	}

	// Receipt-Version.
	public void remove( final Receipt receipt )
	{
		this._uuidMap.remove( receipt.getId() );
	}

	public void removeAll()
	{
		this._uuidMap.clear();
	}

//#################
//  d b   A c c e s s
//#################

	public void setRecursiveDbAction( final DbObject.Action action )
	{
		for( final Entry<UUID, Receipt> receipt : this._uuidMap.entrySet() )
			receipt.getValue().setDbAction( action );
	}

	public void saveToDb( final SQLiteDatabase db )
	{
		for( Iterator<Entry<UUID, Receipt>> i = this._uuidMap.entrySet().iterator(); i.hasNext(); )
		{
			final Receipt item = i.next().getValue();
			// A true result restarts the walk with a fresh iterator, so a save that changed the
			// map leaves no stale iterator. Earlier entries are then visited again.
			if( item.saveToDb( db ) )
				i = this._uuidMap.entrySet().iterator();
		}
	}

//#######################
//  E q u a l
//#######################

	public boolean equals( final Receipts receipts )
	{
		boolean equals = false;

		// Same size, with every id found in the other map, means both hold the same ids. Receipts
		// are then compared with their own equals.
		if( this._uuidMap.size() == receipts.getUuidMap().size() )
		{
			for( final Entry<UUID, Receipt> receipt1 : this._uuidMap.entrySet() )
			{
				final Receipt receipt2 = receipts.get( receipt1.getValue().getId() );

				if( receipt2 == null || !receipt2.equals( receipt1.getValue() ) )
					return equals;
			}

			equals = true;
		}

		return equals;
	}

//#################
//  Calculate DB size
//#################

	public int calculateInDbSize()
	{
		int size = 0;

		for( final Entry<UUID, Receipt> i : this._uuidMap.entrySet() )
		{
			if( i.getValue().isInDb() )
				++size;
		}

		return size;
	}

//#################
//  d e l e t e   U n u s e d   F i l e s
//#################

	public void deleteUnusedFiles()
	{
		final long now = new Date().getTime();
		final File dir = Receipt.getDir();

		if( dir != null )
		{
			final File[] files = dir.listFiles();

			if( files != null )
			{
				for( final File file : files )
				{
					final long time = new Date( file.lastModified() ).getTime();

					// Time for life: 5 minutes.
					if( (now - time) > 5 * 60 * 1000L )
					{
						final String filename = file.getName();
						// Strips the five-character ".ajpg"/".apdf" extension to leave the UUID
						// text.
						final String uuidStr = filename.substring( 0, filename.length() - 5 );

						try
						{
							final Receipt receipt = this.get( UUID.fromString( uuidStr ) );

							// This file is never used and therefore has to be deleted.
							if( receipt == null )
								file.delete();

							// Empty file: detach it from its operation and delete it.
							else if( file.length() == 0L )
							{
								// A receipt without an operation throws NullPointerException here,
								// and the catch below deletes the file.
								receipt.getOperation().setReceipt( null );
								file.delete();
							}
						}
						catch( final NullPointerException e )
						{
							file.delete();
						}
						catch( IllegalArgumentException e )
						{
							// Names that do not parse as a UUID are deleted as well.
							file.delete();
						}
					}
				}
			}
		}
	}

}
