/*
 * Stores receipt images in the picture table, one row per receipt uid holding the file bytes and a
 * type string, and moves them between the receipt's file and the database. Writes go through
 * executeDbAction: it reads the action pending on the receipt, runs insert, update or delete keyed
 * by uid, then resets that action. get reads the blob back into the file. The type column exists
 * only from schema version 24, so get and onUpgrade branch on the database version.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.db.DbObject.Action;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbReceipt extends DbTable {

    // Table name
    public static final String TABLE_NAME = "picture";

    // Table columns names
    private static final String COL_UID = "uid";
    private static final String COL_DATA =  "data";
    private static final String COL_TYPE =  "type";

    // Database creation sql statement
    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME +
            " (" +
                    COL_UID + " TEXT, " +
                    COL_DATA + " BLOB, " +
                    COL_TYPE + " TEXT" +
            ");";

    // Table columns indexes
    private static final int NUMCOL_DATA =  0;
    /**
     * These indexes follow the projection built in get, not the table's column order. Index 1 is
     * only valid when that projection includes the type column, which happens from version 24.
     */
    private static final int NUMCOL_TYPE =  1;



    public DbReceipt() {
        super(TABLE_NAME, TABLE_CREATE);
    }


    /**
     * Copies each receipt whose file holds data: the receipt's data lives in that file, and no
     * receipt row is written to the app's own database. There is no existence check in the
     * target, so it receives one new row per call.
     */
    public static void insertToExternalDb(SQLiteDatabase dbExt, Receipt obj) {
        if (obj.exists()) {
            insert(dbExt, obj);
        }
    }

    // Action processing
    //-------------------------------------------------------------------------
    public static void executeDbAction(SQLiteDatabase db, Receipt obj) {
        // An insert for a uid that is already stored is logged and dropped, yet the receipt is
        // still marked up to date, just as after a real insert. An update that matches no row
        // changes nothing and is marked up to date the same way.
        switch (obj.getDbAction()) {

            case ACT_INSERT:
                if (isAlreadyExisting(db, obj)) {
                    Log.add("Picture db insert aborted: trying to insert an existing Picture: " + obj.toString());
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

    public static boolean isAlreadyExisting(SQLiteDatabase db, Receipt obj) {
        // Counts rows whose uid column equals the receipt id, so any number above zero, duplicates
        // included, counts as existing.
        return DbTable.count(db, TABLE_NAME, COL_UID, obj.getId().toString()) > 0;
    }

    public static long insert(SQLiteDatabase db, Receipt obj) {
        ContentValues values = new ContentValues();
        values.put(COL_UID,  obj.getId().toString());
        // The whole file content is read and stored as one blob in the row.
        values.put(COL_DATA, obj.readFile());
        values.put(COL_TYPE, obj.getType().toString());
        return db.insert(TABLE_NAME, null, values);
    }

    public static int update(SQLiteDatabase db, Receipt obj) {
        ContentValues values = new ContentValues();
        values.put(COL_DATA, obj.readFile());
        values.put(COL_TYPE, obj.getType().toString());
        // The uid is only used to find the row and is never rewritten. UUID strings hold only hex
        // digits and hyphens, so wrapping the id in quotes gives a valid literal.
        return db.update(TABLE_NAME, values, COL_UID + " = '" + obj.getId().toString() + "'", null);
    }

    public static int delete(SQLiteDatabase db, Receipt obj) {
        return delete(db, obj.getId());
    }

    public static int delete(SQLiteDatabase db, UUID objId) {
        return db.delete(TABLE_NAME, COL_UID + " = '" + objId.toString() + "'", null);
    }

    /**
     * A null receipt is ignored. When no row matches, the receipt and its file are left as they
     * were.
     */
    public static void get(SQLiteDatabase db, Receipt obj) {
        if (obj != null) {
            // Query for items from the database
            Cursor cursor = db.query(TABLE_NAME,
                    db.getVersion() >= 24 ?
                            new String[]{
                                    COL_DATA,
                                    COL_TYPE
                            }
                            :
                            new String[]{
                                    COL_DATA,
                            },
                    COL_UID + "='" + obj.getId().toString() + "'", null, null, null, null);

            try {
                // Process results
                cursor.moveToFirst();
                // If several rows share the uid, each one rewrites the file and sets the type, so
                // the last row read wins.
                while (!cursor.isAfterLast()) {
                    if (db.getVersion() >= 24) {
                        obj.setType(cursor.getString(NUMCOL_TYPE));
                    }
                    else {
                        // Rows from before version 24 have no type column and are read as JPG.
                        obj.setType(Receipt.Type.JPG);
                    }
                    obj.writeFile(cursor.getBlob(NUMCOL_DATA));
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // A failure is printed and not rethrown, so the caller cannot tell whether the
                // file was written. The finally block closes the cursor either way.
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        }
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Only the type column is added here. A failure, such as the column already being there,
        // is printed and the upgrade goes on.
        if (oldVersion < 24) {
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_TYPE + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
