/*
 * Represents one receipt, a JPG or PDF file in the receipts directory named after the object's
 * UUID, with an extension chosen by its type. The type picks the path, the MIME type, how a
 * preview bitmap is built and which external viewer intent is sent. The resolved path is cached in
 * _file and cleared by setType, so the type must be set before any file I/O. addToData and
 * removeFromData link the receipt to its Operation and to the data-wide and account-level Receipts
 * maps. Database writes go through DbReceipt, and two static methods move and rename files from
 * older storage layouts.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.Display;

import com.vellavel.abcbacore.DlgTextbox;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.DbObject;
import com.vellavel.abcbacore.db.DbReceipt;
import com.vellavel.abcbacore.helper.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.UUID;

public class Receipt extends DbObject implements HierarchyCalculation, DataObject
{

//--------------------------------------------------------------------------------------------------
//
//  Constants (enum)
//
//--------------------------------------------------------------------------------------------------

	public enum Type
	{
		JPG,
		PDF
	}

//--------------------------------------------------------------------------------------------------
//
//  Fields
//
//--------------------------------------------------------------------------------------------------

	private Operation _operation;

	/**
	 * JPG is the default type and also the fallback that detectType uses when no file is found.
	 */
	private Type _type = Type.JPG;

	/**
	 * A null _file means getFile rebuilds the path on its next call. _tmpFile is built only once,
	 * and setType does not clear it.
	 */
	private File _file = null, _tmpFile = null;

	private boolean _valid = false;
	/**
	 * Set to true only by addToData when an operation is attached, and set back to false by
	 * removeFromData.
	 */
	private boolean _isInData = false;

//--------------------------------------------------------------------------------------------------
//
//  Constructor/Initialization
//
//--------------------------------------------------------------------------------------------------

	public Receipt()
	{
		super();
	}

	public Receipt( final UUID uuid )
	{
		super( uuid );
	}

//--------------------------------------------------------------------------------------------------
//
//  Methods
//
//--------------------------------------------------------------------------------------------------

//###################
//  f o r   D a t a
//###################

	@Override
	public Receipt clone()
	{
		// The type is set before copyFrom so that the copy is written to a path with this type's
		// extension. The new receipt gets its own file with the same bytes, but its operation is
		// not set.
		final Receipt obj = new Receipt();
		obj.setType( this._type );
		obj.copyFrom( this.getFile() );
		return obj;
	}

	public Receipt cloneToData( final Operation operation )
	{
		// addToData replaces any receipt the operation already has, so the clone takes that
		// receipt's place.
		final Receipt obj = this.clone();
		obj.setOperation( operation );
		obj.addToData( false );
		return obj;
	}

	public void detectType()
	{
		boolean exists = false;

		// Types are tried in enum order, and setType clears the cached path each time so that
		// getFile checks that type's extension. If both a .ajpg and a .apdf file exist, JPG wins.
		for( final Type type : Type.values() )
		{
			this.setType( type );

			if( this.getFile().exists() )
			{
				exists = true;
				break;
			}
		}

		// We set it to JPG in case of no file exists.
		if( !exists )
			this._type = Type.JPG;
	}

//#######################################
//  B u s i n e s s   R u l e s   (   )
//#######################################

	@Override
	public boolean calculate()
	{
		// Receipts have no business rules to run, so calculation always succeeds.
		return true;
	}

//##############################################
//  A c c e s s   o n   P r o p e r t i e s
//##############################################

	public Operation getOperation()
	{
		return this._operation;
	}

	public void setOperation( final Operation operation )
	{
		this._operation = operation;
	}

	public Type getType()
	{
		return this._type;
	}

	public void setType( final String type )
	{
		// Type.valueOf needs the exact constant name, "JPG" or "PDF". Any other string throws
		// IllegalArgumentException.
		this.setType( Type.valueOf( type ) );
	}

	public void setType( final Type type )
	{
		this._type = type;

		// Reset the file.
		this._file = null;
	}

	public String getMimeType()
	{
		String type = "";

		switch( this._type )
		{
			case JPG:
				type = "image/jpg";
				break;
			case PDF:
				type = "application/pdf";
				break;
		}

		return type;
	}

	public boolean setMimeType( final String mimeType )
	{
		if( mimeType != null && !mimeType.isEmpty() )
		{
			// Matching is done on the suffix: "image/jpeg" gives JPG, "application/pdf" gives PDF.
			// A value such as "image/png" returns false and leaves the type as it was.
			if( mimeType.endsWith( "jpeg" ) || mimeType.endsWith( "jpg" ) )
			{
				this.setType( Type.JPG );
				return true;
			}
			else if( mimeType.endsWith( "pdf" ) )
			{
				this.setType( Type.PDF );
				return true;
			}
		}

		return false;
	}

	@Override
	public boolean invalidate()
	{
		// Returns the validity the receipt had before the call, then clears it. _operation must be
		// non-null, because the invalidation is passed on to it.
		final boolean valid = this._valid;

		this._valid = false;

		this._operation.invalidate();

		return valid;
	}

