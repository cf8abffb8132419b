/*
 * Shows the registered books of one of three shelves as a grid of covers, with swipes between
 * shelves, search within the shelf, and an edit mode for dragging covers into a new order or
 * selecting books to move or delete; tapping a cover opens the book in the viewer. onCreate reads
 * intent extras and layout ratios, and each onResume rebuilds the whole shelf through
 * initBookShelf before setBookPosition places every cover in its grid cell. Each cover sits in a
 * DraggableRelativeLayout whose sort number picks its cell. A drag renumbers these layouts and
 * writes the new order back through the history model. Opening a book checks the server, refreshes
 * ibook.xml, runs download tasks whose handler callbacks continue the flow, and ends in
 * transitionToViewer directly or through a dialog. Shared flags such as mIsEditMode,
 * mIsBookMoving, mIsTurning, mIsScrolling and mIsClicked decide how touches, animations and
 * loading interact.
 */
package com.dalvivo.actibookmain.activity.bookshelf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.DownloadXMLFileTask;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.BookDownloadable;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.PathUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.BookGroupListActivity;
import com.dalvivo.actibookmain.activity.BookListActivity;
import com.dalvivo.actibookmain.activity.BookRegisterTopActivity;
import com.dalvivo.actibookmain.activity.HistoryBookListActivity;
import com.dalvivo.actibookmain.activity.NewBookRegisterActivity;
import com.dalvivo.actibookmain.activity.OtherOptionActivity;
import com.dalvivo.actibookmain.activity.TutorialActivity;
import com.dalvivo.actibookmain.model.BookGroupModel;
import com.dalvivo.actibookmain.service.CoverDownloadable;
import com.dalvivo.actibookmain.service.asynctask.CoverDownloadTask;
import com.dalvivo.actibookmain.service.asynctask.GetJsonTask;
import com.dalvivo.actibookmain.view.CoverImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * 本棚画面
 */
