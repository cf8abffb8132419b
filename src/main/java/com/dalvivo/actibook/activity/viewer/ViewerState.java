/*
 * Holds the per-session state of the book viewer: touch, zoom and page-turn flags, book metadata,
 * and one download queue per media kind. It also works out page geometry and the page numbers of a
 * two-page spread. Page bitmaps are read from the encrypted cache; on a miss a download task is
 * queued and a placeholder is returned. Other methods answer bookmark, music, video and logging
 * questions for the current page. init must run first, because every orientation query goes
 * through the activity it stores, and mBook, mStorage, mBookUrl and mAuthorString must be set
 * before any page or path method runs.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.service.asynctask.PageBitmapDownloadTask;
import com.dalvivo.actibook.service.asynctask.VideoDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.PNGFileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.StringUtil;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;

import java.util.ArrayList;
import java.util.Map;

public class ViewerState {
	/**
	 * Static, so all instances share it; init clears it to false.
	 */
	static volatile boolean mIsStopped; 	// フリックアニメーション中
	static final float MIN_LENGTH = 30;			// １回の処理単位
	boolean mScrollOver = false;		// スクロールオーバー状態
	boolean mIsVisibleMenu = false; 	// メニューバーの表示状態
	boolean mSlideTurnable = true;	// スライド中のページ送り可能か
	boolean mIsNowPinchIn = false;
	boolean mShowMarks = true;			// マークの表示に関するフラグ
	boolean mIsChildEvent = false;		// タッチした座標が子ビュー内
	public boolean mIsDrm;			// DRM付きかどうか
	boolean mIsTurningPage;		// ページ送り中か
	boolean mIsSingleTap;		// シングルタップかトリプルタップか
	public boolean mIsSpread;			// 見開き表示か差込閲覧表示か
	/**
	 * Multiplier applied to the page's base width and height when building a page bitmap. init
	 * sets it to 3, and initPageSize lowers it to 2 when an HD book exists.
	 */
	public int mPageSize = 3;
	int mZoomLevel = 0; 		// ズームのレベルを保持
	int mMode = 0;
	int mTurnCount;			// running slide-turn animations
	int mReturnScrollToX = 0;
	int mReturnScrollToY = 0;
	public String mKey;							//デバイスキー(暗号化ファイル生成時利用)
	public String mBookUrl;							//本のURL
	public String mAuthorString;		//本のURLに付随するパラメーター
	public String mBookId;
	public DisplayInfo mDisplayInfo;	// ディスプレイの解像度等の情報
	public Book mBook; 	// 読み込んだ本の内容等の情報
	public int mBookCsid = 0;
	public Storage mStorage;		// ファイルディレクトリ情報
	public int mDownloadServiceHashCode; 	// ダウンロードサービスに対するユニークな値
	Book mHDBook;
	PointF startChild = new PointF();
	BitmapFactory.Options mOpt = new BitmapFactory.Options();
	boolean mStepping;				// 段階的ズームか
	PointF mMidPoint = new PointF();	// ピンチインの中心点
	/**
	 * init replaces all seven managers with fresh instances, so tasks queued before init are not
	 * held by the new ones.
	 */
	HttpDownloadManager mPageBitmapDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mDetailPageBitmapDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mHDPageBitmapDownloadManager = new HttpDownloadManager();
	public HttpDownloadManager mVideoThumDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mBGMDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mPageMusicDownloadManager = new HttpDownloadManager();
	HttpDownloadManager mVideoDownloadManager = new HttpDownloadManager();
	
	boolean mIsSDCard;
	boolean mIsPageTurning;		// ページ送り中か
	boolean mBackPage = false; 	// 裏面か表面か

	boolean mIsVisiblePageLink;	// リンクが表示されているか
	public static final int MODE_NONE = 0;
	public static final int MODE_DRAG = 1;
	public static final int MODE_ZOOM = 2;
	boolean mIsDoubleTapped;		// ダブルタップしたか
	boolean mHasGetCommonBitmap = false;
	boolean mHasGetCommonLeftBitmap = false;
	boolean mHasGetCommonRightBitmap = false;
	boolean mHasGetDetailBitmap = false;
	boolean mIsDownloadMode = false;
	boolean mHasGetHDBitmap = false;
	int[] mHDDivPerPageArray ={0,0};
	int[] mSDDivPerPageArray ={0,0};
	int mPageCount = 0;
	/**
	 * Zero-based; getCurrentPageNo adds 1 and setDisplayId subtracts 1, so page 1 is stored as 0.
	 */
	int mDisplayId;				// 表示中のページ番号から1引いた値
	
	// 画面サイズごとの {幅, 高さ, 倍率}
	public static final int[][] PictureInformation = {
		{1080, 1440, 3},
		{360, 480, 3}
	};

	/**
	 * Returned by getLogDestination, with GOOGLE_LOG as the second choice and -1 when neither
	 * applies.
	 */
	public static final int MAP_LOG = 117;
	public static final int GOOGLE_LOG = 118;

	
	ArrayList<Bookmark> mBookmarks;

	boolean mIsTextInfo;				// マーカー系関数呼び出し時にタッチベントイベントの引き数に利用
	boolean mIsConfigView = false;
	boolean mIsRich = false;
	boolean mIsTurning;			// ページ送り中か
	int mPerPageNo;

	private BaseViewerActivity baseViewerActivity;
	boolean mIsBackKeyPushed;
	private ArrayList<Page> pages;

	/**
	 * Resets flags and the page position to their starting values; mDisplayId 0 means page 1. It
	 * must be called before anything that reads orientation, resources or the current page view.
	 */
	public void init(BaseViewerActivity baseViewerActivity) {
		this.mPageBitmapDownloadManager = new HttpDownloadManager();
		this.mDetailPageBitmapDownloadManager = new HttpDownloadManager();
		this.mHDPageBitmapDownloadManager = new HttpDownloadManager();
		this.mVideoThumDownloadManager = new HttpDownloadManager();
		this.mBGMDownloadManager = new HttpDownloadManager();
		this.mPageMusicDownloadManager = new HttpDownloadManager();
		this.mVideoDownloadManager = new HttpDownloadManager();

		this.baseViewerActivity = baseViewerActivity;

		this.mDisplayId = 0;

		// The device key is passed to every cache read and download task so DRM-protected files
		// can be read and written.
		mKey = AppApplication.deviceKey;

		mDisplayInfo = new DisplayInfo(this.baseViewerActivity, AppInfo.getStatusBarHeight());
		
		mIsTextInfo = false;
		mIsDoubleTapped = false;
		mIsSDCard = false;
		mIsVisiblePageLink = false;
		mIsTurning = false;
		mIsBackKeyPushed = false;
		mIsStopped = false;
		mPageSize = 3;
	}
	
	/**
	 * Returns a boxed Boolean. When the orientation is neither portrait nor landscape, both this
	 * and isLandscape are false.
	 */
	public final Boolean isPortrait() {
		return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
	}
	public final Boolean isLandscape() {
		return getOrientation() == Configuration.ORIENTATION_LANDSCAPE;
	}
	public final int getOrientation() {
		return baseViewerActivity.getResources().getConfiguration().orientation;
	}

	/**
	 * 現在の拡大率を返す
	 * @return float
	 */
	public float getCurrentScale() {
		return baseViewerActivity.mCurrentPageView.getCurrentScale();
	}

	/**
	 * 書籍の高画質版があるかどうかを返す
	 * @return boolean
	 */
	public boolean isHasHDBook() {
		// An HD book counts only when its zoom-HD folder name is non-empty.
		if (mHDBook != null && !mHDBook.getZoomhdFolder().equals("")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 高画質版がある場合に ページのサイズを ２に設定する
	 */
	public void initPageSize(){
		// Only ever lowers the size; nothing here raises it back except init.
		if (isHasHDBook()) {
			mPageSize = 2;
		}
	}

	//ページごとのwidthを返す
	public final float getBookStandardWf() {
		// The "standard" getters always use mBook, even when an HD book exists. They prefer the
		// numeric W value and otherwise parse the divided width string, which throws
		// NumberFormatException if it is not numeric.
		if(mBook.getW() != null)return mBook.getW();
		return Float.parseFloat(mBook.getDivW());
	}
	public final float getBookWf() {
		// Prefers the HD book's width, so zoomed rendering uses HD dimensions.
		if (isHasHDBook()) {
			return mHDBook.getW();
		} else {
			if(mBook.getW() != null)return mBook.getW();
			return Float.parseFloat(mBook.getDivW());
		}
		
	}
	//ページごとのheightを返す
	public final float getBookStardardHf() {
		if(mBook.getH() != null)return mBook.getH();
		return Float.parseFloat(mBook.getDivH());
	}
	public final float getBookHf() {
		if (isHasHDBook()) {
			return mHDBook.getH();
		} else {
			if(mBook.getH() != null)return mBook.getH();
			return Float.parseFloat(mBook.getDivH());
		}
	}
	
	//ページごとのwidthを返す
	public final int getBookStandardWi() {
		// intValue truncates toward zero, for example 599.9 becomes 599. The fallback uses
		// Integer.parseInt, which rejects a decimal string such as "600.0".
		if(mBook.getW() != null)return mBook.getW().intValue();
		return Integer.parseInt(mBook.getDivW());
	}
	public final int getBookWi() {
		if (isHasHDBook()) {
			return mHDBook.getW().intValue();
		} else {
			if(mBook.getW() != null)return mBook.getW().intValue();
			return Integer.parseInt(mBook.getDivW());
		}
		
	}
	//ページごとのheightを返す
	public final int getBookStandardHi() {
		if(mBook.getH() != null)return mBook.getH().intValue();
		return Integer.parseInt(mBook.getDivH());
	}
	public final int getBookHi() {
		if (isHasHDBook()) {
			return mHDBook.getH().intValue();
		} else {
			if(mBook.getH() != null)return mBook.getH().intValue();
			return Integer.parseInt(mBook.getDivH());
		}
	}
	//分割時のページごとのwidth・heightを返す

	public final int getBookDivWi() {
		// Unlike the getters above, this ignores W and H and always parses the divided size
		// strings.
		return Integer.parseInt(mBook.getDivW());
	}
	public final int getBookDivHi() {
		return Integer.parseInt(mBook.getDivH());
	}
	/**
	 * 右綴じか左綴じかを返す。
	 * @return Boolean
	 */
	public final Boolean isToRight() {
		// True means right-bound, which mirrors which side of a spread holds the lower page
		// number.
		return mBook.getToRight();
	}

	/**
	 * 表紙のあり無し（本のタイプ）を返す。
	 * @return Boolean
	 */
	public final Boolean isHavingCover() {
		// A missing book is treated as having no cover.
		if (mBook != null) {
			return mBook.getIsHavingCover();
		} else {
			return false;
		}
	}
	
	/**
	 * 本に設定されたページリンクの文字色を返す。
	 * @return int
	 */
	public final int getPageLinkColor() {
		
		// The colour string holds three decimal digits per channel, red then green then blue. For
		// example, "255128000" gives r=255, g=128, b=0. A string shorter than nine characters or
		// with non-digits throws; a missing or empty value falls back to black.
		String strColor = "000000000";
		if(mBook.getPageLinkColor() != null && !mBook.getPageLinkColor().equals(""))strColor = mBook.getPageLinkColor();
		int r = Integer.valueOf(strColor.substring(0, 3));
		int g = Integer.valueOf(strColor.substring(3, 6));
		int b = Integer.valueOf(strColor.substring(6, 9));
		
		return Color.argb(255, r, g, b);
	}
	

	/**
	 * 現在の拡大率が最小かどうかを返す
	 * @return boolean
	 */
	public boolean isMinScale() {
		// Returns false before init has stored an activity.
		if(baseViewerActivity==null)return false;
		return baseViewerActivity.mCurrentPageView.isMinScale();
	}
	

	/**
	 * 現在の拡大率が設定された最小の拡大率かどうかを返す
	 * @return boolean
	 */
	public boolean isJustMinScale() {
		return baseViewerActivity.mCurrentPageView.isJustMinScale();
	}
	

	/**
	 * 設定された最大の拡大率を返す
	 * @return float
	 */
	public float getMaxScale() {
		return baseViewerActivity.mCurrentPageView.mMaxScale;
	}
	

	/**
	 * 現在の見開きの左ページのビットマップを設定する 第一引数：現在の表示ページ
	 * ※Leftオブジェクトが存在しない場合真っ暗なbitmapを返す
	 */
	public Bitmap getSpreadLeftPageBitmap (int nowPage) {
		// Because && binds tighter than ||, this reads as (left-bound and the left number is 0) or
		// (right-bound and the left number is past the last page). Either case means the slot has
		// no page, so a black drawable is shown. Tag 8 marks the left spread slot for
		// setCommonBitmapDownloadStatus.
		Bitmap bitmap = null;
		//左が０または総数より大きい場合
		if(!isToRight() && (getSpreadLeftPageNo(nowPage) == 0) || isToRight() && (getSpreadLeftPageNo(nowPage) > mPageCount)) {
			bitmap = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else {
			// The page URL is the book URL, folder "1/", the page number with ".jpg", then the
			// auth parameters. Page 5 becomes mBookUrl + "1/5.jpg" + mAuthorString.
			String url = mBookUrl + "1/" + getSpreadLeftPageNo(nowPage) + ".jpg" + mAuthorString;
			String path =  mStorage.getCachePagePath(getSpreadLeftPageNo(nowPage));
			bitmap = GetPageBitmap(path, url, getSpreadLeftPageNo(nowPage), 8);
		}
		return bitmap;
	}
	
	/**
	 * リッチディスプレイ用のオリジナル排除の見開き左のビットマップを返す
	 * ※Leftオブジェクトが存在しない場合真っ暗なbitmapを返す
	 * @param nowPage
	 * @param originaltag
	 * @return Bitmap
	 */
	public Bitmap getOriginalSpreadLeftPageBitmap(int nowPage , int originaltag) {
		// Same as getSpreadLeftPageBitmap, except the caller supplies the tag passed to
		// GetPageBitmap instead of 8.
		Bitmap bitmap = null;
		//左が０または総数より大きい場合

		if(!isToRight() && (getSpreadLeftPageNo(nowPage) == 0) || isToRight() && (getSpreadLeftPageNo(nowPage) > mPageCount)) {
			bitmap =BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);
		} else {
			String url = mBookUrl + "1/" + getSpreadLeftPageNo(nowPage) + ".jpg" + mAuthorString;
			String path =  mStorage.getCachePagePath(getSpreadLeftPageNo(nowPage));
			bitmap = GetPageBitmap(path, url, getSpreadLeftPageNo(nowPage), originaltag); 
		}
		return bitmap;
	}
	

	/**
	 * リッチディスプレイ用のオリジナルの削除の見開き右ビットマップを返す
	 * ※Rightオブジェクトが存在しない場合真っくろけのビットマップを返す
	 * @param nowPage
	 * @param orientaltag
	 * @return Bitmap
	 */
public Bitmap getOriginalSpreadRightPageBitmap (int nowPage, int orientaltag) {
		
		// Mirror of the left case: right-bound with right number 0, or left-bound with right
		// number past the last page, gives black. With a left-bound covered book at page 1, the
		// right number is 1 and the left is 0, so the spread shows black then page 1.
		Bitmap bitmap = null;
		//右が０または総数より大きい場合
		if(isToRight() && (getSpreadRightPageNo(nowPage) == 0) || !isToRight() && (getSpreadRightPageNo(nowPage) > mPageCount)) {
			bitmap = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else {
			String url = mBookUrl + "1/" + getSpreadRightPageNo(nowPage) + ".jpg" + mAuthorString;
			String path =  mStorage.getCachePagePath(getSpreadRightPageNo(nowPage));
			bitmap = GetPageBitmap(path, url, getSpreadRightPageNo(nowPage), orientaltag);
		}
		return bitmap;
	}
	
	
	/**
	 * 現在の表示ページから、見開きの右ページのビットマップを返す
	 * ※Rightオブジェクトが存在しない場合真っくろけのビットマップを返す
	 * @param nowPage 現在のページ番号
	 * @return Bitmap
	 */
	public Bitmap getSpreadRightPageBitmap (int nowPage) {
		
		Bitmap bitmap = null;
		//右が０または総数より大きい場合
		if(isToRight() && (getSpreadRightPageNo(nowPage) == 0) || !isToRight() && (getSpreadRightPageNo(nowPage) > mPageCount)) {
			bitmap = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("black"), mOpt);

		} else {
			String url = mBookUrl + "1/" + getSpreadRightPageNo(nowPage) + ".jpg" + mAuthorString;
			String path =  mStorage.getCachePagePath(getSpreadRightPageNo(nowPage));
			// Tag 16 marks the right spread slot.
			bitmap = GetPageBitmap(path, url, getSpreadRightPageNo(nowPage), 16);
		}
		return bitmap;
	}

	/**
	 * 見開きの左ページのページ番号を返す。
	 * @param number
	 * @return int
	 */
	public final int getSpreadLeftPageNo(int number) {
		// Maps any page to the left page of its spread, using parity, cover and binding. Covered
		// and right-bound: page 2 gives 3 and page 1 gives 1. No cover and left-bound: page 4
		// gives 3. Results can be 0 or above the page count, and callers treat those as empty
		// slots.
		int data = 0;
		if (isHavingCover()) {
			// 表紙あり
			if (isToRight()) {
				if (number % 2 == 0) {
					data = number + 1;
				} else {
					data = number;
				}
			} else {
				if (number % 2 != 0) {
					data = number - 1;
				} else {
					data = number;
				}
			}
		} else {
			// 表紙無し
			if (isToRight()) {
				if (number % 2 != 0) {
					data = number + 1;
				} else {
					data = number;
				}
			} else {
				if (number % 2 == 0) {
					data = number - 1;
				} else {
					data = number;
				}
			}
		}

		return data;
	}
	

	/**
	 * 見開きの右ページのページ番号を返す。
	 * @param number
	 * @return int
	 */
	public final int getSpreadRightPageNo (int number) {
		// Companion to getSpreadLeftPageNo. Covered and right-bound: page 2 gives 2 and page 1
		// gives 0, so the cover sits alone on the left. No cover and left-bound: page 3 gives 4,
		// making the spread 3|4.
		int data = 0;
		if (isHavingCover()) {
			// 表紙あり
			if (isToRight()) {
				if (number % 2 != 0) {
					data = number - 1;
				} else {
					data = number;
				}
			} else {
				if (number % 2 == 0) {
					data = number + 1;
				} else {
					data = number;
				}
			}
		} else {
			// 表紙無し
			if (isToRight()) {
				if (number % 2 == 0) {
					data = number - 1;
				} else {
					data = number;
				}
			} else {
				if (number % 2 != 0) {
					data = number + 1;
				} else {
					data = number;
				}
			}
		}
		
		return data;
	}

    /**
     * 現在表示されているページ番号を返す
     * @return int
     */
	 public final int getCurrentPageNo(){
		 return mDisplayId + 1;
	}
	
	/**
	 * 現在表示されているページ番号を設定
	 * @param pageNo
	 */
	 public void setDisplayId (int pageNo){
		 mDisplayId = pageNo - 1;
	}
	
	/**
	 * 指定されたズームレベルの拡大率を返す
	 * @return float
	 */
	 public float getMagnification (int zoomLevel){
		 // The stored zoom-level element must be a Float for this cast to succeed.
		 return (Float) mBook.getZoomLevels().get(zoomLevel);
	}
	
    // ダウンロードや一時保存したページデータから画像を返す
	public final Bitmap getPageBitmapByPageNo (int pageNo) {
		// Loads with tag 1 and scales the result to base size times mPageSize. For a 600x800 book
		// at size 3 that is 1800x2400 in RGB_565. The scaling recycles the loaded bitmap, and the
		// pen layer is then drawn onto the scaled copy. A cache miss returns the blank
		// placeholder, which is scaled the same way.
		String 	url = mBookUrl + "1/" + pageNo + ".jpg" + mAuthorString;
		String 	path =  mStorage.getCachePagePath(pageNo);
		Bitmap bitmap = GetPageBitmap(path, url, pageNo, 1);

		Bitmap penBitmap = null;
		penBitmap = changeBitmapSize(bitmap, getBookWi() * mPageSize, getBookHi() * mPageSize);
		
		if(penBitmap != null){
			margePenBitmapToCanvas(new Canvas(penBitmap), pageNo);
		}
		
		return penBitmap;
	}
	

	/**
	 * ダウンロード又は端末内のページデータを支持されたインデックスのImageViewに添付する。
	 * @param path
	 * @param url
	 * @param pageNo
	 * @param orientationFlg
	 * @return Bitmap
	 */
   public Bitmap GetPageBitmap(String path, String url, int pageNo, int orientationFlg) {
		// Cache lookup by path, using the device key and DRM flag. On a miss, a download task
		// carrying the path, page and tag is queued, and a placeholder is returned at once. On a
		// hit with any tag outside the listed set, the page's highlight and link overlays are
		// refreshed and the load is recorded. Once the whole current display is loaded,
		// bitmapDownloaded is called with tag 32.
		Bitmap bitmap = null;
		
		String key = mKey;
		boolean isDrm = mIsDrm;
		bitmap = JPEGFileCache.getImage(path, key, isDrm);
       	

		if (bitmap == null) {
			PageBitmapDownloadTask task = new PageBitmapDownloadTask(baseViewerActivity, mOpt, path, pageNo, orientationFlg, key, isDrm);
			task.setUri(url);
			mPageBitmapDownloadManager.addTask(task);
	  		bitmap = BitmapFactory.decodeResource(baseViewerActivity.getResources(), AppInfo.getDrawableIdentifier("blankpage"), mOpt);

		}else{
			
			if(orientationFlg == 2 || orientationFlg == 4 || orientationFlg == 10 || orientationFlg == 18 || orientationFlg == 12 || orientationFlg == 20){
				//DoNothing
			}else{
				//本文表示時にリンク情報も設定
				//処理タイミングを成約・・・キャッシュ済の場合ビットマップを保持しメモリリークになる・・・タイトル画像など固定画像はキャッシュしないなどで解消
				baseViewerActivity.mTextHighLightAreasView.displayTextHighLight(pageNo);
				baseViewerActivity.mPageLinkAreasView.displayPageLink(pageNo);
				
				// The status is recorded before the check, so the bitmap just found counts toward
				// completion.
				setCommonBitmapDownloadStatus(pageNo, orientationFlg);
				if(isCommonBitmapDownloaded(pageNo, orientationFlg)){
					// Runs on a new thread, so GetPageBitmap returns without waiting for the
					// activity callback.
					new Thread() {
						public void run() {
							// bitmapDownloadedは対象ページがIntent対象ページの場合のみ呼び出し可能(Displayの調整とか有るので・・・)
							baseViewerActivity.bitmapDownloaded(null, pageNo, 32); 
						}
					}.start();
				}
			}
		}
		return bitmap;
	}
  
   /**
	* 支持されたページNo、見開きの配置情報から 本文対象か、のビットマップをダウンロード済かの状態を返す。
	* @param pageNo
	* @param orient
	* @return boolean
	*/
	public boolean isCommonBitmapDownloaded(int pageNo, int orient) {
		// Single-page mode only reports completion for tag 1 on the current page. In spread mode,
		// pageNo must be one half of the current spread. The result is true when both halves are
		// loaded, or when one half is loaded and the other half's number falls outside
		// 1..mPageCount. For a left-bound covered book at page 1, the left number is 0, so the
		// right flag alone is enough.
		boolean f = false;
		if (isPortrait() || !mIsSpread) {
			if (orient == 1 && getCurrentPageNo() == pageNo) {
				f = mHasGetCommonBitmap;
			}
		} else {
			if (isLandscape()) {
				if (getSpreadRightPageNo(getCurrentPageNo()) == pageNo || getSpreadLeftPageNo(getCurrentPageNo()) == pageNo) {
					 if (mHasGetCommonLeftBitmap && mHasGetCommonRightBitmap) {
						f = true;
					} else if (mHasGetCommonLeftBitmap && (getSpreadRightPageNo(getCurrentPageNo()) <= 0 || getSpreadRightPageNo(getCurrentPageNo()) > mPageCount)) {
						f = true;
					} else if (mHasGetCommonRightBitmap && (getSpreadLeftPageNo(getCurrentPageNo()) <= 0 || getSpreadLeftPageNo(getCurrentPageNo()) > mPageCount)) {
						f = true;
					}
				}
			}
		}
		
		return f;
	}
	

	/**
	 * 支持されたページNo、見開きの配置情報から 本文対象か、のビットマップをダウンロード済と設定する。
	 * @param pageNo
	 * @param orient
	 */
	public void setCommonBitmapDownloadStatus(int pageNo, int orient) {
		// Tag 1 sets the single-page flag. Tag 8 or 16 sets the left or right flag only if pageNo
		// really is that half of the current spread. This class only ever sets these flags to
		// true.
		if (isPortrait() || !mIsSpread) {
			if (orient == 1) {
				mHasGetCommonBitmap = true;
			}
		} else {
			// 横向きは見開き表示ではないときは、縦向きと同様に処理する
			if (isLandscape()) {
				if (orient == 8) {
					if (getSpreadLeftPageNo(getCurrentPageNo()) == pageNo) {
						mHasGetCommonLeftBitmap = true;
					}
				}
				if (orient == 16) {
					if (getSpreadRightPageNo(getCurrentPageNo()) == pageNo) {
						mHasGetCommonRightBitmap = true;
					}
				}
			}
		}
	}
	
	
	/**
	 * ダウンロードずみの書籍ページのcanvasにペン情報を追加する。
	 * @param canvas
	 * @param pageNo
	 */
	public void margePenBitmapToCanvas(Canvas canvas, int pageNo) {
		// The pen layer is stretched over the full page size, base size times mPageSize, whatever
		// its own pixel size.
		Bitmap penImage = null;

		penImage = getPenImage(pageNo);
		if(penImage != null){
			canvas.drawBitmap(penImage,
								new Rect(0, 0, penImage.getWidth(), penImage.getHeight()),
								new Rect(0, 0, getBookWi() * mPageSize, getBookHi() * mPageSize),
								null
								);
		}
	}
	
	
	/**
	 * 支持されたページ番号に記録されたペン画像を返す。
	 * @param pageNo
	 * @return Bitmap
	 */
	public Bitmap getPenImage(int pageNo) {

		// Running out of memory while decoding gives null, the same as having no pen drawing.
		String penPath = mStorage.getCachePenPath(pageNo);
		Bitmap penImage = null;
		try {
			penImage = PNGFileCache.getImage(penPath, mOpt, mKey);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return penImage;
	}
	

	/**
	 * ビットマップのサイズを支持された横幅と縦幅の情報から自動的に調整を行う。
	 * @param original
	 * @param width
	 * @param height
	 * @param config
	 * @return Bitmap
	 */
	public Bitmap changeBitmapSize(Bitmap original, int width, int height, Bitmap.Config config) {
		// Draws the whole original into a new bitmap of the requested size, so aspect ratio is not
		// kept. Garbage collection is requested before allocating, and an OutOfMemoryError yields
		// null.
		Bitmap output = null;
		System.gc();
		try{
			output = Bitmap.createBitmap(width, height, config);
		
			Canvas canvas = new Canvas(output);
			int originalWidth = original.getWidth();
			int originalHeight = original.getHeight();
			
			canvas.drawBitmap(original,
								new Rect(0, 0, originalWidth, originalHeight),
								new Rect(0, 0, width, height),
								null
								);
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		return output;
	}
	

	/**
	 * ビットマップのサイズを支持された横幅と縦幅の情報から自動的に調整を行う。
	 * @param original
	 * @param width
	 * @param height
	 * @return Bitmap
	 */
	public Bitmap changeBitmapSize(Bitmap original, int width, int height){
			// Tries once more after another collection. It then recycles the original whether or
			// not scaling succeeded, so callers must not use the original afterwards.
			Bitmap bitmap = changeBitmapSize(original, width, height, Bitmap.Config.RGB_565);
	        if(bitmap == null){
	            System.gc(); //ガーベッジコレクション
	            bitmap = changeBitmapSize(original, width, height, Bitmap.Config.RGB_565);
	        }
	        if(original != null && !original.isRecycled()) {
	        	original.recycle();
	        }
			return bitmap;
	}
	
	// 拡大縮小を行ったViewを返す
	public BaseImageView getCurrentView() {
		return baseViewerActivity.mCurrentPageView;
	}

	/**
	 * 指定ページがブックマークされているか否かを返す<br>
	 * @param pageNo
	 * @return boolean
	 */
	public boolean isBookmarked(int pageNo) {
		boolean result = false;
		// Bookmarks are reloaded from the model on every call and cached in mBookmarks. In a
		// non-portrait spread, a mark on either half counts. Left-bound with cover at page 3 gives
		// spread 2|3, so a bookmark on page 2 returns true.
		BookmarkModel bookmarkModel = BookmarkModel.getInstance(baseViewerActivity);
		mBookmarks = bookmarkModel.getBookmarks(mBookId, mBookCsid);
		for(Bookmark i : mBookmarks) {
			// 見開き表示をしているときは見開きの左右どちらかがブックマークされていればtrue
			if(!isPortrait() && mIsSpread) {
				if(i.getPageNum() == getSpreadLeftPageNo(pageNo) || i.getPageNum() == getSpreadRightPageNo(pageNo)) {
					result = true;
					break;
				}
			} else {
				if(i.getPageNum() == pageNo) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	public boolean isBookmarked(){
		return isBookmarked(getCurrentPageNo());
	}

	/**
	 * 現在の表示ページから次ページへ表示位置を進める。 <br/>
	 * 見開きの場合は2ページ分進め、総ページ数を超えないように調整する。
	 */
	public void displayNextPage() {
		// In landscape spread mode the position moves by two. The id is clamped to the last page
		// when the spread's outer half would pass mPageCount. In single-page mode it moves by one
		// and clamps: with 10 pages, an id of 9 stays 9.
		if (isLandscape() && mIsSpread) {
			mDisplayId = mDisplayId + 2;
			if (isToRight() && getSpreadLeftPageNo(mDisplayId) > mPageCount) {
				mDisplayId = mPageCount - 1;
			} else if (!isToRight() && getSpreadRightPageNo(mDisplayId) > mPageCount) {
				mDisplayId = mPageCount - 1;
			}
		} else {
			mDisplayId = mDisplayId + 1;
			if (mDisplayId + 1 > mPageCount) {
				mDisplayId = mPageCount - 1;
			}			
		}

		// The direction argument is mirrored by binding, and displayPreviousPage uses the opposite
		// values.
		if(isToRight()){
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
		}else{	
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
		}
		
		baseViewerActivity.onFinishCurlPage();
	}
	// 前ページ移動時の処理
	public void displayPreviousPage() {
		if(isToRight()){
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 1);
		}else{	
			baseViewerActivity.transitionToVideoPlayerIfVideoExists(getCurrentPageNo(), 0);
		}
		
		baseViewerActivity.onFinishCurlPage();
	}
	//横方向にスクロールできる領域の距離を取得する
	public Float getScrollableAreaWidth(float movedX, Float movedY) {
		float width = 0f;
		if(isPortrait()) {
			width = ViewerUtil.getPortraitScrollableAreaWidth(mDisplayInfo.getWidthPixels(), movedX, movedY);
		} else {
			width = ViewerUtil.getLandscapeScrollableAreaWidth(mDisplayInfo.getWidthPixels(), movedX, movedY, mZoomLevel, mIsSpread);
		}
		return Math.abs(width);
	}
	
	//縦方向にスクロールできる領域の距離を取得する
	public Float getScrollableAreaHeight(float movedX, Float movedY) {
		float height = 0f;
		if(isPortrait()) {
			height = ViewerUtil.getPortraitScrollableAreaHeight(mDisplayInfo.getHeightPixels(), movedX, movedY);
		} else {
			height = ViewerUtil.getLandscapeScrollableAreaHeight(mDisplayInfo.getHeightPixels(), movedX, movedY);
		}
		return Math.abs(height);
	}
	//横向きで見開き表示でないか
	public boolean isNoSpread() {
		// True only for landscape with spread display off; portrait always gives false.
		if(isLandscape()){
			if (mIsSpread==false) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 拡大した時に再ダウンロードをするか否か
	 * @return boolean
	 */
	public boolean needDetailBitmap() {
		// When zoomed in, in landscape single-page mode, or on a tablet, a detail bitmap is always
		// needed. At minimum scale on a phone, it is needed if the previous post-scale was set and
		// exceeds the default for mPageSize. Otherwise it depends on screen size: a 1200x1600
		// portrait screen gives multiple 3, so true, while 320x480 gives 1, so false.
		if (isMinScale() && !isNoSpread() && !isTablet()) {
			if ( mPrePostScale != 0 && baseViewerActivity.getDefaultPostScale(mPageSize) < mPrePostScale ) {
				return true;
			}
			int multiple = getPicturesMultiples();
			if (multiple <= 1) {
				return false;
			} else {
				return true;
			}
		}else{
			return true;
		}
	}
	
	
	/**
	 * ズーム時にHD画像をダウンロードするか否か
	 * @return boolean
	 */
	public boolean needHDBitmap() {
		// mHDBook must be set, since it is dereferenced without a check. An empty HD folder means
		// no HD download.
		if (mHDBook.getZoomhdFolder().equals("")) {
			return false;
		}
		
		if (isNoSpread() && isLandscape() && isMinScale()) {
			return false;
		}

		// At minimum scale, HD is fetched only when the previous post-scale exceeds the default;
		// at any larger scale it always is.
		if (isMinScale() && !isNoSpread()) {
			if ( mPrePostScale != 0 && baseViewerActivity.getDefaultPostScale(mPageSize) < mPrePostScale ) {
				return true;
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Zero means no previous post-scale has been recorded, and both need* checks skip the
	 * comparison in that case.
	 */
	float mPrePostScale;
	/**
	 * A few device identifiers are forced to true or false first. Otherwise the raw pixel width
	 * decides: at least 600 in portrait or at least 1024 in landscape.
	 */
	public boolean isTablet(){
		if (Build.DEVICE.equals("SC-01C")) {
			return true;
		}
		if (Build.DEVICE.equals("streak")) {
			return true;
		}
		if (Build.DEVICE.equals("LifeTouch_D1")) {
			return true;
		}
		if (Build.DEVICE.equals("SHI03")) {
			return false;
		}
		
		if(isPortrait()){
			if(mDisplayInfo.getWidthPixels() >= 600f){
				return true;
			}
		}else{
			if(mDisplayInfo.getWidthPixels() >= 1024f){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the multiplier of the first row the screen strictly exceeds, with width and height
	 * swapped in landscape. A portrait screen of exactly 1080x1440 fails row one but passes row
	 * two. With the table as shown, any match gives 3 and no match gives 1.
	 */
	public int getPicturesMultiples() {
		for (int i=0; i<PictureInformation.length; i++) {
			if ((isPortrait() && mDisplayInfo.getWidthPixels() > PictureInformation[i][0] && mDisplayInfo.getHeightPixels() > PictureInformation[i][1]) || (isLandscape() && mDisplayInfo.getWidthPixels() > PictureInformation[i][1] && mDisplayInfo.getHeightPixels() > PictureInformation[i][0])) {
				return PictureInformation[i][2];
			}
		}
		return 1;
	}
	
	public void onDestroy() {
		// Only clears the download-service hash; the download managers are left as they are.
		mDownloadServiceHashCode = 0 ;	
	}
	

	/**
	 * 動画をダウンロードするタスクを追加
	 * @param pageNo
	 * @param localLink
	 * @param embedVideoViewListener
	 */
	public void startDownloadVideoTask(int pageNo, PageLink localLink, PageEmbedVideoViewListener embedVideoViewListener) {

		// With no link, the page's own video is used with format 0. With a link, its URL is the
		// file name and format 9 is used. Nothing is queued when the file already exists on
		// external storage.
		String fileName = null;
		int fileFormat = 0;
		if (localLink == null) {
			fileName = baseViewerActivity.getVideoFileName(pageNo);
			fileFormat = 0;
		} else {
			fileName = localLink.getUrl();
			fileFormat = 9;
		}
		
		String path = mStorage.getSDCardMoviePath(mBookId, mBookCsid, fileName);
		if (FileCache.isExists(path)) {
			return;
		} else {
			VideoDownloadTask task = new VideoDownloadTask(baseViewerActivity, fileName, path, mBookId, mBookUrl, mAuthorString, mKey, pageNo, mIsDrm, fileFormat, embedVideoViewListener);
			mVideoDownloadManager.addTask(task);
		}
	}
	
	/**
	 * Pages are shared through an application-wide map keyed by book id. When the entry is missing
	 * or empty, pages.xml is parsed from the book cache using the device key and DRM flag, then
	 * stored. This does not assign the pages field; the lookups below only see the list passed to
	 * setPages.
	 */
	public ArrayList<Page> getPages() {
		AppApplication app = (AppApplication)(baseViewerActivity.getApplication());
		ArrayList<Page> pages = null;
		Map<String, ArrayList<Page>> pagesList = app.getPagesListMap();
		if (pagesList.containsKey(mBookId)) {
			pages = pagesList.get(mBookId);
		}
		
		if (pages == null || pages.size() <= 0) {
			String xmlUrl = mBookUrl + "pages.xml" + mAuthorString;
			PagesXMLParser pagesXmlParser = new PagesXMLParser(xmlUrl);
			pages = pagesXmlParser.parse(StorageUtil.getCachePath(mBookId, mBookCsid, "pages.xml", baseViewerActivity), mKey, mIsDrm);
			// Stored even when the parse gives null or an empty list, and the size check above
			// makes the next call parse again.
			pagesList.put(mBookId, pages);
		}
		return pages;
	}
	
	public void setPages(ArrayList<Page> pages) {
		this.pages = pages;
	}
	
	/**
	 * 書籍のミュージックのパスを取得する
	 * @return String
	 */
	public String getBookMusicPath() {
		String cachePath = mStorage.getCacheSystemPath(mBook.getBookMusicFileName());
		return FileCache.replaceSystemFileName(cachePath);
	}
	
	
	/**
	 * 指定された位置のページのミュージックのパスを返す
	 * @return String
	 */
	public String getPageMusicPath(int tagFlg) {
		// Returns null when the chosen page has no music, so callers must handle a missing track.
		int musicPageNo = getPageMusicNo(tagFlg);
		String fileName = getPageMusicFileName(musicPageNo);
		if (StringUtil.isBlank(fileName)) {
			return null;
		}
		String cachePath = mStorage.getCacheSystemPath(fileName);
		return FileCache.replaceSystemFileName(cachePath);
	}
	
	
	/**
	 * ページに設定されたミュージックのファイル名を返す
	 * @return String
	 */
	public String getPageMusicFileName(int pageNo) {
		// The loop does not stop at a match, so when several entries share a page number the last
		// one wins. Returns "" when none match.
		String fileName = "";
		if (pages != null && pages.size() > 0) {
			for (Page page : pages) {
				if (pageNo == page.getPageNo() && page.getMusic() != null && !page.getMusic().equals("")) {
					fileName = page.getMusic();
				}
			}
		}
		return fileName;
	}
	
	
	/**
	 * ミュージックをインデックスから表示ページのimageviewのどちらを使うかを利用する実際のpageno値を返す
	 * tagFlg -1:center, 1:left, それ以外:right
	 * @param tagFlg
	 * @return int
	 */
	public int getPageMusicNo(int tagFlg) {
		// Outside landscape spread mode, the current page is returned whatever tagFlg is.
		// Otherwise the requested half is preferred and the other half is the fallback. Left-bound
		// with cover at page 3, tagFlg 1, and no music on page 2 returns 3. The fallback half is
		// not checked for music.
		int pageNo = getCurrentPageNo();
		if(isLandscape() && mIsSpread){
			if (tagFlg == -1) {
				// Center
				if (StringUtil.isBlank(getPageMusicFileName(pageNo))) {
					if (pageNo == getSpreadLeftPageNo(pageNo)) {
						// 見開き表示時でこのページの該当ページが左ページの場合
						pageNo = getSpreadRightPageNo(pageNo);
					} else {
						pageNo = getSpreadLeftPageNo(pageNo);
					}
				}
				
			} else if (tagFlg == 1) {
				// Left
				int spreadPageNo = getSpreadLeftPageNo(pageNo);
				if (StringUtil.isBlank(getPageMusicFileName(spreadPageNo))) {
					return getSpreadRightPageNo(pageNo);
				}
				pageNo = spreadPageNo;
				
			} else {
				// Right
				int spreadPageNo = getSpreadRightPageNo(pageNo);
				if (StringUtil.isBlank(getPageMusicFileName(spreadPageNo))) {
					return getSpreadLeftPageNo(pageNo);
				}
				pageNo = spreadPageNo;
			}
		}
		return pageNo;
	}
	
	
	/**
	 * 引数のページのビデオ情報を返す
	 * @param pageNo
	 * @return
	 */
	public String getVideoFileName(int pageNo) {
		// Unlike the music lookup, this stops at the first page with a non-empty movie name.
		if (pages == null) {
			return null;
		} else {
			if (pages.size() == 0) {
				return null;
			}
		}
		String fileName = null;
		for (Page page : pages) {
			if (pageNo == page.getPageNo() && page.getMovie() != null && !page.getMovie().equals("")) {
				fileName = page.getMovie();
				break;
			}
		}
		return fileName;
	}
	
	/**
	 * 書籍に動画の設定があればカウントを返す
	 * @return
	 */
	public int getVideoCount() {
		
		// Counts every page whose movie value is non-null, including empty strings that
		// getVideoFileName would skip.
		int i, count;
		count = 0;
		if (pages != null && pages.size() > 0) {
			for (i=0; i<pages.size(); i++) {
				if (pages.get(i).getMovie() != null) {
					count++;
				}
			}
		}
		
		return count;
	}
	// ログを送る先を決定する。
	public int getLogDestination() {
		// An HL value takes precedence over a GAID value; with neither set, or no book, the result
		// is -1.
		if (mBook != null) {
			if (mBook.getHL() != null && !mBook.getHL().equals("")) {
				return MAP_LOG;
			} else if (mBook.getGAID() != null && !mBook.getGAID().equals("")) {
				return GOOGLE_LOG;
			}
		}
		return -1;
	}

	/**
	 * 上級編の状態を返す。
	 * @return Boolean
	 */
	public boolean isAdvancedSDDisplay() {
		// SD needs at least one division-count entry, while the HD check below needs an HD book
		// and at least two.
		if (mBook.getDivCount() != null && mBook.getDivCount().size() >= 1) {
			return true;
		}
		return false;
	}

	/**
	 * 上級編の状態を返す。
	 * @return Boolean
	 */
	public boolean isAdvancedHDDisplay() {
		if (isHasHDBook() && mHDBook.getDivCount() != null && mHDBook.getDivCount().size() >= 2) {
			return true;
		}
		return false;
	}
}
