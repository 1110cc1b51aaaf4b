/*
 * Shows icons in rows of four and returns the tapped icon's drawable resource id, with a label
 * taken from that resource's name. The constructor builds one ViewIcon per string and starts a new
 * horizontal row every fourth icon. onClick derives the label, calls the listener and dismisses.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

public class DlgIconPicker extends Dialog implements View.OnClickListener {
	
	public interface OnIconSelectedListener{
		public void onIconSelected(int resourceId, String vectorLabel);
	}
	
	OnIconSelectedListener _listener = null;
	private TextView _title;
	private LinearLayout _parentLayout = null;
	/**
	 * The row currently being filled. It is replaced at indexes 0, 4, 8 and so on.
	 */
	private LinearLayout _currentRowLayout = null;
	
	public DlgIconPicker(Context context, String icons[]) {
		super(context,R.style.DialogBackground);
		
		this.setContentView(R.layout.dlg_contextual);
		this.setCancelable(true);
		
		_title = (TextView)findViewById(R.id.title);
		_title.setVisibility(View.GONE);
		
		_parentLayout = (LinearLayout)findViewById(R.id.layoutContent);
		int index = 0;
		
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		for(String vector:icons){
			ViewIcon vi = new ViewIcon(context, vector);
			if (vector.equals("idea"))
				vi.setId(R.id.textVersion);
			vi.setOnClickListener(this);
			// With six icons, index 0 starts row one (icons 0 to 3) and index 4 starts row two
			// (icons 4 and 5).
			if (index%4==0) {
				_currentRowLayout = new LinearLayout(context);
				_currentRowLayout.setLayoutParams(params);
				_parentLayout.addView(_currentRowLayout);
			}
			_currentRowLayout.addView(vi);			
			index++;
		}
	}
	
	public void setOnIconSelectedListener(OnIconSelectedListener listener){
		_listener = listener;
	}

	@Override
	public void onClick(View v) {
		ViewIcon pi = (ViewIcon)v;
		// Used when the resource name holds no underscore.
		String vectorLabel = "car";
		
		int resId = pi.getImageRes();
		String packedName = getContext().getResources().getResourceEntryName(resId);
		// The label is the text between the first and second underscore. A name such as x_home_y
		// splits into three parts and gives home.
		String resourceName[] = packedName.split("_");
		if (resourceName.length>=2)
			vectorLabel=resourceName[1];
		
		_listener.onIconSelected(resId, vectorLabel);
		this.dismiss();
	}

}
