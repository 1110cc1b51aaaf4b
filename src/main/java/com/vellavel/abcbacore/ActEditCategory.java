/*
 * Edits the category held by the app's category editor in a dimmed window, and finishes if the
 * editor holds none. The view writes its fields into the category on pause and on confirm. Confirm
 * returns 1 and closes only when the view's check passes, otherwise the screen stays open. Cancel
 * returns 2, and the initial 0 covers other exits.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActEditCategory extends ActEditBase implements ViewEditTitle.OnTitleListener
{
	private ViewEditCategory _viewEditCategory = null;
	private ViewEditTitle    _title;
	private LinearLayout     _viewContent;
	private Category         _category;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, R.string.titleEditCategory);
		setResult(0);
		_viewContent = (LinearLayout)findViewById(R.id.layoutContent);
		_title       = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);
		_category = _app.getCategoryEditor().getCategory();
		if(_category != null)
		{
			_viewEditCategory = new ViewEditCategory(this, _app, _category);
			_viewContent.addView(_viewEditCategory);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.dimAmount = AppAbcba.DIM_AMOUNT;
			getWindow().setAttributes(params);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		else
			finish();
	}

	@Override
	protected void onPause()
	{
		if(_viewEditCategory != null)
			_viewEditCategory.updateData();
		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int idDialog, Bundle args)
	{
		return null;
	}

	@Override
	public void onCancel()
	{
		setResult(2);
		finish();
	}

	@Override
	public void onConfirm()
	{
		_viewEditCategory.updateData();
		// A failed check keeps the screen open with no message from this class.
		if(_viewEditCategory.checkCategory())
		{
			setResult(1);
			finish();
		}
	}
}
