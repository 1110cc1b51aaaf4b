/*
 * An editing panel for one Currency that writes each change straight into that Currency as the
 * user types or taps. Each handler stores one attribute, then rebuilds the sample labels of the
 * other controls so they preview the amount with the current settings. A symbol change refreshes
 * the position, precision and rate previews; a position change refreshes precision and rate; a
 * precision change refreshes position and rate. The exchange-rate section only applies to a
 * non-default currency and is hidden otherwise. checkCurrency validates before saving, and the two
 * buttons either start ActDownloadCurrencyRate or invert the typed rate.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.helper.Tools;
import com.vellavel.lib.gui.ImageTextButton;

import java.math.BigDecimal;
import java.math.MathContext;

public class ViewEditCurrency extends LinearLayout implements RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    private Currency		_currency;
    private AbcbaActivity   _parentActivity;
    private EditText        _editSymbol;
    private RadioButton     _currencyPrefix;
    private RadioButton     _currencySuffix;
    private RadioGroup      _precisionGroup;
    private RadioButton     _precisionAuto;
    private RadioButton     _precision2;
    private RadioButton     _precision0;
    private LinearLayout    _layoutRate;
    private TextView        _textRate;
    private EditText        _editRate;
    private TextView        _textCurrencyVsDefault;
    private TextView        _textDefaultVsCurrency;
    private ImageTextButton _buttonInvertRate;
    private ImageTextButton _buttonDownloadRate;


    /**
     * Every listener is attached before updateView runs at the end. Filling the fields from the
     * Currency therefore fires the watchers and the suffix listener. They write the same values
     * back and fill in all the preview labels.
     */
    public ViewEditCurrency(AbcbaActivity activity, Currency currency)
    {
        super(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService
            (
                Context.LAYOUT_INFLATER_SERVICE
            );

        inflater.inflate(R.layout.view_edit_currency, this);

        _parentActivity = activity;
        _currency       = currency;

        _editSymbol = (EditText) findViewById(R.id.editSymbol);

        _currencyPrefix = (RadioButton) findViewById(R.id.currencyPrefixRadio);
        _currencySuffix = (RadioButton) findViewById(R.id.currencySuffixRadio);
        // Only the suffix button is listened to. Its checked state alone selects suffix (true) or
        // prefix (false) in onUpdateCurrencyPosition.
        _currencySuffix.setOnCheckedChangeListener(this);

        _editSymbol.addTextChangedListener
            (
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {}


                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        onUpdateSymbol(s);
                    }
                }
            );

        _precisionGroup = (RadioGroup) findViewById(R.id.precisionRadioGroup);
        _precisionGroup.setOnCheckedChangeListener(this);

        _precisionAuto  = (RadioButton) findViewById(R.id.precisionAutoRadio);
        _precision2     = (RadioButton) findViewById(R.id.precision2Radio);
        _precision0     = (RadioButton) findViewById(R.id.precision0Radio);

        _layoutRate = (LinearLayout) findViewById(R.id.layoutRate);
        _textRate   = (TextView) findViewById(R.id.textExchangeRate);
        _editRate   = (EditText) findViewById(R.id.editRate);

        _editRate.addTextChangedListener
            (
                new TextWatcher()
                {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after)
                    {}


                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count)
                    {}


                    @Override
                    public void afterTextChanged(Editable s)
                    {
                        onUpdateRate();
                    }
                }
            );

        _textCurrencyVsDefault = (TextView) findViewById(R.id.textCurrencyVsDefault);
        _textDefaultVsCurrency = (TextView) findViewById(R.id.textDefaultVsCurrency);

        _buttonInvertRate   = (ImageTextButton) findViewById(R.id.buttonInvertRate);
        _buttonInvertRate.setOnClickListener(this);

        _buttonDownloadRate = (ImageTextButton) findViewById(R.id.buttonDownloadRate);
        _buttonDownloadRate.setOnClickListener(this);

        updateView();
    }


    private void onUpdateRate()
    {
        updateRate();
    }


    /**
     * Does nothing for the default currency. Otherwise it parses the rate field, passing the
     * stored rate as the fallback, and stores the result. It then writes both directions. For a
     * rate of 1.25, 1 of this currency is shown against 0.8 of the default, and 1 of the default
     * against 1.25 of this one.
     */
    private void updateRate()
    {
        if (!_currency.isDefault())
        {
            double rate = Tools.getDouble(_editRate, _currency.getRate());

            // A zero rate becomes 1, so the 1 / rate below never divides by zero and 0 is never
            // stored.
            if (rate == 0)
                rate = 1;

            _currency.setRate(rate);

            String currencyVsDefault, defaultVsCurrency;

            currencyVsDefault = _currency.formatPrice(1)+ " = "+ _currency.getAccount().getDefaultCurrency().formatPrice(1 / rate);
            defaultVsCurrency = _currency.getAccount().getDefaultCurrency().formatPrice(1) + " = " + _currency.formatPrice(rate);

            _textCurrencyVsDefault.setText(currencyVsDefault);
            _textDefaultVsCurrency.setText(defaultVsCurrency);
        }
    }


    /**
     * The symbol appears in every sample label, so all three previews are rebuilt after the name
     * is stored.
     */
    private void onUpdateSymbol(Editable s)
    {
        _currency.setName(s.toString());

        updateCurrencyPosition();
        updatePrecision();
        updateRate();
    }


    /**
     * The position labels always show both placements, so they need no refresh; only the precision
     * and rate previews change.
     */
    public void onUpdateCurrencyPosition(boolean isSuffix)
    {
        _currency.setSuffix(isSuffix);

        updatePrecision();
        updateRate();
    }


    /**
     * A precision of -1 means Auto, as sent by the precision group listener; 2 and 0 are fixed
     * decimals.
     */
    public void onUpdatePrecision(int precision)
    {
        _currency.setPrecision(precision);

        updateCurrencyPosition();
        updateRate();
    }


    /**
     * Temporarily forces the suffix flag each way to render the example amount for both radio
     * labels. It then restores the saved flag, which is required because _currency is the live
     * object being edited.
     */
    public void updateCurrencyPosition()
    {
        boolean isSuffix = _currency.isSuffix();

        _currency.setSuffix(true);

        _currencySuffix.setText(_currency.formatPrice(ViewEditAccount.EXAMPLE_AMOUNT));

        _currency.setSuffix(false);

        _currencyPrefix.setText(_currency.formatPrice(ViewEditAccount.EXAMPLE_AMOUNT));

        _currency.setSuffix(isSuffix);
    }


    /**
     * Same trick as updateCurrencyPosition for precisions 2 and 0, restoring the user's precision
     * afterwards. The Auto label is left as it is.
     */
    public void updatePrecision()
    {
        int precision = _currency.getPrecision();

        _currency.setPrecision(2);

        _precision2.setText(_currency.formatPrice(ViewEditAccount.EXAMPLE_AMOUNT));

        _currency.setPrecision(0);

        _precision0.setText(_currency.formatPrice(ViewEditAccount.EXAMPLE_AMOUNT));

        _currency.setPrecision(precision);
    }


    /**
     * Each control is changed only when it disagrees with the Currency, which limits the listener
     * callbacks that setText and setChecked trigger.
     */
    public void updateView()
    {
        if (!_editSymbol.getText().toString().equals(_currency.getName()))
            _editSymbol.setText(_currency.getName());

        if (_currency.isSuffix())
        {
            if (_currencyPrefix.isChecked())
            {
                _currencyPrefix.setChecked(false);
                _currencySuffix.setChecked(true);
            }
        }
        else
        {
            if (_currencySuffix.isChecked())
            {
                _currencySuffix.setChecked(false);
                _currencyPrefix.setChecked(true);
            }
        }

        switch (_currency.getPrecision())
        {
            case 2  :
                if (!_precision2.isChecked())
                {
                    _precisionAuto.setChecked(false);
                    _precision0.setChecked(false);
                    _precision2.setChecked(true);
                }
                break;

            case 0  :
                if (!_precision0.isChecked())
                {
                    _precisionAuto.setChecked(false);
                    _precision2.setChecked(false);
                    _precision0.setChecked(true);
                }
                break;

            // Any precision other than 2 or 0, such as -1, selects Auto.
            default :   // Auto
                if (!_precisionAuto.isChecked())
                {
                    _precision2.setChecked(false);
                    _precision0.setChecked(false);
                    _precisionAuto.setChecked(true);
                }
                break;
        }

        if (_currency.isDefault())
            _layoutRate.setVisibility(GONE);
        else
        {
            _layoutRate.setVisibility(VISIBLE);
            _textRate.setText(getContext().getString(R.string.textExchangeRateVs)+ " ("+ _currency.getAccount().getDefaultCurrency().getName()+ ")");
            // Writing the rate text fires the rate watcher, which stores the value and fills both
            // comparison labels.
            _editRate.setText(String.valueOf(_currency.getRate()));
        }
    }


    /**
     * Edits are already copied into the Currency by the listeners, so this only runs validation,
     * and only when bCheck is true.
     */
    public boolean updateDataFromView(boolean bCheck)
    {
        boolean bSuccess = true;

        if (bCheck)
            bSuccess = checkCurrency();

        return (bSuccess);
    }


    /**
     * Both checks run even when the first fails, so two toasts can appear. Failure codes other
     * than a missing name return false without a message.
     */
    public boolean checkCurrency()
    {
        boolean bRet = true;

        switch (_currency.check())
        {
            case SUCCESS  :
                break;

            case ERR_MissingCurrencyName  :
                Toast.makeText(getContext(), getContext().getString(R.string.dialogPleaseEnterASymbol), Toast.LENGTH_LONG).show();
                bRet = false;
                break;

            default :
                bRet = false;
                break;
        }

        if (_currency.checkIfCurrencyExists())
        {
            Toast.makeText(getContext(), getContext().getString(R.string.dialogExistingCurrency), Toast.LENGTH_LONG).show();
            bRet = false;
        }

        return (bRet);
    }


    /**
     * Only writes the field; the rate watcher then parses and stores the rate.
     */
    public void setNewRate(double rate)
    {
        _editRate.setText(String.valueOf(rate));
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Only the precision group registers this listener, and IDs other than the three known
        // radios are ignored.
        if (group == _precisionGroup)
        {
            boolean isAutoChecked = (checkedId == R.id.precisionAutoRadio);
            boolean isPrec2Checked = (checkedId == R.id.precision2Radio);
            boolean isPrec0Checked = (checkedId == R.id.precision0Radio);

            if (isAutoChecked)
                onUpdatePrecision(-1);
            else if (isPrec2Checked)
                onUpdatePrecision(2);
            else if (isPrec0Checked)
                onUpdatePrecision(0);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (buttonView == _currencySuffix)
            onUpdateCurrencyPosition(isChecked);
    }


    @Override
    public void onClick(View v)
    {
        if (v == _buttonDownloadRate)
        {
            ActDownloadCurrencyRate.startForResult(_parentActivity, _currency);
        }
        else if (v == _buttonInvertRate)
        {
            // A fallback of 0 makes an empty or unparsable field fail the rate > 0 test, leaving
            // it unchanged.
            double rate = Tools.getDouble(_editRate, 0);

            if (rate > 0)
            {
                BigDecimal inverseRate = new BigDecimal(1 / rate);
                // Rounds to 7 significant digits, so a rate of 3 gives 0.3333333. Writing it
                // triggers the rate watcher, which stores it.
                inverseRate = inverseRate.round(new MathContext(7));

                _editRate.setText(String.valueOf(inverseRate.doubleValue()));
            }
        }
    }
}
