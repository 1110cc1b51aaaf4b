/*
 * Shows a picture through a crop, a crop-review and a contrast step, and lets the user paint an
 * overlay, all driven by a State value. setState checks whether the target state still lacks a
 * bitmap; if so, it decodes, crops, applies contrast or saves the overlay on a worker thread
 * behind a progress dialog, and then switches state on the UI thread. Otherwise it switches at
 * once. onDraw and onTouch dispatch on the current state to the crop window, the cropped bitmap,
 * or the contrast bitmap with its additive overlay. Rotation is held by BitmapProcessor as quarter
 * turns 0-3 and is applied when drawing by turning the canvas.
 */
package com.vellavel.lib.bitmapeditor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StreamCorruptedException;

public class ViewBitmapEditor extends View implements View.OnTouchListener {
	
	/**
	 * In onDraw, the three crop states show the crop window, ST_POST_CROP shows the cropped
	 * bitmap, and ST_CONTRAST and ST_CANCEL_ERASE show the contrast bitmap; ST_PROCESS and
	 * ST_CANCEL draw nothing.
	 */
	public static enum State {
		  ST_CROP
		, ST_CROP_PRECISION
		, ST_CANNOT_CROP
		, ST_POST_CROP
		, ST_CONTRAST
		, ST_CANCEL_ERASE
		, ST_PROCESS
		, ST_CANCEL
	}
	
	/**
	 * With OL_ENABLE, touches in the contrast states paint the overlay, the overlay is drawn, and
	 * the background job for ST_PROCESS writes it to the overlay file.
	 */
	public static enum OverlayMode {
		  OL_DISABLE
		, OL_ENABLE
	}
	
	private Activity     _activity = null;
	
	/**
	 * Only setState writes this, either directly or from the UI-thread callback of a background
	 * job.
	 */
	private State        _state = State.ST_CROP;
	/**
	 * True while a background job started by setState runs; during that time setState starts no
	 * new job and switches state directly.
	 */
	private boolean      _isProcessingState = false;
	
	private OnStateChangedListener _listener = null;
	
	/**
	 * Created lazily by drawCrop, or rebuilt from a Bundle by restoreState; reset drops it
	 * together with the renderer.
	 */
	private CropWindow   _cropWindow = null;
	private CropRenderer _cropRenderer = null;
	/**
	 * View bounds minus padding, refreshed by calculateCanvasRect; the fitted rects below are
	 * derived from it.
	 */
	private Rect         _canvasRect = new Rect();

	/**
	 * Input image decoded with subsampling to roughly the view size; _backgroundRect is where it
	 * is letterboxed on screen.
	 */
	private Bitmap       _background = null;
	private Rect         _backgroundRect = new Rect();
	
	/**
	 * Output of the crop window; _croppedRect is its letterboxed screen area, shared by the
	 * contrast bitmap and the overlay.
	 */
	private Bitmap       _backgroundCropped = null;
	private Rect         _croppedRect = new Rect();
	
	/**
	 * RGB_565 copy of the cropped bitmap after contrast, with the same size as the cropped bitmap.
	 */
	private Bitmap       _backgroundContrast = null;
	
	private BitmapProcessor _bitmapProcessor = new BitmapProcessor();
	
	private OverlayMode _overlayMode = OverlayMode.OL_DISABLE; 
	
	/**
	 * Same size as the cropped bitmap; the brushes paint into it through _overlayCanvas.
	 */
	private Bitmap _overlayBitmap = null; 
	private Canvas _overlayCanvas = null;
	
	/**
	 * ADD blending sums the overlay colours onto the contrast image, so black overlay pixels leave
	 * it unchanged.
	 */
	private Paint _overlayPaint = null;
	
		
	private Drawable _drawBrush;
	private Drawable _eraseBrush;
	
	/**
	 * One fifteenth of the shorter side of the cropped bitmap; for example, 600x900 gives 40.
	 */
	private int _brushRadius = 0;

	private File _inputFile;
	private File _outputFile;
	private File _overlayFile;
	
	/**
	 * Counts consecutive draws that found no background and asked for a reload; drawCrop stops
	 * asking after five.
	 */
	private int _drawCropCount = 0;

	/**
	 * Only stored and returned; nothing in this view reads it.
	 */
	private Bundle _preferredCropWindow = null;
	
