/*
 * A list row for one account. It inflates view_account_item and hands all filling of views to a
 * ViewAccountItemBinder built on the row. updateView rebinds from the current account whenever the
 * account is replaced or an update stops. startUpdate and stopUpdate swap the refresh icon and its
 * rotation around an update. Clicks and long clicks are reported through OnAccountClickListener,
 * which may be null.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;

public class ViewAccountItem extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
	// Constructor
	public ViewAccountItem(AbcbaActivity parentActivity, Account account, boolean light, OnAccountClickListener listener)
	{
		super(parentActivity);

		LayoutInflater li = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		li.inflate(R.layout.view_account_item, this);

		_parentActivity = parentActivity;
		_app = _parentActivity._app;
		_account = account;
		_light = light;
		_listener = listener;

		// The binder looks up child views of this row, so it must be created after the inflate
		// above.
		_binder = new ViewAccountItemBinder(_parentActivity, this);

		updateView();
	}

	public ImageView getImage()
	{
		return _binder._image;
	}

	public void setImage(ImageView value)
	{
		_binder._image = value;
	}

	public Account getAccount()
	{
		return _account;
	}

	public void setAccount(Account account)
	{
		_account = account;
		updateView();
	}

	public void updateView()
	{
		_binder.bind(_account, _light, _listener);
	}

	public void startUpdate()
	{
		// A green icon with a rotating animation marks a running update; stopUpdate puts back the
		// white icon and stops the rotation.
		_binder._imageRefresh.setImageResource(R.drawable.ic_action_refresh_green);
		Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.anim_rotate_refresh);
		_binder._imageRefresh.startAnimation(a);
	}

	public void stopUpdate()
	{
		try
		{
			// Any exception here is swallowed so that updateView still runs. For a synchronised
			// account, bind then sets the refresh icon to white or red from the result of the last
			// synchronisation.
			_binder._imageRefresh.setImageResource(R.drawable.ic_action_refresh_white);
			_binder._imageRefresh.clearAnimation();
		}
		catch(Exception e)
		{

		}
		updateView();
	}

	// @Override.
	public void onClick(View view)
	{
		if(_listener != null)
			_listener.onAccountClick(_account);
	}

	// @Override.
	public boolean onLongClick(View view)
	{
		if(_listener != null)
			return _listener.onAccountLongClick(_account);

		return false;
	}

	// Types.
	public interface OnAccountClickListener
	{
		void onAccountClick(Account account);
		boolean onAccountLongClick(Account account);
	}

	// Class members
	private AppAbcba _app;
	private AbcbaActivity _parentActivity;
	private Account _account;
	private boolean _light;
	private OnAccountClickListener _listener;
	private ViewAccountItemBinder _binder;
}
