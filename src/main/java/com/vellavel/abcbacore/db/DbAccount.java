/*
 * Stores Account objects in the SQLite table account and reads them back, with rows matched by the
 * text form of each account's UUID. insert and update copy the account's fields into
 * ContentValues, writing the update report, FTP settings and Drive folder as NULL when absent;
 * executeDbAction picks insert, update or delete from the action the account carries and then
 * records its new state. getAll rebuilds every row into AbcbaData, while the two getAllNew methods
 * add only accounts data does not hold yet, tag them for insertion and load their friends,
 * categories, currencies, operations and refund preferences. Every reader chooses a column list
 * from db.getVersion(), and onUpgrade adds those same columns at the same version thresholds, so
 * databases of older schemas can still be read.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.FtpConnection;
import com.vellavel.abcbacore.helper.Log;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.Set;
import java.util.UUID;

/**
 * Instances only carry the table definition handed to DbTable and the upgrade step; every read and
 * write is static and takes the database as a parameter.
 */
public class DbAccount extends DbTable
{
	public static final String TABLE_NAME = "account";
	
	// Champs de la table
	public static final String COL_UID = "uid";
	private static final String COL_ICON = "icon";
	private static final String COL_NAME = "name";
	private static final String COL_CURRENCY = "currency";
	/**
	 * Holds the default currency's isSuffix flag as an integer; readers turn any non-zero value
	 * back into true.
	 */
	private static final String COL_CURRENCY_SUFFIX = "currencySuffix";
	private static final String COL_DESCRIPTION = "description";
	private static final String COL_LANGUAGE = "language";
	/**
	 * Precision of the default currency; rows that gained this column through onUpgrade hold -1.
	 */
	private static final String COL_PRECISION = "precision";
	private static final String COL_SYNCHRONIZED = "synchronized";
	/**
	 * Holds the value of account.isReadOnly() and is read back through setReadOnly.
	 */
	private static final String COL_RESERVED = "reserved";
	private static final String COL_OWNER = "owner";
	private static final String COL_SYNCVERSION = "syncversion";
	private static final String COL_VERSION = "version";
	private static final String COL_DATA_VERSION = "dataVersion";
	/**
	 * Serialized bytes of the account's update report, NULL when the account has none.
	 */
	private static final String COL_UPDATE_REPORT = "updateReport";
	/**
	 * Bytes of a Protos.FtpConnection message from FtpConnection.buildProtoc, decoded on read with
	 * parseFrom and then parseProtoc.
	 */
	private static final String COL_FTP_CONNECTION = "ftpConnection";
	private static final String COL_AUTO_BACKUP = "autobackup";
	private static final String COL_BACKUP_VERSION = "backupversion";
	private static final String COL_DRIVE_FOLDER = "drivefolder";

	// Indices numériques
	private static final int NUMCOL_UID = 0;
	/**
	 * These indices are positions in the projection arrays the readers pass to query, not in the
	 * table itself. Each shorter projection is a prefix of the 19-column one, so an index is valid
	 * whenever the version check that guards its read has passed.
	 */
	private static final int NUMCOL_ICON = 1;
	private static final int NUMCOL_NAME = 2;
	private static final int NUMCOL_CURRENCY = 3;
	private static final int NUMCOL_CURRENCY_SUFFIX = 4;
	private static final int NUMCOL_DESCRIPTION = 5;
	private static final int NUMCOL_LANGUAGE = 6;
	private static final int NUMCOL_PRECISION = 7;
	private static final int NUMCOL_SYNCHRONIZED = 8;
	private static final int NUMCOL_RESERVED = 9;
	private static final int NUMCOL_OWNER = 10;
	private static final int NUMCOL_SYNCVERSION = 11;
	private static final int NUMCOL_VERSION = 12;
	private static final int NUMCOL_DATA_VERSION = 13;
	private static final int NUMCOL_UPDATE_REPORT = 14;
	private static final int NUMCOL_FTP_CONNECTION = 15;
	private static final int NUMCOL_AUTO_BACKUP = 16;
	private static final int NUMCOL_BACKUP_VERSION = 17;
	private static final int NUMCOL_DRIVE_FOLDER = 18;
	
