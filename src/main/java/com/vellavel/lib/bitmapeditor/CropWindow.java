/*
 * Keeps a four-cornered crop window over a bitmap and turns it into a cropped image. Touch events
 * are mapped into bitmap coordinates by view2window. The finger drags a corner, or an edge
 * midpoint that moves two corners, or the centre that moves all four. Positions are clamped to the
 * bitmap, and the midpoints and centre are rebuilt from the corners after every change. On release
 * the corners are reordered and the shape is checked, which updates the parent view's state.
 * Cropping maps the quadrilateral onto an upright rectangle with Matrix.setPolyToPoly, either from
 * the bitmap in memory or from file regions scaled by _sampleRatio.
 */
package com.vellavel.lib.bitmapeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Crop window class
 */
public class CropWindow
{
	/**
	 * Says which point of the window a handle stands for; moveHandle switches on it to decide
	 * which corner coordinates change.
	 */
	private enum HandleType
	{
		HDL_TOPLEFT,
		HDL_TOP,
		HDL_TOPRIGHT,
		HDL_RIGHT,
		HDL_BOTTOMRIGHT,
		HDL_BOTTOM,
		HDL_BOTTOMLEFT,
		HDL_LEFT,
		HDL_CENTER
	}

	/**
	 * In precision mode a drag moves the selected handle by a tenth of the finger's travel instead
	 * of jumping to the finger; setCropable also picks the parent state from this value.
	 */
	public enum Type
	{
		TYPE_NORMAL,
		TYPE_PRECISION
	}

	/**
	 * A point in bitmap coordinates. isSelected is set and cleared by selectClosestHandle and
	 * onClick.
	 */
	class Handle
	{
		float x = 0;
		float y = 0;

		boolean isSelected = false;

		HandleType type;

		public Handle(HandleType type)
		{
			this.type = type;
		}
	}

	// Save/restore
	//
	private static String KEY_BMPWIDTH    = "CW_BmpWidth";
	private static String KEY_BMPHEIGHT   = "CW_BmpHeight";

	/**
	 * Only the bitmap size and the four corners are stored; the edge midpoints and centre are
	 * rebuilt by calculateInterHandles after import.
	 */
	private static String KEY_TOPLEFTX     = "CW_TopLeftX";
	private static String KEY_TOPLEFTY     = "CW_TopLeftY";
	private static String KEY_TOPRIGHTX    = "CW_TopRightX";
	private static String KEY_TOPRIGHTY    = "CW_TopRightY";
	private static String KEY_BOTTOMLEFTX  = "CW_BottomLeftX";
	private static String KEY_BOTTOMLEFTY  = "CW_BottomLeftY";
	private static String KEY_BOTTOMRIGHTX = "CW_BottomRightX";
	private static String KEY_BOTTOMRIGHTY = "CW_BottomRightY";

	// Constants
	//
	private static double MAX_CORNER_ANGLE = Math.PI / 4;

	/**
	 * Switched to precision on a drag release or a tap on a new handle, and back to normal on each
	 * touch-down that lands near a handle.
	 */
	private Type         _type          = Type.TYPE_NORMAL;
	private ViewBitmapEditor          _parentView    = null;
	/**
	 * The eight handles searched by selectClosestHandle: four corners and four edge midpoints.
	 */
	private Set<Handle> _handles       = new HashSet<Handle>();
	/**
	 * The four corners are the real state; _left, _right, _top, _bottom and _center are always
	 * derived from them.
	 */
	private Handle      _topLeft       = new Handle(HandleType.HDL_TOPLEFT);
	private Handle      _topRight      = new Handle(HandleType.HDL_TOPRIGHT);
	private Handle      _bottomLeft    = new Handle(HandleType.HDL_BOTTOMLEFT);
	private Handle      _bottomRight   = new Handle(HandleType.HDL_BOTTOMRIGHT);
	private Handle      _left          = new Handle(HandleType.HDL_LEFT);
	private Handle      _right         = new Handle(HandleType.HDL_RIGHT);
	private Handle      _bottom        = new Handle(HandleType.HDL_BOTTOM);
	private Handle      _top           = new Handle(HandleType.HDL_TOP);
	private Handle      _center        = new Handle(HandleType.HDL_CENTER);
	/**
	 * Where the bitmap is drawn in the view, in view pixels; view2window measures touches from its
	 * edges.
	 */
	private Rect        _realRect      = null;
	/**
	 * Size of the window coordinate space; secureLimits keeps every corner within 0 to this size
	 * on each axis.
	 */
	private Point       _bmpSize       = null;
	private Bitmap      _bmp           = null;

	private Handle _selectedHandle    = null;

	/**
	 * Touch-down point in window coordinates; once the finger strays more than 30 units from it on
	 * either axis, the gesture is no longer a tap.
	 */
	private PointF _initialTouch      = new PointF();
	private boolean _moving            = false;
	/**
	 * Previous finger position, so that precision mode can move the handle by the relative step
	 * rather than the absolute position.
	 */
	private PointF _lastMove          = new PointF();
	/**
	 * Where the selected handle stood at touch-down; onClick moves it back there so that a tap
	 * leaves it in place.
	 */
	private PointF _initialHandlePosition = new PointF();
	/**
	 * The handle that was selected before the latest touch-down; onClick compares it with the new
	 * one to toggle the selection.
	 */
	private Handle _initialSelectedHandle = null;

	private long   _downMillisec      = 0;

	/**
	 * File pixels per window unit on each axis. For example, a 1000-wide bitmap cropped from a
	 * file decoded 2000 wide gives 2.0.
	 */
	private PointF _sampleRatio       = new PointF(1, 1);

	// Resulting scale of cropped bitmap vs original bitmap
	//
	private PointF _cropVsSrcScale    = new PointF(1, 1);

	// Paint
	//
	private Paint  _bmpPaint = null;

	// Decoder
	//
	private BitmapRegionDecoder _regionDecoder = null;

	// Whether the window can be cropped
	//
	private boolean _cropable = true;

