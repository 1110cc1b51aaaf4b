/*
 * Stacks a ViewChartLine that fills the layout with a tooltip label on top, and moves the label as
 * the user touches the chart or drags the label. Both touch handlers go through setLabelPosition.
 * It asks the chart for the point at a position and, when that point changes, refreshes the
 * label's content and background and places it beside the point by margins. It then restarts the
 * hide timer. _moving, shared by both handlers, records whether the current gesture changed the
 * point, so a lift without a change counts as a tap.
 */
package com.vellavel.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.ViewFriendOperationTooltip;

// **************************************************************************************************************************************************************************
// gestion du container (ViewChartLine + tooltip)
// **************************************************************************************************************************************************************************

public class ViewChartLabelContainer extends RelativeLayout implements View.OnTouchListener, View.OnFocusChangeListener
{
	// **************************************************************************************************************************************************************************
	ViewChartLine _chart = null;
	ViewChartLabel _label = null;
	LayoutParams _labelParams;
	int _labelRelativeX = -1;
	/**
	 * Passed to getPositionAt and then read as the point's x and y, which are compared against
	 * half the chart's width and height.
	 */
	int[] _labelRelativePosition = new int[]{0, 0};
	/**
	 * Where the label's point sits; _deltaX and _downX snapshot it and the finger x at
	 * ACTION_DOWN, so a drag offsets the label from there.
	 */
	float _labelX;
	float _deltaX = 0;
	float _downX = 0;
	
	boolean _moving = false;
	/**
	 * Cleared by onOrientationChanged; the next touch then resets the label to the point
	 * getPositionAt gives for (0, 0).
	 */
	boolean _initialized = false;
	OnLabelTouchListener _labelListener = new OnLabelTouchListener();
	
