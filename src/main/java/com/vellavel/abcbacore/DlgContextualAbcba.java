/*
 * Adds one way to fill the base contextual dialog: a row for a refund candidate. `addButton`
 * builds a tappable row with the friend or group icon, name and formatted balance, and registers
 * it in `_buttonActions` with this dialog as click listener, so the base class can map a tapped
 * row back to its action.
 */
package com.vellavel.abcbacore;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellavel.abcbacore.business.Refund;
import com.vellavel.lib.gui.DlgContextual;

public class DlgContextualAbcba extends DlgContextual {

	public DlgContextualAbcba(Activity act, int id, Object obj) {
		super(act, id, obj);
	}

	/*-- ADDING BUTTONS --*/
	public void addButton(int action, Refund.Candidate candidate) {
		DisplayMetrics metrics = new DisplayMetrics();
		this._activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Converts dp to pixels with the screen density; at density 2.0 this gives 8 px elevation,
		// 10 px margins and a 100 px icon.
		int iPaddsDp = (int)(4 * metrics.density);
		int iMarginDp = (int)(5 * metrics.density);
		int iIconDp = (int) (50 * metrics.density);

		LinearLayout layoutButton = new LinearLayout(this._activity);
		LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layParams.setMargins(iMarginDp, iMarginDp, iMarginDp, iMarginDp);
		layoutButton.setLayoutParams(layParams);
		layoutButton.setGravity(Gravity.CENTER_VERTICAL);
		layoutButton.setBackgroundResource(R.drawable.button_light_ripple);
		// `setElevation` exists only from API 21, so older devices get a flat row.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			layoutButton.setElevation(iPaddsDp);
		layoutButton.setOrientation(LinearLayout.HORIZONTAL);
		layoutButton.setPadding(iMarginDp, iMarginDp, iMarginDp, iMarginDp);
		layoutButton.setOnClickListener(this);
		// The row view is the map key, so each call adds a separate entry and the click handler
		// finds the action from the tapped view.
		this._buttonActions.put(layoutButton, action);
		this._layoutContent.addView(layoutButton);

		ImageView imageIcon = new ImageView(this._activity);
		LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(iIconDp, iIconDp);
		imageIcon.setLayoutParams(iconParams);
		imageIcon.setAdjustViewBounds(true);
		imageIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		// The icon is loaded into the view by the candidate's friend or group.
		candidate._friendOrGroup.getIcon(imageIcon, true);
		layoutButton.addView(imageIcon);

		LinearLayout layoutText = new LinearLayout(this._activity);
		LinearLayout.LayoutParams layTextParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutText.setLayoutParams(layTextParams);
		layoutText.setOrientation(LinearLayout.VERTICAL);
		layoutButton.addView(layoutText);

		TextView textTitle = new TextView(this._activity);
		textTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textTitle.setPadding(iMarginDp, 0, iMarginDp, 0);
		textTitle.setTextColor(ContextCompat.getColor(
				this._activity, R.color.normalText));
		textTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
		textTitle.setTypeface(Typeface.DEFAULT_BOLD);
		textTitle.setText(candidate._friendOrGroup.getName());
		layoutText.addView(textTitle);

		TextView textBalance = new TextView(this._activity);
		textBalance.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		textBalance.setPadding(iMarginDp, 0, iMarginDp, 0);
		textBalance.setTextColor(ContextCompat.getColor(
				this._activity, R.color.itemSecondText));
		textBalance.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
		textBalance.setTypeface(Typeface.DEFAULT);
		// The balance is formatted with the default currency of the account that owns the friend
		// or group.
		textBalance.setText(candidate._friendOrGroup.getAccount().getDefaultCurrency().formatPrice(candidate._balance));
		layoutText.addView(textBalance);
	}

}
