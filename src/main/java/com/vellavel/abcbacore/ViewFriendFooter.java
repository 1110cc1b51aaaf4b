/*
 * Draws a friend's category participation into a pie chart. The constructor inflates the footer
 * layout into this view, finds the pie chart among the inflated children and creates a FriendUi
 * for the friend. updateView then passes the chart to that FriendUi to fill, and does nothing when
 * the friend is null.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendUi;
import com.vellavel.chart.ViewChartPie;

public class ViewFriendFooter extends LinearLayout
{

	// Attributes
	AbcbaActivity _parent;
	Friend _friend;
	FriendUi _friendUi = null;
	ViewChartPie _chartPie;

	// --------------------------------------------------------
	// Constructor
	// --------------------------------------------------------
	public ViewFriendFooter(AbcbaActivity parent, Friend friend)
	{
		super(parent);

		// Layout
		LayoutInflater inflater = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_friend_footer, this);

		_parent = parent;
		_friend = friend;
		_chartPie = (ViewChartPie) findViewById(R.id.chartPie);

		if (_friendUi == null)
		{
			_friendUi = new FriendUi(parent, _friend);
		}
		else
			_friendUi.setFriend(_friend);
	}

	public void updateView()
	{
		if (_friend != null)
		{
			_friendUi.calculateCategoryParticipationValues(_chartPie);
		}
	}
}
