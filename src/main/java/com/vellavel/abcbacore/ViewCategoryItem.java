/*
 * Builds a row that shows a category's icon and name, plus either its own description or a summary
 * of its operations and amounts. The row is filled when it is constructed and again whenever
 * setCategory replaces the category. updateView does all the rendering; the optional Operation
 * only lowers the shown count when it belongs to the same category.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.text.Html;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Operation;

public class ViewCategoryItem extends LinearLayout
{
	private Operation _operation;
	private Category _category;
	private ImageView _image;
	private TextView _title;
	private TextView _textOperationCount;

	public ViewCategoryItem(Activity activity, Operation operation, Category category)
	{
		super(activity);

		activity.getLayoutInflater().inflate(R.layout.view_category_item, this);
		_operation = operation;
		_category = category;
		_image = (ImageView)findViewById(R.id.image);
		_title = (TextView)findViewById(R.id.title);
		_textOperationCount = (TextView)findViewById(R.id.textOperationCount);

		updateView();
	}

	public ImageView getImage()
	{
		return _image;
	}
	public void setImage(ImageView image)
	{
		_image = image;
	}
	public TextView getTitle()
	{
		return _title;
	}
	public void setTitle(TextView title)
	{
		_title = title;
	}
	public Category getCategory()
	{
		return _category;
	}
	public void setCategory(Category category)
	{
		_category = category;
		updateView();
	}

	public void updateView()
	{
		int imageRes = _category.getIconRes(getContext(), "black");
		_image.setImageResource(imageRes);
		_title.setText(_category.getName());

		// Net amount of the category; for income 100 and expense 30 it is 70.
		double value = _category.getIncome() - _category.getExpense();

		// A non-empty description replaces the whole computed summary.
		if (_category.getDescription().length() == 0)
		{
			String text;
			int formatRes;

			int numOperations = _category.getOperationCount();

			// The operation being edited is not counted
			if ((_operation != null) && (_operation.getCategory() == _category))
				--numOperations;

			// Categories with income use a four-argument format: count, income, expense and net,
			// all in the account's default currency. The sign of the net picks the resource, so a
			// net of 70 takes the Positive one and -5 takes the Negative one.
			if (_category.hasIncome())
			{
				if (value >= 0.0)
					formatRes = R.string.formatNOperationsExpensePositive;
				else
					formatRes = R.string.formatNOperationsExpenseNegative;

				text = String.format(getResources().getString(formatRes),
						numOperations,
						_category.getAccount().getDefaultCurrency().formatPrice(_category.getIncome()),
						_category.getAccount().getDefaultCurrency().formatPrice(_category.getExpense()),
						_category.getAccount().getDefaultCurrency().formatPrice(value));

			}
			else
			{
				// Expense-only categories pick a format by count: zero or less, one, two to four,
				// or five and more; three operations take format2ExpensesExpense.
				if (numOperations <= 0)
					formatRes = R.string.format0ExpenseExpense;
				else if (numOperations == 1)
					formatRes = R.string.format1ExpenseExpense;
				else if (numOperations < 5)
					formatRes = R.string.format2ExpensesExpense;
				else
					formatRes = R.string.format5ExpensesExpense;

				text = String.format(getResources().getString(formatRes),
						numOperations,
						_category.getAccount().getDefaultCurrency().formatPrice(_category.getExpense()));
			}

			// Parsed with Html.fromHtml, so markup in the format resources renders as styling.
			_textOperationCount.setText(Html.fromHtml(text));
		}
		else
			_textOperationCount.setText(_category.getDescription());
	}
}