	/**
	 * An ACTION_UP sooner than this after ACTION_DOWN, with no move beyond the threshold, is
	 * handled as a tap.
	 */
	private static int CLICK_DELAY = 250; // in milliseconds
	private static float PRECISION_SPEED = 10; // divisor applied to moves in precision mode

	/**
	 * init must run first because the default corners below read _bmpSize. Corners start on the
	 * whole bitmap unless the parent supplies a preferred window.
	 */
	public CropWindow(ViewBitmapEditor parentView, Rect r, Bitmap bmp)
	{
		init(parentView, r, bmp);

		_handles.add(_topLeft);
		_handles.add(_top);
		_handles.add(_topRight);
		_handles.add(_right);
		_handles.add(_bottomRight);
		_handles.add(_bottom);
		_handles.add(_bottomLeft);
		_handles.add(_left);

		// importFrom also overwrites _bmpSize with the size stored in that state.
		if(_parentView.getPreferredCropWindow() != null)
			importFrom(_parentView.getPreferredCropWindow());
		else
		{
			// For an 800x600 bitmap the corners become (0,0), (800,0), (0,600) and (800,600).
			_bottomLeft.x = _topLeft.x = 0;
			_topRight.y = _topLeft.y = 0;
			_topRight.x = _bottomRight.x = _bmpSize.x;
			_bottomLeft.y = _bottomRight.y = _bmpSize.y;

			calculateInterHandles();
		}
	}

	/**
	 * Restores geometry only. _parentView, _realRect and _bmp stay null, so view2window,
	 * selectClosestHandle and the crop methods need init(parentView, r, bmp) first. That call
	 * replaces _bmpSize with the bitmap's own size.
	 */
	public CropWindow(Bundle savedInstanceState)
	{
		init();

		// Created empty so that importFrom has an object to fill.
		_bmpSize = new Point();

		_handles.add(_topLeft);
		_handles.add(_top);
		_handles.add(_topRight);
		_handles.add(_right);
		_handles.add(_bottomRight);
		_handles.add(_bottom);
		_handles.add(_bottomLeft);
		_handles.add(_left);

		importFrom(savedInstanceState);
	}

	/**
	 * Overwrites the size and the corners from the state, with Bundle defaults of 0 for absent
	 * keys, then rebuilds the derived handles.
	 */
	public void importFrom(Bundle savedInstanceState)
	{
		_bmpSize.x = savedInstanceState.getInt(KEY_BMPWIDTH);
		_bmpSize.y = savedInstanceState.getInt(KEY_BMPHEIGHT);
		_topLeft.x = savedInstanceState.getFloat(KEY_TOPLEFTX);
		_topLeft.y = savedInstanceState.getFloat(KEY_TOPLEFTY);
		_topRight.x = savedInstanceState.getFloat(KEY_TOPRIGHTX);
		_topRight.y = savedInstanceState.getFloat(KEY_TOPRIGHTY);
		_bottomLeft.x = savedInstanceState.getFloat(KEY_BOTTOMLEFTX);
		_bottomLeft.y = savedInstanceState.getFloat(KEY_BOTTOMLEFTY);
		_bottomRight.x = savedInstanceState.getFloat(KEY_BOTTOMRIGHTX);
		_bottomRight.y = savedInstanceState.getFloat(KEY_BOTTOMRIGHTY);

		calculateInterHandles();
	}

	/**
	 * Writes the same keys that importFrom reads, so a round trip restores the corners exactly.
	 */
	public void exportTo(Bundle outState)
	{
		outState.putInt(KEY_BMPWIDTH, _bmpSize.x);
		outState.putInt(KEY_BMPHEIGHT, _bmpSize.y);
		outState.putFloat(KEY_TOPLEFTX, _topLeft.x);
		outState.putFloat(KEY_TOPLEFTY, _topLeft.y);
		outState.putFloat(KEY_TOPRIGHTX, _topRight.x);
		outState.putFloat(KEY_TOPRIGHTY, _topRight.y);
		outState.putFloat(KEY_BOTTOMLEFTX, _bottomLeft.x);
		outState.putFloat(KEY_BOTTOMLEFTY, _bottomLeft.y);
		outState.putFloat(KEY_BOTTOMRIGHTX, _bottomRight.x);
		outState.putFloat(KEY_BOTTOMRIGHTY, _bottomRight.y);
	}

	/**
	 * Resets the paint and rebinds the view, the display rectangle and the bitmap. _bmpSize
	 * follows the new bitmap, but the corners are kept.
	 */
	public void init(ViewBitmapEditor parentView, Rect r, Bitmap bmp)
	{
		init();

		_parentView = parentView;
		_realRect = r;
		_bmp = bmp;
		_bmpSize = new Point(_bmp.getWidth(), _bmp.getHeight());
	}

	/**
	 * The paint used for every warped draw in cropBitmap and cropRegion, with filtering and
	 * dithering to smooth the resampling.
	 */
	public void init()
	{
		_bmpPaint = new Paint();
		_bmpPaint.setAntiAlias(true);
		_bmpPaint.setFilterBitmap(true);
		_bmpPaint.setDither(true);
	}

	// Public members
	//
	public void setSrcBitmap(Bitmap bmp)
	{
		_bmp = bmp;
	}

	public void setSampleRatio(float x, float y)
	{
		_sampleRatio.x = x;
		_sampleRatio.y = y;
	}

	/**
	 * Returns the live set, so changes made by the caller affect handle picking.
	 */
	public Set<Handle> getHandles()
	{
		return _handles;
	}

	public Handle getTopLeft()
	{
		return _topLeft;
	}

	public Handle getTopRight()
	{
		return _topRight;
	}

	public Handle getBottomLeft()
	{
		return _bottomLeft;
	}

	public Handle getBottomRight()
	{
		return _bottomRight;
	}

	public Handle getLeft()
	{
		return _left;
	}

	public Handle getRight()
	{
		return _right;
	}

	public Handle getBottom()
	{
		return _bottom;
	}

	public Handle getTop()
	{
		return _top;
	}

