/*
 * Draws a TextView's text turned a quarter turn counter-clockwise, so it reads from bottom to top.
 * Measuring runs with the width and height constraints swapped, and drawing rotates the canvas so
 * the normal horizontal text layout fits the swapped bounds.
 */
package com.vellavel.abcbacore.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

public class VerticalTextView extends TextView {
    public VerticalTextView(Context context)
    {
        super(context);
    }

    public VerticalTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public VerticalTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Passing the height spec as the width lets the text lay out along the view's vertical
        // side.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The measured size is swapped back so the view reports its rotated size.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        Layout layout = getLayout();

        if (layout == null)
            return;

        try {
            TextPaint paint = getPaint();
            paint.setColor(getCurrentTextColor());
            paint.drawableState = getDrawableState();

            canvas.save();
            // Moving the origin to the bottom edge before the -90 degree rotation keeps the
            // rotated text inside the view.
            canvas.translate(0, getHeight());
            canvas.rotate(-90);
            canvas.translate(getCompoundPaddingLeft(), getExtendedPaddingTop());

            layout.draw(canvas);

            canvas.restore();
        }
        catch (Exception ignored) {
        }
    }
}
