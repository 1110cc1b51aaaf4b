/*
 * Wraps the Google Drive REST v3 client for an Android app. Callers describe folder, file,
 * permission and trash operations as Action objects, either asynchronously with a listener or
 * synchronously, in which case the filled Action is returned. Every request is appended to
 * _ongoingOperations, and executeOngoingOperation runs the newest entry. It first checks Play
 * services, a chosen account and the network, then dispatches on iActionType to a private worker
 * that calls _service and writes results into the Action's o fields. Compound workers call the
 * synchronous helpers with aOnThread set, so their nested actions pass through the same list. The
 * account name and a registration flag persist in SharedPreferences, and account picking or
 * authorization resume the queue through onActivityResult.
 */
package com.vellavel.abcbacore.helper;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.vellavel.abcbacore.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.Permission;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Holds one credential and one Drive service per instance. The Activity constructor enables
 * dialogs, the account picker, authorization screens and listener callbacks. The Context
 * constructor leaves all of these out, and those paths log or set flags instead.
 */
public class DriveRestManager
{
    /**
     * The static accessors all open this preference file with MODE_PRIVATE, so every instance in
     * the app reads and writes the same stored account and registration flag.
     */
    private static final String PREF_NAME = "DriveRestManager";
    private static final String PREF_REGISTRATION_NEEDED = "Register";
    private static final String PREF_ACCOUNTNAME = "Account";
    /**
     * Only the drive.file scope is requested, which limits access to files the app itself creates
     * or opens.
     */
    private static final String[] SCOPES = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Codes passed to startActivityForResult. isGoogleDriveRequest accepts REQUEST_START to
     * REQUEST_START + 5 inclusive, so any new code must stay inside that range to be recognised as
     * belonging here.
     */
    private static final int REQUEST_START = 10000;
    private static final int REQUEST_RESOLVE_API_CONNECTION = REQUEST_START;
    private static final int REQUEST_ACCOUNT_PICKER = REQUEST_START + 2;
    private static final int REQUEST_AUTHORIZATION = REQUEST_START + 3;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = REQUEST_START + 4;

    /**
     * Selects the worker in executeOngoingOperation. Each value expects a particular Action class,
     * for example ACT_GETFOLDER expects GetFile. A request built with a mismatched class makes the
     * cast in the switch throw ClassCastException.
     */
    public enum ActionType
    {
        ACT_NONE,
        ACT_SIGNIN,
        ACT_SETPERMISSION,
        ACT_GETFOLDER,
        ACT_CREATEFOLDER,
        ACT_GETORCREATEFOLDER,
        ACT_GETORCREATEFOLDERS,
        ACT_UNTRASHFILE,
        ACT_GETFILE,
        ACT_DOWNLOADFILE,
        ACT_GETANDDOWNLOADFILE,
        ACT_CREATEFILE,
        ACT_UPDATEFILE,
        ACT_UPDATEORCREATEFILE,
        ACT_UPDATEORCREATEPATH,
        ACT_TRASHFILE,
        ACT_DELETEFILE,
        ACT_GETANDTRASHFILE,
        ACT_GETANDDELETEFILE,
    }

    /**
     * Base request record. The i fields are set at construction and oResult is written by
     * executeOngoingOperation. oResult starts false and stays false if the action never runs or
     * throws.
     */
    public class Action
    {
        public ActionType iActionType;
        public DriveManagerListener iListener;
        public boolean oResult;

        public Action(ActionType iActionType, DriveManagerListener iListener)
        {
            this.iActionType = ActionType.ACT_NONE;
            this.iActionType = iActionType;
            this.iListener = iListener;
            oResult = false;
        }

        /**
         * Used only in the log line written when a worker throws IOException; each subclass
         * appends the identifiers it carries.
         */
        public String dumpForError()
        {
            return "error while executing action " + iActionType;
        }
    }

    /**
     * Carries just a file id; used for setting the public permission, trashing, untrashing and
     * deleting by id.
     */
    public class ActionOnFileId extends Action
    {
        public String iFileId;

        public ActionOnFileId(ActionType iActionType, String iFileId, DriveManagerListener iListener)
        {
            super(iActionType, iListener);
            this.iFileId = iFileId;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", fileid=" + iFileId;
        }
    }

    /**
     * Name lookup under a parent, shared by ACT_GETFOLDER and ACT_GETFILE. oFileId stays null when
     * nothing matches, even though oResult is then true.
     */
    public class GetFile extends Action
    {
        public String iParentFolderId;
        public String iFileName;
        public String oFileId;

        public GetFile(ActionType iActionType, String iParentFolderId, String iFileName, DriveManagerListener iListener)
        {
            super(iActionType, iListener);
            this.iParentFolderId = iParentFolderId;
            this.iFileName = iFileName;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", parentFolderId=" + iParentFolderId + ", fileName=" + iFileName;
        }
    }

    /**
     * iOutputFile is replaced only after a complete download; see downloadFileSynchronously.
     */
    public class DownloadFile extends Action
    {
        public String iFileId;
        public File iOutputFile;

        public DownloadFile(String iFileId, File iOutputFile, DriveManagerListener iListener)
        {
            super(ActionType.ACT_DOWNLOADFILE, iListener);
            this.iFileId = iFileId;
            this.iOutputFile = iOutputFile;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", fileid=" + iFileId;
        }
    }

    /**
     * Resolves iFileName under iParentFolderId, then downloads the first match into iOutputFile.
     * No field records the id that was found.
     */
    public class GetAndDownloadFile extends Action
    {
        public String iParentFolderId;
        public String iFileName;
        public File iOutputFile;

        public GetAndDownloadFile(String iParentFolderId, String iFileName, File iOutputFile, DriveManagerListener iListener)
        {
            super(ActionType.ACT_GETANDDOWNLOADFILE, iListener);
            this.iParentFolderId = iParentFolderId;
            this.iFileName = iFileName;
            this.iOutputFile = iOutputFile;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", parentFolderId=" + iParentFolderId + ", fileName=" + iFileName;
        }
    }

    /**
     * Shared by ACT_CREATEFOLDER and ACT_GETORCREATEFOLDER. oFolderId receives the id of the
     * created or found folder.
     */
    public class GetOrCreateFolder extends Action
    {
        public String iParentFolderId;
        public String iFolderName;
        public boolean iSetPublic;
        public String oFolderId;

        public GetOrCreateFolder(ActionType iActionType, String iParentFolderId, String iFolderName, boolean iSetPublic, DriveManagerListener iListener)
        {
            super(iActionType, iListener);
            this.iParentFolderId = iParentFolderId;
            this.iFolderName = iFolderName;
            this.iSetPublic = iSetPublic;
            // A null or empty parent becomes the Drive alias root, the top of the user's Drive.
            // Because of this, a null parent given to getOrCreateFoldersSynchronously also
            // resolves to root for the first path segment, since each segment is built as one of
            // these objects.
            if(iParentFolderId == null || iParentFolderId.isEmpty())
                this.iParentFolderId = "root";
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", parentFolderId=" + iParentFolderId + ", folderName=" + iFolderName;
        }
    }

    /**
     * iFolderPath is a slash-separated chain of folder names. oLastFolderId ends as the id of the
     * deepest non-empty segment reached.
     */
    public class GetOrCreateFolders extends Action
    {
        public String iParentFolderId;
        public String iFolderPath;
        public boolean iSetLastFolderPublic;
        public String oLastFolderId;