//#################################
//  D a t a b a s e   A c c e s s
//#################################

	public void saveToExternalDb( final SQLiteDatabase db )
	{
		DbReceipt.insertToExternalDb( db, this );
	}

	@Override
	public boolean saveToDb( final SQLiteDatabase db )
	{
		// Returns false so that Receipts.saveToDb, which restarts its iteration only on true,
		// never restarts because of a receipt.
		DbReceipt.executeDbAction( db, this );
		return false;
	}

//############################
//  M a n a g e   a l l   I / O
//############################

	public Bitmap getBitmap( final Context context, final int maxWidth, final int maxHeight, final Display display )
	{
		Bitmap bitmap = null;

		switch( this._type )
		{
			case JPG:
			{
				final File file = this.getFile();
				if( file != null )
				{
					// At first, only calculate the image size.
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// The first decode reads only the image dimensions into options, without
					// allocating pixels.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeFile( file.getAbsolutePath(), options );

					// Get the image size to decide how to scale.
					// If maxWidth or maxHeight is <= 0, the size of the display is taken for this value.
					final int width = ( maxWidth <= 0 ? display.getWidth() : maxWidth );
					final int height = ( maxHeight <= 0 ? display.getHeight() : maxHeight );
					// Integer division gives whole-number quotas. For a 4000x3000 image with
					// limits of 1000x1000, the quotas are 4 and 3, so inSampleSize is 4. A
					// 1500-pixel width gives a quota of 1, so the image is not downsampled.
					final int widthQuota = options.outWidth / width;
					final int heightQuota = options.outHeight / height;

					// Calculate down-sampling.
					options.inJustDecodeBounds = false;
					options.inSampleSize = Math.max( Math.max( widthQuota, heightQuota ), 1 );

					// Decode now.
					try
					{
						bitmap = BitmapFactory.decodeFile( file.getAbsolutePath(), options );
					}
					catch( final OutOfMemoryError e )
					{
						// If memory runs out, the error is caught and the method returns null.
						e.printStackTrace();
					}
				}

				break;
			}
			case PDF:
			{
				// PDFs are not rendered; a fixed placeholder drawable stands in for the preview.
				bitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_pdfbackground_purple );
				break;
			}
		}

		return bitmap;
	}

	public byte[] readFile()
	{
		final File file = this.getFile();
		byte[] bytes = null;

		if( file != null )
		{
			RandomAccessFile f = null;
			try
			{
				f = new RandomAccessFile( file, "r" );
			}
			catch( FileNotFoundException e )
			{
				e.printStackTrace();
			}

			if( f != null )
			{
				try
				{
					final long longlength = f.length();
					// A file longer than Integer.MAX_VALUE does not survive the int cast, so the
					// comparison fails and the method returns null. The same null is returned for
					// a missing file.
					final int length = (int)longlength;
					if( length == longlength )
					{
						bytes = new byte[length];
						f.readFully( bytes );
					}
				}
				catch( final IOException e )
				{
					e.printStackTrace();
				}

				try
				{
					f.close();
				}
				catch( IOException e )
				{
					e.printStackTrace();
				}
			}
		}

		return bytes;
	}

	public void writeFile( final byte[] bytes )
	{
		try
		{
			final FileOutputStream out = new FileOutputStream( this.getFile() );
			try
			{
				out.write( bytes );
			}
			finally
			{
				out.close();
			}
		}
		catch( final FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch( final IOException e )
		{
			e.printStackTrace();
			// Deletes the partly written file after a write failure. If the file could not be
			// opened, nothing exists to delete.
			this.getFile().delete();
		}
	}

//####################################
//  C o p y   F r o m   ( R e c e i p t )
//####################################

	public void copyFrom( final Bitmap bitmap )
	{
		try
		{
			final OutputStream os = new FileOutputStream( this.getFile() );
			try
			{
				// The bitmap is always re-encoded as JPEG at quality 80, whatever _type currently
				// holds.
				bitmap.compress( Bitmap.CompressFormat.JPEG, 80, os );
				os.flush();
			}
			finally
			{
				os.close();
			}
		}
		catch( FileNotFoundException e )
		{
			e.printStackTrace();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}
	}

	public void copyFrom( final ContentResolver contentResolver, final Uri uri )
	{
		try
		{
			// The content stream is copied to this receipt's getFile path by the InputStream
			// overload.
			this.copyFrom( contentResolver.openInputStream( uri ) );
		}
		catch( final FileNotFoundException e )
		{
			e.printStackTrace();
		}
	}

	public void copyFrom( final File originFile )
	{
		try
		{
			this.copyFrom( new FileInputStream( originFile ) );
		}
		catch( final IOException e )
		{
			e.printStackTrace();
		}
	}

	public void copyFrom( final InputStream is )
	{
		try
		{
			// The copy always targets the path for the current type, so the type must be set
			// before this call.
			FileManager.copy( is, this.getFile() );
		}
		catch( final IOException e )
		{
			e.printStackTrace();
		}
	}

	public boolean exists()
	{
		final File file = this.getFile();
		// A zero-length file counts as missing.
		return file.exists() && file.length() > 0;
	}

//########################
//  F i l e   A c c e s s
//########################

	@Override
	public void addToData( boolean invalidate )
	{
		if( this._operation != null )
		{
			// The operation's previous receipt is unlinked from both maps first, so an operation
			// has at most one receipt in the data. Nothing happens when no operation is set.
			final Receipt existingReceipt = this._operation.getReceipt();
			if( existingReceipt != null )
				existingReceipt.removeFromData();

			// Add to the data receipts map.
			this._operation.getAccount().getData().getReceipts().add( this );

			// Add to the account-local receipts map.
			this._operation.getAccount().getReceipts().add( this );

			this._operation.setReceipt( this );

			this.invalidate();
			this._isInData = true;
		}
	}

	@Override
	public void removeFromData()
	{
		if( this._operation != null )
		{
			// Remove from the data receipts map.
			this._operation.getAccount().getData().getReceipts().remove( this );

			// Remove from the account-local receipts map.
			this._operation.getAccount().getReceipts().remove( this );

			// Only the links are removed; the file on disk stays in place.
			this._operation.setReceipt( null );
		}

		this._isInData = false;
	}

	public File createFile()
	{
		try
		{
			this._file = this.getFile();
			// Creates an empty file only if none exists. Existing content is kept.
			if( !this._file.exists() )
				this._file.createNewFile();
		}
		catch( IOException e )
		{
			e.printStackTrace();
		}

		return this._file;
	}

	public static File getDirOld()
	{
		// Legacy location under the external storage root; it is read only by
		// migrateFromOldToNewDirectory.
		return new File( Environment.getExternalStorageDirectory() + File.separator + "abcba" + File.separator + "pictures" );
	}

	public static File getDir()
	{
		return FileManager.getDir( FileManager.Directory.DIR_RECEIPTS );
	}

	public static File getTmpDir()
	{
		return FileManager.getDir( FileManager.Directory.DIR_TMP );
	}

	public File getTmpFile()
	{
		if( this._tmpFile == null )
		{
			final File dir = getTmpDir();
			if( dir != null )
			{
				String extension = "";

				switch( this._type )
				{
					case JPG:
						extension = ".jpg";
						break;
					case PDF:
						extension = ".pdf";
						break;
				}

				// Uses a plain .jpg or .pdf extension, unlike the .ajpg and .apdf files in the
				// receipts directory.
				this._tmpFile = new File( dir.getAbsolutePath() + File.separator + this.getId().toString() + extension );
			}
		}

		return this._tmpFile;
	}

	public File copyToTmp() throws IOException
	{
		final File tmpFile = this.getTmpFile();

		// Returns null when there is no temp directory. Copy errors are passed to the caller as
		// IOException.
		if( tmpFile != null )
		{
			final File file = this.getFile();
			FileManager.copy( file, tmpFile );
		}

		return tmpFile;
	}

	public File getFile()
	{
		if( this._file == null )
		{
			final File dir = getDir();
			if( dir != null )
			{
				String extension = "";

				switch( this._type )
				{
					case JPG:
					{
						extension = ".ajpg";
						break;
					}
					case PDF:
					{
						extension = ".apdf";
						break;
					}
				}

				// The path has the form <receipts dir>/<uuid>.ajpg or <uuid>.apdf. If the
				// directory is null, the method returns null and caches nothing.
				this._file = new File( dir.getAbsolutePath() + File.separator + this.getId().toString() + extension );
			}
		}

		return this._file;
	}

	public void deleteFromDisk()
	{
		// Deletes only a path that has already been resolved. If getFile has never been called on
		// this instance, nothing is deleted.
		if( this._file != null )
			this._file.delete();
	}

	@Override
	public void removeFromDb()
	{
		super.removeFromDb();
	}

	@Override
	public CheckError check()
	{
		return CheckError.SUCCESS;
	}

	@Override
	public boolean isInData()
	{
		return this._isInData;
	}

	@Override
	public String toString()
	{
		return this.getFile().getAbsolutePath();
	}

	public long getSize()
	{
		final File file = this.getFile();
		// A missing file reports a size of 0.
		if( file.exists() )
			return file.length();

		return 0;
	}

	public static void migrateFromOldToNewDirectory()
	{
		final File dirOld = getDirOld();

		if( dirOld.exists() )
		{
			final File[] files = dirOld.listFiles();

			if( files != null )
			{
				if( getDir() != null )
				{
					boolean allDone = true;

					for( final File file : files )
					{
						// Each file is moved by rename into the new receipts directory, keeping
						// its name.
						if( !file.renameTo( FileManager.getFile( FileManager.Directory.DIR_RECEIPTS, file.getName() ) ) )
							allDone = false;
					}

					// The old directory is removed only if every rename succeeded.
					if( allDone )
						dirOld.delete();
				}
			}
		}
	}

	// Renames ".jpg"/".pdf" files to ".ajpg"/".apdf".
	public static void migrateExtensionToAbcbaExtension()
	{
		final File dir = getDir();

		if( dir != null && dir.exists() )
		{
			final File[] files = dir.listFiles();

			if( files != null )
			{
				for( final File file : files )
				{
					final String path = file.getAbsolutePath();
					final String extensions[] = new String[] { "jpg", "pdf" };

					for( final String extension : extensions )
					{
						// Files that are already migrated are skipped: "x.ajpg" does not end with
						// ".jpg", so running this method again changes nothing.
						if( path.endsWith( "." + extension ) )
						{
							file.renameTo( new File( path.replace( "." + extension, ".a" + extension ) ) );
							break;
						}
					}
				}
			}
		}
	}

	public void showInExternalApplication( final Activity activity )
	{
		File file;

		// Try to make it shareable.
		try
		{
			// Any failure, including a missing temp directory, falls back to the receipt's own
			// file.
			file = this.copyToTmp();
		}
		catch( Exception e )
		{
			file = this.getFile();
		}

		final PackageManager packageManager = activity.getPackageManager();

		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_VIEW );
		// Grants the receiving app read access to the content URI built by
		// FileManager.getUriForFile.
		intent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );

		switch( this._type )
		{
			case PDF:
			{
				intent.setDataAndType( FileManager.getUriForFile( activity, file ), "application/pdf" );

				final List<ResolveInfo> list = packageManager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

				// Edit the pdf, if no application for reading is available.
				if( list.isEmpty() )
					intent.setAction( Intent.ACTION_EDIT );

				break;
			}
			default:
			{
				intent.setDataAndType( FileManager.getUriForFile( activity, file ), "image/jpg" );

				final List<ResolveInfo> list = packageManager.queryIntentActivities( intent, PackageManager.MATCH_DEFAULT_ONLY );

				// Try another mime-type if jpg is not available.
				if( list.isEmpty() )
					intent.setDataAndType( FileManager.getUriForFile( activity, file ), "image/jpeg" );

				break;
			}
		}

		try {

			activity.startActivity( intent );
		}
		catch( ActivityNotFoundException e )
		{
			// When no app can open the file, a dialog tells the user instead of letting the
			// exception escape.
			final DlgTextbox dlg = new DlgTextbox( activity );
			dlg.setText( R.string.dialogNoApplication );
			dlg.show();
		}
	}

}
