/*
 * Shows a full-width, dimmed dialog listing the accounts from `AbcbaData` in a RecyclerView. It
 * acts as the adapter's click listener and forwards a tapped account to the
 * `OnAccountSelectedListener`; long clicks are not handled.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.WindowManager;

import com.vellavel.abcbacore.business.AbcbaData;
import com.vellavel.abcbacore.business.Account;

public class DlgAccountPicker extends Dialog implements ViewAccountItem.OnAccountClickListener {
	public interface OnAccountSelectedListener {
		void onAccountSelected(Account account);
	}

	private AdaAccountItemRecyclerView _adapter;
	private RecyclerView _recyclerAccounts;
	private OnAccountSelectedListener _listener = null;
	private AbcbaData _data;

	public DlgAccountPicker(Activity act, AbcbaData data,
							OnAccountSelectedListener selectedListener) {
		// The content view must be set before the `findViewById` lookups below.
		super(act, R.style.DialogBackground);

		this.setContentView(R.layout.dlg_account_picker);
		this.setCancelable(true);

		WindowManager.LayoutParams params = this.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;

		this.getWindow().setAttributes(params);

		this._data = data;
		this._listener = selectedListener;

		this._recyclerAccounts = (RecyclerView)this.findViewById(R.id.recyclerAccounts);
		// This dialog is passed as the click listener, so item taps arrive in `onAccountClick`.
		this._adapter = new AdaAccountItemRecyclerView(act, this._data.getAccounts(),
				true, this);
		this._adapter.buildItemList(this._data.getAccounts());
		this._adapter.notifyDataSetChanged();
		this._recyclerAccounts.setAdapter(this._adapter);



		android.view.WindowManager.LayoutParams windowParams = this.getWindow().getAttributes();
		// Dimming takes effect together with `FLAG_DIM_BEHIND`, added below.
		windowParams.dimAmount = AppAbcba.DIM_AMOUNT;
		this.getWindow().setAttributes(windowParams);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	public void setOnAccountSelectListener(OnAccountSelectedListener listener) {
		// Replaces the listener given to the constructor; a null listener makes taps do nothing.
		this._listener = listener;
	}

	@Override
	public void dismiss() {
		try {
			// Any exception from the framework dismiss is swallowed, so dismissing never throws to
			// the caller.
			super.dismiss();
		}
		catch (Exception ex) {
		}
	}

	/*-- EVENTS --*/
	@Override
	public void onAccountClick(Account account) {
		if (this._listener != null)
			this._listener.onAccountSelected(account);
	}

	@Override
	public boolean onAccountLongClick(Account account) {
		// Returning false leaves long clicks unconsumed.
		return false;
	}
}
