package com.example.phonecase.phonecase;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The splash countdown ring: it fills by itself over the splash's 2 s once attached; stop() halts
 * it where it is.
 */
public class CircleProgressBar extends CircleProgressView {
    private static final long COUNTDOWN_MS = 2000;

    public CircleProgressBar(Context context) {
        super(context);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        animateTo(100, COUNTDOWN_MS);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }

    public void stop() {
        stopAnimation();
    }
}
