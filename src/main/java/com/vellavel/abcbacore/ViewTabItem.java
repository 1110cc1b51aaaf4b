/*
 * A label and value pair view: the constructor inflates the layout and sets both texts, and the
 * two setters replace either text later.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewTabItem extends LinearLayout {
    private TextView _textLabel;

    private TextView _textValue;

    public ViewTabItem(Context context, String label, String value) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_tab_item, this);

        _textLabel = (TextView) findViewById(R.id.textLabel);
        _textLabel.setText(label);
        _textValue = (TextView) findViewById(R.id.textValue);
        _textValue.setText(value);
    }

    public void setLabel(String label) {
        _textLabel.setText(label);
    }

    public void setValue(String value) {
        _textValue.setText(value);
    }
}
