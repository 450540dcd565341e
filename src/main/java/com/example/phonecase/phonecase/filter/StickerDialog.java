/*
 * Shows a full-width, undimmed dialog with a four-column grid of stickers and remembers the
 * resource id of the last sticker tapped. Each tap stores that id and forwards the tap to the item
 * listener. The enter control dismisses and then calls the click listener, which can read the
 * stored id through getFinalRes(). On dismiss the dismiss listener runs, and then the cancel and
 * dismiss listeners are cleared, so they must be set again before the same instance is shown
 * again.
 */
package com.example.phonecase.phonecase.filter;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.R;

public class StickerDialog extends DialogFragment {
    private static final String TAG = StickerDialog.class.getSimpleName();
    private final StickerDialog self = this;
    /**
     * Called on confirm after the dismiss request; unlike the cancel and dismiss listeners it is
     * not cleared on dismiss.
     */
    private View.OnClickListener mOnClickListener;
    private View.OnClickListener mOnCancelClickListener;
    private StickerAdapter.OnItemClickListener mOnItemClickListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Drawable resource id of the last tapped sticker, or 0 if none was tapped on this instance.
     * It survives a new view, even though the grid's selection marker starts empty again.
     */
    private int finalRes = 0;

    /**
     * 创建弹窗
     */
    public static StickerDialog newInstance() {
        StickerDialog dialogFragment = new StickerDialog();
        Bundle bundle = new Bundle();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        mOnCancelClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_sticker, container, false);
    }

    /**
     * Returns 0 until a sticker is tapped; otherwise it returns the resource id of the most recent
     * tap, even one made during an earlier showing of this instance.
     */
    public int getFinalRes() {
        return finalRes;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both back controls notify the cancel listener with the tapped view, then dismiss, which
        // drops that listener.
        view.findViewById(R.id.back).setOnClickListener(v -> {
            if (mOnCancelClickListener != null) {
                mOnCancelClickListener.onClick(v);
            }
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.iv_back).setOnClickListener(v -> {
            if (mOnCancelClickListener != null) {
                mOnCancelClickListener.onClick(v);
            }
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.iv_enter).setOnClickListener(v -> {
            // The dismiss is requested before the click listener runs; dismissal does not touch
            // finalRes, so the listener still sees the chosen id.
            dismissAllowingStateLoss();
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recycler_sticker);
        recyclerView.setHasFixedSize(true);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        // A fresh adapter per view means the selection marker resets each time the view is
        // created.
        StickerAdapter stickerAdapter = new StickerAdapter(getContext());
        recyclerView.setAdapter(stickerAdapter);
        stickerAdapter.setOnItemClickListener(new StickerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position, int img) {
                // Stored before forwarding, so an item listener that calls getFinalRes() already
                // sees the new id.
                finalRes = img;
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, position, img);
                }
            }
        });
    }

    public void setOnItemClickListener(StickerAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window spans the screen width, wraps its content height, drops the background dim
        // and gets a transparent background, so only the inflated layout is drawn.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0f;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent)));
        getDialog().getWindow().setAttributes(layoutParams);

    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires for every dismissal path, including the back and enter controls.
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        mOnCancelClickListener = null;
        mOnDismissListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mOnDismissListener != null) {
            mOnDismissListener = null;
        }
        if (mOnCancelClickListener != null) {
            mOnCancelClickListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Repeats the clearing done in onDismiss, covering teardown that does not go through a
        // dismissal.
        if (mOnDismissListener != null) {
            mOnDismissListener = null;
        }
        if (mOnCancelClickListener != null) {
            mOnCancelClickListener = null;
        }
    }

    @Override
    public void show(@NonNull FragmentManager manager, String tag) {
        // Does nothing once the manager is destroyed; otherwise it removes this fragment first, so
        // an instance that is still attached is detached before being added again, and any
        // exception is only printed, leaving the dialog unshown.
        if (!manager.isDestroyed()) {
            try {
                FragmentTransaction fragmentTransaction = manager.beginTransaction();
                fragmentTransaction.remove(this).commitAllowingStateLoss();
                super.show(manager, tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
