/*
 * Shows a prompt dialog whose three texts travel in the arguments bundle, which newInstance fills
 * and onViewCreated reads back. The arguments survive when the system recreates the fragment, but
 * the listener field does not. After recreation the null check leaves confirm doing nothing but
 * dismiss. onStart sizes the window after the dialog exists.
 */
package com.example.phonecase.phonecase;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Centred prompt with a cancel and a confirm button. Cancel only dismisses; confirm calls the
 * listener first, then dismisses.
 */
public class EnterCloseDialogFragment extends DialogFragment {
    private View.OnClickListener mOnClickListener;

    /**
     * These keys must match the ones onViewCreated reads; a mismatch would leave that text empty.
     */
    public static EnterCloseDialogFragment newInstance(String content, String cancelText, String confirmText) {
        EnterCloseDialogFragment dialogFragment = new EnterCloseDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        bundle.putString("cancelText", cancelText);
        bundle.putString("confirmText", confirmText);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_enter_close, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // requireArguments throws IllegalStateException if the fragment was built without
        // newInstance.
        Bundle args = requireArguments();
        ((TextView) view.findViewById(R.id.tv_content)).setText(args.getString("content"));
        TextView tvCancel = view.findViewById(R.id.tv_cancel);
        TextView tvConfirm = view.findViewById(R.id.tv_confirm);
        tvCancel.setText(args.getString("cancelText"));
        tvConfirm.setText(args.getString("confirmText"));
        // dismissAllowingStateLoss lets a tap that arrives after the activity has saved its state
        // still close the dialog without throwing.
        tvCancel.setOnClickListener(v -> dismissAllowingStateLoss());
        // The listener runs while the dialog is still showing, and the dismissal follows whether
        // or not a listener is set.
        tvConfirm.setOnClickListener(v -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(v);
            }
            dismissAllowingStateLoss();
        });
    }

    @Override
    public void onStart() {
        // getDialog() holds the created dialog here, because for a fragment shown as a dialog
        // onStart runs after the dialog is built.
        super.onStart();
        // Sized once the window exists: full width, centred, with the layout's own background.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent)));
        // Writes the changed parameters back through setAttributes so the window takes up the new
        // size and gravity.
        getDialog().getWindow().setAttributes(params);
    }
}
