/*
 * Renders text as a QR code bitmap with ZXing and places it in an ImageView. barcodeToImageView
 * calls encodeAsBitmap and returns whether an image was set. encodeAsBitmap chooses a
 * character-set hint, encodes the text into a bit matrix and paints each cell black or white.
 */
package com.vellavel.abcbacore.helper;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

/**
 *
 * QR Code Generator
 *
 * Generate barcodes (QR Code) for an account
 */
public class BarCodeGenerator {
    // white and black color constant
    private static final int WHITE = 0xFFFFFFFF;
    private static final int BLACK = 0xFF000000;


    //  allow specifying width and height of the barcode
    public static boolean barcodeToImageView(String text, int width, int height, ImageView dest) {
        boolean barcodeOK = false;
        Bitmap barcode = null;

        try {
            barcode = encodeAsBitmap(text, BarcodeFormat.QR_CODE, width, height);
        }
        catch (WriterException e) {
            // An encoding failure is only printed; barcode stays null, so the method returns false
            // and leaves the view untouched.
            e.printStackTrace();
        }

        if (barcode != null) {
            dest.setImageBitmap(barcode);
            barcodeOK = true;
        }

        return (barcodeOK);
    }


    public static Bitmap encodeAsBitmap(String contentsToEncode, BarcodeFormat barcodeFormat, int desiredWidth, int desiredHeight) throws WriterException {
        // A null text yields null, which barcodeToImageView also treats as a failure.
        if (contentsToEncode == null)
            return (null);

        // pick UTF-8 when the text has characters beyond 0xFF
        String encoding = guessAppropriateEncoding(contentsToEncode);
        // When UTF-8 is not needed, hints stay null and are passed to encode as null.
        Map<EncodeHintType, Object> hints = null;
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }

        // set up the barcode generator
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // WriterException is not caught here and reaches the caller.
            result = writer.encode(contentsToEncode, barcodeFormat, desiredWidth, desiredHeight, hints);
        }
        catch (IllegalArgumentException iae) {
            // Unsupported format
            return (null);
        }

        // create a bitmap
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row. Example: with width 600, the cell at x 5, y 2 lands at
        // index 2*600+5 = 1205.
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++)
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
        }

        // The bitmap takes its size from the matrix, not directly from the requested width and
        // height.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

        return (bitmap);
    }

    /**
     * @return "UTF-8" if scannedText contains a character above 0xFF, or null otherwise
     */
    private static String guessAppropriateEncoding(CharSequence scannedText) {
        for (int i = 0; i < scannedText.length(); i++) {
            if (scannedText.charAt(i) > 0xFF)
                return ("UTF-8");
        }

        return (null);
    }
}