	/**
	 * Requete de creation de la table
	 */
	private static final String TABLE_CREATE =
			"CREATE TABLE " + TABLE_NAME + " ("
			+ COL_UID + " TEXT, " 
			+ COL_ICON + " TEXT, " 
			+ COL_NAME + " TEXT, " 
			+ COL_CURRENCY + " TEXT, " 
			+ COL_CURRENCY_SUFFIX + " INTEGER, " 
			+ COL_DESCRIPTION + " TEXT, "
			+ COL_LANGUAGE + " TEXT, "
			+ COL_PRECISION + " INTEGER, "
			+ COL_SYNCHRONIZED + " INTEGER, "
			+ COL_RESERVED + " INTEGER, "
			+ COL_OWNER + " INTEGER, "
			+ COL_SYNCVERSION + " INTEGER, "
			+ COL_VERSION + " INTEGER, "
			+ COL_DATA_VERSION + " INTEGER, "
			+ COL_UPDATE_REPORT + " BLOB, "
			+ COL_FTP_CONNECTION + " BLOB, "
			+ COL_AUTO_BACKUP + " INTEGER, " 
		    + COL_BACKUP_VERSION + " INTEGER, "
			+ COL_DRIVE_FOLDER + " TEXT"
			+ ");";

	/**
	 * TABLE_CREATE already lists every column, including all of those that onUpgrade adds step by
	 * step to older tables.
	 */
	public DbAccount() 
	{
		super(TABLE_NAME, TABLE_CREATE);
	}
	
	/**
	 * Writes the account only when isInDb() is true, and without the uid check executeDbAction
	 * makes, so calling it twice for the same account on one database leaves two rows, since uid
	 * has no unique constraint.
	 */
	public static void insertToExternalDb (SQLiteDatabase db, Account account)
	{
		if (account.isInDb())
		{
			insert(db, account);
		}
	}
	
	/**
	 * Performs the write implied by the account's pending action and moves the account to the
	 * state that follows it: delete leads to ACT_NOT_IN_DB, update and insert to ACT_UP_DO_DATE.
	 * Any other action leaves both the database and the account untouched.
	 */
	public static void executeDbAction (SQLiteDatabase db, Account account)
	{
		switch (account.getDbAction())
		{
			case ACT_DELETE:
				{
					delete(db, account);
					account.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
				} break;
			case ACT_UPDATE:
				{
					update(db, account);
					account.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				} break;
			case ACT_INSERT:
				{
					// An insert whose uid is already stored is logged and skipped, yet the account
					// is still marked up to date below, so the existing row keeps its old values.
					if (isAlreadyExisting(db, account))
					{
						Log.add("Account db insert aborted: trying to insert an existing account: " + account.toString());
					}
					else
					{
						insert(db, account);
					}
					account.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				} break;
		}
	}
	
	public static boolean isAlreadyExisting (SQLiteDatabase db, Account account)
	{
		// True when the inherited count helper finds at least one row whose uid column equals the
		// account's UUID string.
		return count(db, TABLE_NAME, COL_UID, account.getId().toString()) > 0;
	}

