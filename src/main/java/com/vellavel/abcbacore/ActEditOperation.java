package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

/**
 * Edits an existing operation identified by the "operation" intent extra.
 */
public class ActEditOperation extends ActEditOperationBase
{
    //region Base Events
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.string.titleOperation);

        // The view is built only when the operation was found. Otherwise onResume retries
        // retrieveData and createView.
        if (retrieveData())
            createView(false);
    }
    //endregion

    //region Initialisation
    @Override
    public boolean retrieveData()
    {
        // Retrieve operation uid to find it in list
        Intent intent = getIntent();
        if (intent != null)
        {
            if (intent.hasExtra("operation"))
            {
                // The extra must be a UUID in string form, or fromString throws.
                UUID operationId = UUID.fromString(intent.getStringExtra("operation"));
                _operation = _data.getOperations().get(operationId);
                if (_operation != null)
                {
                    // Save current operation into app editor
                    _app.getOperationEditor().setOperation(_operation);
                    // Found operations are placed in the app operation editor, which the edit view
                    // works on.
                    return true;
                }
            }
        }
        return false;
    }
    //endregion
}
