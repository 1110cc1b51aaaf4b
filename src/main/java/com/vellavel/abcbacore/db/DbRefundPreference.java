/*
 * Keeps refund preferences in the refund_preference table. Each row names an account, a sender
 * friend, a receiver friend, a priority, a version, and from schema version 26 an optional sender
 * and receiver group stored by name. executeDbAction writes one preference according to its
 * pending action. getAll and getAllFromAccount rebuild preferences by resolving the stored ids
 * against accounts, friends and groups already in memory. Rows that cannot be resolved are skipped
 * and then deleted with the deleteCorrupted queries. Reads and upgrades branch on the database
 * version because the version and group columns were added later.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.RefundPreference;
import com.vellavel.abcbacore.db.DbObject.Action;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbRefundPreference extends DbTable {

    // Table name
    public static final String TABLE_NAME = "refund_preference";

    // Table columns indexes
    private static final int NUMCOL_UID = 0;
    /**
     * These indexes match the projections in getAll and getAllFromAccount. The two group indexes
     * are valid only for the version 26 projection.
     */
    private static final int NUMCOL_ACCOUNT_ID = 1;
    private static final int NUMCOL_FROM_FRIEND_ID = 2;
    private static final int NUMCOL_PRIORITY = 3;
    private static final int NUMCOL_TO_FRIEND_ID = 4;
    private static final int NUMCOL_VERSION = 5;
    private static final int NUMCOL_FROM_GROUP = 6;
    private static final int NUMCOL_TO_GROUP = 7;

    // Table columns names
    private static final String COL_UID = "uid";
    /**
     * COL_VERSION and the two group columns may be missing in older databases until onUpgrade adds
     * them.
     */
    private static final String COL_ACCOUNT_ID =	"account_id";
    private static final String COL_FROM_FRIEND_ID =	"from_friend_id";
    private static final String COL_PRIORITY =	"priority";
    private static final String COL_TO_FRIEND_ID =	"to_friend_id";
    private static final String COL_VERSION =	"version";
    private static final String COL_FROM_GROUP =	"from_group";
    private static final String COL_TO_GROUP =	"to_group";

    // Database creation sql statement
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
            " (" +
                    COL_UID + " TEXT, " +
                    COL_ACCOUNT_ID + " TEXT, " +
                    COL_FROM_FRIEND_ID + " TEXT, " +
                    COL_PRIORITY + " INTEGER, " +
                    COL_TO_FRIEND_ID + " TEXT, " +
                    COL_VERSION + " INTEGER, " +
                    COL_FROM_GROUP + " TEXT, " +
                    COL_TO_GROUP + " TEXT" +
            ");";



    public DbRefundPreference() {
        super(TABLE_NAME, TABLE_CREATE);
    }


    public static void insertToExternalDb(SQLiteDatabase dbExt, RefundPreference obj) {
        // Only preferences marked as stored are copied, and the target gets a new row on every
        // call.
        if (obj.isInDb()) {
            insert(dbExt, obj);
        }
    }


    // Action processing
    //-------------------------------------------------------------------------
    public static void executeDbAction(SQLiteDatabase db, RefundPreference obj) {

        // On insert, existence is judged by the same sender and receiver in the same account, not
        // by uid. A new preference with a fresh uid for a pair already stored is therefore logged
        // and not written, yet it is marked up to date although its own uid has no row.
        switch (obj.getDbAction()) {

            case ACT_INSERT:
                if (isAlreadyExisting(db, obj)) {
                    Log.add("RefundPreference db insert aborted: trying to insert an existing RefundPreference: " + obj.toString());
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

    /**
     * A duplicate is a row with the same sender and receiver, not the same uid, and the check is
     * limited to the object's account. From version 26 a set group replaces that side's friend id by
     * the group name. For example, with a from group named A and no to group, the match is
     * from_group = A and to_friend_id = the receiver's id.
     */
    public static boolean isAlreadyExisting(SQLiteDatabase db, RefundPreference obj) {
        String fromKey = obj.getFromFriend().getId().toString();
        String toKey = obj.getToFriend().getId().toString();
        String fromColumn = COL_FROM_FRIEND_ID;
        String toColumn = COL_TO_FRIEND_ID;
        // groups take precedence over friends when set
        if (db.getVersion() >= 26) {
            // Below version 26 the group columns may be absent, so only friend ids are compared.
            if (obj.getFromGroup() != null) {
                fromKey = obj.getFromGroup().getName();
                fromColumn = COL_FROM_GROUP;
            }
            if (obj.getToGroup() != null) {
                toKey = obj.getToGroup().getName();
                toColumn = COL_TO_GROUP;
            }
        }
        // Unlike the other methods here, this query passes its values as bound arguments, so group
        // names containing quotes still match correctly.
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME,
                fromColumn + " = ? AND " + toColumn + " = ? AND " + COL_ACCOUNT_ID + " = ?",
                new String[]{fromKey, toKey, obj.getAccount().getId().toString()}) > 0;
    }

    public static long insert(SQLiteDatabase db, RefundPreference obj) {
        ContentValues values = new ContentValues();
        values.put(COL_UID, obj.getId().toString());
        values.put(COL_ACCOUNT_ID, obj.getAccount().getId().toString());
        values.put(COL_FROM_FRIEND_ID, obj.getFromFriend().getId().toString());
        values.put(COL_PRIORITY, obj.getPriority());
        values.put(COL_TO_FRIEND_ID, obj.getToFriend().getId().toString());
        values.put(COL_VERSION, obj.getVersion());
        // An unset group is written as an explicit NULL, which is what the isNull checks in the
        // loaders test for.
        if (obj.getFromGroup() != null) {
            values.put(COL_FROM_GROUP, obj.getFromGroup().getName());
        }
        else {
            values.putNull(COL_FROM_GROUP);
        }
        if (obj.getToGroup() != null) {
            values.put(COL_TO_GROUP, obj.getToGroup().getName());
        }
        else {
            values.putNull(COL_TO_GROUP);
        }
        return db.insert(TABLE_NAME, null, values);
    }

    public static int update(SQLiteDatabase db, RefundPreference obj) {
        ContentValues values = new ContentValues();
        values.put(COL_ACCOUNT_ID, obj.getAccount().getId().toString());
        values.put(COL_FROM_FRIEND_ID, obj.getFromFriend().getId().toString());
        values.put(COL_PRIORITY, obj.getPriority());
        values.put(COL_TO_FRIEND_ID, obj.getToFriend().getId().toString());
        values.put(COL_VERSION, obj.getVersion());
        // An update clears a group column to NULL when the group is unset, so removing a group
        // from the object removes it from the row.
        if (obj.getFromGroup() != null) {
            values.put(COL_FROM_GROUP, obj.getFromGroup().getName());
        }
        else {
            values.putNull(COL_FROM_GROUP);
        }
        if (obj.getToGroup() != null) {
            values.put(COL_TO_GROUP, obj.getToGroup().getName());
        }
        else {
            values.putNull(COL_TO_GROUP);
        }
        // Every column except uid is rewritten. The uid only selects the row.
        return db.update(TABLE_NAME, values, COL_UID + " = '" + obj.getId().toString() + "'", null);
    }

    public static int delete(SQLiteDatabase db, RefundPreference obj) {
        return delete(db, obj.getId());
    }

    public static int delete(SQLiteDatabase db, UUID objId) {
        return db.delete(TABLE_NAME, COL_UID + " = '" + objId.toString() + "'", null);
    }

    public static int deleteCorruptedMissingAccount(SQLiteDatabase db) {
        // delete all rows where account id has no corresponding account in db
        return db.delete(TABLE_NAME,
                COL_ACCOUNT_ID + " in ( select distinct "
                        + "pref" + "." + COL_ACCOUNT_ID
                        + " from " + TABLE_NAME + " pref"
                        + " left join account ac on ac.uid = pref.account_id where ac.uid is null)"
                        + ";", null);
    }

    public static int deleteCorruptedMissingFromFriend(SQLiteDatabase db) {
        // delete all rows where from friend id has no corresponding friend in db
        return db.delete(TABLE_NAME,
                COL_FROM_FRIEND_ID + " in ( select distinct "
                        + "pref" + "." + COL_FROM_FRIEND_ID
                        + " from " + TABLE_NAME + " pref"
                        + " left join friend fr on fr.uid = pref.from_friend_id where fr.uid is null)"
                        + ";", null);
    }

    public static int deleteCorruptedMissingToFriend(SQLiteDatabase db) {
        // delete all rows where to friend id has no corresponding friend in db
        return db.delete(TABLE_NAME,
                COL_TO_FRIEND_ID + " in ( select distinct "
                        + "pref" + "." + COL_TO_FRIEND_ID
                        + " from " + TABLE_NAME + " pref"
                        + " left join friend fr on fr.uid = pref.to_friend_id where fr.uid is null)"
                        + ";", null);
    }

    public static int deleteCorruptedMissingFriend(SQLiteDatabase db) {
        // The sender pass runs first. A row missing both friends is removed by that pass and is
        // not counted again by the receiver pass. For example, three orphaned senders plus one
        // more orphaned receiver return 4.
        return deleteCorruptedMissingFromFriend(db) + deleteCorruptedMissingToFriend(db);
    }

    public static void getAll(SQLiteDatabase db, AbcbaData abcbaData) {
        // Below version 23 nothing is loaded and no cleanup runs.
        if (db.getVersion() >= 23) {
            // Query for items from the database
            Cursor cursor = db.query(TABLE_NAME,
                    db.getVersion() >= 26 ?
                            new String[]{
                                    COL_UID,
                                    COL_ACCOUNT_ID,
                                    COL_FROM_FRIEND_ID,
                                    COL_PRIORITY,
                                    COL_TO_FRIEND_ID,
                                    COL_VERSION,
                                    COL_FROM_GROUP,
                                    COL_TO_GROUP
                            }
                            :
                            new String[]{
                                    COL_UID,
                                    COL_ACCOUNT_ID,
                                    COL_FROM_FRIEND_ID,
                                    COL_PRIORITY,
                                    COL_TO_FRIEND_ID,
                                    COL_VERSION
                            },
                    null, null, null, null, "ROWID ASC");

            try {
                // Process results
                boolean missingAccounts = false;
                boolean missingFriends = false;
                // Caches the last account looked up, so consecutive rows of the same account need
                // only one lookup. After a failed lookup it is null, so the next row looks up
                // again.
                Account lastAccount = null;
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    UUID uuid = UUID.fromString(cursor.getString(NUMCOL_UID));
                    UUID accountId = UUID.fromString(cursor.getString(NUMCOL_ACCOUNT_ID));
                    if (lastAccount == null || !lastAccount.getId().equals(accountId)) {
                        lastAccount = abcbaData.getAccounts().get(accountId);
                    }
                    if (lastAccount != null) {
                        UUID fromPersonId = UUID.fromString(cursor.getString(NUMCOL_FROM_FRIEND_ID));
                        UUID toPersonId = UUID.fromString(cursor.getString(NUMCOL_TO_FRIEND_ID));
                        Friend fromPerson = lastAccount.getFriends().get(fromPersonId);
                        Friend toPerson = lastAccount.getFriends().get(toPersonId);
                        // A preference is built only when both friends are found in the account's
                        // in-memory friend map.
                        if (fromPerson != null && toPerson != null) {
                            RefundPreference preference = new RefundPreference(uuid);
                            preference.setAccount(lastAccount);
                            preference.setFromFriend(fromPerson);
                            preference.setToFriend(toPerson);
                            preference.setPriority(cursor.getInt(NUMCOL_PRIORITY));
                            preference.setVersion(cursor.getInt(NUMCOL_VERSION));
                            if (db.getVersion() >= 26) {
                                if (!cursor.isNull(NUMCOL_FROM_GROUP)) {
                                    String groupName = cursor.getString(NUMCOL_FROM_GROUP);
                                    // Groups are found by the stored name within the account, so
                                    // renaming a group changes what a stored name resolves to.
                                    preference.setFromGroup(lastAccount.getGroups().get(groupName));
                                }
                                if (!cursor.isNull(NUMCOL_TO_GROUP)) {
                                    String groupName = cursor.getString(NUMCOL_TO_GROUP);
                                    preference.setToGroup(lastAccount.getGroups().get(groupName));
                                }
                            }
                            preference.addToData(false);
                        } else {
                            Log.add("DbRefundPreferences corrupted: Friend uuid not found: (" + fromPersonId.toString() + "," + toPersonId.toString() + ")");
                            missingFriends = true;
                        }
                    } else {
                        Log.add("DbRefundPreferences corrupted: Account uuid not found: " + accountId.toString());
                        missingAccounts = true;
                    }
                    cursor.moveToNext();
                }
                // Friend cleanup runs before account cleanup. Both run in SQL against the friend
                // and account tables, not the in-memory maps checked above, so their counts can
                // differ from the rows skipped. Rows of a missing account are removed by the
                // friend pass if their friends are also missing.
                if (missingFriends) {
                    Log.add("--> deleted " + deleteCorruptedMissingFriend(db) + " refund preferences due to missing friend");
                }
                if (missingAccounts) {
                    Log.add("--> deleted " + deleteCorruptedMissingAccount(db) + " refund preferences due to missing account");
                }
            } catch (Exception e) {
                // A bad UUID or another failure ends the loop early. The cleanups after the loop
                // then do not run, and the cursor is still closed in finally.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }

    public static void getAllFromAccount(SQLiteDatabase db, Account account) {
        // A null account loads nothing. Versions 7 to 22 pass this check but load nothing either,
        // because the inner check needs 23.
        if (account != null && db.getVersion() >= 7) {
            if (db.getVersion() >= 23) {
                // Query for items from the database
                Cursor cursor = db.query(TABLE_NAME,
                        db.getVersion() >= 26 ?
                                new String[]{
                                        COL_UID,
                                        COL_ACCOUNT_ID,
                                        COL_FROM_FRIEND_ID,
                                        COL_PRIORITY,
                                        COL_TO_FRIEND_ID,
                                        COL_VERSION,
                                        COL_FROM_GROUP,
                                        COL_TO_GROUP
                                }
                                :
                                new String[]{
                                        COL_UID,
                                        COL_ACCOUNT_ID,
                                        COL_FROM_FRIEND_ID,
                                        COL_PRIORITY,
                                        COL_TO_FRIEND_ID,
                                        COL_VERSION
                                },
                        COL_ACCOUNT_ID + "='" + account.getId().toString() + "'",
                        null, null, null, "ROWID ASC");

                // No account cleanup is needed here, because the query already keeps only this
                // account's rows.
                try {
                    // Process results
                    boolean missingFriends = false;
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        UUID uuid = UUID.fromString(cursor.getString(NUMCOL_UID));
                        UUID fromPersonId = UUID.fromString(cursor.getString(NUMCOL_FROM_FRIEND_ID));
                        UUID toPersonId = UUID.fromString(cursor.getString(NUMCOL_TO_FRIEND_ID));
                        Friend fromPerson = account.getFriends().get(fromPersonId);
                        Friend toPerson = account.getFriends().get(toPersonId);
                        if (fromPerson != null && toPerson != null) {
                            RefundPreference preference = new RefundPreference(uuid);
                            preference.setAccount(account);
                            preference.setFromFriend(fromPerson);
                            preference.setToFriend(toPerson);
                            preference.setPriority(cursor.getInt(NUMCOL_PRIORITY));
                            preference.setVersion(cursor.getInt(NUMCOL_VERSION));
                            if (db.getVersion() >= 26) {
                                if (!cursor.isNull(NUMCOL_FROM_GROUP)) {
                                    String groupName = cursor.getString(NUMCOL_FROM_GROUP);
                                    preference.setFromGroup(account.getGroups().get(groupName));
                                }
                                if (!cursor.isNull(NUMCOL_TO_GROUP)) {
                                    String groupName = cursor.getString(NUMCOL_TO_GROUP);
                                    preference.setToGroup(account.getGroups().get(groupName));
                                }
                            }
                            preference.addToData(false);
                        } else {
                            Log.add("DbRefundPreferences corrupted: Friend uuid not found: (" + fromPersonId.toString() + "," + toPersonId.toString() + ")");
                            missingFriends = true;
                        }
                        cursor.moveToNext();
                    }
                    // This cleanup works over the whole table, so it can also delete orphaned rows
                    // of other accounts.
                    if (missingFriends) {
                        Log.add("--> deleted " + deleteCorruptedMissingFriend(db) + " refund preferences due to missing friend");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    cursor.close();
                }
            }
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // The steps run in version order, so a database older than 7 goes through all three. Each
        // failure, such as a column already being there, is printed and the next step still runs.
        if (oldVersion < 7) {
            super.onUpgrade(db, oldVersion);
        }
        if (oldVersion < 17) {
            try {
                // The default of 1 gives rows that existed before the column was added a version
                // of 1.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_VERSION + " INTEGER DEFAULT 1;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 26) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_FROM_GROUP + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Each group column has its own try, so a failure adding the from column does not stop
            // the to column from being added.
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TO_GROUP + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
