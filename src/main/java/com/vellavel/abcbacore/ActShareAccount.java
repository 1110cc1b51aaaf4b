/*
 * Lets the user share an account through the server and, optionally, share its receipt pictures
 * through either an FTP server or a Drive folder. onCreate loads the account named by the intent
 * extra. It seeds the check boxes, radio buttons and the working FtpConnection from the account's
 * stored settings, and updateView then shows or hides sections to match those widgets. onConfirm
 * writes the choices back to the account and database; when the share state changes it calls
 * ServerManager, and the reply arrives in onHttpResponse, which decides when the screen closes.
 * The Drive folder id is filled in asynchronously by activateGoogleDrive and
 * onDriveActionPerformed, so it may still be null when the user confirms.
 */
package com.vellavel.abcbacore;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.gui.ViewShareTheLink;
import com.vellavel.abcbacore.helper.DriveRestManager;
import com.vellavel.abcbacore.helper.FtpConnection;
import com.vellavel.abcbacore.helper.FtpManager;
import com.vellavel.abcbacore.helper.PermissionManager;
import com.vellavel.abcbacore.helper.ServerManager;
import com.vellavel.abcbacore.helper.Tools;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.UUID;

/**
 * Acts as its own listener for the title bar, clicks, check box changes, server replies, FTP test
 * results and Drive actions, so every asynchronous result comes back to this instance's fields.
 */
