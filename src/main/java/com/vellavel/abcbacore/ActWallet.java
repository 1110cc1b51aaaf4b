/*
 * Shows one currency amount from a friend's wallet in the current account. The screen holds a
 * title with the currency name, the amount, an optional real cost in the default currency, a
 * warning banner and a list of dated operations. startActivity passes the friend id and the amount
 * index as extras. updateView reads them again on every call, from onCreate and from onResume, so
 * the screen reflects changes made while it was hidden. Tapping an operation opens ActOperation
 * for that operation.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Wallet;

import java.util.UUID;

public class ActWallet extends AbcbaActivity implements ViewWalletOperationItem.OnOperationClickListener {

    private static final String PARAM_FRIEND_ID = "friendId";
    /**
     * Index into the wallet's amount list; it is read back with -1 as the default, so a missing
     * extra fails the range check.
     */
    private static final String PARAM_AMOUNT_INDEX = "amountIndex";

    private AppBarLayout _appBarLayout;
    private CollapsingToolbarLayout _collapsingToolbar;
    private ImageView _imageIcon;
    private TextView _textAmount;
    private LinearLayout _layoutRealCost;
    private TextView _textRealCost;
    private LinearLayout _layoutWarning;
    private ListView _listOperations;

    private AdaDateOperations _adaDateOperations;
    private CashAmount _cashAmount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_wallet);

        _appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
        _collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
        _imageIcon = (ImageView) findViewById(R.id.imageIcon);
        _textAmount = (TextView) findViewById(R.id.textAmount);
        _layoutRealCost = (LinearLayout) findViewById(R.id.layoutRealCost);
        _textRealCost = (TextView) findViewById(R.id.textRealCost);
        _layoutWarning = (LinearLayout) findViewById(R.id.layoutWarning);
        _listOperations = (ListView) findViewById(R.id.listOperations);

        // A false result means the friend or the amount could not be resolved, so there is nothing
        // to show.
        if (updateView() == false) { finish(); return; }
    }

    /**
     *
     * @param activity
     * @param friend
     * @param amountIndex Index de la devise pour laquelle on veut afficher le wallet
     */
    public static void startActivity(Activity activity, Friend friend, int amountIndex) {
        // A null activity or friend makes the call do nothing instead of starting the screen.
        if (activity == null || friend == null) return;

        Intent intent = new Intent(activity, ActWallet.class);
        intent.putExtra(PARAM_FRIEND_ID, friend.getId().toString());
        intent.putExtra(PARAM_AMOUNT_INDEX, amountIndex);
        activity.startActivity(intent);
    }

    /**
     * Returns false when there is no current account, the index is negative, the friend is missing
     * from the account, or the index is past the end of the wallet's amounts. It returns true once
     * the index is in range, even when the entry at that index is null, and in that case the views
     * are left untouched. Example: with 2 amounts, index 1 fills the views and returns true, while
     * index 2 returns false.
     */
    public boolean updateView() {
        UUID friendId = UUID.fromString( getIntent().getStringExtra(PARAM_FRIEND_ID) );
        int amountIndex = getIntent().getIntExtra(PARAM_AMOUNT_INDEX, -1);
        Account account = _app.getCurrentAccount();
        if (account != null && amountIndex >= 0) {
            Friend friend = account.getFriends().get(friendId);
            if (friend != null) {
                Wallet wallet = friend.getWallet();
                if (amountIndex < wallet.getAmounts().size()) {
                    _cashAmount = wallet.getAmounts().get(amountIndex);
                    if (_cashAmount != null) {
                        _collapsingToolbar.setTitle(String.format(getString(R.string.formatTitleWallet),
                                _cashAmount.getCurrency().getName()));
                        _textAmount.setText(_cashAmount.getString());
                        // The real cost is only shown for a non-default currency, so the row is
                        // hidden for the default one.
                        if (_cashAmount.getCurrency().isDefault()) {
                            _layoutRealCost.setVisibility(View.GONE);
                        }
                        else {
                            _layoutRealCost.setVisibility(View.VISIBLE);
                            _textRealCost.setText(_cashAmount.getStringRealCostInDefaultCurrency());
                        }
                        if (_cashAmount.isWarning()) {
                            _layoutWarning.setVisibility(View.VISIBLE);
                        }
                        else {
                            _layoutWarning.setVisibility(View.GONE);
                        }
                        // A new adapter is built on every refresh, so onResume replaces the list
                        // contents rather than patching them.
                        _adaDateOperations = new AdaDateOperations(this, _cashAmount, this);
                        _listOperations.setAdapter(_adaDateOperations);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes from the current data each time the activity returns to the foreground; unlike
        // in onCreate, a false result here does not close the screen.
        updateView();
    }

    @Override
    public void onOperationClick(Operation operation) {
        Intent intent = new Intent(this, ActOperation.class);
        // The operation id is passed as a string under the key "id".
        intent.putExtra("id", operation.getId().toString());
        startActivity(intent);
    }
}
