/*
 * Maps Friend objects to rows of the friend table and back. executeDbAction turns a friend's
 * pending action into an insert, update or delete and records the resulting state on the object.
 * Loading links each friend to an Account, to a contact and possibly to a group, so the accounts,
 * their groups and the contacts must already be in memory before reading. Rows that point to an
 * unknown account are skipped in getAll and removed after the read. Reads choose their columns by
 * schema version, because group_id exists from schema 14 and version from 17.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Group;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbFriend extends DbTable {
	// column def for db
	public static final String COL_UID = "uid";
	private static final String COL_ACCOUNT_ID = "account_id";
	private static final String COL_CONTACT_KEY = "contact_key";
	private static final String COL_NAME = "name";
	private static final String COL_EMAIL = "email";
	private static final String COL_EMAIL_INDEX = "email_index";
	private static final String COL_PHONE = "phone";
	private static final String COL_PHONE_INDEX = "phone_index";
	private static final String COL_COEFF = "coeff";
	private static final String COL_GROUP_ID = "group_id";
	private static final String COL_VERSION = "version";

	public static final String TABLE_NAME = "friend";
	private static final String TABLE_CREATE =
						"CREATE TABLE " + TABLE_NAME + " ("
							+ COL_UID + " TEXT, "
							+ COL_ACCOUNT_ID + " TEXT, "
							+ COL_CONTACT_KEY + " TEXT, "
							+ COL_NAME + " TEXT, "
							+ COL_EMAIL + " TEXT, "
							+ COL_EMAIL_INDEX + " INTEGER, "
							+ COL_PHONE + " TEXT, "
							+ COL_PHONE_INDEX + " INTEGER, "
							+ COL_COEFF + " REAL, "
							+ COL_GROUP_ID + " TEXT, "
							+ COL_VERSION + " INTEGER"
					+ ");";
	
	public DbFriend() {
		super(TABLE_NAME, TABLE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion) {
		// Each upgrade step has its own guard, so a schema below 14 gets both columns added in
		// order. Existing rows start with a NULL group_id, which the readers treat as no group.
		if (oldVersion < 14) {
			try {
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+ COL_GROUP_ID +" TEXT;");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (oldVersion < 17) {
			try {
				// The default gives every existing row version 1. A failing ALTER is only printed,
				// and the upgrade continues.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+ COL_VERSION +" INTEGER DEFAULT 1;");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// col index for db
	private static final int NUMCOL_UID = 0;
	/**
	 * These are indexes into the projections of getAll and getAllFromAccount, which follow table
	 * order. Index 9 exists only from schema 14, and index 10 only from schema 17.
	 */
	private static final int NUMCOL_ACCOUNT_ID = 1;
	private static final int NUMCOL_CONTACT_KEY = 2;
	private static final int NUMCOL_NAME = 3;
	private static final int NUMCOL_EMAIL = 4;
	private static final int NUMCOL_EMAIL_INDEX = 5;
	private static final int NUMCOL_PHONE = 6;
	private static final int NUMCOL_PHONE_INDEX = 7;
	private static final int NUMCOL_COEFF = 8;
	private static final int NUMCOL_GROUP_ID = 9;
	private static final int NUMCOL_VERSION = 10;


	// db actions
	public static void insertToExternalDb(SQLiteDatabase db, Friend friend) {
		// Only friends whose action counts as in the database are copied. This is always a plain
		// insert, and the action is not changed.
		if (friend.isInDb()) {
			insert(db, friend);
		}
	}
	
	public static void executeDbAction(SQLiteDatabase db, Friend friend) {
		switch (friend.getDbAction()) {
			case ACT_INSERT:
				// A duplicate uid is not inserted again, yet the action becomes up-to-date, so the
				// insert is not repeated.
				if (isAlreadyExisting(db, friend)) {
					Log.add("Friend db insert aborted: trying to insert an existing friend: " + friend.toString());
				}
				else {
					insert(db, friend);
				}
				friend.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				break;
			case ACT_DELETE:
				delete(db, friend);
				friend.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
				break;
			case ACT_UPDATE:
				update(db, friend);
				friend.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				break;
			// ACT_NOT_IN_DB and ACT_UP_DO_DATE need no write, so the action stays as it is.
			default:
		}
	}
	
	// crud queries
	public static boolean isAlreadyExisting(SQLiteDatabase db, Friend friend) {
		// The friend exists when DbTable.count finds at least one row with this friend's uid.
		return DbTable.count(db, TABLE_NAME, COL_UID, friend.getId().toString()) > 0;
	}
	
	public static long insert(SQLiteDatabase db, Friend friend) {
		ContentValues values = new ContentValues();
    	values.put(COL_UID, friend.getId().toString());
    	values.put(COL_ACCOUNT_ID, friend.getAccount().getId().toString());
    	// A friend without a contact stores NULL. The readers then skip the key lookup and derive
    	// the contact from the name instead.
    	if (friend.getContact() != null) {
    		values.put(COL_CONTACT_KEY, friend.getContact().getKey());
    	}
    	else {
    		values.putNull(COL_CONTACT_KEY);
    	}
		// The name column holds getEmbeddedName, and the readers load it back through setName.
		values.put(COL_NAME, friend.getEmbeddedName());
		values.put(COL_EMAIL, friend.getEmail());
		values.put(COL_EMAIL_INDEX, friend.getEmailIndex());
		values.put(COL_PHONE, friend.getMobile());
		values.put(COL_PHONE_INDEX, friend.getMobileIndex());
		values.put(COL_COEFF, friend.getDefaultCoefficient());
		if (friend.getGroup() != null) {
			// group_id holds the group's name, not an id. The readers look the group up by this
			// name among the account's groups, so a stored row finds its group only while a group
			// of that name exists in that account.
			values.put(COL_GROUP_ID, friend.getGroup().getName());
		}
		else {
			values.putNull(COL_GROUP_ID);
		}
		values.put(COL_VERSION, friend.getVersion());

		// Returns the new row ID, or -1 if SQLite rejects the row.
		return db.insert(TABLE_NAME, null, values);
	}
	
	public static int update(SQLiteDatabase db, Friend friend) {
		ContentValues values = new ContentValues();
    	values.put(COL_ACCOUNT_ID, friend.getAccount().getId().toString());
    	if (friend.getContact() != null) {
    		values.put(COL_CONTACT_KEY, friend.getContact().getKey());
    	}
    	else {
    		values.putNull(COL_CONTACT_KEY);
    	}
		values.put(COL_NAME, friend.getEmbeddedName());
		values.put(COL_EMAIL, friend.getEmail());
		values.put(COL_EMAIL_INDEX, friend.getEmailIndex());
		values.put(COL_PHONE, friend.getMobile());
		values.put(COL_PHONE_INDEX, friend.getMobileIndex());
		values.put(COL_COEFF, friend.getDefaultCoefficient());
		if (friend.getGroup() != null) {
			values.put(COL_GROUP_ID, friend.getGroup().getName());
		}
		else {
			values.putNull(COL_GROUP_ID);
		}		
		values.put(COL_VERSION, friend.getVersion());

		// Uses the same column mapping as insert, without uid, and matches rows on uid. Returns
		// the number of rows changed, so 0 means no stored friend had this id.
		return db.update(TABLE_NAME, values, COL_UID + " = '" + friend.getId().toString() + "'", null);
	}
	
	public static int delete(SQLiteDatabase db, Friend friend) {
		return delete(db, friend.getId());
	}
	
	public static int delete(SQLiteDatabase db, UUID id) {
		// Returns the number of rows removed, normally 0 or 1 for a given uid.
		return db.delete(TABLE_NAME, 
				COL_UID + " = '" + id.toString() + "'", 
				null);
	}
	
	public static int deleteCorruptedMissingAccount(SQLiteDatabase db) {
		// The left join keeps friend account_ids that have no matching account.uid, and every row
		// carrying one of those ids is deleted. Rows with a NULL account_id fail the IN test and
		// remain.
		return db.delete(TABLE_NAME, 
				COL_ACCOUNT_ID + " in ( select distinct fr." + DbFriend.COL_ACCOUNT_ID + " from " + DbFriend.TABLE_NAME + " fr" +
										" left join account ac on ac.uid = fr." + DbFriend.COL_ACCOUNT_ID +
										" where ac.uid is null);", 
				null);
	}

	// bulk queries
	public static void getAll(SQLiteDatabase db, AbcbaData data) {
		// There is no schema floor here. Below 14 the projection has nine columns, and the group
		// and version columns are never read.
		Cursor rs = db.query(TABLE_NAME,
				(db.getVersion() >= 17 ?
							(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
							COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF, COL_GROUP_ID, COL_VERSION}) :
							(db.getVersion() >= 14 ?
									(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
											COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF, COL_GROUP_ID}) :
									(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
											COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF})
							)
				), null, null, null, null, "ROWID ASC");
		try {
			rs.moveToFirst();
			UUID accountId;
			Account account = null;
			UUID friendId;
			boolean corrupted = false;
			while (!rs.isAfterLast()) {
				friendId = UUID.fromString(rs.getString(NUMCOL_UID));
				accountId = UUID.fromString(rs.getString(NUMCOL_ACCOUNT_ID));
				// Reusing the last account found avoids a lookup when consecutive rows belong to
				// the same account.
				if (account == null || !account.getId().equals(accountId)) {
					account = data.getAccounts().get(accountId);
				}				
				Friend friend = new Friend(friendId);
				if (account != null) {
					friend.setAccount(account);
					// Contacts are looked up by the stored key. When the key is NULL or no contact
					// matches it, the contact is derived from the name, so setName must run before
					// setContactFromName.
					if (!rs.isNull(NUMCOL_CONTACT_KEY))
						friend.setContact(data.getContacts().getByKey(rs.getString(NUMCOL_CONTACT_KEY)));
					friend.setName(rs.getString(NUMCOL_NAME));
					if (friend.getContact() == null)
						friend.setContactFromName();
					friend.setEmail(rs.getString(NUMCOL_EMAIL));
					friend.setEmailIndex(rs.getInt(NUMCOL_EMAIL_INDEX));
					friend.setMobile(rs.getString(NUMCOL_PHONE));
					friend.setMobileIndex(rs.getInt(NUMCOL_PHONE_INDEX));
					friend.setDefaultCoefficient(rs.getDouble(NUMCOL_COEFF));
					// Membership is set from the group's side with addFriend. A name with no
					// matching group in this account leaves the friend without a group. The
					// version check comes first, so index 9 is touched only when it is in the
					// projection.
					if (db.getVersion() >= 14 && !rs.isNull(NUMCOL_GROUP_ID)) {
						Group group = account.getGroups().get(rs.getString(NUMCOL_GROUP_ID));
						if (group != null) {
							// The group lookup depends on the account set earlier in this branch,
							// which is why the account must be resolved before any group is read.
							group.addFriend(friend, false);
						}
					}	
					if (db.getVersion() >= 17)
						friend.setVersion(rs.getInt(NUMCOL_VERSION));
					friend.addToData(false);
				}
				else {
					// The friend object is dropped without being added, and its row is left for
					// the cleanup below.
					Log.add("DbFriend corrupted: Account uuid not found: " + accountId.toString());
					corrupted = true;
				}
				rs.moveToNext();
			}
			if (corrupted) {
				// Deletion happens once, after the whole cursor has been read, and only if at
				// least one orphaned row was seen.
				Log.add("--> deleted " + deleteCorruptedMissingAccount(db) + " friends due to missing account");
			}
		}
		catch (Exception e) {
			// A malformed uid or account_id throws from UUID.fromString and stops the loop.
			// Friends already added stay, the cleanup is skipped, and the cursor is still closed
			// in finally.
			e.printStackTrace();
		}
		finally {
			rs.close();
		}
	}
	
	public static void getAllFromAccount(SQLiteDatabase db, Account account) {
		// A null account reads nothing. As in getAll, there is no schema floor.
		if (account != null) {
			String accountId = account.getId().toString();
			Cursor rs = db.query(TABLE_NAME,
					(db.getVersion() >= 17 ?
							(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
									COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF, COL_GROUP_ID, COL_VERSION}) :
							(db.getVersion() >= 14 ?
									(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
											COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF, COL_GROUP_ID}) :
									(new String[] {COL_UID, COL_ACCOUNT_ID, COL_CONTACT_KEY,
											COL_NAME, COL_EMAIL, COL_EMAIL_INDEX, COL_PHONE, COL_PHONE_INDEX, COL_COEFF})
							)
					), COL_ACCOUNT_ID + "='" + accountId + "'", null, null, null, "ROWID ASC");
			try {
				rs.moveToFirst();
				UUID friendId;
				while (!rs.isAfterLast()) {
					friendId = UUID.fromString(rs.getString(NUMCOL_UID));
					Friend friend = new Friend(friendId);
					// ACT_INSERT makes a later executeDbAction store each loaded friend as a new
					// row.
					friend.setDbAction(DbObject.Action.ACT_INSERT);
					friend.setAccount(account);
					if (!rs.isNull(NUMCOL_CONTACT_KEY))
						friend.setContact(account.getData().getContacts().getByKey(rs.getString(NUMCOL_CONTACT_KEY)));
					friend.setName(rs.getString(NUMCOL_NAME));
					if (friend.getContact() == null)
						friend.setContactFromName();
					friend.setEmail(rs.getString(NUMCOL_EMAIL));
					friend.setEmailIndex(rs.getInt(NUMCOL_EMAIL_INDEX));
					friend.setMobile(rs.getString(NUMCOL_PHONE));
					friend.setMobileIndex(rs.getInt(NUMCOL_PHONE_INDEX));
					friend.setDefaultCoefficient(rs.getDouble(NUMCOL_COEFF));
					if (db.getVersion() >= 14 && !rs.isNull(NUMCOL_GROUP_ID)) {
						Group group = account.getGroups().get(rs.getString(NUMCOL_GROUP_ID));
						if (group != null) {
							group.addFriend(friend, false);
						}
					}
					if (db.getVersion() >= 17)
						friend.setVersion(rs.getInt(NUMCOL_VERSION));
					friend.addToData(false);

					rs.moveToNext();
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				rs.close();
			}
		}
	}

}
