/*
 * Renders one operation from a single friend's point of view: the operation's icon, title and
 * total, then what the friend paid and what the friend's share is, each labelled by operation
 * type, and the friend's signed balance for it. The Allotment found for the friend decides which
 * sections appear. A click is forwarded with the operation to the listener given at construction,
 * and setFriendOperation rebinds the row to another friend and operation.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

public class ViewFriendOperationItem extends LinearLayout implements View.OnClickListener
{

	// Interfaces
	public interface OnOperationClickListener
	{
		/**
		 * Receives the row's current operation when the row is clicked.
		 */
		void onClick(Operation operation);
	}

	// Attributes
	private final TextView _textTitle;
	private final ImageView _image;
	private final TextView _textExpense;
	private final TextView _textPayed;
	private final TextView _textFriendExpense;
	private final TextView _textSeparator;
	private final TextView _textParticipation;
	private final TextView _textFriendParticipation;
	private final TextView _textFriendBalance;
	private Operation _operation;
	private Friend _friend;
	private OnOperationClickListener _listener;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendOperationItem(Context context,
								   Friend friend,
								   Operation operation,
								   OnOperationClickListener listener)
	{
		super(context);

		// Layout
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_operation_item, this);

		_friend = friend;
		_operation = operation;
		_listener = listener;

		// Without a listener the row gets no click handler and so stays non-clickable.
		if (_listener != null)
		{
			setOnClickListener(this);
		}

		_image = (ImageView)findViewById(R.id.image);
		_textTitle = (TextView)findViewById(R.id.textTitle);
		_textExpense = (TextView)findViewById(R.id.textExpense);
		_textPayed = (TextView)findViewById(R.id.textPayed);
		_textFriendExpense = (TextView)findViewById(R.id.textFriendExpense);
		_textSeparator = (TextView)findViewById(R.id.textSeparator);
		_textParticipation = (TextView)findViewById(R.id.textParticipation);
		_textFriendParticipation = (TextView)findViewById(R.id.textFriendParticipation);
		_textFriendBalance = (TextView) findViewById(R.id.textFriendBalance);

		updateView();
	}

	public void setFriendOperation(Friend friend, Operation operation)
	{
		_friend = friend;
		_operation = operation;
		updateView();
	}

	public Operation getOperation()
	{
		return _operation;
	}

	public void updateView()
	{
		_image.setImageResource(_operation.getIconRes(getContext(), "purple"));
		_textTitle.setText(_operation.getTitle());

		// Expense section
		_textExpense.setText(_operation.getExpenseStringInOperationCurrency());

		// The allotment is looked up by friend. When the friend has none in this operation,
		// everything below is skipped and the friend sections keep whatever the layout or an
		// earlier bind left.
		Allotment allotment = _operation.getAllotments().get(_friend);

		if (allotment != null)
		{
			double balance = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();

			// Cleared in the expense branch for withdrawals and changes, which then hides the
			// balance; an allotment without expense always shows it.
			boolean displayBalance = true;
			if (allotment.hasExpense())
			{
				switch (_operation.getType())
				{
					case TYP_EXPENSE:
						_textPayed.setText(getResources().getString(R.string.textPaid));
						break;
					case TYP_INCOME:
						_textPayed.setText(getResources().getString(R.string.textReceived));
						break;
					case TYP_DEBT:
						_textPayed.setText(getResources().getString(R.string.textActionOwes));
						break;
					case TYP_REFUND:
						_textPayed.setText(getResources().getString(R.string.textGave));
						break;
					case TYP_WITHDRAWAL:
						_textPayed.setText(getResources().getString(R.string.textWithdrew));
						displayBalance = false;
						break;
					case TYP_CHANGE:
						_textPayed.setText(getResources().getString(R.string.textChanged));
						displayBalance = false;
						break;
				}

				// The friend's amount is in the operation currency, while the balance below uses
				// the account's default currency.
				_textFriendExpense.setText(allotment.getExpenseStringInOperationCurrency());

				_textPayed.setVisibility(VISIBLE);
				_textFriendExpense.setVisibility(VISIBLE);

				// The separator only appears between the two halves when both the paid part and
				// the share part are shown.
				if (allotment.hasParticipation())
					_textSeparator.setVisibility(VISIBLE);
				else
					_textSeparator.setVisibility(GONE);
			}
			else
			{
				_textPayed.setVisibility(GONE);
				_textFriendExpense.setVisibility(GONE);
				_textSeparator.setVisibility(GONE);
			}

			// Participation section
			if (allotment.hasParticipation())
			{
				_textParticipation.setVisibility(VISIBLE);
				_textFriendParticipation.setVisibility(VISIBLE);
				switch (_operation.getType())
				{
					case TYP_EXPENSE:
						_textParticipation.setText(getResources().getString(R.string.textParticipationOf));
						break;
					case TYP_INCOME:
						_textParticipation.setText(getResources().getString(R.string.textActionMustReceive));
						break;
					case TYP_DEBT:
						_textParticipation.setText(getResources().getString(R.string.textActionMustReceive));
						break;
					case TYP_REFUND:
						_textParticipation.setText(getResources().getString(R.string.textReceived));
						break;
					// For withdrawals the share parts are hidden again; the amount text is still
					// set below but is not seen.
					case TYP_WITHDRAWAL:
						_textParticipation.setVisibility(GONE);
						_textFriendParticipation.setVisibility(GONE);
						break;
					case TYP_CHANGE:
						_textParticipation.setText(" -> ");
						break;
				}

				_textFriendParticipation.setText(allotment.getParticipationStringInOperationCurrency());
			}
			else
			{
				_textParticipation.setVisibility(GONE);
				_textFriendParticipation.setVisibility(GONE);
			}

			// Friend balance
			if (displayBalance)
			{
				// The balance is expense minus participation in the default currency. For example,
				// paid 40 with a share of 10 gives "(+" plus the formatted 30 and ")" in the
				// positive color, and exactly zero also shows as positive.
				int color;
				String balanceFormat;
				if (balance >= 0.0)
				{
					balanceFormat = "(+" + _operation.getAccount().getDefaultCurrency().formatPrice(balance) + ")";
					color = getResources().getColor(R.color.positiveValue);

				}
				else
				{
					balanceFormat = "(-" + _operation.getAccount().getDefaultCurrency().formatPrice(-balance) + ")";
					color = getResources().getColor(R.color.negativeValue);
				}

				_textFriendBalance.setText(balanceFormat);
				_textFriendBalance.setTextColor(color);
				_textFriendBalance.setVisibility(VISIBLE);
			}
			else
			{
				_textFriendBalance.setVisibility(GONE);
			}
		}
	}

	/**
	 * Sends the operation currently bound, so after setFriendOperation the listener receives the
	 * new one.
	 */
	public void onClick(View v)
	{
		if (_listener != null)
		{
			_listener.onClick(_operation);
		}
	}
}
