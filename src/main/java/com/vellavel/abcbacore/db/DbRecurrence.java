/*
 * Keeps recurrence rules in the recurrence table: the owning account id, the rule type, the
 * monthly and weekly day settings, the last processed date and a version. executeDbAction writes
 * one rule according to its pending action. getAll rebuilds every rule from the rows in the order
 * they were stored. It resolves each account id against accounts already loaded into AbcbaData,
 * skips rows whose account is unknown, and then deletes those rows from the table.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.DayOfWeek;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.db.DbObject.Action;
import com.vellavel.abcbacore.helper.Log;

import java.util.Date;
import java.util.UUID;

public class DbRecurrence extends DbTable {

    // Table name
    public static final String TABLE_NAME = "recurrence";

    // Table columns names
    private static final String COL_UID = "uid";
    /**
     * All columns except the uid are written together by putAllButIdValues, so insert and update
     * always store the same set.
     */
    private static final String COL_ACCOUNT_ID =	"account_id";
    private static final String COL_TYPE =	"type";
    private static final String COL_DAYSOFMONTH =	"days_of_month";
    private static final String COL_DAYOFWEEKOCCURRENCE =	"day_of_week_occurrence";
    private static final String COL_DAYOFWEEK =	"day_of_week";
    private static final String COL_DAYOFMONTH =	"day_of_month";
    private static final String COL_DAYSOFWEEK =	"days_of_week";
    private static final String COL_LASTPROCESSEDDATE =	"last_processed_date";
    private static final String COL_VERSION =	"version";

    // Database creation sql statement
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
            " (" +
                    COL_UID + " TEXT, " +
                    COL_ACCOUNT_ID + " TEXT, " +
                    COL_TYPE + " INTEGER, " +
                    COL_DAYSOFMONTH + " INTEGER, " +
                    COL_DAYOFWEEKOCCURRENCE + " INTEGER, " +
                    COL_DAYOFWEEK + " INTEGER, " +
                    COL_DAYOFMONTH + " INTEGER, " +
                    COL_DAYSOFWEEK + " INTEGER, " +
                    COL_LASTPROCESSEDDATE + " INTEGER, " +
                    COL_VERSION + " INTEGER" +
            ");";

    // Table columns indexes
    private static final int NUMCOL_UID = 0;
    /**
     * These indexes match the projection in getAll, which lists the columns in table order.
     */
    private static final int NUMCOL_ACCOUNT_ID = 1;
    private static final int NUMCOL_TYPE = 2;
    private static final int NUMCOL_DAYSOFMONTH = 3;
    private static final int NUMCOL_DAYOFWEEKOCCURRENCE = 4;
    private static final int NUMCOL_DAYOFWEEK = 5;
    private static final int NUMCOL_DAYOFMONTH = 6;
    private static final int NUMCOL_DAYSOFWEEK = 7;
    private static final int NUMCOL_LASTPROCESSEDDATE = 8;
    private static final int NUMCOL_VERSION = 9;



    public DbRecurrence() {
        super(TABLE_NAME, TABLE_CREATE);
    }


    public static void insertToExternalDb(SQLiteDatabase dbExt, Recurrence obj) {
        // Only rules marked as stored are copied. There is no duplicate check in the target, so
        // each call adds a new row.
        if (obj.isInDb()) {
            insert(dbExt, obj);
        }
    }


    // Action processing
    //-------------------------------------------------------------------------
    public static void executeDbAction(SQLiteDatabase db, Recurrence obj) {
        // A duplicate insert is logged and skipped, but the rule is still marked up to date.
        // Delete marks it as no longer in the database, whether or not a row was removed.
        switch (obj.getDbAction()) {

            case ACT_INSERT:
                if (isAlreadyExisting(db, obj)) {
                    Log.add("Recurrence db insert aborted: trying to insert an existing recurrence: " + obj.toString());
                }
                else {
                    insert(db, obj);
                }
                obj.setDbAction(Action.ACT_UP_DO_DATE);
                break;

            case ACT_UPDATE:
                update(db, obj);
                obj.setDbAction(Action.ACT_UP_DO_DATE);
                break;

            case ACT_DELETE:
                delete(db, obj);
                obj.setDbAction(Action.ACT_NOT_IN_DB);
                break;

            default:
                break;

        }
    }

    public static boolean isAlreadyExisting(SQLiteDatabase db, Recurrence obj) {
        return DbTable.count(db, TABLE_NAME, COL_UID, obj.getId().toString()) > 0;
    }

    public static long insert(SQLiteDatabase db, Recurrence obj) {
        ContentValues values = new ContentValues();
        values.put(COL_UID,  obj.getId().toString());
        putAllButIdValues(values, obj);
        return db.insert(TABLE_NAME, null, values);
    }

    private static void putAllButIdValues(ContentValues values, Recurrence obj) {
        values.put(COL_ACCOUNT_ID,  obj.getAccount().getId().toString());
        // Enums are stored by ordinal and read back with values()[n] in getAll. For example, a
        // type with ordinal 2 comes back as values()[2], so reordering these enums changes what
        // the stored rows mean.
        values.put(COL_TYPE,  obj.getType().ordinal());
        // Day sets are stored in their getInt form and restored with setInt in getAll.
        values.put(COL_DAYSOFMONTH, obj.getMonthlyData().daysOfMonth.getInt());
        values.put(COL_DAYOFWEEKOCCURRENCE, obj.getMonthlyData().dayOfWeekOccurrence.ordinal());
        values.put(COL_DAYOFWEEK, obj.getMonthlyData().dayOfWeek.ordinal());
        values.put(COL_DAYOFMONTH, obj.getMonthlyData().dayOfMonth);
        values.put(COL_DAYSOFWEEK, obj.getDaysOfWeek().getInt());
        // The date is stored as epoch milliseconds and read back with new Date(long).
        values.put(COL_LASTPROCESSEDDATE, obj.getLastProcessedDate().getTime());
        values.put(COL_VERSION, obj.getVersion());
    }

    public static int update(SQLiteDatabase db, Recurrence obj) {
        ContentValues values = new ContentValues();
        putAllButIdValues(values, obj);
        // Every column except uid is rewritten. The uid only selects the row.
        return db.update(TABLE_NAME, values, COL_UID + " = '" + obj.getId().toString() + "'", null);
    }

    public static int delete(SQLiteDatabase db, Recurrence obj) {
        return delete(db, obj.getId());
    }

    public static int delete(SQLiteDatabase db, UUID objId) {
        return db.delete(TABLE_NAME, COL_UID + " = '" + objId.toString() + "'", null);
    }

    public static int deleteCorruptedMissingAccount(SQLiteDatabase db) {
        // delete all rows where account id has no corresponding account in db
        return db.delete(TABLE_NAME,
                COL_ACCOUNT_ID + " in ( select distinct "
                        + "rec" + "." + COL_ACCOUNT_ID
                        + " from " + TABLE_NAME + " rec"
                        + " left join account ac on ac.uid = rec.account_id where ac.uid is null)"
                        + ";", null);
    }

    public static void getAll(SQLiteDatabase db, AbcbaData abcbaData) {
        // Query for items from the database
        Cursor cursor = db.query(TABLE_NAME,
                new String[]{
                        COL_UID,
                        COL_ACCOUNT_ID,
                        COL_TYPE,
                        COL_DAYSOFMONTH,
                        COL_DAYOFWEEKOCCURRENCE,
                        COL_DAYOFWEEK,
                        COL_DAYOFMONTH,
                        COL_DAYSOFWEEK,
                        COL_LASTPROCESSEDDATE,
                        COL_VERSION
                }, null, null, null, null, "ROWID ASC");

        try {
            // Process results
            boolean missingAccounts = false;
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                UUID uuid = UUID.fromString(cursor.getString(NUMCOL_UID));
                UUID accountId = UUID.fromString(cursor.getString(NUMCOL_ACCOUNT_ID));
                // Accounts must already be loaded into abcbaData before this runs. Otherwise every
                // row counts as orphaned and is deleted below.
                Account account = abcbaData.getAccounts().get(accountId);
                if (account != null) {
                    Recurrence recurrence = new Recurrence(uuid);
                    recurrence.setAccount(account);
                    recurrence.setType(Recurrence.Type.values()[cursor.getInt(NUMCOL_TYPE)]);
                    recurrence.getMonthlyData().daysOfMonth.setInt(cursor.getInt(NUMCOL_DAYSOFMONTH));
                    // An ordinal outside the enum range throws here, as a bad UUID string does
                    // above. The catch then ends the loop, so later rows are not loaded and the
                    // cleanup below does not run.
                    recurrence.getMonthlyData().dayOfWeekOccurrence = Recurrence.DayOfWeekOccurrence.values()[cursor.getInt(NUMCOL_DAYOFWEEKOCCURRENCE)];
                    recurrence.getMonthlyData().dayOfWeek = DayOfWeek.values()[cursor.getInt(NUMCOL_DAYOFWEEK)];
                    recurrence.getMonthlyData().dayOfMonth = cursor.getInt(NUMCOL_DAYOFMONTH);
                    recurrence.getDaysOfWeek().setInt(cursor.getInt(NUMCOL_DAYSOFWEEK));
                    recurrence.setLastProcessedDate(new Date(cursor.getLong(NUMCOL_LASTPROCESSEDDATE)));
                    recurrence.setVersion(cursor.getInt(NUMCOL_VERSION));
                    recurrence.addToData(false);
                }
                else {
                    Log.add("dbRecurrence corrupted: Account uuid not found: " + accountId.toString());
                    missingAccounts = true;
                }
                cursor.moveToNext();
            }
            // The cleanup runs once, after the loop, and only when at least one row was skipped.
            // It deletes in SQL against the account table, so its count can differ from the number
            // of rows skipped.
            if (missingAccounts) {
                Log.add("--> deleted " + deleteCorruptedMissingAccount(db) + " recurrence due to missing account");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.close();
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // At version 30 or above nothing is done here. Older databases fall back to the base
        // table's upgrade.
        if (oldVersion < 30) {
            super.onUpgrade(db, oldVersion);
        }
    }
}
