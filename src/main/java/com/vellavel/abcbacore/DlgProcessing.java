/*
 * Shows a non-cancelable dialog with a replaceable message over a dimmed window. The caller closes
 * it through dismiss, which catches any exception thrown while dismissing, so closing it cannot
 * throw.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

public class DlgProcessing extends Dialog {

    private TextView _textComment;

    public DlgProcessing(final Context context) {
        super(context, R.style.DialogBackground);
        setContentView(R.layout.dlg_processing);
        // The back button and outside taps do nothing, so the caller must dismiss the dialog
        // itself.
        setCancelable(false);

        _textComment = findViewById(R.id.textComment);

        WindowManager.LayoutParams loc = getWindow().getAttributes();
        loc.dimAmount = AppAbcba.DIM_AMOUNT;
        getWindow().setAttributes(loc);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    /**
     * Both overloads can be called while the dialog is showing; the string one takes literal text
     * and the int one a string resource id.
     */
    public void setText(String text) {
        _textComment.setText(text);
    }

    public void setText(int resid) {
        _textComment.setText(resid);
    }

    @Override
    public void dismiss() {
        try {
            super.dismiss();
        } catch (Exception e) {
            // Errors while dismissing are ignored.
        }
    }

}
