/*
 * Connects to Google Drive through Google Sign-In and then runs blocking folder and file
 * operations on that connection. Either requestSignIn followed by the activity forwarding its
 * result to onActivityResult, or requestSilentSignIn, obtains a signed-in account and stores a
 * DriveResourceClient. isConnecting stays true while that is pending, and waitWhileConnecting
 * polls it until sign-in ends. Once connected, the folder and file methods each wait on a Drive
 * task with Tasks.await and report failure by returning null or false. Local file content is
 * passed as a content Uri and read through the context's ContentResolver.
 */
package com.vellavel.abcbacore.helper;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Holds at most one Drive connection; each sign-in call replaces the client, the context and the
 * connecting state of the previous one.
 */
public class DriveApiManager {

    /**
     * The activity and request code are set only by interactive sign-in and cleared by silent
     * sign-in; onActivityResult and revokeAndSign rely on them.
     */
    private Activity        _activity = null;
    private int             _activityRequestCode = 0;
    private Context         _context;
    private DriveResourceClient _driveResourceClient = null;
    /**
     * True from the start of a pending sign-in until its result has been handled, whether it
     * succeeded or failed; waitWhileConnecting polls this flag.
     */
    private boolean         _connecting = false;

    /**
     * Wraps an android.net.Uri whose field only this outer class reads, so callers build one
     * through getUri and pass it back to createFile or updateFileContent.
     */
    public class Uri {
        private android.net.Uri _uri;
    }

    public Uri getUri(android.net.Uri uri) {
        Uri myUri = new Uri();
        myUri._uri = uri;
        return myUri;
    }

    /**
     * _context is null until one of the sign-in methods has run, so call this after signing in;
     * the Uri returned must be openable by the ContentResolver used in copyToContents.
     */
    public Uri getUri(File file) {
        // get external uri
        Uri uri = new Uri();
        uri._uri = FileManager.getUriForFile(_context, file);
        return uri;
    }

    //region Connect/Disconnect api manager

    public void requestSignIn(Activity activity, int activityRequestCode) {

        // The old client is cleared first, so isConnected reports false until this sign-in
        // completes.
        _driveResourceClient = null;

        _context = activity;
        _activity = activity;
        _activityRequestCode = activityRequestCode;
        _connecting = true;

        GoogleSignInClient googleSignInClient = buildGoogleSignInClient(activity);

        // The result of the sign-in Intent is handled by onActivityResult().
        _activity.startActivityForResult(googleSignInClient.getSignInIntent(), _activityRequestCode);
    }

    /**
     * Returns true when the request code is the one used for sign-in, meaning the result was
     * consumed whatever its outcome; false lets the activity handle its other requests.
     */
    public boolean onActivityResult(int requestCode, int resultCode) {

        if (requestCode == _activityRequestCode) {
            if (resultCode == Activity.RESULT_OK) {

                // connect to Drive
                try {
                    GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(_activity);
                    // On the revoke path _connecting is left true, because revokeAndSign ends by
                    // calling requestSignIn again, which sets it once more.
                    if (isRevokeNeeded(googleSignInAccount)) {
                        revokeAndSign();
                    }
                    else {
                        _driveResourceClient = Drive.getDriveResourceClient(_activity, googleSignInAccount);
                        _connecting = false;
                    }
                }
                catch (Exception e) {
                    Log.add("DriveApiManager: failed to get resource client: " + e.getMessage());
                    e.printStackTrace();
                    _connecting = false;
                }
            }
            else {
                // A cancelled or failed sign-in leaves no client, so waiters stop and see
                // isConnected false.
                _connecting = false;
            }

            return true;
        }

        return false;
    }

    /**
     * Example: a granted scope string ending in auth/drive, meaning full Drive access, returns
     * true. The drive.file scope requested by buildGoogleSignInClient does not end that way, so it
     * alone never triggers a revoke.
     */
    boolean isRevokeNeeded(GoogleSignInAccount googleSignInAccount) {
        // if current access has extra scope, request a new access
        Set<Scope> scopes = googleSignInAccount.getGrantedScopes();

         for (Scope scope : scopes) {
            String scopeString = scope.toString();
            if (scopeString.endsWith("auth/drive")) {
                return true;
            }
        }

        return false;
   }


