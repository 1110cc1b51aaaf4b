/*
 * Shows one friend as a tappable row with icon, name and the friend's overall balance in the
 * account's default currency. The constructor inflates the row and fills it at once, so the friend
 * must be non-null. setFriend swaps the friend and refills the same views.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;

public class ViewFriendItem extends LinearLayout
{

	// Attributes
	private ImageView _image;
	private TextView _title;
	private TextView _description;
	private Friend _friend;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendItem(Context context, Friend friend)
	{
		super(context);

		// Layout
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_item, this);
		setBackgroundResource(R.drawable.button_light_ripple);

		_friend = friend;
		_image = (ImageView)findViewById(R.id.image);
		_title = (TextView)findViewById(R.id.title);
		_description = (TextView)findViewById(R.id.description);

		updateData();
	}

	// --------------------------------------------------------
	// Getters and Setters
	// --------------------------------------------------------
	public ImageView getImage()
	{
		return _image;
	}

	/**
	 * Only the reference is replaced; updateData writes to whichever ImageView is held here.
	 */
	public void setImage(ImageView image)
	{
		_image = image;
	}

	public TextView getTitle()
	{
		return _title;
	}

	public void setTitle(TextView title)
	{
		_title = title;
	}

	public Friend getFriend()
	{
		return _friend;
	}

	public void setFriend(Friend friend)
	{
		_friend = friend;
		updateData();
	}

	// --------------------------------------------------------
	// Methods
	// --------------------------------------------------------
	public void updateData()
	{
		_friend.getIcon(_image, true);
		_title.setText(_friend.getName());

		// The balance is what the friend paid minus their share. For example, expense 50 and
		// participation 80 give -30, shown as "(-" plus the formatted 30 and ")" in the negative
		// color.
		double balance = _friend.getExpense() - _friend.getParticipation();
		Account account = _friend.getAccount();

		// Zero counts as positive, so a settled friend reads "(+" plus the formatted zero in the
		// positive color.
		if (balance >= 0.0)
		{
			_description.setText("(+" + account.getDefaultCurrency().formatPrice(balance) + ")");
			_description.setTextColor(getResources().getColor(R.color.positiveValue));
		}
		else
		{
			_description.setText("(-" + account.getDefaultCurrency().formatPrice(-balance) + ")");
			_description.setTextColor(getResources().getColor(R.color.negativeValue));
		}
	}
}
