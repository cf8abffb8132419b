/*
 * Hosts a WebView on a book-registration page, picks its start URL from the last saved page and
 * the current language, and turns link taps into book checks. NewBookWebViewClient parses each
 * actibook: link into the m-prefixed book fields, matches them against HistoryBookModel,
 * authenticates against an endpoint chosen by csid, saves and parses ibook.xml, then shows a
 * dialog that registers or launches the book with a result code. Those codes come back through
 * onActivityResult to showReadingModeSelectDialog, then noCache or downloadModeSelected, and
 * finally transitionToViewer starts the Viewer. The isChecking flag blocks a second book link
 * until a dialog button, the back key or an error path clears it.
 */
package com.dalvivo.actibookmain.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.view.RegisterWebView;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * 書籍登録画面を担うクラス
 *
 */
public class NewBookRegisterActivity extends ActiBookBaseActivity implements
        BookReloadConfirmable, View.OnClickListener {

    /**
     * Log tag passed to DebugUtil.e when onReceivedError reports a failed page load.
     */
    private static final String TAG = "NewBookRegisterActivity";

    /**
     * WebViewのツールバー
     */
    private LinearLayout mWebViewBar;
    /**
     * Menu
     */
    private ImageView goBookShelf;
    private ImageView Refresh;
    /**
     * Active back and forward buttons. onPageFinished shows each one only when the WebView can
     * move that way, and otherwise shows the matching goBack or goForward image in its place.
     */
    private ImageButton webview_forwardBtn;
    private ImageButton webview_backBtn;
    /**
     * Inactive images shown instead of the buttons. initView gives them no click listener, so
     * tapping them does nothing.
     */
    private ImageView goBack;
    private ImageView goForward;
    private ImageView goSystemBrowser;
    /**
     * 起動時のURL
     */
    private String url;
    protected String mUrl;
    private Bundle bundle;
    private Book mBook;
    private final int ANIMATION_TIME = 100;
    private RegisterWebView mWebView;
    /**
     * Kept as a field so the inner client classes and the dialog builders can reach the Activity
     * without writing NewBookRegisterActivity.this.
     */
    private Activity context = this;
    private ProgressBar progressBar;
    /**
     * Last URL whose load started while online, set in onPageStarted. onPause saves it to
     * preferences and the system-browser button opens it. It stays empty until the first page
     * starts, and the button then falls back to url.
     */
    private String historyUrl = "";
    private HistoryBookModel mHistoryBookModel;
    /**
     * Passed to FileCache.saveXMLFile, BookUtil.reloadBook and BookXMLParser.parse, so the same
     * key is used to write and to read the cached ibook.xml. It is read before the network check
     * in onCreate, so it is set even when the screen opens offline.
     */
    private String mKey; // デバイスキー
    private ArrayList<Book> mBooks;
    /**
     * Device-scaled slop from ViewConfiguration, set in onCreate before the scroll listener is
     * installed. The listener uses it as the dead zone that decides whether to show or hide the
     * toolbar.
     */
    private int touchSlop;
    private BookShelfBroadcast bookShelfBroadcast;
    /**
     * These fields down to mPassWord are filled from the query of the last actibook: link in
     * shouldOverrideUrlLoading. The dialogs and registHistoryBook read them later, so they
     * describe the book currently being checked.
     */
    private String mSearchWord = "";
    private int mPageNo = 0;
    private String mBookUrl;
    private String mBookId;
    /**
     * Site number taken from the csid query value, or 1 when the value is missing or empty. It
     * selects the authentication host and is part of the Storage and history lookups.
     */
    private int mBookCsid;
    private String mUserID;
    private String mUserGroupID;
    private String mPassWord;
    /**
     * True when the link carries no urlprm parameter. History entries are then matched by id,
     * password and csid. When it is false, entries are matched by book URL and the id is taken
     * from the match.
     */
    private boolean mIsContentsBook = true;
    /**
     * Built by BookUtil.initAuthorString from the link and appended after "ibook.xml" whenever the
     * XML request URL is formed.
     */
    private String mAuthorString = "";
    /**
     * Reassigned many times while a link is handled and after a book returns. getBookFilePath
     * reads whatever Storage is current, so every path lookup depends on the last assignment.
     */
    private Storage mStorage;
    /**
     * History entry that the reading flow works on. It is set from the result Intent in
     * onActivityResult for code 1015 or in showReadingModeSelectDialog. BookReloadConfirmed passes
     * null and relies on the value already stored here.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;
    /**
     * Starts as true for each book link and takes the history entry's value when one exists. The
     * same flag is used to save and parse ibook.xml and is stored by registHistoryBook.
     */
    private boolean isDrm;
    private SharedPreferences mSharedPreferences;
    /**
     * Set once the offline alert has been shown from onPageStarted and never cleared in this
     * class, so that alert appears at most once per Activity instance.
     */
    private boolean mIsDisplaying = false;
    private boolean isShowBar = true;
    /**
     * Set to true when an actibook: link starts being handled. While it is true, further actibook:
     * links are swallowed. Every dialog button, the back key in each dialog, and each offline or
     * error exit set it back to false.
     */
    private boolean isChecking = false; // 書籍のチェックのフラグ
    int count = 0;
    /**
     * App
     */
    AppApplication appApplication;

    /**
     * Android device
     */
    private static final String ANDROID_DEVICE = "1";

    /**
     * Static flag set to true just before this screen launches a book or an external handler. It
     * is read and changed through the static accessors below and is never reset to false inside
     * this class.
     */
    private static boolean isStartActivity;

    public static boolean getStartActivity() {
        return isStartActivity;
    }

    /**
     * Stores the value and returns the same value it was given.
     */
    public static boolean setStartActivity(boolean isStartActivity) {
        NewBookRegisterActivity.isStartActivity = isStartActivity;
        return isStartActivity;
    }

    /**
     * WebViewで開くURLを返す
     *
     * @param latestSearchUrl
     * @return
     */
    private String getAccessUrl(String latestSearchUrl) {
        // Chooses the first page to load. A saved URL is reused only when its host prefix belongs
        // to the current language. Any other case loads that language's default registration URL
        // from UrlUtil.
        String accessUrl;
        String mCurrentLanguage = UrlUtil
                .getCurrentLanguageForUrl(mSharedPreferences);
        if (StringUtil.isBlank(latestSearchUrl)) {
            accessUrl = UrlUtil.getCurrentLanguageUrl("latestbook_regist_url",
                    mCurrentLanguage);
        } else {
            // For example, a saved URL on the tw host while the language code is "JP" fails the
            // first check, so the JP default registration page is loaded instead of the saved one.
            if (latestSearchUrl.startsWith("http://www.ebook-portal.example")) {
                if ("JP".equals(mCurrentLanguage) == false) {
                    accessUrl = UrlUtil.getCurrentLanguageUrl(
                            "latestbook_regist_url", mCurrentLanguage);
                } else {
                    accessUrl = latestSearchUrl;
                }
            } else if (latestSearchUrl.startsWith("http://tw.ebook-portal.example")) {
                if ("TW".equals(mCurrentLanguage) == false) {
                    accessUrl = UrlUtil.getCurrentLanguageUrl(
                            "latestbook_regist_url", mCurrentLanguage);
                } else {
                    accessUrl = latestSearchUrl;
                }
            } else if (latestSearchUrl.startsWith("http://en.ebook-portal.example")) {
                if ("EN".equals(mCurrentLanguage) == false) {
                    accessUrl = UrlUtil.getCurrentLanguageUrl(
                            "latestbook_regist_url", mCurrentLanguage);
                } else {
                    accessUrl = latestSearchUrl;
                }
            } else if (latestSearchUrl.startsWith("http://cn.ebook-portal.example")) {
                if ("CN".equals(mCurrentLanguage) == false) {
                    accessUrl = UrlUtil.getCurrentLanguageUrl(
                            "latestbook_regist_url", mCurrentLanguage);
                } else {
                    accessUrl = latestSearchUrl;
                }
            } else {
                // A saved URL of any other host, such as an external page, always falls back to
                // the default registration URL.
                accessUrl = UrlUtil.getCurrentLanguageUrl(
                        "latestbook_regist_url", mCurrentLanguage);
            }
        }

        return accessUrl;

    }

    /**
     * When the device is offline, onCreate returns before initView, so mWebView,
     * mSharedPreferences and every view field stay null. For that reason onPause and onResume
     * return early when mWebView is null.
     */
    @Override
    @SuppressLint("JavascriptInterface")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("new_book"));

        mKey = AppApplication.deviceKey;

        appApplication = (AppApplication) getApplication();
        // Offline start: the result is set to 1013 and the offline alert is shown, and url becomes
        // about:blank so the system-browser fallback has a value.
        if (!NetworkUtil.isConnected(this)) {
            isChecking = false;
            setResult(1013);
            BookUtil.showOfflineAlert(this);
            url = "about:blank";
            return;
        }
        mSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(this);
        // initView must run before any mWebView call below, and mSharedPreferences must be set
        // before getUrlFromFile and getAccessUrl read it.
        initView();
        // The extras are read before getUrlFromFile because its default value is the Intent's
        // "url" extra.
        bundle = this.getIntent().getExtras();
        url = (String) bundle.get("url");
        String latestSearchUrl = getUrlFromFile();
        String accessUrl = getAccessUrl(latestSearchUrl);
        touchSlop = ViewConfiguration.get(this).getScaledTouchSlop();
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(true); // アクティブにズーム機能を設定
        webSettings.setLoadWithOverviewMode(true);// ページファイルがWebViewのサイズよりも大きい場合はスクリーンに縮小する
        // With LOAD_NO_CACHE every page is fetched from the network, which is why each navigation
        // button checks connectivity first.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Pages can call window.bridge.savePageNo, which stores its argument only in the bridge's
        // own field.
        mWebView.addJavascriptInterface(new JavaScriptBridge(), "bridge");
        mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); // WebView文字・画像拡大してもスクロールバーが邪魔にならないように
        mWebView.setWebViewClient(new NewBookWebViewClient()); // ページ内のリンクもWebView内で開く
        mWebView.setWebChromeClient(new NewBookWebChromeClient()); // ProgressBar用
        // The listener asks for focus on touch so that inputs inside the page can receive the
        // keyboard. It returns false so the WebView still scrolls and follows links.
        mWebView.setOnTouchListener(new WebViewTouchListener());// フォーカスをリクエスト
        mWebView.setFocusable(true);
        mWebView.setFocusableInTouchMode(true); // フォーカスを設定
        mWebView.getSettings().setJavaScriptEnabled(true); // JavaScriptをサポートする
        webSettings.setDomStorageEnabled(true); // Dom Storageを有効にする
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON); // プラグイン表示のサポート
        // The page is loaded before the scroll listener is attached, and mHistoryBookModel is
        // assigned last. All three are reached only on the online path.
        mWebView.loadUrl(accessUrl);
        webViewScroolChangeListener();
        // Used later by downloadModeSelected, noCache and transitionToViewer. Like the views, it
        // stays null after an offline start.
        mHistoryBookModel = HistoryBookModel.getInstance(NewBookRegisterActivity.this);
    }

    /*
     * 現在のURLをPreferenceに保存する
	 *
	 *
	 * @return boolean value.
	 */
    private boolean setUrlToFile(String url) {
        // Writes under the same "url" key that getUrlFromFile reads. commit writes synchronously
        // and returns whether the write succeeded.
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("url", url);
        return editor.commit();
    }

    /**
     * 保存されたURLを取得する
     *
     * @return String value
     */
    private String getUrlFromFile() {
        // A saved value always wins, and the Intent's "url" is used only before anything has been
        // saved. An empty historyUrl saved by onPause comes back here on the next start and goes
        // to getAccessUrl's StringUtil.isBlank check.
        return mSharedPreferences.getString("url", bundle.getString("url"));
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        // The last started URL is stored so the next launch reopens it. pauseTimers pauses
        // JavaScript timers for all WebViews in the process, and onResume undoes this with
        // resumeTimers.
        super.onPause();
        if (mWebView == null)
            return;
        setUrlToFile(historyUrl);
        mWebView.pauseTimers();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The filter for the bookshelf action and the receiver are built only on the first resume,
        // because bookShelfBroadcast is non-null after that.
        if (bookShelfBroadcast == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalvivo.actibook.bookshelf");
            bookShelfBroadcast = new BookShelfBroadcast();
        }
        if (mWebView == null)
            return;
        mWebView.resumeTimers();
    }

    /*
     * 各コントロールの繋がり.
     */
    private void initView() {
        // Each id is looked up by its resource name through AppInfo, so the layout must define
        // every one of these names or findViewById returns null and the listener calls below fail.
        mWebView = (RegisterWebView) findViewById(AppInfo
                .getIdIdentifier("webview"));
        mWebViewBar = (LinearLayout) findViewById(AppInfo
                .getIdIdentifier("webview_bar"));
        goBookShelf = (ImageView) findViewById(AppInfo
                .getIdIdentifier("go_bookshelf"));
        progressBar = (ProgressBar) findViewById(AppInfo
                .getIdIdentifier("webview_progressBar"));
        webview_backBtn = (ImageButton) findViewById(AppInfo
                .getIdIdentifier("webview_backBtn"));
        webview_forwardBtn = (ImageButton) findViewById(AppInfo
                .getIdIdentifier("webview_forwardBtn"));
        goBack = (ImageView) findViewById(AppInfo
                .getIdIdentifier("webview_back"));
        goForward = (ImageView) findViewById(AppInfo
                .getIdIdentifier("webview_forward"));
        Refresh = (ImageView) findViewById(AppInfo
                .getIdIdentifier("webview_refresh"));
        goSystemBrowser = (ImageView) findViewById(AppInfo
                .getIdIdentifier("go_system_browser"));
        // Only the active buttons, the refresh image, the bookshelf image and the browser image
        // get this Activity as listener. onClick tells them apart by their resolved ids.
        goBookShelf.setOnClickListener(this);
        webview_backBtn.setOnClickListener(this);
        webview_forwardBtn.setOnClickListener(this);
        Refresh.setOnClickListener(this);
        goSystemBrowser.setOnClickListener(this);
        // Setting a listener makes the bar clickable, so taps on its empty area are consumed by
        // the bar instead of reaching the WebView underneath.
        mWebViewBar.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    /*
     * WebViewのスクロールに合わせてツールバーを表示・非表示にする.
     */
    private void webViewScroolChangeListener() {

        // Shows or hides the toolbar from the scroll callback's x and y. If x is at or below 0,
        // the bar is shown. If the content bottom has been reached, the bar is hidden. Otherwise
        // the sign of x - y beyond touchSlop decides. For example, with touchSlop 16, x 500 and y
        // 480 give 20 > 16 and hide the bar, while x 480 and y 500 give -20 and show it.
        // Differences within ±16 change nothing.
        mWebView.setOnCustomScroolChangeListener(new RegisterWebView.ScrollInterface() {

            @Override
            public void onScrollChanged(int x, int y) {
                if (x <= 0) {
                    if (mWebViewBar.getVisibility() != View.VISIBLE) {
                        showWebViewBar();
                    }
                } else if ((float) (mWebView.getContentHeight() * mWebView
                        .getScale())
                        - (mWebView.getHeight() + mWebView.getScrollY()) <= 0) {
                    if (mWebViewBar.getVisibility() == View.VISIBLE) {
                        hideWebViewBar();
                    }
                } else {
                    if (x - y > touchSlop) {
                        if (mWebViewBar.getVisibility() == View.VISIBLE) {
                            hideWebViewBar();
                        }
                    } else if (x - y < -touchSlop) {
                        if (mWebViewBar.getVisibility() != View.VISIBLE) {
                            showWebViewBar();
                        }
                    }
                }
            }
        });

    }

    /**
     * ツールバーを表示する
     */
    private void showWebViewBar() {
        // The bar is made visible first and then slides up from one bar height below its place
        // (from Y 1 to 0, relative to itself). Only the forward pair is updated when the animation
        // ends; the back pair keeps what onPageFinished set.
        mWebViewBar.setVisibility(View.VISIBLE);
        mWebViewBar.setFocusable(true);
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        anim.setDuration(ANIMATION_TIME);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {

                // After the slide-in, exactly one of the forward views is left visible, chosen by
                // canGoForward. This mirrors the choice made in onPageFinished.
                if (mWebView != null && mWebView.canGoForward() == true) {
                    if (goForward.getVisibility() == View.VISIBLE) {
                        goForward.setVisibility(View.GONE);
                    }
                    if (webview_forwardBtn.getVisibility() == View.INVISIBLE
                            || webview_forwardBtn.getVisibility() == View.GONE) {
                        webview_forwardBtn.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (goForward.getVisibility() == View.INVISIBLE
                            || goForward.getVisibility() == View.GONE) {
                        goForward.setVisibility(View.VISIBLE);
                    }
                    if (webview_forwardBtn.getVisibility() == View.VISIBLE) {
                        webview_forwardBtn.setVisibility(View.GONE);
                    }
                }

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationStart(Animation animation) {

            }
        });
        mWebViewBar.setAnimation(anim);
        isShowBar = true;
    }

    /**
     * Slides the bar from its place down by its own height. When the slide ends, both forward
     * views are hidden, so showWebViewBar has to restore one of them.
     */
    private void hideWebViewBar() {
        TranslateAnimation anim = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        anim.setDuration(ANIMATION_TIME);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                if (goForward.getVisibility() == View.VISIBLE)
                    goForward.setVisibility(View.GONE);
                if (webview_forwardBtn.getVisibility() == View.VISIBLE)
                    webview_forwardBtn.setVisibility(View.GONE);

            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationStart(Animation animation) {
            }
        });
        mWebViewBar.setAnimation(anim);
        isShowBar = false;
        mWebViewBar.setFocusable(false);

        // The keyboard is closed through the WebView's window token, so an input focused in the
        // page loses its keyboard together with the bar.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mWebView.getWindowToken(), 0);
        // INVISIBLE rather than GONE keeps the bar's space in the layout, so the WebView does not
        // resize each time the bar toggles.
        mWebViewBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * WebView画面タッチイベント
     *
     */
    private class WebViewTouchListener implements View.OnTouchListener {
        /**
         * Focus is requested on both press and release, but only when the view does not already
         * have it. The return value false leaves the event to the WebView.
         */
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_UP:
                    if (v.hasFocus() == false) {
                        v.requestFocus();
                    }
                    break;
            }
            return false;
        }
    }

    /**
     * ProgressBarメソッド.
     *
     */
    private class NewBookWebChromeClient extends WebChromeClient {
        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            progressBar.setProgress(newProgress * 100);
            progressBar.postInvalidate();
        }

    }

    /**
     * webview jsメソッド.
     *
     */
    private final class JavaScriptBridge {
        /**
         * String field of the bridge itself. It is separate from the Activity's int mPageNo, which
         * is filled only from link queries.
         */
        private String mPageNo;

        public JavaScriptBridge() {
        }

        public void savePageNo(String pageNo) {
            this.mPageNo = pageNo;
        }
    }

    /**
     * Dispatches on the view id. The forward, back and refresh buttons share the offline handling
     * of onCreate: isChecking is cleared, the result is set to 1013 and the alert is shown instead
     * of navigating.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == AppInfo.getIdIdentifier("go_bookshelf")) {
            finish();
        } else if (v.getId() == AppInfo.getIdIdentifier("webview_forwardBtn")) {
            if (!NetworkUtil.isConnected(this)) {
                isChecking = false;
                setResult(1013);
                BookUtil.showOfflineAlert(this);
            } else {
                if (mWebView.canGoForward() == true) {
                    mWebView.goForward();
                }
            }
        } else if (v.getId() == AppInfo.getIdIdentifier("webview_backBtn")) {
            if (!NetworkUtil.isConnected(this)) {
                isChecking = false;
                setResult(1013);
                BookUtil.showOfflineAlert(this);
            } else {
                if (mWebView.canGoBack() == true) {
                    mWebView.goBack();
                }
            }
        } else if (v.getId() == AppInfo.getIdIdentifier("webview_refresh")) {
            if (!NetworkUtil.isConnected(this)) {
                isChecking = false;
                setResult(1013);
                BookUtil.showOfflineAlert(this);
            } else {
                mWebView.reload();
            }
        } else if (v.getId() == AppInfo.getIdIdentifier("go_system_browser")) {
            // If no page has started yet, historyUrl is still empty and the launch url is opened
            // instead. That url can be about:blank after an offline start.
            if (historyUrl.trim().equals("")) {
                historyUrl = url;
            }
            // The page is opened in the system browser without the app marker parameter.
            Uri uri = Uri.parse(replaceUrl(historyUrl));
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Removes every occurrence of the text and nothing else. For example, "…?id=5&app=ActiBook"
     * becomes "…?id=5&", and a URL without the text is returned as it is.
     */
    private String replaceUrl(String url) {
        String compulsionReplaceUrl = "app=ActiBook";
        if (url.contains(compulsionReplaceUrl)) {
            return url.replace(compulsionReplaceUrl, "");
        }
        return url;
    }

    /*
     * WebViewClientメソッド.
     *
     */
    private class NewBookWebViewClient extends WebViewClient {
        /**
         * Decides how each navigation is handled. actibook: links run the book check and always
         * return true. mailto:, tel: and other-host links go to an external Activity when online.
         * Offline navigations show the alert and load a blank page. Same-host links are loaded
         * here.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // WebView内にアクセス
            super.shouldOverrideUrlLoading(view, url);
            // The default registration URL for the current language. Its host marks which pages
            // count as inside this screen, and a link to any other host is handed off.
            String checkUrl = UrlUtil.getCurrentLanguageUrl(
                    "latestbook_regist_url",
                    UrlUtil.getCurrentLanguageForUrl(mSharedPreferences));
            // This exact link closes the screen instead of loading a page.
            if (url.equals("actibook:///return_add_book")) {
                finish();
                return true;
            } else if (url.startsWith("mailto:") || url.startsWith("tel:")
                    || url.startsWith("actibook:")
                    || !Uri.parse(checkUrl).getHost()
                    .equals(Uri.parse(url).getHost())) {
                // 本を起動する

                if (NetworkUtil.isConnected(context)
                        && url.startsWith("actibook:")) {
                    // 書籍のチェック中じゃない時
                    if (isChecking == false) {
                        // The first book link claims the check. Any later one returns true without
                        // action until isChecking is cleared.
                        isChecking = true;
                    } else {
                        return true;
                    }

                    // A urlprm value marks a book addressed by its own URL. mIsContentsBook is
                    // reset to true first so that a previous link's value does not carry over.
                    mBookUrl = UrlUtil.decodeUrl(Uri.parse(url).getQueryParameter(
                            "urlprm"));
                    mIsContentsBook = true;
                    if (mBookUrl != null)
                        mIsContentsBook = false;

                    // カスタムスキームをhttpに置き換えてクエリを解析する
                    Uri uri = Uri.parse(Uri.parse(url).toString()
                            .replace(Uri.parse(url).getScheme() + ":///", "http://?"));
                    mBookId = uri.getQueryParameter("bid").toString().trim();
                    String csid = uri.getQueryParameter("csid");
                    if (csid == null || "".equals(csid))
                        mBookCsid = 1;
                    else
                        mBookCsid = Integer.valueOf(csid);

                    mPassWord = uri.getQueryParameter("pwd").toString().trim();
                    mUserID = uri.getQueryParameter("uid");
                    mUserGroupID = uri.getQueryParameter("gid");
                    // The page number and search word are reset for each link so that a previous
                    // book's values are not passed on.
                    mPageNo = 0;
                    mSearchWord = "";
                    if (uri.getQueryParameter("pageno") != null) {
                        // A pageno value that is not a number leaves mPageNo at 0 and only prints
                        // the stack trace.
                        try {
                            mPageNo = Integer.valueOf(uri
                                    .getQueryParameter("pageno"));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                    if (uri.getQueryParameter("keyword") != null) {
                        mSearchWord = Uri.decode(uri.getQueryParameter("keyword"));
                    }
                    mAuthorString = BookUtil.initAuthorString(uri);
                    // This Storage is built from the link's id and csid. The history loop below
                    // may replace it with the matched entry's id and csid.
                    mStorage = new Storage(context, mBookId, mBookCsid);
                    //本棚にある本を起動する場合は、HistroyBookModelを利用して調べる。
                    boolean isBookExist = false;
                    HistoryBookModel historyBookModel = HistoryBookModel
                            .getInstance(context);
                    ArrayList<HistoryBook> books = historyBookModel
                            .getHistoryBooks();
                    // Scans every history entry. For a book from a contents link, the id, password
                    // and csid must all match. For a book addressed by URL, only the book URL must
                    // match, and a match supplies mBookId and sets isBookExist. For contents books
                    // isBookExist stays false, so they always go through authentication.
                    for (int i = 0; i < books.size(); i++) {
                        if (mIsContentsBook == true) {
                            if (books.get(i).getId().equals(mBookId) == false
                                    || books.get(i).getPassword().equals(mPassWord) == false
                                    || books.get(i).getCsid() != mBookCsid) {
                                continue;
                            }
                        } else {
                            if (books.get(i).getBookUrl().equals(mBookUrl) == false) {
                                continue;
                            }
                        }
                        if (mIsContentsBook == false) {
                            mBookId = books.get(i).getId();
                            mStorage = new Storage(context, mBookId,
                                    mBookCsid);
                            isBookExist = true;
                        }
                        // Cache migration applies only when the current Storage has no ibook.xml
                        // but the retry layout has one for this entry.
                        if (FileCache
                                .isExists(getBookFilePath()) == false
                                && FileCache.isExists(
                                getBookFilePathRetry(books.get(i).getId(), books.get(i).getCsid())) == true) {
                            if (books.get(i).isInBookShelf() == false) {
                                // 旧キャッシュから新しいキャッシュへコピーする
                                String oldCacheDir = mStorage.getCacheDirRetry(books.get(i).getId(), books.get(i).getCsid());
                                String newCacheDir = mStorage.getCacheDir();
                                // The eight cover and XML files are copied from the old directory
                                // to the new one using the device id and the entry's DRM flag, and
                                // then the old directory is deleted.
                                String[] paths = new String[8];
                                paths[0] = "cover.jpg";
                                paths[1] = "cover2.jpg";
                                paths[2] = "ibook.xml";
                                paths[3] = "ibook_hd.xml";
                                paths[4] = "link.xml";
                                paths[5] = "icontent.xml";
                                paths[6] = "pages.xml";
                                paths[7] = "pagelink.xml";
                                for (int k = 0; k < paths.length; k++) {
                                    FileCache.copyFile(oldCacheDir + "/"
                                                    + paths[k], newCacheDir
                                                    + "/" + paths[k],
                                            DeviceUtil.getDeviceId(context),
                                            books.get(i).isDrm());
                                }
                                File file = new File(oldCacheDir);
                                FileUtil.deleteFile(file);
                            } else {
                                // 本棚にある場合は保存先の設定を切り替える
                                Boolean is_sd_card = mSharedPreferences.getBoolean(
                                        "is_sd_card", false);
                                // For a book on the shelf, nothing is copied. Instead the stored
                                // is_sd_card flag is inverted (false becomes true and true becomes
                                // false); transitionToViewer reads the same flag.
                                mSharedPreferences.edit().putBoolean(
                                        "is_sd_card", !is_sd_card).commit();
                            }
                            // After either migration branch, mStorage is pointed at the matched
                            // entry's id and csid.
                            mStorage = new Storage(context,
                                    books.get(i).getId(), books.get(i).getCsid());
                        }
                    }
                    // A book addressed by URL with no history match gets a fresh id from
                    // getNewUrlDirectBookId. Any cache already held under that id is deleted
                    // before the Storage is rebuilt.
                    if (mIsContentsBook == false) {
                        if (isBookExist == false) {
                            // Delete old data first if the new book has the
                            // same ID
                            mBookId = historyBookModel.getNewUrlDirectBookId();
                            BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
                            mStorage = new Storage(context, mBookId, mBookCsid);
                        }
                    }

                    // The viewing Intent carries the original actibook: URL plus the parsed
                    // fields. It is launched later by a dialog or directly, always with request
                    // code 0.
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(url));
                    intent.putExtra("book_id", mBookId);
                    intent.putExtra("book_pass", mPassWord);
                    intent.putExtra("book_csid", mBookCsid);
                    intent.putExtra("userID", mUserID);
                    intent.putExtra("groupID", mUserGroupID);
                    intent.putExtra("author_string", mAuthorString);
                    intent.putExtra("page_no", mPageNo);
                    intent.putExtra("search_keyword", mSearchWord);
                    intent.putExtra("is_contents_book", true);
                    // Looked up only after mBookId and mBookCsid are final, so a book addressed by
                    // URL is found under its history id.
                    final HistoryBook mHistoryBook = historyBookModel
                            .getHistoryBookByBookId(mBookId, mBookCsid);

                    if (!isBookExist) {
                        try {
                            // csid 1 to 4 selects one of four hosts. Any other csid keeps the
                            // first host. The check result is the book's URL; null or "0" stops
                            // with the alert dialog.
                            String authUrl = "https://www.ebook-portal.example/api/authentication";
                            switch (mBookCsid) {
                                case 1:
                                    authUrl = "https://www.ebook-portal.example/api/authentication";
                                    break;
                                case 2:
                                    authUrl = "https://tw.ebook-portal.example/api/authentication";
                                    break;
                                case 3:
                                    authUrl = "https://en.ebook-portal.example/api/authentication";
                                    break;
                                case 4:
                                    authUrl = "https://cn.ebook-portal.example/api/authentication";
                                    break;
                            }
                            String bookUrl = BookClient.checkContentsResult(mBookId,
                                    mPassWord, "1", authUrl);
                            if (bookUrl == null || bookUrl.equals("0")) {
                                showAlertDialog();
                                return true;
                            }
                            mBookUrl = bookUrl;
                        } catch (IOException e) {
                            // 本棚にある本はオフライン起動できる
                            if (mHistoryBook == null || mHistoryBook.isInBookShelf() == false) {
                                isChecking = false;
                                setResult(1013);
                                BookUtil.showOfflineAlert(NewBookRegisterActivity.this);
                            } else {
                                intent.putExtra("book_url", mHistoryBook.getBookUrl());
                                bookAddedDialog(intent);
                            }
                            return true;
                        }

                        intent.putExtra("book_url", mBookUrl);
                    }

                    // DRM is assumed unless a history entry says otherwise, and this flag then
                    // governs both saving and parsing the XML.
                    isDrm = true;
                    if (mHistoryBook != null) {
                        isDrm = mHistoryBook.isDrm();
                    }
                    // 履歴にない書籍は古いキャッシュを削除する
                    if (mHistoryBook == null) {
                        BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
                    }

                    // An empty result is kept when offline, so the reload branches below are
                    // skipped and the flow continues to the later checks.
                    BookReloadResult reloadResult = new BookReloadResult();
                    try {
                        getBookFilePath();
                        if (NetworkUtil.isConnected(context)) {
                            // Reload runs only while online, and getBookFilePath here uses the
                            // final mStorage.
                            reloadResult = BookUtil.reloadBook(context, mStorage, mBookUrl, mBookId, mBookCsid, mAuthorString, getBookFilePath(), mKey);
                        }
                        // The XML is fetched from mBookUrl + "ibook.xml" + mAuthorString. If the
                        // save fails, the file-not-found dialog is shown. Any exception in this
                        // block ends in the alert dialog instead.
                        if (!FileCache.saveXMLFile(getBookFilePath(), mBookUrl
                                        + "ibook.xml"
                                        + mAuthorString, mKey, isDrm)) {
                            showFileNotFoundDialog();
                            return true;
                        }
                    } catch (Exception e) {
                        showAlertDialog();
                        e.printStackTrace();
                        return true;
                    }
                    //ibook.xmlをパースする
                    BookXMLParser bookXMLParser = new BookXMLParser(mBookUrl);
                    // The parsed list is cached in the application's map under mBookId, and its
                    // first entry becomes mBook. An empty or null list ends in the file-not-found
                    // dialog.
                    mBooks = bookXMLParser.parse(getBookFilePath(),
                            mKey, isDrm);
                    if (mBooks == null || mBooks.size() == 0) {
                        //ibook.xmlを解析できない場合
                        showFileNotFoundDialog();
                        return true;
                    }
                    appApplication.getBookListMap().put(mBookId, mBooks);
                    mBook = mBooks.get(0);
                    // An empty total is treated like a missing file.
                    if (!"".equals(mBook.getTotal())) {
                        //ネットワークに接続していない時、すぐ書籍を開くことができない。
                        if (mHistoryBook != null && !mHistoryBook.isHavingDownloadMode() && !NetworkUtil.isConnected(context)) {
                            // A known book without download mode cannot be opened while offline.
                            isChecking = false;
                            setResult(1013);
                            BookUtil.showOfflineAlert(NewBookRegisterActivity.this);
                            return true;
                        } else {
                            // The first branch that matches wins. A new book is registered and
                            // asked about with code 1009. A reloaded sample gets code 1023.
                            // Reloaded contents open at once with code 1015. A history book off
                            // the shelf gets code 1009 again. A book on the shelf gets code 1010.
                            // So an entry that is off the shelf and also had its sample reloaded
                            // gets 1023.
                            if (mHistoryBook == null) {//登録されていない場合は、履歴書籍に登録のダイアログが表示する。
                                if (mIsContentsBook) {
                                    BookRegisterActivity.registBookCount(mBookId, mBookCsid, mPassWord);
                                }
                                intent.putExtra("result_status_code", 1009);
                                bookCheckDialog(intent);
                            } else if (reloadResult.isSampleBookReloaded()) {
                                //サンプルが入った書籍のメッセージ
                                intent.putExtra("result_status_code", 1023);
                                bookAddedDialog(intent);
                            } else if (reloadResult.isContentsReloaded()) {
                                //内容が更新された場合は、そのまま書籍を開く
                                isStartActivity = true;
                                intent.putExtra("result_status_code", 1015);
                                isChecking = false;
                                startActivityForResult(intent, 0);
                            } else if (!mHistoryBook.isInBookShelf()) {
                                //本棚以外の履歴書籍を開くメッセージ
                                mBook.setSpread(mHistoryBook.isSpread());
                                if (mIsContentsBook) {
                                    BookRegisterActivity.registBookCount(mBookId, mBookCsid, mPassWord);
                                }
                                intent.putExtra("result_status_code", 1009);
                                bookCheckDialog(intent);
                            } else {
                                intent.putExtra("result_status_code", 1010);
                                bookAddedDialog(intent);
                            }
                        }
                    } else {
                        showFileNotFoundDialog();
                        return true;
                    }
                    // The WebView never loads an actibook: link itself, whatever the outcome
                    // above.
                    return true;
                } else if (NetworkUtil.isConnected(context)
                        && (url.startsWith("mailto:") || url.startsWith("tel:") || !Uri
                        .parse(checkUrl).getHost()
                        .equals(Uri.parse(url).getHost()))) {
                    // 本棚と本以外のページ（本のリンクがシステムブラウザーで開く）
                    isStartActivity = true;
                    // External links are launched for result. If launching throws, for example
                    // because no app handles the scheme, false lets the WebView try to load the
                    // URL itself.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW",
                                Uri.parse(url));
                        startActivityForResult(intent, 0);
                        return true;
                    } catch (Exception e) {
                        return false;
                    }
                } else {
                    // This branch is reached only while offline. The blank page replaces the link
                    // and the offline alert is shown.
                    if (!NetworkUtil.isConnected(context)) {
                        isChecking = false;
                        setResult(1013);
                        BookUtil.showOfflineAlert(NewBookRegisterActivity.this);

                        view.loadUrl("about:blank");
                        return true;
                    }
                }

            }
            // Same-host http links are loaded into this WebView, and true is returned because the
            // load was started here.
            view.loadUrl(url);
            return true;
        }

        /**
         * 書籍の取得に失敗した時のダイアログ
         */
        private void showFileNotFoundDialog() {
            // The dialog cannot be closed by touching outside it. The key listener returns true
            // for every key, so only OK or back closes it, and both clear isChecking.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(AppInfo
                    .getString("util_book_request_fail_dialog_title"));
            builder.setMessage(AppInfo
                    .getString("util_book_request_fail_dialog_message"));
            builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isChecking = false;
                            dialog.dismiss();
                        }
                    });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        isChecking = false;
                        dialog.dismiss();

                    }
                    return true;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // While offline, every start other than about:blank is redirected to the blank page,
            // and the alert appears only once thanks to mIsDisplaying.
            if (NetworkUtil.isConnected(context) == false) {
                // The blank page starts loading too; it is not loaded again.
                if (!"about:blank".equals(url))
                    mWebView.loadUrl("about:blank");
                if (mIsDisplaying == false) {
                    BookUtil.showOfflineAlert(NewBookRegisterActivity.this.context);
                    mIsDisplaying = true;
                }
            } else {
                // Online, every started URL, including redirects, becomes historyUrl, which
                // onPause saves and the browser button opens.
                historyUrl = url;
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * 戻る・進むボタンの表示を更新する.
         *
         * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView,
         * java.lang.String)
         */
        public void onPageFinished(WebView view, String url) {
            // Each pair shows exactly one view: the active button when history allows that
            // direction, otherwise the inactive image. The progress bar is hidden once loading
            // ends.
            super.onPageFinished(view, url);
            if (mWebView.canGoForward() == true) {
                webview_forwardBtn.setVisibility(View.VISIBLE);
                goForward.setVisibility(View.GONE);
            } else {
                goForward.setVisibility(View.VISIBLE);
                webview_forwardBtn.setVisibility(View.GONE);
            }
            if (mWebView.canGoBack() == true) {
                webview_backBtn.setVisibility(View.VISIBLE);
                goBack.setVisibility(View.GONE);
            } else {
                goBack.setVisibility(View.VISIBLE);
                webview_backBtn.setVisibility(View.GONE);
            }
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            // The error code, description and failing URL are logged as three separate lines.
            DebugUtil.e(TAG, "onReceivedError : " + errorCode);
            DebugUtil.e(TAG, "onReceivedError : " + description);
            DebugUtil.e(TAG, "onReceivedError : " + failingUrl);
            String registUrl = UrlUtil.getCurrentLanguageUrl(
                    "latestbook_regist_url",
                    UrlUtil.getCurrentLanguageForUrl(mSharedPreferences));
            // A failing registration page itself is not loaded again, or the error would repeat.
            if (!registUrl.equals(failingUrl))
                view.loadUrl(registUrl);
        }

    }

    /**
     * Bookファイルの保存先
     *
     * @param bookId    書籍ID
     * @param csid     サイト番号
     * @return ファイルの保存先
     */
    private final String getBookFilePathRetry(String bookId, int csid) {
        // Path of ibook.xml in the retry cache layout for the given id and csid. It is used only
        // to detect a cache that needs migrating.
        return mStorage
                .getCachePathRetry(bookId, csid, "ibook.xml");
    }


    /**
     * Bookファイルの保存先
     *
     * @return ファイルの保存先
     */
    private final String getBookFilePath() {
        // Resolves through whatever mStorage is current, so the same call returns a different path
        // after each reassignment of mStorage.
        return mStorage.getCachePath("ibook.xml");
    }

    /**
     * 登録済み書籍を開くかのダイアログ
     *
     * @param topIndent 書籍を開くIntent
     */
    public void bookAddedDialog(final Intent topIndent) {
        // Yes sets isStartActivity, launches the Intent with request code 0 and then clears
        // isChecking. No and back only dismiss the dialog and clear isChecking, and other keys are
        // consumed.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage(getString(AppInfo
                .getStringIdentifier("util_outer_alert_book_added_dialog_message")));
        alertDialog.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        isStartActivity = true;
                        startActivityForResult(topIndent, 0);
                        isChecking = false;
                    }
                });
        alertDialog.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        isChecking = false;

                    }
                });
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    isChecking = false;

                }
                return true;
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 書籍を確認できない時、表示されるメッセージ
     */
    private void showAlertDialog() {
        // Used when the authentication result is null or "0", and when saving or reloading throws.
        // OK or back clears isChecking.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(AppInfo
                .getStringIdentifier("outer_alert_book_alert_dialog_title")));
        builder.setMessage(getString(AppInfo
                .getStringIdentifier("outer_alert_book_alert_dialog_message")));
        builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        isChecking = false;
                        dialog.dismiss();
                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    isChecking = false;
                    dialog.dismiss();

                }
                return true;
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * 書籍を閉じた後の処理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 0, which every startActivityForResult call in this class uses.
        // 1009 and 1010 ask again before opening the reading flow. 1015 stores the history entry
        // and asks for a reload confirmation.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0) {
            if (resultCode == 1009) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getString(AppInfo.getStringIdentifier("util_outer_alert_view_book_check_dialog_message")));
                dialog.setPositiveButton(AppInfo.getStringIdentifier("util_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The returned Intent is passed on so that showReadingModeSelectDialog can
                        // look up the book by its id and csid.
                        showReadingModeSelectDialog(data);
                    }
                });
                dialog.setNegativeButton(AppInfo.getStringIdentifier("util_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else if (resultCode == 1010) {
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setMessage(getString(AppInfo.getStringIdentifier("util_outer_alert_book_added_dialog_message")));
                dialog.setPositiveButton(AppInfo.getStringIdentifier("util_yes"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showReadingModeSelectDialog(data);
                    }
                });
                dialog.setNegativeButton(AppInfo.getStringIdentifier("util_no"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = dialog.create();
                alertDialog.setCanceledOnTouchOutside(false);
                alertDialog.show();
            } else if (resultCode == 1015) {
                mHistoryBookForReloadConfirmed = HistoryBookModel.getInstance(this).getHistoryBookByBookId(
                        data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
                // This Activity is passed as the BookReloadConfirmable. Its BookReloadConfirmed
                // calls showReadingModeSelectDialog(null), which reuses the entry stored just
                // above.
                BookUtil.showReloadConfirmDialog(this, this);
            }
        }
    }

    /**
     * 書籍を開く時、呼び出しメソッド
     *
     * @param data
     */
    private void showReadingModeSelectDialog(Intent data) {
        // With null data the entry stored earlier is reused. The Storage is rebuilt for that entry
        // before the parse, because getBookFilePath reads the path from mStorage. The first parsed
        // book decides between noCache and downloadModeSelected.
        if (data != null) {
            mHistoryBookForReloadConfirmed = HistoryBookModel.getInstance(this).getHistoryBookByBookId(
                    data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
        }
        mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
        String bookUrl = mHistoryBookForReloadConfirmed.getBookUrl()
                + "ibook.xml"
                + mHistoryBookForReloadConfirmed.getAuthorString();
        BookXMLParser bookXMLParser = new BookXMLParser(bookUrl);
        ArrayList<Book> parsedBooks = bookXMLParser.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()),
                mKey, mHistoryBookForReloadConfirmed.isDrm());
        Book book = parsedBooks.get(0);
        if (book.getIsHavingNoCache()) {
            noCache(book);
        } else {
            downloadModeSelected(book);
        }
    }

    /**
     * 選択されたdownloadの時のメソッド
     *
     * @param book
     */
    public void downloadModeSelected(Book book) {
        // Marks the entry as read with the current time in yyyyMMddHHmmss form and saves it
        // together with the parsed book. Without download mode, it asks online first, and that
        // dialog appears only while connected.
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }
    }

    /**
     * Viewerを始動させる
     *
     * @param myHistoryBook
     */
    private void transitionToViewer(HistoryBook myHistoryBook) {
        // The is_rich preference (default true) picks turn style 1 or 2, and download mode picks
        // view mode 3 or 5. The status bar height is stored in AppInfo before the viewer starts.
        boolean isRich = mSharedPreferences.getBoolean(
                "is_rich", true);
        Viewer viewer = new Viewer(this);
        mStorage = new Storage(this, myHistoryBook.getId(), myHistoryBook.getCsid());
        if (isRich == true) {
            viewer.setTurnStyle(1);
        } else {
            viewer.setTurnStyle(2);
        }
        viewer.setBookUrl(myHistoryBook.getBookUrl());
        viewer.setUserID(myHistoryBook.getUserID());
        viewer.setUserGroupID(myHistoryBook.getUserGroupID());
        viewer.setBookId(myHistoryBook.getId());
        viewer.setBookCsid(myHistoryBook.getCsid());
        viewer.setAuthorString(myHistoryBook.getAuthorString());
        viewer.setIsDrm(myHistoryBook.isDrm());
        viewer.setDownloadCompleted(myHistoryBook.getIsDownloadCompleted());
        viewer.setBookPath(mStorage.getCacheDir());
        if (myHistoryBook.isHavingDownloadMode()) {
            viewer.setViewMode(3);
        } else {
            viewer.setViewMode(5);
        }
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());
        viewer.setIsSpread(myHistoryBook.isSpread());
        int statusBarHeight = WindowUtil.getStatusBarHeight(getWindow());
        AppInfo.setStatusBarHeight(statusBarHeight);
        // The shelf flag and the history-list flag are each written with their own update, and
        // only when they change.
        if (!myHistoryBook.isInBookShelf()) {
            myHistoryBook.setIsInBookShelf(true);
            mHistoryBookModel.updateHistoryBook(myHistoryBook);
        }
        if (!myHistoryBook.isInHistoryList()) {
            myHistoryBook.setIsInHistoryList(true);
            mHistoryBookModel.updateHistoryBook(myHistoryBook);
        }
        try {
            // A Viewer_Exception is only printed, and the cache cleanup below still runs.
            viewer.start();
        } catch (Viewer_Exception e) {
            e.printStackTrace();
        }
        Boolean is_sd_card = mSharedPreferences.getBoolean(
                "is_sd_card", false);
        // When online, a background thread deletes cached files for the book. The final argument
        // is 0 when is_sd_card is false and 1 when it is true.
        if (NetworkUtil.isConnected(getApplicationContext())) {
            if (is_sd_card == false) {
                new Thread() {
                    public void run() {
                        BookUtil.deleteCacheFileOfBook(NewBookRegisterActivity.this, mStorage, myHistoryBook.getId(), myHistoryBook.getCsid(), 0);
                    }
                }.start();
            } else if (is_sd_card == true) {
                new Thread() {
                    public void run() {
                        BookUtil.deleteCacheFileOfBook(NewBookRegisterActivity.this, mStorage, myHistoryBook.getId(), myHistoryBook.getCsid(), 1);
                    }
                }.start();
            }
        }
    }

    /**
     * online読みの選択ボタンが押された後のダイアログ
     *
     * @param historyBook
     */
    public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
        // Shows the dialog only while connected. When offline, nothing is shown and the viewer is
        // not started. OK goes to transitionToViewer.
        if (NetworkUtil.isConnected(getApplicationContext())) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage(AppInfo
                    .getStringIdentifier("util_outer_alert_addbook_at_online"));
            alertDialog.setPositiveButton(AppInfo
                            .getStringIdentifier("util_ok"),
                    new android.content.DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            transitionToViewer(historyBook);
                        }
                    });
            AlertDialog dialog = alertDialog.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    /**
     * 書籍には、キャッシュデータがない場合、呼ばれるメソッド
     *
     * @param book
     */
    public void noCache(Book book) {
        // Same as downloadModeSelected except that setHistoryBookData receives false as its third
        // argument.
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil
                .getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book,
                false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
            showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
        } else {
            transitionToViewer(mHistoryBookForReloadConfirmed);
        }

    }

    /**
     * Bookファイルの保存先
     *
     * @param bookId 書籍ID
     * @return ファイルの保存先
     */
    private final String getBookFilePath(String bookId) {
        // The path comes from mStorage, which showReadingModeSelectDialog points at this book
        // immediately before calling.
        return mStorage.getCachePath("ibook.xml");
    }

    /**
     * 書籍DBに登録する
     * 本棚画面に表示されるときに使う
     *
     * @param bookId                    書籍ID
     * @param csid                     サイト番号
     * @param passWord                 バスワード
     * @param userID                   userID
     * @param userGroupID              groupID
     * @param url                      書籍URL
     * @param book                     書籍データ
     * @param readed                   未使用
     */
    public void registHistoryBook(String bookId, int csid, String passWord,
                                  String userID, String userGroupID, String url, Book book,
                                  Boolean readed) {
        // Builds a new entry from the arguments and the parsed book. The author string and DRM
        // flag come from the fields. The entry is placed on the first shelf group with room,
        // marked as on the shelf and not in the history list, and written with
        // insertOrUpdateHistoryBook.
        HistoryBookModel historyBookModel = HistoryBookModel
                .getInstance(context);
        HistoryBook historyBook = new HistoryBook();
        historyBook.setId(bookId);
        historyBook.setCsid(csid);
        historyBook.setPassword(passWord);
        historyBook.setUserID(userID);
        historyBook.setUserGroupID(userGroupID);
        historyBook.setBookUrl(url);
        historyBook.setAuthorString(mAuthorString);
        historyBook.setAuthVersion(book.getAuthVersion());
        historyBook.setName(book.getName());
        historyBook.setTitle(book.getTitle());
        historyBook.setTotal(book.getTotal());
        historyBook.setToright(book.getToRight());
        historyBook.setCover(book.getCover());
        // A null W or H value is stored as an empty string, and any other value as its toString.
        if (book.getW() == null) {
            historyBook.setW("");
        } else {
            historyBook.setW(book.getW().toString());
        }
        if (book.getH() == null) {
            historyBook.setH("");
        } else {
            historyBook.setH(book.getH().toString());
        }
        historyBook.setDivW(book.getDivW());
        historyBook.setDivH(book.getDivH());
        historyBook.setXmlkey(book.getXmlkey());
        historyBook.setIsDrm(isDrm);
        historyBook.setBookMusicFileName(book.getBookMusicFileName());
        historyBook.setZooms(book.getZooms());
        historyBook.setParsingDiv(book.getIsParsingDiv());
        historyBook.setParsingStep(book.getIsParsingStep());
        historyBook.setParsedError(book.getIsParsedError());
        historyBook.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
        historyBook.setHavingCover(book.getIsHavingCover());
        historyBook.setToLeft(book.getIsToLeft());
        historyBook.setHavingDownloadMode(book.getIsHavingDownloadMode());
        historyBook.setHavingNoCache(book.getIsHavingNoCache());
        historyBook.setReaded(false);
        historyBook.setBookGroupId(findBookShelfNoToAddBook(historyBookModel));
        historyBook.setHistory_date(TimeUtil
                .getCurrentTime("yyyyMMddHHmmss"));
        historyBook.setIsInBookShelf(true);
        historyBook.setIsInHistoryList(false);
        historyBook.setSpread(book.getIsSpread());

        try {
            // A failed insert is only printed, and the caller goes on to show its dialog.
            historyBookModel.insertOrUpdateHistoryBook(historyBook);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 本棚画面に登録するとき該当の本が登録される本棚を返す.
     *
     * @param historyBookModel history book model.
     * @return history book group no.
     */
    public int findBookShelfNoToAddBook(HistoryBookModel historyBookModel) {
        // Returns the first group from 0 to 2 that holds fewer than 60 books. For example, sizes
        // 60, 12 and 0 give 1. When all three hold 60 or more, it returns -1.
        int bookGroupId = -1;
        ArrayList<HistoryBook> oneGroupBooks;
        for (int i = 0; i < 3; i++) {
            oneGroupBooks = historyBookModel.getHistoryBooksInBookShelf(i);
            if (oneGroupBooks.size() < 60) {
                bookGroupId = i;
                break;
            }
        }
        return bookGroupId;
    }

    /**
     * 書籍を登録し、閲覧するかのダイアログを表示する
     *
     * @param topIntent 書籍を開くIntent
     */
    public void bookCheckDialog(final Intent topIntent) {
        // Registration happens before the question, so the book stays on the shelf even if the
        // user answers No. Yes launches with request code 0, and every exit clears isChecking.
        registHistoryBook(mBookId, mBookCsid, mPassWord, mUserID, mUserGroupID,
                mBookUrl, mBook, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                context);
        builder.setMessage(getString(AppInfo
                .getStringIdentifier("util_outer_alert_view_book_check_dialog_message")));
        builder.setPositiveButton(AppInfo.getStringIdentifier("util_yes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {

                        isStartActivity = true;
                        startActivityForResult(topIntent, 0);
                        isChecking = false;
                    }
                });
        builder.setNegativeButton(AppInfo.getStringIdentifier("util_no"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        isChecking = false;

                    }
                });
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    isChecking = false;

                }
                return true;
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * ReloadConfirmedメソッド.
     *
     */
    @Override
    public void BookReloadConfirmed() {
        // Passing null makes showReadingModeSelectDialog reuse mHistoryBookForReloadConfirmed, so
        // that field must already be set.
        showReadingModeSelectDialog(null);
    }

    /**
     * 本棚画面へ戻るブロードキャストを受け取る.
     */
    public class BookShelfBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // On the bookshelf action, the receiver opens BookShelfActivity and closes this
            // screen. Other actions are ignored.
            if (intent.getAction().equals("com.dalvivo.actibook.bookshelf")) {
                startActivity(new Intent(NewBookRegisterActivity.this,
                        BookShelfActivity.class));
                finish();
            }
        }

    }
}
