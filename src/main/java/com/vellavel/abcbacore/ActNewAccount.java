/*
 * Account-creation screen built on ActEditAccountBase. It starts with result 0. When the base
 * provides an account, the account gets a random icon and a default currency whose name and symbol
 * position come from string resources. If Drive is already connected, the edit view is told the
 * connection succeeded.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActNewAccount extends ActEditAccountBase implements ViewEditTitle.OnTitleListener {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.titleNewAccount);
        // Result 0 remains the answer to the caller unless a later step sets another one.
        setResult(0);

        if (this._account != null) {
            _account.setIcon(_app.getRandomAccountIcon());
            _account.getDefaultCurrency().setName(getString(R.string.textCurrencyByDefault));
            // Only the resource value "suffix" makes the symbol a suffix; any other value leaves
            // it in front.
            _account.getDefaultCurrency().setSuffix(getString(R.string.configCurrencyPositionByDefault).equals("suffix"));

            connectDriveSilently();

        } else {
            // Unexpected error
            finish();
        }
    }

    void connectDriveSilently() {
        // Nothing happens when Drive is not connected; no connection attempt is made here.
        if (isDriveConnected()) {
            this._viewEditAccount.onDriveResult(true);
        }
    }
}