	// **************************************************************************************************************************************************************************
	public ViewChartLabelContainer(Context context) 
	{
		super(context);
		init();
	}
	public ViewChartLabelContainer(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	// **************************************************************************************************************************************************************************
	private void init()
	{
		_labelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		_labelParams.alignWithParent = true;
		_labelParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		_labelParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		setOnFocusChangeListener(this);
	}
	
	// **************************************************************************************************************************************************************************
	private void initialize()
	{
		if (!_initialized)
		{
			_labelRelativeX = -1;
			setLabelPosition(0, 0);
			_initialized = true;
		}
	}
	
	// **************************************************************************************************************************************************************************
	public void setChart(ViewChartLine chart)
	{
		// setLabel must come first, since the label is added right after the chart; being added
		// second also draws it above the chart.
		removeAllViews();
		_chart = chart;
		LayoutParams chartParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		chartParams.alignWithParent = true;
		chartParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		chartParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		_chart.setLayoutParams(chartParams);
		addView(_chart);
		addView(_label);
		_chart.setOnTouchListener(this);
	}
	public void setLabel(ViewFriendOperationTooltip label)
	{
		_label = label;
		_label.setBackgroundResource(R.drawable.tiptopright);
		_label.setLayoutParams(_labelParams);
		_label.setOnTouchListener(_labelListener);
	}
	
	// **************************************************************************************************************************************************************************
	public void onOrientationChanged()
	{
		_label.setVisibility(GONE);
		_initialized = false;
	}
	
	// **************************************************************************************************************************************************************************
	private class OnLabelTouchListener implements OnTouchListener
	{
		float _labelDownX;
		float _labelInitialX;
		
		@Override
		public boolean onTouch(View view, MotionEvent event)
		{
			// Raw screen x is used because the label moves under the finger, so an x relative to
			// the label would shift during the drag.
			float x = event.getRawX();
			if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				float delta = x - _labelDownX;
				if (Math.abs(delta) > 10)
				{
					// The label follows the finger from its position at touch-down; moves of 10
					// pixels or less are ignored, so a tap does not nudge it.
					setLabelPosition(_labelInitialX + delta, -1);
				}
			}
			else if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				_moving = false;
				_labelInitialX = _labelX;
				_labelDownX = x;
			}
			else if (event.getAction() == MotionEvent.ACTION_UP)
			{
				// A setLabelPosition that changed the point during this gesture sets _moving, so
				// only a gesture that left the point unchanged reaches the label's onClick.
				if (!_moving)
				{
					((ViewChartLabel)view).onClick();
				}
			}
			return true;
		}
		
	}
	// **************************************************************************************************************************************************************************
	@Override
	public boolean onTouch(View view, MotionEvent event)
	{
		// Without a label the event is not consumed and falls through to the chart's own handling.
		if (_label == null) return false;
		
		initialize();
		float x = event.getX();
		float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_MOVE)
		{
			float delta = x - _downX;
			if (Math.abs(delta) > 10)
			{
				setLabelPosition(_deltaX + delta, -1);
			}
		}
		else if (event.getAction() == MotionEvent.ACTION_DOWN) 
		{
			_moving = false;
			_deltaX = _labelX;
			_downX = x;
		}
		else if (event.getAction() == MotionEvent.ACTION_UP)
		{
			if (!_moving)
			{
				// On a tap the label is hidden, then moved to the tapped point; because it is now
				// invisible, the smoothShow below fades it in again.
				_label.smoothHide();
				setLabelPosition(x, y);
			}
		}
		// Every event keeps the label shown, and returning true keeps ACTION_MOVE and ACTION_UP
		// arriving after ACTION_DOWN.
		_label.smoothShow();
		return true;
	}
	private void setLabelPosition(float x, float y)
	{
		if (_chart == null || _label == null) return;
		
		ViewChartLine.Value value = _chart.getPositionAt(x, y, _labelRelativePosition);
		
		// Content and placement are redone only when the point's x changes; otherwise only the
		// timer restarts.
		if (_labelRelativePosition[0] != _labelRelativeX)
		{
			_label.setObject(value._object, value._value);
			_labelX = _labelRelativePosition[0];
			_moving = true;
			_labelRelativeX = _labelRelativePosition[0];
			// Points in the right half get the label to their left, and points in the lower half
			// get it above, with margins clamped at 0. For an 800x400 chart, a point at (600, 300)
			// and a 200x80 label, the margins become 400 left and 220 top.
			if (_labelRelativeX > _chart.getWidth() / 2)
			{
				if (_labelRelativePosition[1] > _chart.getHeight() / 2)
				{
					_label.setBackgroundResource(R.drawable.tipbottomright);
					_labelParams.setMargins(Math.max(0, _labelRelativeX - _label.getMeasuredWidth()), Math.max(0, _labelRelativePosition[1] - _label.getMeasuredHeight()), 0, 0);
				}
				else
				{
					_label.setBackgroundResource(R.drawable.tiptopright);
					_labelParams.setMargins(Math.max(0, _labelRelativeX - _label.getMeasuredWidth()), _labelRelativePosition[1], 0, 0);
				}
			}
			else
			{
				if (_labelRelativePosition[1] > _chart.getHeight() / 2)
				{
					_label.setBackgroundResource(R.drawable.tipbottomleft);
					_labelParams.setMargins(_labelRelativeX, Math.max(0, _labelRelativePosition[1] - _label.getMeasuredHeight()), 0, 0);
				}
				else
				{
					_label.setBackgroundResource(R.drawable.tiptopleft);
					_labelParams.setMargins(_labelRelativeX, _labelRelativePosition[1], 0, 0);
				}
			}
			// Reassigning the params requests a layout, so the new margins take effect.
			_label.setLayoutParams(_labelParams);
		}
		_label.setTimer();
	}
	
	@Override
	public void onFocusChange(View view, boolean hasFocus)
	{
		// Losing focus hides the label at once instead of waiting for its timer.
		if (!hasFocus && _label != null)
		{
			_label.smoothHide();
		}
	}
}
