/*
 * Crops an image file, optionally white-balances it and stretches its contrast with a grid of
 * per-region luminance thresholds, adds an overlay image on top and writes the result as JPEG. The
 * white-balance factors, the threshold grid, the contrast flag and a quarter-turn rotation are
 * instance state. contrast(src, dst) derives the factors and the grid from a bitmap, exportTo and
 * importFrom carry them through a Bundle, and processFile reuses them on the full-resolution crop.
 * processFile first tries the crop as one bitmap; if memory runs out it cuts the crop into
 * horizontal chunks, writes them to temporary JPEG files and redraws them into one bitmap,
 * doubling the sample size while memory keeps failing. When the contrast flag is set, the grid
 * must first be filled by contrast(src, dst) or importFrom.
 */
package com.vellavel.lib.bitmapeditor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Bundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds one set of processing parameters. The same instance should analyse a bitmap and then
 * process files, so that both use the same grid and factors.
 */
public class BitmapProcessor {
	
	// Bundle keys
	private static String KEY_CONTRASTED = "BP_Contrasted";
	private static String KEY_REGIONCOUNT = "BP_RegionCount";
	private static String KEY_ROTATION = "BP_Rotation";
	/**
	 * The threshold grid is stored flattened into a single byte array, two bytes per grid cell.
	 */
	private static String KEY_THRESHOLDS = "BP_Thresholds";
	private static String KEY_WHITEBALANCE = "BP_WhiteBalance";
	
	/**
	 * Compared with the spread, in luminance levels from 0 to 255, between a region's dark and
	 * bright levels. A spread of at least twice this value also lets a neighbour's range be copied
	 * while background regions are filled in.
	 */
	private static int BACKGROUND_THRESHOLD = 30; // Regions whose luminance range is below this value are treated as background.
	
	// Processing state - see set/get methods.
	private boolean _contrasted = false;
	/**
	 * Low (index 0) and high (index 1) luminance thresholds. Region [i][j] is stored at
	 * [i+1][j+1], and row and column 0 and count+1 hold extrapolated border values. Bytes are
	 * signed, so every read masks with 0xff to get back 0..255.
	 */
	private byte[][][] _minMax = null; // [_contrastRegionCount+2][_contrastRegionCount+2][2]
	/**
	 * Filled only by autoRgbContrast with per-channel minimum and maximum.
	 */
	private int[] _darkerAndLigher = null; // R, G, B, R', G', B'
	/**
	 * Per-channel gains (_a*) and offsets (_b*): value' = value * a + b, clamped to 0..255. The
	 * defaults leave colours unchanged.
	 */
	private float _aR = 1;
	private float _aG = 1;
	private float _aB = 1;
	/**
	 * autoWhiteBalance sets only the gains, so these offsets change only through autoRgbContrast
	 * or importFrom.
	 */
	private float _bR = 0;
	private float _bG = 0;
	private float _bB = 0;
	/**
	 * With 8 regions per side, _minMax is a 10 x 10 grid of threshold pairs.
	 */
	private int _contrastRegionCount = 8;
	/**
	 * Quarter turns clockwise, kept in 0..3 by rotateLeft and rotateRight. It is passed to
	 * CropWindow and selects how the threshold grid is mapped onto rotated pixels.
	 */
	private int _rotation = 0;
	
	// Import / export of the state through a Bundle
	
	public void importFrom(Bundle bundle) {
		// Bundle getters return false and 0 for missing keys, so an empty bundle gives an
		// uncontrasted, unrotated state.
		_contrasted = bundle.getBoolean(KEY_CONTRASTED);
		_rotation = bundle.getInt(KEY_ROTATION);
		if (_contrasted) {
			// The region count is read before the thresholds because it sets the grid stride used
			// to unflatten them.
			_contrastRegionCount = bundle.getInt(KEY_REGIONCOUNT);
			byte[] thresholds = bundle.getByteArray(KEY_THRESHOLDS);
			if (thresholds != null) {
				// Entry i of the flat pair list goes to row i / (n+2) and column i % (n+2). With n
				// = 8 the stride is 10, so pair 13 (bytes 26 and 27) lands in [1][3]. Cells not
				// covered by the array stay 0.
				_minMax = new byte[_contrastRegionCount+2][_contrastRegionCount+2][2];
				int l = thresholds.length / 2;
				for(int i=0; i<l; i++) {
					_minMax[i/(_contrastRegionCount+2)][i%(_contrastRegionCount+2)][0] = thresholds[i*2];
					_minMax[i/(_contrastRegionCount+2)][i%(_contrastRegionCount+2)][1] = thresholds[i*2+1];
				}
			}
			// The order is three gains and then three offsets, as written by exportTo.
			float[] whiteBalance = bundle.getFloatArray(KEY_WHITEBALANCE);
			if (whiteBalance != null) {
				_aR = whiteBalance[0];
				_aG = whiteBalance[1];
				_aB = whiteBalance[2];
				_bR = whiteBalance[3];
				_bG = whiteBalance[4];
				_bB = whiteBalance[5];
			}
		}
	}
	
	/**
	 * Writes the inverse of importFrom's layout. Thresholds and white balance are stored only when
	 * the contrast flag is set.
	 */
	public void exportTo(Bundle bundle) {
		bundle.putBoolean(KEY_CONTRASTED, _contrasted);
		bundle.putInt(KEY_ROTATION, _rotation);
		if (_contrasted) {
			bundle.putInt(KEY_REGIONCOUNT, _contrastRegionCount);
			if (_minMax != null) {
				// (n+2)^2 pairs of bytes: 200 bytes for n = 8, stored row by row.
				byte[] thresholds = new byte[(_contrastRegionCount+2) * (_contrastRegionCount+2) * 2];
				for(int i=0; i<_contrastRegionCount+2; i++) {
					for(int j=0; j<_contrastRegionCount+2; j++) {
						thresholds[i*(_contrastRegionCount+2)*2+j*2] = _minMax[i][j][0];
						thresholds[i*(_contrastRegionCount+2)*2+j*2+1] = _minMax[i][j][1];
					}
				}
				bundle.putByteArray(KEY_THRESHOLDS, thresholds);
			}
			float[] whiteBalance = {_aR, _aG, _aB, _bR, _bG, _bB};
			bundle.putFloatArray(KEY_WHITEBALANCE, whiteBalance);
		}
	}
	
	public void setContrasted(boolean contrasted) {
		_contrasted = contrasted;
	}
	
	public boolean isContrasted() {
		return _contrasted;
	}

	public void setRotation(int rotation) {
		// No range check here, unlike the rotate methods. Values outside 0..3 fall into the
		// default mapping in contrast and into no case in overlay.
		_rotation = rotation;
	}
	
	public int getRotation() {
		return _rotation;
	}
	
