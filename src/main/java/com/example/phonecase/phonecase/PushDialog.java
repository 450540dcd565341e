/*
 * Bottom-anchored, non-cancellable dialog that shows an image or animation, then a circular
 * progress view with a percentage once setProgress is called. onViewCreated and setProgress both
 * read a version from MMKV, under "version" and as the "version" entry of the JSON stored at
 * "phoneCaseInfo", and choose titles and images by its "SN60" or "SN62" prefix. setImageView
 * switches from progress back to an image, playing two specific WebP resources once through
 * GlideImageLoader. Listeners are cleared on dismiss, on view teardown and on destroy, so a caller
 * sets them again before each show.
 */
package com.example.phonecase.phonecase;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.example.phonecase.phonecase.filter.MMKVUtils;
import com.google.gson.Gson;

import java.util.Map;

public class PushDialog extends DialogFragment {
    private final String TAG = getClass().getSimpleName();
    private final PushDialog self = this;
    public CircleProgressView progressBar;
    public ImageView btnClose;
    private TextView tvTitle;
    private TextView tv2;
    private TextView tvProgress;
    private TextView tvStatus;
    private RelativeLayout llProgress;

    private DialogInterface.OnDismissListener mOnDismissListener;
    private View.OnClickListener mOnCancelClickListener;
    private ImageView mImageView;

    /**
     * Last value setProgress accepted; onViewCreated draws the bar with it when the view is
     * rebuilt.
     */
    private int progress = 0;

    /**
     * Empty arguments, so onViewCreated reads type as 0.
     */
    public static PushDialog newInstance() {
        PushDialog self = new PushDialog();
        Bundle args = new Bundle();
        self.setArguments(args);
        return self;
    }

    /**
     * Type 1 makes onViewCreated load ic_table_card_gif over the image chosen by version.
     */
    public static PushDialog newInstance(int type) {
        PushDialog self = new PushDialog();
        Bundle args = new Bundle();
        args.putInt("type", type);
        self.setArguments(args);
        return self;
    }

    private OnEditItemClickListener mOnClickListener;

    public void setOnClickListener(OnEditItemClickListener mOnClickListener) {
        this.mOnClickListener = mOnClickListener;
    }

