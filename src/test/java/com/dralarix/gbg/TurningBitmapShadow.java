package com.dralarix.gbg;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * Test stand-in for the device's graphics library where Robolectric's legacy bitmaps (the only
 * graphics mode on every test machine) fall short: a bitmap turned by quarter turns, as the camera's
 * frames are turned upright, keeps its pixels. Every other call is Robolectric's own.
 */
@Implements(Bitmap.class)
public class TurningBitmapShadow extends ShadowLegacyBitmap {

    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix matrix, boolean filter) {
        // A null matrix is treated like any non-rotation and goes to Robolectric.
        int turns = matrix == null ? -1 : quarterTurns(matrix);
        // No turn, or any scale, shear or other angle, is left to the default path.
        if (turns <= 0) {
            return ShadowLegacyBitmap.createBitmap(src, x, y, width, height, matrix, filter);
        }
        int[] pixels = new int[width * height];
        src.getPixels(pixels, 0, width, x, y, width, height);
        // Odd turns swap the sides; for example, 640x480 becomes 480x640.
        int w = turns % 2 == 1 ? height : width;
        int h = turns % 2 == 1 ? width : height;
        int[] turned = new int[w * h];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // For one clockwise turn, (col, row) moves to (height-1-row, col). With width 4
                // and height 2, the top-left pixel ends up top-right at x=1.
                int nx = turns == 1 ? height - 1 - row : turns == 2 ? width - 1 - col : row;
                int ny = turns == 1 ? col : turns == 2 ? height - 1 - row : width - 1 - col;
                turned[ny * w + nx] = pixels[row * width + col];
            }
        }
        // A source with no config produces an ARGB_8888 bitmap.
        return Bitmap.createBitmap(turned, w, h, src.getConfig() == null ? Bitmap.Config.ARGB_8888 : src.getConfig());
    }

    /** 1 to 3 for a pure rotation by that many quarter turns clockwise, 0 for none, -1 otherwise. */
    private static int quarterTurns(Matrix matrix) {
        float[] v = new float[9];
        matrix.getValues(v);
        // For a rotation, MSCALE_X holds cos and MSKEW_Y holds sin. Translation isn't examined.
        long cos = Math.round(v[Matrix.MSCALE_X]);
        long sin = Math.round(v[Matrix.MSKEW_Y]);
        // The tolerance absorbs float error; cos of 90 degrees is about 4e-8 rather than 0.
        boolean exact = Math.abs(v[Matrix.MSCALE_X] - cos) < 1e-3 && Math.abs(v[Matrix.MSKEW_Y] - sin) < 1e-3
                && Math.abs(v[Matrix.MSCALE_Y] - cos) < 1e-3 && Math.abs(v[Matrix.MSKEW_X] + sin) < 1e-3;
        // This also rejects a uniform scale such as 2, where cos*cos+sin*sin is 4.
        if (!exact || cos * cos + sin * sin != 1) return -1;
        // sin 1 means 90 degrees and cos -1 means 180; what remains, sin -1, is 270.
        return cos == 1 ? 0 : sin == 1 ? 1 : cos == -1 ? 2 : 3;
    }
}
