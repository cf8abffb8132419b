/*
 * Holds process-wide state: the Application instance published through a static getter, per-book
 * caches of books, links, page links, contents and pages keyed by string, a shared MediaState, and
 * several public static flags. onCreate stores the instance and then builds every map and the
 * MediaState. Until the system has created the Application, getInstance returns null and the
 * getters return null. The getters hand out the live maps and MediaState, so all callers share and
 * change the same objects.
 */
package com.dalvivo.actibook.application;

import android.app.Application;
import android.content.res.Configuration;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.dalvivo.actibook.bgm.util.BgmIntents;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * アプリケーションクラス
 */
public class AppApplication extends Application {
    /**
     * インスタンス
     */
    private static AppApplication mInstance;
    /**
     * 特定のBookのLinkListを保持するマップ変数
     */
    private Map<String, ArrayList<Link>> mLinkListMap;
    /**
     * 特定のBookのPageLinkListを保持するマップ変数
     */
    private Map<String, ArrayList<PageLink>> mPageLinkListMap;
    /**
     * 特定のBookのContentListを保持するマップ変数
     */
    private Map<String, ArrayList<Content>> mContentListMap;
    /**
     * 特定のBookのPageListを保持するマップ変数
     */
    private Map<String, ArrayList<Page>> mPagesListMap;
    /**
     * 全Bookを保持するマップ変数
     */
    private Map<String, ArrayList<Book>> mBookListMap;

    /**
     * ネットワーク状態
     */
    public static int mNetWorkState;
    /**
     * ページ番号
     */
    public static int mPageNo;
    /**
     * These statics live for the whole process, not per Activity. deviceKey starts empty, notice
     * starts as "OFF" and BookType starts at 0.
     */
    public static String deviceKey = "";
    public static boolean isTask;
    public static boolean selectStatus;
    public static boolean isShowTip;
    public static String notice = "OFF";
    public static int BookType = 0;

    private MediaState mediaState;

    public static synchronized AppApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The instance is published first, and initData then fills in the caches within the same
        // onCreate call.
        mInstance = this;
        initData();
    }

    /**
     * データ初期化.<br />
     */
    private void initData() {
        // BGM初期化
        BgmIntents.BGM_SERVICE_NAME = getPackageName();
        // The BGM service name is set to this app's package name before the caches are created.
        // Each map starts empty, and other code fills it per book key.
        mBookListMap = new HashMap<String, ArrayList<Book>>();
        mLinkListMap = new HashMap<String, ArrayList<Link>>();
        mPageLinkListMap = new HashMap<String, ArrayList<PageLink>>();
        mContentListMap = new HashMap<String, ArrayList<Content>>();
        mPagesListMap = new HashMap<String, ArrayList<Page>>();
        mediaState=new MediaState();
        // Network state is read once at startup. The static value changes only when other code
        // writes to it.
        mNetWorkState = NetworkUtil.getNetworkState(AppApplication.this);

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * 全ブックリストを取得するメソッド.<br />
     * @return Map　[Book]
     */
    public Map<String, ArrayList<Book>> getBookListMap() {
        // Returns the live map, not a copy, so a change made by one caller is seen by every other
        // caller.
        return mBookListMap;
    }

    /**
     * 特定のBookに属するリンクリストを取得するメソッド.<br />
     * @return Map　[Link]
     */
    public Map<String, ArrayList<Link>> getLinkListMap() {
        return mLinkListMap;
    }

    public Map<String, ArrayList<PageLink>> getPageLinkListMap() {
        return mPageLinkListMap;
    }

    /**
     * 特定のBookに属するコンテンツリストを取得するメソッド.<br />
     * @return Map　[Content]
     */
    public Map<String, ArrayList<Content>> getContentListMap() {
        return mContentListMap;
    }

    /**
     * 特定のBookに属するページリストを取得するメソッド.<br />
     * @return Map　[Page]
     */
    public Map<String, ArrayList<Page>> getPagesListMap() {
        return mPagesListMap;
    }

    public MediaState getMediaState() {
        return mediaState;
    }

    /**
     * Delegates to the shared MediaState, which exists only after onCreate has run.
     */
    public int getState(){
        return mediaState.getState();
    }
}
