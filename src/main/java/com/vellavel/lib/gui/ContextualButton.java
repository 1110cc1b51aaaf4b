/*
 * Builds a compound row of an image with a primary and a secondary line of text, inflated from a
 * layout, and passes clicks on its inner background to one registered listener with this button as
 * the source. The three constructors turn string resource ids into text, with 0 meaning none, and
 * all lead into the same init. There, null or empty text hides the matching line.
 */
package com.vellavel.lib.gui;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ContextualButton extends LinearLayout implements View.OnClickListener {
	private LinearLayout _layoutBackground;
	private ImageView _image;
	private TextView _textPrimary;
	private TextView _textSecondary;
	/**
	 * Receives clicks forwarded by onClick; it is set only through the overridden
	 * setOnClickListener.
	 */
	View.OnClickListener _listener;

	public ContextualButton(Activity activity, int imageRes, int primaryRes, int secondaryRes) {
		super(activity);
		// A resource id of 0 becomes an empty string, which init treats like null and hides that
		// line.
		securedInit(activity, imageRes, primaryRes != 0 ? activity.getString(primaryRes) : "", secondaryRes != 0 ? activity.getString(secondaryRes) : "");
	}

	public ContextualButton(Activity activity, int imageRes, int primaryRes, String secondaryText) {
		super(activity);
		securedInit(activity, imageRes, primaryRes != 0 ? activity.getString(primaryRes) : "", secondaryText);
	}

	public ContextualButton(Activity activity, int imageRes, String primaryText, String secondaryText) {
		super(activity);
		securedInit(activity, imageRes, primaryText, secondaryText);
	}

	/**
	 * Any Exception or OutOfMemoryError from inflation or setup is printed and dropped, so the
	 * constructor still returns even if the view fields were never assigned.
	 */
	private void securedInit(Activity activity, int imageRes, String primaryText, String secondaryText) {
		try {
			init(activity, imageRes, primaryText, secondaryText);
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oom) {
			oom.printStackTrace();
		}
	}

	private void init(Activity activity, int imageRes, String primaryText, String secondaryText) {

		// Inflating with this as the root attaches the layout's views as children, which the
		// findViewById calls below then look up.
		activity.getLayoutInflater().inflate(R.layout.contextual_button, this);

		_layoutBackground = (LinearLayout) findViewById(R.id.layoutBackground);
		_image = (ImageView) findViewById(R.id.image);
		_textPrimary = (TextView) findViewById(R.id.textPrimary);
		_textSecondary = (TextView) findViewById(R.id.textSecondary);

		// The inner background, not this view, holds the click handler, so taps arrive in onClick
		// here.
		_layoutBackground.setOnClickListener(this);
		_image.setImageResource(imageRes);

		if (primaryText != null && !primaryText.isEmpty()) {
			_textPrimary.setVisibility(VISIBLE);
			_textPrimary.setText(primaryText);
		} else
			_textPrimary.setVisibility(GONE);

		if (secondaryText != null && !secondaryText.isEmpty()) {
			_textSecondary.setVisibility(VISIBLE);
			_textSecondary.setText(secondaryText);
		} else
			_textSecondary.setVisibility(GONE);
	}

	@Override
	public void setOnClickListener(View.OnClickListener l) {
		// Stores the listener instead of calling super, so only clicks on the background reach it,
		// by way of onClick.
		_listener = l;
	}

	@Override
	public void onClick(View v) {
		// Passes this rather than v, so the listener sees the whole button and not its inner
		// background.
		if (_listener != null)
			_listener.onClick(this);
	}
}