public class ActShareAccount extends AbcbaActivity
        implements ViewEditTitle.OnTitleListener, View.OnClickListener,
                   CompoundButton.OnCheckedChangeListener, ServerManager.HttpListener, FtpManager.FtpListener, DriveRestManager.DriveManagerListener
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private static int ACTIVITY_REQUEST_DRIVE_API = 1;
    /**
     * Intent extra key holding the account UUID as a string; startActivity writes it and onCreate
     * reads it.
     */
    private static String PARAM_ACCOUNT_ID = "id";

    private ViewEditTitle _title;
    /**
     * Account being edited, looked up in _data by id; onCreate finishes the activity before any
     * view setup when no account matches.
     */
    private Account _account;

    private CheckBox _checkShare;
    private LinearLayout _layoutShareSettings;
    private CheckBox _checkAllowChanges;
    private CheckBox _checkShareReceipts;
    private LinearLayout _layoutShareReceiptsContent;
    private RadioButton _radioDrive;
    private RadioButton _radioFtp;
    private LinearLayout _layoutFtp;
    private EditText _editHost;
    private EditText _editPort;
    private EditText _editUsername;
    private EditText _editPassword;
    private EditText _editDirectory;
    private ImageTextButton _buttonTestFtp;
    private TextView _textFtpResult;
    private ViewShareTheLink _viewShareTheLink;
    private TextView _textWillRequireContactPermission;
    private TextView _textGoogleDrivePermanentlyDenied;

    /**
     * Working copy of the FTP settings that updateView shows in the edit fields. It is seeded from
     * the account's own connection, or else from saved settings, and refilled from the fields
     * before a test or a confirm; onConfirm hands this same object to the account.
     */
    private FtpConnection _ftpConnection = new FtpConnection();
    /**
     * Kept so that hideProcessingDialog can dismiss the dialog once the Drive callback arrives.
     */
    private DlgProcessing _dlgProcessing = null;
    /**
     * Drive folder id resolved by this screen, null until onDriveActionPerformed receives one. It
     * is never read from the account, so selecting Drive on a fresh screen always starts a new
     * lookup.
     */
    private String _driveFolderId = null;
    private DriveRestManager _driveRestManager;

    //------------------------------------------------------------------------------------------------------------------
    // Activity implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_share_account);

        Intent intent = getIntent();
        // A missing extra and an id with no matching account both close the screen at once; the
        // early returns keep the rest of onCreate from touching a null account.
        if (intent.hasExtra(PARAM_ACCOUNT_ID)) {
            UUID id = UUID.fromString(intent.getStringExtra(PARAM_ACCOUNT_ID));
            _account = _data.getAccounts().get(id);
            if (_account == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        _title = (ViewEditTitle) findViewById(R.id.title);
        _title.setListener(this);

        _checkShare = (CheckBox) findViewById(R.id.checkShare);
        // The listener is attached after the initial setChecked, so seeding this box does not call
        // updateView before the other views have been found.
        _checkShare.setChecked(_account.isSynchronized());
        _checkShare.setOnCheckedChangeListener(this);
        _layoutShareSettings = (LinearLayout) findViewById(R.id.layoutShareSettings);
        _checkAllowChanges = (CheckBox) findViewById(R.id.checkAllowChanges);
        _checkShareReceipts = (CheckBox) findViewById(R.id.checkShareReceipts);
        // This box has its listener before the setChecked calls below, so those calls run
        // updateView early. The null check on _driveRestManager in activateGoogleDrive keeps that
        // early pass from starting a Drive request, and the updateView(true) at the end redoes the
        // layout once everything is set.
        _checkShareReceipts.setOnCheckedChangeListener(this);
        _layoutShareReceiptsContent = (LinearLayout) findViewById(R.id.layoutShareReceiptsContent);
        _radioDrive = (RadioButton) findViewById(R.id.radioDrive);
        _radioFtp = (RadioButton) findViewById(R.id.radioFtp);
        _layoutFtp = (LinearLayout) findViewById(R.id.layoutFtp);
        _editHost = (EditText) findViewById(R.id.editHost);
        _editPort = (EditText) findViewById(R.id.editPort);
        _editUsername = (EditText) findViewById(R.id.editUsername);
        _editPassword = (EditText) findViewById(R.id.editPassword);
        _editDirectory = (EditText) findViewById(R.id.editDirectory);
        _buttonTestFtp = (ImageTextButton) findViewById(R.id.buttonTestFtp);
        _buttonTestFtp.setOnClickListener(this);
        _textFtpResult = (TextView) findViewById(R.id.textFtpResult);
        _viewShareTheLink = (ViewShareTheLink) findViewById(R.id.viewShareTheLink);
        _viewShareTheLink.setParentActivity(this);
        _viewShareTheLink.setAccount(_account);
        _textWillRequireContactPermission = (TextView) findViewById(R.id.textWillRequireContactPermission);
        _textGoogleDrivePermanentlyDenied = (TextView) findViewById(R.id.textGoogleDrivePermanentlyDenied);

        // Stored receipt sharing decides the initial choice, and a Drive folder takes precedence
        // over an FTP connection. With neither, receipt sharing starts unchecked, Drive is
        // preselected and the FTP fields are prefilled from saved settings.
        if (_account.getDriveFolderId() != null) {
            _checkShareReceipts.setChecked(true);
            _radioDrive.setChecked(true);
            _radioFtp.setChecked(false);
        } else {
            if (_account.getFtpConnection() != null) {
                _radioDrive.setChecked(false);
                _radioFtp.setChecked(true);
                _ftpConnection.copy(_account.getFtpConnection());
                _checkShareReceipts.setChecked(true);
            } else {
                _ftpConnection.load(this);
                _checkShareReceipts.setChecked(false);
                _radioDrive.setChecked(true);
                _radioFtp.setChecked(false);
            }
        }

        // Created before the final updateView, so that a preselected Drive option can start its
        // folder lookup right away.
        _driveRestManager = new DriveRestManager(this);
        updateView(true);
    }

    /**
     * Matches section visibility to the current widget states. The allow-changes box is reset from
     * the account only when updateCheckBoxes is true, so check box callbacks pass false to keep
     * the user's unsaved choice. Each call also rewrites the five FTP fields from _ftpConnection,
     * which holds the values from the last test or confirm.
     */
    private void updateView(boolean updateCheckBoxes)
    {
        if (updateCheckBoxes) {
            _checkAllowChanges.setChecked(!_account.isReadOnly());
        }
        if (_checkShare.isChecked()) {
            _layoutShareSettings.setVisibility(View.VISIBLE);
        } else {
            _layoutShareSettings.setVisibility(View.GONE);
        }

        if (_checkShareReceipts.isChecked()) {
            _layoutShareReceiptsContent.setVisibility(View.VISIBLE);
            if (_radioDrive.isChecked()) {
                // Any call that reaches this point while no folder id has arrived starts another
                // lookup.
                if (_driveFolderId == null) {
                    activateGoogleDrive();
                }
                _layoutFtp.setVisibility(View.GONE);
            } else {
                _layoutFtp.setVisibility(View.VISIBLE);
            }
            // GET_ACCOUNTS is the permission activateGoogleDrive asks for. The two notes cover
            // three states: permission granted (no note), permission that will be requested, and
            // permission permanently denied.
            if (PermissionManager.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
                _textWillRequireContactPermission.setVisibility(View.GONE);
                _textGoogleDrivePermanentlyDenied.setVisibility(View.GONE);
            } else if (PermissionManager.isPermissionPermanentlyDenied(this, Manifest.permission.GET_ACCOUNTS)) {
                _textWillRequireContactPermission.setVisibility(View.GONE);
                _textGoogleDrivePermanentlyDenied.setVisibility(View.VISIBLE);
            } else {
                _textWillRequireContactPermission.setVisibility(View.VISIBLE);
                _textGoogleDrivePermanentlyDenied.setVisibility(View.GONE);
            }
        } else {
            _layoutShareReceiptsContent.setVisibility(View.GONE);
        }
        _editHost.setText(_ftpConnection.getHost());
        // The port is shown as decimal text; onConfirm and the FTP test read it back through
        // Tools.getInt.
        _editPort.setText(String.valueOf(_ftpConnection.getPort()));
        _editUsername.setText(_ftpConnection.getUser());
        _editPassword.setText(_ftpConnection.getClearPassword());
        _editDirectory.setText(_ftpConnection.getDir());
    }

    /**
     * Only the account id travels in the intent; the new screen looks the account up again in the
     * shared data.
     */
    public static void startActivity(Activity activity, Account account)
    {
        Intent intent = new Intent(activity, ActShareAccount.class);
        intent.putExtra(ActShareAccount.PARAM_ACCOUNT_ID, account.getId().toString());
        activity.startActivity(intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    // ViewEditTitle.OnTitleListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCancel()
    {
        // Leaves without writing anything to the account; edits live only in the widgets and
        // _ftpConnection until onConfirm.
        finish();
    }

    /**
     * Applies the choices in two stages: receipt sharing first (FTP, Drive or turned off), then
     * account sharing. If the account is already synchronized, or sharing stays off, the screen
     * finishes at once; otherwise an upload, delete or unsubscribe request starts and
     * onHttpResponse closes the screen. Example: for a shared account whose receipt box is
     * unchecked and whose pictures were synchronized, both FTP and Drive settings are cleared and
     * saved, then only the read-only flag is compared before finishing.
     */
    @Override
    public void onConfirm()
    {
        ServerManager serverManager = new ServerManager(_app, this);
        if (_checkShare.isChecked()) {
            if (_checkShareReceipts.isChecked()) {
                if (_radioFtp.isChecked()) {
                    // The user wants to share its receipts through FTP
                    _ftpConnection.setHost(_editHost.getText().toString());
                    // 21 is the default passed to Tools.getInt, the same value the FTP test
                    // passes, so both paths read the port the same way.
                    _ftpConnection.setPort(Tools.getInt(_editPort, 21));
                    _ftpConnection.setUser(_editUsername.getText().toString());
                    _ftpConnection.setClearPassword(_editPassword.getText().toString());
                    _ftpConnection.setDir(_editDirectory.getText().toString());
                    // Only a connection that differs from the stored one, or a stored Drive folder,
                    // marks the account updated and flags its pictures for upload. Saving identical
                    // settings again changes nothing.
                    if (_account.getFtpConnection() == null || !_account.getFtpConnection().equals(_ftpConnection)
                            || _account.getDriveFolderId() != null) {
                        // The Drive folder is cleared first, so an account switched to FTP does
                        // not keep both transports.
                        _account.setDriveFolderId(null);
                        _account.setFtpConnection(_ftpConnection);
                        _account.setDataUpdated();
                        _account.insertOrUpdateDb();
                        _account.setPictureStatus(Operation.PictureStatus.PST_UPLOAD);
                    }
                }
                else if (_radioDrive.isChecked()) {
                    // The user wants to share its receipts through Google Drive
                    if (_account.getDriveFolderId() == null || !_account.getDriveFolderId().equals(_driveFolderId)) {
                        // Same change test as the FTP branch: only a missing or different stored
                        // folder id leads to the account being marked updated and its pictures
                        // flagged for upload.
                        _account.setDriveFolderId(_driveFolderId);
                        _account.setDataUpdated();
                        _account.insertOrUpdateDb();
                        _account.setPictureStatus(Operation.PictureStatus.PST_UPLOAD);
                    }
                }
            } else if (_account.arePicturesSynchronized()) {
                // Receipt sharing has been switched off. Both transports are cleared, but only
                // when the account currently syncs pictures, so an account that never shared
                // receipts is left untouched.
                _account.setFtpConnection(null);
                _account.setDriveFolderId(null);
                _account.setDataUpdated();
                _account.insertOrUpdateDb();
                _data.saveToDb();
            }
            if (_account.isSynchronized()) {
                // Read-only is the opposite of allowing changes, so equal values mean the stored
                // flag is out of date. For example, read-only true with the box checked leads to
                // setReadOnly(false) and a save.
                if (_account.isReadOnly() == _checkAllowChanges.isChecked()) {
                    _account.setReadOnly(!_checkAllowChanges.isChecked());
                    _account.setDataUpdated();
                    _account.insertOrUpdateDb();
                    _data.saveToDb();
                }
                finish();
            } else {
                // Not yet shared, so the flag is only set in memory here. The account is then
                // uploaded, and the screen stays open until onHttpResponse handles the server
                // reply.
                _account.setReadOnly(!_checkAllowChanges.isChecked());
                _account.pullUpdateReport();
                serverManager.uploadAccount(this, _account, true);
            }
        } else {
            if (_account.isSynchronized()) {
                // The account was synchronized and the user wants to unshare it
                _account.setSynchronized(false);
                _account.pullUpdateReport();
                _account.insertOrUpdateDb();
                _data.saveToDb();
                if (_account.isOwner()) {
                    // Delete the account from the server
                    serverManager.deleteAccount(this, _account, true);
                } else {
                    serverManager.unsubscribeAccount(this, _account, true);
                }
            } else {
                // Sharing was off and stays off, so there is nothing to save.
                finish();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // View.OnClickListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    { 
        // The fields are copied into _ftpConnection before testing, so the result shown in
        // onFtpResult refers to what the user typed.
        if (view == _buttonTestFtp) {
            _ftpConnection.setHost(_editHost.getText().toString());
            _ftpConnection.setPort(Tools.getInt(_editPort, 21));
            _ftpConnection.setUser(_editUsername.getText().toString());
            _ftpConnection.setClearPassword(_editPassword.getText().toString());
            _ftpConnection.setDir(_editDirectory.getText().toString());
            new FtpManager(_ftpConnection, this).testConnection(this, true);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // CompoundButton.OnCheckedChangeListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCheckedChanged(CompoundButton view, boolean isChecked)
    {
       // Both the share box and the receipts box land here; passing false keeps the allow-changes
       // box as the user left it.
       updateView(false);
    }

    //------------------------------------------------------------------------------------------------------------------
    // ServerManager.HttpListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onHttpResponse(Account account, ServerManager.HttpRequest request, Protos.Response response)
    {
        // Collects the outcomes that close the screen. A missing, uninitialized or result-less
        // response also closes it and leaves the account as onConfirm left it.
        boolean finish = false;
        if (response != null && response.isInitialized() && response.hasResult()) {
            switch(response.getResult()) {
                case R_OK:
                    switch (request) {
                        case REQ_CREATE:
                            // A successful create makes this device the owner at sync version 1.
                            // The screen then opens the link-sending screen and closes itself
                            // directly, without going through the flag.
                            _account.setSynchronized(true);
                            _account.setSyncVersion(1);
                            _account.setOwner(true);
                            _account.insertOrUpdateDb();
                            _account.getData().saveToDb();
                            ActSendAccountLink.startActivity(this, _account);
                            finish();
                            break;
                        // Delete and unsubscribe share this branch. The screen closes
                        // afterwards through the finish flag.
                        case REQ_DELETE:
                            case REQ_UNSUBSCRIBE:
                            _account.setSynchronized(false);
                            _account.insertOrUpdateDb();
                            _account.getData().saveToDb();
                            finish = true;
                            break;
                        default:
                            break;
                    }
                    break;
                case R_ACCOUNT_EXISTING:
                    // It's a duplicate account identifier, so nothing more needs to be done
                    _account.setSynchronized(true);
                    _account.setNeedUpdate();
                    _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    finish = true;
                    break;
                case R_ACCOUNT_NOT_FOUND:
                    // The account has not been found on the server
                    _account.setSynchronized(false);
                    _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    finish = true;
                    break;
                default:
                    // Any other result closes the screen without changing the account.
                    finish = true;
                    break;
            }
        } else {
            finish = true;
        }
        if (finish) {
            finish();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // FtpManager.FtpListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onFtpResult(FtpManager.Result result)
    {
        // Each result makes the text visible. Only success uses the positive colour and persists
        // the tested settings with save; those saved settings are what onCreate loads when the
        // account has no connection of its own.
        _textFtpResult.setVisibility(View.VISIBLE);
        switch (result) {
            case R_FILENOTFOUND:
            case R_FAILED:
                _textFtpResult.setTextColor(getResources().getColor(R.color.negativeValue));
                _textFtpResult.setText(R.string.textShareReceiptsResultKo);
                break;
            case R_HOST:
                _textFtpResult.setTextColor(getResources().getColor(R.color.negativeValue));
                _textFtpResult.setText(R.string.toastServerNotFound);
                break;
            case R_LOGIN:
                _textFtpResult.setTextColor(getResources().getColor(R.color.negativeValue));
                _textFtpResult.setText(R.string.toastLoginError);
                break;
            case R_NETWORK:
                _textFtpResult.setTextColor(getResources().getColor(R.color.negativeValue));
                _textFtpResult.setText(R.string.toastNetworkError);
                break;
            case R_SUCCESS:
                 _textFtpResult.setTextColor(getResources().getColor(R.color.positiveValue));
                _textFtpResult.setText(R.string.textShareReceiptsResultOk);
                _ftpConnection.save(this);
                break;
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // DriveRestManager.DriveManagerListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onDriveActionPerformed(DriveRestManager.Action action)
    {
        // The Drive lookup runs in two chained steps. ACT_GETORCREATEFOLDERS resolves the shared
        // parent path, and its last folder id is then used to get or create a child folder named
        // after the account id; ACT_GETORCREATEFOLDER stores that child folder's id. The
        // processing dialog is hidden on each failure path and after the second step, and stays up
        // between the two steps.
        if (action != null) {
            switch (action.iActionType) {
                case ACT_GETORCREATEFOLDERS:
                    if ((_driveRestManager != null) && (action.oResult)) {
                        DriveRestManager.GetOrCreateFolders foldersAction = (DriveRestManager.GetOrCreateFolders)action;
                        if ((foldersAction.oLastFolderId != null) && (!foldersAction.oLastFolderId.isEmpty())) {
                            _driveRestManager.getOrCreateFolderAsynchronously(foldersAction.oLastFolderId, _account.getId().toString(), false, this);
                        } else {
                            // The creation of some folders has failed
                            hideProcessingDialog();
                        }
                    } else {
                        hideProcessingDialog();
                    }
                    break;
                case ACT_GETORCREATEFOLDER:
                    if ((_driveRestManager != null) && (action.oResult)) {
                        DriveRestManager.GetOrCreateFolder folderAction = (DriveRestManager.GetOrCreateFolder)action;
                        // On failure _driveFolderId stays null, so the next updateView or Drive
                        // radio selection starts the lookup again.
                        _driveFolderId = folderAction.oFolderId;
                    }
                    hideProcessingDialog();
                    break;
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Google Drive methods
    //------------------------------------------------------------------------------------------------------------------

    public void onRadioButtonClicked(View view)
    {
        // Only the newly selected button acts. Choosing Drive hides the FTP fields and starts a
        // folder lookup when none has been resolved yet.
        boolean isSelected = ((RadioButton) view).isChecked();
        if (isSelected) {
            if (view.getId() == R.id.radioDrive) {
                _layoutFtp.setVisibility(View.GONE);
                if (_driveFolderId == null) {
                    activateGoogleDrive();
                }
            } else if (view.getId() == R.id.radioFtp) {
                _layoutFtp.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showProcessingDialog(int textId)
    {
        _dlgProcessing = new DlgProcessing(this);
        _dlgProcessing.setText(textId);
        _dlgProcessing.show();
    }

    private void hideProcessingDialog()
    {
        // Exceptions from dismiss are swallowed, including the null pointer raised when no dialog
        // was ever shown, so callers can call this unconditionally.
        try {
            _dlgProcessing.dismiss();
        } catch (Exception e) {}
    }

    private void activateGoogleDrive()
    {
        // Without GET_ACCOUNTS nothing is sent to Drive and the permission is requested instead.
        // When it is granted, onRequestPermissionsResult reruns updateView, which comes back here
        // if Drive is still selected.
        if (PermissionManager.hasPermissions(this, Manifest.permission.GET_ACCOUNTS)) {
            if (_driveRestManager != null) {
                showProcessingDialog(R.string.dialogConnectingToDrive);
                // Passes this activity as listener, so the result returns through
                // onDriveActionPerformed.
                _driveRestManager.getOrCreateFoldersAsynchronously(null, "Abcba/shared", true, this);
            }
        } else {
            PermissionManager.requestPermissions(this,
                                                 R.string.permissionGetAccountsRational,
                                                 881,
                                                 new String[] { Manifest.permission.GET_ACCOUNTS });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        // Every activity result is handed to DriveRestManager; this screen handles no request
        // codes itself.
        _driveRestManager.onActivityResult(requestCode, resultCode, intent);
    }

    //------------------------------------------------------------------------------------------------------------------
    // Request permissions
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single granted entry is enough to refresh the view. The refresh reaches
        // activateGoogleDrive again when receipt sharing uses Drive and no folder id is known.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
        boolean granted = false;
        for (int index = 0; index < permissions.length; ++index) {
            if (grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
        }
        if (granted) {
            updateView(false);
        }
    }
}
