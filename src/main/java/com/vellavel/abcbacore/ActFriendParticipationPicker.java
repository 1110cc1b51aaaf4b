/*
 * Edits how one friend shares one operation: by coefficient or by a fixed participation amount.
 * onCreate resolves the operation, the friend and that friend's existing allotment from the
 * "operation" and "friend" extras, and closes if any of them is missing. updateView shows the
 * allotment's current mode and value. The two checkboxes, or the layouts around them, switch the
 * mode and refill the edit field. onConfirm calls updateAllotment, which parses the field into the
 * allotment, negating participation for debt and income.
 */
package com.vellavel.abcbacore;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Allotment;
import com.vellavel.abcbacore.business.Friend;
import com.vellavel.abcbacore.business.Operation;
import com.vellavel.abcbacore.gui.ViewEditTitle;
import com.vellavel.lib.gui.ImageTextButton;

import java.util.UUID;

public class ActFriendParticipationPicker extends AbcbaActivity implements View.OnClickListener, ViewEditTitle.OnTitleListener{
	private Operation _operation;
	private Friend _friend;
	private Allotment _allotment;
	private LinearLayout _layoutCoefficient;
	private CheckBox _checkCoefficient;
	private LinearLayout _layoutFixParticipation;
	private CheckBox _checkFixParticipation;
	private EditText _editValue;
	private TextView _textPreCurrency;
	private TextView _textPostCurrency;
	private ViewEditTitle _title;
	private TextView _textParticipationDesc;
	private ImageTextButton _buttonCalculator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_friend_participation_picker);
		_title = (ViewEditTitle)findViewById(R.id.title);
		_title.setListener(this);
		_textParticipationDesc = (TextView)findViewById(R.id.textParticipationDesc);
		_layoutCoefficient = (LinearLayout)findViewById(R.id.layoutCoefficient);
		_checkCoefficient = (CheckBox)findViewById(R.id.checkCoefficient);
		_layoutFixParticipation = (LinearLayout)findViewById(R.id.layoutFixParticipation);
		_checkFixParticipation = (CheckBox)findViewById(R.id.checkFixParticipation);
		_editValue = (EditText)findViewById(R.id.editValue);
		_textPreCurrency = (TextView)findViewById(R.id.textPreCurrency);
		_textPostCurrency = (TextView)findViewById(R.id.textPostCurrency);
		_buttonCalculator = (ImageTextButton)findViewById(R.id.buttonCalculator);
		
		Bundle extras = this.getIntent().getExtras();
		UUID id = UUID.fromString(extras.getString("operation"));
		_operation = _data.getOperations().get(id);
		if( _operation == null ){
			finish();
		}else{
			id = UUID.fromString(extras.getString("friend"));
			_friend = _operation.getAccount().getFriends().get(id);
			if( _friend == null ){
				finish();
			}else{
				// Only an existing allotment can be edited; if this friend has none for the
				// operation, the screen closes.
				_allotment = _operation.getAllotments().get(_friend);
				if (_allotment == null) {
					finish();
				}else {
					//style de la fenetre
					WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
					layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
					getWindow().setAttributes(layoutParams);
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

					_checkCoefficient.setOnClickListener(this);
					_checkFixParticipation.setOnClickListener(this);
					_layoutCoefficient.setOnClickListener(this);
					_layoutFixParticipation.setOnClickListener(this);
					_buttonCalculator.setOnClickListener(this);
					
					this.updateView();
				}
			}
		}
		// Result code 2 is set in every case; neither onConfirm nor onCancel sets another.
		this.setResult(2);
	}
	
	@Override
	public void onClick(View view) {
		// Tapping the row or its checkbox both select coefficient mode; each choice unchecks the
		// other, so the two checkboxes behave as a pair of radio buttons.
		if( view == _layoutCoefficient || view == _checkCoefficient ){
			_checkFixParticipation.setChecked(false);
			_checkCoefficient.setChecked(true);
			// A coefficient above 10000 is shown as "1" instead of the stored value; for example,
			// 20000 shows 1 while 2.5 shows its formatted value.
			if (_allotment.getCoefficient()>10000) {
				_editValue.setText("1");				
			} else {
				_editValue.setText(Account.formatPriceForEdition(_allotment.getCoefficient()));
			}
			_editValue.selectAll();
			// A coefficient has no unit, so both currency labels are hidden.
			_textPreCurrency.setVisibility(View.INVISIBLE);
			_textPostCurrency.setVisibility(View.INVISIBLE);
		}else if( view == _layoutFixParticipation || view == _checkFixParticipation ){
			_checkCoefficient.setChecked(false);
			_checkFixParticipation.setChecked(true);
			if (_allotment.getOperation().getType() == Operation.Type.TYP_DEBT || _allotment.getOperation().getType() == Operation.Type.TYP_INCOME ) {
				// For debt and income, the stored participation is negated for display; for
				// example, -20 shows as 20.
				_editValue.setText(Account.formatPriceForEdition(-_allotment.getParticipationInOperationCurrency()));
			} else {
				_editValue.setText(Account.formatPriceForEdition(_allotment.getParticipationInOperationCurrency()));
			}
			_editValue.selectAll();
			// Suffix currencies show the currency name after the number; all others show it
			// before.
			if (_allotment.getOperation().getCurrency().isSuffix()) {
				_textPreCurrency.setVisibility(View.INVISIBLE);
				_textPostCurrency.setVisibility(View.VISIBLE);
			} else {
				_textPreCurrency.setVisibility(View.VISIBLE);
				_textPostCurrency.setVisibility(View.INVISIBLE);
			}
		}else if( view == _buttonCalculator ){
			Intent intent = new Intent(this, ActCalculator.class);
			// The field's current text becomes the calculator's starting expression; an empty
			// field sends none.
			if (!(_editValue.getText().toString().isEmpty())) {
				intent.putExtra("operations", _editValue.getText().toString());
			}
			this.startActivityForResult(intent, AppAbcba.ACT_CALCULATOR);
		}
			
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == AppAbcba.ACT_CALCULATOR){
			if (data != null) {
				double expense = data.getDoubleExtra("result",0);
				// Written with String.valueOf (12.5 becomes "12.5"), not formatPriceForEdition;
				// updateAllotment parses it on confirm.
				_editValue.setText(String.valueOf(expense));
			}
		}
	}
	
	/**
	 * Initial display. Unlike onClick, it writes values with String.valueOf rather than
	 * formatPriceForEdition and does not replace coefficients above 10000.
	 */
	public void updateView(){
		String currency = _allotment.getOperation().getCurrency().getName();
		_textPreCurrency.setText(currency);
		_textPostCurrency.setText(currency);
		_textParticipationDesc.setText(String.format(this.getString(R.string.textParticipationDesc),_friend.getShortName()));
		if( _allotment.isCoefficient() ){
			_checkCoefficient.setChecked(true);
			_checkFixParticipation.setChecked(false);
			_editValue.setText(String.valueOf(_allotment.getCoefficient()));
			_textPreCurrency.setVisibility(View.INVISIBLE);
			_textPostCurrency.setVisibility(View.INVISIBLE);
		}else{
			_checkCoefficient.setChecked(false);
			_checkFixParticipation.setChecked(true);
			if (_allotment.getOperation().getType() == Operation.Type.TYP_DEBT || _allotment.getOperation().getType() == Operation.Type.TYP_INCOME ) {
				_editValue.setText(String.valueOf(-_allotment.getParticipationInOperationCurrency()));
			} else {
				_editValue.setText(String.valueOf(_allotment.getParticipationInOperationCurrency()));
			}
			if (_allotment.getOperation().getCurrency().isSuffix()) {
				_textPreCurrency.setVisibility(View.INVISIBLE);
				_textPostCurrency.setVisibility(View.VISIBLE);
			} else {
				_textPreCurrency.setVisibility(View.VISIBLE);
				_textPostCurrency.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Takes the mode from the coefficient checkbox and the value from the field; an empty field
	 * gives 0.
	 */
	public void updateAllotment(){
		if( _checkCoefficient.isChecked() ){
			double coef = 0;
			if (_editValue.getText().length() > 0) {
				coef = Account.parseEditedPrice(_editValue.getText().toString());
			}
			_allotment.setCoefficient(coef);
			_allotment.setIsCoefficient(true);
		}else{
			double participation = 0;
			if (_editValue.getText().length() > 0) {
				participation = Account.parseEditedPrice(_editValue.getText().toString());
			}
			if (_allotment.getOperation().getType() == Operation.Type.TYP_DEBT || _allotment.getOperation().getType() == Operation.Type.TYP_INCOME ) {
				 // Inverse of the display negation: entering 20 for a debt stores -20.
				 _allotment.setParticipation(-participation);
			} else {
				 _allotment.setParticipation(participation);
			}
			_allotment.setIsCoefficient(false);
		}
	}

	@Override
	public void onCancel() {
		this.finish();
	}

	@Override
	public void onConfirm() {
		// Applies the field to the allotment before closing.
		this.updateAllotment();
		this.finish();
	}

}
