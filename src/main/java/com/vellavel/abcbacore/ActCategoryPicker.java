/*
 * Shows the categories of one operation's account in a dimmed, full-width window and lets the user
 * pick one. Picking a row sets that category on the operation and returns result 1, while the back
 * or icon images leave the result 2 set at creation. The floating button puts a new Category into
 * the app's shared category editor and starts ActNewCategory. When that returns 1, the new
 * category is applied, added to the data, saved and shown. The map from category to row lets
 * updateView run again and only add rows for categories not yet shown.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.CategoryEditor;
import com.vellavel.abcbacore.business.Operation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

// Show to user the list of categories, and let choose one.
public class ActCategoryPicker extends AbcbaActivity implements View.OnClickListener
{
	private ImageView _imageBack;
	private ImageView _imageIcon;
	private ImageView _imageArrow;
	private FloatingActionButton _actionButton;
	private TextView _textNoCategory;
	private LinearLayout _layoutContent   = null;
	private Operation    _operation;
	/**
	 * Keyed by category so repeated updateView calls refresh existing rows and only create rows
	 * for new categories.
	 */
	private Map<Category, ViewCategoryItem> _map = new HashMap<Category, ViewCategoryItem>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_category_picker);
		// Default result for any exit without a pick; a row click replaces it with 1.
		setResult(2);
		_imageBack    = (ImageView)findViewById (R.id.imageBack);
		_imageIcon    = (ImageView)findViewById (R.id.imageIcon);
		_imageArrow   = (ImageView)findViewById (R.id.imageArrow);
		_textNoCategory = (TextView)findViewById(R.id.textNoCategory);
		_layoutContent  = (LinearLayout)findViewById(R.id.layoutContent);
		_actionButton   = (FloatingActionButton)findViewById(R.id.fab);
		Bundle extras   = getIntent().getExtras();
		// The caller must pass the operation id as a UUID string under "id"; an id not found in
		// the data closes the picker at once.
		UUID   id       = UUID.fromString(extras.getString("id"));
		_operation  = _data.getOperations().get(id);
		if(_operation != null)
		{
			_imageBack   .setOnClickListener(this);
			_imageIcon   .setOnClickListener(this);
			_actionButton.setOnClickListener(this);
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.dimAmount = AppAbcba.DIM_AMOUNT;
			params.width     = WindowManager.LayoutParams.FILL_PARENT;
			getWindow().setAttributes(params);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			updateView();
		}
		else
			finish();
	}

	public void updateView()
	{
		// With no categories only the empty hint and arrow are shown; rows already added are left
		// as they are.
		if(_operation.getAccount().getCategoryCount() == 0)
		{
			_textNoCategory.setVisibility(View.VISIBLE);
			_imageArrow    .setVisibility(View.VISIBLE);
		}
		else
		{
			boolean bFirstElement = true;
			List<Category> categories = _operation.getAccount().getCategories().getList();
			for(Category category : categories)
			{
				// Categories with an empty name get no row and do not count as the first element.
				if(category.getName().length() > 0)
				{
					ViewCategoryItem viewItem = _map.get(category);
					if(viewItem != null)
						viewItem.updateView();
					else
					{
						// A separator goes before each new row except the first named category.
						// Example: with A already shown and C new, A clears bFirstElement, so C
						// gets a separator.
						if(bFirstElement == false)
						{
							ViewItemSeparator item = new ViewItemSeparator(this, ViewItemSeparator.Type.LARGE);
							_layoutContent.addView(item);
						}
						viewItem = new ViewCategoryItem(this, _operation, category);
						viewItem.setOnClickListener(this);
						_layoutContent.addView(viewItem);
						_map.put(category, viewItem);
					}
					bFirstElement = false;
				}
			}
			_textNoCategory.setVisibility(View.GONE);
			_imageArrow    .setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view)
	{
		if(view == _imageBack || view == _imageIcon)
			finish();
		else if(view == _actionButton)
		{
			// The new category reaches ActNewCategory through the shared category editor, not the
			// intent; request code ACT_NEW_CATEGORY is matched in onActivityResult.
			Category category = new Category();
			category.setAccount(_operation.getAccount());
			CategoryEditor editor = _app.getCategoryEditor();
			editor.setCategory(category);
			Intent i = new Intent(this, ActNewCategory.class);
			startActivityForResult(i, AppAbcba.ACT_NEW_CATEGORY);
		}
		else
		{
			// Any other clicked view is a category row, since only rows, the two images and the
			// button use this listener.
			ViewCategoryItem item = (ViewCategoryItem)view;
			_operation.setCategory(item.getCategory());
			setResult(1);
			finish();
		}
	}

	// Received when ActNewCategory activity returns.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == AppAbcba.ACT_NEW_CATEGORY && resultCode == 1)
		{
			CategoryEditor editor = _app.getCategoryEditor();
			Category category = editor.getCategory();
			if(category != null)
			{
				// The editor's changes go into the category before it is added to the data, then
				// it is saved, so the rebuilt list includes it.
				editor.applyChanges();
				category.addToData(true);
				category.setDataUpdated();
				_data.saveToDb();
				updateView();
			}
		}
	}
}
