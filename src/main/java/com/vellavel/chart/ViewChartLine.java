/*
 * Renders a list of values as a line chart inside a custom view, with a dot at each value,
 * gradient-filled areas between the line and the zero line, and optional vertical separators.
 * setValues stores the list, and prepareData derives a value range that always contains zero;
 * invalidate then drops the cached bitmap. onDraw rebuilds the bitmap through drawBitmap only when
 * the view size changed or the cache was dropped, and then copies it to the canvas. getPos maps
 * values to y pixels from that range and from _drawRect, which only drawBitmap sets, so
 * getPositionAt gives meaningful positions only after a render.
 */
package com.vellavel.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.vellavel.abcbacore.AppAbcba;
import com.vellavel.abcbacore.R;
import com.vellavel.abcbacore.helper.Log;

import java.util.Iterator;
import java.util.List;

public class ViewChartLine extends ViewChartBase {

    /**
     * One chart point: _value sets its height and _separatorBefore adds a vertical separator
     * before it. _object is never read by this class; it comes back with the Value that
     * getPositionAt returns.
     */
    public class Value {
        public Object _object = null;
        public float _value = 0;
        public boolean _separatorBefore = false;
    }

    /**
     * Value is a non-static inner class, so each instance needs an enclosing ViewChartLine; this
     * factory supplies it.
     */
    public Value getNewValue() {
        return new Value();
    }

    /**
     * Stored by reference in setValues, so later changes to the list show only after prepareData
     * and invalidate.
     */
    private List<Value> _values = null;
    // draw region excluding padding
    private Rect _drawRect = new Rect(0, 0, 0, 0);
    /**
     * Source and destination rectangle for copying the cached bitmap in onDraw; it is sized only
     * in drawBitmap().
     */
    private Rect _viewRect = new Rect(0, 0, 0, 0);

    private Paint _paintLine = new Paint();
    private Paint _paintDarkLine = new Paint();

    private Paint _paintPointOutline = new Paint();
    private Paint _paintPointDarkOutline = new Paint();
    private Paint _paintPointPositive = new Paint();
    private Paint _paintPointNegative = new Paint();

    private Paint _paintAxis = new Paint();
    private Paint _paintSeparator = new Paint();

    private Paint _paintPositiveArea = new Paint();
    private Paint _paintNegativeArea = new Paint();

    /**
     * Reused across renders; each drawBitmap call rewinds them so shapes don't pile up.
     */
    private Path _pathLine = new Path();
    private Path _pathArea = new Path();
    private Path _pathPositivePoint = new Path();
    private Path _pathNegativePoint = new Path();
    private Path _pathSeparators = new Path();

    private RectF _rectF = new RectF(0, 0, 0, 0);

    /**
     * Full colors for the dots and for the far end of the area gradients; the transparent variants
     * sit at the zero line.
     */
    private int _positiveColor;
    private int _negativeColor;
    private int _positiveColorTransparent;
    private int _negativeColorTransparent;

    /**
     * After prepareData, _max is at least 0 and _min at most 0, so the zero line always lies
     * inside the chart.
     */
    private double _min, _max;

    /**
     * Cache key and cache: drawBitmap() rerenders only when the view size differs from these or
     * the bitmap was cleared.
     */
    private int _currentWidth = 0;
    private int _currentHeight = 0;
    private Bitmap _currentBitmap = null;

    /**
     * Pixel inset on every side of the plot; getPos adds it directly as the top offset.
     */
    static final int PADDING = 10;

    public ViewChartLine(Context context) {
        super(context);
        init();
    }

    public ViewChartLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        _paintLine.setColor(Color.WHITE);
        _paintLine.setStyle(Paint.Style.STROKE);
        _paintLine.setStrokeWidth(6);
        _paintLine.setAntiAlias(true);

        _paintDarkLine.setColor(Color.BLACK);
        _paintDarkLine.setStyle(Paint.Style.STROKE);
        _paintDarkLine.setStrokeWidth(3);
        _paintDarkLine.setAntiAlias(true);

