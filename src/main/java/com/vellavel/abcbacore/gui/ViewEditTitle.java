/*
 * Inflates a title bar with a cancel icon, a title text and a confirm icon, set up from XML
 * attributes, and passes icon taps to one registered OnTitleListener. The constructor reads the
 * title and two visibility flags, both of which default to true. It wires click handling only onto
 * icons that are shown. Hidden icons are set to GONE, so they take no space in the row.
 */
package com.vellavel.abcbacore.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.R;

public class ViewEditTitle extends LinearLayout implements View.OnClickListener {
    private ImageView _imageCancel;
    private ImageView _imageConfirm;
    private TextView _textTitle;
    /**
     * Null until setListener is called; only one listener is held at a time, and each later call
     * replaces it.
     */
    private OnTitleListener _listener = null;

    public ViewEditTitle(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaches the layout's children to this LinearLayout, which must happen before the
        // findViewById lookups below can find them.
        inflater.inflate(R.layout.view_edit_title, this);

        _imageCancel = (ImageView) findViewById(R.id.imageCancel);
        _imageConfirm = (ImageView) findViewById(R.id.imageConfirm);

        _textTitle = (TextView)findViewById(R.id.textTitle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ViewEditTitle);
        String title = typedArray.getString(R.styleable.ViewEditTitle_title);
        boolean cancel = typedArray.getBoolean(R.styleable.ViewEditTitle_cancel, true);
        boolean confirm = typedArray.getBoolean(R.styleable.ViewEditTitle_confirm, true);
        // The attribute array must be recycled after use, so every value is read into a local
        // first.
        typedArray.recycle();

        if (cancel) {
            _imageCancel.setOnClickListener(this);
            _imageCancel.setVisibility(VISIBLE);
        }
        else {
            _imageCancel.setVisibility(GONE);
        }

        if (confirm) {
            _imageConfirm.setOnClickListener(this);
            _imageConfirm.setVisibility(VISIBLE);
        }
        else {
            _imageConfirm.setVisibility(GONE);
        }

        _textTitle.setText(title);
    }

    public String getTitle() {
        return (_textTitle.getText().toString());
    }

    public void setText(String title) {
        _textTitle.setText(title);
    }
    public void setText(int resIdTitle) {
        _textTitle.setText(resIdTitle);
    }

    public void setListener(OnTitleListener listener) {
        _listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Taps made before setListener is called, or after it is given null, are dropped.
        if (_listener != null) {
            if (view == _imageCancel)
                _listener.onCancel();
            else if (view == _imageConfirm)
                _listener.onConfirm();
        }
    }

    public interface OnTitleListener {
        void onCancel();
        void onConfirm();
    }
}
