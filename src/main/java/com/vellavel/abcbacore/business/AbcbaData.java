/*
 * Holds the in-memory model of accounts, contacts, operations and receipts, and moves it between
 * the app database, external database files, other apps and Drive. initFromDb fills the accounts
 * from the app database once. The copyAndImportFromDb methods copy a content Uri to a temporary
 * file and merge new accounts read from it. After each load, import or save, calculate refreshes
 * per-account totals and the summary counters exposed by the getters. The export paths build a
 * standalone database file with createDb, then on a worker thread either hand it to another app
 * through an intent or upload it to Drive, with a progress dialog shown and dismissed on the UI
 * thread.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.widget.Toast;

import com.vellavel.abcbacore.DlgProcessing;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.db.Db;
import com.vellavel.abcbacore.db.DbAccount;
import com.vellavel.abcbacore.db.DbAllotment;
import com.vellavel.abcbacore.db.DbCategory;
import com.vellavel.abcbacore.db.DbCurrency;
import com.vellavel.abcbacore.db.DbFriend;
import com.vellavel.abcbacore.db.DbOperation;
import com.vellavel.abcbacore.db.DbRecurrence;
import com.vellavel.abcbacore.db.DbRefundPreference;
import com.vellavel.abcbacore.helper.DriveRestManager;
import com.vellavel.abcbacore.helper.FileManager;
import com.vellavel.abcbacore.helper.Log;
import com.google.android.gms.drive.DriveContents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

public class AbcbaData {
    /**
     * Used for phone contacts; the methods that take an activity use that activity instead.
     */
    private Context _context;
    /**
     * Database helper; each open, openExternal and createExternal below is followed by
     * _db.close().
     */
    private Db _db;
    private Contacts _contacts = new Contacts();
    private Accounts _accounts = new Accounts();
    private Operations _operations = new Operations(false);
    private Receipts _receipts = new Receipts();
    /**
     * Becomes true after any initFromDb call, whether or not anything was read.
     */
    private boolean _isInitialized = false;
    /**
     * These summary values are written only by calculate, which zeroes them and recomputes them
     * from scratch.
     */
    private long _pictureSize = 0;
    private int _accountCount = 0;
    private int _operationCount = 0;
    private boolean _hasBackupedAccount = false;
    private boolean _hasGoogleDriveSynchronizedAccount = false;

    public AbcbaData(Context context) {
        _context = context;
        _db = new Db(context);
    }

    public Contacts getContacts() {
        return _contacts;
    }

    public Accounts getAccounts() {
        return _accounts;
    }

    public Operations getOperations() {
        return _operations;
    }

    public Receipts getReceipts() {
        return _receipts;
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public long getPictureSize() {
        return _pictureSize;
    }

    public long getDbSize() {
        return _db != null ? _db.getSize() : 0;
    }

    public int getAccountCount() {
        return _accountCount;
    }

    public int getOperationCount() {
        return _operationCount;
    }

    public boolean hasBackupedAccount() {
        return _hasBackupedAccount;
    }

    public boolean hasGoogleDriveSynchronizedAccount() {
        return _hasGoogleDriveSynchronizedAccount;
    }

    /**
     * Resets each account's categories using the given context rather than the stored one.
     */
    public void resetDefaultCategories(Context context) {
        for (Account account : _accounts.getList()) {
            account.getCategories().resetDefault(context);
        }
    }

    public void sortOperations() {
        _accounts.sortOperations();
    }

    public void fillInPhoneContactList() {
        _contacts.initFromPhone(_context);
    }

    public void initFromDb() {
        // Loads only when no accounts are in memory, so a repeated call does not load the database
        // a second time.
        if (_accounts.getList().isEmpty()) {
            try {
                // Tables are read in a fixed order starting with accounts; each loader receives
                // either this object or the account collection to attach what it reads.
                SQLiteDatabase database = _db.open(false);
                DbAccount.getAll(database, this);
                DbFriend.getAll(database, this);
                DbCategory.getAll(database, _accounts);
                DbCurrency.getAll(database, _accounts);
                DbRecurrence.getAll(database, this);
                DbOperation.getAll(database, _accounts);
                DbAllotment.getAll(database, this);
                DbRefundPreference.getAll(database, this);
                _db.close();

                // init all contact list related fields for each operation
                _accounts.initFriendsFromPhone(_context);

                // calculate account balances and refunds
                calculate();
            } catch (IllegalStateException ise) {
                // Only IllegalStateException is caught here; the initialized flag below is still
                // set.
                Log.add("Failed to read DB: " + ise.getMessage());
            }
        }

        // After this, isInitialized reports true, including after a call whose read failed.
        _isInitialized = true;
    }

    /**
     * Copies the content behind srcUri into a fixed temporary file, deleting any earlier copy
     * first, and returns that file's absolute path. Failures are only logged, and the path is
     * returned in every case.
     */
    private String copySrc(Uri srcUri, ContentResolver contentResolver) {
        File dstFile = FileManager.getFile(FileManager.Directory.DIR_TMP, "imported.abcba");

        if (dstFile.exists()) {
            dstFile.delete();
        }

        try {
            // openInputStream throws FileNotFoundException when the Uri cannot be opened; that
            // exception is handled by the first catch below.
            InputStream is = contentResolver.openInputStream(srcUri);

            FileManager.copy(is, dstFile);
        }
        catch (FileNotFoundException fnfex) {
            Log.add("copySrc from CR: File not found " + srcUri.getPath() + ": " + fnfex.getMessage());
            fnfex.printStackTrace();
        }
        catch (IOException ioex) {
            Log.add("copySrc from CR: Failed to copy file " + srcUri.getPath() + ": " + ioex.getMessage());
            ioex.printStackTrace();
        }
        catch (Exception ex) {
            Log.add("copySrc from CR: Failed to copy file " + srcUri.getPath() + ": " + ex.getMessage());
            ex.printStackTrace();
        }

        return dstFile.getAbsolutePath();
    }

    /**
     * Imports every new account found in the file and returns how many were imported, or 0 on
     * failure.
     */
    public int copyAndImportFromDb(Uri srcFile, boolean bAllPictures, ContentResolver contentResolver) {
        return importFromDb(copySrc(srcFile, contentResolver), bAllPictures);
    }

    /**
     * Returns the count from DbAccount.getAllNew, or 0 if any exception occurs.
     * numImportedAccounts is assigned only after friends and totals are recomputed, so an
     * exception in calculate also yields 0.
     */
    private int importFromDb(String srcFile, boolean bAllPictures) {
        int numImportedAccounts = 0;

        try {
            SQLiteDatabase extDb = _db.openExternal(srcFile);
            int numImported;
            try {
                numImported = DbAccount.getAllNew(extDb, this, bAllPictures);
            } finally {
                // Runs in finally so close happens even when reading throws.
                _db.close();
            }

            // init all contact list related fields for each operation
            _accounts.initFriendsFromPhone(_context);

            // calculate account balances and refunds
            calculate();

            numImportedAccounts = numImported;
        } catch (SQLiteException sqle) {
            Log.add("importFromDb: SQLite failed to import from " + srcFile + ": " + sqle.getMessage());
        } catch (Exception ex) {
            Log.add("importFromDb: failed to import from " + srcFile + ": " + ex.getMessage());
            ex.printStackTrace();
        }

        return numImportedAccounts;
    }

    /**
     * Same as the other overload, but restricted to accounts whose ids are in accountIds.
     */
    public int copyAndImportFromDb(Uri srcFile, Set<UUID> accountIds, boolean bAllPictures, ContentResolver contentResolver) {
        return importFromDb(copySrc(srcFile, contentResolver), accountIds, bAllPictures);
    }

    /**
     * Same flow as the unrestricted import, with accountIds passed on to DbAccount.getAllNew.
     */
    private int importFromDb(String srcFile, Set<UUID> accountIds, boolean bAllPictures) {
        int numImportedAccounts = 0;

        try {
            SQLiteDatabase extDb = _db.openExternal(srcFile);
            int numImported;
            try {
                numImported = DbAccount.getAllNew(extDb, this, accountIds, bAllPictures);
            } finally {
                _db.close();
            }

            // init all contact list related fields for each operation
            _accounts.initFriendsFromPhone(_context);

            // calculate account balances and refunds
            calculate();

            numImportedAccounts = numImported;
        } catch (SQLiteException sqle) {
            Log.add("importFromDb: SQLite failed to import from " + srcFile + ": " + sqle.getMessage());
        } catch (Exception ex) {
            Log.add("importFromDb: failed to import from " + srcFile + ": " + ex.getMessage());
            ex.printStackTrace();
        }

        return numImportedAccounts;
    }

    /**
     * Writes every account to the app database, then recomputes totals from the saved state.
     */
    public void saveToDb() {
        SQLiteDatabase database = _db.open(false);
        _accounts.saveToDb(database);
        _db.close();
        calculate();
    }

    /**
     * Writes into a new database at outFile: every account when account is null, otherwise only
     * that account. Returns true only if no exception escaped; failures are logged.
     */
    public boolean createDb(String outFile, boolean bAllPictures, Account account) {
        boolean bCreated = false;
        SQLiteDatabase extDb;

        try {
            extDb = _db.createExternal(outFile);
            try {
                if (account == null) {
                    _accounts.saveToExternalDb(extDb, bAllPictures);
                } else {
                    account.saveToExternalDb(extDb, bAllPictures);
                }
            } finally {
                // Because close runs in finally, it still happens when a write throws, before the
                // catch logs the error.
                _db.close();
            }
            bCreated = true;
        } catch (Exception ex) {
            Log.add("createDb: failed to save to " + outFile + ": " + ex.getMessage());
        }

        return bCreated;
    }

    /**
     * Rebuilds the summary counters. Every field is zeroed first, then only accounts with a
     * non-empty name are counted and calculated. For example, an account named "Trip" with 12
     * operations plus an unnamed one with 5 give an account count of 1 and an operation count of
     * 12, and the unnamed account is not calculated here.
     */
    public void calculate() {
        Iterator<Account> accountIterator = _accounts.getList().iterator();

        _pictureSize = 0;
        _accountCount = 0;
        _operationCount = 0;
        _hasBackupedAccount = false;
        _hasGoogleDriveSynchronizedAccount = false;

        while (accountIterator.hasNext())
        {
            Account account = accountIterator.next();

            if (account.getName().length() > 0) {
                ++_accountCount;
                account.calculate();
                _operationCount += account.getOperationCount();
                _pictureSize += account.getPictureSize();

                if (account.getAutoBackup()) {
                    _hasBackupedAccount = true;
                }

                // An account counts as Drive-synchronized only when it is marked synchronized and
                // already has a folder id.
                if (account.isSynchronized() && (account.getDriveFolderId() != null)) {
                    _hasGoogleDriveSynchronizedAccount = true;
                }
            }
        }

        // The account list is re-sorted after the totals are updated.
        _accounts.sort();
    }

    /**
     * Runs _db.send on a worker thread behind a progress dialog; the dismissal is posted back to
     * the UI thread with runOnUiThread.
     */
    public void send(final Activity activity)
    {
        final DlgProcessing dlgProcessing = new DlgProcessing(activity);
        dlgProcessing.setText(R.string.dialogExportingAccounts);
        dlgProcessing.show();

        new Thread(new Runnable() {
            public void run() {
                _db.send(activity);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Any exception thrown by dismiss is ignored.
                            dlgProcessing.dismiss();
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }).start();
    }

    /**
     * Exports every account (an empty name and a null account) and shares the file; exceptions
     * thrown while starting the export are logged.
     */
    public void exportAndSendAsynchronously(final Activity activity, boolean bAllPictures) {
        try {
            exportAndSendFileAsynchronously(activity, "", bAllPictures, null);
        }
        catch (Exception ex) {
            Log.add("Exception while exporting accounts: " + ex.getMessage());
        }
    }

    /**
     * Delegates with an empty name, so the file is named from the accounts-file string resource.
     */
    public void migrateEventsAsynchronously(final Activity activity) {
        try {
            migrateEventsAsynchronously(activity, "");
        }
        catch (Exception ex) {
            Log.add("Exception while migrating accounts: " + ex.getMessage());
        }
    }

    /**
     * accountName only chooses the file name: an empty name uses the accounts-file string
     * resource, anything else uses the name itself. Which accounts are written depends on account,
     * where null means all of them.
     */
    private void exportAndSendFileAsynchronously(final Activity activity, String accountName, final boolean bAllPictures, final Account account) {
        final File attachmentFile;

        if (accountName.isEmpty()) {
            attachmentFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    activity.getString(R.string.accountsFile),
                    "abcba", true, true);
        } else {
            attachmentFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    accountName,
                    "abcba", true, true);
        }

        final DlgProcessing dlgProcessing = new DlgProcessing(activity);
        dlgProcessing.setText(R.string.dialogExportingAccounts);
        dlgProcessing.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Removes any file left from an earlier export before createDb writes a new
                    // one.
                    if (attachmentFile.exists()) {
                        attachmentFile.delete();
                    }

                    boolean bCreated = createDb(attachmentFile.getPath(), bAllPictures, account);

                    if (bCreated) {
                        // Shares a content Uri rather than a file path; the read-permission flag
                        // lets the receiving app open it.
                        final Uri attachmentFileUri = FileManager.getUriForFile(activity, attachmentFile);

                        // Create the new Intent using the 'Send' action.
                        Intent share = new Intent(Intent.ACTION_SEND);

                        // Uses a generic binary type because the attachment is a database file.
                        share.setType("application/octet-stream");
                        share.putExtra(Intent.EXTRA_STREAM, attachmentFileUri);
                        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        activity.startActivity(share);
                    } else {
                        Log.add("failed to create file " + attachmentFile.getPath());
                    }
                } catch (Exception ex) {
                    Log.add("Exception while exporting: " + ex.getMessage());
                } finally {
                    // Placed in finally so the dialog is dismissed on success, failure or
                    // exception.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                dlgProcessing.dismiss();
                            }
                            catch (Exception ex) {}
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Same flow as the export above, but it always writes all accounts with all pictures. It then
     * opens the file in one specific app package through ACTION_VIEW instead of ACTION_SEND.
     */
    private void migrateEventsAsynchronously(final Activity activity, String accountName) {
        final File attachmentFile;

        if (accountName.isEmpty()) {
            attachmentFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    activity.getString(R.string.accountsFile),
                    "abcba", true, true);
        } else {
            attachmentFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    accountName,
                    "abcba", true, true);
        }

        final DlgProcessing dlgProcessing = new DlgProcessing(activity);
        dlgProcessing.setText(R.string.dialogExportingAccounts);
        dlgProcessing.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    if (attachmentFile.exists()) {
                        attachmentFile.delete();
                    }

                    // A null account with true writes every account, including all pictures.
                    boolean bCreated = createDb(attachmentFile.getPath(), true, null);

                    if (bCreated) {
                        final Uri attachmentFileUri = FileManager.getUriForFile(activity, attachmentFile);

                        Intent sendIntent = new Intent(Intent.ACTION_VIEW);

                        sendIntent.setType("application/octet-stream");
                        sendIntent.putExtra(Intent.EXTRA_STREAM, attachmentFileUri);
                        sendIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        sendIntent.setData(attachmentFileUri);
                        // Restricting the intent to one package makes startActivity throw
                        // ActivityNotFoundException if no matching activity is installed; the
                        // catch below logs that exception.
                        sendIntent.setPackage("com.vellavel.abcbaunlock");
                        activity.startActivity(sendIntent);
                    } else {
                        Log.add("failed to create file " + attachmentFile.getPath());
                    }
                } catch (Exception ex) {
                    Log.add("Exception while exporting: " + ex.getMessage());
                } finally {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                dlgProcessing.dismiss();
                            }
                            catch (Exception ex) {}
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Exports and shares a single account, writing only that account to a file named after it.
     */
    public void exportAndSendAsynchronously(final Activity activity, Account account, boolean bAllPictures) {
        try {
            exportAndSendFileAsynchronously(activity, account.getName(), bAllPictures, account);
        }
        catch (Exception ex) {
            Log.add("Exception while exporting account " + account.getName() + ": " + ex.getMessage());
        }
    }

    /**
     * Drive counterpart of the export. It builds and uploads the file on a worker thread via
     * exportAndSendToDriveSynchronously, then reports the result with a toast on the UI thread.
     */
    public void exportAndSendToDrive(final Activity activity, final Account account, final boolean bAllPictures) {
        final File file;

        if (account == null) {
            file = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    activity.getString(R.string.accountsFile),
                    "abcba", true, true);
        }
        else {
            file = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                    account.getName(),
                    "abcba", true, true);
        }

        final DlgProcessing dlgProcessing = new DlgProcessing(activity);

        dlgProcessing.setText(R.string.dialogExportingAccounts);
        dlgProcessing.show();

        new Thread(new Runnable() {
            public void run() {
                // bSuccess is final so the UI-thread runnable can read it.
                final boolean bSuccess = exportAndSendToDriveSynchronously(activity, file, account, bAllPictures);

                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            dlgProcessing.dismiss();

                            if (bSuccess) {
                                Toast.makeText(activity, "File successfully uploaded!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(activity, "Failed to upload file!", Toast.LENGTH_LONG).show();
                            }
                        }
                        catch (Exception ex) {}
                    }
                });
            }
        }).start();
    }

    /**
     * Deletes any old file, writes the database with createDb and uploads it to a fixed Drive
     * folder path under the file's own name. Returns true only when the upload reports success.
     */
    private boolean exportAndSendToDriveSynchronously(Context context, final File file, final Account account, final boolean bAllPictures)
    {
        boolean bUploaded = false;

        try {
            if (file.exists()) {
                file.delete();
            }

            boolean bCreated = createDb(file.getPath(), bAllPictures, account);

            if (bCreated) {
                Log.add("backup event \"" + (account != null ? account.getName() : "") + "\"");
                DriveRestManager driveRestManager = new DriveRestManager(context);

                // oResult carries the success flag of the update-or-create call.
                if (!driveRestManager.updateOrCreatePathSynchronously(file, null, "/Abcba", file.getName(), false).oResult) {
                    Log.add("failed to create or update file " + file.getPath() + " to drive folder /Abcba");
                } else {
                    bUploaded = true;
                }
            } else {
                Log.add("failed to create file " + file.getPath());
            }
        } catch (Exception ex) {
            Log.add("Exception while creating the file " + file.getPath() + ": " + ex.getMessage());
        }

        // Backup state is recorded only after a confirmed upload; with a null account (all
        // accounts exported) no account is marked.
        if (bUploaded) {
            // mark the account as backed up and persist it
            if (account != null) {
                account.setBackuped();
                account.insertOrUpdateDb();
            }
            Log.add("backup succeeded");
        }
        else {
            Log.add("backup failed");
        }

        return bUploaded;
    }

    /**
     * Copies the file into the Drive contents' output stream in 1024-byte chunks. read returns -1
     * at the end of the stream, which ends the loop; IO errors are logged.
     */
    private void copyToContents(File bankFile, DriveContents contents) {
        OutputStream outputStream = contents.getOutputStream();
        try {
            InputStream inputStream = new FileInputStream(bankFile);
            int b;
            byte[] buffer = new byte[1024];
            while ((b = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, b);
            }

            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            Log.add("copyToContents exception: "+e.getMessage());
        }
    }

    /**
     * Synchronous entry point for one account. The file is named after the account, so account
     * must be non-null, and the create-and-upload flow runs on the calling thread; exceptions are
     * logged and give false.
     */
    public boolean exportAndSendToDriveSynchronously(Context context, final Account account, boolean bAllPictures) {
        File file = FileManager.getSecureFile(FileManager.Directory.DIR_TMP,
                account.getName(),
                "abcba", false, false);

        boolean bUploaded = false;

        try {
            bUploaded = exportAndSendToDriveSynchronously(context, file, account, bAllPictures);
        }
        catch (Exception ex) {
            Log.add("Exception while exporting to drive: " + ex.getMessage());
        }

        return bUploaded;
    }
}