	public Type getType()
	{
		return _type;
	}

	public void setType(Type type)
	{
		_type = type;
	}

	public Rect getRealRect()
	{
		return _realRect;
	}

	public Point getBmpSize()
	{
		return _bmpSize;
	}

	public ViewBitmapEditor getParent()
	{
		return _parentView;
	}

	public PointF getCropVsSrcScale()
	{
		return _cropVsSrcScale;
	}

	public Bitmap getBitmap()
	{
		return _bmp;
	}

	/**
	 * Notifies the parent only when the flag actually changes. The crop state matches the current
	 * _type, and nothing is notified without a parent.
	 */
	public void setCropable(boolean cropable)
	{
		if(_cropable != cropable)
		{
			_cropable = cropable;

			if(_parentView != null)
			{
				if(_cropable)
				{
					if(_type == Type.TYPE_NORMAL)
						_parentView.setState(ViewBitmapEditor.State.ST_CROP);
					else
						_parentView.setState(ViewBitmapEditor.State.ST_CROP_PRECISION);
				}
				else
				{
					_parentView.setState(ViewBitmapEditor.State.ST_CANNOT_CROP);
				}
			}
		}
	}

	public boolean isCropable()
	{
		return _cropable;
	}

	// Convert the view coordinates to the window coordinates which are also
	// the coordinates of the bitmap
	//
	public PointF view2window(float x, float y)
	{
		PointF projPt = new PointF();

		float resampleRatio = (float) Math.max(_bmpSize.x, _bmpSize.y) / Math.max(_realRect.width(), _realRect.height());

		int rotation = _parentView.getCropRotation();

		// The rotation counts quarter turns. Any value outside 0 to 3 leaves the point at (0,0).
		switch(rotation)
		{
			case 0:
				projPt.x = (x - _realRect.left) * resampleRatio;
				projPt.y = (y - _realRect.top) * resampleRatio;
				break;
			case 1:
				projPt.x = (y - _realRect.top) * resampleRatio;
				projPt.y = (_realRect.right - x) * resampleRatio;
				break;
			case 2:
				projPt.x = (_realRect.right - x) * resampleRatio;
				projPt.y = (_realRect.bottom - y) * resampleRatio;
				break;
			case 3:
				projPt.x = (_realRect.bottom - y) * resampleRatio;
				projPt.y = (x - _realRect.left) * resampleRatio;
				break;

		}

		return projPt;
	}

	/**
	 * Picks the nearest handle strictly inside a radius of a tenth of the view's smaller side. The
	 * radius comes from view pixels but is compared with distances in bitmap units; for a
	 * 1080x1920 view it is 108, so the squared limit is 11664. If nothing is in range, the
	 * selection is cleared.
	 */
	public void selectClosestHandle(float x, float y)
	{
		if(_selectedHandle != null)
		{
			_selectedHandle.isSelected = false;
			_selectedHandle = null;
		}

		float selectionRange = Math.min(_parentView.getWidth(), _parentView.getHeight()) / 10.0F;
		float closestDistance2 = selectionRange * selectionRange;

		for(Handle hdl : _handles)
		{
			// Squared distances are compared, which avoids a square root per handle and keeps the
			// same order.
			float d2 = (x - hdl.x) * (x - hdl.x) + (y - hdl.y) * (y - hdl.y);
			if(d2 < closestDistance2)
			{
				_selectedHandle = hdl;
				closestDistance2 = d2;
			}
		}

		if(_selectedHandle != null)
			_selectedHandle.isSelected = true;
	}

	/**
	 * Each edge handle sits at the midpoint of its two corners. The centre, taken as the midpoint
	 * of the left and right midpoints, equals the average of the four corners.
	 */
	private void calculateInterHandles()
	{
		_top.x = (_topLeft.x + _topRight.x) / 2;
		_top.y = (_topLeft.y + _topRight.y) / 2;
		_right.x = (_topRight.x + _bottomRight.x) / 2;
		_right.y = (_topRight.y + _bottomRight.y) / 2;
		_bottom.x = (_bottomLeft.x + _bottomRight.x) / 2;
		_bottom.y = (_bottomLeft.y + _bottomRight.y) / 2;
		_left.x = (_topLeft.x + _bottomLeft.x) / 2;
		_left.y = (_topLeft.y + _bottomLeft.y) / 2;

		_center.x = (_left.x + _right.x) / 2;
		_center.y = (_left.y + _right.y) / 2;
	}

	/**
	 * In normal mode the step is the gap between the finger and the handle, so the handle jumps to
	 * the finger. In precision mode it is the finger's step since the last event divided by 10, so
	 * a 50-unit drag moves the handle 5.
	 */
	private void moveHandle(float x, float y)
	{
		if(Math.abs(x - _initialTouch.x) > 30 || Math.abs(y - _initialTouch.y) > 30)
			_moving = true;

		if(_selectedHandle != null)
		{
			float dx = x - _selectedHandle.x;
			float dy = y - _selectedHandle.y;

			if(_type == Type.TYPE_PRECISION)
			{
				dx = (x - _lastMove.x) / PRECISION_SPEED;
				dy = (y - _lastMove.y) / PRECISION_SPEED;
				_lastMove.x = x;
				_lastMove.y = y;
			}

			switch(_selectedHandle.type)
			{
				case HDL_TOPLEFT:
				case HDL_TOPRIGHT:
				case HDL_BOTTOMLEFT:
				case HDL_BOTTOMRIGHT:
					_selectedHandle.x += dx;
					_selectedHandle.y += dy;
					break;

				// An edge handle moves only the coordinate across its edge, shifting both of its
				// corners together.
				case HDL_TOP:
					_topLeft.y += dy;
					_topRight.y += dy;
					break;

				case HDL_RIGHT:
					_topRight.x += dx;
					_bottomRight.x += dx;
					break;

				case HDL_BOTTOM:
					_bottomLeft.y += dy;
					_bottomRight.y += dy;
					break;

				case HDL_LEFT:
					_topLeft.x += dx;
					_bottomLeft.x += dx;
					break;

				case HDL_CENTER:
					// The shift is first limited by canMove, so the whole window stops at the
					// bitmap border.
					float[] d = canMove(dx, dy);
					_topLeft.x += d[0];
					_topLeft.y += d[1];
					_topRight.x += d[0];
					_topRight.y += d[1];
					_bottomLeft.x += d[0];
					_bottomLeft.y += d[1];
					_bottomRight.x += d[0];
					_bottomRight.y += d[1];
					break;

				default:
					break;
			}

			// The corners are clamped before the midpoints are rebuilt, so the midpoints always
			// reflect the clamped corners.
			secureLimits();
			calculateInterHandles();
		}
	}

