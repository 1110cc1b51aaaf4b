/*
 * Maps Currency objects to rows of the currency table and back. Writes go through executeDbAction,
 * which turns a currency's pending DbObject action into an insert, update or delete and then
 * records the new state on the object. Reads build Currency objects from rows and attach each one
 * to an Account that is already loaded, so the accounts must be in memory before getAll runs. Rows
 * whose account cannot be found are skipped and then deleted. The columns read depend on the
 * database schema version, because the version column exists only from schema 17.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Accounts;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbCurrency extends DbTable {
	// column def for db
	private static final String COL_UID = "uid";
	private static final String COL_ACCOUNT_ID = "account_id";
	private static final String COL_NAME = "name";
	private static final String COL_CODE = "code";
	private static final String COL_SUFFIX = "suffix";
	private static final String COL_PRECISION = "precision";
	private static final String COL_RATE = "rate";
	private static final String COL_VERSION = "version";

	public static final String TABLE_NAME = "currency";
	private static final String TABLE_CREATE =
						"CREATE TABLE " + TABLE_NAME + " ("
							+ COL_UID + " TEXT, "
							+ COL_ACCOUNT_ID + " TEXT, "
							+ COL_NAME + " TEXT, "
							+ COL_CODE + " TEXT, "
							+ COL_SUFFIX + " INTEGER, "
							+ COL_PRECISION + " INTEGER, "
							+ COL_RATE + " REAL, "
							+ COL_VERSION + " INTEGER"
							+ ");";

	public DbCurrency() {
		super(TABLE_NAME, TABLE_CREATE);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion) {
		// Schemas before 15 are passed to DbTable's upgrade. The readers below skip this table
		// entirely below 15.
		if (oldVersion < 15) super.onUpgrade(db, oldVersion);
		if (oldVersion < 17) {
			try {
				// DEFAULT 1 gives every existing row version 1. A failing ALTER, for example when
				// the column is already present, is only printed and the upgrade goes on.
				db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN "+ COL_VERSION +" INTEGER DEFAULT 1;");
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	// col index for db
	private static final int NUMCOL_UID = 0;
	/**
	 * These are positions within the projections built by getAll and getAllFromAccount, not table
	 * positions. They line up because both projections list columns in table order, and index 7
	 * exists only in the schema 17 projection.
	 */
	private static final int NUMCOL_ACCOUNT_ID = 1;
	private static final int NUMCOL_NAME = 2;
	private static final int NUMCOL_CODE = 3;
	private static final int NUMCOL_SUFFIX = 4;
	private static final int NUMCOL_PRECISION = 5;
	private static final int NUMCOL_RATE = 6;
	private static final int NUMCOL_VERSION = 7;

	// db actions
	public static void insertToExternalDb(SQLiteDatabase db, Currency cur) {
		// Copies only objects whose action counts as in the database (insert, update or
		// up-to-date). It always does a plain insert and leaves the object's action unchanged.
		if (cur.isInDb()) {
			insert(db, cur);
		}
	}
	
	public static void executeDbAction(SQLiteDatabase db, Currency cur) {
		switch (cur.getDbAction()) {
			case ACT_INSERT:
				// An insert whose uid already has a row is skipped, but the action still becomes
				// up-to-date, so it is not tried again on the next pass.
				if (isAlreadyExisting(db, cur)) {
					Log.add("Currency db insert aborted: trying to insert an existing currency: " + cur.toString());
				}
				else {
					insert(db, cur);
				}
				cur.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				break;
			case ACT_DELETE:
				delete(db, cur);
				cur.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
				break;
			case ACT_UPDATE:
				update(db, cur);
				cur.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
				break;
			// ACT_NOT_IN_DB and ACT_UP_DO_DATE need no write, so the action stays as it is.
			default:
		}
	}
	
	// crud queries
	public static boolean isAlreadyExisting(SQLiteDatabase db, Currency cur) {
		// The currency exists when DbTable.count reports at least one row whose uid equals this
		// currency's id.
		return DbTable.count(db, TABLE_NAME, COL_UID, cur.getId().toString()) > 0;
	}
	
	public static long insert(SQLiteDatabase db, Currency cur) {
		ContentValues values = new ContentValues();
    	values.put(COL_UID, cur.getId().toString());
    	values.put(COL_ACCOUNT_ID, cur.getAccount().getId().toString());
    	values.put(COL_NAME, cur.getName());
		values.put(COL_CODE, cur.getCode());
		// The boolean is stored as 1 or 0 in the INTEGER column and is read back as true for any
		// non-zero value.
		values.put(COL_SUFFIX, cur.isSuffix());
		values.put(COL_PRECISION, cur.getPrecision());
		values.put(COL_RATE, cur.getRate());
		values.put(COL_VERSION, cur.getVersion());

		// Returns the new row ID, or -1 when SQLite rejects the row. executeDbAction ignores this
		// value.
		return db.insert(TABLE_NAME, null, values);
	}
	
	public static int update(SQLiteDatabase db, Currency cur) {
		ContentValues values = new ContentValues();
    	values.put(COL_ACCOUNT_ID, cur.getAccount().getId().toString());
    	values.put(COL_NAME, cur.getName());
		values.put(COL_CODE, cur.getCode());
		values.put(COL_SUFFIX, cur.isSuffix());
		values.put(COL_PRECISION, cur.getPrecision());
		values.put(COL_RATE, cur.getRate());
		values.put(COL_VERSION, cur.getVersion());

		// Writes every column except uid, matching on uid. Returns the number of rows changed, so
		// 0 means no row had this id.
		return db.update(TABLE_NAME, values, COL_UID + " = '" + cur.getId().toString() + "'", null);
	}
	
	public static int delete(SQLiteDatabase db, Currency cur) {
		return delete(db, cur.getId());
	}
	
	public static int delete(SQLiteDatabase db, UUID id) {
		return db.delete(TABLE_NAME,
				COL_UID + " = '" + id.toString() + "'", 
				null);
	}
	
	public static int deleteCorruptedMissingAccount(SQLiteDatabase db) {
		// The subquery left-joins each currency's account_id to account.uid and keeps the ids with
		// no match, so all rows of an orphaned account are deleted in one statement. A row whose
		// account_id is NULL does not pass the IN test and stays.
		return db.delete(TABLE_NAME,
				COL_ACCOUNT_ID + " in ( select distinct cur." + DbCurrency.COL_ACCOUNT_ID + " from " + DbCurrency.TABLE_NAME + " cur" +
										" left join account ac on ac.uid = cur." + DbCurrency.COL_ACCOUNT_ID +
										" where ac.uid is null);", 
				null);
	}

	
	// bulk queries
	public static void getAll(SQLiteDatabase db, Accounts accounts) {
		// Below schema 15 nothing is read and the accounts gain no currencies.
		if (db.getVersion() >= 15) {
			Cursor rs = db.query(TABLE_NAME,
					(db.getVersion() >= 17 ? 
								(new String[] {COL_UID, COL_ACCOUNT_ID, 
								COL_NAME, COL_CODE, COL_SUFFIX, COL_PRECISION, COL_RATE, COL_VERSION}) :
								(new String[] {COL_UID, COL_ACCOUNT_ID, 
								COL_NAME, COL_CODE, COL_SUFFIX, COL_PRECISION, COL_RATE})
					), null, null, null, null, "ROWID ASC");
			try {
				rs.moveToFirst();
				UUID accountId;
				Account account = null;
				UUID currencyId;
				boolean corrupted = false;
				while (!rs.isAfterLast()) {
					currencyId = UUID.fromString(rs.getString(NUMCOL_UID));
					accountId = UUID.fromString(rs.getString(NUMCOL_ACCOUNT_ID));
					// Rows arrive in ROWID order, and the last account found is reused. For
					// example, three rows of account A followed by one of B cost only two lookups.
					if (account == null || !account.getId().equals(accountId)) {
						account = accounts.get(accountId);
					}
					Currency currency = new Currency(currencyId);
					// A currency whose account is missing is built but never added. Its row is
					// left for the cleanup after the loop.
					if (account != null) {
						currency.setAccount(account);
						currency.setName(rs.getString(NUMCOL_NAME));
						currency.setCode(rs.getString(NUMCOL_CODE));
						currency.setSuffix(rs.getInt(NUMCOL_SUFFIX) != 0);
						currency.setPrecision(rs.getInt(NUMCOL_PRECISION));
						currency.setRate(rs.getDouble(NUMCOL_RATE));
						if (db.getVersion() >= 17)
							currency.setVersion(rs.getInt(NUMCOL_VERSION));
						currency.addToData(false);
					}
					else {
						Log.add("dbCurrency corrupted: Account uuid not found: " + accountId.toString());
						corrupted = true;
					}
					rs.moveToNext();
				}
				// Cleanup runs once, after the cursor has been read to the end, rather than while
				// iterating over it.
				if (corrupted) {
					Log.add("--> deleted " + deleteCorruptedMissingAccount(db) + " currencies due to missing account");
				}
			}
			catch (Exception e) {
				// A malformed uid or account_id makes UUID.fromString throw, which ends the loop.
				// Currencies added so far stay, the cleanup is skipped, and the finally block
				// still closes the cursor.
				e.printStackTrace();
			}
			finally {
				rs.close();
			}
		}
	}
	
	public static void getAllFromAccount(SQLiteDatabase db, Account account) {
		// A null account or a schema below 15 reads nothing.
		if (account != null && db.getVersion() >= 15) {
			String accountId = account.getId().toString();
			Cursor rs = db.query(TABLE_NAME,
					(db.getVersion() >= 17 ? 
								(new String[] {COL_UID, COL_ACCOUNT_ID, 
								COL_NAME, COL_CODE, COL_SUFFIX, COL_PRECISION, COL_RATE, COL_VERSION}) :
								(new String[] {COL_UID, COL_ACCOUNT_ID, 
								COL_NAME, COL_CODE, COL_SUFFIX, COL_PRECISION, COL_RATE})
					), COL_ACCOUNT_ID + "='" + accountId + "'", null, null, null, "ROWID ASC");
			try {
				rs.moveToFirst();
				UUID currencyId;
				while (!rs.isAfterLast()) {
					currencyId = UUID.fromString(rs.getString(NUMCOL_UID));
					Currency currency = new Currency(currencyId);
					// Marking each loaded currency ACT_INSERT means a later executeDbAction writes
					// it as a new row instead of treating it as already stored.
					currency.setDbAction(DbObject.Action.ACT_INSERT);
					currency.setAccount(account);
					currency.setName(rs.getString(NUMCOL_NAME));
					currency.setCode(rs.getString(NUMCOL_CODE));
					currency.setSuffix(rs.getInt(NUMCOL_SUFFIX) != 0);
					currency.setPrecision(rs.getInt(NUMCOL_PRECISION));
					currency.setRate(rs.getDouble(NUMCOL_RATE));
					if (db.getVersion() >= 17)
						currency.setVersion(rs.getInt(NUMCOL_VERSION));
					currency.addToData(false);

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
