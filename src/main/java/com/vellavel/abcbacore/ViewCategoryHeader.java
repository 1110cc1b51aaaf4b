/*
 * A header for one category that draws a pie chart of each friend's share in its operations.
 * updateView adds up each friend's participation in the account's default currency over every
 * operation with a non-empty title. Only friends whose total exceeds 0.005 are charted.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.chart.ViewChartPie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewCategoryHeader extends LinearLayout
{
	AbcbaActivity _parent;
	Category _category;
	/**
	 * Per-friend running totals; cleared at the start of each updateView, so value objects are
	 * taken anew from the chart every time.
	 */
	Map<Friend, ViewChartPie.Value> _participations = new HashMap<Friend, ViewChartPie.Value>();
	List<ViewChartPie.Value> _chartValues = new ArrayList<ViewChartPie.Value>();
	ViewChartPie _chart;

	public ViewCategoryHeader(AbcbaActivity parent, Category category)
	{
		super(parent);
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_category_header, this);

		_parent = parent;
		_category = category;
		_chart = (ViewChartPie) findViewById(R.id.chart);
	}

	public void updateView()
	{
		if (_category != null)
		{
			_participations.clear();

			// Collect operation allotments
			for (Operation operation : _category.getOperations().getList())
			{
				if (operation.getTitle().length() > 0)
				{
					for (Map.Entry<Friend, Allotment> entry : operation.getAllotments().getFriendMap().entrySet())
					{
						Allotment participation = entry.getValue();
						// An allotment counts only if its amount in the operation's currency
						// exceeds 0.005, but the amount added is the one in the default currency.
						if (participation.getParticipationInOperationCurrency() > 0.005)
						{
							Friend friend = participation.getFriend();
							ViewChartPie.Value value = _participations.get(friend);
							if (value == null)
							{
								value = _chart.getNewValue();
								_participations.put(friend, value);
							}
							// Example: a friend with 10 and 5 in the default currency in two
							// operations ends with a single value of 15.
							value._value += participation.getParticipationInDefaultCurrency();
						}
					}
				}
			}

			// Fill the chart with participations
			_chartValues.clear();
			for (Map.Entry<Friend, ViewChartPie.Value> entry : _participations.entrySet())
			{
				ViewChartPie.Value value = entry.getValue();
				if (value._value > 0.005)
				{
					Friend friend = entry.getKey();
					value.setLabel(friend.getShortName(), ": " + friend.getAccount().getDefaultCurrency().formatPrice(value._value));
					_chartValues.add(value);
				}
			}
			// The values are pushed whatever their count, and no label writer is passed for an
			// other slice.
			_chart.setValues(_chartValues, _parent._app, null);
		}
	}
}
