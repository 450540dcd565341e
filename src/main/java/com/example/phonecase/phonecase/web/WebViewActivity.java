/*
 * Shows a web page inside the app. start packs a url and a title into an Intent, and onCreate
 * reads them back, styles the status bar, fills the title bar, configures the WebView and loads
 * the url. Links open in the same WebView. The back icon, onBackPressed and the hardware Back key
 * all step back through the WebView history before closing the activity. When a page finishes
 * loading, an empty title extra is replaced by the page's own title, and the WebView is made
 * visible 200 ms later.
 */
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

    WebView webView;
    Toolbar mToolbar;
    private static final String TAG = "WebViewActivity";
    TextView tvTitle;

    /**
     * start方法
     *
     * @param context  来源
     * @param url      加载的地址
     * @param title    标题
     */
    public static void start(Context context, String url, String title) {
        // The extra keys "url" and "title" must match the keys that onCreate and onPageFinished
        // read back.
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        context.startActivity(intent);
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
        // The title passed to start is shown at once, before any page has loaded.
        String title = getIntent().getStringExtra("title");
        tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(title);
        //获取控件
        webView = findViewById(R.id.fullWebView);
        mToolbar = findViewById(R.id.toolbar);
        ImageView ivBack = findViewById(R.id.iv_back);
        //硬件加速
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // The icon reuses onBackPressed, so a tap goes back one page while history remains and
        // closes the activity only after that.
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //back
                onBackPressed();
            }
        });
        String url = getIntent().getStringExtra("url");
        Log.e("dev", url);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setDomStorageEnabled(true);
        settings.setLoadWithOverviewMode(true);
        webView.addJavascriptInterface(new JsToNative(), "Android");
        // Passing true also removes cached files on disk, so the page is fetched fresh each time
        // the activity opens.
        webView.clearCache(true);
        webView.loadUrl(url);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }//重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边


            @Override
            public void onPageFinished(WebView view, String url) {
                // Only an empty extra is replaced. For example, start(ctx, url, "") ends up
                // showing the document's own title, while a non-empty title stays as given.
                if (getIntent().getStringExtra("title").isEmpty()) {
                    tvTitle.setText(view.getTitle());
                }
                // The Handler is tied to the thread that runs this callback, so the visibility
                // change runs on that same thread after the 200 ms delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.setVisibility(View.VISIBLE);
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
                // This older error callback replaces the page body with a fixed message through a
                // javascript: URL. The newer overload above only runs the default handling.
                view.loadUrl("javascript:document.body.innerHTML=\"Page NO FOUND！\"");
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Each press goes back one entry. The activity finishes only when no earlier page remains.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed while history remains. With no history, the method calls finish and
        // returns false without calling super.
        if (webView.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
            webView.goBack();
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