	/**
	 * Limits a translation using the corner farthest from the border it moves toward; secureLimits
	 * later clamps a nearer corner that overshoots. Example: width 800, top-right x 700,
	 * bottom-right x 750, dx 120 gives min(120, max(100, 50)) = 100.
	 */
	private float[] canMove(float dx, float dy)
	{
		float caldx, caldy;

		if(dx >= 0)
			caldx = Math.min(dx, Math.max(_bmpSize.x - _topRight.x, _bmpSize.x - _bottomRight.x));
		else
			caldx = Math.max(dx, Math.min(-_topLeft.x, -_bottomLeft.x));

		if(dy >= 0)
			caldy = Math.min(dy, Math.max(_bmpSize.y - _bottomLeft.y, _bmpSize.y - _bottomRight.y));
		else
			caldy = Math.max(dy, Math.min(-_topLeft.y, -_topRight.y));

		return new float[]{caldx, caldy};
	}

	/**
	 * Clamps each corner coordinate to the range 0 to _bmpSize on its axis. The derived handles
	 * are not updated here, so callers rebuild them afterwards.
	 */
	private void secureLimits()
	{
		// Limiting the handles inside the image
		float maxPos;

		// Zero
		if(_bottomLeft.x < 0)
			_bottomLeft.x = 0;
		if(_bottomRight.x < 0)
			_bottomRight.x = 0;
		if(_topLeft.x < 0)
			_topLeft.x = 0;
		if(_topRight.x < 0)
			_topRight.x = 0;

		if(_bottomLeft.y < 0)
			_bottomLeft.y = 0;
		if(_bottomRight.y < 0)
			_bottomRight.y = 0;
		if(_topLeft.y < 0)
			_topLeft.y = 0;
		if(_topRight.y < 0)
			_topRight.y = 0;

		// Max width
		maxPos = _bmpSize.x;

		if(_bottomLeft.x > maxPos)
			_bottomLeft.x = maxPos;
		if(_bottomRight.x > maxPos)
			_bottomRight.x = maxPos;
		if(_topLeft.x > maxPos)
			_topLeft.x = maxPos;
		if(_topRight.x > maxPos)
			_topRight.x = maxPos;

		// Max height
		maxPos = _bmpSize.y;

		if(_bottomLeft.y > maxPos)
			_bottomLeft.y = maxPos;

		if(_bottomRight.y > maxPos)
			_bottomRight.y = maxPos;

		if(_topLeft.y > maxPos)
			_topLeft.y = maxPos;

		if(_topRight.y > maxPos)
			_topRight.y = maxPos;
	}

	/**
	 * Four pairwise swaps restore left/right and top/bottom order after a drag has crossed
	 * corners. The derived handles are then rebuilt, and the shape is checked, which may change
	 * the parent's state.
	 */
	private void secureHandlesPosition()
	{
		float tmp;

		if(_topLeft.x > _topRight.x)
		{
			tmp = _topLeft.x;
			_topLeft.x = _topRight.x;
			_topRight.x = tmp;
		}
		if(_topLeft.y > _bottomLeft.y)
		{
			tmp = _topLeft.y;
			_topLeft.y = _bottomLeft.y;
			_bottomLeft.y = tmp;
		}
		if(_bottomLeft.x > _bottomRight.x)
		{
			tmp = _bottomLeft.x;
			_bottomLeft.x = _bottomRight.x;
			_bottomRight.x = tmp;
		}
		if(_topRight.y > _bottomRight.y)
		{
			tmp = _topRight.y;
			_topRight.y = _bottomRight.y;
			_bottomRight.y = tmp;
		}

		// Calculate the polygon's angles
		//
		calculateInterHandles();
		checkIfCropable();
	}

	/**
	 * Derives an angle for each corner from its side's slope and compares the sums of opposite
	 * pairs. For an upright rectangle A=0, C=π/2, B=π/2 and D=0, so both differences are 0 and it
	 * is cropable. A zero-length side gives 0/0, which is NaN; both comparisons are then false and
	 * the window counts as cropable.
	 */
	private void checkIfCropable()
	{
		float AB = (float) Math.sqrt((_topRight.x - _topLeft.x) * (_topRight.x - _topLeft.x) + (_topLeft.y - _topRight.y) * (_topLeft.y - _topRight.y)); // A to B
		float AC = (float) Math.sqrt((_bottomLeft.x - _topLeft.x) * (_bottomLeft.x - _topLeft.x) + (_bottomLeft.y - _topLeft.y) * (_bottomLeft.y - _topLeft.y)); // A to C
		float DB = (float) Math.sqrt((_topRight.x - _bottomRight.x) * (_topRight.x - _bottomRight.x) + (_topRight.y - _bottomRight.y) * (_topRight.y - _bottomRight.y)); // D to B
		float DC = (float) Math.sqrt((_bottomRight.x - _bottomLeft.x) * (_bottomRight.x - _bottomLeft.x) + (_bottomLeft.y - _bottomRight.y) * (_bottomLeft.y - _bottomRight.y)); // D to C

		double angleA = Math.asin((_topLeft.y - _topRight.y) / AB);
		double angleC = Math.acos((_bottomLeft.x - _topLeft.x) / AC);
		double angleB = Math.acos(-(_topRight.x - _bottomRight.x) / DB);
		double angleD = Math.asin((_bottomLeft.y - _bottomRight.y) / DC);

		// π/4 allows up to 45 degrees of imbalance.
		if(Math.abs((angleA + angleC) - (angleB + angleD)) > MAX_CORNER_ANGLE)
		{
			setCropable(false);
		}
		else if(Math.abs((Math.PI - (angleB + angleA)) - (Math.PI - (angleC + angleD))) > MAX_CORNER_ANGLE)
		{
			setCropable(false);
		}
		else
		{
			setCropable(true);
		}
	}