	/**
	 * Builds a full row, uid included, and returns what SQLiteDatabase.insert returns: the new row
	 * ID, or -1 on failure. Booleans go through ContentValues and are stored as 1 or 0, which the
	 * readers turn back with != 0.
	 */
	public static long insert (SQLiteDatabase db, Account account)
	{
		ContentValues values = new ContentValues();
		values.put(COL_UID, account.getId().toString());
		values.put(COL_ICON, account.getIcon());
		values.put(COL_NAME, account.getName());
		// The currency name, suffix flag and precision columns all come from getDefaultCurrency(),
		// so that call must not return null.
		values.put(COL_CURRENCY, account.getDefaultCurrency().getName());
		values.put(COL_CURRENCY_SUFFIX, account.getDefaultCurrency().isSuffix());
		values.put(COL_DESCRIPTION, account.getDescription());
		values.put(COL_LANGUAGE, account.getLanguage());
		values.put(COL_PRECISION, account.getDefaultCurrency().getPrecision());
		values.put(COL_SYNCHRONIZED, account.isSynchronized());
		values.put(COL_RESERVED, account.isReadOnly());
		values.put(COL_OWNER, account.isOwner());
		values.put(COL_SYNCVERSION, account.getSyncVersion());
		values.put(COL_VERSION, account.getVersion());
		values.put(COL_DATA_VERSION, account.getDataVersion());
		values.put(COL_AUTO_BACKUP, account.getAutoBackup());
		values.put(COL_BACKUP_VERSION, account.getBackupVersion());
		
		// Absent optional values are written as explicit NULLs; the readers test isNull on these
		// columns before decoding them.
		if (!account.hasUpdateReport())
		{
			values.putNull(COL_UPDATE_REPORT);
		}
		else
		{
			// The built report's bytes are stored as is; the readers pass the same bytes back to
			// setUpdateReport.
			values.put(COL_UPDATE_REPORT, account.getUpdateReport().get().build().toByteArray());
		}
		
		if (account.getFtpConnection() == null)
		{
			values.putNull(COL_FTP_CONNECTION);
		}
		else
		{
			// Encodes the FTP settings as a protobuf message so the whole connection fits into one
			// BLOB column.
			values.put(COL_FTP_CONNECTION, account.getFtpConnection().buildProtoc().toByteArray());
		}
		
		if (account.getDriveFolderId() == null)
		{
			values.putNull(COL_DRIVE_FOLDER);
		}
		else
		{
			values.put(COL_DRIVE_FOLDER, account.getDriveFolderId());
		}
		
		return db.insert(TABLE_NAME, null, values);		
	}

	/**
	 * Rewrites every column except uid on the rows whose uid matches the account and returns how
	 * many rows changed; when no row has that uid it returns 0 and creates nothing.
	 */
	public static int update(SQLiteDatabase db, Account account)
	{
		ContentValues values = new ContentValues();
		values.put(COL_ICON, account.getIcon());
		values.put(COL_NAME, account.getName());
		values.put(COL_CURRENCY, account.getDefaultCurrency().getName());
		values.put(COL_CURRENCY_SUFFIX, account.getDefaultCurrency().isSuffix());
		values.put(COL_DESCRIPTION, account.getDescription());
		values.put(COL_LANGUAGE, account.getLanguage());
		values.put(COL_PRECISION, account.getDefaultCurrency().getPrecision());
		values.put(COL_SYNCHRONIZED, account.isSynchronized());
		values.put(COL_RESERVED, account.isReadOnly());
		values.put(COL_OWNER, account.isOwner());
		values.put(COL_SYNCVERSION, account.getSyncVersion());
		values.put(COL_VERSION, account.getVersion());
		values.put(COL_DATA_VERSION, account.getDataVersion());
		values.put(COL_AUTO_BACKUP, account.getAutoBackup());
		values.put(COL_BACKUP_VERSION, account.getBackupVersion());
		
		// Writing NULL rather than leaving the key out clears a report stored earlier; a
		// ContentValues without the key would keep the old column value, and the same holds for
		// the two blocks below.
		if (!account.hasUpdateReport())
		{
			values.putNull(COL_UPDATE_REPORT);
		}
		else
		{
			values.put(COL_UPDATE_REPORT, account.getUpdateReport().get().build().toByteArray());
		}
		
		if (account.getFtpConnection() == null)
		{
			values.putNull(COL_FTP_CONNECTION);
		}
		else
		{
			values.put(COL_FTP_CONNECTION, account.getFtpConnection().buildProtoc().toByteArray());
		}
		
		if (account.getDriveFolderId() == null)
		{
			values.putNull(COL_DRIVE_FOLDER);
		}
		else
		{
			values.put(COL_DRIVE_FOLDER, account.getDriveFolderId());
		}
		
		// Every row with this uid text is rewritten, so duplicates created by insertToExternalDb
		// all receive the same values.
		return db.update(TABLE_NAME, values, COL_UID + " = '" + account.getId().toString() + "'", null);
	}
	
	/**
	 * Deletes by the account's UUID; both overloads return the number of rows removed, 0 when none
	 * matched.
	 */
	public static int delete (SQLiteDatabase db, Account account)
	{
		return delete(db, account.getId());
	}
	
