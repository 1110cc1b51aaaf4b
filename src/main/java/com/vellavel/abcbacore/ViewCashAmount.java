/*
 * Shows one CashAmount as a price formatted in its own currency, with a warning icon only when the
 * amount reports a warning, and hands back the amount and the index it was built with.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.CashAmount;

public class ViewCashAmount extends LinearLayout
{
	private CashAmount _cashAmount;
	private ImageView _imageWarning;
	private TextView _text;
	/**
	 * Supplied by the creator; this class only stores and returns it.
	 */
	private int _amountIndex;

	public ViewCashAmount(Context context, CashAmount cashAmount, int amountIndex)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_cash_amount, this);

		_cashAmount = cashAmount;
		_imageWarning = (ImageView) findViewById(R.id.imageWarning);
		_text = (TextView) findViewById(R.id.text);
		_amountIndex = amountIndex;

		// The text is formatted once here, so later changes to the CashAmount are not shown until
		// a new view is built.
		_text.setText(cashAmount.getCurrency().formatPrice(cashAmount.get()));
		if (_cashAmount.isWarning())
		{
			_imageWarning.setVisibility(View.VISIBLE);
		}
		else
		{
			_imageWarning.setVisibility(View.GONE);
		}
	}

	public CashAmount getCashAmount()
	{
		return _cashAmount;
	}

	public int getAmountIndex()
	{
		return _amountIndex;
	}
}