	/**
	 * The point is converted to bitmap coordinates first, so every handle and threshold comparison
	 * below works in bitmap units.
	 */
	public void onTouch(MotionEvent touchEvent)
	{
		PointF pt = view2window(touchEvent.getX(), touchEvent.getY());

		if(touchEvent.getAction() == MotionEvent.ACTION_MOVE)
		{
			moveHandle(pt.x, pt.y);
			_parentView.invalidate();
		}
		else if(touchEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			_initialTouch.x = pt.x;
			_initialTouch.y = pt.y;

			_lastMove.x = _initialTouch.x;
			_lastMove.y = _initialTouch.y;

			_downMillisec = SystemClock.uptimeMillis();
			_moving = false;

			_initialSelectedHandle = _selectedHandle;

			selectClosestHandle(pt.x, pt.y);
			if(_selectedHandle != null)
			{
				_type = Type.TYPE_NORMAL;
				_initialHandlePosition.x = _selectedHandle.x;
				_initialHandlePosition.y = _selectedHandle.y;
			}
			else if(_type == Type.TYPE_PRECISION)
			{
				_selectedHandle = _initialSelectedHandle;
				if(_selectedHandle != null)
					_selectedHandle.isSelected = true;
			}
		}
		else if(touchEvent.getAction() == MotionEvent.ACTION_UP)
		{
			if(!_moving && SystemClock.uptimeMillis() - _downMillisec < CLICK_DELAY)
			{
				onClick(pt.x, pt.y);
			}
			else
			{
				secureHandlesPosition();
				_type = Type.TYPE_PRECISION;
			}

			_parentView.invalidate();
		}
	}

	/**
	 * A tap on nothing returns to normal mode. A tap on a handle first moves it back to its
	 * touch-down position, undoing any small drag. Tapping the handle that was already selected
	 * deselects it, while tapping another one selects it in precision mode.
	 */
	public void onClick(float x, float y)
	{
		selectClosestHandle(x, y);

		if(_selectedHandle == null)
		{
			_type = Type.TYPE_NORMAL;
		}
		else if(_type == Type.TYPE_NORMAL)
		{
			moveHandle(_initialHandlePosition.x, _initialHandlePosition.y);

			if(_initialSelectedHandle == _selectedHandle)
			{
				_type = Type.TYPE_NORMAL;
				_selectedHandle.isSelected = false;
				_selectedHandle = null;
			}
			else
			{
				_type = Type.TYPE_PRECISION;
			}
		}
	}

	/**
	 * Sizes the output with calculateCroppedRect and maps the corners, scaled to file pixels, onto
	 * that rectangle. It returns null when the matrix cannot be built or the allocation runs out
	 * of memory.
	 */
	public Bitmap cropBitmap()
	{
		Rect cropRect = calculateCroppedRect();

		// Original bitmap
		calculateRegionRect(new Rect(), 1, 0, 0);

		Bitmap cropped = null;

		try
		{
			// The corners go clockwise from top-left so that they pair with the destination
			// corners in v.
			float[] cv =
			{
				_topLeft.x * _sampleRatio.x,
				_topLeft.y * _sampleRatio.y,
				_topRight.x * _sampleRatio.x,
				_topRight.y * _sampleRatio.y,
				_bottomRight.x * _sampleRatio.x,
				_bottomRight.y * _sampleRatio.y,
				_bottomLeft.x * _sampleRatio.x,
				_bottomLeft.y * _sampleRatio.y
			};

			float[] v =
			{
				0, 0,
				cropRect.width(), 0,
				cropRect.width(), cropRect.height(),
				0, cropRect.height()
			};

			Matrix m = new Matrix();

			// Build the matrix
			//
			if(m.setPolyToPoly(cv, 0, v, 0, 4))
			{
				// Build and paint the cropped bitmap
				//
				cropped = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);

				if(cropped.isRecycled() == false && cropped.isMutable())
				{
					Canvas c = new Canvas(cropped);
					c.drawBitmap(_bmp, m, _bmpPaint);

					// Output pixels per source pixel on each axis, read back through
					// getCropVsSrcScale.
					_cropVsSrcScale.x = (float) cropped.getWidth() / _bmp.getWidth();
					_cropVsSrcScale.y = (float) cropped.getHeight() / _bmp.getHeight();
				}
			}
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		return cropped;
	}

	/**
	 * calculateCroppedRect(File, ...) runs first because it sets _sampleRatio, which every later
	 * region calculation reads. The whole window is then decoded as a single region.
	 */
	public Bitmap cropFile(File file, int sampleSize, int cropRotation) throws OutOfMemoryError, Exception
	{
		Bitmap bmp = null;

		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		decodeOptions.inSampleSize = sampleSize;

		// The precrop rectangle is calculated only once, before decoding the region
		//
		Rect preCropRect = calculateCroppedRect(file, sampleSize, cropRotation);

		Rect regionRect = new Rect();

		calculateRegionRect(regionRect, 1, 0, cropRotation);

		bmp = Bitmap.createBitmap(preCropRect.width(), preCropRect.height(), Bitmap.Config.ARGB_8888);

		cropRegion(file, regionRect, bmp, 1, sampleSize, 0, cropRotation);

		return bmp;
	}

