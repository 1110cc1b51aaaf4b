/*
 * Edits the recurrence held by the application's RecurrenceEditor and gives a parent activity
 * static helpers to launch the editor and settle its result. A parent calls
 * StartActivityForResult, then hands the result code to OnResult from its own onActivityResult.
 * Code 1 applies the changes and saves, and code 2 reverts. Any other code, such as the
 * RESULT_CANCELED left when Back is used, offers to keep changes that pass the check. Each branch
 * ends by calling the listener.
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

public class ActEditRecurrence extends ActEditRecurrenceBase
{
    /**
     * Implemented by the parent to learn whether the edit was kept; OnEditRecurrenceConfirmed
     * receives null when the editor held no recurrence.
     */
    public interface OnEditRecurrenceListener
    {
        public void OnEditRecurrenceConfirmed(Recurrence iRecurrence);
        public void OnEditRecurrenceCancelled();
    }

    //region Base Events
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate, which builds the edit view from the creation flag.
        setIsCreation(false);
        super.onCreate(savedInstanceState, R.string.textRecurringOperationTitle);
    }
    //endregion

    //region Statics
    public static void StartActivityForResult(Activity iParentActivity, Operation iOperation, int iRequestCode)
    {
        ((AppAbcba)iParentActivity.getApplication()).getRecurrenceEditor().setRecurrence(iOperation.getRecurrenceOrCreatedFromRecurrence());
        // The recurrence is put into the shared editor before starting, because
        // ActEditRecurrenceBase reads it there in onCreate and finishes when none is set.
        Intent intent = new Intent(iParentActivity, ActEditRecurrence.class);
        iParentActivity.startActivityForResult(intent, iRequestCode);
    }

    public static void OnResult(Activity iParentActivity, int iResultCode, OnEditRecurrenceListener iListener)
    {
        switch (iResultCode)
        {
            case 1:
                OnConfirm(iParentActivity, iListener);
                break;
            case 2:
                OnCancel(iParentActivity, iListener);
                break;
            default:
                OnUnknown(iParentActivity, iListener);
                break;
        }
    }

    private static void OnConfirm(Activity iParentActivity, OnEditRecurrenceListener iListener)
    {
        // Get recurrence editor
        AppAbcba app = (AppAbcba)iParentActivity.getApplication();
        RecurrenceEditor editor = app.getRecurrenceEditor();

        // Apply modification
        Recurrence recurrence = editor.getRecurrence();
        if (recurrence!=null)
        {
            // The recurrence is marked not ready to calculate before applyChanges copies the edits
            // in; it is then written with insertOrUpdateDb and the whole data set is saved.
            recurrence.setReadyToCalculate(false);
            editor.applyChanges();
            recurrence.insertOrUpdateDb();

            // Save data to database
            app.getData(iParentActivity).saveToDb();
        }

        iListener.OnEditRecurrenceConfirmed(recurrence);
    }

    private static void OnCancel(Activity iParentActivity, OnEditRecurrenceListener iListener)
    {
        // Get application
        AppAbcba app = (AppAbcba)iParentActivity.getApplication();

        // Revert modifications
        app.getRecurrenceEditor().revertChanges();
        iListener.OnEditRecurrenceCancelled();
    }

    private static void OnUnknown(Activity iParentActivity,  final OnEditRecurrenceListener iListener)
    {
        AppAbcba app = (AppAbcba) iParentActivity.getApplication();
        // Saving is offered only when an editor holds a recurrence whose check() returns SUCCESS;
        // in every other case the changes are reverted without asking.
        if ((app==null) || (app.getRecurrenceEditor() == null) || (app.getRecurrenceEditor().getRecurrence()==null) || (app.getRecurrenceEditor().getRecurrence().check() != DataObject.CheckError.SUCCESS))
            OnCancel(iParentActivity, iListener);
        else
        {
            // Show dialog box with confirmation to save changes
            String title = iParentActivity.getString(R.string.dialogSaveRecurrenceTitle);
            String message = String.format(iParentActivity.getString(R.string.dialogSaveNewRecurrence));
            // Final copy so the anonymous button listeners can use the activity.
            final Activity parentActivity = iParentActivity;
            // Built not cancelable, so the dialog closes only through Yes, which applies and
            // saves, or No, which reverts.
            new AlertDialog.Builder(iParentActivity).
                    setTitle(title).
                    setMessage(message).
                    setIconAttribute(android.R.attr.alertDialogIcon).
                    setPositiveButton(iParentActivity.getString(R.string.buttonYes), new DialogInterface.OnClickListener()
                    { // Update data
                        public void onClick(DialogInterface dialog, int whichButton)
                        { OnConfirm(parentActivity, iListener);}}
                    ).
                    setNegativeButton(iParentActivity.getString(R.string.buttonNo), new DialogInterface.OnClickListener()
                    { // No: cancel recurrence creation
                        public void onClick(DialogInterface dialog, int whichButton)
                        { OnCancel(parentActivity, iListener);}}
                    ).setCancelable(false).show();
        }

    }
    //endregion
}
