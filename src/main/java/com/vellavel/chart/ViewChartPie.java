/*
 * Draws a pie chart of labelled values into an offscreen bitmap that onDraw copies onto the view.
 * setValues stores the caller's list and runs prepareData, which sorts and edits that list in
 * place: it hides the view when there are fewer than two values, can merge the smallest values
 * into one slice, interleaves small and large slices and sums _total. invalidate clears the cached
 * bitmap, so the next onDraw rebuilds it through drawBitmap, which places each slice by its share
 * of _total. prepareData must therefore run before drawing, because drawing reads _values and
 * _total.
 */
package com.vellavel.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vellavel.abcbacore.AppAbcba;

import java.util.Collections;
import java.util.List;

public class ViewChartPie extends ViewChartBase
{
	/**
	 * Holds one slice's label and amount; its natural order is descending by amount.
	 */
	public class Value implements Comparable<Value>
	{
		private String _label = "";
		public float _value = 0f;

		/**
		 * The head is shortened so that head, a dot and tail fit around MAXLABELLENGTH. For
		 * example, a 15-character head and a 6-character tail give 21 > 18, so 18 + 15 - 21 = 12
		 * head characters are kept, then "." and the tail. A 3-character head with a 20-character
		 * tail leaves -2, so only the tail is kept.
		 */
		public void setLabel(String head, String tail)
		{
			int length = head.length() + tail.length();
			if( length > MAXLABELLENGTH )
			{
				length = MAXLABELLENGTH + head.length() - length;
				if( length > 0 )
				{
					_label = head.substring( 0, length )+"." + tail;
				}
				else
				{
					_label = tail;
				}
			}
			else
			{
				_label = head+tail;
			}
		}

		/**
		 * prepareData relies on this order to strip the smallest values from the end of the list.
		 */
		@Override
		public int compareTo( Value another )
		// reverse sort
		{
			// The values are compared directly, so only equal values compare as equal.
			return Float.compare( another._value, _value );
		}
	}

	/**
	 * Only applies when a LabelWritter is given: nine values are kept and the rest are merged into
	 * one extra slice, so at most ten slices remain.
	 */
	static final int MAXVALUECOUNT = 10;
	static final int MAXLABELLENGTH = 18;
	/** percentage of space */
	static final int PADDINGPERCENT = 10;
	/** ratio between the width and the height of the graph */
	static final float RATIO = 2f;

	/**
	 * Null until setValues runs, and reset to null when fewer than two values are given;
	 * drawBitmap draws nothing while it is null.
	 */
	private List<Value> _values = null;
	/**
	 * Sum of the final slice values; each slice's angle is its value divided by this total.
	 */
	private double _total = 0d;

	private Rect _drawRect = new Rect( 0, 0, 0, 0 );
	private Rect _viewRect = new Rect( 0, 0, 0, 0 );

	/**
	 * Plain RGB values with no alpha byte; getColor adds the alpha and cycles through them by
	 * slice index.
	 */
	private int[] _colors =
	{
			0x2196f3, 0xf44336, 0x4caf50, 0xff9800, 0x9c27b0, 0x3f51b5,
			0xe91e63, 0x8bc34a, 0xff5722, 0x795548
	};

	private Paint _paintArea = new Paint();
	private Paint _paintStroke = new Paint();
	private Paint _paintText = new Paint();
	private Path _pathArea = new Path();
	private Path _pathLines = new Path();
	private RectF _rectF = new RectF( 0f, 0f, 0f, 0f );
	private RectF _pieRectF = new RectF( 0f, 0f, 0f, 0f );

	private int _currentWidth = 0;
	private int _currentHeight = 0;
	private Bitmap _currentBitmap = null;

	public ViewChartPie( Context context )
	{
		super( context );
		init();
	}

	public ViewChartPie( Context context, AttributeSet attrs )
	{
		super( context, attrs );
		init();
	}

	public Value getNewValue()
	{
		return new Value();
	}

	private void init()
	{
		_paintArea.setStyle( Paint.Style.FILL );
		_paintArea.setAntiAlias( true );

		_paintStroke.setStyle( Paint.Style.STROKE );
		_paintStroke.setColor( Color.WHITE );
		_paintStroke.setStrokeWidth( 2f );
		_paintStroke.setAntiAlias( true );

		_paintText.setColor( Color.WHITE );
		_paintText.setAntiAlias( true );
	}

