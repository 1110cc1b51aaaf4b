/*
 * Draws the crop overlay: the bitmap is dimmed everywhere except inside the crop window's
 * quadrilateral, then the outline and handles are stroked on top. In precision mode the selected
 * handle gets a round magnifier of the bitmap around it. Paths, paints and the magnifier bitmap
 * are fields reused on every draw, with geometry read from the CropWindow and the bitmap from its
 * parent view.
 */
package com.vellavel.lib.bitmapeditor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

import com.vellavel.lib.bitmapeditor.CropWindow.Handle;
import com.vellavel.lib.bitmapeditor.CropWindow.Type;

public class CropRenderer {
	// -----------------------------------------------------------------------
    private CropWindow _cropWindow = null;

    private Path _pathCrop = new Path();
    private Path _pathHandle = new Path();

    /**
     * Kept between frames and reallocated only when the wanted magnifier diameter changes.
     */
    private Bitmap _magnifyBmp = null;

    private Paint _paintFillWhite = new Paint();
    private Paint _paintMask = new Paint();
    private Paint _paintMultiply = new Paint();
    private Paint _paintCropLine = new Paint();
    private Paint _paintNoCropLine = new Paint();
    private Paint _paintDarker = new Paint();

    // -----------------------------------------------------------------------
    public CropRenderer(CropWindow a_cropWnd) {
    	_cropWindow = a_cropWnd;
    	
		_paintFillWhite.setColor(0xFFFFFFFF);
		_paintFillWhite.setStyle(Style.FILL);
		_paintFillWhite.setAntiAlias(true);

		// SRC_IN keeps drawn pixels only where the target is already opaque, clipping the
		// magnifier to a disc; MULTIPLY darkens everything outside the crop area.
		_paintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		_paintMultiply.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

		_paintCropLine.setColor(0xFF00FF00);
		_paintCropLine.setStyle(Style.STROKE);
		_paintCropLine.setStrokeWidth(2.0f);
		_paintCropLine.setAntiAlias(true);

		_paintNoCropLine.setColor(0xFFFF0000);
		_paintNoCropLine.setStyle(Style.STROKE);
		_paintNoCropLine.setStrokeWidth(2.0f);
		_paintNoCropLine.setAntiAlias(true);

		_paintDarker.setColor(0xFF888888);
		_paintDarker.setStyle(Style.FILL);
    }

