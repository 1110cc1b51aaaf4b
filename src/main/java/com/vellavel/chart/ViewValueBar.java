/*
 * Draws one value as a horizontal bar on a scale from min to max, with zero marked by a vertical
 * axis. setValues, which can fold all inputs to their magnitudes, stores the range widened to
 * include zero and invalidates the view. onDraw then calls drawBitmap, which renders into a cached
 * bitmap only after a size change or an invalidate. Positive values extend right from the axis in
 * the positive colour and negative values extend left in the negative colour, each with a gradient
 * that strengthens away from zero and rounded outer corners.
 */
package com.vellavel.chart;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.vellavel.abcbacore.R;

public class ViewValueBar extends View
{
	// margin in pixels around the bar
	static final int PADDING = 3;

	private Rect _drawRect = new Rect( 0, 0, 0, 0 );
	private Rect _viewRect = new Rect( 0, 0, 0, 0 );

	/**
	 * After setValues, _min <= 0 <= _max holds; getPos maps values across the padded width using
	 * these bounds.
	 */
	private float _value;
	private float _min;
	private float _max;

	private Paint _paintLine = new Paint();
	private Paint _paintAxis = new Paint();
	private Paint _paintErase = new Paint();
	private Paint _paintPositiveArea = new Paint();
	private Paint _paintNegativeArea = new Paint();
	private Path _pathValue = new Path();
	private RectF _rectF = new RectF( 0f, 0f, 0f, 0f );

	private int _positiveColor;
	private int _negativeColor;

	private int _currentWidth = 0;
	private int _currentHeight = 0;
	private Bitmap _currentBitmap = null;
	private boolean _positiveOnly = false;

	public ViewValueBar( Context context )
	{
		super( context );
		_positiveColor = getResources().getColor( R.color.positiveValue );
		_negativeColor = getResources().getColor( R.color.negativeValue );
		init();
	}

	public ViewValueBar( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		// Styled colours fall back to the resource colours, and the TypedArray is recycled once
		// both are read.
		TypedArray a = context.obtainStyledAttributes( attrs, R.styleable.ViewValueBar );
		_positiveColor = a.getColor( R.styleable.ViewValueBar_positiveColor, getResources().getColor( R.color.positiveValue ) );
		_negativeColor = a.getColor( R.styleable.ViewValueBar_negativeColor, getResources().getColor( R.color.negativeValue ) );
		a.recycle();
		init();
	}