	public static int delete (SQLiteDatabase db, UUID accountID)
	{
		return db.delete(TABLE_NAME, COL_UID + " = '" + accountID.toString() + "'", null);
	}
	
	/**
	 * Loads every row in ascending ROWID order into data, without setting a db action and without
	 * loading any child table, unlike getAllNew.
	 */
	public static void getAll (SQLiteDatabase db, AbcbaData data)
	{
		// The projection shrinks with the schema version so the query never names a column an
		// older table lacks. Example: at version 17 it has 14 columns, indices 0 to 13, and the
		// reads below stop at NUMCOL_DATA_VERSION (13) because reading the update report needs
		// version 18.
		Cursor cursor = db.query
		(
			TABLE_NAME,
			(db.getVersion() >= 25) ? 
				new String[]
				{ 
					COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
					COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
					COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION, COL_DRIVE_FOLDER 
				}
				: (db.getVersion() >= 20) ? 
						new String[]
						{ 
							COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
							COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
							COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION 
						}
						: (db.getVersion() >= 19) ? 
								new String[]
								{ 
									COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
									COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
									COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION 
								}
								: (db.getVersion() >= 18) ? 
										new String[]
										{ 
											COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
											COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
											COL_DATA_VERSION, COL_UPDATE_REPORT 
										}
										: (db.getVersion() >= 17) ? 
												new String[]
												{ 
													COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
													COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
													COL_DATA_VERSION 
												}
												: (db.getVersion() >= 16) ? 
														new String[]
														{ 
															COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
															COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER 
														}
														: (db.getVersion() >= 10) ? 
	     													new String[]
																{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, COL_PRECISION } 
																: (db.getVersion() >= 8) ? 
																	new String[]
																		{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE } 
																	: new String[]
																		{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION },
			null, null, null, null, "ROWID ASC"
		);
		
		try
		{
			// On an empty table moveToFirst leaves isAfterLast true, so the loop never runs and
			// data is unchanged.
			cursor.moveToFirst();
			while (!cursor.isAfterLast())
			{
				// UUID.fromString throws on a malformed uid; the catch below then ends the load,
				// and accounts added from earlier rows stay in data.
				UUID accountID = UUID.fromString(cursor.getString(NUMCOL_UID));
				Account a = new Account(accountID);
				a.setData(data);
				a.setIcon(cursor.getString(NUMCOL_ICON));
				a.setName(cursor.getString(NUMCOL_NAME));
				a.setDescription(cursor.getString(NUMCOL_DESCRIPTION));
				a.getDefaultCurrency().setName(cursor.getString(NUMCOL_CURRENCY));
				a.getDefaultCurrency().setSuffix(cursor.getInt(NUMCOL_CURRENCY_SUFFIX) != 0);
				// Each block reads only columns present in the projection chosen for this version;
				// fields it skips keep whatever the Account constructor gave them.
				if (db.getVersion() >= 8)
				{
					String lang = cursor.getString(NUMCOL_LANGUAGE);
					// A NULL language, as rows given this column by onUpgrade hold, becomes the
					// empty string.
					if (lang == null) {lang = "";}
					a.setLanguage(lang);
				}
				if (db.getVersion() >= 10)
				{
					a.getDefaultCurrency().setPrecision(cursor.getInt(NUMCOL_PRECISION));
				}
				if (db.getVersion() >= 16)
				{
					a.setSynchronized(cursor.getInt(NUMCOL_SYNCHRONIZED) != 0);
					a.setReadOnly(cursor.getInt(NUMCOL_RESERVED) != 0);
					a.setOwner(cursor.getInt(NUMCOL_OWNER) != 0);
				}
				
				if (db.getVersion() >= 17)
				{
					a.setSyncVersion(cursor.getInt(NUMCOL_SYNCVERSION));
					a.setVersion(cursor.getInt(NUMCOL_VERSION));
					a.setDataVersion(cursor.getInt(NUMCOL_DATA_VERSION));
				}
				if (db.getVersion() >= 18)
				{
					// NULL here means the account had no report when written, so setUpdateReport
					// is not called and the account keeps its default.
					if (!cursor.isNull(NUMCOL_UPDATE_REPORT))
					{
						a.setUpdateReport(cursor.getBlob(NUMCOL_UPDATE_REPORT));
					}
				}
				if (db.getVersion() >= 19)
				{
					if (!cursor.isNull(NUMCOL_FTP_CONNECTION))
					{
						Protos.FtpConnection ftpProtos = null;
						// parseFrom throws on bytes that are not a valid message, which ends the
						// whole load in the catch below.
						ftpProtos = Protos.FtpConnection.parseFrom(cursor.getBlob(NUMCOL_FTP_CONNECTION));
						FtpConnection ftpConnection = new FtpConnection();
						ftpConnection.parseProtoc(ftpProtos);
						a.setFtpConnection(ftpConnection);
					}
				}
				if (db.getVersion() >= 20)
				{
					a.setAutoBackup(cursor.getInt(NUMCOL_AUTO_BACKUP) != 0);
				    a.setBackupVersion(cursor.getInt(NUMCOL_BACKUP_VERSION));
				}
				if (db.getVersion() >= 25)
				{
					if (!cursor.isNull(NUMCOL_DRIVE_FOLDER))
					{
						a.setDriveFolderId(cursor.getString(NUMCOL_DRIVE_FOLDER));
					}
				}
				// The account joins data only after every field is set, so a row that throws part
				// way is never added.
				a.addToData(false);
				cursor.moveToNext();
			}
		}
		catch (Exception e) {e.printStackTrace();}
		finally {cursor.close();}
	}
	
