/*
 * Shared base for operation editing screens: a subclass sets _operation, as through retrieveData,
 * then calls createView, which puts a ViewEditOperation bound to the application's operation
 * editor into the content layout. The receipt id is kept in the saved state under "picture", and
 * createView reattaches a receipt with that id when the operation lacks it. Pause pushes the view
 * into the operation, and resume refreshes the view or builds it when it is missing. Confirm
 * closes with result 1 only when checkOperation passes, and cancel closes with result 2.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.business.Receipt;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.helper.PermissionManager;

import java.util.List;
import java.util.UUID;

import pub.devrel.easypermissions.EasyPermissions;

public class ActEditOperationBase
    extends    ActEditBase
    implements ViewEditTitle.OnTitleListener,
               EasyPermissions.PermissionCallbacks
{
    private ViewEditTitle        _title;
    /**
     * Package-visible so subclasses can set the operation and reach the layout and view.
     */
    LinearLayout         _layoutContent;
    Operation            _operation = null;
    ViewEditOperation    _viewEditOperation = null;
    /**
     * Receipt id as a UUID string, empty when there is none; restored in onCreate so it is known
     * before a subclass calls createView.
     */
    private String               _currentPictureId = "";


    //region Base Events
    @Override
    public void onCreate(Bundle savedInstanceState, int iStringTitleId)
    {
        super.onCreate(savedInstanceState, iStringTitleId);
        // Leaving by Back then reports RESULT_CANCELED, distinct from the explicit cancel code 2.
        setResult(RESULT_CANCELED);

        // Remember the receipt id before a subclass calls createView
        if (savedInstanceState != null)
            _currentPictureId = savedInstanceState.getString("picture", "");

        // Bind to the views from the activity (controller)
        _title = findViewById(R.id.title);
        _title.setListener(this);
        _layoutContent = findViewById(R.id.layoutContent);
    }
    //endregion

    //region Initialisation
    public void createView(boolean iIsCreation)
    {
        if (_operation!=null)
        {
            // Add received picture if its corresponding receipt doesn't exist
            if (_currentPictureId.length()>0)
            {
                // If the operation has no receipt, or one with another id, a new Receipt is made
                // with the saved UUID, linked to the operation both ways and added to the data, so
                // the receipt recorded in the instance state is not lost on recreation.
                if ((_operation.getReceipt()==null) ||
                    (!_operation.getReceipt().getId().toString().equals(_currentPictureId)))
                {
                    UUID uid = UUID.fromString(_currentPictureId);
                    Receipt receipt = new Receipt(uid);
                    receipt.setOperation(_operation);
                    receipt.addToData(false);
                    _operation.setReceipt(receipt);
                }
            }

            // Create view edit operation and fill base view
            _viewEditOperation = new ViewEditOperation(this, _app.getOperationEditor(), iIsCreation);
            _layoutContent.addView(_viewEditOperation);
        }
    }

    public boolean retrieveData()
    {
        Toast.makeText(this, "retrieveData", Toast.LENGTH_LONG).show();
        return false;
    }
    //endregion

    //region Events
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        _viewEditOperation.onActivityResult(requestCode, resultCode, data);
    }
    //endregion

    //region Base events
    @Override
    protected void onPause()
    {
        if (_viewEditOperation != null)
            _viewEditOperation.updateOperationFromView();
        onPause(false);
    }

    @Override
    protected void onResume()
    {
        // When onCreate loaded no operation, retrieveData is tried again; its result is ignored
        // and createView does nothing while _operation stays null.
        super.onResume();

        // Retrieve operation if onCreate not done.
        if (_operation==null)
            retrieveData();

        // Update view with operation
        if (_viewEditOperation!=null)
            _viewEditOperation.updateView(false);
        else
            createView(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The id is recomputed from the live operation so a receipt attached or removed while
        // editing is what gets saved; without an operation the earlier id is kept.
        super.onSaveInstanceState(outState);

        // Remember the current receipt id
        if (_operation!=null)
            _currentPictureId = _operation.getReceipt()!=null ? _operation.getReceipt().getId().toString() : "";

        outState.putString("picture", _currentPictureId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate and before onResume, so it replaces the value read in onCreate but
        // not the receipt createView may already have attached.
        _currentPictureId = savedInstanceState.getString("picture");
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
        // Update operation and check result
        _viewEditOperation.updateOperationFromView();
        // A failing check keeps the screen open and leaves the preset result untouched.
        if (_viewEditOperation.checkOperation())
        {
            setResult(1);
            finish();
        }
    }


    //endregion

    //region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager routes the system result to the edit view, which also gets the
        // EasyPermissions callbacks below.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, _viewEditOperation);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        _viewEditOperation.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        _viewEditOperation.onPermissionsDenied(requestCode, perms);
    }
    //endregion
}
