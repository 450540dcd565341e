/*
 * Drives the system photo picker through startActivityForResult. launch records the request code
 * and limit, saveState and restoreState carry them across activity recreation, and handleResult,
 * fed from the activity's result handler, trims the picked URIs to the limit and copies each image
 * into the cache on a background thread. The result reaches the Callback on the main thread, and
 * only then is the picker free for another launch; decodeImage later loads a copied file with
 * downsampling.
 */
package com.example.phonecase.phonecase.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public final class SystemImagePicker {
    private static final String STATE_REQUEST = "system_image_picker_request";
    private static final String STATE_LIMIT = "system_image_picker_limit";

    /**
     * Request code of the open picker, or -1 when none is open; it stays set until the background
     * copy finishes.
     */
    private int pendingRequest = -1;
    private int selectionLimit = 1;
    /**
     * Set while picked files are being copied; that copy reports only to this instance.
     */
    private boolean copying;

    public interface Callback {
        void onSelected(List<File> files);

        void onError(Exception e);
    }

    public void launch(Activity activity, int requestCode, int limit) {
        if (pendingRequest != -1) {
            throw new IllegalStateException("Image picker is already open");
        }
        int safeLimit = limit;
        // A limit below 1 returns without opening anything or touching state, so no result ever
        // arrives.
        if (safeLimit < 1) {
            return;
        }

        PickVisualMediaRequest request = new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build();
        // A limit of 1 uses the single-item contract; larger limits cap the picker's own selection
        // count.
        Intent intent = safeLimit == 1
                ? new ActivityResultContracts.PickVisualMedia().createIntent(activity, request)
                : new ActivityResultContracts.PickMultipleVisualMedia(safeLimit)
                .createIntent(activity, request);

        // State is set before starting so it is in place for the result, and is undone below if
        // the start throws, so later launches are not blocked.
        selectionLimit = safeLimit;
        pendingRequest = requestCode;
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (RuntimeException e) {
            pendingRequest = -1;
            throw e;
        }
    }

    public void saveState(Bundle outState) {
        // A copy under way is not handed on: a recreated picker could never see it finish.
        outState.putInt(STATE_REQUEST, copying ? -1 : pendingRequest);
        outState.putInt(STATE_LIMIT, selectionLimit);
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        pendingRequest = savedInstanceState.getInt(STATE_REQUEST, -1);
        selectionLimit = savedInstanceState.getInt(STATE_LIMIT, 1);
    }

    public boolean handleResult(Activity activity, int requestCode, int resultCode, Intent data,
                                Callback callback) {
        if (requestCode != pendingRequest) {
            return false;
        }

        int limit = selectionLimit;
        // The multiple-item parser reads results from either launch path; a cancel or an empty
        // pick becomes an empty list.
        List<Uri> uris = new ActivityResultContracts.PickMultipleVisualMedia()
                .parseResult(resultCode, data);
        // With nothing to copy, the picker is freed and the callback runs synchronously with an
        // empty list rather than onError.
        if (uris.isEmpty()) {
            pendingRequest = -1;
            callback.onSelected(new ArrayList<>());
            return true;
        }

        // The picker may return more than asked; with limit 3 and 5 URIs only the first 3 are
        // kept, copied out of the subList view.
        int maxResults = Math.min(limit, uris.size());
        List<Uri> selectedUris = new ArrayList<>(uris.subList(0, maxResults));
        Context context = activity.getApplicationContext();
        // Copy the picked images off the main thread, then report back on it
        copying = true;
        new Thread(() -> {
            List<File> copiedFiles = new ArrayList<>();
            Exception error = null;
            try {
                for (Uri uri : selectedUris) {
                    copiedFiles.add(copyImage(context, uri));
                }
            } catch (Exception e) {
                error = e;
                // A failure discards every file copied so far; copyImage has already deleted the
                // file that failed, so an error leaves no cached images.
                for (File copiedFile : copiedFiles) {
                    copiedFile.delete();
                }
            }

            Exception finalError = error;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Both flags are cleared before the activity check, so the picker is reusable even
                // when the result is dropped for a finishing or destroyed activity.
                pendingRequest = -1;
                copying = false;
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (finalError != null) {
                    callback.onError(finalError);
                } else {
                    callback.onSelected(copiedFiles);
                }
            });
        }, "system-image-copy").start();

        return true;
    }

    private static File copyImage(Context context, Uri uri) throws IOException {
        String mimeType = context.getContentResolver().getType(uri);
        // An unknown (null) type is let through; the decode check below then rejects non-images.
        if (mimeType != null && !mimeType.startsWith("image/")) {
            throw new IOException("Selected file is not an image");
        }

        File directory = new File(context.getCacheDir(), "selected_images");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Cannot create image cache");
        }

        File tempFile = File.createTempFile("selected_", ".tmp", directory);
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                 FileOutputStream output = new FileOutputStream(tempFile)) {
                if (input == null) {
                    throw new IOException("Cannot open selected image");
                }
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(tempFile.getAbsolutePath(), options);
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw new IOException("Selected image cannot be decoded");
            }

            // The extension comes from the decoded type, not the resolver's: image/png yields png,
            // and an unmapped type falls back to img.
            String extension = MimeTypeMap.getSingleton()
                    .getExtensionFromMimeType(options.outMimeType);
            if (extension == null) {
                extension = "img";
            }

            File destination = new File(directory,
                    tempFile.getName().replace(".tmp", "." + extension));
            if (!tempFile.renameTo(destination)) {
                throw new IOException("Cannot finalize image cache");
            }
            return destination;
        } catch (Exception e) {
            tempFile.delete();
            throw e;
        }
    }

    public static Bitmap decodeImage(File file, long maxPixels) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Halve the resolution until the pixel count fits the limit
        options.inSampleSize = 1;
        // Sample size doubles until width times height over size squared fits: 4000x3000 (12M)
        // with maxPixels 3M stops at 2, giving 2000x1500. Powers of two match what the decoder
        // honours.
        while ((long) options.outWidth * options.outHeight / options.inSampleSize
                / options.inSampleSize > maxPixels) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;

        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // An undecodable file leaves outWidth and outHeight at -1, so for maxPixels of 1 or more
        // the loop stops at once and the failure surfaces here.
        if (bitmap == null) {
            throw new IOException("Selected image cannot be decoded");
        }
        return bitmap;
    }
}