	public void rotateLeft() {
		// Wraps 0 to 3.
		_rotation--;
		if (_rotation < 0) {
			_rotation += 4;
		}
	}

	public void rotateRight() {
		// Wraps 3 to 0.
		_rotation++;
		if (_rotation > 3) {
			_rotation -= 4;
		}
	}
	
	public void freeMemory() {
		// The gains and offsets are kept. With the contrast flag still set, the grid must be
		// rebuilt or imported before the next contrast pass reads it.
		_minMax = null;
		_darkerAndLigher = null;
	}
	
	// Processor main entry: retries with a doubled sample size while running out of memory
	public boolean processFile(File inFile, File outFile, File overlayImageFile, CropWindow cropWindow,
			int sampleSize) throws Exception {
		
		// Loaded once and reused by every retry. It is null when no file is given, the file is
		// missing or decoding failed, and then overlay() does nothing.
		Bitmap overlayImage = getOverlayBmp(overlayImageFile);
		
		boolean ret = false;
		boolean outOfMemory = false;
		
		// Each pass tries the whole-bitmap path and then the chunked path. Exceptions other than
		// OutOfMemoryError leave this method.
		do {
			outOfMemory = false;
			try {
				ret = processFilePreferred(inFile, outFile, cropWindow, sampleSize, overlayImage);
			} catch (OutOfMemoryError e) {
				outOfMemory = true;
			}
			// The preferred path returns true or throws, so this is reached only after it ran out
			// of memory.
			if (!ret) {
				try {
					ret = processFileAlternative(inFile, outFile, cropWindow, sampleSize, overlayImage);
				} catch (OutOfMemoryError e) {
					outOfMemory = true;
				}
			}
			// The loop repeats only while both paths failed for lack of memory. Starting at 1 it
			// tries sample sizes 1, 2, 4, 8, 16, 32 and 64, then gives up and returns false.
			sampleSize = 2 * sampleSize;
		} while(!ret && outOfMemory && sampleSize <= 64);
		
		return ret;
	}
	
	private boolean processFilePreferred(File inFile, File outFile, CropWindow cropWindow,
			int sampleSize, Bitmap overlayImage) throws Exception {
		
		// The bitmap from cropFile is treated as the whole crop. That is why contrast and overlay
		// get its own height and an offset of 0.
		Bitmap outBitmap = cropWindow.cropFile(inFile, sampleSize, _rotation);
		contrast(outBitmap, outBitmap.getHeight(), 0);
		overlay(outBitmap, outBitmap.getHeight(), 0, overlayImage);
		
		FileOutputStream outStream = new FileOutputStream(outFile);
		// The output JPEG uses quality 80.
		outBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
		outStream.close();
		outBitmap.recycle();
		
		return true;
	}
	