	public ViewBitmapEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	
	public ViewBitmapEditor(Context context) {
		super(context);
		init();
	}
	
	
	private void init() {
		// setState can run background jobs only with an Activity context, because the jobs use a
		// progress dialog and runOnUiThread.
		Context context = getContext();
		
		if (context instanceof Activity)
			_activity = (Activity)context;
		
		setOnTouchListener(this);
		
		_overlayPaint = new Paint();
		// The Paint is created once here and used by drawPostContrast for every overlay draw.
		_overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));
		
		_drawBrush  = this.getResources().getDrawable(R.drawable.draw_brush);
		_eraseBrush = this.getResources().getDrawable(R.drawable.erase_brush);
	}

	
	private void reset() {
		// Drops every bitmap and the crop window, so that drawCrop rebuilds them from the new
		// input file.
		freeBitmaps();
		_cropWindow = null;
		_cropRenderer = null;
	}
	
	
	private void initBitmapRotation() {
		// Maps the EXIF orientation to quarter-turn steps on the processor: 90 gives one right
		// turn, 180 gives two left turns, and 270 gives one left turn. Normal, mirrored and
		// unknown values add nothing, and a read error is only printed.
		if (_inputFile.exists()) {
			try {
				ExifInterface exif = new ExifInterface(Uri.fromFile(_inputFile).getPath());
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				switch (rotation) {
					case ExifInterface.ORIENTATION_NORMAL:
						break;
					case ExifInterface.ORIENTATION_ROTATE_90:
						_bitmapProcessor.rotateRight();
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						_bitmapProcessor.rotateLeft();
						_bitmapProcessor.rotateLeft();
						break;
					case ExifInterface.ORIENTATION_ROTATE_270:
						_bitmapProcessor.rotateLeft();
						break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	private void freeBitmaps() {
		// Each bitmap is recycled and nulled only if it is not recycled already; the isRecycled
		// checks elsewhere cover references that remain.
		if (_background != null && !_background.isRecycled()) {
			_background.recycle();
			_background = null;
		}
		
		if (_backgroundCropped != null && !_backgroundCropped.isRecycled()) {
			_backgroundCropped.recycle();
			_backgroundCropped = null;
		}
		
		if (_backgroundContrast != null && !_backgroundContrast.isRecycled()) {
			_backgroundContrast.recycle();
			_backgroundContrast = null;
		}
		
		if (_overlayBitmap != null && !_overlayBitmap.isRecycled()) {
			_overlayBitmap.recycle();
			_overlayBitmap = null;
		}
	}
	
	
	
	public void setOverlayMode(OverlayMode mode) {
		_overlayMode = mode;
	}
	
	
	public void setOnStateChangeListener(OnStateChangedListener listener) {
		_listener = listener;
	}
	
	
	public void exportForProcessing(Bundle out) throws IOException {
		// Needs a crop window, which exists after the first crop draw or after restoreState. The
		// state name is not written here.
		_cropWindow.exportTo(out);
		_bitmapProcessor.exportTo(out);
	}
	
	
	public void saveState(Bundle out) throws IOException {
		// Written under "state" for restoreState, followed by the same crop and processor data as
		// exportForProcessing.
		out.putString("state", _state.toString());
		
		_cropWindow.exportTo(out);
		_bitmapProcessor.exportTo(out);		
	}
	
	
	/**
	 * Needs the "state" key written by saveState; State.valueOf throws on a missing or unknown
	 * name. The state is set after the crop window is replaced.
	 */
	public void restoreState(Bundle in) throws StreamCorruptedException, IOException, ClassNotFoundException {
		State state = State.valueOf(in.getString("state"));
		
		_cropWindow = new CropWindow(in);
		_bitmapProcessor.importFrom(in);		
		setState(state);		
	}
	
	
	public void setPreferredCropWindow(Bundle in) {
		_preferredCropWindow = in;
	}
	
	
	public Bundle getPreferredCropWindow() {
		return _preferredCropWindow;
	}
	
	
	public void setPreferredRotation(int rotation) {
		// The drawing code understands rotations 0 to 3 as quarter turns.
		_bitmapProcessor.setRotation(rotation);
	}
	
	
	public State getState() {
		return _state;
	}
	

	public void setState(final State state) {
		// Set when the target state lacks a bitmap it must show, or when the target is ST_PROCESS.
		boolean performProcessing = false;
		
		
		switch (state) {
			case ST_CROP:
			case ST_CROP_PRECISION:
			case ST_CANNOT_CROP:
				// Entering any crop state drops the derived bitmaps, so the cropped, contrast and
				// overlay images are rebuilt from the crop window each time.
				if (_backgroundCropped != null && !_backgroundCropped.isRecycled()) {
					_backgroundCropped.recycle();
					_backgroundCropped = null;
				}
				
				if (_backgroundContrast != null && !_backgroundContrast.isRecycled()) {
					_backgroundContrast.recycle();
					_backgroundContrast = null;
				}
				
				if (_overlayBitmap != null && !_overlayBitmap.isRecycled()) {
					_overlayBitmap.recycle();
					_overlayBitmap = null;
				}
				
				// the background has to be loaded again
				if (_background == null || _background.isRecycled()) {
					// Nulled as well, so that a recycled reference is not kept.
					_background = null;
					performProcessing = true;
				}
				
				break;
	
			case ST_POST_CROP:
				// An existing cropped bitmap is reused, so going back from contrast to review does
				// no new work.
				if (_backgroundCropped == null || _backgroundCropped.isRecycled())
					performProcessing = true;
				
				// Tells the processor that contrast is off for this state.
				_bitmapProcessor.setContrasted(false);
				
				break;
	
			case ST_CONTRAST:
			case ST_CANCEL_ERASE:
				// Both contrast states reuse the contrast bitmap if it is still alive.
				if (_backgroundContrast == null || _backgroundContrast.isRecycled())
					performProcessing = true;
				
				_bitmapProcessor.setContrasted(true);
				
				break;
	
			case ST_PROCESS:
				// Always processed, so the overlay file is written on each entry.
				performProcessing = true;
				break;
				
			// ST_CANCEL needs no bitmap and is applied directly.
			default:
		}
		
		
		if (performProcessing && !_isProcessingState) {
			int dialogMessage;
			
			// Picks the dialog text from the target state; ST_CROP_PRECISION, ST_CANNOT_CROP and
			// ST_CANCEL_ERASE get the generic message.
			switch (state) {
				case ST_CROP:
					dialogMessage = R.string.dialogProcessingReadFile;
					break;
				case ST_POST_CROP:
					dialogMessage = R.string.dialogProcessingCrop;
					break;
				case ST_CONTRAST:
					dialogMessage = R.string.dialogProcessingContrast;
					break;
				case ST_PROCESS:
					dialogMessage = R.string.dialogProcessingSaveFile;
					break;
				default:
					dialogMessage = R.string.dialogProcessing;
					break;
			}
			
			// Without an Activity this branch does nothing, so the state stays as it was.
			if (_activity != null) {
				_isProcessingState = true;
				final DlgProcessing dlg = new DlgProcessing(_activity);
				dlg.setText(dialogMessage);
				dlg.show();
				
					
				// work is done in the background, the result is applied on the UI thread
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						boolean success = true;
						try {
							switch (state) {
								case ST_CROP:
								case ST_CROP_PRECISION:
									
									try {
										// Waits 500 ms before decoding; an interrupt is only
										// printed.
										Thread.sleep(500);
									} catch (Exception e) {
										e.printStackTrace();
									}
									
									// Decodes nothing while the view has no size; drawCrop then
									// asks for ST_CROP again on later draws.
									getOptimizedBitmap();
									break;
		
								case ST_POST_CROP:
									processCrop();
									break;
			
								case ST_CONTRAST:
									processContrast();
									break;
									
								// ST_PROCESS lands here; it writes the overlay as a full-quality
								// PNG when overlay mode is on and both the bitmap and the file are
								// set.
								default:
					                if (_overlayMode == OverlayMode.OL_ENABLE && _overlayBitmap != null && _overlayFile != null) {
					                    try {
					                    	FileOutputStream out = new FileOutputStream(_overlayFile);
					                    	_overlayBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					                    	out.close();
					                    } catch (Exception e) {
					                        e.printStackTrace();
					                    }            
					                }
									break;
							}
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
							success = false;
						}
						final boolean isMemoryOk = success;
						
						// The state field, invalidate and the listener are all touched only on the
						// UI thread.
						_activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Cleared first, so a state set by the listener below is processed.
								_isProcessingState = false;
								if (isMemoryOk) {
									State prevState = _state;
									_state = state;
									invalidate();
									if (_listener != null) 
										_listener.onStateChanged(prevState, _state);
								} else 
									Toast.makeText(_activity, R.string.toastOutOfMemory, Toast.LENGTH_LONG).show();
								
								
								// Any dismiss error is swallowed.
								try {
									dlg.dismiss();
								} catch (Exception e) { }
							}
						});
					}
				});
				t.start();
			}
		} else {
			// Used when no job is needed, or when one is already running.
			State prevState = _state;
			_state = state;
			invalidate();
			if (_listener != null) 
				_listener.onStateChanged(prevState, _state);
		}
	}
	
	
	public Bitmap getCropBitmap() {
		// Decodes on the calling thread when needed; the result is null if the view has no size or
		// the file is missing.
		if (_background == null || _background.isRecycled())
			getOptimizedBitmap();
		
		return _background;
	}
	
	
	public int getCropRotation() {
		return _bitmapProcessor.getRotation();
	}

	
	public void setInputFile(File inputFile) {
		// Reset comes first so that bitmaps from the previous file are freed before the new EXIF
		// rotation is applied.
		_inputFile = inputFile;
		reset();
		
		initBitmapRotation();
	}
	
	
	public File getInputFile() {
		return _inputFile;
	}
	

	public void setOutputFile(File outputFile) {
		_outputFile = outputFile;
	}
	
	
	public File getOutputFile() {
		return _outputFile;
	}
	
	
	public void setOverlayFile(File overlayFile) {
		_overlayFile = overlayFile;
	}
	
	
	public File getOverlayFile() {
		return _overlayFile;
	}
	
	
	//==============================================================================================
	
	public void next() {
		// Advances crop to review, and review or contrast to ST_PROCESS; all other states are
		// ignored.
		switch (_state) {
			case ST_CROP:
			case ST_CROP_PRECISION:
				setState(State.ST_POST_CROP);
				break;
				
			case ST_POST_CROP:
			case ST_CONTRAST:
				setState(State.ST_PROCESS);
				break;
		}
	}
	
	
	public void back() {
		// Crop states leave through ST_CANCEL; review and contrast free the processor's memory and
		// return to cropping, which drops the derived bitmaps.
		switch (_state) {
			case ST_CROP:
			case ST_CROP_PRECISION:
			case ST_CANNOT_CROP:
				setState(State.ST_CANCEL);
				break;
				
			case ST_POST_CROP:
			case ST_CONTRAST:
				_bitmapProcessor.freeMemory();
				setState(State.ST_CROP);
				break;
		}
	}
	
	
	public void function() {
		// Toggles crop precision, moves review to contrast, and moves contrast to erasing when the
		// overlay is on or else back to review.
		switch (_state) {
			case ST_CROP:
				setState(State.ST_CROP_PRECISION);
				break;
				
			case ST_CROP_PRECISION:
				setState(State.ST_CROP);
				break;

			case ST_POST_CROP:
				setState(State.ST_CONTRAST);
				break;
				
			case ST_CONTRAST:
				if (_overlayMode == OverlayMode.OL_ENABLE)
					setState(State.ST_CANCEL_ERASE);
				else
					setState(State.ST_POST_CROP);
				break;
				
			case ST_CANCEL_ERASE:
				setState(State.ST_POST_CROP);
				break;
		}
	}
	
	
	public void rotateLeft() {
		// The fitted rects depend on the rotation, because quarter turns invert the aspect ratio,
		// so both are recomputed before redrawing.
		_bitmapProcessor.rotateLeft();
		
		calculateBackgroundRect();
		calculateCroppedRect();
		
		invalidate();
	}
	
	
	public void rotateRight() {
		_bitmapProcessor.rotateRight();
		
		calculateBackgroundRect();
		calculateCroppedRect();
		
		invalidate();
	}
	
	// finds the smallest power-of-two sample size whose cropped result fits into width x height
	public void process(int width, int height) throws Exception, OutOfMemoryError {
		int sampleSize;
		
		for (sampleSize = 1; ; sampleSize *= 2) {
			Rect croppedRect = _cropWindow.calculateCroppedRect(_inputFile, sampleSize, _bitmapProcessor.getRotation());
			if (croppedRect.width() <= width && croppedRect.height() <= height)
				break;
		}
		
		process(sampleSize);		
	}
	
	
	public void process(int sampleSize) throws Exception, OutOfMemoryError {
		// Frees the view's bitmaps first, so the full-file processing has that memory; the view
		// then has nothing to draw until a bitmap is rebuilt.
		freeBitmaps();
		_bitmapProcessor.processFile(_inputFile, _outputFile, null, _cropWindow, sampleSize);
	}
	
	
	private void processContrast() {
		// Runs only when a live cropped bitmap exists; a new overlay is built alongside, so
		// earlier brush strokes are lost.
		if (_backgroundContrast == null || _backgroundContrast.isRecycled()) {
			if (_backgroundCropped != null && !_backgroundCropped.isRecycled()) {
				_backgroundContrast = Bitmap.createBitmap(_backgroundCropped.getWidth(), _backgroundCropped.getHeight(), Bitmap.Config.RGB_565);
				_bitmapProcessor.contrast(_backgroundCropped, _backgroundContrast);
				buildOverlayBitmap();
			}			
		}
	}

	
	private void buildOverlayBitmap() {
		if (_backgroundCropped == null || _backgroundCropped.isRecycled()) 
			return;
        
		// With ADD blending, the unpainted black areas of this bitmap leave the contrast image
		// unchanged.
		_overlayBitmap = Bitmap.createBitmap(_backgroundCropped.getWidth(), _backgroundCropped.getHeight(), Bitmap.Config.RGB_565);
		_overlayCanvas = new Canvas(_overlayBitmap);
 
		_brushRadius = Math.min(_backgroundCropped.getWidth(), _backgroundCropped.getHeight()) / 15;
	}



	private void processCrop() {
		// The crop window needs the decoded background, so getOptimizedBitmap runs first. Without
		// a crop window the cropped bitmap stays null, and drawPostCrop returns to ST_CROP.
		if (_backgroundCropped == null || _backgroundCropped.isRecycled()) {
			getOptimizedBitmap();				
	
			if (_cropWindow != null) {
				_backgroundCropped = _cropWindow.cropBitmap();
				calculateCroppedRect();				
			}
		}
	}
	
	// decodes the input file subsampled to roughly the size of the view
	private void getOptimizedBitmap() {
		if (_inputFile != null && _inputFile.exists()) {
			if (_background == null || _background.isRecycled()) {
				// The canvas rect is refreshed here because this may run before any draw has set
				// it.
				calculateCanvasRect(); 
				if (_canvasRect.width() > 0 && _canvasRect.height() > 0) {
					BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
					bitmapOptions.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(_inputFile.getAbsolutePath(), bitmapOptions);
					// The sample size is the integer ratio of the longest image side to the
					// longest canvas side; for example, 4000x3000 against 1080x1600 gives 2.
					// BitmapFactory treats values below 1 as 1 and rounds other values down to a
					// power of two.
					bitmapOptions.inSampleSize = Math.max(bitmapOptions.outWidth, bitmapOptions.outHeight) / Math.max(_canvasRect.width(), _canvasRect.height());
					bitmapOptions.inJustDecodeBounds = false;
					_background = BitmapFactory.decodeFile(_inputFile.getAbsolutePath(), bitmapOptions);
					
					// Points an existing crop window at the newly decoded bitmap.
					if (_cropWindow != null)
						_cropWindow.setSrcBitmap(_background);
					
					calculateBackgroundRect();
				}
			}
		}
	}
	
	//==============================================================================================
	
	public void calculateCanvasRect() {
		_canvasRect.left = getPaddingLeft();
		_canvasRect.right = getWidth() - getPaddingRight();
		_canvasRect.top = getPaddingTop();
		_canvasRect.bottom = getHeight() - getPaddingBottom();			
	}
	
	
	public void calculateBackgroundRect() {
		// Fits the background, and then the cropped bitmap, into the canvas while keeping aspect
		// ratio; quarter turns invert the ratio. For example, with a 1000x1500 canvas (ratio 1.5)
		// and an unrotated 1200x900 bitmap (ratio 0.75), the width is filled and the top and
		// bottom margins are (1500 - 750) / 2 = 375.
		int rotation = _bitmapProcessor.getRotation();
		
		double viewRatio = ((double)_canvasRect.height()) / ((double)_canvasRect.width());
		
		if (_background != null) {
			double bitmapRatio = ((double)_background.getHeight()) / ((double)_background.getWidth());

			if (rotation == 1 || rotation == 3)
				bitmapRatio = 1.0f / bitmapRatio;

			// A relatively taller bitmap fills the height and is centred horizontally; otherwise
			// it fills the width.
			if (bitmapRatio >= viewRatio) {
				_backgroundRect.top = _canvasRect.top;
				_backgroundRect.bottom = _canvasRect.bottom;
				// By this point the rect height equals the canvas height, so the margin is the
				// leftover width split evenly.
				int margin = (_canvasRect.width() - (int) (_backgroundRect.height() / bitmapRatio)) / 2;
				_backgroundRect.left = _canvasRect.left + margin;
				_backgroundRect.right = _canvasRect.right - margin;						
			} else {
				_backgroundRect.left = _canvasRect.left;
				_backgroundRect.right = _canvasRect.right;
				int margin = (_canvasRect.height() - (int) (_backgroundRect.width() * bitmapRatio)) / 2;
				_backgroundRect.top = _canvasRect.top + margin;
				_backgroundRect.bottom = _canvasRect.bottom - margin;
			}
		}
		
		if (_backgroundCropped != null) {
			double bitmapRatio = ((double)_backgroundCropped.getHeight()) / ((double)_backgroundCropped.getWidth());

			if (rotation == 1 || rotation == 3)
				bitmapRatio = 1.0f / bitmapRatio;

			if (bitmapRatio >= viewRatio) {
				_croppedRect.top = _canvasRect.top;
				_croppedRect.bottom = _canvasRect.bottom;
				int margin = (_canvasRect.width() - (int) (_croppedRect.height() / bitmapRatio)) / 2;
				_croppedRect.left = _canvasRect.left + margin;
				_croppedRect.right = _canvasRect.right - margin;						
			} else {
				_croppedRect.left = _canvasRect.left;
				_croppedRect.right = _canvasRect.right;
				int margin = (_canvasRect.height() - (int) (_croppedRect.width() * bitmapRatio)) / 2;
				_croppedRect.top = _canvasRect.top + margin;
				_croppedRect.bottom = _canvasRect.bottom - margin;
			}		
		}
	}


	public void calculateCroppedRect() {
		// Does the same fitting as the second half of calculateBackgroundRect, but for the cropped
		// bitmap only.
		if (_backgroundCropped == null)
			return;
		
		int rotation = _bitmapProcessor.getRotation();
		
		double viewRatio = ((double)_canvasRect.height()) / ((double)_canvasRect.width());
		double bitmapRatio = ((double)_backgroundCropped.getHeight()) / ((double)_backgroundCropped.getWidth());
		
		if (rotation == 1 || rotation == 3)
			bitmapRatio = 1.0f / bitmapRatio;

		if (bitmapRatio >= viewRatio) {
			_croppedRect.top = _canvasRect.top;
			_croppedRect.bottom = _canvasRect.bottom;
			int margin = (_canvasRect.width() - (int) (_croppedRect.height() / bitmapRatio)) / 2;
			_croppedRect.left = _canvasRect.left + margin;
			_croppedRect.right = _canvasRect.right - margin;						
		} else {
			_croppedRect.left = _canvasRect.left;
			_croppedRect.right = _canvasRect.right;
			int margin = (_canvasRect.height() - (int) (_croppedRect.width() * bitmapRatio)) / 2;
			_croppedRect.top = _canvasRect.top + margin;
			_croppedRect.bottom = _canvasRect.bottom - margin;
		}			
	}

	
	
	protected void drawCrop(Canvas canvas) {
		if (_background == null || _background.isRecycled()) {
			// Asks for a reload on up to five consecutive draws; the counter resets once a
			// background is drawn.
			if (_drawCropCount < 5) {
				_drawCropCount++;
				setState(State.ST_CROP);
			}
		} else {
			calculateCanvasRect();
			// Recomputed on every draw, so changes of size or padding apply without a separate
			// callback.
			calculateBackgroundRect();
			_drawCropCount = 0;
	        		
			if (_cropWindow == null)
				_cropWindow = new CropWindow(this, _backgroundRect, _background);
			else {
	            // A crop window that outlived its bitmap, for example one restored from a Bundle,
	            // is re-initialised with the current one.
	            if (_cropWindow.getBitmap() == null || _cropWindow.getBitmap().isRecycled()) 
	                _cropWindow.init(this, _backgroundRect, _background);			    
			}
	
			if (_cropRenderer == null)
				_cropRenderer = new CropRenderer(_cropWindow);
			
			Rect backgroundRect = _backgroundRect;
			int rotation = _bitmapProcessor.getRotation();
			// The canvas is rotated about the origin and then shifted so that the turned content
			// lands inside the view. For quarter turns the rect's x and y are swapped, because the
			// rotated canvas exchanges the axes.
			if (rotation != 0) {
				canvas.save();
				
				switch (rotation) {
					case 1:
						canvas.rotate(90, 0, 0);
						canvas.translate(0, -getWidth());
						backgroundRect = new Rect(_backgroundRect.top, _backgroundRect.left, _backgroundRect.bottom, _backgroundRect.right);
						break;
					case 2:
						canvas.rotate(180, 0, 0);
						canvas.translate(-getWidth(), -getHeight());
						break;
					case 3:
						canvas.rotate(270, 0, 0);
						canvas.translate(-getHeight(), 0);
						backgroundRect = new Rect(_backgroundRect.top, _backgroundRect.left, _backgroundRect.bottom, _backgroundRect.right);
						break;
				}
			}
			
			_cropRenderer.draw(canvas, backgroundRect);
			
			if (rotation != 0) 
				canvas.restore();
		}
	}

	
	
	protected void drawPostCrop(Canvas canvas) {
		// Without a live cropped bitmap, the view falls back to cropping, which rebuilds the
		// chain.
		if (_backgroundCropped == null || _backgroundCropped.isRecycled()) {
			setState(State.ST_CROP);
			return;
		}
		
		Rect croppedRect = _croppedRect;
		int rotation = _bitmapProcessor.getRotation();
		if (rotation != 0) {
			canvas.save();
			
			switch (rotation) {
				case 1:
					canvas.rotate(90, 0, 0);
					canvas.translate(0, -getWidth());
					croppedRect = new Rect(_croppedRect.top, _croppedRect.left, _croppedRect.bottom, _croppedRect.right);
					break;
				case 2:
					canvas.rotate(180, 0, 0);
					canvas.translate(-getWidth(), -getHeight());
					break;
				case 3:
					canvas.rotate(270, 0, 0);
					canvas.translate(-getHeight(), 0);
					croppedRect = new Rect(_croppedRect.top, _croppedRect.left, _croppedRect.bottom, _croppedRect.right);
					break;
			}
		}
		
		canvas.drawBitmap(_backgroundCropped, null, croppedRect, null);
		
		if (rotation != 0) 
			canvas.restore();
	}
	
	
	
	protected void drawPostContrast(Canvas canvas) {
		
		// Falls back to cropping if the contrast bitmap is gone; the cropped bitmap is recycled on
		// that path as well.
		if (_backgroundContrast == null || _backgroundContrast.isRecycled()) {
			setState(State.ST_CROP);
			return;
		}
		
		Rect croppedRect = _croppedRect;
		int rotation = _bitmapProcessor.getRotation();
		if (rotation != 0) {
			canvas.save();
			
			switch (rotation) {
				case 1:
					canvas.rotate(90, 0, 0);
					canvas.translate(0, -getWidth());
					croppedRect = new Rect(_croppedRect.top, _croppedRect.left, _croppedRect.bottom, _croppedRect.right);
					break;
				case 2:
					canvas.rotate(180, 0, 0);
					canvas.translate(-getWidth(), -getHeight());
					break;
				case 3:
					canvas.rotate(270, 0, 0);
					canvas.translate(-getHeight(), 0);
					croppedRect = new Rect(_croppedRect.top, _croppedRect.left, _croppedRect.bottom, _croppedRect.right);
					break;
			}
		}
		
		canvas.drawBitmap(_backgroundContrast, null, croppedRect, null);
		// The overlay uses the same rect and rotation as the contrast image, so brush stamps line
		// up with it.
		if (_overlayBitmap != null && _overlayMode == OverlayMode.OL_ENABLE)
			canvas.drawBitmap(_overlayBitmap, null, croppedRect, _overlayPaint);						
		
		if (rotation != 0) 
			canvas.restore();
	}

	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// ST_PROCESS and ST_CANCEL draw nothing.
		switch (_state) {
			case ST_CROP:
            case ST_CROP_PRECISION:
            case ST_CANNOT_CROP:
				drawCrop(canvas);
				break;
			case ST_POST_CROP:
				drawPostCrop(canvas);
				break;
			case ST_CONTRAST:
            case ST_CANCEL_ERASE:
				drawPostContrast(canvas);
				break;
		}
	}


	protected void drawBrush(float x, float y) {
		// Truncates toward zero to get pixel coordinates.
		drawBrush((int)x, (int)y);
	}
	
	protected void drawBrush(int x, int y) {
		// Stamps a square of side twice the brush radius into the overlay bitmap: the draw brush
		// in ST_CONTRAST and the erase brush in ST_CANCEL_ERASE.
		if (_overlayMode == OverlayMode.OL_ENABLE) {
			switch (getState()) {
	            case ST_CONTRAST:
	                _drawBrush.setBounds(x - _brushRadius, y - _brushRadius, x + _brushRadius, y + _brushRadius);
	                _drawBrush.draw(_overlayCanvas);
	                break;
	            case ST_CANCEL_ERASE:
	                _eraseBrush.setBounds(x - _brushRadius, y - _brushRadius, x + _brushRadius, y + _brushRadius);
	                _eraseBrush.draw(_overlayCanvas);
	                break;
			}
		}
	}

	
	private void onOverlayTouch(MotionEvent event) {
		if (_overlayMode == OverlayMode.OL_ENABLE) {
			// Every down, move and up event stamps once at its own point, with nothing drawn
			// between points, and then redraws.
			switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_MOVE:
	                PointF p = viewToOverlayBitmap(event.getX(), event.getY());
	                drawBrush(p.x, p.y);
	                invalidate();
	                break;
	        }
		}
	}

	
	// maps view coordinates to overlay bitmap coordinates, taking the rotation into account
	private PointF viewToOverlayBitmap(float x, float y){
		PointF result = new PointF();
	    // The scale is the ratio of the longest overlay side to the longest screen-rect side. For
	    // example, a 600x900 overlay in a 400x600 rect gives 1.5, so an unrotated touch 100 right
	    // of and 200 below the rect's corner maps to (150, 300).
	    float scale = (float)Math.max(_overlayBitmap.getWidth(), _overlayBitmap.getHeight()) / Math.max(_croppedRect.width(), _croppedRect.height());
	    
	    switch (_bitmapProcessor.getRotation()) {
	    	case 0:
	    		result.x = (x - _croppedRect.left) * scale;
	    		result.y = (y - _croppedRect.top) * scale;
	    		break;
	    		
	    	// For a right turn, the bitmap x follows the screen y, and the bitmap y is the
	    	// distance from the rect's right edge.
	    	case 1:
	    		result.x = (y - _croppedRect.top) * scale;
	    		result.y = (_croppedRect.right - x) * scale;
	    		break;
	    		
	    	case 2:
	    		result.x = (_croppedRect.right - x) * scale;
	    		result.y = (_croppedRect.bottom - y) * scale;
	    		break;
	    		
	    	case 3:
	    		result.x = (_croppedRect.bottom - y) * scale;
	    		result.y = (x - _croppedRect.left) * scale;
	    		break;
	    }
	    
	    return result;
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (_state) {
			case ST_CROP:
            case ST_CROP_PRECISION:
            case ST_CANNOT_CROP:
                if (_cropWindow != null)
                    _cropWindow.onTouch(event);
				break;                
			case ST_CONTRAST:
            case ST_CANCEL_ERASE:
            	onOverlayTouch(event);
				break;            	
		}
		
		return true;
	}
	
	
	public static interface OnStateChangedListener {
		/**
		 * Called on the UI thread after each switch, with the state before and after it.
		 */
		public void onStateChanged(State prevState, State newState);
	}
}
