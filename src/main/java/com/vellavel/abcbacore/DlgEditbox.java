/*
 * Asks the user for a line of text in a dialog with a title bar, a comment label and an edit
 * field. The caller fills these through the setters. The ViewEditTitle title bar drives the
 * outcome through onCancel and onConfirm. The object passed to the constructor comes back
 * unchanged with the text on confirm, so one listener can tell apart the edits it started.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.vellavel.abcbacore.gui.ViewEditTitle;

public class DlgEditbox extends Dialog implements ViewEditTitle.OnTitleListener {
	
	public interface OnEditboxClickListener{
		public void onEditboxConfirm(String text, Object object);
	}
	
	private OnEditboxClickListener _listener = null;
	private ViewEditTitle _title;
	private TextView _text;
	private EditText _edit;
	/**
	 * Never read by the dialog itself. It is only handed back to the listener in onConfirm.
	 */
	private Object _object;
	
	public DlgEditbox(Context context, Object object) {
		super(context, R.style.DialogBackground);
		this.setContentView(R.layout.dlg_editbox);
		this.setCancelable(true);
		
		_object = object;
		
		_title = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);
		_text = (TextView)findViewById(R.id.textComment);
		_edit = (EditText)findViewById(R.id.editName);
		
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.dimAmount=AppAbcba.DIM_AMOUNT;
		getWindow().setAttributes(params);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	}
	
	public void setTitle(String title){
		_title.setText(title);
	}
	
	/**
	 * Overrides Dialog.setTitle so a title resource is shown in the custom title view.
	 */
	@Override
	public void setTitle(int title){
		_title.setText(title);
	}
	
	public void setText(String text){
		_text.setText(text);
	}
	
	public void setText(int text){
		_text.setText(text);
	}
	
	public void setEditText(String text){
		_edit.setText(text);
	}
	
	public void setEditText(int text){
		_edit.setText(text);
	}
	
	public void setEditHint(String text){
		_edit.setHint(text);
	}
	
	public void setEditHint(int text){
		_edit.setHint(text);
	}
	
	public void setOnClickListener(OnEditboxClickListener listener){
		_listener=listener;
	}

	/**
	 * Cancel closes the dialog without calling the listener.
	 */
	@Override
	public void onCancel() {
		this.dismiss();
	}

	@Override
	public void onConfirm() {
		// The text is read at confirm time. The listener is optional, and the dialog closes in
		// either case.
		if (_listener!=null)
			_listener.onEditboxConfirm(_edit.getText().toString(),_object);
		this.dismiss();
	}

}