    public void revokeAndSign() {
        Log.add("DriveApiManager: revoke is needed: revoke then sign in again");
        GoogleSignInClient googleSignInClient = buildGoogleSignInClient(_context);
        // The listener runs whether the revoke succeeded or failed, so interactive sign-in
        // restarts in both cases, using the stored activity and request code.
        Task<Void> task = googleSignInClient.revokeAccess();
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                requestSignIn(_activity, _activityRequestCode);
            }
        });
    }

    /**
     * Signs in without UI; there is no activity result, so completion is handled here by a task
     * listener.
     */
    public void requestSilentSignIn(final Context context) {

        _activity = null;
        _activityRequestCode = 0;
        _driveResourceClient = null;

        _context = context;
        _connecting = false;

        GoogleSignInClient googleSignInClient = buildGoogleSignInClient(context);
        Task<GoogleSignInAccount> task = googleSignInClient.silentSignIn();
        // The task may already have succeeded when a valid account is cached; then the client is
        // set at once and _connecting stays false.
        if (task.isSuccessful()) {
            // The signed in account is stored in the task's result.
            GoogleSignInAccount googleSignInAccount = task.getResult();
            _driveResourceClient = Drive.getDriveResourceClient(_context, googleSignInAccount);
        }
        else {
            // Set before the listener is registered, so a thread already in waitWhileConnecting
            // keeps waiting until the listener has run.
            _connecting = true;
            task.addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
                @Override
                public void onComplete(Task<GoogleSignInAccount> task) {
                    try {
                        // The signed in account is stored in the task's result.
                        GoogleSignInAccount googleSignInAccount = (task.getResult(ApiException.class));
                        _driveResourceClient = Drive.getDriveResourceClient(_context, googleSignInAccount);
                    } catch (ApiException apiException) {
                        String message = apiException.getMessage();
                        Log.add("DriveApiManager: failed to sign in: " + message);
                    }
                    catch (Throwable throwable) {
                        String message = throwable.getMessage();
                        Log.add("DriveApiManager: failed get root folder: " + message);
                    }
                    finally {
                        // Runs after success and after each failure, so waiters are always
                        // released.
                        _connecting = false;
                    }
                }
            });
        }
    }

    /** * Build a Google SignIn client with Drive scope.  */
    public  static GoogleSignInClient buildGoogleSignInClient(Context context) {
        // Requests the default sign-in plus only the Drive file scope, which limits access to
        // files the app created or opened.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .build();
        return GoogleSignIn.getClient(context, signInOptions);
    }

    // endregion

    // region Get connection properties
    public boolean isConnecting() {
        return _connecting;
    }

    /**
     * wait(500) serves as a timed pause, since nothing here calls notify. Task listeners run on
     * the main thread by default, so call this from another thread, or _connecting is never
     * cleared. An interrupt restores the thread's flag and ends the wait early; the result is
     * whatever isConnected reports then.
     */
    public boolean waitWhileConnecting() {
        // wait until connection establish
        while (isConnecting()) {
            try {
                synchronized (this) {
                    this.wait(500);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                break;
            }
        }
        return isConnected();
    }

    public boolean isConnected() {
        return _driveResourceClient != null;
    }

    public DriveResourceClient getDriveResourceClient() {
        return _driveResourceClient;
    }

    //endregion

    // region folder manage
    public DriveFolder getRootFolder() {
        // get root folder
        DriveFolder rootFolder = null;
        try {
            // Tasks.await blocks and throws IllegalStateException on the main thread, so this and
            // the other Drive methods below must run on a background thread after a successful
            // connection; without a connection getDriveResourceClient returns null.
            rootFolder = Tasks.await(getDriveResourceClient().getRootFolder());
        } catch (ExecutionException e) {
            String message = e.getMessage();
            Log.add("DriveApiManager: failed get root folder: " + message);
            e.printStackTrace();
            rootFolder = null;
        } catch (InterruptedException e) {
            String message = e.getMessage();
            Log.add("DriveApiManager: failed get root folder: " + message);
            e.printStackTrace();
            rootFolder = null;
        }

        return rootFolder;
    }

    /**
     * Looks only at the direct children of parentFolder whose title matches exactly, and returns
     * the first one that is a folder and not trashed; returns null if there is none or the query
     * fails.
     */
    public DriveFolder getFolderByName(DriveFolder parentFolder, String folderName) {
        DriveFolder folder = null;
        // query children having this title
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, folderName))
                .build();
        MetadataBuffer metadataBuffer = null;
        try {
            metadataBuffer = Tasks.await(getDriveResourceClient().queryChildren(parentFolder, query));
        } catch (ExecutionException e) {
            String message = e.getMessage();
            Log.add("DriveApiManager: failed get folder " + folderName + ": " + message);
            e.printStackTrace();
            metadataBuffer = null;
        } catch (InterruptedException e) {
            String message = e.getMessage();
            Log.add("DriveApiManager: failed get folder " + folderName + ": " + message);
            e.printStackTrace();
            metadataBuffer = null;
        }

        // A failed query gives a count of 0, so the loop is skipped and null is returned.
        int count = metadataBuffer != null ? metadataBuffer.getCount() : 0;
        for (int i = 0; i < count && folder == null; i++) {
            Metadata metadata = metadataBuffer.get(i);
            if (metadata.isFolder() && !metadata.isTrashed()) {
                folder = metadata.getDriveId().asDriveFolder();
            }
        }
        if (metadataBuffer != null) {
            // The buffer is released only after the DriveFolder has been taken from it.
            metadataBuffer.release();
        }

        return folder;
    }

    /**
     * Does not look for an existing folder first; Drive allows duplicate titles, so calling
     * getFolderByName beforehand avoids creating a second folder with the same name.
     */
    public DriveFolder createFolder(DriveFolder parentFolder, String folderName) {
        MetadataChangeSet changeSet =
                new MetadataChangeSet.Builder()
                        .setTitle(folderName)
                        .build();

        DriveFolder newFolder = null;
        try {
            newFolder = Tasks.await(getDriveResourceClient().createFolder(parentFolder, changeSet));
            if (newFolder == null) {
                Log.add("DriveApiManager: failed create folder " + folderName);
            }
        } catch (ExecutionException e) {
            Log.add("DriveApiManager: failed create folder " + folderName + ": " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.add("DriveApiManager: failed create folder " + folderName + ": " + e.getMessage());
            e.printStackTrace();
        }

        return newFolder;
    }

    //endregion

    // region file manage

    public DriveFile getFileByName(DriveFolder folder, String fileName) {
        DriveFile file = null;

        // get files matching query
        Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, fileName)).build();
        MetadataBuffer metadataBuffer = null;
        try {
            metadataBuffer = Tasks.await(getDriveResourceClient().queryChildren(folder, query));
        } catch (ExecutionException e) {
            Log.add("DriveApiManager: failed get file " + fileName + ": " + e.getMessage());
            e.printStackTrace();
            metadataBuffer = null;
        } catch (InterruptedException e) {
            Log.add("DriveApiManager: failed get file " + fileName + ": " + e.getMessage());
            e.printStackTrace();
            metadataBuffer = null;
        }

        int count = metadataBuffer != null ? metadataBuffer.getCount() : 0;
        for (int i = 0; i < count && file == null; i++) {
            Metadata metadata = metadataBuffer.get(i);
            // Folders and trashed items are skipped, so a folder with the same title is never
            // returned as the file.
            if (!metadata.isFolder() && !metadata.isTrashed()) {
                file = metadata.getDriveId().asDriveFile();
            }
        }
        if (metadataBuffer != null) {
            metadataBuffer.release();
        }

        return file;
    }

    /**
     * Creates new contents, fills them from fileUri, then creates the file in folder with that
     * title. Returns null if any step fails, and may add a duplicate if a file with this title
     * already exists.
     */
    public DriveFile createFile(final DriveFolder folder, final String fileName, Uri fileUri) {
        DriveFile file = null;
        try {
            // create contents
            DriveContents contents = Tasks.await(getDriveResourceClient().createContents());
            if (contents != null) {

                try {
                    copyToContents(fileUri, contents);
                } catch (RuntimeException e) {
                    // Discarding releases the unused contents, so no file is created with partial
                    // data.
                    getDriveResourceClient().discardContents(contents);
                    return null;
                }

                // The octet-stream type makes Drive store the file as opaque binary whatever its
                // real format.
                MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                        .setMimeType("application/octet-stream")
                        .setTitle(fileName)
                        .build();

                file = Tasks.await(getDriveResourceClient().createFile(folder, changeSet, contents));
                if (file == null) {
                    Log.add("DriveApiManager: failed create file" + fileName);
                }
            }
        } catch (ExecutionException e) {
            Log.add("DriveApiManager: failed create file" + fileName + ": " + e.getMessage());
            e.printStackTrace();
        } catch (InterruptedException e) {
            Log.add("DriveApiManager: failed create file" + fileName + ": " + e.getMessage());
            e.printStackTrace();
        }

        return file;
    }

    /**
     * Overwrites the whole content of an existing file and also stars it and sets its last-viewed
     * date. Returns false when a Drive call or reading the local file fails.
     */
    boolean updateFileContent(DriveFile file, Uri fileUri) {

        try {
             // get content to update
            DriveContents contents = Tasks.await(getDriveResourceClient().openFile(file, DriveFile.MODE_WRITE_ONLY));

            try {
                copyToContents(fileUri, contents);
            } catch (RuntimeException e) {
                getDriveResourceClient().discardContents(contents);
                return false;
            }

            MetadataChangeSet changeSet =
                    new MetadataChangeSet.Builder()
                            .setStarred(true)
                            .setLastViewedByMeDate(new Date())
                            .build();

            // Neither the new bytes nor the metadata change take effect until this commit
            // succeeds.
            Tasks.await(getDriveResourceClient().commitContents(contents, changeSet));

        } catch (ExecutionException e) {
            Log.add("DriveApiManager: failed to update file content: " + e.getMessage());
            e.printStackTrace();
            return false;
        } catch (InterruptedException e) {
            Log.add("DriveApiManager: failed to update file content: " + e.getMessage());
            e.printStackTrace();
            return false;
        }

        return true;
    }

    boolean downloadFileContent(DriveFile file, Uri fileUri) {
        return false;
    }

    // private helper methods
    private void copyToContents(Uri fileUri, DriveContents contents) {

        // write content into output stream until reached end of stream
        OutputStream outputStream = contents.getOutputStream();

        InputStream inputStream = null;
        try {
            //set up file transaction
            inputStream = _context.getContentResolver().openInputStream(fileUri._uri);
            // The file is copied in chunks of up to 1024 bytes. Example: a 2500-byte file is
            // written as 1024, 1024 and 452 bytes, then read returns -1 and the loop ends.
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, len);
            }
            // The output stream is closed here, before the caller commits or creates the file; the
            // close calls in finally then have no effect, because closing an already closed
            // Closeable does nothing.
            inputStream.close();
            outputStream.close();
        }
        catch (IOException e) {
            // The exception is logged and passed on as unchecked, so the caller does not send
            // partial content.
            Log.add("DriveApiManager: copyToContents exception: " + e.getMessage());
            throw new RuntimeException(e);
        }
        finally {
            closeQuietly(inputStream);
            closeQuietly(outputStream);
        }
    }

    /**
     * Accepts null because openInputStream may have thrown before inputStream was assigned;
     * IOExceptions on close are dropped so they cannot hide an earlier exception.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

    //endregion
}
