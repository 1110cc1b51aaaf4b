/*
 * Renders one row of a cash wallet's operation history: the operation icon and title, the signed
 * change in wallet amount and the resulting wallet balance. When the wallet currency is not the
 * account's default, it also shows the signed change and resulting value in the default currency.
 * The constructor inflates the layout, binds the child views and draws once. setHistory swaps the
 * displayed history entry and redraws through updateView, so one row can show different entries in
 * turn. A tap is forwarded to the listener together with the entry's operation.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Operation;

public class ViewWalletOperationItem extends LinearLayout implements View.OnClickListener {
    /**
     * Callback that receives the operation of the tapped row.
     */
    public interface OnOperationClickListener {
        void onOperationClick(Operation operation);
    }

    private OnOperationClickListener _listener;
    private final ImageView _image;
    private final TextView _textTitle;
    private final TextView _textAmount;
    private final TextView _textRealCost;
    private final TextView _textNewAmount;
    private final ImageView _imageWarning;
    private final LinearLayout _layoutNewRealCost;
    private final TextView _textNewRealCost;

    /**
     * Entry being displayed; updateView reads its _operation, _deltaAmount, _walletAmount,
     * _deltaRealCost and _walletRealCost, so it must be non-null before any redraw.
     */
    private CashAmount.History _history;
    private CashAmount _cashAmount;

    public ViewWalletOperationItem(Context context, CashAmount cashAmount, CashAmount.History history, OnOperationClickListener listener) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into this view must come before the findViewById calls below, which look up
        // children of the inflated layout.
        inflater.inflate(R.layout.view_wallet_operation_item, this);

        _cashAmount = cashAmount;
        _history = history;
        _listener = listener;

        // With no listener, no click handler is registered and the row does not react to taps.
        if (_listener != null) {
            setOnClickListener(this);
        }

        _image = (ImageView) findViewById(R.id.image);
        _textTitle = (TextView) findViewById(R.id.textTitle);
        _textAmount = (TextView) findViewById(R.id.textAmount);
        _textRealCost = (TextView) findViewById(R.id.textOperationRealCost);
        _textNewAmount = (TextView) findViewById(R.id.textNewAmount);
        _imageWarning = (ImageView) findViewById(R.id.imageWarning);
        _layoutNewRealCost = (LinearLayout) findViewById(R.id.layoutNewRealCost);
        _textNewRealCost = (TextView) findViewById(R.id.textNewRealCost);

        // Runs last because it needs both the stored history and the bound child views.
        updateView();
    }

    public void setHistory(CashAmount.History history) {
        _history = history;
        updateView();
    }

    public CashAmount.History getHistory() {
        return _history;
    }

    /**
     * Recomputes every displayed property from _history and _cashAmount. Each branch sets both the
     * shown and the hidden state (visibility, colours, background), so a redraw after setHistory
     * keeps nothing from the previous entry.
     */
    public void updateView() {
        Operation operation = _history._operation;
        Currency cashCurrency = _cashAmount.getCurrency();

        // The default-currency block is hidden when the wallet already uses the account's default
        // currency.
        if (cashCurrency.isDefault()) {
            _layoutNewRealCost.setVisibility(GONE);
        } else {
            _layoutNewRealCost.setVisibility(VISIBLE);

            // display real cost of operation and new real cost in the default currency
            if (_history._deltaRealCost < -0.005) {
                // Negating the delta gives a positive amount, so the sign appears only once, in
                // the prefix.
                _textRealCost.setText("(- " + operation.getAccount().getDefaultCurrency().formatPrice(-_history._deltaRealCost) + ')');
                _textRealCost.setTextColor(ContextCompat.getColor(getContext(), R.color.negativeValue));
            } else {
                _textRealCost.setText("(+ " + operation.getAccount().getDefaultCurrency().formatPrice(Math.abs(_history._deltaRealCost)) + ')');
                _textRealCost.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
            }

            _textNewRealCost.setText(operation.getAccount().getDefaultCurrency().formatPrice(_history._walletRealCost));
        }

        // wallet: operation icon, title, delta amount, new wallet amount
        _image.setImageResource(operation.getIconRes(getContext(), "purple"));
        _textTitle.setText(operation.getTitle());

        // The -0.005 threshold treats anything above minus half a unit as non-negative. For
        // example, -0.003 takes the else branch and shows "+ " with formatPrice(0.003), while
        // -0.25 shows "- " with formatPrice(0.25), in the negative colour.
        if (_history._deltaAmount < -0.005) {
            _textAmount.setText("- " + cashCurrency.formatPrice(-_history._deltaAmount));
            _textAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.negativeValue));
        } else {
            _textAmount.setText("+ " + cashCurrency.formatPrice(Math.abs(_history._deltaAmount)));
            _textAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
        }

        _textNewAmount.setText(cashCurrency.formatPrice(_history._walletAmount));

        // A balance below -0.005 flags the row with a tinted background, orange balance text and
        // the warning icon; -0.004 counts as zero and is shown normally.
        if (_history._walletAmount < -0.005) {
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.materialRed50));
            _textNewAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.materialOrange500));
            _imageWarning.setVisibility(VISIBLE);
        } else {
            setBackgroundColor(Color.TRANSPARENT);
            _textNewAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
            _imageWarning.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        if (_listener != null) {
            // Passes the entry's operation rather than the history entry itself.
            _listener.onOperationClick(_history._operation);
        }
    }
}
