/*
 * Displays the changes recorded in an account's update report, grouped into users, account,
 * currencies, operations, categories, friends and refund preferences. startActivity passes the
 * account id as a string extra, and onCreate looks it up in the shared _data accounts. onCreate
 * then pulls the report from the account, saves the account and its data to the database, binds
 * every view and calls updateView once. A missing intent, data, account or report, or a report
 * without data, closes the screen before any view is filled. Each section is shown only when the
 * report holds something for it, and every entry is rendered as a ViewUpdateItem.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.UpdateReport;
import com.vellavel.abcbacore.protobuf.Protos;

import java.util.UUID;

public class ActUpdateReport extends AbcbaActivity implements View.OnClickListener {

    /**
     * Intent extra key shared by startActivity and onCreate; the value is the account UUID in
     * string form.
     */
    private static final String PARAM_ACCOUNT_ID = "account_id";

    /**
     * Report pulled from the account in onCreate; its get() result is the protobuf message that
     * updateView reads.
     */
    UpdateReport _updateReport;
    private Account _account;

    private ImageView _imageBack;
    private ImageView _imageIcon;
    private TextView _textAccountName;
    private TextView _textSomebodyElse;
    private LinearLayout _layoutModifiedBy;
    private LinearLayout _layoutUsers;
    private LinearLayout _layoutAccount;
    private LinearLayout _layoutCurrencies;
    private LinearLayout _layoutCurrencyContent;
    private LinearLayout _layoutOperations;
    private LinearLayout _layoutOperationContent;
    private LinearLayout _layoutCategories;
    private LinearLayout _layoutCategoryContent;
    private LinearLayout _layoutFriends;
    private LinearLayout _layoutFriendContent;
    private LinearLayout _layoutRefundPreferences;
    private LinearLayout _layoutRefundPreferencesContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_update_report);

        Intent intent = getIntent();
        // _data comes from AbcbaActivity; without it the account cannot be resolved, so the screen
        // closes at once.
        if (intent == null || _data == null) {
            finish();
            return;
        }
        UUID accountId = UUID.fromString(intent.getStringExtra(PARAM_ACCOUNT_ID));
        if (accountId == null) {
            finish();
            return;
        }
        _account = _data.getAccounts().get(accountId);
        if (_account == null) {
            finish();
            return;
        }
        // The report is pulled before saving, so an absent or empty report closes the screen
        // without any database write.
        _updateReport = _account.pullUpdateReport();
        if (_updateReport == null || !_updateReport.hasData()) {
            finish();
            return;
        }
        // On enregistre la BDD
        _account.insertOrUpdateDb();
        _account.getData().saveToDb();

        _imageBack = (ImageView) findViewById(R.id.imageBack);
        _imageIcon = (ImageView) findViewById(R.id.imageIcon);
        _imageIcon.setOnClickListener(this);
        _imageBack.setOnClickListener(this);

        _textAccountName = (TextView) findViewById(R.id.textAccountName);
        _textSomebodyElse = (TextView) findViewById(R.id.textSomebodyElse);

        _layoutModifiedBy = (LinearLayout) findViewById(R.id.layoutModifiedBy);
        _layoutUsers = (LinearLayout) findViewById(R.id.layoutUsers);
        _layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
        _layoutCurrencies = (LinearLayout) findViewById(R.id.layoutCurrencies);
        _layoutCurrencyContent = (LinearLayout) findViewById(R.id.layoutCurrencyContent);
        _layoutOperations = (LinearLayout) findViewById(R.id.layoutOperations);
        _layoutOperationContent = (LinearLayout) findViewById(R.id.layoutOperationContent);
        _layoutCategories = (LinearLayout) findViewById(R.id.layoutCategories);
        _layoutCategoryContent = (LinearLayout) findViewById(R.id.layoutCategoryContent);
        _layoutFriends = (LinearLayout) findViewById(R.id.layoutFriends);
        _layoutFriendContent = (LinearLayout) findViewById(R.id.layoutFriendContent);
        _layoutRefundPreferences = (LinearLayout) findViewById(R.id.layoutRefundPreferences);
        _layoutRefundPreferencesContent = (LinearLayout) findViewById(R.id.layoutRefundPreferencesContent);

        // Every view field above must be found before updateView, which dereferences each of them.
        updateView();
    }

    @Override
    public void onClick(View v) {
        if (v == _imageBack || v == _imageIcon) {
            finish();
        }
    }

    /**
     * Only the account id travels in the intent, so the account must still be present in _data
     * when onCreate resolves it.
     */
    public static void startActivity(Activity activity, Account account) {
        Intent intent = new Intent(activity, ActUpdateReport.class);
        intent.putExtra(PARAM_ACCOUNT_ID, account.getId().toString());
        activity.startActivity(intent);
    }

    /**
     * Adds one bold, wrap-content TextView per user name to _layoutUsers.
     */
    private void addUserView(String name) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setLayoutParams(params);
        textView.setText(name);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        _layoutUsers.addView(textView);
    }

    /**
     * Fills each section from the report message: a section with entries is made visible and
     * filled, and an empty one is hidden. The users list is emptied before refilling, while the
     * item sections append their views to the content layouts.
     */
    private void updateView() {
        _textAccountName.setText(_account.getName());
        // With named users, the modified-by list is shown; with none, the generic somebody-else
        // text takes its place.
        if (_updateReport.get().getUsersCount() > 0) {
            _layoutUsers.removeAllViews();
            for (String user : _updateReport.get().getUsersList()) {
                addUserView(user);
            }
            _layoutModifiedBy.setVisibility(View.VISIBLE);
            _textSomebodyElse.setVisibility(View.GONE);
        }
        else {
            _layoutModifiedBy.setVisibility(View.GONE);
            _textSomebodyElse.setVisibility(View.VISIBLE);
        }

        // The account change carries no item list, so a single synthetic UPDATED item with a
        // localized label is built and rendered like the other entries.
        if (_updateReport.get().hasAccount()) {
            _layoutAccount.setVisibility(View.VISIBLE);

            Protos.UpdateReport.Item.Builder builder = Protos.UpdateReport.Item.newBuilder();
            builder.setAction(Protos.UpdateReport.Action.UPDATED);
            builder.setName(getString(R.string.textUpdateAccountData));

            ViewUpdateItem viewObjectUpdateItem = new ViewUpdateItem(this, builder.build());
            _layoutAccount.addView(viewObjectUpdateItem);
        }
        else {
            _layoutAccount.setVisibility(View.GONE);
        }

        // Currencies, operations, categories and friends are repeated lists; each element becomes
        // one ViewUpdateItem in the matching content layout.
        if (_updateReport.get().getCurrencyCount() > 0) {
            _layoutCurrencies.setVisibility(View.VISIBLE);

            for (Protos.UpdateReport.Item item : _updateReport.get().getCurrencyList()) {
                ViewUpdateItem viewUpdateItemCurrency = new ViewUpdateItem(this, item);
                _layoutCurrencyContent.addView(viewUpdateItemCurrency);
            }
        }
        else {
            _layoutCurrencies.setVisibility(View.GONE);
        }

        if (_updateReport.get().getOperationCount() > 0) {
            _layoutOperations.setVisibility(View.VISIBLE);

            for (Protos.UpdateReport.Item item : _updateReport.get().getOperationList()) {
                ViewUpdateItem viewUpdateItem = new ViewUpdateItem(this, item);
                _layoutOperationContent.addView(viewUpdateItem);
            }
        }
        else {
            _layoutOperations.setVisibility(View.GONE);
        }

        if (_updateReport.get().getCategoryCount() > 0) {
            _layoutCategories.setVisibility(View.VISIBLE);

            for (Protos.UpdateReport.Item item : _updateReport.get().getCategoryList()) {
                ViewUpdateItem viewUpdateCategory = new ViewUpdateItem(this, item);
                _layoutCategoryContent.addView(viewUpdateCategory);
            }
        }
        else {
            _layoutCategories.setVisibility(View.GONE);
        }

        if (_updateReport.get().getFriendCount() > 0) {
            _layoutFriends.setVisibility(View.VISIBLE);

            for (Protos.UpdateReport.Item item : _updateReport.get().getFriendList()) {
                ViewUpdateItem viewUpdateFriend = new ViewUpdateItem(this, item);
                _layoutFriendContent.addView(viewUpdateFriend);
            }
        }
        else {
            _layoutFriends.setVisibility(View.GONE);
        }

        // Refund preferences follow the account pattern: one synthetic UPDATED item with its own
        // localized label.
        if (_updateReport.get().hasRefundPreferences()) {
            _layoutRefundPreferences.setVisibility(View.VISIBLE);

            Protos.UpdateReport.Item.Builder builder = Protos.UpdateReport.Item.newBuilder();
            builder.setAction(Protos.UpdateReport.Action.UPDATED);
            builder.setName(getString(R.string.textUpdateRefundPreferencesComment));

            ViewUpdateItem viewObjectUpdateItem = new ViewUpdateItem(this, builder.build());
            _layoutRefundPreferencesContent.addView(viewObjectUpdateItem);
        }
        else {
            _layoutRefundPreferences.setVisibility(View.GONE);
        }
    }
}
