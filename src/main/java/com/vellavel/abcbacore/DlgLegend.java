/*
 * Wraps a Dialog that shows the flag legend layout. Its style comes from the activity theme's
 * dialogBackgroundStyle attribute rather than a fixed style. The constructor builds and configures
 * the dialog, show displays it, and a tap on the content area dismisses it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class DlgLegend implements View.OnClickListener {

	private Activity _activity;
	private LinearLayout _layoutContent;
	private Dialog _dialog;
	
	public DlgLegend(Activity activity){
		init(activity);
	}
	
	private void init(Activity activity){
		TypedValue tv = new TypedValue();
	    // Resolves the attribute with references followed, so tv.resourceId is the style the
	    // current theme points to.
	    activity.getTheme().resolveAttribute(R.attr.dialogBackgroundStyle, tv, true);
		
	    _dialog = new Dialog(activity,tv.resourceId);
	    _dialog.setContentView(R.layout.dlg_flag_legend);
	    _dialog.setCancelable(true);
	    _layoutContent = (LinearLayout)_dialog.findViewById(R.id.layoutContent);
	    // Makes the whole content area act as a close target.
	    _layoutContent.setOnClickListener(this);
		
	    _activity=activity;
	    
		WindowManager.LayoutParams layoutParams = _dialog.getWindow().getAttributes();
		layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
		_dialog.getWindow().setAttributes(layoutParams);
		_dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		_dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	  

	}
	
	public void show(){
		_dialog.show();
	}

	@Override
	public void onClick(View v) {
		_dialog.dismiss();
	}
}
