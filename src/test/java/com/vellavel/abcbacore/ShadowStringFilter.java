package com.vellavel.abcbacore;

import android.widget.Filter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFilter;

/**
 * Android's Filter.filter hands performFiltering and publishResults the constraint as a String
 * (constraint.toString()); Robolectric's ShadowFilter passes the Editable on. This one does as
 * Android does, so AdaContact's filter runs as on a device.
 */
@Implements(Filter.class)
public class ShadowStringFilter extends ShadowFilter
{
    @Implementation
    @Override
    protected void filter(CharSequence constraint, Filter.FilterListener listener)
    {
        super.filter(constraint != null ? constraint.toString() : null, listener);
    }
}
