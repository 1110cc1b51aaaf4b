/*
 * Shows a ViewShareTheLink for one account chosen by id. startActivity puts the account's UUID
 * string in the intent. onCreate finishes when that extra is absent, otherwise looks the account
 * up in _data and passes it to the view, which was given this activity as its parent first.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.gui.ViewShareTheLink;

import java.util.UUID;

/**
 * ActSendAccountLink
 * <p>
 * Activity for sending an account link.
 */
public class ActSendAccountLink extends AbcbaActivity {
    /**
     * Key of the extra holding the account's UUID string, shared by startActivity and onCreate.
     */
    private static String PARAM_ACCOUNT_ID = "id";

    private Account _account;
    private ViewShareTheLink _viewShareTheLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_send_account_link);

        // Get views
        _viewShareTheLink = (ViewShareTheLink) findViewById(R.id.viewShareTheLink);
        _viewShareTheLink.setParentActivity(this);

        // Param
        Intent intent = getIntent();
        if (intent.hasExtra(PARAM_ACCOUNT_ID)) {
            // UUID.fromString throws IllegalArgumentException if the extra is not a well-formed
            // UUID string.
            UUID id = UUID.fromString(intent.getStringExtra(PARAM_ACCOUNT_ID));
            _account = _data.getAccounts().get(id);
            _viewShareTheLink.setAccount(_account);
        } else {
            finish();
        }
    }

    /* ************************************************************************
     * Launcher
     */
    public static void startActivity(Activity parent, Account account) {
        Intent intent = new Intent(parent, ActSendAccountLink.class);
        intent.putExtra(PARAM_ACCOUNT_ID, account.getId().toString());
        parent.startActivity(intent);
    }
}
