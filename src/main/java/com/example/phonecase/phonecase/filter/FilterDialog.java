/*
 * Shows a full-width, undimmed dialog with a horizontal strip of filter thumbnails built from
 * FilterActivity.filterBitmap, and reports choices through listeners the caller sets before
 * showing it. Tapping a thumbnail updates the shared static FilterActivity.filterIndex, refreshes
 * the strip and passes the adapter's getSelectFilter() result to the item listener. The enter
 * control passes that same result again and then dismisses. On dismiss the dismiss listener runs,
 * and then the cancel and dismiss listeners are cleared, so they must be set again before the same
 * instance is shown again.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.phonecase.phonecase.R;

public class FilterDialog extends DialogFragment {
    private static final String TAG = FilterDialog.class.getSimpleName();
    private final FilterDialog self = this;
    /**
     * Cleared on dismiss, and again when the view or the fragment is destroyed.
     */
    private View.OnClickListener mOnCancelClickListener;
    /**
     * Receives the adapter's getSelectFilter() value as its second argument, both on each
     * thumbnail tap and on confirm; unlike the other two listeners it is not cleared on dismiss.
     */
    private FilterAdapter.OnItemClickListener mOnItemClickListener;
    private DialogInterface.OnDismissListener mOnDismissListener;

    /**
     * 创建弹窗
     */
    public static FilterDialog newInstance() {
        FilterDialog dialogFragment = new FilterDialog();
        Bundle bundle = new Bundle();
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setOnCancelClickListener(View.OnClickListener listener) {
        mOnCancelClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_filter, container, false);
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
        RecyclerView recyclerView = view.findViewById(R.id.recycler_filter);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter reads the static thumbnail list held by FilterActivity, so that list must be
        // filled before this view is created.
        FilterAdapter filterAdapter = new FilterAdapter(getContext(), FilterActivity.filterBitmap);
        recyclerView.setAdapter(filterAdapter);
        filterAdapter.setOnItemClickListener(new FilterAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Adapter position n maps to filter index n - 1, so tapping position 3 stores 2;
                // position 0 leaves the current index unchanged but still refreshes and notifies.
                if (position > 0) {
                    FilterActivity.filterIndex = position - 1;
                }
                // Rebinds every item after the shared index changes.
                filterAdapter.notifyDataSetChanged();
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(view, filterAdapter.getSelectFilter());
                }
            }
        });
        view.findViewById(R.id.iv_enter).setOnClickListener(v -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(view, filterAdapter.getSelectFilter());
            }
            dismissAllowingStateLoss();
        });
    }

    public void setOnItemClickListener(FilterAdapter.OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window spans the screen width, wraps its content height, has no background dim and
        // gets a transparent background, so only the inflated layout is drawn.
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.dimAmount = 0f;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color
                .transparent)));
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
        // Clears the same listeners as onDismiss, covering teardown that does not go through a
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
        // exception from either step is only printed, leaving the dialog unshown.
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