        _paintPointOutline.setColor(Color.WHITE);
        _paintPointOutline.setStyle(Paint.Style.STROKE);
        _paintPointOutline.setStrokeWidth(4);
        _paintPointOutline.setAntiAlias(true);

        _paintPointDarkOutline.setColor(Color.BLACK);
        _paintPointDarkOutline.setStyle(Paint.Style.STROKE);
        _paintPointDarkOutline.setStrokeWidth(2);
        _paintPointDarkOutline.setAntiAlias(true);

        _positiveColor = ContextCompat.getColor(getContext(), R.color.positiveValue);
        _negativeColor = ContextCompat.getColor(getContext(), R.color.negativeValue);

        _positiveColorTransparent = ContextCompat.getColor(getContext(), R.color.positiveValueTransparent);
        _negativeColorTransparent = ContextCompat.getColor(getContext(), R.color.negativeValueTransparent);

        _paintPointPositive.setColor(_positiveColor);
        _paintPointPositive.setStyle(Paint.Style.FILL);

        _paintPointNegative.setColor(_negativeColor);
        _paintPointNegative.setStyle(Paint.Style.FILL);

        _paintPositiveArea.setStyle(Paint.Style.FILL);
        _paintNegativeArea.setStyle(Paint.Style.FILL);

        _paintAxis.setColor(0xFF606060);
        _paintAxis.setStyle(Paint.Style.STROKE);
        _paintAxis.setStrokeWidth(3);

