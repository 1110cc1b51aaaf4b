/*
 * Opens, creates and shares the app's SQLite file, and hands schema creation, upgrade and
 * downgrade to a fixed list of per-table handlers. Every open method stores its handle in one
 * shared field, and close() closes whichever database was opened last. After a database opened
 * through open() is closed, its file length is kept for getSize(). send() relies on that
 * open-then-close step to learn the file path before copying and sharing the file.
 */
package com.vellavel.abcbacore.db;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.widget.Toast;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.helper.FileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Db extends SQLiteOpenHelper {

    private static final int DB_VERSION = 31;
    private static final String DB_NAME = "abcba.db";

    /**
     * Table handlers in the order the constructor adds them; onCreate, onUpgrade and onDowngrade
     * walk this list front to back.
     */
    private List<DbTable> _gTables = new ArrayList<>();
    private SQLiteDatabase _db = null;
    private long _size = 0;
    private boolean _updateSize = false;

    public Db(Context context) {
        super(context, DB_NAME, null, DB_VERSION);

        _gTables.add(new DbCurrency());
        _gTables.add(new DbAccount());
        _gTables.add(new DbFriend());
        _gTables.add(new DbOperation());
        _gTables.add(new DbCategory());
        _gTables.add(new DbAllotment());
        _gTables.add(new DbRefundPreference());
        _gTables.add(new DbReceipt());
        _gTables.add(new DbRecurrence());
    }

    public long getSize() {
        return _size;
    }

    public SQLiteDatabase open(boolean isReadOnly) {
        if (isReadOnly) {
            _db = this.getReadableDatabase();
        } else {
            _db = this.getWritableDatabase();
        }
        // Marks the handle as the app's own file so the next close() records its size; the
        // external openers leave this flag as it is.
        _updateSize = true;
        return _db;
    }

    public SQLiteDatabase openExternal(String path) {

        _db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        return _db;
    }

    public SQLiteDatabase createExternal(String path) {

        _db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        // Stamping the current version before onCreate makes table readers that choose their
        // columns from getVersion(), such as DbAllotment.getAll, read every column from this file.
        _db.setVersion(DB_VERSION);
        onCreate(_db);
        return _db;
    }

    @Override
    public void close() {
        if (_db != null) {
            _db.close();
            // The length is read only after the handle is closed and only when open() set the
            // flag; clearing the flag keeps later closes from overwriting the stored size.
            if (_updateSize) {
                File file = new File(_db.getPath());
                _size = file.length();
                _updateSize = false;
            }
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (DbTable table : _gTables) {
            table.onCreate(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (DbTable table : _gTables) {
            table.onUpgrade(db, oldVersion);
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (DbTable table : _gTables) {
            table.onDowngrade(db, oldVersion);
        }
    }

    public void send(final Activity sender) {
        // Opening read-only here only serves to learn the file path, and the close also refreshes
        // getSize(); nothing is shared if the file does not exist.
        File fileDb = new File(open(true).getPath());
        close();
        if (fileDb.exists()) {
            // The shared stream points at a copy in FileManager's temporary directory, exposed
            // through a content URI with read permission granted to the receiving app.
            File destFile = FileManager.getSecureFile(FileManager.Directory.DIR_TMP, sender.getString(R.string.accountsFile), "abcba", true, true);
            try {
                FileManager.copy(fileDb, destFile);
                Uri uri = FileManager.getUriForFile(sender, destFile);
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                sender.startActivity(intent);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showToast(sender, e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                showToast(sender, e.toString());
            } catch (ActivityNotFoundException e) {
                showToast(sender, sender.getString(R.string.toastNoApplicationToShare));
            }
        }
    }

    private static void showToast(final Activity sender, final String message) {
        // Posting to the UI thread lets send() report failures even when it runs off the main
        // thread.
        sender.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(sender, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

}
