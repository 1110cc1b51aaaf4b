/*
 * Lists the currencies of one account, found through the account id extra, and lets the user edit
 * the default currency or add, edit and remove the others. Each edit goes through the shared
 * CurrencyEditor held by _app. The currency is put on the editor before ActEditCurrency or
 * ActNewCurrency starts, and onActivityResult reads it back from there. Result code 1 applies and
 * saves the change, and 2 drops it. Any other code asks the user whether to save, but only when
 * the editor holds a currency that passes check(). updateView rebuilds the whole list after each
 * saved change.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.CurrencyEditor;
import com.vellavel.abcbacore.business.DataObject;

import java.util.Iterator;
import java.util.UUID;

public class ActManageCurrencies extends AbcbaActivity
	implements View.OnClickListener, ViewCurrencyItem.OnCurrencyListener
{
	
	// Constants
	
	//	Parameters
	private static final String PARAM_ACCOUNT_ID = "account_id";
	//	Requests
	private static final int REQ_NEW_CURRENCY	= 1;
	/**
	 * Request codes tell onActivityResult which screen returned. The default currency and the list
	 * items both use REQ_EDIT_CURRENCY, so one confirm path saves either kind.
	 */
	private static final int REQ_EDIT_CURRENCY	= 2;
	
	// Members
	private Account				_account;
	private ImageView			_imageBack;
	private ImageView			_imageIcon;
	private LinearLayout		_layoutDefaultCurrency;
	private TextView			_textDefaultSymbol;
	private TextView			_textDefaultDisplay;
	private LinearLayout		_layoutContent;
	private FloatingActionButton _actionButton;

	
	// Implement Activity
	@Override
	public void onCreate(Bundle iSavedInstanceState) {
		super.onCreate(iSavedInstanceState);
		setContentView(R.layout.act_manage_currencies);
		
		// Retrieve handled account
		UUID accountId = null;
		Intent intent = getIntent();
		// Without a launching intent or loaded data there is no account to show, so the activity
		// closes before any view is bound.
		if (intent == null || _data == null)
		{
			finish();
			return;
		}
		
		// Expects the string form of the UUID written by startActivity under PARAM_ACCOUNT_ID.
		accountId = UUID.fromString(intent.getStringExtra(PARAM_ACCOUNT_ID));
		if (accountId == null)
		{
			finish();
			return;
		}
		// An id that is no longer among the loaded accounts also closes the activity.
		_account = _data.getAccounts().get(accountId);
		if (_account == null)
		{
			finish();
			return;
		}
		
		// Retrieve controls
		_imageBack				= (ImageView)findViewById(R.id.imageBack);
		_imageIcon				= (ImageView)findViewById(R.id.imageIcon);
		_imageIcon.setOnClickListener(this);
		_imageBack.setOnClickListener(this);
		_layoutDefaultCurrency	= (LinearLayout)findViewById(R.id.layoutDefaultCurrency);
		_layoutDefaultCurrency.setOnClickListener(this);
		_textDefaultSymbol		= (TextView)findViewById(R.id.textDefaultSymbol);
		_textDefaultDisplay		= (TextView)findViewById(R.id.textDefaultDisplay);
		_layoutContent			= (LinearLayout)findViewById(R.id.layoutContent);
		_actionButton			= (FloatingActionButton)findViewById(R.id.fab);
		_actionButton.setOnClickListener(this);
		
		// Fills the default-currency header and the currency list from _account.
		updateView();
	}

	// Implement View.onClickListener
	@Override
	public void onClick(View v)
	{
		Intent intent;
		Currency editedCurrency;
		if (v == _layoutDefaultCurrency)
		{
			// Edit default currency
			_app.getCurrencyEditor().setCurrency(_account.getDefaultCurrency());
			intent	= new Intent(this, ActEditCurrency.class);
			startActivityForResult(intent, REQ_EDIT_CURRENCY);
		}
		else if (v == _actionButton)
		{
			// Insert a new currency
			editedCurrency = new Currency();
			editedCurrency.setAccount(_account);
			editedCurrency.initDefaultCurrencyName(this);
			editedCurrency.addToData(true);
			_app.getCurrencyEditor().setCurrency(editedCurrency);
			intent	= new Intent(this, ActNewCurrency.class);
			startActivityForResult(intent, REQ_NEW_CURRENCY);
		}
		else if (v == _imageBack || v == _imageIcon)
		{
			finish();
		}
		
	}
	
	/**
	 * Entry point for other screens; the account's id becomes the extra that onCreate reads back.
	 */
	static void startActivity(Activity iParentActivity, Account iAccount)
	{
		Intent intent = new Intent(iParentActivity, ActManageCurrencies.class);
		intent.putExtra(PARAM_ACCOUNT_ID, iAccount.getId().toString());
		iParentActivity.startActivity(intent);
	}
	
	/**
	 * Rebuilds the screen from _account on every call, so it can run after any add, edit or
	 * remove.
	 */
	private void updateView()
	{
		// Update default currency
		String defaultName = _account.getDefaultCurrency().getName();
		_textDefaultSymbol.setText(defaultName);
		String defaultDisplay = _account.getDefaultCurrency().formatPrice(ViewEditAccount.EXAMPLE_AMOUNT);
		_textDefaultDisplay.setText(defaultDisplay);
		
		// Update currencies
		_layoutContent.removeAllViews();
		for (Iterator<Currency> itr = _account.getCurrencies().iterator(); itr.hasNext();)
		{
			Currency curCurrency = itr.next();
			// Only display initialized names
			if (curCurrency.getName().length() > 0)
			{
				ViewCurrencyItem curCurrencyItem = new ViewCurrencyItem(this, curCurrency, this);
				_layoutContent.addView(curCurrencyItem);
			}
		}
	}
	
	// Implement OnCurrencyListener
	@Override
	public void onCurrencyRemove(Currency iCurrency)
	{
		// A currency still used by any operation is not removed; the request is ignored and the
		// list stays as it is.
		if (iCurrency.getOperationCount() == 0)
		{
			// Deletes the currency's row, marks the data as changed, then saves the account's
			// whole data set.
			iCurrency.removeFromDb();
			iCurrency.setDataUpdated();
			iCurrency.getAccount().getData().saveToDb();
			
			updateView();
		}
	}
	
	@Override
	public void onCurrencyClick(Currency iCurrency)
	{
		_app.getCurrencyEditor().setCurrency(iCurrency);
		Intent intent	= new Intent(this, ActEditCurrency.class);
		startActivityForResult(intent, REQ_EDIT_CURRENCY);

	}

	// Callbacks
	private void onNewCurrencyConfirm()
	{
		CurrencyEditor editor	= _app.getCurrencyEditor();
		Currency curCurrency = editor.getCurrency();
		if (curCurrency != null)
		{
			// Copies the editor's pending values into the currency before it is marked updated and
			// saved.
			editor.applyChanges();
			curCurrency.setDataUpdated();
			_data.saveToDb();
		}
		// The list is refreshed even when the editor held no currency.
		updateView();
	}

	private void onNewCurrencyCancel()
	{
		Currency curCurrency = _app.getCurrencyEditor().getCurrency();
		if (curCurrency != null)
		{
			// Takes out of the data the placeholder that onClick added before ActNewCurrency
			// opened.
			curCurrency.removeFromData();
		}
	}

	private void onEditCurrencyConfirm()
	{
		CurrencyEditor editor = _app.getCurrencyEditor();
		// With no pending change, nothing is written and the view is left unchanged.
		if (editor.hasChanged() == false)
			return;
		
		// Save changes
		Currency curCurrency = editor.getCurrency();
		if (curCurrency != null)
		{
			editor.applyChanges();
			// After the editor's values are applied, the currency is invalidated and written with
			// insertOrUpdateDb before the whole data set is saved.
			curCurrency.invalidate();
			curCurrency.insertOrUpdateDb();
			curCurrency.setDataUpdated();
			_data.saveToDb();
			updateView();
		}
	}

	private void onEditCurrencyCancel()
	{
		// Drops the editor's pending values, then redraws the list.
		_app.getCurrencyEditor().revertChanges();
		updateView();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// A result can come back to an activity whose onCreate finished early; with no account
		// there is nothing to update.
		if (_account == null)
		{
			finish();
			return;
		}
	
		switch(requestCode)
		{
		case REQ_NEW_CURRENCY:
			switch(resultCode)
			{
			// Result 1 means the child screen confirmed, and 2 means it cancelled.
			case 1:
				onNewCurrencyConfirm();					
				break;
			case 2:
				onNewCurrencyCancel();
				break;
			// Any other code means the screen closed without an explicit choice.
			default:
				if (_app == null
					|| _app.getCurrencyEditor() == null
					|| _app.getCurrencyEditor().getCurrency() == null
					|| _app.getCurrencyEditor().getCurrency().check() != DataObject.CheckError.SUCCESS)
				{
					// A missing editor, a missing currency or one that fails check() is discarded
					// without asking the user.
					onNewCurrencyCancel();
					return;
				}
				// Ask user if he wants to save his new currency
				String dialogTitle	= getResources().getString(R.string.dialogSaveCurrencyTitle);
				String dialogContent	= String.format(getResources().getString(R.string.dialogSaveNewCurrency));
				// The dialog cannot be dismissed, so the user must pick Yes (save) or No
				// (discard).
				new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					.setMessage(dialogContent)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onNewCurrencyConfirm();
						}
					})
					.setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onNewCurrencyCancel();
						}
					})
					.setCancelable(false)
					.show();
				break;
			} // switch(resultCode)
			break;
		case REQ_EDIT_CURRENCY:
			switch (resultCode)
			{
			case 1:
				onEditCurrencyConfirm();
				break;
			case 2:
				onEditCurrencyCancel();
				break;
			default:
				// For edits, the user is asked only when the editor holds a changed currency that
				// passes check(); otherwise nothing is saved or reverted.
				if (_app == null
					|| _app.getCurrencyEditor().hasChanged()==false
					|| _app.getCurrencyEditor().getCurrency() == null
					|| _app.getCurrencyEditor().getCurrency().check() != DataObject.CheckError.SUCCESS)
				{
					return;
				}
				// Ask user if he wants to save his currency changes
				String dialogTitle	= getResources().getString(R.string.dialogSaveCurrencyTitle);
				String dialogContent	= String.format(getResources().getString(R.string.dialogSaveEditCurrency));
				new AlertDialog.Builder(this)
					.setTitle(dialogTitle)
					.setMessage(dialogContent)
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setPositiveButton(getResources().getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onEditCurrencyConfirm();
						}
					})
					.setNegativeButton(getResources().getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							onEditCurrencyCancel();
						}
					})
					.setCancelable(false)
					.show();
				break;
			} // switch (resultCode)
			
		default:
			break;
		} // switch(requestCode)

		
	}
	
	
}
