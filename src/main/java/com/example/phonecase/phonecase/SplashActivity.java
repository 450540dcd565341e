package com.example.phonecase.phonecase;

import android.animation.AnimatorSet;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.phonecase.phonecase.filter.StatusBarCompat;
import com.example.phonecase.phonecase.permission.SPUtils;

/**
 * Splash screen that moves on to MainActivity about 2 s after each resume, or at once when the
 * progress bar is tapped.
 */
public class SplashActivity extends AppCompatActivity {

    public static final String FIRST_OPEN = "first_open";
    public static final String FIRST_LOGIN = "first_login";
    private static final int GO_MAIN = 100;
    private static final int GO_LOGIN = 200;

    private static final int ANIMATION_DURATION = 2000;
    private static final float SCALE_END = 1.13F;
    private ImageView mSplashImage;
    private AnimatorSet mAnimatorSet;
    private boolean isMain = false;
    CircleProgressBar mProgressBar;
    boolean isFirstResume = false;


    /**
     * Both messages end in animateImage; the flag is 0 for GO_MAIN and 1 for GO_LOGIN.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GO_MAIN:
                    animateImage(0);
                    break;
                case GO_LOGIN:
                    animateImage(1);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mProgressBar = findViewById(R.id.cpb_progress);
        initView();
    }

    protected void initView() {
        StatusBarCompat.compat(SplashActivity.this, Color.TRANSPARENT);

        // Tapping skips the wait and closes the splash; isMain = true makes the delayed runnable in
        // animateImage return, so MainActivity is not started a second time.
        mProgressBar.setOnClickListener(view -> {
            mProgressBar.stop();
            SPUtils sp = new SPUtils(SplashActivity.this,FIRST_OPEN);
            sp.getBoolean(FIRST_OPEN,true);

            finish();
            MainActivity.start(SplashActivity.this);
            // Must follow the start call so the fade replaces the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            isMain = true;
        });
    }


    private void animateImage(int flag) {
        // Runs ANIMATION_DURATION ms after the message; the isMain check covers a tap made during that wait. It is
        // posted on mHandler, so back and onDestroy remove it with the messages.
        mHandler.postDelayed(() -> {
            if (isMain) {
                return;
            }
            SPUtils sp = new SPUtils(SplashActivity.this, FIRST_OPEN);
            sp.getBoolean(FIRST_OPEN,true);
            finish();
            MainActivity.start(SplashActivity.this);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }, ANIMATION_DURATION);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sent on every resume, so returning to this screen schedules another navigation; one still
        // pending from before is dropped first.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.sendEmptyMessageDelayed(GO_MAIN,0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
    }
}
