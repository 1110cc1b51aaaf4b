/*
 * Hosts the recurrence editing screen: it takes the recurrence from the application's
 * RecurrenceEditor and shows it in a ViewEditRecurrence, or finishes at once if there is none.
 * View and data are synced on pause and resume. The title bar's cancel and confirm close with
 * result 2 or 1.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Recurrence;
import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActEditRecurrenceBase
    extends    ActEditBase
    implements ViewEditTitle.OnTitleListener
{
    private ViewEditTitle _title;
    private LinearLayout _viewContent;
    private ViewEditRecurrence _viewEditRecurrence = null;
    private Recurrence _recurrence;
    /**
     * Read when the edit view is built in onCreate, so setIsCreation has to be called first.
     */
    private boolean _isCreation = false;

    @Override
    public void onCreate(Bundle savedInstanceState, int iStringTitleId)
    {
        super.onCreate(savedInstanceState, iStringTitleId);
        // Leaving by Back then reports RESULT_CANCELED, which ActEditRecurrence.OnResult handles
        // by asking whether to save.
        setResult(RESULT_CANCELED);

        // Bind to the views from the activity (controller)
        _title = findViewById(R.id.title);
        _title.setListener(this);
        _viewContent = findViewById(R.id.layoutContent);

        // Retrieve recurrence
        _recurrence = _app.getRecurrenceEditor().getRecurrence();
        if (_recurrence != null)
        {
            // Create recurrence edit view and fill base view
            _viewEditRecurrence = new ViewEditRecurrence(this, _data, _recurrence, _isCreation);
            _viewContent.addView(_viewEditRecurrence);
        }
        else
            finish();
    }

    public void setIsCreation(boolean iIsCreation)
    {
        _isCreation = iIsCreation;
    }

    //region Base events
    @Override
    protected void onPause()
    {
        if (_viewEditRecurrence!=null)
            _viewEditRecurrence.updateDataFromView(false);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_viewEditRecurrence!=null)
            _viewEditRecurrence.updateViewFromData();
    }
    //endregion

    //region Events
    @Override
    public void onCancel()
    {
        setResult(2);
        finish();
    }

    @Override
    public void onConfirm()
    {
        // If the view data are rejected, the screen stays open and no result is set.
        if (_viewEditRecurrence.updateDataFromView(true))
        {
            setResult(1);
            finish();
        }
    }
    //endregion

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        return null;
    }
}