	/**
	 * Adds to data the accounts whose uid it does not hold yet, each with its child rows, and
	 * returns how many were fully loaded. Each new account is tagged ACT_INSERT, the action
	 * executeDbAction turns into an insert.
	 */
	public static int getAllNew (SQLiteDatabase db, AbcbaData data, boolean loadReceipts)
	{
		int rc = 0;
		Cursor cursor = db.query
				(
					TABLE_NAME,
					(db.getVersion() >= 25) ? 
						new String[]
						{ 
							COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
							COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
							COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION, COL_DRIVE_FOLDER
						}
						: (db.getVersion() >= 20) ? 
								new String[]
								{ 
									COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
									COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
									COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION
								}
								: (db.getVersion() >= 19) ? 
										new String[]
										{ 
											COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
											COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
											COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION 
										}
										: (db.getVersion() >= 18) ? 
												new String[]
												{ 
													COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
													COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
													COL_DATA_VERSION, COL_UPDATE_REPORT 
												}
												: (db.getVersion() >= 17) ? 
														new String[]
														{ 
															COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
															COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
															COL_DATA_VERSION 
														}
														: (db.getVersion() >= 16) ? 
																new String[]
																{ 
																	COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
																	COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER 
																}
																: (db.getVersion() >= 10) ? 
			     													new String[]
																		{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX,  COL_DESCRIPTION, COL_LANGUAGE, COL_PRECISION } 
																		: (db.getVersion() >= 8) ? 
			     															new String[]
																				{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX,  COL_DESCRIPTION, COL_LANGUAGE } 
			     															: new String[]
																				{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION },
					null, null, null, null, "ROWID ASC"
				);
		
		// a stays non-null only while one account is being built, so the catch can remove that one
		// and never an account finished earlier.
		Account a = null;
		try
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				UUID accountID = UUID.fromString(cursor.getString(NUMCOL_UID));
				// Rows whose uid data already holds are skipped, including a second row with the
				// same uid in this table once the first has been added.
				if (!data.getAccounts().exists(accountID))
				{
					a = new Account(accountID);
					a.setDbAction(DbObject.Action.ACT_INSERT);
					a.setData(data);
					a.setIcon(cursor.getString(NUMCOL_ICON));
					a.setName(cursor.getString(NUMCOL_NAME));
					a.setDescription(cursor.getString(NUMCOL_DESCRIPTION));
					a.getDefaultCurrency().setName(cursor.getString(NUMCOL_CURRENCY));
					a.getDefaultCurrency().setSuffix(cursor.getInt(NUMCOL_CURRENCY_SUFFIX) != 0);
					if (db.getVersion() >= 8)
					{
						String lang = cursor.getString(NUMCOL_LANGUAGE);
						if (lang == null) {lang = "";}
						a.setLanguage(lang);
					}
					if (db.getVersion() >= 10)
					{
						a.getDefaultCurrency().setPrecision(cursor.getInt(NUMCOL_PRECISION));
					}
					if (db.getVersion() >= 16)
					{
						a.setSynchronized(cursor.getInt(NUMCOL_SYNCHRONIZED) != 0);
						a.setReadOnly(cursor.getInt(NUMCOL_RESERVED) != 0);
						a.setOwner(cursor.getInt(NUMCOL_OWNER) != 0);
					}
					if (db.getVersion() >= 17)
					{
						a.setSyncVersion(cursor.getInt(NUMCOL_SYNCVERSION));
						a.setVersion(cursor.getInt(NUMCOL_VERSION));
						a.setDataVersion(cursor.getInt(NUMCOL_DATA_VERSION));
					}
					if (db.getVersion() >= 18)
					{
						if (!cursor.isNull(NUMCOL_UPDATE_REPORT))
						{
							a.setUpdateReport(cursor.getBlob(NUMCOL_UPDATE_REPORT));
						}
					}
					if (db.getVersion() >= 19)
					{
						if (!cursor.isNull(NUMCOL_FTP_CONNECTION))
						{
							Protos.FtpConnection ftpProtos = null;
							ftpProtos = Protos.FtpConnection.parseFrom(cursor.getBlob(NUMCOL_FTP_CONNECTION));
							FtpConnection ftpConnection = new FtpConnection();
							ftpConnection.parseProtoc(ftpProtos);
							a.setFtpConnection(ftpConnection);
						}
					}
					if (db.getVersion() >= 20)
					{
						a.setAutoBackup(cursor.getInt(NUMCOL_AUTO_BACKUP) != 0);
					    a.setBackupVersion(cursor.getInt(NUMCOL_BACKUP_VERSION));
					}
					if (db.getVersion() >= 25)
					{
						if (!cursor.isNull(NUMCOL_DRIVE_FOLDER))
						{
							a.setDriveFolderId(cursor.getString(NUMCOL_DRIVE_FOLDER));
						}
					}
					a.addToData(false);
					// Child rows are loaded only after the account has been added to data. Only
					// the operations loader receives the loadReceipts flag.
					DbFriend.getAllFromAccount(db, a);
					DbCategory.getAllFromAccount(db, a);
					DbCurrency.getAllFromAccount(db, a);
					DbOperation.getAllFromAccount(db, a, loadReceipts);
					DbRefundPreference.getAllFromAccount(db, a);
					// Example: with three rows where the first is new, the second already in data
					// and the third throws in DbOperation, the method returns 1 and the third
					// account is removed from data.
					rc++;
					a = null;
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			// Loading stops at the faulty row. An account left half loaded is taken out of data,
			// so it is neither counted nor inserted.
			e.printStackTrace();
			Log.add("DbAccount.getAllNew: " + e.getMessage());
			if (a != null)
				a.removeFromData();
		}
		finally {cursor.close();}
		
		return rc;
	}
	
