/*
 * Builds an editable row for one currency showing its name, a sample amount formatted in that
 * currency and its rate, and forwards taps to an OnCurrencyListener. The row itself handles clicks
 * for both the currency area and the remove button, and tells them apart by view identity. Removal
 * is refused with a dialog while operations still use the currency; otherwise the listener decides
 * what removing means.
 */
package com.vellavel.abcbacore;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Currency;
import com.vellavel.lib.gui.ImageTextButton;

public class ViewCurrencyItem extends LinearLayout implements View.OnClickListener
{
	/**
	 * Callbacks for the host: a tap on the currency area and an accepted removal request.
	 */
	public interface OnCurrencyListener
	{
		void onCurrencyClick(Currency currency);
		void onCurrencyRemove(Currency currency);
	};

	private OnCurrencyListener _listener;
	private Currency _currency;
	private LinearLayout _layoutCurrency;
	private TextView _textSymbol;
	private TextView _textDisplay;
	private TextView _textRate;
	private ImageTextButton _buttonRemoveCurrency;

	public ViewCurrencyItem(Context context, Currency currency, OnCurrencyListener listener)
	{
		super(context);

		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_currency_item, this);

		_currency = currency;
		_listener = listener;
		_layoutCurrency = (LinearLayout)findViewById(R.id.layoutCurrency);
		_layoutCurrency.setOnClickListener(this);
		_textSymbol = (TextView)findViewById(R.id.textSymbol);
		_textDisplay = (TextView)findViewById(R.id.textDisplay);
		_textRate = (TextView)findViewById(R.id.textRate);
		_buttonRemoveCurrency = (ImageTextButton)findViewById(R.id.buttonRemoveCurrency);
		_buttonRemoveCurrency.setOnClickListener(this);

		updateData();
	}

	public Currency getCurrency()
	{
		return _currency;
	}
	public void setCurrency(Currency currency)
	{
		_currency = currency;
		updateData();
	}

	public void updateData()
	{
		_textSymbol.setText(_currency.getName());
		// Formats the shared ViewEditAccount.EXAMPLE_AMOUNT, so every row previews its format on
		// the same number.
		_textDisplay.setText(_currency.formatPrice(ViewEditAccount.EXAMPLE_AMOUNT));
		_textRate.setText(String.valueOf(_currency.getRate()));
	}

	@Override
	public void onClick(View view)
	{
		// The listener is called without a null check, so the constructor must receive a non-null
		// one.
		if (view == _layoutCurrency)
		{
			_listener.onCurrencyClick(_currency);
		}
		else if (view == _buttonRemoveCurrency)
		{
			// A currency still used by operations cannot be removed
			int usedCount = _currency.getOperationCount();
			if (usedCount > 0)
			{
				// The dialog is not cancelable and its OK handler does nothing, so the user must
				// dismiss it and the listener never hears of the attempt; the message receives the
				// currency name and usage count.
				new AlertDialog.Builder(getContext())
						.setTitle(getContext().getString(R.string.dialogDeleteCurrencyTitle))
						.setMessage(String.format(getContext().getString(R.string.formatCannotDeleteCurrency),
								_currency.getName(),
								usedCount))
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setPositiveButton(getResources().getString(R.string.buttonOk), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
							}
						})
						.setCancelable(false)
						.show();
			}
			else
				_listener.onCurrencyRemove(_currency);
		}
	}
}