	/**
	 * Decodes the bounding box of sub-window Index out of nbRegions from the file and warps that
	 * strip into bmp. regionRect is in sampled pixels and is computed here, overwriting what the
	 * caller passed in.
	 */
	public void cropRegion(File file, Rect regionRect, Bitmap bmp, double nbRegions, int sampleSize, int Index, int cropRotation) throws Exception, OutOfMemoryError
	{
		calculateRegionRect(regionRect, nbRegions, Index, cropRotation);

		Bitmap regionBmp = null;

		// Converts to full-resolution file pixels for decodeRegion, which applies inSampleSize
		// itself. For example, left 100 with sampleSize 2 becomes 200.
		Rect sampledRegionRect = new Rect(regionRect.left * sampleSize, regionRect.top * sampleSize, regionRect.right * sampleSize, regionRect.bottom * sampleSize);

		// Region decoding is only available from API level 10
		//
		boolean decodeOk = false;

		// BitmapRegionDecoder needs API level 10, so older versions use the whole-file path below.
		if(Build.VERSION.SDK_INT >= 10)
		{
			decodeOk = true;
		}

		if(decodeOk)
		{
			try
			{
				// The decoder is created on the first call and kept until the last region.
				if(_regionDecoder == null)
				{
					_regionDecoder = BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false);
				}

				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inSampleSize = sampleSize;
				o.inScaled = false;
				o.inPreferQualityOverSpeed = true;
	
				// Allocate and free a bitmap twice the region's width before decoding
				//
				regionBmp = Bitmap.createBitmap(sampledRegionRect.width() * 2 / sampleSize, sampledRegionRect.height() / sampleSize, Bitmap.Config.ARGB_8888);
				regionBmp.recycle();
				
				regionBmp = _regionDecoder.decodeRegion(sampledRegionRect, o);
			}
			catch(OutOfMemoryError err)
			{
				// An out-of-memory error in the probe allocation or in the decode falls through to
				// the whole-file path below.
				regionBmp = null;
				decodeOk = false;
			}

			// The decoder is released after the last index. With nbRegions 3 that happens after
			// index 2, and it also happens when the decode failed.
			if(_regionDecoder != null && Index + 1 >= nbRegions)
			{
				_regionDecoder.recycle();
				_regionDecoder = null;
			}
		}

		// Decodes the whole file at full size, cuts the region out and scales it by 1/sampleSize,
		// for example 0.25 for sampleSize 4. The full bitmap is recycled only if createBitmap
		// returned a new object.
		if(!decodeOk)
		{
			Bitmap tmpBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
			if(tmpBmp != null)
			{
				Matrix m = new Matrix();
				final float ratio = (float) (1.0 / (double) sampleSize);
				m.setScale(ratio, ratio);
				regionBmp = Bitmap.createBitmap(tmpBmp, sampledRegionRect.left, sampledRegionRect.top, sampledRegionRect.width(), sampledRegionRect.height(), m, true);

				if(regionBmp != tmpBmp)
					tmpBmp.recycle();
			}
		}