	/**
	 * Works like the other getAllNew but takes only uids found in idList, so an empty set loads
	 * nothing and returns 0. Synchronized accounts are also flagged with setNeedUpdate once their
	 * child rows are in.
	 */
	public static int getAllNew (SQLiteDatabase db, AbcbaData data, Set<UUID> idList, boolean loadReceipts)
	{
		int rc = 0;
		Cursor cursor = db.query
				(
					TABLE_NAME,
					(db.getVersion() >= 25) ? 
						new String[]
						{ 
							COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
							COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
							COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION, COL_DRIVE_FOLDER
						}
						: (db.getVersion() >= 20) ? 
								new String[]
								{ 
									COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
									COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
									COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION, COL_AUTO_BACKUP, COL_BACKUP_VERSION
								}
								: (db.getVersion() >= 19) ? 
										new String[]
										{ 
											COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
											COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
											COL_DATA_VERSION, COL_UPDATE_REPORT, COL_FTP_CONNECTION 
										}
										: (db.getVersion() >= 18) ? 
												new String[]
												{ 
													COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
													COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
													COL_DATA_VERSION, COL_UPDATE_REPORT 
												}
												: (db.getVersion() >= 17) ? 
														new String[]
														{ 
															COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
															COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER, COL_SYNCVERSION, COL_VERSION, 
															COL_DATA_VERSION 
														}
														: (db.getVersion() >= 16) ? 
																new String[]
																{ 
																	COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, 
																	COL_PRECISION, COL_SYNCHRONIZED, COL_RESERVED, COL_OWNER 
																}
																: (db.getVersion() >= 10) ? 
			     													new String[]
																		{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE, COL_PRECISION } 
																		: (db.getVersion() >= 8) ? 
			     															new String[]
																				{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION, COL_LANGUAGE } 
			     															: new String[]
																				{ COL_UID, COL_ICON, COL_NAME, COL_CURRENCY, COL_CURRENCY_SUFFIX, COL_DESCRIPTION },
					null, null, null, null, "ROWID ASC"
				);
		
		Account a = null;
		try
		{
			cursor.moveToFirst();

			while (!cursor.isAfterLast())
			{
				UUID accountID = UUID.fromString(cursor.getString(NUMCOL_UID));
				// Both tests must pass: a uid listed in idList is still skipped when data already
				// holds it.
				if (!data.getAccounts().exists(accountID) && idList.contains(accountID))
				{
					a = new Account(accountID);
					a.setDbAction(DbObject.Action.ACT_INSERT);
					a.setData(data);
					a.setIcon(cursor.getString(NUMCOL_ICON));
					a.setName(cursor.getString(NUMCOL_NAME));
					a.setDescription(cursor.getString(NUMCOL_DESCRIPTION));
					a.getDefaultCurrency().setName(cursor.getString(NUMCOL_CURRENCY));
					a.getDefaultCurrency().setSuffix(cursor.getInt(NUMCOL_CURRENCY_SUFFIX) != 0);
					if (db.getVersion() >= 8)
					{
						String lang = cursor.getString(NUMCOL_LANGUAGE);
						if (lang == null) {lang = "";}
						a.setLanguage(lang);
					}
					if (db.getVersion() >= 10)
					{
						a.getDefaultCurrency().setPrecision(cursor.getInt(NUMCOL_PRECISION));
					}
					if (db.getVersion() >= 16)
					{
						a.setSynchronized(cursor.getInt(NUMCOL_SYNCHRONIZED) != 0);
						a.setReadOnly(cursor.getInt(NUMCOL_RESERVED) != 0);
						a.setOwner(cursor.getInt(NUMCOL_OWNER) != 0);
					}
					if (db.getVersion() >= 17)
					{
						a.setSyncVersion(cursor.getInt(NUMCOL_SYNCVERSION));
						a.setVersion(cursor.getInt(NUMCOL_VERSION));
						a.setDataVersion(cursor.getInt(NUMCOL_DATA_VERSION));
					}
					if (db.getVersion() >= 18)
					{
						if (!cursor.isNull(NUMCOL_UPDATE_REPORT))
						{
							a.setUpdateReport(cursor.getBlob(NUMCOL_UPDATE_REPORT));
						}
					}
					if (db.getVersion() >= 19)
					{
						if (!cursor.isNull(NUMCOL_FTP_CONNECTION))
						{
							Protos.FtpConnection ftpProtos = null;
							ftpProtos = Protos.FtpConnection.parseFrom(cursor.getBlob(NUMCOL_FTP_CONNECTION));
							FtpConnection ftpConnection = new FtpConnection();
							ftpConnection.parseProtoc(ftpProtos);
							a.setFtpConnection(ftpConnection);
						}
					}
					if (db.getVersion() >= 20)
					{
						a.setAutoBackup(cursor.getInt(NUMCOL_AUTO_BACKUP) != 0);
					    a.setBackupVersion(cursor.getInt(NUMCOL_BACKUP_VERSION));
					}
					if (db.getVersion() >= 25)
					{
						if (!cursor.isNull(NUMCOL_DRIVE_FOLDER))
						{
							a.setDriveFolderId(cursor.getString(NUMCOL_DRIVE_FOLDER));
						}
					}
					a.addToData(false);
					DbFriend.getAllFromAccount(db, a);
					DbCategory.getAllFromAccount(db, a);
					DbCurrency.getAllFromAccount(db, a);
					DbOperation.getAllFromAccount(db, a, loadReceipts);
					DbRefundPreference.getAllFromAccount(db, a);
					// Runs after every child loader, so the flag is set on a complete account;
					// accounts that are not synchronized are left as loading made them.
					if (a.isSynchronized())
					{
						a.setNeedUpdate();
					}
					rc++;
					a = null;
				}
				cursor.moveToNext();
			}
		}
		catch (Exception e) {
			// Loading stops at the faulty row. An account left half loaded is taken out of data,
			// so it is neither counted nor inserted.
			e.printStackTrace();
			Log.add("DbAccount.getAllNew: " + e.getMessage());
			if (a != null)
				a.removeFromData();
		}
		finally {cursor.close();}
		
		return rc;
	}
	
