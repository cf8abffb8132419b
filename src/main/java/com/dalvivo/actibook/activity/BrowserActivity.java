package com.dalvivo.actibook.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.view.RegisterWebView;

/**
 * Shows the page given in the "url" extra inside a RegisterWebView. Links stay in the app, except
 * mailto:, tel: and actibook:, which are handed to other apps through ACTION_VIEW. WebViewClient
 * callbacks toggle a progress bar and swap each back or forward image for its active button,
 * following the history. A custom scroll listener slides the toolbar WebViewBar in or out. Toolbar
 * clicks check connectivity before moving in history or reloading, and the system-browser button
 * reopens the current page outside the app. WebView timers follow onResume and onPause, and
 * onDestroy blanks the view and destroys it.
 */
public class BrowserActivity extends ActiBookBaseActivity implements View.OnClickListener {
    private String url = "";
    /**
     * Result of ValidationUtil.isHomepage on the starting url; onPageStarted checks it to decide
     * whether the system-browser button is shown.
     */
    private boolean isURL;

    private RegisterWebView mWebView;
    private LinearLayout WebViewBar;

    /**
     * Each of these buttons has an ImageView twin (goBack, goForward, goSystemBrowser) shown in
     * its place when the button is hidden.
     */
    private ImageButton webview_backBtn, webview_forwardBtn;
    private ImageButton go_system_browserBtn;
    private ImageView goBack, goForward, Refresh, goBookViewer, goSystemBrowser;
    private ProgressBar progressBar;
    /**
     * Last page shown inside the WebView; the system-browser button opens this page instead of
     * the starting url.
     */
    private String historyUrl = "";

    /**
     * スクロール量の判定に使用するしきい値
     */
    private int touchSlop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature is requested before setContentView, because features must be set
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The layout is looked up by name through AppInfo, not through a generated resource
        // constant.
        setContentView(AppInfo.getLayoutIdentifier("browser"));

        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        // The "url" extra must be present, or replaceAll throws. HTML-escaped ampersands are
        // undone, e.g. "a?x=1&amp;y=2" becomes "a?x=1&y=2".
        url = url.replaceAll("&amp;", "&");
        isURL = ValidationUtil.isHomepage(url);

        initView();
        // The platform's scaled touch slop in pixels; the scroll listener treats only deltas
        // beyond it as a deliberate move.
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