		if(regionBmp != null)
		{
			// calculateSubWindow receives these in the order tl, bl, tr, br, so bl ends up holding
			// the strip's top-right and tr its bottom-left. cv then runs clockwise, matching v.
			Point tl = new Point(), tr = new Point(), bl = new Point(), br = new Point();
			float[] cv =
			{
					0, 0,
					0, 0,
					0, 0,
					0, 0
			};

			calculateSubWindow(nbRegions, Index, tl, bl, tr, br, cropRotation);

			// Corners are made relative to regionRect because regionBmp starts at that rectangle's
			// top-left.
			cv[0] = tl.x - regionRect.left;
			cv[1] = tl.y - regionRect.top;
			cv[2] = bl.x - regionRect.left;
			cv[3] = bl.y - regionRect.top;
			cv[4] = br.x - regionRect.left;
			cv[5] = br.y - regionRect.top;
			cv[6] = tr.x - regionRect.left;
			cv[7] = tr.y - regionRect.top;

			float[] v =
			{
					0, 0,
					bmp.getWidth(), 0,
					bmp.getWidth(), bmp.getHeight(),
					0, bmp.getHeight()
			};

			Matrix m = new Matrix();

			// Build the matrix
			//
			m.setPolyToPoly(cv, 0, v, 0, 4);

			// Build and paint the cropped bitmap
			//
			if(bmp.isRecycled() == false && bmp.isMutable())
			{
				Canvas c = new Canvas(bmp);
				c.drawBitmap(regionBmp, m, _bmpPaint);
			}

			// Free the memory
			//
			if(regionBmp.isRecycled() == false)
				regionBmp.recycle();
		}
		else
			throw new Exception("Image decoding error");
	}

	public Rect calculateCroppedRect()
	{
		// Ratio of the vertical median (top to bottom) to the horizontal median (left to right)
		//
		double hmX = _right.x - _left.x;
		double hmY = _right.y - _left.y;
		double vmX = _bottom.x - _top.x;
		double vmY = _bottom.y - _top.y;
		double srcRatio = Math.sqrt(vmX * vmX + vmY * vmY) / Math.sqrt(hmX * hmX + hmY * hmY);

		// Side lengths, scaled by the sample ratio
		//
		double d1x = (_topRight.x - _topLeft.x) * _sampleRatio.x;
		double d1y = (_topRight.y - _topLeft.y) * _sampleRatio.y;
		double d1 = Math.sqrt(d1x * d1x + d1y * d1y);
		double d2x = (_topRight.x - _bottomRight.x) * _sampleRatio.x;
		double d2y = (_topRight.y - _bottomRight.y) * _sampleRatio.y;
		double d2 = Math.sqrt(d2x * d2x + d2y * d2y);
		double d3x = (_bottomLeft.x - _bottomRight.x) * _sampleRatio.x;
		double d3y = (_bottomLeft.y - _bottomRight.y) * _sampleRatio.y;
		double d3 = Math.sqrt(d3x * d3x + d3y * d3y);
		double d4x = (_bottomLeft.x - _topLeft.x) * _sampleRatio.x;
		double d4y = (_bottomLeft.y - _topLeft.y) * _sampleRatio.y;
		double d4 = Math.sqrt(d4x * d4x + d4y * d4y);

		// pH is how much longer one horizontal side is than the other, and pV the same for the
		// vertical sides.
		double pH = Math.max(d1, d3) / Math.min(d1, d3);
		double pV = Math.max(d2, d4) / Math.min(d2, d4);

		// Stretches the output along the axis whose opposite sides differ most, which stands for
		// perspective foreshortening. Example: tl(100,0), tr(300,0), bl(0,300) and br(400,300)
		// give srcRatio 1, pH 2 and pV 1, so destRatio is 2 and the result is 300 wide and 600
		// high. A 400x300 rectangle stays 400x300.
		double destRatio = pH * srcRatio / pV;

		Rect r = new Rect(0, 0, (int) ((_right.x - _left.x) * _sampleRatio.x), (int) ((_bottom.y - _top.y) * _sampleRatio.y));

		if((destRatio > srcRatio))
		{
			r.bottom = (int) (r.right * destRatio);
		}
		else
		{
			r.right = (int) (r.bottom / destRatio);
		}
		return r;
	}

	/**
	 * Reads only the file's sampled bounds, sets _sampleRatio from them, then rounds one side to a
	 * multiple of 16 and keeps the aspect. Example: for 300x600, rotation 0 gives 304x608.
	 * Rotation 1 rounds the height, 37.5 to 38 times 16, giving 608x304 with the sides swapped.
	 */
	public Rect calculateCroppedRect(File file, int sampleSize, int cropRotation)
	{
		// Get the source file characteristics
		//
		BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
		bmpOptions.inJustDecodeBounds = true;
		bmpOptions.inSampleSize = sampleSize;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bmpOptions);
		Point sampledSize = new Point(bmpOptions.outWidth, bmpOptions.outHeight); // sampled source file size

		setSampleRatio((float) sampledSize.x / _bmpSize.x, (float) sampledSize.y / _bmpSize.y);

		Rect r = calculateCroppedRect();

		// Round the width to a multiple of 16 and keep the aspect ratio,
		// swapping the sides for rotations 1 and 3
		//
		if(cropRotation == 0 || cropRotation == 2)
		{
			int alignedSize = Math.round(r.width() / 16.0F) * 16;
			float ratio = (float) r.height() / r.width();
			r.right = alignedSize;
			r.bottom = (int) (r.right * ratio);
		}
		else
		{
			int alignedSize = Math.round(r.height() / 16.0F) * 16;
			float ratio = (float) r.width() / r.height();
			r.right = alignedSize;
			r.bottom = (int) (r.right * ratio);
		}

		return r;
	}

	/**
	 * The axis-aligned bounding box of the corners in sampled file pixels, truncated to int.
	 */
	public void calculateRegionRect(Rect regionRect)
	{
		regionRect.left = (int) (Math.min(_topLeft.x, _bottomLeft.x) * _sampleRatio.x);
		regionRect.right = (int) (Math.max(_topRight.x, _bottomRight.x) * _sampleRatio.x);

		regionRect.top = (int) (Math.min(_topLeft.y, _topRight.y) * _sampleRatio.y);
		regionRect.bottom = (int) (Math.max(_bottomLeft.y, _bottomRight.y) * _sampleRatio.y);
	}

	/**
	 * Passes the output points to calculateSubWindow in a rotation-dependent order, then takes the
	 * bounding box of the strip.
	 */
	public void calculateRegionRect(Rect regionRect, double nbRegions, int Index, int cropRotation)
	{
		Point tl = new Point(), tr = new Point(), bl = new Point(), br = new Point();

		switch(cropRotation)
		{
			case 1:
				calculateSubWindow(nbRegions, Index, bl, tl, br, tr, cropRotation);
				break;
			case 2:
				calculateSubWindow(nbRegions, Index, br, bl, tr, tl, cropRotation);
				break;
			case 3:
				calculateSubWindow(nbRegions, Index, tr, br, tl, bl, cropRotation);
				break;
			case 0:
			default:
				calculateSubWindow(nbRegions, Index, tl, tr, bl, br, cropRotation);
				break;
		}

		regionRect.left = Math.min(tl.x, bl.x);
		regionRect.right = Math.max(tr.x, br.x);

		regionRect.top = Math.min(tl.y, tr.y);
		regionRect.bottom = Math.max(bl.y, br.y);
	}

	/**
	 * Cuts the window into nbRegions strips by stepping along the two sides that run in the
	 * rotation's vertical direction. The last strip ends exactly on the real corners, so rounding
	 * leaves no gap. Example: rotation 0 with a 300x400 window and 2 regions gives (0,0) to
	 * (300,200), then (0,200) to (300,400).
	 */
	public void calculateSubWindow(double nbRegions, int subWindow, Point topLeft, Point topRight, Point bottomLeft, Point bottomRight, int cropRotation)
	{
		switch(cropRotation)
		{
			// Rotation 1 starts the strips at the bottom-left and top-left corners and steps
			// toward the bottom-right and top-right corners.
			case 1:
				float leftIncrementX = (float) (((_bottomRight.x - _bottomLeft.x) * _sampleRatio.x) / nbRegions);
				float leftIncrementY = (float) (((_bottomRight.y - _bottomLeft.y) * _sampleRatio.y) / nbRegions);
				float rightIncrementX = (float) (((_topRight.x - _topLeft.x) * _sampleRatio.x) / nbRegions);
				float rightIncrementY = (float) (((_topRight.y - _topLeft.y) * _sampleRatio.y) / nbRegions);
				topLeft.x = (int) (_bottomLeft.x * _sampleRatio.x + (subWindow) * leftIncrementX);
				topLeft.y = (int) (_bottomLeft.y * _sampleRatio.y + (subWindow) * leftIncrementY);

				topRight.x = (int) (_topLeft.x * _sampleRatio.x + (subWindow) * rightIncrementX);
				topRight.y = (int) (_topLeft.y * _sampleRatio.y + (subWindow) * rightIncrementY);

				if(subWindow + 1 < nbRegions)
				{
					bottomLeft.x = (int) (topLeft.x + leftIncrementX);
					bottomLeft.y = (int) (topLeft.y + leftIncrementY);
					bottomRight.x = (int) (topRight.x + rightIncrementX);
					bottomRight.y = (int) (topRight.y + rightIncrementY);
				}
				else
				{
					bottomLeft.x = (int) (_bottomRight.x * _sampleRatio.x);
					bottomLeft.y = (int) (_bottomRight.y * _sampleRatio.y);
					bottomRight.x = (int) (_topRight.x * _sampleRatio.x);
					bottomRight.y = (int) (_topRight.y * _sampleRatio.y);
				}
				break;
			// Rotation 2 starts at the bottom-right and bottom-left corners and steps toward the
			// top-right and top-left corners.
			case 2:

				leftIncrementX = (float) (((_topRight.x - _bottomRight.x) * _sampleRatio.x) / nbRegions);
				leftIncrementY = (float) (((_topRight.y - _bottomRight.y) * _sampleRatio.y) / nbRegions);
				rightIncrementX = (float) (((_topLeft.x - _bottomLeft.x) * _sampleRatio.x) / nbRegions);
				rightIncrementY = (float) (((_topLeft.y - _bottomLeft.y) * _sampleRatio.y) / nbRegions);
				topLeft.x = (int) (_bottomRight.x * _sampleRatio.x + (subWindow) * leftIncrementX);
				topLeft.y = (int) (_bottomRight.y * _sampleRatio.y + (subWindow) * leftIncrementY);

				topRight.x = (int) (_bottomLeft.x * _sampleRatio.x + (subWindow) * rightIncrementX);
				topRight.y = (int) (_bottomLeft.y * _sampleRatio.y + (subWindow) * rightIncrementY);

				if(subWindow + 1 < nbRegions)
				{
					bottomLeft.x = (int) (topLeft.x + leftIncrementX);
					bottomLeft.y = (int) (topLeft.y + leftIncrementY);
					bottomRight.x = (int) (topRight.x + rightIncrementX);
					bottomRight.y = (int) (topRight.y + rightIncrementY);
				}
				else
				{
					bottomLeft.x = (int) (_topRight.x * _sampleRatio.x);
					bottomLeft.y = (int) (_topRight.y * _sampleRatio.y);
					bottomRight.x = (int) (_topLeft.x * _sampleRatio.x);
					bottomRight.y = (int) (_topLeft.y * _sampleRatio.y);
				}
				break;
			// Rotation 3 starts at the top-right and bottom-right corners and steps toward the
			// top-left and bottom-left corners.
			case 3:
				leftIncrementX = (float) (((_topLeft.x - _topRight.x) * _sampleRatio.x) / nbRegions);
				leftIncrementY = (float) (((_topLeft.y - _topRight.y) * _sampleRatio.y) / nbRegions);
				rightIncrementX = (float) (((_bottomLeft.x - _bottomRight.x) * _sampleRatio.x) / nbRegions);
				rightIncrementY = (float) (((_bottomLeft.y - _bottomRight.y) * _sampleRatio.y) / nbRegions);
				topLeft.x = (int) (_topRight.x * _sampleRatio.x + (subWindow) * leftIncrementX);
				topLeft.y = (int) (_topRight.y * _sampleRatio.y + (subWindow) * leftIncrementY);

				topRight.x = (int) (_bottomRight.x * _sampleRatio.x + (subWindow) * rightIncrementX);
				topRight.y = (int) (_bottomRight.y * _sampleRatio.y + (subWindow) * rightIncrementY);

				if(subWindow + 1 < nbRegions)
				{
					bottomLeft.x = (int) (topLeft.x + leftIncrementX);
					bottomLeft.y = (int) (topLeft.y + leftIncrementY);
					bottomRight.x = (int) (topRight.x + rightIncrementX);
					bottomRight.y = (int) (topRight.y + rightIncrementY);
				}
				else
				{
					bottomLeft.x = (int) (_topLeft.x * _sampleRatio.x);
					bottomLeft.y = (int) (_topLeft.y * _sampleRatio.y);
					bottomRight.x = (int) (_bottomLeft.x * _sampleRatio.x);
					bottomRight.y = (int) (_bottomLeft.y * _sampleRatio.y);
				}
				break;
			case 0:
			default:
				// Rotation 0 steps down the left side, from top-left to bottom-left, and the right
				// side, from top-right to bottom-right.
				leftIncrementX = (float) (((_bottomLeft.x - _topLeft.x) * _sampleRatio.x) / nbRegions);
				leftIncrementY = (float) (((_bottomLeft.y - _topLeft.y) * _sampleRatio.y) / nbRegions);
				rightIncrementX = (float) (((_bottomRight.x - _topRight.x) * _sampleRatio.x) / nbRegions);
				rightIncrementY = (float) (((_bottomRight.y - _topRight.y) * _sampleRatio.y) / nbRegions);
				topLeft.x = (int) (_topLeft.x * _sampleRatio.x + (subWindow) * leftIncrementX);
				topLeft.y = (int) (_topLeft.y * _sampleRatio.y + (subWindow) * leftIncrementY);

				topRight.x = (int) (_topRight.x * _sampleRatio.x + (subWindow) * rightIncrementX);
				topRight.y = (int) (_topRight.y * _sampleRatio.y + (subWindow) * rightIncrementY);

				if(subWindow + 1 < nbRegions)
				{
					bottomLeft.x = (int) (topLeft.x + leftIncrementX);
					bottomLeft.y = (int) (topLeft.y + leftIncrementY);
					bottomRight.x = (int) (topRight.x + rightIncrementX);
					bottomRight.y = (int) (topRight.y + rightIncrementY);
				}
				else
				{
					bottomLeft.x = (int) (_bottomLeft.x * _sampleRatio.x);
					bottomLeft.y = (int) (_bottomLeft.y * _sampleRatio.y);
					bottomRight.x = (int) (_bottomRight.x * _sampleRatio.x);
					bottomRight.y = (int) (_bottomRight.y * _sampleRatio.y);
				}
				break;
		}
	}
}