        public GetOrCreateFolders(String iParentFolderId, String iFolderPath, boolean iSetLastFolderPublic, DriveManagerListener iListener)
        {
            super(ActionType.ACT_GETORCREATEFOLDERS, iListener);
            this.iParentFolderId = iParentFolderId;
            this.iFolderPath = iFolderPath;
            this.iSetLastFolderPublic = iSetLastFolderPublic;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", folderPath=" + iFolderPath;
        }
    }

    /**
     * Replaces the content of the existing file iFileId with the bytes of iInputFile.
     */
    public class UpdateFile extends Action
    {
        public File iInputFile;
        public String iFileId;

        public UpdateFile(File iInputFile, String iFileId, DriveManagerListener iListener)
        {
            super(ActionType.ACT_UPDATEFILE, iListener);
            this.iInputFile = iInputFile;
            this.iFileId = iFileId;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", fileid=" + iFileId;
        }
    }

    /**
     * Used for ACT_CREATEFILE, which uploads without a lookup, and ACT_UPDATEORCREATEFILE, which
     * first searches for iFileName. oFileId receives the resulting id.
     */
    public class UpdateOrCreateFile extends Action
    {
        public File iInputFile;
        public String iParentFolderId;
        public String iFileName;
        public String oFileId;

        public UpdateOrCreateFile(ActionType iActionType, File iInputFile, String iParentFolderId, String iFileName, DriveManagerListener iListener)
        {
            super(iActionType, iListener);
            this.iInputFile = iInputFile;
            this.iParentFolderId = iParentFolderId;
            this.iFileName = iFileName;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", inputFile=" + iInputFile.getAbsolutePath() + ", parentFolderId=" + iParentFolderId + ", fileName=" + iFileName;
        }
    }

    /**
     * Combines GetOrCreateFolders on iFolderPath with UpdateOrCreateFile in the deepest folder.
     * oLastFolderId and oFileId are filled as far as the steps succeed.
     */
    public class UpdateOrCreatePath extends Action
    {
        public File iInputFile;
        public String iParentFolderId;
        public String iFolderPath;
        public String iFileName;
        public boolean iSetLastFolderPublic;
        public String oFileId;
        public String oLastFolderId;

        public UpdateOrCreatePath(File iInputFile, String iParentFolderId, String iFolderPath, String iFileName, boolean iSetLastFolderPublic, DriveManagerListener iListener)
        {
            super(ActionType.ACT_UPDATEORCREATEPATH, iListener);
            this.iInputFile = iInputFile;
            this.iParentFolderId = iParentFolderId;
            this.iFolderPath = iFolderPath;
            this.iFileName = iFileName;
            this.iSetLastFolderPublic = iSetLastFolderPublic;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", inputFile=" + iInputFile.getAbsolutePath() + ", folderPath=" + iFolderPath + ", fileName=" + iFileName;
        }
    }

    /**
     * Used both for trashing and for permanently deleting a file by name; iActionType tells the
     * two apart.
     */
    public class GetAndDeleteFile extends Action
    {
        public File iInputFile;
        public String iParentFolderId;
        public String iFileName;

        public GetAndDeleteFile(ActionType iActionType, String iParentFolderId, String iFileName, DriveManagerListener iListener)
        {
            super(iActionType, iListener);
            this.iParentFolderId = iParentFolderId;
            this.iFileName = iFileName;
        }

        @Override
        public String dumpForError()
        {
            return super.dumpForError() + ", parentFolderId=" + iParentFolderId + ", fileName=" + iFileName;
        }
    }

    /**
     * Called with the finished Action on the UI thread through runOnUiThread, and only when the
     * manager was built with an Activity. Exceptions thrown by the listener are swallowed.
     */
    public static interface DriveManagerListener
    {
        public void onDriveActionPerformed(Action aAction);
    }

    /**
     * Null when built with the Context constructor. Each branch that would start an intent or show
     * a dialog checks it first.
     */
    private Activity _parentActivity;
    private Context _context;
    /**
     * Static, so it is shared by every instance in the process and is not persisted. It is set
     * when an account or the accounts permission is missing, and cleared by selectDriveAccount.
     */
    private static boolean _driveAccountSelectionNeeded;

    /**
     * _service is built on this credential in init. Setting a selected account name on it later
     * changes the account used by the next request.
     */
    private GoogleAccountCredential _googleAccountCredential = null;
    private com.google.api.services.drive.Drive _service = null;
    /**
     * Pending and running actions. executeOngoingOperation always takes the last element, so the
     * newest request runs first. Nested requests added by compound workers therefore run before
     * control returns to their caller.
     */
    private List<Action> _ongoingOperations = Collections.synchronizedList(new ArrayList<Action>());
    /**
     * Held only by the threads started in executeOngoingOperationAsynchronosly, so those threads
     * run one after another. The synchronous entry points run without it.
     */
    private final Object _executionLock = new Object();

    public DriveRestManager(Activity aActivity)
    {
        _parentActivity = aActivity;
        _context = aActivity;
        init();
    }

    /**
     * Without an Activity, no dialogs or intents are started and listeners are never called.
     * Failures are logged and flags are set instead.
     */
    public DriveRestManager(Context aContext)
    {
        _parentActivity = null;
        _context = aContext;
        init();
    }

