/*
 * Serves as the label a chart shows for a touched point. It displays the operation's icon, date
 * and title, the running balance given for that point and the friend's own balance for the
 * operation. setObject takes a chart point's object and value, which in the friend header's chart
 * are the Operation and its running balance, while the other setters let callers bind directly.
 * Each setter stores its inputs and redraws through updateView, which draws nothing until an
 * operation is set.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.chart.ViewChartLabel;

public class ViewFriendOperationTooltip extends ViewChartLabel
{

	// Attributes
	private Friend _friend;
	private Operation _operation = null;
	private final ImageView _image;
	private final TextView _textBalance;
	private final TextView _textDate;
	private final TextView _textTitle;
	private final TextView _textOperationBalance;
	/**
	 * The running balance for the shown point; it keeps its last value when a setter receives a
	 * null balance.
	 */
	private float _balance = 0;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendOperationTooltip(Activity parent, Friend friend)
	{
		super(parent);

		// Layout
		LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_operation_tooltip, this);

		_friend = friend;
		_image = (ImageView)findViewById(R.id.image);
		_textBalance = (TextView)findViewById(R.id.textBalance);
		_textDate = (TextView)findViewById(R.id.textDate);
		_textTitle = (TextView)findViewById(R.id.textTitle);
		_textOperationBalance = (TextView)findViewById(R.id.textOperationBalance);
	}

	public void setFriendOperation(Friend friend, Operation operation, Double balance)
	{
		_friend = friend;
		_operation = operation;
		if (balance != null) _balance = balance.floatValue();
		updateView();
	}

	public void setOperation(Operation operation, Double balance)
	{
		_operation = operation;
		if (balance != null) _balance = balance.floatValue();
		updateView();
	}

	/**
	 * The object must be an Operation, as in the values built by the friend header, or the cast
	 * throws.
	 */
	public void setObject(Object object, float balance)
	{
		_operation = (Operation)object;
		_balance = balance;
		updateView();
	}

	public Operation getOperation()
	{
		return _operation;
	}

	public void updateView()
	{
		if (_operation != null)
		{
			Allotment allotment;

			_image.setImageResource(_operation.getIconRes(getContext(), "purple"));
			allotment = _operation.getAllotments().get(_friend);

			// Balance
			_textBalance.setText(_operation.getAccount().getDefaultCurrency().formatPrice(_balance));
			// The running balance is printed without an added sign and only its color shows
			// direction, while the per-operation balance below gets an explicit "+" or "-".
			if (_balance >= 0)
			{
				_textBalance.setTextColor(getResources().getColor(R.color.positiveValue));
			}
			else
			{
				_textBalance.setTextColor(getResources().getColor(R.color.negativeValue));
			}

			// Date
			_textDate.setText(_operation.getDateTimeString());

			_textTitle.setText(_operation.getTitle());

			// Friend balance for this operation
			if (allotment != null)
			{
				allotment.getExpenseInOperationCurrency();
				allotment.getParticipationInOperationCurrency();

				// Default-currency expense minus participation. For example, expense 0 and
				// participation 12.5 print "-" plus the formatted 12.5 in the negative color. With
				// no allotment for the friend this text is not updated.
				double balance = allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency();

				int color;
				String balanceFormat;
				if (balance >= 0.0)
				{
					balanceFormat = "+" + _operation.getAccount().getDefaultCurrency().formatPrice(balance);
					color = getResources().getColor(R.color.positiveValue);
				}
				else
				{
					balanceFormat = "-" + _operation.getAccount().getDefaultCurrency().formatPrice(-balance);
					color = getResources().getColor(R.color.negativeValue);
				}

				_textOperationBalance.setText(balanceFormat);
				_textOperationBalance.setTextColor(color);
			}
		}
	}

	/**
	 * Opens the operation screen for the operation last set.
	 */
	public void onClick()
	{
		ActOperation.start(getContext(), getOperation());
	}
}
