/*
 * Shows a dialog of 31 day buttons and reports the day the user taps. The constructor inflates the
 * layout and stores the starting day. It then calls retrieveButtons to collect the buttons in day
 * order, and setButtons to wire them and shade the current day. Tapping a day stores it, notifies
 * the listener if one is set, and dismisses the dialog. The back and icon images dismiss it
 * without any callback.
 */
package com.vellavel.abcbacore;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.vellavel.lib.gui.ImageTextButton;

import java.util.ArrayList;
import java.util.List;

public class DlgDayOfMonthPicker extends Dialog implements View.OnClickListener {

	private OnDayOfMonthSelectListener _listener = null;
	private int _selectedDayOfMonth;
	private ImageView _imageBack; 
    private ImageView _imageIcon;
    
    /**
     * Holds button1 to button31 in that order, so index i-1 is day i. Both setButtons and onClick
     * index it from 0 to 30, so it must hold exactly 31 entries.
     */
    private List<ImageTextButton> _buttons = new ArrayList<ImageTextButton>();

	public DlgDayOfMonthPicker(Context context, int day) {
		super(context,R.style.DialogBackground);
		
		this.setContentView(R.layout.dlg_day_of_month_picker);
		this.setCancelable(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width=LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
		_selectedDayOfMonth=day;
		
		// retrieveButtons must run first, because setButtons reads _imageBack, _imageIcon and the
		// filled list.
		retrieveButtons();
		setButtons();
		
		WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	}
	
	private void retrieveButtons(){
		// Toolbar
		_imageBack = (ImageView)findViewById(R.id.imageBack);
	    _imageIcon = (ImageView)findViewById(R.id.imageIcon);
	    
	    // Buttons
	    _buttons.add((ImageTextButton)findViewById(R.id.button1));
	    _buttons.add((ImageTextButton)findViewById(R.id.button2));
	    _buttons.add((ImageTextButton)findViewById(R.id.button3));
	    _buttons.add((ImageTextButton)findViewById(R.id.button4));
	    _buttons.add((ImageTextButton)findViewById(R.id.button5));
	    _buttons.add((ImageTextButton)findViewById(R.id.button6));
	    _buttons.add((ImageTextButton)findViewById(R.id.button7));
	    _buttons.add((ImageTextButton)findViewById(R.id.button8));
	    _buttons.add((ImageTextButton)findViewById(R.id.button9));
	    _buttons.add((ImageTextButton)findViewById(R.id.button10));
	    _buttons.add((ImageTextButton)findViewById(R.id.button11));
	    _buttons.add((ImageTextButton)findViewById(R.id.button12));
	    _buttons.add((ImageTextButton)findViewById(R.id.button13));
	    _buttons.add((ImageTextButton)findViewById(R.id.button14));
	    _buttons.add((ImageTextButton)findViewById(R.id.button15));
	    _buttons.add((ImageTextButton)findViewById(R.id.button16));
	    _buttons.add((ImageTextButton)findViewById(R.id.button17));
	    _buttons.add((ImageTextButton)findViewById(R.id.button18));
	    _buttons.add((ImageTextButton)findViewById(R.id.button19));
	    _buttons.add((ImageTextButton)findViewById(R.id.button20));
	    _buttons.add((ImageTextButton)findViewById(R.id.button21));
	    _buttons.add((ImageTextButton)findViewById(R.id.button22));
	    _buttons.add((ImageTextButton)findViewById(R.id.button23));
	    _buttons.add((ImageTextButton)findViewById(R.id.button24));
	    _buttons.add((ImageTextButton)findViewById(R.id.button25));
	    _buttons.add((ImageTextButton)findViewById(R.id.button26));
	    _buttons.add((ImageTextButton)findViewById(R.id.button27));
	    _buttons.add((ImageTextButton)findViewById(R.id.button28));
	    _buttons.add((ImageTextButton)findViewById(R.id.button29));
	    _buttons.add((ImageTextButton)findViewById(R.id.button30));
	    _buttons.add((ImageTextButton)findViewById(R.id.button31));
	}
	
	private void setButtons(){
		_imageBack.setOnClickListener(this);
	    _imageIcon.setOnClickListener(this);
	    
	    for (int i = 1; i<=31; i++){
	    	ImageTextButton button = _buttons.get(i-1);
	    	button.setOnClickListener(this);
	    	// Only the selected day's button is drawn not light. With day 5, index 4 gets
	    	// setLight(false) and the other 30 get setLight(true). A starting day outside 1..31,
	    	// such as 0, leaves every button light.
	    	button.setLight(i!=_selectedDayOfMonth);
	    }
	}
	
	public void setOnDayOfMonthSelectListener(OnDayOfMonthSelectListener listener){
		_listener = listener;
	}
	
	/**
	 * Only changes the stored value. Button shading is applied once, by setButtons in the
	 * constructor, and is not redrawn here.
	 */
	public void setSelectedDayOfMonth(int day){
		_selectedDayOfMonth = day;
	}
	
	public int getSelectedDayOfMonth(){
		return _selectedDayOfMonth;
	}

	@Override
	public void onClick(View v) {
		if (v==_imageBack || v==_imageIcon){
			this.dismiss();
			return;
		}
		// Finds the tapped button by comparing view identity. The loop position that matches gives
		// the day number.
		for(int i = 1; i<=31; i++){
			ImageTextButton button = _buttons.get(i-1);
			if (v==button){
				// Stored before the callback, so a listener that calls getSelectedDayOfMonth
				// already sees the new day.
				this._selectedDayOfMonth=i;
				if (_listener!=null)
					_listener.onDayOfMonthSelected(i);
				this.dismiss();
				return;
			}
		}
	}
	
	public interface OnDayOfMonthSelectListener{
		public void onDayOfMonthSelected(int day);
	}

}
