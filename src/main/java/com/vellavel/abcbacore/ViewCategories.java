/*
 * Lists an account's named categories and draws two pie charts, one of expenses and one of incomes
 * per category. setAccount only stores the account, and updateView must run afterwards to rebuild
 * the list and the chart values. Tapping a category opens ActCategory with its id. A long press
 * opens a contextual dialog whose choices return through onContextualClick, including a second
 * share dialog that reports to the same handler. Chart value objects are kept between updates and
 * reused by position.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.CategoryUi;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.chart.ViewChartPie;
import com.vellavel.lib.gui.DlgContextual;

import java.util.ArrayList;
import java.util.List;

public class ViewCategories extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, DlgContextual.OnContextualClickListener, CategoryUi.OnCategoryDeletedListener, ViewChartPie.LabelWritter
{
	/**
	 * Button identifiers for both the first dialog and the share dialog; both report to
	 * onContextualClick, so all values must stay distinct.
	 */
	private final int CTX_VIEW = 1;
	private final int CTX_EDIT = 2;
	private final int CTX_SHARE = 3;
	private final int CTX_DELETE = 4;

	private final int CTX_SHARE_PDF = 5;
	private final int CTX_SHARE_TEXT = 6;
	private final int CTX_SHARE_SMS = 7;

	/**
	 * The hosting activity owns the dialogs and gives the charts their app object, as well as the
	 * editCategory and updateViews callbacks.
	 */
	private ActAccount _parent;
	private LinearLayout _layoutContent;
	private LinearLayout _layoutChartCategories;
	private ViewChartPie _chartCategories;
	private LinearLayout _layoutChartIncomes;
	private ViewChartPie _chartIncomes;

	private Account _account;
	/**
	 * Kept across updateView calls. Entries are reused by index and trimmed afterwards, so
	 * getNewValue is only called when more categories are charted than last time.
	 */
	List<ViewChartPie.Value> _chartCategoryValues = new ArrayList<ViewChartPie.Value>();
	List<ViewChartPie.Value> _chartIncomesValues = new ArrayList<ViewChartPie.Value>();

	public ViewCategories(ActAccount parent, Account account)
	{
		super(parent);
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.view_categories, this);

		_account = account;
		_parent = parent;
		_layoutContent = (LinearLayout) findViewById(R.id.layoutContent);
		_layoutChartCategories = (LinearLayout) findViewById(R.id.layoutChartCategories);
		_chartCategories = (ViewChartPie) findViewById(R.id.chartCategories);
		_layoutChartIncomes = (LinearLayout) findViewById(R.id.layoutChartIncomes);
		_chartIncomes = (ViewChartPie) findViewById(R.id.chartIncomes);
	}

	public Account getAccount()
	{
		return _account;
	}

	public void setAccount(Account account)
	{
		_account = account;
	}

	/**
	 * Rebuilds one list item per category with a non-empty name and fills the chart values in list
	 * order; amounts at or below 0.005 count as zero. Example: Food with an expense of 30, Rent
	 * with 0 and Travel with 12.5 give two expense values, at index 0 and 1, and Rent is skipped.
	 * A chart is shown only with two or more values; otherwise its layout is hidden and its values
	 * are not pushed.
	 */
	public void updateView()
	{
		_layoutContent.removeAllViews();
		// With no account the list stays empty, and both charts keep their previous values and
		// visibility.
		if (_account != null)
		{
			int index = 0;
			int indexIncome = 0;

			// Categories
			for (Category category : _account.getCategories().getList())
			{
				if (category.getName().length() > 0)
				{
					ViewCategoryListItem itemCategory = new ViewCategoryListItem(getContext(), null, category);
					itemCategory.setOnClickListener(this);
					itemCategory.setOnLongClickListener(this);
					_layoutContent.addView(itemCategory);

					// Expense graph
					if (category.getExpense() > 0.005)
					{
						ViewChartPie.Value value;
						// Reuses the value object from the previous update at this index if there
						// is one; otherwise a new one is taken from the chart and remembered.
						if (_chartCategoryValues.size() > index)
							value = _chartCategoryValues.get(index);
						else
						{
							value = _chartCategories.getNewValue();
							_chartCategoryValues.add(value);
						}
						// The label has the category name and its amount in the account's default
						// currency.
						value.setLabel(category.getName(), ": " + category.getAccount().getDefaultCurrency().formatPrice(category.getExpense()));
						value._value = (float)category.getExpense();
						index++;
					}

					// Income graph
					if (category.getIncome() > 0.005)
					{
						ViewChartPie.Value value;
						if (_chartIncomesValues.size() > indexIncome)
							value = _chartIncomesValues.get(indexIncome);
						else
						{
							value = _chartIncomes.getNewValue();
							_chartIncomesValues.add(value);
						}
						value.setLabel(category.getName(), ": " + category.getAccount().getDefaultCurrency().formatPrice(category.getIncome()));
						value._value = (float)category.getIncome();
						indexIncome++;
					}
				}
			}

			for (Category category : _account.getCategories().getList())
			{
				category.getName().length();
			}

			// Remove unused values
			while(_chartCategoryValues.size() > index)
			{
				_chartCategoryValues.remove(_chartCategoryValues.size() - 1);
			}
			while(_chartIncomesValues.size() > indexIncome)
			{
				_chartIncomesValues.remove(_chartIncomesValues.size() - 1);
			}
			if (_chartCategoryValues.size() >= 2)
			{
				_chartCategories.setValues(_chartCategoryValues, _parent._app, this);
				_layoutChartCategories.setVisibility(View.VISIBLE);
			}
			else
				_layoutChartCategories.setVisibility(View.GONE);
			if (_chartIncomesValues.size() >= 2)
			{
				_chartIncomes.setValues(_chartIncomesValues, _parent._app, this);
				_layoutChartIncomes.setVisibility(View.VISIBLE);
			}
			else
				_layoutChartIncomes.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		// Only ViewCategoryListItem views register this listener, which is what the cast relies
		// on.
		ViewCategoryListItem item = (ViewCategoryListItem)view;
		Intent intentCategory = new Intent(getContext(), ActCategory.class);
		intentCategory.putExtra("id", item.getCategory().getId().toString());
		getContext().startActivity(intentCategory);
	}

	/**
	 * The dialog carries the category as its data. Edit and delete are offered only with write
	 * access, while share is always offered. Returning true consumes the long press, so no click
	 * follows it.
	 */
	@Override
	public boolean onLongClick(View view)
	{
		ViewCategoryListItem listItem = (ViewCategoryListItem)view;
		Category category = listItem.getCategory();
		DlgContextual dlgContextual = new DlgContextual(_parent, 0, category);
		if (_account.hasWriteAccess())
			dlgContextual.addButton(CTX_EDIT, R.drawable.ic_action_edit_green, R.string.buttonEditCategory, R.string.buttonEditCategoryDescription);
		dlgContextual.addButton(CTX_SHARE, R.drawable.ic_action_save_purple, R.string.buttonExportAndShareCategory, R.string.buttonExportAndShareCategoryDescription);
		if (_account.hasWriteAccess())
			dlgContextual.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteCategory, R.string.buttonDeleteCategoryDescription);
		dlgContextual.setOnClickListener(this);
		dlgContextual.show();
		return true;
	}

	/**
	 * Handles choices from both dialogs; data is the category given when the dialog was built.
	 */
	@Override
	public void onContextualClick(int identifier, Object data)
	{
		Category category = (Category)data;
		switch (identifier)
		{
		case CTX_VIEW:
			Intent intentCategory = new Intent(getContext(), ActCategory.class);
			intentCategory.putExtra("id", category.getId().toString());
			getContext().startActivity(intentCategory);
			break;

		case CTX_EDIT:
			_parent.editCategory(category);
			break;

		case CTX_SHARE:
		{
			DlgContextual dlgContextual = new DlgContextual(_parent, 0, category);
			dlgContextual.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareCategoryPdf, R.string.buttonShareCategoryPdfDescription);
			dlgContextual.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareCategoryText, R.string.buttonShareCategoryTextDescription);
			dlgContextual.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareCategorySms, R.string.buttonShareCategorySmsDescription);
			dlgContextual.setOnClickListener(this);
			dlgContextual.show();
		}
		break;

		case CTX_DELETE:
		{
			// This view is passed as the listener, so onCategoryDeleted runs after the deletion
			// and refreshes the parent's views.
			CategoryUi catUi = new CategoryUi(_parent, category);
			catUi.deleteCategory(this);
		}
		break;

		case CTX_SHARE_PDF:
		{
			// Each share format adds every friend from calculateImpactedFriends as a recipient
			// before generating and sending.
			PdfGenerator pdfGenerator = new PdfGenerator(_parent, category);
			for (Friend friend : category.calculateImpactedFriends())
			{
				pdfGenerator.addRecipient(friend);
			}
			pdfGenerator.generateAndSend(null);
		}
		break;

		case CTX_SHARE_TEXT:
		{
			HtmlGenerator htmlGenerator = new HtmlGenerator(_parent, category);
			for (Friend friend : category.calculateImpactedFriends())
			{
				htmlGenerator.addRecipient(friend);
			}
			htmlGenerator.generateAndSend();
		}
		break;

		case CTX_SHARE_SMS:
		{
			SmsGenerator smsGenerator = new SmsGenerator(_parent, category);
			for (Friend friend : category.calculateImpactedFriends())
			{
				smsGenerator.addRecipient(friend);
			}
			smsGenerator.generateAndSend();
		}
		break;

		}
	}

	@Override
	public void onCategoryDeleted()
	{
		_parent.updateViews();
	}

	/**
	 * Called by the pie chart for its grouped other slice; the textOther string is followed by the
	 * amount in the account's default currency.
	 */
	@Override
	public String getOtherLabel(float value)
	{
		return getResources().getString(R.string.textOther) + ": " + _account.getDefaultCurrency().formatPrice(value);
	}
}
