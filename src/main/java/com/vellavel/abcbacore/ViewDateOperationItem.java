/*
 * Builds a dated group of operations: a section title taken from the first operation, one child
 * row per titled operation, light separators between rows and, for account and friend lists, a
 * total for the day. Each constructor fixes the operation type and that type's listener, then
 * calls the matching init overload, which inflates the layout and renders at once. Account and
 * friend groups render from DateOperations through updateView, wallet groups from
 * DateWalletOperations through updateWalletView; each view uses only one of the two data fields.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.DateOperations;
import com.vellavel.abcbacore.business.DateWalletOperations;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;

import java.util.Iterator;
import java.util.List;

public class ViewDateOperationItem extends LinearLayout
{
	/**
	 * Chooses which child row class is built for each operation and which listener field is used.
	 */
	public enum OperationType
	{
		ACCOUNT_OPERATION,
		FRIEND_OPERATION,
		WALLET_OPERATION
	}

	private DateOperations _dateOperations;
	private DateWalletOperations _dateWalletOperations;
	private Friend _friend;
	private OperationType _operationType;
	private CashAmount _cashAmount;
	private ViewWalletOperationItem.OnOperationClickListener _walletListener;
	private ViewOperationItem.OnOperationClickListener _accountListener;
	private ViewFriendOperationItem.OnOperationClickListener _friendListener;

	private TextView _textTitle;
	private TextView _textAmount;
	private LinearLayout _layoutContent;

	public ViewDateOperationItem(Context context, DateOperations dateOperations, ViewOperationItem.OnOperationClickListener listener)
	{
		super(context);

		// Type and listener are assigned before init because init renders immediately and reads
		// them.
		_friend = null;
		_operationType = OperationType.ACCOUNT_OPERATION;
		_accountListener = listener;
		init(dateOperations);
	}

	public ViewDateOperationItem(Context context, DateOperations dateOperations, Friend friend, ViewFriendOperationItem.OnOperationClickListener listener)
	{
		super(context);

		_friend = friend;
		_operationType = OperationType.FRIEND_OPERATION;
		_friendListener = listener;
		init(dateOperations);
	}

	/**
	 * The DateWalletOperations argument resolves init to the wallet version, so this group is
	 * rendered by updateWalletView.
	 */
	public ViewDateOperationItem(Context context, CashAmount cashAmount, DateWalletOperations dateOperations, ViewWalletOperationItem.OnOperationClickListener listener)
	{
		super(context);

		_friend = null;
		_operationType = OperationType.WALLET_OPERATION;
		_cashAmount = cashAmount;
		_walletListener = listener;
		init(dateOperations);
	}

	public void init(DateWalletOperations dateOperations)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.view_date_operation_item, this);
		_dateWalletOperations = dateOperations;
		_textTitle = (TextView)findViewById(R.id.textTitle);
		_textAmount = (TextView)findViewById(R.id.textAmount);
		_layoutContent = (LinearLayout)findViewById(R.id.layoutContent);

		updateWalletView();
	}

	public void init(DateOperations dateOperations)
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.view_date_operation_item, this);
		_dateOperations = dateOperations;
		_textTitle = (TextView)findViewById(R.id.textTitle);
		_textAmount = (TextView)findViewById(R.id.textAmount);
		_layoutContent = (LinearLayout)findViewById(R.id.layoutContent);

		updateView();
	}

	public void setDateOperations(DateOperations dateOperations)
	{
		_dateOperations = dateOperations;
		updateView();
	}

	public void setDateOperations(DateWalletOperations dateOperations)
	{
		_dateWalletOperations = dateOperations;
		updateWalletView();
	}

	public void updateView()
	{
		// An empty list returns at once, leaving title, rows and amount as they were.
		List<Operation> operations = _dateOperations._operations;

		if (operations.isEmpty())
			return;

		Operation prototype = operations.get(0);

		_textTitle.setText(prototype.getSection(getContext()));
		// Old rows are removed, so a repeated call through setDateOperations rebuilds the list
		// rather than appending.
		_layoutContent.removeAllViews();

		boolean toBeConfirmed = false;
		double balance = 0.0;

		for (Iterator<Operation> iterator = operations.iterator(); iterator.hasNext();)
		{
			Operation operation = iterator.next();

			// Operations with an empty title are skipped entirely: no row, no separator, and no
			// effect on the balance or the confirmation flag.
			if (operation.getTitle().isEmpty())
				continue;

			switch (_operationType)
			{
				case ACCOUNT_OPERATION:
					_layoutContent.addView(new ViewOperationItem(getContext(), operation, _accountListener));
					break;

				case FRIEND_OPERATION:
					_layoutContent.addView(new ViewFriendOperationItem(getContext(), _friend, operation, _friendListener));
					break;

				default:
					break;
			}
			// A separator follows a row whenever more operations come after it in the list.
			if (iterator.hasNext())
			{
				ViewItemSeparator separator = new ViewItemSeparator(getContext(), ViewItemSeparator.Type.LIGHT);
				_layoutContent.addView(separator);
			}
			// Expenses add to the balance, incomes subtract from it
			if (operation.getType() == Operation.Type.TYP_EXPENSE)
				balance += operation.getExpenseInDefaultCurrency();
			else if (operation.getType() == Operation.Type.TYP_INCOME)
				balance -= operation.getExpenseInDefaultCurrency();
			if (operation.isToBeConfirmed())
				toBeConfirmed = true;
		}

		String text = "";

		// Approximate sign when some operations are still to be confirmed
		if (toBeConfirmed)
			text += "\u2248";

		// A negative balance means incomes outweighed expenses: expenses of 10 and income of 25
		// give -15, shown as "+" and formatPrice(15). A net below 0.005 in size gets no plus, and
		// a non-negative balance is a net expense shown without a sign.
		if (balance < 0.0)
		{
			if (balance < -0.005)
				text += "+";
			text += prototype.getAccount().getDefaultCurrency().formatPrice(-balance);
		}
		else
			text += prototype.getAccount().getDefaultCurrency().formatPrice(balance);

		_textAmount.setText(text);
	}

	public void updateWalletView()
	{
		// Wallet groups get rows from CashAmount.History entries, each tied to an Operation; the
		// title comes from the first entry's operation.
		List<CashAmount.History> operations = _dateWalletOperations._operations;

		if (operations.isEmpty())
			return;

		Operation prototype = operations.get(0)._operation;

		_textTitle.setText(prototype.getSection(getContext()));
		_layoutContent.removeAllViews();

		for (Iterator<CashAmount.History> iterator = operations.iterator(); iterator.hasNext();)
		{
			CashAmount.History history = iterator.next();

			if (history._operation.getTitle().isEmpty())
				continue;

			switch (_operationType)
			{
				case WALLET_OPERATION:
					_layoutContent.addView(new ViewWalletOperationItem(getContext(), _cashAmount, history, _walletListener));
					break;

				default:
					break;
			}
			if (iterator.hasNext())
			{
				ViewItemSeparator separator = new ViewItemSeparator(getContext(), ViewItemSeparator.Type.LIGHT);
				_layoutContent.addView(separator);
			}
		}

		// Wallet groups show no total, so the amount text is cleared.
		_textAmount.setText("");
	}

	public void setSelected()
	{
	}
}
