/*
 * Base view that opens ActChart when tapped. setApp stores the application object and registers
 * the view as its own click listener, and onClick passes the chart to that object through setParam
 * before starting the activity.
 */
package com.vellavel.chart;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.vellavel.abcbacore.ActChart;
import com.vellavel.abcbacore.AppAbcba;

// **************************************************************************************************************************************************************************
// classe de base pour avoir une interactivite avec les stats (fait apparaitre la courbe en grand dans une activity)
// si pas d'activite pour montrer une courbe au fullscreen, alors il faut etendre View et pas ViewChartBase
// **************************************************************************************************************************************************************************
public class ViewChartBase extends View implements View.OnClickListener
{
	// **************************************************************************************************************************************************************************
	private AppAbcba _app = null;
	/**
	 * Taps launch the activity by default; setChartClickable(false) stops the launch without
	 * removing the listener.
	 */
	private boolean _clickable = true;
	
	// **************************************************************************************************************************************************************************
	public ViewChartBase(Context context)
	{
		super(context);
	}
	public ViewChartBase(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
	}
	
	// **************************************************************************************************************************************************************************
	protected void setApp(AppAbcba app)
	{
		_app = app;
		// The listener is installed only here, so a chart whose setApp is never called ignores
		// taps.
		setOnClickListener(this);
	}
	
	// **************************************************************************************************************************************************************************
	public void setChartClickable(boolean clickable)
	{
		_clickable = clickable;
	}

	// **************************************************************************************************************************************************************************
	@Override
	public void onClick(View view)
	{
		if (_clickable && _app != null)
		{
			// The chart reaches the activity through the application object; the Intent itself
			// carries no extras.
			_app.setParam(this);
			Intent intent = new Intent(getContext(), ActChart.class);
			getContext().startActivity(intent);
		}
	}
}
