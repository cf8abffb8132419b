/*
 * Draws the tappable link areas over the current book page and handles taps on them. After init
 * wires it to the viewer activity and its shared ViewerState, getPageLink fills the link container
 * with one transparent button per link on the shown page, or on both pages of a spread.
 * changePageLinkScale sizes and places those buttons from the page scale, and scrollPageLink
 * shifts the container to follow the page's translation. displayPageLink flashes the buttons, and
 * hidePageLink clears them. Each button's LinkTouchListener turns a short tap into a link action
 * and passes every other touch on to the activity, so page gestures still work over the links.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.Button;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.linklist.LinkListActivity;

import java.util.ArrayList;
import java.util.Iterator;

public class PageLinkAreasView extends AbsoluteLayout {

	private static final String TAG = PageLinkAreasView.class.getSimpleName();

	/**
	 * リンク情報
	 */
	private AbsoluteLayout mPageLinkArea;

	/**
	 * ページリンクの状態・情報を持つ
	 */
	private ViewerState viewerState;

	/**
	 * MediaStateを保持する
	 */
	private MediaState mediaState;

	/**
	 * 現在のページのページリンク情報を格納
	 */
	private ArrayList<PageLink> mCurrentPagelinks;

	/**
	 * Activity that owns the link container and receives forwarded touches and the intents started
	 * by link taps.
	 */
	private BaseViewerActivity baseViewerActivity;

	/**
	 * Passed unchanged to LinkListActivity as "is_download_mode".
	 */
	private Boolean mIsDownloadMode;

	public PageLinkAreasView(Context context) {
		super(context);
	}

	public PageLinkAreasView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageLinkAreasView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}

	/**
	 * 初期化
	 */

	public void init(BaseViewerActivity baseViewerActivity, Boolean isDownloadMode) {

		// init must run before any other method here, because the rest dereference viewerState and
		// mPageLinkArea, which are only set in this method.
		this.baseViewerActivity = baseViewerActivity;

		mIsDownloadMode = isDownloadMode;

		viewerState = baseViewerActivity.mState;
		mediaState = ((AppApplication) baseViewerActivity.getApplication()).getMediaState();

		// リンク情報取得
		mPageLinkArea = (AbsoluteLayout) baseViewerActivity.findViewById(AppInfo.getIdIdentifier("PageLinks"));
	}

	/**
	 * ページリンク作成
	 */
	public Button createPageLink(PageLink pageLink) {
		// The button starts fully transparent, so the link is invisible until displayPageLink
		// gives it the page-link color. It has no size or position until changePageLinkScale sets
		// its layout params.
		Button result = new Button(getContext());
		result.setBackgroundColor(Color.argb(0, 0, 0, 0));
		result.setOnTouchListener(new LinkTouchListener(pageLink));

		return result;
	}

    public void onActionDown(MotionEvent e) {
	}

    public void onActionPointerDown(MotionEvent event) {
	}

	/**
	 * Keeps the link overlay aligned with the page while it is being dragged. Returning false
	 * leaves the scroll for other handlers.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		scrollPageLink();
		return false;
	}

	/**
	 * ページリンク情報取得
	 *
	 * @param page
	 */
	public void getPageLink(int page) {
		// Uses the link list cached per book in the application and re-parses the link file only
		// when nothing is cached for this book id.
		ArrayList<PageLink> pageLinkList = (ArrayList<PageLink>) ((AppApplication) baseViewerActivity.getApplication()).getPageLinkListMap().get(
				viewerState.mBookId);
		if (pageLinkList == null) {
			DebugUtil.w(TAG, "Sorry, Can't find pagelinks, So need paser pagelinks.xml file again.");
			pageLinkList = baseViewerActivity.paserPageLinkFile();
			if (pageLinkList == null) {
				DebugUtil.e(TAG, "paser pagelinks.xml file failure.");
				return;
			} else
				DebugUtil.i(TAG, "paser pagelinks.xml file success.");
		}

		// Hiding runs before removeAllViews so the outgoing buttons lose their color and animation
		// first.
		hidePageLink();
		Iterator<PageLink> iterator = pageLinkList.iterator();
		mPageLinkArea.removeAllViews();

		// 現在のページのページリンク情報をコピー
		mCurrentPagelinks = new ArrayList<PageLink>();
		// Buttons are added to mPageLinkArea and links to mCurrentPagelinks in the same order, so
		// child i always matches mCurrentPagelinks.get(i). changePageLinkScale and displayPageLink
		// rely on that pairing.
		while (iterator.hasNext()) {
			PageLink pl = iterator.next();
			// 種別9のページリンクは対象外
			if (pl.getKind() == 9) {
				continue;
			}
			// In portrait, or in landscape without spread, only links on the given page are kept.
			// A landscape spread keeps links on both its left and right page numbers.
			if (viewerState.isPortrait() || !viewerState.mIsSpread) {
				// 通常ページ
				if (pl.getPageNo() == page) {
					mPageLinkArea.addView(createPageLink(pl));
					mCurrentPagelinks.add(pl);
				}
			} else {
				// 見開きページ
				// 左ページ
				if (pl.getPageNo() == viewerState.getSpreadLeftPageNo(page)) {
					mPageLinkArea.addView(createPageLink(pl));
					mCurrentPagelinks.add(pl);
				}
				// 右ページ
				if (pl.getPageNo() == viewerState.getSpreadRightPageNo(page)) {
					mPageLinkArea.addView(createPageLink(pl));
					mCurrentPagelinks.add(pl);
				}
			}
		}
	}

	/**
	 * ページリンク枠の表示
	 *
	 * @param nTargetPage
	 */
	public void displayPageLink(int nTargetPage) {
		// 現在のページを対象
		displayPageLink(nTargetPage, false);
		// 前のページを対象
		displayPageLink(nTargetPage - 1, false);
	}

	/**
	 * ページリンク枠表示
	 *
	 * @param targetPage
	 * @param isHighlight
	 */
	public void displayPageLink(int targetPage, boolean isHighlight) {
		//リンク枠変更
		changePageLinkScale();
		
		// The scale change above already ends with a scroll; this second call is harmless and
		// keeps the overlay aligned.
		scrollPageLink();

		// ページリンク縁取り表示
		viewerState.mIsVisiblePageLink = true;
		int count = mPageLinkArea.getChildCount();
		// A count of 0 means no flashing. It stays 0 when the highlight setting is not a number,
		// because the parse error is caught below.
		int pageLinkFlashingCount = 0;
		try {
			// In REVERSE mode each fade-in and each fade-out is one pass, so n flashes need 2n
			// passes, which is 2n-1 repeats. Example: the default of 1 gives 1 repeat, a single
			// fade-in and fade-out of 1000 ms each. A setting of 3 gives 5 repeats.
			pageLinkFlashingCount = getPageLinkHighLightCount() * 2 - 1;
		} catch (Exception e) {
			e.printStackTrace();
		}
		for (int i = 0; i < count; i++) {
			// When isHighlight is true, every current link flashes whatever its page number.
			if (targetPage == mCurrentPagelinks.get(i).getPageNo() || isHighlight) {
				AlphaAnimation alphaup = new AlphaAnimation(0.0f, 0.9f);
				alphaup.setDuration(1000);
				alphaup.setRepeatCount(pageLinkFlashingCount);
				alphaup.setRepeatMode(Animation.REVERSE);
				alphaup.setFillAfter(true);
				alphaup.setAnimationListener(new Animation.AnimationListener() {
					public void onAnimationEnd(Animation animation) {
						// Marks the links as no longer visible once the flashing finishes.
						viewerState.mIsVisiblePageLink = false;
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationStart(Animation animation) {
					}
				});
				// A setting of 0 gives -1, and the button then keeps its transparent background
				// with no animation.
				if (pageLinkFlashingCount > 0) {
					// Targetのページリンクの背景色を変更しアニメーションをかける
					mPageLinkArea.getChildAt(i).setBackgroundColor(viewerState.getPageLinkColor());
					mPageLinkArea.getChildAt(i).setAnimation(alphaup);
				}
			}
		}
	}

	/**
	 * ページリンク枠の消去
	 */
	public void hidePageLink() {
		// 表示中でなければ何もしない
		if (!viewerState.mIsVisiblePageLink)
			return;

		// Clearing the flag first makes repeated calls return early.
		viewerState.mIsVisiblePageLink = false;
		int count = mPageLinkArea.getChildCount();
		for (int i = 0; i < count; i++) {
			// 非表示にする場合は色を消去し、アニメーションをnullにセットし初期化する
			mPageLinkArea.getChildAt(i).setBackgroundColor(Color.argb(0, 0, 0, 0));
			mPageLinkArea.getChildAt(i).setAnimation(null);
		}
	}

	/**
	 * ページめくりのドラッグ及びピンチイン・アウト時等
	 * ページリンクの座標変換、サイズ変更を時に行うメソッド
	 */
	public void changePageLinkScale() {
		// ページリンクの拡大縮小
		int count = mPageLinkArea.getChildCount();
		for (int i = 0; i < count; i++) {
			// Relies on the child-to-link index pairing built in getPageLink.
			PageLink pl = mCurrentPagelinks.get(i);
			float pageSize = viewerState.mPageSize;
			float viewHeightPixcel = ViewerUtil.getPostTranslateY(viewerState.mDisplayInfo.getHeightPixels(), viewerState.getBookHf(), pageSize, viewerState.getOrientation(),
					viewerState.isMinScale(), viewerState.mIsSpread);
			float viewWidthPixcel = ViewerUtil.getPostTranslateX(viewerState.mDisplayInfo.getWidthPixels(), viewerState.getBookWf(), pageSize, viewerState.getOrientation(),
					viewerState.isMinScale(), viewerState.mIsSpread);

			float magnify = viewerState.getCurrentScale();
			// 小冊子のリンク座標を計算
			float bookScale = 1.0f;
			if (viewerState.isHasHDBook()) {
				bookScale = viewerState.getBookWf() / viewerState.mBook.getW();
			}
			// Link rectangles are scaled twice, by book-to-page size and then by the current zoom,
			// and each int cast truncates. Example: x=100, bookScale 1, pageSize 0.5, magnify 2
			// gives 50 and then 100.
			int width	= (int) (pl.getW() * bookScale * pageSize);
			int height	= (int) (pl.getH() * bookScale * pageSize);
			int x		= (int) (pl.getX() * bookScale * pageSize);
			int y		= (int) (pl.getY() * bookScale * pageSize);

			width	= (int) (magnify * width);
			height	= (int) (magnify * height);
			x		= (int) (magnify * x);
			y		= (int) (magnify * y);

			// Right-page links on a spread are shifted right by one scaled page width. Example:
			// bookWf 600, pageSize 0.5, magnify 2 gives an offset of 600. The right page is found
			// from the current page number, not from the page given to getPageLink.
			if (viewerState.isLandscape() && viewerState.mIsSpread) {
				// 見開きの右ページはページ幅分ずらす
				if (pl.getPageNo() == viewerState.getSpreadRightPageNo(viewerState.getCurrentPageNo())) {
					x += (int) (viewerState.getBookWf() * pageSize * magnify);
				}
			}

			LayoutParams params = new LayoutParams(width, height, x, y);
			mPageLinkArea.getChildAt(i).setLayoutParams(params);

		}

		// The scroll is reset before the container is re-scrolled to the current translation, so
		// the new positions are measured from the container origin.
		mPageLinkArea.scrollTo(0, 0);

		scrollPageLink();
	}

	public void scrollPageLink() {
		// 初期化前は何もしない
		if (mPageLinkArea == null)
			return;
		// Scrolls by the negative of the page translation so the children move with the page.
		// Example: translateX -200 gives scrollX 200, which shifts the links 200 px left.
		mPageLinkArea.scrollTo((int) -viewerState.getCurrentView().getTranslateX(), (int) -viewerState.getCurrentView().getTranslateY());
	}

	/**
	 * ハイライト回数を取得します。
	 *
	 * @return ハイライト回数
	 */
	final int getPageLinkHighLightCount() {
		// Reads the highlight count from the book settings. A null or empty value means 1 flash.
		String stPageLinkFlash = viewerState.mBook.getPageLinkHighLight();
		if (stPageLinkFlash == null || stPageLinkFlash.equals("")) {
			// defaultの値は1回
			return 1;
		} else {
			return Integer.valueOf(stPageLinkFlash);
		}
	}

	/**
	 * ページリンク破棄
	 */
	public void destroyPageLink() {
		// Guards against calls made before init has set the container.
		if (mPageLinkArea == null)
			return;

		mPageLinkArea.removeAllViews();
		mPageLinkArea.destroyDrawingCache();
	}

	/**
	 * オフラインメッセージを表示します。
	 */
	private void showOfflineMessage() {
		// アラートダイアログを使う
		AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
		// The only button just closes the dialog, and no link action follows.
		ad.setMessage(AppInfo.getStringIdentifier("offline_msg"));

		ad.setPositiveButton(AppInfo.getStringIdentifier("util_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		ad.create().show();
	}

	/**
	 * リンクがタッチされたときの処理
	 */
	private class LinkTouchListener implements OnTouchListener {

		/**
		 * Link this button stands for, fixed when the button is created.
		 */
		private final PageLink pagelink;

		private LinkTouchListener(PageLink pagelink) {
			this.pagelink = pagelink;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Masking drops the pointer index so multi-touch variants still match the action
			// constants.
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Records where the press started and marks it as a possible tap on this link.
				viewerState.startChild.set(event.getX(), event.getY());
				viewerState.mIsChildEvent = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (viewerState.mIsChildEvent) {
					float moveX = event.getX() - viewerState.startChild.x;
					float moveY = event.getY() - viewerState.startChild.y;
					// A drag farther than 30 px from the press point cancels the tap. Example: a
					// move of (20, 25) is about 32 px, so the tap is cancelled.
					if (Math.sqrt(Math.pow(moveX, 2) + Math.pow(moveY, 2)) > 30.0f) {
						viewerState.mIsChildEvent = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (viewerState.mIsChildEvent) {

					// オフラインかつ未ダウンロードの場合はメッセージを表示
					if (!NetworkUtil.isConnected(getContext()) && !baseViewerActivity.mIsAllDownloadCompleted) {
						showOfflineMessage();
						return false;
					}

					// 現在のページ番号を保持する
					viewerState.mPerPageNo = viewerState.getCurrentPageNo();
					Intent i = new Intent(getContext(), LinkListActivity.class);
					i.putExtra("book_id", viewerState.mBookId);
					i.putExtra("author_string", viewerState.mAuthorString);
					i.putExtra("logdestination", viewerState.getLogDestination());
					i.putExtra("book_url", viewerState.mBookUrl);
					i.putExtra("hl", viewerState.mBook.getHL());
					i.putExtra("is_spread", viewerState.mIsSpread);
					i.putExtra("book_csid", viewerState.mBookCsid);
					i.putExtra("page_no", pagelink.getPageNo());
					i.putExtra("isPageLink", true);
					i.putExtra("title", pagelink.getTitle());
					i.putExtra("kind", pagelink.getKind());
					i.putExtra("is_config_view", viewerState.mIsConfigView);
					// BookDownloadCompleted
					i.putExtra("is_download_completed", baseViewerActivity.mIsAllDownloadCompleted);
					i.putExtra("url", pagelink.getUrl());
					// ga_id
					i.putExtra("ga_id", viewerState.mBook.getGAID());
					// mIsDownloadMode
					i.putExtra("is_download_mode", mIsDownloadMode);
					i.putExtra("is_drm", viewerState.mIsDrm);
					// BookPathを渡す
					String storagePath = viewerState.mStorage.getCacheDir();
					i.putExtra("book_path", storagePath);
					// Kind 3 plays audio inside the viewer and starts no activity. Kinds 7 and 8
					// open the link list directly, kinds 4 and 2 ask for confirmation first, and
					// any other kind opens it directly.
					if (pagelink.getKind() == 7 || pagelink.getKind() == 8 || pagelink.getKind() == 3) {
						Storage storage = viewerState.mStorage;
						if (pagelink.getKind() == 3) {
							// コンテンツ内の音楽を流す
							String mp3path = FileCache.replaceSystemFileName(storage.getCacheSystemPath(pagelink.getUrl()));
							BgmInfo info = new BgmInfo();
							if (FileCache.isExists(mp3path)) {
								// ローカルの音楽を再生する
								info.setPath(mp3path);
							} else {
								// ネットワークの音楽を再生する
								String url = viewerState.mBookUrl + "system/" + pagelink.getUrl()
										+ viewerState.mAuthorString;
								info.setUrl(url);
								// The media state URL is updated only when the audio is streamed.
								mediaState.setUrl(url);
							}
							info.setBookId(viewerState.mBookId);
							info.setCurrentPosition(0);
							info.setType(4);
							info.setPageNo(pagelink.getPageNo());

							// MediaState
							mediaState.setBookId(viewerState.mBookId);
							mediaState.setCurrentPosition(0);
							mediaState.setState(2);
							// mp3Path
							mediaState.setPath(mp3path);
							mediaState.setPageNo(pagelink.getPageNo());
							mediaState.setMediaType(4);
							mediaState.setMovieClicked(false);

							BgmUtil.playPageLinkOrLinkMusic(baseViewerActivity, info);

							// 音楽コントローラー表示
							baseViewerActivity.openMusicBar();

							// 動画再生していた場合停止
							baseViewerActivity.stopMovie();

							String bookUrl = viewerState.mBookUrl;
							String hl = viewerState.mBook.getHL();

							Link link = new Link();
							link.setTitle(pagelink.getTitle());
							link.setKind(pagelink.getKind());
							link.setUrl(pagelink.getUrl());
							link.setPage(pagelink.getPageNo());

							// Logs the audio link as a link event. The manager is released right
							// after the call.
							MapLogManager mapLogManager = new MapLogManager(baseViewerActivity);
							mapLogManager.trackLinkEvent(bookUrl, hl, link);
							mapLogManager.release();

						} else {
							baseViewerActivity.startActivityForResult(i, 0);
						}
					} else if (pagelink.getKind() == 4 || pagelink.getKind() == 2) {
						// メール
						// リンク
						AlertDialog.Builder ab = new AlertDialog.Builder(baseViewerActivity);
						if (pagelink.getKind() == 4) {
							// メール
							ab.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_mail"));
						} else if (pagelink.getKind() == 2) {
							// リンク
							ab.setMessage(AppInfo.getStringIdentifier("util_viewer_alert_link_browser"));
						}
						ab.setPositiveButton(AppInfo.getStringIdentifier("util_yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The intent is built before the dialog and started only when the
								// user answers yes.
								baseViewerActivity.startActivityForResult(i, 0);
							}
						});
						ab.setNegativeButton(AppInfo.getStringIdentifier("util_no"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						ab.create();
						ab.show();
					} else {
						baseViewerActivity.startActivityForResult(i, 0);
					}
					// After a handled tap, the tap flag is reset and the link highlight is
					// cleared. Returning true keeps this touch from reaching the activity.
					viewerState.mIsChildEvent = false;
					hidePageLink();
					return true;
				}
				break;
			}
			// Every other touch has its location replaced by screen coordinates and is forwarded,
			// so page swipes and pinches still reach the activity through the buttons.
			event.setLocation(event.getRawX(), event.getRawY());
			baseViewerActivity.onTouchEvent(event);
			return true;
		}
	};
}
