/*
 * Maps Operation objects to rows of the "operation" SQLite table and reads them back into
 * in-memory accounts. On the write side, executeDbAction looks at the operation's pending DbObject
 * action and calls insert, update or delete, then resets that action. Insert and update both fill
 * their values through putAllButIdValues, so the two always write the same columns. On the read
 * side, getAll and getAllFromAccount query the columns getColumns picks for the database's schema
 * version. They resolve stored UUIDs against the Account objects they are given and read each
 * newer column only when db.getVersion() says it exists. onUpgrade brings older tables up to date
 * by adding each missing column with ALTER TABLE, in version order.
 */
package com.vellavel.abcbacore.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Accounts;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.helper.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

// table operation
public class DbOperation extends DbTable {
    /**
     * Passed to DbTable together with TABLE_CREATE and used by every query, insert, update and
     * delete here.
     */
    static public final String TABLE_NAME = "operation";

    // fields
    public static final String COL_UID = "uid";
    /**
     * These names build TABLE_CREATE, the per-version projections in getColumns and the values
     * written by putAllButIdValues. The account id column holds the UUID text that
     * deleteCorruptedMissingAccount joins against account.uid.
     */
    private static final String COL_ACCOUNT_ID = "account_id";
    private static final String COL_CATEGORY_ID = "category_id";
    private static final String COL_TITLE = "title";
    private static final String COL_TYPE = "type";
    private static final String COL_DATE = "date";
    private static final String COL_COMMENT = "comment";
    private static final String COL_VALIDATED = "validated";
    /**
     * The stored column is named "picture" and holds the UUID string of the operation's Receipt,
     * or NULL when there is none.
     */
    private static final String COL_PICTURE_ID = "picture";
    private static final String COL_PAYMENT_TYPE = "payment_type";
    private static final String COL_CURRENCY_ID = "currency_id";
    /**
     * Holds operation.getVersion(). Rows that existed before onUpgrade added this column get the
     * default value 1.
     */
    private static final String COL_VERSION = "version";
    /**
     * Stores Operation.PictureStatus as its ordinal. Reordering that enum would change what the
     * values already in the table mean.
     */
    private static final String COL_PICTURE_STATUS = "picture_status";
    private static final String COL_LOCATION = "location";
    /**
     * Declared REAL and filled from getRealCostInDefaultCurrency.
     */
    private static final String COL_REAL_COST = "real_cost";
    /**
     * A boolean stored as an integer. The loaders treat any nonzero value as true.
     */
    private static final String COL_REAL_COST_FROM_WALLET = "wallet_real_cost";
    private static final String COL_CURRENCY2_ID = "currency2_id";
    private static final String COL_RECURRENCE_ID = "recurrence_id";
    /**
     * Like the recurrence id column, this receives the recurrence UUID as text from
     * putAllButIdValues.
     */
    private static final String COL_CREATED_FROM_RECURRENCE_ID = "created_from_recurrence_id";

    /**
     * Schema for a fresh database. Dates are INTEGER milliseconds since the epoch (Date.getTime),
     * and ids are UUID strings. The table declares no key, so executeDbAction looks up the uid
     * before inserting. The column order matches the NUMCOL indices below.
     */
    private static final String TABLE_CREATE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                COL_UID + " TEXT, " +
                COL_ACCOUNT_ID + " TEXT, " +
                COL_CATEGORY_ID + " TEXT, " +
                COL_TITLE + " TEXT, " +
                COL_TYPE + " INTEGER, " +
                COL_DATE + " INTEGER, " +
                COL_COMMENT + " TEXT, " +
                COL_VALIDATED + " INTEGER, " +
                COL_PICTURE_ID + " TEXT, " +
                COL_PAYMENT_TYPE + " INTEGER, " +
                COL_CURRENCY_ID + " TEXT, " +
                COL_VERSION + " INTEGER, " +
                COL_PICTURE_STATUS + " INTEGER, " +
                COL_LOCATION + " TEXT, " +
                COL_REAL_COST + " REAL, " +
                COL_REAL_COST_FROM_WALLET + " INTEGER, " +
                COL_CURRENCY2_ID + " TEXT, " +
                COL_RECURRENCE_ID + " INTEGER, " +
                COL_CREATED_FROM_RECURRENCE_ID + " INTEGER" +
                ");";

