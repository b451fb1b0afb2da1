package de.velvitra.android.ui.misc;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

/**
 * Colour changes of bitmaps; each returns a new bitmap of the same size.
 */
public class Bitmaps {
    private static final float CONTRAST = 1.5f;

    private Bitmaps() {
    }

    public static Bitmap grayscale(Bitmap source) {
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        return apply(source, matrix);
    }

    /**
     * Spreads the colour values away from the middle grey.
     */
    public static Bitmap increaseContrast(Bitmap source) {
        float offset = (1 - CONTRAST) * 128;
        ColorMatrix matrix = new ColorMatrix(new float[] {
                CONTRAST, 0, 0, 0, offset,
                0, CONTRAST, 0, 0, offset,
                0, 0, CONTRAST, 0, offset,
                0, 0, 0, 1, 0
        });
        return apply(source, matrix);
    }

    private static Bitmap apply(Bitmap source, ColorMatrix matrix) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }
}
