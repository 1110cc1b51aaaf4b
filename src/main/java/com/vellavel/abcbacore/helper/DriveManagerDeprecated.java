/*
 * Connects to Google Drive through one GoogleApiClient shared by every instance and uploads local
 * files into slash-separated folder paths, creating or untrashing folders on the way. Each
 * synchronous method first blocks in waitForApiConnection, then chains awaited Drive calls: a
 * folder lookup or creation per path segment, then a query, write and commit of the file. The
 * asynchronous wrappers run those calls on a new thread and report to the listener on the
 * activity's UI thread. Connection failures are resolved through the activity, whose results must
 * be routed back to onActivityResult so that the client reconnects.
 */
package com.vellavel.abcbacore.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class DriveManagerDeprecated implements GoogleApiClient.OnConnectionFailedListener{

    /**
     * Callbacks run on the parent activity's UI thread, and only when an activity was given; a
     * null DriveFile or DriveFolder means the operation failed.
     */
    public interface DriveManagerListener {
        void onFileUploaded(File iSrcFile, String iDriveFileName, DriveFile iDriveFile);
        void onFolderRetrieved(String iFolderName, DriveFolder iDriveFolder);
    }

    /**
     * Static, so all instances and threads share one client; the first instance's init builds it
     * and later instances reuse it.
     */
    private static GoogleApiClient _googleApiClient;

    private GoogleApiClient.ConnectionCallbacks _connectionCallbacks;
    private GoogleApiClient.OnConnectionFailedListener _connectionFailedListener;

    private Activity _parentActivity;
    private Context _context;

    /**
     * Request codes for activity results; isGoogleDriveRequest accepts REQUEST_START through
     * REQUEST_END, which covers both codes, 20000 and 20001.
     */
    private static final int REQUEST_START = 20000;
    private static final int REQUEST_RESOLVE_API_CONNECTION = REQUEST_START; // 20000
    private static final int REQUEST_SHOW_API_ERROR = REQUEST_START + 1; // 20001
    private static final int REQUEST_END = REQUEST_START + 1; // 20001

    /**
     * With an activity, connection failures can be resolved through it and asynchronous results
     * are delivered on its UI thread.
     */
    public DriveManagerDeprecated(Activity iActivity, GoogleApiClient.ConnectionCallbacks iConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener iConnectionFailedListener) {
        _parentActivity = iActivity;
        _context = iActivity;
        _connectionCallbacks = iConnectionCallbacks;
        _connectionFailedListener = iConnectionFailedListener;
        init();
    }

    /**
     * With only a context, onConnectionFailed does nothing and the asynchronous methods never call
     * their listener.
     */
    public DriveManagerDeprecated(Context iContext, GoogleApiClient.ConnectionCallbacks iConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener iConnectionFailedListener) {
        _parentActivity = null;
        _context = iContext;
        _connectionCallbacks = iConnectionCallbacks;
        _connectionFailedListener = iConnectionFailedListener;
        init();
    }

    /**
     * This instance's callbacks, and this instance as failure listener, are registered only when
     * the client does not exist yet. Later instances reuse the client as it was built, so their
     * callbacks are not added. Every call still starts a connect when the client is neither
     * connected nor connecting.
     */
    private void init() {
        if (_googleApiClient == null) {
            GoogleApiClient.Builder builder = new GoogleApiClient.Builder(_context)
                    .addApi(Drive.API)
                    .addScope(Drive.SCOPE_FILE)
                    .addOnConnectionFailedListener(this);
            if (_connectionCallbacks != null) {
                builder.addConnectionCallbacks(_connectionCallbacks);
            }
            _googleApiClient = builder.build();
        }
        if ((!_googleApiClient.isConnected()) && (!_googleApiClient.isConnecting())) {
            _googleApiClient.connect();
        }
    }

    /**
     * Runs the path-based upload on a new thread because it blocks on every Drive call. The
     * listener gets the result, null on failure, on the UI thread, and any exception the listener
     * throws is swallowed.
     */
    public void uploadFileAsynchronously(final File iSrcFile, final String iDriveFolder, final String iDriveFileName, final DriveManagerListener iDriveManagerListener) {
        new Thread(new Runnable() {
          @Override
          public void run() {
              final DriveFile lDriveFile = uploadFileSynchronously(iSrcFile, iDriveFolder, iDriveFileName);
              if (_parentActivity != null) {
                  _parentActivity.runOnUiThread(new Runnable() {
                      @Override
                      public void run() {
                          try {
                              iDriveManagerListener.onFileUploaded(iSrcFile, iDriveFileName, lDriveFile);
                          } catch (Exception e) {
                            // Cannot notify.
                          }
                      }
                  });

              }
          }
      }).start();
    }

    /**
     * Uses the same threading as uploadFileAsynchronously, with the path-based folder lookup.
     */
    public void getOrCreateFolderAsynchronously(final String iFolderName, final DriveManagerListener iDriveManagerListener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final DriveFolder lDriveFolder = getOrCreateFolderSynchronously(iFolderName);
                if (_parentActivity != null) {
                    _parentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                iDriveManagerListener.onFolderRetrieved(iFolderName, lDriveFolder);
                            } catch (Exception e) {
                            // Cannot notify.
                            }
                        }
                    });

                }
            }
        }).start();
    }

    /**
     * A null parent means the Drive root, and each awaited call blocks the caller. The first child
     * matching both the title and the folder MIME type is used, and it is untrashed if it is
     * trashed. A failure to read its metadata or to untrash it is logged, but the folder is still
     * returned. With no match, a folder with that title is created. Returns null if the query or
     * the creation fails or the client is not connected.
     */
    public DriveFolder getOrCreateFolderSynchronously(DriveFolder iParentFolder, String iFolderName) {
        DriveFolder targetFolder = null;
        if (iParentFolder == null) {
            iParentFolder = Drive.DriveApi.getRootFolder(_googleApiClient);
        }
        if (iParentFolder != null) {
            if (waitForApiConnection()) {
                Query query = new Query.Builder()
                        .addFilter(Filters.eq(SearchableField.TITLE, iFolderName))
                        .addFilter(Filters.eq(SearchableField.MIME_TYPE, DriveFolder.MIME_TYPE))
                        .build();
                DriveApi.MetadataBufferResult queryResult = iParentFolder.queryChildren(_googleApiClient, query).await();
                if (queryResult.getStatus().isSuccess()) {
                    if (queryResult.getMetadataBuffer().getCount() > 0) {
                        targetFolder = queryResult.getMetadataBuffer().get(0).getDriveId().asDriveFolder();
                        DriveResource.MetadataResult metadataResult = targetFolder.getMetadata(_googleApiClient).await();
                        if (metadataResult.getStatus().isSuccess()) {
                            if (metadataResult.getMetadata().isTrashed()) {
                                Status untrashStatus = targetFolder.untrash(_googleApiClient).await();
                                if (!untrashStatus.isSuccess()) {
                                    Log.add("Drive: cannot untrash folder '" + iFolderName + "' (try to continue):  " + untrashStatus.getStatusMessage());
                                }
                            }
                        } else {
                            Log.add("Drive: cannot get metadata of folder '" + iFolderName + "' (try to continue):  " + metadataResult.getStatus().getStatusMessage());
                        }
                    } else {
                        MetadataChangeSet changeSet = new MetadataChangeSet.Builder().setTitle(iFolderName).build();
                        DriveFolder.DriveFolderResult createFolderResult = iParentFolder.createFolder(_googleApiClient, changeSet).await();
                        if (createFolderResult.getStatus().isSuccess()) {
                            targetFolder = createFolderResult.getDriveFolder();
                        } else {
                            Log.add("Drive: cannot create folder " + iFolderName);
                        }
                    }
                    // The buffer is released only after the first match's DriveId has been taken
                    // from it.
                    queryResult.getMetadataBuffer().release();
                } else {
                    Log.add("Drive: error while looking for folder " + iFolderName + ": " + queryResult.getStatus().getStatusMessage());
                }
            }
        } else {
            Log.add("Drive: Cannot get parent folder");
        }
        return  targetFolder;
    }

    /**
     * Starts from a null folder so the first segment resolves under the root, then descends one
     * segment at a time; for "a/b" it returns folder b inside a inside the root. The first null
     * stops the walk and is returned.
     */
    public DriveFolder getOrCreateFolderSynchronously(String iDriveFolder) {
        DriveFolder targetFolder = null;
        String[] aFolders = iDriveFolder.split("/");
        if (waitForApiConnection()) {
            for (String strFolderName : aFolders) {
                targetFolder = getOrCreateFolderSynchronously(targetFolder, strFolderName);
                if (targetFolder == null) {
                    break;
                }
            }
        }
        return  targetFolder;
    }

    /**
     * The first child whose title matches, whatever its type, is overwritten: it is opened
     * write-only, filled from the local file and committed. Without a match, new contents are
     * filled and a file is created with that title and the application/octet-stream MIME type.
     * Returns the file, or null on any failure, and each failure is logged.
     */
    public DriveFile uploadFileSynchronously(File iSrcFile, DriveFolder iDriveFolder, String iDriveFileName) {
        DriveFile driveFile = null;
        if (waitForApiConnection()) {
            Query query = new Query.Builder().addFilter(Filters.eq(SearchableField.TITLE, iDriveFileName)).build();
            DriveApi.MetadataBufferResult queryResult = iDriveFolder.queryChildren(_googleApiClient, query).await();
            if (queryResult.getStatus().isSuccess()) {
                if (queryResult.getMetadataBuffer().getCount() > 0) {
                    DriveFile foundFile = queryResult.getMetadataBuffer().get(0).getDriveId().asDriveFile();
                    DriveApi.DriveContentsResult openContentsResult = foundFile.open(_googleApiClient, DriveFile.MODE_WRITE_ONLY, null).await();
                    if (openContentsResult.getStatus().isSuccess()) {
                        DriveContents driveContents = openContentsResult.getDriveContents();
                        try {
                            copyToContents(iSrcFile, driveContents);
                            com.google.android.gms.common.api.Status commitContentsResult = driveContents.commit(_googleApiClient, null).await();
                            if (commitContentsResult.isSuccess()) {
                                driveFile = foundFile;
                            } else {
                                Log.add("Drive: file '" + iDriveFileName + "' found but error while updating it: " + commitContentsResult.getStatusMessage());
                            }
                        } catch (IllegalStateException ex) {
                            Log.add("Drive: file '" + iDriveFileName + "' found but error while updating it: " + ex.getMessage());
                        }
                    } else {
                        Log.add("Drive: file '" + iDriveFileName + "' found but cannot be opened for writting: " + openContentsResult.getStatus().getStatusMessage());
                    }
                } else {
                    try {
                        DriveApi.DriveContentsResult contentsResult = Drive.DriveApi.newDriveContents(_googleApiClient).await();
                        if (contentsResult.getStatus().isSuccess()) {
                            copyToContents(iSrcFile, contentsResult.getDriveContents());
                            MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                                    .setMimeType("application/octet-stream")
                                    .setTitle(iDriveFileName)
                                    .build();
                            DriveFolder.DriveFileResult fileResult = iDriveFolder.createFile(_googleApiClient, changeSet, contentsResult.getDriveContents()).await();
                            if (fileResult.getStatus().isSuccess()) {
                                driveFile = fileResult.getDriveFile();
                            } else {
                                Log.add("Drive: error while creating file '" + iDriveFileName + "': " + fileResult.getStatus().getStatusMessage());
                            }
                        } else {
                            Log.add("Drive: error while creating file content: " + contentsResult.getStatus().getStatusMessage());
                        }
                    } catch (Exception ex) {
                        Log.add("Drive: exception while creating the file '" + iDriveFileName + "': " + ex.getMessage());
                    }
                }
                queryResult.getMetadataBuffer().release();
            } else {
                Log.add("Drive: error while looking for file " + iDriveFileName + ": " + queryResult.getStatus().getStatusMessage());
            }
        }
        return driveFile;
    }

    /**
     * Resolves the folder path the same way as getOrCreateFolderSynchronously(String) and uploads
     * only if every segment resolved.
     */
    public DriveFile uploadFileSynchronously(File iSrcFile, String iDriveFolder, String iDriveFileName) {
        DriveFile driveFile = null;
        String[] aFolders = iDriveFolder.split("/");
        if (waitForApiConnection()) {
            DriveFolder targetFolder = null;
            for (String strFolderName : aFolders) {
                targetFolder = getOrCreateFolderSynchronously(targetFolder, strFolderName);
                if (targetFolder == null) {
                    break;
                }
            }
            if (targetFolder != null) {
                driveFile = uploadFileSynchronously(iSrcFile, targetFolder, iDriveFileName);
            }
        }
        return driveFile;
    }

    /**
     * setParents gets a set holding only the target, so the resource ends with that folder as its
     * sole parent. Returns true only when the awaited call succeeds.
     */
    public boolean moveResourceSynchronously(DriveResource iDriveResource, DriveFolder iTargetDriveFolder) {
        boolean success = false;
        Set<DriveId> driveIdsToAdd = new HashSet<>();
        driveIdsToAdd.add(iTargetDriveFolder.getDriveId());
        if (waitForApiConnection()) {
            Status moveResult = iDriveResource.setParents(_googleApiClient, driveIdsToAdd).await();
            if (moveResult.isSuccess()) {
                success = true;
            } else {
                Log.add("Drive: error while moving resource: " + moveResult.getStatusMessage());
            }
        }
        return success;
    }

    /**
     * Both the error-dialog request and the resolution request reconnect on RESULT_OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (((requestCode == REQUEST_SHOW_API_ERROR) || (requestCode == REQUEST_RESOLVE_API_CONNECTION)) && (resultCode == Activity.RESULT_OK)) {
            // Reconnects the shared client after the user has resolved the error or dismissed the
            // dialog with RESULT_OK.
            _googleApiClient.connect();
        }
    }

    /**
     * Copies in 1 KB chunks. An IOException closes the streams, discards the contents and is
     * rethrown as an IllegalStateException, so nothing is committed.
     */
    private void copyToContents(File iSrcFile, DriveContents driveContents) {
        OutputStream os = driveContents.getOutputStream();
        FileInputStream ins = null;
        try {
            ins = new FileInputStream(iSrcFile);
            byte[] buffer = new byte[1024];
            int bytes;

            // read returns -1 at end of file, which ends the loop. Both streams are closed here on
            // success, and the IOException branch closes them otherwise.
            while ((bytes = ins.read(buffer))>0) {
                os.write(buffer, 0, bytes);
            }
            ins.close();
            os.close();

        } catch (IOException e) {
            closeQuietly(ins);
            closeQuietly(os);
            driveContents.discard(_googleApiClient);
            throw new IllegalStateException("Cannot copy " + iSrcFile.getName() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Close errors are ignored because this only runs while an earlier IOException is already
     * being turned into an exception.
     */
    private static void closeQuietly(Closeable iCloseable) {
        if (iCloseable != null) {
            try {
                iCloseable.close();
            } catch (IOException e) {
                // Nothing more to do.
            }
        }
    }

    /**
     * Blocks the calling thread and polls every 500 ms while the client is connecting. It returns
     * true only if the client ends up connected; a null client gives false. An interrupt is
     * printed and ends the polling.
     */
    private boolean waitForApiConnection() {
        boolean lConnected = false;
        if (_googleApiClient != null) {
            while (_googleApiClient.isConnecting()) {
                try {
                    synchronized (this) {
                        wait(500);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Restores the interrupt flag so the calling thread still sees it after the
                    // loop ends.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            if (_googleApiClient.isConnected()) {
                lConnected = true;
            } else {
                Log.add("Drive: error, api not connected");
            }
        }
        return lConnected;
    }

    /**
     * Runs only on the instance that built the shared client, since only that one is registered.
     * Without an activity it does nothing. Otherwise it forwards to the external listener first,
     * then starts the library's resolution flow or shows its error dialog. Both report back
     * through onActivityResult with the request codes above.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (_parentActivity != null) {
            if (_connectionFailedListener != null) {
                _connectionFailedListener.onConnectionFailed(result);
            }
            if (result.hasResolution()) {
                try {
                    Log.add("Start resolution for Google Drive connection from ActAccountList");
                    result.startResolutionForResult(_parentActivity, REQUEST_RESOLVE_API_CONNECTION);
                } catch (IntentSender.SendIntentException ex) {
                    Log.add("Unable to start resolution: " + ex.getMessage());
                }
            } else {
                Log.add("Show error dialog to the user from ActAccountList");
                GoogleApiAvailability.getInstance().getErrorDialog(_parentActivity, result.getErrorCode(), REQUEST_SHOW_API_ERROR).show();
            }
        }
    }

    /**
     * Lets an activity tell whether a result code belongs here before passing the result to
     * onActivityResult.
     */
    public static boolean isGoogleDriveRequest(int requestCode) {
        return (requestCode >= REQUEST_START) && (requestCode <= REQUEST_END);
    }
}