    /**
     * These are positions in the cursor's projection, not in the table. They stay valid only
     * because every array in getColumns keeps the same leading order and only appends columns. For
     * example, a version-15 projection has 11 columns (0..10), so NUMCOL_VERSION (11) must not be
     * read, which is why every read beyond NUMCOL_COMMENT is gated on db.getVersion().
     */
    private static final int NUMCOL_UID = 0;
    private static final int NUMCOL_ACCOUNT_ID = 1;
    private static final int NUMCOL_CATEGORY_ID = 2;
    private static final int NUMCOL_TITLE = 3;
    private static final int NUMCOL_TYPE = 4;
    private static final int NUMCOL_DATE = 5;
    private static final int NUMCOL_COMMENT = 6;
    private static final int NUMCOL_VALIDATED = 7;
    private static final int NUMCOL_PICTURE_ID = 8;
    private static final int NUMCOL_PAYMENT_TYPE = 9;
    private static final int NUMCOL_CURRENCY_ID = 10;
    private static final int NUMCOL_VERSION = 11;
    private static final int NUMCOL_PICTURE_STATUS = 12;
    private static final int NUMCOL_LOCATION = 13;
    private static final int NUMCOL_REAL_COST = 14;
    private static final int NUMCOL_REAL_COST_FROM_WALLET = 15;
    private static final int NUMCOL_CURRENCY2_ID = 16;
    private static final int NUMCOL_RECURRENCE_ID = 17;
    private static final int NUMCOL_CREATED_FROM_RECURRENCE_ID = 18;

    //--------------------------------------------------------------------------------------------
    public DbOperation() {
        // DbTable receives the table name and create statement; this class adds no instance state
        // of its own.
        super(TABLE_NAME, TABLE_CREATE);
    }