        // 如果页面中链接，如果希望点击链接继续在当前browser中响应，而不是新开Android的系统browser中响应
        // 必须覆盖 webview 的 WebViewClient 对象
        mWebView.getSettings().setLoadWithOverviewMode(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // Any other scheme is loaded in this same view and remembered in historyUrl.
                // Returning true tells the WebView that the load was handled here.
                if (!url.startsWith("mailto:") && !url.startsWith("tel:") && !url.startsWith("actibook:")) {
                    view.loadUrl(url);
                    // browser history url保存
                    historyUrl = url;
                    return true;
                }

                // mailto・tel・actibookは外部アプリで開く
                Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                try {
                    startActivity(intent2);
                } catch (ActivityNotFoundException e) {
                    // No app handles this scheme; the link is ignored.
                }
                // Both branches return true, so the WebView never tries to load mailto:, tel: or
                // actibook: itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap bitmap) {

                super.onPageStarted(view, url, bitmap);
                progressBar.setVisibility(View.VISIBLE);
                // For a web url, the system-browser button is shown and its inactive ImageView
                // twin is hidden; otherwise both keep their layout visibility.
                if (isURL) {
                    go_system_browserBtn.setVisibility(View.VISIBLE);
                    goSystemBrowser.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This runs after each load, so the buttons match the history at that moment. For
                // example, on the first page canGoBack is false, so the goBack image shows and
                // webview_backBtn is hidden.
                if (mWebView.canGoForward()) {
                    goForward.setVisibility(View.INVISIBLE);
                    webview_forwardBtn.setVisibility(View.VISIBLE);
                } else {
                    goForward.setVisibility(View.VISIBLE);
                    webview_forwardBtn.setVisibility(View.INVISIBLE);
                }
                if (mWebView.canGoBack()) {
                    goBack.setVisibility(View.INVISIBLE);
                    webview_backBtn.setVisibility(View.VISIBLE);
                } else {
                    goBack.setVisibility(View.VISIBLE);
                    webview_backBtn.setVisibility(View.INVISIBLE);
                }
                progressBar.setVisibility(View.INVISIBLE);

            }

        });

        mWebView.setFocusable(true);

        mWebView.setFocusableInTouchMode(true);

        // 加入实用JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);

        // 判断加载的文件是否是txt文件
        if (intent.getBooleanExtra("is_txt_file", false)) {
            // 将txt文字设置为UTF-8编码
            mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        }

        // 设置url
        mWebView.loadUrl(url);

        // 设置滚动条样式
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        webViewScroolChangeListener();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumeTimers and pauseTimers act on the timers of all WebViews in the process, not just
        // this one; the two calls pair across onResume and onPause.
        mWebView.resumeTimers();
    }

    // 初始化
    private void initView() {
        // Every view is found by name through AppInfo.getIdIdentifier, and onClick compares
        // against the same names.
        mWebView = (RegisterWebView) findViewById(AppInfo.getIdIdentifier("webview"));
        WebViewBar = (LinearLayout) findViewById(AppInfo.getIdIdentifier("webview_bar"));
        goBookViewer = (ImageView) findViewById(AppInfo.getIdIdentifier("go_bookviewer"));
        progressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("webview_progressBar"));
        webview_backBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("webview_backBtn"));
        webview_forwardBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("webview_forwardBtn"));
        go_system_browserBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("go_system_browserBtn"));
        goBack = (ImageView) findViewById(AppInfo.getIdIdentifier("webview_back"));
        goForward = (ImageView) findViewById(AppInfo.getIdIdentifier("webview_forward"));
        Refresh = (ImageView) findViewById(AppInfo.getIdIdentifier("webview_refresh"));
        goSystemBrowser = (ImageView) findViewById(AppInfo.getIdIdentifier("go_system_browser"));
        // Click handling goes only to these six views; the goBack and goForward images are not
        // wired here.
        goBookViewer.setOnClickListener(this);
        webview_backBtn.setOnClickListener(this);
        webview_forwardBtn.setOnClickListener(this);
        go_system_browserBtn.setOnClickListener(this);
        Refresh.setOnClickListener(this);
        goSystemBrowser.setOnClickListener(this);
    }

    // 横纵向变化时调用
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * WebViewC独自のスクロールを監視するリスナーを設定する。
     */
    private void webViewScroolChangeListener() {

        // 向上滑动然后状态条出现  向下滑动状态条消失

        mWebView.setOnCustomScroolChangeListener(new RegisterWebView.ScrollInterface() {
            @Override
            public void onScrollChanged(int l, int t) {

                // 向上滑动然后状态条出现
                // 向下滑动状态条消失
                // 当ScrollY 位于0时,此时处于画面顶部,保持状态条可视状态
                float cotentHeight = 0;

                // When l is zero or below, the bar is forced visible if it is not already.
                if (l <= 0) {
                    if (!(WebViewBar.getVisibility() == View.VISIBLE)) {
                        showWebViewBar();
                    }
                } else {
                    // 当ScrollY 位于底部时,隐藏状态条
                    cotentHeight = mWebView.getContentHeight()
                            * mWebView.getScale();

                    // destY is the distance from the bottom of the visible area to the end of the
                    // scaled content. For example, content height 2000 at scale 1.5 gives 3000,
                    // and with view height 800 and scrollY 2200 destY is 0, so the bar hides.
                    float destY = cotentHeight
                            - (mWebView.getHeight() + mWebView.getScrollY());

                    if (destY <= 0) {

                        if (WebViewBar.getVisibility() == View.VISIBLE) {
                            hintWebViewBar();
                        }

                    } else {
                        // 上下变化值
                        int moveY = l - t;

                        // A moveY past touchSlop one way hides a visible bar, and past it the
                        // other way shows a hidden one. For example, with touchSlop 16, l 120 and
                        // t 100, moveY is 20 and hides the bar; any change within ±16 does
                        // nothing.
                        if (moveY > touchSlop
                                && WebViewBar.getVisibility() == View.VISIBLE) {
                            hintWebViewBar();
                        } else if (moveY < -touchSlop
                                && !(WebViewBar.getVisibility() == View.VISIBLE)) {
                            showWebViewBar();
                        }

                    }

                }
            }
        });
    }

    /**
     * webview bar显示
     */
    private void showWebViewBar() {

        // The bar is made visible first, then slides in over 100 ms from one bar height below (a Y
        // delta of 1.0 of its own height). Focus moves from the WebView to the bar.
        WebViewBar.setVisibility(View.VISIBLE);
        mWebView.setFocusable(false);
        WebViewBar.setFocusable(true);

        // 向下から移動コントローラ
        TranslateAnimation layout_animation_down = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f);

        layout_animation_down.setDuration(100);

        WebViewBar.setAnimation(layout_animation_down);

    }

    /**
     * webview bar隐藏
     */
    private void hintWebViewBar() {

        // ＯＦＦ时
        // 向上への移動コントローラ
        TranslateAnimation layout_animation_up = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        // The slide runs from the bar's place to one bar height down over 100 ms. Visibility is
        // set to INVISIBLE only after setAnimation, so the slide still plays. Focus goes back to
        // the WebView.
        layout_animation_up.setDuration(100);

        WebViewBar.setAnimation(layout_animation_up);
        WebViewBar.setFocusable(false);
        mWebView.setFocusable(true);

        WebViewBar.setVisibility(View.INVISIBLE);

    }

    @Override
    protected void onPause() {
        super.onPause();
        mWebView.pauseTimers();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A blank page is loaded and the content view replaced, which detaches the WebView from
        // the window before destroy() runs.
        mWebView.loadUrl("about:blank");
        setContentView(new FrameLayout(this));
        mWebView.destroy();
    }

    @Override
    public void onClick(View v) {

        // Buttons are told apart by comparing the view id with ids resolved by name at runtime;
        // go_bookviewer just closes this screen.
        if (v.getId() == AppInfo.getIdIdentifier("go_bookviewer")) {
            this.finish();
        } else if (v.getId() == AppInfo.getIdIdentifier("webview_forwardBtn")) {
            // While offline, forward, back and refresh each show the offline alert instead of
            // acting.
            if (!NetworkUtil.isConnected(this)) {
                BookUtil.showOfflineAlert(this);
            } else {
                mWebView.goForward();
            }

        } else if (v.getId() == AppInfo.getIdIdentifier("webview_backBtn")) {
            if (!NetworkUtil.isConnected(this)) {
                BookUtil.showOfflineAlert(this);
            } else {
                mWebView.goBack();
            }

        } else if (v.getId() == AppInfo.getIdIdentifier("webview_refresh")) {
            if (!NetworkUtil.isConnected(this)) {
                BookUtil.showOfflineAlert(this);
            } else {
                mWebView.reload();
            }

        } else if (v.getId() == AppInfo.getIdIdentifier("go_system_browserBtn")) {
            // The WebView's current url comes first, then historyUrl, then the starting url. For
            // example, if getUrl() is null and no link was followed, historyUrl is still empty, so
            // the original url opens.
            String currentUrl = mWebView.getUrl();
            if (currentUrl != null && !currentUrl.trim().equals("")) {
                historyUrl = currentUrl;
            }
            if (historyUrl.trim().equals("")) {
                historyUrl = url;
            }
            Uri uri = Uri.parse(historyUrl);
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

}
