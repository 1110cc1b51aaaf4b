/*
 * Shows a cancelable themed dialog that lists subtitles, separators and ContextualButtons in one
 * content layout, in the order they are added, with each button mapped to an integer action. A
 * caller constructs it, can set an OnContextualClickListener, adds rows and then calls show.
 * Tapping a button reports its action together with the extra object given at construction, then
 * dismisses the dialog. Spacing of subtitles and separators depends on whether a button has
 * already been added, so the order of the add calls changes the layout.
 */
package com.vellavel.lib.gui;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("deprecation")
public class DlgContextual implements View.OnClickListener
{
    /**
     * Contextual click listener
     */
    public interface OnContextualClickListener
    {
        /**
         * action is the value passed to addButton for the tapped row; extra is the object given to
         * the constructor, the same for every button.
         */
        void onContextualClick(int action, Object extra);
    }

    protected Activity             _activity;
    protected LinearLayout         _layoutContent;
    private Dialog                 _dialog;
    protected TextView             _title;
    protected OnContextualClickListener _listener      = null;
    /**
     * Keys are the ContextualButton instances, looked up by onClick. Whether the map is empty
     * tells the add methods if any button exists yet.
     */
    protected Map<View, Integer>   _buttonActions      = new HashMap<>();
    protected Object               _object;

    public DlgContextual(Activity activity, int title, Object extra)
    {
        // Title id 0 maps to null, which hides the title view.
        init(activity, title != 0 ? activity.getString(title) : null, extra);
    }

    public DlgContextual(Activity activity, String title, Object extra)
    {
        init(activity, title, extra);
    }

    private void init(Activity activity, String title, Object extra)
    {
        TypedValue outValue = new TypedValue();
        // Resolves the theme attribute to a style resource id that becomes the dialog's theme;
        // true follows references down to the final resource.
        activity.getTheme().resolveAttribute(R.attr.dialogBackgroundStyle, outValue, true);

        _dialog = new Dialog(activity, outValue.resourceId);
        _dialog.setContentView(R.layout.dlg_contextual);
        _dialog.setCancelable(true);
        _activity = activity;
        _object = extra;
        _title = (TextView) _dialog.findViewById(R.id.title);
        if (title == null)
            _title.setVisibility(View.GONE);
        else
            _title.setText(title);
        _layoutContent = (LinearLayout) _dialog.findViewById(R.id.layoutContent);

        WindowManager.LayoutParams params = _dialog.getWindow().getAttributes();
        // A dim amount of 0.85 darkens the content behind strongly; it applies together with
        // FLAG_DIM_BEHIND added below.
        params.dimAmount = 0.85f;
        _dialog.getWindow().setAttributes(params);
        // Resize mode lets the dialog window shrink when the soft keyboard opens.
        _dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        _dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void setOnClickListener(OnContextualClickListener listener)
    {
        _listener = listener;
    }

    public void addSubtitle(int text)
    {
        // Id 0 still adds a subtitle line, just with empty text.
        addSubtitle(text != 0 ? _activity.getString(text) : "");
    }

    public void addSubtitle(String text)
    {
        // Get size for paddings
        DisplayMetrics metrics = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 5 dp in pixels: on a density 2.0 screen margin is 10 px, so a subtitle after buttons
        // gets 30 px top padding.
        int margin = (int) (metrics.density * 5f);

        // Create view
        TextView textView = new TextView(_activity);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // A subtitle before any button gets no top padding; once buttons exist, three margins
        // separate the new group from the rows above.
        if (_buttonActions.isEmpty())
            textView.setPadding(margin, 0, margin, 0);
        else
            textView.setPadding(margin, margin * 3, margin, 0);
        textView.setTextColor(_activity.getResources().getColor(R.color.normalText));
        // Unit 2 is TypedValue.COMPLEX_UNIT_SP, so the 20 scales with the user's font size
        // setting.
        textView.setTextSize(2, 20.0f);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setText(text);
        _layoutContent.addView(textView);
    }

    public void addSeparator()
    {
        // Get size for paddings
        DisplayMetrics metrics = new DisplayMetrics();
        _activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int margin = (int) (metrics.density * 5f);

        // Create view
        ContextualSeparator separator = new ContextualSeparator(_activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only after a button exists does the separator get spacing: three margins above and two
        // below, 15 dp and 10 dp.
        if (!_buttonActions.isEmpty())
            layoutParams.setMargins(0, margin * 3, 0, margin * 2);
        separator.setLayoutParams(layoutParams);
        _layoutContent.addView(separator);
    }

    public void addButton(int action, int imageRes, int primaryRes, int secondaryRes)
    {
        // Secondary id 0 becomes empty text, which ContextualButton hides.
        addButton(action, imageRes, primaryRes, secondaryRes != 0 ? _activity.getString(secondaryRes) : "");
    }

    public void addButton(int action, int imageRes, int primaryRes, String secondaryText)
    {
        // Create view
        ContextualButton contextualButton = new ContextualButton(_activity, imageRes, primaryRes, secondaryText);
        // The button itself is the key because ContextualButton forwards itself as v to onClick.
        _buttonActions.put(contextualButton, action);
        _layoutContent.addView(contextualButton);
        contextualButton.setOnClickListener(this);
    }

    public void show()
    {
        _dialog.show();
    }

    @Override
    public void onClick(View v)
    {
        // Without a listener the tap is ignored, but the dialog is still dismissed below.
        if (_listener != null)
        {
            // v is the tapped ContextualButton, so the map returns the action registered for it in
            // addButton.
            Integer action = _buttonActions.get(v);
            _listener.onContextualClick(action, _object);
        }

        // Close dialog
        _dialog.dismiss();
    }
}
