/*
 * Produces a blurred, shrunken snapshot of a view. blur draws the view into a full-size ARGB
 * bitmap, scales that bitmap down, copies its pixels into an int array and frees both bitmaps.
 * blurRowsTransposed then runs twice over two arrays of the same length, trading them as input and
 * output. clamp keeps every window index inside its row by repeating the edge pixel.
 */
package com.zaldedex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * Makes a blurred picture of a view: the view is drawn into a bitmap, scaled down and box blurred
 * in both directions.
 */
public class BlurBuilder {

    private static final float BITMAP_SCALE = 0.4f;
    private static final int BLUR_RADIUS = 8;

    /**
     * @return a new, smaller bitmap of the view, blurred. The view must already have a size.
     */
    public static Bitmap blur(View view) {
        Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(viewBitmap));
        // Example: a 300 x 101 view gives round(120.0) x round(40.4) = 120 x 40; Math.max keeps
        // each side at least 1 pixel for very small views.
        int width = Math.max(1, Math.round(view.getWidth() * BITMAP_SCALE));
        int height = Math.max(1, Math.round(view.getHeight() * BITMAP_SCALE));
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(viewBitmap, width, height, true);

        int[] pixels = new int[width * height];
        int[] transposed = new int[width * height];
        scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // Both bitmaps are recycled once their pixels are in the array; the check stops one object
        // from being recycled twice if the scaled bitmap is the source itself.
        if (scaledBitmap != viewBitmap) {
            scaledBitmap.recycle();
        }
        viewBitmap.recycle();
        // Each pass blurs rows and writes them transposed, so two passes blur rows and then columns
        // and end in the original orientation.
        blurRowsTransposed(pixels, transposed, width, height);
        // Here transposed holds height rows of width pixels, so its rows are the original columns,
        // and writing it transposed again puts the result back in pixels as width x height.
        blurRowsTransposed(transposed, pixels, height, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Averages every pixel of in (width x height) with its BLUR_RADIUS neighbours on each side of
     * its row, edges repeated, and writes the result to out as height x width.
     */
    private static void blurRowsTransposed(int[] in, int[] out, int width, int height) {
        // Window of 2 * 8 + 1 = 17 pixels; each output channel is the integer mean of 17 samples.
        int count = 2 * BLUR_RADIUS + 1;
        for (int y = 0; y < height; y++) {
            int row = y * width;
            // Primes the window for x = 0 with indices -8..8; clamp maps -8..0 to 0, so in a row
            // wider than 8 the first pixel is counted 9 times.
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -BLUR_RADIUS; i <= BLUR_RADIUS; i++) {
                int pixel = in[row + clamp(i, width)];
                // Alpha uses an unsigned shift so an opaque pixel adds 255, not a negative value;
                // a channel sum of 17 values is at most 4335, far inside int range.
                a += pixel >>> 24;
                r += (pixel >> 16) & 0xFF;
                g += (pixel >> 8) & 0xFF;
                b += pixel & 0xFF;
            }
            for (int x = 0; x < width; x++) {
                // Index x * height + y puts input row y, column x at output row x, column y; each
                // mean is at most 255, so the four shifted channels never overlap.
                out[x * height + y] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
                // Slide the window one pixel: drop its left end, add the next pixel on the right.
                int leaving = in[row + clamp(x - BLUR_RADIUS, width)];
                // Near the right end x + 9 clamps to width - 1, repeating the last pixel; the
                // window update after the final x is computed but not used.
                int entering = in[row + clamp(x + BLUR_RADIUS + 1, width)];
                a += (entering >>> 24) - (leaving >>> 24);
                r += ((entering >> 16) & 0xFF) - ((leaving >> 16) & 0xFF);
                g += ((entering >> 8) & 0xFF) - ((leaving >> 8) & 0xFF);
                b += (entering & 0xFF) - (leaving & 0xFF);
            }
        }
    }

    /**
     * With size 1 every index maps to 0.
     */
    private static int clamp(int index, int size) {
        return Math.min(Math.max(index, 0), size - 1);
    }
}
