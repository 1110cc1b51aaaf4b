/*
 * Builds a list row for a category: icon, name, an operation-count line or the category's
 * description, a signed net amount, and a bar chart placing that net between the account's lowest
 * and highest category balances. The row is filled in the constructor and refreshed by
 * setCategory. The optional Operation is subtracted from the count when it belongs to this
 * category.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.chart.ViewValueBar;

public class ViewCategoryListItem extends LinearLayout
{
	private Operation _operation;
	private Category _category;
	private ImageView _image;
	private TextView _title;
	private TextView _textDescription;
	private TextView _textAmount;
	private ViewValueBar _chart;

	public ViewCategoryListItem(Context context, Operation operation, Category category)
	{
		super(context);

		// Gets the inflater from the Context system service, so any Context can host the row, not
		// only an Activity.
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.view_category_list_item, this);
		_operation = operation;
		_category = category;
		_image = (ImageView)findViewById(R.id.image);
		_title = (TextView)findViewById(R.id.title);
		_textDescription = (TextView)findViewById(R.id.textDescription);
		_textAmount = (TextView)findViewById(R.id.textAmount);
		_chart = (ViewValueBar)findViewById(R.id.chart);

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
		int imageRes = _category.getIconRes(getContext(), "purple");
		_image.setImageResource(imageRes);
		_title.setText(_category.getName());

		// Net of income minus expense; it drives both the amount text and the chart.
		double value = _category.getIncome() - _category.getExpense();

		if (_category.getDescription().length() == 0)
		{
			int numOperations = _category.getOperationCount();

			if ((_operation != null) && (_operation.getCategory() == _category))
				--numOperations;

			String text;

			// Count buckets pick the wording: 0, 1, 2 to 4, and 5 or more; 7 operations use
			// format5Operations.
			if (numOperations == 0)
				text = String.format(getResources().getString(R.string.format0Operation), numOperations);
			else if (numOperations == 1)
				text = String.format(getResources().getString(R.string.format1Operation), numOperations);
			else if (numOperations < 5)
				text = String.format(getResources().getString(R.string.format2Operations), numOperations);
			else
				text = String.format(getResources().getString(R.string.format5Operations), numOperations);

			_textDescription.setText(text);

			Account account = _category.getAccount();

			// A net loss is shown as its magnitude in the normal colour: income 20 and expense 50
			// give -30, displayed as formatPrice(30).
			if (value < 0.0)
			{
				_textAmount.setText(account.getDefaultCurrency().formatPrice(-value));
				_textAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
			}
			else if (value > 0.0)
			{
				// A net gain gets a leading plus and the positive colour; exactly zero falls to
				// the last branch with no sign.
				_textAmount.setText("+" + account.getDefaultCurrency().formatPrice(value));
				_textAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.positiveValue));
			}
			else
			{
				_textAmount.setText(account.getDefaultCurrency().formatPrice(value));
				_textAmount.setTextColor(ContextCompat.getColor(getContext(), R.color.normalText));
			}
		}
		else
			_textDescription.setText(_category.getDescription());

		// Runs in both branches, so the chart is refreshed even when a description hides the
		// amount text. The bar is drawn positive-only when the account has no positive category.
		_chart.setPositiveOnly(!_category.getAccount().hasPositiveCategory());
		_chart.setValues((float)_category.getAccount().getMinCategoryBalance(),
						 (float)_category.getAccount().getMaxCategoryBalance(),
						 (float)value);
	}
}
