/*
 * Converts an Android bitmap to a fixed set of colours, either by mapping each pixel to its
 * nearest palette colour or by error-diffusion dithering; scale is a separate step for resizing.
 * convert stores the source, target, sizes and chosen palette in static fields, and
 * paletteColorAt, paletteIndexOf and nearestPaletteIndex read those fields. They therefore give
 * meaningful results only after convert has set them, and two conversions must not run at once.
 * convert itself does not resize: target pixels map one to one onto source pixels.
 */
package com.ixlatix.locksdk.nfc;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public abstract class BitmapDither {
    /**
     * Static state written at the start of each convert call and read afterwards by the helper
     * methods.
     */
    public static Bitmap sourceBitmap;

    public static int sourceWidth;

    public static int sourceHeight;

    public static int targetWidth;

    public static int targetHeight;

    public static Bitmap targetBitmap;

    public static int palette[];

    /**
     * Each row is one palette, selected by paletteIndex in convert. Order within a row matters:
     * nearest-colour ties go to the lower index, and the out-of-bounds checkerboard uses entries 0
     * and 1.
     */
    public static int palettes[][] = {
            new int[] {
                    0xff000000,
                    0xffffffff
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xffff0000
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xffff0000,
                    0xffffff00
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xffff0000,
                    0xffffff00,
                    0xff00ff00,
                    0xff0000ff
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xff888888
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xff888888,
                    0xffff0000
            },
            new int[] {
                    0xff000000,
                    0xffffffff
            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xffffff00
            },
            new int[] {

            },
            new int[] {
                    0xff000000,
                    0xffffffff,
                    0xff00ff00,
                    0xff0000ff,
                    0xffff0000,
                    0xffffff00,
                    0xffff8000
            }
    };

    /**
     * Returns a new bitmap of width by height with the source's config, filled only with palette
     * colours. paletteIndex must be a valid row of palettes, and that row must hold at least one
     * colour, because palette[0] is always read.
     */
    public static Bitmap convert(Bitmap bitmap, boolean dither, int width, int height, int paletteIndex) {
        sourceBitmap = bitmap;
        targetBitmap = Bitmap.createBitmap(width, height, sourceBitmap.getConfig());
        palette = palettes[paletteIndex];
        targetWidth = targetBitmap.getWidth();
        targetHeight = targetBitmap.getHeight();
        sourceWidth = sourceBitmap.getWidth();
        sourceHeight = sourceBitmap.getHeight();
        int[] source = new int[sourceWidth * sourceHeight];
        int[] result = new int[targetWidth * targetHeight];
        sourceBitmap.getPixels(source, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        int counter = 0;
        // Without dithering, each target pixel is looked up on its own through paletteColorAt,
        // which reads the source bitmap directly.
        if (!dither) {
            for (int y = 0; y < targetHeight; ++y) {
                for (int x = 0; x < targetWidth; ++x) {
                    result[counter++] = paletteColorAt(x, y);
                }
            }
        } else {
            // Dithering works on a copy so that error can be pushed into pixels not yet visited
            // while source stays unchanged. Target pixels beyond the source's right or bottom edge
            // reuse its last column or row.
            int[] copy = source.clone();
            for (int y = 0; y < targetHeight; ++y) {
                for (int x = 0; x < targetWidth; ++x) {
                    int w = x < sourceWidth ? x : sourceWidth - 1;
                    int h = y < sourceHeight ? y : sourceHeight - 1;
                    int pixel = copy[w + sourceWidth * h];
                    int r = Color.red(pixel);
                    int gr = Color.green(pixel);
                    int b = Color.blue(pixel);
                    // The pixel is quantised first and the difference is then measured to get the
                    // error to spread. For example, r = 100 mapped to black gives errR1 = 100.
                    int color = palette[nearestPaletteIndex(r, gr, b)];
                    result[x + (targetWidth * y)] = color;
                    int errR1 = r - Color.red(color);
                    int errG1 = gr - Color.green(color);
                    int errB1 = b - Color.blue(color);
                    // Each of the six neighbours below receives 1/8 of the quantisation error
                    int errR2 = Math.round(((float) errR1 * 1.0F) / 8F);
                    int errG2 = Math.round(((float) errG1 * 1.0F) / 8F);
                    int errB2 = Math.round(((float) errB1 * 1.0F) / 8F);
                    // The receiving neighbours are the next two pixels on this row, the left, same
                    // and right pixels on the next row, and the same column two rows down. Each
                    // one is skipped when it falls outside the source.
                    if (x + 1 < sourceWidth) {
                        int targetIndex = sourceWidth * h + (x + 1);
                        int tr = Color.red(copy[targetIndex]);
                        int tg = Color.green(copy[targetIndex]);
                        int tb = Color.blue(copy[targetIndex]);
                        // Each colour channel gets its share added through clamp. Color.rgb
                        // rebuilds the pixel fully opaque, so source alpha is lost.
                        copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                    }
                    if (x + 2 < sourceWidth) {
                        int targetIndex = sourceWidth * h + (x + 2);
                        int tr = Color.red(copy[targetIndex]);
                        int tg = Color.green(copy[targetIndex]);
                        int tb = Color.blue(copy[targetIndex]);
                        copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                    }
                    if (h + 1 < sourceHeight) {
                        if (w - 1 >= 0) {
                            int targetIndex = sourceWidth * (h + 1) + (w - 1);
                            int tr = Color.red(copy[targetIndex]);
                            int tg = Color.green(copy[targetIndex]);
                            int tb = Color.blue(copy[targetIndex]);
                            copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                        }
                        int targetIndex = sourceWidth * (h + 1) + w;
                        int tr = Color.red(copy[targetIndex]);
                        int tg = Color.green(copy[targetIndex]);
                        int tb = Color.blue(copy[targetIndex]);
                        copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                        if (x + 1 < sourceWidth) {
                            targetIndex = sourceWidth * (h + 1) + (x + 1);
                            tr = Color.red(copy[targetIndex]);
                            tg = Color.green(copy[targetIndex]);
                            tb = Color.blue(copy[targetIndex]);
                            copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                        }
                    }
                    if (h + 2 < sourceHeight) {
                        int targetIndex = sourceWidth * (h + 2) + w;
                        int tr = Color.red(copy[targetIndex]);
                        int tg = Color.green(copy[targetIndex]);
                        int tb = Color.blue(copy[targetIndex]);
                        copy[targetIndex] = Color.rgb(clamp(tr, errR2), clamp(tg, errG2), clamp(tb, errB2));
                    }
                }
            }
        }
        // Both branches fill result row-major with stride targetWidth, matching this call.
        targetBitmap.setPixels(result, 0, targetWidth, 0, 0, targetWidth, targetHeight);
        return targetBitmap;
    }

    /**
     * Returns the squared RGB distance; the square root is left out because only the comparison
     * order matters.
     */
    public static double colorDistance(double r, double gr, double b, int pixel) {
        double rDiff = r - Color.red(pixel);
        double gDiff = gr - Color.green(pixel);
        double bDiff = b - Color.blue(pixel);
        return rDiff * rDiff + gDiff * gDiff + bDiff * bDiff;
    }

    /**
     * Adds value to a channel and saturates the sum, so clamp(250, 13) = 255 and clamp(5, -13) =
     * 0.
     */
    public static int clamp(int pixel, int value) {
        int result = pixel + value;
        if (result < 0) {
            return 0;
        }
        return result > 255 ? 255 : result;
    }

    /**
     * Linear search for the closest palette colour, where the strict < keeps the first of equally
     * close entries. For grey 136 against black and white, black scores 3×136² = 55488 and white
     * 3×119² = 42483, so white (index 1) wins.
     */
    public static int nearestPaletteIndex(double r, double gr, double b) {
        double bestDistance = colorDistance(r, gr, b, palette[0]);
        int nearest = 0;
        for (int index = 1; index < palette.length; ++index) {
            double distance = colorDistance(r, gr, b, palette[index]);
            if (distance < bestDistance) {
                nearest = index;
                bestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * Reads sourceBitmap pixel by pixel rather than an array, and relies on the palette and sizes
     * set by convert.
     */
    public static int paletteColorAt(int x, int y) {
        if (x < sourceWidth && y < sourceHeight) {
            return palette[paletteIndexOf(sourceBitmap.getPixel(x, y))];
        }

        // Outside the source image: checkerboard of the first two palette colours
        return palette[(x + y) % 2 == 0 ? 1 : 0];
    }

    /**
     * Stretches each axis independently by width/orgWidth and height/orgHeight, so the aspect
     * ratio is not kept; for example, 200 pixels to 100 gives a factor of 0.5. The true flag
     * requests filtered sampling.
     */
    public static Bitmap scale(Bitmap bitmap, int width, int height){
        int orgWidth = bitmap.getWidth();
        int orgHeight = bitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(width/(float)orgWidth, height/(float)orgHeight);

        return Bitmap.createBitmap(bitmap, 0, 0, orgWidth, orgHeight, matrix, true);
    }

    public static int paletteIndexOf(int pixel) {
        return nearestPaletteIndex(Color.red(pixel), Color.green(pixel), Color.blue(pixel));
    }
}
