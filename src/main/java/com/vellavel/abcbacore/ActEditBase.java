/*
 * Base for edit screens: loads the shared edit layout and routes its title bar's cancel and
 * confirm to this activity. A nonzero string id sets the title text. Subclasses override the empty
 * onCancel and onConfirm.
 */
package com.vellavel.abcbacore;

import android.os.Bundle;

import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActEditBase extends AbcbaActivity implements ViewEditTitle.OnTitleListener
{
	private ViewEditTitle _title;

	public void onCreate(Bundle savedInstanceState, int titleId)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_edit_base);
		_title = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);
		if(titleId != 0)
			 _title.setText(titleId);
	}

	public ViewEditTitle getViewTitle()
	{
		return(_title);
	}

	@Override
	public void onCancel()
	{
		// To be overridden.
	}

	@Override
	public void onConfirm()
	{
		// To be overridden.
	}
}
