/*
 * Abstract tooltip layout that fades in and out and hides itself five seconds after it is shown.
 * smoothShow makes it visible and calls setTimer, which schedules a HideTask on a background
 * Timer. When the task fires, it posts back to the UI thread, where cancelTimer and smoothHide
 * run. Subclasses supply the content through setObject and the tap reaction through onClick.
 */
package com.vellavel.chart;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.R;

import java.util.Timer;
import java.util.TimerTask;

// **************************************************************************************************************************************************************************
// classe de base pour le label d'un graphique
// **************************************************************************************************************************************************************************

public abstract class ViewChartLabel extends LinearLayout
{
	// **************************************************************************************************************************************************************************
	private Animation _animationIn;
	private Animation _animationOut;
	private Timer _timer = null;
	private HideTask _hideTask = null;
	/**
	 * Kept so the timer thread can post the hide onto this activity's UI thread.
	 */
	private Activity _parent;
	
	// **************************************************************************************************************************************************************************
	public ViewChartLabel(Activity parent)
	{
		super(parent);
		_parent = parent;
		init();
	}
	public void init()
	{
		_animationIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
		_animationOut = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
		// Starts invisible, so the first smoothShow plays the fade-in.
		setVisibility(View.INVISIBLE);
	}
	public Activity getParentActivity()
	{
		return _parent;
	}
	// hides the label on the UI thread when the timer fires
	class HideTask extends TimerTask
	{
		private ViewChartLabel _label;

		public HideTask(ViewChartLabel label)
		{
			_label = label;
		}

		@Override
		public void run()
		{
			Activity parent = _label.getParentActivity();
			if (parent != null)
			{
				parent.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// A hide that has been replaced or cancelled since it fired is ignored.
						if (_label._hideTask != HideTask.this)
						{
							return;
						}
						// Cancelling first releases the Timer and clears _hideTask before the
						// fade-out starts.
						_label.cancelTimer();
						_label.smoothHide();
					}
				});
			}
		}
	}
	public void cancelTimer()
	{
		// With a timer pending, its scheduled hide is dropped and both references are cleared, so
		// a HideTask that had already posted returns without hiding.
		if (_timer != null)
		{
			_timer.cancel();
			_timer.purge();
			_timer = null;
			_hideTask = null;
		}
	}
	/**
	 * Restarts the 5000-millisecond countdown, so each call pushes the hide back; an invisible
	 * label gets no timer.
	 */
	public void setTimer()
	{
		cancelTimer();
		if (this.getVisibility() == View.VISIBLE) 
		{
			_timer = new Timer();
			_hideTask = new HideTask(this);
			_timer.schedule(_hideTask, 5000);
		}
	}
	public void smoothShow()
	{
		if (getVisibility() != View.VISIBLE)
		{
			startAnimation(_animationIn);
			// Visibility is set before setTimer because setTimer schedules only while the label is
			// VISIBLE.
			setVisibility(View.VISIBLE);
			this.setTimer();
		}
	}
	public void smoothHide()
	{
		if (getVisibility() == View.VISIBLE)
		{
			startAnimation(_animationOut);
			setVisibility(View.INVISIBLE);
		}
	}
	public abstract void onClick();
	public abstract void setObject(Object object, float value);
}
