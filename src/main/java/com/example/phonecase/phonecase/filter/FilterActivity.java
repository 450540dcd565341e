/*
 * Shows filterBitmap in ivPicture, an optional filter result in ivOverlay above it, and sticker
 * ImageViews added to flContent. The adjustment's colour filter is set both on the picture view
 * and on picturePaint, so save() draws the same adjustment into its output. save() stacks the
 * picture, the overlay and the stickers in order into a new bitmap and returns the saved file's
 * path to the caller. filterBitmap must be set before the activity starts, because onCreate and
 * save read it directly.
 */
package com.example.phonecase.phonecase.filter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.example.phonecase.phonecase.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo editor: filterBitmap with a filter overlay above it, a brightness/contrast/saturation
 * adjustment and draggable stickers. Save returns the path of the combined picture as "path".
 */
public class FilterActivity extends AppCompatActivity {
    /**
     * Set by the caller before starting; FilterDialog reads it for its thumbnails.
     */
    public static Bitmap filterBitmap;
    /**
     * Index into FilterAdapter.FILTER_ARR of the chosen filter, written by FilterDialog.
     */
    public static int filterIndex = 0;

    private FrameLayout flContent;
    private ImageView ivPicture;
    private ImageView ivOverlay;
    /**
     * Null means no filter is shown; save() then draws no overlay.
     */
    private Bitmap overlay;
    /**
     * Carries the adjustment's colour filter for drawing the picture in save().
     */
    private final Paint picturePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * Kept in the order added, so later stickers are drawn on top when saving.
     */
    private final List<ImageView> stickers = new ArrayList<>();
    private BrightnessDialog brightnessDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter);
        StatusBarCompat.compat(this, Color.WHITE);
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        flContent = findViewById(R.id.fl_content);
        ivPicture = findViewById(R.id.iv_picture);
        ivOverlay = findViewById(R.id.iv_overlay);
        ivPicture.setImageBitmap(filterBitmap);

        findViewById(R.id.tv_back).setOnClickListener(v -> {
            // Cancelling returns no intent, so the caller receives no path.
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.tv_filter).setOnClickListener(v -> {
            FilterDialog dialog = FilterDialog.newInstance();
            dialog.setOnItemClickListener((view, position) -> applyFilter(position));
            dialog.show(getSupportFragmentManager(), "filter");
        });
        findViewById(R.id.tv_adjust).setOnClickListener(v -> {
            // The dialog and its listener are created once and reused each time the button is
            // tapped.
            if (brightnessDialog == null) {
                brightnessDialog = BrightnessDialog.newInstance();
                brightnessDialog.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        applyAdjustment();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
            }
            brightnessDialog.show(getSupportFragmentManager(), "brightness");
        });
        findViewById(R.id.tv_sticker).setOnClickListener(v -> {
            StickerDialog dialog = StickerDialog.newInstance();
            dialog.setOnClickListener(view -> {
                // A result of 0 is skipped, so no sticker is added.
                if (dialog.getFinalRes() != 0) {
                    addSticker(dialog.getFinalRes());
                }
            });
            dialog.show(getSupportFragmentManager(), "sticker");
        });
        findViewById(R.id.tv_save).setOnClickListener(v -> save());
    }

    /**
     * Row 0 takes the overlay away; any other row lays FILTER_ARR[filterIndex] over the picture.
     */
    private void applyFilter(int position) {
        if (position == 0) {
            overlay = null;
        } else {
            Bitmap lut = BitmapFactory.decodeResource(getResources(), FilterAdapter.FILTER_ARR[filterIndex]);
            // The overlay is built from the full-size picture, so in save() it lines up with the
            // picture pixel for pixel at offset 0, 0.
            overlay = FilterUtils.applyLutToBitmap(filterBitmap, lut);
        }
        ivOverlay.setImageBitmap(overlay);
    }

    /**
     * Each value runs 0..200 with 100 unchanged: saturation and contrast scale by value / 100,
     * brightness shifts every channel by value - 100.
     */
    private void applyAdjustment() {
        // Example: contrast 150 and brightness 100 give contrast 1.5 and shift -64. A channel at
        // 128 stays 128 (192 - 64), while a channel at 200 becomes 236. Contrast therefore pivots
        // on the mid value, and brightness adds to that shift.
        float contrast = brightnessDialog.getContrastProgress() / 100f;
        float shift = brightnessDialog.getLightProgress() - 100 + 128 * (1 - contrast);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation is applied first, and postConcat then applies contrast and brightness to its
        // output.
        matrix.setSaturation(brightnessDialog.getSaturationProgress() / 100f);
        matrix.postConcat(new ColorMatrix(new float[]{
                contrast, 0, 0, 0, shift,
                0, contrast, 0, 0, shift,
                0, 0, contrast, 0, shift,
                0, 0, 0, 1, 0}));
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        picturePaint.setColorFilter(filter);
        ivPicture.setColorFilter(filter);
    }

    private void addSticker(int resId) {
        ImageView sticker = new ImageView(this);
        sticker.setImageResource(resId);
        sticker.setScaleType(ImageView.ScaleType.MATRIX);
        // Each new sticker is 96 dp square, placed at the frame's top left corner.
        int size = (int) (96 * getResources().getDisplayMetrics().density);
        flContent.addView(sticker, new FrameLayout.LayoutParams(size, size));
        DragTouchListener listener = new DragTouchListener(sticker);
        listener.setParentView(flContent);
        sticker.setOnTouchListener(listener);
        stickers.add(sticker);
    }

    /**
     * Draws the adjusted picture, the overlay and each sticker, mapped from the screen onto the
     * picture's pixels, into one bitmap of the picture's size.
     */
    private void save() {
        // The output has the picture's own size, not the size of the screen view.
        Bitmap result = Bitmap.createBitmap(filterBitmap.getWidth(), filterBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(filterBitmap, 0, 0, picturePaint);
        if (overlay != null) {
            canvas.drawBitmap(overlay, 0, 0, null);
        }
        Matrix toPicture = new Matrix();
        // The image matrix maps picture pixels to ivPicture's view, so its inverse maps the
        // sticker positions on screen back onto picture pixels.
        ivPicture.getImageMatrix().invert(toPicture);
        for (ImageView sticker : stickers) {
            // The sticker view draws itself as it shows: at its place, through its image matrix,
            // within its frame.
            canvas.save();
            canvas.concat(toPicture);
            canvas.translate(sticker.getX(), sticker.getY());
            canvas.clipRect(0, 0, sticker.getWidth(), sticker.getHeight());
            sticker.draw(canvas);
            canvas.restore();
        }
        // The current time in the name makes each save a new file.
        String path = BitmapToCacheExample.saveBitmapToCache(this, result, "edit_" + System.currentTimeMillis() + ".png");
        setResult(RESULT_OK, new Intent().putExtra("path", path));
        finish();
    }
}
