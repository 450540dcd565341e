/*
 * Turns a bitmap into a packed byte buffer of small colour codes. bitmapToBytes copies the image,
 * rotates it with rotateBitmap, optionally mirrors it with flipBitmap, then quantizes every pixel
 * through getColorCode or getColorCode6. Codes are packed two 4-bit or four 2-bit to a byte,
 * either row by row reading each row from its right edge, or column by column from the top.
 */
package com.example.phonecase.phonecase.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.Log;

public class ImageModUtils {

    /**
     * Convert bitmap to bytes.
     *
     * @param bitmap   source bitmap
     * @param colors   color mode: 6 packs two 4-bit pixels per byte, anything else four 2-bit pixels
     * @param dirMode  scan direction; 3 scans by column, anything else by row
     * @param mirMode  0 none, 1 flip x, 2 flip y, 3 flip both
     * @param rotate   number of clockwise quarter turns
     * @param rotateE  extra angle of rotation in degrees
     * @return packed pixel bytes
     */
    public static byte[] bitmapToBytes(Bitmap bitmap, int colors, int dirMode,
                                       int mirMode, int rotate, int rotateE) {
        // Only dirMode 3 selects column order; every other value, including 0, gives row order.
        boolean isRow = dirMode != 3;
        // Quarter turns and the extra angle are combined into degrees; rotate 1 with rotateE 10
        // gives 100.
        rotate = rotate * 90 + rotateE;
        Log.i("bitmapToBytes", "isRow: " + isRow);

        byte[] imageBytes = null;

        // The mutable copy matters because rotateBitmap recycles its input, and here that input is
        // the copy rather than the caller's bitmap.
        Bitmap bmpTmp = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bmpTmp = rotateBitmap(bmpTmp, rotate);
        // A mirMode outside 1 to 3 leaves the image unmirrored.
        switch (mirMode) {
            case 1:
                //垂直镜像
                bmpTmp = flipBitmap(bmpTmp, true, false);
                break;
            case 2:
                //水平镜像
                bmpTmp = flipBitmap(bmpTmp, false, true);
                break;
            case 3:
                //水平垂直镜像
                bmpTmp = flipBitmap(bmpTmp, true, true);
                break;
        }

        // Dimensions are read after rotation, so a quarter turn swaps width and height relative to
        // the source.
        int width = bmpTmp.getWidth();
        int height = bmpTmp.getHeight();

        int []pixels = new int[width * height];
        bmpTmp.getPixels(pixels, 0, width, 0, 0, width, height);

        if (colors == 6) {
            if (isRow) {
                // two 4-bit pixels per byte, row read from right to left
                int lenRow = (width + 1) / 2;
                imageBytes = new byte[lenRow * height];
                for (int j = 0; j < height; j++) {
                    for (int i = width - 1; i >= 0; i--) {
                        // Offsets count from the right edge: with width 4, pixel i 3 lands in the
                        // high nibble of the row's first byte and i 2 in its low nibble.
                        int posOfRawBitmap = j * lenRow + (width - 1 - i) / 2;
                        int moveCode4= 4 - (width - 1 - i) % 2 * 4;
                        // OR-ing relies on the new array starting zeroed and each nibble being
                        // written once; codes from getColorCode6 are at most 6, so they fit in 4
                        // bits.
                        imageBytes[posOfRawBitmap] |= (byte) (getColorCode6(pixels[j * width + i]) << moveCode4);
                    }
                }
            } else {
                // Each column is packed top to bottom with even rows in the high nibble, columns
                // stored left to right; height 5 gives 3 bytes per column.
                int lenRow = (height + 1) / 2;
                imageBytes = new byte[lenRow * width];
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        int posOfRawBitmap = i * lenRow + j / 2;
                        int moveCode4= 4 - j % 2 * 4;
                        imageBytes[posOfRawBitmap] |= (byte) (getColorCode6(pixels[j * width + i]) << moveCode4);
                    }
                }
            }
        } else {
            if (isRow) {
                // four 2-bit pixels per byte, row read from right to left
                int lenRow = (width + 3) / 4;
                imageBytes = new byte[lenRow * height];
                for (int j = 0; j < height; j++) {
                    for (int i = width - 1; i >= 0; i--) {
                        int posOfRawBitmap = j * lenRow + (width - 1 - i) / 4;
                        // Shifts run 6, 4, 2, 0 for the first to fourth pixel of each group, so
                        // the rightmost pixel of a row takes the top two bits.
                        int moveCode = 6 - (width - 1 - i) % 4 * 2;
                        imageBytes[posOfRawBitmap] |=
                                (byte) (getColorCode(pixels[j * width + i]) << moveCode);
                    }
                }
            } else {
                int lenRow = (height + 3) / 4;
                imageBytes = new byte[lenRow * width];
                for (int i = 0; i < width; i++) {
                    for (int j = 0; j < height; j++) {
                        int posOfRawBitmap = i * lenRow + j / 4;
                        int moveCode = 6 - j % 4 * 2;
                        imageBytes[posOfRawBitmap] |= (byte) (getColorCode(pixels[j * width + i]) << moveCode);
                    }
                }
            }
        }
        return imageBytes;
    }

    /**
     * 翻转bitmap
     *
     * @param toFlip      要翻转的图片
     * @param isReferenceX 横向翻转
     * @param isReferenceY 纵向翻转
     * @return 翻转后的图片，失败时返回原图
     */
    public static Bitmap flipBitmap(Bitmap toFlip, boolean isReferenceX, boolean isReferenceY) {
        if (null == toFlip) return null;

        int width = toFlip.getWidth();
        int height = toFlip.getHeight();
        float sx = 1, sy = 1;
        if (isReferenceX) {
            sx = -1;
        }

        if (isReferenceY) {
            sy = -1;
        }

        Matrix matrix = new Matrix();
        // Scaling by -1 about the centre mirrors the image in place without moving it out of its
        // bounds.
        matrix.setScale(sx, sy, width / 2f, height / 2f);
        Bitmap newBitmap = null;
        try {
            newBitmap = Bitmap.createBitmap(toFlip, 0, 0, width, height, matrix, true);
        } catch (IllegalArgumentException e) {
            Log.e("flipBitmap", e.toString());
            // On failure the input is returned unchanged; unlike rotateBitmap, this method never
            // recycles its input.
            return toFlip;
        }
        return newBitmap;
    }

    /**
     * 旋转bitmap
     *
     * @param bitmap  要旋转的bitmap
     * @param degrees 旋转角度
     * @return 旋转后的bitmap
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Matrix m = new Matrix();
            // The pivot is the middle of the left edge, with height / 2 truncated by integer
            // division.
            m.setRotate(degrees,0, height / 2);
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, false);
            // If createBitmap returns the same object, recycling it would destroy the result;
            // otherwise the input is recycled and the caller must not use it afterwards.
            if (rotated.equals(bitmap)) {
                return rotated;
            } else {
                bitmap.recycle();
                return rotated;
            }
        }
        return null;
    }

    private static int getColorCode(int color) {
        // Alpha is ignored, so a transparent pixel is classed by its RGB bits; transparent black
        // 0x00000000 becomes code 0.
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = (color & 0xFF);
        // Tests run in order and the first match wins. Pure red gives 3, pure yellow 2, white or
        // pure blue 1; (128, 0, 0) fails both r < 128 and r > 128 and also falls to 1.
        if (r < 128 && g < 100 && b < 100)
            return 0; //000
        if (r > 128 && g < 128 && b < 128)
            return 3; //100
        if (r > 128 && g > 128 && b < 128)
            return 2; //110
        return 1; //111
    }

    private static int getColorCode6(int color) {
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = (color & 0xFF);
        // White is caught before the colour tests; a mid grey such as (100, 100, 100) matches none
        // and returns 1. Code 4 is never produced.
        if (r < 64 && g < 64 && b < 64)
            return 0; //0 black
        if (r > 192 && g > 192 && b > 192)
            return 1; //1 white
        if (r > 128 && g < 128 && b < 128)
            return 3; //3 red
        if (r > 128 && g > 128 && b < 128)
            return 2; //2 yellow
        if (r < 128 && g > 128 && b < 128)
            return 6; //6 green
        if (r < 128 && g < 128 && b > 128)
            return 5; //5 blue
        return 1; //1
    }

    /**
     * Same thresholds as getColorCode6 with another numbering: red 2, yellow 3, green 4, and any
     * unmatched pixel returns 1.
     */
    private static int getColorCode7(int color) {
        int r = (color & 0xFF0000) >> 16;
        int g = (color & 0xFF00) >> 8;
        int b = (color & 0xFF);
        if (r < 64 && g < 64 && b < 64)
            return 0; //0 black
        if (r > 192 && g > 192 && b > 192)
            return 1; //1 white
        if (r > 128 && g < 128 && b < 128)
            return 2; //2 red
        if (r > 128 && g > 128 && b < 128)
            return 3; //3 yellow
        if (r < 128 && g > 128 && b < 128)
            return 4; //4 green
        if (r < 128 && g < 128 && b > 128)
            return 5; //5 blue
        if (r > 128 && g > 64 && g < 192 && b < 128)
            return 6; //6 orange
        return 1; //1
    }
}
