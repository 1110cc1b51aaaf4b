/*
 * Edits the currency held by the app's currency editor through a ViewEditCurrency, and finishes if
 * the editor holds none. The view writes into the currency with updateDataFromView(false) on
 * pause, and reloads on resume. Confirm calls updateDataFromView(true) and needs a true return to
 * set result 1 and close. A rate returned from the download screen is passed to the view, and
 * cancel returns 2.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActEditCurrencyBase extends ActEditBase implements ViewEditTitle.OnTitleListener
{
	private ViewEditCurrency _viewEditCurrency = null;
	private ViewEditTitle    _title           ;
	private LinearLayout     _viewContent     ;
	private Currency         _currency        ;

	@Override
	public void onCreate(Bundle savedInstanceState, int titleId)
	{
		super.onCreate(savedInstanceState, titleId);
		setResult(0);
		_title       = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);
		_viewContent = (LinearLayout )findViewById(R.id.layoutContent);
		_currency = _app.getCurrencyEditor().getCurrency();
		if(_currency != null)
		{
			_viewEditCurrency = new ViewEditCurrency(this, _currency);
			_viewContent.addView(_viewEditCurrency);
		}
		else
			finish();
	}

	@Override
	protected void onPause()
	{
		if(_viewEditCurrency != null)
			_viewEditCurrency.updateDataFromView(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(_viewEditCurrency != null)
			_viewEditCurrency.updateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code ACT_DOWNLOAD_RATE matches ActDownloadCurrencyRate.startForResult, which returns result 1
		// with a nonzero "rate".
		if(requestCode == AppAbcba.ACT_DOWNLOAD_RATE && resultCode == 1)
		{
			// onActivityResult runs before onResume, so the view's refresh on resume shows the new
			// rate.
			Double dRate = data.getDoubleExtra("rate", 0.0);	// Returning 0 means "nothing to do".
			if(dRate.doubleValue() != 0.0)
				_viewEditCurrency.setNewRate(dRate);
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
		if(_viewEditCurrency.updateDataFromView(true))
		{
			setResult(1);
			finish();
		}
	}

	@Override
	protected Dialog onCreateDialog(int idDialog, Bundle args)
	{
		return null;
	}
}
