/*
 * Shows one account offered for import with a checkbox, and explains what checking it means by
 * comparing it with any already loaded account that has the same id. A new account starts checked;
 * one whose id already exists starts unchecked. Clicks on the row toggle the checkbox, and each
 * check change reruns updateData without reset, so only the description text and color change.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;

public class ViewImportAccountItem extends LinearLayout implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private LinearLayout _layoutParent;
    private CheckBox _checkSelect;
    private AppAbcba _app;
    private ImageView _image;
    private TextView _title;
    private TextView _description;
    private Account _account;

    public ViewImportAccountItem(Activity parent, Account account) {
        super(parent);
        _app = (AppAbcba) parent.getApplication();
        _account = account;
        ((LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_import_account_item, this);
        _layoutParent = (LinearLayout) findViewById(R.id.layoutParent);
        _checkSelect = (CheckBox) findViewById(R.id.checkSelect);
        _image = (ImageView) findViewById(R.id.image);
        _title = (TextView) findViewById(R.id.title);
        _description = (TextView) findViewById(R.id.description);
        // The checkbox listener is in place before updateData(true), so when the reset's
        // setChecked changes the state it can re-enter updateData(false); both calls set the same
        // texts.
        _layoutParent.setOnClickListener(this);
        _checkSelect.setOnCheckedChangeListener(this);
        updateData(true);
    }

    public ImageView getImage() {
        return _image;
    }

    public void setImage(ImageView image) {
        _image = image;
    }

    public TextView getTitle() {
        return _title;
    }

    public void setTitle(TextView title) {
        _title = title;
    }

    public TextView getDescription() {
        return _description;
    }

    public void setDescription(TextView description) {
        _description = description;
    }

    public Account getAccount() {
        return _account;
    }

    public void setAccount(Account account) {
        _account = account;
        updateData(true);
    }

    public boolean isChecked() {
        return _checkSelect.isChecked();
    }

    /**
     * With reset true, the checkbox is also set to the default for the conflict case; with false,
     * the user's current choice is kept.
     */
    public void updateData(boolean reset) {
        _title.setText(_account.getName());
        int imageRes = _account.getIconRes(getContext(), "black");
        _image.setImageResource(imageRes);

        // An already loaded account with the same id counts as the conflict; the name comparison
        // below only chooses which warning is shown.
        Account existingAccount = _app.getUnititializedData().getAccounts().get(_account.getId());
        if (existingAccount != null) {
            if (reset)
                _checkSelect.setChecked(false);
            if (_checkSelect.isChecked()) {
                // A matching name gives the plain existing-account warning; a different name is
                // formatted into the conflict message.
                if (_account.getName().equals(existingAccount.getName()))
                    _description.setText(R.string.textExistingAccount);
                else
                    _description.setText(String.format(getContext().getString(R.string.textImportConflict), existingAccount.getName()));
                _description.setTextColor(getContext().getResources().getColor(R.color.negativeValue));
            } else {
                _description.setText(R.string.textDontImportConflictingAccount);
                _description.setTextColor(getContext().getResources().getColor(R.color.itemSecondText));
            }
        } else {
            if (reset)
                _checkSelect.setChecked(true);
            if (_checkSelect.isChecked()) {
                _description.setText(R.string.commentNoImportConflict);
                _description.setTextColor(getContext().getResources().getColor(R.color.positiveValue));
            }
            else {
                _description.setText(R.string.textDontImportAccount);
                _description.setTextColor(getContext().getResources().getColor(R.color.itemSecondText));
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Flipping the state fires onCheckedChanged, which updates the description.
        _checkSelect.setChecked(!_checkSelect.isChecked());
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        updateData(false);
    }
}
