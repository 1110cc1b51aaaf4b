/*
 * Displays one operation as a list row. The constructor inflates the row layout, caches its child
 * views and fills them through updateView, and setOperation calls updateView again when the row is
 * given another operation. The row shows the icon, title and amount, recurrence and receipt
 * markers, a payer line and a beneficiary line whose wording depends on the operation type. Clicks
 * and long clicks are forwarded, with the current operation, to the optional
 * OnOperationClickListener given at construction.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import java.util.Iterator;
import java.util.Map;

public class ViewOperationItem  extends LinearLayout implements View.OnClickListener, View.OnLongClickListener
{
    /**
     * Callback for row taps; the long-click result is handed back to Android, so returning true
     * consumes the gesture.
     */
    public interface OnOperationClickListener
    {
        public void onOperationClick(Operation operation);
        public boolean onOperationLongClick(Operation operation);
    }

    private final ImageView                     _image;
    private final TextView                      _expense;
    private final TextView                      _title;
    private final TextView                      _description1;
    private final TextView                      _description2;
    private final ImageView                     _imageAttachment;
    private final ImageView                     _imageRecurrence;
    private Operation                           _operation;
    private OnOperationClickListener            _listener;

    /**
     * The operation must be non-null because updateView dereferences it immediately; the listener
     * may be null.
     */
    public ViewOperationItem(Context context, Operation operation, OnOperationClickListener listener)
    {
        super(context);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_operation_item, this);
        
        _operation = operation;
        _listener = listener;

        // Without a listener no click handlers are set, so the row ignores taps and long presses.
        if (_listener != null) {
            this.setOnClickListener(this);
            this.setOnLongClickListener(this);
        }

        _image = findViewById(R.id.image);
        _expense = findViewById(R.id.textExpense);
        _title = findViewById(R.id.textTitle);
        _description1 = findViewById(R.id.textDescription1);
        _description2 = findViewById(R.id.textDescription2);
        _imageAttachment = findViewById(R.id.imageAttachment);
        _imageRecurrence = findViewById(R.id.imageRecurrence);

        // Must run after the findViewById calls, since updateView writes into every cached child
        // view.
        updateView();
    }

    public ImageView getImage() { return _image; }

    public TextView getTitle() { return _title; }

    public TextView getDescription1() { return _description1; }

    public TextView getDescription2() { return _description2; }

    public Operation getOperation() { return _operation; }

    /**
     * Replaces the displayed operation and refreshes all fields; the listener stays the same, so
     * later clicks report the new operation.
     */
    public void setOperation(Operation operation)
    {
        _operation = operation;
        updateView();
    }

    /**
     * Rebuilds the whole row from _operation.
     */
    public void updateView()
    {
        String name;

        _image.setImageResource(_operation.getIconRes(getContext(), "purple"));

        _title.setText(_operation.getTitle());
        _expense.setText(_operation.getExpenseStringInOperationCurrency());

        if (_operation.hasOrCreatedFromRecurrence())
            _imageRecurrence.setVisibility(VISIBLE);
        else
            _imageRecurrence.setVisibility(GONE);

        if (_operation.getReceipt() == null)
            _imageAttachment.setVisibility(GONE);
        else
            _imageAttachment.setVisibility(VISIBLE);

        // get the one and only payer's name, empty if no payer or more than one payer
        int payerCount = _operation.getPayerCount();
        name = "";
        // The map is scanned only when there is exactly one payer, and the first allotment with an
        // expense supplies the name. The name is HTML-escaped because it goes into a format string
        // that Html.fromHtml parses, so characters such as < or & in a short name display
        // literally.
        if (payerCount == 1) {
            Iterator<Map.Entry<Friend, Allotment>> iterator = _operation.getAllotments().getFriendMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Allotment payer = iterator.next().getValue();
                if (payer.hasExpense()) {
                    name = TextUtils.htmlEncode(payer.getFriend().getShortName());
                    break;
                }
            }
        }

        // Each branch uses a single-name format when payerCount is 1 and a count format otherwise;
        // for example, two payers on an expense give formatPaidByNPersons filled with 2.
        // Withdrawal and change always use the single-name format, so with zero or several payers
        // they receive the empty name.
        switch (_operation.getType()) {
            case TYP_REFUND:
            case TYP_EXPENSE:
                if (payerCount == 1)
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidBy), name)));
                else
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidByNPersons), payerCount)));
                break;
            case TYP_INCOME:
                if (payerCount == 1)
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatReceivedBy), name)));
                else
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatReceivedByNPersons), payerCount)));
                break;
            case TYP_DEBT:
                if (payerCount == 1)
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatOwedBy), name)));
                else
                    _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatOwedByN), payerCount)));
                break;
            case TYP_WITHDRAWAL:
                _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatWithdrewBy), name)));
                break;
            case TYP_CHANGE:
                _description1.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatChangedBy), name)));
                break;
        }

        // get the one and only beneficiary's name, empty if no beneficiary or more than one beneficiary
        int participantCount = _operation.getParticipantCount();
        // The name is reset so the payer's name cannot appear in the beneficiary line when there
        // is not exactly one participant.
        name = "";
        Allotment changeParticipant = null;
        // Same scan as for the payer, but it matches on participation; the allotment it finds is
        // kept for the change branch below.
        if (participantCount == 1) {
            Iterator<Map.Entry<Friend, Allotment>> iterator = _operation.getAllotments().getFriendMap().entrySet().iterator();
            while (iterator.hasNext()) {
                Allotment participant = iterator.next().getValue();
                if (participant.hasParticipation()) {
                    name = TextUtils.htmlEncode(participant.getFriend().getShortName());
                    changeParticipant = participant;
                    break;
                }
            }
        }

        // Every type handled below sets the amount colour, so a row reused through setOperation
        // does not keep the previous colour.
        switch (_operation.getType()) {
            case TYP_REFUND:
                if (participantCount == 1)
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidTo), name)));
                else
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidToN), participantCount)));
                _expense.setTextColor(getResources().getColor(R.color.normalText));
                break;
            case TYP_EXPENSE:
                if (participantCount == 1)
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidFor), name)));
                else
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatPaidForNPersons), participantCount)));
                _expense.setTextColor(getResources().getColor(R.color.normalText));
                break;
            case TYP_INCOME:
                if (participantCount == 1)
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatReceivedFor), name)));
                else
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatReceivedForNPersons), participantCount)));
                // Income is the only type shown with the positive-value colour.
                _expense.setTextColor(getResources().getColor(R.color.positiveValue));
                break;
            case TYP_DEBT:
                if (participantCount == 1)
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatOwesTo), name)));
                else
                    _description2.setText(Html.fromHtml(String.format(getResources().getString(R.string.formatOwesToN), participantCount)));
                _expense.setTextColor(getResources().getColor(R.color.normalText));
                break;
            case TYP_WITHDRAWAL:
                // Withdrawals have no beneficiary line, so the text is cleared rather than left
                // over from a previous operation.
                _description2.setText("");
                _expense.setTextColor(getResources().getColor(R.color.normalText));
                break;
            case TYP_CHANGE:
                // With zero or several participants description2 is cleared.
                if (changeParticipant != null)
                    _description2.setText("-> " + changeParticipant.getParticipationStringInOperationCurrency());
                else
                    _description2.setText("");
                _expense.setTextColor(getResources().getColor(R.color.normalText));
                break;
        }
    }

    //
    // Events
    //

    @Override
    public boolean onLongClick(View view)
    {
        // Returning the listener's value lets it decide whether the long press is consumed; when
        // it returns true, Android does not also deliver a click.
        if (_listener != null)
            return _listener.onOperationLongClick(_operation);
        else
            return false;
    }

    @Override
    public void onClick(View view)
    {
        // Reports whatever operation setOperation last stored, not necessarily the one given to
        // the constructor.
        if (_listener != null)
            _listener.onOperationClick(_operation);
    }
}