    /**
     * Creates the credential without a selected account; checkGoogleDriveAvailability sets one
     * before the first request runs.
     */
    private void init()
    {
        // The credential is bound to SCOPES and uses exponential back-off when it retries
        // obtaining a token.
        _googleAccountCredential = GoogleAccountCredential.usingOAuth2(_context, Arrays.asList(SCOPES)).setBackOff(new ExponentialBackOff());
        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // Every request made by _service authenticates through _googleAccountCredential. Changing
        // the selected account therefore affects later calls without rebuilding the service. The
        // system property "abcba.drive" overrides the service address.
        _service = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, _googleAccountCredential).setApplicationName("Abcba")
                .setRootUrl(System.getProperty("abcba.drive", Drive.DEFAULT_ROOT_URL)).build();
    }

    /**
     * Written with commit, which blocks until the value is stored. Set true when authorization is
     * needed but no Activity can show the consent screen. Cleared by the first successful action
     * or by an authorization result.
     */
    public static void setDriveRegistrationNeeded(Context aContext, boolean aNeeded)
    {
        SharedPreferences preferences = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        prefEditor.putBoolean(PREF_REGISTRATION_NEEDED, aNeeded);
        prefEditor.commit();
    }

    /**
     * Defaults to true when never written, so a fresh install reports registration as needed until
     * some action succeeds.
     */
    public static boolean isDriveRegistrationNeeded(Context aContext)
    {
        SharedPreferences preferences = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(PREF_REGISTRATION_NEEDED, true);
    }

    public boolean isDriveAccountSelected()
    {
        return isDriveAccountSelected(_context);
    }

    /**
     * Checks only that the key is present; the stored name is not compared against the device's
     * accounts.
     */
    public static boolean isDriveAccountSelected(Context aContext)
    {
        SharedPreferences preferences = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.contains(PREF_ACCOUNTNAME);
    }

    public String getDriveSelectedAccount()
    {
        return getDriveSelectedAccount(_context);
    }

    /**
     * Returns null when no account was ever stored.
     */
    public static String getDriveSelectedAccount(Context aContext)
    {
        SharedPreferences preferences = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PREF_ACCOUNTNAME, null);
    }

    public void selectDriveAccount(String aAccountName)
    {
        selectDriveAccount(_context, aAccountName);
    }

    /**
     * Clears the in-memory selection-needed flag, then persists the name. No credential is touched
     * here; onActivityResult and chooseAccount set the live credential separately.
     */
    public static void selectDriveAccount(Context aContext, String aAccountName)
    {
        setDriveAccountSelectionNeeded(false);
        SharedPreferences preferences = aContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = preferences.edit();
        // Storing a null name through SharedPreferences.Editor removes the key, so
        // isDriveAccountSelected then returns false.
        prefEditor.putString(PREF_ACCOUNTNAME, aAccountName);
        prefEditor.commit();
    }

    public static boolean isDriveAccountSelectionNeeded()
    {
        return _driveAccountSelectionNeeded;
    }

    public static void setDriveAccountSelectionNeeded(boolean aSelectionNeeded)
    {
        _driveAccountSelectionNeeded = aSelectionNeeded;
    }

    /**
     * All the asynchronous entry points follow this shape. Each builds an Action, appends it and
     * starts a worker thread, then returns at once. The outcome reaches the listener only when an
     * Activity was supplied.
     */
    public void signInAsynchronously(DriveManagerListener aListener)
    {
        Action request = new Action(ActionType.ACT_SIGNIN, aListener);
        _ongoingOperations.add(request);
        executeOngoingOperationAsynchronosly();
    }

    public void getFolderAsynchronously(String aParentFolderId, String aFolderName, DriveManagerListener aListener)
    {
        // ACT_GETFOLDER restricts the lookup to folders, unlike getFileAsynchronously, which
        // matches any item with that name.
        GetFile getFolder = new GetFile(ActionType.ACT_GETFOLDER, aParentFolderId, aFolderName, aListener);
        _ongoingOperations.add(getFolder);
        executeOngoingOperationAsynchronosly();
    }

    public void createFolderAsynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic, DriveManagerListener aListener)
    {
        // ACT_CREATEFOLDER creates a new folder even when one with that name already exists,
        // because Drive allows duplicate names in a folder.
        GetOrCreateFolder createFolder = new GetOrCreateFolder(ActionType.ACT_CREATEFOLDER, aParentFolderId, aFolderName, aSetPublic, aListener);
        _ongoingOperations.add(createFolder);
        executeOngoingOperationAsynchronosly();
    }

    public void getOrCreateFolderAsynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic, DriveManagerListener aListener)
    {
        // ACT_GETORCREATEFOLDER reuses an existing folder of that name and creates one only when
        // the lookup finds none.
        GetOrCreateFolder createFolder = new GetOrCreateFolder(ActionType.ACT_GETORCREATEFOLDER, aParentFolderId, aFolderName, aSetPublic, aListener);
        _ongoingOperations.add(createFolder);
        executeOngoingOperationAsynchronosly();
    }

    public void getOrCreateFoldersAsynchronously(String aParentFolderId, String aFolderPath, boolean aSetLastFolderPublic, DriveManagerListener aListener)
    {
        GetOrCreateFolders createFolders = new GetOrCreateFolders(aParentFolderId, aFolderPath, aSetLastFolderPublic, aListener);
        _ongoingOperations.add(createFolders);
        executeOngoingOperationAsynchronosly();
    }

    public void setPublicPermissionAsynchronously(String aFileId, DriveManagerListener aListener)
    {
        // Adds a permission that makes the file readable by anyone who has its link.
        ActionOnFileId setPermission = new ActionOnFileId(ActionType.ACT_SETPERMISSION, aFileId, aListener);
        _ongoingOperations.add(setPermission);
        executeOngoingOperationAsynchronosly();
    }

    public void untrashFileAsynchronously(String aFileId, DriveManagerListener aListener)
    {
        ActionOnFileId untrash = new ActionOnFileId(ActionType.ACT_UNTRASHFILE, aFileId, aListener);
        _ongoingOperations.add(untrash);
        executeOngoingOperationAsynchronosly();
    }

    public void getFileAsynchronously(String aParentFolderId, String aFileName, DriveManagerListener aListener)
    {
        GetFile getFile = new GetFile(ActionType.ACT_GETFILE, aParentFolderId, aFileName, aListener);
        _ongoingOperations.add(getFile);
        executeOngoingOperationAsynchronosly();
    }

    public void downloadFileAsynchronously(String aFileId, File aOutputFile, DriveManagerListener aListener)
    {
        DownloadFile downloadFile = new DownloadFile(aFileId, aOutputFile, aListener);
        _ongoingOperations.add(downloadFile);
        executeOngoingOperationAsynchronosly();
    }

    public void getAndDownloadFileAsynchronously(String aParentFolderId, String aFileName, File aOutputFile, DriveManagerListener aListener)
    {
        GetAndDownloadFile getAndDownloadFile = new GetAndDownloadFile(aParentFolderId, aFileName, aOutputFile, aListener);
        _ongoingOperations.add(getAndDownloadFile);
        executeOngoingOperationAsynchronosly();
    }

    public void createFileAsynchronously(File aInputFile, String aParentFolderId, String aFileName, DriveManagerListener aListener)
    {
        // Uploads without looking for an existing file, so repeated calls leave several files with
        // the same name.
        UpdateOrCreateFile createFile = new UpdateOrCreateFile(ActionType.ACT_CREATEFILE, aInputFile, aParentFolderId, aFileName, aListener);
        _ongoingOperations.add(createFile);
        executeOngoingOperationAsynchronosly();
    }

    public void updateFileAsynchronously(File aInputFile, String aFileId, DriveManagerListener aListener)
    {
        UpdateFile updateFile = new UpdateFile(aInputFile, aFileId, aListener);
        _ongoingOperations.add(updateFile);
        executeOngoingOperationAsynchronosly();
    }

    public void updateOrCreateFileAsynchronously(File aInputFile, String aParentFolderId, String aFileName, DriveManagerListener aListener)
    {
        UpdateOrCreateFile updateOrCreateFile = new UpdateOrCreateFile(ActionType.ACT_UPDATEORCREATEFILE, aInputFile, aParentFolderId, aFileName, aListener);
        _ongoingOperations.add(updateOrCreateFile);
        executeOngoingOperationAsynchronosly();
    }

    public void updateOrCreatePathAsynchronously(File aInputFile, String aParentFolderId, String aFolderPath, String aFileName, boolean aSetLastPublic, DriveManagerListener aListener)
    {
        UpdateOrCreatePath updateOrCreatePath = new UpdateOrCreatePath(aInputFile, aParentFolderId, aFolderPath, aFileName, aSetLastPublic, aListener);
        _ongoingOperations.add(updateOrCreatePath);
        executeOngoingOperationAsynchronosly();
    }

    public void trashFileAsynchronously(String aFileId, DriveManagerListener aListener)
    {
        // Trashing can be undone with untrashFileAsynchronously. deleteFileAsynchronously below
        // removes the file permanently.
        ActionOnFileId trash = new ActionOnFileId(ActionType.ACT_TRASHFILE, aFileId, aListener);
        _ongoingOperations.add(trash);
        executeOngoingOperationAsynchronosly();
    }

    public void deleteFileAsynchronously(String aFileId, DriveManagerListener aListener)
    {
        ActionOnFileId delete = new ActionOnFileId(ActionType.ACT_DELETEFILE, aFileId, aListener);
        _ongoingOperations.add(delete);
        executeOngoingOperationAsynchronosly();
    }

    public void getAndTrashFileAsynchronously(String aParentFolderId, String aFileName, DriveManagerListener aListener)
    {
        // Trashes the first file found by name under the parent. Nothing happens when no file of
        // that name exists.
        GetAndDeleteFile getAndTrash = new GetAndDeleteFile(ActionType.ACT_GETANDTRASHFILE, aParentFolderId, aFileName, aListener);
        _ongoingOperations.add(getAndTrash);
        executeOngoingOperationAsynchronosly();
    }

    public void getAndDeleteFileAsynchronously(String aParentFolderId, String aFileName, DriveManagerListener aListener)
    {
        GetAndDeleteFile getAndDelete = new GetAndDeleteFile(ActionType.ACT_GETANDDELETEFILE, aParentFolderId, aFileName, aListener);
        _ongoingOperations.add(getAndDelete);
        executeOngoingOperationAsynchronosly();
    }

    /**
     * The public synchronous entry points pass aOnThread as false. Once their own action finishes,
     * any other queued actions are also run, on the calling thread, which carries out the network
     * calls.
     */
    public Action signInSynchronously()
    {
        return signInSynchronously(false);
    }

    /**
     * Private overloads take aOnThread; compound workers pass true so the nested action runs alone
     * and control returns to the outer worker. With a null listener there is no callback, and the
     * caller reads oResult and the o fields from the returned Action.
     */
    private Action signInSynchronously(boolean aOnThread)
    {
        Action request = new Action(ActionType.ACT_SIGNIN, null);
        _ongoingOperations.add(request);
        // If checkGoogleDriveAvailability fails, the action is not run. It stays in the list with
        // oResult false.
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetFile getFolderSynchronously(String aParentFolderId, String aFolderName)
    {
        return getFolderSynchronously(aParentFolderId, aFolderName, false);
    }

    private GetFile getFolderSynchronously(String aParentFolderId, String aFolderName, boolean aOnThread)
    {
        // Builds the request with a null listener; the caller inspects oFileId, which is null when
        // the lookup ran but found no folder.
        GetFile request = new GetFile(ActionType.ACT_GETFOLDER, aParentFolderId, aFolderName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetOrCreateFolder createFolderSynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic)
    {
        return createFolderSynchronously(aParentFolderId, aFolderName, aSetPublic, false);
    }

    private GetOrCreateFolder createFolderSynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic, boolean aOnThread)
    {
        GetOrCreateFolder request = new GetOrCreateFolder(ActionType.ACT_CREATEFOLDER, aParentFolderId, aFolderName, aSetPublic, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetOrCreateFolder getOrCreateFolderSynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic)
    {
        return getOrCreateFolderSynchronously(aParentFolderId, aFolderName, aSetPublic, false);
    }

    private GetOrCreateFolder getOrCreateFolderSynchronously(String aParentFolderId, String aFolderName, boolean aSetPublic, boolean aOnThread)
    {
        GetOrCreateFolder request = new GetOrCreateFolder(ActionType.ACT_GETORCREATEFOLDER, aParentFolderId, aFolderName, aSetPublic, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetOrCreateFolders getOrCreateFoldersSynchronously(String aParentFolderId, String aFolderPath, boolean aSetLastFolderPublic)
    {
        return getOrCreateFoldersSynchronously(aParentFolderId, aFolderPath, aSetLastFolderPublic, false);
    }

    private GetOrCreateFolders getOrCreateFoldersSynchronously(String aParentFolderId, String aFolderPath, boolean aSetLastFolderPublic, boolean aOnThread)
    {
        GetOrCreateFolders request = new GetOrCreateFolders(aParentFolderId, aFolderPath, aSetLastFolderPublic, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public ActionOnFileId setPublicPermissionSynchronously(String aFileId)
    {
        return setPublicPermissionSynchronously(aFileId, false);
    }

    private ActionOnFileId setPublicPermissionSynchronously(String aFileId, boolean aOnThread)
    {
        ActionOnFileId request = new ActionOnFileId(ActionType.ACT_SETPERMISSION, aFileId, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public ActionOnFileId untrashFileSynchronously(String aFileId)
    {
        return untrashFileSynchronously(aFileId, false);
    }

    private ActionOnFileId untrashFileSynchronously(String aFileId, boolean aOnThread)
    {
        ActionOnFileId request = new ActionOnFileId(ActionType.ACT_UNTRASHFILE, aFileId, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetFile getFileSynchronously(String aParentFolderId, String aFileName)
    {
        return getFileSynchronously(aParentFolderId, aFileName, false);
    }

    private GetFile getFileSynchronously(String aParentFolderId, String aFileName, boolean aOnThread)
    {
        GetFile request = new GetFile(ActionType.ACT_GETFILE, aParentFolderId, aFileName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public DownloadFile downloadFileSynchronously(String aFileId, File aOutputFile)
    {
        return downloadFileSynchronously(aFileId, aOutputFile, false);
    }

    private DownloadFile downloadFileSynchronously(String aFileId, File aOutputFile, boolean aOnThread)
    {
        // The download goes through a part file, so a failed synchronous download leaves any
        // earlier output file untouched.
        DownloadFile request = new DownloadFile(aFileId, aOutputFile, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetAndDownloadFile getAndDownloadFileSynchronously(String aParentFolderId, String aFileName, File aOutputFile)
    {
        return getAndDownloadFileSynchronously(aParentFolderId, aFileName, aOutputFile, false);
    }

    private GetAndDownloadFile getAndDownloadFileSynchronously(String aParentFolderId, String aFileName, File aOutputFile, boolean aOnThread)
    {
        GetAndDownloadFile request = new GetAndDownloadFile(aParentFolderId, aFileName, aOutputFile, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        // A zero-length file left afterwards is removed, whether it was only created for a download
        // that failed or the remote file was empty.
        // The asynchronous variant does not do this.
        if(aOutputFile.exists() && aOutputFile.length() == 0)
            aOutputFile.delete();
        return request;
    }

    public UpdateOrCreateFile createFileSynchronously(File aInputFile, String aParentFolderId, String aFileName)
    {
        return createFileSynchronously(aInputFile, aParentFolderId, aFileName, false);
    }

    private UpdateOrCreateFile createFileSynchronously(File aInputFile, String aParentFolderId, String aFileName, boolean aOnThread)
    {
        UpdateOrCreateFile request = new UpdateOrCreateFile(ActionType.ACT_CREATEFILE, aInputFile, aParentFolderId, aFileName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public UpdateFile updateFileSynchronously(File aInputFile, String aFileId)
    {
        return updateFileSynchronously(aInputFile, aFileId, false);
    }

    private UpdateFile updateFileSynchronously(File aInputFile, String aFileId, boolean aOnThread)
    {
        // The same non-empty input check as the asynchronous path applies; an empty or missing
        // input file returns an Action with oResult false.
        UpdateFile request = new UpdateFile(aInputFile, aFileId, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public UpdateOrCreatePath updateOrCreatePathSynchronously(File aInputFile, String aParentFolderId, String aFolderPath, String aFileName, boolean aSetLastFolderPublic)
    {
        return updateOrCreatePathSynchronously(aInputFile, aParentFolderId, aFolderPath, aFileName, aSetLastFolderPublic, false);
    }

    private UpdateOrCreatePath updateOrCreatePathSynchronously(File aInputFile, String aParentFolderId, String aFolderPath, String aFileName, boolean aSetLastFolderPublic, boolean aOnThread)
    {
        // The nested folder and file steps each run as their own queued action before this one
        // returns.
        UpdateOrCreatePath request = new UpdateOrCreatePath(aInputFile, aParentFolderId, aFolderPath, aFileName, aSetLastFolderPublic, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public UpdateOrCreateFile updateOrCreateFileSynchronously(File aInputFile, String aParentFolderId, String aFileName)
    {
        return updateOrCreateFileSynchronously(aInputFile, aParentFolderId, aFileName, false);
    }

    private UpdateOrCreateFile updateOrCreateFileSynchronously(File aInputFile, String aParentFolderId, String aFileName, boolean aOnThread)
    {
        UpdateOrCreateFile request = new UpdateOrCreateFile(ActionType.ACT_UPDATEORCREATEFILE, aInputFile, aParentFolderId, aFileName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public ActionOnFileId trashFileSynchronously(String aFileId)
    {
        return trashFileSynchronously(aFileId, false);
    }

    private ActionOnFileId trashFileSynchronously(String aFileId, boolean aOnThread)
    {
        ActionOnFileId request = new ActionOnFileId(ActionType.ACT_TRASHFILE, aFileId, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public ActionOnFileId deleteFileSynchronously(String aFileId)
    {
        return deleteFileSynchronously(aFileId, false);
    }

    private ActionOnFileId deleteFileSynchronously(String aFileId, boolean aOnThread)
    {
        ActionOnFileId request = new ActionOnFileId(ActionType.ACT_DELETEFILE, aFileId, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetAndDeleteFile getAndTrashFileSynchronously(String aParentFolderId, String aFileName)
    {
        return getAndTrashFileSynchronously(aParentFolderId, aFileName, false);
    }

    private GetAndDeleteFile getAndTrashFileSynchronously(String aParentFolderId, String aFileName, boolean aOnThread)
    {
        GetAndDeleteFile request = new GetAndDeleteFile(ActionType.ACT_GETANDTRASHFILE, aParentFolderId, aFileName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    public GetAndDeleteFile getAndDeleteFileSynchronously(String aParentFolderId, String aFileName)
    {
        return getAndDeleteFileSynchronously(aParentFolderId, aFileName, false);
    }

    private GetAndDeleteFile getAndDeleteFileSynchronously(String aParentFolderId, String aFileName, boolean aOnThread)
    {
        GetAndDeleteFile request = new GetAndDeleteFile(ActionType.ACT_GETANDDELETEFILE, aParentFolderId, aFileName, null);
        _ongoingOperations.add(request);
        executeOngoingOperation(aOnThread);
        return request;
    }

    private boolean signInSynchronously(Action aRequest) throws IOException
    {
        boolean result = false;
        // Fetches the metadata of the Drive alias root, which works only with a valid account and
        // token. Missing consent surfaces as UserRecoverableAuthIOException, which
        // executeOngoingOperation turns into the consent screen.
        com.google.api.services.drive.model.File file = _service.files().get("root").execute();
        result = !file.getId().isEmpty();
        return result;
    }

    // Escapes a value placed between single quotes in a Drive query
    private static String escapeQueryValue(String aValue)
    {
        if(aValue == null)
            return null;
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added before each quote would be doubled as well. Example: a\b'c becomes a\\b\'c.
        return aValue.replace("\\", "\\\\").replace("'", "\\'");
    }

    private boolean getFolderSynchronously(GetFile aRequest) throws IOException
    {
        boolean result = false;
        // Matches items of the Drive folder MIME type with this exact name directly inside the
        // parent. The query has no trashed condition, so a folder in the trash can also match.
        String query = "mimeType='application/vnd.google-apps.folder' and '" + escapeQueryValue(aRequest.iParentFolderId) + "' in parents and name='" + escapeQueryValue(aRequest.iFileName) + "'";
        FileList fileList = _service.files().list().setQ(query).execute();
        // Cleared before the response is inspected, so the request never keeps an id from an
        // earlier run.
        aRequest.oFileId = null;
        if(fileList != null)
        {
            // FileList is a map of response fields, so isEmpty is true when nothing came back.
            // When several entries share the name, the first one returned is taken.
            if(!fileList.isEmpty() && !fileList.getFiles().isEmpty())
            {
                com.google.api.services.drive.model.File file = fileList.getFiles().get(0);
                aRequest.oFileId = file.getId();
            }
            // Success means the query ran, not that a folder was found. For a missing name,
            // oResult is true and oFileId is null, so callers tell the two cases apart by oFileId.
            result = true;
        }
        return result;
    }

    /**
     * Creates the folder under iParentFolderId with the folder MIME type. When iSetPublic is set,
     * it then adds the link permission through the nested helper, whose outcome becomes the
     * result.
     */
    private boolean createFolderSynchronously(GetOrCreateFolder aWorkFolder) throws IOException, UserRecoverableAuthIOException
    {
        boolean result = false;
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(aWorkFolder.iFolderName);
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        fileMetadata.setParents(Collections.singletonList(aWorkFolder.iParentFolderId));
        com.google.api.services.drive.model.File file = _service.files().create(fileMetadata).execute();
        result = (file != null);
        aWorkFolder.oFolderId = file.getId();
        if(result && aWorkFolder.iSetPublic)
        {
            // Passing true keeps the nested call from draining other queued actions. If the
            // permission step fails, the folder stays created but the result is false.
            result = setPublicPermissionSynchronously(aWorkFolder.oFolderId, true).oResult;
        }
        return result;
    }

    /**
     * Looks the folder up first and creates it only when the lookup ran and found nothing. A
     * failed lookup returns false without creating anything.
     */
    private boolean getOrCreateFolderSynchronously(GetOrCreateFolder aWorkFolder) throws IOException
    {
        boolean result = false;
        GetFile request = getFolderSynchronously(aWorkFolder.iParentFolderId, aWorkFolder.iFolderName, true);
        if(request.oResult)
        {
            if(request.oFileId == null || request.oFileId.isEmpty())
            {
                GetOrCreateFolder createRequest = createFolderSynchronously(aWorkFolder.iParentFolderId, aWorkFolder.iFolderName, aWorkFolder.iSetPublic, true);
                result = createRequest.oResult;
                aWorkFolder.oFolderId = createRequest.oFolderId;
            }
            else
            {
                // An existing folder counts as success, and its id is reported in oFolderId.
                result = true;
                if(aWorkFolder.iSetPublic)
                {
                    untrashFileSynchronously(request.oFileId, true);
                }
                aWorkFolder.oFolderId = request.oFileId;
            }
        }
        return result;
    }

    private boolean getOrCreateFoldersSynchronously(GetOrCreateFolders aWorkFolders) throws IOException
    {
        boolean result = false;
        // String.split drops trailing empty strings but keeps leading and inner ones. For example,
        // /a//b/ gives the four elements "", a, "" and b.
        String folderPath[] = aWorkFolders.iFolderPath.split("/");
        String parentFolderId = aWorkFolders.iParentFolderId;
        int counter = 0;
        for(String folderName : folderPath)
        {
            counter++;
            if(!folderName.isEmpty())
            {
                // counter counts every element, empty ones included. In that example only b, at
                // counter 4, equals the length and may be made public. An empty path gives a
                // single empty element, so nothing runs, the result is true and oLastFolderId
                // stays null.
                boolean setPublic = (counter == folderPath.length) && aWorkFolders.iSetLastFolderPublic;
                // Each segment's id becomes the parent of the next, so folders are found or
                // created from the top down.
                GetOrCreateFolder child = getOrCreateFolderSynchronously(parentFolderId, folderName, setPublic, true);
                // A failed segment stops the walk with false. Folders already found or created for
                // earlier segments remain in place.
                if(!child.oResult)
                    return result;
                parentFolderId = child.oFolderId;
                if(parentFolderId == null || parentFolderId.isEmpty())
                    return result;
                // Updated after each segment, so on a later failure it holds the deepest folder
                // reached.
                aWorkFolders.oLastFolderId = parentFolderId;
            }
        }
        result = true;
        return result;
    }

    private boolean setPublicPermissionSynchronously(ActionOnFileId aRequest) throws IOException
    {
        boolean result = false;
        Permission permission = new Permission();
        permission.setType("anyone");
        permission.setRole("reader");
        // Reachable through its link, but not discoverable in search
        permission.setAllowFileDiscovery(false);
        permission = _service.permissions().create(aRequest.iFileId, permission).execute();
        result = (permission != null);
        return result;
    }

    private boolean untrashFileSynchronously(ActionOnFileId aRequest) throws IOException
    {
        boolean result = false;
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        // Only the trashed field is sent, so the update leaves the file's other metadata
        // unchanged.
        fileMetadata.setTrashed(false);
        com.google.api.services.drive.model.File file = _service.files().update(aRequest.iFileId, fileMetadata).execute();
        // Success requires a returned file with a non-empty id.
        result = (file != null) && (!file.getId().isEmpty());
        return result;
    }

    private boolean getFileSynchronously(GetFile aRequest) throws IOException
    {
        boolean result = false;
        // Same as the folder lookup but without the MIME type condition, so a folder with this
        // name can also be returned.
        String query = "'" + escapeQueryValue(aRequest.iParentFolderId) + "' in parents and name='" + escapeQueryValue(aRequest.iFileName) + "'";
        FileList fileList = _service.files().list().setQ(query).execute();
        aRequest.oFileId = null;
        if(fileList != null)
        {
            // With several matches the first listed is used. When there is no match, oResult is
            // true with a null oFileId.
            if(!fileList.isEmpty() && !fileList.getFiles().isEmpty())
            {
                com.google.api.services.drive.model.File file = fileList.getFiles().get(0);
                aRequest.oFileId = file.getId();
            }
            result = true;
        }
        return result;
    }

    private boolean downloadFileSynchronously(DownloadFile aRequest) throws IOException
    {
        boolean result = false;
        // The download goes to a file beside the output file, which only a whole download
        // replaces. If the download throws, the output file is left as it was.
        File partFile = new File(aRequest.iOutputFile.getPath() + ".part");
        // The part file is opened before the try. If that throws, for example because the target
        // folder is missing, the IOException propagates and oResult stays false.
        FileOutputStream outputStream = new FileOutputStream(partFile);
        try
        {
            // executeMediaAndDownloadTo fetches the file's content rather than its metadata and
            // writes the bytes into the stream.
            _service.files().get(aRequest.iFileId).executeMediaAndDownloadTo(outputStream);
            result = true;
        }
        finally
        {
            // The stream is closed before renaming, so all bytes have been written to the part
            // file first.
            outputStream.close();
            if(result)
                result = partFile.renameTo(aRequest.iOutputFile);
            // Removes the part file when the download or the rename failed; after a successful
            // rename nothing remains at that path.
            partFile.delete();
        }
        return result;
    }

    private boolean getAndDownloadFileSynchronously(GetAndDownloadFile aRequest) throws IOException
    {
        boolean result = false;
        GetFile request = getFileSynchronously(aRequest.iParentFolderId, aRequest.iFileName, true);
        // A missing file yields false here, unlike getFileSynchronously, which reports success
        // with a null id.
        if(request.oResult)
        {
            if(request.oFileId != null && !request.oFileId.isEmpty())
            {
                DownloadFile downloadRequest = downloadFileSynchronously(request.oFileId, aRequest.iOutputFile, true);
                result = downloadRequest.oResult;
            }
        }
        return result;
    }

    private boolean createFileSynchronously(UpdateOrCreateFile aRequest) throws IOException
    {
        boolean result = false;
        // Only existing, regular, non-empty files are uploaded. Anything else returns false
        // without any request, so an empty local file is never created remotely.
        if(aRequest.iInputFile.exists() && aRequest.iInputFile.isFile() && aRequest.iInputFile.length() > 0)
        {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(aRequest.iFileName);
            fileMetadata.setParents(Collections.singletonList(aRequest.iParentFolderId));
            // The content is always typed application/octet-stream, whatever the local file holds.
            FileContent mediaContent = new FileContent("application/octet-stream", aRequest.iInputFile);
            // No lookup precedes the upload, so two calls with the same name leave two files of
            // that name in the folder.
            com.google.api.services.drive.model.File file = _service.files().create(fileMetadata, mediaContent).execute();
            if(file != null && file.getId() != null && !file.getId().isEmpty())
            {
                aRequest.oFileId = file.getId();
                result = true;
            }
        }
        return result;
    }

    private boolean updateFileSynchronously(UpdateFile aRequest) throws IOException
    {
        boolean result = false;
        if(aRequest.iInputFile.exists() && aRequest.iInputFile.isFile() && aRequest.iInputFile.length() > 0)
        {
            // Empty metadata keeps the file's name and parents; only the content is replaced.
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            FileContent mediaContent = new FileContent("application/octet-stream", aRequest.iInputFile);
            com.google.api.services.drive.model.File file = _service.files().update(aRequest.iFileId, fileMetadata, mediaContent).execute();
            if(file != null)
            {
                result = true;
            }
        }
        return result;
    }

    private boolean updateOrCreateFileSynchronously(UpdateOrCreateFile aRequest) throws IOException
    {
        boolean result = false;
        File inputFile = aRequest.iInputFile;
        // The input is checked here before the lookup, so a missing or empty file costs no network
        // request.
        if(inputFile.exists() && inputFile.isFile() && inputFile.length() > 0)
        {
            GetFile getFileRequest = getFileSynchronously(aRequest.iParentFolderId, aRequest.iFileName, true);
            if(getFileRequest.oResult)
            {
                // When several files share the name, the first one listed is the one updated.
                if(getFileRequest.oFileId != null && !getFileRequest.oFileId.isEmpty())
                {
                    UpdateFile updateRequest = updateFileSynchronously(aRequest.iInputFile, getFileRequest.oFileId, true);
                    // oFileId is set to the found id whether or not the update then succeeds.
                    aRequest.oFileId = getFileRequest.oFileId;
                    result = updateRequest.oResult;
                }
                else
                {
                    // No match was found, so a new file is uploaded under the parent and its new
                    // id is reported.
                    UpdateOrCreateFile createRequest = createFileSynchronously(aRequest.iInputFile, aRequest.iParentFolderId, aRequest.iFileName, true);
                    aRequest.oFileId = createRequest.oFileId;
                    result = createRequest.oResult;
                }
            }
        }
        return result;
    }

    /**
     * Declares no IOException because every step runs through a nested synchronous helper. Those
     * helpers catch network errors inside executeOngoingOperation and report them only as oResult
     * false.
     */
    private boolean updateOrCreatePathSynchronously(UpdateOrCreatePath aRequest)
    {
        boolean result = false;
        // Example: folder path a/b and file name x ensure folder a under the parent and b inside
        // a, then update or create x inside b.
        GetOrCreateFolders getOrCrFolders = getOrCreateFoldersSynchronously(aRequest.iParentFolderId, aRequest.iFolderPath, aRequest.iSetLastFolderPublic, true);
        if(getOrCrFolders.oResult)
        {
            // Set whenever the folder chain succeeds, even if the file step fails afterwards.
            aRequest.oLastFolderId = getOrCrFolders.oLastFolderId;
            UpdateOrCreateFile updateOrCr = updateOrCreateFileSynchronously(aRequest.iInputFile, getOrCrFolders.oLastFolderId, aRequest.iFileName, true);
            if(updateOrCr.oResult)
            {
                aRequest.oFileId = updateOrCr.oFileId;
                result = updateOrCr.oResult;
            }
        }
        return result;
    }

    private boolean trashFileSynchronously(ActionOnFileId aRequest) throws IOException
    {
        boolean result = false;
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        // Only the trashed field is sent; the file stays in its folders and can be restored by
        // untrashing.
        fileMetadata.setTrashed(true);
        com.google.api.services.drive.model.File file = _service.files().update(aRequest.iFileId, fileMetadata).execute();
        result = (file != null) && (!file.getId().isEmpty());
        return result;
    }

    private boolean deleteFileSynchronously(ActionOnFileId aRequest) throws IOException
    {
        boolean result = false;
        // Deletes permanently, skipping the trash. The call returns no body, so success simply
        // means no exception was thrown.
        _service.files().delete(aRequest.iFileId).execute();
        result = true;
        return result;
    }

    private boolean getAndTrashFileSynchronously(GetAndDeleteFile aRequest) throws IOException
    {
        boolean result = false;
        GetFile request = getFileSynchronously(aRequest.iParentFolderId, aRequest.iFileName, true);
        // Trashes only the first file found by name; a missing file gives false.
        if(request != null)
        {
            if(request.oFileId != null && !request.oFileId.isEmpty())
            {
                ActionOnFileId trashRequest = trashFileSynchronously(request.oFileId, true);
                result = trashRequest.oResult;
            }
        }
        return result;
    }

    private boolean getAndDeleteFileSynchronously(GetAndDeleteFile aRequest) throws IOException
    {
        boolean result = false;
        GetFile request = getFileSynchronously(aRequest.iParentFolderId, aRequest.iFileName, true);
        // Permanently deletes only the first file found by name; a missing file gives false.
        if(request != null)
        {
            if(request.oFileId != null && !request.oFileId.isEmpty())
            {
                ActionOnFileId deleteRequest = deleteFileSynchronously(request.oFileId, true);
                result = deleteRequest.oResult;
            }
        }
        return result;
    }

    /**
     * Must be forwarded from the parent Activity's onActivityResult. It returns true when the code
     * matched one of the cases below, so the caller knows the result was consumed.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean result = false;
        switch(requestCode)
        {
            // Acknowledged without further action.
            case REQUEST_RESOLVE_API_CONNECTION:
                result = true;
                break;

            case REQUEST_ACCOUNT_PICKER:
                // Consumed even when the user cancels; a cancel leaves no account set, and the
                // queued action stays waiting.
                result = true;
                // Get chosen account
                if((resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null))
                {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if(accountName != null)
                    {
                        // The name is both persisted and set on the live credential, so the
                        // relaunched action passes checkGoogleDriveAvailability without opening
                        // another picker.
                        selectDriveAccount(accountName);
                        _googleAccountCredential.setSelectedAccountName(accountName);
                        // Relaunch the execution of the operation
                        executeOngoingOperationAsynchronosly();
                    }
                }
                break;

            case REQUEST_AUTHORIZATION:
                result = true;
                // Cleared whatever the user answered; only RESULT_OK restarts the queue.
                setDriveRegistrationNeeded(_context, false);
                if((resultCode == Activity.RESULT_OK))
                {
                    // Relaunch the execution of the operation
                    executeOngoingOperationAsynchronosly();
                }
                break;
        }
        return result;
    }

    /**
     * Every call starts a new thread. The threads run one at a time.
     */
    private void executeOngoingOperationAsynchronosly()
    {
        // Runs on a new thread, so its network calls stay off the caller's thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized(_executionLock)
                {
                    // Every entry but the newest is dropped before running. Example: three quick
                    // calls queue A, B and C; the first thread to get the lock removes A and B and
                    // runs C, and the later threads find an empty list. Dropped actions get no
                    // listener call.
                    while(_ongoingOperations.size() > 1)
                        _ongoingOperations.remove(0);
                    // Passing false lets any action queued meanwhile run afterwards on this same
                    // thread.
                    executeOngoingOperation(false);
                }
            }
        }).start();
    }

    /**
     * Runs the last queued action after the availability check, writes oResult and removes the
     * action. It then notifies the listener and, unless aOnThread is set, calls itself again while
     * actions remain.
     */
    private void executeOngoingOperation(boolean aOnThread)
    {
        // When the check fails nothing runs and the action stays queued. The check may itself
        // start the account picker, whose result later restarts the queue through
        // onActivityResult.
        if(checkGoogleDriveAvailability())
        {
            if(!_ongoingOperations.isEmpty())
            {
                // The newest entry is taken, so a nested request added by a compound worker runs
                // before its outer request, which sits earlier in the list.
                final Action ongoingOperation = _ongoingOperations.get(_ongoingOperations.size() - 1);
                try
                {
                    // Reset so a rerun of a previously tried action starts from false.
                    ongoingOperation.oResult = false;
                    switch(ongoingOperation.iActionType)
                    {
                        case ACT_SIGNIN:
                            ongoingOperation.oResult = signInSynchronously(ongoingOperation);
                            break;

                        case ACT_GETFOLDER:
                            ongoingOperation.oResult = getFolderSynchronously((GetFile) ongoingOperation);
                            break;

                        case ACT_CREATEFOLDER:
                            ongoingOperation.oResult = createFolderSynchronously((GetOrCreateFolder) ongoingOperation);
                            break;

                        case ACT_GETORCREATEFOLDER:
                            ongoingOperation.oResult = getOrCreateFolderSynchronously((GetOrCreateFolder) ongoingOperation);
                            break;

                        case ACT_GETORCREATEFOLDERS:
                            ongoingOperation.oResult = getOrCreateFoldersSynchronously((GetOrCreateFolders) ongoingOperation);
                            break;

                        case ACT_SETPERMISSION:
                            ongoingOperation.oResult = setPublicPermissionSynchronously((ActionOnFileId) ongoingOperation);
                            break;

                        case ACT_UNTRASHFILE:
                            ongoingOperation.oResult = untrashFileSynchronously((ActionOnFileId) ongoingOperation);
                            break;

                        case ACT_GETFILE:
                            ongoingOperation.oResult = getFileSynchronously((GetFile) ongoingOperation);
                            break;

                        case ACT_DOWNLOADFILE:
                            ongoingOperation.oResult = downloadFileSynchronously((DownloadFile) ongoingOperation);
                            break;

                        case ACT_GETANDDOWNLOADFILE:
                            ongoingOperation.oResult = getAndDownloadFileSynchronously((GetAndDownloadFile) ongoingOperation);
                            break;

                        case ACT_CREATEFILE:
                            ongoingOperation.oResult = createFileSynchronously((UpdateOrCreateFile) ongoingOperation);
                            break;

                        case ACT_UPDATEFILE:
                            ongoingOperation.oResult = updateFileSynchronously((UpdateFile) ongoingOperation);
                            break;

                        case ACT_UPDATEORCREATEFILE:
                            ongoingOperation.oResult = updateOrCreateFileSynchronously((UpdateOrCreateFile) ongoingOperation);
                            break;

                        case ACT_UPDATEORCREATEPATH:
                            ongoingOperation.oResult = updateOrCreatePathSynchronously((UpdateOrCreatePath) ongoingOperation);
                            break;

                        case ACT_TRASHFILE:
                            ongoingOperation.oResult = trashFileSynchronously((ActionOnFileId) ongoingOperation);
                            break;

                        case ACT_DELETEFILE:
                            ongoingOperation.oResult = deleteFileSynchronously((ActionOnFileId) ongoingOperation);
                            break;

                        case ACT_GETANDTRASHFILE:
                            ongoingOperation.oResult = getAndTrashFileSynchronously((GetAndDeleteFile) ongoingOperation);
                            break;

                        case ACT_GETANDDELETEFILE:
                            ongoingOperation.oResult = getAndDeleteFileSynchronously((GetAndDeleteFile) ongoingOperation);
                            break;

                        // No worker exists for ACT_NONE, so oResult stays false.
                        case ACT_NONE:
                            Log.add("DriveRest: error: trying to execute a not defined action");
                            break;
                    }

                    // Any successful action clears the stored registration flag.
                    if(ongoingOperation.oResult && isDriveRegistrationNeeded(_context))
                        setDriveRegistrationNeeded(_context, false);
                }
                catch(final UserRecoverableAuthIOException e)
                {
                    // With an Activity, the consent screen is started and its answer returns as
                    // REQUEST_AUTHORIZATION. Without one, the stored flag records that consent is
                    // still needed.
                    if(_parentActivity != null)
                    {
                        _parentActivity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
                    }
                    else
                    {
                        setDriveRegistrationNeeded(_context, true);
                        Log.add("DriveRest: error, user permission needed: " + e.getMessage());
                    }
                }
                catch(final IOException e)
                {
                    // Network and HTTP errors end here. Nested helpers therefore never throw to
                    // their compound caller; they only return with oResult false.
                    Log.add("DriveRest: " + ongoingOperation.dumpForError() + "': " + e.getMessage());
                }

                // Removal uses Action's default equality, which is identity. It runs after success
                // and after both failure paths, so each action is tried once per run.
                _ongoingOperations.remove(ongoingOperation);
                if(_parentActivity != null)
                {
                    if(ongoingOperation.iListener != null)
                    {
                        // The listener runs on the UI thread after the worker thread has moved on,
                        // so it reads the Action's fields as they were at removal.
                        _parentActivity.runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    ongoingOperation.iListener.onDriveActionPerformed(ongoingOperation);
                                }
                                catch(Exception _exception)
                                {
                                }
                            }
                        });
                    }
                }
                // With aOnThread set, the method stops here, so a nested call returns to its
                // compound worker. Without this, it would go on to run the caller's own action,
                // which is still in the list.
                if(!aOnThread && !_ongoingOperations.isEmpty())
                {
                    executeOngoingOperation(false);
                }
            }
        }
    }

    /**
     * Play services are checked first, then the account. The network is checked only when the
     * credential already has an account. It returns false whenever a step needs user action or
     * fails.
     */
    public boolean checkGoogleDriveAvailability()
    {
        boolean result = false;
        if(!isGooglePlayServicesAvailable())
        {
            acquireGooglePlayServices();
        }
        else if(_googleAccountCredential.getSelectedAccountName() == null)
        {
            // After init the credential has no account, so the first check on each instance goes
            // through chooseAccount. That call loads the stored name or starts the picker.
            result = chooseAccount();
        }
        else if(!isDeviceOnline())
        {
            Log.add("DriveRest: no network connection available");
        }
        else
        {
            result = true;
        }
        return result;
    }

    private boolean isGooglePlayServicesAvailable()
    {
        boolean result = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        // Only ConnectionResult.SUCCESS counts as available; any other status, including an update
        // being required, counts as unavailable.
        result = (apiAvailability.isGooglePlayServicesAvailable(_context) == ConnectionResult.SUCCESS);
        return result;
    }

    private void acquireGooglePlayServices()
    {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int statusCode = apiAvailability.isGooglePlayServicesAvailable(_context);
        // A resolution dialog is shown only when the problem is user-resolvable and an Activity
        // exists; every other case passes the status code to Log.add.
        if(apiAvailability.isUserResolvableError(statusCode))
        {
            if(_parentActivity != null)
            {
                showGooglePlayServicesAvailabilityErrorDialog(statusCode);
            }
            else
            {
                Log.add("DriveRest: error, google play service not available, connectionStatusCode=" + statusCode);
            }
        }
        else
        {
            Log.add("DriveRest: error, google play service not available, connectionStatusCode=" + statusCode);
        }
    }

    /**
     * Display an error dialog.
     *
     * @param connectionStatusCode code returned by the Google Play services availability check.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode)
    {
        if(_parentActivity != null)
        {
            try
            {
                GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
                // The dialog uses REQUEST_GOOGLE_PLAY_SERVICES as its request code. getErrorDialog
                // can return null, and the surrounding catch also covers the failure that follows
                // from that.
                Dialog dialog = apiAvailability.getErrorDialog(_parentActivity, connectionStatusCode, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
            catch(Exception _exception)
            {
                Log.add("DriveRest: error, cannot display Drive error dialog");
            }
        }
    }

    /**
     * Attempts to set the account used with the API credentials. If an account
     * name was previously saved it will use that one; otherwise an account
     * picker dialog will be shown to the user. Note that the setting the
     * account to use with the credentials object requires the app to have the
     * GET_ACCOUNTS permission, which is requested here if it is not already
     * present.
     *
     * @return true if an account is set on the credentials, false otherwise
     */
    private boolean chooseAccount()
    {
        boolean result = false;

        // When the permission is missing, no account is set and false is returned, even after a
        // permission request, so the queued action stays in the list.
        if(PermissionManager.hasPermissions(_context, new String[]{Manifest.permission.GET_ACCOUNTS}))
        {
            boolean accountPickererNeeded = true;
            // A previously stored name is applied to the credential without asking the user again.
            String accountName = getDriveSelectedAccount();
            if(accountName != null)
            {
                accountPickererNeeded = false;
                _googleAccountCredential.setSelectedAccountName(accountName);
                result = true;
            }
            if(accountPickererNeeded)
            {
                // Set before the picker starts; selectDriveAccount clears it when onActivityResult
                // receives a name.
                setDriveAccountSelectionNeeded(true);
                if(_parentActivity != null)
                {
                    // Start a dialog from which the user can choose an account
                    _parentActivity.startActivityForResult(_googleAccountCredential.newChooseAccountIntent(), REQUEST_ACCOUNT_PICKER);
                }
                else
                {
                    Log.add("DriveRest: Error no account selected");
                }
            }
        }
        else
        {
            // With an Activity, the permission is requested only if it has not been permanently
            // denied. After a permanent denial, the method returns false without logging or
            // setting the flag.
            if(_parentActivity != null)
            {
                // Request the GET_ACCOUNTS permission via a user dialog
                if(!PermissionManager.isPermissionPermanentlyDenied(_parentActivity, Manifest.permission.GET_ACCOUNTS))
                {
                    PermissionManager.requestPermissions(
                            _parentActivity, R.string.permissionGetAccountsRational, 881, new String[]{Manifest.permission.GET_ACCOUNTS});
                }
            }
            else
            {
                setDriveAccountSelectionNeeded(true);
                Log.add("DriveRest: error, no permission given by user to get accounts");
            }
        }
        return result;
    }

    /**
     * Checks whether the device currently has a network connection.
     *
     * @return true if the device has a network connection, false otherwise.
     */
    private boolean isDeviceOnline()
    {
        boolean result = false;
        ConnectivityManager connMgr = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A null NetworkInfo means there is no active network.
        result = (networkInfo != null && networkInfo.isConnected());
        return result;
    }

    public boolean isActionOngoing()
    {
        // True while any action is queued, including one left waiting because the availability
        // check failed.
        return !_ongoingOperations.isEmpty();
    }

    public static boolean isGoogleDriveRequest(int aRequestCode)
    {
        // Accepts 10000 to 10005 inclusive, which covers the four request codes declared above.
        return (aRequestCode >= REQUEST_START) && (aRequestCode <= REQUEST_START + 5);
    }
}
