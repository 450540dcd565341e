/*
 * Saves a bitmap as a PNG at quality 100, either in the app cache directory or in a my_img_cache
 * folder under the app's private files directory, and returns the file's path. Both save methods
 * return that path even when writing failed, because an IOException is only printed.
 */
package com.example.phonecase.phonecase.filter;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapToCacheExample {
    public static String saveBitmapToCache(Context context, Bitmap bitmap, String fileName) {
        File cacheDir = context.getCacheDir();
        File cacheFile = new File(cacheDir, fileName);
        try {
            // An existing file with the same name is made writable first, then truncated and
            // overwritten by the stream.
            if (cacheFile.exists())
                cacheFile.setWritable(true);
            FileOutputStream fos = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            System.out.println("Bitmap saved to cache: " + cacheFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cacheFile.getPath();
    }


    public static String saveBitmapToSDCard(Context context, Bitmap bitmap, String fileName) {
        // 在应用私有文件目录下创建 my_img_cache 目录
        File editDir = createCustomCacheDir(context, "my_img_cache");

        // 创建缓存文件对象
        File cacheFile = new File(editDir, fileName);

        try {
            if (cacheFile.exists())
                cacheFile.setWritable(true);
            FileOutputStream fos = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
            System.out.println("Bitmap saved to cache: " + cacheFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return cacheFile.getPath();
    }

    /**
     * Resolves the folder under getFilesDir, not the cache directory, and creates it with any
     * missing parents when it is absent.
     */
    public static File createCustomCacheDir(Context context, String directoryName) {
        File cacheDir = context.getFilesDir();
        File customCacheDir = new File(cacheDir, directoryName);
        if (!customCacheDir.exists()) {
            customCacheDir.mkdirs();
        }
        return customCacheDir;
    }
}
