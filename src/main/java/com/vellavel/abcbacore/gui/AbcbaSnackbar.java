/*
 * Builds a standard Snackbar for the given view, string resource and duration, recolors its root
 * view with the primary50 color resource, and returns it without showing it.
 */
package com.vellavel.abcbacore.gui;

import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.view.View;

import com.vellavel.abcbacore.R;

public class AbcbaSnackbar {
    public static Snackbar make(View view, int resID, int duration) {
        Snackbar snackbar = Snackbar.make(view, resID, duration);

        int primary50 = ResourcesCompat.getColor(view.getResources(), R.color.primary50, null);
        snackbar.getView().setBackgroundColor(primary50);

        return snackbar;
    }
}