	/**
	 * Adds the columns introduced after oldVersion, one block per schema step. The blocks are not
	 * exclusive, so an upgrade from version 7 runs all of them in order; the thresholds 8, 10, 16,
	 * 17, 18, 19, 20 and 25 are the ones the readers test.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion) 
	{
		if (oldVersion < 8)
		{
			// Each ALTER has its own try, so a failure such as an already existing column skips
			// only that column and the later steps still run.
			try {db.execSQL("ALTER TABLE account ADD COLUMN language TEXT;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 10)
		{
			// Existing rows get precision -1, which the readers copy into the default currency
			// from version 10 on.
			try {db.execSQL("ALTER TABLE account ADD COLUMN precision INTEGER DEFAULT -1;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 16)
		{
			try {db.execSQL("ALTER TABLE account ADD COLUMN synchronized INTEGER DEFAULT 0;");} catch (Exception e) {e.printStackTrace();}
			try {db.execSQL("ALTER TABLE account ADD COLUMN reserved INTEGER DEFAULT 0;");} catch (Exception e) {e.printStackTrace();}
			// Rows that predate this step count as owned (1) and as neither synchronized nor
			// read-only (0).
			try {db.execSQL("ALTER TABLE account ADD COLUMN owner INTEGER DEFAULT 1;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 17)
		{
			try {db.execSQL("ALTER TABLE account ADD COLUMN syncversion INTEGER DEFAULT 0;");} catch (Exception e) {e.printStackTrace();}
			// For existing rows version and dataVersion start at 1, while syncversion was set to 0
			// just above.
			try {db.execSQL("ALTER TABLE account ADD COLUMN version INTEGER DEFAULT 1;");} catch (Exception e) {e.printStackTrace();}
			try {db.execSQL("ALTER TABLE account ADD COLUMN dataVersion INTEGER DEFAULT 1;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 18)
		{
			// No default: existing rows get NULL, which the readers skip so no report is set.
			try {db.execSQL("ALTER TABLE account ADD COLUMN updateReport BLOB;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 19)
		{
			// Existing rows get NULL, so the readers attach no FTP connection to those accounts.
			try {db.execSQL("ALTER TABLE account ADD COLUMN ftpConnection BLOB;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 20)
		{
			// Existing rows get 0 for both, which reads back as auto backup off and backup version
			// 0.
			try {db.execSQL("ALTER TABLE account ADD COLUMN autobackup INTEGER DEFAULT 0;");} catch (Exception e) {e.printStackTrace();}
			try {db.execSQL("ALTER TABLE account ADD COLUMN backupversion INTEGER DEFAULT 0;");} catch (Exception e) {e.printStackTrace();}
		}
		if (oldVersion < 25)
		{
			// Existing rows get NULL, so no Drive folder id is set when they are read.
			try {db.execSQL("ALTER TABLE account ADD COLUMN drivefolder TEXT;");} catch (Exception e) {e.printStackTrace();}
		}
	}
}
