/*
 * Draws a list of floats as a bar chart with rounded bar ends. Bars above a zero baseline are
 * green and bars below it are red, each filled with a gradient that fades toward the baseline.
 * setValues stores the list, prepareData finds the value range and hides the view when there are
 * fewer than two values, and invalidate discards the cached bitmap. onDraw calls drawBitmap, which
 * renders the chart into an off-screen bitmap only when that cache is missing or the view size
 * changed, then copies it to the screen. getPos maps each value to a y pixel.
 */
package com.vellavel.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

public class ViewChartBar extends View
{
	// *****************************************************************************************************
	static final int PADDING = 10;
	
	// *****************************************************************************************************
	private List<Float> _values;
	/**
	 * Area the bars are scaled into: the view inset by PADDING on every side, recomputed each time
	 * the bitmap is rebuilt.
	 */
	private Rect _drawRect = new Rect(0, 0, 0, 0);
	/**
	 * Whole-view rectangle, used as both source and destination when the cached bitmap is copied
	 * onto the screen canvas.
	 */
	private Rect _viewRect = new Rect(0, 0, 0, 0);
	/**
	 * Value range for the y axis; prepareData widens it to include zero, so the baseline lies
	 * inside the drawing area.
	 */
	private double _max;
	private double _min;
	
	private Paint _paintLine = new Paint();
	private Paint _paintPoint = new Paint();
	private Paint _paintAxis = new Paint();
	private Paint _paintPositiveArea = new Paint();
	private Paint _paintNegativeArea = new Paint();
	private Path _pathValue = new Path();
	private RectF _rectF = new RectF(0,0,0,0);
	
	/**
	 * Size the cached bitmap was built for; a mismatch with the current view size makes drawBitmap
	 * rebuild it.
	 */
	private int _currentWidth = 0;
	private int _currentHeight = 0;
	private Bitmap _currentBitmap = null;
	
