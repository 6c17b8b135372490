/*
 * Screen that loads one web page from the title and url extras, after appending a dktime timestamp
 * parameter to the address. The page gets a JavaScript bridge named dkplat that can open the
 * system browser, stack another instance of this screen, or show a toast and later return to the
 * main screen. Links under the app server prefix stay in this WebView, and all others go to the
 * system browser. One Handler carries bridge work and the delayed finish to the main thread, and
 * onDestroy clears it.
 */
package com.sydefen.sydefen.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.sydefen.sydefen.R;
import com.sydefen.sydefen.activity.home.MainActivity;
import com.sydefen.sydefen.upointble.Logger;
import com.sydefen.sydefen.util.FloatLogger;
import com.sydefen.sydefen.util.StringUtils;
import com.sydefen.sydefen.util.ToastUtils;

public class WebViewActivity extends BasicActivity {
    @Bind(R.id.webview)
    WebView webView;


    @Bind(R.id.tv_title)
    TextView tv_title;

    private String url = "";
    private String title = "";

    /**
     * Main-thread handler shared by the delayed finish and all bridge callbacks. onDestroy removes
     * every pending message.
     */
    Handler handler = new Handler();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        initStatusBar();
        ButterKnife.bind(this);
        // Expects extras carrying title and url. A missing title shows as empty text.
        Bundle bundle = getIntent().getExtras();
        title = bundle.getString("title", "");
        tv_title.setText(title);
        url = bundle.getString("url", "");
        // An empty url shows a toast and finishes the screen after 1000 ms. The return keeps
        // initWebView from running.
        if (StringUtils.isEmpty(url)) {
            ToastUtils.showToast(this, "初始化失败");
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 1000);
            return;
        }
        // Appends the current time so every load gets a distinct address. For example, page?a=1
        // becomes page?a=1&dktime=123, and page becomes page?dktime=123.
        if (url.indexOf("?") != -1) {
            url = url + "&dktime=" + System.currentTimeMillis();
        } else {
            url = url + "?dktime=" + System.currentTimeMillis();
        }
        initWebView();

    }

    @Override
    public void onBackPressed() {
        try {
            // The loaded page is replaced with a blank one before the back handling finishes the
            // activity.
            if (webView != null) {
                webView.loadUrl("about:blank");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onBackPressed();
    }

    private void initWebView() {
        webView.setBackgroundColor(getResources().getColor(R.color.white));
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setUseWideViewPort(true); // 打开页面时， 自适应屏幕
        // Overview mode is set to true further down, and that later value is the one in effect
        // when the page loads.
        webView.getSettings().setLoadWithOverviewMode(false);
        webView.setDrawingCacheEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        // JavaScript must be enabled for the page to reach the dkplat bridge added below.
        webSettings.setJavaScriptEnabled(true);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        //是否使用内置控件 显示+号- 号按钮
        webView.getSettings().setBuiltInZoomControls(false);
        //缩放控制
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        // The bridge is registered before loadUrl, so it is present when the first page runs its
        // scripts.
        webView.addJavascriptInterface(new JsBridge(), "dkplat");
        //web页面适应手机屏幕的宽度
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadUrl(url);
        Logger.logDebug("--url--",url);
        webView.setWebViewClient(new WebClient());
    }

    @Override
    protected void onDestroy() {
        // The WebView is blanked, emptied and destroyed, and pending handler work is removed. This
        // way a delayed finish or a jump to the main screen cannot fire after destruction.
        super.onDestroy();
        if (webView != null) {
            webView.loadUrl("about:blank");
            webView.removeAllViews();
            webView.destroy();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @OnClick({R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                onBackPressed();
                break;
        }
    }


    /**
     * Methods annotated for JavaScript are called off the main thread, so each one posts its UI
     * work to the activity's handler.
     */
    private final class JsBridge {
        @android.webkit.JavascriptInterface
        public void openBrowser(final String url) {
            FloatLogger.log( "打开浏览器:" + url);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }

        @android.webkit.JavascriptInterface
        public void newActivity(final String title, final String url) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent intent = new Intent(WebViewActivity.this, WebViewActivity.class);
                        intent.putExtra("title", title);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @android.webkit.JavascriptInterface
        public void showNormalDialog(final String message, final long delayMillis) {
            try {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ToastUtils.showToast(WebViewActivity.this, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                if(delayMillis>0){
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(WebViewActivity.this, MainActivity.class);
                            intent.putExtra("index", 3);
                            // CLEAR_TOP brings an existing main screen to the front and drops the
                            // activities above it. This screen then finishes itself as well.
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                            finish();
                        }
                    },delayMillis);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class WebClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 只在本应用服务器的页面内跳转（页面可调用 dkplat），其它链接交给系统浏览器
            if (url.startsWith("http://203.0.113.10:8080/")) {
                view.loadUrl(url);
            } else {
                new JsBridge().openBrowser(url);
            }
            // Returning true tells the WebView not to load the link itself. The in-app branch
            // loads it explicitly with loadUrl instead.
            return true;
        }


        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            FloatLogger.log( "onPageStarted");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // about:blank is loaded on back, on destroy and on error, so its completion is
            // ignored.
            if (url.equals("about:blank")) {
                return;
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Any load error replaces the page with about:blank instead of leaving the failed page
            // shown.
            webView.loadUrl("about:blank");
        }
    }
}
