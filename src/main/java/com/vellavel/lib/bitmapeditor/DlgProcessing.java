/*
 * Shows a dialog with one text line over a strongly dimmed background that the user cannot
 * dismiss; callers change the message through either setText overload, by string or by resource
 * ID.
 */
package com.vellavel.lib.bitmapeditor;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.TextView;

public class DlgProcessing extends Dialog {
	// -----------------------------------------------------------------------
	private TextView _textComment;
	
	// -----------------------------------------------------------------------
	public DlgProcessing(Context context) {
		super(context, R.style.dialogBackground);

		setContentView(R.layout.dlg_processing);
		// The back key and outside taps do not close it, so it stays until dismissed in code.
		setCancelable(false);

		_textComment = (TextView)findViewById(R.id.textComment);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.85 darkens the content behind the dialog strongly; it takes effect together with
        // FLAG_DIM_BEHIND added below.
        lp.dimAmount = 0.85f;
        getWindow().setAttributes(lp);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void setText(String sText) {
		_textComment.setText(sText);
	}
	public void setText(int resID) {
		_textComment.setText(resID);
	}
}
