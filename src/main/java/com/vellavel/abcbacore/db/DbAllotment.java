/*
 * Maps allotments, the share of one operation owed by one friend, to rows of the allotment table
 * and back. Writes go through executeDbAction, which turns the object's pending action into an
 * insert, update or delete and then records the new action on the object. Loads rebuild allotments
 * from rows by looking up their operation and friend in already loaded data, so operations and
 * friends must be loaded first. Rows whose operation or friend cannot be found are logged while
 * reading and then deleted in one pass at the end. Rows from schema versions below 13 lack the
 * is_coeff column, and the readers adjust their column lists to match.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbAllotment extends DbTable {

    public static final String TABLE_NAME = "allotment";
    private static final String COL_UID = "uid";
    /**
     * Each NUMCOL value is the index of its column in the query projections below, so the order of
     * the projection arrays must match these numbers.
     */
    private static final int NUMCOL_UID = 0;
    private static final String COL_OPERATION_ID = "operation_id";
    private static final int NUMCOL_OPERATION_ID = 1;
    private static final String COL_FRIEND_ID = "friend_id";
    private static final int NUMCOL_FRIEND_ID = 2;
    private static final String COL_COEFFICIENT = "coef";
    private static final int NUMCOL_COEFFICIENT = 3;
    private static final String COL_EXPENSE = "expense";
    private static final int NUMCOL_EXPENSE = 4;
    /**
     * Tells how to read the coef column: 1 means it holds a coefficient, 0 means it holds a
     * participation amount in the operation currency.
     */
    private static final String COL_IS_COEFF = "is_coeff";
    private static final int NUMCOL_IS_COEFF = 5;

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COL_UID + " TEXT, "
                    + COL_OPERATION_ID + " TEXT, "
                    + COL_FRIEND_ID + " TEXT, "
                    + COL_COEFFICIENT + " REAL, "
                    + COL_EXPENSE + " REAL, "
                    + COL_IS_COEFF + " INTEGER"
                    + ");";

    public DbAllotment() {
        super(TABLE_NAME, TABLE_CREATE);
    }

    /**
     * Only allotments already marked as stored are copied, so pending inserts are left out of the
     * exported file.
     */
    public static void insertToExternalDb(SQLiteDatabase extDb, Allotment allotment) {
        if (allotment.isInDb()) {
            insert(extDb, allotment);
        }
    }

    public static void executeDbAction(SQLiteDatabase db, Allotment allotment) {

        switch (allotment.getDbAction()) {
            case ACT_INSERT:
                // An insert whose uid already exists is skipped and logged, but the object is
                // still marked up to date so the same insert is not tried again.
                if (!isAlreadyExisting(db, allotment)) {
                    insert(db, allotment);
                } else {
                    Log.add("Allotment db insert aborted: trying to insert an existing allotment: " + allotment.toString());
                }
                allotment.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            case ACT_UPDATE:
                update(db, allotment);
                allotment.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            case ACT_DELETE:
                delete(db, allotment);
                allotment.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
                break;
            // Any other action, including up to date or not in db, needs no database work.
            default:
                break;
        }
    }

    public static boolean isAlreadyExisting(SQLiteDatabase db, Allotment allotment) {
        // Existence means DbTable.count returning more than zero for this table, the uid column
        // and the allotment's id string.
        return DbTable.count(db, TABLE_NAME, COL_UID, allotment.getId().toString()) > 0;
    }

    public static long insert(SQLiteDatabase db, Allotment allotment) {
        ContentValues values = new ContentValues();

        values.put(COL_UID, allotment.getId().toString());
        values.put(COL_OPERATION_ID, allotment.getOperation().getId().toString());
        values.put(COL_FRIEND_ID, allotment.getFriend().getId().toString());
        // One coef column holds either value; is_coeff records which, and getAll uses it to call
        // setCoefficient or setParticipation on the way back.
        if (allotment.isCoefficient()) {
            values.put(COL_COEFFICIENT, allotment.getCoefficient());
            values.put(COL_IS_COEFF, 1);
        } else {
            values.put(COL_COEFFICIENT, allotment.getParticipationInOperationCurrency());
            values.put(COL_IS_COEFF, 0);
        }
        values.put(COL_EXPENSE, allotment.getExpenseInOperationCurrency());

        return db.insert(TABLE_NAME, null, values);
    }

    public static int update(SQLiteDatabase db, Allotment allotment) {
        ContentValues values = new ContentValues();

        values.put(COL_OPERATION_ID, allotment.getOperation().getId().toString());
        values.put(COL_FRIEND_ID, allotment.getFriend().getId().toString());
        if (allotment.isCoefficient()) {
            values.put(COL_COEFFICIENT, allotment.getCoefficient());
            values.put(COL_IS_COEFF, 1);
        } else {
            values.put(COL_COEFFICIENT, allotment.getParticipationInOperationCurrency());
            values.put(COL_IS_COEFF, 0);
        }
        values.put(COL_EXPENSE, allotment.getExpenseInOperationCurrency());

        // Rows are matched on the uid text; the uid itself is never changed by an update.
        return db.update(TABLE_NAME, values, COL_UID + " = '" + allotment.getId().toString() + "'", null);
    }

    public static int delete(SQLiteDatabase db, Allotment allotment) {
        return delete(db, allotment.getId());
    }

    public static int delete(SQLiteDatabase db, UUID uuid) {

        return db.delete(TABLE_NAME, COL_UID + " = '" + uuid.toString() + "'", null);
    }

    public static int deleteCorruptedMissingOperation(SQLiteDatabase db) {
        // Selects every operation_id that has no matching uid in the operation table through a
        // left join, then deletes all allotment rows carrying one of those ids.
        String querry =
                COL_OPERATION_ID + " in ("
                        + " select distinct al." + COL_OPERATION_ID
                        + " from " + TABLE_NAME + " al"
                        + " left join operation op"
                        + " on op." + COL_UID + " = al." + COL_OPERATION_ID
                        + " where op." + COL_UID + " is null);";

        return db.delete(TABLE_NAME, querry, null);
    }

    public static int deleteCorruptedMissingFriend(SQLiteDatabase db) {
        // Same pattern as the operation cleanup, applied to friend_id against the friend table's
        // uid column.
        String querry =
                COL_FRIEND_ID + " in ("
                        + " select distinct al." + COL_FRIEND_ID
                        + " from " + TABLE_NAME + " al"
                        + " left join friend fr"
                        + " on fr." + COL_UID + " = al." + COL_FRIEND_ID
                        + " where fr." + COL_UID + " is null);";

        return db.delete(TABLE_NAME, querry, null);
    }

    public static void getAll(SQLiteDatabase db, AbcbaData data) {

        Cursor c;
        String[] projection;
        // Schema 13 added is_coeff; older files would fail the query if that column were listed,
        // so it is requested only from version 13 on.
        if (db.getVersion() >= 13) {
            projection = new String[]{COL_UID, COL_OPERATION_ID, COL_FRIEND_ID, COL_COEFFICIENT, COL_EXPENSE, COL_IS_COEFF};
        } else {
            projection = new String[]{COL_UID, COL_OPERATION_ID, COL_FRIEND_ID, COL_COEFFICIENT, COL_EXPENSE};
        }
        // Ordering by ROWID returns rows in insertion order, which keeps rows of the same
        // operation together when they were inserted together and lets the cached lookups below be
        // reused.
        c = db.query(TABLE_NAME, projection, null, null, null, null, "ROWID ASC");
        try {
            UUID idFriend;
            UUID idOperation;
            UUID idAllotment;
            Operation operation = null;
            Friend friend = null;
            double participation;
            double expense;
            boolean missingOperation = false;
            boolean missingFriend = false;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                idAllotment = UUID.fromString(c.getString(NUMCOL_UID));
                idOperation = UUID.fromString(c.getString(NUMCOL_OPERATION_ID));
                idFriend = UUID.fromString(c.getString(NUMCOL_FRIEND_ID));
                // The last found operation is reused while consecutive rows share its id; a failed
                // lookup leaves it null, so the next row looks it up again.
                if ((operation == null) || !(operation.getId().equals(idOperation))) {
                    operation = data.getOperations().get(idOperation);
                }
                Allotment allotment = new Allotment(idAllotment);
                if (operation != null) {
                    if ((friend == null) || !(friend.getId().equals(idFriend))) {
                        // Friends are looked up among the operation's account friends, so a friend
                        // that exists only in another account counts as missing.
                        friend = operation.getAccount().getFriends().get(idFriend);
                    }
                    if (friend != null) {
                        // If we already have this allotment, don't overwrite it.
                        Allotment otherAllotment = operation.getAllotments().get(friend);
                        // An allotment already stored for this friend wins and the row is logged
                        // as a duplicate; an unstored one is removed from the data and replaced by
                        // this row.
                        if (otherAllotment == null || !otherAllotment.isInDb()) {
                            if (otherAllotment != null) {
                                otherAllotment.removeFromData();
                            }
                            allotment.setOperation(operation);
                            allotment.setFriend(friend);
                            // For version 12 files, or rows added before the column existed and
                            // left NULL, isCoefficient keeps whatever a new Allotment starts with.
                            if (db.getVersion() >= 13 && !c.isNull(NUMCOL_IS_COEFF)) {
                                allotment.setIsCoefficient(c.getInt(NUMCOL_IS_COEFF) != 0);
                            }
                            participation = c.getDouble(NUMCOL_COEFFICIENT);
                            expense = c.getDouble(NUMCOL_EXPENSE);
                            if (allotment.isCoefficient()) {
                                allotment.setCoefficient(participation);
                            } else {
                                allotment.setParticipation(participation);
                            }
                            allotment.setExpense(expense);
                            // The false argument is passed to addToData for every allotment
                            // rebuilt from a row here.
                            allotment.addToData(false);
                        } else {
                            Log.add("dbAllotment corrupted: Duplicated allotment in operation: " + operation.toString());
                        }
                    } else {
                        Log.add("dbAllotment corrupted: Friend uuid not found: " + idFriend.toString());
                        missingFriend = true;
                    }
                } else {
                    Log.add("dbAllotment corrupted: Operation uuid not found: " + idOperation.toString());
                    missingOperation = true;
                }
                c.moveToNext();
            }
            // Orphan cleanup waits until the loop ends so the cursor is never read while rows it
            // covers are being deleted; each query removes orphans across the whole table.
            if (missingFriend) {
                Log.add("--> deleted " + deleteCorruptedMissingFriend(db) + " allotments due to missing friends");
            }
            if (missingOperation) {
                Log.add("--> deleted " + deleteCorruptedMissingOperation(db) + " allotments due to missing operation");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            c.close();
        }
    }

    public static void getAllFromOperation(SQLiteDatabase db, Operation operation) {
        Cursor c;

        if (operation != null) {
            String[] projection;
            if (db.getVersion() >= 13) {
                projection = new String[]{COL_UID, COL_OPERATION_ID, COL_FRIEND_ID, COL_COEFFICIENT, COL_EXPENSE, COL_IS_COEFF};
            } else {
                projection = new String[]{COL_UID, COL_OPERATION_ID, COL_FRIEND_ID, COL_COEFFICIENT, COL_EXPENSE};
            }
            // Only rows of the given operation are read; a null operation does nothing at all.
            c = db.query(TABLE_NAME, projection, COL_OPERATION_ID + "='" + operation.getId().toString() + "'", null, null, null, "ROWID ASC");
            try {
                UUID idFriend;
                UUID idAllotment;
                Friend friend = null;
                double participation;
                double expense;
                boolean missingFriend = false;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    idAllotment = UUID.fromString(c.getString(NUMCOL_UID));
                    idFriend = UUID.fromString(c.getString(NUMCOL_FRIEND_ID));
                    Allotment allotment = new Allotment(idAllotment);
                    // Marking each loaded allotment for insert makes a later executeDbAction write
                    // it into whatever database that call is given.
                    allotment.setDbAction(DbObject.Action.ACT_INSERT);
                    if ((friend == null) || !(friend.getId().equals(idFriend))) {
                        friend = operation.getAccount().getFriends().get(idFriend);
                    }
                    if (friend != null) {
                        // If we already have this allotment, don't overwrite it.
                        Allotment otherAllotment = operation.getAllotments().get(friend);
                        // Unlike getAll, any existing allotment for the friend, stored or not,
                        // makes this row a skipped duplicate.
                        if (otherAllotment == null) {
                            allotment.setOperation(operation);
                            allotment.setFriend(friend);
                            if (db.getVersion() >= 13 && !c.isNull(NUMCOL_IS_COEFF)) {
                                allotment.setIsCoefficient(c.getInt(NUMCOL_IS_COEFF) != 0);
                            }
                            participation = c.getDouble(NUMCOL_COEFFICIENT);
                            if (allotment.isCoefficient()) {
                                allotment.setCoefficient(participation);
                            } else {
                                allotment.setParticipation(participation);
                            }
                            expense = c.getDouble(NUMCOL_EXPENSE);
                            allotment.setExpense(expense);
                            allotment.addToData(false);
                        } else {
                            Log.add("dbAllotment corrupted: Duplicated allotment in operation: " + operation.toString());
                        }
                    } else {
                        Log.add("dbAllotment corrupted: Friend uuid not found in operation: " + operation.toString());
                        missingFriend = true;
                    }
                    c.moveToNext();
                }
                if (missingFriend) {
                    // The friend cleanup is not limited to this operation; it runs on the database
                    // passed in and removes orphaned friend rows from the whole table.
                    Log.add("--> deleted " + deleteCorruptedMissingFriend(db) + " allotments due to missing friends");
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                c.close();
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Files below version 13 get is_coeff added; existing rows are left NULL, which is why
        // readers check isNull before using it, and a failing ALTER is only printed.
        if (oldVersion < 13) {
            try {
                String queryIsCoeff = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_IS_COEFF + " INTEGER;";
                db.execSQL(queryIsCoeff);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
