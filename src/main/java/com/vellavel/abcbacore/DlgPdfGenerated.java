/*
 * Offers preview and share actions for a generated PDF. It passes itself to the listener so the
 * handler can dismiss or reuse it. The back and icon images close the dialog. The preview and
 * share areas call the listener but leave the dialog open.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class DlgPdfGenerated extends Dialog implements View.OnClickListener {

	public interface OnPdfEventListener{
		public void onPreview(DlgPdfGenerated dialog);
		public void onShare(DlgPdfGenerated dialog);
	}
	
	OnPdfEventListener _listener = null;
	LinearLayout _layoutPreview = null;
	LinearLayout _layoutShare = null;
	ImageView _imageBack; 
    ImageView _imageIcon;
	
	public DlgPdfGenerated(Activity activity) {
		super(activity,R.style.DialogBackground);
		
	    this.setContentView(R.layout.dlg_pdf_generated);
	    this.setCancelable(true);
	  
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	  
	    _imageBack = (ImageView)findViewById(R.id.imageBack);
	    _imageIcon = (ImageView)findViewById(R.id.imageIcon);
	    _layoutPreview = (LinearLayout)findViewById(R.id.layoutPreview);
	    _layoutShare = (LinearLayout)findViewById(R.id.layoutShare);
	    
	    _imageBack.setOnClickListener(this);
	    _imageIcon.setOnClickListener(this);
	    _layoutPreview.setOnClickListener(this);
	    _layoutShare.setOnClickListener(this);
	}
	

	
	public void setOnPdfEventListener(OnPdfEventListener listener){
		_listener = listener;
	}


	@Override
	public void onClick(View v) {
		
		if (v ==_imageBack|| v == _imageIcon ){
			this.dismiss();
			return;		
		}
		
		// Without a listener, taps on preview and share do nothing.
		if (_listener==null)
			return;
		
		if (v==_layoutPreview){
			// The dialog stays open after this call. The listener receives this dialog so it can
			// close it when it is done.
			_listener.onPreview(this);
		}if (v==_layoutShare){
			_listener.onShare(this);
		}
		
	}

}
