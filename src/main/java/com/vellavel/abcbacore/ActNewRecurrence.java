/*
 * Static helpers that let a parent activity create a recurrence from an operation.
 * StartActivityForResult builds a Recurrence from the operation, makes it the child of that
 * operation, puts it on the app's RecurrenceEditor and starts this activity. When a result comes
 * back, the parent passes the result code to OnResult. OnResult saves or drops the recurrence and
 * tells the parent's OnNewRecurrenceListener, asking the user first when the code is neither 1 nor
 * 2.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.business.RecurrenceEditor;

public class ActNewRecurrence extends ActEditRecurrenceBase {

	/**
	 * Callbacks a parent implements to learn how the recurrence editing ended.
	 */
	static public interface OnNewRecurrenceListener {
		public void OnNewRecurrenceConfirmed(Recurrence iRecurrence);
		public void OnNewRecurrenceCancelled();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setIsCreation(true);
		super.onCreate(savedInstanceState, R.string.textRecurringOperationTitle);
	}
	
	static public void StartActivityForResult(Activity iParentActivity, Operation iOperation, int iRequest)
	{
		AppAbcba app = (AppAbcba)(iParentActivity.getApplication());
		Recurrence newRecurrence = new Recurrence();
		newRecurrence.initFromOperation(iOperation);
		newRecurrence.setParentOperation(iOperation);
		// The recurrence is not added to the data here; that happens only in OnConfirm.
		app.getRecurrenceEditor().setRecurrence(newRecurrence);
		iParentActivity.startActivityForResult(new Intent(iParentActivity, ActNewRecurrence.class), iRequest);
	}
	
	static public void OnResult(Activity iParentActivity, int iResultCode, OnNewRecurrenceListener iListener)
	{
		// 1 confirms, 2 cancels, and any other code, for example a screen left without a choice,
		// goes to OnUnknown.
		switch(iResultCode) {
		case 1 :
			OnConfirm(iParentActivity, iListener);
			break;
		case 2 :
			OnCancel(iParentActivity, iListener);
			break;
		default :
			OnUnknown(iParentActivity, iListener);
			break;
		}
	}
	
	static private void OnConfirm(Activity iParentActivity, OnNewRecurrenceListener iListener)
	{
		// Save new recurrence
		AppAbcba app = (AppAbcba)(iParentActivity.getApplication());
		RecurrenceEditor editor	= app.getRecurrenceEditor();

		Recurrence curRecurrence = editor.getRecurrence();
	
		if(curRecurrence != null)
		{
			// Cleared before the editor's values are applied and the recurrence is added to the
			// data. The whole data set is then saved.
			curRecurrence.setReadyToCalculate(false);
			editor.applyChanges();
			curRecurrence.addToData(true);
			app.getData(iParentActivity).saveToDb();
		}
		// The listener is called even when the editor held no recurrence, so it may receive null.
		iListener.OnNewRecurrenceConfirmed(curRecurrence);
	}

	static private void OnCancel(Activity iParentActivity, OnNewRecurrenceListener iListener)
	{
		iListener.OnNewRecurrenceCancelled();
	}

	/**
	 * Asks the user only when a recurrence is on the editor and passes check(); otherwise it
	 * behaves like a cancel.
	 */
	static private void OnUnknown(final Activity iParentActivity, final OnNewRecurrenceListener iListener)
	{
		AppAbcba app = (AppAbcba)(iParentActivity.getApplication());
		if (app == null
			|| app.getRecurrenceEditor() == null
			|| app.getRecurrenceEditor().getRecurrence() == null
			|| app.getRecurrenceEditor().getRecurrence().check() != DataObject.CheckError.SUCCESS)
		{
			OnCancel(iParentActivity, iListener);
			return;
		}
	
		// Ask user if he wants to save his new recurrence
		String dialogTitle	= iParentActivity.getString(R.string.dialogSaveRecurrenceTitle);
		String dialogContent	= String.format(iParentActivity.getString(R.string.dialogSaveNewRecurrence));
		// The dialog cannot be dismissed, so exactly one of OnConfirm or OnCancel runs.
		new AlertDialog.Builder(iParentActivity)
			.setTitle(dialogTitle)
			.setMessage(dialogContent)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setPositiveButton(iParentActivity.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OnConfirm(iParentActivity, iListener);
				}
			})
			.setNegativeButton(iParentActivity.getString(R.string.buttonNo), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					OnCancel(iParentActivity, iListener);
				}
			})
			.setCancelable(false)
			.show();
	}

}
