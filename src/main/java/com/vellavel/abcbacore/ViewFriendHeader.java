/*
 * Builds the top of a friend's screen from two parts: a wallet strip with one clickable
 * ViewCashAmount per cash amount, and a line chart of the friend's running balance over
 * operations. The chart sits in a label container whose tooltip describes the touched point. The
 * constructor wires the chart and tooltip once, and updateView rebuilds both parts from the
 * friend's current data and can be called repeatedly. Clicking a wallet entry opens the wallet
 * activity at that amount's index.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.CashAmount;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.chart.ViewChartLabelContainer;
import com.vellavel.chart.ViewChartLine;

import java.util.ArrayList;
import java.util.List;

public class ViewFriendHeader extends LinearLayout implements View.OnClickListener
{

	// Attributes
	AbcbaActivity _parent;
	Friend _friend;
	LinearLayout _layoutWallet;
	LinearLayout _layoutWalletContent;
	TextView _textHistory;
	ViewChartLine _chartLine;
	ViewChartLabelContainer _chartLabel;
	ViewFriendOperationTooltip _tooltip;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendHeader(AbcbaActivity parent, Friend friend)
	{
		super(parent);

		// Layout
		LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_header, this);

		_parent = parent;
		_friend = friend;
		_layoutWallet = (LinearLayout) findViewById(R.id.layoutWallet);
		_layoutWalletContent = (LinearLayout) findViewById(R.id.layoutWalletContent);
		_textHistory = (TextView) findViewById(R.id.textHistory);
		_chartLabel = (ViewChartLabelContainer) findViewById(R.id.chart);
		_tooltip = new ViewFriendOperationTooltip(_parent, _friend);
		// The chart is made with the container's context rather than the activity, then given to
		// the container along with the tooltip as its label.
		_chartLine = new ViewChartLine(_chartLabel.getContext());

		_chartLine.setChartClickable(false);
		_chartLabel.setLabel(_tooltip);
		_chartLabel.setChart(_chartLine);
	}

	public void updateView()
	{
		if (_friend == null)
		{
			return;
		}

		if (_friend.getAccount().isManagingWallet())
		{
			List<CashAmount> listAmounts = _friend.getWallet().getAmounts();
			if (listAmounts.size() > 0)
			{
				_layoutWallet.setVisibility(VISIBLE);
				// Old entries are removed first so that repeated updates do not stack duplicate
				// amounts.
				_layoutWalletContent.removeAllViews();

				int index = 0;
				for (CashAmount amount : listAmounts)
				{
					ViewCashAmount viewAmount = new ViewCashAmount(getContext(), amount, index);
					// The listener is only set on these ViewCashAmount children, which is what
					// lets onClick cast its view.
					viewAmount.setOnClickListener(this);

					_layoutWalletContent.addView(viewAmount);
					++index;
				}
			}
			else
			{
				_layoutWallet.setVisibility(GONE);
			}
		}
		else
		{
			_layoutWallet.setVisibility(GONE);
		}

		// Operations graph
		if (_friend.getAllotments().size() > 1)
		{
			_textHistory.setText(String.format(getResources().getString(R.string.formatAccountHistory), _friend.getFirstName()));

			float currentDifference = 0;
			int nbAllotments = _friend.getAllotments().size();
			List<ViewChartLine.Value> listValues = new ArrayList<>();
			ViewChartLine.Value value;
			Allotment allotment;
			Operation operation;
			String lastDate = "";

			// Walks the allotments in list order and keeps a running sum of expense minus
			// participation. For example, expense 30 with participation 10, then expense 0 with
			// participation 15, give the points 20 and then 5. Withdrawals and changes add no
			// point and do not move the sum.
			for (int i=0; i!=nbAllotments; ++i)
			{
				allotment = _friend.getAllotments().get(i);
				operation = allotment.getOperation();

				if ((operation.getType() != Operation.Type.TYP_WITHDRAWAL) &&
				    (operation.getType() != Operation.Type.TYP_CHANGE))
				{
					value = _chartLine.getNewValue();

					if (!operation.getDateString().equals(lastDate))
					{
						// A separator marks the first point of each new date string, except when
						// this is the last allotment of the full list, skipped allotments
						// included.
						if (i < nbAllotments-1)
						{
							value._separatorBefore = true;
						}

						lastDate = operation.getDateString();
					}

					currentDifference += (allotment.getExpenseInDefaultCurrency() - allotment.getParticipationInDefaultCurrency());
					value._value = currentDifference;
					value._object = operation;

					listValues.add(value);
				}
			}

			// A line needs at least two kept points. For example, three allotments of which two
			// are withdrawals leave one point, which hides the history.
			if (listValues.size() > 1)
			{
				_chartLine.setValues(listValues, _parent._app);
				_textHistory.setVisibility(VISIBLE);
				_chartLabel.setVisibility(VISIBLE);
			}
			else
			{
				_textHistory.setVisibility(GONE);
				_chartLabel.setVisibility(GONE);
			}
		}
		else
		{
			_textHistory.setVisibility(GONE);
			_chartLabel.setVisibility(GONE);
		}
	}

	public void onConfigurationChanged()
	{
		_chartLabel.onOrientationChanged();
	}

	/**
	 * Opens the wallet activity for the friend at the clicked amount's index, which matches its
	 * position in the wallet's amount list because the loop counts up from zero.
	 */
	public void onClick(View view)
	{
		if (view != null)
		{
			ViewCashAmount viewCashAmount = (ViewCashAmount)view;
			ActWallet.startActivity(_parent, _friend, viewCashAmount.getAmountIndex());
		}
	}
}
