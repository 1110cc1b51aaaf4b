/*
 * Shows a friend's icon and name with an action label, one or two amounts and a balance line, all
 * filled in by the caller. Icon and name are only set once, in the constructor, from the friend.
 * The setParticipation overloads and setBalance can be called any number of times afterwards and
 * only set text, color and visibility.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Friend;

public class ViewFriendParticipation extends LinearLayout
{

	// Attributes
	private ImageView _image;
	private TextView _textName;
	private TextView _textAction;
	private TextView _textParticipation1;
	private TextView _textParticipation2;
	private TextView _textSeparator;
	private TextView _viewBalance;
	private Friend _friend;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendParticipation(Context context, Friend friend)
	{
		super(context);

		// Layout
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_participation, this);

		_friend = friend;
		_image = (ImageView)findViewById(R.id.image);
		_friend.getIcon(_image, true);
		_textName = (TextView)findViewById(R.id.textName);
		_textName.setText(_friend.getName());
		_textAction = (TextView)findViewById(R.id.textAction);
		_textParticipation1 = (TextView)findViewById(R.id.textParticipation1);
		_textSeparator = (TextView)findViewById(R.id.textSeparator);
		_textParticipation2 = (TextView)findViewById(R.id.textParticipation2);
		_viewBalance = (TextView)findViewById(R.id.textBalance);
	}

	// --------------------------------------------------------
	// Getters and Setters
	// --------------------------------------------------------
	public ImageView getImage()
	{
		return _image;
	}

	public Friend getFriend()
	{
		return _friend;
	}

	// --------------------------------------------------------
	// Methods
	// --------------------------------------------------------
	public void setParticipation(String action, String participation1)
	{
		// The single-amount form hides the separator and the second amount, undoing a previous
		// two-amount call.
		_textAction.setText(action);
		_textParticipation1.setText(participation1);
		_textSeparator.setVisibility(GONE);
		_textParticipation2.setVisibility(GONE);
	}

	/**
	 * The two-amount form makes the separator and the second amount visible again after a
	 * single-amount call.
	 */
	public void setParticipation(String action, String participation1, String participation2)
	{
		_textAction.setText(action);
		_textParticipation1.setText(participation1);
		_textParticipation2.setText(participation2);
		_textSeparator.setVisibility(VISIBLE);
		_textParticipation2.setVisibility(VISIBLE);
	}

	/**
	 * The color goes straight to TextView.setTextColor, so it must be a resolved color value, not
	 * a resource id.
	 */
	public void setBalance(String text, int color)
	{
		_viewBalance.setText(text);
		_viewBalance.setTextColor(color);
	}
}
