/*
 * Shows a full-size, non-clickable copy of a pie chart handed over through the app's shared param,
 * built from that chart's values. Any tap closes the screen, and it finishes at once if the param
 * is missing or not a ViewChartPie.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.vellavel.chart.ViewChartPie;

public class ActChart extends AbcbaActivity implements View.OnClickListener
{
	LinearLayout _layoutContent;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_chart);
		_layoutContent = (LinearLayout)findViewById(R.id.layoutContent);
		Object objParam = _app.getParam();
		if(objParam != null)
		{
			// An exact class match is required, so a subclass of ViewChartPie also closes the
			// screen.
			if(objParam.getClass() == ViewChartPie.class)
			{
				ViewChartPie piePrevious = (ViewChartPie)objParam;
				ViewChartPie pie         = new ViewChartPie(this);
				pie.setChartClickable(false);
				pie.setValues(piePrevious.getValues(), _app, null);
				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				pie.setLayoutParams(param);
				pie.setOnClickListener(this);
				_layoutContent.addView(pie);
			}
			else
				finish();
		}
		else
			finish();
	}

	@Override
	public void onClick(View v)
	{
		finish();
	}
}
