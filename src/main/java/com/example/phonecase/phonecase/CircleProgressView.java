/*
 * Draws a ring for a progress value from 0 to 100: a full background circle with a progress arc on
 * top, both stroked 6 dp wide. setProgress clamps the value and then either stores it and redraws,
 * or hands it to animateTo. The animator in animateTo writes progress on every frame and
 * invalidates, and onDraw reads the current value each time. Subclasses get the protected pair
 * animateTo and stopAnimation; cancel a running animation before starting another, because
 * animateTo alone replaces the field and leaves the old animator running.
 */
package com.example.phonecase.phonecase;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that shows a progress of 0..100 as an arc drawn clockwise from the top.
 */
public class CircleProgressView extends View {
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    /**
     * Holds the last animator started, so stopAnimation can cancel it; it stays null until the
     * first animated change.
     */
    private ValueAnimator animator;
    private int progress = 0;

    public CircleProgressView(Context context) {
        this(context, null);
    }

    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Turns 6 dp into pixels, so the stroke is 18 px on a screen with density 3.0.
        float stroke = 6 * getResources().getDisplayMetrics().density;
        backPaint.setStyle(Paint.Style.STROKE);
        backPaint.setStrokeWidth(stroke);
        backPaint.setColor(Color.parseColor("#E0E0E0"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(Color.parseColor("#FF6D00"));
    }

    public void setCap(Paint.Cap cap) {
        progressPaint.setStrokeCap(cap);
        invalidate();
    }

    /**
     * Values outside 0..100 are held at the nearest end. With animate the ring moves there over
     * 300 ms.
     */
    public void setProgress(int progress, boolean animate) {
        // Clamps the target to 0..100: 150 becomes 100 and -5 becomes 0.
        int target = Math.max(0, Math.min(100, progress));
        stopAnimation();
        if (animate) {
            animateTo(target, 300);
        } else {
            this.progress = target;
            invalidate();
        }
    }

    public int getProgress() {
        return progress;
    }

    protected void animateTo(int target, long duration) {
        // Starts from the current progress, so an interrupted animation resumes from where it
        // stopped, for example 40 up to 100 rather than 0 up to 100.
        animator = ValueAnimator.ofInt(progress, target);
        animator.setDuration(duration);
        animator.addUpdateListener(animation -> {
            // ofInt yields boxed Integer values, so the cast unboxes each frame's value into
            // progress.
            progress = (int) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    protected void stopAnimation() {
        if (animator != null) {
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval's edge, so insetting by half its width keeps it inside
        // the view: an 18 px stroke gives a 9 px inset.
        float inset = backPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(oval, 0, 360, false, backPaint);
        // An angle of -90 is the top of the circle. The sweep is in degrees: progress 25 gives 90.
        // Dividing by 100f keeps the fraction, so 33 gives 118.8 and not 118.
        canvas.drawArc(oval, -90, progress * 360 / 100f, false, progressPaint);
    }
}
