/*
 * Runs one synchronization pass over all accounts as a chain of steps, where each step starts the
 * next one when it finishes instead of looping. For each synchronized account it first uploads
 * pending receipt pictures to the account's Drive folder or FTP server. It then talks to the
 * server with a version check, a patch exchange, a delete or an unsubscribe. After the last
 * account it downloads pending pictures for all accounts and ends the pass. With an activity, each
 * network action runs on a new thread, its result is kept in shared fields, and that result is
 * handled back on the UI thread; without an activity the whole chain runs on the caller's thread
 * and is abandoned at the next action boundary once ABCBA is on top. _isRunning blocks a second
 * pass, and _updateRequired, set by requireUpdate during a pass, makes the next step restart from
 * the first account.
 */
package com.vellavel.abcbacore.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.widget.Toast;

import com.vellavel.abcbacore.ActUpdateReport;
import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class UpdateManager {

    public enum NetworkStatus { NET_OFFLINE, NET_GSM, NET_WIFI }
    /**
     * Any connected network that is not Wi-Fi counts as NET_GSM; a missing or unconnected active
     * network gives NET_OFFLINE.
     */
    public static NetworkStatus getNetworkStatus(Context iContext) {
        NetworkStatus status = NetworkStatus.NET_OFFLINE;
        ConnectivityManager connectivityManager = (ConnectivityManager) iContext.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI)
                status = NetworkStatus.NET_WIFI;
            else
                status = NetworkStatus.NET_GSM;
        }
        return status;
    }

    public enum UpdateStatus { UPD_STARTED, UPD_FINISHED }
    /**
     * Receives UPD_STARTED when an account or picture step begins and UPD_FINISHED when its result
     * has been handled; synchronous passes clear it, so they send no events.
     */
    public interface Listener { void onUpdateEvent(Account iAccount, UpdateStatus iStatus); }

    private AppAbcba _app;
    private AbcbaData _data;

    /**
     * True from startUpdate until stopUpdate; requireUpdate starts a pass only while it is false,
     * and updateSynchronously refuses to run while it is true.
     */
    private boolean _isRunning = false;
    /**
     * Set by requireUpdate, possibly while a pass is running; updateIfNeeded, uploadPicture and
     * downloadPicture check it before each step and restart the pass from the first account
     * instead of continuing.
     */
    private boolean _updateRequired = false;

    /**
     * Non-null only in activity mode; it decides whether actions run on worker threads, whether
     * reports are shown and whether the GET_ACCOUNTS permission is checked.
     */
    private Activity _activity = null;
    private Listener _listener = null;
    /**
     * Used for toasts only when there is no activity; set by updateSynchronously.
     */
    private Handler _handlerForToast;

    /**
     * Work list shared by the two picture phases: per account it holds receipts to upload, and
     * after the last account it holds receipts to download from all accounts.
     */
    private List<Receipt> _receipts = new ArrayList<>();

    /**
     * Position of the account being processed; it starts at -1 so that the first increment in
     * updateIfNeeded selects index 0.
     */
    private int _accountIndex = -1;
    /**
     * Position in _receipts; reset to -1 before each picture phase for the same reason.
     */
    private int _pictureIndex = -1;

    /**
     * Current account and receipt shared by every step of the chain, including the worker thread
     * that runs the action.
     */
    private Account _account;
    private Receipt _receipt;
    /**
     * Recreated on each requireUpdate and updateSynchronously call with the given activity or
     * context.
     */
    private DriveRestManager _driveManager;

    /**
     * _data is captured once here, while updateAccountStatuses fetches the data again on every
     * call.
     */
    public UpdateManager(AppAbcba iApp) {
        _app = iApp;
        _data = _app.getData(null);
    }

    /**
     * Clears the static drive-account-selection flag, which otherwise makes the picture loops stop
     * at Drive-backed receipts; nothing is cleared before the first requireUpdate or
     * updateSynchronously has created a drive manager.
     */
    public void setPermissionOkForDrive() {
        if (_driveManager != null)
            DriveRestManager.setDriveAccountSelectionNeeded(false);
    }

    /**
     * Always records the request, the activity and the listener. If a pass is already running, the
     * flag makes it restart at its next step; otherwise a pass starts at once, but only when the
     * data is initialized and the GCM manager is ready.
     */
    public void requireUpdate(Activity iActivity, Listener iListener) {
        _updateRequired = true;
        _activity = iActivity;
        _listener = iListener;
        _driveManager = new DriveRestManager(iActivity);
        if (!_isRunning && _data.isInitialized() && _app.getGcmManager().isReady())
            startUpdate();
    }

    /**
     * Blocks until the GCM manager is ready, then runs a whole pass on the calling thread. Every
     * action and its result handling happen inline, so the call returns only when the chain ends,
     * stops on a missing result or finds ABCBA on top.
     */
    public void updateSynchronously(Handler iHandler, Context iContext) {
        _app.getGcmManager().waitReady();
        if (_isRunning) {
            Log.add("cannot update synchronously because an update is running");
            return;
        }
        _driveManager = new DriveRestManager(iContext);
        if (!_app.isAbcbaOnTop()) {
            // can run only if ABCBA is not on top
            _activity = null;
            _listener = null;
            _handlerForToast = iHandler;
            startUpdate();
        } else {
            Log.add("cannot update synchronously because ABCBA is on top");
        }
    }

    /**
     * Marks as needing update each synchronized account whose UUID AccountStatusManager returns;
     * UUIDs with no matching account and unsynchronized accounts are skipped, and nothing happens
     * before the data is initialized.
     */
    public void updateAccountStatuses() {
        AbcbaData data = _app.getData(null);
        if (data.isInitialized()) {
            for (UUID accUuid : AccountStatusManager.pullAccountList(_app)) {
                Account account = data.getAccounts().get(accUuid);
                if (account != null && account.isSynchronized())
                    account.setNeedUpdate();
            }
        }
    }

    /**
     * The network step currently in flight; stopActionSynchronous uses it to choose how to handle
     * the result and which step comes next.
     */
    private enum Action { ACT_GET_VERSION, ACT_UPDATE, ACT_UNSUBSCRIBE, ACT_DELETE, ACT_UPLOAD_PICTURE, ACT_DOWNLOAD_PICTURE }
    private Action _action;
    /**
     * Results written by startActionSynchronous, possibly on a worker thread, and read by
     * stopActionSynchronous; startAction nulls all three first so the previous action's result is
     * not carried over. _driveRestResult has three states: null means Drive was not used or
     * nothing was transferred.
     */
    private Protos.Response _response;
    private FtpManager.Result _ftpResult;
    private Boolean _driveRestResult;

    /**
     * Resets the pass to before the first account and refreshes the accounts' need-update flags;
     * clearing _updateRequired here ends a restart triggered by requireUpdate.
     */
    private void startUpdate() {
        _isRunning = true;
        _updateRequired = false;
        updateAccountStatuses();
        _accountIndex = -1;
        _receipts.clear();
        updateIfNeeded();
    }

    /**
     * Advances to the next account and picks its branch. Synchronized accounts go through their
     * upload phase and then updateAccount, unsynchronized accounts with an empty name are deleted
     * locally, and other accounts are skipped by recursing. Past the last account it starts the
     * download phase. Each branch ends by calling the next step, so this method does not loop by
     * itself.
     */
    private void updateIfNeeded() {
        if (_updateRequired) {
            startUpdate();
        } else {
            _accountIndex++;
            List<Account> accounts = _data.getAccounts().getList();
            if (_accountIndex < accounts.size()) {
                _account = accounts.get(_accountIndex);
                if (_account.isSynchronized()) {
                    _receipts.clear();
                    // Uploads are collected only for accounts with picture synchronization on;
                    // when none are collected, uploadPicture goes straight to updateAccount.
                    if (_account.arePicturesSynchronized()) {
                        Map<UUID, Receipt> receiptMap = _account.getReceipts().getUuidMap();
                        for(Map.Entry<UUID, Receipt> entry : receiptMap.entrySet()) {
                            Receipt receipt = entry.getValue();
                            Operation operation = receipt.getOperation();
                            // A receipt qualifies when its operation waits for upload, has a
                            // non-empty title and is stored in the database, and the receipt
                            // reports that it exists.
                            if (operation != null && operation.getPictureStatus() == Operation.PictureStatus.PST_UPLOAD && operation.getTitle().length() > 0 && operation.isInDb() && receipt.exists())
                                _receipts.add(receipt);
                        }
                    }
                    _pictureIndex = -1;
                    uploadPicture();
                } else if (_account.getName().length() == 0) {
                    _account.removeFromDb();
                    _account.getData().saveToDb();
                    updateIfNeeded();
                } else {
                    updateIfNeeded(); // ignore inactive accounts
                }
            } else {
                // Report screens open only in activity mode; see showReports.
                if (!_updateRequired)
                    showReports();

                // download pictures which have not been downloaded yet
                _receipts.clear();
                // The download list spans all accounts, unlike the per-account upload list, and
                // its filter does not require receipt.exists(); downloadPicture sets _account
                // again for each receipt.
                for (Account account : _data.getAccounts().getList()) {
                    _account = account;
                    if (account.isSynchronized() && account.arePicturesSynchronized()) {
                        Map<UUID, Receipt> receiptMap = account.getReceipts().getUuidMap();
                        for(Map.Entry<UUID, Receipt> entry : receiptMap.entrySet()) {
                            Receipt receipt = entry.getValue();
                            Operation operation = receipt.getOperation();
                            if (operation != null && operation.getPictureStatus() == Operation.PictureStatus.PST_DOWNLOAD && operation.getTitle().length() > 0 && operation.isInDb())
                                _receipts.add(receipt);
                        }
                    }
                }
                _pictureIndex = -1;
                downloadPicture();
            }
        }
    }

    /**
     * Contacts the server only when the account needs an update, is forced, or GCM asks for an
     * update. Empty-named accounts are deleted on the server when owned and unsubscribed
     * otherwise. Named accounts check the server version first when the local version is not above
     * the synced one: version 3 with syncVersion 3 gives ACT_GET_VERSION, while version 4 with
     * syncVersion 3, or a pending GCM update, sends the patch directly.
     */
    private void updateAccount() {
        if (_account.needsUpdate() || _account.isSynchronizationForced() || _app.getGcmManager().needGcmUpdate()) {
            notifyListener(_account, UpdateStatus.UPD_STARTED);
            if (_account.getName().length() == 0) {
                if (_account.isOwner())
                    startAction(Action.ACT_DELETE);
                else
                    startAction(Action.ACT_UNSUBSCRIBE);
            } else {
                int syncVersion = _account.getSyncVersion();
                if (_account.getVersion() <= syncVersion && !_app.getGcmManager().needGcmUpdate())
                    startAction(Action.ACT_GET_VERSION);
                else
                    startAction(Action.ACT_UPDATE);
            }
        } else {
            updateIfNeeded();
        }
    }

    /**
     * Takes the next receipt of the current account's upload list, one action per call; the next
     * call comes from stopActionSynchronous. The loop ends early and moves on to the account's
     * server sync when the account has a Drive folder and Drive account selection is still needed,
     * as set when the permission is missing.
     */
    private void uploadPicture() {
        if (_updateRequired) {
            startUpdate();
        } else {
            _pictureIndex++;
            if (_pictureIndex < _receipts.size() && (_account.getDriveFolderId() == null || !DriveRestManager.isDriveAccountSelectionNeeded())) {
                _receipt = _receipts.get(_pictureIndex);
                _account = _receipt.getOperation().getAccount();
                Log.add("Upload picture: " + _account.getName() + " / " + _receipt.getOperation().getTitle());
                notifyListener(_account, UpdateStatus.UPD_STARTED);
                startAction(Action.ACT_UPLOAD_PICTURE);
            } else {
                updateAccount();
            }
        }
    }

    /**
     * Steps the same way as uploadPicture, but over the list from all accounts, and the Drive
     * check uses each receipt's own account. Reaching the end, or reaching a Drive receipt while
     * account selection is needed, ends the whole pass through stopUpdate.
     */
    private void downloadPicture() {
        if (_updateRequired) {
            startUpdate();
        } else {
            _pictureIndex++;
            if (_pictureIndex < _receipts.size() && (_receipts.get(_pictureIndex).getOperation().getAccount().getDriveFolderId() == null || !DriveRestManager.isDriveAccountSelectionNeeded())) {
                _receipt = _receipts.get(_pictureIndex);
                _account = _receipt.getOperation().getAccount();
                Log.add("Download picture: " + _account.getName() + " / " + _receipt.getOperation().getTitle());
                notifyListener(_account, UpdateStatus.UPD_STARTED);
                startAction(Action.ACT_DOWNLOAD_PICTURE);
            } else {
                stopUpdate();
            }
        }
    }

    /**
     * Opens an ActUpdateReport screen for each account that has an update report; does nothing
     * without an activity.
     */
    private void showReports() {
        if (_activity != null)
            for (Account account : _data.getAccounts().getList())
                if (account.hasUpdateReport())
                    ActUpdateReport.startActivity(_activity, account);
    }

    /**
     * Clears the previous results, builds the patch for ACT_UPDATE on the calling thread, then
     * runs the action. Without an activity it runs inline, unless ABCBA is on top, in which case
     * the pass is abandoned without handling a result. With an activity it runs on a new thread,
     * and stopAction brings the result back to the UI thread.
     */
    private void startAction(Action iAction) {
        _action = iAction;
        Protos.Patch patch = null;
        _response = null;
        _ftpResult = null;
        _driveRestResult = null;

        switch (iAction) {
            case ACT_UPDATE:
                patch = _account.buildPatch();
                break;
        }

        if (_activity == null) {
            if (_app.isAbcbaOnTop())
                stopUpdate();
            else
                startActionSynchronous(iAction, patch);
        } else {
            final Protos.Patch finalPatch = patch;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    UpdateManager.this.startActionSynchronous(iAction, finalPatch);
                }
            }).start();
        }
    }

    /**
     * Performs the network work for one action, records its outcome in the result fields, then
     * always calls stopAction. Picture actions use Drive when the account has a folder id, and
     * otherwise FTP when it has a connection. With neither, both results stay null, which
     * stopActionSynchronous treats as a reason to end the pass.
     */
    private void startActionSynchronous(Action iAction, Protos.Patch iPatch) {
        switch (iAction) {
            case ACT_UPLOAD_PICTURE:
            case ACT_DOWNLOAD_PICTURE:
                if (_account.getDriveFolderId() != null) {
                    // Without an activity the permission is taken as granted, since there is no
                    // activity to request it with.
                    boolean permissionOk = _activity == null ? true : PermissionManager.hasPermissions(_activity, Manifest.permission.GET_ACCOUNTS);
                    if (permissionOk) {
                        _ftpResult = null;
                        // Starts as false so that a busy drive manager, which skips the transfer,
                        // is handled like a failed transfer: a toast and an unchanged picture
                        // status.
                        _driveRestResult = new Boolean(false);
                        if (!_driveManager.isActionOngoing()) {
                            switch (_receipt.getOperation().getPictureStatus()) {
                                case PST_UPLOAD:
                                    // The Drive file is named after the receipt id and placed
                                    // inside the account's folder.
                                    DriveRestManager.UpdateOrCreateFile createOrUpdFile = _driveManager.updateOrCreateFileSynchronously(_receipt.getFile(), _account.getDriveFolderId(), _receipt.getId().toString());
                                    _driveRestResult = new Boolean(createOrUpdFile.oResult);
                                    break;
                                case PST_DOWNLOAD:
                                    _receipt.createFile();
                                    DriveRestManager.GetAndDownloadFile getAndDLFile = _driveManager.getAndDownloadFileSynchronously(_account.getDriveFolderId(), _receipt.getId().toString(), _receipt.getFile());
                                    _driveRestResult = new Boolean(getAndDLFile.oResult);
                                    break;
                                case PST_UPTODATE:
                                    // An already up-to-date operation is reported as null, as in
                                    // the FTP branch.
                                    _driveRestResult = null;
                                    break;
                            }
                        }
                    } else {
                        // Reached only in activity mode. With the flag set, the picture loops stop
                        // at Drive receipts until setPermissionOkForDrive clears it; both result
                        // fields are still null, so this action ends the pass.
                        DriveRestManager.setDriveAccountSelectionNeeded(true);
                        PermissionManager.requestPermissions(_activity, R.string.permissionGetAccountsRational, 881,
                                new String[]{Manifest.permission.GET_ACCOUNTS});
                    }
                } else if (_account.getFtpConnection() != null) {
                    // A new FTP manager is built per action; _ftpResult stays null for an
                    // up-to-date operation.
                    _driveRestResult = null;
                    FtpManager ftpManager = new FtpManager(_account.getFtpConnection(), null);
                    switch (_receipt.getOperation().getPictureStatus()) {
                        case PST_UPLOAD:
                            _ftpResult = ftpManager.uploadFileSynchronous(_receipt.getFile());
                            break;
                        case PST_DOWNLOAD:
                            _receipt.createFile();
                            _ftpResult = ftpManager.downloadFileSynchronous(_receipt.getFile());
                            break;
                        case PST_UPTODATE:
                            _ftpResult = null;
                            break;
                    }
                }
                break;
            case ACT_UPDATE:
                _response = new ServerManager(_app, null).updateAccountSynchronous(_account, iPatch, _activity);
                break;
            case ACT_GET_VERSION:
                _response = new ServerManager(_app, null).getServerVersionSynchronous(_account, _activity);
                break;
            case ACT_DELETE:
                _response = new ServerManager(_app, null).deleteAccountSynchronous(_account, _activity);
                // The account's Drive folder is trashed only after the server confirms the
                // deletion with R_OK.
                if (_account.getDriveFolderId() != null && _response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK)
                    _driveManager.trashFileSynchronously(_account.getDriveFolderId());
                break;
            case ACT_UNSUBSCRIBE:
                _response = new ServerManager(_app, null).unsubscribeAccountSynchronous(_account, _activity);
                // Same rule as for delete: the folder is trashed only on R_OK.
                if (_account.getDriveFolderId() != null && _response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK)
                    _driveManager.trashFileSynchronously(_account.getDriveFolderId());
                break;
        }

        stopAction();
    }

    /**
     * Hands the recorded result to stopActionSynchronous. Without an activity this happens inline,
     * unless ABCBA has come on top in the meantime, which abandons the pass. Otherwise it happens
     * on the UI thread, where the next step, its toasts and its listener calls also run.
     */
    private void stopAction() {
        if (_activity == null) {
            if (_app.isAbcbaOnTop())
                stopUpdate();
            else
                stopActionSynchronous();
        } else {
            _activity.runOnUiThread(new Runnable() {
                public void run() {
                    UpdateManager.this.stopActionSynchronous();
                }
            });
        }
    }

    /**
     * Applies the result of the finished action and notifies the listener, then either ends the
     * pass or continues with the step matching the action. stop becomes true only when a result is
     * null because nothing came back.
     */
    private void stopActionSynchronous() {
        boolean stop = false;

        switch (_action) {
            case ACT_UPLOAD_PICTURE:
            case ACT_DOWNLOAD_PICTURE:
                Operation operation = _receipt.getOperation();
                String upDownLoad = _action == Action.ACT_UPLOAD_PICTURE ? "upload" : "download";
                // Drive result: success marks the picture up to date and saves; failure keeps the
                // pending status, so a later pass collects the receipt again.
                if (_driveRestResult != null) {
                    if (_driveRestResult) {
                        operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                        operation.insertOrUpdateDb();
                        operation.getAccount().getData().saveToDb();
                        Log.add("successfully " + upDownLoad + "ed picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                    } else {
                        toast(_app.getString(R.string.toastSyncDriveFailed) + operation.getTitle());
                        Log.add("ERROR: failed to " + upDownLoad + " picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                    }
                } else if (_ftpResult == null) {
                    AccountStatusManager.setNeedUpdate(_app);
                    stop = true;
                } else {
                    // Every FTP outcome except R_NETWORK marks the picture up to date, failures
                    // included, so only a network error leaves it to be retried by a later pass.
                    switch(_ftpResult) {
                        case R_FAILED:
                            operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                            operation.insertOrUpdateDb();
                            operation.getAccount().getData().saveToDb();
                            toast(_app.getString(R.string.toastSyncFtpFailed) + operation.getTitle());
                            Log.add("ERROR: failed to " + upDownLoad + " picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                        case R_LOGIN:
                            operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                            operation.insertOrUpdateDb();
                            operation.getAccount().getData().saveToDb();
                            toast(_app.getString(R.string.toastSyncFtpLogin));
                            Log.add("ERROR: login error while " + upDownLoad + "ing picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                        case R_HOST:
                            operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                            operation.insertOrUpdateDb();
                            operation.getAccount().getData().saveToDb();
                            toast(_app.getString(R.string.toastSyncFtpHost));
                            Log.add("ERROR: host not found while " + upDownLoad + "ing picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                        case R_NETWORK:
                            Log.add("ERROR: network error while " + upDownLoad + "ing picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                        case R_FILENOTFOUND:
                            operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                            operation.insertOrUpdateDb();
                            operation.getAccount().getData().saveToDb();
                            toast(_app.getString(R.string.toastSyncFtpFileNotFound) + operation.getTitle());
                            Log.add("ERROR: file not found while " + upDownLoad + "ing picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                        case R_SUCCESS:
                            operation.setPictureStatus(Operation.PictureStatus.PST_UPTODATE);
                            operation.insertOrUpdateDb();
                            operation.getAccount().getData().saveToDb();
                            Log.add("successfully " + upDownLoad + "ed picture " + operation.getAccount().getName() + " / " + operation.getTitle());
                            break;
                    }
                }
                notifyListener(_account, UpdateStatus.UPD_FINISHED);
                break;

            case ACT_UPDATE:
                // R_OK with a patch that parses recalculates and saves the account. R_OK without a
                // usable patch only flags the sync as failed and shows a toast, and the pass goes
                // on to the next account.
                if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK) {
                    if (_response.hasPatch()) {
                        if (_account.parsePatch(_response.getPatch())) {
                            _account.setSyncSuccessful(true);
                            _account.calculate();
                            _account.getData().saveToDb();
                            stop = false;
                        } else {
                            toast(_app.getString(R.string.toastSyncCorruptedPatch) + _account.getName());
                            _account.setSyncSuccessful(false);
                            stop = false;
                        }
                    } else {
                        _account.setSyncSuccessful(false);
                        toast(_app.getString(R.string.toastSyncNoPatch) + _account.getName());
                        stop = false;
                    }
                } else if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_ACCOUNT_NOT_FOUND) {
                    _account.setSynchronized(false);
                    _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    stop = false;
                } else if (_response == null) {
                    AccountStatusManager.setNeedUpdate(_app);
                    _account.setSyncSuccessful(false);
                    stop = true;
                } else {
                    stop = false;
                }
                notifyListener(_account, UpdateStatus.UPD_FINISHED);
                break;
            case ACT_DELETE:
                // On R_OK the account stops being synchronized; it is removed locally when its
                // name is empty and otherwise kept and updated.
                if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK) {
                    _account.setSynchronized(false);
                    if (_account.getName().length() == 0)
                        _account.removeFromDb();
                    else
                        _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    stop = false;
                } else {
                    if (_response == null) {
                        AccountStatusManager.setNeedUpdate(_app);
                        _account.setSyncSuccessful(false);
                        stop = true;
                    } else {
                        stop = false;
                    }
                }
                notifyListener(_account, UpdateStatus.UPD_FINISHED);
                break;
            // Handled exactly like ACT_DELETE.
            case ACT_UNSUBSCRIBE:
                if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK) {
                    _account.setSynchronized(false);
                    if (_account.getName().length() == 0)
                        _account.removeFromDb();
                    else
                        _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    stop = false;
                } else {
                    if (_response == null) {
                        AccountStatusManager.setNeedUpdate(_app);
                        _account.setSyncSuccessful(false);
                        stop = true;
                    } else {
                        stop = false;
                    }
                }
                notifyListener(_account, UpdateStatus.UPD_FINISHED);
                break;
            case ACT_GET_VERSION:
                if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_OK) {
                    // A newer server version leads to ACT_UPDATE within the same account, for
                    // example syncVersion 5 with server version 7. The return skips both the
                    // UPD_FINISHED notification, which the update sends itself, and the
                    // continuation below. Server version 5 would just mark the sync successful.
                    if (_response.getVersion() > _account.getSyncVersion()) {
                        // the update action continues the chain itself
                        startAction(Action.ACT_UPDATE);
                        return;
                    } else {
                        notifyListener(_account, UpdateStatus.UPD_FINISHED);
                        _account.setSyncSuccessful(true);
                        stop = false;
                    }
                } else if (_response != null && _response.isInitialized() && _response.hasResult() && _response.getResult() == Protos.Response.Result.R_ACCOUNT_NOT_FOUND) {
                    _account.setSynchronized(false);
                    _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    stop = false;
                    notifyListener(_account, UpdateStatus.UPD_FINISHED);
                } else if (_response == null) {
                    _account.setSyncSuccessful(false);
                    notifyListener(_account, UpdateStatus.UPD_FINISHED);
                    AccountStatusManager.setNeedUpdate(_app);
                    stop = true;
                } else {
                    _account.setSyncSuccessful(false);
                    notifyListener(_account, UpdateStatus.UPD_FINISHED);
                    stop = false;
                }
                break;
        }

        // Picture actions return to their own loop; server actions move on to the next account.
        if (stop) {
            stopUpdate();
        } else {
            switch(_action) {
                case ACT_UPLOAD_PICTURE: uploadPicture(); break;
                case ACT_DOWNLOAD_PICTURE: downloadPicture(); break;
                case ACT_UPDATE: updateIfNeeded(); break;
                case ACT_DELETE: updateIfNeeded(); break;
                case ACT_UNSUBSCRIBE: updateIfNeeded(); break;
                case ACT_GET_VERSION: updateIfNeeded(); break;
            }
        }
    }

    /**
     * Ends the pass and clears the GCM update request, also when the pass is cut short by a
     * missing result or by ABCBA being on top.
     */
    private void stopUpdate() {
        _isRunning = false;
        _app.getGcmManager().resetNeedGcmUpdate();
    }

    /**
     * Without an activity the toast is posted to the handler from updateSynchronously and shown
     * with the application context, and it is dropped when there is no handler. With an activity
     * it is shown directly, relying on the call coming from stopActionSynchronous on the UI
     * thread.
     */
    private void toast(final String iText) {
        if (_activity == null) {
            if (_handlerForToast != null) {
                _handlerForToast.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(_app, iText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        } else {
            Toast.makeText(_activity, iText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Synchronous passes set the listener to null, so they send no events.
     */
    private void notifyListener(Account iAccount, UpdateStatus iStatus) {
        if (_listener != null)
            _listener.onUpdateEvent(iAccount, iStatus);
    }
}
