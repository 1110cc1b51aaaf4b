/*
 * Edits the account held by the app's account editor through a ViewEditAccount placed in the
 * shared edit layout, and finishes at once if the editor holds none. Edits flow from the view into
 * the account on pause and confirm, and back into the view on resume. Drive sign-in results,
 * new-friend results and permission results are routed to the view. Confirm saves to the database
 * and returns 1 only if the view's account check passes; otherwise a toast asks for a name. Cancel
 * returns 2.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.helper.DriveRestManager;
import com.vellavel.abcbacore.helper.PermissionManager;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class ActEditAccountBase extends ActEditBase implements EasyPermissions.PermissionCallbacks, DriveRestManager.DriveManagerListener
{
	public static final int REQUEST_DRIVE_API_CONNECTION = 30;

	protected   ViewEditAccount _viewEditAccount = null;
	protected   LinearLayout _layoutContent;
	protected   Account      _account;
	protected   DriveRestManager  _driveRestManager;
	protected ProgressBar    _progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState, int titleId)
	{
		super.onCreate(savedInstanceState, titleId);
	    _progressBar   = (ProgressBar)findViewById(R.id.progressBar);
		_layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
		_account       = _app.getAccountEditor().getAccount();
		if(_account != null)
		{
			_viewEditAccount = new ViewEditAccount(this, _app);
			_layoutContent.addView(_viewEditAccount);
			// Initialize DriveRestManager with the activity, so that the account picker opens and
			// the sign-in result reaches onDriveActionPerformed
			_driveRestManager = new DriveRestManager(this);
		}
		else
			finish ();
	}

	public boolean isDriveConnected()
	{
		// False when no manager exists, which is the case when the screen opened without an
		// account.
		return(_driveRestManager != null ? _driveRestManager.checkGoogleDriveAvailability() : false);
	}

	public void requestDriveSignIn()
	{
		if(_driveRestManager != null)
			_driveRestManager.signInAsynchronously(this);
	}

	@Override
	public Intent getSupportParentActivityIntent()
	{
		// Up navigation just closes this screen; returning null gives the support library no
		// parent intent to start.
		finish();
		return(null);
	}

	@Override
	protected void onPause()
	{
		// Copying the view into the account on pause keeps edits while another screen, such as
		// sign-in or the new friend screen, covers this one.
		if(_viewEditAccount != null)
			_viewEditAccount.updateAccountFromView();
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(_viewEditAccount != null)
			_viewEditAccount.updateViewFromAccount();
	}

	// Handles the Drive sign-in result and the new friend result.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The Drive manager gets the first chance at each result; request code ACT_NEW_FRIEND is
		// the new friend screen, where result 1 confirms.
		if(_driveRestManager.onActivityResult(requestCode, resultCode, data))
			_viewEditAccount.onDriveResult(isDriveConnected());
		else if(requestCode == AppAbcba.ACT_NEW_FRIEND)
		{
			if(resultCode == 1)
				_viewEditAccount.confirmNewFriend();
			else
				_viewEditAccount.cancelNewFriend();
		}
	}

	@Override
	public void onCancel()
	{
		setResult(2);
		finish();
	}

	@Override
	public void onConfirm()
	{
		_viewEditAccount.updateAccountFromView();
		// The account is already updated from the view before the check, so a failed check leaves
		// those edits in the account, unsaved, while the screen stays open.
		if(_viewEditAccount.checkAccount())
		{
			setResult(1);
			_data.saveToDb();
			finish();
		}
		else
		{
			Toast.makeText(this, getResources().getString(R.string.dialogPleaseEnterAName), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void   onRequestPermissionsResult(int requestCode, String[] permissions, int[]grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwards the result to PermissionManager with the view passed along, so the view can
		// react to the outcome.
		PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults, _viewEditAccount);
	}

	@Override public void onPermissionsGranted(int requestCode, List<String> perms)
	{
		_viewEditAccount.onPermissionsGranted(requestCode, perms);
	}

	@Override public void onPermissionsDenied (int requestCode, List<String> perms)
	{
		_viewEditAccount.onPermissionsDenied(requestCode, perms);
	}

	@Override
	public void onDriveActionPerformed(DriveRestManager.Action action)
	{
		// Only sign-in actions reach the view; other action types are ignored here.
		if(action.iActionType == DriveRestManager.ActionType.ACT_SIGNIN)
		{
			_viewEditAccount.onDriveResult(action.oResult);
		}
	}
}
