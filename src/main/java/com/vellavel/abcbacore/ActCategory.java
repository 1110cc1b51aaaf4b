/*
 * Shows one category of the app's current account: a collapsing header with name, icon, totals and
 * operation count, over a list of its operations by date. The screen closes if there is no current
 * account or the "id" extra names no category in it. Editing goes through the app-wide
 * CategoryEditor and ActEditCategory, whose result code decides whether changes are applied,
 * reverted or offered for saving. A menu shares the category as PDF, text or SMS with the friends
 * it affects and, with write access, deletes it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Category;
import com.vellavel.abcbacore.business.CategoryEditor;
import com.vellavel.abcbacore.business.CategoryUi;
import com.vellavel.abcbacore.business.DataObject;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.generator.HtmlGenerator;
import com.vellavel.abcbacore.generator.PdfGenerator;
import com.vellavel.abcbacore.generator.SmsGenerator;
import com.vellavel.lib.gui.DlgContextual;

import java.util.UUID;

public class ActCategory extends AbcbaActivity implements View.OnClickListener,
		DlgContextual.OnContextualClickListener, CategoryUi.OnCategoryDeletedListener,
		ViewOperationItem.OnOperationClickListener
{
	/**
	 * Request code for ActEditCategory, matched in onActivityResult.
	 */
	private static final int REQ_EDIT = 0;

	AppBarLayout _appBarLayout;
	CollapsingToolbarLayout _collapsingToolbar;
	FloatingActionButton _actionButton;

	ImageView _imageIcon;
	ImageView _imageEdit;
	ImageView _imageMenu;
	TextView _textTotalExpense;
	TextView _textOperationCount;
	ViewCategoryHeader _header;
	ListView _listOperations;
	AdaDateOperations _adaDateOperations;

	/**
	 * Command ids given to the contextual dialog's buttons and handed back to onContextualClick;
	 * they only need to differ from one another.
	 */
	private final int CTX_DELETE = 4;
	private final int CTX_SHARE_PDF = 5;
	private final int CTX_SHARE_TEXT = 6;
	private final int CTX_SHARE_SMS = 7;

	Category _editingCategory;

	Category _category;

	public ActCategory()
	{
		_editingCategory = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_category);

		_appBarLayout = (AppBarLayout) findViewById(R.id.appBar);
		_collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar);
		_actionButton = (FloatingActionButton) findViewById(R.id.fab);

		_imageIcon = (ImageView) findViewById(R.id.imageIcon);
		_imageEdit = (ImageView) findViewById(R.id.imageEdit);
		_imageMenu = (ImageView) findViewById(R.id.imageMenu);
		_textTotalExpense = (TextView) findViewById(R.id.textTotalExpense);
		_textOperationCount = (TextView) findViewById(R.id.textOperationCount);
		_listOperations = (ListView) findViewById(R.id.listOperations);

		Bundle b = getIntent().getExtras();
		// The "id" extra must hold a UUID string; the category is looked up only in the current
		// account.
		UUID id = UUID.fromString(b.getString("id"));

		Account account = _app.getCurrentAccount();
		if (account != null)
		{
			_category = account.getCategories().get(id);
			if (_category != null)
			{
				_imageEdit.setOnClickListener(this);
				_actionButton.setOnClickListener(this);
				// The edit control stays clickable when the account is read-only, only greyed;
				// onClick then shows a read-only message instead of editing.
				if (! account.hasWriteAccess())
				{
					_imageEdit.setImageResource(R.drawable.selector_action_edit_grey);
				}
				_imageMenu.setOnClickListener(this);

				_header = new ViewCategoryHeader(this, _category);
				_adaDateOperations = new AdaDateOperations(this, _category.getOperations().getListByDate(), this);
				// The header is added before setAdapter as a non-selectable item, so it scrolls
				// with the operations.
				_listOperations.addHeaderView(_header, null, false);
				_listOperations.setAdapter(_adaDateOperations);

				// Shows the toolbar edit icon only while the floating button is not visible, so
				// one of the two edit controls is offered at a time.
				_appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
					@Override
					public void onOffsetChanged(AppBarLayout appBarLayout, int offset)
					{
						if (_actionButton.getVisibility() == View.VISIBLE)
						{
							if (_imageEdit.getVisibility() != View.GONE)
								_imageEdit.setVisibility(View.GONE);
						}
						else if (_imageEdit.getVisibility() != View.VISIBLE)
							_imageEdit.setVisibility(View.VISIBLE);
					}
				});

				updateView();
			}
			else
				finish();
		}
		else
			finish();
	}

	public void updateView()
	{
		if (_category != null)
		{
			_collapsingToolbar.setTitle(_category.getName());
			_imageIcon.setImageResource(_category.getIconRes(this, "white"));
			// With income above half a cent, shows income - expense = net, e.g. 100.00 - 30.00 =
			// 70.00; smaller income counts as none and only the expense is shown.
			if (_category.getIncome() > 0.005)
			{
				double total = _category.getIncome() - _category.getExpense();
				String summary = _category.getAccount().getDefaultCurrency().formatPrice(_category.getIncome()) + " - "
						+ _category.getAccount().getDefaultCurrency().formatPrice(_category.getExpense()) + " = "
						+ _category.getAccount().getDefaultCurrency().formatPrice(total);
				_textTotalExpense.setText(summary);
			}
			else
				_textTotalExpense.setText(_category.getAccount().getDefaultCurrency().formatPrice(_category.getExpense()));
			_textOperationCount.setText(String.valueOf(_category.getOperationCount()));

			_header.updateView();
		}
	}

	@Override
	public void onClick(View view)
	{
		if (view == _imageEdit || view == _actionButton)
		{
			if (_category.getAccount().hasWriteAccess())
			{
				// The category is placed in the shared editor before ActEditCategory starts; the
				// outcome comes back in onActivityResult under REQ_EDIT.
				_app.getCategoryEditor().setCategory(_category);
				startActivityForResult(new Intent(this, ActEditCategory.class), REQ_EDIT);
			}
			else
			{
				DlgTextbox dlgReadOnly = new DlgTextbox(this);
				dlgReadOnly.setText(R.string.dialogReadOnly);
				dlgReadOnly.show();
			}
		}
		else if (view == _imageMenu)
		{
			// Sharing entries are offered for every account; the delete entry only with write
			// access.
			DlgContextual contextual = new DlgContextual(this, 0, null);

			contextual.addSubtitle(R.string.buttonExportAndShareCategory);
			contextual.addButton(CTX_SHARE_PDF, R.drawable.share_pdf, R.string.buttonShareCategoryPdf, R.string.buttonShareCategoryPdfDescription);
			contextual.addButton(CTX_SHARE_TEXT, R.drawable.share_text, R.string.buttonShareCategoryText, R.string.buttonShareCategoryTextDescription);
			contextual.addButton(CTX_SHARE_SMS, R.drawable.share_sms, R.string.buttonShareCategorySms, R.string.buttonShareCategorySmsDescription);

			if (_category.getAccount().hasWriteAccess())
			{
				contextual.addSubtitle(_category.getName());
				contextual.addButton(CTX_DELETE, R.drawable.ic_action_discard_red, R.string.buttonDeleteCategory, R.string.buttonDeleteCategoryDescription);
			}

			contextual.setOnClickListener(this);
			contextual.show();
		}
	}

	private void onEditOk()
	{
		CategoryEditor editor = _app.getCategoryEditor();
		// Nothing is written when the editor reports no change; otherwise the changes are applied,
		// the category is written and marked updated, and then all data is saved.
		if (editor.hasChanged())
		{
			Category category = editor.getCategory();
			if (category != null)
			{
				editor.applyChanges();
				category.insertOrUpdateDb();
				category.setDataUpdated();
				_data.saveToDb();
				updateView();
			}
		}
	}

	private void onEditCancel()
	{
		_app.getCategoryEditor().revertChanges();
		updateView();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case REQ_EDIT:
			// RESULT_FIRST_USER applies the edit, RESULT_FIRST_USER + 1 reverts it.
			if (resultCode == Activity.RESULT_FIRST_USER)
			{
				onEditOk();
			}
			else if (resultCode == Activity.RESULT_FIRST_USER + 1)
			{
				onEditCancel();
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				// Leaving the editor without either button: with no change nothing happens;
				// changes that fail check() are reverted silently; valid ones prompt a save
				// question.
				CategoryEditor editor = _app.getCategoryEditor();
				if (editor.hasChanged())
				{
					Category editingCategory = _app.getCategoryEditor().getCategory();
					if (editingCategory != null && editingCategory.check() == DataObject.CheckError.SUCCESS)
					{
						String title = getResources().getString(R.string.dialogSaveCategoryTitle);
						String message = String.format(getResources().getString(R.string.dialogSaveEditCategory));
						// The dialog cannot be dismissed without an answer, so the pending changes
						// are always either applied or reverted.
						AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title)
								.setMessage(message).setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(getResources().getString(R.string.buttonYes),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												onEditOk();
											}
										})
								.setNegativeButton(getResources().getString(R.string.buttonNo),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which)
											{
												onEditCancel();
											}
										}).setCancelable(false);
						builder.show();
					}
					else
						onEditCancel();
				}
			}
			break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Refreshes the header and totals each time the screen comes back to the foreground.
		updateView();
	}

	@Override
	public void onContextualClick(int command, Object anything)
	{
		switch (command)
		{
		case CTX_DELETE:
			// Passes this as the listener, whose onCategoryDeleted closes the screen.
			new CategoryUi(this, _category).deleteCategory(this);
			break;
		case CTX_SHARE_PDF:
		{
			PdfGenerator generator = new PdfGenerator(this, _category);
			// Each friend returned by calculateImpactedFriends becomes a recipient before
			// generation; the text and SMS entries follow the same pattern.
			for (Friend friend : _category.calculateImpactedFriends())
				generator.addRecipient(friend);
			generator.generateAndSend(null);
		}
		break;
		case CTX_SHARE_TEXT:
		{
			HtmlGenerator generator = new HtmlGenerator(this, _category);
			for (Friend friend : _category.calculateImpactedFriends())
				generator.addRecipient(friend);
			generator.generateAndSend();
		}
		break;
		case CTX_SHARE_SMS:
		{
			SmsGenerator generator = new SmsGenerator(this, _category);
			for (Friend friend : _category.calculateImpactedFriends())
				generator.addRecipient(friend);
			generator.generateAndSend();
		}
		break;
		}
	}

	@Override
	public void onCategoryDeleted()
	{
		finish();
	}

	@Override
	public void onOperationClick(Operation itemObject)
	{
		// Opens the operation under the same "id" string key that this activity reads for its
		// category.
		Intent intent = new Intent(this, ActOperation.class);
		intent.putExtra("id", itemObject.getId().toString());
		startActivity(intent);
	}

	@Override
	public boolean onOperationLongClick(Operation itemObject)
	{
		return false;
	}
}