	/**
	 * The index is wrapped by repeated subtraction, so 12 becomes 2. The alpha is then shifted
	 * into the top byte and added, which works because every entry's top byte is zero; index 2
	 * with alpha 224 gives 0xE04caf50.
	 */
	public int getColor( int index, int alpha )
	{
		while( index >= _colors.length )
			index -= _colors.length;

		return ( alpha << 24 ) + _colors[index];
	}

	/**
	 * 
	 * @param values
	 *          list of values to display
	 * @param labelWriter
	 *          {@link LabelWritter} used to display the other labels if the
	 *          number of value is more than {@link #MAXVALUECOUNT} (if null,
	 *          will display all values)
	 * @return <b>true</b> if there is enough values to display the pie, <b>false</b>
	 *         otherwise
	 */
	public boolean setValues( List<Value> values, AppAbcba app, LabelWritter labelWriter )
	{
		setApp( app );
		_values = values;
		// The list is prepared before invalidate, so the rebuilt bitmap uses the sorted and merged
		// values.
		boolean result = prepareData( labelWriter );
		invalidate();
		return result;
	}

	public List<Value> getValues()
	{
		return _values;
	}

	/**
	 * prepare the values of the pie
	 * 
	 * @param labelWriter
	 * @return <b>true</b> there is enough values to display the pie, <b>false</b>
	 *         otherwise
	 */
	public boolean prepareData( LabelWritter labelWriter )
	{
		boolean result;
		// _values must be non-null here, because its size is read directly.
		int count = _values.size();
		if( count < 2 )
		{
			setVisibility( View.GONE );
			_values = null;
			result = false;
		}
		else
		{
			result = true;
			setVisibility( View.VISIBLE );
			int index;
			Collections.sort( _values );

			// Example: with 14 values, the loop removes the 5 smallest to leave 9, and their sum
			// becomes the tenth slice.
			if( labelWriter != null && count > MAXVALUECOUNT )
			{
				float sumOthers = 0;
				while( _values.size() > MAXVALUECOUNT - 1 )
				{
					sumOthers += _values.remove( _values.size() - 1 )._value;
				}

				// A merged sum of 0.005 or less is dropped rather than shown, leaving only nine
				// slices.
				if( sumOthers > 0.005 )
				{
					Value value = getNewValue();
					value._value = sumOthers;
					// The label is assigned directly, so it is not shortened the way setLabel
					// shortens labels.
					value._label = labelWriter.getOtherLabel( sumOthers );
					_values.add( value );
					// The list is sorted again because the merged sum may be larger than some of
					// the kept values.
					Collections.sort( _values );
				}

				count = _values.size();
			}

			_total = 0d;

			// The first count/2 steps move the current last element to position index*2. Sorted
			// [5,4,3,2,1] becomes [1,5,4,3,2], then [1,5,2,4,3], so small and large slices
			// alternate. Later inserts land at 2*index, past the position being read, so each
			// value is added to _total exactly once.
			for( index = 0; index < count; index++ )
			{
				if( index < count / 2 )
				{
					_values.add( index * 2, _values.remove( count - 1 ) );
				}
				_total += _values.get( index )._value;
			}
		}
		return result;
	}