	private void init()
	{
		_paintLine.setColor( Color.WHITE );
		_paintLine.setStyle( Paint.Style.STROKE );
		_paintLine.setStrokeWidth( 1f );
		_paintLine.setAntiAlias( true );
		_paintPositiveArea.setStyle( Paint.Style.FILL );
		_paintNegativeArea.setStyle( Paint.Style.FILL );
		_paintAxis.setColor( 0xff606060 );
		_paintAxis.setStyle( Paint.Style.STROKE );
		_paintAxis.setStrokeWidth( 1f );

		_paintErase.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.CLEAR ) );
	}

	/**
	 * don't consider the negative value. Will be displayed as if they where
	 * positive
	 * 
	 * @param value
	 */
	public void setPositiveOnly( boolean value )
	{
		// Only later setValues calls are affected; the values already stored are not recomputed.
		_positiveOnly = value;
		if( _positiveOnly )
		{
			_positiveColor = getResources().getColor( R.color.positiveValue );
		}
		else
		{
			_positiveColor = getResources().getColor( R.color.positiveValue );
		}
	}

	/**
	 * set the different values and reinitialize the bitmap next time.
	 * 
	 * @param max
	 *          maximum value in the chart
	 * @param min
	 *          minimum value in the chart
	 * @param value
	 *          current value to display
	 */
	public void setValues( float min, float max, float value )
	{
		// Example: min -8, max 5 and value -3 become min 0, max 8 and value 3.
		if( _positiveOnly )
		{
			max = Math.max( Math.abs( min ), Math.abs( max ) );
			min = 0f;
			value = Math.abs( value );
		}

		// The stored bounds are the clamped ones, so with a positive min such as 2, _min holds 0
		// and the same call repeated still counts as a change and redraws.
		if( min != _min || max != _max || value != _value )
		{
			// Clamping keeps zero inside the range, so the axis and the bar's base always fall
			// within the drawing.
			_min = Math.min( min, 0f );
			_max = Math.max( max, 0f );
			_value = value;
			invalidate();
		}
	}

	/**
	 * force the bitmap to be build
	 */
	@Override
	public void invalidate()
	{
		_currentBitmap = null;
		super.invalidate();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	{
		int originWidth = MeasureSpec.getSize( widthMeasureSpec );
		int widthMode = MeasureSpec.getMode( widthMeasureSpec );
		int originHeight = MeasureSpec.getSize( heightMeasureSpec );
		int heightMode = MeasureSpec.getMode( heightMeasureSpec );
		// An unconstrained dimension defaults to 20 pixels.
		if( widthMode == MeasureSpec.UNSPECIFIED )
			originWidth = 20;

		int width = getMeasure( widthMeasureSpec, originWidth );

		if( heightMode == MeasureSpec.UNSPECIFIED )
			originHeight = 20;

		int height = getMeasure( heightMeasureSpec, originHeight );

		setMeasuredDimension( width, height );
	}

	private int getMeasure( int measureSpec, int defaultSize )
	{
		int measure = MeasureSpec.getSize( measureSpec );
		int mode = MeasureSpec.getMode( measureSpec );

		switch( mode )
		{
		case MeasureSpec.UNSPECIFIED:
			measure = defaultSize;
			break;
		case MeasureSpec.AT_MOST:
			measure = Math.min( defaultSize, measure );
			break;
		case MeasureSpec.EXACTLY:
			break;
		}

		return measure;
	}

	/**
	 * draw the bitmap when necessary
	 */
	protected void drawBitmap()
	{
		if( getWidth() != _currentWidth || getHeight() != _currentHeight || _currentBitmap == null )
		{
			_currentWidth = getWidth();
			_currentHeight = getHeight();
			_viewRect.right = _currentWidth;
			_viewRect.bottom = _currentHeight;
			// The bitmap is created even when nothing will be drawn into it, so onDraw always has
			// one to copy.
			_currentBitmap = Bitmap.createBitmap( _currentWidth, _currentHeight, Bitmap.Config.ARGB_8888 );

			// Values within 0.005 of zero count as zero and leave the bitmap empty, with no bar
			// and no axis.
			if( _value > 0.005 || _value < -0.005 )
			{
				Canvas canvas = new Canvas( _currentBitmap );

				_drawRect.top = PADDING;
				_drawRect.left = PADDING;
				_drawRect.right = _currentWidth - PADDING;
				_drawRect.bottom = _currentHeight - PADDING;

				// Example: a range of -10 to 30 on a 100-pixel view gives a draw width of 94, so
				// zero sits at (0 + 10) * 94 / 40 + 3 = 26.5.
				float posX0 = getPos( 0 );

				// Clearing the alpha byte makes each gradient start transparent at the axis and
				// reach full colour at the range end, clamping beyond it.
				_paintNegativeArea.setShader( new LinearGradient( posX0, 0, getPos( _min ), 0, _negativeColor & 0x00ffffff, _negativeColor, Shader.TileMode.CLAMP ) );
				_paintPositiveArea.setShader( new LinearGradient( posX0, 0, getPos( _max ), 0, _positiveColor & 0x00ffffff, _positiveColor, Shader.TileMode.CLAMP ) );

				// Corner size is at most 20 pixels or a third of the height.
				int round = Math.min( 20, _currentHeight / 3 );

				_pathValue.rewind();
				// The path starts at the top of the axis, and arcTo draws a line to each arc's
				// start. Clamping the corner box at posX0 keeps short bars from curving past the
				// axis.
				_pathValue.moveTo( posX0, _drawRect.top );
				_rectF.top = PADDING;
				_rectF.bottom = _rectF.top + round;

				if( _value >= 0 )
				{
					_rectF.right = getPos( _value );
					_rectF.left = Math.max( posX0, _rectF.right - round );
					_pathValue.arcTo( _rectF, -90, 90 );
				}
				else
				{
					_rectF.left = getPos( _value );
					_rectF.right = Math.min( posX0, _rectF.left + round );
					_pathValue.arcTo( _rectF, -90, -90 );
				}

				// The bottom corner reuses the top corner's horizontal bounds.
				_rectF.bottom = _currentHeight - PADDING;
				_rectF.top = _rectF.bottom - round;

				if( _value >= 0 )
				{
					_pathValue.arcTo( _rectF, 0, 90 );
					_pathValue.lineTo( posX0, _drawRect.bottom );
					canvas.drawPath( _pathValue, _paintPositiveArea );
				}
				else
				{
					_pathValue.arcTo( _rectF, 180, -90 );
					_pathValue.lineTo( posX0, _drawRect.bottom );
					canvas.drawPath( _pathValue, _paintNegativeArea );
				}

				// The path is never closed, so the outline leaves the axis side open; the fill
				// closes it implicitly.
				canvas.drawPath( _pathValue, _paintLine );

				// The axis spans the full view height, ignoring the padding.
				canvas.drawLine( posX0, 0, posX0, getHeight(), _paintAxis );
			}
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		drawBitmap();
		canvas.drawBitmap( _currentBitmap, _viewRect, _viewRect, null );
	}

	private float getPos( double value )
	{
		// Linear map from value to x: (value - _min) / (_max - _min) of the padded width, plus the
		// left padding.
		return (float)( ( value - _min ) * _drawRect.width() / ( _max - _min ) + _drawRect.left );
	}
}
