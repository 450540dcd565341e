/*
 * Non-cancellable dialog that shows a text from its arguments and an enter button. Tapping the
 * button calls the listener, hides the button and shows the progress bar, which updateProgress
 * then moves. The text lives in the "content" argument so it comes back when the fragment is
 * recreated; the listener sits only in a field and is not restored.
 */
package com.example.phonecase.phonecase;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    private ProgressBar progressBar;
    private View.OnClickListener listener;
    private TextView tvEnter;
    public ProgressDialogFragment() {
        // The framework recreates the fragment through this constructor and hands its arguments back.
    }

    /**
     * onViewCreated reads content back with requireArguments, which throws when an instance has no
     * arguments at all.
     */
    public ProgressDialogFragment(String content) {
        Bundle bundle = new Bundle();
        bundle.putString("content", content);
        setArguments(bundle);
    }

    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Setting it on the fragment blocks dismissal by back press and by touches outside.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set in onStart, when the dialog's window exists: full width, height wrapping the
        // content, centred.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.CENTER;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent)));
        getDialog().getWindow().setAttributes(params);
        getDialog().setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_progress_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        progressBar = view.findViewById(R.id.progressBar);
        tvEnter = view.findViewById(R.id.tv_enter);
        TextView tvContent = view.findViewById(R.id.tv_content);
        tvContent.setText(requireArguments().getString("content"));
        tvEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                // Runs after the listener, so the button gives way to the progress bar whatever
                // the listener did.
                progressBar.setVisibility(View.VISIBLE);
                tvEnter.setVisibility(View.INVISIBLE);
            }
        });

    }

    public void setOnEnterClickListener(View.OnClickListener listener) {
        // Not kept in saved state; after recreation the button runs without a listener until this
        // is called again.
        this.listener = listener;
    }


    public void updateProgress(int progress) {
        // Null before onViewCreated, so earlier calls are dropped, not queued.
        if (progressBar != null) {
            progressBar.setProgress(progress);
        }
    }
}
