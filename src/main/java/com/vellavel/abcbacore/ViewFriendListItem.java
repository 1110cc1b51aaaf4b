/*
 * Shows one friend in a list with icon, name, operation count, signed balance, an optional balance
 * bar and a cash icon. The Type passed to the constructor picks the sublist or the regular layout,
 * whether the card is raised, and whether the cash icon can appear. updateView fills everything
 * from the friend and runs at construction and on each setFriend.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.chart.ViewValueBar;

public class ViewFriendListItem extends LinearLayout
{

	// Types
	public enum Type
	{
		/**
		 * TYP_SUBLIST selects the sublist layout. TYP_BUTTON and TYP_SHOWCASH get elevation.
		 * TYP_SHOWCASH and TYP_SUBLIST may show the cash icon. TYP_SIMPLE gets none of these.
		 */
		TYP_SUBLIST, TYP_SIMPLE, TYP_SHOWCASH, TYP_BUTTON
	}

	// Attributes
	private LinearLayout _layoutParent;
	private ImageView _image;
	private ImageView _imageCash;
	private TextView _title;
	private TextView _description;
	private TextView _balance;
	private ViewValueBar _chart;
	private Friend _friend;
	private Type _type;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendListItem(Activity parent, Friend friend, Type type)
	{
		super(parent);

		// Layout
		LayoutInflater inflater = parent.getLayoutInflater();
		if (type == Type.TYP_SUBLIST)
			inflater.inflate(R.layout.view_friend_sublist_item, this);
		else
			inflater.inflate(R.layout.view_friend_list_item, this);

		_friend = friend;
		_type = type;
		_layoutParent = (LinearLayout)findViewById(R.id.layoutParent);
		_image = (ImageView)findViewById(R.id.image);
		_title = (TextView)findViewById(R.id.title);
		_description = (TextView)findViewById(R.id.description);
		_balance = (TextView)findViewById(R.id.textBalance);
		_chart = (ViewValueBar)findViewById(R.id.chart);
		_imageCash = (ImageView)findViewById(R.id.imageCash);

		// Elevation is only applied from Lollipop on. It is 4 density-independent pixels turned
		// into pixels and truncated, so density 2.0 gives 8 and density 1.5 gives 6.
		if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) && ((_type == Type.TYP_BUTTON) || (_type == Type.TYP_SHOWCASH)))
		{
			DisplayMetrics metrics = new DisplayMetrics();
			parent.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int elevation = (int)(metrics.density*4.0f);
			_layoutParent.setElevation(elevation);
		}

		updateView();
	}

	// --------------------------------------------------------
	// Getters and Setters
	// --------------------------------------------------------
	public ImageView getImage()
	{
		return _image;
	}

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
		updateView();
	}

	// --------------------------------------------------------
	// Methods
	// --------------------------------------------------------
	public void updateView()
	{
		_friend.getIcon(_image, true);
		_title.setText(_friend.getName());

		String sOperation = String.format(getResources().getString(R.string.formatOperations), _friend.getAllotments().size());
		_description.setText(sOperation);

		double balance = _friend.getExpense() - _friend.getParticipation();
		Account account = _friend.getAccount();

		// Amounts within half a cent of zero are shown as a formatted zero in the normal text
		// color, so 0.003 or -0.004 never get a sign.
		if (balance >= 0.005)
		{
			_balance.setText("+" + account.getDefaultCurrency().formatPrice(balance));
			_balance.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
		}
		else if (balance <= -0.005)
		{
			_balance.setText("-" + account.getDefaultCurrency().formatPrice(-balance));
			_balance.setTextColor(ContextCompat.getColor(getContext(), R.color.negativeValue));
		}
		else
		{
			_balance.setText(account.getDefaultCurrency().formatPrice(0.0));
			_balance.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
		}

		// The bar is only filled when the inflated layout shows it, and it is scaled between the
		// account's minimum and maximum balance.
		if (_chart.getVisibility() == VISIBLE)
		{
			_chart.setValues((float)_friend.getAccount().getMinBalance(), (float)_friend.getAccount().getMaxBalance(), (float)balance);
		}

		// Cash icon
		if (((_type == Type.TYP_SHOWCASH) || (_type == Type.TYP_SUBLIST)) && (_friend.getAccount().isManagingWallet()))
		{
			if (_friend.getWallet().hasMoney())
			{
				_imageCash.setVisibility(VISIBLE);
			}
			else
			{
				_imageCash.setVisibility(INVISIBLE);
			}
		}
		else
		{
			_imageCash.setVisibility(GONE);
		}
	}
}
