package com.vellavel.lib.gui;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.View;

/**
 * One dp high line between groups of buttons in DlgContextual.
 */
public class ContextualSeparator extends View
{
    public ContextualSeparator(Activity activity)
    {
        super(activity);
        setMinimumHeight(Math.max(1, (int) activity.getResources().getDisplayMetrics().density));
        setBackgroundColor(ContextCompat.getColor(activity, R.color.itemSecondText));
    }
}
