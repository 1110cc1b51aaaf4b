/*
 * Lets the user enter how much each named friend of an account paid or received for one operation,
 * and shows a running total in the operation's currency. The operation is found from the UUID in
 * the "id" extra. updateView adds one ViewEditFriendExpense row per friend and fills the rows from
 * the existing allotments; onConfirm writes them back through updateOperation and recalculates the
 * operation. Calculator results and amounts kept across recreation wait in _tempBundle until
 * onResume puts them back, keyed by friend id. For debt and income the shown value is the negated
 * stored expense, in both directions.
 */
package com.vellavel.abcbacore;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Currency;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.FriendEditor;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ActFriendExpensePicker extends AbcbaActivity implements View.OnClickListener,
		ViewEditFriendExpense.OnExpenseChangedListener,
		ViewEditFriendExpense.OnCalculatorRequestListener,
		PopupCurrency.OnPopupEventListener,
		ViewEditTitle.OnTitleListener{
	
	private Operation _operation;
	private LinearLayout _parentLayout = null;
	/**
	 * One row per friend; addFriend reuses an existing entry, so repeated updateView calls never
	 * add a second row for the same friend.
	 */
	private Map<Friend, ViewEditFriendExpense> _mapFriendExpenses;
	private TextView _total;
	private Button _buttonModifyCurrency;
	private PopupCurrency _popupCurrency;
	private ImageTextButton _buttonNewFriend;
	private ViewEditTitle _title;
	/**
	 * The row that last asked for the calculator; onActivityResult writes the calculator result
	 * into it.
	 */
	private ViewEditFriendExpense _activeView = null;
	/**
	 * Amounts not yet confirmed: the savedInstanceState from onCreate, or a bundle that saveState
	 * fills after a calculator result. restoreState applies it once and then clears it.
	 */
	private Bundle _tempBundle = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dlg_expense_picker);
		_title = (ViewEditTitle)findViewById(R.id.title);
		_parentLayout = (LinearLayout)findViewById(R.id.layoutParent);
		_buttonNewFriend = (ImageTextButton)findViewById(R.id.buttonNewFriend);
		_mapFriendExpenses = new HashMap<Friend, ViewEditFriendExpense>();
		_total = (TextView)findViewById(R.id.textTotal);
		_buttonModifyCurrency = (Button)findViewById(R.id.buttonModifyCurrency);
				
		Bundle extras = this.getIntent().getExtras();
		// A missing "id" extra or one that is not a valid UUID throws here, before the null check
		// below.
		UUID id = UUID.fromString(extras.getString("id"));
		
		_operation = _data.getOperations().get(id);
		// An unknown operation closes the screen, and all setup after this point is skipped.
		if( _operation == null ){
			finish();
		}else{
			switch( _operation.getType() ){
			case TYP_EXPENSE:
				_title.setText(R.string.textWhoPaid);
				break;
			case TYP_INCOME:
				_title.setText(R.string.textWhoReceivedMoney);
				break;
			case TYP_REFUND:
				_title.setText(R.string.textWhoGaveMoney);
				break;
			case TYP_DEBT:
				_title.setText(R.string.textWhoOwesMoney);
				break;
			case TYP_WITHDRAWAL:
				_title.setText(R.string.textWhoWithdrewMoney);
				break;
			}
			_buttonNewFriend.setOnClickListener(this);
			_title.setListener(this);
			_buttonModifyCurrency.setOnClickListener(this);
			_popupCurrency = new PopupCurrency(this, _operation.getAccount(), this);
	        
	        //style de la fenetre
			WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
			layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
			getWindow().setAttributes(layoutParams);
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			
			this.updateView();
			// Kept rather than applied now; restoreState in onResume applies it after updateView
			// has refilled the rows from the allotments, which would otherwise overwrite these
			// amounts.
			_tempBundle = savedInstanceState;
		}
		// Result code 2 stays unless onConfirm replaces it with 1.
		this.setResult(2);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Order matters. updateView reloads rows from the stored allotments, then restoreState
		// puts back amounts that were entered with the calculator or kept across a recreation but
		// not yet confirmed.
		this.updateView();
		this.restoreState();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		for( Map.Entry<Friend, ViewEditFriendExpense> entry : _mapFriendExpenses.entrySet() ){
			ViewEditFriendExpense expense = entry.getValue();
			// Each row is stored under its friend's UUID string, so saving again overwrites that
			// friend's earlier value.
			savedInstanceState.putDouble(expense.getFriend().getId().toString(), expense.getExpense());
		}
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		for( Map.Entry<Friend, ViewEditFriendExpense> entry : _mapFriendExpenses.entrySet() ){
			ViewEditFriendExpense expense = entry.getValue();
			// getDouble returns 0.0 for a friend missing from the bundle, so such a row is reset
			// to zero.
			expense.setExpense(savedInstanceState.getDouble(expense.getFriend().getId().toString()));
		}
	}
	
	/**
	 * On the first call for a friend, creates a row and appends it to the layout. Later calls only
	 * refresh the row's currency, for example after the currency popup changed the operation's
	 * currency.
	 */
	public void addFriend(Friend friend){
		ViewEditFriendExpense expense;
		
		expense = _mapFriendExpenses.get(friend);
		if(expense==null){
			expense = new ViewEditFriendExpense(this, friend);
			expense.setCalculatorListener(this);
			expense.setOnExpenseChangedListener(this);
			expense.setCurrency(_operation.getCurrency());
			_parentLayout.addView(expense);
			_mapFriendExpenses.put(friend, expense);
		}else{
			expense.setCurrency(_operation.getCurrency());
		}
	}
	@Override
	public void onClick(View view) {
		Intent data;
		
		if( view == _buttonModifyCurrency ){
			if (_popupCurrency.hasCurrencies()) {
				_popupCurrency.show(_buttonModifyCurrency);
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard, which may be open from an amount field, while the
				// currency popup is shown.
				imm.hideSoftInputFromWindow(this.getWindow().getDecorView().getRootView().getWindowToken(), 0);
			} else {
				// With no currencies to choose from, opens currency management for the account
				// instead.
				ActManageCurrencies.startActivity(this, _operation.getAccount());
			}
		}else if( view == _buttonNewFriend ){
			// The new friend is placed in the shared FriendEditor for ActNewFriend to edit;
			// onActivityResult reads it back from there.
			Friend friend = new Friend();
			friend.setAccount(_operation.getAccount());
			_app.getFriendEditor().setFriend(friend);
			data = new Intent(this, ActNewFriend.class);
			this.startActivityForResult(data, AppAbcba.ACT_NEW_FRIEND);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code ACT_NEW_FRIEND is the new-friend screen and ACT_CALCULATOR is the
		// calculator. Only result code 1 from the new-friend screen is applied.
		if( requestCode == AppAbcba.ACT_NEW_FRIEND ){
			if( resultCode == 1 ){
				FriendEditor friendEditor = _app.getFriendEditor();
				Friend friend = friendEditor.getFriend();
				if( friend != null ){
					// Applies the edits and registers the friend; the updateView call that follows
					// gives the friend a row if the name is not empty.
					friendEditor.applyChanges();
					friend.addToData(true);
					friend.setDataUpdated();
					this.updateView();
				}
			}
		}else if(requestCode == AppAbcba.ACT_CALCULATOR){
			if (_activeView != null) {
				if (data != null) {
					double expense = data.getDoubleExtra("result",0);
					_activeView.setExpense(expense);
					// Saves every row's current amount, so the restoreState in the next onResume
					// puts this result back after updateView has refilled the rows from the
					// allotments.
					this.saveState();
				}
			}
		}
	}
	
	public void updateView(){
		_buttonModifyCurrency.setText(_operation.getCurrency().getName());
		for( Friend friend : _operation.getAccount().getFriends().getList() ){
			// Friends with an empty name get no row.
			if( friend.getName().length() > 0 )
				this.addFriend(friend);
		}
		for( Map.Entry<Friend, Allotment> entry : _operation.getAllotments().getFriendMap().entrySet() ){
			Allotment allotment = entry.getValue();
			if( allotment.hasExpense() ){
				ViewEditFriendExpense fee = _mapFriendExpenses.get(allotment.getFriend());
				// The listener is detached while the value is set, so filling rows does not
				// recompute the total once per row; the total is computed once after the loop.
				fee.setOnExpenseChangedListener(null);
				// Debt and income allotments hold the negated amount; for example, a stored
				// expense of -30 shows as 30.
				if (_operation.getType()==Operation.Type.TYP_DEBT || _operation.getType()==Operation.Type.TYP_INCOME) {
					fee.setExpense(-allotment.getExpenseInOperationCurrency());
				} else {
					fee.setExpense(allotment.getExpenseInOperationCurrency());
				}
				fee.setOnExpenseChangedListener(this);
			}
		}
		// A null sender just triggers a recompute of the total from all rows.
		onExpenseChanged(null);
		_popupCurrency.init();
}
	
	
	/**
	 * Writes every row back into the operation's allotments, then recalculates the operation.
	 */
	public void updateOperation(){
		for( Map.Entry<Friend, ViewEditFriendExpense> entry : _mapFriendExpenses.entrySet() ){
			Friend friend = entry.getKey();
			ViewEditFriendExpense expense = entry.getValue();
			Allotment allotment = _operation.getAllotments().get(friend); 
			if( allotment == null ){
				// A new allotment is created only for a non-zero amount; a zero row with no
				// allotment is skipped.
				if(expense.getExpense() != 0){
					allotment = new Allotment();
					allotment.setOperation(_operation);
					allotment.setFriend(friend);
					if (_operation.getType()==Operation.Type.TYP_DEBT || _operation.getType()==Operation.Type.TYP_INCOME) {
						 allotment.setExpense(-expense.getExpense());
					} else {
						 allotment.setExpense(expense.getExpense());
					}
					allotment.addToData(true);
				}
			}else{
				if (_operation.getType()==Operation.Type.TYP_DEBT || _operation.getType()==Operation.Type.TYP_INCOME) {
					 allotment.setExpense(-expense.getExpense());
				} else {
					 allotment.setExpense(expense.getExpense());
				}
				// For debt and refund, a friend who has an expense gets coefficient and
				// participation reset to zero.
				if ((_operation.getType()==Operation.Type.TYP_DEBT || _operation.getType()==Operation.Type.TYP_REFUND) && allotment.hasExpense()) {
					allotment.setCoefficient(0);
					allotment.setParticipation(0);
				}				
				allotment.invalidate();
				allotment.insertOrUpdateDb();
			}
			
		}
		// Runs once, after all allotments have been updated.
		_operation.calculate();
	}
	
	/**
	 * Reuses onSaveInstanceState to write every row's amount into _tempBundle, creating the bundle
	 * on first use.
	 */
	private void saveState() {
		if (_tempBundle==null) {
			_tempBundle = new Bundle();
		}
		this.onSaveInstanceState(_tempBundle);
	}
	private void restoreState() {
		if (_tempBundle!=null) {
			this.onRestoreInstanceState(_tempBundle);
			// Cleared so that a later onResume does not apply the same amounts again.
			_tempBundle=null;
		}
	}

	@Override
	public void onExpenseChanged(ViewEditFriendExpense sender) {
		double total = 0;
		for( Map.Entry<Friend, ViewEditFriendExpense> entry : _mapFriendExpenses.entrySet() ){
			ViewEditFriendExpense expense = entry.getValue();
			total += expense.getExpense();
		}
		// A plain sum of the shown values, so for debt and income it is the negated stored total;
		// rows of 10 and 5.5 show 15.5 in the operation's currency format.
		_total.setText(" " + _operation.getCurrency().formatPrice(total));
	}

	@Override
	public void onCalculatorRequest(ViewEditFriendExpense sender) {
		_activeView = sender;
		Intent intent = new Intent(this, ActCalculator.class);
		// The current amount becomes the calculator's starting expression; a zero amount sends
		// nothing.
		if (_activeView.getExpense() != 0) intent.putExtra("operations",String.valueOf(_activeView.getExpense()));
		this.startActivityForResult(intent, AppAbcba.ACT_CALCULATOR);
	}

	@Override
	public void onPopupEvent(View sender, Currency currency) {
		// Changing the currency and calling updateView refreshes the button label, every row's
		// currency and the total.
		_operation.setCurrency(currency);
		this.updateView();
	}

	@Override
	public void onCancel() {
		this.finish();
	}

	@Override
	public void onConfirm() {
		// Writes the rows to the allotments before setting result 1 and closing.
		this.updateOperation();
		this.setResult(1);
		this.finish();
	}


}
