/*
 * Base screen for reading one book. It loads the book, contents, pages and link descriptions from
 * XML, and keeps reading state in the shared ViewerState `mState`. Page drawing and page turning
 * are left to subclasses through abstract methods. A subclass calls beginOnCreate, builds its
 * views, then calls endOnCreate, and it wraps its own configuration-change work between
 * beginOnConfigurationChanged and endOnConfigurationChanged. Page tiles, music and videos are
 * fetched through download managers held in `mState`, and results arrive through the downloadable
 * callbacks implemented here. Child screens are started for result with request code 0, and
 * onActivityResult handles their result codes; music is driven through BgmUtil and the
 * application's MediaState.
 */
package com.dalvivo.actibook.activity.viewer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.broadcast.BgmBroadcastReceiver;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.LinkMusic;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.ViewConfigHelper;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageMusicDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.asynctask2.BGMDownloadTask2;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.service.interfaces.CollectiveFileDownloadable;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.service.interfaces.VideoDownloadable;
import com.dalvivo.actibook.util.AppUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;
import com.dalvivo.actibook.viewer.bookmark.BookmarkListActivity;
import com.dalvivo.actibook.viewer.help.HelpActivity;
import com.dalvivo.actibook.viewer.index.IndexListActivity;
import com.dalvivo.actibook.viewer.index.ThumbnailListActivity;
import com.dalvivo.actibook.viewer.linklist.LinkListActivity;
import com.dalvivo.actibook.viewer.movie.MovieAreasView;
import com.dalvivo.actibook.viewer.movie.PageEmbedVideoView;
import com.dalvivo.actibook.viewer.movie.PageMovieView;
import com.dalvivo.actibook.viewer.paint.PaintActivity;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseViewerActivity extends ActiBookBaseActivity implements GestureDetector.OnGestureListener,
    GestureDetector.OnDoubleTapListener, PageBitmapDownloadable, DetailPageBitmapDownloadable,
    HDPageBitmapDownloadable, BGMDownloadable, VideoDownloadable, CollectiveFileDownloadable,
    PageMusicDownloadable {

    private final String TAG = "BaseViewerActivity";

    /**
     * Touch start point exposed to subclasses and views; this class only creates it and never
     * reads it.
     */
    public PointF mStart = new PointF();

    /**
     * Static, so every viewer instance shares the last AudioManager fetched in
     * getIntentInfoOnCreate.
     */
    public static AudioManager mAudioMgr;
    /**
     * Static flag set to true whenever the video player screen is launched; nothing in this class
     * sets it back to false.
     */
    public static boolean mIsVideoPlay;
    protected float pinchOutLevel = 1.0f;

    protected int mViewerMode = 0;

    /**
     * Image view of the page on screen. onConfigurationChanged reads its scale,
     * endOnConfigurationChanged rescales it, and cleanAll and transitionToPaint clear its
     * drawable.
     */
    public BaseImageView mCurrentPageView = null;

    public MovieAreasView mMovieAreasView;

    public TextHighLightAreasView mTextHighLightAreasView;

    public PageLinkAreasView mPageLinkAreasView;

    /**
     * Page view kept from the previous page; cleanAll clears its drawable.
     */
    protected SlidePageView mPreviousPageView = null;

    /**
     * Pen overlay bitmaps: one for single-page display and a left and right pair for spreads.
     * cleanPaintBitmap recycles all three and sets them to null, so a bitmap taken from here must
     * not be drawn after that call.
     */
    protected Bitmap mCurrentPenBitmap = null;
    protected Bitmap mLeftPenBitmap = null;
    protected Bitmap mRightPenBitmap = null;
    /**
     * Last page number handled, updated by turnPage and at the end of onResume.
     */
    public int mPreviousPageNo = 1;

    protected AppApplication application;
    protected Context context;
    private BgmBroadcastReceiver bgmBroadcastReceiver;
    /**
     * Becomes true only from the intent extra (when present) or from
     * onCollectiveDownloadCompleted; it gates video playback and restarting the collective
     * download.
     */
    public boolean mIsAllDownloadCompleted = false;
    /**
     * Snapshot of the same intent extra, but always overwritten; it is used as a condition for
     * queueing tile downloads right away.
     */
    private boolean mIsDownloadCompleted = false;

    /**
     * Reading state shared with subclasses and views: book data, page numbers, orientation, spread
     * mode and all download managers.
     */
    public ViewerState mState = new ViewerState();

    protected GestureDetector gestureDetector;
    protected BookmarkModel bookmarkModel;
    public MapLogManager mapLogManager;

    /**
     * Set true in onStop and false in onStart; exposed through isStop().
     */
    protected boolean isStop;
    protected LinkMusic currentLinkMusic;
    /**
     * Book music file name; onStart and bgmDownloaded turn it into a cache system path. Its value
     * is set outside this class.
     */
    public String mBookMusicFileName;
    private String mBookMusicPath;
    private int mBookMusicPos;
    private String mPageMusicPath;
    private int mPageMusicPos;
    protected boolean linkMusicPlayState;

    /**
     * Cleared on every turnPage; this class never sets it to true.
     */
    protected boolean isNeedUpdateTime;

    private NetBroadcastReceiver netBroadcastReceiver;

    /**
     * Remembers that a menu-key press was consumed, so repeated ACTION_DOWN events are ignored
     * until ACTION_UP.
     */
    private boolean mIsPressedMenuKey = false;

    /**
     * When set, onStart shows the file-not-found dialog and skips the rest of its setup.
     */
    protected boolean mIsError = false;

    protected MusicBar mMusicBar;

    /**
     * Settings dialog kept so onPause and the settings handlers can dismiss it.
     */
    private AlertDialog mConfigDialog;

    /**
     * Set to true just before opening a child screen so that onPause leaves music playing;
     * onActivityResult clears it first thing.
     */
    private boolean isPlayBgm;

    /**
     * While true, startPageMusicIfMusicExists returns at once, so page music never interrupts
     * page-link music.
     */
    public boolean mIsPageLinkMusicPlaying = false;

    public BaseViewerActivity() {
        super();
    }

    /**
     * Short class name of the screen that opened the viewer; it falls back to "BookShelfActivity".
     */
    private String mCalledClassName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order here is: first the application media state is reset, then the local BGM
        // receiver and the system connectivity receiver are registered.
        super.onCreate(savedInstanceState);
        Log.i("BaseViewerActivity", "onCreate");

        // The BGM receiver is local, the network one takes system broadcasts; onDestroy drops both.
        context = getApplicationContext();
        application = (AppApplication) getApplication();
        // Resets the application-wide media state so that state left by an earlier viewer does not
        // carry over.
        application.getMediaState().reset();

        bgmBroadcastReceiver = new BgmBroadcastReceiver();
        // The BGM receiver shares the same MediaState object that the music bar later reads.
        bgmBroadcastReceiver.setBgmState(application.getMediaState());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.dalvivo.actibook.updateui");
        LocalBroadcastManager.getInstance(this).registerReceiver(bgmBroadcastReceiver, intentFilter);

        netBroadcastReceiver = new NetBroadcastReceiver();
        IntentFilter networkIntentFilter = new IntentFilter();
        networkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(netBroadcastReceiver, networkIntentFilter);

    }

    /**
     * Copies every launch extra into `mState` and the fields; onNewIntent and beginOnCreate call
     * it. Missing extras fall back to the defaults passed here (false, 1, 0, or null for strings).
     */
    private void getIntentInfoOnCreate(Intent intent) {
        mCalledClassName = intent.getStringExtra("BookShelfActivity");
        // Keeps only the part after the last dot when the name contains "activity". For example,
        // "a.b.activity.ShelfActivity" becomes "ShelfActivity"; a null or other value becomes
        // "BookShelfActivity".
        if(mCalledClassName != null && mCalledClassName.contains("activity")) {
            mCalledClassName = mCalledClassName.substring( mCalledClassName.lastIndexOf(".")+1);
        }else {
            mCalledClassName = "BookShelfActivity";
        }

        mState.mIsConfigView = intent.getBooleanExtra("is_config_view", false);
        mState.mIsVisibleMenu = intent.getBooleanExtra("is_display_menu", false);
        mState.mBookId = intent.getStringExtra("book_id");
        mState.mBookCsid = intent.getIntExtra("book_csid", 1);
        mState.mIsDownloadMode = intent.getBooleanExtra("is_download_mode", false);

        // A missing book path becomes an empty string, so a Storage object is always built.
        String bookPath = intent.getStringExtra("book_path");
        if (bookPath == null)
            bookPath = "";
        mState.mStorage = new Storage(bookPath);
        mState.mBookUrl = intent.getStringExtra("book_url");
        // Calls mState.init and reads the "is_sd_card" preference. The check further down then
        // forces mIsSDCard to false when no SD card is mounted.
        initViewerState();

        userID = intent.getStringExtra("userID");
        groupID = intent.getStringExtra("groupID");
        mState.mDisplayId = intent.getIntExtra("index", 0);

        // This field changes only when the extra is present; otherwise it keeps its earlier value,
        // which matters when onNewIntent reuses the instance.
        if (intent.hasExtra("is_download_completed")) {
            mIsAllDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);
        }

        mIsDownloadCompleted = intent.getBooleanExtra("is_download_completed", false);
        mState.mAuthorString = intent.getStringExtra("author_string");
        mState.mIsDrm = intent.getBooleanExtra("is_drm", false);

        // The display info is built with the status bar height so that layout math can subtract
        // it.
        mState.mDisplayInfo = new DisplayInfo(BaseViewerActivity.this, AppInfo.getStatusBarHeight());

        mAudioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // A fresh map per intent; it holds page numbers whose video is being downloaded and is
        // checked for result code 1007.
        mVideoDownloadingHash = new HashMap<Integer, Boolean>();

        if (!StorageUtil.isSDCardMounted()) {
            mState.mIsSDCard = false;
        }

        // Spread mode comes from the intent, while the rich turn style comes from the default
        // preferences written by updateViewConfig.
        mState.mIsSpread = intent.getBooleanExtra("is_spread", false);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mState.mIsRich = sharedPreferences.getBoolean("is_rich", false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Clears BGM and the media state before rereading the intent, so music from the previous
        // book stops. beginOnCreate is not run again here.
        super.onNewIntent(intent);
        BgmUtil.clear(context);
        application.getMediaState().reset();
        getIntentInfoOnCreate(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        DebugUtil.i(TAG, "onRestart");
    }

    @Override
    public void onStart() {
        Log.i("BaseViewerActivity", "onStart");
        super.onStart();
        isStop = false;

        // After a load error the dialog's OK button finishes the activity, so none of the setup
        // below runs.
        if (mIsError) {
            showFileNotFoundDialog();
            return;
        }

        // Recomputed on each start because `mBookMusicFileName` can be set after onCreate.
        mBookMusicPath = FileCache.replaceSystemFileName(mState.mStorage
                .getCacheSystemPath(mBookMusicFileName));
        // A static flag shared by all viewers; download callbacks ignore results while it is true,
        // and stopDownloadTasks sets it.
        ViewerState.mIsStopped = false;

        bookmarkModel = BookmarkModel.getInstance(this);
        // Reloads the bookmarks for this book id and csid each time the screen becomes visible, so
        // edits made in the bookmark list appear.
        mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId, mState.mBookCsid);

        setDownloadProgressBar();

        if(mState.mIsVisibleMenu){
            displayOrHideMenuAndNavigation();
        }

        // Defaults to 0 when there is no music bar or no state yet. State 3 is the value onPause
        // stores after pausing, so the bar is shown as paused.
        int mediaState = 0;
        if (mMusicBar != null && mMusicBar.getBgmState() != null){
            mediaState = mMusicBar.getBgmState().getState();
        }
        if (mediaState == 3){
            mMusicBar.onPause();
        }
    }

    /**
     * First half of subclass setup. It clears static search state, reads the intent, and parses
     * ibook.xml (SD and HD variants), icontent.xml and pages.xml. It then sets the page count and
     * bitmap options, starts the map log manager, applies a search word or start page, and clamps
     * the page index. A subclass must call this before building views and before endOnCreate.
     */
    protected void beginOnCreate(Intent intent) {
        // Static search results in TextSearchActivity are cleared so that earlier results do not
        // show for this book; -1 means no result is chosen.
        TextSearchActivity.matchTexts.clear();
        TextSearchActivity.searchWordText = null;
        TextSearchActivity.choiceText = -1;
        // This activity is its own gesture listener, so the callbacks at the end of the class
        // receive the events.
        gestureDetector = new GestureDetector(this, this);

        getIntentInfoOnCreate(intent);
        Log.d(TAG, "beginOnCreate");
        // Local cache files for the SD and HD book descriptions; each parser gets the local path
        // together with the remote URL.
        String localBookPath = mState.mStorage.getCachePath("ibook.xml");
        String localHDBookPath = mState.mStorage.getCachePath("ibook_hd.xml");

        // Remote URLs are built as book URL + file name + the author string appended as a suffix.
        // The same pattern is used for every file in this class.
        String bookXmlPath = mState.mBookUrl + "ibook.xml"
                + mState.mAuthorString;

        BookXMLParser bookXMLParser = new BookXMLParser(bookXmlPath);
        ArrayList<Book> books = bookXMLParser.parse(localBookPath, mState.mKey, mState.mIsDrm);
        if (books != null && books.size() > 0) {
            mState.mBook = books.get(0);
            mState.mBook.setId(mState.mBookId);
            // Caches the parsed book list in the application under the book id.
            application.getBookListMap().put(mState.mBookId, books);
        }

        String hdBookXmlPath = mState.mBookUrl + "ipad/ibook.xml"
                + mState.mAuthorString;

        BookXMLParser hdBookXMLParser = new BookXMLParser(hdBookXmlPath);
        ArrayList<Book> hdBooks = hdBookXMLParser
                .parse(localHDBookPath, mState.mKey, mState.mIsDrm);
        // When the HD description is missing or empty, an empty Book is used. This way mHDBook is
        // never null for the later calls to getZoomhdFolder, getDivH and getDivW.
        if (hdBooks != null && hdBooks.size() != 0) {
            mState.mHDBook = hdBooks.get(0);
        } else {
            mState.mHDBook = new Book();
        }
        mState.mHDBook.setId(mState.mBookId);


        // Tile grid sizes for HD and SD zoom images; the "ByOldMethod" download paths read them as
        // [rows, columns].
        mState.mHDDivPerPageArray = ViewerUtil.calculateHDImageCount(mState.mHDBook);
        mState.mSDDivPerPageArray = ViewerUtil.calculateSDImageCount(mState.mBook);
        // Depends on the two grid arrays set just above, so it must stay after them.
        mState.initPageSize();

        // Contents are parsed once per book id and then reused from the application map by later
        // viewers.
        Map<String, ArrayList<Content>> contentsListMap = application.getContentListMap();
        if (contentsListMap.containsKey(mState.mBookId)) {
            contents = contentsListMap.get(mState.mBookId);
        }

        if (contents == null) {
            String contentXmlPath = mState.mBookUrl + "icontent.xml"
                    + mState.mAuthorString;
            ContentXMLParser contentXMLParser = new ContentXMLParser(contentXmlPath);
            String localContentPath = StorageUtil.getCachePath(mState.mBookId, mState.mBookCsid,
                    "icontent.xml", BaseViewerActivity.this);
            contents = contentXMLParser.parse(localContentPath, mState.mKey, mState.mIsDrm);

            contentsListMap.put(mState.mBookId, contents);
        }

        // Parallel arrays of titles and target pages, handed to the index and search screens.
        mContentTitles = new String[contents.size()];
        mContentDestPages = new int[contents.size()];

        for (int i = 0; i < contents.size(); i++) {
            mContentTitles[i] = contents.get(i).getTitle();
            mContentDestPages[i] = contents.get(i).getDestPage();
        }

        // Pages are cached per book id; an empty cached list is parsed again.
        Map<String, ArrayList<Page>> pagessMap = ((AppApplication) getApplication()).getPagesListMap();
        if (contentsListMap.containsKey(mState.mBookId)) {
            pages = pagessMap.get(mState.mBookId);
        }

        if (pages == null || pages.size() == 0) {
            String pagesXmlPath = mState.mBookUrl + "pages.xml"
                    + mState.mAuthorString;
            PagesXMLParser pagesXMLParser = new PagesXMLParser(pagesXmlPath);
            String localPagesPath = StorageUtil.getCachePath(mState.mBookId, mState.mBookCsid,
                    "pages.xml", BaseViewerActivity.this);
            pages = pagesXMLParser.parse(localPagesPath, mState.mKey, mState.mIsDrm);

            pagessMap.put(mState.mBookId, pages);
        }
        // `mState` gets the same list that the video and music lookups here iterate over.
        mState.setPages(pages);

        // Page count is the book's "total" attribute; a non-numeric value makes parseInt throw
        // NumberFormatException.
        mState.mPageCount = Integer.parseInt(mState.mBook.getTotal());
        // RGB_565 uses 2 bytes per pixel instead of 4, which halves memory for page bitmaps;
        // inPurgeable lets the system free pixel data.
        mState.mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
        mState.mOpt.inPurgeable = true;

        // -1 means no start page was requested.
        int page = intent.getIntExtra("page_no", -1);
        searchWord = intent.getStringExtra("search_keyword");

        // Releases the previous log manager before replacing it, since this method can run more
        // than once in the activity's life.
        if (mapLogManager != null) {
            mapLogManager.release();
        }
        // The second argument is false when this viewer was restarted by a settings change.
        mapLogManager = new MapLogManager(this, !mState.mIsConfigView, mState.mBookUrl, true);
        if (!mState.mIsConfigView) {
            // Open-book events are logged only when the log destination equals 117.
            if (mState.getLogDestination() == 117) {
                mapLogManager.trackOpenBookEvent(mState, userID, groupID);
            }
        }

        // Without a search word, a non-negative page_no sets the page. A search word applies only
        // when the book has the search tool.
        if (searchWord == null || searchWord.equals("")) {
            if (page >= 0) {
                mState.mDisplayId = page;
            }
        } else {
            if (mState.mBook.isSearchTool()) {
                TextSearchActivity.searchWordText = searchWord;
                if (page < 0) {
                    // A search word with no page opens the search screen directly, with
                    // force_search set.
                    transitionToTextSearch(true);
                } else {
                    mState.mDisplayId = page;
                    if (!mState.mIsConfigView) {
                        if (mState.getLogDestination() == 117) {
                            mapLogManager.trackSearchEvent(mState.mBookUrl, mState.mBook.getHL(),
                                    searchWord);
                        }
                    }
                    // Runs the search synchronously over every page's text file before the first
                    // page is shown; results fill TextSearchActivity.matchTexts.
                    doSearch();
                    if (!mState.mIsConfigView) {
                        if (mState.getLogDestination() == 117) {
                            mapLogManager.trackTurnPageAfterSearchEvent(mState.mBookUrl,
                                    mState.mBook.getHL(), searchWord, mState.getCurrentPageNo());
                        }
                    }
                }
            }
        }
        // Clamps the page: mDisplayId is zero-based (getNextPageNo passes mDisplayId + 1). For
        // example, with 10 pages and page 12 requested, it becomes 9, the last page; negative
        // values become 0.
        if (mState.getCurrentPageNo() > mState.mPageCount) {
            mState.mDisplayId = mState.mPageCount - 1;
        } else {
            if (mState.mDisplayId < 0) {
                mState.mDisplayId = 0;
            }
        }
        if (!mState.mIsConfigView) {
            trackTurnPageEvent(mState.getCurrentPageNo());
        }
        // The config-view flag applies to one load only; it is cleared so later page turns are
        // logged.
        mState.mIsConfigView = false;
    }

    /**
     * Second half of subclass setup, run after the layout exists. It looks up the bars and overlay
     * views by id, then may open the video player and start page music. Next it draws the page,
     * shows the video-download dialog on page 1, and downloads book music if the file is missing.
     */
    protected void endOnCreate() {
        initNavigationBar();
        initMenuBar();
        initMusicBar();
        initPageLinkAreasView();
        initPageMovieAreasView();
        initTextHightLightAreasView();
        // Page number -1 means "no downloaded video on this page or spread", so the player is
        // opened only for real video pages.
        int videoPage = getVideoPageNoIfVideoExists(mState.getCurrentPageNo(), -1);
        if (videoPage > -1) {
            transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
        }
        startPageMusicIfMusicExists(mState.getCurrentPageNo(), -1);

        // The page is drawn before the overlay views scroll, because they align with the displayed
        // page.
        showCurrentPage();
        mTextHighLightAreasView.scrollTextHighLight();
        mPageLinkAreasView.scrollPageLink();
        mMovieAreasView.scrollPageMovie();

        // The dialog appears only on page 1, only if the book has videos, and only if the full
        // download has not finished. It chooses the no-storage dialog when neither internal
        // storage nor an SD card is available.
        if (getVideoCount() > 0 && mState.getCurrentPageNo() == 1 && !mIsAllDownloadCompleted) {
            if (!mState.mStorage.isExistInternalStorage() && !StorageUtil.isSDCardMounted()) {
                showDialog(VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG);
            } else {
                showDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
                // Remembered so that result code 1007 can show this dialog again on page 1.
                mIsVideoDownloadExistisDialog = true;
            }
        }
        String bookMusicPath = mState.getBookMusicPath();
        File bookMusicFile = new File(bookMusicPath);
        if (!bookMusicFile.exists()) {
            // A new cached thread pool is created for each call; bgmDownloaded receives the
            // result.
            BGMDownloadTask2 bgmDownloadTask = new BGMDownloadTask2(this, false, mState);
            bgmDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    /**
     * Run by subclasses before they rebuild views after a rotation. It refreshes display metrics,
     * tells the movie view, and clears the old main layout's views.
     */
    public void beginOnConfigurationChanged() {
        DebugUtil.i(TAG, "beginOnConfigurationChanged...");

        mState.mDisplayInfo = new DisplayInfo(BaseViewerActivity.this, AppInfo.getStatusBarHeight());
        mMovieAreasView.onConfigurationChanged();
        ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
        System.gc();
    }

    public boolean isStop() {
        return isStop;
    }

    /**
     * Run after the subclass has new views. It reinitialises the overlays and bars, redraws the
     * page, and restores zoom, overlays, bookmark and progress bar.
     */
    public void endOnConfigurationChanged() {
        DebugUtil.i(TAG, "endOnConfigurationChanged...");

        mPageLinkAreasView.init(BaseViewerActivity.this, mState.mIsDownloadMode);
        initPageMovieAreasView();
        mTextHighLightAreasView.init(BaseViewerActivity.this);
        initNavigationBar();
        initMusicBar();
        showCurrentPage();
        setDownloadProgressBar();
        displayOrHideMenuAndNavigation();

        // Restores relative zoom. For example, a saved scale of 3.0 with a new default of 1.5
        // scales the page by 2.0 around its centre. A saved value of 0 means it was at minimum
        // scale and is skipped.
        if ((mState.mPrePostScale != 0.0f) && (getDefaultPostScale(mState.mPageSize) < mState.mPrePostScale)) {
            mCurrentPageView.postScaleOriginCenter(mState.mPrePostScale / getDefaultPostScale(mState.mPageSize));
            mState.mPrePostScale = 0.0f;
        }
        mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
        mMovieAreasView.displayMovie(mState.getCurrentPageNo(), true);
        mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);
        // Replays the bookmark ribbon after 400 ms unless transitionToPaint turned off mShowMarks.
        // The flag is set back to true at the end of this method.
        if (mState.isBookmarked() && mState.mShowMarks) {
            showBookmark(400);
        }
        resetDownloadProgressBar();
        mState.mShowMarks = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        return super.onTouchEvent(event);
    }

    /**
     * Called from getIntentInfoOnCreate after the Storage is set. It rebuilds the display info and
     * reloads the SD-card preference.
     */
    public void initViewerState() {
        mState.init(this);
        mState.mDisplayInfo = new DisplayInfo(BaseViewerActivity.this, AppInfo.getStatusBarHeight());
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        mState.mIsSDCard = sharedPreferences.getBoolean("is_sd_card", false);

    }

    private void initPageLinkAreasView() {
        mPageLinkAreasView = new PageLinkAreasView(this);
        mPageLinkAreasView.init(BaseViewerActivity.this, mState.mIsDownloadMode);
    }

    /**
     * Removes the old movie view first so that its playback and drawing cache are released. It
     * then looks up the new one by id and registers it for network-change notifications.
     */
    private void initPageMovieAreasView() {
        if (mMovieAreasView != null) {
            mMovieAreasView.hidePageMovie();
            mMovieAreasView.destroyDrawingCache();
            mMovieAreasView = null;
        }
        mMovieAreasView = (MovieAreasView) findViewById(AppInfo.getIdIdentifier("VideoViews"));
        mMovieAreasView.init(BaseViewerActivity.this);
        netBroadcastReceiver.mListeners.add(mMovieAreasView);
    }

    private void initTextHightLightAreasView() {
        mTextHighLightAreasView = new TextHighLightAreasView(this);
        mTextHighLightAreasView.init(BaseViewerActivity.this);
    }

    @Override
    public void onConfigurationChanged(Configuration Config) {
        super.onConfigurationChanged(Config);

        DebugUtil.i(TAG, "onConfigurationChanged");
        // A static string flag set to "true" for code elsewhere; this class only writes it.
        AppConstants.ON_CONFIG_CHANGED = "true";
        mState.mPrePostScale = 0.0f;
        if (!mState.isMinScale()) {
            mState.mPrePostScale = mCurrentPageView.getCurrentScale();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            final int action = event.getAction();
            if (!mIsPressedMenuKey) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (!mState.mIsVisibleMenu) {
                        mState.mIsVisibleMenu = true;
                    } else {
                        mState.mIsVisibleMenu = false;
                    }
                    displayOrHideMenuAndNavigation();
                    mIsPressedMenuKey = true;
                    return true;
                }
            } else {
                if (action == KeyEvent.ACTION_UP && mIsPressedMenuKey) {
                    mIsPressedMenuKey = false;
                    return true;
                }
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onStop() {
        Log.i(TAG, "onStop");
        super.onStop();
        isStop = true;
    }

    /**
     * Saves the collective download count before dropping the downloader, since saving needs the
     * object. It then empties every queue in `mState` and sets the static stop flag so late
     * callbacks are ignored.
     */
    public void stopDownloadTasks() {
        saveDownloadFileCountAndClearCollectiveFileDownloader();

        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        mState.mBGMDownloadManager.deleteTasks();
        mState.mVideoThumDownloadManager.deleteTasks();
        mState.mVideoDownloadManager.deleteTasks();
        mState.mPageMusicDownloadManager.deleteTasks();

        ViewerState.mIsStopped = true;
        mCollectiveFileDownloader = null;
    }

    /**
     * Type 2 is the same value getPageMusicInfo uses for page music; the path comes from
     * mState.getPageMusicPath(-1).
     */
    public BgmInfo getCurrentBgmInfo() {
        BgmInfo bgmInfo = new BgmInfo();
        bgmInfo.setBookId(mState.mBookId);
        bgmInfo.setPageNo(mState.getCurrentPageNo());
        bgmInfo.setType(2);
        bgmInfo.setPath(mState.getPageMusicPath(-1));

        return bgmInfo;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        mState.mIsBackKeyPushed = false;

        if (application.getMediaState().getMediaType() == 5) {
            if (mMovieAreasView != null) {
                mMovieAreasView.onResume();
            }
        } else if (application.getMediaState().getMediaType() == 4 || application
            .getMediaState().getMediaType() == 3) {

            int currentBgmState = application.getMediaState().getState();

            // In portrait or single-page mode the music's page must equal the current page; in a
            // landscape spread, either page of the spread counts.
            if (mState.isPortrait() || !mState.mIsSpread) {
                if (application.getMediaState().getPageNo() == mState.getCurrentPageNo()) {
                    mMusicBar.show();
                    // Playback restarts only when the state is neither 2 nor 1; other states,
                    // including the paused 3, call playBookOrPageMusic.
                    if (currentBgmState != 2
                        && currentBgmState != 1) {
                        playBookOrPageMusic();
                    }
                } else{
                    playBookOrPageMusic();
                }

            } else {

                if (application.getMediaState().getPageNo() == mState.getSpreadLeftPageNo(mState
                    .getCurrentPageNo())
                    || application.getMediaState().getPageNo() == mState
                    .getSpreadRightPageNo(mState.getCurrentPageNo())) {
                    mMusicBar.show();

                    if (currentBgmState != 2
                        && currentBgmState != 1) {
                        playBookOrPageMusic();
                    }
                } else{
                    playBookOrPageMusic();
                }
            }

            if (mMovieAreasView != null) {
                mMovieAreasView.stopAllMovies();
            }
        } else {
            if (mMovieAreasView != null && !mMovieAreasView.isPageMoviePlaying()) {
                playBookOrPageMusic();
            }
        }
        // Recorded so that later page comparisons start from the page shown on resume.
        mPreviousPageNo = mState.getCurrentPageNo();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();


        if (mConfigDialog != null && mConfigDialog.isShowing()) {
            mConfigDialog.dismiss();
        }
        if (!isPlayBgm) {
            BgmUtil.pause(context);
            // For media types 3 and 4 the paused state 3 is stored and the bar is updated; onStart
            // checks for the same value.
            if (application.getMediaState().getMediaType() == 4
                || application.getMediaState().getMediaType() == 3) {
                application.getMediaState().setState(3);
                mMusicBar.onPause();
            }
        }

        if (mMovieAreasView != null) {
            mMovieAreasView.onPause();
        }
    }

    @Override
    public void onBackPressed() {
        BgmUtil.stopService(context);
        mState.mIsBackKeyPushed = true;
        TextSearchActivity.matchTexts = new ArrayList<>();
        TextSearchActivity.searchWordText = "";
        AppConstants.LINK_MUSIC_PLAYING = false;
        stopDownloadTasks();
        finish();
    }

    /**
     * Acts only while the shared static download flag is true. Otherwise the downloader is kept,
     * and stopDownloadTasks nulls it anyway.
     */
    public void saveDownloadFileCountAndClearCollectiveFileDownloader() {
        if (mCollectiveFileDownloader == null) {
            return;
        }
        if (CollectiveFileDownloader.isDownloading) {
            mCollectiveFileDownloader.saveDownloadFileCount();
            mCollectiveFileDownloader.stopDownload();
            mCollectiveFileDownloader = null;
        }
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (mapLogManager != null) {
            mapLogManager.release();
        }
        if (!mState.mIsConfigView) {
            deleteAllFilesExceptCoverAndXml();
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            // Drops the stored map log event number so the next session starts a new sequence.
            sp.edit().remove("EventUniqueNumber_maplog").commit();

            BgmUtil.stopService(context);

            if (mMusicBar != null) {
                mMusicBar.onDestroy();
            }
        }

        // Tears down the download managers only if no service hash was recorded, or the recorded
        // hash still equals HttpDownloadManager's current one.
        if (mState.mDownloadServiceHashCode == 0
            || mState.mDownloadServiceHashCode == HttpDownloadManager.getDownloadServiceHashCode()) {
            cleanAll();
        }
        mState.onDestroy();
        // Unregisters both receivers registered in onCreate, each from the manager it was
        // registered with.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(bgmBroadcastReceiver);
        unregisterReceiver(netBroadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void bgmDownloaded(Boolean bgmDownloaded) {
        if (!ViewerState.mIsStopped && !mState.mIsBackKeyPushed) {
            mBookMusicPath = FileCache.replaceSystemFileName(mState.mStorage
                    .getCacheSystemPath(mBookMusicFileName));
            if (AppUtil.isAppOnForeground(context) && !mIsPageMusicPlaying && !mMovieAreasView.isPageMoviePlaying()) {
                playBookOrPageMusic();
            }
        }
    }

    @Override
    public void videoDownloaded(Boolean videoDownloaded, int destPage) {
        if (ViewerState.mIsStopped || !videoDownloaded) {
            return;
        }
        if (destPage != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())
                && destPage != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
            return;
        }
        transitionToVideoPlayer(destPage);
    }

    /**
     * True while page music started by startPageMusicIfMusicExists is playing; bgmDownloaded reads
     * it to avoid replacing that music with book music.
     */
    private boolean mIsPageMusicPlaying;

    @Override
    public void pageMusicDownloaded(Boolean pageMusicDownloaded, int pageNo) {
        if (ViewerState.mIsStopped || mState.mIsBackKeyPushed) {
            return;
        }
        if (mState.isLandscape()
                && mState.mIsSpread) {
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())
                    && pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                return;
            }
            startPageMusicIfMusicExists(pageNo, -1);
        } else {
            if (pageNo == mState.getCurrentPageNo()) {
                startPageMusicIfMusicExists(pageNo, -1);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugUtil.i(TAG, "onActivityResult");

        // Cleared first so music pauses normally on the next onPause, unless a branch below opens
        // another child screen.
        isPlayBgm = false;
        if (requestCode == 0) {
            // Codes 1001 and 1002 open the index or the thumbnails in turn, keeping music playing.
            if (resultCode == 1001) {
                isPlayBgm = true;
                transitionToIndex();
            } else if (resultCode == 1002) {
                isPlayBgm = true;
                transitionToThumbnail();
            } else if (resultCode == 1006) {
                // Code 1006 jumps to the chosen page (a one-based "index", stored zero-based).
                // Movies are rebuilt around redrawing the page, and the turn is tracked only when
                // the page actually changed.
                int prePageNo = data.getIntExtra("pre_page_no", -1);
                int nextPageNo = data.getIntExtra("index", -1);
                mState.mDisplayId = nextPageNo - 1;
                int course = data.getIntExtra("course", -1);
                if (prePageNo != nextPageNo) {
                    trackTurnPageEvent(nextPageNo);
                    transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), course);
                }
                if (mMovieAreasView != null) {
                    mMovieAreasView.hidePageMovie();
                }
                showCurrentPage();
                if (mMovieAreasView != null) {
                    mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                }
                if (prePageNo != nextPageNo) {
                    mCurrentPageView.trackZoomInMovingEvent();
                }
            } else if (resultCode == 1007) {
                // Code 1007 reports a video the user wants. After a full download the video is
                // checked on the server; otherwise a message explains why it is not ready yet.
                int videoPageNo = data.getIntExtra("video_page_no", -1);
                if (mIsAllDownloadCompleted) {
                    String movieFileStr = getVideoFileName(videoPageNo);
                    StringBuilder movieUrl = new StringBuilder();
                    movieUrl.append(mState.mBookUrl).append("system/").append(movieFileStr)
                        .append(mState.mAuthorString);

                    // A plain GET whose status alone decides the branch: 404 shows not-found, any
                    // other status starts the download task for that page. Network errors are only
                    // printed.
                    HttpGet httpGet = new HttpGet(movieUrl.toString());
                    HttpClient httpClient = new DefaultHttpClient();
                    try {
                        if (404 == httpClient.execute(httpGet).getStatusLine()
                            .getStatusCode()) {
                            showVideoNotFoundDialog();
                        } else {
                            mState.startDownloadVideoTask(videoPageNo, null, null);
                            showVideoDownloadingNowDialog();
                        }
                    } catch (ClientProtocolException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // With an SD card mounted, a message appears only if that page is in the
                    // downloading map. Without one, the message depends on whether internal
                    // storage exists.
                    if (StorageUtil.isSDCardMounted()) {
                        if (mVideoDownloadingHash.containsKey(videoPageNo)) {
                            showVideoDownloadingNowDialog();
                        }
                    } else {
                        if (mState.mStorage.isExistInternalStorage()) {
                            showVideoDownloadingNowDialog();
                        } else {
                            showNotSDCardDialog();
                        }
                    }
                }

                // Shows the page-1 video dialog once more, when it was shown at start.
                if (mIsVideoDownloadExistisDialog && mState.getCurrentPageNo() == 1) {
                    dismissDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
                    showDialog(VIDEO_DOWNLOAD_EXISTIS_DIALOG);
                    mIsVideoDownloadExistisDialog = false;
                }
            } else if (resultCode == 1008) {
                isPlayBgm = true;
                // Code 1008 returns from search. On Back the current page is put into the result
                // intent; otherwise the chosen highlight is applied.
                if (TextSearchActivity.isBackPressed) {
                    data.putExtra("index", mState.mDisplayId);
                } else {
                    int linkHighLightPageNo = data.getIntExtra("choice_highlight", -1);
                    mTextHighLightAreasView.setChoiceTextHighLight(linkHighLightPageNo);
                }
            } else if (resultCode == 1011) {
                // Code 1011 resets each embedded movie whose file is now stored on disk after a
                // full download: thumbnail restored, playback stopped, pause mask shown.
                if (mMovieAreasView != null) {
                    int childCount = mMovieAreasView.getChildCount();
                    if (childCount == 0) {
                        return;
                    }
                    for (int i = 0; i < childCount; i++) {
                        PageMovieView view = (PageMovieView) mMovieAreasView.getChildAt(i);
                        if (view != null) {
                            PageEmbedVideoView videoView = view.getVideoView();
                            PageLink pageLink = view.getMovieLink();
                            if (videoView != null
                                && FileCache.isExists(mState.mStorage.getSDCardMoviePath(mState.mBookId,
                                mState.mBookCsid, pageLink.getUrl()))
                                && mIsAllDownloadCompleted) {
                                view.setVideoThumbnail(view.getMovieLink().getW(), view.getMovieLink().getH());
                                view.stop();
                                view.displayPauseMaskLayout();
                            }
                        }
                    }
                }
            } else if (resultCode == 1026) {
                // Code 1026 returns from full-screen video.
                backFromFullScreenVideo(data);
            }
        }
    }

    /**
     * Takes the position and state from full-screen playback only when it belongs to the page on
     * screen, then hands the link back to the movie view.
     */
    private void backFromFullScreenVideo(Intent data) {
        PageLink pageLink = data.getParcelableExtra("movie_link");
        MediaState mediaState = data.getParcelableExtra("media_state");
        if (mediaState.getPageNo() == mState.getCurrentPageNo()) {
            application.getMediaState().setCurrentPosition(mediaState.getCurrentPosition());
            application.getMediaState().setState(mediaState.getState());
            mMovieAreasView.backFromFullScreen(pageLink);
        }
    }

    @Override
    public void onCollectiveDownloadCompleted() {
    	mCollectiveDownloadHandler.post(new Runnable() {			
			@Override
			public void run() {
		    	Message message = mCollectiveDownloadHandler.obtainMessage();
		    	message.what = 1;
		    	Bundle bundle = new Bundle();
		    	bundle.putString("Visibility", "GONE");
		    	message.setData(bundle);
		    	message.sendToTarget();
			}
		});

        mIsAllDownloadCompleted = true;
        // The listener is rebuilt from the intent's class name each time; without that extra,
        // mDownloadProcessListener stays as it was.
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener
                .setContext(BaseViewerActivity.this);
            mDownloadProcessListener.onDownloadCompleted(mState.mBookId, mState.mBookCsid);
        }
        mMovieAreasView.initPlayer();
    }

    @Override
    public void onCollectiveDownloadStopped() {

    }

    protected void onFinishCurlPage() {
        // Runs after each page turn. It resets movies, pauses music of types 3 and 4, hides the
        // music bar and resets the shared media state.
        mMovieAreasView.reset();
        if (application.getMediaState().getMediaType() == 3
            || application.getMediaState().getMediaType() == 4) {
            BgmUtil.pause(context);
        }
        mMusicBar.setVisibility(View.GONE);
        application.getMediaState().reset();
    }

    /**
     * Page-turn sequence: the video player may open, page music may start, the page is tracked,
     * then media from the old page is cleared. course is -1 for no direction, 1 or another value
     * for a direction.
     */
    public void turnPage(int pageNo, int course) {
        isNeedUpdateTime = false;
        mMovieAreasView.setPageMoviePlaying(false);
        transitionToVideoPlayerIfVideoExists(pageNo, course);
        startPageMusicIfMusicExists(pageNo, course);
        mPreviousPageNo = pageNo;
        trackTurnPageEvent(pageNo);
        onFinishCurlPage();
    }

    protected void trackTurnPageEvent(int pageNo) {

        if (mState.isLandscape() && mState.mIsSpread) {
            int left = mState.getSpreadLeftPageNo(pageNo);
            int right = mState.getSpreadRightPageNo(pageNo);
            pageNo = left > right ? right : left;
        }
        if (mState.getLogDestination() == 117) {
            mapLogManager.trackTurnPageEvent(mState, pageNo);
        }
    }

    /**
     * Opens the player for a downloaded video on this page or spread. While the collective
     * download is unfinished or running, it only shows a message. A page number of -1 finds no
     * file name and does nothing.
     */
    public void transitionToVideoPlayerIfVideoExists(int ziCount, int course) {
        int destPage = getVideoPageNoIfVideoExists(ziCount, course);
        String movieFilePath = getVideoFileName(destPage);
        if (movieFilePath != null) {
            if (mCollectiveFileDownloader == null && !mIsAllDownloadCompleted) {
                showVideoDownloadingNowDialog();
            } else if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
                showVideoDownloadingNowDialog();
            } else {
                String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,
                        mState.mBookCsid, movieFilePath);
                if (FileCache.isExists(videoFilePath)) {
                    transitionToVideoPlayer(videoFilePath, destPage);
                }
            }
        }
    }

    /**
     * Picks which page's video to use. In a landscape spread, course -1 keeps the given page if it
     * has a video and otherwise uses the other side. Course 1 prefers the left page and any other
     * course prefers the right page. For example, with left 4 (no video), right 5 and course 1,
     * the result is 5. It returns -1 unless that page is marked as a downloaded video.
     */
    public int getVideoPageNoIfVideoExists(int pages, int course) {
        int pageNumber = pages;

        if (mState.isLandscape() && mState.mIsSpread) {
            if (course == -1) {
                pageNumber = getVideoFileName(pageNumber) == null ?
                    (pageNumber == mState.getSpreadLeftPageNo(pageNumber)
                        ? mState.getSpreadRightPageNo(pageNumber)
                        : mState
                        .getSpreadLeftPageNo(pageNumber)) :
                    pageNumber;
            } else if (course == 1) {
                pageNumber = getVideoFileName(mState.getSpreadLeftPageNo(pageNumber)) == null ?
                    mState
                        .getSpreadRightPageNo(pageNumber) :
                    mState.getSpreadLeftPageNo(pageNumber);
            } else {
                pageNumber = getVideoFileName(mState.getSpreadRightPageNo(pageNumber)) == null ?
                    mState
                        .getSpreadLeftPageNo(pageNumber) :
                    mState.getSpreadRightPageNo(pageNumber);
            }
        }
        // The page is looked up through PageModel, so a page missing from that model can fail
        // here.
        if (pageNumber > -1 && isDownloadVideo(pageNumber)) {
            return pageNumber;
        }
        return -1;
    }

    /**
     * Same spread choice as getVideoPageNoIfVideoExists, applied to page music. Music plays from
     * the cache when the file exists or in download mode; otherwise a download is queued and
     * pageMusicDownloaded calls back here.
     */
    public void startPageMusicIfMusicExists(int pages, int course) {
        int destPage = pages;
        if (mIsPageLinkMusicPlaying) {
            return;
        }
        if (mState.isLandscape() && mState.mIsSpread) {
            if (course == -1) {
                destPage = getPageMusicFileName(destPage) == null ?
                    (destPage == mState.getSpreadLeftPageNo(destPage)
                        ? mState.getSpreadRightPageNo(destPage)
                        : mState
                        .getSpreadLeftPageNo(destPage)) :
                    destPage;
            } else if (course == 1) {
                destPage = getPageMusicFileName(mState.getSpreadLeftPageNo(destPage)) == null ?
                    mState
                        .getSpreadRightPageNo(destPage) :
                    mState.getSpreadLeftPageNo(destPage);
            } else {
                destPage = getPageMusicFileName(mState.getSpreadRightPageNo(destPage)) == null ?
                    mState
                        .getSpreadLeftPageNo(destPage) :
                    mState.getSpreadRightPageNo(destPage);
            }
        }

        String pageMusicFileName = getPageMusicFileName(destPage);
        // No music on the chosen page clears the playing flag, so book music can resume through
        // bgmDownloaded.
        if (pageMusicFileName == null) {
            mIsPageMusicPlaying = false;
            return;
        }
        String pageMusicPath = mState.mStorage.getCacheSystemPath(pageMusicFileName);

        if (!mState.mIsDownloadMode && !FileCache.isExists(pageMusicPath)) {
            pageMusicDownloadTaskStart(destPage);
        } else {
            mPageMusicPath = FileCache.replaceSystemFileName(pageMusicPath);
            playBookOrPageMusic();
            mIsPageMusicPlaying = true;
        }
    }


    /**
     * Chooses the tile layout: books with advanced SD display use their DivCount list, others the
     * fixed grid from mSDDivPerPageArray.
     */
    public void getDetailBitmap(int pageNo, int viewType) {
        if (mState.isAdvancedSDDisplay()) {
            getDetailBitmapByNewMethod(pageNo, viewType);
        } else {
            getDetailBitmapByOldMethod(pageNo, viewType);
        }

    }

    /**
     * Walks the grid row by row. With a grid of [2, 3] there are 6 tiles, and index 4 gives x = 4
     * / 3 + 1 = 2, y = 4 % 3 + 1 = 2, so it becomes "x2y2".
     */
    private void getDetailBitmapByOldMethod(int pageNo, int viewType) {

        int divPerPage = mState.mSDDivPerPageArray[0] * mState.mSDDivPerPageArray[1];

        for (int zi = 0; zi < divPerPage; zi++) {
            String filename = "x" + (zi / mState.mSDDivPerPageArray[1] + 1)
                + "y" + (zi % mState.mSDDivPerPageArray[1] + 1);
            // Tile URL: book URL + "3/g_" + page + "/" + tile name + ".jpg" + author string; the
            // cache path uses the same tile name.
            String uri = mState.mBookUrl + "3" + "/" + "g_"
                + pageNo + "/" + filename + ".jpg"
                + mState.mAuthorString;
            String cacheFilePath = mState.mStorage.getCacheZoomPagePath(pageNo, filename + ".jpg");
            // When the system runs out of memory while queueing, the tile is queued again after a
            // 5 second delay.
            try {
                DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, zi, viewType);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                DelayDownloadDetailPageBitmap(uri, cacheFilePath, pageNo, zi,
                    viewType);
            }
        }
    }

    /**
     * Takes the grid size from the last DivCount after sorting and walks x from 1 to its x and y
     * from 1 to its y. An empty or missing list queues nothing.
     */
    private void getDetailBitmapByNewMethod(int pageNo, int viewType) {
        ArrayList<DivCount> divList = (ArrayList<DivCount>) mState.mBook.getDivCount();
        if (divList == null || divList.size() == 0) {
            return;
        }
        // Sorting changes the list held by the book in place.
        Collections.sort(divList);
        int i = divList.get(divList.size() - 1).getX();
        int j = divList.get(divList.size() - 1).getY();

        for (int fileRow = 1; fileRow <= i; fileRow++) {
            for (int fileCol = 1; fileCol <= j; fileCol++) {
                String filename = "x" + fileRow + "y" + fileCol;
                String uri = mState.mBookUrl + "3" + "/" + "g_"
                    + pageNo + "/" + filename + ".jpg"
                    + mState.mAuthorString;
                String cacheFilePath = mState.mStorage.getCacheZoomPagePath(pageNo, filename
                    + ".jpg");
                try {
                    // The two-index overload receives one-based row and column, so they are passed
                    // unchanged.
                    DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, fileRow, fileCol, viewType);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    DelayDownloadDetailPageBitmap(uri, cacheFilePath, pageNo, fileRow, fileCol,
                        viewType);
                }
            }

        }

    }

    /**
     * Retries one single-index tile after 5000 ms on a new Timer thread.
     */
    private void DelayDownloadDetailPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                               int viewType) {
        DelayDetailPageBitmapDownloader delayDetailPageBitmapDownloader = new DelayDetailPageBitmapDownloader();
        delayDetailPageBitmapDownloader.setParam(uri, cacheFilePath, pageNo, i, viewType);
        Timer timer = new Timer();
        timer.schedule(delayDetailPageBitmapDownloader, 5000);
    }

    /**
     * Timer task that repeats a detail tile request later; the setParam overload used decides
     * which download overload runs.
     */
    class DelayDetailPageBitmapDownloader extends TimerTask {

        String uri;
        String cacheFilePath;
        int pageNo;
        /**
         * i and j keep the meaning they have in the download methods: a zero-based index, or a
         * one-based row and column.
         */
        int i;
        int j;
        int viewType;

        public void setParam(String uri, String cacheFilePath, int pageNo, int i, int viewType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.viewType = viewType;
        }

        public void setParam(String uri, String cacheFilePath, int pageNo, int i, int j,
                             int viewType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.j = j;
            this.viewType = viewType;
        }

        @Override
        public void run() {
            try {
                // j stays 0 for tiles addressed by a single index
                if (j == 0) {
                    DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
                } else {
                    DownloadDetailPageBitmap(uri, cacheFilePath, pageNo, i, j, viewType);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * HD counterpart of getDetailBitmap, switching on the advanced HD display setting.
     */
    public void getHDBitmap(int pageNo, int viewType) {
        if (mState.isAdvancedHDDisplay()) {
            getHDBitmapByNewMethod(pageNo, viewType);
        } else {
            getHDBitmapByOldMethod(pageNo, viewType);
        }
    }

    /**
     * Takes the grid from the first DivCount after sorting; tiles are fetched from
     * "ipad/4/g_<page>/" and cached in the HD zoom folder.
     */
    private void getHDBitmapByNewMethod(int pageNo, int viewType) {
        ArrayList<DivCount> divList = (ArrayList<DivCount>) mState.mHDBook.getDivCount();
        Collections.sort(divList);
        int i = divList.get(0).getX();
        int j = divList.get(0).getY();

        for (int fileRow = 1; fileRow <= i; fileRow++) {
            for (int fileCol = 1; fileCol <= j; fileCol++) {
                String filename = "x" + fileRow + "y" + fileCol;
                String uri = mState.mBookUrl + "ipad" + "/" + "4"
                    + "/" + "g_" + pageNo + "/" + filename + ".jpg"
                    + mState.mAuthorString;
                String cacheFilePath = mState.mStorage.getCacheHDZoomPagePath(pageNo, filename
                    + ".jpg");
                try {
                    DownloadHDPageBitmap(uri, cacheFilePath, pageNo, fileRow, fileCol, viewType);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    DelayDownloadHDPageBitmap(uri, cacheFilePath, pageNo, fileRow, fileCol, viewType);
                }

            }
        }

    }

    /**
     * Same row-by-row naming as the SD grid method, using mHDDivPerPageArray. For example, a [3,
     * 4] grid gives 12 tiles, and index 7 is "x2y4".
     */
    private void getHDBitmapByOldMethod(int pageNo, int viewType) {
        int divPerPage = mState.mHDDivPerPageArray[0] * mState.mHDDivPerPageArray[1];
        for (int i = 0; i < divPerPage; i++) {
            String filename = "x" + (i / mState.mHDDivPerPageArray[1] + 1) + "y"
                + (i % mState.mHDDivPerPageArray[1] + 1);
            String uri = mState.mBookUrl + "ipad" + "/" + "4" + "/"
                + "g_" + pageNo + "/" + filename
                + ".jpg" + mState.mAuthorString;
            String cacheFilePath = mState.mStorage.getCacheHDZoomPagePath(pageNo, filename + ".jpg");
            try {
                DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                DelayDownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
            }
        }

    }

    /**
     * Queues a page music download; its completion returns through pageMusicDownloaded with the
     * same page number.
     */
    private void pageMusicDownloadTaskStart(int destPage) {
        String pageMusicFileName = getPageMusicFileName(destPage);
        PageMusicDownloadTask pageMusicDownloadTask = new PageMusicDownloadTask(this,
                pageMusicFileName, mState.mBookId, mState.mBookUrl, mState.mStorage,
                mState.mAuthorString, mState.mKey, destPage, mState.mIsDrm);
        mState.mPageMusicDownloadManager.addTask(pageMusicDownloadTask);
    }

    /**
     * Two-index version: a non-zero j makes the timer task call the row/column overload.
     */
    private void DelayDownloadDetailPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                               int j, int viewType) {
        DelayDetailPageBitmapDownloader DelayDetailPageBitmapDownloader = new DelayDetailPageBitmapDownloader();
        DelayDetailPageBitmapDownloader.setParam(uri, cacheFilePath, pageNo, i, j, viewType);
        Timer timer = new Timer();
        timer.schedule(DelayDetailPageBitmapDownloader, 5000);
    }

    /**
     * Queues a detail tile task for a zero-based tile index, converted to one-based by passing i +
     * 1. It always returns true.
     */
    private boolean DownloadDetailPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                             int viewType) {

        // While the collective download runs, the tile is queued and the method returns at once.
        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
            return true;
        }

        // Precedence groups this as ((portrait or SDK at least BUILD_HONYCOMB) and tablet) or
        // download completed.
        if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
            && mState.isTablet() || mIsDownloadCompleted) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
            return true;
        }

        if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
        } else {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
        }

        return true;
    }

    /**
     * Row/column version of the detail tile request; it follows the same branches.
     */
    private boolean DownloadDetailPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                             int j, int viewType) {

        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
            return true;
        }

        if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
            && mState.isTablet() || mIsDownloadCompleted) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
            return true;
        }

        if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
        } else {
            DetailPageBitmapDownloadTask detailPageBitmapDownloadTask = new DetailPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            detailPageBitmapDownloadTask.setUri(uri);
            mState.mDetailPageBitmapDownloadManager.addTask(detailPageBitmapDownloadTask);
        }

        return true;
    }

    /**
     * HD counterpart: same branch order, converting the zero-based index with i + 1 and queueing
     * on the HD manager.
     */
    private boolean DownloadHDPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                         int viewType) {

        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
            return true;
        }

        if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
            && mState.isTablet() || mIsDownloadCompleted) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
            return true;
        }

        if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
        } else {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, (i + 1), viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
        }

        return true;
    }

    /**
     * HD row/column version; row and column are already one-based.
     */
    private boolean DownloadHDPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                         int j, int viewType) {

        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
            return true;
        }

        if ((mState.isPortrait() || Build.VERSION.SDK_INT >= AppConstants.BUILD_HONYCOMB)
            && mState.isTablet() || mIsDownloadCompleted) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
            return true;
        }

        if (FileCache.isExists(cacheFilePath) && !mState.mIsSDCard) {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
        } else {
            HDPageBitmapDownloadTask hDPageBitmapDownloadTask = new HDPageBitmapDownloadTask(
                BaseViewerActivity.this, mState.mOpt, cacheFilePath, pageNo, i, j, viewType,
                mState.mKey, mState.mIsDrm);
            hDPageBitmapDownloadTask.setUri(uri);
            mState.mHDPageBitmapDownloadManager.addTask(hDPageBitmapDownloadTask);
        }

        return true;
    }

    /**
     * Retries one HD tile after 5000 ms on its own Timer.
     */
    private void DelayDownloadHDPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                           int viewType) {
        DelayHDPageBitmapDownloader DelayHDPageBitmapDownloader = new DelayHDPageBitmapDownloader();
        DelayHDPageBitmapDownloader.setParam(uri, cacheFilePath, pageNo, i, viewType);
        Timer timer = new Timer();
        timer.schedule(DelayHDPageBitmapDownloader, 5000);
    }

    private void DelayDownloadHDPageBitmap(String uri, String cacheFilePath, int pageNo, int i,
                                           int j, int viewType) {
        DelayHDPageBitmapDownloader DelayHDPageBitmapDownloader = new DelayHDPageBitmapDownloader();
        DelayHDPageBitmapDownloader.setParam(uri, cacheFilePath, pageNo, i, j, viewType);
        Timer timer = new Timer();
        timer.schedule(DelayHDPageBitmapDownloader, 5000);
    }

    /**
     * Timer task for delayed HD tiles; it chooses the overload by whether j was set.
     */
    class DelayHDPageBitmapDownloader extends TimerTask {

        String uri;
        String cacheFilePath;
        int pageNo;
        int i;
        int j;
        int viewType;

        public void setParam(String uri, String cacheFilePath, int pageNo, int i, int viewType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.viewType = viewType;
        }

        public void setParam(String uri, String cacheFilePath, int pageNo, int i, int j,
                             int viewType) {
            this.uri = uri;
            this.cacheFilePath = cacheFilePath;
            this.pageNo = pageNo;
            this.i = i;
            this.j = j;
            this.viewType = viewType;
        }

        @Override
        public void run() {
            try {
                // j stays 0 for tiles addressed by a single index
                if (j == 0) {
                    DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, viewType);
                } else {
                    DownloadHDPageBitmap(uri, cacheFilePath, pageNo, i, j, viewType);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Asks for both halves of a spread. The left page uses view type 8 and the right page 16. A
     * side whose number falls outside 1..page count (for example, the blank side of the first
     * spread) is skipped.
     */
    public void getSpreadDetailPageBitmap(int pageNo) {

        if (mState.getSpreadLeftPageNo(pageNo) > 0
            && mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount) {
            getDetailBitmap(mState.getSpreadLeftPageNo(pageNo), 8);
        }

        if (mState.getSpreadRightPageNo(pageNo) > 0
            && mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount) {
            getDetailBitmap(mState.getSpreadRightPageNo(pageNo), 16);
        }
    }

    public void getSpreadHDPageBitmap(int pageNo) {

        if (mState.getSpreadLeftPageNo(pageNo) > 0
            && mState.getSpreadLeftPageNo(pageNo) <= mState.mPageCount) {
            getHDBitmap(mState.getSpreadLeftPageNo(pageNo), 8);
        }

        if (mState.getSpreadRightPageNo(pageNo) > 0
            && mState.getSpreadRightPageNo(pageNo) <= mState.mPageCount) {
            getHDBitmap(mState.getSpreadRightPageNo(pageNo), 16);
        }
    }

    /**
     * A downloaded detail tile is applied only if it exists, the viewer is running and detail mode
     * is active. In spread mode mPageSize must also be 2 or 3.
     */
    public final Boolean isDetailPageBitmapUpdatable(Bitmap bitmap) {

        if (bitmap == null || ViewerState.mIsStopped) {
            return false;
        }

        if (!(mState.mPageSize == 2
            || mState.mPageSize == 3) && mState.mIsSpread) {
            return false;
        }

        if (!mState.mHasGetDetailBitmap) {
            return false;
        }

        return true;
    }

    /**
     * HD tiles apply only while getHDBitmap(int) has HD mode active; a switch to detail mode
     * rejects late HD results.
     */
    public final boolean isHDPageBitmapUpdatable(Bitmap bitmap) {
        if (bitmap == null || ViewerState.mIsStopped) {
            return false;
        }

        if (!mState.mHasGetHDBitmap) {
            return false;
        }

        return true;
    }

    /**
     * Loads page image "1/<page>.jpg" from cache or the network, scales it to the standard book
     * size, and draws the pen overlay stretched over the whole page. It returns null when no image
     * could be loaded.
     */
    final Bitmap getOriginalPageBitmapByPageNo(int pageNo, int viewType) {
        String uri = mState.mBookUrl + "1/" + pageNo + ".jpg"
            + mState.mAuthorString;
        String localCacheFilePath = mState.mStorage.getCachePagePath(pageNo);
        Bitmap bitmap = mState.GetPageBitmap(
            localCacheFilePath, uri, pageNo, viewType);
        bitmap = mState.changeBitmapSize(
            bitmap, mState.getBookStandardWi(),
            mState.getBookStandardHi());
        if (bitmap == null) {
            return null;
        }
        Canvas canvas = new Canvas(bitmap);
        Bitmap bitmapPen = mState.getPenImage(pageNo);
        if (bitmapPen != null) {
            canvas.drawBitmap(bitmapPen, new Rect(0, 0, bitmapPen.getWidth(),
                    bitmapPen.getHeight()), new Rect(0, 0,
                    bitmap.getWidth(), bitmap.getHeight()), null);
        }

        return bitmap;
    }


    /**
     * Subclasses receive every finished page image here, with the view type used for the request.
     */
    @Override
    public abstract void bitmapDownloaded(Bitmap bitmap, int pageNo, int viewType);

    /**
     * Builds one spread image at twice the scaled page width. For example, book width 300, height
     * 400 and page size 2 give a 1200×800 bitmap with the left page in x 0..600 and the right in
     * 600..1200. Both input bitmaps are recycled, so callers must not use them afterwards.
     */
    protected final Bitmap conflateSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap,
                                                                Bitmap rightPageBitmap, boolean isShowPen) {

        // Asks for garbage collection before allocating the large combined bitmap.
        System.gc();
        Bitmap bitmap = Bitmap.createBitmap(mState.getBookWi() * mState.mPageSize * 2, mState
            .getBookHi()
            * mState.mPageSize, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Rect spreadPageSizeRrc = new Rect(0, 0, mState.getBookWi() * mState.mPageSize, mState
            .getBookHi()
            * mState.mPageSize);

        Rect leftSourceRect = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
        canvas.drawBitmap(leftPageBitmap, leftSourceRect, spreadPageSizeRrc, null);
        leftPageBitmap.recycle();

        Rect rightSourceRect = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap
            .getHeight());
        Rect rightTargetRect = new Rect(mState.getBookWi() * mState.mPageSize, 0, mState
            .getBookWi() * mState.mPageSize * 2, mState.getBookHi() * mState.mPageSize);
        canvas.drawBitmap(rightPageBitmap, rightSourceRect, rightTargetRect, null);
        rightPageBitmap.recycle();

        // Pen images come from the current page, not from the page of the passed bitmaps, and they
        // are recycled after drawing.
        if (isShowPen) {
            Bitmap penLeftPageBitmap = getSpreadLeftPenBitmap(mState.getCurrentPageNo(), 8);
            if (penLeftPageBitmap != null) {
                canvas.drawBitmap(penLeftPageBitmap, new Rect(0, 0, penLeftPageBitmap
                        .getWidth(), penLeftPageBitmap.getHeight()), spreadPageSizeRrc,
                    null);
                penLeftPageBitmap.recycle();
            }

            Bitmap penRightPageBitmap = getSpreadRightPenBitmap(mState.getCurrentPageNo(), 16);
            if (penRightPageBitmap != null) {
                Rect penRightTargetRect = new Rect(mState.getBookWi() * mState.mPageSize, 0,
                    mState.getBookWi() * mState.mPageSize * 2, mState.getBookHi()
                    * mState.mPageSize);
                canvas.drawBitmap(penRightPageBitmap, new Rect(0, 0, penRightPageBitmap
                        .getWidth(), penRightPageBitmap.getHeight()), penRightTargetRect,
                    null);
                penRightPageBitmap.recycle();
            }
        }
        return bitmap;
    }

    /**
     * Same as the scaled version but at standard book size: a 2·width × height bitmap. Pen
     * overlays come from the given page number. Inputs and pen bitmaps are recycled.
     */
    public Bitmap conflateOriginalSpreadLeftAndRightPageBitmap(Bitmap leftPageBitmap,
                                                               Bitmap rightPageBitmap, int pageNo, boolean isShowPen) {

        System.gc();
        Bitmap bitmap = Bitmap.createBitmap(2 * mState.getBookStandardWi(), mState
            .getBookStandardHi(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);

        Rect spreadPageSizeRect = new Rect(0, 0, mState.getBookStandardWi(), mState
            .getBookStandardHi());

        Rect leftSourceRect = new Rect(0, 0, leftPageBitmap.getWidth(), leftPageBitmap.getHeight());
        canvas.drawBitmap(leftPageBitmap, leftSourceRect, spreadPageSizeRect, null);
        leftPageBitmap.recycle();

        Rect rightSourceRect = new Rect(0, 0, rightPageBitmap.getWidth(), rightPageBitmap
            .getHeight());
        Rect rightTargetRect = new Rect(mState.getBookStandardWi(), 0, 2 * mState
            .getBookStandardWi(), mState.getBookStandardHi());
        canvas.drawBitmap(rightPageBitmap, rightSourceRect, rightTargetRect, null);
        rightPageBitmap.recycle();

        if (isShowPen) {
            Bitmap penLeftPageBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            if (penLeftPageBitmap != null) {
                canvas.drawBitmap(penLeftPageBitmap, new Rect(0, 0, penLeftPageBitmap
                        .getWidth(), penLeftPageBitmap.getHeight()), spreadPageSizeRect,
                    null);
                penLeftPageBitmap.recycle();
            }

            Bitmap penRightPageBitmap = getSpreadRightPenBitmap(pageNo, 16);
            if (penRightPageBitmap != null) {
                // k and l are both the standard width, so the right overlay covers x from width to
                // 2·width.
                int k = mState.getBookStandardWi();
                int l = mState.getBookStandardWi();
                int i1 = mState.getBookStandardHi();
                Rect penRightTargetRect = new Rect(k, 0, k + l, i1);
                canvas.drawBitmap(penRightPageBitmap, new Rect(0, 0, penRightPageBitmap
                        .getWidth(), penRightPageBitmap.getHeight()), penRightTargetRect,
                    null);
                penRightPageBitmap.recycle();
            }
        }
        return bitmap;
    }

    public void setBitmapOnImageView(ImageView imageView, Bitmap bitmap, int pageNo) {
        imageView.setImageBitmap(bitmap);
    }


    public abstract void showCurrentPage();

    /**
     * Hides the navigation bar and looks up the progress wrapper that the show and hide methods
     * animate.
     */
    public void initNavigationBar() {
        RelativeLayout navigationBar = (RelativeLayout) findViewById(AppInfo
            .getIdIdentifier("NavigationBar"));
        navigationBar.setVisibility(View.GONE);
        downloadProgressBarWrapper = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("downloadProgressBarWrapper"));
    }

    public void initMenuBar() {
        LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("MenuBar"));
        menuBar.setVisibility(View.GONE);
    }

    /**
     * Connects the music bar to the BGM receiver, the shared media state and this activity. For
     * media types 3 and 4 the bar shows when the music belongs to the current page; otherwise
     * music restarts and the bar is hidden.
     */
    private void initMusicBar() {
        mMusicBar = (MusicBar) findViewById(AppInfo.getIdIdentifier("music_bar"));
        mMusicBar.setWidth();
        bgmBroadcastReceiver.setPageLinkMusicBar(mMusicBar);
        mMusicBar.setBgmState(application.getMediaState());
        mMusicBar.setActivity(BaseViewerActivity.this);
        if (application.getMediaState().getMediaType() == 4
            || application.getMediaState().getMediaType() == 3) {
            if (mState.getCurrentPageNo() == application.getMediaState().getPageNo()) {
                mMusicBar.show();
                mMusicBar.updateSeekBar();
            } else {
                playBookOrPageMusic();
                mMusicBar.hide();
            }
        }
    }

    /**
     * Applies mIsVisibleMenu. Showing also redraws page links and text highlights for the current
     * page; hiding only animates the bars away.
     */
    public void displayOrHideMenuAndNavigation() {
        if (mState.mIsVisibleMenu) {
            displayNavigationBar();
            displayMenuBar();
            mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
            mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo(), true);
        } else {
            hideNavigationBar();
            hideMenuBar();
        }
    }

    /**
     * Slides in from one own height above over 275 ms; displayNavigationBar shares one instance
     * with the progress wrapper.
     */
    public TranslateAnimation getTranslateAnimation() {
        TranslateAnimation translateAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(275);
        return translateAnimation;
    }

    public void displayNavigationBar() {
        RelativeLayout navigationBar = (RelativeLayout) findViewById(AppInfo
            .getIdIdentifier("NavigationBar"));
        navigationBar.setVisibility(View.VISIBLE);
        TranslateAnimation animation = getTranslateAnimation();
        navigationBar.setAnimation(animation);
        // The progress wrapper appears together with the bar only while a collective download is
        // running.
        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            downloadProgressBarWrapper.setVisibility(View.VISIBLE);
            downloadProgressBarWrapper.setAnimation(animation);
        }
    }

    protected void displayMenuBar() {
        LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("MenuBar"));
        menuBar.setVisibility(View.VISIBLE);
        // The menu slides up from one own height below over 275 ms.
        TranslateAnimation animation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        animation.setDuration(275);
        menuBar.setAnimation(animation);
    }

    /**
     * Fills the navigation bar. The title is "page N" unless a contents entry targets the page,
     * and the last matching entry wins. The label reads "left-right", or "right-left" for
     * right-to-left books, in landscape spreads.
     */
    public void updateNavigation() {
        int page = mState.getCurrentPageNo();
        // Clamped so a page past the end shows as the last page.
        if (page > mState.mPageCount) {
            page = mState.mPageCount;
        }
        String pageNumberStr = String.format(AppInfo.getString("util_viewer_label_page_number"),
            page);
        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);
            if (page == content.getDestPage()) {
                pageNumberStr = content.getTitle();
            }
        }

        RelativeLayout navigation = (RelativeLayout) findViewById(AppInfo
            .getIdIdentifier("NavigationBar"));

        LinearLayout navigationLinearLayout01 = (LinearLayout) navigation
            .findViewById(AppInfo.getIdIdentifier("LinearLayout01"));

        TextView pageName = (TextView) navigationLinearLayout01
            .findViewById(AppInfo.getIdIdentifier("PageName"));

        // The title is fixed at 60% of the screen width; for example, 1080 px gives 648 px.
        pageName
            .setLayoutParams(new LinearLayout.LayoutParams((int) (mState.mDisplayInfo
                .getWidthPixels() * 0.6), LinearLayout.LayoutParams.WRAP_CONTENT));
        pageName.setText(pageNumberStr);

        LinearLayout navigationLinearLayout02 = (LinearLayout) navigation
            .findViewById(AppInfo.getIdIdentifier("LinearLayout02"));

        TextView currentPageNo = (TextView) navigationLinearLayout02
            .findViewById(AppInfo.getIdIdentifier("CurrentPageNo"));
        TextView totalPageNo = (TextView) navigationLinearLayout02
            .findViewById(AppInfo.getIdIdentifier("TotalPageNo"));
        currentPageNo.setText(String.valueOf(page));
        totalPageNo.setText(String.valueOf(mState.mPageCount));

        if (mState.isLandscape() && mState.mIsSpread) {
            if (mState.isToRight()) {
                if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) > 0
                    && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
                    currentPageNo.setText(mState.getSpreadRightPageNo(mState
                        .getCurrentPageNo()) + "-" + mState.getSpreadLeftPageNo(mState
                        .getCurrentPageNo()));
                }
            } else {
                if (mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) > 0
                    && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) <= mState.mPageCount) {
                    currentPageNo.setText(mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) + "-"
                        + mState.getSpreadRightPageNo(mState.getCurrentPageNo()));
                }
            }
        }
        setNavigationClickEvent();
    }

    public void setNavigationClickEvent() {
        RelativeLayout navigation = (RelativeLayout) findViewById(AppInfo
            .getIdIdentifier("NavigationBar"));

        ImageButton transitionToBookShelf = (ImageButton) navigation.findViewById(AppInfo
            .getIdIdentifier("TransitionToBookShelfButton"));
        ImageButton otherButton = (ImageButton) navigation.findViewById(AppInfo
            .getIdIdentifier("OtherButton"));

        // Returning true consumes touches on the bar so they do not reach the page below.
        navigation.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        transitionToBookShelf.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                transitionToBookShelf();
            }
        });

        otherButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                pageHelp();
            }
        });
    }

    /**
     * Hides the search button when the book has no search tool, then sets up the click handlers.
     */
    public void setUpMenu() {
        LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("MenuBar"));

        if (!mState.mBook.isSearchTool()) {
            ImageButton searchButton = (ImageButton) menuBar.findViewById(AppInfo
                .getIdIdentifier("SearchButton"));
            searchButton.setVisibility(View.GONE);
        }

        setMenuClickEvent();
    }

    /**
     * Sets up the menu handlers. Each handler that opens a child screen first sets isPlayBgm so
     * music keeps playing. The link button's visibility is decided once, for the page shown at
     * setup.
     */
    public void setMenuClickEvent() {
        LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("MenuBar"));

        ImageButton searchButton = (ImageButton) menuBar.findViewById(AppInfo
            .getIdIdentifier("SearchButton"));
        ImageButton linkButton = (ImageButton) menuBar.findViewById(AppInfo
            .getIdIdentifier("LinkButton"));
        ImageButton infoButton = (ImageButton) menuBar.findViewById(AppInfo
            .getIdIdentifier("BookInfoButton"));
        ImageButton personalButton = (ImageButton) menuBar.findViewById(AppInfo
            .getIdIdentifier("PersonalButton"));
        ImageButton configButton = (ImageButton) menuBar
            .findViewById(AppInfo.getIdIdentifier("configButton"));

        menuBar.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPlayBgm = true;
                transitionToTextSearch(false);
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                isPlayBgm = true;
                transitionToThumbnail();
            }
        });

        personalButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPersonalDialog();
            }
        });

        if (!isLinkExists(mState.getCurrentPageNo())) {
            linkButton.setVisibility(View.GONE);
        } else {
            linkButton.setVisibility(View.VISIBLE);
            linkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isPlayBgm = true;
                    transitionToLink();
                }
            });
        }

        configButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isPlayBgm = true;
                showConfigDialog();
            }
        });

    }

    /**
     * Slides the bar up out of view in 275 ms and hides the progress wrapper with it.
     */
    public void hideNavigationBar() {
        TranslateAnimation navigationBarHidAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, -1.0f);
        navigationBarHidAnimation.setDuration(275);

        RelativeLayout navigationBar = (RelativeLayout) findViewById(AppInfo
            .getIdIdentifier("NavigationBar"));
        navigationBar.setAnimation(navigationBarHidAnimation);
        navigationBar.setVisibility(View.GONE);
        downloadProgressBarWrapper.setAnimation(navigationBarHidAnimation);
        downloadProgressBarWrapper.setVisibility(View.GONE);
    }

    /**
     * Slides the menu down out of view in 275 ms.
     */
    public void hideMenuBar() {
        LinearLayout menuBar = (LinearLayout) findViewById(AppInfo
            .getIdIdentifier("MenuBar"));
        TranslateAnimation menuBarHidAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
            Animation.RELATIVE_TO_SELF, 1.0f);
        menuBarHidAnimation.setDuration(275);
        menuBar.setAnimation(menuBarHidAnimation);
        menuBar.setVisibility(View.GONE);
    }

    /**
     * After rotation the running downloader is pointed at the newly inflated progress bar.
     */
    private void resetDownloadProgressBar() {
        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            ProgressBar downloadProgressBar = (ProgressBar) findViewById(AppInfo
                .getIdIdentifier("downloadProgressBar"));
            mCollectiveFileDownloader.resetDownloadProgressBar(downloadProgressBar);
        }
    }

    public abstract Boolean turnPageCourseRight();

    public abstract Boolean turnPageCourseLeft();

    /**
     * True when the book has at least one contents entry; passed to the thumbnail screen.
     */
    private boolean isIndexExists() {
        return contents.size() > 0 ? true : false;
    }

    /**
     * Checks for links on the current page, or on either side of a landscape spread. If the
     * application cache has no link list, link.xml is parsed; a failed parse returns false.
     */
    private boolean isLinkExists(int currentPageNo) {
        ArrayList<Link> links = application.getLinkListMap().get(mState.mBookId);

        if (links == null) {
            DebugUtil.w(TAG, "Sorry, links is null, you can't transition to link view");
            links = paserLinkFile();
            if (links == null) {
                DebugUtil.e(TAG, "paser links.xml file failure.");
                return false;
            } else {
                DebugUtil.i(TAG, "paser links.xml file success.");
            }
        }

        for (Link link : links) {
            int page = link.getPage();
            if (mState.isPortrait() || !mState.mIsSpread) {
                if (page == currentPageNo) {
                    return true;
                }
            } else {
                if (page == mState.getSpreadLeftPageNo(currentPageNo)
                    || page == mState.getSpreadRightPageNo(currentPageNo)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the movie file of the first page entry with this number and a non-empty movie; null
     * when there are no pages or no match.
     */
    public String getVideoFileName(int pageNo) {
        if (pages == null) {
            return null;
        }
        if (pages.size() == 0) {
            return null;
        }
        for (Page page : pages) {
            if (pageNo == page.getPageNo() && page.getMovie() != null && !page.getMovie().equals("")) {
                return page.getMovie();
            }
        }
        return null;
    }

    /**
     * Same lookup for page music; a null or empty music attribute counts as none.
     */
    private String getPageMusicFileName(int pageNo) {
        if (pages == null || pages.size() <= 0) {
            return null;
        }
        for (Page page : pages) {
            if ((pageNo == page.getPageNo()) && page.getMusic() != null && !page.getMusic().equals("")) {
                return page.getMusic();
            }
        }
        return null;
    }

    /**
     * Reads the horizontal scale from the view's 3×3 matrix, stored as 9 floats in row order.
     */
    public final float getScaleByImageView(ImageView imageView) {
        Matrix matrix = imageView.getImageMatrix();
        float[] values = new float[9];
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /**
     * Fit scale for the page at the current display, orientation and spread setting, computed in
     * ViewerUtil.
     */
    public final float getDefaultPostScale(int pageSize) {

        return ViewerUtil.getDefaultPostScale(mState.getBookHi(), mState.getBookWi(), pageSize,
                mState.mDisplayInfo, mState.getOrientation(), mState.mIsSpread);

    }

    /**
     * getDefaultTransX and getDefaultTransY use mState.mPageSize, not their pageSize argument, for
     * the offset; the argument only affects the scale.
     */
    public final float getDefaultTransX(int pageSize) {
        return ViewerUtil.getDefaultTransX(mState.getBookWi(), getDefaultPostScale(pageSize),
                mState.mPageSize, mState.mDisplayInfo, mState.getOrientation());
    }

    public final float getDefaultTransY(int pageSize) {
        return ViewerUtil.getDefaultTransY(mState.getBookHi(), getDefaultPostScale(pageSize),
                mState.mPageSize, mState.mDisplayInfo, mState.getOrientation());
    }

    /**
     * Reports whether a turn in the given direction stays inside the book. For example, in
     * portrait with isToRight false, direction 1 is blocked on the last page. In a spread the
     * decision uses spread page numbers: for direction 1 with isToRight false, turning is allowed
     * while the right page is below the page count.
     */
    protected boolean isTurnable(int turnDirection) {

        if (mState.isPortrait()) {
            if (turnDirection == 1) {
                if (!mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount
                    || mState.isToRight() && mState.getCurrentPageNo() == 1) {
                    return false;
                }
            } else {
                if (!mState.isToRight() && mState.getCurrentPageNo() == 1
                    || mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                    return false;
                }
            }
        } else {
            if (mState.mIsSpread) {
                if (turnDirection == 1) {
                    if ((!mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) < mState.mPageCount)
                        || (mState.isToRight() && mState.getSpreadRightPageNo(mState.getCurrentPageNo()) > 1)
                        ) {
                        return true;
                    } else {
                        return false;
                    }

                } else {
                    if ((!mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) > 1)
                        || (mState.isToRight() && mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) < mState.mPageCount)
                        ) {
                        return true;
                    } else {
                        return false;
                    }
                }
            } else {
                if (turnDirection == 1) {
                    if (!mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount
                        || mState.isToRight() && mState.getCurrentPageNo() == 1) {
                        return false;
                    }
                } else {
                    if (!mState.isToRight() && mState.getCurrentPageNo() == 1
                        || mState.isToRight() && mState.getCurrentPageNo() == mState.mPageCount) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Passes the one-based current page (mDisplayId + 1) and lets ViewerUtil work out the next
     * page from direction, reading order, spread and orientation.
     */
    public int getNextPageNo(int turnDirection) {
        return ViewerUtil.getNextPageNo(mState.mDisplayId + 1, mState.mPageCount, turnDirection,
                mState.isToRight(), mState.mIsSpread, mState.isPortrait());
    }

    /**
     * Points any existing downloader at the current progress views. If the book is not fully
     * downloaded and no download is running (a static flag shared by all instances), a new
     * collective download starts from the saved file count.
     */
    public void setDownloadProgressBar() {
        DebugUtil.i(TAG, "setDownloadProgressBar...");

        ProgressBar downloadProgressBar = (ProgressBar) findViewById(AppInfo
            .getIdIdentifier("downloadProgressBar"));
        TextView downloadPercent = (TextView) findViewById(AppInfo
        .getIdIdentifier("progress_percent"));

        if (mCollectiveFileDownloader != null) {
            mCollectiveFileDownloader.setViews(downloadProgressBar, downloadPercent);
        }

        if (!mIsAllDownloadCompleted && !CollectiveFileDownloader.isDownloading) {
            mCollectiveFileDownloader = new CollectiveFileDownloader();
            netBroadcastReceiver.mListeners.add(mCollectiveFileDownloader);

            mCollectiveFileDownloader.setViews(downloadProgressBar, downloadPercent);
            mCollectiveFileDownloader.setDownloadedFileCountBeforeStarting(getDownloadFileCount(mState.mBookId, mState.mBookCsid));
            mCollectiveFileDownloader.init(this, BaseViewerActivity.this, mState.mBookUrl, mState.mBookCsid,
                    mState.mAuthorString, mState.mBook, mState.mHDBook, mState.mStorage,
                    mState.mKey, mState.mIsDrm);
            mCollectiveFileDownloader.startDownload();
        }
    }

    /**
     * Clears the turning flag one second after setTurnPageDelayTimer; it runs on a Timer thread,
     * not the UI thread.
     */
    class TurnPageDelayTimer extends TimerTask {

        @Override
        public void run() {
            mState.mIsTurning = false;
        }
    }

    /**
     * Marks a page turn in progress for 1000 ms; each call creates its own Timer.
     */
    void setTurnPageDelayTimer() {
        mState.mIsTurning = true;
        Timer timer = new Timer();
        timer.schedule(new TurnPageDelayTimer(), 1000);
    }

    class DoubleTapDelayTimer extends TimerTask {

        @Override
        public void run() {
            mState.mIsDoubleTapped = false;
        }

    }

    /**
     * Marks a double tap for 500 ms, after which DoubleTapDelayTimer clears it.
     */
    void setDoubleTapDelayTimer() {
        mState.mIsDoubleTapped = true;
        Timer t = new Timer();
        t.schedule(new DoubleTapDelayTimer(), 500);
    }

    /**
     * Remembers the page in mPerPageNo and opens the thumbnail list with book data, screen size
     * and music info. Its result comes back to onActivityResult.
     */
    public void transitionToThumbnail() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        Intent intent = new Intent(getApplicationContext(), ThumbnailListActivity.class);
        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("book_url", mState.mBookUrl);
        intent.putExtra("author_string", mState.mAuthorString);
        intent.putExtra("is_drm", mState.mIsDrm);
        intent.putExtra("total", mState.mPageCount);
        intent.putExtra("is_to_right", mState.isToRight());
        intent.putExtra("isIndexExists", isIndexExists());
        intent.putExtra("book_path", mState.mStorage.getCacheDir());
        intent.putExtra("book_music", getBookMusicInfo());
        intent.putExtra("page_music", getPageMusicInfo());
        intent.putExtra("book_h", mState.mBook.getH());
        intent.putExtra("book_w", mState.mBook.getW());
        intent.putExtra("phoneW",mState.mDisplayInfo.getWidthPixels());
        intent.putExtra("phoneH",mState.mDisplayInfo.getHeightPixels());

        startActivityForResult(intent, 0);
    }

    /**
     * Opens text search with the contents arrays and log settings; force_search is true only when
     * a search word arrived without a page.
     */
    public void transitionToTextSearch(boolean force_search) {
        mState.mPerPageNo = mState.getCurrentPageNo();
        Intent intent = new Intent(getApplicationContext(), TextSearchActivity.class);
        intent.putExtra("book_url", mState.mBookUrl);
        intent.putExtra("ga_id", mState.mBook.getGAID());
        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("author_string", mState.mAuthorString);
        intent.putExtra("is_drm", mState.mIsDrm);
        intent.putExtra("total", mState.mPageCount);
        intent.putExtra("indexLabels", mContentTitles);
        intent.putExtra("indexPages", mContentDestPages);
        intent.putExtra("book_path", mState.mStorage.getCacheDir());
        intent.putExtra("force_search", force_search);
        intent.putExtra("book_music", getBookMusicInfo());
        intent.putExtra("page_music", getPageMusicInfo());
        intent.putExtra("hl", mState.mBook.getHL());
        intent.putExtra("logdestination", mState.getLogDestination());
        startActivityForResult(intent, 0);
    }

    /**
     * Opens the contents list with the saved music paths and positions as well as the BgmInfo
     * objects.
     */
    public void transitionToIndex() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        Intent intent = new Intent(getApplicationContext(), IndexListActivity.class);
        intent.putExtra("indexLabels", mContentTitles);
        intent.putExtra("indexPages", mContentDestPages);
        intent.putExtra("total", mState.mPageCount);
        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("page_no", mState.getCurrentPageNo());
        intent.putExtra("page_music_path", mPageMusicPath);
        intent.putExtra("book_music_path", mBookMusicPath);
        intent.putExtra("page_music_pos", mPageMusicPos);
        intent.putExtra("book_music_pos", mBookMusicPos);
        intent.putExtra("book_music", getBookMusicInfo());
        intent.putExtra("page_music", getPageMusicInfo());

        startActivityForResult(intent, 0);
    }

    /**
     * Opens the bookmark list with the page name shown in the navigation bar: a contents title
     * when one targets the page, else "page N".
     */
    public void transitionToBookmarkList() {
        mState.mPerPageNo = mState.getCurrentPageNo();
        Intent intent = new Intent(getApplicationContext(), BookmarkListActivity.class);

        int page_num = mState.getCurrentPageNo();
        if (page_num > mState.mPageCount) {
            page_num = mState.mPageCount;
        }
        String page_name = String.format(
            AppInfo.getString("util_viewer_label_page_number"),
            page_num);

        for (int i = 0; i < contents.size(); i++) {
            Content content = contents.get(i);

            if (page_num == content.getDestPage()) {
                page_name = content.getTitle();
            }
        }

        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("book_url", mState.mBookUrl);
        intent.putExtra("book_csid", mState.mBookCsid);
        intent.putExtra("page_num", page_num);
        intent.putExtra("page_name", page_name);
        intent.putExtra("page_count", mState.mPageCount);

        intent.putExtra("current_page_no", mState.getCurrentPageNo());

        startActivityForResult(intent, 0);
    }

    /**
     * A share URL starting with "http" is used as is. Otherwise the last two path parts are cut
     * from the book URL and the share URL appended. For example, "p/q/r/" becomes "p/q/" + share
     * URL. A page code query is added when the book enables it.
     */
    public void transitionToShare() {
        mState.mPerPageNo = mState.getCurrentPageNo();

        String shareText;
        if (mState.mBook.getShareUrl().startsWith("http")
            || mState.mBook.getShareUrl().startsWith("https")) {
            shareText = mState.mBook.getShareUrl();
        } else {
            int page = mState.getCurrentPageNo();
            String pagecode;
            if (mState.mBook.isSharePagecode()) {
                // In a landscape spread the smaller page of the spread is shared.
                if (mState.isLandscape() && mState.mIsSpread) {
                    int left = mState.getSpreadLeftPageNo(mState.getSpreadLeftPageNo(mState
                        .getCurrentPageNo()));
                    int right = mState.getSpreadRightPageNo(mState.getSpreadLeftPageNo(mState
                        .getCurrentPageNo()));
                    page = left > right ? right : left;
                }
                // Page 0 is replaced by 1.
                page = page == 0 ? 1 : page;
                pagecode = "?pagecode=" + page;
            } else {
                pagecode = "";
            }

            shareText = mState.mBookUrl.substring(0, mState.mBookUrl.lastIndexOf("/"))
                .substring(0, mState.mBookUrl.substring(0, mState.mBookUrl.lastIndexOf("/"))
                    .lastIndexOf("/"))
                + "/" + mState.mBook.getShareUrl() + pagecode;
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, shareText);
        // A missing share target shows a toast instead of crashing.
        Intent chooser = Intent.createChooser(intent, getTitle());
        try {
            startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(
                    BaseViewerActivity.this,
                    AppInfo.getString("util_viewer_toast_corresponding_apps_not_found_message"),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the paint screen for the current page, unless the collective download is running. Pen
     * bitmaps and the page image are released first so the paint screen has memory. The bookmark
     * animation is turned off until the viewer returns.
     */
    public void transitionToPaint() {
        mState.mPerPageNo = mState.getCurrentPageNo();

        if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            showDownloadingNowContentsNotUseDialog();
            return;
        }

        AppInfo.setBookHi(mState.getBookHi());
        AppInfo.setBookWi(mState.getBookWi());
        cleanPaintBitmap();
        mCurrentPageView.setImageDrawable(null);

        System.gc();

        if (mState.isBookmarked()) {
            mState.mShowMarks = false;
        }

        int page_num = mState.getCurrentPageNo();
        if (page_num > mState.mPageCount) {
            page_num = mState.mPageCount;
        }

        // The book counts as having HD images when its HD zoom folder name is not empty.
        boolean is_has_hdbitmap = !mState.mHDBook.getZoomhdFolder().equals("");

        Intent intent = new Intent(getApplicationContext(), PaintActivity.class);

        intent.putExtra("book_url", mState.mBookUrl);
        intent.putExtra("page_num", page_num);
        intent.putExtra("book_id", mState.mBookId);

        intent.putExtra("book_div_h", mState.getBookDivHi());
        intent.putExtra("book_div_w", mState.getBookDivWi());
        intent.putExtra("book_h", mState.mBook.getH());
        intent.putExtra("book_w", mState.mBook.getW());

        intent.putExtra("sd_floder", mState.mBook.getZoomsdFolder());

        intent.putExtra("is_has_hdbitmap", is_has_hdbitmap);

        intent.putExtra("hdbook_h", mState.mHDBook.getH());
        intent.putExtra("hdbook_w", mState.mHDBook.getW());

        // An empty HD division value is sent as 0 instead of being parsed.
        float hdDivH = 0;
        if (!mState.mHDBook.getDivH().equals("")) {
            hdDivH = Float.parseFloat(mState.mHDBook.getDivH());
        }

        float hdDivW = 0;
        if (!mState.mHDBook.getDivW().equals("")) {
            hdDivW = Float.parseFloat(mState.mHDBook.getDivW());
        }
        intent.putExtra("hdbook_div_h", hdDivH);
        intent.putExtra("hdbook_div_w", hdDivW);

        intent.putExtra("author_string", mState.mAuthorString);
        intent.putExtra("is_drm", mState.mIsDrm);

        intent.putExtra("book_music_path", mBookMusicPath);
        intent.putExtra("page_music_path", mPageMusicPath);
        intent.putExtra("book_music_pos", mBookMusicPos);
        intent.putExtra("page_music_pos", mPageMusicPos);
        intent.putExtra("book_path", mState.mStorage.getCacheDir());
        startActivityForResult(intent, 0);
    }

    /**
     * Holds page numbers whose video is being downloaded; result code 1007 reads it.
     */
    private HashMap<Integer, Boolean> mVideoDownloadingHash;

    /**
     * Opens the video for a page once it is downloaded. The call returns quietly when neither
     * internal storage nor an SD card exists, and shows the downloading message while the
     * collective download is unfinished or running. Otherwise it clears overlays and pen bitmaps
     * first.
     */
    private void transitionToVideoPlayer(int destPage) {
        if (!mState.mStorage.isExistInternalStorage() && !StorageUtil.isSDCardMounted()) {
            return;
        }
        if (mCollectiveFileDownloader == null && !mIsAllDownloadCompleted) {
            showVideoDownloadingNowDialog();
        } else if (mCollectiveFileDownloader != null && CollectiveFileDownloader.isDownloading) {
            showVideoDownloadingNowDialog();
        } else {
            cleanPaintBitmap();

            mPageLinkAreasView.destroyPageLink();
            mMovieAreasView.hidePageMovie();

            String movieFileStr = getVideoFileName(destPage);
            if (movieFileStr != null) {
                String videoFilePath = mState.mStorage.getSDCardMoviePath(mState.mBookId,
                        mState.mBookCsid, movieFileStr);
                transitionToVideoPlayer(videoFilePath, destPage);
            }
        }
    }

    /**
     * True while the page-1 video dialog from endOnCreate is pending, so result code 1007 can show
     * it again.
     */
    private boolean mIsVideoDownloadExistisDialog;

    /**
     * Launches the player with the local file path and the remote URL of the same movie.
     */
    private void transitionToVideoPlayer(String videoFilePath, int destPage) {
        if (mMovieAreasView != null) {
            mMovieAreasView.hidePageMovie();
        }
        mIsVideoPlay = true;

        Intent intent = new Intent(getApplicationContext(), VideoPlayerActivity.class);
        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("page_no", destPage);
        intent.putExtra("total", mState.mPageCount);
        intent.putExtra("video_file_path", videoFilePath);
        intent.putExtra("url", mState.mBookUrl + "system/" + getVideoFileName(destPage) + mState.mAuthorString);
        intent.putExtra("is_to_right", mState.isToRight());
        intent.putExtra("is_spread", mState.mIsSpread);
        intent.putExtra("book_path", mState.mStorage.getCacheDir());
        startActivityForResult(intent, 0);
    }


    /**
     * Builds the personal menu from the tools the book enables. Items are matched by their text,
     * not their position, because the list changes. Book ids with a certain fixed prefix have
     * sharing turned off first.
     */
    public void showPersonalDialog() {
        if (mState.mBookId.startsWith("startiasoft.com000")) {
            mState.mBook.setShareTool(false);
        }
        ArrayList<String> arr = new ArrayList<String>();
        arr.add(AppInfo.getString("util_viewer_alertandlable_add_bookmark"));
        if (mState.mBook.isPenTool()) {
            arr.add(AppInfo.getString("viewer_alert_write_with_pen"));
        }
        if (mState.mBook.isShareTool()) {
            arr.add(AppInfo.getString("viewer_alert_share_other"));
        }
        final String[] DIALOG_ITEM = arr.toArray(new String[arr.size()]);

        new AlertDialog.Builder(BaseViewerActivity.this)

            .setItems(DIALOG_ITEM, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (DIALOG_ITEM[which]
                        .equals(AppInfo.getString("util_viewer_alertandlable_add_bookmark"))) {
                        isPlayBgm = true;
                        transitionToBookmarkList();
                    } else if (DIALOG_ITEM[which]
                        .equals(AppInfo
                            .getString("viewer_alert_write_with_pen"))) {
                        isPlayBgm = true;
                        transitionToPaint();
                    } else if (DIALOG_ITEM[which]
                        .equals(AppInfo
                            .getString("viewer_alert_share_other"))) {
                        transitionToShare();
                    }

                }
            })
            .setNegativeButton(AppInfo.getString("util_cancel"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }
            ).create().show();

    }

    /**
     * Builds the settings dialog: spread and rich checkboxes, which restart the viewer at once,
     * and a storage choice between main memory and SD card. The choice is saved in the
     * "is_sd_card" preference.
     */
    private void showConfigDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseViewerActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(AppInfo.getLayoutIdentifier("config_item"), null);
        builder.setView(view);

        final SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
        // If the preference asks for an SD card that is not mounted, the preference is reset and
        // only a message is shown; the settings dialog is not built.
        if (mSp.getBoolean("is_sd_card", false) && !StorageUtil.isSDCardMounted()) {
            mSp.edit().putBoolean("is_sd_card", false).commit();
            new AlertDialog.Builder(BaseViewerActivity.this)
                .setMessage(
                    AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                .setPositiveButton(AppInfo.getString("util_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).show();
            return;
        }
        final CheckBox chkSpread = (CheckBox) view.findViewById(AppInfo
            .getIdIdentifier("chkSpread"));

        // Clicking the spread checkbox restarts the viewer with the new value. The label toggles
        // the box by hand and does the same.
        chkSpread.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean enable = ((CheckBox) v).isChecked();
                transitionToViewConfig(mState.mIsRich, enable);

            }
        });

        TextView chkSpreadText = (TextView) view.findViewById(AppInfo
            .getIdIdentifier("chkSpreadText"));
        chkSpreadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enable = chkSpread.isChecked();
                chkSpread.setChecked(!enable);
                transitionToViewConfig(mState.mIsRich, !enable);
            }
        });

        final CheckBox chkRich = (CheckBox) view.findViewById(AppInfo
            .getIdIdentifier("chkRich"));
        // The rich checkbox and its label work the same way, passing the current spread value
        // unchanged.
        chkRich.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                boolean enable = ((CheckBox) v).isChecked();
                transitionToViewConfig(enable, mState.mIsSpread);

            }
        });

        TextView chkRichText = (TextView) view.findViewById(AppInfo
            .getIdIdentifier("chkRichText"));
        chkRichText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean enable = chkRich.isChecked();
                chkRich.setChecked(!enable);
                transitionToViewConfig(!enable, mState.mIsSpread);
            }
        });

        chkSpread.setChecked(mState.mIsSpread);
        chkRich.setChecked(mState.mIsRich);

        final RadioGroup radioGroup = (RadioGroup) view.findViewById(AppInfo
            .getIdIdentifier("radiogroup"));

        // Below API level 20 the storage choice is fixed to main memory and both radio buttons are
        // disabled.
        if (Build.VERSION.SDK_INT < 20) {
            radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
            for (int i = 0; i < radioGroup.getChildCount(); i++) {
                radioGroup.getChildAt(i).setEnabled(false);
            }
        } else {
            if (mSp.getBoolean("is_sd_card", false)) {
                radioGroup.check(AppInfo.getIdIdentifier("radiobutton_sd_card"));
            } else {
                radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
            }

            radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {

                    // Choosing storage closes the settings dialog, saves the choice, and shows a
                    // message about where data will be saved.
                    if (mConfigDialog != null) {
                        mConfigDialog.dismiss();
                    }

                    RadioButton selectedButton = (RadioButton) view.findViewById(checkedId);
                    SharedPreferences.Editor editor = mSp.edit();
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                            BaseViewerActivity.this);
                    dialogBuilder.setMessage(
                            AppInfo.getString("util_viewer_alert_save_data_config_msg"))
                            .setPositiveButton(AppInfo.getString("util_ok"), null);
                    AlertDialog dialog = dialogBuilder.create();
                    dialog.setCanceledOnTouchOutside(true);
                    // Buttons are identified by tag. Choosing "sd_card" without a mounted card
                    // switches back to main memory and saves false. Choosing main memory shows the
                    // message only when a card is mounted.
                    if (selectedButton.getTag().equals("sd_card")) {
                        if (!StorageUtil.isSDCardMounted()) {
                            radioGroup.check(AppInfo.getIdIdentifier("radiobutton_main_body"));
                            editor.putBoolean("is_sd_card", false);
                            new AlertDialog.Builder(BaseViewerActivity.this)
                                    .setMessage(
                                            AppInfo.getString("util_outer_alert_no_sd_save_in_phone"))
                                    .setPositiveButton(AppInfo.getString("util_ok"),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {

                                                }
                                            }).show();
                        } else {
                            editor.putBoolean("is_sd_card", true);
                            dialog.show();
                        }
                    } else {
                        if (StorageUtil.isSDCardMounted()) {
                            editor.putBoolean("is_sd_card", false);
                            dialog.show();
                        }
                    }
                    editor.commit();
                }
            });
        }

        // On API 20 and later the text labels next to the radio buttons select them and save the
        // preference directly.
        if (Build.VERSION.SDK_INT >= 20) {
            ((TextView) view.findViewById(AppInfo.getIdIdentifier("radiobutton_main_body_text"))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.check(AppInfo
                            .getIdIdentifier("radiobutton_main_body"));
                    mSp.edit().putBoolean("is_sd_card", false).commit();
                }
            });

            ((TextView) view.findViewById(AppInfo.getIdIdentifier("radiobutton_sd_card_text"))).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    radioGroup.check(AppInfo
                            .getIdIdentifier("radiobutton_sd_card"));
                    mSp.edit().putBoolean("is_sd_card", true).commit();
                }
            });
        }

        mConfigDialog = builder.create();
        mConfigDialog.setCanceledOnTouchOutside(true);
        mConfigDialog.setCancelable(true);
        mConfigDialog.show();
    }

    /**
     * Restarts the viewer with new display settings. It records the download service hash for
     * onDestroy and stops downloads. It then builds a Viewer with the same book, page, search word
     * and menu state, stores the settings, finishes this activity and starts the new one.
     */
    public void transitionToViewConfig(boolean isRich, boolean isSpread) {
        if (mConfigDialog != null) {
            mConfigDialog.dismiss();
        }

        mState.mDownloadServiceHashCode = HttpDownloadManager.getDownloadServiceHashCode();
        stopDownloadTasks();
        Viewer viewer = new Viewer(this);
        // Turn style 1 is sent for rich mode and 2 otherwise; view mode 3 for download mode and 5
        // otherwise.
        if (isRich) {
            viewer.setTurnStyle(1);
        } else {
            viewer.setTurnStyle(2);
        }
        viewer.setIsSpread(isSpread);
        viewer.setBookUrl(mState.mBookUrl);
        viewer.setUserID(userID);
        viewer.setUserGroupID(groupID);
        viewer.setBookId(mState.mBookId);
        viewer.setBookCsid(mState.mBookCsid);
        viewer.setAuthorString(mState.mAuthorString);
        viewer.setIsDrm(mState.mIsDrm);
        viewer.setDownloadCompleted(mIsAllDownloadCompleted);
        viewer.setBookPath(mState.mStorage.getCacheDir());

        if (mState.mIsDownloadMode) {
            viewer.setViewMode(3);
        } else {
            viewer.setViewMode(5);
        }

        viewer.setDownloadProcessListener(DownloadHelper.class.getName());

        viewer.setPageNo(mState.getCurrentPageNo());
        viewer.setSearchWord(searchWord);
        // Marks this instance as closing for a settings restart, so onDestroy keeps cache files
        // and music running.
        mState.mIsConfigView = true;
        viewer.setConfigView(true);
        viewer.setDisplayMenuNavigator(mState.mIsVisibleMenu);
        updateViewConfig(isRich, isSpread);

        finish();
        try {
            viewer.start();
        } catch (Viewer_Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The rich setting goes to the default preferences; the spread setting goes per book through
     * ViewConfigHelper. Each is written only if it changed, and exceptions are only printed.
     */
    private void updateViewConfig(boolean isRich, boolean isSpread) {

        try {
            SharedPreferences mSp = PreferenceManager.getDefaultSharedPreferences(this);
            mViewConfigListener = new ViewConfigHelper(this);
            if (mState.mIsRich != isRich) {
                mSp.edit().putBoolean("is_rich", isRich).commit();
            }

            if (mState.mIsSpread != isSpread) {
                mViewConfigListener.setViewSpreadConfig(mState.mBookId, mState.mBookCsid, isSpread);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback that stores the spread setting for one book, identified by id and csid.
     */
    public interface ViewConfigListener {
        void setViewSpreadConfig(String bookId, int bookCsid, boolean flag);
    }

    private ViewConfigListener mViewConfigListener;

    /**
     * Collects the links for the current page, or for both sides of a spread when mIsSpread is
     * set. It sends them to the link list as parallel arrays of title, kind, URL and page.
     */
    public void transitionToLink() {
        mState.mPerPageNo = mState.getCurrentPageNo();

        ArrayList<Link> pageLinkList = new ArrayList<Link>();
        ArrayList<Link> lnks = application.getLinkListMap().get(mState.mBookId);

        for (Link lk : lnks) {
            if (!mState.mIsSpread) {
                if (lk.getPage() == mState.getCurrentPageNo()) {
                    pageLinkList.add(lk);
                }
            } else {
                if (lk.getPage() == mState.getSpreadLeftPageNo(mState.getCurrentPageNo())
                    || lk.getPage() == mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                    pageLinkList.add(lk);
                }
            }
        }

        linkTitles = new String[pageLinkList.size()];
        linkKinds = new int[pageLinkList.size()];
        linkUrls = new String[pageLinkList.size()];
        // This local array shadows the pages field inside this method.
        int[] pages = new int[pageLinkList.size()];

        for (int i = 0; i < pageLinkList.size(); i++) {
            linkTitles[i] = pageLinkList.get(i).getTitle();
            linkKinds[i] = pageLinkList.get(i).getKind();
            linkUrls[i] = pageLinkList.get(i).getUrl();
            pages[i] = pageLinkList.get(i).getPage();
        }

        Intent intent;
        intent = new Intent(getApplicationContext(), LinkListActivity.class);
        intent.putExtra("page_no", mState.getCurrentPageNo());
        intent.putExtra("book_url", mState.mBookUrl);
        intent.putExtra("book_id", mState.mBookId);
        intent.putExtra("author_string", mState.mAuthorString);
        intent.putExtra("book_csid", mState.mBookCsid);

        intent.putExtra("ga_id", mState.mBook.getGAID());
        intent.putExtra("is_download_completed", mIsAllDownloadCompleted);
        intent.putExtra("is_download_mode", mState.mIsDownloadMode);
        intent.putExtra("book_path", mState.mStorage.getCacheDir());
        intent.putExtra("is_drm", mState.mIsDrm);
        intent.putExtra("hl", mState.mBook.getHL());
        intent.putExtra("is_config_view", mState.mIsConfigView);

        intent.putExtra("titles", linkTitles);
        intent.putExtra("kinds", linkKinds);
        intent.putExtra("urls", linkUrls);
        intent.putExtra("pages", pages);
        // The "index" extra carries the page count.
        intent.putExtra("index", mState.mPageCount);
        intent.putExtra("is_to_right", mState.isToRight());
        intent.putExtra("is_spread", mState.mIsSpread);
        intent.putExtra("book_music", getBookMusicInfo());
        intent.putExtra("page_music", getPageMusicInfo());
        intent.putExtra("logdestination", mState.getLogDestination());

        startActivityForResult(intent, 0);
    }

    protected void pageHelp() {
        Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
        startActivityForResult(intent, 0);
    }

    /**
     * Like Back, but also broadcasts the bookshelf action locally before finishing.
     */
    protected void transitionToBookShelf() {
        BgmUtil.stopService(context);
        mState.mIsBackKeyPushed = true;
        TextSearchActivity.matchTexts = new ArrayList<>();
        TextSearchActivity.searchWordText = "";

        stopDownloadTasks();
        LocalBroadcastManager.getInstance(BaseViewerActivity.this).sendBroadcast(new Intent().setAction("com.dalvivo.actibook.bookshelf"));
        finish();
    }

    /**
     * Reads the page's downloaded-video flag from PageModel and closes the model before returning.
     */
    public boolean isDownloadVideo(int pageNo) {
        PageModel pageModel = PageModel.getInstance(BaseViewerActivity.this);
        Page page = pageModel.getPage(mState.mBookId, pageNo);
        pageModel.close();
        return page.isDownloadVideo();
    }

    /**
     * The message depends on connectivity: "downloading now" when connected, otherwise a network
     * message.
     */
    public void showVideoDownloadingNowDialog() {

        String message = "";

        if (NetworkUtil.isConnected(getApplicationContext())) {
            message = AppInfo.getString("viewer_alert_video_downloading_now");
        } else {
            message = AppInfo.getString("viewer_alert_network_unconnected_download_message");
        }

        new AlertDialog.Builder(BaseViewerActivity.this).setMessage(message)
            .setPositiveButton(AppInfo.getString("util_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    public void showNotSDCardDialog() {

        String message = AppInfo.getString("viewer_alert_not_sdcard");

        new AlertDialog.Builder(BaseViewerActivity.this).setMessage(message)
            .setPositiveButton(AppInfo.getString("util_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    public void showDownloadingNowContentsNotUseDialog() {
        String message = AppInfo.getString("util_viewer_alert_download_now_contents_not_use_message");

        new AlertDialog.Builder(BaseViewerActivity.this).setMessage(message)
            .setPositiveButton(AppInfo.getString("util_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    public void showVideoNotFoundDialog() {
        String message = AppInfo.getString("viewer_alert_video_download_file_not_found");

        new AlertDialog.Builder(BaseViewerActivity.this).setMessage(message)
            .setPositiveButton(AppInfo.getString("util_ok"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).create().show();
    }

    /**
     * Ids for the managed dialogs shown through showDialog and built in onCreateDialog.
     */
    private static final int VIDEO_DOWNLOAD_EXISTIS_DIALOG = 0;
    private static final int VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG = 1;
    private LinearLayout downloadProgressBarWrapper;

    @Override
    protected Dialog onCreateDialog(int id) {

        String videoDownloadExistisDialogMessage = "";
        AlertDialog.Builder alertDialogBuilder;
        Dialog dialog = super.onCreateDialog(id);
        new AlertDialog.Builder(this);

        switch (id) {
            case VIDEO_DOWNLOAD_EXISTIS_DIALOG:

                // with fewer than five videos every page number is listed
                if (5 > getVideoCount()) {
                    String videoPageNoList = "";
                    // Each page with a movie adds its number followed by the separator text. The
                    // final separator is cut off below. For example, pages 3 and 7 give "3·7"
                    // instead of "3·7·" (using the message pieces).
                    for (int i = 0; i < pages.size(); i++) {
                        if (pages.get(i).getMovie() != null) {
                            videoPageNoList += String.format(
                                AppInfo.getString("viewer_alert_video_download_wait_message_middle"),
                                pages.get(i).getPageNo());
                            videoPageNoList += getText(AppInfo
                                .getStringIdentifier("viewer_alert_video_download_wait_message_point"))
                                .toString();
                        }
                    }
                    videoPageNoList = videoPageNoList
                        .substring(
                            0,
                            videoPageNoList.length()
                                - getText(
                                AppInfo
                                    .getStringIdentifier("viewer_alert_video_download_wait_message_point"))
                                .toString()
                                .length()
                        );
                    videoDownloadExistisDialogMessage = AppInfo
                        .getString("viewer_alert_video_download_wait_message_head")
                        + videoPageNoList
                        + AppInfo.getString("viewer_alert_video_download_wait_message");
                } else {
                    videoDownloadExistisDialogMessage = String
                        .format(
                            AppInfo
                                .getString("viewer_alert_video_download_wait_message_over"),
                            getVideoCount()
                        );
                }

                super.onCreateDialog(id);
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage(videoDownloadExistisDialogMessage);
                alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int whichButton
                        ) {

                        }
                    });
                dialog = alertDialogBuilder.create();

                break;
            case VIDEO_DOWNLOAD_PATH_NOT_EXISTIS_DIALOG:
                super.onCreateDialog(id);
                alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                    .setMessage(getText(
                        AppInfo
                            .getStringIdentifier("viewer_alert_video_download_path_not_existis_message"))
                        .toString());
                alertDialogBuilder.setPositiveButton(AppInfo.getString("util_ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                            DialogInterface dialog,
                            int whichButton
                        ) {

                        }
                    });
                dialog = alertDialogBuilder.create();
                break;
            default:
                break;
        }

        return dialog;
    }

    /**
     * Counts pages whose movie is not null. Unlike getVideoFileName, an empty movie string counts
     * here.
     */
    private int getVideoCount() {
        int videoCount = 0;
        if (pages != null && pages.size() > 0) {
            for (int i = 0; i < pages.size(); i++) {
                if (pages.get(i).getMovie() != null) {
                    videoCount++;
                }
            }
        }
        return videoCount;
    }

    private ArrayList<Content> contents;
    private ArrayList<Page> pages;
    private String[] linkTitles;
    private int[] linkKinds;
    private String[] linkUrls;
    private String searchWord;
    private String userID;
    private String groupID;

    /**
     * Recycles and nulls each pen bitmap; safe to call repeatedly because of the null checks.
     */
    protected void cleanPaintBitmap() {
        if (mCurrentPenBitmap != null) {
            mCurrentPenBitmap.recycle();
            mCurrentPenBitmap = null;
        }
        if (mLeftPenBitmap != null) {
            mLeftPenBitmap.recycle();
            mLeftPenBitmap = null;
        }
        if (mRightPenBitmap != null) {
            mRightPenBitmap.recycle();
            mRightPenBitmap = null;
        }
    }

    /**
     * Full teardown: empties and destroys every download manager, hides movies, cleans the main
     * layout, and clears page images and pen bitmaps.
     */
    public void cleanAll() {
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mPageBitmapDownloadManager.destroy();

        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.destroy();

        mState.mHDPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.destroy();

        mState.mBGMDownloadManager.deleteTasks();
        mState.mBGMDownloadManager.destroy();

        mState.mVideoThumDownloadManager.deleteTasks();
        mState.mVideoThumDownloadManager.destroy();

        mState.mVideoDownloadManager.deleteTasks();
        mState.mVideoDownloadManager.destroy();

        mState.mPageMusicDownloadManager.deleteTasks();
        mState.mPageMusicDownloadManager.destroy();

        if (mMovieAreasView != null) {
            mMovieAreasView.hidePageMovie();
        }
        ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("layout_main")));
        if (mCurrentPageView != null) {
            mCurrentPageView.setImageDrawable(null);
        }
        if (mPreviousPageView != null) {
            mPreviousPageView.setImageDrawable(null);
        }
        cleanPaintBitmap();
    }

    /**
     * Switches to detail tiles. The flags are exclusive, so late HD results are rejected. Pending
     * tile downloads are dropped, pen overlays are reloaded for a single page or both spread
     * sides, and tiles are requested.
     */
    protected void getDetailBitmap(int pageNo) {
        mState.mHasGetDetailBitmap = true;
        mState.mHasGetHDBitmap = false;
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        cleanPaintBitmap();
        System.gc();
        if (mState.isPortrait() || mState.isLandscape() && !mState.mIsSpread) {
            mCurrentPenBitmap = mState.getPenImage(pageNo);
        } else {
            mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
        }

        if (mState.isPortrait() || !mState.mIsSpread) {
            getDetailBitmap(pageNo, 1);
        } else if (mState.isLandscape()) {
            getSpreadDetailPageBitmap(pageNo);
        }
    }

    /**
     * Switches to HD tiles; it mirrors the detail version with the flags reversed.
     */
    protected void getHDBitmap(int pageNo) {
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = true;
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        cleanPaintBitmap();
        System.gc();
        if (mState.isPortrait() || mState.isLandscape() && !mState.mIsSpread) {
            mCurrentPenBitmap = mState.getPenImage(pageNo);
        } else {
            mLeftPenBitmap = getSpreadLeftPenBitmap(pageNo, 8);
            mRightPenBitmap = getSpreadRightPenBitmap(pageNo, 16);
        }

        if (mState.isPortrait() || !mState.mIsSpread) {
            getHDBitmap(pageNo, 1);
        } else if (mState.isLandscape()) {
            getSpreadHDPageBitmap(pageNo);
        }

    }

    /**
     * Returns the pen image for the spread's left page, or null when that side is past the book's
     * edge: page 0 when isToRight is false, beyond the page count when it is true.
     */
    Bitmap getSpreadLeftPenBitmap(int pageNo, int viewType) {
        if (!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0
            || mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
            return null;
        }
        pageNo = mState.getSpreadLeftPageNo(pageNo);
        return mState.getPenImage(pageNo);

    }

    /**
     * Right-side version: null when the right page is 0 for isToRight books or beyond the page
     * count otherwise.
     */
    Bitmap getSpreadRightPenBitmap(int pageNo, int viewType) {
        if (mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0
            || !mState.isToRight()
            && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount) {
            return null;
        }
        pageNo = mState.getSpreadRightPageNo(pageNo);
        return mState.getPenImage(pageNo);
    }


    @Override
    public void saveDownloadFileTotalCount(String downloadServiceName, int id, int totalCount) {
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener
                .setContext(BaseViewerActivity.this);
            mDownloadProcessListener.saveDownloadFileTotalCount(downloadServiceName, id,
                totalCount);
        }
    }

    @Override
    public void saveDownloadFileCount(String downloadServiceName, int id, int count) {
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener
                .setContext(BaseViewerActivity.this);
            mDownloadProcessListener.saveDownloadFileCount(downloadServiceName, id, count);
        }
    }

    @Override
    public int getDownloadFileCount(String downloadServiceName, int id) {

        int count = 0;
        createDownloadProcessListener(getIntent());
        if (mDownloadProcessListener != null) {
            mDownloadProcessListener
                .setContext(BaseViewerActivity.this);
            count = mDownloadProcessListener.getDownloadFileCount(downloadServiceName, id);
        }
        return count;
    }

    /**
     * Download progress storage supplied by the host app. The class name comes from the
     * "download_process_listener" extra.
     */
    public interface DownloadProcessListener {
        void setContext(Context context);

        void onDownloadCompleted(String bookId, int bookCsid);

        void saveDownloadFileTotalCount(String bookId, int bookCsid, int page);

        int getDownloadFileCount(String bookId, int bookCsid);

        void saveDownloadFileCount(String bookId, int bookCsid, int offset);
    }

    private DownloadProcessListener mDownloadProcessListener;

    /**
     * Loads the named class without initialising it and creates an instance only if it implements
     * DownloadProcessListener. On any failure the exception is printed and the previous listener
     * stays.
     */
    private void createDownloadProcessListener(Intent intent) {
        try {
            if (intent != null && intent.getStringExtra("download_process_listener") != null) {
                Class<?> listenerClass = Class.forName(
                    intent.getStringExtra("download_process_listener"), false,
                    BaseViewerActivity.class.getClassLoader());
                if (DownloadProcessListener.class.isAssignableFrom(listenerClass)) {
                    mDownloadProcessListener = (DownloadProcessListener) listenerClass.newInstance();
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        }
    }

    private CollectiveFileDownloader mCollectiveFileDownloader;
    private String[] mContentTitles;
    private int[] mContentDestPages;


    @SuppressLint("HandlerLeak")
    private Handler mCollectiveDownloadHandler = new Handler() {

        @Override
        public void handleMessage(Message msg){
            if (msg.what == 1) {
            	downloadProgressBarWrapper.setVisibility(View.GONE);
            }
            super.handleMessage(msg);    
        }    	
    };


    /**
     * Searches every page's text for searchWord and adds to TextSearchActivity.matchTexts one Text
     * per matching block, in block order per page. Missing text files are downloaded to the cache
     * first.
     */
    private void doSearch() {
        TextSearchActivity.matchTexts.clear();
        TextSearchActivity.choiceText = -1;
        for (int i = 1; i <= mState.mPageCount; i++) {
            TreeMap<Integer, Text> treeMap = new TreeMap<Integer, Text>();

            String localFilePath = mState.mStorage.getCacheTextPath(i);
            String url = mState.mBookUrl + "text/" + i
                + ".xml" + mState.mAuthorString;

            try {
                if (!FileCache.isExists(localFilePath)) {
                    FileCache.saveXMLFile(localFilePath, url, mState.mKey, mState.mIsDrm);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            TextXMLParser textXMLParser = new TextXMLParser(url);
            ArrayList<Text> list = textXMLParser.parse(localFilePath, mState.mKey, mState.mIsDrm);

            if (list != null) {
                // Joins the page's text blocks and records the end offset of each. For example,
                // blocks "ab" and "cd" give "abcd" with ends [2, 4].
                StringBuilder builder = new StringBuilder();
                ArrayList<Integer> indexLists = new ArrayList<Integer>();
                for (int j = 0; j < list.size(); j++) {

                    builder.append(list.get(j).getText());
                    indexLists.add(builder.length());
                }
                // Checks every start position. With "bc" in "abcd", the match at 1 ends at 3,
                // which is within the end 4 of block 1. The block where the match ends is recorded
                // once, through treeMap.
                for (int k = 0; k <= builder.toString().length() - searchWord.length(); k++) {
                    if (builder.toString().substring(k, k + searchWord.length()).equals(searchWord)) {
                        // find the text block in which the match ends
                        for (int k2 = 0; k2 < indexLists.size(); k2++) {
                            if (k + searchWord.length() <= indexLists.get(k2)) {
                                if (!treeMap.containsKey(k2)) {
                                    list.get(k2).setPageNum(i);
                                    treeMap.put(k2, list.get(k2));

                                }
                                break;
                            }
                        }
                    }
                }
                // TreeMap order returns the blocks sorted by index.
                for (Map.Entry<Integer, Text> item : treeMap.entrySet()) {
                    TextSearchActivity.matchTexts.add(item.getValue());
                }
            }
        }
    }

    /**
     * True when the name ends, case-insensitively, in one of the listed document, video or audio
     * extensions.
     */
    public Boolean isNotBrowser(String extra) {
        if (extra.toLowerCase().endsWith(".pdf")
            || extra.toLowerCase().endsWith(".doc")
            || extra.toLowerCase().endsWith(".docx")
            || extra.toLowerCase().endsWith(".xls")
            || extra.toLowerCase().endsWith(".xlsx")
            || extra.toLowerCase().endsWith(".ppt")
            || extra.toLowerCase().endsWith(".pptx")
            || extra.toLowerCase().endsWith(".mp4") || extra.toLowerCase()
            .endsWith(".m4v")) {
            return true;
        }
        if (extra.toLowerCase().endsWith(".3gp")
            || extra.toLowerCase().endsWith(".3g2")
            || extra.toLowerCase().endsWith(".m4a")
            || extra.toLowerCase().endsWith(".mov")
            || extra.toLowerCase().endsWith(".3gpp")) {
            return true;
        }
        return false;
    }



    /**
     * Deletes the book's cache except cover and XML, only outside download mode. It returns true
     * only when deletion ran without an exception.
     */
    public Boolean deleteAllFilesExceptCoverAndXml() {
        try {
        	if (!mState.mIsDownloadMode) {

                ViewerUtil.deleteCasheFileOfBookFromBookShelfForNoCache(
                        mState.mStorage,
                        mState.mBookId, mState.mBookCsid);
                return true;
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inflates the "dialog_view" layout with the given context and no parent.
     */
    public View CustomConfigDialogView(Context ctx) {
        LayoutInflater inflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(
            AppInfo.getLayoutIdentifier("dialog_view"),
            null);

        return layout;
    }

    /**
     * Drops the bookmark ribbon from three own heights above over 750 ms and fades it out from
     * 1000 to 1250 ms. All of this starts after startOffset. At the end movies are shown again and
     * the ribbon is hidden.
     */
    public void showBookmark(int startOffset) {
        AnimationSet animationSet = new AnimationSet(true);
        TranslateAnimation translateAnimation = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
            0.0f, Animation.RELATIVE_TO_SELF, -3.0f,
            Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(750);
        AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
        alphaAnimation.setDuration(250);
        alphaAnimation.setStartOffset(1000);
        animationSet.addAnimation(translateAnimation);
        animationSet.addAnimation(alphaAnimation);

        final ImageView bookmarkImage = (ImageView) findViewById(AppInfo
            .getIdIdentifier("BookmarkImage"));
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
                mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                bookmarkImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });
        animationSet.setStartOffset(startOffset);
        bookmarkImage.setAnimation(animationSet);
        bookmarkImage.setVisibility(View.VISIBLE);
        bookmarkImage.startAnimation(animationSet);
    }

    public String getPageMusicPath() {
        return mPageMusicPath;
    }

    public int getPageMusicPos() {
        return mPageMusicPos;
    }

    public String getBookMusicPath() {
        return mBookMusicPath;
    }

    public int getBookMusicPos() {
        return mBookMusicPos;
    }

    /**
     * Stores the current page number in the "bookstate" preferences and returns whether the commit
     * succeeded.
     */
    public boolean saveCurPageNo() {
        bookStatePreferences = getSharedPreferences("bookstate",
            MODE_PRIVATE);
        SharedPreferences.Editor editor = bookStatePreferences.edit();
        editor.putInt("page_no", mState.getCurrentPageNo());
        boolean result = editor.commit();
        return result;
    }

    /**
     * True when the media state is 2 and the media type is 3 or 4.
     */
    public boolean isPagelinkOrLinkMusicPlaying() {
        if (application.getMediaState().getState() == 2
            && (application.getMediaState().getMediaType() == 4
            || application.getMediaState().getMediaType() == 3)) {
            return true;
        }
        return false;
    }

    /**
     * Dialog for a book that failed to load; OK finishes the viewer.
     */
    protected void showFileNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
        builder.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
        builder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.setCancelable(true);
        builder.create().show();
    }

    /**
     * Book music description with type 1 and position 0, or null when the path is blank.
     */
    public BgmInfo getBookMusicInfo() {
        BgmInfo bgmInfo = null;
        String bookMusicPath = mState.getBookMusicPath();
        if (!StringUtil.isBlank(bookMusicPath)) {
            bgmInfo = new BgmInfo();
            bgmInfo.setBookId(mState.mBookId);
            bgmInfo.setCurrentPosition(0);
            bgmInfo.setPath(bookMusicPath);
            bgmInfo.setType(1);
        }
        return bgmInfo;
    }

    /**
     * Page music description for the current page with type 2 and position 0, or null when there
     * is no page music path.
     */
    public BgmInfo getPageMusicInfo() {
        BgmInfo bgmInfo = null;
        String pageMusicPath = mState.getPageMusicPath(-1);
        if (!StringUtil.isBlank(pageMusicPath)) {
            bgmInfo = new BgmInfo();
            bgmInfo.setBookId(mState.mBookId);
            bgmInfo.setCurrentPosition(0);
            bgmInfo.setPageNo(mState.getCurrentPageNo());
            bgmInfo.setPath(pageMusicPath);
            bgmInfo.setType(2);
        }

        return bgmInfo;
    }

    public void stopMovie() {
        if (mMovieAreasView != null) {
            mMovieAreasView.stop();
        }
    }

    public void openMusicBar() {
        if (mMusicBar != null) {
            mMusicBar.open();
        }
    }

    public void closeMusicBar() {
        if (mMusicBar != null) {
            mMusicBar.close();
        }
    }

    /**
     * Hands both descriptions to BgmUtil, which decides what to play; either one may be null.
     */
    public void playBookOrPageMusic() {
        BgmInfo pageMusicInfo = getPageMusicInfo();
        BgmInfo bookMusicInfo = getBookMusicInfo();
        BgmUtil.playBookOrPageMusic(context, bookMusicInfo, pageMusicInfo);
    }

    /**
     * Parses pagelink.xml from cache or the network and stores the list in the application map
     * only if it is non-empty. It can return null or an empty list.
     */
    public ArrayList<PageLink> paserPageLinkFile() {
        String pagelinkUrl = mState.mBookUrl + "pagelink.xml"
            + mState.mAuthorString;

        String localPagelinkPath = StorageUtil.getCachePath(mState.mBookId,
            mState.mBookCsid, "pagelink.xml", BaseViewerActivity.this);

        PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser(pagelinkUrl);

        ArrayList<PageLink> pageLinkList = pageLinkXMLParser.parse(localPagelinkPath, mState.mKey,
            mState.mIsDrm);

        if (pageLinkList != null && pageLinkList.size() > 0) {
            application.getPageLinkListMap().put(mState.mBookId, pageLinkList);
        }

        return pageLinkList;
    }

    /**
     * Same for link.xml; isLinkExists calls it when the cached list is missing.
     */
    private ArrayList<Link> paserLinkFile() {

        String linkUrl = mState.mBookUrl + "link.xml"
            + mState.mAuthorString;

        String localLinkPath = StorageUtil.getCachePath(mState.mBookId,
            mState.mBookCsid, "link.xml", BaseViewerActivity.this);

        LinkXMLParser linkXMLParser = new LinkXMLParser(linkUrl);

        ArrayList<Link> linkList = linkXMLParser
            .parse(localLinkPath, mState.mKey, mState.mIsDrm);

        if (linkList != null && linkList.size() > 0) {
            application.getLinkListMap().put(mState.mBookId, linkList);
        }

        return linkList;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }
}
