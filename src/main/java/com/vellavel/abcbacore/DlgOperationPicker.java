/*
 * Lists the account's operations by date in a ListView and forwards a tapped operation to the
 * listener given to the constructor. AdaDateOperations builds the rows and receives this dialog as
 * its click listener, so row taps arrive at onOperationClick. Selecting an operation does not
 * close the dialog; the caller decides when to dismiss it.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ListView;

import com.vellavel.abcbacore.business.Account;
import com.vellavel.abcbacore.business.Operation;

public class DlgOperationPicker extends Dialog implements ViewOperationItem.OnOperationClickListener {

	public interface OnOperationSelectedListener {
		public void onOperationSelected(Operation operation);
	}
	
	private OnOperationSelectedListener _listener = null;
	private ListView _listOperations;
	private Account _account;
	private AdaDateOperations _adapter;
	
	public DlgOperationPicker(Activity activity, Account account, OnOperationSelectedListener listener) {
		super(activity,R.style.DialogBackground);
		
		this.setContentView(R.layout.dlg_operation_picker);
		this.setCancelable(true);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width=LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);
		
    	_account = account;
    	_listener = listener;
		
		_listOperations = (ListView)findViewById(R.id.listOperations);
	    // Passes the list as it stands at construction, and passes this dialog so the adapter's
	    // row clicks reach onOperationClick and onOperationLongClick.
	    _adapter = new AdaDateOperations(activity,_account.getOperations().getListByDate(),this);
	    _listOperations.setAdapter(_adapter);
	    // A transparent selector hides the ListView's default press highlight.
	    _listOperations.setSelector(android.R.color.transparent);
		
	    WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
		layoutParams.dimAmount=AppAbcba.DIM_AMOUNT;
		getWindow().setAttributes(layoutParams);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); 
	}
	
	/**
	 * Catches and ignores any exception thrown by Dialog.dismiss, so callers never see an error
	 * from closing.
	 */
	@Override
	public void dismiss()
	{
	  try
	  {
	    super.dismiss();
	  }
	  catch (Exception exc)
	  {
	  }
	}


	@Override
	public void onOperationClick(Operation operation) {
		if(_listener!=null)
			_listener.onOperationSelected(operation);
	}

	/**
	 * Returning false leaves the long click unconsumed, so it has no effect here.
	 */
	@Override
	public boolean onOperationLongClick(Operation operation) {
		return false;
	}

}