        _paintSeparator.setColor(0x80606060);
        _paintSeparator.setStyle(Paint.Style.STROKE);
        _paintSeparator.setStrokeWidth(1);
    }

    /**
     * Finds the value nearest to a touch and writes its pixel position to point[0] and point[1];
     * returns null with fewer than two values. A negative y selects by x alone.
     */
    public Value getPositionAt(float x, float y, int[] point) {
        if (_values != null && _values.size() > 1) {
            int limit = _values.size() - 1;
            // Both operands are ints, so step is the whole-pixel spacing, the same one drawBitmap
            // uses.
            float step = _drawRect.width() / limit;
            // Adding half a step rounds to the nearest column: with left 10, step 50 and x 80,
            // (70+25)/50 = 1.9 gives index 1, the point at x 60.
            int index = (int)((x-_drawRect.left + step/2)/(step));
            if (index > limit)
                index = limit;
            else if (index < 0)
                index = 0;
            if (!(y < 0)) {
                float deltaX = index*step + _drawRect.left - x;
                float deltaY = getPos(_values.get(index)._value) - y;
                // Squared distances compare the same way as real ones, so no square root is taken.
                float distance, startDistance = deltaX*deltaX + deltaY*deltaY;
                float lastDistance = startDistance;
                float bestDistance = startDistance;
                int best = index;
                // walk right while the distance keeps shrinking
                boolean closer = true;
                int right = index;
                // The walk stops after the first step where the distance grows, so each side finds
                // a local minimum, not necessarily the global one.
                while (closer && right < limit) {
                    right++;
                    deltaX = right*step + _drawRect.left - x;
                    deltaY = getPos(_values.get(right)._value) - y;
                    distance = deltaX*deltaX + deltaY*deltaY;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = right;
                    }
                    closer = distance < lastDistance;
                    lastDistance = distance;
                }
                // then walk left from the start point
                closer = true;
                // Reset so the left walk compares against the start point, not the last point of
                // the right walk.
                lastDistance = startDistance;
                int left = index;
                while (closer && left > 0) {
                    left--;
                    deltaX = left*step + _drawRect.left - x;
                    deltaY = getPos(_values.get(left)._value) - y;
                    distance = deltaX*deltaX + deltaY*deltaY;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = left;
                    }
                    closer = distance < lastDistance;
                    lastDistance = distance;
                }
                point[0] = (int)(_drawRect.left +step*best);
                point[1] = (int)(getPos(_values.get(best)._value));
                return _values.get(best);
            } else {
                point[0] = (int)(_drawRect.left + step*index);
                point[1] = (int)(getPos(_values.get(index)._value));
                return _values.get(index);
            }
        } else {
            return null;
        }
    }

    /**
     * Replaces the data, recomputes the range and drops the cached bitmap so the next draw shows
     * the new values.
     */
    public void setValues(List<Value> values, AppAbcba app) {
        setApp(app);
        _values = values;
        prepareData();
        invalidate();
    }

    public List<Value> getValues() {
        return _values;
    }

    public void prepareData() {
        // With fewer than two values the view hides itself and _min and _max keep their old
        // values.
        if (_values.size() < 2) {
            setVisibility(GONE);
            return;
        }
        setVisibility(VISIBLE);
        _max = _min = (double)_values.get(0)._value;
        for(Value v : _values) {
            double value = (double)v._value;
            if (value > _max)
                _max = value;
            if (value < _min)
                _min = value;
        }
        // Clamping pulls zero into the range: values 3, 8, 5 give 3..8, widened to 0..8.
        _max = Math.max(_max, 0.0);
        _min = Math.min(_min, 0.0);
    }

    @Override
    public void invalidate() {
        _currentBitmap = null;
        super.invalidate();
    }

    public int measureWidth(int measureSpec, int secondSpec) {
        // Prefers a width 2.5 times the size in the height spec, resolved against the width spec
        // by getMeasure.
        int secondSize = View.MeasureSpec.getSize(secondSpec);
        return getMeasure(measureSpec, (int)(secondSize*2.5));
    }

    public int measureHeight(int measureSpec, int secondSpec) {
        // Here measureSpec is the width spec: the preferred height is the width size divided by
        // 2.5, resolved against the height spec in secondSpec.
        int specSize = View.MeasureSpec.getSize(measureSpec);
        return getMeasure(secondSpec, (int)(specSize/2.5));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both helpers get the specs in width, height order. Example: width EXACTLY 500 and height
        // AT_MOST 400 give 500 by 200.
        setMeasuredDimension(
            measureWidth(widthMeasureSpec, heightMeasureSpec),
            measureHeight(widthMeasureSpec, heightMeasureSpec));
    }

    private int getMeasure(int measureSpec, int defaultSize) {
        int result;
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int specMode = View.MeasureSpec.getMode(measureSpec);
        // AT_MOST caps the preferred size at the spec size, EXACTLY uses the spec size, and any
        // other mode uses the preferred size.
        if (specMode == View.MeasureSpec.AT_MOST) {
            result = Math.min(defaultSize, specSize);
        } else if (specMode == View.MeasureSpec.EXACTLY) {
            result = specSize;
        } else {
            result = defaultSize;
        }
        return(result);
    }

    /**
     * Renders into a new ARGB bitmap of the given size, keeps it and its size as the cache, and
     * returns it; with fewer than two values the bitmap stays blank. Each area section is filled
     * when it closes, then axes and separators, line, dots and outlines follow, so later layers
     * cover earlier ones. dark picks the black, thinner line and outlines.
     */
    public Bitmap drawBitmap(int width, int height, boolean dark) {
        _currentWidth = width;
        _currentHeight = height;
        _currentBitmap = Bitmap.createBitmap(_currentWidth, _currentHeight, Bitmap.Config.ARGB_8888);
        if (_values.size() < 2)
            return _currentBitmap;
        Bitmap bitmap = _currentBitmap;
        Canvas canvas = new Canvas(bitmap);
        // getPositionAt and getPos later rely on these bounds.
        _drawRect.top = PADDING;
        _drawRect.left = PADDING;
        _drawRect.right = (_currentWidth - PADDING);
        _drawRect.bottom = (_currentHeight - PADDING);

        _rectF.left = (float)_drawRect.left;
        _rectF.top = (float)_drawRect.top;
        _rectF.right = (float)_drawRect.right;
        _rectF.bottom = (float)_drawRect.bottom;

        float x = _drawRect.left;
        // vertical position of the zero line
        float zeroY = getPos(0.0);
        float y, lastY = zeroY;
        // With integer division the last value lands at or before the right edge.
        float w1 = _drawRect.width()/(_values.size()-1);
        float halfStep = w1/2;

        // Each gradient runs from transparent at the zero line to the full color at the lowest or
        // highest value.
        Shader bottomSideShaderNegative = new LinearGradient(
            0F, zeroY,
            0F, getPos(_min),
            _negativeColorTransparent,
            _negativeColor,
            Shader.TileMode.CLAMP);

        Shader topSideShaderPositive = new LinearGradient(
            0F, zeroY,
            0F, getPos(_max),
            _positiveColorTransparent,
            _positiveColor,
            Shader.TileMode.CLAMP);

        _paintNegativeArea.setShader(bottomSideShaderNegative);
        _paintPositiveArea.setShader(topSideShaderPositive);

        _pathPositivePoint.rewind();
        _pathNegativePoint.rewind();
        _pathLine.rewind();
        _pathArea.rewind();
        _pathSeparators.rewind();

        // positive tracks which side of the zero line the open area section is on; a smaller y
        // means a higher value.
        boolean first = true;
        boolean positive = true;

        // line width based on the available width per value
        // keep some space between points
        int lineWidth = (int)(width / (_values.size() * 2.5));
        lineWidth = Math.min(lineWidth, 6);

        // not more than 1/15 of the height
        lineWidth = Math.min(lineWidth, height/15);

        _paintLine.setStrokeWidth(lineWidth);
        _paintDarkLine.setStrokeWidth(lineWidth/2);
        _paintPointOutline.setStrokeWidth(lineWidth*2/3);
        _paintPointDarkOutline.setStrokeWidth(lineWidth/3);

        Iterator<Value> iterator = _values.iterator();
        while (iterator.hasNext()) {
            Value v = iterator.next();
            float value = v._value;
            y = getPos(value);
            // The dot color follows direction: a point lower on screen than the previous one (the
            // value fell) is negative. The first point is compared with the zero line. lineWidth
            // doubles as the dot radius.
            if (y > lastY) {
                _pathNegativePoint.addCircle(x, y, lineWidth, Path.Direction.CW);
            } else {
                _pathPositivePoint.addCircle(x, y, lineWidth, Path.Direction.CW);
            }
            if (v._separatorBefore) {
                // The separator spans the full bitmap height, half a step left of this point,
                // midway to the previous one.
                float x1 = x - halfStep;
                _pathSeparators.moveTo(x1, 0);
                _pathSeparators.lineTo(x1, _currentHeight);
            }
            if (first) {
                _pathLine.moveTo(x, y);
                _pathArea.moveTo(x, zeroY);
                _pathArea.lineTo(x, y);
                // A first point exactly on zero counts as negative.
                positive = y < zeroY;
                first = false;
            } else {
                _pathLine.lineTo(x, y);
                // A point exactly on zero closes the section there; the next point sets the side
                // of the new section.
                if (y == zeroY) {
                    _pathArea.lineTo(x, y);
                    if (positive) {
                        // add upper
                        canvas.drawPath(_pathArea, _paintPositiveArea);
                    } else {
                        // add lower
                        canvas.drawPath(_pathArea, _paintNegativeArea);
                    }
                    _pathArea.rewind();
                    _pathArea.moveTo(x, y);
                } else
                if ((lastY >= zeroY && y > zeroY) || (lastY <= zeroY && y < zeroY)) {
                    // same side, no crossing of the zero line
                    positive = y < zeroY;
                    _pathArea.lineTo(x, y);
                } else {
                    // segment crosses the zero line
                    float x0 = x - w1;
                    float y0 = lastY;
                    // a and b are the intercept and slope of y = a + b*x through (x0, y0) and (x,
                    // y), and crossX solves it at zeroY. Example: x0 10, x 60, y0 40, y 140, zeroY
                    // 90 give b 2, a 20, crossX 35.
                    float a = (y0*x - y*x0)/w1;
                    float b = (y - y0)/w1;
                    float crossX = (zeroY - a)/b;

                    // The fill closes the contour back to its start on the zero line, so ending at
                    // the crossing seals this section.
                    _pathArea.lineTo(crossX, zeroY);
                    if (positive) {
                        // add upper
                        canvas.drawPath(_pathArea, _paintPositiveArea);
                    } else {
                        // add lower
                        canvas.drawPath(_pathArea, _paintNegativeArea);
                    }
                    _pathArea.rewind();
                    // The next section starts at the crossing, on the other side.
                    _pathArea.moveTo(crossX, zeroY);
                    _pathArea.lineTo(x, y);
                    positive = y < zeroY;
                }

                if (!iterator.hasNext()) {
                    // add section
                    _pathArea.lineTo(x, zeroY);
                    if (positive) {
                        // add upper
                        canvas.drawPath(_pathArea, _paintPositiveArea);
                    } else {
                        // add lower
                        canvas.drawPath(_pathArea, _paintNegativeArea);
                    }
                }
            }
            lastY = y;
            x += w1;
        }
        // Vertical axis at the plot's left edge and horizontal axis at zero, both spanning the
        // whole bitmap.
        canvas.drawLine((float)_drawRect.left, 0, (float)_drawRect.left, _currentHeight, _paintAxis);
        canvas.drawLine(0, zeroY, _currentWidth, zeroY, _paintAxis);
        canvas.drawPath(_pathSeparators, _paintSeparator);
        if (dark) {
            canvas.drawPath(_pathLine, _paintDarkLine);
            canvas.drawPath(_pathPositivePoint, _paintPointPositive);
            canvas.drawPath(_pathNegativePoint, _paintPointNegative);
            // Outlines come after the fills so each dot gets a ring on top.
            canvas.drawPath(_pathPositivePoint, _paintPointDarkOutline);
            canvas.drawPath(_pathNegativePoint, _paintPointDarkOutline);
        } else {
            canvas.drawPath(_pathLine, _paintLine);
            canvas.drawPath(_pathPositivePoint, _paintPointPositive);
            canvas.drawPath(_pathNegativePoint, _paintPointNegative);
            canvas.drawPath(_pathPositivePoint, _paintPointOutline);
            canvas.drawPath(_pathNegativePoint, _paintPointOutline);
        }
        return _currentBitmap;
    }

    /**
     * Always renders in dark style. A bitmap made by the public drawBitmap at the view's current
     * size is reused as it is.
     */
    protected void drawBitmap() {
        if (_values.size() < 2)
            return;
        if ((getWidth() != _currentWidth)
            || (getHeight() != _currentHeight)
            || _currentBitmap == null) {
            _currentWidth = getWidth();
            _currentHeight = getHeight();
            // Resized so the copy in onDraw covers the bitmap built next.
            _viewRect.right = _currentWidth;
            _viewRect.bottom = _currentHeight;
            drawBitmap(_currentWidth, _currentHeight, true);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any exception during rendering or copying is logged with its message, and the frame is
        // left without the chart.
        try {
            drawBitmap();
            canvas.drawBitmap(_currentBitmap, _viewRect, _viewRect, null);
        } catch (Exception e) {
            Log.add("Exception while drawing ViewChartLine: " + e.getMessage());
        }
    }

    /**
     * Linear map: _max lands at PADDING and _min at PADDING plus the plot height. Example: with
     * range -5..10 and plot height 130, 0 maps to 10 + 10*130/15 ≈ 96.7. After prepareData, _max
     * equals _min only when every value is zero, and then all points sit mid-height.
     */
    private float getPos(double value) {
        if (_max == _min)
            return PADDING + _drawRect.height()/2f;
        return (float)(PADDING + (_max - value)*_drawRect.height()/(_max - _min));
    }

}
