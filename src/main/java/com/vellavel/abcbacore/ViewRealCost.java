/*
 * Shows and edits the cost, in the account's default currency, of an operation entered in another
 * currency. setOperation must run before updateView or the checkbox listener, since both read
 * _operation; it places the currency labels and loads the stored cost into _amount. updateView
 * either sums a cost from each friend's wallet, when the wallet option is on, or shows _amount; it
 * hides the whole view for default-currency operations. updateOperationFromView writes the edited
 * cost and the checkbox state back to the operation, and _updatingView keeps the checkbox listener
 * from reacting to updateView's own setChecked calls.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.helper.Tools;

import java.util.Map;

public class ViewRealCost extends LinearLayout implements View.OnClickListener {
    private boolean _editing = false;
    private TextView _textRealCostPreCurrency;
    private LinearLayout _layoutEdit;
    private EditText _editRealCost;
    private TextView _textRealCostPostCurrency;
    private TextView _textFeePreCurrency;
    private TextView _textFeePostCurrency;
    private CheckBox _checkUseWalletRealCost;
    private Operation _operation;
    /**
     * Cost last set by setOperation, the checkbox or onAmountChanged; it is what the field shows
     * when the wallet option is off.
     */
    private double _amount = 0;
    /**
     * True only while updateView runs, so the checkbox listener ignores the setChecked calls made
     * there.
     */
    private boolean _updatingView = false;

    public ViewRealCost(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public ViewRealCost(Context context) {
        super(context);

        init();
    }

    /**
     * Inflates the layout into this view and wires the listeners; in the layout editor
     * (isInEditMode) the child lookups are skipped, so those fields stay null there.
     */
    private void init() {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_real_cost, this);

        if(!isInEditMode()) {
            _textRealCostPreCurrency = (TextView) findViewById(R.id.textRealCostPreCurrency);
            _layoutEdit = (LinearLayout) findViewById(R.id.layoutEdit);
            _editRealCost = (EditText) findViewById(R.id.editRealCost);
            // Every text change, including the setText done by updateView, is forwarded to
            // onRealCostChanged.
            _editRealCost.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    onRealCostChanged(s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            _textRealCostPostCurrency = (TextView) findViewById(R.id.textRealCostPostCurrency);
            _textFeePreCurrency = (TextView) findViewById(R.id.textFeePreCurrency);
            _textFeePostCurrency = (TextView) findViewById(R.id.textFeePostCurrency);
            _checkUseWalletRealCost = (CheckBox) findViewById(R.id.checkUseWalletRealCost);
            _checkUseWalletRealCost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Ignore changes that updateView makes itself.
                    if(_updatingView)
                        return;
                    _operation.setUseWalletRealCost(isChecked);
                    // Checking asks the operation and the account data to recalculate so
                    // updateView can read wallet-based costs; unchecking seeds the editable cost
                    // with the expense converted at the operation's own rate.
                    if(isChecked) {
                        _operation.invalidate();
                        _operation.getAccount().getData().calculate();
                    } else {
                        _operation.setRealCostInDefaultCurrency(_operation.getExpenseInDefaultCurrencyUsingRate());
                        _amount = _operation.getRealCostInDefaultCurrency();
                    }
                    updateView();
                }
            });
        }
    }

    /**
     * Expects a non-null operation with an account, and init having run outside edit mode. Suffix
     * currencies show their name after the field and right-align the input; the others show it
     * before the field and left-align.
     */
    public void setOperation(Operation operation) {
        _operation = operation;
        Currency currency = operation.getAccount().getDefaultCurrency();
        if(currency.isSuffix()) {
            _textRealCostPreCurrency.setVisibility(View.GONE);
            _textFeePreCurrency.setVisibility(View.GONE);
            _textRealCostPostCurrency.setVisibility(View.VISIBLE);
            _textFeePostCurrency.setVisibility(View.VISIBLE);
            _textRealCostPostCurrency.setText(currency.getName());
            _textFeePostCurrency.setText(currency.getName());
            _editRealCost.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            _textRealCostPostCurrency.setVisibility(View.GONE);
            _textFeePostCurrency.setVisibility(View.GONE);
            _textRealCostPreCurrency.setVisibility(View.VISIBLE);
            _textFeePreCurrency.setVisibility(View.VISIBLE);
            _textRealCostPreCurrency.setText(currency.getName());
            _textFeePreCurrency.setText(currency.getName());
            _editRealCost.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }
        _amount = operation.getRealCostInDefaultCurrency();
        updateView();
    }

    /**
     * Values within ±0.005 count as zero, so anything that rounds to 0.00 is no cost: 0.004 gives
     * false, 0.006 gives true. Text that does not parse falls back to 0.
     */
    public boolean hasRealCost() {
        double realCost = Tools.getDouble(_editRealCost, 0);
        return ((realCost > 0.005) || (realCost < -0.005));
    }

    public double getRealCost() {
        return Tools.getDouble(_editRealCost, 0);
    }

    /**
     * Operations in the default currency need no conversion, so the view hides itself and only the
     * checkbox part below still runs.
     */
    public void updateView() {
        _updatingView = true;
        if(_operation.getCurrency().isDefault()) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            double realCost = 0;
            // Wallet mode: the field is disabled and dimmed, and the cost is summed over
            // allotments with an expense whose friend's wallet holds the operation currency, each
            // converted at the operation date.
            if(_operation.getUseWalletRealCost()) {
                _editRealCost.setEnabled(false);
                _editRealCost.setAlpha(0.5f);
                for (Map.Entry<Friend, Allotment> entry: _operation.getAllotments().getFriendMap().entrySet()) {
                    Allotment allotment = entry.getValue();
                    if(allotment.hasExpense()) {
                        if (allotment.getFriend().getWallet().hasCurrency(_operation.getCurrency())) {
                            CashAmount amount = allotment.getFriend().getWallet().getAmount(_operation.getCurrency());
                            if (amount != null)
                                realCost += amount.getRealCostInDefaultCurrency(allotment.getExpenseInOperationCurrency(), _operation.getDate());
                        }
                        // After each allotment with an expense, summing stops if the running total
                        // is still below 0.005.
                        if(realCost < 0.005)
                            break;
                    }
                }
            }
            else {
                realCost = _amount;
                _editRealCost.setEnabled(true);
                _editRealCost.setAlpha(1f);
            }
            // Both branches end in setText, which also fires the text watcher.
            _editRealCost.setText(Account.formatPriceForEdition(realCost));
        }
        // The wallet checkbox appears only for cash expenses or refunds in accounts that manage
        // wallets; elsewhere it is hidden and unchecked.
        if(_operation.getAccount().isManagingWallet() && _operation.getPaymentType() == Operation.PaymentType.PTYP_CASH &&
              (_operation.getType() == Operation.Type.TYP_EXPENSE ||
               _operation.getType() == Operation.Type.TYP_REFUND)) {
            _checkUseWalletRealCost.setVisibility(View.VISIBLE);
            _checkUseWalletRealCost.setChecked(_operation.getUseWalletRealCost());
        } else {
            _checkUseWalletRealCost.setVisibility(View.GONE);
            _checkUseWalletRealCost.setChecked(false);
        }
        _updatingView = false;
    }

    /**
     * Default-currency operations always store 0; otherwise the field value is stored when it is
     * beyond ±0.005, else 0. The wallet flag is written back only in the non-zero case.
     */
    public void updateOperationFromView() {
        if(!_operation.getCurrency().isDefault()) {
            if (hasRealCost()) {
                _operation.setRealCostInDefaultCurrency(getRealCost());
                _operation.setUseWalletRealCost(_checkUseWalletRealCost.isChecked());
            } else {
                _operation.setRealCostInDefaultCurrency(0);
            }
        }
        else {
            _operation.setRealCostInDefaultCurrency(0);
        }
    }

    /**
     * Text that does not parse is taken as 0.
     */
    public void onAmountChanged(String amount) {
        onAmountChanged(Tools.getDouble(amount, 0));
    }

    /**
     * The new amount reaches the field only when wallet mode is off; in wallet mode updateView
     * recomputes the cost from the wallets instead.
     */
    public void onAmountChanged(double amount) {
        _amount = amount;
        updateView();
    }

    private void onRealCostChanged(String realCost) {
        onRealCostChanged(Tools.getDouble(realCost, 0));
    }

    private void onRealCostChanged(double realCost) {
        if(!_editing) {
            _editing = false;
        }
    }

    @Override
    public void onClick(View v) {
    }

}
