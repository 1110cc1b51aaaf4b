/*
 * Inflates the pdf_header layout resource directly into this LinearLayout, so the header's views
 * become its children as soon as it is built from a Context.
 */
package com.vellavel.abcbacore.pdf;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.R;

public class ViewHeader extends LinearLayout {

    public ViewHeader(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.pdf_header, this);
    }
}
