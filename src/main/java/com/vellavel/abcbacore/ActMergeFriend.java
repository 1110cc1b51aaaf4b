/*
 * Merges one friend of the current account into another friend. The source friend comes from the
 * "id" extra. The screen shows that friend at the top and lists every other friend with a
 * non-empty name as a button. Tapping a button opens a confirmation dialog. On Yes, the source is
 * merged into the chosen friend, removed, and the data is saved before the activity closes.
 */
package com.vellavel.abcbacore;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;

import java.util.UUID;

public class ActMergeFriend extends AbcbaActivity implements View.OnClickListener
{

	// Members
	private Account _account;
	private Friend	_friend;
	private ImageView _imageBack;
	private ImageView _imageIcon;
	private LinearLayout _layoutFriend;
	private TextView	_textComment;
	private LinearLayout _layoutFriendList;

	// Implement Activity
	@Override
	public void onCreate(Bundle inState)
	{
		super.onCreate(inState);
		setContentView(R.layout.act_merge_friend);
		
		// Retrieve controls
		_imageBack		= (ImageView)findViewById(R.id.imageBack);
		_imageIcon		= (ImageView)findViewById(R.id.imageIcon);
		_imageBack.setOnClickListener(this);
		_imageIcon.setOnClickListener(this);
		_layoutFriend	= (LinearLayout)findViewById(R.id.layoutFriend);
		_textComment	= (TextView)findViewById(R.id.textComment);
		_layoutFriendList = (LinearLayout)findViewById(R.id.layoutFriendList);
		
		// Retrieve friend to merge
		_account = _app.getCurrentAccount();
		if (_account == null)
		{
			finish();
			return;
		}
		
		// The extra holds the friend's UUID as a string. If it matches no friend of the account,
		// the activity closes.
		String friendId = getIntent().getExtras().getString("id");
		_friend = _account.getFriends().get(UUID.fromString(friendId));
		if (_friend == null)
		{
			finish();
			return;
		}
		
		// Populate activity
		ViewFriendListItem newItem = new ViewFriendListItem(this, _friend, ViewFriendListItem.Type.TYP_SIMPLE);
		_layoutFriend.addView(newItem);
		
		_textComment.setText(String.format(getString(R.string.formatMergeFriend), _friend.getName()));
		
		for (Friend curFriend : _account.getFriends().getList())
		{
			// The source friend and friends with empty names are left out, so a friend can't be
			// merged into itself.
			if (curFriend.getName().length() > 0 && curFriend != _friend)
			{
				newItem = new ViewFriendListItem(this, curFriend, ViewFriendListItem.Type.TYP_BUTTON);
				// Every list item shares this activity's onClick, which tells them apart from the
				// back and icon views by identity.
				newItem.setOnClickListener(this);
				_layoutFriendList.addView(newItem);
			}
		}
	}

	// Implement View.OnClickListener
	@Override
	public void onClick(View iView)
	{
		if (iView == _imageBack || iView == _imageIcon)
			finish();
		else
		{
			// Assume view is a 'Friend'
			final Friend mergeFriendDestination = ((ViewFriendListItem)iView).getFriend();
			// Display a confirmation dialog
			String dialogTitle	= getResources().getString(R.string.titleMergeFriend);
			// The message is formatted with the source friend's name, then the destination
			// friend's name.
			String dialogContent	= String.format(getResources().getString(R.string.formatMergeFriendConfirm), _friend.getName(), mergeFriendDestination.getName());
			// Inside the anonymous dialog listener, this refers to the listener, so the activity
			// is captured here to finish it.
			final ActMergeFriend thisActivity = this;
			new AlertDialog.Builder(this)
				.setTitle(dialogTitle)
				.setMessage(dialogContent)
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setPositiveButton(getResources().getString(R.string.buttonYes),new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int which){
						// Merge local friend into new friend
						_friend.mergeTo(mergeFriendDestination);
						mergeFriendDestination.insertOrUpdateDb();
						mergeFriendDestination.setDataUpdated();
						_friend.removeFromDb();
						_friend.setDataUpdated();
						_friend.getAccount().getData().saveToDb();
						
						// Close activity
						thisActivity.finish();					
					}
				})
				.setNegativeButton(getResources().getString(R.string.buttonNo), null)
				.setCancelable(false)
				.show();
			}
	}

	// Implement AbcbaActivity
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// We don't need to react on these events 
	}

}
