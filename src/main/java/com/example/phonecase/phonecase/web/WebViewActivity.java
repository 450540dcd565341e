package com.example.phonecase.phonecase.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

import com.example.phonecase.phonecase.R;
import com.example.phonecase.phonecase.filter.StatusBarCompat;

public class WebViewActivity extends FragmentActivity {

    WebView wv_Show;
    Toolbar mToolbar;
    private static final String TAG = "WebViewActivity";
    TextView tvTitle;

    /**
     * start方法
     *
     * @param activity 来源
     * @param url      加载的地址
     * @param title    标题
     */
    public static void start(Context activity, String url, String title) {
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化布局
        setContentView(R.layout.activity_web);
        //白色背景
        StatusBarCompat.compat(this, Color.parseColor("#FFFFFF"));
        //黑色字体
        StatusBarCompat.setLightStatusBar(getWindow(), true);
        String title = getIntent().getStringExtra("title");
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        //获取控件
        wv_Show = findViewById(R.id.fullWebView);
        mToolbar = findViewById(R.id.toolbar);
        ImageView ivBack = findViewById(R.id.iv_back);
        //硬件加速
        wv_Show.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back
                onBackPressed();
            }
        });
        String url = getIntent().getStringExtra("url");
        Log.e("dev", url);
        WebSettings settings = wv_Show.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        wv_Show.addJavascriptInterface(new JsToNative(), "Android");
        wv_Show.clearCache(true);
        wv_Show.loadUrl(url);
        wv_Show.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        wv_Show.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }//重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边


            @Override
            public void onPageFinished(WebView view, String url) {
                if (getIntent().getStringExtra("title").isEmpty()) {
                    tvTitle.setText(view.getTitle());
                }
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        wv_Show.setVisibility(View.VISIBLE);
                    }
                }, 200);
                super.onPageFinished(view, "" + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                view.loadUrl("javascript:document.body.innerHTML=\"Page NO FOUND！\"");
            }
        });

    }

    @Override
    public void onBackPressed() {
        if (wv_Show.canGoBack()) {
            wv_Show.goBack();
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (wv_Show.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            wv_Show.goBack();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return false;
    }

    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("TAG" + getPackageName()));
        startActivity(intent);
    }

    //为Web提供JS交互的API
    public class JsToNative {

    }
}
