/*
 * Fills an account row's views from an Account. The constructor looks up the child views once.
 * bind sets the title, a description of the operation count, the signed balance, the icon and the
 * row background. In normal mode it shows sync, share, read-only and backup states by dimming
 * icons to 0.15 alpha. In light mode it uses dark text colours and black icons, and it hides the
 * status icons. Each call to bind replaces the row's click and long-click listeners. Tapping any
 * status icon opens a DlgLegend dialog.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;

public class ViewAccountItemBinder implements View.OnClickListener
{
	// Constructor
	public ViewAccountItemBinder(Activity parentActivity, View view)
	{
		_parentActivity = parentActivity;
		_view = view;
		_image = (ImageView)view.findViewById(R.id.image);
		_textTitle = (TextView)view.findViewById(R.id.textTitle);
		_textDescription = (TextView)view.findViewById(R.id.textDescription);
		_textValue = (TextView)view.findViewById(R.id.textValue);

		_imageShare = (ImageView)view.findViewById(R.id.imageShare);
		// Each status icon is looked up as optional, so a listener is attached only when the view
		// exists. bind uses all four without a check, so any layout passed to bind must contain
		// them.
		if(_imageShare != null)
			_imageShare.setOnClickListener(this);

		_imageReadOnly = (ImageView)view.findViewById(R.id.imageReadOnly);
		if(_imageReadOnly != null)
			_imageReadOnly.setOnClickListener(this);

		_imageRefresh = (ImageView)view.findViewById(R.id.imageRefresh);
		if(_imageRefresh != null)
			_imageRefresh.setOnClickListener(this);

		_imageBackup = (ImageView)view.findViewById(R.id.imageBackup);
		if(_imageBackup != null)
			_imageBackup.setOnClickListener(this);
		
	}

	// Fills the views from the account
	public void bind(final Account account, boolean light, final ViewAccountItem.OnAccountClickListener listener)
	{
		_textTitle.setText(account.getName());
		if(light)
			_textTitle.setTextColor(ContextCompat.getColor(_parentActivity, R.color.normalText));
		
		int opCount = account.getOperationCount();


		View layoutContent = _view.findViewById(R.id.layoutContent);
		View layoutClosed = _view.findViewById(R.id.layoutClosed);
		// layoutClosed is used without its own check, so a layout that has layoutContent must also
		// have layoutClosed.
		if(layoutContent != null)
		{
			if(light)
			{
				layoutContent.setBackgroundResource(R.drawable.button_light_ripple);
				layoutClosed.setVisibility(View.GONE);
			}
			else
			{
				// A closed account gets the medium background and the closed marker; an open one
				// gets the high background with the marker hidden.
				if(account.isClosed())
				{
					layoutContent.setBackgroundResource(R.drawable.button_medium_ripple);
					layoutClosed.setVisibility(View.VISIBLE);
				}
				else
				{
					layoutContent.setBackgroundResource(R.drawable.button_high_ripple);
					layoutClosed.setVisibility(View.GONE);
				}
			}
		}

		// Description
		double value = account.getIncome() - account.getExpense();
		String desc;
		// The format string depends on the count: 0 uses format0Operation, 1 uses
		// format1Operation, 2 to 4 use format2Operations, and 5 or more use format5Operations. For
		// example, 3 operations formats format2Operations with 3. A negative count would also fall
		// into the 2-to-4 branch.
		if(opCount == 0)
			desc = String.format(_parentActivity.getString(R.string.format0Operation), opCount);
		else if(opCount == 1)
			desc = String.format(_parentActivity.getString(R.string.format1Operation), opCount);
		else if(opCount < 5)
			desc = String.format(_parentActivity.getString(R.string.format2Operations), opCount);
		else
			desc = String.format(_parentActivity.getString(R.string.format5Operations), opCount);

		_textDescription.setText(desc);
		if(light)
			_textDescription.setTextColor(ContextCompat.getColor(_parentActivity, R.color.itemSecondText));

		// Value
		if(value < 0)
			_textValue.setText(account.getDefaultCurrency().formatPrice(-value));
		else if(value > 0)
			_textValue.setText("+" + account.getDefaultCurrency().formatPrice(value));
		else
			_textValue.setText(account.getDefaultCurrency().formatPrice(value));
		if(light)
			_textValue.setTextColor(ContextCompat.getColor(_parentActivity, R.color.normalText));
			
		// Icon
		int resImage = 0;
		if(light)
			resImage = account.getIconRes(_parentActivity, "black");
		else
			resImage = account.getIconRes(_parentActivity, "white");
			
		_image.setImageResource(resImage);
		
		// In light mode the four status icons are hidden; otherwise their alpha is set below.
		if(light)
		{
			_imageBackup.setVisibility(View.GONE);
			_imageRefresh.setVisibility(View.GONE);
			_imageShare.setVisibility(View.GONE);
			_imageReadOnly.setVisibility(View.GONE);
		}
		else
		{
			// For an unsynchronised account, refresh, share and read-only are dimmed, and the
			// refresh image is left as it was.
			if(account.isSynchronized())
			{
				// Full alpha marks an active state and 0.15 an inactive one; share is bright only
				// when the account is owned.
				if(account.isOwner())
					_imageShare.setAlpha(1.0f);
				else
					_imageShare.setAlpha(0.15f);

				if(account.isSynchSuccessful())
					_imageRefresh.setImageResource(R.drawable.ic_action_refresh_white);
				else
					_imageRefresh.setImageResource(R.drawable.ic_action_refresh_red);
					
				if(account.isReadOnly())
					_imageReadOnly.setAlpha(1.0f);
				else
					_imageReadOnly.setAlpha(0.15f);

				_imageRefresh.setAlpha(1.0f);
			}
			else
			{
				_imageRefresh.setAlpha(0.15f);
				_imageShare.setAlpha(0.15f);
				_imageReadOnly.setAlpha(0.15f);
			}

			if(account.getAutoBackup())
				_imageBackup.setAlpha(1.0f);
			else
				_imageBackup.setAlpha(0.15f);
		}
		// Click on account
		_view.setOnClickListener(new View.OnClickListener()
		{
			// @Override.
			public void onClick(View view)
			{
				if(listener != null)
					listener.onAccountClick(account);
			}
		});

		_view.setOnLongClickListener(new View.OnLongClickListener()
		{
			// @Override.
			public boolean onLongClick(View view)
			{
				if(listener != null)
					return listener.onAccountLongClick(account);
					
				return false;
			}
		});
	}

	// @Override.
	public void onClick(View view)
	{
		// The legend opens only for the four status icons.
		if(view == _imageBackup ||
			view == _imageRefresh ||
			view == _imageReadOnly ||
			view == _imageShare)
		{
			DlgLegend dlg = new DlgLegend(_parentActivity);
			dlg.show();
		}
	}

	// Data.
	private View _view;
	private Activity _parentActivity;

	// Views.
	public ImageView _image;
	public TextView _textTitle;
	public TextView _textDescription;
	public TextView _textValue;
	public ImageView _imageShare;
	public ImageView _imageReadOnly;
	public ImageView _imageRefresh;
	public ImageView _imageBackup;
}
