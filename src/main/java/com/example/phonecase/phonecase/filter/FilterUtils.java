/*
 * Recolors a bitmap through a color lookup image laid out as an 8 by 8 grid of 64 by 64 tiles.
 * Each source channel is cut to 64 levels; green picks the tile, and blue and red pick the column
 * and row inside it. The result is a new ARGB_8888 bitmap with a fixed alpha, and the input
 * bitmaps are only read.
 */
package com.example.phonecase.phonecase.filter;

import android.graphics.Bitmap;

public class FilterUtils {
    static final int X_DEPTH = 8 * 8;
    static final int Y_DEPTH = 8 * 8;
    static final int COLUMN_DEPTH = 8; // Number of columns in the LUT256 template
    static final int ROW_DEPTH = 8; // Number of rows in the LUT256 template
    static final int COLOR_DISTORTION = 4; // Step determine the distortion of the color spectrum

    /**
     * 处理图片
     *
     * @param ori  原图
     * @param lut 滤镜
     * @return 新的图片
     */
    public static Bitmap applyLutToBitmap(Bitmap ori, Bitmap lut) {
        // 创建滤镜像素
        int lutWidth = lut.getWidth();
        // The lookup image must be at least 512 by 512, since the largest computed coordinates are
        // column 511 and row 511.
        int[] lutPixelArray = new int[lutWidth * lut.getHeight()];
        lut.getPixels(lutPixelArray, 0, lutWidth, 0, 0, lutWidth, lut.getHeight());
        // 原图像素
        int width = ori.getWidth();
        int height = ori.getHeight();
        int[] originalPixels = new int[width * height];
        ori.getPixels(originalPixels, 0, width, 0, 0, width, height);
        // 处理
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int index = y * width + x;
                int pixel = originalPixels[index];
                int r = (pixel >> 16) & 0xff;
                int g = (pixel >> 8) & 0xff;
                int b = pixel & 0xff;
                // Integer division maps 0 to 255 onto 0 to 63; for example, 203 becomes 50.
                r = r / COLOR_DISTORTION;
                g = g / COLOR_DISTORTION;
                b = b / COLOR_DISTORTION;
                // 读取此原像素的新值
                int lutIndex = getLutIndex(lutWidth, r, g, b);
                int newPixel = lutPixelArray[lutIndex];

                // 读取像素色彩，透明度固定为 0x55
                int a = 0x55;
                r = (newPixel >> 16) & 0xff;
                g = (newPixel >> 8) & 0xff;
                b = newPixel & 0xff;

                // 设置像素色彩
                pixel = (a << 24) | (r << 16) | (g << 8) | b;
                // Source alpha is discarded, and the pixel array is reused as the output buffer.
                originalPixels[index] = pixel;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(originalPixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Example for RGB (200, 100, 40), reduced to (50, 25, 10): column = 1 * 64 + 10 = 74, row = 3
     * * 64 + 50 = 242, and index = 74 + 242 * 512 = 123978 for a 512-wide table.
     */
    private static int getLutIndex(int lutWidth, int red, int green, int blue) {
        int column = (green % COLUMN_DEPTH) * Y_DEPTH + blue;
        int row = (green / ROW_DEPTH) * X_DEPTH + red;
        return column + row * lutWidth;
    }
}
