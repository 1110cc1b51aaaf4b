/*
 * Attaches a file received through an intent to an operation chosen by the user. The file comes
 * from the intent data or, failing that, EXTRA_STREAM. A background thread waits for app
 * initialisation, then the UI thread picks an account and then one of its operations; a picker
 * dialog opens only when more than one choice exists. _account and _operation are shared by all
 * handlers, always refreshed in the order pickAccount, updateAccount (which calls pickOperation),
 * updateOperation. On confirm the file is copied into a Receipt linked to the operation,
 * everything is saved, and the account list is opened.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.gui.ViewEditTitle;

import java.util.Iterator;

public class ActAttachFileToOperation extends AbcbaActivity implements
		DlgAccountPicker.OnAccountSelectedListener,
		DlgOperationPicker.OnOperationSelectedListener,
		ViewAccountItem.OnAccountClickListener,
		ViewOperationItem.OnOperationClickListener,
		ViewEditTitle.OnTitleListener
{
	private Account _account;
	private DlgAccountPicker _dlgAccountPicker;
	private LinearLayout _layoutAccount;
	private DlgOperationPicker _dlgOperationPicker;
	private LinearLayout _layoutOperation;
	private Operation _operation;
	private ViewEditTitle _title;
	/**
	 * Stays null when the intent carries neither data nor EXTRA_STREAM; confirming then stores no
	 * receipt.
	 */
	private Uri _path = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_attach_file_to_operation);
		
		Intent intent = getIntent();
		_path = intent.getData();
		if (_path == null)
			_path = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		
		_title = (ViewEditTitle) findViewById(R.id.title);
		_layoutAccount = (LinearLayout) findViewById(R.id.layoutAccount);
		_layoutOperation = (LinearLayout) findViewById(R.id.layoutOperation);
		_title.setListener(this);
		
		// Data may not be ready yet, so the wait runs off the UI thread and the picking is posted
		// back to it, where dialogs and views may be touched.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				_app.waitForInit();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						pickAccount();
					}
				});
			}
		});
		t.start();
	}
	
	/**
	 * No account closes the activity; exactly one is taken without a dialog; more than one opens
	 * the picker, whose choice arrives in onAccountSelected.
	 */
	private void pickAccount()
	{
		int accountNb = 0;
		if (_data != null)
			accountNb = _data.getAccountCount();
		
		if (accountNb > 1)
		{
			_dlgAccountPicker = new DlgAccountPicker(this, _data, this);
			_dlgAccountPicker.show();
		}
		else
		{
			if (accountNb == 1)
			{
				// Takes the first account with a non-empty name; if every name is empty, _account
				// is left on the last element.
				Iterator<Account> it = _data.getAccounts().getList().iterator();
				while (it.hasNext())
				{
					_account = it.next();
					if (! _account.getName().isEmpty())
						break;
				}
				updateAccount();
				// updateAccount's pickOperation may already have set _operation when the account
				// holds a single operation, so it is shown here.
				updateOperation();
			}
			else
				finish();
		}
	}
	
	/**
	 * More than one operation opens the picker, answered in onOperationSelected; exactly one is
	 * taken directly but not displayed, so callers run updateOperation afterwards; none leaves
	 * _operation as it was.
	 */
	private void pickOperation()
	{
		int operationNb = 0;
		if (_account != null)
			operationNb = _account.getOperationCount();
		
		if (operationNb > 1)
		{
			_dlgOperationPicker = new DlgOperationPicker(this, _account, this);
			_dlgOperationPicker.show();
		}
		else if (operationNb == 1)
		{
			Iterator<Operation> it = _account.getOperations().getList().iterator();
			while (it.hasNext())
			{
				_operation = it.next();
				if (! _operation.getTitle().isEmpty())
					break;
			}
		}
	}

	@Override
	public void onAccountSelected(Account account)
	{
		_dlgAccountPicker.dismiss();
		_account = account;
		// Cleared so an operation of the previously shown account is not kept; updateAccount then
		// picks from the new account.
		_operation = null;
		updateAccount();
		updateOperation();
	}
	
	@Override
	public boolean onAccountLongClick(Account account)
	{
		return false;
	}

	@Override
	public void onAccountClick(Account account)
	{
		// Tapping the shown account reopens the account choice.
		pickAccount();
	}
	
	private void updateAccount()
	{
		_layoutAccount.removeAllViews();
		if (_account != null)
		{
			ViewAccountItem viewItem = new ViewAccountItem(this, _account, false, this);
			_layoutAccount.addView(viewItem);
			pickOperation();
		}
	}
	
	@Override
	public void onOperationSelected(Operation operation)
	{
		_dlgOperationPicker.dismiss();
		_operation = operation;
		updateOperation();
	}
	
	@Override
	public void onOperationClick(Operation operation)
	{
		ActOperation.start(this, operation);
	}
	
	@Override
	public boolean onOperationLongClick(Operation operation)
	{
		// A long press on the shown operation reopens the operation choice.
		pickOperation();
		return true;
	}
	
	private void updateOperation()
	{
		_layoutOperation.removeAllViews();
		if (_operation != null)
		{
			ViewOperationItem viewItem = new ViewOperationItem(this, _operation, this);
			_layoutOperation.addView(viewItem);
		}
	}
	
	@Override
	public void onCancel()
	{
		finish();
	}

	@Override
	public void onConfirm()
	{
		// Confirm does nothing while no operation is chosen.
		if (_operation != null)
		{
			String mimeType = _path == null ? null : getContentResolver().getType(_path);
			Receipt receipt = new Receipt();
			// If there is no file or the MIME type is rejected, no receipt is stored, but the
			// account list still opens.
			if (_path != null && receipt.setMimeType(mimeType))
			{
				// The receipt is linked and its file copied before it is added; then the operation
				// is marked changed and written, and only after that is the whole data set saved.
				receipt.setOperation(_operation);
				receipt.copyFrom(getContentResolver(), _path);
				receipt.addToData(false);
				_operation.setReceipt(receipt);
				_operation.setDataUpdated();
				_operation.insertOrUpdateDb();
				_data.saveToDb();
			}
			ActAccountList.startActivity(this, _account.getId().toString(), _operation.getId().toString());
			finish();
		}
	}
}
