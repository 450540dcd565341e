/*
 * Moves a view by changing its translation as a single finger drags, keeps it inside a parent
 * view, and scales it with a pinch. A down event records the raw start point and the current
 * translation. A move applies the offset only in FREE mode and, when a drag listener is set,
 * clamps the view 2 pixels inside the parent's edges. An up event clamps the bottom edge once more
 * and reports the finish. Pinches build up a scale factor that is applied as an ImageView matrix
 * and then as a new layout size. setParentView must be called before a listener-driven drag, since
 * clamping reads the parent's size.
 */
package com.example.phonecase.phonecase.filter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 拖动 View，并将其限制在父布局范围内
 */

public class DragTouchListener implements View.OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int FREE = 2;
    /**
     * These hold the raw screen coordinates of the pointer and the view's translation, taken at
     * the down event and at the latest move.
     */
    private float startX, startY, tranX, tranY, curX, curY;
    private final View view;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({HORIZONTAL, VERTICAL, FREE})
    private @interface OrientationMode {
    }

    /**
     * 移动方向 上下 或者 左右
     */
    @OrientationMode
    private int direct = FREE;

    private OnDragListener listener;

    private View mParentView;

    public interface OnDragListener {
        void onDragging(View view);

        void onDraggingDelete(View view, boolean isDelete);

        void onDragFinish(View view);

        void onScale(View view, Matrix matrix);
    }

    public void setParentView(View parentView) {
        this.mParentView = parentView;
    }

    /**
     * 设置控件移动方向
     */
    public void setDirect(@OrientationMode int direct) {
        this.direct = direct;
    }

    /**
     * 未设置时为 -1
     */
    private int maxDistance = -1;

    /**
     * Stores the display width and height and the given distance. Values below -1 are ignored and
     * leave the earlier setting in place.
     */
    public void setAllowedMaxDistance(int maxDistance, Activity activity) {
        WindowManager wm = (WindowManager) activity.getBaseContext().getSystemService(Context.WINDOW_SERVICE);
        width = wm.getDefaultDisplay().getWidth();
        height = wm.getDefaultDisplay().getHeight();
        if (maxDistance >= -1) {
            this.maxDistance = maxDistance;
        }
    }

    /**
     * 记录本次拖动是否已结束
     */
    private boolean isFinish = false;

    /**
     * Returns true on every path, so the clamping in the move handler runs whenever a listener is
     * set.
     */
    private boolean isInAllowDistance() {
        if (view.getTranslationY() < 0) {
            return true;
        }
        if (view.getTranslationX() < 0) {
            return true;
        }
        if (view.getTranslationX() + view.getWidth() >= mParentView.getWidth()) {
            return true;
        }
        return true;
    }

    int width = 0;
    int height = 0;

    public DragTouchListener(View view) {
        this.view = view;
        scaleGestureDetector = new ScaleGestureDetector(view.getContext(), this);
    }

    /**
     * This constructor creates no ScaleGestureDetector, so pinches are ignored and only drags
     * work.
     */
    public DragTouchListener(View view, int direct) {
        this.view = view;
        this.direct = direct;
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when it is not
     * found.
     */
    private int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    private Matrix matrix = new Matrix();
    private float scaleFactor = 1.0f;
    private int baseWidth, baseHeight;
    float[] values = new float[9];
    private ScaleGestureDetector scaleGestureDetector;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The detector sees every event before the pointer check, so a two-finger gesture scales
        // the view while the check below stops it from also dragging.
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }
        if (event.getPointerCount() > 1) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are screen-based, so the offset is not distorted by the view
                // moving under the finger.
                startX = event.getRawX();
                startY = event.getRawY();
                tranX = v.getTranslationX();
                tranY = v.getTranslationY();
                isFinish = false;
                if (listener != null) {
                    listener.onDragging(v);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once an up event has finished the drag, further moves are ignored until the next
                // down.
                if (isFinish) {
                    break;
                }
                curX = event.getRawX();
                curY = event.getRawY();
                if (direct == FREE) {
                    // For example, a down at raw x 300 with translation 50, followed by a move to
                    // raw x 380, gives translation 130.
                    v.setTranslationX(tranX + curX - startX);
                    v.setTranslationY(tranY + curY - startY);
                }

                if (listener != null && isInAllowDistance()) {
                    if (v.getTranslationX() < 0) {
                        v.setTranslationX(2);
                    }
                    if (v.getTranslationY() < 0) {
                        v.setTranslationY(2);
                    }
                    // With a parent 1080 wide and a view 200 wide, translation 900 reaches the
                    // edge and is set to 1080 - 2 - 200 = 878.
                    if ((v.getTranslationX() + v.getWidth()) >= mParentView.getWidth()) {
                        v.setTranslationX(mParentView.getWidth() - 2 - v.getWidth());
                    }
                    if ((v.getTranslationY() + v.getHeight()) >= mParentView.getHeight()) {
                        v.setTranslationY(mParentView.getHeight() - 2 - v.getHeight());
                    }
                    listener.onDragging(v);
                }

                break;
            case MotionEvent.ACTION_UP:
                if (listener != null && !isFinish) {
                    // Only the bottom edge is rechecked on release.
                    if (v.getTranslationY() + v.getHeight() > mParentView.getHeight()) {
                        v.setTranslationY(mParentView.getHeight() - 2 - v.getHeight());
                    }
                    listener.onDragFinish(v);
                    isFinish = true;
                }
                break;
            default:
                break;
        }

        // Returning true consumes every event, so the view keeps receiving the rest of the
        // gesture.
        return true;
    }

    /**
     * Clears only the translation; the scale factor, matrix and layout size stay as they are.
     */
    public void reset() {
        view.setTranslationX(0);
        view.setTranslationY(0);
    }

    public void setOnDragListener(OnDragListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Log.e("wjc", detector.getScaleFactor() + "");
        Log.e("wjc", (listener == null) + "");

        // The factor accumulates across callbacks and is kept between 0.01 and 5, so 1.0 followed
        // by pinch steps of 1.2 and 1.5 gives 1.8.
        scaleFactor *= detector.getScaleFactor();

        scaleFactor = Math.max(0.01f, Math.min(scaleFactor, 5.0f));
        // Scales around the centre of the view's current size.
        matrix.setScale(scaleFactor, scaleFactor, view.getWidth() / 2.0f, view.getHeight() / 2.0f);

        if (this.view instanceof ImageView) {
            // Apply the matrix to the ImageView
            matrix.getValues(values);

            final float scaleX = values[Matrix.MSCALE_X];
            final float scaleY = values[Matrix.MSCALE_Y];
            int w = view.getWidth();
            int h = view.getHeight();
            // The size before any scaling is captured once, and because scaleFactor is cumulative,
            // each resize is that base size times the total factor.
            if (baseWidth == 0) {
                baseWidth = w;
                baseHeight = h;
            }

            ((ImageView) view).setImageMatrix(matrix);

            // Resizes the view after the next layout pass from its size before any scaling by the
            // matrix scale, for example 200 × 1.5 = 300. The listener removes itself so it runs
            // only once.
            view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int w = (int) (baseWidth * scaleX);
                    int h = (int) (baseHeight * scaleY);

                    Log.e("w h", w + "   " + h);
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    ViewGroup.LayoutParams lp = view.getLayoutParams();
                    lp.width = w;
                    lp.height = h;
                    view.setLayoutParams(lp);
                }
            });

        }

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