public class BookShelfActivity extends ActiBookBaseActivity
		implements SystemFileDownloadable, BookDownloadable, BookReloadConfirmable , CoverDownloadable {

	/**
	 * Application object, used here for its per-book maps that keep parsed ibook.xml book lists
	 * across screens.
	 */
	private AppApplication appApplication;
	private Context context;
	// 本棚の高さ比率（縦）
	private float BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO;

	// 本棚の高さ比率（横）
	private float BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO;

	// 本棚の背景の左余白を表す比率（縦）
	private float BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO;

	// 本棚の背景の左余白を表す比率（横）
	private float BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO;

	// 本の画像の上余白を表す比率（縦）
	private float BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO;

	// 本の画像の上余白を表す比率（横）
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO;

	// 本の画像の左余白を表す比率（縦）
	private float BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO;

	// 本の画像の左余白を表す比率（横）
	private float BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO;

	// 本の画像の横幅比率（縦）
	private float BOOK_IMAGE_PORTRAIT_WIDTH_RATIO;

	// 本の画像の高さ比率（縦）
	private float BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO;

	// 本の画像の横幅比率（横）
	private float BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO;

	// 本の画像の高さ比率（横）
	private float BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO;
	//Text表示
	private float TXT_DOWNLOAD_STATE_HEIGHT_RATIO;

	// 本の画像のＩＤ
	public static final int LAYOUT_ID_BOOK_IMAGE = 1;

	private final String ANDROID_DEVICE = "1";

	// ダウンロード中のプログレスバーの高さ
	public static final int DOWNLOAD_PROGRESS_BAR_HEIGHT = 10;

	// 本棚を上へスクロールする領域の高さ
	private final int SCROLL_UP_AREA_HEIGHT = 250;
	// 本棚を下へスクロールする領域の高さ
	private final int SCROLL_DOWN_AREA_HEIGHT = 150;

	// 「wrap_content」
	private final int WC = -2;

	// 横スクロールとみなす角度
	private final int BOOK_SHELF_FLING_ANGLE = 30;

	// 自動スクロール時のスクロール幅
	private int SCROLLING_SIZE = 30;
	/**
	 * Views of the notice overlay; tip_layout is looked up again after every setContentView in
	 * initBookShelf, and the other three only when initWebView actually shows the notice.
	 */
	private WebView tip_webview;
	private Button tip_close;
	private ImageView tip_select;
	private RelativeLayout tip_layout;

	// 本棚のタッチ判定用
	private GestureDetector gestureDetector = null;

	// 本棚データ格納用
	private ArrayList<HistoryBook> mHistoryBooks = null;

	// スクロールビューの現在Y座標（画面回転用）
	private int mBookShelfScrollDeltaY;

	// 最初の本棚のID
	private int ID_BOOKGROUP1 = 0;

	// 最後の本棚のID
	private int ID_BOOKGROUP3 = 2;

	// 最大本棚数
	private int MAX_BOOKGROUP_NUMBER = 3;
	/**
	 * Handler handed to DownloadXMLFileTask; its handleMessage holds the next step of opening a
	 * book, and each book open replaces it with a new one.
	 */
	private Handler mStandByHandler;
	/**
	 * Book waiting for the reload-confirm or reading-mode step; it is set before those steps
	 * begin, and noCache, downloadModeSelected and both showReadingModeSelectDialog overloads read
	 * it without a null check.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;

	// 対象書籍
	private Book mBook;

	// Xmlストレージ
	private Storage mStorage;

	// Drawable型背景
	private Drawable mBackGroundDrawable;

	// 表示中の本棚のID
	private int mBookGroupId;

	// デバイスキー
	private String mKey;

	// リッチモードかフリップモードかのフラグ true→リッチモード　false→フリップモード
	private boolean mIsRich = true;

	/**
	 * Floating copy of the dragged cover, drawn in the edit-mode draggable layer; created lazily
	 * in drawDragBookImage and replaced by a fresh empty ImageView after each drop.
	 */
	private ImageView mOverLayBookImage;
	/**
	 * Source of the screen width used by every cell, margin and image-size getter; recreated in
	 * onConfigurationChanged so sizes follow the new orientation.
	 */
	private DisplayInfo mDisplayInfo;
	private float mDensityRate;

	private BookmarkModel mBookmarkModel;
	private HistoryBookModel mHistoryBookModel;

	// ハンドラ
	private static Handler mHandler = new Handler();
	/**
	 * Read from the launch intent in onCreate and set back to null at the end of every
	 * initBookShelf.
	 */
	private String mDownloadBookId;

	// 編集モード用変数
	private boolean mIsEditMode = false;
	/**
	 * mIsLongClick is set by the long press that opens edit mode; mIsLongClickEnded marks the drop
	 * that ends a long press, so the click that Android delivers after the touch-up does not open
	 * the book.
	 */
	private boolean mIsLongClick = false;
	private boolean mIsLongClickEnded = false;
	/**
	 * True while the edit toolbar slides in; the drag overlay is not drawn meanwhile.
	 */
	protected boolean mIsEditModeAnimation;
	private BitmapFactory.Options mOpt;
	private EditText mSearchInBookshelf;
	private View mEditModeView;
	private View mEditModeToolBar;
	private AbsoluteLayout mEditModeDraggableView;
	private ImageView move;
	private ImageView delete;
	private ImageView[] mEditModeIcon = new ImageView[4];
	private ImageView[] mEditModeIconSelected = new ImageView[4];

	// Viewer起動待機中画像表示
	private volatile boolean mIsThreadRunning = false;
	/**
	 * True while the wait screen hides the main layout, so onResume can restore the shelf on
	 * return from the viewer.
	 */
	protected boolean mIsShowStandByImage = false;
	/**
	 * Default preferences holding the tutorial flag "message", the four language flags, "is_rich"
	 * and "isShowTip".
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * While true, drawDragBookImage is skipped; it is cleared on fling, pause, rotation and at the
	 * end of the edit toolbar animation.
	 */
	private boolean mIsBookShelfTransrateAnim = false;

	/**
	 * Set in onPause; onResume uses it to reset edit-mode state, and transitionToViewer refuses to
	 * start the viewer while it is true.
	 */
	private boolean mIsOnPause = false;

	/** 本をドラッグ中かどうか */
	private boolean mIsBookMoving = false;
	/**
	 * True from a shelf switch until the new shelf's enter animation ends; blocks drag start and
	 * book opening, and makes the scroll view's touch listener consume events.
	 */
	private boolean mIsTurning = false;
	/**
	 * Selection state handed to CoverImageView when one cover is redrawn; setSelectedStatus sets
	 * it to the state a toggle just produced.
	 */
	private boolean mIsSelected = false;

	/** 選択中の本（"ID,CSID"形式） */
	private ArrayList<String> mSelectedBooks = new ArrayList<String>();
	/**
	 * Target shelf returned by the shelf-list screen with result 1020; while it is not -1,
	 * initBookShelf appends the selected books to the current shelf and then resets it to -1.
	 */
	private int moveGroupId = -1;

	/**
	 * All shows every book of the shelf; SearchResult shows only books matching
	 * mSearchWordInBookShelf and keeps edit mode closed.
	 */
	private enum ShowRange {
		All, SearchResult
	}

	// 検索範囲
	private ShowRange mShowRange = ShowRange.All;

	// 検索文字（本棚）
	private String mSearchWordInBookShelf = "";

	// 検索文字
	private String mSearchWordOnWeb = "";

	// 本をタッチしているかのフラグ
	private boolean mIsClicked;

	// 書籍読み込み中かどうか
	private boolean mIsBookLoading = false;

	// スクロール中かどうか
	protected boolean mIsScrolling = false;

	/**
	 * Set false when a press turns into a drag; the click that follows the drag then only resets
	 * it to true instead of opening the book.
	 */
	protected boolean mIsBookMovingEnd = true;

	//編集モードボタンの状態を判定
	private boolean mEditModeViewStatus = false;

	// 本棚移動画面へ遷移したかどうか
	protected boolean mIsChangeGroup = false;

	/**
	 * Decoded in every onResume and recycled in every onPause.
	 */
	private static Bitmap mNewIcon = null;
	/**
	 * Launch intent of the most recent onCreate, exposed through getAcitvityIntent.
	 */
	private static Intent intent = null;

	/**
	 * コンストラクタ
	 */
	public BookShelfActivity() {
	}

	/**
	 * Returns the intent saved by the last onCreate of any instance, or null if no instance has
	 * been created yet.
	 */
	public static Intent getAcitvityIntent() {
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// When online and AppApplication.isTask is false, the layout is inflated early and a
		// GetJsonTask runs on a new cached thread pool; initBookShelf inflates the layout again in
		// onResume either way.
		if ((NetworkUtil.isConnected(BookShelfActivity.this) && !AppApplication.isTask)) {
			setContentView(R.layout.bookshelf);

			tip_layout =(RelativeLayout)findViewById(R.id.tip_layout);
			new GetJsonTask(BookShelfActivity.this).executeOnExecutor(Executors.newCachedThreadPool());
		}

		context = getApplicationContext();
		appApplication = (AppApplication)getApplication();

		// The root activity of the current task, first entry of getRunningTasks(1), decides below
		// whether this instance should close because another screen already started the task.
		ActivityManager mActivityManager = (ActivityManager)getSystemService(ACTIVITY_SERVICE);
        String cls = mActivityManager.getRunningTasks(1).get(0).baseActivity.getClassName();

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        /** 初回起動時はチュートリアルを表示する */
        if(!mSharedPreferences.getBoolean("message", false)){
        	// When the tutorial started this task and the task holds more than one activity, this
        	// screen closes without opening a second tutorial.
        	if(cls.equals(TutorialActivity.class.getName()) &&
        			mActivityManager.getRunningTasks(1).get(0).numActivities != 1){
        		finish();
        		return;
        	}
        	// Otherwise the tutorial opens and this screen finishes; onCreate keeps running after
        	// finish(), so the fields below are still filled in.
        	Intent intent = new Intent(this, TutorialActivity.class);
        	startActivity(intent);
        	finish();
        }

        /** 言語が未選択なら端末の国から選択する */
		if (!mSharedPreferences.getBoolean("is_japan_select",false) &&
				!mSharedPreferences.getBoolean("is_taiwan_select",false) &&
				!mSharedPreferences.getBoolean("is_china_select",false) &&
				!mSharedPreferences.getBoolean("is_other_select",false)){
			// Runs only when none of the four language flags is set, so a stored choice is never
			// overwritten.
			initSharedLanguagePreference();
		}

		// Device key handed to every cover read, XML save and XML parse below.
		mKey = AppApplication.deviceKey;

		Intent intent = getIntent();

		mDownloadBookId = intent.getStringExtra("download_book_id");
		// book_group_id defaults to the field's current value, which is 0 on a new instance.
		mBookGroupId = intent.getIntExtra("book_group_id",mBookGroupId);
		mIsEditMode = intent.getBooleanExtra("isEditMode", false);

		// BookType 0 is the shelf view, for which startActivity(int) does nothing, so opening in
		// edit mode cannot trigger the Android 13 redirect in setDisplayConfigButtonClickEvent
		// later.
		if (mIsEditMode) {
			AppApplication.BookType = 0;
		}

		// Without a CalledClass extra, if the task was started by either list screen or by this
		// screen and holds more than one activity, this extra copy finishes so the task keeps a
		// single list view.
		if (intent.getStringExtra("CalledClass") == null) {
			if (cls.equals(BookListActivity.class.getName()) ||
				cls.equals(HistoryBookListActivity.class.getName()) ||
					cls.equals(BookShelfActivity.class.getName())) {

				if(mActivityManager.getRunningTasks(1).get(0).numActivities != 1)
				{
					finish();
				}

			}
		}

		// is_show_all defaults to true, so a plain launch shows the whole shelf.
		if (intent.getBooleanExtra("is_show_all", true)) {
			mShowRange = ShowRange.All;
		} else {
			mShowRange = ShowRange.SearchResult;
		}

		// 検索文字（本棚）Intentから取得
		mSearchWordInBookShelf = intent
				.getStringExtra("searchWordInBookShelf");
		// A missing extra becomes "", so the later trim, equals and setText calls never see null.
		if (mSearchWordInBookShelf == null) {
			mSearchWordInBookShelf = "";
		}

		// 検索文字Intentから取得
		mSearchWordOnWeb = intent.getStringExtra("searchWord");
		// Same null-to-empty rule for the web search word, which is only passed on to the list
		// screens.
		if (mSearchWordOnWeb == null) {
			mSearchWordOnWeb = "";
		}

		// 各種比率を定数に格納する
		BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources()
				.getString(R.string.book_shelf_portrait_margin_left_ratio));

		// Every ratio is kept as a string resource and parsed here, so a non-numeric value throws
		// NumberFormatException in onCreate; the getters further down multiply these by the screen
		// width or by the cell height.
		BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources()
				.getString(R.string.book_shelf_landscape_margin_left_ratio));

		BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources()
				.getString(R.string.book_shelf_cell_portrait_height_ratio));

		BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources()
				.getString(R.string.book_shelf_cell_landscape_height_ratio));

		BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO = Float.parseFloat(getResources()
						.getString(R.string.book_image_portrait_margin_left_ratio));

		BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO = Float.parseFloat(getResources()
						.getString(R.string.book_image_landscape_margin_left_ratio));

		BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO = Float.parseFloat(getResources()
						.getString(R.string.book_image_portrait_margin_top_ratio));

		BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO = Float.parseFloat(getResources()
						.getString(R.string.book_image_landscape_margin_top_ratio));
		// 画像サイズ

		BOOK_IMAGE_PORTRAIT_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_width_ratio));
		BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_portrait_hight_ratio));

		BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_width_ratio));
		BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO = Float.parseFloat(getResources().getString(R.string.book_image_landscape_hight_ratio));

		TXT_DOWNLOAD_STATE_HEIGHT_RATIO = Float.parseFloat(getResources()
				.getString(R.string.txt_download_state_hight_ratio));

		// リッチモード設定のSharedPreferencesの初期化
		initSharedPreferences();

		// オブジェクトを生成する（処理はonResumeで行う）
		mStorage = new Storage(this, getIntent().getStringExtra("book_path"), 1);

		// Screen size captured here is used until the next configuration change replaces it.
		mDisplayInfo = new DisplayInfo(BookShelfActivity.this, 0);
		mDensityRate = 1.0f;

		// Kept in the static field so getAcitvityIntent can return it.
		BookShelfActivity.intent = intent;
	}



	@Override
	public void onStart() {

		// Reset on every start so onPause clears the selection unless the move button sets it
		// again before leaving.
		mIsChangeGroup = false;

		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();

		// キーボードが勝手に表示されないようにする
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);



		// Returning from the viewer with the wait screen still up restores the main layout first.
		if(mIsShowStandByImage) {
			hideStandByImage();
		}
		// onPause cleared every view, so the shelf is rebuilt on each resume; initBookShelf must
		// run before setBookPosition, which indexes mDraggableRLList.
		initBookShelf();

		setBookPosition();
		// After a real pause, edit mode is turned off unless result 1021 kept mEditModeViewStatus
		// true; result 1020 sets mIsOnPause false, which skips this block so a shelf move keeps
		// its state.
		if (mIsOnPause) {
			if (!mEditModeViewStatus){
				mIsEditMode = false;
			}

			mEditModeViewStatus = false;

			mIsBookMoving = false;
			mIsOnPause = false;
		}
		showMoveMarker();

		// Decoded anew because onPause recycles the previous bitmap.
		mNewIcon = BitmapFactory.decodeResource(getResources(),  R.drawable.new_book);

		Intent intent = getIntent();
		// A launch from the direct-link screen opens the named book at once; CalledClass is
		// blanked so a later resume or rotation does not open it again.
		if("DirectLinkReceiverActivity".equals(intent.getStringExtra("CalledClass"))) {
			showReadingModeSelectDialog(intent);
			//回転時などに再度呼ばれないように初期化する
			intent.putExtra("CalledClass", "");
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// The delete confirmation is dismissed, since onResume rebuilds the views its actions
		// refer to.
		if (alertDeleteDialog != null) {
			alertDeleteDialog.dismiss();
			alertDeleteDialog = null;

		}

		// A drag that was still running is dropped.
		if (mIsBookMoving && mIsBookShelfTransrateAnim) {
			mIsBookShelfTransrateAnim = false;
			mIsBookMoving = false;
		}

		// Tells pending handler callbacks to hide the wait screen instead of continuing a book
		// open.
		mIsThreadRunning = false;
		mIsEditMode = false;
		// Empties both lists and both grids; the next onResume rebuilds them.
		clearUpAllView();

		/** 本棚移動画面へ遷移した場合は選択状態を保持する */
		if (!mIsChangeGroup) {
			mSelectedBooks.clear();
		}

		// Read by onResume and transitionToViewer.
		mIsOnPause = true;

		// Frees the icon decoded in onResume; System.gc() is only a hint to the runtime.
		mNewIcon.recycle();
		System.gc();
	}

	@Override
	public void onRestart() {

		super.onRestart();
	}

	/**
	 * Empties mHistoryBooks and mDraggableRLList together so their indexes keep matching, then
	 * strips children and backgrounds from both grids. Any method that indexes mDraggableRLList
	 * must wait for the next initBookShelf.
	 */
	public void clearUpAllView() {
		mHistoryBooks.clear();
		mDraggableRLList.clear();

		ViewUtil.cleanupView(mBookShelfGrid);
		ViewUtil.cleanupView(mBookShelfMoveGrid);

		mBookShelfGrid.setBackgroundDrawable(null);
		mBookShelfMoveGrid.setBackgroundDrawable(null);

		mBackGroundDrawable = null;
	}

    /**
     * Rotation is handled in place rather than by recreating the activity, so search text and
     * focus are saved, sizes recomputed, the shelf rebuilt and the text put back.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		 // A drag cannot continue across a layout change.
		 mIsBookMoving = false;
		 mIsBookShelfTransrateAnim = false;

		String curString = "";
		if (mSearchInBookshelf != null) {
			curString = mSearchInBookshelf.getText().toString();
		}

		// Focus is captured before initBookShelf swaps the content view.
		boolean hasFocus = (mSearchInBookshelf != null)
				&& (mSearchInBookshelf.findFocus() != null);

		// 本棚表示用レイアウトを再設定する
		mDisplayInfo = new DisplayInfo(BookShelfActivity.this, 0);

		// Skipped while a book loads so the wait screen shown by showStandByImage stays up.
		if(!mIsBookLoading){
			initBookShelf();
		}

		// After a rebuild this is the new EditText; when the rebuild was skipped it is still the
		// old one.
		mSearchInBookshelf.setText(curString);
		// Focus goes back to the field, but the keyboard is explicitly kept hidden.
		if (hasFocus) {
			mSearchInBookshelf.requestFocus();

			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), 0);
		}

		// Covers are repositioned with the cell sizes of the new orientation.
		setBookPosition();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	/**
	 * Download callback; it only releases any orientation lock.
	 */
	@Override
	public void bookDownloaded(Boolean isBook) {
		controlOrientationFix(false);
	}

    @Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * 本棚表示用レイアウトを設定する
	 */
	@SuppressWarnings("deprecation")
	final private void initBookShelf() {

		// System.gc() is a hint before inflating a fresh layout.
		System.gc();
		// Replaces the whole content view, so every view reference below is looked up again and
		// the edit-mode overlay added earlier with addContentView is dropped.
		setContentView(R.layout.bookshelf);

		tip_layout = (RelativeLayout)findViewById(R.id.tip_layout);
		// An empty click listener makes the notice overlay absorb taps so covers underneath it are
		// not pressed.
		tip_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// The notice is shown only when online, the notice flag is "ON" and the overlay is still
		// hidden; offline, orientation simply follows the sensor.
		if(NetworkUtil.isConnected(BookShelfActivity.this)){
			if (TextUtils.equals(AppApplication.notice, "ON") && tip_layout.getVisibility()
					== View.GONE) {
				initWebView();//tip 表示
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}


		// Network access is allowed on the main thread, where onBookImageClicked performs its
		// server check and ibook.xml saves from the click handler.
		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitNetwork().build();
			StrictMode.setThreadPolicy(policy);
			// On Android N and later a VM policy with file-URI exposure detection replaces the
			// default one.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
				builder.detectFileUriExposure();
				StrictMode.setVmPolicy(builder.build());
			}

		}

		// 本棚内検索
		mSearchInBookshelf = (EditText) findViewById(R.id.search_in_bookshelf);


		// Filled in the loop below in the same order as mHistoryBooks, so index i of both lists
		// refers to the same book.
		mDraggableRLList = new ArrayList<DraggableRelativeLayout>();

		mBookmarkModel = BookmarkModel.getInstance(BookShelfActivity.this);
		mHistoryBookModel = HistoryBookModel.getInstance(BookShelfActivity.this);
		BookGroupModel.getInstance(BookShelfActivity.this);

		// 本棚背景を取得する
		mBookShelfGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_grid);

		mBookShelfMoveGrid = (AbsoluteLayout) findViewById(R.id.book_shelf_move_grid);

		// Runs before the count and load below, which read sort numbers from the model.
		mHistoryBookModel.repairSortNo(mBookGroupId);

		/** Editmodeボタン */
		ImageView editmode = (ImageView) this.findViewById(R.id.editmode);
		ImageView editmode_selected = (ImageView) this.findViewById(R.id.editmode_selected);

		// n is the number of books already on this shelf, or of search matches, and is the base
		// for sort numbers of books moved in.
		int n = 0;
		// In All view the plain edit button shows; in SearchResult with a non-blank word the
		// selected image replaces it, matching setEditModeVisibleAniamtion, which never opens edit
		// mode outside All view.
		if (mShowRange == ShowRange.All) {
			/** Editmodeボタンの表示判定*/
			editmode.setVisibility(View.VISIBLE);
			editmode_selected.setVisibility(View.INVISIBLE);

			n = mHistoryBookModel.getHistoryBooksCountInBookShelf(mBookGroupId);
		}

		else if (mShowRange == ShowRange.SearchResult) {
			/* Editmodeボタンの表示判定*/
			if(mSearchWordInBookShelf.trim().length() == 0){
				editmode.setVisibility(View.VISIBLE);
				editmode_selected.setVisibility(View.INVISIBLE);
			} else {
				editmode_selected.setVisibility(View.VISIBLE);
				editmode.setVisibility(View.INVISIBLE);
			}

			n = mHistoryBookModel.getSearchResultCountInBookShelf(mBookGroupId, mSearchWordInBookShelf);
		}
		TextView mBookshelfNametextViw = (TextView) this.findViewById(R.id.textView1);
		// Only shelf ids 0, 1 and 2 get a name; any other id keeps the layout's default text.
		if (mBookGroupId == 0) {
			mBookshelfNametextViw.setText(getString(R.string.util_outer_label_bookshelfname1));
		} else if (mBookGroupId == 1) {
			mBookshelfNametextViw.setText(getString(R.string.util_outer_label_bookshelfname2));
		} else if (mBookGroupId == 2) {
			mBookshelfNametextViw.setText(getString(R.string.util_outer_label_bookshelfname3));
		}

		// 別の本棚から移動された本をこの本棚の末尾に追加する
		if (moveGroupId != -1) {
			// Each "ID,CSID" key is split and its book gets this shelf and sort number n+i+1; with
			// 5 books already here, two moved books get 6 and 7 and so land at the end. This runs
			// before the load below so they appear at once.
			for (int i = 0; i < mSelectedBooks.size(); i++) {
				String[] book = (mSelectedBooks.get(i)).split(",");
				HistoryBook historyBook = mHistoryBookModel.getHistoryBookByBookId(book[0], Integer.valueOf(book[1]));
				historyBook.setBookGroupId(mBookGroupId);
				historyBook.setSortNo((n + i + 1));
				mHistoryBookModel.updateHistoryBook(historyBook);
			}
			moveGroupId = -1;
			mSelectedBooks.clear();
		}
		//履歴データを取得する
		if (mShowRange == ShowRange.All) {
			// The same button rule as above, now paired with loading the list that drives view
			// creation.
			editmode.setVisibility(View.VISIBLE);
			editmode_selected.setVisibility(View.INVISIBLE);

			mHistoryBooks = mHistoryBookModel.getHistoryBooksInBookShelf(mBookGroupId);
		}
		else if (mShowRange == ShowRange.SearchResult) {
			if(mSearchWordInBookShelf.trim().length() == 0){
				editmode.setVisibility(View.VISIBLE);
				editmode_selected.setVisibility(View.INVISIBLE);
			} else {
				editmode_selected.setVisibility(View.VISIBLE);
				editmode.setVisibility(View.INVISIBLE);
			}

			mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);
		}

		// Background rows are added before the book layouts so covers are drawn above them, since
		// a ViewGroup draws children in the order they were added.
		setBookShelfBackGround();

		// 本のイメージを表示する
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			// One DraggableRelativeLayout per book: the cover is added first and the progress bar
			// second, and later lookups find the cover with CHILD_INDEX_BOOK_IMAGE.
			HistoryBook historyBook = mHistoryBooks.get(i);

			DraggableRelativeLayout rLayout = new DraggableRelativeLayout(BookShelfActivity.this, null);
			// Minimum height is cell height minus top margin, and bottom gravity puts the cover on
			// the shelf board.
			rLayout.setMinimumHeight(getBookShelfCellHeight() - getBookShelfMarginTop());
			rLayout.setSortNo(historyBook.getSortNo());
			rLayout.setGravity(Gravity.BOTTOM);

			CoverImageView coverImageView = new CoverImageView(BookShelfActivity.this);
			ProgressBar progressBar = new ProgressBar(BookShelfActivity.this);
			coverImageView.setBackgroundResource(R.drawable.bookimage);
			coverImageView.setId(LAYOUT_ID_BOOK_IMAGE);
			// The cover stays hidden until setCover or setCoverBitmapStatus makes it visible; the
			// progress bar shows meanwhile.
			coverImageView.setVisibility(View.GONE);

			setBookImageClickListener(coverImageView, historyBook, i);
			setBookImageTouchListener(coverImageView, historyBook);

			historyBook.getAuthorString();

			// Cache directory for this book's id and csid, where getCover looks for cover images.
			String cashePath = StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this);

			// キャッシュに表紙が無い場合はダウンロードする
			boolean isCacheExists = getCover(cashePath, historyBook.isDrm(),coverImageView, progressBar, i, mBookGroupId);
			// getCover tried cover2.jpg and then cover.jpg; only when neither could be decoded
			// does a CoverDownloadTask start, carrying the index and shelf id so setCover can drop
			// a result after a shelf switch.
			if(!isCacheExists){

				CoverDownloadTask downloadTask = new CoverDownloadTask(BookShelfActivity.this, coverImageView, progressBar, i, cashePath, mKey, mBookGroupId, historyBook);
				// Each download gets its own new cached thread pool.
				downloadTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
			// Added to the list in the same iteration as the book, which keeps the two lists
			// index-aligned.
			mDraggableRLList.add(rLayout);
			rLayout.addView(coverImageView, createBookImageParamWC());
			rLayout.addView(progressBar, createProgressBarParam());

			mBookShelfGrid.addView(rLayout);

		}

		/** スクロールビューを取得する*/
		final DraggableInsideScrollView bookshelfScrollView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
		// onFling decides between switching shelves and flinging the scroll view; onScroll marks a
		// scroll so the tap that ends it does not open a book.
		OnGestureListener onGestureListener = new OnGestureListener() {

			public boolean onDown(MotionEvent e) {
				return false;
			}

			public boolean onFling(MotionEvent e1, MotionEvent e2,
					float velocityX, float velocityY) {

				mIsBookShelfTransrateAnim = false;

				// Finger travel from the first down event to the last move.
				float diffX = e2.getX() - e1.getX();
				float diffY = e2.getY() - e1.getY();

				float absDiffY = Math.abs(diffY);
				float absDiffX = Math.abs(diffX);

				// Angle from horizontal: diffX 200 and diffY 50 give atan(0.25), about 14 degrees,
				// under 30, so the shelf switches; diffX 100 and diffY 200 give about 63 degrees,
				// so the list flings. diffX 0 yields 90 degrees; when both are 0 the result is
				// NaN, the comparison fails and the list flings.
				double angle = Math.toDegrees(Math.atan(absDiffY / absDiffX));

				// 横スクロールとみなす角度内でスワイプされた場合は本棚を切り替える
				if (angle < BOOK_SHELF_FLING_ANGLE && !mIsBookMoving) {
					// A rightward swipe goes to the lower-numbered shelf and a leftward one to the
					// higher; the scroll offset is saved first so the rebuilt shelf restores it.
					if (diffX > 0.0f) {
						mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
						turnRightBookShelf();
						showMoveMarker();
					}
					else if (diffX < 0.0f) {
						mBookShelfScrollDeltaY = bookshelfScrollView.getScrollY();
						turnLeftBookShelf();
						showMoveMarker();
					}
				} else {
					// Velocity is negated because an upward swipe reports a negative velocityY
					// while ScrollView.fling needs a positive value to move toward the bottom.
					bookshelfScrollView.fling((int) -velocityY);
				}
				// Returns false so the touch stream keeps flowing to other handlers.
				return false;
			}

			public void onLongPress(MotionEvent e) {
			}

			public boolean onScroll(MotionEvent e1, MotionEvent e2,
					float distanceX, float distanceY) {
				mIsScrolling = true;
				return false;
			}

			public void onShowPress(MotionEvent e) {
			}

			public boolean onSingleTapUp(MotionEvent e) {
				return false;
			}

		};

		gestureDetector = new GestureDetector(this, onGestureListener);

		// Scroll-view touches: ACTION_UP ends the scrolling flag, ACTION_CANCEL is passed over,
		// ACTION_DOWN re-shows the shelf arrows, and every other event reaches the gesture
		// detector.
		bookshelfScrollView.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {

				int event_Action = event.getAction();

				if (event_Action == MotionEvent.ACTION_UP) {
					mIsScrolling = false;
				}

				if(event_Action == MotionEvent.ACTION_CANCEL){
					return false;
				}

				//タッチが開始された時
				if (event_Action == MotionEvent.ACTION_DOWN) {
					showMoveMarker();
				}
				gestureDetector.onTouchEvent(event);

				// Consuming events while a shelf switch animates keeps the list from scrolling
				// under the animation.
				if (mIsTurning) {
					return true;
				} else {
					return false;
				}
			}
		});

		// The saved offset is applied in a posted runnable, after layout has given the new content
		// its height; it is then reset so later rebuilds start at the top.
		if (mBookShelfScrollDeltaY > 0) {

			bookshelfScrollView.post(new Runnable() {

				public void run() {
					bookshelfScrollView.scrollTo(0, mBookShelfScrollDeltaY);
					// 初期化する
					mBookShelfScrollDeltaY = 0;
				}
			});
		}

		mOpt = new BitmapFactory.Options();
		mOpt.inPreferredConfig = Bitmap.Config.RGB_565;
		mOpt.inPurgeable = true;
		mOpt.inScaled = false;

		// Listeners are attached only after every cover layout exists.
		setEditModeButtonClickEvent();

		setBookImageListenerEvent();

		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();

		// The edit-mode overlay goes on top of the new content view, so this must follow
		// setContentView above.
		setEditModeLayout();

		// A true flag returned with result 1021 reopens the edit toolbar after the rebuild.
		if (mEditModeViewStatus) {
			setEditModeVisibleAniamtion();
		}

		setDisplayConfigButtonClickEvent();

		// 選択された時の表示変更
		ImageView home_selected = (ImageView) this.findViewById(R.id.home_selected);
		// The home tab is shown in its selected state on this screen.
		ImageButton home = (ImageButton) this.findViewById(R.id.home_button);
		home.setVisibility(View.INVISIBLE);
		home_selected.setVisibility(View.VISIBLE);

		// Kept as a call although the loop inside showSortNo has no body.
		showSortNo();
		// The download id from the intent is used for one build only.
		mDownloadBookId = null;
		/** 本棚内検索の設定 */
		setSearchBooksListener();
	}

	/** 本棚内本の検索文字列、検索動作のリスナー設定*/
	private void setSearchBooksListener() {
		// setContentView created an empty EditText, so the saved search word is written back into
		// it.
		mSearchInBookshelf.setText(mSearchWordInBookShelf);

		mSearchInBookshelf.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

				// The search key runs the search, hides the keyboard and moves focus to a layout
				// so the field loses focus.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchBooksInBookShelf(mSearchInBookshelf.getText().toString());

					InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

					LinearLayout linear = (LinearLayout)findViewById(R.id.regist_linear01);
					linear.requestFocus();
					return true;
				}
				return false;
			}
		});

		// 検索欄左端のタップで検索する
		mSearchInBookshelf.setOnTouchListener(new OnTouchListener() {
			// A touch-up within the leftmost 16 pixels of the field runs the search; in edit mode
			// such a tap is consumed and does nothing. Other touches fall through to the EditText.
			public boolean onTouch(View view, MotionEvent event) {

				if (event.getAction() == MotionEvent.ACTION_UP) {
					if ((int) event.getX() < 16) {
						if (!mIsEditMode) {
							searchBooksInBookShelf(mSearchInBookshelf.getText().toString());

							InputMethodManager im = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
							im.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							LinearLayout linear = (LinearLayout)findViewById(R.id.regist_linear01);
							linear.requestFocus();
						}
						else {
							return true;
						}
					}
				}
				return false;
			}
		});

	}

	/** 本棚内本の検索動作*/
	private void searchBooksInBookShelf(String searchWord) {
		// The word is stored first because initBookShelf filters by this field.
		mSearchWordInBookShelf = searchWord;
		// Queried here only to decide on the no-result dialog; initBookShelf queries again.
		mHistoryBooks = mHistoryBookModel.getSearchResultInBookShelf(mBookGroupId, mSearchWordInBookShelf);


		// The dialog appears, but the shelf is still rebuilt, showing an empty result.
		if (mHistoryBooks.size() <= 0) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(R.string.util_outer_alert_no_books_fit_search_condition);
			alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			AlertDialog alertDialog = alert.create();
			alertDialog.show();
		}


		// An empty word returns to All view; a whitespace-only word stays in SearchResult,
		// although initBookShelf then shows the normal edit button.
		mShowRange = ShowRange.SearchResult;
		if (searchWord.equals((""))) {
			mShowRange = ShowRange.All;
		}

		// Clear, rebuild, then position: the order clearUpAllView requires.
		clearUpAllView();
		initBookShelf();

		setBookPosition();

	}

	/** 左右の本棚移動マーカーを表示する */
	private void showMoveMarker() {

		// invalidate() forces a redraw so the restarted fade animation is visible.
		ImageView imgArrayLeft = (ImageView) findViewById(R.id.array_left);
		ImageView imgArrayRight = (ImageView) findViewById(R.id.array_right);
		imgArrayLeft.invalidate();
		imgArrayRight.invalidate();

		// Fades from full to none over three seconds; fill-after keeps the arrow transparent
		// afterwards while its visibility stays VISIBLE.
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f); // フェードアウト
		alpha.setDuration(3000);
		alpha.setInterpolator(new LinearInterpolator());
		alpha.setFillAfter(true);
		alpha.setFillBefore(true);

		// The left arrow appears only when a lower shelf exists and the right one only when a
		// higher shelf exists: shelf 0 shows only the right arrow, shelf 2 only the left.
		if (mBookGroupId- 1 >= 0) {
			imgArrayLeft.setVisibility(View.VISIBLE);
			imgArrayLeft.setAnimation(alpha);
		} else {
			imgArrayLeft.setVisibility(View.INVISIBLE);
		}

		if (mBookGroupId+ 1 < MAX_BOOKGROUP_NUMBER) {
			imgArrayRight.setVisibility(View.VISIBLE);
			imgArrayRight.setAnimation(alpha);
		} else {
			imgArrayRight.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 本棚の背景を配置する
	 */
	@SuppressWarnings("deprecation")
	private void setBookShelfBackGround(){
		// System.gc() is a hint before creating many background views.
		System.gc();
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		LinearLayout backGroundLayout = new LinearLayout(BookShelfActivity.this);

		backGroundLayout.setOrientation(LinearLayout.VERTICAL);

		// A second, identical stack of rows goes into the move grid, which slides out during a
		// shelf switch while the main grid slides in.
		LinearLayout backGroundLayout1 = new LinearLayout(BookShelfActivity.this);
		backGroundLayout1.setOrientation(LinearLayout.VERTICAL);
		// At least 60 cells are backed, or one per book when there are more; rows are
		// ceil(drawCount / cols), so 62 books in 3 columns give ceil(20.67), 21 rows. drawCount /
		// cols divides int by double, so the ceiling is not lost.
		int drawCount = 60;	// 実際に表示させる背景の数
		if (mHistoryBooks.size() >= drawCount) {
			drawCount = mHistoryBooks.size();
		}

		// Portrait and landscape use their own background image and column count; every row shares
		// one Drawable instance.
		if (isPortrait()) {
			mBackGroundDrawable = this.getApplicationContext().getResources()
					.getDrawable(R.drawable.bookshelf_bg2_port);

			// 本棚の段を縦に並べる
			double cols = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_portrait));
			// Each row spans the full screen width and one cell height.
			LinearLayout.LayoutParams backGroundLayoutParam = new LinearLayout.LayoutParams(
					(int) mDisplayInfo.getWidthPixels(),
					getBookShelfCellHeight());

			int j = (int) Math.ceil(drawCount / cols);
			for (int i = 0; i < j; i++) {
				ImageView backGroundView = new ImageView(
						BookShelfActivity.this);
				backGroundView.setBackgroundDrawable(mBackGroundDrawable);
				ImageView backGroundView2 = new ImageView(
						BookShelfActivity.this);
				backGroundView2.setBackgroundDrawable(mBackGroundDrawable);
				backGroundLayout.addView(backGroundView, backGroundLayoutParam);
				backGroundLayout1.addView(backGroundView2, backGroundLayoutParam);

			}

			// Rows are added to the grids before any book layout.
			mBookShelfGrid.addView(backGroundLayout);
			mBookShelfMoveGrid.addView(backGroundLayout1);

		} else {
			mBackGroundDrawable = this.getApplicationContext().getResources()
					.getDrawable(R.drawable.bookshelf_bg2_land);

			// 本棚の段を縦に並べる
			double cols = Double.parseDouble(getResources().getString(R.string.book_shelf_colspan_landscape));
			LinearLayout.LayoutParams backGroundLayoutParam = new LinearLayout.LayoutParams(
					(int) mDisplayInfo.getWidthPixels(),
					getBookShelfCellHeight());

			int j = (int) Math.ceil(drawCount / cols);
			for (int i = 0; i < j; i++) {
				ImageView backGroundView = new ImageView(
						BookShelfActivity.this);
				backGroundView.setBackgroundDrawable(mBackGroundDrawable);
				backGroundLayout.addView(backGroundView, backGroundLayoutParam);
				ImageView backGroundView2 = new ImageView(
						BookShelfActivity.this);
				backGroundView2.setBackgroundDrawable(mBackGroundDrawable);
				backGroundLayout1.addView(backGroundView2, backGroundLayoutParam);
			}

			mBookShelfGrid.addView(backGroundLayout);
			mBookShelfMoveGrid.addView(backGroundLayout1);

		}

	// Only the field reference is dropped; the rows keep using the drawable.
	mBackGroundDrawable = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 0 is used by every screen started for result from here.
		if (requestCode == 0) {
			// Result 1012 closes this screen as well.
			if (resultCode == 1012) {
				this.finish();
			}

			// Result 1020 from the shelf list: the chosen shelf becomes current, and moveGroupId
			// makes the next initBookShelf append the selected books there; mIsOnPause false stops
			// onResume from resetting edit state.
			if (resultCode == 1020) {
				Intent sendIntent = data;
				moveGroupId = sendIntent.getIntExtra("moveGroupId", moveGroupId);
				mBookGroupId = moveGroupId ;

				mIsOnPause = false;
			}

			// Result 1021 carries whether edit mode should stay open; false hides the overlay and
			// clears the selection.
			if (resultCode == 1021) {
				Intent sendIntent = data;
				mEditModeViewStatus = sendIntent.getBooleanExtra("is_edit_mode", false);

				if(mEditModeViewStatus == false){
					mEditModeView.setVisibility(View.INVISIBLE);
					mIsEditMode = false;
					mSelectedBooks.clear();
				}
			}
		}

		// Result 1014 from any request stores a web search word, which startActivity(int) passes
		// on to the list screens.
		if (resultCode == 1014) {
			Intent sendIntent = data;

			mSearchWordOnWeb = sendIntent.getStringExtra("searchWord");
			if (mSearchWordOnWeb == null) {
				mSearchWordOnWeb = "";
			}
		}

	}

	// 本棚で　最新書籍へ　のボタンを設置する
	private void setTranslationToLatestBookListButtonClickEvent() {
		// Opens the latest-books registration page for the language chosen in preferences.
		ImageButton latestBookButton = (ImageButton) findViewById(R.id.latestbook);
		latestBookButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
				String latestBookRegistUrl = UrlUtil.getCurrentLanguageUrl("latestbook_regist_url",
						UrlUtil.getCurrentLanguageForUrl(mSharedPreferences));
				intent.putExtra("url", latestBookRegistUrl);
				startActivityForResult(intent, 0);
			}
		});
	}

	// 本棚で　その他　のボタンを設置する
	private void setTranslationToOtherOptionListButtonClickEvent() {
		// Opens the other-options screen without a transition animation.
		ImageButton OtherOptionButton = (ImageButton) findViewById(R.id.otheroption);
		OtherOptionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), OtherOptionActivity.class);
				startActivityForResult(intent, 0);
				overridePendingTransition(0, 0);
			}
		});
	}

	// 本棚で　ID&Passで本を登録　のボタンを設置する
	private void setTranslationToIdPassAddBookButtonClickEvent()  {

		// Opens ID-and-password registration with its page URL and title.
		ImageButton setTranslationToIdPassButton = (ImageButton) findViewById(R.id.idpass);
		setTranslationToIdPassButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				String IdPassRegistUrl = UrlUtil.getCurrentLanguageUrl("idpass_regist_url",
						UrlUtil.getCurrentLanguageForUrl(mSharedPreferences));
				intent.putExtra("url", IdPassRegistUrl);
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
				startActivityForResult(intent, 0);
				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * On API 33 and later outside edit mode, the view last chosen in AppApplication.BookType opens
	 * at once; BookType 0, the shelf, does nothing, and 1 or 2 finish this screen.
	 */
	private void setDisplayConfigButtonClickEvent() {
		// Android13からDisplayConfigButtonをクリックしたかのように処理する
		if(Build.VERSION.SDK_INT >= 33 && !mIsEditMode) {
			startActivity(AppApplication.BookType);
		}
		// 表示切替用のボタンを設置する
		ImageButton DisplayConfigButton = (ImageButton) findViewById(R.id.displayconfig_button);
		DisplayConfigButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View view) {
				showdisplayConfigDialog();
			}
		});
	}

	/**
	 * The edit button swaps to its selected image, clears any previous selection and opens edit
	 * mode.
	 */
	private void setEditModeButtonClickEvent() {
		//編集モードボタンを設置する
		final ImageView editmode = (ImageView) this.findViewById(R.id.editmode);
		editmode.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {
				ImageView editmode_selected = (ImageView) findViewById(R.id.editmode_selected);
				editmode_selected.setVisibility(View.VISIBLE);
				editmode.setVisibility(View.INVISIBLE);
				/** 編集モードを開くときは選択状態の本を初期化する。*/

				mSelectedBooks.clear();
				setEditModeVisibleAniamtion();

			}
		});
	}

	//mEditModeView 画面を表示するメソッド
	private void setEditModeVisibleAniamtion() {

		// Opens only when edit mode is closed and the whole shelf is shown; a search result never
		// enters edit mode.
		if (!mIsEditMode && mShowRange == ShowRange.All) {

			//キーボードを隠す
			InputMethodManager imm =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden only when some view has focus, since getCurrentFocus() can
			// return null.
			if (this.getCurrentFocus() != null) {
				imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);

			}

			// ツールバーをスライドにより表示させる
			Animation anime = AnimationUtils.loadAnimation(getBaseContext(),R.anim.slide_open_editmode);
			// The start and end callbacks bracket mIsEditModeAnimation; the end also clears drag
			// state left over from the long press that opened edit mode.
			anime.setAnimationListener(new Animation.AnimationListener() {

				public void onAnimationStart(Animation arg0) {
					mIsEditModeAnimation = true;
				}

				public void onAnimationRepeat(Animation arg0) {
				}

				public void onAnimationEnd(Animation arg0) {
					mIsEditModeAnimation = false;
					mIsBookShelfTransrateAnim = false;
					mIsBookMoving = false;
				}
			});

			// Only the toolbar slides in; the overlay becomes visible at once.
			mEditModeToolBar.startAnimation(anime);

			mEditModeView.setVisibility(View.VISIBLE);
			mIsEditMode = true;

			// linearLayout3 stays hidden while edit mode is open; the complete button, the back
			// key and deleteBook show it again.
			LinearLayout linear3 = (LinearLayout) findViewById(R.id.linearLayout3);
			linear3.setVisibility(View.GONE);

			ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);
			ImageView complete_selected = (ImageView) mEditModeView
					.findViewById(R.id.complete_selected);

			// The active complete button is shown and its selected image hidden.
			complete_selected.setVisibility(View.INVISIBLE);
			complete.setVisibility(View.VISIBLE);
		}
	}

	private boolean checkBookIsSelected(HistoryBook historyBook) {

		// Selection keys join id and csid with a comma: id "A" with csid 2 becomes "A,2".
		String key = historyBook.getId() + "," + historyBook.getCsid();
		if (mSelectedBooks.contains(key)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 本棚内本の順番を更新する(DBのみを更新。本・本棚配置はドラッグ時に既に変更されている)
	 */
	protected void updateSortNo() {

		// Copies each layout's current sort number into the HistoryBook at the same index and
		// saves them in one call; this depends on the index alignment made in initBookShelf.
		ArrayList<HistoryBook> newHisArray = new ArrayList<HistoryBook>();

		for (int i = 0; i < mHistoryBooks.size(); i++) {

			int whichBookSortNo = getDraggableRelativeLayoutSortNoByIdx(i); // ドラッグ後のSortNoを取得する
			HistoryBook hisBook = mHistoryBooks.get(i);
			hisBook.setSortNo(whichBookSortNo);
			newHisArray.add(hisBook);
		}

		mHistoryBookModel.updateSortNoHistoryBook(newHisArray);
	}

	/**
	 * 画面上のx,y座標が他のDraggableRelativeLayoutの領域内に含まれるか判定し、含まれていた場合は そのSortNoを返す。
	 * どのDraggableRelativeLayoutに含まれてもいない場合は(-1)を返す。
	 *
	 * @param x
	 *            画面上のタッチ座標X
	 * @param y
	 *            画面上のタッチ座標Y
	 * @param draggedItemSortNo
	 *            ドラッグ中のアイテムのSortNo
	 * @return 画面上の座標と同じ場所にあるDraggableRelativeLayoutのSortNo
	 */
	protected int getHitBookIdx(int x, int y, int draggedItemSortNo) {

		// Turns a screen y into grid y by subtracting twice the footer toolbar height; the caller
		// has already added the scroll offset. With raw y 900, scroll 300 and a 60 px toolbar, y
		// is 1200 - 120 = 1080.
		y -= ((RelativeLayout) findViewById(R.id.sub_tool)).getHeight() * 2;
		Rect hitRect = new Rect();

		for (int bookIdx = 0; bookIdx < mHistoryBooks.size(); bookIdx++) {

			int bookIdxSortNo = getDraggableRelativeLayoutSortNoByIdx(bookIdx);

			// The dragged layout is skipped so it can never hit itself.
			if (bookIdxSortNo == draggedItemSortNo) {
				continue;
			}

			DraggableRelativeLayout relativeLayout = getDraggableRelativeLayoutBySortNo(bookIdxSortNo);
			relativeLayout.getHitRect(hitRect);

			// The first other layout whose hit rect contains the point wins, and its sort number
			// is returned.
			if (hitRect.contains(x, y)) {
				return bookIdxSortNo;
			}
		}

		// -1 means the finger is over no other book.
		return -1;
	}

	/** SortNoからDraggableRelativeLayoutを取得する */
	private DraggableRelativeLayout getDraggableRelativeLayoutBySortNo(
			int sortNo) {

		// Linear search over all books; when no layout has the number, a new detached layout is
		// returned, so callers never get null but changes to it affect nothing on screen.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			if (getDraggableRelativeLayoutSortNoByIdx(i) == sortNo) {
				return mDraggableRLList.get(i);
			}
		}

		// 代替として何か入れておくしかない
		return new DraggableRelativeLayout(BookShelfActivity.this, null);
	}

	/** 指定された配列内Indexの本が持つSortNoを返す */
	public int getDraggableRelativeLayoutSortNoByIdx(int idx) {
		// Sort numbers live on the layouts and change during drags, while the list index stays
		// fixed.
		return mDraggableRLList.get(idx).getSortNo();
	}

	/** 各ドラッグ可能なViewの位置を設定する */
	public void setBookPosition() {
		// Cell widths are computed first because getBookPositionByIdx reads them.
		setBookShelfCellWidth();

		// Each layout gets the cell for its list index, which matches its sort order just after a
		// rebuild.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			Point pt = getBookPositionByIdx(i);
			mDraggableRLList.get(i).setPositionByLayoutParams(pt);
		}
	}

	/** ディスプレイサイズ・表示列数から本棚幅を画面ピクセルサイズに直して設定 */
	private void setBookShelfCellWidth() {
		// Usable width is the screen width minus both side margins, divided by the column count:
		// 1080 px with a 40 px margin and 4 columns gives 1000 / 4 = 250. Both orientations are
		// computed; positions use the current one.
		mBookShelfPortraitCellWidth = (int) (mDisplayInfo.getWidthPixels() - (getBookShelfMarginLeft() * 2)) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait));
		mBookShelfLandscapeCellWidth = (int) (mDisplayInfo.getWidthPixels() - (getBookShelfMarginLeft() * 2)) / Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));
	}

	/**
	 * 指定されたIdxの本の持つべき場所（座標）を返す
	 *
	 * @param idx
	 *            指定本のインデックス
	 * @return 指定本の持つべき場所
	 */
	public Point getBookPositionByIdx(int idx) {
		// Column is idx % cols and row is idx / cols; with 3 columns, idx 7 is column 1, row 2, so
		// left is one cell width plus the side margin and top is two cell heights plus the top
		// margin.
		int MarginLeft = 0, MarginTop = 0;

		if (isPortrait()) {

			int mColspanPortrait = Integer.parseInt(getResources().getString(
					R.string.book_shelf_colspan_portrait));

			MarginLeft = (int) (idx % mColspanPortrait * mBookShelfPortraitCellWidth + getBookShelfMarginLeft());
			MarginTop = (int) (idx / mColspanPortrait * getBookShelfCellHeight() + getBookShelfMarginTop());

		} else {

			int mColspanLandscape = Integer.parseInt(getResources().getString(
					R.string.book_shelf_colspan_landscape));

			MarginLeft = (int) (idx% mColspanLandscape * mBookShelfLandscapeCellWidth + getBookShelfMarginLeft());
			MarginTop = (int) (idx / mColspanLandscape * getBookShelfCellHeight() + getBookShelfMarginTop());

		}

		return new Point(MarginLeft, MarginTop);
	}

	/**
	 * 本の画像にリスナーを設定する
	 */

	public void setBookImageListenerEvent() {
		// After a reorder, each book is matched to the layout whose sort number equals the book's
		// own, which updateSortNo just copied from the layouts, and that cover's listeners are
		// rebound with this book and index.
		for (int i = 0; i < mHistoryBooks.size(); i++) {
			HistoryBook historyBook = mHistoryBooks.get(i);
			DraggableRelativeLayout layout = getDraggableRelativeLayoutBySortNo(historyBook.getSortNo());
			ImageView coverImageView = (ImageView) layout
					.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);

			setBookImageClickListener(coverImageView, historyBook, i);
			setBookImageTouchListener(coverImageView, historyBook);
		}

	}

	/**
	 * Toggles the book's key in the selection; mIsSelected records the new state for the cover
	 * redraw that follows.
	 */
	private void setSelectedStatus(HistoryBook historyBook) {

		String key = historyBook.getId() + "," + historyBook.getCsid();

		if (mSelectedBooks.size() > 0) {
			if (mSelectedBooks.contains(key)) {
				mSelectedBooks.remove(key);
				mIsSelected = false;
			} else {
				mSelectedBooks.add(key);
				mIsSelected = true;
			}
		} else {
			mSelectedBooks.add(key);
			mIsSelected = true;
		}

		//選択中の本があれば移動・削除ボタンを有効にする
		ImageView move_selected = (ImageView) this.findViewById(R.id.move_selected);
		// Move and delete are active only while at least one book is selected; otherwise their
		// _selected images stand in for them.
		ImageView delete_selected = (ImageView) this.findViewById(R.id.delete_selected);

		if (mSelectedBooks.size() > 0) {
			move_selected.setVisibility(View.INVISIBLE);
			delete_selected.setVisibility(View.INVISIBLE);
			move.setVisibility(View.VISIBLE);
			delete.setVisibility(View.VISIBLE);
		} else {
			move_selected.setVisibility(View.VISIBLE);
			delete_selected.setVisibility(View.VISIBLE);
			move.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Redraws one cover with the current selection state, using the same cover2.jpg, cover.jpg,
	 * placeholder order as getCover.
	 */
	private void setCoverBitmapStatus(ImageView coverImageView,	HistoryBook historyBook, int historyIndex) {

		Bitmap coverBitmap = JPEGFileCache.getImage(
				StorageUtil.getCachePath(historyBook.getId(), historyBook.getCsid(), "cover2.jpg", this), mKey, historyBook.isDrm());

		// 差し替え画像が無い場合は通常画像を取得する
				if (coverBitmap == null) {
					coverBitmap = JPEGFileCache.getImage(
							StorageUtil.getCachePath(historyBook.getId(), historyBook.getCsid(), "cover.jpg", this), mKey, historyBook.isDrm());
				}
		// Falls back to the bundled no-image cover when neither cached file decodes.
		if (coverBitmap == null) {
			coverBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.cover_no_image);
		}

		// Layout params are rebuilt so the left margin matches the current orientation.
		RelativeLayout.LayoutParams imageParam = (RelativeLayout.LayoutParams) createBookImageParamWC();
		coverImageView.setLayoutParams(imageParam);


		((CoverImageView) coverImageView).setImageBitmap(
				coverBitmap,
				historyBook.isReaded(),
				mIsSelected, historyBook.isHavingDownloadMode());

		if (coverBitmap != null) {
			coverBitmap.recycle();

		}

		// The background placeholder is removed and the cover shown.
		coverImageView.setBackgroundDrawable(null);
		coverImageView.setVisibility(View.VISIBLE);
}

	/** ドラッグ中の本の画像を描画する */

	public void drawDragBookImage(ImageView imageView,
			DraggableRelativeLayout layout, MotionEvent event) {


		// Returns quietly when the scroll view is not in the current layout.
		DraggableInsideScrollView scrollView = (DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view);
		if (scrollView == null) {
			return;
		}
		// The overlay's centre is put under the finger: cover on screen at (100,400), 200x300 in
		// size, touched at (50,120) gives left 100+50-100 = 50 and top 400+120-150 = 370.
		int[] location = new int[2];
		imageView.getLocationOnScreen(location);

		AbsoluteLayout.LayoutParams param = new AbsoluteLayout.LayoutParams(
				imageView.getWidth(),
				imageView.getHeight(),
				location[0] + (int) (event.getX() - imageView.getWidth() / 2),
				location[1] + (int) (event.getY() - imageView.getHeight() / 2));

		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);

		// The visible frame's top, the status bar, is subtracted because the overlay layer starts
		// below it: with a 60 px frame top, 370 becomes 310.
		param.y -= rect.top;
		if (mOverLayBookImage == null) {
			mOverLayBookImage = new ImageView(BookShelfActivity.this);
		}

		// The cover's drawable must be a BitmapDrawable for this cast.
		BitmapDrawable bD = (BitmapDrawable)imageView.getDrawable();

		mOverLayBookImage.setImageBitmap(bD.getBitmap());

		mOverLayBookImage.setLayoutParams(param);

		// The overlay is detached from any previous parent before being added again, since a view
		// can have only one parent.
		ViewGroup parent = (ViewGroup) mOverLayBookImage.getParent();
		if (parent != null) {
			parent.removeView(mOverLayBookImage);
		}

		mEditModeDraggableView = (AbsoluteLayout) findViewById(R.id.editmode_draggableview);
		mEditModeDraggableView.addView(mOverLayBookImage);

		mOverLayBookImage.setVisibility(View.VISIBLE);

		// Any orientation lock is released, and the original layout hides while its copy follows
		// the finger.
		controlOrientationFix(false);
		layout.setVisibility(View.INVISIBLE);

	}

	/** タッチ時の動作 */
	private void setBookImageTouchListener(final ImageView coverImageView,
			HistoryBook historyBook) {


		coverImageView.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {

				// Every touch event clears this flag; only the drop of a long press sets it again.
				mIsLongClickEnded = false;

				/** 自動スクロール用のスクロールView */
				DraggableInsideScrollView bookshelfScrollView = ((DraggableInsideScrollView) findViewById(R.id.bookshelf_scroll_view));

				if (bookshelfScrollView == null) {
					return false;
				}

				// 一定時間押し続けたらドラッグ開始とみなす
				if ((event.getEventTime()-event.getDownTime()) >= 200
						&& !mIsTurning && !mIsScrolling) {
					// A press held 200 ms or more, with no shelf switch or scroll running, becomes
					// a drag: down at 1000 ms and a move at 1250 ms qualifies. Outside edit mode
					// the flag only drives auto-scroll and click suppression.
					mIsBookMoving = true;
					mIsBookMovingEnd = false;
				}

				// In edit mode a drag feeds the layout, draws the overlay and hit-tests in content
				// coordinates, raw y plus scroll offset.
				if (mIsBookMoving && mIsEditMode) {
					DraggableRelativeLayout layout = (DraggableRelativeLayout) coverImageView
							.getParent();

					layout.onTouchEvent(event);

					if (!mIsBookShelfTransrateAnim && !mIsEditModeAnimation) {
						drawDragBookImage(coverImageView, layout, event);
					}

					int destBookIdx = getHitBookIdx((int) event.getRawX(), (int)event.getRawY() + bookshelfScrollView.getScrollY(), layout.getSortNo());

					// On a hit, the covers in between shift, the new order is saved and listeners
					// are rebound to the renumbered layouts.
					if (destBookIdx != -1) {
						moveBookWithAnimationSet(destBookIdx, layout.getSortNo());
						updateSortNo();
						setBookImageListenerEvent();
					}
				}

				int event_Action = event.getAction();
				// Move events are always consumed so the cover's own handling does not interfere.
				if ( event_Action == MotionEvent.ACTION_MOVE) {

					if (mIsBookMoving) {

						/** 画面端に近づいたら自動スクロールする */
						float dragY = event.getRawY();
						// A drag within 250 px of the top or 150 px of the bottom scrolls by 30 px
						// per move event.
						if (dragY < SCROLL_UP_AREA_HEIGHT) {
							bookshelfScrollView.scrollTo(0,	bookshelfScrollView.getScrollY() - SCROLLING_SIZE);
						} else if (dragY > mDisplayInfo.getHeightPixels() - SCROLL_DOWN_AREA_HEIGHT) {
							bookshelfScrollView.scrollTo(0,	bookshelfScrollView.getScrollY() + SCROLLING_SIZE);
						}

					}
					else{

						// Without a drag, a move 500 ms or more after the press counts as
						// scrolling, which blocks the tap from opening a book.
						if(event.getEventTime()-event.getDownTime() >= 500){
							mIsScrolling = true;
						}

						// The gesture detector gets raw screen coordinates so fling angles are
						// measured consistently.
						event.setLocation(event.getRawX(), event.getRawY());
						gestureDetector.onTouchEvent(event);

						LinearLayout header = (LinearLayout) findViewById(R.id.header);

						// The scroll view gets the event shifted up by the header height, so
						// dragging across a cover still scrolls the list.
						event.setLocation(event.getRawX(), event.getRawY()- header.getHeight());
						bookshelfScrollView.onTouchEvent(event);

					}
					return true;

				} else if(event_Action == MotionEvent.ACTION_UP){


					// A release without a drag goes to the gesture detector, and returning false
					// lets the click listener run.
					if(!mIsBookMoving){
						event.setLocation(event.getRawX(), event.getRawY());
						gestureDetector.onTouchEvent(event);

						return false;
					}else{
						// Ending a long press sets mIsLongClickEnded so the trailing click is
						// ignored.
						if(mIsLongClick){
							mIsLongClick = false;
							mIsLongClickEnded = true;
						}


						// In All view the dropped layout animates from where it sits to the cell
						// of its sort number and becomes visible again.
						if(mShowRange == ShowRange.All){
							DraggableRelativeLayout layout = (DraggableRelativeLayout) coverImageView.getParent();

							moveBookToCurrentPosition(layout.getSortNo());
							layout.setVisibility(View.VISIBLE);


							if (mOverLayBookImage != null) {

								mOverLayBookImage.setVisibility(View.GONE);
								mOverLayBookImage =  null;
							}

							// The overlay is hidden, the orientation lock released, and a fresh
							// empty overlay prepared for the next drag.
							controlOrientationFix(false);

							mOverLayBookImage = new ImageView(getBaseContext());

							event.setLocation(event.getRawX(), event.getRawY());
							gestureDetector.onTouchEvent(event);

						}
						return false;
					}

				}else{
					// Other actions, such as down and cancel, go to the layout and the gesture
					// detector; returning false keeps Android's long-press and click detection
					// working.
					DraggableRelativeLayout layout = (DraggableRelativeLayout) coverImageView.getParent();
					layout.onTouchEvent(event);
					event.setLocation(event.getRawX(), event.getRawY());
					gestureDetector.onTouchEvent(event);
				}
				return false;
			}
		});
	}

	/**
	 * Bookshelfのクリックリスナー設定
	 *
	 * @param coverImageView 表紙となるImageView
	 * @param historyBook 本のデータ情報
	 * @param historyIndex 本棚内でのIdx
	 */
	private void setBookImageClickListener(
			final ImageView coverImageView, final HistoryBook historyBook,
			final int historyIndex) {

		coverImageView.setOnLongClickListener(new OnLongClickListener() {

			public boolean onLongClick(View view) {

				// In edit mode a long press does nothing, so a drag there is not mistaken for
				// reopening edit mode.
				if (mIsEditMode) {
					return false;
				}
				else {


					// A long press that is not part of a scroll opens edit mode; returning false
					// still lets the click fire after release, and the click handler's first check
					// absorbs it.
					if(!mIsScrolling){
						mIsLongClick = true;
						//完了ボタンの表示状態を変更する
						ImageView complete 			 	= (ImageView) mEditModeView.findViewById(R.id.complete);
						ImageView complete_selected		= (ImageView) mEditModeView.findViewById(R.id.complete_selected);


						complete.setVisibility(View.VISIBLE);
						complete_selected.setVisibility(View.INVISIBLE);
						setEditModeVisibleAniamtion();
					}
				}
				return false;
			}
		});

		coverImageView.setOnClickListener(new OnClickListener() {

			public void onClick(View view) {

				// The click after a long press or a drag only resets the flags.
				if(mIsLongClick || !mIsBookMovingEnd){
					mIsBookMovingEnd = true;
					mIsLongClick = false;
					return;
				}

			// Opens only when no long press just ended, edit mode is closed, no shelf switch or
			// scroll runs, and no other open is in progress; mIsClicked is cleared by
			// hideStandByImage, transitionToViewer and the failure paths.
			if (!mIsLongClickEnded && !mIsEditMode && !mIsTurning && !mIsScrolling && !mIsClicked) {
				mIsClicked = true;
				// Online, or with a download-mode copy, the book opens; otherwise the offline
				// dialog appears and the click guard is released.
				if(NetworkUtil.isConnected(getApplicationContext()) || historyBook.isHavingDownloadMode()) {
					onBookImageClicked(historyBook);

				} else {
					showAfterOnclickOfflineDialog();
					mIsClicked = false;
				}

			}
				// In edit mode a tap toggles the book's selection and redraws its cover, unless
				// the touch was a scroll.
				if (mIsEditMode) {
					if(!mIsScrolling){
						setSelectedStatus(historyBook);
						setCoverBitmapStatus(coverImageView, historyBook, historyIndex);
					}
				}
				// Reset so the next touch starts clean.
				mIsScrolling = false;
				mIsLongClickEnded = false;
			}
		});

	}

	/**
	 * Used when ibook.xml has no total value: the book is saved with download mode off and
	 * no-cache on, then the XML download task runs and its handler continues the open.
	 */
	private void downloadBook(ArrayList<Book> books, final BookReloadConfirmable bookReloadConfirmable, final SystemFileDownloadable act, final HistoryBook historyBook) {
		historyBook.setHavingDownloadMode(false);
		historyBook.setHavingNoCache(true);
			mHistoryBookModel.updateHistoryBook(historyBook);
		// The reload comparison is made now, before the XML download task starts, and read later
		// inside the handler.
		final BookReloadResult bookReloadResult = BookUtil.reloadBook(BookShelfActivity.this, mStorage,
				historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(historyBook.getId(), historyBook.getCsid()), mKey);
		mStandByHandler = new Handler() {
			public void handleMessage(Message msg) {
				/** システムファイルダウンロード */
				SystemFileDownloadTask downloadSystemFileTask = new SystemFileDownloadTask(
						act,
						PathUtil.getLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
						PathUtil.getPageLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
						PathUtil.getPagesFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
						PathUtil.getFileListLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
						historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), mStorage, historyBook.getAuthorString(),
						mKey, false, historyBook.isDrm());
				// The system-file download starts before the paused check, so it runs even when
				// the open is dropped.
				downloadSystemFileTask.executeOnExecutor(Executors.newCachedThreadPool());

				/** 処理中に戻る動作を行われた場合、処理を行わない　*/
				if (!mIsThreadRunning) {
					// onPause cleared mIsThreadRunning, so the open stops here and only the wait
					// screen is hidden.
					hideStandByImage();
					return;
				}
				// Changed content shows the reload confirmation; the downloaded-file count resets
				// to "0" and the book is kept for BookReloadConfirmed.
				if (bookReloadResult.isContentsReloaded()) {
					BookUtil.showReloadConfirmDialog(BookShelfActivity.this, bookReloadConfirmable);
					historyBook.setDownloadedFileCount("0");
					mHistoryBookModel.updateHistoryBook(historyBook);
					mHistoryBookForReloadConfirmed = historyBook;
					mIsClicked = false;
				} else {
	            // Otherwise the read time is stamped as a yyyyMMddHHmmss string and saved.
	            historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));

				mHistoryBookModel.updateHistoryBook(historyBook);
					// Books without download mode go through the online dialog, whose OK opens the
					// viewer; download-mode books open directly.
					if(!historyBook.isHavingDownloadMode()){
						showAfterOnclickOnlineDialog(historyBook);
					}
					else
						transitionToViewer(historyBook);
				}
			}
		};

		// The task receives the handler created above.
		DownloadXMLFileTask downloadXMLTask = new DownloadXMLFileTask(books, historyBook, mKey, mStandByHandler, BookShelfActivity.this);
		downloadXMLTask.executeOnExecutor(Executors.newCachedThreadPool());
	}

	/** 本のタップ処理
	 *  Viewerを起動する */
	private void onBookImageClicked(final HistoryBook historyBook) {

		// The wait screen hides the shelf during the whole open.
		showStandByImage();
		// Per-book storage replaces the one built in onCreate.
		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

		// mIsBookLoading keeps onConfigurationChanged from rebuilding the shelf meanwhile; books
		// whose id starts with the fixed prefix checked next skip the server check.
		mIsBookLoading = true;
		// この接頭辞を持つIDはコンテンツの存在確認を行わない
		if(!historyBook.getId().startsWith("startiasoft.com000"))
		{

			// The terminal id is fixed; the csid selects the regional authentication endpoint,
			// csid 2, 3 and 4 each having their own host while every other csid keeps the default.
			String terminalId = "1";
			// コンテンツが存在するかの確認処理
			String apiPath = "https://www.reader.example/api/authentication";
			switch(historyBook.getCsid()){
			case 2:
				apiPath = "https://tw.reader.example/api/authentication";
				break;

			case 3:
				apiPath = "https://en.reader.example/api/authentication";
				break;

			case 4:
				apiPath = "https://cn.reader.example/api/authentication";
				break;
			}
			String result = null;
			// An IOException leaves result null, which the checks below treat as no answer.
			try {
				result = BookClient.checkContentsResult(historyBook.getId(), historyBook.getPassword(), terminalId, apiPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// An answer of "0" leads to the dialog offering to read the cached copy.
			if(!TextUtils.isEmpty(result) && result.equals("0")) {
				showServerContentsNotFoundDialog(historyBook);
				return;
			}

			//サーバーから返された本のURLが違う場合、新しいURLを保存する
			if(!TextUtils.isEmpty(result) && !historyBook.getBookUrl().equals(result)){

				// Any other non-empty answer that differs from the stored URL is taken as a new
				// base URL, and its ibook.xml must be reachable before it is accepted.
				String bookUrl = result + "ibook.xml";
				boolean isExitsBookUrl = FileCache.isUrlUseful(bookUrl);
				if(!isExitsBookUrl){
					hideStandByImage();
					showFileNotFoundDialog();
					mIsClicked = false;
					return;

				}

				// The new URL is saved to the model before any cache cleanup.
				historyBook.setBookUrl(result);
				mHistoryBookModel.updateHistoryBook(historyBook);

				// For a no-cache book, every cached file except cover.jpg and cover2.jpg is
				// deleted from both cache folders, so content from the old URL is not reused.
				if (historyBook.isHavingNoCache()) {
					String filePath = StorageUtil.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid());

					String bodyPath = StorageUtil.getBodyCacheDir(historyBook.getId(), historyBook.getCsid());
					File cashFilePath = new File(filePath);
					File bodyCashFilePath = new File(bodyPath);

					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(cashFilePath, new String[] {"cover.jpg", "cover2.jpg"});
					FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(bodyCashFilePath, new String[] {"cover.jpg", "cover2.jpg"});

				}
			}
		}


		// ibook.xmlファイルが存在しない場合は自動で一度ダウンロードする
		if (!FileCache.isExists(getBookFilePath(historyBook.getId(), historyBook.getCsid()))) {
			// When ibook.xml is missing but exists at the retry path, only the cache directory is
			// resolved and no download happens.
			if(FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))){

				mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
				StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this);

			} else {
				// Otherwise ibook.xml is downloaded, with the author string appended to the URL;
				// the failure dialog hides the wait screen when dismissed.
				try {
					// 再ダウンロード実行（ibook.xml）
					boolean isBookInfoFileSaveSuccess = FileCache.saveXMLFile(getBookFilePath(
							historyBook.getId(), historyBook.getCsid()),
							historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString(),
							mKey, historyBook.isDrm());

					if (!isBookInfoFileSaveSuccess) {
						BookUtil.showDownloadFileNotFoundDialog(this, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								hideStandByImage();
								arg0.dismiss();
							}
						});
						mIsClicked = false;
						return;
					}
				} catch (Exception e) {
					// Any other exception shows the same failure dialog.
					e.printStackTrace();
					BookUtil.showDownloadFileNotFoundDialog(this, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							hideStandByImage();
							arg0.dismiss();
						}
					});
					return;
				}
			}

		}

		//リッチ or フリップモードの取得
		mIsRich = mSharedPreferences.getBoolean("is_rich", true);
		// is_rich is read before any path can reach transitionToViewer, which picks the page-turn
		// style from it; the running flag lets handler callbacks see whether the screen is still
		// active.
		mIsThreadRunning = true;

		// A book without a URL opens its cached copy straight away.
		if (TextUtils.isEmpty(historyBook.getBookUrl())) {
			historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
			mHistoryBookModel.updateHistoryBook(historyBook);
			if(!historyBook.isHavingDownloadMode())
				showAfterOnclickOnlineDialog(historyBook);
			else
				transitionToViewer(historyBook);
		} else {
			// Any exception below is handled by one catch at the end.
			try {
				// 初回のみ
				if (!historyBook.isReaded()) {

					// ネット非接続時
					if (!NetworkUtil.isConnected(BookShelfActivity.this)) {
						// The first open of a book needs a connection.
						showOfflineAlert();
						return;
					}

					// The book is kept for the reading-mode step.
					mHistoryBookForReloadConfirmed = historyBook;
					// Parses the cached ibook.xml, caches the book list in the application map by
					// id, then downloads the remaining XML; the handler shows the reading-mode
					// step once the task signals.
					String bookInfoFileUrl = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();
					ArrayList<Book> books = (new BookXMLParser(bookInfoFileUrl)).parse(
							getBookFilePath(historyBook.getId(), historyBook.getCsid()),
							mKey, historyBook.isDrm()
							);
					appApplication.getBookListMap().put(historyBook.getId(), books);

					mStandByHandler = new Handler() {
						public void handleMessage(Message msg) {
							showReadingModeSelectDialog();
						}
					};
					DownloadXMLFileTask downloadXMLFileTask = new DownloadXMLFileTask(books, historyBook, mKey, mStandByHandler, BookShelfActivity.this);
					downloadXMLFileTask.executeOnExecutor(Executors.newCachedThreadPool());
				} else {
					// 2回目以降
					// ネット非接続時
					if (!NetworkUtil.isConnected(BookShelfActivity.this)) {
						// Later opens without a connection offer the cached copy.
						showServerContentsNotFoundDialog(historyBook);
						return;
					}

					// URLが変更されている場合にも対応させるため再取得する
					String bookInfoFileUrl = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();
					// ibook.xml is downloaded again on every later open so a changed URL is
					// followed.
					String filePath = getBookFilePath(historyBook.getId(), historyBook.getCsid());
					boolean drm = historyBook.isDrm();
					boolean isBookInfoFileExisted = FileCache.saveXMLFile(filePath, bookInfoFileUrl, mKey, drm);

					if (!isBookInfoFileExisted) {
						hideStandByImage();
						showFileNotFoundDialog();
						return;
					}

					// The parsed list cached in the application map is reused; otherwise it is
					// parsed from the cache path but not stored back in the map.
					ArrayList<Book> books = appApplication.getBookListMap().get(historyBook.getId());
					if(books == null){
						books = (new BookXMLParser(bookInfoFileUrl)).parse(
								StorageUtil.getCachePath(historyBook.getId(), historyBook.getCsid(), "ibook.xml", this),
								mKey, drm
								);
					}

					// A first Book without a total value takes the downloadBook route.
					if(TextUtils.isEmpty(books.get(0).getTotal())) {

						hideStandByImage();

						new ArrayList<File>();


						downloadBook(books, this, this, historyBook);

						mIsClicked = false;
					} else {
						// Otherwise the download-mode and no-cache flags of the first Book are
						// copied onto the history record and saved.
						historyBook.setHavingDownloadMode(books.get(0).getIsHavingDownloadMode());
						historyBook.setHavingNoCache(books.get(0).getIsHavingNoCache());
						mHistoryBookModel.updateHistoryBook(historyBook);

						// Reload comparison taken before the XML download, as in downloadBook.
						final BookReloadResult bookReloadResult = BookUtil.reloadBook(BookShelfActivity.this, mStorage,
								historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(historyBook.getId(), historyBook.getCsid()), mKey);
						final BookShelfActivity act = this;
						// Same continuation as in downloadBook: start the system-file download,
						// stop if paused, then confirm a reload or open the book.
						mStandByHandler = new Handler() {
							public void handleMessage(Message msg) {

								/** システムファイルダウンロード */
								SystemFileDownloadTask downloadSystemFileTask = new SystemFileDownloadTask(
										(SystemFileDownloadable) act,
										PathUtil.getLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
										PathUtil.getPageLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
										PathUtil.getPagesFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
										PathUtil.getFileListLinkFilePath(historyBook.getId(), historyBook.getCsid(), BookShelfActivity.this),
										historyBook.getBookUrl(), historyBook.getId(), historyBook.getCsid(), mStorage, historyBook.getAuthorString(),
											mKey, false, historyBook.isDrm());
								downloadSystemFileTask.executeOnExecutor(Executors.newCachedThreadPool());

								/** 処理中に戻る動作を行われた場合、処理を行わない　*/
								if (!mIsThreadRunning) {
									hideStandByImage();
									return;
								}
								if (bookReloadResult.isContentsReloaded()) {
									BookUtil.showReloadConfirmDialog((Activity) act, (BookReloadConfirmable) act);
									historyBook.setDownloadedFileCount("0");
									mHistoryBookModel.updateHistoryBook(historyBook);
									mHistoryBookForReloadConfirmed = historyBook;
									mIsClicked = false;
								} else {
									historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));

									mHistoryBookModel.updateHistoryBook(historyBook);
									if(!historyBook.isHavingDownloadMode()){
										showAfterOnclickOnlineDialog(historyBook);
									}
									else
										transitionToViewer(historyBook);
								}
							}
						};

						// The task receives the handler that holds the continuation.
						DownloadXMLFileTask downloadXMLTask = new DownloadXMLFileTask(books, historyBook, mKey, mStandByHandler, BookShelfActivity.this);
						downloadXMLTask.executeOnExecutor(Executors.newCachedThreadPool());
					}
				}
			} catch (Exception e) {
				// After a failure, an existing ibook.xml means the cached copy can still be read;
				// otherwise the request-failure dialog appears.
				e.printStackTrace();

				if (FileCache.isExists(getBookFilePath(historyBook.getId(), historyBook.getCsid()))) {
					showServerContentsNotFoundDialog(historyBook);
					return;
				} else {
					hideStandByImage();
					showServerRequestFailureDialog();
					return;
				}
			}
		}
	}

	private void downloadXMLFile(final ArrayList<Book> books, final HistoryBook historyBook)
			throws Exception {

		String bookid = historyBook.getId();
		String bookUrl = historyBook.getBookUrl();
		String authorString = historyBook.getAuthorString();
		boolean isDrm = historyBook.isDrm();
		int csid = historyBook.getCsid();



		// 高画質のibook.xmlを取得する
		if (!books.get(0).getZoomsdFolder().equals("")) {
			String hdBookInfoFilePath = getHDBookFilePath(bookid, csid);
			String hdBookInfoFileUrl = bookUrl + "ipad/ibook.xml" + authorString;
			FileCache.saveXMLFile(hdBookInfoFilePath, hdBookInfoFileUrl, mKey, isDrm);
		}

		// link.xmlを取得する
		String linkFileUrl = bookUrl + "link.xml" + authorString;
		String linkFilePath = getLinkFilePath(bookid, csid);
		FileCache.saveXMLFile(linkFilePath, linkFileUrl, mKey, isDrm);

		//pagelink.xmlを取得する
		String pageLinkFileUrl = bookUrl + "pagelink.xml" + authorString;
		String pageLinkFilePath = getPageLinkFilePath(bookid, csid);
		FileCache.saveXMLFile(pageLinkFilePath, pageLinkFileUrl, mKey, isDrm);

		//icontent.xmlを取得する
		String contentFileUrl = bookUrl + "icontent.xml" + authorString;
		String contentFilePath = getContentFilePath(bookid, csid);
		FileCache.saveXMLFile(contentFilePath, contentFileUrl, mKey, isDrm);

		// pages.xmlを取得する
		String pagesFileUrl = bookUrl + "pages.xml" + authorString;
		String pagesFilePath = getPagesFilePath(bookid, csid);
		FileCache.saveXMLFile(pagesFilePath, pagesFileUrl, mKey, isDrm);

		//filelist.xmlを取得する
		String fileListLinkFileUrl = bookUrl + "filelist.xml" + authorString;
		String fileListLinkFilePath = getFileListLinkFilePath(bookid, csid);
		FileCache.saveXMLFile(fileListLinkFilePath, fileListLinkFileUrl,mKey, isDrm);

		// link.xmlを読み込む
		LinkXMLParser linkXMLParser = new LinkXMLParser(linkFileUrl);
		ArrayList linkOnPageList = linkXMLParser.parse(StorageUtil.getCachePath(bookid, csid, "link.xml", this), mKey, isDrm);
		appApplication.getLinkListMap().put(bookid, linkOnPageList);

		//pagelink.xmlを読み込む
		PageLinkXMLParser pageLinkXMLParser = new PageLinkXMLParser(pageLinkFileUrl);
		ArrayList pageLinkArray = pageLinkXMLParser.parse(StorageUtil.getCachePath(bookid, csid, "pagelink.xml", this), mKey, isDrm);
		appApplication.getPageLinkListMap().put(bookid, pageLinkArray);
	}

	/**
	 * Dialog texts are looked up by key through AppInfo; OK only closes the dialog.
	 */
	private void showServerRequestFailureDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alert.setMessage(AppInfo.getString("util_outer_alert_recheck_network_connection"));
		alert.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setCancelable(true);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Item positions double as view types: 0 shelf, 1 book list, 2 history.
	 */
	private void showdisplayConfigDialog() {
		String[] items = { getString(R.string.util_outer_alert_displayconfig_bookshelf_item)
				, getString(R.string.util_outer_alert_displayconfig_booklist_item)
				, getString(R.string.util_outer_alert_displayconfig_historybook_item)};

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
		dialog.setItems(items, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The choice is stored application-wide, so the Android 13 path in
				// setDisplayConfigButtonClickEvent reopens it next time; choosing 0 stays here.
				AppApplication.BookType = which;
				startActivity(which);
			}
		});
		dialog.setNegativeButton(getString(R.string.util_cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog alertDialog = dialog.create();
		alertDialog.show();
	}

	/** 選択された表示形式の画面へ遷移する（0:本棚 1:書籍一覧 2:履歴） */
	private void startActivity(int which) {
		// The book list receives the shelf id, both search words and whether all books are shown;
		// this screen then finishes with no transition animation.
		if (which == 1) {
			Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
			intent.putExtra("book_group_id", mBookGroupId);
			intent.putExtra("searchWord", mSearchWordOnWeb);
			intent.putExtra("searchWordInBookShelf", mSearchWordInBookShelf);
			intent.putExtra("searchWord", mSearchWordOnWeb);
			intent.putExtra("is_show_all", (mShowRange == ShowRange.All) ? true : false);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		} else if (which == 2) {
			// The history list learns that it was called from here, and receives the shelf id and
			// web search word.
			Intent intent = new Intent(getApplicationContext(), HistoryBookListActivity.class);
			intent.putExtra("CalledClass", "BookShelfActivity");
			intent.putExtra("book_group_id", mBookGroupId);
			intent.putExtra("searchWord", mSearchWordOnWeb);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);

		}
	}
	/**
	 * 処理待ちイメージを表示する。
	 */
	public void showStandByImage() {
		// Shows the wait layout in place of the main layout and hides the keyboard when a view has
		// focus.
		mIsShowStandByImage = true;
		RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
		standByLayout.setVisibility(View.VISIBLE);

		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		mainLayout.setVisibility(View.GONE);

		if(getCurrentFocus() != null) {
			InputMethodManager inputMgr =
					(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

			inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

		}
	}

	/**
	 * 処理待ちイメージを非表示にする。
	 */
	public void hideStandByImage() {
		// Also clears mIsClicked and mIsBookLoading, so a new tap and a rotation rebuild are
		// allowed again.
		mIsShowStandByImage = false;
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.layout_main);
		mainLayout.setVisibility(View.VISIBLE);
		RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.stand_by_layout);
		standByLayout.setVisibility(View.GONE);
		mIsClicked = false;
		mIsBookLoading = false;
	}

	/**
	 * Shown when an ibook.xml cannot be fetched; OK only closes it.
	 */
	private void showFileNotFoundDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alert.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
		alert.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alert.setCancelable(true);
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	private void showServerContentsNotFoundDialog(final HistoryBook histBook)
	{
		// Posted through the static handler so it can also be called from handler callbacks; OK
		// stamps the read time, marks the book read and opens it, and cancelling hides the wait
		// screen.
		final Activity act = this;
		mHandler.post(new Runnable()
		{
			public void run() {
				AlertDialog.Builder alert = new AlertDialog.Builder(act);
				alert.setMessage(R.string.util_outer_alert_view_at_offline);
				alert.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
						histBook.setReaded(true);
						mHistoryBookModel.updateHistoryBook(histBook);
						if(!histBook.isHavingDownloadMode()) {
							showAfterOnclickOnlineDialog(histBook);
						}
						else
							transitionToViewer(histBook);

					}
				});
				alert.setCancelable(true);

				alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(final DialogInterface dialog) {
						hideStandByImage();
					}
				});
				AlertDialog alertDialog = alert.create();
				alertDialog.show();

			}
		});

	}

	/**
	 * OK sets result 1013 for any screen that started this one for a result and hides the wait
	 * screen; cancelling only hides it.
	 */
	public void showOfflineAlert() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.util_outer_alert_addbook_at_offline);
		alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				setResult(1013);
				hideStandByImage();
			}
		});
		alert.setCancelable(true);
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				hideStandByImage();
			}
		});
		AlertDialog alertDialog = alert.create();
		alertDialog.show();
	}

	/**
	 * Viewer起動処理
	 */
	private void transitionToViewer(HistoryBook historyBook) {

		// Flags are reset first so the shelf accepts taps again even when this returns early.
		mIsClicked = false;
		mIsBookLoading = false;

		// No viewer is started while paused.
		if (mIsOnPause) {
			return;
		}
			// The book joins the history list the first time it opens.
			if(!historyBook.isInHistoryList()){
				historyBook.setIsInHistoryList(true);
				mHistoryBookModel.updateHistoryBook(historyBook);

			}
				final Viewer viewer = new Viewer(BookShelfActivity.this);
		// Rich mode gives turn style 1 and flip mode style 2.
		if(mIsRich) {
			viewer.setTurnStyle(1);
		}else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(historyBook.getBookUrl());
		viewer.setUserID(historyBook.getUserID());
		viewer.setUserGroupID(historyBook.getUserGroupID());
		viewer.setBookId(historyBook.getId());


		viewer.setBookCsid(historyBook.getCsid());
		viewer.setAuthorString(historyBook.getAuthorString());
		viewer.setIsDrm(historyBook.isDrm());
		viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());


		// The viewer reads the book from this book's cache directory.
		viewer.setBookPath(StorageUtil.getCacheDir(historyBook.getId(), historyBook.getCsid(), this));

			// Download-mode books use view mode 3 and all others view mode 5.
			if (historyBook.isHavingDownloadMode()) {
				viewer.setViewMode(3);
			}
			else
				viewer.setViewMode(5);

		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(historyBook.isSpread());
		// Status bar height is recorded for the viewer's layout.
		AppInfo.setStatusBarHeight(WindowUtil
				.getStatusBarHeight(getWindow()));

		RelativeLayout header = (RelativeLayout) findViewById(R.id.bookshelf_head);
		RelativeLayout footer = (RelativeLayout) findViewById(R.id.sub_tool);

		// Viewer起動前に背景を削除する
		mBookShelfGrid.setBackgroundDrawable(null);
		// Backgrounds of the grids, header and footer are dropped before the viewer starts.
		mBookShelfMoveGrid.setBackgroundDrawable(null);
		header.setBackgroundDrawable(null);
		footer.setBackgroundDrawable(null);

		mIsShowStandByImage = false;

		// When the viewer cannot start, the wait screen is hidden and the shelf stays.
		try {
			viewer.start();

		} catch (Viewer_Exception e) {
			e.printStackTrace();
			hideStandByImage();
		}
	}
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		// Status bar height is refreshed on every focus change.
		AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));

		super.onWindowFocusChanged(hasFocus);
	}

	/** 指定SortNoより後ろのものの順番を繰り上げる */
	public void moveDraggableRLSortNoAhead(int baseSortNo) {

		// Decrements every sort number above the base: with 1 to 5 and base 3, 4 and 5 become 3
		// and 4, while 3 itself is unchanged.
		for (int i = 0; i < mDraggableRLList.size(); i++) {
			if (mDraggableRLList.get(i).getSortNo() > baseSortNo) {
				mDraggableRLList.get(i).setSortNo(
						mDraggableRLList.get(i).getSortNo() - 1);
			}
		}
	}

	public void showSortNo() {
		for (int i = 0; i < mDraggableRLList.size(); i++) {
		}
	}

	/**
	 * Asks the current Storage for the retry location of ibook.xml.
	 */
	private final String getBookFilePathRetry(String bookid, int csid) {
		return mStorage.getCachePathRetry(bookid, csid, "ibook.xml");
	}

	/**
	 * SortNoから本の持つべき場所を返す
	 */
	public Point getBookPositionBySortNo(int sortNo) {
		// Sort numbers start at 1 and indexes at 0: sort number 1 maps to the first cell.
		return getBookPositionByIdx(sortNo - 1);
	}

	/*************************************************
	 * pagesファイルパスの取得
	 *
	 * @return pagesFilePath
	 ************************************************/
	private final String getPagesFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "pages.xml", this);
	}

	/*************************************************
	 * 画面が縦向きかを判定する。
	 *
	 * @return 画面が縦向きの場合はtrue。
	 ************************************************/
	private final Boolean isPortrait() {
		// Any orientation other than portrait, including undefined, takes the landscape paths.
		return getOrientation()
				== Configuration.ORIENTATION_PORTRAIT;
	}

	/*************************************************
	 * ibook.xmlのパスを取得する。
	 *
	 * @return ibook.xmlパス
	 ************************************************/
	private final String getBookFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "ibook.xml", this);
	}

	private final String getBookFilePath(String bookid) {

		// The book id is not used; the path comes from mStorage, which must be set for the
		// intended book first, as showReadingModeSelectDialog(Intent) does.
		return mStorage.getCachePath("ibook.xml");
	}

	/*************************************************
	 * 高画質ibook.xmlのパスを取得する。
	 *
	 * @return ibook.xmlパス
	 ************************************************/
	private final String getHDBookFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "ibook_hd.xml", this);
	}

	/*************************************************
	 * link.xmlのパスを取得する。
	 *
	 * @return link.xmlパス
	 ************************************************/
	private final String getLinkFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "link.xml", this);
	}

	private final String getPageLinkFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "pagelink.xml", this);
	}

	private final String getFileListLinkFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "filelist.xml", this);
	}
	private final String getContentFilePath(String bookid, int csid) {
		return StorageUtil.getCachePath(bookid, csid, "icontent.xml", this);
	}

	/*************************************************
	 * 画面の向きを取得する。
	 *
	 * @return 画面の向き
	 ************************************************/
	private final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Side margin is the screen width times the orientation's ratio: 1080 px times 0.05 gives 54.
	 */
	private int getBookShelfMarginLeft() {
		if (isPortrait()) {
			return (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_PORTRAIT_MARGIN_LEFT_RATIO);
		} else {
			return (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_LANDSCAPE_MARGIN_LEFT_RATIO);
		}
	}

	/**
	 * Cell height is also derived from the width, so rows scale with screen width rather than
	 * height.
	 */
	private final int getBookShelfCellHeight() {
		if (isPortrait()) {
			return (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_PORTRAIT_HEIGHT_RATIO);
		} else {
			return (int) (mDisplayInfo.getWidthPixels() * BOOK_SHELF_CELL_LANDSCAPE_HEIGHT_RATIO);
		}
	}

	/**
	 * Top margin is a share of the cell height.
	 */
	private final int getBookShelfMarginTop() {

		if (isPortrait()) {
			return (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_MARGIN_TOP_RATIO);
		} else {
			return (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_MARGIN_TOP_RATIO);
		}
	}

	/**
	 * Per-column share of the usable width times the ratio: (1080 - 108) * 0.1 casts to 97,
	 * divided by 3 columns gives 32.
	 */
	private final int getBookImageMarginLeft() {
		if (isPortrait()) {
			return (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2)
							* BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO)
					/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait));
		} else {
			return (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2)
							* BOOK_IMAGE_LANDSCAPE_MARGIN_LEFT_RATIO)
					/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_landscape));
		}
	}

	// 本の画像本体の左余白
	private final int getBookImageBodyMarginLeft() {
		return (int) (getBookImageMarginLeft() + BOOK_IMAGE_PORTRAIT_MARGIN_LEFT_RATIO * 80.0f);
	}

	/**
	 * Both orientations use the same ratio, applied to the orientation's cell height.
	 */
	private final int getTxtDownloadStateHeight() {
		if (isPortrait()) {
			return (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO);
		} else {
			return (int) (getBookShelfCellHeight() * TXT_DOWNLOAD_STATE_HEIGHT_RATIO);
		}
	}

	/**
	 * SortNo = toIdxな場所へSortNo = fromIdxな本が移動するようアニメーションを設定する <br>
	 * その際、間にある本は1つずつずれる
	 *
	 * @param toIdx
	 *            移動先のIdx
	 * @param fromIdx
	 *            移動させる本のIdx
	 */
	private void moveBookWithAnimationSet(int toIdx, int fromIdx) {

		// 移動させる本のLayoutを取得
		DraggableRelativeLayout fromLayout = getDraggableRelativeLayoutBySortNo(fromIdx);
		// Dragging from 2 to 5 moves books 3, 4 and 5 back one cell with sort numbers 2, 3 and 4,
		// and the dragged book takes 5; dragging from 5 to 2 moves 4, 3 and 2 forward to 5, 4 and
		// 3. The dragged layout is fetched first because another layout later shares its old
		// number.
		if (toIdx > fromIdx) {
			// 後ろへ移動する場合
			for (int idx = fromIdx + 1; idx <= toIdx; idx++) {
				// Ascending order makes each lookup happen before any other layout takes that
				// number; descending would find the layout just renumbered.
				moveBackBook(idx); // 指定本をひとつずらす
				getDraggableRelativeLayoutBySortNo(idx).setSortNo(idx - 1);
			}
		} else {
			// 前へ移動する場合
			for (int idx = fromIdx - 1; idx >= toIdx; idx--) {
				// Descending order for the same reason when moving forward.
				moveForwardBook(idx); // 指定本をひとつずらす
				getDraggableRelativeLayoutBySortNo(idx).setSortNo(idx + 1);
			}
		}

		// 後処理
		fromLayout.setSortNo(toIdx);
	}

	/** 指定の本を１つあとに移動させる <br>
	 * SortNo = fromIdxな本が SortNo = (fromIdx+1)の場所へ移動する */
	private void moveForwardBook(int fromIdx) {
		// Animates the book at the given number into the next cell.
		moveBook(fromIdx, fromIdx + 1);
	}

	/** 指定の本を１つ前に移動させる <br>
	 * SortNo = fromIdxな本が SortNo = (fromIdx-1)の場所へ移動する */
	private void moveBackBook(int fromIdx) {
		// Animates the book at the given number into the previous cell.
		moveBook(fromIdx, fromIdx - 1);
	}

	/**
	 * 指定のbaseSortNoの本を現在のあるべき場所へ移動するようアニメーションを設定する。
	 *
	 * @param baseSortNo
	 *            アニメーションさせる本のSortNo
	 */
	private void moveBookToCurrentPosition(int baseSortNo) {
		// Animates the dropped layout from where it actually sits to the cell of its sort number.
		DraggableRelativeLayout base = getDraggableRelativeLayoutBySortNo(baseSortNo);
		Point beforePoint = new Point(base.getLeft(), base.getTop());
		Point afterPoint = getBookPositionBySortNo(baseSortNo);
		setBookTranslateAnimation(afterPoint, beforePoint, baseSortNo, -1);
	}

	/**
	 * 指定した本を指定した場所へ移動、アニメーションさせる
	 *
	 * @param fromSortNo
	 *            移動させる本
	 * @param destSortNo
	 *            移動先
	 */
	private void moveBook(int fromSortNo, int destSortNo) {
		getBookPositionByIdx(getDraggableRelativeLayoutBySortNo(fromSortNo).getSortNo());
		// Animates between the two cells before the caller renumbers the layout.
		Point beforePoint = getBookPositionBySortNo(fromSortNo);
		setBookTranslateAnimation(getBookPositionBySortNo(destSortNo), beforePoint,
				fromSortNo, destSortNo);
	}

	/**
	 * 指定したSortNoを持つViewを移動元（from）から移動先（to）へ移動するようなアニメーションを設定する
	 *
	 * @param to
	 *            移動先のPoint
	 * @param from
	 *            移動元のPoint
	 * @param SortNo
	 *            移動させるViewのSortNo
	 * @param finalSortNo
	 *            移動先のSortNo
	 */
	private void setBookTranslateAnimation(Point to, Point from, int SortNo, int finalSortNo) {

		// The layout jumps to its target at once, and the animation starts offset by from minus to
		// and slides to zero, so the cover appears to travel from the old spot.
		DraggableRelativeLayout layout = getDraggableRelativeLayoutBySortNo(SortNo);

		final int DURATION_MILLIS = 400;
		final int ORIGIN_POINT = 0;
		final int DISPLACEMENT = -1;

		// From (100,400) to (350,400), diff_x is -250, so the view starts 250 px left of its new
		// place.
		int diff_x = (to.x - from.x) * DISPLACEMENT;
		int diff_y = (to.y - from.y) * DISPLACEMENT;

		TranslateAnimation anim = new TranslateAnimation(diff_x, ORIGIN_POINT,
				diff_y, ORIGIN_POINT);
		anim.setDuration(DURATION_MILLIS);

		// Both the layout params and the current layout change, so the view stays at the target
		// after the animation and at later layout passes.
		layout.setPositionByLayoutParams(to);
		layout.layout(to.x, to.y, to.x + layout.getWidth(),
				to.y + layout.getHeight());

		// At the end the drag state ends, unless a long press is still in progress.
		anim.setAnimationListener(new TranslateAnimation.AnimationListener() {

			public void onAnimationStart(Animation arg0) {
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationEnd(Animation arg0) {
				// アニメーション終了後処理　
				if (!mIsLongClick) {
					mIsBookMoving = false;
				}
			}
		});

		layout.startAnimation(anim);
	}

	/** 本ごとのドラッグ可能なレイアウト */
	private ArrayList<DraggableRelativeLayout> mDraggableRLList;

	/** 本の表紙を含むDraggableRelativeLayout */
	private AbsoluteLayout mBookShelfGrid;

	/**
	 * Second grid with the same background rows but no books; it slides out while the rebuilt main
	 * grid slides in.
	 */
	private AbsoluteLayout mBookShelfMoveGrid;

	/** 本の幅 */
	private int mBookShelfPortraitCellWidth;
	/**
	 * Cell widths per orientation, set by setBookShelfCellWidth and read by getBookPositionByIdx.
	 */
	private int mBookShelfLandscapeCellWidth;

	/** バックキーが押された時の処理 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Back in edit mode closes the overlay at once and clears the selection; super is not
		// called, so the key does not leave the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && mIsEditMode) {
			mIsEditMode = false;
			mEditModeView.setVisibility(View.INVISIBLE);
			LinearLayout linear3 = (LinearLayout) findViewById(R.id.linearLayout3);
			linear3.setVisibility(View.VISIBLE);
			clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/*************************************************
	 * 本の画像のLayoutParamsを作成する(wrap_content)
	 *
	 * @return 本の画像用のLayoutParams
	 ************************************************/
	private ViewGroup.LayoutParams createBookImageParamWC() {
		// 本の画像のサイズを設定する
		RelativeLayout.LayoutParams bookImageParam = new RelativeLayout.LayoutParams(
				WC, WC);

		// Only a left margin is set; the cover keeps its own size.
		bookImageParam.setMargins(getBookImageMarginLeft(), 0, 0, 0);

		return bookImageParam;
	}

	/**
	 * ProgressBarのLayoutParamsを作成する
	 *
	 * @return ProgressBar用のLayoutParams
	 */
	@SuppressWarnings("deprecation")
	private ViewGroup.LayoutParams createProgressBarParam() {
		// The progress bar sits 30 px right of the cover margin, raised by the download-text
		// height plus two ninths of the cover height: a 270 px cover gives 60 px plus the text
		// height.
		RelativeLayout.LayoutParams progressBarLayoutParams = new RelativeLayout.LayoutParams(
				WC, WC);

		progressBarLayoutParams.setMargins((getBookImageMarginLeft() + 30), 0, 0,
				(getTxtDownloadStateHeight() + (getBookImageHeight() * 2 / 9)));

		return progressBarLayoutParams;

	}

	/*************************************************
	 * 本の画像の幅を取得する。
	 *
	 * @return 本の画像の幅
	 ************************************************/
	private int getBookImageWidth() {

		if (isPortrait()) {
			return (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2)
							* BOOK_IMAGE_PORTRAIT_WIDTH_RATIO)
					/ Integer.parseInt(getResources().getString(R.string.book_shelf_colspan_portrait));
		} else {
			return (int) ((mDisplayInfo.getWidthPixels() - getBookShelfMarginLeft() * 2)
							* BOOK_IMAGE_LANDSCAPE_WIDTH_RATIO)
					/ Integer.parseInt(getResources()
							.getString(R.string.book_shelf_colspan_landscape));
		}
	}

	/*************************************************
	 * 本の画像の高さを取得する。
	 *
	 * @return 本の画像の高さ
	 ************************************************/
	private int getBookImageHeight() {
		// Cover height is a ratio of the cell height for the current orientation.
		if (isPortrait()) {
			return (int) (getBookShelfCellHeight() * BOOK_IMAGE_PORTRAIT_HEIGHT_RATIO);
		} else {
			return (int) (getBookShelfCellHeight() * BOOK_IMAGE_LANDSCAPE_HEIGHT_RATIO);
		}
	}

	/** 画面方向を固定、または固定を解除する。 */

	private void controlOrientationFix(boolean fix) {

		// true locks the current orientation; false returns the choice to the system.
		if (fix) {
			if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}

	}

	/**
	 * Stamps the read time, marks the book read, stores the Book data with download mode off and
	 * saves; then opens the book directly or through the online dialog.
	 */
	public void noCache(final Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		}
		else
			transitionToViewer(mHistoryBookForReloadConfirmed);

	}
	/**
	 * Same as noCache but stores the Book data with download mode on.
	 */
	public void downloadModeSelected(final Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		if(!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		}
		else
			transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	/**
	 * Callback from the reload confirmation; continues with the reading-mode step.
	 */
	@Override
	public void BookReloadConfirmed() {
		showReadingModeSelectDialog();
	}

	/**
	 * Shows no dialog itself: parses the remembered book's ibook.xml, and the first Book's
	 * no-cache flag picks noCache or downloadModeSelected.
	 */
	private void showReadingModeSelectDialog() {
	    String bookInfoFileUrl = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" +  mHistoryBookForReloadConfirmed.getAuthorString();
	    String bookInfoFilePath = getBookFilePath(mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
	    ArrayList<Book> books = (new BookXMLParser(bookInfoFileUrl)).parse(bookInfoFilePath, mKey, mHistoryBookForReloadConfirmed.isDrm());
	    Book book = null;
	    // An empty or null parse result ends the open quietly.
	    if (books != null && books.size() > 0) {
	    	book = books.get(0);
	    }
	    if (book == null) {
	    	return;
	    }
	    if (book.getIsHavingNoCache()) {
	    	noCache(book);
	    } else {
	    	downloadModeSelected(book);
	    }
	}

	/**
	 * Direct-link path: the book named by the extras, with csid defaulting to 1, replaces the
	 * remembered one; a null intent reuses it.
	 */
	private void showReadingModeSelectDialog(Intent intent) {

		if(intent != null){
			HistoryBook historyBook = HistoryBookModel.getInstance(BookShelfActivity.this).getHistoryBookByBookId(
					intent.getStringExtra("book_id"), intent.getIntExtra("book_csid", 1));
			mHistoryBookForReloadConfirmed = historyBook;
		}

		// Storage must point at this book because getBookFilePath(String) reads from mStorage.
		mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());

		String bookInfoFileUrl = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
		String filePath = getBookFilePath(mHistoryBookForReloadConfirmed.getId());
		String deviceId = DeviceUtil.getDeviceId(this);
		boolean drm = mHistoryBookForReloadConfirmed.isDrm();
		BookXMLParser bookXMLParser = new BookXMLParser(bookInfoFileUrl);
		// Parsed with the device id as key, unlike the other parses, which use mKey.
		ArrayList<Book> books = bookXMLParser.parse(filePath, deviceId, drm);
		Book book = books.get(0);

		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);

		// The no-cache flag decides the download-mode value stored with the book, and the book
		// then opens directly.
		if(book.getIsHavingNoCache())
			mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);

		else {
			mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		}

		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		transitionToViewer(mHistoryBookForReloadConfirmed);
	}

	/**
	 * Builds the edit-mode overlay for the current orientation and wires its complete, move and
	 * delete buttons.
	 */
	@SuppressWarnings("deprecation")
	/*********************************************************************************
	 * 編集モードのレイアウトを設定する
	 *********************************************************************************/
	public void setEditModeLayout() {

		// System.gc() is a hint before inflating the overlay.
		System.gc();

		if (isPortrait()) {
			mEditModeView = getLayoutInflater()
					.inflate(R.layout.bookshelf_editmode_port, null);
		} else {
			mEditModeView = getLayoutInflater().inflate(
					R.layout.bookshelf_editmode_land, null);
		}


		// Added above the content view; since initBookShelf calls setContentView first, each
		// rebuild starts from a fresh overlay.
		addContentView(mEditModeView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mEditModeToolBar = mEditModeView.findViewById(R.id.editmodetoolbar);

		move = (ImageView) mEditModeView.findViewById(R.id.move);
		delete = (ImageView) mEditModeView.findViewById(R.id.delete);

		// The overlay state follows mIsEditMode, so a rebuild in edit mode keeps it open.
		if (mIsEditMode) {
			mEditModeView.setVisibility(View.VISIBLE);
			LinearLayout linear3 = (LinearLayout) findViewById(R.id.linearLayout3);
			linear3.setVisibility(View.GONE);
		} else {
			mEditModeView.setVisibility(View.INVISIBLE);
		}

		// 背景へのタッチイベントを無効にする
		ImageView editModeBackGruond = (ImageView) mEditModeView.findViewById(R.id.editmode_backimage);
		// Touches on the overlay background are consumed so covers underneath cannot be touched
		// through it.
		editModeBackGruond.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(final View view, final MotionEvent event) {
				return true;
			}
		});

		//選択中の本が無ければ移動・削除ボタンを無効にする
		ImageView move_selected = (ImageView) findViewById(R.id.move_selected);
		ImageView delete_selected = (ImageView) findViewById(R.id.delete_selected);

		// Move and delete start inactive when nothing is selected.
		if(mSelectedBooks.size() == 0){
			move_selected.setVisibility(View.VISIBLE);
			delete_selected.setVisibility(View.VISIBLE);
			move.setVisibility(View.INVISIBLE);
			delete.setVisibility(View.INVISIBLE);
		}

		//完了ボタン

		final ImageView complete = (ImageView) mEditModeView.findViewById(R.id.complete);

		// Complete restores the normal toolbar, clears every selection and slides the edit toolbar
		// out.
		complete.setOnClickListener(new OnClickListener() {
			public void onClick(final View view2) {

				ImageView complete_selected = (ImageView) mEditModeView
						.findViewById(R.id.complete_selected);
				ImageView editmode = (ImageView) BookShelfActivity.this.findViewById(R.id.editmode);
				LinearLayout linear3 = (LinearLayout) findViewById(R.id.linearLayout3);

				linear3.setVisibility(View.VISIBLE);
				editmode.setVisibility(View.VISIBLE);
				complete_selected.setVisibility(View.VISIBLE);
				complete.setVisibility(View.INVISIBLE);
				clearSelectedBooksStatus(mHistoryBooks, mSelectedBooks);

				Animation anime = AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.slide_close_editmode);

				mEditModeToolBar.startAnimation(anime);
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mIsBookMoving = false;
				mIsSelected = false;
			}
		});

		// 移動ボタン
		move.setOnClickListener(new OnClickListener() {
			// mIsChangeGroup keeps the selection through onPause, so result 1020 can move these
			// books.
			public void onClick(final View view) {

				mIsChangeGroup = true;

				// The shelf list gets the current shelf and the selection count.
				Intent intent = new Intent(getApplicationContext(), BookGroupListActivity.class);
				intent.putExtra("groupId", mBookGroupId);
				intent.putExtra("selectedBooksNum", mSelectedBooks.size());

				/** 本棚一覧画面で移動先の本棚を選択する */
				startActivityForResult(intent, 0);
			}
		});

		// 削除ボタン
		delete.setOnClickListener(new OnClickListener() {
			// Delete asks for confirmation before anything is removed.
			public void onClick(final View view) {
				//削除ボタンを押すと、確認ダイアログを出す。
				showAlertForDelete();
			}
		});

	}

	/**
	 * 本の選択状態を取り消す処理
	 *
	 */
	public void clearSelectedBooksStatus(ArrayList<HistoryBook> books, ArrayList<String> selectedBooks) {

		// Each selected book still on screen is toggled off by setSelectedStatus and its cover
		// redrawn; the list is cleared at the end for keys not shown.
		for (int i = 0; i < books.size(); i++) {

			HistoryBook historyBook = books.get(i);

			if (selectedBooks.contains(historyBook.getId() + ","
					+ historyBook.getCsid())) {
				DraggableRelativeLayout layout = getDraggableRelativeLayoutBySortNo(historyBook.getSortNo());
				ImageView coverImageView = (ImageView) layout.getChildAt(DraggableRelativeLayout.CHILD_INDEX_BOOK_IMAGE);

				// Toggling removes the key from the same list, which is safe because the loop
				// walks the books, not the selection.
				setSelectedStatus(historyBook);
				setCoverBitmapStatus(coverImageView,	books.get(i), i);
			}
		}

		//初期化
		selectedBooks.clear();
	}

	/** 本の削除のときの確認アラート処理 */
	AlertDialog alertDeleteDialog = null;
	/**
	 * Two or more books show a count message, exactly one shows its name, and none shows no dialog
	 * at all.
	 */
	public void showAlertForDelete() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogtitle"));
		if (mSelectedBooks.size() >= 2) {
			alert.setMessage(String.format(AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage"), mSelectedBooks.size()));
		} else if(mSelectedBooks.size() != 0){
			String[] book = (mSelectedBooks.get(0)).split(",");
			HistoryBook historyBook = mHistoryBookModel.getDeleteHistoryBookByBookId(book[0], Integer.valueOf(book[1]));

			alert.setMessage(String.format(AppInfo.getString("outer_alert_deletebook_in_bookshelf_dialogmessage2"), historyBook.getName()));
		}
		else return;
		// Yes deletes the current selection.
		alert.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
				deleteBook(mSelectedBooks);
			}
		});
		alert.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		// Back cancels the dialog, but outside taps do not; the field lets onPause dismiss it.
		alert.setCancelable(true);
		alertDeleteDialog = alert.create();
		// 背景を押した時にダイアログを閉じないようにする
		alertDeleteDialog.setCanceledOnTouchOutside(false);
		alertDeleteDialog.show();
	}

	/**
	 * 選択された本を本棚から削除する
	 */
	private void deleteBook(ArrayList<String> selectedBooks){

		// A copy of the selection goes to the background thread because the original is cleared
		// below.
		String idStr = "";
		final ArrayList<String> mSelectedArrCp = new ArrayList<String>();
		mSelectedArrCp.addAll(selectedBooks);

		StringBuffer idSb = new StringBuffer();
		StringBuffer csidSb = new StringBuffer();
		for (int i = 0; i < selectedBooks.size(); i++) {

			String[] books = (selectedBooks.get(i)).split(",");
			// Builds an ID list and a csid list. Example: "A,1" and "B,2" give idStr "A,B",
			// bookIds {"A","B"} and csids {"1","2"}; the last comma is removed below.
			idSb.append(books[0] + ",");
			csidSb.append(books[1] + ",");
			mHistoryBookModel.getDeleteHistoryBookByBookId(books[0], Integer.valueOf(books[1]));
		}

		// 最後の","を取り除く
		idStr = idSb.substring(0, idSb.length() - 1).toString();

		String[] bookIds = idStr.split(",");

		String csidStr = csidSb.substring(0, csidSb.length() - 1).toString();
		String[] csids = csidStr.split(",");

		// Database rows, bookmarks and pages are removed on the calling thread, before the cache
		// files.
		mHistoryBookModel.deleteHistoryBookFromBookShelf(bookIds, csids);
		mBookmarkModel.deleBookmarksBybookidAndCsid(bookIds, csids);
		mHistoryBookModel.updateHistoryBook(bookIds, csids);

		// Pages are removed by the comma-joined id string.
		PageModel.delePagesByBookId(BookShelfActivity.this, idStr);

		/** 本のキャッシュファイルをデバイスから削除する */
		final Context context = this;

		// Cache files are deleted on a new thread while the shelf is rebuilt.
		new Thread(){
			public void run(){

				for (int i = 0; i < mSelectedArrCp.size(); i++) {

					String[] books = (mSelectedArrCp.get(i)).split(",");
					HistoryBook historyBook = mHistoryBookModel.getDeleteHistoryBookByBookId(books[0], Integer.valueOf(books[1]));
					if(historyBook != null) {
						// The isInHistoryList flag picks one of the two BookUtil deletions; a book
						// the model no longer finds goes through the Storage-based deletion with
						// the key's id and csid.
						if (historyBook.isInHistoryList()) {
							BookUtil.deleteCasheFileOfBookFromBookShelf(historyBook.getId(), historyBook.getCsid());
						} else {
							BookUtil.deleteCacheFileOfBook(((Activity) context), mStorage,
									historyBook.getId(), historyBook.getCsid());
						}
					} else {
						BookUtil.deleteCacheFileOfBook(((Activity) context), mStorage,
								books[0], Integer.valueOf(books[1]));

					}

				}
				mSelectedArrCp.clear();
			}
		}.start();

		//再表示する
		initBookShelf();
		// The shelf is rebuilt without the deleted books, then the toolbar is reset to normal
		// mode.
		setBookPosition();

		//初期化
		selectedBooks.clear();

		ImageView move_selected = (ImageView) this.findViewById(R.id.move_selected);
		ImageView delete_selected = (ImageView) this.findViewById(R.id.delete_selected);
		LinearLayout linear3 = (LinearLayout) findViewById(R.id.linearLayout3);

		linear3.setVisibility(View.VISIBLE);

		move_selected.setVisibility(View.VISIBLE);
		delete_selected.setVisibility(View.VISIBLE);
		move.setVisibility(View.INVISIBLE);
		delete.setVisibility(View.INVISIBLE);

		mEditModeView.setVisibility(View.INVISIBLE);
		mSearchInBookshelf.setVisibility(View.VISIBLE);

		ImageView editmode =(ImageView) this.findViewById(R.id.editmode);

		editmode.setVisibility(View.VISIBLE);

		// Edit, drag and selection state all end with the deletion.
		mIsEditMode = false;
		mIsBookMoving = false;
		mIsSelected = false;

	}

	public void editModeToolBarReset() {

		for (int i = 0; i < MAX_BOOKGROUP_NUMBER+1; i++) {
			if (i == mBookGroupId) {
				mEditModeIcon[i].setVisibility(View.INVISIBLE);
				mEditModeIconSelected[i].setVisibility(View.VISIBLE);

			} else {
				mEditModeIcon[i].setVisibility(View.VISIBLE);
				mEditModeIconSelected[i].setVisibility(View.INVISIBLE);

			}
		}

	}

	/**
	 * Shows the lower-numbered shelf; the first shelf stays put.
	 */
	public void turnRightBookShelf() {
		if (mBookGroupId == ID_BOOKGROUP1)
			return;

		/** 編集モード中なら編集モードを閉じる */
		if (mIsEditMode) {
			// Edit mode closes with its slide animation unless result 1021 asked to keep it.
			if(!mEditModeViewStatus){
				Animation anime = AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(anime);
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mSelectedBooks.clear();
			}
		}

		// The id changes before the rebuild, which loads the new shelf.
		mBookGroupId --;
		// Blocks drags, opens and list scrolling until the enter animation ends.
		mIsTurning = true;
		mBackGroundDrawable = null;

		InputMethodManager inputMgr =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// An empty search field clears the word and shows all books; text typed but not submitted
		// is ignored, and the earlier word keeps filtering the new shelf.
		if (mSearchInBookshelf.getText().toString().equalsIgnoreCase("")) {

			mSearchWordInBookShelf = mSearchInBookshelf.getText()
					.toString();
			mShowRange = ShowRange.All;
		}
		inputMgr.hideSoftInputFromWindow(mSearchInBookshelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// The rebuild leaves the move grid with background rows only, so the old shelf's covers do
		// not slide out with it.
		clearUpAllView();
		initBookShelf();

		setBookPosition();

		// The rebuilt grid slides in from the left while the move grid slides out to the right;
		// ending the enter animation clears mIsTurning.
		Animation enter = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_right_in);
		Animation exit  = AnimationUtils.loadAnimation(getBaseContext(),  R.anim.push_right_out);

		enter.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				mIsTurning = false;
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});

		// Both animations start together.
		mBookShelfGrid.startAnimation(enter);
		mBookShelfMoveGrid.startAnimation(exit);
	}

	/**
	 * Shows the higher-numbered shelf; the last shelf stays put.
	 */
	public void turnLeftBookShelf() {
		if (mBookGroupId == ID_BOOKGROUP3)
			return;

		/** 編集モード中なら編集モードを閉じる */
		if (mIsEditMode) {
			if(!mEditModeViewStatus){
				Animation anime = AnimationUtils.loadAnimation(getBaseContext(),
						R.anim.slide_close_editmode);
				mEditModeToolBar.startAnimation(anime);
				mEditModeView.setVisibility(View.INVISIBLE);
				mIsEditMode = false;
				mSelectedBooks.clear();
			}
		}

		mIsTurning = true;
		mBookGroupId++;
		mBackGroundDrawable = null;

		InputMethodManager inputMgr =
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		// Same search rule as turnRightBookShelf.
		if (mSearchInBookshelf.getText().toString().equalsIgnoreCase("")) {

			mSearchWordInBookShelf = mSearchInBookshelf.getText()
					.toString();
			mShowRange = ShowRange.All;
		}

		inputMgr.hideSoftInputFromWindow(mSearchInBookshelf.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		clearUpAllView();
		initBookShelf();

		setBookPosition();

		// Mirror of the right turn: the new grid enters from the right.
		Animation enter = AnimationUtils.loadAnimation(getBaseContext(), R.anim.push_left_in);
		Animation exit  = AnimationUtils.loadAnimation(getBaseContext(),  R.anim.push_left_out);

		enter.setAnimationListener(new AnimationListener() {
			public void onAnimationEnd(Animation animation) {
				mIsTurning = false;
			}

			public void onAnimationRepeat(Animation arg0) {
			}

			public void onAnimationStart(Animation arg0) {
			}
		});
		mBookShelfGrid.startAnimation(enter);
		mBookShelfMoveGrid.startAnimation(exit);
	}


	/**
	 * Picks a language flag from the device country: JP is Japan, CN and HK China, TW Taiwan, any
	 * other country the other flag.
	 */
	private void initSharedLanguagePreference() {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		Locale currentLocale = getResources().getConfiguration().locale;
		String country = currentLocale.getCountry();
		getResources().getConfiguration().locale.getLanguage();
		// commit() writes at once, so the flag is readable as soon as this returns.
		if ("JP".equals(country)) {
			// Japan
			mSharedPreferences.edit().putBoolean("is_japan_select",true).commit();
		} else if ("CN".equals(country) || "HK".equals(country)) {
			// China
			mSharedPreferences.edit().putBoolean("is_china_select",true).commit();

		} else if ("TW".equals(country)) {
			// Taiwan
			mSharedPreferences.edit().putBoolean("is_taiwan_select",true).commit();
		} else {
			mSharedPreferences.edit().putBoolean("is_other_select",true).commit();
		}

	}

	/**
	 * Writes true only when the key is missing, so a stored choice survives.
	 */
	private void initSharedPreferences() {

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (!mSharedPreferences.contains("is_rich")) {
			mSharedPreferences.edit().putBoolean("is_rich", true).commit();
		}

	}

	/**
	 * Only when online: a dialog whose OK opens the viewer and which outside taps cannot close.
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {

		if(NetworkUtil.isConnected(getApplicationContext())){


			AlertDialog.Builder alert = new AlertDialog.Builder(BookShelfActivity.this);
			alert.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {

					transitionToViewer(historyBook);
				}
			});

			AlertDialog dialog = alert.create();
			// 背景を押した時にダイアログを閉じないようにする
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		}
	}

	/**
	 * Tells the user the book needs a connection; OK only closes the dialog.
	 */
	public void showAfterOnclickOfflineDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(BookShelfActivity.this);
		alert.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = alert.create();
		dialog.show();

	}

	@Override
	public void systemFileDownloaded(Boolean isSystemFile) {

	}

	@Override
	public boolean getCover(String cashePath , boolean isDrm, ImageView coverImage, ProgressBar progressBar, int index, int groupId) {
		// Looks for cover2.jpg and then cover.jpg under the cache path; a recycled bitmap counts
		// as missing.
		boolean isExists = false;
		String filePathSub = cashePath + "/" + "cover2.jpg";
		String filePath = cashePath + "/" +  "cover.jpg";

		// 差し替え画像を優先し、無ければ通常画像を使う
		Bitmap coverBitmap = JPEGFileCache.getImage(filePathSub, mKey, isDrm);
		// The replacement cover wins when present.
		if (coverBitmap != null && !coverBitmap.isRecycled()) {

			setCover(coverImage, progressBar, index, groupId, coverBitmap);
			isExists = true;
		} else {
			coverBitmap = JPEGFileCache.getImage(filePath,  mKey, isDrm);
			if (coverBitmap != null &&   !coverBitmap.isRecycled()) {
				setCover(coverImage, progressBar, index, groupId, coverBitmap);
				isExists = true;
			}
		}



		// true means a cover was found, though setCover may still skip drawing it after a shelf
		// switch.
		return isExists;
	}

	@Override
	public void setCover(ImageView coverImageView, ProgressBar progressBar, int index, int groupId, Bitmap coverBitmap) {

		// A result for a shelf other than the one shown is dropped.
		if(groupId != mBookGroupId)
			return ;

		// A null bitmap becomes the bundled no-image cover.
		if(coverBitmap == null)
			coverBitmap = BitmapFactory.decodeResource(getResources(),  R.drawable.cover_no_image);
		if(coverBitmap != null){
			// The index is checked against the current list, which may have been cleared or
			// rebuilt while the download ran.
			if(mHistoryBooks == null || mHistoryBooks.size() == 0){
				return;
			}else if(mHistoryBooks.size() <= index){
				return;
			}

			((CoverImageView) coverImageView).setImageBitmap(coverBitmap, mHistoryBooks.get(index).isReaded(), checkBookIsSelected(mHistoryBooks.get(index)), mHistoryBooks.get(index).isHavingDownloadMode());
			coverImageView.setBackgroundDrawable(null);
			// The progress bar is hidden and its drawables dropped once the cover shows.
			progressBar.setVisibility(View.GONE);
			progressBar.destroyDrawingCache();
			progressBar.setBackgroundDrawable(null);
			progressBar.setProgressDrawable(null);
			coverImageView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The notice appears only once per session and never after the user saved the opt-out.
	 */
	public void initWebView() {

		boolean isShowTipSaved = mSharedPreferences.getBoolean("isShowTip", false);
		// Hidden when closed this session, when the saved isShowTip is true, or when the notice
		// flag is not "ON"; orientation then follows the sensor.
		if (AppApplication.isShowTip || isShowTipSaved || !TextUtils.equals("ON", AppApplication.notice)) {

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			tip_layout.setVisibility(View.GONE);

		} else {

			// Otherwise the overlay shows a notice page with JavaScript, DOM storage and
			// wide-viewport zoom enabled.
			tip_layout.setVisibility(View.VISIBLE);
			tip_close = (Button) findViewById(R.id.tip_close);
			tip_select = (ImageView)findViewById(R.id.tip_select);
			tip_webview = (WebView)findViewById(R.id.tip_webview);
			@SuppressWarnings("deprecation")
			WebSettings webSettings = tip_webview.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setLoadsImagesAutomatically(true);
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setSupportZoom(true);
			webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
			webSettings.setBuiltInZoomControls(true);
			webSettings.setUseWideViewPort(true);
			webSettings.setLoadWithOverviewMode(true);
			webSettings.setBlockNetworkImage(false);
			webSettings.setDisplayZoomControls(false);
			webSettings.setDomStorageEnabled(true);
			tip_webview.getSettings().setBlockNetworkImage(false);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				tip_webview.getSettings().setMixedContentMode(0);
			}
			// Links open in an external app through ACTION_VIEW; returning true keeps the WebView
			// on the notice, and a link with no handling app is only logged.
			tip_webview.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// リンクは外部のアプリで開く
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(url));
						startActivity(intent);

					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
				}
			});
			tip_webview.loadUrl("https://notice.reader.example/notice_android.html");
			// The checkbox image follows the application-wide selectStatus and toggles it.
			if(AppApplication.selectStatus) {
				tip_select.setImageResource(R.drawable.select_1);

			}else {
				tip_select.setImageResource(R.drawable.unselect_1);
			}
			tip_select.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if(!AppApplication.selectStatus) {
						AppApplication.selectStatus = true;
						tip_select.setImageResource(R.drawable.select_1);

					}else {
						AppApplication.selectStatus = false;
						tip_select.setImageResource(R.drawable.unselect_1);

					}
				}
			});

			// Closing hides the notice for this session and saves selectStatus as isShowTip, so a
			// ticked box suppresses the notice on later launches.
			tip_close.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					AppApplication.isShowTip = true;
					tip_layout.setVisibility(View.GONE);
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
					mSharedPreferences.edit().putBoolean("isShowTip",AppApplication.selectStatus).commit();
				}
			});
		}

	}
}