	/**
	 * force the bitmap to be build
	 */
	@Override
	public void invalidate()
	{
		// Dropping the cached bitmap makes the next drawBitmap call rebuild it.
		_currentBitmap = null;
		super.invalidate();
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
	// ratio between length and width
	{
		// The preferred width is twice the offered height and the preferred height is half the
		// offered width. For example, an exact width of 600 with an unspecified height measures
		// 600 by 300.
		final int w = MeasureSpec.getSize( widthMeasureSpec );
		final int h = MeasureSpec.getSize( heightMeasureSpec );

		int width = getMeasure( widthMeasureSpec, (int)( h * RATIO ) );
		int height = getMeasure( heightMeasureSpec, (int)( w / RATIO ) );
		setMeasuredDimension( width, height );
	}

	/**
	 * UNSPECIFIED takes the preferred size, AT_MOST caps the preferred size by the limit, and
	 * EXACTLY keeps the given size.
	 */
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
	 * draw the chart into a new bitmap of the given size
	 */
	public Bitmap drawBitmap( int width, int height, boolean useBlackPaint )
	{
		// Storing the size here keeps drawBitmap() from rebuilding when the view size matches.
		_currentWidth = width;
		_currentHeight = height;
		// An Error thrown while allocating, such as OutOfMemoryError, leaves the bitmap null, so
		// the method returns null and draws nothing.
		try
		{
			_currentBitmap = Bitmap.createBitmap( _currentWidth, _currentHeight, Bitmap.Config.ARGB_8888 );
		}
		catch( Error e )
		{
			_currentBitmap = null;
		}

		if( _values != null && _values.size() > 1 && _currentBitmap != null )
		{
			Canvas canvas = new Canvas( _currentBitmap );

			// The stroke and text paints are shared fields, so each call sets their colour again.
			if( useBlackPaint )
			{
				_paintStroke.setColor( Color.BLACK );
				_paintText.setColor( Color.BLACK );
			}
			else
			{
				_paintStroke.setColor( Color.WHITE );
				_paintText.setColor( Color.WHITE );
			}

			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)getLayoutParams();
			if( params != null )
			{
				_drawRect.top = params.topMargin;
				_drawRect.left = params.leftMargin;
				_drawRect.right = _currentWidth - ( params.leftMargin + params.rightMargin );
				_drawRect.bottom = _currentHeight - ( params.topMargin + params.bottomMargin );
			}
			else
			{
				_drawRect.top = 0;
				_drawRect.left = 0;
				_drawRect.right = _currentWidth;
				_drawRect.bottom = _currentHeight;
			}

			// When the view is taller than wide, the canvas is rotated 90 degrees about the origin
			// and shifted by -width, so the chart is laid out in a landscape frame; right and
			// bottom are swapped and the margin-based values are replaced.
			boolean rotateResult = _currentHeight > _currentWidth;
			if( rotateResult )
			{
				_drawRect.right = _currentHeight;
				_drawRect.bottom = _currentWidth;
				canvas.save();
				canvas.rotate( 90, 0, 0 );
				canvas.translate( 0f, -_currentWidth );
			}

			// Example: a draw area 300 high gives padding 30 and textMargin 10. The pie box is
			// inset by the padding at the sides and by twice the padding at the top and bottom.
			int padding = ( _drawRect.height() * PADDINGPERCENT ) / 100;
			float textMargin = padding / 3;
			_rectF.left = _drawRect.left + padding;
			_rectF.top = _drawRect.top + ( padding * 2 );
			_rectF.right = _drawRect.right - padding;
			_rectF.bottom = _drawRect.bottom - ( padding * 2 );

			float centerX = _rectF.width() / 2 + _rectF.left;
			float centerY = _rectF.height() / 2 + _rectF.top;
			// The radius is bounded by half the inset height and by a quarter of the width less
			// two paddings, which leaves side room for labels. With 600 by 300 and padding 30,
			// both bounds give 90.
			float radius = Math.min( _rectF.height() / 2, ( ( _drawRect.width() / 2f ) - ( padding * 4 ) ) / 2f );
			double beginAngle = 0d;
			_pieRectF.left = centerX - radius;
			_pieRectF.right = centerX + radius;
			_pieRectF.top = centerY - radius;
			_pieRectF.bottom = centerY + radius;

			// Leader lines are collected in one path and stroked after the loop.
			_pathLines.rewind();
			// The text scales with the radius: a radius of 90 gives a size of 15.
			float textSize = radius / 6;
			_paintText.setTextSize( textSize );

			int colorIndex = 0;

			for( Value value : _values )
			{
				// Each slice sweeps its share of a full turn from the running beginAngle; for
				// example, 3 out of a total of 15 gives 72 degrees. Zero degrees is the positive
				// x-axis, and angles grow clockwise on the canvas.
				double angle = ( (double)value._value * Math.PI * 2d ) / _total;
				double angleBeginDeg = ( beginAngle * 180d ) / Math.PI;
				double angleMidAngle = beginAngle + angle / 2d;
				double angleDeg = ( angle * 180d ) / Math.PI;

				// Each slice is pushed outward along its middle angle by textMargin, which
				// separates the slices.
				float deltaX = (float)Math.cos( angleMidAngle ) * textMargin;
				float deltaY = (float)Math.sin( angleMidAngle ) * textMargin;
				RectF rectF3d = new RectF( _pieRectF );
				rectF3d.offset( deltaX, deltaY );

				// The slice fades from alpha 224 to 128 across its sweep. The positions are
				// fractions of a full turn, matching the slice's start and end angles, because the
				// gradient also starts at zero degrees.
				int[] colors =
				{
						getColor( colorIndex, 224 ), getColor( colorIndex, 128 )
				};
				float[] positions =
				{
						(float)angleBeginDeg / 360f, (float)( angleBeginDeg + angleDeg ) / 360f
				};

				SweepGradient sweepGradient = new SweepGradient( centerX + deltaX, centerY + deltaY, colors, positions );
				_paintArea.setShader( sweepGradient );
				_pathArea.rewind();
				_pathArea.moveTo( centerX + deltaX, centerY + deltaY );
				_pathArea.arcTo( rectF3d, (float)angleBeginDeg, (float)angleDeg );
				_pathArea.close();
				canvas.drawPath( _pathArea, _paintArea );

				// The leader line runs from the slice edge at its middle angle, out by textMargin
				// more, then horizontally by up to radius/3, a length that grows with |sin| toward
				// the top and bottom.
				float lineStartX = (float)Math.cos( angleMidAngle ) * radius + ( centerX + deltaX );
				float lineStartY = (float)Math.sin( angleMidAngle ) * radius + ( centerY + deltaY );
				float linePointX = centerX + deltaX + (float)Math.cos( angleMidAngle ) * ( radius + textMargin );
				float linePointY = centerY + deltaY + (float)Math.sin( angleMidAngle ) * ( radius + textMargin );
				float lineEndX = 0f;
				float textX = 0f;
				// The baseline is lowered by a third of the text size so the text sits roughly
				// centred on the horizontal segment.
				float textY = linePointY + ( textSize / 3 );
				// On the right half the label is left-aligned after the line's end, and on the
				// left half it is right-aligned, so text always extends away from the pie.
				if( (float)Math.cos( angleMidAngle ) >= 0 )
				{
					lineEndX = linePointX + Math.abs( radius / 3 * (float)Math.sin( angleMidAngle ) );
					_paintText.setTextAlign( Paint.Align.LEFT );
					textX = lineEndX + ( textSize / 4 );
				}
				else
				{
					lineEndX = linePointX - Math.abs( radius / 3 * (float)Math.sin( angleMidAngle ) );
					_paintText.setTextAlign( Paint.Align.RIGHT );
					textX = lineEndX - ( textSize / 4 );
				}

				_pathLines.moveTo( lineStartX, lineStartY );
				_pathLines.lineTo( linePointX, linePointY );
				_pathLines.lineTo( lineEndX, linePointY );

				canvas.drawText( value._label, textX, textY, _paintText );
				beginAngle += angle;
				colorIndex++;
			}

			// Stroking after all slices keeps the lines on top of every fill.
			canvas.drawPath( _pathLines, _paintStroke );

			if( rotateResult )
				canvas.restore();
		}

		return _currentBitmap;
	}

	/**
	 * The bitmap is rebuilt only after a size change or an invalidate, and always in black-ink
	 * mode.
	 */
	protected void drawBitmap()
	{
		if( getWidth() != _currentWidth || getHeight() != _currentHeight || _currentBitmap == null )
		{
			_currentWidth = getWidth();
			_currentHeight = getHeight();
			_viewRect.right = _currentWidth;
			_viewRect.bottom = _currentHeight;
			drawBitmap( _currentWidth, _currentHeight, true );
		}
	}

	@Override
	protected void onDraw( Canvas canvas )
	{
		drawBitmap();
		// The bitmap can be null after a failed allocation, so it is drawn only when present and
		// not recycled.
		if( _currentBitmap != null && !_currentBitmap.isRecycled() )
			canvas.drawBitmap( _currentBitmap, _viewRect, _viewRect, null );
	}

	/**
	 * Supplies the label for the merged slice, given that slice's summed value.
	 */
	public static interface LabelWritter
	{
		public String getOtherLabel( float value );
	}
}