	// *****************************************************************************************************
	public ViewChartBar(Context context)
	{
		super(context);
		init();
	}
	public ViewChartBar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	private void init()
	{
		_paintLine.setColor(Color.WHITE);
		_paintLine.setStyle(Style.STROKE);
		_paintLine.setStrokeWidth(6);
		_paintLine.setAntiAlias(true);
		
		_paintPoint.setColor(Color.WHITE);
		_paintPoint.setStyle(Style.FILL);
		_paintPoint.setAntiAlias(true);
		
		_paintPositiveArea.setStyle(Style.FILL);
		_paintNegativeArea.setStyle(Style.FILL);
		
		_paintAxis.setColor(0xFF606060);
		_paintAxis.setStyle(Style.STROKE);
		_paintAxis.setStrokeWidth(3);
	}
	// *****************************************************************************************************
	public void setValues(List<Float> values)
	{
		_values = values;
		prepareData();
		invalidate();
	}
	public void prepareData()
	{
		// With fewer than two values the view is removed from layout and the range is left
		// untouched; drawBitmap checks the same threshold.
		if (_values.size() < 2)
		{
			setVisibility(View.GONE);
		}
		else
		{
			setVisibility(View.VISIBLE);
			_max  = _values.get(0);
			_min  = _values.get(0);
			for (Float value : _values)
			{
				if (value > _max) _max = value;
				if (value < _min) _min = value;
			}
			// Clamping to zero keeps the baseline in range: values 3, 5, 8 give a range of 0..8
			// rather than 3..8, and -4, -1 give -4..0.
			_max = Math.max(_max, 0);
			_min = Math.min(_min, 0);
		}
	}
	// *****************************************************************************************************
	@Override
	public void invalidate()
	{
		// Clearing the bitmap makes every redraw request, including the one from setValues,
		// rebuild the chart from the current values on the next onDraw.
		_currentBitmap = null;
		super.invalidate();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		// both desired sizes are derived from the measured sizes given by the parent
		int desiredHeight = heightMode != MeasureSpec.EXACTLY ? widthSize / 3 : heightSize;
		// Bars aim for a width three times the height: with a width of 900 and no exact height,
		// the desired height is 300, and an unspecified width becomes three times the given
		// height.
		int desiredWidth = widthMode == MeasureSpec.UNSPECIFIED ? heightSize * 3 : widthSize;
		
		// getMeasure then applies the parent's mode, so an AT_MOST height bound of 200 turns the
		// 300 above into 200.
		int finalWidth = getMeasure(widthMeasureSpec, desiredWidth);
		int finalHeight = getMeasure(heightMeasureSpec, desiredHeight);
		setMeasuredDimension(finalWidth, finalHeight);
	}
	/**
	 * Returns the exact size for EXACTLY, the desired size capped by the bound for AT_MOST, and
	 * the desired size unchanged for UNSPECIFIED.
	 */
	private int getMeasure(int measureSpec, int desiredSize)
	{
		int measureSize = MeasureSpec.getSize(measureSpec);
		int measureMode = MeasureSpec.getMode(measureSpec);
		int finalSize = desiredSize;
	    switch (measureMode)
	    {
		    case MeasureSpec.UNSPECIFIED:
		    {
		    	finalSize = desiredSize;
		    	break;
		    }
		    case MeasureSpec.AT_MOST:
		    {
		    	finalSize = Math.min(desiredSize, measureSize);
		    	break;
		    }
		    case MeasureSpec.EXACTLY:
		    {
		        finalSize = measureSize;
		        break;
		    }
	    }
	    return finalSize;
	}
	// *****************************************************************************************************
	protected void drawBitmap()
	{
		// Rebuilds only when there is something to draw and the cache is stale; otherwise the
		// existing bitmap is reused as is.
		if (_values.size() > 1 && (getWidth() != _currentWidth || getHeight() != _currentHeight || _currentBitmap == null))
		{
			_currentWidth = getWidth();
			_currentHeight = getHeight();
			_viewRect.right = _currentWidth;
			_viewRect.bottom = _currentHeight;
			
			_currentBitmap = Bitmap.createBitmap(_currentWidth, _currentHeight, Bitmap.Config.ARGB_8888);
			Canvas drawCanvas = new Canvas(_currentBitmap);
			
			// l'espace pour dessiner (avec les marges moins)
			_drawRect.top = PADDING;
			_drawRect.left = PADDING;
			_drawRect.right = _currentWidth - PADDING;
			_drawRect.bottom = _currentHeight - PADDING;
			
			float drawPosX = _drawRect.left;
			// drawPosY is the y of value zero: the line every bar starts from and where the
			// horizontal axis is drawn.
			float drawPosY = getPos(0);
			// Both operands are int, so the slot width truncates: a 1000-pixel view gives a
			// 980-wide area and, for 6 values, slots of 163 pixels, leaving 2 pixels unused at the
			// right.
			float stepX = _drawRect.width() / _values.size();
			
			// Each gradient runs vertically from transparent at the baseline to opaque at the
			// lowest or highest value, so a bar grows more solid the further it reaches.
			_paintNegativeArea.setShader(new LinearGradient(0, drawPosY, 0, getPos(_min), 0x00FF0000, 0xFFFF0000, Shader.TileMode.CLAMP));
			_paintPositiveArea.setShader(new LinearGradient(0, drawPosY, 0, getPos(_max), 0x0000FF00, 0xFF00FF00, Shader.TileMode.CLAMP));
			
			for(float value : _values)
			{
				float newPosY = getPos(value);
				// direction places the 20-pixel-high corner oval just inside the bar end, on the
				// baseline side: below the end for positive values, above it for negative ones.
				int direction = value >= 0 ? -20 : 20;
				_pathValue.reset();
				// Each bar starts 5 pixels into its slot at the baseline; arcTo adds a straight
				// side up or down to the oval's left midpoint before the quarter arc, giving a
				// corner radius of 10.
				_pathValue.moveTo(drawPosX + 5, drawPosY);
				_rectF.top = Math.min(newPosY, newPosY - direction);
				_rectF.bottom = Math.max(newPosY, newPosY - direction);
				_rectF.left = drawPosX + 5;
				_rectF.right = _rectF.left + 20;
				if (value >= 0)
				{
					_pathValue.arcTo(_rectF, 180, 90);
				}
				else
				{
					_pathValue.arcTo(_rectF, 180, -90);
				}
				// The second corner oval ends 5 pixels before the slot's right edge; arcTo first
				// draws the flat end of the bar across to it.
				_rectF.left = drawPosX + stepX - 5 - 20;
				_rectF.right = _rectF.left + 20;
				if (value >= 0)
				{
					_pathValue.arcTo(_rectF, -90, 90);
				}
				else
				{
					_pathValue.arcTo(_rectF, 90, -90);
				}
				// The path stays open along the baseline: the fill closes it implicitly, while the
				// white stroke outlines only the sides and the rounded end.
				_pathValue.lineTo(_rectF.right, drawPosY);
				
				if (value >= 0)
				{
					drawCanvas.drawPath(_pathValue, _paintPositiveArea);
				}
				else
				{
					drawCanvas.drawPath(_pathValue, _paintNegativeArea);
				}
				drawCanvas.drawPath(_pathValue, _paintLine);
				
				drawPosX += stepX;
			}
			// dessiner les axes
			drawCanvas.drawLine(_drawRect.left, 0, _drawRect.left, this.getHeight(), _paintAxis);
			// Axes are drawn last so they sit over the bars, spanning the full view along the left
			// padding and the zero line.
			drawCanvas.drawLine(0, drawPosY, this.getWidth(), drawPosY, _paintAxis);
		}
	}
	@Override
	protected void onDraw(Canvas canvas) 
	{
		drawBitmap();
		canvas.drawBitmap(_currentBitmap, _viewRect, _viewRect, null);
	}
	private float getPos(double value)
	{
		// max equals min only when every value is zero, once prepareData has run; everything then
		// maps to the bottom edge instead of dividing by zero.
		if (_max == _min) return _drawRect.bottom;
		// Linear map with max at the top of the drawing area: for max 10, min -5 and a
		// 150-pixel-high area, 10 maps to 10, 0 to 110 and -5 to 160.
		return (float)(((_max - value) * _drawRect.height()) / (_max - _min) + PADDING);
	}
}
