/*
 * Shows a full-width, undimmed dialog with one seek bar shared by three adjustments, light,
 * contrast and saturation, which are picked with radio buttons. Each adjustment keeps its own
 * progress, starting at 100. Picking a radio button loads that value into the bar, and moving the
 * bar stores the new value into the picked adjustment and forwards it to the caller's seek bar
 * listener. The label shows half the progress. The confirm and back buttons call the caller's
 * click listeners before dismissing, and the click and dismiss listeners are cleared on dismiss,
 * so callers set them before each show.
 */
package com.example.phonecase.phonecase.filter;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.example.phonecase.phonecase.R;

public class BrightnessDialog extends DialogFragment {
    private final static String TAG = "BrightnessDialog";

    private final BrightnessDialog self = this;

    /**
     * The arguments bundle is empty, so the dialog receives all its state through the setters.
     */
    public static BrightnessDialog newInstance() {
        BrightnessDialog dialog = new BrightnessDialog();
        Bundle bundle = new Bundle();
        dialog.setArguments(bundle);

        return dialog;
    }

    public BrightnessDialog() {
    }

    public TextView tvProgress;
    public RadioButton radioBtnLight, radioBtnContrast, radioBtnSaturation;

    private View.OnClickListener mOnClickListener, mOnCancelClickListener;

    public void setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
    }

    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {
        mOnCancelClickListener = onCancelClickListener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_brightness, container, false);
        return view;
    }


    /**
     * Stored progress per adjustment, indexed by getCheckedType as 0 light, 1 contrast, 2
     * saturation. The setters change only these fields, so the bar picks up a new value on the
     * next radio switch or view creation.
     */
    private int lightProgress = 100, contrastProgress = 100, saturationProgress = 100;

    public int getLightProgress() {
        return lightProgress;
    }

    public void setLightProgress(int lightProgress) {
        this.lightProgress = lightProgress;
    }

    public int getContrastProgress() {
        return contrastProgress;
    }

    public void setContrastProgress(int contrastProgress) {
        this.contrastProgress = contrastProgress;
    }

    public int getSaturationProgress() {
        return saturationProgress;
    }

    public void setSaturationProgress(int saturationProgress) {
        this.saturationProgress = saturationProgress;
    }

    /**
     * Returns 0 before onViewCreated has bound the radio buttons and when none is checked, so
     * light is the fallback mode.
     */
    public int getCheckedType() {
        if (radioBtnLight == null) {
            return 0;
        }
        if (radioBtnLight.isChecked()) {
            return 0;
        } else if (radioBtnContrast.isChecked()) {
            return 1;
        } else if (radioBtnSaturation.isChecked()) {
            return 2;
        }
        return 0;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Both back controls run the cancel listener and then dismiss with state loss allowed, so
        // a click after the activity saved its state still closes the dialog.
        view.findViewById(R.id.back).setOnClickListener(view1 -> {
            if (mOnCancelClickListener != null)
                mOnCancelClickListener.onClick(view1);
            dismissAllowingStateLoss();
        });
        view.findViewById(R.id.iv_back).setOnClickListener(view1 -> {
            if (mOnCancelClickListener != null)
                mOnCancelClickListener.onClick(view1);
            dismissAllowingStateLoss();
        });
        // The caller's listener runs before dismissing, so it can still read the progress getters
        // and getCheckedType while the radio buttons are bound.
        view.findViewById(R.id.iv_enter).setOnClickListener(view1 -> {
            if (mOnClickListener != null) {
                mOnClickListener.onClick(view1);
            }
            dismissAllowingStateLoss();
        });
        tvProgress = view.findViewById(R.id.tv_progress);

        radioBtnLight = view.findViewById(R.id.radio_btn_light);
        radioBtnContrast = view.findViewById(R.id.radio_btn_contrast);
        radioBtnSaturation = view.findViewById(R.id.radio_btn_saturation);
        final SeekBar seekBar = view.findViewById(R.id.seekBar_light);

        // Every mode resets to the same value, 100. When this changes the bar, onProgressChanged
        // stores 100 into the checked mode and notifies the caller.
        view.findViewById(R.id.iv_reset).setOnClickListener(view1 -> {
            switch (getCheckedType()) {
                case 0:
                    seekBar.setProgress(100);
                    break;
                case 1:
                    seekBar.setProgress(100);
                    break;
                case 2:
                    seekBar.setProgress(100);
                    break;
            }
        });
        RadioGroup radioGroup = view.findViewById(R.id.radio_group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The new button is already checked here, so the bar loads the newly picked mode's
                // value. For example, light at 140 and contrast at 100 gives a bar at 100 and a
                // label of 50.
                switch (getCheckedType()) {
                    case 0:
                        seekBar.setProgress(lightProgress);
                        break;
                    case 1:
                        seekBar.setProgress(contrastProgress);
                        break;
                    case 2:
                        seekBar.setProgress(saturationProgress);
                        break;
                }
                tvProgress.setText("" + seekBar.getProgress() / 2);
                // Called by hand with fromUser false because setProgress fires no change event
                // when the value equals the bar's current one, and the caller still learns of the
                // switch.
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, seekBar.getProgress(), false);
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Integer division, so progress 100 and 101 both show 50.
                tvProgress.setText("" + i / 2);
                // Programmatic changes land here too, so the value goes into whichever mode is
                // checked at the time of the call.
                switch (getCheckedType()) {
                    case 0:
                        lightProgress = i;
                        break;
                    case 1:
                        contrastProgress = i;
                        break;
                    case 2:
                        saturationProgress = i;
                        break;
                }
                if (mOnSeekBarChangeListener != null) {
                    mOnSeekBarChangeListener.onProgressChanged(seekBar, i, b);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Runs after the listener is attached, so a differing initial value passes through
        // onProgressChanged. Light is loaded to match getCheckedType's fallback.
        seekBar.setProgress(lightProgress);
        tvProgress.setText("" + seekBar.getProgress() / 2);

    }

    /**
     * Receives both user drags and the programmatic updates from radio switches, with fromUser
     * telling them apart. It is not cleared on dismiss.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener;


    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
        this.mOnSeekBarChangeListener = onSeekBarChangeListener;
    }

    private DialogInterface.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        this.mOnDismissListener = onDismissListener;
    }

    /**
     * The dialog window only exists from onStart, so the sizing is done here. The width matches
     * the parent, the height wraps the content, and dimming is off.
     */
    @Override
    public void onStart() {
        super.onStart();
        // 宽度铺满，高度自适应
        WindowManager.LayoutParams lp = getDialog().getWindow().getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.dimAmount = 0f; // 去除遮罩层

        // A transparent window background leaves only the inflated layout visible.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.transparent)));
        getDialog().getWindow().setAttributes(lp);
    }

    //设置dialog的关闭和销毁事件：在onDismiss方法中可以添加监听
    @Override
    public void onDismiss(DialogInterface dialog) {
        // The caller's dismiss listener runs before the references are dropped. After this, the
        // dialog holds no click or dismiss callbacks.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
        mOnClickListener = null;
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
        // Clears the same three listeners as onDismiss, so none is held once the fragment is
        // destroyed.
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
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        // The whole step is skipped when the manager is destroyed, and any exception is printed
        // rather than thrown. Removing this fragment first, in its own transaction, lets the same
        // instance be shown again without being added twice.
        if (!manager.isDestroyed()) {
            try {
                manager.beginTransaction()
                        .remove(this)
                        .commitAllowingStateLoss();
                super.show(manager, tag);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