    public void setOnCancelClickListener(View.OnClickListener mOnCancelClickListener) {
        this.mOnCancelClickListener = mOnCancelClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_push_progress, container, false);
        return v;
    }

    Bitmap bwBitmap;

    public void setProgress(int progress) {
        // Calls before onViewCreated return here, and the value is not stored.
        if (progressBar == null || llProgress == null) return;

        // A missing or empty value falls back to a JSON object with a version key, so the lookup
        // below finds an entry.
        String phoneCaseInfo = MMKVUtils.getString("phoneCaseInfo", "{\"version\":\"\"}");
        if (TextUtils.isEmpty(phoneCaseInfo)) {
            phoneCaseInfo = "{\"version\":\"\"}";
        }
        // Untyped Gson parse: a JSON string value comes back as a String, which the cast below
        // relies on.
        Map infoMap = new Gson().fromJson(phoneCaseInfo, Map.class);
        String versionName = (String) infoMap.get("version");

        // On an SN60 version, values below 10 change nothing, so setProgress(5) keeps the image
        // while setProgress(40) shows the bar at 40%; SN60 and SN62 both switch to the hw2 title.
        if(MMKVUtils.getString("version", "").startsWith("SN60") || versionName.startsWith("SN60")){
            if(progress < 10){
                return;
            }
            setTitle(getString(R.string.dialog_nfc_title_hw2), false);

        }else if (MMKVUtils.getString("version", "").startsWith("SN62") || versionName.startsWith("SN62")) {
            setTitle(getString(R.string.dialog_nfc_title_hw2), false);
        }
        this.progress = progress;
        llProgress.setVisibility(View.VISIBLE);
        // INVISIBLE keeps the image's space in the layout while the progress block is shown.
        mImageView.setVisibility(View.INVISIBLE);
        progressBar.setProgress(progress, false);
        tvProgress.setText(progress + "%");
        // From 100 on, the status text changes; the bar still gets the raw value.
        if (progress >= 100) {
            tvStatus.setText(R.string.transmitting_data);
        }
    }

    /**
     * Does nothing before the view exists; isError picks one of two fixed text colors.
     */
    public void setTitle(String title, boolean isError) {
        if (tvTitle != null) {
            tvTitle.setText(title);
        } else {
            return;
        }
        if (isError) {
            tvTitle.setTextColor(Color.parseColor("#F95959"));
        } else {
            tvTitle.setTextColor(Color.parseColor("#26262F"));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        btnClose = view.findViewById(R.id.btn_cancel);
        progressBar = view.findViewById(R.id.progressBar);
        tvTitle = view.findViewById(R.id.tv1);
        tv2 = view.findViewById(R.id.tv2);
        tvProgress = view.findViewById(R.id.tv_progress);
        tvStatus = view.findViewById(R.id.tv_status);
        llProgress = view.findViewById(R.id.ll1);
        progressBar.setCap(Paint.Cap.ROUND);
        // Restores the stored value, so a rebuilt view shows the last progress instead of 0.
        progressBar.setProgress(progress, false);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mOnCancelClickListener != null) {
                    mOnCancelClickListener.onClick(v);
                }
                // The cancel listener runs first; dismissing with state loss allowed avoids an
                // exception when the close comes after state was saved.
                dismissAllowingStateLoss();
            }
        });
        mImageView = view.findViewById(R.id.iv1);

        String phoneCaseInfo = MMKVUtils.getString("phoneCaseInfo", "{\"version\":\"\"}");
        if (TextUtils.isEmpty(phoneCaseInfo)) {
            phoneCaseInfo = "{\"version\":\"\"}";
        }
        Map infoMap = new Gson().fromJson(phoneCaseInfo, Map.class);
        String versionName = (String) infoMap.get("version");

        // The version picks the first animation and title; the type check below can still replace
        // the image.
        if (MMKVUtils.getString("version", "").startsWith("SN60") || versionName.startsWith("SN60") || MMKVUtils.getString("version", "").startsWith("SN62") || versionName.startsWith("SN62")) {
            //正在搜索
            Glide.with(getActivity())
                    .load(R.mipmap.ic_nfc_hw_load)
                    .into(mImageView);

            setTitle(getString(R.string.dialog_nfc_title_hw), false);
        } else {
            Glide.with(getActivity())
                    .load(R.mipmap.ic_work_card_push_gif)
                    .into(mImageView);
        }

        if (getArguments() != null) {
            int type = getArguments().getInt("type", 0);
            // Runs after the version branch, so for type 1 this load targets the same view and
            // replaces the earlier request.
            if (1 == type) {
                Glide.with(getActivity())
                        .load(R.mipmap.ic_table_card_gif)
                        .into(mImageView);
            }
        }
    }

    public void setImageView(int resId) {
        // Ignores calls made before the view exists or once the fragment is detached.
        if (getActivity() == null || mImageView == null) return;
        llProgress.setVisibility(View.GONE);
        mImageView.setVisibility(View.VISIBLE);

        // The two named WebP resources play one loop through loadGifWebP; any other id is set
        // directly with no animation handling.
        if (resId == R.mipmap.ic_nfc_loading2) {
            GlideImageLoader.loadGifWebP(getActivity(), mImageView, resId, 1);
        } else if (resId == R.mipmap.ic_nfc_load_gif2) {
            GlideImageLoader.loadGifWebP(getActivity(), mImageView, resId, 1);
        } else {
            mImageView.setImageResource(resId);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }

    @Override
    public void onStart() {
        super.onStart();
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent)));
        getDialog().getWindow().setAttributes(params);
        getDialog().setCancelable(false);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        mOnCancelClickListener = null;
        mOnClickListener = null;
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
        if (mOnClickListener != null) {
            mOnClickListener = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mOnDismissListener != null) {
            mOnDismissListener = null;
        }
        if (mOnCancelClickListener != null) {
            mOnCancelClickListener = null;
        }
        if (mOnClickListener != null) {
            mOnClickListener = null;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // A destroyed manager returns without showing. Otherwise removal of this fragment is
        // committed before show; any exception from either step is printed and the dialog is not
        // shown.
        if (manager.isDestroyed()) return;
        try {
            manager.beginTransaction().remove(this).commitAllowingStateLoss();

            super.show(manager, tag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface OnEditItemClickListener {
        void onItemClick(View view);
    }

    Bitmap blackwhiteBMP;
    Bitmap sendBMP;
}