    //--------------------------------------------------------------------------------------------
    // utilities
    //--------------------------------------------------------------------------------------------
    static public void insertToExternalDb(SQLiteDatabase db, Operation operation) {
        // Only operations that report isInDb are copied. Unlike the ACT_INSERT path, no uid
        // existence check is made first, so whatever rows the target already has are not
        // consulted.
        if (operation.isInDb()) {
            insert(db, operation);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Manage database tables
    //--------------------------------------------------------------------------------------------
    static public void executeDbAction(SQLiteDatabase db, Operation operation) {
        // After acting, each branch moves the object to a state that falls into default, so a
        // second call with no change in between does nothing.
        switch (operation.getDbAction())
        {
            case ACT_INSERT:
                // An existing uid means the insert is skipped and logged. The object is still
                // marked up to date below, so its current values are not written by this call.
                if (isAlreadyExisting(db, operation)) {
                    Log.add("Operation db insert aborted: trying to insert an existing Operation: " +
                                                                                operation.toString());
                }
                else {
                    insert(db, operation);
                }
                operation.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            case ACT_DELETE:
                delete(db, operation);
                // After deletion the object is marked as not stored, whether or not a row matched
                // its uid.
                operation.setDbAction(DbObject.Action.ACT_NOT_IN_DB);
                break;
            case ACT_UPDATE:
                // The row count returned by update is ignored. The object is marked up to date
                // even if no row had this uid.
                update(db, operation);
                operation.setDbAction(DbObject.Action.ACT_UP_DO_DATE);
                break;
            default:
                break;
        }
    }

    //--------------------------------------------------------------------------------------------
    static public boolean isAlreadyExisting(SQLiteDatabase db, Operation operation) {
        // DbTable.count is given table, column and the uid text; any positive result counts as
        // already stored.
        return count(db, TABLE_NAME, COL_UID, operation.getId().toString()) > 0;
    }

    //--------------------------------------------------------------------------------------------
    static public long insert(SQLiteDatabase db, Operation operation) {
        // fields
        ContentValues values = new ContentValues();
        // Only insert writes the uid. Update and delete use it in their WHERE clauses instead.
        values.put(COL_UID, operation.getId().toString());

        // Remaining columns come from the shared helper. The result is SQLiteDatabase.insert's new
        // row id, or -1 if the insert failed.
        putAllButIdValues(values, operation);

        // insert
        return db.insert(TABLE_NAME, null, values);
    }

    //--------------------------------------------------------------------------------------------
    public static void putAllButIdValues(ContentValues values, Operation operation) {
        // Shared by insert and update. With no category or no receipt, the category or picture
        // column is written as an explicit null, as are the currency and recurrence columns.
        values.put(COL_ACCOUNT_ID, operation.getAccount().getId().toString());
        // Explicit putNull matters for update: leaving the key out would keep the old category on
        // the row instead of clearing it.
        if (operation.hasCategory()) {
            values.put(COL_CATEGORY_ID, operation.getCategory().getId().toString());
        }
        else {
            values.putNull(COL_CATEGORY_ID);
        }
        values.put(COL_TITLE, operation.getTitle());
        values.put(COL_TYPE, operation.getTypeInt());
        values.put(COL_DATE, operation.getDate().getTime());
        values.put(COL_COMMENT, operation.getComment());
        // Written as the inverse of isToBeConfirmed. ContentValues stores a Boolean as 1 or 0, and
        // the loaders map 0 back to "to be confirmed".
        values.put(COL_VALIDATED, !operation.isToBeConfirmed());

        // A null receipt clears the picture column; otherwise the receipt's UUID is stored.
        if (operation.getReceipt() != null) {
            values.put(COL_PICTURE_ID, operation.getReceipt().getId().toString());
        }
        else {
            values.putNull(COL_PICTURE_ID);
        }

        values.put(COL_PAYMENT_TYPE, operation.getPaymentTypeInt());
        // This is a reference comparison. When the operation holds the very object that is the
        // account's default currency, NULL is stored. The loaders then pass null to setCurrency,
        // both for that NULL and for an id the account does not know.
        if (operation.getCurrency() == operation.getAccount().getDefaultCurrency()) {
            values.putNull(COL_CURRENCY_ID);
        }
        else {
            values.put(COL_CURRENCY_ID, operation.getCurrency().getId().toString());
        }
        // A null second currency is written as NULL; otherwise its UUID is stored.
        if (operation.getCurrency2() == null) {
            values.putNull(COL_CURRENCY2_ID);
        }
        else {
            values.put(COL_CURRENCY2_ID, operation.getCurrency2().getId().toString());
        }
        values.put(COL_VERSION, operation.getVersion());
        // The ordinal of the PictureStatus enum is stored, matching the upgrade default and the
        // int read back by setPictureStatus.
        values.put(COL_PICTURE_STATUS, operation.getPictureStatus().ordinal());
        values.put(COL_LOCATION, operation.getLocation());
        // Stored as a double in the REAL column; loaders read it back with getDouble from version
        // 22 on.
        values.put(COL_REAL_COST, operation.getRealCostInDefaultCurrency());
        // A boolean, so it is stored as 1 or 0, and loaders compare it with zero.
        values.put(COL_REAL_COST_FROM_WALLET, operation.getUseWalletRealCost());
        // Both recurrence links are written as UUID text when present. When absent they are an
        // explicit NULL, so an update can unlink a recurrence.
        if (operation.hasRecurrence()) {
            values.put(COL_RECURRENCE_ID, operation.getRecurrence().getId().toString());
        }
        else {
            values.putNull(COL_RECURRENCE_ID);
        }
        if (operation.createdFromRecurrence()) {
            values.put(COL_CREATED_FROM_RECURRENCE_ID, operation.getCreationRecurrence().getId().toString());
        }
        else {
            values.putNull(COL_CREATED_FROM_RECURRENCE_ID);
        }
    }

    //--------------------------------------------------------------------------------------------
    static public int update(SQLiteDatabase db, Operation operation) {
        // fields
        ContentValues values = new ContentValues();

        // Same column set as insert minus the uid, which is only matched in the WHERE clause. The
        // return value is the number of rows changed.
        putAllButIdValues(values, operation);

        // update
        return db.update(TABLE_NAME,
                                values,
                                COL_UID + " = '" + operation.getId().toString() + "'",
                                null);
    }

    //--------------------------------------------------------------------------------------------
    static public int delete(SQLiteDatabase db, Operation operation) {
        // Delegates to the UUID overload; only the operation's id matters for deletion.
        return delete(db, operation.getId());
    }

    //--------------------------------------------------------------------------------------------
    static public int delete(SQLiteDatabase db, UUID operationId) {
        //delete
        return db.delete(TABLE_NAME, COL_UID + " = '" + operationId.toString() + "'", null);
    }

    //--------------------------------------------------------------------------------------------
    static public int deleteCorruptedMissingAccount(SQLiteDatabase db) {
        // remove operations whose account no longer exists
        return db.delete(TABLE_NAME,
                COL_ACCOUNT_ID + " in ( select distinct op." + COL_ACCOUNT_ID +
                                                                " from " + TABLE_NAME + " op" +
                                            " left join account ac" +
                                            " on ac.uid = op." + COL_ACCOUNT_ID +
                                            " where ac.uid" +
                                                                    " is null);",
                null);
    }

    //--------------------------------------------------------------------------------------------
    //  import / export
    //--------------------------------------------------------------------------------------------
    private static String[] getColumns(SQLiteDatabase db) {

        // Returns the columns that exist at the opened database's version. Each branch is the one
        // below it plus the columns added at that version. For example, version 23 falls through
        // to the >= 22 branch and gets 15 columns, uid through real_cost.
        if (db.getVersion() >= 29) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                    COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS,
                    COL_LOCATION, COL_REAL_COST, COL_REAL_COST_FROM_WALLET, COL_CURRENCY2_ID,
                    COL_RECURRENCE_ID, COL_CREATED_FROM_RECURRENCE_ID};
        }

        // Versions 28 and above add currency2_id, giving 17 columns.
        if (db.getVersion() >= 28) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                    COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS,
                    COL_LOCATION, COL_REAL_COST, COL_REAL_COST_FROM_WALLET, COL_CURRENCY2_ID};
        }

        // Version 27 adds wallet_real_cost, giving 16 columns.
        if (db.getVersion() >= 27) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                    COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS,
                    COL_LOCATION, COL_REAL_COST, COL_REAL_COST_FROM_WALLET};
        }

        if (db.getVersion() >= 22) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                    COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS,
                    COL_LOCATION, COL_REAL_COST};
        }

        // Version 21 adds location (14 columns). A database at 21 skips the real_cost read in the
        // loaders, since that read needs version 22.
        if (db.getVersion() >= 21) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                    COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS,
                    COL_LOCATION};
        }
        
        // Version 19 adds picture_status (13 columns), matching the >= 19 read in the loaders.
        if (db.getVersion() >= 19) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION, COL_PICTURE_STATUS};
        }

        if (db.getVersion() >= 17) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID, COL_VERSION};
        }

        // Version 15 adds currency_id, giving 11 columns.
        if (db.getVersion() >= 15) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                        COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE, COL_CURRENCY_ID};
        }

        if (db.getVersion() >= 12) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                        COL_VALIDATED, COL_PICTURE_ID, COL_PAYMENT_TYPE};
        }

        if (db.getVersion() >= 11) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                        COL_VALIDATED, COL_PICTURE_ID};
        }

        // Version 9 adds validated, giving 8 columns. Anything older falls to the 7-column list
        // below.
        if (db.getVersion() >= 9) {
            return new String[]{COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE, COL_DATE, COL_COMMENT,
                                                                          COL_VALIDATED};
        }

        // db version below 9
        return new String[] {COL_UID, COL_ACCOUNT_ID, COL_CATEGORY_ID, COL_TITLE, COL_TYPE,
                                                                        COL_DATE, COL_COMMENT};
    }

    //--------------------------------------------------------------------------------------------
    static public void getAll(SQLiteDatabase db, Accounts accounts) {
        // Set when any row names an unknown account. It triggers one bulk cleanup after the loop
        // instead of a delete per row.
        boolean accountNotFound = false;

        // Rows come back in rowid order with the version-appropriate projection; no WHERE clause,
        // so every account's operations are read.
        Cursor cursor = db.query(TABLE_NAME,
                                 getColumns(db), null, null, null, null, "ROWID ASC");

        try {
            // Account and category are cached across rows. A lookup is repeated only when a row's
            // id differs from the previous row's, so runs of rows for the same account or category
            // skip the map lookups.
            Account account = null;
            Category category = null;
            // On an empty result isAfterLast is already true, so the loop body never runs and
            // nothing is deleted.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // read fixed fields
                UUID operationId = UUID.fromString(cursor.getString(NUMCOL_UID));
                // UUID.fromString throws on malformed text. That exception leaves the loop, so the
                // remaining rows and the missing-account cleanup are skipped; operations already
                // added stay loaded.
                UUID accountId = UUID.fromString(cursor.getString(NUMCOL_ACCOUNT_ID));
                UUID categoryId = null;
                // A NULL category column yields a null id. That resets the cached category below
                // and makes expense and income rows go through the fallback check.
                if (!cursor.isNull(NUMCOL_CATEGORY_ID)) {
                    categoryId = UUID.fromString(cursor.getString(NUMCOL_CATEGORY_ID));
                }

                // search for right account
                if (account == null || !account.getId().equals(accountId))
                {
                    // accounts.get can return null, in which case the row is logged and skipped
                    // below rather than loaded.
                    account = accounts.get(accountId);
                }

                // The Operation is built from the row's uid before the account check, but it is
                // only configured and registered when the account is found.
                Operation operation = new Operation(operationId);
                if (account != null) {
                    // search for right category
                    if (categoryId == null) {
                        // Clearing the cache here also stops a later row from reusing a stale
                        // category.
                        category = null;
                    } else if (category == null || !category.getId().equals(categoryId)) {
                        // May yield null when the id is not among the account's categories;
                        // expense and income rows are repaired after addToData.
                        category = account.getCategories().get(categoryId);
                    }

                    // simple sets
                    operation.setAccount(account);
                    operation.setCategory(category);
                    operation.setTitle(cursor.getString(NUMCOL_TITLE));
                    operation.setType(cursor.getInt(NUMCOL_TYPE));

                    // The date column holds epoch milliseconds, as written by putAllButIdValues
                    // from Date.getTime.
                    operation.setDate(new Date(cursor.getLong(NUMCOL_DATE)));
                    operation.setComment(cursor.getString(NUMCOL_COMMENT));
                    if (db.getVersion() >= 9) {
                        // Only a stored 0 means "to be confirmed". Rows upgraded from before
                        // version 9 got the default 1, so they load as confirmed.
                        operation.setToBeConfirmed(cursor.getInt(NUMCOL_VALIDATED) == 0);
                    }

                    if (db.getVersion() >= 11) {
                        // A receipt object is only created when the picture column is non-NULL. It
                        // is linked to this operation before being registered with
                        // addToData(false).
                        if (!cursor.isNull(NUMCOL_PICTURE_ID)) {
                            UUID uuid = UUID.fromString(cursor.getString(NUMCOL_PICTURE_ID));
                            Receipt receipt = new Receipt(uuid);
                            // check the file type of the receipt
                            receipt.detectType();
                            receipt.setOperation(operation);
                            receipt.addToData(false);
                        }
                    }
                    if (db.getVersion() >= 12) {
                        // Unlike getAllFromAccount, there is no NULL check here, so a NULL payment
                        // type is read with getInt.
                        operation.setPaymentType(cursor.getInt(NUMCOL_PAYMENT_TYPE));
                    }
                    if (db.getVersion() >= 15) {
                        // Both a NULL column and an unknown currency id end up as
                        // setCurrency(null).
                        Currency currency = null;
                        if (!cursor.isNull(NUMCOL_CURRENCY_ID)) {
                            UUID currencyId = UUID.fromString(cursor.getString(NUMCOL_CURRENCY_ID));
                            currency = account.getCurrencies().get(currencyId);
                        }
                        operation.setCurrency(currency);
                    }
                    if (db.getVersion() >= 17) {
                        operation.setVersion(cursor.getInt(NUMCOL_VERSION));
                    }
                    if (db.getVersion() >= 19) {
                        // Read as the enum ordinal written by putAllButIdValues, or the PST_UPLOAD
                        // ordinal set as the default by onUpgrade.
                        operation.setPictureStatus(cursor.getInt(NUMCOL_PICTURE_STATUS));
                    }
                    // A NULL location leaves the operation's own default untouched. The else
                    // branch runs only for databases older than 21.
                    if (db.getVersion() >= 21) {
                        if (!cursor.isNull(NUMCOL_LOCATION)) {
                            operation.setLocation(cursor.getString(NUMCOL_LOCATION));
                        }
                    }
                    else {
                        // remove the seconds
                        Calendar calendar = Calendar.getInstance();
                        // Databases before version 21 kept seconds in the date, and they are
                        // zeroed on load. The seconds and milliseconds are cleared, e.g.
                        // 10:15:42.500 becomes 10:15:00.000.
                        calendar.setTime(operation.getDate());
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        operation.setDate(calendar.getTime());
                    }
                    if (db.getVersion() >= 22) {
                        // Rows that predate this column hold NULL here, which Cursor.getDouble
                        // returns as 0.0.
                        operation.setRealCostInDefaultCurrency(cursor.getDouble(NUMCOL_REAL_COST));
                    }
                    if (db.getVersion() >= 27) {
                        // Any nonzero integer counts as true; the default 0 from onUpgrade loads
                        // as false.
                        operation.setUseWalletRealCost(cursor.getInt(NUMCOL_REAL_COST_FROM_WALLET) != 0);
                    }
                    if (db.getVersion() >= 28) {
                        Currency currency = null;
                        // Looked up in the account's currencies, so an unknown id gives
                        // setCurrency2(null), the same as a NULL column.
                        if (!cursor.isNull(NUMCOL_CURRENCY2_ID)) {
                            UUID currencyId = UUID.fromString(cursor.getString(NUMCOL_CURRENCY2_ID));
                            currency = account.getCurrencies().get(currencyId);
                        }
                        operation.setCurrency2(currency);
                    }
                    if (db.getVersion() >= 29) {
                        // An unknown recurrence id is only logged; the operation is still loaded,
                        // without that link.
                        if (!cursor.isNull(NUMCOL_RECURRENCE_ID)) {
                            UUID recurrenceId = UUID.fromString(cursor.getString(NUMCOL_RECURRENCE_ID));
                            operation.setRecurrence(account.getRecurrences().get(recurrenceId));
                            if (!operation.hasRecurrence()) {
                                Log.add("DbOperation: recurrence " + recurrenceId.toString() +
                                                            " not found for operation " + operation.toString());
                            }
                        }
                        // Same handling for the recurrence that created the operation: missing ids
                        // are logged and the link stays unset.
                        if (!cursor.isNull(NUMCOL_CREATED_FROM_RECURRENCE_ID)) {
                            UUID recurrenceId = UUID.fromString(cursor.getString(NUMCOL_CREATED_FROM_RECURRENCE_ID));
                            operation.setCreatedFromRecurrence(account.getRecurrences().get(recurrenceId));
                            if (!operation.createdFromRecurrence()) {
                                Log.add("DbOperation: creation recurrence " + recurrenceId.toString() +
                                                                    " not found for operation " + operation.toString());
                            }
                        }
                    }
                    // Registration happens before the category repair below, so the fallback
                    // category is applied to an operation that is already added.
                    operation.addToData(false);

                    // expense or income operations must have a category
                    if (operation.getCategory() == null &&
                            (operation.getType() == Operation.Type.TYP_EXPENSE ||
                             operation.getType() == Operation.Type.TYP_INCOME)) {
                        // Both cases get the account's first category. If the account has no
                        // categories, get(0) fails, and the outer catch ends the whole load.
                        if (categoryId == null) {
                            Log.add("DbOperation corrupted: no category for operation " +
                                                                            operation.toString());
                        } else {
                            Log.add("DbOperation corrupted: Category uuid not found: " +
                                                                            categoryId.toString());
                        }
                        // fall back to the first category of the account
                        operation.setCategory(account.getCategories().getList().get(0));
                    }
                }
                else {
                    // Nothing from this row is registered. Only the flag is set, so all such rows
                    // are removed together after the loop.
                    Log.add("DbOperation corrupted: Account uuid not found: " +
                                                                            accountId.toString());
                    accountNotFound = true;
                }

                // on passe à l'enregistrement suivant du curseur
                cursor.moveToNext();
            }

            // The SQL delete removes every operation whose account id has no matching account row,
            // not just the rows seen above. The count it returns is logged.
            if (accountNotFound) {
                int nb = deleteCorruptedMissingAccount(db);
                Log.add("--> deleted " + nb + " operations due to missing account");
            }
        } catch (Exception e) {
            // Any failure prints the stack trace and ends the loop early; the finally block still
            // closes the cursor.
            e.printStackTrace();
        }
        finally {
            // Fermer le curseur
            cursor.close();
        }
    }

    //--------------------------------------------------------------------------------------------
    static public void getAllFromAccount(SQLiteDatabase db, Account account, boolean getReceipt) {
        // A null account reads nothing and opens no cursor.
        if (account != null) {
            // Same projection as getAll but restricted to one account's uid. No account lookup or
            // missing-account cleanup is needed here.
            Cursor cursor = db.query(TABLE_NAME,
                    getColumns(db),
                    COL_ACCOUNT_ID + "='" + account.getId().toString() + "'",
                    null, null, null, "ROWID ASC");

            try {
                cursor.moveToFirst();
                // Cached across rows as in getAll, keyed by the previous row's category id.
                Category category = null;
                while (!cursor.isAfterLast()) {
                    // read fixed fields
                    UUID operationId = UUID.fromString(cursor.getString(NUMCOL_UID));
                    UUID categoryId = null;
                    if (!cursor.isNull(NUMCOL_CATEGORY_ID)) {
                        categoryId = UUID.fromString(cursor.getString(NUMCOL_CATEGORY_ID));
                    }

                    Operation operation = new Operation(operationId);
                    // Each loaded operation is marked ACT_INSERT. Passing it to executeDbAction
                    // therefore inserts it, or logs and skips it if the uid already exists,
                    // instead of doing nothing.
                    operation.setDbAction(DbObject.Action.ACT_INSERT);

                    // search for right category
                    if (categoryId == null) {
                        category = null;
                    } else if (category == null || !category.getId().equals(categoryId)) {
                        // An unknown category id leaves the category null. Unlike getAll, there is
                        // no fallback to the first category and no log.
                        category = account.getCategories().get(categoryId);
                    }

                    // simple sets
                    operation.setAccount(account);
                    operation.setCategory(category);
                    operation.setTitle(cursor.getString(NUMCOL_TITLE));
                    operation.setType(cursor.getInt(NUMCOL_TYPE));

                    operation.setDate(new Date(cursor.getLong(NUMCOL_DATE)));
                    operation.setComment(cursor.getString(NUMCOL_COMMENT));
                    if (db.getVersion() >= 9) {
                        // Same mapping as getAll: only a stored 0 sets "to be confirmed".
                        operation.setToBeConfirmed(cursor.getInt(NUMCOL_VALIDATED) == 0);
                    }

                    // Receipt handling matches getAll. The receipt's own row is only read further
                    // down, when getReceipt is set.
                    if (db.getVersion() >= 11) {
                        if (!cursor.isNull(NUMCOL_PICTURE_ID)) {
                            UUID uuid = UUID.fromString(cursor.getString(NUMCOL_PICTURE_ID));
                            Receipt receipt = new Receipt(uuid);
                            // check the file type of the receipt
                            receipt.detectType();
                            receipt.setOperation(operation);
                            receipt.addToData(false);
                        }
                    }
                    if (db.getVersion() >= 12) {
                        // A NULL payment type leaves the operation's default in place instead of
                        // reading it as an integer.
                        if (!cursor.isNull(NUMCOL_PAYMENT_TYPE)) {
                            operation.setPaymentType(cursor.getInt(NUMCOL_PAYMENT_TYPE));
                        }
                    }
                    if (db.getVersion() >= 15) {
                        Currency currency = null;
                        if (!cursor.isNull(NUMCOL_CURRENCY_ID)) {
                            UUID currencyId = UUID.fromString(cursor.getString(NUMCOL_CURRENCY_ID));
                            currency = account.getCurrencies().get(currencyId);
                        }
                        // Null both for a NULL column and for an id missing from the account's
                        // currencies.
                        operation.setCurrency(currency);
                    }
                    if (db.getVersion() >= 17) {
                        operation.setVersion(cursor.getInt(NUMCOL_VERSION));
                    }
                    if (db.getVersion() >= 19) {
                        operation.setPictureStatus(cursor.getInt(NUMCOL_PICTURE_STATUS));
                    }
                    // Unlike getAll, databases older than 21 keep the seconds in loaded dates
                    // here.
                    if (db.getVersion() >= 21  &&  !cursor.isNull(NUMCOL_LOCATION)) {
                        operation.setLocation(cursor.getString(NUMCOL_LOCATION));
                    }
                    if (db.getVersion() >= 22) {
                        // As in getAll, a NULL real cost from a pre-22 row reads as 0.0.
                        operation.setRealCostInDefaultCurrency(cursor.getDouble(NUMCOL_REAL_COST));
                    }
                    if (db.getVersion() >= 27) {
                        operation.setUseWalletRealCost(cursor.getInt(NUMCOL_REAL_COST_FROM_WALLET) != 0);
                    }
                    if (db.getVersion() >= 28) {
                        // Second currency resolved against the same account's currencies; unknown
                        // ids become null.
                        Currency currency = null;
                        if (!cursor.isNull(NUMCOL_CURRENCY2_ID)) {
                            UUID currencyId = UUID.fromString(cursor.getString(NUMCOL_CURRENCY2_ID));
                            currency = account.getCurrencies().get(currencyId);
                        }
                        operation.setCurrency2(currency);
                    }
                    if (db.getVersion() >= 29) {
                        if (!cursor.isNull(NUMCOL_RECURRENCE_ID)) {
                            UUID recurrenceId = UUID.fromString(cursor.getString(NUMCOL_RECURRENCE_ID));
                            // Missing recurrences are logged and the operation keeps no link, as
                            // in getAll.
                            operation.setRecurrence(account.getRecurrences().get(recurrenceId));
                            if (!operation.hasRecurrence()) {
                                Log.add("DbOperation: recurrence " + recurrenceId.toString() +
                                        " not found for operation " + operation.toString());
                            }
                        }
                        if (!cursor.isNull(NUMCOL_CREATED_FROM_RECURRENCE_ID)) {
                            UUID recurrenceId = UUID.fromString(cursor.getString(NUMCOL_CREATED_FROM_RECURRENCE_ID));
                            operation.setCreatedFromRecurrence(account.getRecurrences().get(recurrenceId));
                            if (!operation.createdFromRecurrence()) {
                                Log.add("DbOperation: creation recurrence " + recurrenceId.toString() +
                                        " not found for operation " + operation.toString());
                            }
                        }
                    }
                    // Registered before its allotments and receipt data are loaded below, so those
                    // calls see an operation that has already been added.
                    operation.addToData(false);

                    // One allotment query per loaded operation, using the same database handle.
                    DbAllotment.getAllFromOperation(db, operation);
                    // Receipt rows are read only on request, and only when the picture column
                    // produced a receipt above.
                    if (getReceipt && operation.getReceipt() != null) {
                        DbReceipt.get(db, operation.getReceipt());
                    }

                    // on passe à l'enregistrement suivant du curseur
                    cursor.moveToNext();
                }
            } catch (Exception e) {
                // A parse or lookup failure ends the loop after printing the trace; the finally
                // block still closes the cursor.
                e.printStackTrace();
            } finally {
                // Fermer le curseur
                cursor.close();
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion) {
        // Every step runs when oldVersion is below the version that introduced its column, so a
        // very old table gets all later columns in order. Each ALTER has its own try, so one
        // failing statement, such as adding a column that is already there, is printed and the
        // later steps still run.
        if (oldVersion < 9) {
            // add field 'validated'
            try {
                // DEFAULT 1 gives existing rows validated = 1, which the loaders read as
                // confirmed.
                db.execSQL("ALTER TABLE " + TABLE_NAME +
                        " ADD COLUMN " + COL_VALIDATED + " INTEGER DEFAULT 1;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 11) {
            // add field picture id
            try {
                // No default, so existing rows get NULL here and no receipt is created for them on
                // load.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PICTURE_ID + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (oldVersion < 12) {
            // add field payment_type
            try {
                // Existing rows get NULL; getAllFromAccount then leaves their payment type unset.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_PAYMENT_TYPE + " INTEGER;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 15) {
            // add field currency_id
            try {
                // Existing rows get NULL, which the loaders pass as a null currency.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CURRENCY_ID + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 17) {
            // add field version
            try {
                // Existing rows start at version 1.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_VERSION + " INTEGER DEFAULT 1;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Existing rows get the PST_UPLOAD ordinal as their picture status.
        if (oldVersion < 19) {
            // add field picture status
            String cmd = "ALTER TABLE " + TABLE_NAME +
                        " ADD COLUMN " + COL_PICTURE_STATUS + " INTEGER DEFAULT " +
                                                                Operation.PictureStatus.PST_UPLOAD.ordinal() + ";";
            try {
                db.execSQL(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 21) {
            // add field location
            try {
                // Existing rows get a NULL location, which the loaders skip.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_LOCATION + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 22) {
            // add field real cost in default currency
            try {
                // No default, so existing rows hold NULL and load with a real cost of 0.0.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_REAL_COST + " REAL;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 27) {
            // Default 0, so existing rows load with wallet real cost turned off.
            String cmd = "ALTER TABLE " + TABLE_NAME +
                    " ADD COLUMN " + COL_REAL_COST_FROM_WALLET + " INTEGER DEFAULT 0;";

            // add field use wallet real cost
            try {
                db.execSQL(cmd);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (oldVersion < 28) {
            // add field currency2_id
            try {
                // Existing rows get NULL, which loads as no second currency.
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CURRENCY2_ID + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Both recurrence columns are added as TEXT, each in its own try so a failure on the first
        // still lets the second run.
        if (oldVersion < 31) {
            // recurrence id
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_RECURRENCE_ID + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // created from recurrence id
            try {
                db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COL_CREATED_FROM_RECURRENCE_ID + " TEXT;");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
