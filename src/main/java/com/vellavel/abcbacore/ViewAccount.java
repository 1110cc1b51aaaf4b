/*
 * Shows an account summary: description, counts, income and expense totals, and two pie charts of
 * expense, one by payment type and one by currency. The constructor inflates view_account into
 * this layout and caches its child views. updateView reads fresh totals from the Account on each
 * call. The chart value lists live on between calls and are reused slot by slot, and each chart
 * appears only when at least two slices remain.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.chart.ViewChartPie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewAccount extends LinearLayout {

    private ActAccount _parent;
    private AppAbcba _app;
    private Account _account;
    private TextView _textDescription;
    private TextView _textOperationCount;
    private LinearLayout _layoutIncomes;
    private TextView _textIncomes;
    private TextView _textExpenses;
    private TextView _textTotalExpense;
    private TextView _textParticipantCount;
    private TextView _textCategoryCount;
    private LinearLayout _layoutChartCurrencies;
    private ViewChartPie _chartCurrencies;
    private LinearLayout _layoutChartPaymentType;
    private ViewChartPie _chartPaymentType;

    /**
     * Slot i is reused for the i-th non-zero entry; slots past the last one used are trimmed at
     * the end of updateView.
     */
    List<ViewChartPie.Value> _chartCurrencyValues = new ArrayList<ViewChartPie.Value>();
    List<ViewChartPie.Value> _chartPaymentTypeValues = new ArrayList<ViewChartPie.Value>();

    /**
     * The parent must be an ActAccount whose application is an AppAbcba; inflating with this as
     * the root lets the findViewById calls below find the children.
     */
    public ViewAccount(ActAccount parent, Account account) {
        super(parent);

        LayoutInflater layoutInflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        layoutInflater.inflate(R.layout.view_account, this);

        _parent = parent;
        _app = (AppAbcba)parent.getApplication();
        _account = account;

        _textDescription = (TextView)findViewById(R.id.textDescription);
        _textOperationCount = (TextView)findViewById(R.id.textOperationCount);
        _textTotalExpense = (TextView)findViewById(R.id.textTotalExpense);
        _layoutIncomes = (LinearLayout)findViewById(R.id.layoutIncomes);
        _textIncomes = (TextView)findViewById(R.id.textIncomes);
        _textExpenses = (TextView)findViewById(R.id.textExpenses);
        _textParticipantCount = (TextView)findViewById(R.id.textParticipantCount);
        _textCategoryCount = (TextView)findViewById(R.id.textCategoryCount);
        
        _layoutChartCurrencies = (LinearLayout)findViewById(R.id.layoutChartCurrencies);
        _chartCurrencies = (ViewChartPie)findViewById(R.id.chartCurrencies);

        _layoutChartPaymentType = (LinearLayout)findViewById(R.id.layoutChartPaymentType);
        _chartPaymentType = (ViewChartPie)findViewById(R.id.chartPaymentType);
    }

    /**
     * Safe to call again: it overwrites every text and chart slot with current values.
     */
    public void updateView() {
        if (_account.getDescription().isEmpty()) {
            _textDescription.setVisibility(View.GONE);
        }
        else {
            _textDescription.setText(_account.getDescription());
            _textDescription.setVisibility(View.VISIBLE);
        }

        _textOperationCount.setText(String.valueOf(_account.getOperationCount()));
        // With income, the total is income minus expense: income 100 and expense 30 show 70.
        // Without income, the income row is hidden and the total is the expense alone.
        if (_account.hasIncome()) {
            _layoutIncomes.setVisibility(View.VISIBLE);
            _textIncomes.setText(_account.getDefaultCurrency().formatPrice(_account.getIncome()));
            _textExpenses.setText(_account.getDefaultCurrency().formatPrice(_account.getExpense()));
            _textTotalExpense.setText(_account.getDefaultCurrency().formatPrice(_account.getIncome()-_account.getExpense()));
        }
        else {
            _layoutIncomes.setVisibility(View.GONE);
            _textTotalExpense.setText(_account.getDefaultCurrency().formatPrice(_account.getExpense()));
        }

        _textParticipantCount.setText(String.valueOf(_account.getFriendCount()));
        _textCategoryCount.setText(String.valueOf(_account.getCategoryCount()));

        ViewChartPie.Value value = null;

        // valueIndex counts the slices filled so far and picks the next slot to reuse; payment
        // types are filled in a fixed order: unknown, card, check, cash, transfer.
        int valueIndex = 0;
        float amount = _account.getUnknownTypeExpense();
        // Amounts at or below 0.005 count as zero and get no slice.
        if (amount > 0.005) {
            if (_chartPaymentTypeValues.size()>0) {
               value = _chartPaymentTypeValues.get(0);
            }
            else {
                // A new Value comes from the chart only when no earlier slot exists at this index.
                value = _chartPaymentType.getNewValue();
                _chartPaymentTypeValues.add(value);
            }

            value.setLabel(getContext().getString(R.string.textPaymentUnknown), ": " + _account.getDefaultCurrency().formatPrice(amount));
            value._value = amount;
            valueIndex++;
        }

        amount = _account.getCardTypeExpense();
        if (amount > 0.005) {
            if (_chartPaymentTypeValues.size()>valueIndex) {
                value = _chartPaymentTypeValues.get(valueIndex);
            }
            else {
                value = _chartPaymentType.getNewValue();
                _chartPaymentTypeValues.add(value);
            }

            value.setLabel(getContext().getString(R.string.textPaymentCreditCard), ": " + _account.getDefaultCurrency().formatPrice(amount));
            value._value = amount;
            valueIndex++;
        }

        amount = _account.getCheckTypeExpense();
        if (amount > 0.005) {
            if (_chartPaymentTypeValues.size()>valueIndex) {
                value = _chartPaymentTypeValues.get(valueIndex);
            }
            else {
                value = _chartPaymentType.getNewValue();
                _chartPaymentTypeValues.add(value);
            }

            value.setLabel(getContext().getString(R.string.textPaymentCheck), ": " + _account.getDefaultCurrency().formatPrice(amount));
            value._value = amount;
            valueIndex++;
        }

        amount = _account.getCashTypeExpense();
        if (amount > 0.005) {
            if (_chartPaymentTypeValues.size()>valueIndex) {
                value = _chartPaymentTypeValues.get(valueIndex);
            }
            else {
                value = _chartPaymentType.getNewValue();
                _chartPaymentTypeValues.add(value);
            }

            value.setLabel(getContext().getString(R.string.textPaymentCash), ": " + _account.getDefaultCurrency().formatPrice(amount));
            value._value = amount;
            valueIndex++;
        }

        amount = _account.getTransferTypeExpense();
        if (amount > 0.005) {
            if (_chartPaymentTypeValues.size()>valueIndex) {
                value = _chartPaymentTypeValues.get(valueIndex);
            }
            else {
                value = _chartPaymentType.getNewValue();
                _chartPaymentTypeValues.add(value);
            }

            value.setLabel(getContext().getString(R.string.textPaymentTransfer), ": " + _account.getDefaultCurrency().formatPrice(amount));
            value._value = amount;
            valueIndex++;
        }

        // Drops slots left over from an earlier call. Example: card and cash filled two slots last
        // time; now only cash is non-zero, so slot 0 is relabeled as cash and slot 1 is removed.
        while (_chartPaymentTypeValues.size() > valueIndex) {
            _chartPaymentTypeValues.remove(_chartPaymentTypeValues.size()-1);
        }

        // With fewer than two slices the chart section is hidden.
        if (_chartPaymentTypeValues.size() >= 2) {
            _chartPaymentType.setValues(_chartPaymentTypeValues, _app, null);
            _layoutChartPaymentType.setVisibility(VISIBLE);
        }
        else {
            _layoutChartPaymentType.setVisibility(GONE);
        }

        // The default currency comes first, then every currency of the account
        boolean first = true;
        valueIndex = 0;
        // The first pass takes the default currency without moving the iterator, and later passes
        // call next; if getCurrencies is empty the loop never runs, so no currency slice is built.
        Iterator<Currency> iterator = _account.getCurrencies().iterator();
        while (iterator.hasNext()) {
            Currency currency;
            if (first) {
                currency = _account.getDefaultCurrency();
                first = false;
            }
            else {
                currency = iterator.next();
            }

            // Skips unnamed currencies and those whose expense, converted to the default currency,
            // is at or below 0.005.
            if (currency.getName().length() > 0 && currency.getExpenseInDefaultCurrency() > 0.005) {
                if (_chartCurrencyValues.size()>valueIndex) {
                    value = _chartCurrencyValues.get(valueIndex);
                }
                else {
                    value = _chartCurrencies.getNewValue();
                    _chartCurrencyValues.add(value);
                }
                // The label shows the expense in the currency's own units and its share of the
                // account's total expense: 30 out of 120 gives " (25%)", and the int cast
                // truncates, so 33.9% shows as 33.
                value.setLabel(currency.formatPrice(currency.getExpenseInCurrency()), " (" + String.valueOf((int) (currency.getExpenseInDefaultCurrency() * 100 / _account.getExpense())) + "%)");
                // The slice size uses the converted amount, so slices in different currencies are
                // on one scale.
                value._value = (float) currency.getExpenseInDefaultCurrency();
                valueIndex++;
            }
        }

        // Same trimming as for payment types: slots past the last filled one are removed.
        while (_chartCurrencyValues.size() > valueIndex) {
            _chartCurrencyValues.remove(_chartCurrencyValues.size()-1);
        }

        if (_chartCurrencyValues.size() >= 2) {
            _chartCurrencies.setValues(_chartCurrencyValues, _app, null);
            _layoutChartCurrencies.setVisibility(VISIBLE);
        }
        else {
            _layoutChartCurrencies.setVisibility(GONE);
        }
    }
}