	// Loads the overlay image if the file exists
	private Bitmap getOverlayBmp(File overlayImageFile) {
		Bitmap overlayImage = null;
		if (overlayImageFile != null) {
			if (overlayImageFile.exists()) {
				try {
					overlayImage = BitmapFactory.decodeFile(overlayImageFile.getAbsolutePath());
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return overlayImage;
	}
	
	/**
	 * A chunked variant that streams chunk JPEGs through JpgMerge into the output stream. It also
	 * writes each chunk next to the input file as <input>.<index>.jpg.
	 */
	private boolean processFileAlternativeOld(File inFile, File outFile, CropWindow cropWindow,
			int sampleSize, Bitmap overlayImage) throws Exception {
		
		Rect cropRect = cropWindow.calculateCroppedRect(inFile, sampleSize, _rotation);
		int wholeHeight = cropRect.height();
		
		Rect zeroAreaToCrop = new Rect(); // Zero area to crop from
		
		// Chunk height from the crop area relative to 3.2M pixels, rounded to a multiple of 16
		int chunkHeight = (int)Math.round(cropRect.height() / ((double)cropRect.height() * cropRect.width() / 3200000L * 16)) * 16;
		
		double chunkResScale = wholeHeight / (double)chunkHeight; // Something >1, usually.
		
		int chunkIndex = 0; // Zero-based.
		int chunkOffsetY = 0;
		Bitmap chunk = Bitmap.createBitmap(cropRect.width(), chunkHeight, Bitmap.Config.ARGB_8888);
		
		ByteArrayOutputStream jpegByteStream = new ByteArrayOutputStream();
		OutputStream outStream = new FileOutputStream(outFile);
		
		// Crop and write first chunk
		// PHASE 1/2
		cropWindow.cropRegion(inFile, zeroAreaToCrop, chunk, chunkResScale, sampleSize, chunkIndex, _rotation);

		// The full crop height and this chunk's offset are passed so that threshold rows and
		// overlay rows are chosen by position in the whole image.
		contrast(chunk, wholeHeight, chunkOffsetY);
		overlay(chunk, wholeHeight, chunkOffsetY, overlayImage);
		
		chunk.compress(Bitmap.CompressFormat.JPEG, 80, jpegByteStream);

		// Dump chunk to file
		{
			// Write first chunk of JPG to disk
			File outChunk = new File(inFile.getAbsolutePath()+".0"+".jpg");
			FileOutputStream fos = new FileOutputStream(outChunk);
			fos.write(jpegByteStream.toByteArray());
			fos.close();
		}

		// The first chunk's JPEG bytes, together with the full output size and the chunk height,
		// set up the merger before any other chunk is added.
		InputStream chunkInputStream = new ByteArrayInputStream(jpegByteStream.toByteArray());

		// Create merge task
		JpgMerge jpgMerge = new JpgMerge(chunkInputStream, outStream, cropRect.width(), wholeHeight, chunkHeight);
		
		jpgMerge.init();
		
		chunkInputStream.close();
		
		chunkOffsetY += chunkHeight;
		int heightLeft = wholeHeight - chunkHeight;
		
		++chunkIndex; // Incrementa indice chunk
		
		while(heightLeft>0) {
			// Only the final chunk is shorter. For a height of 3000 and chunks of 800 the heights
			// are 800, 800, 800 and 600.
			if (heightLeft<chunkHeight) {
				// Last chunk is shorter
				if(!chunk.isRecycled()) {chunk.recycle();}
				chunk = Bitmap.createBitmap(cropRect.width(), heightLeft, Bitmap.Config.ARGB_8888);
			}

			// Crop and write current chunk
			// PHASE 2/2
			cropWindow.cropRegion(inFile, zeroAreaToCrop, chunk, chunkResScale, sampleSize, chunkIndex, _rotation);
				
			contrast(chunk, wholeHeight, chunkOffsetY);
			overlay(chunk, wholeHeight, chunkOffsetY, overlayImage);
			
			// Reset so the buffer holds only the current chunk's JPEG and not the previous one's.
			jpegByteStream.reset();
			chunk.compress(Bitmap.CompressFormat.JPEG, 100, jpegByteStream);
			
			// Dump chunk to file
			{
				// Write current chunk of JPG to disk
				File outChunk = new File(inFile.getAbsolutePath()+"."+String.valueOf(chunkIndex)+".jpg");
				FileOutputStream fos = new FileOutputStream(outChunk);
				fos.write(jpegByteStream.toByteArray());
				fos.close();
			}
			
			// Aggiungo il chunk alla risorsa fisica
			InputStream currentInputStream = new ByteArrayInputStream(jpegByteStream.toByteArray());
			jpgMerge.addChunk(currentInputStream);

			chunkOffsetY += chunkHeight;
			heightLeft -= chunkHeight;
			chunkIndex++;
		}
		
		// Called once, after every chunk has been added, and before the output stream is closed.
		jpgMerge.terminate();
		// Dispose
		if(!chunk.isRecycled()) {chunk.recycle();}
		jpegByteStream.close();
		outStream.close();
		
		return true;
	}
	
	private String getChunkFileSuffix(int chunkIndex) {
		// Index 3 gives ".3.jpg". The chunk writer, the reader and the deleter all build names
		// with this method, so the names must match.
		return "."+String.valueOf(chunkIndex)+".jpg";
	}
	
	private void saveBitmapToFile(Bitmap bitmap, String fileName)  throws IOException {
		// JPEG at quality 80; an existing file with that name is overwritten.
		saveBitmapToFile(bitmap, new File(fileName));
	}
	private void saveBitmapToFile(Bitmap bitmap, File outputFile)  throws IOException {
		FileOutputStream fos = new FileOutputStream(outputFile);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
		fos.close();
	}
	
	
	/**
	 * Runs in two phases through temporary files named <output>.<index>.jpg: each chunk is
	 * cropped, processed and saved, and then all chunks are redrawn into one bitmap that replaces
	 * the output.
	 */
	private boolean processFileAlternative(File inputFile, File outputFile,
			CropWindow cropWindow, int sampleSize, Bitmap overlayImage) throws Exception {

		Rect cropRect = cropWindow.calculateCroppedRect(inputFile, sampleSize, _rotation);

		int cropWidth = cropRect.width();
		int cropHeight = cropRect.height();

		int targetPixels = 3200000; // Pixel budget per chunk
		// The crop is split into 1 + floor(area / budget) bands, and the +1 on the height absorbs
		// the remainder of the division. For 4000 x 3000: 3.75 becomes 3, plus 1 gives 4 bands,
		// and 3000 / 4 + 1 = 751 rows. A crop under the budget gets one band of height + 1 rows.
		int chunkHeight = cropRect.height() / (1 + (int) ( (double) cropRect.height() * cropRect.width() / targetPixels)) + 1;

		int chunkCount = writeChunksToFiles(inputFile, outputFile,
				cropWindow, sampleSize, overlayImage, cropWidth, cropHeight, chunkHeight);
		
		return mergeChunkFiles(outputFile, chunkHeight, chunkCount, cropRect);
	}

	private boolean mergeChunkFiles(File outputFile, int chunkHeight,
			int chunkCount, Rect cropRect) throws IOException {
		Bitmap outBitmap = null;
		try {
			// If an ARGB_8888 bitmap at 4 bytes per pixel does not fit, RGB_565 at 2 bytes per
			// pixel is tried. If that also fails, the error goes up to processFile, which retries
			// with a doubled sample size.
			outBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.ARGB_8888);
		}catch (OutOfMemoryError e) {
			outBitmap = Bitmap.createBitmap(cropRect.width(), cropRect.height(), Bitmap.Config.RGB_565);
		}
		// PHASE 2/2, for x in len(chunks): draw chunks to outBitmap, save outBitmap to file
		drawChunksToBitmap(outBitmap, chunkHeight, chunkCount, outputFile.getAbsolutePath());
		// The chunk files have a suffix after the output path, so writing the output does not
		// overwrite them.
		saveBitmapToFile(outBitmap, outputFile);

		outBitmap.recycle();
		// Temporary chunk files are removed only after the merged image is saved. Their delete
		// results are ignored.
		for (int i=0; i<chunkCount; ++i) {
			new File(outputFile.getAbsolutePath() + getChunkFileSuffix(i)).delete();
		}

		return true;
	}
	
	private void drawChunksToBitmap(Bitmap bitmap, int chunkHeight, int chunkCount,
			String fileName) {
		// Save canvas state
		Canvas c = new Canvas(bitmap);
		// The save and restore pair undoes the accumulated translation when the loop ends.
		c.save();
		
		Paint p = new Paint();
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		// Merge chunks
		for(int i=0; i<chunkCount; ++i)  {
			// Each chunk is drawn at the canvas origin, and the origin moves down one chunk height
			// afterwards, so chunk i lands at y = i * chunkHeight. The shorter last chunk ends
			// exactly at the bottom.
			drawChunkToCanvas(c, p, i, fileName);
			c.translate(0, chunkHeight);
		}
		// Restore canvas state
		c.restore();
	}
	
	private void drawChunkToCanvas(Canvas c, Paint p, int i, String fileName) {
		// Chunks are decoded one at a time and recycled straight after drawing, so only one chunk
		// is in memory alongside the output bitmap.
		Bitmap chunk = BitmapFactory.decodeFile(fileName + getChunkFileSuffix(i));
		Rect src = new Rect(0, 0, chunk.getWidth(), chunk.getHeight());
		// Source and destination rectangles are the same size, so the chunk is copied without
		// scaling.
		Rect dst = new Rect(0, 0, chunk.getWidth(), chunk.getHeight());
		c.drawBitmap(chunk, src, dst, p);
		chunk.recycle();
	}

	private int writeChunksToFiles(File inputFile, File outputFile,
			CropWindow cropWindow, int sampleSize, Bitmap overlayImage,
			int cropWidth, int cropHeight, int chunkHeight) throws Exception {

		// Passed to cropRegion together with the chunk index. For 3000 rows in 751-row chunks this
		// is about 3.99.
		double chunkResScale = cropHeight / (double)chunkHeight;
		Rect zeroAreaToCrop = new Rect(); // No offset needed
		int chunkCount = 0;
		int chunkIndex = 0; // Zero-based
		int chunkOffsetY = 0;
		int cropHeightLeft = cropHeight;
		
		// Allocate a bitmap for cropping and contrasting
		Bitmap chunk = Bitmap.createBitmap(cropWidth, Math.min(cropHeight, chunkHeight), Bitmap.Config.ARGB_8888);
		while(cropHeightLeft>0) {
			// Only the last band can be shorter. For 3000 rows at 751 the heights are 751, 751,
			// 751 and 747, giving a count of 4.
			if (chunk.getHeight() > cropHeightLeft) {
				if(!chunk.isRecycled()) {chunk.recycle();}
				chunk = Bitmap.createBitmap(cropWidth, cropHeightLeft, Bitmap.Config.ARGB_8888);
			}
			// Crop and write current chunk
			// PHASE 1/2 - calc and write chunks
			cropWindow.cropRegion(inputFile, zeroAreaToCrop, chunk, chunkResScale, sampleSize, chunkIndex, _rotation);

			// The full crop height and the running offset make grid rows and overlay rows line up
			// across chunk seams.
			contrast(chunk, cropHeight, chunkOffsetY);
			overlay(chunk, cropHeight, chunkOffsetY, overlayImage);
			
			saveBitmapToFile(chunk, outputFile.getAbsolutePath() + getChunkFileSuffix(chunkIndex));

			chunkCount++;
			chunkOffsetY += chunkHeight;
			cropHeightLeft -= chunkHeight;
			chunkIndex++;
		}
		if(!chunk.isRecycled()) {chunk.recycle();}

		return chunkCount;
	}
	
	// Adds the matching part of the overlay image onto the chunk, if there is an overlay
	public void overlay(Bitmap chunk, int cropHeight, int cropOffsetY, Bitmap overlayImage) {

		// With a null overlay the chunk is left untouched.
		if (overlayImage != null) {
			Paint p = new Paint();
			// ADD sums source and destination per channel and saturates, so the overlay can only
			// brighten the chunk.
			PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.ADD);
			p.setXfermode(mode);
			
			int rotation = getRotation();
			Canvas c = new Canvas(chunk);
			// Y source range
			int cropY0 = overlayImage.getHeight() * cropOffsetY / cropHeight;
			int cropY1 = overlayImage.getHeight() * (cropOffsetY + chunk.getHeight()) / cropHeight;
			Rect src = new Rect(0, cropY0, overlayImage.getWidth(), cropY1);
			Rect dst = new Rect(0, 0, chunk.getWidth(), chunk.getHeight());
			if (rotation != 0) {
				c.save();
				switch (rotation) {
					case 1: // 90°
						// Y source = X destination range
						int cropX0 = overlayImage.getWidth() * cropOffsetY / cropHeight;
						int cropX1 = overlayImage.getWidth() * (cropOffsetY + chunk.getHeight()) / cropHeight;
						// X destination = -Y destination range
						// Adjust everything manually for canvas to compensate
						c.rotate(90);
						// After rotate(90) and this translate, drawing x maps to chunk y and
						// drawing y maps to chunk x = width - y. The overlay's columns therefore
						// run down the chunk, which is why the source range is taken across the
						// overlay's width and dst swaps width and height.
						c.translate(0, -chunk.getWidth());
						src = new Rect(cropX0, 0, cropX1, overlayImage.getHeight());
						dst = new Rect(0, 0, chunk.getHeight(), chunk.getWidth());
						break;
					case 2: // 180°
						c.rotate(180);
						// After this transform a drawn point (u, v) lands at (width - u, height -
						// v). The source rows are mirrored so that the slice still matches this
						// chunk's place in the crop.
						c.translate(-chunk.getWidth(), -chunk.getHeight());
						src = new Rect(0, overlayImage.getHeight() - cropY1, overlayImage.getWidth(), overlayImage.getHeight() - cropY0);
						// dst remains unchanged
						break;
					case 3: // 270°
						// Y source = -X destination range
						int cropXn0 = overlayImage.getWidth() * cropOffsetY / cropHeight;
						int cropXn1 = overlayImage.getWidth() * (cropOffsetY + chunk.getHeight()) / cropHeight;
						// X destination = Y destination range
						// Adjust everything manually for canvas to compensate
						c.rotate(270);
						// After rotate(270) and this translate, drawing x maps to chunk y = height
						// - x. The overlay columns are mirrored so that the top of the chunk gets
						// the matching end of the overlay.
						c.translate(-chunk.getHeight(), 0);
						src = new Rect(overlayImage.getWidth() - cropXn1, 0, overlayImage.getWidth() - cropXn0, overlayImage.getHeight());
						dst = new Rect(0, 0, chunk.getHeight(), chunk.getWidth());
						break;
				}
			}
			// src is scaled into dst, so overlay pixels are resampled to the chunk size.
			c.drawBitmap(overlayImage, src, dst, p);
			if (rotation != 0) {
				// Restores the canvas transform saved before the rotation.
				c.restore();
			}
		}
	}
	
	/**
	 * Works in place on a chunk that sits cropOffsetY rows into a crop cropHeight rows tall, using
	 * the stored factors and grid. It does nothing unless the contrast flag is set.
	 */
	public void contrast(Bitmap chunk, int cropHeight, int cropOffsetY) {
		
		if (_contrasted) {
			contrast(chunk, chunk, false, cropHeight, cropOffsetY);
		}
			
	}
	
	/**
	 * Analyses src to set new white-balance gains and a new threshold grid in this instance, then
	 * writes the contrasted result into dst. Later file processing reuses these values.
	 */
	public void contrast(Bitmap src, Bitmap dst) {
		contrast(src, dst, true, 0, 0);
	}
	
	private void contrast(Bitmap src, Bitmap dst, boolean loadAndSaveRequired, int cropHeight, int cropOffsetY) {
		int rotation = _rotation;
		int width = src.getWidth();
		int height = src.getHeight();

		// One int per pixel. This buffer is read, rewritten in place and copied to dst at the end.
		int[] newPixels = new int[width * height];
		
		src.getPixels(newPixels, 0, width, 0, 0, width, height);

		float multR = _aR,multG = _aG,multB = _aB;
		float plusR = _bR,plusG = _bG,plusB = _bB;
		
		int regionCount = _contrastRegionCount;
		// If memory runs out inside this block, the error is printed and dst is not written.
		// Factors already recomputed stay in place.
		try {
			if (loadAndSaveRequired) { // Computes new white balance and thresholds from this image
				// Only the gains change here. The offsets keep their current values, which is why
				// all six are copied back afterwards.
				autoWhiteBalance(newPixels, width*height, 1);
				multR = _aR;
				multG = _aG;
				multB = _aB;
				plusR = _bR;
				plusG = _bG;
				plusB = _bB;

				// Must run after the white balance, because its histograms apply the new gains.
				didierMultiLuminanceThreshold(newPixels, width, height, 1);

				// The analysed bitmap is the whole, unrotated image, so the grid is mapped
				// straight onto it.
				cropHeight = height;
				cropOffsetY = 0;
				rotation = 0;
			}

			// Region size in pixels along x (chunk width) and along y (full crop height). A width
			// of 1000 and a height of 3000 with 8 regions give 125 and 375.
			int mod = Math.round( (float) width/regionCount);
			int modH =  Math.round(((float) cropHeight)/regionCount);
			
			// First and second index into _minMax
			int bl1offset = 0;
			int bl2offset = 0;
			
			for(int x=0;  x < width; x++){
				// Region along x and its pixel range, mapped back to the unrotated grid
				int xLow;
				switch (rotation) {
					case 1:
						// With 90 or 180 degrees the image x axis runs against the grid index. The
						// index is counted down from the far side, and the neighbour is taken at
						// index - 1.
						bl2offset = regionCount + 1 - (x + mod / 2) / mod;
						if(bl2offset < 1) {bl2offset = 1;}
						xLow = (regionCount + 1 - bl2offset) * mod - mod / 2;
						break;
					case 2:
						bl1offset = regionCount + 1 - (x + mod / 2) / mod;
						if(bl1offset < 1) {bl1offset = 1;}
						xLow = (regionCount + 1 - bl1offset) * mod - mod / 2;
						break;
					case 3:
						bl2offset = (x + mod / 2) / mod;
						if (bl2offset > regionCount) {bl2offset = regionCount;}
						xLow = bl2offset * mod - mod / 2;
						break;
					default:
						// Picks the grid point at or before x. For x = 200 and mod = 125: (200 +
						// 62) / 125 = 2, so xLow = 188 and xHigh = 313. For x < 62 the index is 0,
						// the extrapolated border column. The cap keeps index + 1 within the grid.
						bl1offset = (x + mod / 2) / mod;
						if (bl1offset > regionCount) {bl1offset = regionCount;}
						xLow = bl1offset * mod - mod / 2;
						break;
				}
				int xHigh = xLow + mod;
				
				for(int y=0;  y < height; y++){
					int yy = y + cropOffsetY;
					int yLow;
					// Thresholds of the 4 surrounding grid points: low / high, [x-neighbour][y-neighbour]
					int l00, l10, l01, l11;
					int h00, h10, h01, h11;
					switch (rotation) {
						case 1: //90
							// With 90 degrees the image y axis follows the first grid index.
							// Without rotation, x and y follow the first and second index.
							bl1offset = (yy + modH / 2) / modH;
							if(bl1offset > regionCount) {bl1offset = regionCount;}
							yLow = bl1offset * modH - modH / 2;

							l00 = _minMax[bl1offset][bl2offset][0] & 0xff;
							l10 = _minMax[bl1offset][bl2offset-1][0] & 0xff;
							l01 = _minMax[bl1offset+1][bl2offset][0] & 0xff;
							l11 = _minMax[bl1offset+1][bl2offset-1][0] & 0xff;
							
							h00 = _minMax[bl1offset][bl2offset][1] & 0xff;
							h10 = _minMax[bl1offset][bl2offset-1][1] & 0xff;
							h01 = _minMax[bl1offset+1][bl2offset][1] & 0xff;
							h11 = _minMax[bl1offset+1][bl2offset-1][1] & 0xff;
							break;
						case 2: //180
							bl2offset = regionCount + 1 - (yy + modH / 2) / modH;
							if(bl2offset < 1) {bl2offset = 1;}
							yLow = (regionCount + 1 - bl2offset) * modH - modH / 2;

							l00 = _minMax[bl1offset][bl2offset][0] & 0xff;
							l10 = _minMax[bl1offset-1][bl2offset][0] & 0xff;
							l01 = _minMax[bl1offset][bl2offset-1][0] & 0xff;
							l11 = _minMax[bl1offset-1][bl2offset-1][0] & 0xff;
							
							h00 = _minMax[bl1offset][bl2offset][1] & 0xff;
							h10 = _minMax[bl1offset-1][bl2offset][1] & 0xff;
							h01 = _minMax[bl1offset][bl2offset-1][1] & 0xff;
							h11 = _minMax[bl1offset-1][bl2offset-1][1] & 0xff;
							break;
						case 3: //270
							bl1offset = regionCount + 1 - (yy + modH / 2) / modH;
							if(bl1offset < 1) {bl1offset = 1;}
							yLow = (regionCount + 1 - bl1offset) * modH - modH / 2;

							l00 = _minMax[bl1offset][bl2offset][0] & 0xff;
							l10 = _minMax[bl1offset][bl2offset+1][0] & 0xff;
							l01 = _minMax[bl1offset-1][bl2offset][0] & 0xff;
							l11 = _minMax[bl1offset-1][bl2offset+1][0] & 0xff;
							
							h00 = _minMax[bl1offset][bl2offset][1] & 0xff;
							h10 = _minMax[bl1offset][bl2offset+1][1] & 0xff;
							h01 = _minMax[bl1offset-1][bl2offset][1] & 0xff;
							h11 = _minMax[bl1offset-1][bl2offset+1][1] & 0xff;
							break;
						default:
							bl2offset = (yy + modH / 2) / modH;
							if (bl2offset > regionCount) {bl2offset = regionCount;}
							yLow = bl2offset * modH - modH / 2;

							l00 = _minMax[bl1offset][bl2offset][0] & 0xff;
							l10 = _minMax[bl1offset+1][bl2offset][0] & 0xff;
							l01 = _minMax[bl1offset][bl2offset+1][0] & 0xff;
							l11 = _minMax[bl1offset+1][bl2offset+1][0] & 0xff;
							
							h00 = _minMax[bl1offset][bl2offset][1] & 0xff;
							h10 = _minMax[bl1offset+1][bl2offset][1] & 0xff;
							h01 = _minMax[bl1offset][bl2offset+1][1] & 0xff;
							h11 = _minMax[bl1offset+1][bl2offset+1][1] & 0xff;
							break;
					}
					int yHigh = yLow + modH;
					
					// Interpolate in x
					int dxHigh = xHigh - x;
					int dxLow = x - xLow;
					// Linear weights dxHigh and dxLow add up to mod. With l00 = 40, l10 = 80, x =
					// 200, xLow = 188 and mod = 125: (40 * 113 + 80 * 12) / 125 = 43.
					int lowTop = (l00 * dxHigh + l10 * dxLow) / mod;
					int lowBottom = (l01 * dxHigh + l11 * dxLow) / mod;
					int highTop = (h00 * dxHigh + h10 * dxLow) / mod;
					int highBottom = (h01 * dxHigh + h11 * dxLow) / mod;
					
					// Interpolate in y
					int dyHigh = yHigh - yy;
					int dyLow = yy - yLow;
					// The same weighting along y, using absolute rows yy so that chunks
					// interpolate continuously across seams.
					int low = (lowTop * dyHigh + lowBottom * dyLow) / modH;
					int high = (highTop * dyHigh + highBottom * dyLow) / modH;
					
					int imageIndex = (width * y + x);
					int p = newPixels[imageIndex];
					int R = ((p>>16) & 0xff);
					int G = ((p>>8) & 0xff);
					int B = (p & 0xff);
					
					// White balance comes first, and it is clamped before the lightness used by
					// the stretch is taken.
					float rR = R*multR+plusR;
					float rG = G*multG+plusG;
					float rB = B*multB+plusB;
					
					if(rR > 255) {rR = 255;} else if(rR < 0) {rR = 0;}
					if(rG > 255) {rG = 255;} else if(rG < 0) {rG = 0;}
					if(rB > 255) {rB = 255;} else if(rB < 0) {rB = 0;}

					// Stretch the [low, high] range to full scale, keeping at least the brightness-scaled value
					if(high!=low) {
						// The linear map v * scale + plus sends low to 0 and high to 255. k
						// applies the same change in lightness as a pure multiplier, and each
						// channel keeps the larger result. With low = 40, high = 200 and pixel
						// (100, 120, 140): scale = 1.594, plus = -63, average = 120, k = 128 /
						// 120, giving about (107, 128, 160).
						int oldAverage = (int) ( (Math.max(Math.max(rR, rG), rB) + Math.min(Math.min(rR, rG), rB)) / 2);
						float scale = 255.0F / (high - low);
						int plus = low * 255 / (low - high);
						float k = (int) (scale * oldAverage + plus) / (float) oldAverage;
						rR = Math.max(rR * k, rR * scale + plus);
						rG = Math.max(rG * k, rG * scale + plus);
						rB = Math.max(rB * k, rB * scale + plus);
					}

					if(rR > 255) {rR = 255;} else if(rR < 0) {rR = 0;}
					if(rG > 255) {rG = 255;} else if(rG < 0) {rG = 0;}
					if(rB > 255) {rB = 255;} else if(rB < 0) {rB = 0;}
					
					// Color.rgb sets alpha to 255, so any transparency in the source is dropped.
					newPixels[imageIndex] = Color.rgb((int)rR, (int)rG, (int)rB);
				}
			}
			
			dst.setPixels(newPixels, 0, width, 0, 0, width, height);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}
	
	public void didierMultiLuminanceThreshold(int[] pixels, int width, int height, int sampleSize) {
		// Histograms apply the current white-balance factors, so they must be set before this
		// runs.
		int[][][] lums = luminanceRegionHistogram(pixels, width, height, sampleSize);
		// The area and percentages are per nominal region. For 1000 x 800 with 8 regions: 12,500
		// pixels, blacks = 1,250 and minimumBlacks = 125.
		int regionArea = width * height / (_contrastRegionCount * _contrastRegionCount);
		int blacks = regionArea / 10;
		int minimumBlacks = regionArea / 100; /* 1% of a region's pixels */
		// [x][y] Notazione decimale. Es.: [0][1], è in prima riga (x), seconda colonna (y)
		// [1][0], è in seconda riga (x), prima colonna (y)
		// [0][0] quadretto in alto a sinistra
		// [_contrastRegionCount -1][_contrastRegionCount -1] è il quadretto in basso a destra.
		int[][] totaliSezioni = new int[_contrastRegionCount][_contrastRegionCount];

		for(int i=0; i<_contrastRegionCount; i++) {
			for(int j=0; j<_contrastRegionCount; j++) {
				for(int k=0; k<256; k++) {
					totaliSezioni[i][j] += lums[i][j][k];
				}
			}
		}

		// per ogni blocco calcolo il livello di grigio e assegno il livelli di inizio (0%) e fine (100%) del gradiente
		int l = 0;
		int regionCount = _contrastRegionCount;
		_minMax = new byte[regionCount + 2][regionCount + 2][2];
		boolean[][] sezioniUtilizzare = new boolean[_contrastRegionCount][_contrastRegionCount];

		for(int i=0; i<_contrastRegionCount; i++) {
			for(int j=0; j<_contrastRegionCount; j++) {
				
				int s = 0;
				int minIndex = 255;
				int c = 0;
				
				// minIndex is the first level at which the cumulative count exceeds minimumBlacks.
				// The scan stops at the first level with fewer than blacks pixels above it. If it
				// never stops, l ends at 256 and is clamped to 255.
				for(l=0; l<256; l++) {
					s = s + lums[i][j][l];
					if ( s > minimumBlacks ) {
						int bianchi = totaliSezioni[i][j] - s;
						if ((minIndex == 255) && (s > minimumBlacks) ) {
							minIndex = l;
						}
						if (bianchi < blacks) { 
							break;
						}
					}
				}
				if (l >= 256) {l = 255;}
				int maxIndex = l;

				c = maxIndex - minIndex;
				
				//Se il delta di livelli in quella sezione ha meno di BACKGROUND_THRESHOLD variazioni non applico il filtro
				if ( c < BACKGROUND_THRESHOLD ) {
					// _minMax dimension is _contrastRegionCount + 2: region [i][j] is stored at [i+1][j+1]
					if (l == 0) {l++;}
					// A flat region keeps its raw levels, with a top level of 0 raised to 1, and
					// is marked unusable so that the next pass replaces it.
					_minMax[i+1][j+1][0] = (byte) (minIndex);
					_minMax[i+1][j+1][1] = (byte) (l);

					sezioniUtilizzare[i][j]=false;
				} else {
					// The low threshold is the dark level and the high threshold sits three
					// quarters of the way up the spread. Levels 20 and 180 give 20 and 140. Values
					// above 127 wrap negative as bytes and are read back masked.
					_minMax[i+1][j+1][0] = (byte) (int) (c * 0.0 + minIndex);
					_minMax[i+1][j+1][1] = (byte) (int) (c * 0.75 + minIndex);
					sezioniUtilizzare[i][j]=true;
				}
			}
		}
		
		// Ripulisco le sezioni interessate da occhiaie e zone d'ombra
		// attraverso il rimpiazzo mediato

		// Ad ogni sezione di sfondo assegno le soglie derivate da una sezione vicina già utilizzata
		boolean sezioniCorrette = true;
		// Passes repeat until one changes nothing. Each pass lets background regions take over
		// from a usable neighbour, checked in the order j-1, i-1, j+1, i+1, and regions fixed
		// earlier in the same pass count as usable. If no region is usable, background regions
		// keep their raw levels.
		int ll = 0;
		int hh = 0;
		while (sezioniCorrette) {
			sezioniCorrette = false;
			// Ciclo sulle sezioni
			for(int i=0; i<_contrastRegionCount; i++) {
				for(int j=0; j<_contrastRegionCount; j++) {
					if ( !sezioniUtilizzare[i][j]) {
						// Old thresholds of this region
						int curLow = _minMax[i+1][j+1][0] & 0xff;
						int curHigh = _minMax[i+1][j+1][1] & 0xff;
						
						// Selecting first detected better neighbour (whichever direction first)
						if (j>0 && sezioniUtilizzare[i][j-1]) {
							ll = _minMax[i+1][j][0] & 0xff;
							hh = _minMax[i+1][j][1] & 0xff;
							sezioniUtilizzare[i][j]=true;
						} else if (i>0 && sezioniUtilizzare[i-1][j]) {
							ll = _minMax[i][j+1][0] & 0xff;
							hh = _minMax[i][j+1][1] & 0xff;
							sezioniUtilizzare[i][j]=true;
						} else if (j<_contrastRegionCount-1 && sezioniUtilizzare[i][j+1]) {
							ll = _minMax[i+1][j+2][0] & 0xff;
							hh = _minMax[i+1][j+2][1] & 0xff;
							sezioniUtilizzare[i][j]=true;
						} else if (i<_contrastRegionCount-1 && sezioniUtilizzare[i+1][j]) {
							ll = _minMax[i+2][j+1][0] & 0xff;
							hh = _minMax[i+2][j+1][1] & 0xff;
							sezioniUtilizzare[i][j]=true;
						}
						if (sezioniUtilizzare[i][j]) {
							// A region no brighter than its neighbour, with a neighbour range of
							// at least 60, keeps its low threshold and takes on the neighbour's
							// spread, capped at 255. Otherwise it uses t = 60% of its own high. A
							// high of 100 gives 60 and 90.
							if (curLow + curHigh <= ll + hh && hh - ll >= 2*BACKGROUND_THRESHOLD) {
								// Keep the low threshold, take the neighbour's range
								_minMax[i+1][j+1][1] = (byte)Math.min(255, curLow + hh - ll);
							} else {
								int t = (int) (curHigh * 0.6);
								_minMax[i+1][j+1][0] = (byte) (int) ((curHigh - t) * 0.0 + t);
								_minMax[i+1][j+1][1] = (byte) (int) ((curHigh - t) * 0.75 + t);
							}
							
							sezioniCorrette = true;
						}
					}
				}
			}
		}
		
		// Constrain edges to previous area trend
		for(int i=0; i<_contrastRegionCount; i++) {
			// The border cell is extrapolated linearly as 2 * edge - inner and clamped to 0..255.
			// Low thresholds are also capped at the edge value: an edge of 50 with an inner of 70
			// gives 30, but an inner of 30 gives 50, not 70.
			int e = Math.min(2* (_minMax[i+1][1][0] & 0xff) - (_minMax[i+1][2][0] & 0xff),_minMax[i+1][1][0] & 0xff);

			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[i+1][0][0] = (byte)e;
			e = Math.min(2* (_minMax[i+1][regionCount][0] & 0xff) - (_minMax[i+1][regionCount-1][0] & 0xff),_minMax[i+1][regionCount][0] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[i+1][regionCount+1][0] = (byte)e;
			e = Math.min(2* (_minMax[1][i+1][0] & 0xff) - (_minMax[2][i+1][0] & 0xff),_minMax[1][i+1][0] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[0][i+1][0] = (byte)e;
			e = Math.min(2* (_minMax[regionCount][i+1][0] & 0xff) - (_minMax[regionCount-1][i+1][0] & 0xff),_minMax[regionCount][i+1][0] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[regionCount+1][i+1][0] = (byte)(e);
			
			// High thresholds are extrapolated without the cap, so an edge of 120 with an inner of
			// 100 gives 140.
			e = 2* (_minMax[i+1][1][1] & 0xff) - (_minMax[i+1][2][1] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[i+1][0][1] = (byte)e;
			e = 2* (_minMax[i+1][regionCount][1] & 0xff) - (_minMax[i+1][regionCount-1][1] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[i+1][regionCount+1][1] = (byte)e;
			e = 2* (_minMax[1][i+1][1] & 0xff) - (_minMax[2][i+1][1] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[0][i+1][1] = (byte)e;
			e = 2* (_minMax[regionCount][i+1][1] & 0xff) - (_minMax[regionCount-1][i+1][1] & 0xff);
			if(e>255) { e = 255;}
			if(e<0) { e = 0;}
			_minMax[regionCount+1][i+1][1] = (byte)(e);
		}
		
		// Aggiungo vertici riempiendoli con la media dei lati
		_minMax[0][0][0] = (byte)( ( (_minMax[0][1][0] & 0xff) + (_minMax[1][0][0] & 0xff) )/2);
		_minMax[regionCount+1][0][0] = (byte)( ( (_minMax[regionCount][0][0] & 0xff) + (_minMax[regionCount+1][1][0] & 0xff) )/2);
		_minMax[0][regionCount+1][0] = (byte)( ( (_minMax[0][regionCount][0] & 0xff) + (_minMax[1][regionCount+1][0] & 0xff) )/2);
		_minMax[regionCount+1][regionCount+1][0] = (byte)( ( (_minMax[regionCount+1][regionCount][0] & 0xff) + (_minMax[regionCount][regionCount+1][0] & 0xff) )/2); 
		
		_minMax[0][0][1] = (byte)( ( (_minMax[0][1][1] & 0xff) + (_minMax[1][0][1] & 0xff) )/2);
		_minMax[regionCount+1][0][1] = (byte)( ( (_minMax[regionCount][0][1] & 0xff) + (_minMax[regionCount+1][1][1] & 0xff) )/2);
		_minMax[0][regionCount+1][1] = (byte)( ( (_minMax[0][regionCount][1] & 0xff) + (_minMax[1][regionCount+1][1] & 0xff) )/2);
		_minMax[regionCount+1][regionCount+1][1] = (byte)( ( (_minMax[regionCount+1][regionCount][1] & 0xff) + (_minMax[regionCount][regionCount+1][1] & 0xff) )/2);
	}
	
	// Creates a luminance histogram for each region of the grid
	public int[][][] luminanceRegionHistogram(int[] p, int w, int h, int sampleSize) {
		int[][][] luminanceRegionHistogram = new int[_contrastRegionCount][_contrastRegionCount][256];
		// If w or h is smaller than the region count, this becomes 0 and the division below throws
		// ArithmeticException. Leftover pixels past count * rw are put into the last region by the
		// clamp.
		int rw = w / _contrastRegionCount;
		int rh = h / _contrastRegionCount;
		// The outermost row and column of pixels are skipped, and sampleSize steps over pixels.
		for(int x=1; x < w - 1; x += sampleSize) {
			int regionX = (x / rw >= _contrastRegionCount) ? _contrastRegionCount -1 : ( x / rw);
			for(int y=1; y < h - 1; y += sampleSize) {
				int regionY = (y / rh >= _contrastRegionCount) ? _contrastRegionCount -1 : (y / rh);
				int j = y * w + x;
				
				int ts = p[j];
				int R = ((ts>>16) & 0xff);
				int G = ((ts>>8) & 0xff);
				int B = (ts & 0xff);
				
				int rR = (int) (R*_aR + _bR);
				int rG = (int) (G*_aG + _bG);
				int rB = (int) (B*_aB + _bB);
				
				if(rG > 255) {rG = 255;} else if(rG < 0) {rG = 0;}
				if(rR > 255) {rR = 255;} else if(rR < 0) {rR = 0;}
				if(rB > 255) {rB = 255;} else if(rB < 0) {rB = 0;}
				
				// rG is average of min max values
				rG = (Math.max(Math.max(rR, rG), rB) + Math.min(Math.min(rR, rG), rB)) / 2;
				
				luminanceRegionHistogram[regionX][regionY][rG] +=1 ;
			}
		}
		return luminanceRegionHistogram;
	}
	
	// Per luminance level: pixel count and running average of R, G, B
	public int[][] lumiRgbHistograms(int[] p, int matrixLimit, int sampleSize){
		
		// lums[level][0] counts pixels at that lightness, and [1..3] hold running means of R, G
		// and B.
		int[][] lums = new int[256][4];
		for(int i=0; i < matrixLimit; i +=sampleSize){
			
			int ts = p[i];
			int R = ((ts>>16) & 0xff);
			int G = ((ts>>8) & 0xff);
			int B = (ts & 0xff);
			
			int gr =  (Math.max(Math.max(R, G), B) + Math.min(Math.min(R, G), B)) / 2;
			
			lums[gr][0]++;
			// Incremental mean with integer division: values 10 and then 13 give 10 + 3 / 2 = 11,
			// not 11.5.
			lums[gr][1] += (R - lums[gr][1]) / lums[gr][0];
			lums[gr][2] += (G - lums[gr][2]) / lums[gr][0];
			lums[gr][3] += (B - lums[gr][3]) / lums[gr][0];
		}
		return lums;
	}
	
	/**
	 * Stretches each channel from its minimum..maximum to 0..255: a = 255 / (max - min) and b =
	 * -min * a. R from 20 to 220 gives a = 1.275 and b = -25.5. getRgbDarkerAndLighter makes sure
	 * no range is zero.
	 */
	public void autoRgbContrast(int[] p, int matrixLimit, int sampleSize){
		
		_darkerAndLigher = getRgbDarkerAndLighter(p, matrixLimit, sampleSize);
		
		_aR = 255.0F / (float)(_darkerAndLigher[3]-_darkerAndLigher[0]);
		_aG = 255.0F / (float)(_darkerAndLigher[4]-_darkerAndLigher[1]);
		_aB = 255.0F / (float)(_darkerAndLigher[5]-_darkerAndLigher[2]);
		
		_bR = 255.0F * (float)(_darkerAndLigher[0])/(float)(_darkerAndLigher[0]-_darkerAndLigher[3]);
		_bG = 255.0F * (float)(_darkerAndLigher[1])/(float)(_darkerAndLigher[1]-_darkerAndLigher[4]);
		_bB = 255.0F * (float)(_darkerAndLigher[2])/(float)(_darkerAndLigher[2]-_darkerAndLigher[5]);
	}
	
	public void autoWhiteBalance(int[] p, int matrixLimit, int sampleSize){
		// Histograms use raw pixel values, ignoring the current factors.
		int[][] lums = lumiRgbHistograms(p, matrixLimit, sampleSize);
		
		// 1% of the pixels on each end of the grey scale histogram
		int th0 = matrixLimit /100;

		int index0 = 255;
		int index1 = 255;
		int sum = 0;
		// index1 becomes the first level above which fewer than 1% of the pixels remain. The scan
		// covers levels 0..254, and if it never stops, index1 stays 255.
		for(int i=0; i < 255; i++){
			sum += lums[i][0];
			if ( sum > th0 ) {
				int th1 = matrixLimit - sum;
				if ( (index0 == 255) && (sum > th0) ) {
					index0 = i;
				}
				if ( th1 < th0 ) { 
					index1 = i;
					break;
				}
			}
		}
		
		// Mean colour of the pixels at that bright level.
		int R1 = lums[index1][1];
		int G1 = lums[index1][2];
		int B1 = lums[index1][3];
		
		int averageLum= (Math.max(R1, Math.max(G1, B1)) + Math.min(R1, Math.min(G1, B1)))/2;
		
		// Scales each channel so that this colour becomes grey at its own lightness. A mean of
		// (200, 180, 160) has lightness 180, giving gains of 0.9, 1.0 and 1.125. The offsets are
		// left alone.
		_aR = (float)averageLum/(float)R1;
		_aG = (float)averageLum/(float)G1;
		_aB = (float)averageLum/(float)B1;
	}

	/**
	 * Returns minimum R, G, B followed by maximum R, G, B over every sampleSize-th entry of the
	 * first matrixLimit entries.
	 */
	public static int[] getRgbDarkerAndLighter(int[] p, int matrixLimit, int sampleSize){
		
		int[] darkerAndLigher= new int[6];
		
		// Minimums start at 255 and maximums at 0, so any pixel read replaces them.
		darkerAndLigher[0] = 255;
		darkerAndLigher[1] = 255;
		darkerAndLigher[2] = 255;
		darkerAndLigher[3] = 0;
		darkerAndLigher[4] = 0;
		darkerAndLigher[5] = 0;
		
		for(int i=0; i < matrixLimit; i +=sampleSize ){
			
			int ts = p[i];
			int R = ((ts>>16) & 0xff);
			int G = ((ts>>8) & 0xff);
			int B = (ts & 0xff);
			
			if(R<darkerAndLigher[0]){
				darkerAndLigher[0] = R;
			}
			
			if(R>darkerAndLigher[3]){
				darkerAndLigher[3] = R;
			}
			
			if(G<darkerAndLigher[1]){
				darkerAndLigher[1] = G;
			}
			
			if(G>darkerAndLigher[4]){
				darkerAndLigher[4] = G;
			}
			
			if(B<darkerAndLigher[2]){
				darkerAndLigher[2] = B;
			}
			
			if(B>darkerAndLigher[5]){
				darkerAndLigher[5] = B;
			}
		}
		
		// A channel with a single value gets a range of 1: 128 becomes 127..128, and 0 becomes
		// 0..1. This keeps the divisors in autoRgbContrast from being zero.
		if(darkerAndLigher[0]==darkerAndLigher[3]){
			if(darkerAndLigher[0]>0){
				darkerAndLigher[0]--;
			}else{
				darkerAndLigher[3]++;
			}
		}
		
		if(darkerAndLigher[1]==darkerAndLigher[4]){
			if(darkerAndLigher[1]>0){
				darkerAndLigher[1]--;
			}else{
				darkerAndLigher[4]++;
			}
		}
		
		if(darkerAndLigher[2]==darkerAndLigher[5]){
			if(darkerAndLigher[2]>0){
				darkerAndLigher[2]--;
			}else{
				darkerAndLigher[5]++;
			}
		}
		
		return darkerAndLigher;
	}
}
