/*
 * Screen that creates an operation for one account. startActivityForResult puts the operation on
 * the app's OperationEditor and passes the account id as an extra. When the caller passes no
 * operation, a new one is made and added to the data first. In onCreate, retrieveData checks the
 * extra and the editor, and the view is built only when both are present.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

import java.util.UUID;

public class ActNewOperation extends ActEditOperationBase
{
	/**
	 * Key for the account id string that startActivityForResult writes and retrieveData reads.
	 */
	private static String EXTRA_ACCOUNT_ID = "AccountId";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.titleNewOperation);

		if (retrieveData())
			createView(true);
		else
			finish();
	}
	
	static public void startActivityForResult(Activity iParentActivity, Account iAccount, int iRequest, Operation iOperation)
	{
		AppAbcba app = (AppAbcba)(iParentActivity.getApplication());
		// When the cast gives no application object, nothing is prepared and no activity starts.
		if (app != null)
		{
			// Prepare new operation edition
			if (iOperation == null)
			{
				iOperation = new Operation();
				iOperation.setAccount(iAccount);
				iOperation.addToData(true);
			}
			app.getOperationEditor().setOperation(iOperation);
			
			// Start activity
			Intent intent = new Intent(iParentActivity, ActNewOperation.class);
			intent.putExtra(EXTRA_ACCOUNT_ID, iAccount.getId().toString());
			iParentActivity.startActivityForResult(intent, iRequest);
		}
	}
	
	@Override
	public boolean retrieveData()
	{
		// Retrieve base account
		Intent intent = getIntent();
		// Returns false without the extra, and onCreate then closes the activity.
		if (false == intent.hasExtra(EXTRA_ACCOUNT_ID))
			return false;
	
		UUID accountId = UUID.fromString(intent.getStringExtra(EXTRA_ACCOUNT_ID));
		// The account only has to exist. The operation itself comes from the editor, not from the
		// account.
		Account account = _data.getAccounts().get(accountId);
		if (account == null)
			return false;
		
		// Retrieve edited operation
		_operation = _app.getOperationEditor().getOperation();
		if (_operation == null)
			return false;
	
		return true;
	}

}
