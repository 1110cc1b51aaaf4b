/*
 * Shows a yes/no dialog that cannot be cancelled, asking to confirm deletion of one category. "No"
 * closes it without changes, and "Yes" deletes the category, saves the account data and
 * recalculates before calling the listener.
 */
package com.vellavel.abcbacore.business;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.vellavel.abcbacore.R;

public class CategoryUi {
	private Activity _activity;
	private Category _category;

	public CategoryUi(Activity activity, Category category) {
		_activity = activity;
		_category = category;
	}

	public interface OnCategoryDeletedListener {
		public void onCategoryDeleted();
	}

	public void deleteCategory(final OnCategoryDeletedListener listener) {
		String title = _activity.getString(R.string.dialogDeleteCategoryTitle);
		String message = String.format(_activity.getString(R.string.formatDeleteCategory), _category.getName());
		new AlertDialog.Builder(_activity)
			.setTitle(title)
			.setMessage(message)
			.setIconAttribute(android.R.attr.alertDialogIcon)
			.setPositiveButton(_activity.getString(R.string.buttonYes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The order matters. setDataUpdated raises the versions of the category and
					// its operations above the sync version before removeFromDb, so in a
					// synchronized account Category.saveToDb blanks the category instead of
					// dropping it and the deletion can be sent. Saving and recalculating happen
					// before the listener is notified.
					_category.invalidate();
			        _category.setDataUpdated();
			        _category.getOperations().setDataUpdated();
			        _category.removeFromDb();
					Account account = _category.getAccount();
			        account.getData().saveToDb();
			        account.calculate();
			        listener.onCategoryDeleted();
				}
			})
			.setNegativeButton(_activity.getString(R.string.buttonNo), null)
			.setCancelable(false)
			.show();
	}
}
