/*
 * Maps expense categories, each owned by one account, to rows of the category table and back.
 * Writes go through executeDbAction, which applies the object's pending insert, update or delete
 * and then updates that action. getAll rebuilds every category by looking up its account in
 * already loaded accounts, logs rows whose account is missing and deletes them after the loop.
 * getAllFromAccount loads one account's categories and marks them for insert into another
 * database. The version column exists only from schema 17, so readers choose their column lists
 * from the file's version.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Accounts;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.helper.Log;

import java.util.UUID;

public class DbCategory extends DbTable {

    public static final String TABLE_NAME = "category";
    private static final String COL_UID = "uid";
    /**
     * NUMCOL values are column positions in the projections below; NUMCOL_VERSION is only valid
     * when the projection includes the version column.
     */
    private static final int NUMCOL_UID = 0;
    private static final String COL_ACCOUNT_ID = "account_id";
    private static final int NUMCOL_ACCOUNT_ID = 1;
    private static final String COL_ICON = "icon";
    private static final int NUMCOL_ICON = 2;
    private static final String COL_NAME = "name";
    private static final int NUMCOL_NAME = 3;
    private static final String COL_DESCRIPTION = "description";
    private static final int NUMCOL_DESCRIPTION = 4;
    private static final String COL_VERSION = "version";
    private static final int NUMCOL_VERSION = 5;

    private static final String TABLE_CREATE =
            "CREATE TABLE " + TABLE_NAME + " ("
                    + COL_UID + " TEXT, "
                    + COL_ACCOUNT_ID + " TEXT, "
                    + COL_ICON + " TEXT, "
                    + COL_NAME + " TEXT, "
                    + COL_DESCRIPTION + " TEXT, "
                    + COL_VERSION + " INTEGER"
                    + ");";

    public DbCategory() {
        super(TABLE_NAME, TABLE_CREATE);
    }

    /**
     * Categories not yet stored are left out of an exported file.
     */
    public static void insertToExternalDb(SQLiteDatabase extDb, Category category) {
        if (category.isInDb()) {
            insert(extDb, category);
        }
    }

    public static void executeDbAction(SQLiteDatabase db, Category category) {

        switch (category.getDbAction()) {
            case ACT_INSERT:
                // A duplicate uid skips the insert and is only logged, yet the category is still
                // marked up to date so the insert is not retried.
                if (!isAlreadyExisting(db, category)) {
                    insert(db, category);
                } else {
                    Log.add("Category db insert aborted: trying to insert an existing category: " + category.toString());
                }
                category.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            case ACT_UPDATE:
                update(db, category);
                category.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            case ACT_DELETE:
                delete(db, category);
                category.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
                break;
            default:
                break;
        }
    }

    public static boolean isAlreadyExisting(SQLiteDatabase db, Category category) {
        // Existence means DbTable.count returning more than zero for this table, the uid column
        // and the category id as text.
        return DbTable.count(db, TABLE_NAME, COL_UID, category.getId().toString()) > 0;
    }

    public static long insert(SQLiteDatabase db, Category category) {
        ContentValues values = new ContentValues();

        values.put(COL_UID, category.getId().toString());
        values.put(COL_ACCOUNT_ID, category.getAccount().getId().toString());
        values.put(COL_ICON, category.getIcon());
        values.put(COL_NAME, category.getName());
        values.put(COL_DESCRIPTION, category.getDescription());
        values.put(COL_VERSION, category.getVersion());

        return db.insert(TABLE_NAME, null, values);
    }

    public static int update(SQLiteDatabase db, Category category) {
        ContentValues values = new ContentValues();

        values.put(COL_ACCOUNT_ID, category.getAccount().getId().toString());
        values.put(COL_ICON, category.getIcon());
        values.put(COL_NAME, category.getName());
        values.put(COL_DESCRIPTION, category.getDescription());
        values.put(COL_VERSION, category.getVersion());

        // The uid is the key in the WHERE clause and is not rewritten by the update.
        return db.update(TABLE_NAME, values, COL_UID + " = '" + category.getId().toString() + "'", null);
    }

    public static int delete(SQLiteDatabase db, Category category) {
        return delete(db, category.getId());
    }

    /**
     * Deletes by id alone, so it works for a uid with no loaded Category object.
     */
    public static int delete(SQLiteDatabase db, UUID uuid) {

        return db.delete(TABLE_NAME, COL_UID + " = '" + uuid.toString() + "'", null);
    }

    public static int deleteCorruptedMissingAccount(SQLiteDatabase db) {
        // The inner query finds account ids used by categories that have no uid in the account
        // table; the delete then removes every category row carrying one of those ids.
        String querry =
                COL_ACCOUNT_ID + " in ("
                + " select distinct cat." + COL_ACCOUNT_ID
                + " from " + TABLE_NAME + " cat"
                + " left join account ac"
                + " on ac." + COL_UID + " = cat." + COL_ACCOUNT_ID
                + " where ac." + COL_UID + " is null);";

        return db.delete(TABLE_NAME, querry, null);
    }

    public static void getAll(SQLiteDatabase db, Accounts accounts) {

        Cursor c;

        String[] projection;
        // Version 17 added the version column; asking an older file for it would make the query
        // fail, so it is requested only from version 17 on.
        if (db.getVersion() >= 17) {
            projection = new String[]{COL_UID, COL_ACCOUNT_ID, COL_ICON, COL_NAME, COL_DESCRIPTION, COL_VERSION};
        } else {
            projection = new String[]{COL_UID, COL_ACCOUNT_ID, COL_ICON, COL_NAME, COL_DESCRIPTION};
        }
        // ROWID order returns categories in insertion order, so categories of one account inserted
        // together come one after another and the cached account below is reused.
        c = db.query(TABLE_NAME, projection, null, null, null, null, "ROWID ASC");
        try {
            UUID idAccount;
            UUID idCategory;
            Account account = null;
            boolean missingAccount = false;
            c.moveToFirst();
            while (!c.isAfterLast()) {
                idCategory = UUID.fromString(c.getString(NUMCOL_UID));
                idAccount = UUID.fromString(c.getString(NUMCOL_ACCOUNT_ID));
                // The last found account is kept while consecutive rows share its id; a failed
                // lookup leaves it null, so the next row tries again.
                if ((account == null) || !(account.getId().equals(idAccount))) {
                    account = accounts.get(idAccount);
                }
                if (account != null) {
                    Category category = new Category(idCategory);
                    category.setAccount(account);
                    category.setIcon(c.getString(NUMCOL_ICON));
                    category.setName(c.getString(NUMCOL_NAME));
                    category.setDescription(c.getString(NUMCOL_DESCRIPTION));
                    // The category joins the data before its version is set; on files below 17
                    // setVersion is never called and the object keeps its default.
                    category.addToData(false);
                    if (db.getVersion() >= 17) {
                        category.setVersion(c.getInt(NUMCOL_VERSION));
                    }
                } else {
                    Log.add("dbCategory corrupted: Account uuid not found: " + idAccount.toString());
                    // Rows are not deleted inside the loop so the open cursor is not changed under
                    // it; one delete after the loop removes every orphan at once.
                    missingAccount = true;
                }
                c.moveToNext();
            }
            if (missingAccount) {
                Log.add("--> deleted " + deleteCorruptedMissingAccount(db) + " categories due to missing account");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            c.close();
        }
    }

    public static void getAllFromAccount(SQLiteDatabase db, Account account) {
        Cursor c;

        // A null account loads nothing; otherwise only rows whose account_id equals this account's
        // id are read.
        if (account != null) {
            String[] projection;
            if (db.getVersion() >= 17) {
                projection = new String[]{COL_UID, COL_ACCOUNT_ID, COL_ICON, COL_NAME, COL_DESCRIPTION, COL_VERSION};
            } else {
                projection = new String[]{COL_UID, COL_ACCOUNT_ID, COL_ICON, COL_NAME, COL_DESCRIPTION};
            }
            c = db.query(TABLE_NAME, projection, COL_ACCOUNT_ID + "='" + account.getId().toString() + "'", null, null, null, "ROWID ASC");
            try {
                UUID idCategory;
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    idCategory = UUID.fromString(c.getString(NUMCOL_UID));
                    Category category = new Category(idCategory);
                    // Each loaded category is marked for insert so a later executeDbAction writes
                    // it into whatever database that call is given; unlike getAll there is no
                    // duplicate or missing-account check here.
                    category.setDbAction(DbObject.Action.ACT_INSERT);
                    category.setAccount(account);
                    category.setIcon(c.getString(NUMCOL_ICON));
                    category.setName(c.getString(NUMCOL_NAME));
                    category.setDescription(c.getString(NUMCOL_DESCRIPTION));
                    if (db.getVersion() >= 17) {
                        category.setVersion(c.getInt(NUMCOL_VERSION));
                    }
                    category.addToData(false);
                    c.moveToNext();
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
        // Files below version 17 get the version column with DEFAULT 1, so rows that existed
        // before the upgrade read back version 1; a failing ALTER is only printed.
        if (oldVersion < 17) {
            try {
                String querryVersion = "ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_VERSION + " INTEGER DEFAULT 1;";
                db.execSQL(querryVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
