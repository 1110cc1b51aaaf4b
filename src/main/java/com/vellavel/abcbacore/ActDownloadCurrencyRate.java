/*
 * Shows and sets the exchange rate between an account's default currency and another currency of
 * the same account. The rate can be fetched with Currency.downloadRate using the codes typed in
 * the two fields, or the stored rate can be kept. The account and other currency come from two
 * UUID string extras, and any missing piece finishes the activity. A download disables the button
 * and shows a progress bar until onHttpResponse restores them. Confirm returns result 1 with the
 * rate under "rate" and stores the typed code on the other currency; otherwise the result is 2.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.UUID;

// Allow user to define a currency info and rate, either by downloading it from internet, or manually.
public class ActDownloadCurrencyRate extends AbcbaActivity implements View.OnClickListener, Currency.HttpEventListener, ViewEditTitle.OnTitleListener
{
	private static String EXTRA_ACCOUNT_ID  = "accountId";
	private static String EXTRA_CURRENCY_ID = "currencyId";
	Currency    _defaultCurrency;
	Currency    _otherCurrency;
	/**
	 * Zero means no rate chosen yet; updateResult then loads the other currency's stored rate.
	 */
	double      _rate            = 0;
	ViewEditTitle _title;
	TextView    _textDefaultSymbol;
	EditText    _editDefaultCode;
	TextView    _textOtherSymbol;
	EditText    _editOtherCode;
	ImageTextButton _buttonDownload;
	TextView    _textOtherVsDefault;
	TextView    _textDefaultVsOther;
	ProgressBar _progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_download_currency_rate);
		Intent intent = getIntent();
		if(intent != null)
		{
			if(intent.hasExtra(EXTRA_ACCOUNT_ID))
			{
				UUID          accountId = UUID.fromString(intent.getStringExtra(EXTRA_ACCOUNT_ID ));
				Account       account   = _data.getAccounts().get(accountId);
				if(account != null)
				{
					_defaultCurrency   = account.getDefaultCurrency();
					// Unlike the account id, this extra is read without a hasExtra check, so
					// callers must always supply it.
					UUID currencyId    = UUID.fromString(intent.getStringExtra(EXTRA_CURRENCY_ID));
					_otherCurrency     = account.getCurrencies().get(currencyId);
					if(_otherCurrency != null)
					{
						_title              = (ViewEditTitle)findViewById(R.id.title);
						_textDefaultSymbol  = (TextView ) findViewById(R.id.textDefaultSymbol);
						_editDefaultCode    = (EditText ) findViewById(R.id.editDefaultCode);
						_textOtherSymbol    = (TextView)  findViewById(R.id.textOtherSymbol);
						_editOtherCode      = (EditText)  findViewById(R.id.editOtherCode);
						_buttonDownload     = (ImageTextButton)findViewById(R.id.buttonDownload);
						_buttonDownload.    setOnClickListener(this);
						_textOtherVsDefault = (TextView)findViewById(R.id.textCurrencyVsDefault);
						_textDefaultVsOther = (TextView)findViewById(R.id.textDefaultVsCurrency);
						_progressBar        = (ProgressBar)findViewById(R.id.progressBar);
						_progressBar.setVisibility(View.GONE);
						_title.setListener(this);
						updateView();
					}
					else
						finish();
				}
				else
					finish();
			}
			else
				finish();
		}
		else
			finish();
		// Runs on every path, so cancel and back return 2; onConfirm may replace it with 1.
		setResult(2);
	}

	/**
	 * Does nothing when the activity has no data; request code ACT_DOWNLOAD_RATE is the one
	 * ActEditCurrencyBase.onActivityResult checks.
	 */
	public static void startForResult(AbcbaActivity activity, Currency otherCurrency)
	{
		if(activity._data != null)
		{
			Intent i = new Intent(activity, ActDownloadCurrencyRate.class);
			i.putExtra(EXTRA_ACCOUNT_ID , otherCurrency.getAccount().getId().toString());
			i.putExtra(EXTRA_CURRENCY_ID, otherCurrency           .getId().toString());
			activity.startActivityForResult(i, AppAbcba.ACT_DOWNLOAD_RATE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// updateView resets both code fields from the currencies, so codes edited but not
		// confirmed are replaced when the screen resumes.
		updateView();
	}

	@Override
	public void onClick(View v)
	{
		if(v == _buttonDownload)
			downloadRate();
	}

	public void downloadRate()
	{
		_buttonDownload.setEnabled(false);
		_textDefaultVsOther.setVisibility(View.GONE);
		_textOtherVsDefault.setVisibility(View.GONE);
		_progressBar       .setVisibility(View.VISIBLE);
		// The typed codes are sent, not the stored ones, so an edited code takes effect in the
		// query.
		Currency.downloadRate(this, _editDefaultCode.getText().toString(), _editOtherCode.getText().toString(), this);
	}

	public void updateView()
	{
		_textDefaultSymbol.setText(_defaultCurrency.getName());
		_editDefaultCode. setText(_defaultCurrency.getCode());
		_textOtherSymbol  .setText(_otherCurrency.getName());
		_editOtherCode    .setText(_otherCurrency.getCode());
		updateResult();
	}

	public void updateResult()
	{
		// _rate is units of the other currency per one default unit. Example: _rate 1.25 shows "1
		// other = 0.8 default" and "1 default = 1.25 other".
		if(_rate == 0)
			_rate = _otherCurrency.getRate();
		String strOtherToDefault = _otherCurrency.formatPrice(1.0) + " = " + _defaultCurrency.formatPrice(1.0/_rate);
		String strDefaultToOther = _defaultCurrency.formatPrice(1.0) + " = " + _otherCurrency.formatPrice  ( _rate);
		_textOtherVsDefault.setText(strOtherToDefault);
		_textDefaultVsOther.setText(strDefaultToOther);
	}

	@Override
	public void onHttpResponse(boolean bSuccess, double result)
	{
		if(bSuccess)
		{
			// On failure the previous rate and texts stay; the controls are restored either way.
			_rate = result;
			updateResult();
		}
		_buttonDownload.setEnabled(true);
		_textDefaultVsOther.setVisibility(View.VISIBLE);
		_textOtherVsDefault.setVisibility(View.VISIBLE);
		_progressBar       .setVisibility(View.GONE);
	}

	@Override
	public void onCancel()
	{
		finish();
	}

	@Override
	public void onConfirm()
	{
		// Result 2 here is reached only if both the downloaded and stored rates are 0, and then
		// the typed code is not saved.
		if(_rate == 0)
			setResult(2);
		else
		{
			_otherCurrency.setCode(_editOtherCode.getText().toString());
			Intent intent = new Intent();
			intent.putExtra("rate", _rate);
			setResult(1, intent);
		}
		finish();
	}
}
