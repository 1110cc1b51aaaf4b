/*
 * One row of the refund list: a "from" candidate tile, the amount, and a "to" candidate tile. init
 * binds a Refund and its position in the account's list; the row then relays tile selections and
 * amount clicks to its own listener, tagged with that position so the listener can find the refund
 * again.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Refund;

public class ViewRefundItem extends LinearLayout implements ViewRefundCandidateItem.OnCandidateSelectedListener, View.OnClickListener {
    public interface OnCandidateSelectedListener {
        /**
         * refundIndex is the position given to init; isFromCandiate tells which of the two tiles
         * raised the choice.
         */
        void onCandidateSelected(int refundIndex, int candidateIndex, boolean isFromCandiate);
        void onAmountClick(int refundIndex);
    }

    private ViewRefundCandidateItem _spinnerFrom;
    private LinearLayout _layoutAmount;
    private TextView _textAmount;
    private ViewRefundCandidateItem _spinnerTo;
    private int _refundIndex = 0;
    private OnCandidateSelectedListener _listener = null;
    private Activity _activity;

    public ViewRefundItem(Activity activity) {
        super(activity);

        _activity = activity;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_refund_item, this);

        _spinnerFrom = (ViewRefundCandidateItem)findViewById(R.id.spinnerFrom);
        _layoutAmount = (LinearLayout)findViewById(R.id.layoutAmount);
        _layoutAmount.setOnClickListener(this);
        _textAmount = (TextView)findViewById(R.id.textAmount);
        _spinnerTo = (ViewRefundCandidateItem)findViewById(R.id.spinnerTo);

        _spinnerFrom.setOnCandidateSelectedListener(this);
        _spinnerTo.setOnCandidateSelectedListener(this);
    }

    /**
     * A null refund leaves earlier bindings untouched. Candidates must be set before the index,
     * since setCandidateIndex redraws from the current list.
     */
    public void init(Refund refund, int refundIndex, OnCandidateSelectedListener ptr) {
        if(refund != null) {
            _refundIndex = refundIndex;
            _listener = ptr;
            // The "from" selector is always readonly.
            // The "to" selector is readonly when either side has 0 or 1 candidate,
            // or when the account is readonly.
            boolean singleItem = refund.getFromCandidates().size() < 2 || refund.getToCandidates().size() < 2;
            boolean readonly = singleItem || !refund.getAccount().hasWriteAccess();
            _spinnerFrom.setReadOnly(_activity, true);
            _spinnerTo.setReadOnly(_activity, readonly);
            _spinnerFrom.setCandidates(_activity, refund.getFromCandidates());
            _spinnerTo.setCandidates(_activity, refund.getToCandidates());
            _spinnerFrom.setCandidateIndex(refund.getFromCandidateIndex());
            _spinnerTo.setCandidateIndex(refund.getToCandidateIndex());
            _textAmount.setText(refund.getAccount().getDefaultCurrency().formatPrice(refund.getAmount()));
        }
    }

    @Override
    public void OnCandidateSelected(ViewRefundCandidateItem spinner, int index) {
        if(_listener != null) {
            // Comparing references tells which of the two tiles raised the event.
            boolean isFromCandidate = (spinner == _spinnerFrom);
            _listener.onCandidateSelected(_refundIndex, index, isFromCandidate);
        }
    }

    @Override
    public void onClick(View v) {
        // Amount click.
        if(_listener != null) {
            // Only the amount area has this row as click listener, so every click arriving here is
            // an amount click.
            _listener.onAmountClick(_refundIndex);
        }
    }

}
