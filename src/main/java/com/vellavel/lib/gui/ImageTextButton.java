/*
 * Compound button with an optional image and optional text, inflated into a FrameLayout. Both
 * parts start hidden and become visible only when set to a non-empty value. When built from XML,
 * initAttributes runs after init and applies image, text, enabled state, image margins and the
 * light style. The background depends on two flags, light and enabled. Both setEnabled and
 * setLight reapply it, and the disabled background wins over the light or dark choice. Clicks on
 * the inner background reach the stored listener only while the button is enabled, with this
 * button as the source.
 */
package com.vellavel.lib.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ImageTextButton extends FrameLayout implements View.OnClickListener {
    private OnClickListener _clickListener;
    private LinearLayout _layoutBackground;
    private ImageView _imageView;
    private TextView _textView;
    /**
     * Chooses the light ripple background and text colour; setEnabled reads it when choosing a
     * background.
     */
    private boolean _light = false;
    /**
     * In light style, chooses normalText instead of primary500 for the text; it has no effect in
     * dark style.
     */
    private boolean _textIsValue = false;

    public ImageTextButton(Context context) {
        super(context);
        init();
    }

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first, because initAttributes calls setters that use the views it finds.
        init();
        initAttributes(attrs);
    }

    public void init()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.image_text_button, this);

        _layoutBackground = (LinearLayout) findViewById(R.id.layoutBackground);
        _imageView = (ImageView) findViewById(R.id.image);
        _textView = (TextView) findViewById(R.id.text);

        // Both stay hidden until a setter supplies content, so a button with neither shows only
        // its background.
        _imageView.setVisibility(View.GONE);
        _textView.setVisibility(View.GONE);

        _layoutBackground.setOnClickListener(this);
    }



    public void initAttributes(AttributeSet attrs) {
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ImageTextButton);
        setImage(a.getDrawable(R.styleable.ImageTextButton_image));
        setText(a.getString(R.styleable.ImageTextButton_text));
        // This runs while _light is still false, so an enabled button first gets the dark ripple;
        // setLight below applies the right background.
        setEnabled(a.getBoolean(R.styleable.ImageTextButton_enabled, true));

        // Custom image padding.
        int imagePadding = (int) a.getDimension(R.styleable.ImageTextButton_imagePadding, 0);
        if (imagePadding > 0) {
            // Copies the current width and height into LinearLayout params, then applies the same
            // margin on all four sides.
            LinearLayout.LayoutParams currentParams = new LinearLayout.LayoutParams(_imageView.getLayoutParams());
            currentParams.setMargins(imagePadding, imagePadding, imagePadding, imagePadding);
            _imageView.setLayoutParams(currentParams);
        }

        // Light button?
        _light = a.getBoolean(R.styleable.ImageTextButton_light, false);
        _textIsValue = a.getBoolean(R.styleable.ImageTextButton_textIsValue, false);
        setLight(_light);

        // A TypedArray must be recycled once its values have been read.
        a.recycle();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        _imageView.setEnabled(enabled);
        // When disabled, the background ignores the light flag.
        if (enabled)
        {
            if (_light)
                _layoutBackground.setBackgroundResource(R.drawable.button_light_ripple);
            else
                _layoutBackground.setBackgroundResource(R.drawable.button_ripple);
        }
        else
            _layoutBackground.setBackgroundResource(R.drawable.button_background_disabled);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Returns the last text set, even while the text view is hidden.
     */
    public String getText() { return _textView.getText().toString(); }

    public void setText(String text) {
        if (text == null || text.length() == 0)
            _textView.setVisibility(View.GONE);
        else {
            _textView.setText(text);
            _textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Id 0 hides the text, like a null or empty string.
     */
    public void setText(int id) { if (id == 0) _textView.setVisibility(View.GONE); else { _textView.setText(id); _textView.setVisibility(View.VISIBLE); } }

    public void setImage(int id) {
        if (id == 0)
            _imageView.setVisibility(View.GONE);
        else {
            _imageView.setImageResource(id);
            _imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Unlike the other overloads, this one never hides the image; any uri is shown without
     * checking.
     */
    public void setImage(Uri uri) {
        _imageView.setImageURI(uri);
        _imageView.setVisibility(View.VISIBLE);
    }

    public void setImage(String currentImage) {
        // Looks up a drawable by resource name in the app's package; an unknown name returns 0 and
        // hides the image.
        int imageRes = getResources().getIdentifier(currentImage, "drawable", getContext().getPackageName());
        if (imageRes == 0)
            _imageView.setVisibility(View.GONE);
        else {
            _imageView.setImageResource(imageRes);
            _imageView.setVisibility(View.VISIBLE);
        }
    }

    public void setImage(Drawable drawable) {
        if (drawable == null)
            _imageView.setVisibility(View.GONE);
        else {
            _imageView.setImageDrawable(drawable);
            _imageView.setVisibility(View.VISIBLE);
        }
    }

    public void setLight(boolean light) {
        _light = light;
        if (light) {
            _layoutBackground.setBackgroundResource(R.drawable.button_light_ripple);
            if (_textIsValue)
                _textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.normalText));
            else
                _textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.primary500));
        } else {
            _layoutBackground.setBackgroundResource(R.drawable.button_ripple);
            _textView.setTextColor(ContextCompat.getColor(this.getContext(), R.color.primary0));
        }
        // Checked after the light or dark background is set, so a disabled button keeps the
        // disabled background.
        if (!isEnabled())
            _layoutBackground.setBackgroundResource(R.drawable.button_background_disabled);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        _clickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Also checks isEnabled because the inner background still receives taps while disabled.
        if (_clickListener != null && isEnabled())
            _clickListener.onClick(this);
    }
}
