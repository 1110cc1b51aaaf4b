/*
 * Draws a separator from one of two layouts, a large one or a light one.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

public class ViewItemSeparator extends FrameLayout {

    public enum Type {
        LARGE,
        LIGHT
    }

    /**
     * Used when the separator is declared in XML; those separators always get the large layout.
     */
    public ViewItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(Type.LARGE);
    }

    public ViewItemSeparator(Context context, Type type) {
        super(context);
        init(type);
    }

    private void init(Type type) {
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each type maps to its own layout resource; a new type needs its own case, or nothing is
        // inflated.
        switch (type) {
            case LARGE: layoutInflater.inflate(R.layout.view_item_separator, this); break;
            case LIGHT: layoutInflater.inflate(R.layout.view_item_separator_light, this); break;
        }
    }
}
