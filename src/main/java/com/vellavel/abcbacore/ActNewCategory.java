/*
 * Dialog-style screen that creates a category. It edits the category held by the app's
 * CategoryEditor, which it shows in a ViewEditCategory inside a dimmed window. It returns 1 when
 * the user confirms and the category passes its checks. It returns 2 on cancel and 0 if it closes
 * any other way. The caller then decides from that code whether to keep or drop the new category.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.gui.ViewEditTitle;

public class ActNewCategory extends ActEditBase implements ViewEditTitle.OnTitleListener
{
	
	// Members
	private LinearLayout	_viewContent;
	private ViewEditCategory _viewEditCategory = null;
	private Category _category;
	
	// Implement ActEditBase
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.string.titleNewCategory);
		// The result stays 0 unless confirm or cancel replaces it.
		setResult(0);
		_viewContent	= (LinearLayout)findViewById(R.id.layoutContent);
		
		// Retrieve handled category
		_category = _app.getCategoryEditor().getCategory();
		if (_category != null)
		{
			_category.setIcon(_app.getRandomCategoryIcon());

			_viewEditCategory = new ViewEditCategory(this, _app, _category);
		
			_viewContent.addView(_viewEditCategory);
			// Dims the activity behind this window by AppAbcba.DIM_AMOUNT, and resizes the window
			// when the soft keyboard opens.
			WindowManager.LayoutParams attr = getWindow().getAttributes();
			attr.dimAmount = AppAbcba.DIM_AMOUNT;
			getWindow().setAttributes(attr);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
		else
			finish();	
	}
	
	@Override
	protected void onPause()
	{
		// Update data
		if (_viewEditCategory != null)
			_viewEditCategory.updateData();

		super.onPause();
	}

	@Override
	protected Dialog onCreateDialog(int dialogId, Bundle args)
	{
		// No dialogs are created through the managed-dialog mechanism.
		return null;
	}

	// Implement OnTitleListener
	@Override
	public void onCancel()
	{
		setResult(2);
		finish();
	}

	@Override
	public void onConfirm()
	{
		// Update data
		_viewEditCategory.updateData();
		// Perform a few checks
		if (_viewEditCategory.checkCategory())
		{
			setResult(1);
			finish();			
		}
	}
	
	
}
