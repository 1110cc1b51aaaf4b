/*
 * Builds one row of a friend list: it inflates the view_account_friend layout into itself and
 * shows the friend's name and icon. A press on its delete button goes to the
 * OnDeleteFriendListener, which receives the row itself and can read the friend from it through
 * getFriend.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewAccountFriend extends LinearLayout implements View.OnClickListener
{
	// Constructor
	public ViewAccountFriend(Activity parentActivity, OnDeleteFriendListener listener, Friend friend)
	{
		super(parentActivity);

		_listener = listener;
		_friend = friend;

		LayoutInflater inflater = parentActivity.getLayoutInflater();
		inflater.inflate(R.layout.view_account_friend, this);

		_name = (TextView)findViewById(R.id.friendText);
		_name.setText(_friend.getName());

		_picture = (ImageView)findViewById(R.id.friendPicture);
		// The ImageView is handed to Friend.getIcon, which fills it.
		_friend.getIcon(_picture, true);

		_deleteButton = (ImageTextButton)findViewById(R.id.buttonDelete);
		_deleteButton.setOnClickListener(this);
	}

	public Friend getFriend()
	{
		return _friend;
	}

	public void setFriend(Friend value)
	{
		// Only the field changes; the name and picture keep showing the friend given to the
		// constructor.
		_friend = value;
	}

	public TextView getName()
	{
		return _name;
	}

	public void setName(TextView value)
	{
		_name = value;
	}

	// @Override.
	public void onClick(View view)
	{
		// The delete button is the only view registered with this listener, so the view is not
		// checked. _listener is called without a null check, so the constructor needs a non-null
		// listener.
		_listener.onDeleteFriend(this);
	}

	// Listener interface
	public interface OnDeleteFriendListener
	{
		void onDeleteFriend(ViewAccountFriend view);
	}

	// Data
	private Friend _friend;
	private TextView _name;
	private ImageView _picture;
	private ImageTextButton _deleteButton;
	private OnDeleteFriendListener _listener;
}
