/*
 * Snapshots a currency's editable fields in setCurrency so that hasChanged can compare against
 * them and revertChanges can restore them, while applyChanges only invalidates the currency.
 * Before setCurrency is called, none of these has any effect and hasChanged returns false.
 */
package com.vellavel.abcbacore.business;

public class CurrencyEditor implements DataObjectEditor
{
	private Currency _currency;

	private String _initialName;
	private String _initialCode;
	private boolean _initialSuffix;
	private int _initialPrecision;
	private double _initialRate;

	public CurrencyEditor()
	{
	}

	public void setCurrency(Currency iCurrency)
	{
		_currency = iCurrency;

		_initialName = iCurrency.getName();
		_initialCode = iCurrency.getCode();
		_initialSuffix = iCurrency.isSuffix();
		_initialPrecision = iCurrency.getPrecision();
		_initialRate = iCurrency.getRate();
	}

	public Currency getCurrency() { return _currency; }

	public boolean hasChanged()
	{
		boolean changed = false;

		if (_currency != null)
		{
			// Checking stops at the first difference; rates are compared by exact equality.
			if (!_currency.getName().equals(_initialName)) { changed = true; }
			if (!changed && !_currency.getCode().equals(_initialCode)) { changed = true; }
			if (!changed && _currency.isSuffix() != _initialSuffix) { changed = true; }
			if (!changed && _currency.getPrecision() != _initialPrecision) { changed = true; }
			if (!changed && _currency.getRate() != _initialRate) { changed = true; }
		}

		return changed;
	}

	public void applyChanges()
	{
		if(_currency != null) { _currency.invalidate(); }
	}

	public void revertChanges()
	{
		if (_currency != null)
		{
			// setName re-derives the code when the name changes, so the saved code has to be
			// restored after it.
			_currency.setName(_initialName);
			_currency.setCode(_initialCode);
			_currency.setSuffix(_initialSuffix);
			_currency.setPrecision(_initialPrecision);
			_currency.setRate(_initialRate);
		}
	}
}
