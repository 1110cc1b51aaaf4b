/*
 * Lets the user choose which operation fields are displayed for one account. The checkboxes are
 * loaded from a DisplayModeManager built for that account. The account comes from the UUID string
 * in the "id" extra, and a missing extra or unknown account finishes the activity. Confirm writes
 * all eight checkbox states back through the manager and closes, while cancel closes without
 * writing. Callers launch it through startActivity, which sets that extra.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.helper.DisplayModeManager;

import java.util.UUID;

public class ActDisplaySettingsOperation extends AbcbaActivity implements ViewEditTitle.OnTitleListener
{
	private Account _account;
	private DisplayModeManager _displayManager;
	private ViewEditTitle _title;
	/**
	 * Key shared by startActivity and onCreate; both sides must use the same value.
	 */
	private static String PARAM_ACCOUNT_ID = "id";
	private CheckBox _checkType;
	private CheckBox _checkDate;
	private CheckBox _checkTime;
	private CheckBox _checkLocation;
	private CheckBox _checkPaymentType;
	private CheckBox _checkReceipt;
	private CheckBox _checkRecurrence;
	private CheckBox _checkDescription;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_display_settings_operation);

		Intent intent = getIntent();
		if(intent.hasExtra(PARAM_ACCOUNT_ID))
		{
			UUID id = UUID.fromString(intent.getStringExtra(PARAM_ACCOUNT_ID));
			_account = _data.getAccounts().get(id);
			if(_account != null)
			{
				// The manager supplies the initial checkbox states and later receives the
				// confirmed ones, so it must exist before the checkboxes are read.
				_displayManager = new DisplayModeManager(this, _account);
				_title = (ViewEditTitle) findViewById(R.id.title);
				_title.setListener(this);

				_checkType        = (CheckBox) findViewById(R.id.checkType);
				_checkType       .setChecked(_displayManager.showOperationType());
				_checkDate        = (CheckBox) findViewById(R.id.checkDate);
				_checkDate       .setChecked(_displayManager.showOperationDate());
				_checkTime        = (CheckBox) findViewById(R.id.checkTime);
				_checkTime       .setChecked(_displayManager.showOperationTime());
				_checkLocation    = (CheckBox) findViewById(R.id.checkLocation);
				_checkLocation   .setChecked(_displayManager.showOperationLocation());
				_checkPaymentType = (CheckBox) findViewById(R.id.checkPaymentType);
				_checkPaymentType.setChecked(_displayManager.showOperationPaymentMode());
				_checkReceipt     = (CheckBox) findViewById(R.id.checkReceipt);
				_checkReceipt    .setChecked(_displayManager.showOperationReceipt());
				_checkRecurrence  = (CheckBox) findViewById(R.id.checkRecurrence);
				_checkRecurrence .setChecked(_displayManager.showOperationRecurrence());
				_checkDescription = (CheckBox) findViewById(R.id.checkDescription);
				_checkDescription.setChecked(_displayManager.showOperationDescription());

				updateView(true);
			}
			else
				finish();
		}
		else
			finish();
	}

	/**
	 * Passes the account id as a string; account must be non-null since its id is read directly,
	 * and no result is expected back.
	 */
	public static void startActivity(Activity activity, Account account)
	{
		Intent i = new Intent(activity, ActDisplaySettingsOperation.class);
		i.putExtra(PARAM_ACCOUNT_ID, account.getId().toString());
		activity.startActivity(i);
	}

	private void updateView(boolean bUpdateFromAccount)
	{
	}

	@Override
	public void onCancel()
	{
		finish();
	}

	@Override
	public void onConfirm()
	{
		// Each setter matches the getter used for the same checkbox in onCreate; changes are
		// applied only here, so cancel or back discards them.
		_displayManager.showOperationType       (_checkType       .isChecked());
		_displayManager.showOperationDate       (_checkDate       .isChecked());
		_displayManager.showOperationTime       (_checkTime       .isChecked());
		_displayManager.showOperationLocation   (_checkLocation   .isChecked());
		_displayManager.showOperationPaymentMode(_checkPaymentType.isChecked());
		_displayManager.showOperationReceipt    (_checkReceipt    .isChecked());
		_displayManager.showOperationRecurrence (_checkRecurrence .isChecked());
		_displayManager.showOperationDescription(_checkDescription.isChecked());

		finish();
	}
}