    // -----------------------------------------------------------------------
    public void draw(Canvas canvasView, Rect rectDraw) {
    	ViewBitmapEditor view = _cropWindow.getParent();
    	Bitmap bmp = view.getCropBitmap();
    	
    	if(!bmp.isRecycled()) {
	    	// scale
	        float fScale = (float)Math.max(rectDraw.width(), rectDraw.height())/Math.max(_cropWindow.getBmpSize().x, _cropWindow.getBmpSize().y);
	
	        // create path
			_pathCrop.rewind();
			// Corners are in bitmap pixels and are scaled into draw-rectangle coordinates; fScale
			// comes from the longer sides, so a 1600x1200 bitmap in an 800x600 rectangle gives
			// 0.5.
			_pathCrop.moveTo(_cropWindow.getTopLeft().x * fScale, _cropWindow.getTopLeft().y * fScale);
			_pathCrop.lineTo(_cropWindow.getTopRight().x * fScale, _cropWindow.getTopRight().y * fScale);
			_pathCrop.lineTo(_cropWindow.getBottomRight().x * fScale, _cropWindow.getBottomRight().y * fScale);
			_pathCrop.lineTo(_cropWindow.getBottomLeft().x * fScale, _cropWindow.getBottomLeft().y * fScale);
			_pathCrop.close();
	
			// Handle size follows the view, e.g. a 1000-pixel short side gives a radius of 20.
			float fHandleRadius = Math.min(view.getWidth(), view.getHeight())/50.0f;
			_pathHandle.rewind();
			PointF pointBmp = null;
	
			for(Handle handle : _cropWindow.getHandles()) {
				float x = handle.x * fScale;
				float y = handle.y * fScale;
	
				if(_cropWindow.getType() == Type.TYPE_PRECISION && handle.isSelected) {
					float fRadiusDst = fHandleRadius * 5;
					// Source radius is half the on-screen radius over fScale, so the magnifier
					// shows the bitmap at twice the normal view size; with fScale 0.5 and
					// fRadiusDst 100, 200 bitmap pixels across fill the 200-pixel disc.
					float fRadiusSrc = fRadiusDst/(fScale * 2);
	
					if(_magnifyBmp == null || _magnifyBmp.isRecycled() || _magnifyBmp.getWidth() != (int)(fRadiusDst * 2)) {
						if(_magnifyBmp != null && !_magnifyBmp.isRecycled()) _magnifyBmp.recycle();
						int nSize = (int)(fRadiusDst * 2);
						_magnifyBmp = Bitmap.createBitmap(nSize, nSize, Bitmap.Config.ARGB_8888);
					}
					if(!_magnifyBmp.isRecycled() && _magnifyBmp.isMutable()) {
						Canvas canvasTmp = new Canvas(_magnifyBmp);
						Rect rectSrc = new Rect((int)(handle.x - fRadiusSrc), (int)(handle.y - fRadiusSrc),
												(int)(handle.x + fRadiusSrc), (int)(handle.y + fRadiusSrc));
						Rect rectDst = new Rect(0, 0, (int)(fRadiusDst * 2), (int)(fRadiusDst * 2));
	
						pointBmp = new PointF((int)(x - fRadiusDst), (int)(y - fRadiusDst));
	
						// Clear to transparent, paint an opaque disc, then draw with SRC_IN so the
						// bitmap shows only inside the disc.
						_magnifyBmp.eraseColor(0x00000000);
						canvasTmp.drawCircle(fRadiusDst, fRadiusDst, fRadiusDst, _paintFillWhite);
						canvasTmp.drawBitmap(bmp, rectSrc, rectDst, _paintMask);
	
						_pathHandle.addCircle(x, y, fRadiusDst, Path.Direction.CW);
						_pathHandle.moveTo(x - fHandleRadius, y);
						_pathHandle.lineTo(x + fHandleRadius, y);
						_pathHandle.moveTo(x, y - fHandleRadius);
						_pathHandle.lineTo(x, y + fHandleRadius);
					}
				} else {
					_pathHandle.addCircle(x, y, fHandleRadius, Path.Direction.CW);
				}
			}
	
			// First draw the darkened areas
			canvasView.drawRect(rectDraw, _paintDarker);
			// The white crop polygon over the grey fill forms a mask: when the bitmap is
			// multiplied onto it, grey darkens the outside and white leaves the inside unchanged.
			canvasView.save();
			// Paths are built relative to the draw rectangle, so the canvas is shifted to its
			// top-left corner.
			canvasView.translate(rectDraw.left, rectDraw.top);
			canvasView.drawPath(_pathCrop, _paintFillWhite);
			canvasView.restore();
	
			// Then finalize the brightened areas
			canvasView.drawBitmap(bmp, null, rectDraw, _paintMultiply);
			canvasView.save();
			canvasView.translate(rectDraw.left, rectDraw.top);
			// The outline is stroked only in normal mode, green while the window is croppable and
			// red otherwise.
			if(_cropWindow.getType() == Type.TYPE_NORMAL)
				canvasView.drawPath(_pathCrop, _cropWindow.isCropable() ? _paintCropLine : _paintNoCropLine);

			// draw magnify bmp
			if(pointBmp != null) canvasView.drawBitmap(_magnifyBmp, pointBmp.x, pointBmp.y, null);

			// draw handles
			canvasView.drawPath(_pathHandle, _cropWindow.isCropable() ? _paintCropLine : _paintNoCropLine);
	
			canvasView.restore();
    	}
    }
}
