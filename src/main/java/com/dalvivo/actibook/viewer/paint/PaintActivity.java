/*
 * Shows one book page as a zoomable image with a drawing layer over it, lets the user draw or
 * erase on that layer, then returns to the viewer. onCreate reads the book geometry from the
 * Intent and works out tile counts. It builds a scaled page bitmap, either from the file cache or
 * a blank placeholder while a download runs, and then requests sharper tiles: HD tiles when the
 * Intent says they exist, otherwise detail tiles. Each tile comes back through a download
 * callback, either at once from the cache or later from an HttpDownloadManager, and is pasted into
 * a mutable copy of the page bitmap that replaces the view's image. All pen, marker, colour and
 * eraser controls configure the one shared mPaint, and the saved width, cap and colour hex let pen
 * mode be restored after erasing.
 */
package com.dalvivo.actibook.viewer.paint;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.asynctask.DetailPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.HDPageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewUtil;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * Implements the three download callback interfaces, so every task built here is given this
 * activity and reports back through bitmapDownloaded, detailBitmapDownloaded or
 * hdBitmapDownloaded.
 */
public class PaintActivity extends GraphicsActivity implements
		PageBitmapDownloadable, DetailPageBitmapDownloadable,HDPageBitmapDownloadable {

	/** ビューのタイプ **/
	final private int VIEW_TYPE = 0;

	/** 細いペンの太さ **/
	private final int WIDTH_THIN_LINE = 10;
	/** 太いペンの太さ **/
	private final int WIDTH_BIG_LINE = 30;
	/** 細いマーカーの太さ **/
	private final int WIDTH_THIN_MARKER = 10;
	/** 太いマーカーの太さ **/
	private final int WIDTH_BIG_MARKER = 30;

	/** ペンの色の濃さ **/
	private final String ALPHA_PEN = "FF";
	/** マーカーの色の濃さ **/
	private final String ALPHA_MARKER = "88";

	/** PageImageView **/
	public PageImageView mPageView;
	/** PaintView **/
	private PenView mPaintView;

	/** Paint **/
	public Paint mPaint;
	/** DisplayInfo **/
	public DisplayInfo mDisplayInfo;

	/** SDカードか否か **/
	private boolean mIsSDCard;

	/**
	 * Base URL prefix; page, detail and HD URLs are built by appending path segments and ".jpg",
	 * and mAuthorString is appended after ".jpg" in each.
	 */
	private String mBookUrl;
	/**
	 * Page shown, from the "page_num" extra (-1 when absent); on leaving it is returned to the
	 * caller minus one as "index".
	 */
	public int mPageNumber;
	private String mAuthorString;
	/**
	 * Static, so the mode outlives a single activity instance and initPaintState uses it to choose
	 * the starting mode; the stroke and colour pickers set it false without calling
	 * changeToPaintMode.
	 */
	public static boolean mIsEraser;
	/**
	 * Stroke width button whose background image shows the current width and cap, swapped by
	 * strokeChanged and setStrokeStyle.
	 */
	private View mStrokeBotton;
	/**
	 * Set when leaving starts, so a second back press or close tap is ignored and onPause skips
	 * pausing music; any other key press resets it.
	 */
	private boolean mIsBackKey;
	/**
	 * Holds the delete-all confirmation dialog built in btnShowAllDeleteDialog.
	 */
	private AlertDialog mColorPickerDialog;

	/** 変倍率計算用 */
	public BitmapFactory.Options mOpt;

	/**
	 * One manager per tile kind, each created lazily on its first cache miss and cancelled and
	 * destroyed in transitionToViewer.
	 */
	private HttpDownloadManager mPageBitmapDownloadManager;
	private HttpDownloadManager mDetailPageBitmapDownloadManager;
	private HttpDownloadManager mHDPageBitmapDownloadManager;

	// SDカード小分け
	private int sdFloder;
	/**
	 * SD tile geometry from the Intent: book size and tile size, which calculateSDImageCount
	 * combines with sdFloder.
	 */
	private float mSDBookW;
	private float mSDBookH;
	private float mSDBookDivW;
	private float mSDBookDivH;
	/**
	 * Index 0 is the number of tile columns and index 1 the number of rows; while either is 0,
	 * getDetailBitmap requests nothing.
	 */
	private int[] mSDDivPerPageArray;

	// HDカード小分け
	private boolean mIsHasHDBitmap;
	/**
	 * HD tile geometry from the Intent; calculateHDImageCount counts tiles over four times this
	 * book size.
	 */
	private float mHDBookW;
	private float mHDBookH;
	private float mHDBookDivW;
	private float mHDBookDivH;
	/**
	 * Index 0 is the number of HD tile columns and index 1 the number of rows; it stays {0, 0}
	 * unless all four HD values are nonzero.
	 */
	private int[] mHDDivPerPageArray;

	/**
	 * Passed with mKey to every JPEGFileCache read and download task so that cached images are
	 * decoded the same way they were stored.
	 */
	public boolean mIsDrm;

	/**
	 * Pen settings are kept apart from mPaint because eraser mode overwrites its width, cap and
	 * xfermode; changeToPaintMode and btnColorChanged restore them from here. The cap also tells
	 * pen (ROUND) from marker (SQUARE).
	 */
	private Paint.Cap mSavedCap = Paint.Cap.ROUND;
	/**
	 * Six hex digits without alpha; getCurrentColor adds the alpha for pen or marker.
	 */
	private String mSavedColorHex = "FF0000";
	private int mSavedStrokeWidth;

	/**
	 * Multiplier for the page bitmap size (book width and height times this); onCreate sets it to
	 * 2 with HD tiles and 3 without, before any bitmap is sized.
	 */
	public int mPageSize = 3;

	public boolean mIsStraitLineMode;
	/**
	 * Resolves cache file paths for pages and tiles from the "book_path" extra.
	 */
	public Storage mStorage;
	/**
	 * Device key from AppApplication, passed to cache reads and download tasks.
	 */
	public String mKey;

	/**
	 * The tile-count arrays start at {0, 0}, so when the geometry extras are missing the tile
	 * loops run zero times.
	 */
	public PaintActivity() {
		this.mHDDivPerPageArray = new int[] { 0, 0 };
		this.mSDDivPerPageArray = new int[] { 0, 0 };
		this.mSavedStrokeWidth = WIDTH_THIN_LINE;
		this.mOpt = new BitmapFactory.Options();
		this.mIsStraitLineMode = false;
	}

	/** onCreate **/
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mKey = AppApplication.deviceKey;
		Intent intent = this.getIntent();
		this.mBookUrl = intent.getStringExtra("book_url");
		this.mPageNumber = intent.getIntExtra("page_num", -1);
		// These music extras are read but their values are not kept.
		intent.getStringExtra("book_music_path");
		intent.getStringExtra("page_music_path");
		intent.getIntExtra("book_music_pos", 0);
		intent.getIntExtra("page_music_pos", 0);
		this.mAuthorString = intent
				.getStringExtra("author_string");
		this.mIsDrm = intent.getBooleanExtra("is_drm", false);

		// SDカード小分け
		this.mSDBookW = intent.getFloatExtra("book_w", 0);
		this.mSDBookH = intent.getFloatExtra("book_h", 0);
		// Tile sizes arrive as int extras widened to float, with -1 when absent, unlike the HD
		// tile sizes, which are float extras defaulting to 0.
		this.mSDBookDivH = intent.getIntExtra(
				"book_div_h", -1);
		this.mSDBookDivW = intent.getIntExtra(
				"book_div_w", -1);
		// sdFloder stays 0 when the extra is empty; that makes both SD tile counts ceil(0) = 0. A
		// non-numeric string makes Integer.parseInt throw NumberFormatException.
		String string = intent.getStringExtra("sd_floder");
		if (!StringUtil.isEmpty(string)) {
			this.sdFloder = Integer.parseInt(string);
		}

		// HDカード小分け
		this.mIsHasHDBitmap = intent.getBooleanExtra(
				"is_has_hdbitmap", false);
		this.mHDBookW = intent.getFloatExtra("hdbook_w",
				0);
		this.mHDBookH = intent.getFloatExtra("hdbook_h",
				0);
		this.mHDBookDivW = intent.getFloatExtra(
				"hdbook_div_w", 0);
		this.mHDBookDivH = intent.getFloatExtra(
				"hdbook_div_h", 0);

		this.mDisplayInfo = new DisplayInfo(this,
				AppInfo.getStatusBarHeight());

		// mPageSize must be chosen before PageImageView is built and before any bitmap is sized,
		// because all of them multiply the book size by it.
		if (this.mIsHasHDBitmap) {
			this.mPageSize = 2;
		} else {
			this.mPageSize = 3;
		}
		this.mStorage = new Storage(intent.getStringExtra("book_path"));
		this.mIsSDCard = PreferenceManager.getDefaultSharedPreferences(this)
				.getBoolean("is_sd_card", false);
		this.mPaintView = new PenView(this);
		setContentView(AppInfo
				.getLayoutIdentifier("pen"));
		FrameLayout frameLayout = (FrameLayout) findViewById(AppInfo
				.getIdIdentifier("Frame"));
		this.mPageView = new PageImageView(this, this.mDisplayInfo,
				AppInfo.getBookHi(), AppInfo.getBookWi(), this.mPageSize);
		// Tile counts must exist before the tile loops below run, or they would iterate zero
		// times.
		calculateHDImageCount();
		calculateSDImageCount();
		// Returns the cached page or the blank placeholder, already scaled to book size times
		// mPageSize; a cache miss also queues a download.
		Bitmap bitmap = getPageBitmapByPageNo(this.mPageNumber);
		this.mPageView.setImageBitmap(bitmap);
		// Default scale and offsets come from ViewerUtil for the current orientation, so the
		// enlarged page bitmap fits the screen.
		float defaultPostScale = getDefaultPostScale(this.mPageSize);
		float defaultTransX = getDefaultTransX(this.mPageSize);
		float defaultTransY = getDefaultTransY(this.mPageSize);
		this.mPageView.initScale(defaultPostScale);
		this.mPageView.setTranslate(defaultTransX, defaultTransY);
		this.mPageView.invalidate();
		// Catching OutOfMemoryError here leaves the base page visible if tile loading runs out of
		// memory.
		try {
			if(mIsHasHDBitmap){
				getHDBitmap(this.mPageNumber);
			}else{
				getDetailBitmap(this.mPageNumber);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		// Adding mPaintView after mPageView stacks the drawing layer above the page image.
		frameLayout.addView(this.mPageView);
		frameLayout.addView(this.mPaintView);
		this.mPaint = new Paint();
		this.mPaint.setAntiAlias(true);
		this.mPaint.setDither(true);
		// With the default ROUND cap this uses the pen alpha, so "FF0000" becomes 0xFFFF0000.
		this.mPaint.setColor(getCurrentColor());
		findViewById(AppInfo.getIdIdentifier("btnColor"))
				.setBackgroundColor(getCurrentUnclarityColor());
		this.mPaint.setStyle(Paint.Style.STROKE);
		this.mPaint.setStrokeJoin(Paint.Join.ROUND);

		this.mPaint.setStrokeCap(this.mSavedCap);
		this.mPaint.setStrokeWidth(this.mSavedStrokeWidth);
		// initPaintState runs last because it uses mPaint and the views inflated by
		// setContentView.
		this.mPageView.setImageMatrix();
		initPaintState();
	}

	protected void onStart() {
		super.onStart();
		BgmUtil.pause(this);
	}

	protected void onResume() {
		super.onResume();
		MediaState state = ((AppApplication) getApplication())
				.getMediaState();
		int mediaType = state.getMediaType();
		int mediaState = state.getState();
		// Music resumes for any media type other than 4 and 3; for those two it resumes only when
		// the state is 2.
		if (mediaType != 4 && mediaType != 3) {
			BgmUtil.resume(this);
		} else if (mediaState == 2) {
			BgmUtil.resume(this);
		}
	}
	
	
	/**
	 * Back is always consumed: the first press saves the drawing and leaves, and later presses do
	 * nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (this.mIsBackKey)
				return true;
			this.mIsBackKey = true;
			this.mPaintView.savePenBitmap();
			transitionToViewer();
			return true;
		}
		this.mIsBackKey = false;
		return super.onKeyDown(keyCode, event);
	}
	
	protected void onPause(){
		super.onPause();
		// When leaving through back or close, music is not paused here.
		if (!this.mIsBackKey) {
			BgmUtil.pause(this);
			return;
		}
	}

	/**
	 * Sets up the menu bar, the stroke button and the starting highlight, stroke and mode; it runs
	 * only after mPaint and mStrokeBotton's views exist.
	 */
	public void initPaintState() {
		((LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar")))
				.setOnTouchListener(new View.OnTouchListener() {
					// Returning true consumes every touch on the menu bar.
					public boolean onTouch(View view, MotionEvent event) {
						return true;
					}
				});
		this.mStrokeBotton = findViewById(AppInfo.getIdIdentifier("btnStrokeWidth"));
		this.mStrokeBotton.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				PaintActivity.this.setStrokeStyle(event);
				// Returning false lets the button's normal click handling continue after the image
				// swap.
				return false;
			}
		});
		findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);
		changedColorHighlight();
		strokeChanged();
		if (mIsEraser)
		{
			this.mPaintView.setIsErase(true);
			changeToEraserMode();
		}else{
			this.mPaintView.setIsErase(false);
			changeToPaintMode();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	/** ビットマップダウンロード後に呼び出される **/
	public void bitmapDownloaded(Bitmap bitmap, int pageNo, int viewType) {

		// A failed download delivers null and is ignored, so the placeholder stays.
		if (bitmap == null) {
			return;
		}
		// mPageView is null after transitionToViewer, so a late download only frees its bitmap.
		if (this.mPageView == null) {
			bitmap.recycle();
			return;
		}

		this.mPageView.setImageDrawable(null);

		// Scales to book size times mPageSize; changeBitmapSize recycles the downloaded bitmap.
		Bitmap newBitmap = changeBitmapSize(bitmap,
				AppInfo.getBookWi() * this.mPageSize, AppInfo.getBookHi()
						* this.mPageSize);

		this.mPageView.setImageBitmap(newBitmap);

		// Tiles are requested again because any tiles pasted onto the placeholder were lost when
		// its drawable was replaced.
		if (this.mIsHasHDBitmap) {
			getHDBitmap(pageNo);
		} else {
			getDetailBitmap(pageNo);
		}
	}
	
	@Override
	public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int fileIndex,int mViewType) {
		if (bitmap == null) {
			return;
		}
		if (mPageView == null) {
			bitmap.recycle();
			return;
		}
		// Assumes the view currently holds a BitmapDrawable, as set by setImageBitmap.
		Bitmap dstBitmap = ((BitmapDrawable) this.mPageView.getDrawable())
				.getBitmap();
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}
		
		// 初めてHD画像が描画される場合
		if (!dstBitmap.isMutable()) {
			// When the current bitmap is immutable, a mutable RGB_565 copy is made and rescaled;
			// changeBitmapSize recycles that copy, not the bitmap still shown.
			dstBitmap = changeBitmapSize(
					((BitmapDrawable) this.mPageView.getDrawable()).getBitmap()
							.copy(Bitmap.Config.RGB_565, true), AppInfo.getBookWi()
							* this.mPageSize, AppInfo.getBookHi()
							* this.mPageSize);
		}
		
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}
		float BookDivW = mHDBookDivW;
		float BookDivH = mHDBookDivH;

		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();

		Rect srcRect = new Rect(0, 0, bitmapW, bitmapH);

		Canvas canvas = new Canvas(dstBitmap);

		// fileIndex is 1-based and tiles run column by column: index / rows gives the column and
		// index % rows the row. With rows = 4 and fileIndex 6, startIndex 5 gives column 1, row 1.
		int startIndex = fileIndex - 1;
		// 小分画像の貼る場所
		float startTileX = startIndex / mHDDivPerPageArray[1] * BookDivW;
		float startTileY = startIndex % mHDDivPerPageArray[1] * BookDivH;

		// Positions are halved onto the page bitmap: HD tiles are counted over 4 × mHDBookW, and
		// with HD the page bitmap uses mPageSize 2. For example, a 256-wide tile at column 1
		// (startTileX 256) lands from x = 128 to x = 256.
		Rect dstRect = new Rect((int) (startTileX * 0.5f),
				(int) (startTileY * 0.5f),
				(int) ((startTileX + bitmapW) * 0.5f),
				(int) ((startTileY + bitmapH) * 0.5f));

		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		// The tile is freed right after drawing; the page bitmap now holds its pixels.
		bitmap.recycle();

		this.mPageView.setImageDrawable(null);
		// The drawable is cleared and set again so the view takes the updated bitmap, then
		// invalidate redraws it.
		this.mPageView.setImageBitmap(dstBitmap);
		this.mPageView.invalidate();
	}

	/** 断片を呼び出される **/
	@Override
	public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int fileIndex,
			int mViewType) {
		if (bitmap == null) {
			return;
		}
		if (this.mPageView == null) {
			bitmap.recycle();
			return;
		}
		Bitmap dstBitmap = ((BitmapDrawable) this.mPageView.getDrawable())
				.getBitmap();
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}

		// 初めて大きい画像が描画される場合
		if (!dstBitmap.isMutable()) {
			dstBitmap = changeBitmapSize(
					((BitmapDrawable) this.mPageView.getDrawable()).getBitmap()
							.copy(Bitmap.Config.RGB_565, true), AppInfo.getBookWi()
							* this.mPageSize, AppInfo.getBookHi()
							* this.mPageSize);
		}
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}

		float bookDivW = this.mSDBookDivW;
		float bookDivH = this.mSDBookDivH;

		// bookRate is 1 without HD tiles; with them it is mHDBookW × mPageSize / (mSDBookDivW ×
		// 3). For example, 600 × 2 / (400 × 3) = 1.
		float bookRate = 1;
		if(this.mIsHasHDBitmap){
			bookRate = this.mHDBookW * this.mPageSize / (this.mSDBookDivW * 3);
		}

		int srcBookDivW = (int) bookDivW;
		int srcBookDivH = (int) bookDivH;

		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();

		Rect srcRect = new Rect(0, 0, bitmapW, bitmapH);

		Canvas canvas = new Canvas(dstBitmap);

		int startIndex = fileIndex - 1;
		// Integer arithmetic with the tile size truncated first: with rows = 3 and fileIndex 5,
		// startIndex 4 gives column 1 and row 1, so startX = srcBookDivW and startY = srcBookDivH.
		int startX = startIndex / this.mSDDivPerPageArray[1] * srcBookDivW;
		int startY = startIndex % this.mSDDivPerPageArray[1] * srcBookDivH;

		Rect dstRect = new Rect((int) (startX * bookRate),
				(int) (startY * bookRate),
				(int) ((startX + bitmapW) * bookRate),
				(int) ((startY + bitmapH) * bookRate));

		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		bitmap.recycle();

		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(dstBitmap);
		this.mPageView.invalidate();
	}

	/** Loads the page bitmap, downloading it if not cached **/
	final Bitmap getPageBitmapByPageNo(int page_num) {
		Bitmap mBitmap = null;
		// For page 7 this builds mBookUrl + "1/7.jpg" + mAuthorString; the trailing 1 passed below
		// is the view type given to the download task.
		String bookUrl = this.mBookUrl
				+ "1"
				+ "/"
				+ page_num
				+ ".jpg"
				+ this.mAuthorString;
		String cachePath = mStorage.getCachePagePath(page_num);
		mBitmap = GetPageBitmap(cachePath, bookUrl, page_num, 1);
		return mBitmap;
	}

	/** Loading files **/
	void getHDBitmap(int i) {
		// Walks all columns × rows tiles. The key is "x{column}y{row}", 1-based; for example, j =
		// 5 with 4 rows gives "x2y2". j + 1 is passed as fileIndex, which hdBitmapDownloaded turns
		// back into j.
		System.gc();
		int allPage = mHDDivPerPageArray[1] * mHDDivPerPageArray[0];
		for (int j = 0; j < allPage; j++) {
			int paintFile_x = j / mHDDivPerPageArray[1] + 1;
			int paintFile_y = j % mHDDivPerPageArray[1] + 1;
			String key = "x" + paintFile_x + "y" + paintFile_y;
			String imageUrl = this.mBookUrl + "ipad" + "/" + 4 + "/" + "g_"
					+ i + "/" + key + ".jpg"
					+ this.mAuthorString;
			String cachePath = this.mStorage.getCacheHDZoomPagePath(i, key + ".jpg");
			// A cached tile is decoded and pasted at once, but only when the "is_sd_card"
			// preference is false; otherwise the tile is always queued for download. A failed
			// decode gives null, which the callback ignores.
			if ((FileCache.isExists(cachePath)) && (!this.mIsSDCard)) {
				Bitmap image = JPEGFileCache.getImage(cachePath, this.mKey,
						this.mIsDrm);
				hdBitmapDownloaded(image, i, j + 1, 0);
			} else {
				HDPageBitmapDownloadTask task = new HDPageBitmapDownloadTask(
						this, this.mOpt, cachePath, i, j + 1, 0, this.mKey,
						this.mIsDrm);
				task.setUri(imageUrl);
				if (this.mHDPageBitmapDownloadManager == null) {
					this.mHDPageBitmapDownloadManager = new HttpDownloadManager();
				}
				this.mHDPageBitmapDownloadManager.addTask(task);
			}
		}
	}

	/** Loading files **/
	void getDetailBitmap(int i) {
		// Same walk as getHDBitmap over the SD tile grid, with a different URL path and the zoom
		// cache path; tiles come back through detailBitmapDownloaded.
		System.gc();
		int allPage = this.mSDDivPerPageArray[1] * this.mSDDivPerPageArray[0];
		for (int j = 0; j < allPage; j++) {
			int paintFile_x = j / this.mSDDivPerPageArray[1] + 1;
			int paintFile_y = j % this.mSDDivPerPageArray[1] + 1;
			String key = "x" + paintFile_x + "y" + paintFile_y;
			String imageUrl = this.mBookUrl + 3 + "/" + "g_" + i + "/"
					+ key + ".jpg"
					+ this.mAuthorString;
			String cachePath = this.mStorage.getCacheZoomPagePath(i, key + ".jpg");
			// The cache is used only when the "is_sd_card" preference is false; in the other case
			// every tile is downloaded.
			if ((FileCache.isExists(cachePath)) && (!this.mIsSDCard)) {
				Bitmap image = JPEGFileCache.getImage(cachePath, this.mKey,
						this.mIsDrm);
				detailBitmapDownloaded(image, i, j + 1, 0);
			} else {
				DetailPageBitmapDownloadTask task = new DetailPageBitmapDownloadTask(
						this, this.mOpt, cachePath, i, j + 1, 0, this.mKey,
						this.mIsDrm);
				task.setUri(imageUrl);
				if (this.mDetailPageBitmapDownloadManager == null) {
					this.mDetailPageBitmapDownloadManager = new HttpDownloadManager();
				}
				this.mDetailPageBitmapDownloadManager.addTask(task);
			}
		}
	}

	/**
	 * Stretches srcBitmap into a new w × h RGB_565 bitmap. A null source gives null, and if
	 * OutOfMemoryError is thrown the result may be null. The source is always recycled unless it
	 * already was, so callers must not use it afterwards.
	 */
	private Bitmap changeBitmapSize(Bitmap srcBitmap, int w, int h) {

		if (srcBitmap == null) {
			return null;
		}
		System.gc();

		Bitmap dstBitmap = null;
		try {
			dstBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(dstBitmap);

			int srcW = srcBitmap.getWidth();
			int srcH = srcBitmap.getHeight();
			Rect srcRect = new Rect(0, 0, srcW, srcH);

			Rect dstRect = new Rect(0, 0, w, h);
			canvas.drawBitmap(srcBitmap, srcRect, dstRect, null);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}

		if (!srcBitmap.isRecycled()) {
			srcBitmap.recycle();
		}

		return dstBitmap;
	}

	/** Download page **/
	public Bitmap GetPageBitmap(String cachePath, String uri, int pageNo,
                                int viewType) {
		// On a cache miss a download is queued, which later calls bitmapDownloaded; meanwhile the
		// "blankpage" drawable is shown, scaled to the same size as a real page.
		Bitmap cacheBitmap = JPEGFileCache.getImage(cachePath, this.mKey,
				this.mIsDrm);
		if (cacheBitmap == null) {
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(this,
					this.mOpt, cachePath, pageNo, viewType, this.mKey,
					this.mIsDrm);
			task.setUri(uri);
			if (this.mPageBitmapDownloadManager == null) {
				this.mPageBitmapDownloadManager = new HttpDownloadManager();
			}
			this.mPageBitmapDownloadManager.addTask(task);

			cacheBitmap = BitmapFactory.decodeResource(getResources(),
					AppInfo.getDrawableIdentifier("blankpage"),
					this.mOpt);
		}
		return changeBitmapSize(cacheBitmap,
				AppInfo.getBookWi() * this.mPageSize, AppInfo.getBookHi()
						* this.mPageSize);
	}

	/**
	 * Scale that fits a page of book size × pageSize to the display for the current orientation.
	 */
	final float getDefaultPostScale(int pageSize) {
		return ViewerUtil.getDefaultPostScale(AppInfo.getBookHi(),
				AppInfo.getBookWi(), pageSize, this.mDisplayInfo,
				getOrientation(), false);
	}

	/**
	 * Offsets use the book size, the display and the default scale, which each call computes
	 * again.
	 */
	final float getDefaultTransX(int pageSize) {
		return ViewerUtil.getDefaultTransX(AppInfo.getBookWi(),
				getDefaultPostScale(pageSize), this.mPageSize,
				this.mDisplayInfo, getOrientation());
	}

	final float getDefaultTransY(int pageSize) {
		return ViewerUtil.getDefaultTransY(AppInfo.getBookHi(),
				getDefaultPostScale(pageSize), this.mPageSize,
				this.mDisplayInfo, getOrientation());
	}

	final int getOrientation() {
		return getResources().getConfiguration().orientation;
	}

	/**
	 * Runs only when all four HD values are nonzero, so the divisions are by nonzero values. For
	 * example, 4 × 600 / 512 = 4.6875, and ceil gives 5 columns.
	 */
	private void calculateHDImageCount() {
		if (this.mHDBookW != 0.0F && this.mHDBookH != 0.0F
				&& this.mHDBookDivW != 0.0F && this.mHDBookDivH != 0.0F) {
			this.mHDDivPerPageArray[0] = (int) Math.ceil(4F * this.mHDBookW
					/ this.mHDBookDivW);
			this.mHDDivPerPageArray[1] = (int) Math.ceil(4F * this.mHDBookH
					/ this.mHDBookDivH);
		}
	}

	/**
	 * Same as the HD count, but the book size is multiplied by sdFloder: with sdFloder 3, width
	 * 600 and tile width 400, 3 × 600 / 400 = 4.5, and ceil gives 5 columns.
	 */
	private void calculateSDImageCount() {
		if (this.mSDBookW != 0.0F && this.mSDBookH != 0.0F
				&& this.mSDBookDivW != 0.0F && this.mSDBookDivH != 0.0F) {
			this.mSDDivPerPageArray[0] = (int) Math.ceil(this.sdFloder
					* this.mSDBookW / this.mSDBookDivW);
			this.mSDDivPerPageArray[1] = (int) Math.ceil(this.sdFloder
					* this.mSDBookH / this.mSDBookDivH);
		}
	}

	/** Close PaintView **/
	public void btnRelease(View view) {
		Log.i("debug", "btnRelease");
		// Shares the mIsBackKey guard with onKeyDown, so close and back together leave only once.
		if (this.mIsBackKey) {
			return;
		}
		this.mIsBackKey = true;
		this.mPaintView.savePenBitmap();
		transitionToViewer();
	}

	/** Undo **/
	public void btnUndo(View view) {
		this.mPaintView.undo();
		this.mPaintView.invalidate();
		// After an undo the button is disabled once 10 undos have been used or no paths remain.
		if (this.mPaintView.getUndoNum() >= 10) {
			findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);
		}else if(this.mPaintView.getPathListSize()==0){
			findViewById(AppInfo.getIdIdentifier("btnUndo")).setEnabled(false);
		}
	}

	/** Pencils and Erasers button pressed **/
	public void btnPaintEraserChanged(View view) {
		// The tag is "pen" or "eraser"; the mode is switched only when it actually changes, so
		// tapping the current mode does nothing.
		String str = view.getTag().toString();
		if ((str.equals("pen")) && (mIsEraser)) {
			mIsEraser = false;
			this.mPaintView.setIsErase(false);
			changeToPaintMode();
		} else if ((str.equals("eraser")) && (!mIsEraser)) {
			mIsEraser = true;
			this.mPaintView.setIsErase(true);
			changeToEraserMode();
		}
	}

	/** Pen mode image when selecting change **/
	private void changeToPaintMode() {

		// Clearing the xfermode and restoring the saved width, cap and colour undoes everything
		// changeToEraserMode set on mPaint.
		this.mPaint.setXfermode(null);
		this.mPaint.setStrokeWidth(this.mSavedStrokeWidth);
		this.mPaint.setStrokeCap(this.mSavedCap);
		this.mPaint.setColor(getCurrentColor());
		findViewById(AppInfo.getIdIdentifier("btnPen_selected")).setVisibility(
				View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnPen")).setVisibility(
				View.GONE);
		findViewById(AppInfo.getIdIdentifier("btnEraser")).setVisibility(
				View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnEraser_selected"))
				.setVisibility(View.GONE);
		findViewById(AppInfo.getIdIdentifier("eraserMenu")).setVisibility(
				View.GONE);
		displayMenuBar((LinearLayout) findViewById(AppInfo
				.getIdIdentifier("penMenu")));
	}

	/** Eraser mode image when select change **/
	private void changeToEraserMode() {
		findViewById(AppInfo.getIdIdentifier("btnEraser_selected"))
				.setVisibility(View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnEraser")).setVisibility(
				View.GONE);
		findViewById(AppInfo.getIdIdentifier("btnPen")).setVisibility(
				View.VISIBLE);
		findViewById(AppInfo.getIdIdentifier("btnPen_selected")).setVisibility(
				View.GONE);
		findViewById(AppInfo.getIdIdentifier("penMenu")).setVisibility(
				View.GONE);
		displayMenuBar((LinearLayout) findViewById(AppInfo
				.getIdIdentifier("eraserMenu")));

		// Strokes drawn with this paint use CLEAR with a width of 100, so they wipe pixels instead
		// of adding colour.
		this.mPaint.setStrokeWidth(100.0f);
		this.mPaint.setStrokeCap(Paint.Cap.ROUND);
		PorterDuffXfermode xfermode = new PorterDuffXfermode(
				PorterDuff.Mode.CLEAR);
		this.mPaint.setXfermode(xfermode);
		// The stroke and colour menus are hidden because neither applies to the eraser.
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(
				View.GONE);

		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(
				View.GONE);

	}

	/** Palette display **/
	private void displayMenuBar(LinearLayout menu) {
		// setAnimation attaches the slide to the menu's next draw.
		menu.setVisibility(View.VISIBLE);
		// The menu slides up from one of its own heights below into place over 275 ms.
		TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F,
				Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F,
				Animation.RELATIVE_TO_SELF, 0.0F);
		animation.setDuration(275L);
		menu.setAnimation(animation);
	}

	/** Stroke width select button pressed **/
	public void btnStrokeWidthPicker(View view) {
		// Resets the static flag but leaves the paint and the PenView erase state as they are.
		mIsEraser = false;
		LinearLayout strokeMenu = (LinearLayout) findViewById(AppInfo
				.getIdIdentifier("StrokeMenu"));
		// Opening one menu hides the other, so at most one of the stroke and colour menus is
		// visible.
		if (strokeMenu.getVisibility() == View.GONE) {
			findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(
					View.GONE);
			strokeMenu.setVisibility(View.VISIBLE);
		} else {
			strokeMenu.setVisibility(View.GONE);
		}
	}

	/** Pen tip change **/
	public void btnStrokeChanged(View view) {
		// Pen tags give a ROUND cap and marker tags a SQUARE cap; the cap then decides the alpha
		// in getCurrentColor. An unknown tag keeps the previous settings.
		String str = view.getTag().toString();
		if (str.equals("thinLine")) {
			this.mSavedStrokeWidth = WIDTH_THIN_LINE;
			this.mSavedCap = Paint.Cap.ROUND;
		} else if (str.equals("bigLine")) {
			this.mSavedStrokeWidth = WIDTH_BIG_LINE;
			this.mSavedCap = Paint.Cap.ROUND;
		} else if (str.equals("thinMarker")) {
			this.mSavedStrokeWidth = WIDTH_THIN_MARKER;
			this.mSavedCap = Paint.Cap.SQUARE;
		} else if (str.equals("bigMarker")) {
			this.mSavedStrokeWidth = WIDTH_BIG_MARKER;
			this.mSavedCap = Paint.Cap.SQUARE;
		}
		strokeChanged();
		findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(
				View.GONE);
	}

	/** Pen Tip changed **/
	private void strokeChanged() {
		this.mPaint.setStrokeWidth(this.mSavedStrokeWidth);
		// The colour is applied again because its alpha depends on the cap: changing from pen to
		// marker turns FF into 88.
		this.mPaint.setColor(getCurrentColor());
		this.mPaint.setStrokeCap(this.mSavedCap);
		// Each cap chooses the thin image only when the width equals its thin constant; any other
		// width shows the big image.
		if (this.mSavedCap == Paint.Cap.ROUND) {
			if (this.mSavedStrokeWidth == WIDTH_THIN_LINE) {
				this.mStrokeBotton
						.setBackgroundResource(AppInfo
								.getDrawableIdentifier("paint_thin_line"));
			} else {
				this.mStrokeBotton
						.setBackgroundResource(AppInfo
								.getDrawableIdentifier("paint_big_line"));
			}
		} else if (this.mSavedCap == Paint.Cap.SQUARE) {
			if (this.mSavedStrokeWidth == WIDTH_THIN_MARKER) {
				this.mStrokeBotton
						.setBackgroundResource(AppInfo
								.getDrawableIdentifier("paint_thin_marker"));
			} else {
				this.mStrokeBotton
						.setBackgroundResource(AppInfo
								.getDrawableIdentifier("paint_big_marker"));
			}
		}
	}

	/** Pen tip change image **/
	private void setStrokeStyle(MotionEvent event) {
		switch (event.getAction()) {
		// ACTION_DOWN shows the pressed image, and ACTION_UP restores the normal image.
		case MotionEvent.ACTION_DOWN:
			// Uses the same image choice as strokeChanged, but the "_selected" variants; other
			// actions, such as cancel, change nothing.
			if (this.mSavedCap == Paint.Cap.ROUND) {
				if (this.mSavedStrokeWidth == WIDTH_THIN_LINE) {
					this.mStrokeBotton
							.setBackgroundResource(AppInfo
									.getDrawableIdentifier("paint_thin_line_selected"));
				} else {
					this.mStrokeBotton
							.setBackgroundResource(AppInfo
									.getDrawableIdentifier("paint_big_line_selected"));
				}
			} else if (this.mSavedCap == Paint.Cap.SQUARE) {
				if (this.mSavedStrokeWidth == WIDTH_THIN_MARKER) {
					this.mStrokeBotton
							.setBackgroundResource(AppInfo
									.getDrawableIdentifier("paint_thin_marker_selected"));
				} else {
					this.mStrokeBotton
							.setBackgroundResource(AppInfo
									.getDrawableIdentifier("paint_big_marker_selected"));
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			strokeChanged();
			break;
		}
	}

	/** Drawing color button pressed **/
	public void btnColorPicker(View view) {
		mIsEraser = false;
		LinearLayout colorMenu = (LinearLayout) findViewById(AppInfo
				.getIdIdentifier("ColorMenu"));
		if (colorMenu.getVisibility() == View.GONE) {
			findViewById(AppInfo.getIdIdentifier("StrokeMenu")).setVisibility(
					View.GONE);
			colorMenu.setVisibility(View.VISIBLE);
		} else {
			colorMenu.setVisibility(View.GONE);
		}
	}

	/** Determines the color pen **/
	public void btnColorChanged(View view) {
		// Clears the eraser xfermode and restores full alpha before the new colour is set.
		this.mPaint.setXfermode(null);
		this.mPaint.setAlpha(255);
		// The swatch tag is read as six hex digits and must parse for Long.decode in
		// getCurrentColor.
		this.mSavedColorHex = view.getTag().toString();
		changedColorHighlight();
		this.mPaint.setColor(getCurrentColor());
		this.mPaint.setStrokeWidth(this.mSavedStrokeWidth);
		this.mPaint.setStrokeCap(this.mSavedCap);
		int i = AppInfo.getIdIdentifier("btnColor");
		findViewById(i).setBackgroundColor(getCurrentUnclarityColor());
	}

	/** Sets the Pen color **/
	private int getCurrentColor() {
		String str;
		if (this.mSavedCap == Paint.Cap.SQUARE) {
			// The marker uses ALPHA_MARKER: with "FF0000" the string is "0x88FF0000".
			str = ALPHA_MARKER + this.mSavedColorHex;
		} else {
			str = ALPHA_PEN + this.mSavedColorHex;
		}
		// The value is decoded as a Long because 0x88FF0000 is larger than Integer.MAX_VALUE; the
		// int cast keeps the 32 ARGB bits.
		return (int) Long.decode("0x" + str).longValue();
	}

	/** Sets the pallet color **/
	private int getCurrentUnclarityColor() {
		// Always opaque, so the palette button shows the pure colour whatever alpha the marker
		// would use.
		return (int) Long.decode("0xFF" + this.mSavedColorHex).longValue();
	}

	/** Get the color **/
	private int getColor(String colorHex) {
		return (int) Long.decode("0xFF" + colorHex).longValue();
	}

	/** Identify the selected color **/
	private void changedColorHighlight() {
		colorHighlightDelete();
		// The colour is compared as an opaque int with the Color constants: for example "FFFF00"
		// gives 0xFFFFFF00, which equals Color.YELLOW.
		int i = getColor(this.mSavedColorHex);
		// Any other hex than the six opaque colours below highlights the purple swatch.
		switch (i) {
		default:
			findViewById(AppInfo.getIdIdentifier("colorPurpleBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.WHITE:
			findViewById(AppInfo.getIdIdentifier("colorWhiteBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.YELLOW:
			findViewById(AppInfo.getIdIdentifier("colorYellowBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.RED:
			findViewById(AppInfo.getIdIdentifier("colorRedBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.GREEN:
			findViewById(AppInfo.getIdIdentifier("colorGreenBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.BLUE:
			findViewById(AppInfo.getIdIdentifier("colorBlueBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		case Color.BLACK:
			findViewById(AppInfo.getIdIdentifier("colorBlackBackground"))
					.setBackgroundColor(Color.WHITE);
			break;
		}
		// Choosing a colour also closes the colour menu.
		findViewById(AppInfo.getIdIdentifier("ColorMenu")).setVisibility(
				View.GONE);
	}

	/** Clears all color highlights **/
	private void colorHighlightDelete() {
		// Each swatch is reset to the menu background colour, read from that view's tag as six hex
		// digits, before one swatch is highlighted white.
		int i = getColor((String) findViewById(
				AppInfo.getIdIdentifier("ColorMenuBackground")).getTag());
		findViewById(AppInfo.getIdIdentifier("colorRedBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorBlueBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorYellowBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorGreenBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorPurpleBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorBlackBackground"))
				.setBackgroundColor(i);
		findViewById(AppInfo.getIdIdentifier("colorWhiteBackground"))
				.setBackgroundColor(i);
	}

	/** Shows the delete-all confirmation dialog **/
	public void btnShowAllDeleteDialog(View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setMessage is given a string resource id, while the button labels are given resolved
		// strings.
		builder
				.setMessage(AppInfo.getStringIdentifier("viewer_alert_paint_delete_message"));
		// The positive button shows the cancel label and has no listener, so it only dismisses the
		// dialog.
		builder.setPositiveButton(
				AppInfo.getString("util_cancel"),null);
		DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				PaintActivity.this.mPaintView.ClearPaintBitmap();
			}
		};
		// The negative button shows the yes label and clears the whole pen bitmap.
		builder.setNegativeButton(
				AppInfo.getString("util_yes"),
				dialogOnClickListener);
		this.mColorPickerDialog = builder.create();
		this.mColorPickerDialog.show();
	}

	/**
	 * Called only after savePenBitmap. It frees both views and nulls the fields, so download
	 * callbacks that arrive later see a null mPageView and free their tiles.
	 */
	private void transitionToViewer() {
		this.mPaintView.clean();
		ViewUtil.cleanupView(this.mPaintView);
		ViewUtil.cleanupView(this.mPageView);
		this.mPageView.setImageDrawable(null);
		this.mPaintView.setImageDrawable(null);
		this.mPaintView = null;
		this.mPageView = null;
		this.mPaint = null;
		this.mDisplayInfo = null;
		this.mOpt = null;
		// Queued and running downloads are cancelled for every manager that was created.
		if (this.mPageBitmapDownloadManager != null) {
			this.mPageBitmapDownloadManager.deleteTasks();
			this.mPageBitmapDownloadManager.destroy();
			this.mPageBitmapDownloadManager = null;
		}
		if (this.mDetailPageBitmapDownloadManager != null) {
			this.mDetailPageBitmapDownloadManager.deleteTasks();
			this.mDetailPageBitmapDownloadManager.destroy();
			this.mDetailPageBitmapDownloadManager = null;
		}
		if (this.mHDPageBitmapDownloadManager != null) {
			this.mHDPageBitmapDownloadManager.deleteTasks();
			this.mHDPageBitmapDownloadManager.destroy();
			this.mHDPageBitmapDownloadManager = null;
		}
		this.mStorage = null;
		ViewUtil.cleanupView(findViewById(AppInfo.getIdIdentifier("Frame")));
		System.gc();
		Intent result = new Intent();
		// For page 7 the result carries index 6, with result code 1005.
		result.putExtra("index", this.mPageNumber - 1);
		setResult(1005, result);
		finish();
	}

	/**
	 * This overload gets 1-based tile coordinates directly. With tileX 3, tileY 2 and 256-pixel
	 * tiles, startTileX is 512 and startTileY is 256, and halving puts the tile's top-left corner
	 * at (256, 128).
	 */
	@Override
	public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int tileX, int tileY, int viewType) {
		if (bitmap == null) {
			return;
		}
		if (mPageView == null) {
			bitmap.recycle();
			return;
		}
		Bitmap dstBitmap = ((BitmapDrawable) this.mPageView.getDrawable())
				.getBitmap();
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}
		
		// 初めてHD画像が描画される場合
		if (!dstBitmap.isMutable()) {
			dstBitmap = changeBitmapSize(
					((BitmapDrawable) this.mPageView.getDrawable()).getBitmap()
							.copy(Bitmap.Config.RGB_565, true), AppInfo.getBookWi()
							* this.mPageSize, AppInfo.getBookHi()
							* this.mPageSize);
		}
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}
		
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();

		Rect srcRect = new Rect(0, 0, bitmapW, bitmapH);

		Canvas canvas = new Canvas(dstBitmap);

		// 小分画像の貼る場所
		float startTileX = mHDBookDivW * (tileX - 1);
		float startTileY = mHDBookDivH * (tileY - 1);

		Rect dstRect = new Rect((int) (startTileX * 0.5f),
				(int) (startTileY * 0.5f),
				(int) ((startTileX + bitmapW) * 0.5f),
				(int) ((startTileY + bitmapH) * 0.5f));

		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		bitmap.recycle();

		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(dstBitmap);
		this.mPageView.invalidate();
	}

	@Override
	public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int tileX, int tileY, int viewType) {
		if (bitmap == null) {
			return;
		}
		if (this.mPageView == null) {
			bitmap.recycle();
			return;
		}
		Bitmap dstBitmap = ((BitmapDrawable) this.mPageView.getDrawable())
				.getBitmap();
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}

		// 初めて大きい画像が描画される場合
		if (!dstBitmap.isMutable()) {
			dstBitmap = changeBitmapSize(
					((BitmapDrawable) this.mPageView.getDrawable()).getBitmap()
							.copy(Bitmap.Config.RGB_565, true), AppInfo.getBookWi()
							* this.mPageSize, AppInfo.getBookHi()
							* this.mPageSize);
		}
		if (dstBitmap == null) {
			bitmap.recycle();
			return;
		}

		// bookRate uses the same formula as the fileIndex overload and is 1 when there are no HD
		// tiles.
		float bookRate = 1;
		if(this.mIsHasHDBitmap){
			bookRate = this.mHDBookW * this.mPageSize / (this.mSDBookDivW * 3);
		}
		
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();

		Rect srcRect = new Rect(0, 0, bitmapW, bitmapH);

		Canvas canvas = new Canvas(dstBitmap);

		// Here the product is truncated after multiplying: tileX 2 with a tile width of 400.5
		// gives startX 400.
		int startX = (int) ((tileX - 1) * mSDBookDivW);
		int startY = (int) ((tileY - 1) * mSDBookDivH);

		Rect dstRect = new Rect((int) (startX * bookRate),
				(int) (startY * bookRate),
				(int) ((startX + bitmapW) * bookRate),
				(int) ((startY + bitmapH) * bookRate));

		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
		bitmap.recycle();

		this.mPageView.setImageDrawable(null);
		this.mPageView.setImageBitmap(dstBitmap);
		this.mPageView.invalidate();
	}
}
