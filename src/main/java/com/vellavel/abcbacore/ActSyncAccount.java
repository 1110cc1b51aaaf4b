/*
 * Joins a shared account from a link whose URI carries the account id after "a=". onCreate reads
 * the URI, the optional display name and the notification id, and onResume runs startSync once the
 * shared data is initialized. startSync either opens an already synchronized account directly or
 * asks ServerManager to download or update it. onHttpResponse then applies the server's patch and
 * opens the account list, or shows the error or overwrite warning. A new account is added to the
 * data as a placeholder before downloading and is removed again on the not-found, existing, error
 * and no-response outcomes.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.NotifManager;
import com.vellavel.abcbacore.helper.ServerManager;
import com.vellavel.abcbacore.protobuf.Protos;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.UUID;

public class ActSyncAccount extends AbcbaActivity implements ServerManager.HttpListener, View.OnClickListener
{
    //------------------------------------------------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------------------------------------------------

    private static String PARAM_ACCOUNT_NAME = "accountName";

    private TextView _textComment;
    private TextView _textAccountName;
    private LinearLayout _layoutError;
    private ImageTextButton _buttonRetry;
    private LinearLayout _layoutWarning;
    private ImageTextButton _buttonCancel;
    private ImageTextButton _buttonOverwrite;

    /**
     * Link URI from the intent data; startSync parses the account id out of it.
     */
    private Uri _path = null;
    /**
     * Notification cancelled once the account is opened; it is 0 when the intent carries none.
     */
    private int _notifId = 0;
    private String _accountName = null;
    private Account _account;
    /**
     * True when the id matched an account already in _data. False marks _account as a placeholder
     * that removePlaceholder drops.
     */
    private boolean _existingAccount = false;
    /**
     * Set by the overwrite button, so that startSync downloads the existing unsynchronized account
     * instead of updating it.
     */
    private boolean _overwrite = false;

    //------------------------------------------------------------------------------------------------------------------
    // Static methods
    //------------------------------------------------------------------------------------------------------------------

    public static Intent getIntent(Context context, Uri uri, String accountName)
    {
        Intent intent = new Intent(context, ActSyncAccount.class);
        intent.setData(uri);
        // A null or empty name is left out, and startSync then shows the account id from the URI
        // in its place.
        if (accountName != null && accountName.length() > 0) {
            intent.putExtra(PARAM_ACCOUNT_NAME, accountName);
        }
        return intent;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Activity implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_sync_account);

        _textComment = (TextView) findViewById(R.id.textComment);
        _textAccountName = (TextView) findViewById(R.id.textAccountName);

        _layoutError = (LinearLayout) findViewById(R.id.layoutError);
        _layoutError.setVisibility(View.GONE);
        _buttonRetry = (ImageTextButton) findViewById(R.id.buttonRetry);
        _buttonRetry.setOnClickListener(this);

        _layoutWarning = (LinearLayout) findViewById(R.id.layoutWarning);
        _layoutWarning.setVisibility(View.GONE);
        _buttonCancel = (ImageTextButton) findViewById(R.id.buttonCancel);
        _buttonCancel.setOnClickListener(this);
        _buttonOverwrite = (ImageTextButton) findViewById(R.id.buttonOverwrite);
        _buttonOverwrite.setOnClickListener(this);

        Intent intent = getIntent();
        _path = intent.getData();
        if (intent.hasExtra(PARAM_ACCOUNT_NAME)) {
            _accountName = intent.getStringExtra(PARAM_ACCOUNT_NAME);
            _textAccountName.setText(_accountName);
        }
        _notifId = intent.getIntExtra(NotifManager.PARAM_NOTIF_ID, 0);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Sync starts only after the data has been initialized, and it starts again on each
        // resume.
        if (_data != null && _data.isInitialized()) {
            startSync();
        }
    }

    private void startSync()
    {
        _textComment.setText(R.string.textDownloadEvent);
        _layoutWarning.setVisibility(View.GONE);
        _layoutError.setVisibility(View.GONE);

        String uriStr = _path.toString();
        int pos;
        // The id is all the text after the first "a=", including any parameters that follow it,
        // and that whole remainder goes to UUID.fromString. When "a=" is missing, sits at index 0
        // or is followed by nothing, the method returns without showing anything.
        if (uriStr != null && (pos = uriStr.indexOf("a=")) > 0) {
            String accountIdStr = uriStr.substring(pos + 2);
            if (accountIdStr.length() > 0) {
                UUID accountId = null;
                // A malformed id leaves accountId null, which shows the error layout.
                try { accountId = UUID.fromString(accountIdStr); } catch (Exception e) {}
                if (accountId != null) {
                    if (_accountName == null) {
                        _textAccountName.setText(accountIdStr);
                    }

                    _account = _data.getAccounts().get(accountId);
                    ServerManager server = new ServerManager(_app, this);
                    if (_account == null) {
                        _existingAccount = false;
                        // Unknown id: a placeholder holding only the id is added to the shared
                        // data before the download.
                        _account = new Account();
                        _account.setId(accountId);
                        _account.setData(_data);
                        _account.addToData(true);
                        server.downloadAccount(this, _account, true);
                    } else {
                        _existingAccount = true;
                        // An already synchronized account needs no request, so the screen goes
                        // straight to the account list.
                        if (_account.isSynchronized()) {
                            NotifManager.cancelNotif(this, _notifId);
                            ActAccountList.startActivity(this, _account.getId().toString(), null);
                            finish();
                        } else if (_overwrite) {
                            server.downloadAccount(this, _account, true);
                        } else {
                            // Known but unsynchronized accounts are updated by default; the
                            // overwrite button switches this to a download.
                            server.updateAccount(this, _account, true);
                        }
                    }
                } else {
                    _layoutError.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Drops only the account that startSync created; accounts that existed before stay in the
     * data.
     */
    private void removePlaceholder()
    {
        if (!_existingAccount) {
            _account.setSynchronized(false);
            _account.removeFromData();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // ServerManager.HttpListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onHttpResponse(Account account, ServerManager.HttpRequest request, Protos.Response response)
    {
        // R_OK marks the account synchronized and not owned and applies the response patch; a
        // download also calls pullUpdateReport. Results not listed leave the screen as it is.
        if (response != null && response.isInitialized() && response.hasResult()) {
            switch (response.getResult()) {
                case R_ACCOUNT_NOT_FOUND:
                    removePlaceholder();
                    finish();
                    break;
                case R_OK:
                    _account.setSynchronized(true);
                    _account.parsePatch(response.getPatch());
                    if (request == ServerManager.HttpRequest.REQ_DOWNLOAD) {
                        _account.pullUpdateReport();
                    }
                    _account.setOwner(false);
                    _account.insertOrUpdateDb();
                    _account.getData().saveToDb();
                    NotifManager.cancelNotif(this, _notifId);
                    ActAccountList.startActivity(this, _account.getId().toString(), null);
                    finish();
                    break;
                case R_ACCOUNT_EXISTING:
                    removePlaceholder();
                    // The warning offers cancel or overwrite, and overwrite reruns startSync with
                    // _overwrite set.
                    _layoutWarning.setVisibility(View.VISIBLE);
                    break;
                case R_DECODING_ERROR:
                case R_SERVER_ERROR:
                    removePlaceholder();
                    finish();
                    break;
                default:
                    break;
            }
        } else {
            // A missing or incomplete response shows the retry layout and drops the placeholder
            // the same way removePlaceholder does.
            _layoutError.setVisibility(View.VISIBLE);
            if (!_existingAccount) {
                _account.setSynchronized(false);
                _account.removeFromData();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // View.OnClickListener implementation
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View view)
    {
        if (view == _buttonRetry) {
            startSync();
        } else if (view == _buttonCancel) {
            // Cancel opens the account list rather than just closing this screen.
            ActAccountList.startActivity(this);
            finish();
        } else if (view == _buttonOverwrite) {
            _overwrite = true;
            startSync();
        }
    }
}
