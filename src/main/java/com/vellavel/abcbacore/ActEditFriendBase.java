/*
 * Hosts the friend editing screen: onCreate takes the friend held by the application's friend
 * editor, wraps it in a ViewEditFriend placed in the content layout, and finishes at once if no
 * friend is held. View and data are synced on pause and resume. The title bar's cancel closes with
 * result 2 and confirm closes with result 1. When confirm changes the default coefficient, closing
 * waits until FriendUi calls back through onDefaultCoefficientChanged.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.abcbacore.helper.PermissionManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ActEditFriendBase
    extends    ActEditBase
    implements ViewEditTitle.OnTitleListener,
               EasyPermissions.PermissionCallbacks,
               FriendUi.OnFriendDefaultCoefficientChangedListener
{
    private ViewEditTitle        _title;
    private LinearLayout         _viewContent;
    private ViewEditFriend       _viewEditFriend = null;
    /**
     * Read in onCreate when the edit view is built, so setIsCreation only has an effect when
     * called before onCreate.
     */
    private boolean              _isCreation = false;
    private Friend               _friend;

    @Override
    public void onCreate(Bundle savedInstanceState, int iStringTitleId)
    {
        super.onCreate(savedInstanceState, iStringTitleId);
        // Preset so that leaving by Back reports RESULT_CANCELED, distinct from the explicit
        // cancel code 2 set in onCancel.
        setResult(RESULT_CANCELED);

        // Bind to the views from the activity (controller)
        _title = findViewById(R.id.title);
        _title.setListener(this);
        _viewContent = findViewById(R.id.layoutContent);

        // Retrieve friend
        _friend = _app.getFriendEditor().getFriend();
        if (_friend != null)
        {
            // Create friend edit view and fill base view
            _viewEditFriend = new ViewEditFriend(this, _data, _friend, _isCreation);
            _viewContent.addView(_viewEditFriend);
        }
        else
            finish();
    }


//region Data udpdate
    private void askToChangeExistingOperations()
    {
    }

    public void setIsCreation(boolean iIsCreation)
    {
        _isCreation = iIsCreation;
    }
//endregion

//region Base events
    @Override
    protected void onPause()
    {
        // Stores the view content into the friend before pausing; onConfirm calls the same method
        // with true and acts on its returned success.
        if (_viewEditFriend!=null)
        {
            // Store view content into data
            _viewEditFriend.updateDataFromView(false);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (_viewEditFriend!=null)
        {
            // Refresh view from data
            _viewEditFriend.updateViewFromData();
        }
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
        // Update friend and check result
        double oldCoefficient = _friend.getDefaultCoefficient();
        // When updateDataFromView(true) returns false nothing else happens and the screen stays
        // open.
        if (_viewEditFriend.updateDataFromView(true))
        {
            if (!_friend.hasUniqueName())
            {
                // A duplicate name only shows a toast; no result is set and the screen stays open
                // for another try.
                Toast.makeText(this, String.format(getResources().getString(R.string.formatExistingFriend), _friend.getName()), Toast.LENGTH_LONG).show();
            }
            else
            {
                double newCoefficient = _friend.getDefaultCoefficient();
                // Compared with the value captured before updateDataFromView using exact
                // inequality, so 1.0 changed to 1.5 goes through FriendUi, while an unchanged 1.0
                // finishes right away with result 1.
                if (newCoefficient != oldCoefficient)
                {
                    FriendUi friendController = new FriendUi(this, _friend);
                    // This activity is passed as the listener; setResult and finish happen in
                    // onDefaultCoefficientChanged once FriendUi is done.
                    friendController.updateFriendDefaultCoefficient(oldCoefficient, this);
                }
                else
                {
                    setResult(1);
                    finish();
                }
            }
        }
    }
//endregion

//region Permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // PermissionManager routes the system result to the edit view, which also receives the
        // EasyPermissions granted and denied callbacks below.
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, _viewEditFriend);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms)
    {
        _viewEditFriend.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms)
    {
        _viewEditFriend.onPermissionsDenied(requestCode, perms);
    }
//endregion

    @Override
    public void onDefaultCoefficientChanged(boolean iDoImportAll)
    {
        // The import flag is not used; the edit counts as confirmed either way.
        setResult(1);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args)
    {
        return null;
    }
}
