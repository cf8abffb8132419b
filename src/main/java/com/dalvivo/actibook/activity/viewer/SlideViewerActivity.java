/*
 * Shows a book one page at a time (portrait or no-spread mode) or as a two-page spread
 * (landscape), using a SlidePageView for the visible page and three ImageViews (turnerView,
 * nextView, mPreviousPageView) that stand in for the current and neighbouring pages while a slide
 * animation plays. Touch input passes through the gesture detector and then to the page view's
 * action handlers. Download callbacks paint arriving whole pages, detail tiles and HD tiles into
 * the visible page bitmap or the helper bitmaps, at positions worked out from division numbers,
 * with pen bitmaps drawn over them. A turn starts in turnPage, which clears mSlideTurnable, and
 * ends when the last animation finishes and SlidePageHandler installs the new page and sets
 * mSlideTurnable again. All viewer state lives in mState, shared with the base activity.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

/**
 * Acts as its own gesture and double-tap listener; the callbacks below mostly hand the event to
 * mSlidePage, and their return values decide whether onTouchEvent still forwards the raw event.
 */
public class SlideViewerActivity extends BaseViewerActivity implements GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener {
    /**
     * The visible page view. initContentView replaces the layout on rotation and on a new intent,
     * so the download callbacks look this view up again by id before drawing instead of relying on
     * the stored reference.
     */
    SlidePageView mSlidePage;
    /**
     * Image matrix captured at the start of a turn at minimum scale, clamped to the scroll limits
     * in turnPage, and restored onto mSlidePage by SlidePageHandler once the animation ends.
     */
    Matrix mSavedMatrix = new Matrix();
    float mDefaultScale;
    /**
     * The Message.what value sent from the animation listener to pageHandler.
     */
    private int SET_CURRENT_VIEW = 1;
    /**
     * Holds a copy of the current page or spread scaled to the standard size. It slides out during
     * a minimum-scale turn, and afterwards its drawable is handed to the neighbour view on the
     * side being left.
     */
    private ImageView turnerView = null;
    /**
     * Holds the following page at standard size and slides in when the course is 1.
     */
    private ImageView nextView = null;
    /**
     * Set by turnPage and cleared by showCurrentPage when the viewer is stopped; the animation
     * listener posts the page-change message only while it is true.
     */
    private boolean isHandlerMsg=false;
    /**
     * Created while the activity is constructed, so this Handler binds to the main thread's looper
     * and handleMessage runs on the UI thread, where the views may be changed.
     */
    final SlidePageHandler pageHandler =new SlidePageHandler();
    /**
     * One-shot flag so the bookmark is shown once per turn even when two animations end for the
     * same turn.
     */
    private boolean isShowBookMark=false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The four setup steps run in this order. Any exception from them is printed and recorded
        // in mIsError rather than ending the activity, which can leave the view fields unset.
        super.onCreate(savedInstanceState);
        try {
            beginOnCreate(getIntent());
            initContentView();
            initSlidePageView();
            endOnCreate();
        } catch (Exception e) {
            e.printStackTrace();
            mIsError = true;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Repeats the onCreate sequence for the new intent, but without the try/catch, so an
        // exception here reaches the caller.
        super.onNewIntent(intent);
        beginOnCreate(intent);
        initContentView();
        initSlidePageView();
        endOnCreate();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    private void initContentView() {
        // Chooses the layout resource by name from the orientation. setContentView discards the
        // old view tree, so initSlidePageView must follow every call to rebind the view fields.
        if (mState.isPortrait()) {
            setContentView(AppInfo.getLayoutIdentifier("slide_page_portrait"));
        } else {
            setContentView(AppInfo.getLayoutIdentifier("slide_page_landscape"));
        }
    }

    private void initSlidePageView() {
        // Both page views are initialised with the same display info and book sizes, so a
        // neighbour shown during a turn matches the current page's geometry.
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        mPreviousPageView = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("previous_view"));
        mSlidePage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
        mPreviousPageView.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
        // The three helpers stay hidden until a turn makes them visible.
        mPreviousPageView.setVisibility(View.GONE);
        nextView = (ImageView) this.findViewById(AppInfo.getIdIdentifier("next_view"));
        nextView.setVisibility(View.GONE);
        turnerView = (ImageView) this.findViewById(AppInfo.getIdIdentifier("turner_view"));
        turnerView.setVisibility(View.GONE);
        // Default scale and translation come from the base-class helpers for the current mPageSize
        // and are applied to mSlidePage only.
        float defaultPostScale = super.getDefaultPostScale(mState.mPageSize);
        float defaultPostTransX = getDefaultTransX(mState.mPageSize);
        float defaultPostTransY = getDefaultTransY(mState.mPageSize);
        mSlidePage.setDefaultScale(defaultPostScale);
        mSlidePage.setTranslate(defaultPostTransX, defaultPostTransY);
        mSlidePage.invalidate();
        // The base-class field mCurrentPageView is pointed at the freshly bound view only after
        // that view has been configured.
        mCurrentPageView = mSlidePage;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Order matters: base handling, the begin hook, cancelling of pending detail and HD tasks,
        // resetting mMode to 0, rebuilding layout and views, then the end hook.
        super.onConfigurationChanged(newConfig);
        beginOnConfigurationChanged();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        mState.mMode = 0;
        initContentView();
        initSlidePageView();
        mSlidePage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
        endOnConfigurationChanged();
    }

    @Override
    public void onPause() {
        // While mMode is 2, a pointer-up is sent to the page view with a null event before the
        // activity pauses.
        super.onPause();
        if (mState.mMode == 2) {
            mSlidePage.onActionPointerUp(null);
        }
    }

    @Override
    public void onDestroy() {
        // Each field is checked for null because a failed onCreate can leave the views unbound;
        // clearing the drawables drops the views' references to the page bitmaps.
        super.onDestroy();
        if (mSlidePage != null) {
            mSlidePage.setImageDrawable(null);
        }
        if (mPreviousPageView != null) {
            mPreviousPageView.setImageDrawable(null);
        }
        if (turnerView != null) {
            turnerView.setImageDrawable(null);
        }
        if (nextView != null) {
            nextView.setImageDrawable(null);
        }
    }

    @Override
    public void onBackPressed() {
        // mMode is reset after the base handling, so it runs even when the base call finishes the
        // activity.
        super.onBackPressed();
        mState.mMode = 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared first so bitmapDownloaded stops recycling arriving bitmaps and the redraw below
        // can complete.
        ViewerState.mIsStopped = false;
        if (requestCode == 0) {
            if (resultCode == 1007) {
                showCurrentPage();
                if (mMovieAreasView != null) {
                    mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                }
            } else {
                if (resultCode == Activity.RESULT_OK || resultCode == 1008
                        || resultCode == 1005) {
                    // Zoom state is reset before the jump, so the new page opens at the default
                    // scale and position.
                    mState.mZoomLevel = 0;
                    mState.mIsNowPinchIn = false;
                    pinchOutLevel = 1.0f;
                    mSlidePage.setDefaultScaleAndPosition();
                    mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId, mState.mBookCsid);
                    // These branches read extras from data, so the returning activity must supply
                    // an Intent; a missing "index" extra gives 0.
                    mState.mDisplayId = data.getIntExtra("index",0);
                    transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), -1);
                    // Only RESULT_OK and 1008 record a page-turn event; 1005 does not.
                    if (resultCode == Activity.RESULT_OK
                            || resultCode == 1008) {
                        trackTurnPageEvent(mState.getCurrentPageNo());
                    }
                    // For a bookmarked page, 1005 only sets mShowMarks, 1008 shows the bookmark
                    // only when the "SearchListClicked" extra is true, and RESULT_OK shows it at
                    // once.
                    if (mState.isBookmarked()) {
                        if (resultCode == 1005) {
                            mState.mShowMarks = true;
                        } else if (resultCode == 1008) {
                            if(data.getBooleanExtra("SearchListClicked",false)) {
                                showBookmark(400);
                            }
                        } else {
                            showBookmark(400);
                        }
                    }
                    // When mPerPageNo differs from the new current page number, the movie is
                    // hidden, page-link music flagged off, the music bar closed and the media
                    // state reset before the redraw.
                    if (mMovieAreasView != null && mState.mPerPageNo != mState.getCurrentPageNo()) {
                        mMovieAreasView.hidePageMovie();
                        mIsPageLinkMusicPlaying = false;
                        mMusicBar.close();
                        application.getMediaState().reset();
                    }
                    showCurrentPage();
                    if (mMovieAreasView != null) {
                        mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                    }
                    // In no-spread mode the link, movie and highlight overlays are asked to scroll
                    // with the page.
                    if(mState.isNoSpread()) {
                        mPageLinkAreasView.scrollPageLink();
                        mMovieAreasView.scrollPageMovie();
                        mTextHighLightAreasView.scrollTextHighLight();
                    }
                } else {
                    showCurrentPage();
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first; if it reports the event handled, for
        // example a fling the page view accepted on ACTION_UP, the raw handlers below are skipped
        // for that event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        int action = event.getAction();
        // ACTION_MASK drops the pointer-index bits, so a second finger's down matches
        // ACTION_POINTER_DOWN: action 0x0105 & 0xff gives 5.
        int touchEvent = action & MotionEvent.ACTION_MASK;
        switch (touchEvent) {
        case MotionEvent.ACTION_DOWN:
            mSlidePage.onActionDown(event);
            break;

        case MotionEvent.ACTION_POINTER_DOWN:
            mSlidePage.onActionPointerDown(event);
            break;

        // After a move or a lift the overlay views are rescaled to match the page view's zoom;
        // pointer down and up events do not rescale them.
        case MotionEvent.ACTION_MOVE:
            mSlidePage.onActionMove(event);
            mPageLinkAreasView.changePageLinkScale();
            mMovieAreasView.changePageMovieScale();
            mTextHighLightAreasView.changeTextHighLightScale();
            break;

        case MotionEvent.ACTION_UP:
            mSlidePage.onActionUp(event);
            mPageLinkAreasView.changePageLinkScale();
            mMovieAreasView.changePageMovieScale();
            mTextHighLightAreasView.changeTextHighLightScale();
            break;

        case MotionEvent.ACTION_POINTER_UP:
            mSlidePage.onActionPointerUp(event);
            break;
        }
        // The base handler is called after the page view, and its result is what this method
        // returns.
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return mSlidePage.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        return mSlidePage.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The page view handles the double tap, but false is returned whatever it does.
        mSlidePage.onDoubleTap(e);
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    @Override
    public void showCurrentPage() {
        // Turning is allowed again and the request flags cleared, so the download callbacks may
        // request detail or HD tiles for this page anew.
        mState.mSlideTurnable = true;
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = false;
        mState.mHasGetCommonBitmap = false;
        mState.mHasGetCommonLeftBitmap = false;
        mState.mHasGetCommonRightBitmap = false;
        mState.mTurnCount = 0;
        // Overlay data for the current page number is requested before the bitmap changes.
        mPageLinkAreasView.getPageLink(mState.getCurrentPageNo());
        mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
        mMovieAreasView.changePageMovieScale();
        mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
        // The old drawable and drawing cache are released before the new bitmap is fetched;
        // System.gc() is only a hint to the runtime.
        mSlidePage.setImageDrawable(null);
        mSlidePage.destroyDrawingCache();
        System.gc();
        if (mState.isBookmarked()) {
            showBookmark(400);
        }
        float w = 0;
        float h = 0;
        int currentPageWi = 0;
        int currentPageHi = 0;
        Matrix matrix = new Matrix();
		Bitmap chargeBmp = null;
        // Single-page path for portrait or no-spread mode. w and h are the page's on-screen size
        // at minimum scale; a book width of 600, mPageSize 1.5 and mMinScale 0.8 give w = 720.
        if ((mState.isPortrait() || mState.isNoSpread())) {
            Bitmap bitmap = mState.getPageBitmapByPageNo(mState.getCurrentPageNo());
            currentPageWi = mState.getBookStandardWi();
            currentPageHi = mState.getBookStandardHi();
            w = mState.getBookWi() * mState.mPageSize * mSlidePage.mMinScale;
            h = mState.getBookHi() * mState.mPageSize * mSlidePage.mMinScale;
            // createScaledBitmap makes a separate standard-size bitmap for turnerView while
            // mSlidePage keeps the full one; bitmapDownloaded later paints into that copy through
            // a Canvas.
            chargeBmp=Bitmap.createScaledBitmap(bitmap, currentPageWi, currentPageHi, false);
            if(chargeBmp!=null) {
                turnerView.setImageBitmap(chargeBmp);
			}
            mSlidePage.setImageBitmap(bitmap);
        } else if (mState.isLandscape()) {
            Bitmap bitmap = getSpreadPageBitmap(mState.getCurrentPageNo());
            // The spread is two standard pages wide, so both the copy's width and w are doubled.
            currentPageWi = 2 * mState.getBookStandardWi();
            currentPageHi = mState.getBookStandardHi();
            w = mState.getBookWi() * mState.mPageSize * 2 * mSlidePage.mMinScale;
            h = mState.getBookHi() * mState.mPageSize * mSlidePage.mMinScale;
            chargeBmp=Bitmap.createScaledBitmap(bitmap, currentPageWi, currentPageHi, false);
            turnerView.setImageBitmap(chargeBmp);
            mSlidePage.setImageBitmap(bitmap);
        }
        // Per-axis factor from the standard bitmap to the on-screen size: with w = 720 and a
        // standard width of 360 the matrix scales by 2.0.
        float standardW = w / currentPageWi;
        float standardH = h / currentPageHi;
        matrix.postScale(standardW, standardH);
        // Exactly one of the two translations applies: a landscape spread is offset by the page
        // view's margins at its default-size scale, every other case by the base default
        // translation.
        if (mState.isLandscape() && mState.mIsSpread) {
            float defaultSizePostTransX = mSlidePage.getMarginWidth(mSlidePage.getDefaultSizePostScale());
            float defaultSizePostTransY = mSlidePage.getMarginHeight(mSlidePage.getDefaultSizePostScale());
            matrix.postTranslate(defaultSizePostTransX, defaultSizePostTransY);
        }
        float defaultPostTransX = getDefaultTransX(mState.mPageSize);
        float defaultPostTransY = getDefaultTransY(mState.mPageSize);
        if (!mState.isLandscape() || !mState.mIsSpread) {
            matrix.postTranslate(defaultPostTransX, defaultPostTransY);
        }
        // All three helpers share one matrix so the outgoing copy and the incoming neighbour line
        // up exactly when they slide.
        nextView.setImageMatrix(matrix);
        mPreviousPageView.setImageMatrix(matrix);
        turnerView.setImageMatrix(matrix);
        // The neighbours are loaded before any turn starts; either getter returns null when that
        // neighbour is the current page.
        mPreviousPageView.setImageBitmap(getLeftPageBitmap());
        nextView.setImageBitmap(getRightPageBitmap());
        mSlidePage.setVisibility(View.VISIBLE);
        // At minimum scale the page view is moved to its default-size position after the bitmap is
        // set.
        if (mState.isMinScale()) {
            mSlidePage.moveDefaultSizePosition();
        }
        updateNavigation();
        setUpMenu();
        // When the viewer is stopped, the handler message is suppressed and any half-run animation
        // is cleared, which also sets mSlideTurnable back to true.
        if (ViewerState.mIsStopped) {
            isHandlerMsg=false;
            clearAnimationData();
        }
    }
    /**
     * Single-page version of the helper matrix built in showCurrentPage, without the spread margin
     * offset. It returns a fresh Matrix on each call, so turnPage can shift it without touching
     * other views.
     */
    private Matrix getMinScaleMatrix(){
        float w = mState.getBookWi() * mState.mPageSize * mSlidePage.mMinScale;
        float h = mState.getBookHi() * mState.mPageSize * mSlidePage.mMinScale;
        int currentPageWi = mState.getBookStandardWi();
        int currentPageHi = mState.getBookStandardHi();
        Matrix matrix = new Matrix();
        float standardW = w / currentPageWi;
        float standardH = h / currentPageHi;
        matrix.postScale(standardW, standardH);
        float defaultPostTransX = getDefaultTransX(mState.mPageSize);
        float defaultPostTransY = getDefaultTransY(mState.mPageSize);
        if (!mState.isLandscape() || !mState.mIsSpread) {
            matrix.postTranslate(defaultPostTransX, defaultPostTransY);
        }
        return matrix;
    }

    /**
     * Ends a turn without installing a new page: stops and hides the helpers and clears the
     * turning flags so turnPage will accept the next turn.
     */
    public void clearAnimationData() {
        turnerView.clearAnimation();
        nextView.clearAnimation();
        mPreviousPageView.clearAnimation();
        turnerView.setVisibility(View.GONE);
        nextView.setVisibility(View.GONE);
        mPreviousPageView.setVisibility(View.GONE);
        mState.mSlideTurnable = true;
        mState.mIsTurning = false;
        mState.mIsTurningPage = false;
    }
    @Override
    public void bitmapDownloaded(Bitmap bitmap, int pageNo, int pageType) {
        // Looked up again by id because setContentView may have replaced the layout since the
        // download was started.
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        // A missing bitmap is replaced by the blank page drawable for every type except 32, which
        // is left null and handled without drawing below.
        if (bitmap == null && pageType != 32) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("blankpage"));
        }
        // While stopped nothing is drawn and the bitmap is recycled, including a freshly decoded
        // blank page.
        if (ViewerState.mIsStopped) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        } else if (bitmap == null && pageType != 32) {
            return;
        } else if (bitmap != null && (mState.isPortrait() || mState.isNoSpread())) {
            if(pageNo==mState.getCurrentPageNo()){
                BitmapDrawable bmpDraw=(BitmapDrawable) turnerView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    // The whole download is squeezed into the standard rectangle at the top left;
                    // a 1200x1600 page with a 300x400 standard size is drawn at a quarter of its
                    // size.
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    // Setting the same bitmap again wraps it in a new drawable so the view redraws
                    // the edited pixels.
                    turnerView.setImageBitmap(modify);
                }
            }else if(pageNo==getNextPageNo(1)){
                BitmapDrawable bmpDraw=(BitmapDrawable) nextView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    nextView.setImageBitmap(modify);
                }
            }else if(pageNo==getNextPageNo(0)){
                BitmapDrawable bmpDraw=(BitmapDrawable) mPreviousPageView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    mPreviousPageView.setImageBitmap(modify);
                }
            }
        }else if(bitmap!=null){
            if(pageNo==mState.getSpreadLeftPageNo(getNextPageNo(0))){
                BitmapDrawable bmpDraw=(BitmapDrawable) mPreviousPageView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    mPreviousPageView.setImageBitmap(modify);
                }
            }else if(pageNo==mState.getSpreadRightPageNo(getNextPageNo(0))){
                BitmapDrawable bmpDraw=(BitmapDrawable) mPreviousPageView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(mState.getBookStandardWi(), 0, (mState.getBookStandardWi())*2, mState.getBookStandardHi()), null);
                    mPreviousPageView.setImageBitmap(modify);
                }
            }else if(pageNo==mState.getSpreadLeftPageNo(getNextPageNo(1))){
                BitmapDrawable bmpDraw=(BitmapDrawable) nextView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    nextView.setImageBitmap(modify);
                }
            }else if(pageNo==mState.getSpreadRightPageNo(getNextPageNo(1))){
                BitmapDrawable bmpDraw=(BitmapDrawable) nextView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(mState.getBookStandardWi(), 0, (mState.getBookStandardWi())*2, mState.getBookStandardHi()), null);
                    nextView.setImageBitmap(modify);
                }
            }else if(pageNo==mState.getSpreadLeftPageNo(mState.getCurrentPageNo())){
                BitmapDrawable bmpDraw=(BitmapDrawable) turnerView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, mState.getBookStandardWi(), mState.getBookStandardHi()), null);
                    turnerView.setImageBitmap(modify);
                }
            }else if(pageNo==mState.getSpreadRightPageNo(mState.getCurrentPageNo())){
                BitmapDrawable bmpDraw=(BitmapDrawable) turnerView.getDrawable();
                if(bmpDraw!=null && bmpDraw.getBitmap()!=null && !bmpDraw.getBitmap().isRecycled()){
                    Bitmap modify=bmpDraw.getBitmap();
                    Canvas canv=new Canvas(modify);
                    canv.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(mState.getBookStandardWi(), 0, (mState.getBookStandardWi())*2, mState.getBookStandardHi()), null);
                    turnerView.setImageBitmap(modify);
                }
            }
        }
        // pageType 1 only updates the visible page, and only for the current page outside spread
        // mode; it is resized to the full page size in RGB_565 and replaces the drawable.
        if (pageType == 1) {
            if (pageNo != mState.getCurrentPageNo()) {
                bitmap.recycle();
                return;
            } else if (mState.isPortrait() || mState.isNoSpread()) {
                    Bitmap resizeBitmap = mState.changeBitmapSize(bitmap, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize,
                            Bitmap.Config.RGB_565);
                    mSlidePage.setImageDrawable(null);
                    mSlidePage.setImageBitmap(resizeBitmap);
           } else {
                bitmap.recycle();
                return;
            }
        } else if (pageType == 2) {
            // Types 2, 4, 10, 12, 18 and 20 only feed the helper views above. They are recycled
            // here and never reach the download status below.
            bitmap.recycle();
            return;
        } else if (pageType == 4) {
            bitmap.recycle();
            return;
        } else if (pageType == 10) {
            bitmap.recycle();
            return;
        } else if (pageType == 12) {
            bitmap.recycle();
            return;
        } else if (pageType == 18) {
            bitmap.recycle();
            return;
        } else if (pageType == 20) {
            bitmap.recycle();
            return;
        } else if (pageType == 8) {
            // left half of the spread: draw into the left side of the current page bitmap
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    bitmap.recycle();
                    return;
                }
                // Resized to one page's on-screen size (book width times mPageSize), then drawn at
                // the origin of the spread bitmap, which the Canvas edits in place before it is
                // set back on the view.
                Bitmap resizeBitmap = mState.changeBitmapSize(bitmap, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
                Bitmap modify = drawable.getBitmap();
                mSlidePage.setImageDrawable(null);
                Canvas canv = new Canvas(modify);
                canv.drawBitmap(resizeBitmap, 0, 0, null);
                mSlidePage.setImageBitmap(modify);
                resizeBitmap.recycle();
            }
        } else if (pageType == 16) {
            // right half of the spread: draw offset by one page width
            if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                // The right page is drawn at x equal to one page width: a book width of 600 with
                // mPageSize 1.5 places it at x 900.
                Bitmap resizeBitmap = mState.changeBitmapSize(bitmap, mState.getBookWi() * mState.mPageSize, mState.getBookHi() * mState.mPageSize);
                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    resizeBitmap.recycle();
                    return;
                }
                Bitmap modify = drawable.getBitmap();
                mSlidePage.setImageDrawable(null);

                Canvas canv = new Canvas(modify);
                canv.drawBitmap(resizeBitmap, mState.getBookWi() * mState.mPageSize, 0, null);
                mSlidePage.setImageBitmap(modify);
                resizeBitmap.recycle();
            }
        } else if (pageType == 32) {
            // pageType 32 draws nothing. Once isCommonBitmapDownloaded(pageNo, 1) holds, the HD or
            // detail request starts, at most once thanks to the mHasGet flags, and the method
            // returns without recording status or showing overlays.
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (mState.isCommonBitmapDownloaded(pageNo, 1)) {
                if (mState.needHDBitmap()) {
                    if (!mState.mHasGetHDBitmap) {
                        getHDBitmap(pageNo);
                    }
                } else {
                    if (!mState.mHasGetDetailBitmap) {
                        getDetailBitmap(pageNo);
                    }
                }
            }
            return;
        } else {
            // Any other type is recycled but still falls through to record its status below.
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        // Status is recorded first, then checked; needHDBitmap picks HD tiles over detail tiles,
        // and the mHasGet flags, cleared on each redraw and turn, stop duplicate requests.
        mState.setCommonBitmapDownloadStatus(pageNo, pageType);
        if (mState.isCommonBitmapDownloaded(pageNo, pageType)) {
            if (mState.needHDBitmap()) {
                if (!mState.mHasGetHDBitmap) {
                    getHDBitmap(pageNo);
                }
            } else {
                if (!mState.mHasGetDetailBitmap) {
                    getDetailBitmap(pageNo);
                }
            }
        }
        // Reached only by paths that did not return above, so the overlays are shown after the
        // page image is in place.
        mPageLinkAreasView.displayPageLink(pageNo);
        mMovieAreasView.displayMovie(pageNo);
        mTextHighLightAreasView.displayTextHighLight(pageNo);
    }

    /**
     * Detaches the drawables of the two page views only; the ImageView helpers keep theirs.
     */
    protected void cleanImage() {
        if (mSlidePage != null) {
            mSlidePage.setImageDrawable(null);
        }
        if (mPreviousPageView != null) {
            mPreviousPageView.setImageDrawable(null);
        }
    }

    /**
     * Gives SlidePageHandler access to the base-class turnPage, which this class overrides with
     * the animated version; it is called once the animation has finished.
     */
    public void turnPageOfSuper(int pageNo, int cource) {
        super.turnPage(pageNo, cource);

    }

    @Override
    public void turnPage(final int pageNo, final int cource) {
        if (!mState.mSlideTurnable) {
            return;
        }
        System.gc();
        isShowBookMark=true;
        isHandlerMsg=true;
        // Turning is disabled here and re-enabled by SlidePageHandler, clearAnimationData or
        // showCurrentPage; an out-of-range page re-enables it at once and returns.
        mState.mSlideTurnable = false;
        mState.mIsTurningPage = true;
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = false;
        mState.mHasGetCommonBitmap = false;
        mState.mHasGetCommonLeftBitmap = false;
        mState.mHasGetCommonRightBitmap = false;
        // Valid pages run from 1 to mPageCount; for 0 or mPageCount + 1 nothing animates.
        if (pageNo < 1 || pageNo > mState.mPageCount) {
            mState.mSlideTurnable = true;
            return;
        }
        // All three download queues are cleared before the views change.
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        Matrix getMatrix = new Matrix();

        // At minimum scale the current position is saved before the view is hidden: landscape
        // no-spread mode takes the page view's own saved matrix, other modes its current image
        // matrix.
        if (mState.isMinScale()) {
            if (mState.isLandscape() && mState.isNoSpread()) {
                mSavedMatrix.set(mSlidePage.mSavedMatrix);
            } else {
                mSavedMatrix.set(mSlidePage.getImageMatrix());
            }
        }
        // Background music pauses and all overlays hide for the length of the turn.
        BgmUtil.pause(this);
        mPageLinkAreasView.hidePageLink();
        mMovieAreasView.hidePageMovie();
        mTextHighLightAreasView.hideTextHighLight();
        if (cource == 1) {
            if (mSlidePage.getDrawable() != null) {
                float getPageHi = mSlidePage.getDrawable().getIntrinsicHeight();
                float getPageWi = mSlidePage.getDrawable().getIntrinsicWidth();
                if (mState.isMinScale()) {
                    if (mState.isNoSpread()) {
                        // start is the page's current vertical offset, end the offset of a freshly
                        // built minimum-scale matrix, and cancelNaviBarEnd the offset already in
                        // mSavedMatrix; each postTranslate below moves a matrix by the difference
                        // needed to reach a target offset.
                        int start = MatrixUtil.getTransY(mSlidePage.getImageMatrix());
                        Matrix savedMatrix = getMinScaleMatrix();
                        int end = MatrixUtil.getTransY(savedMatrix);
                        int cancelNaviBarEnd = MatrixUtil.getTransY(mSavedMatrix);
                        boolean isLargerThanDisplay = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, getPageHi, mSlidePage.mMinScale);
                        float minLimit = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, getPageHi, mSlidePage.mMinScale);
                        float maxLimit = 0;
                        // keep the page within the scrollable area
                        if (isLargerThanDisplay) {
                            if (maxLimit < start) {
                                // A page pushed below the top (start > 0) is pinned to 0;
                                // otherwise both matrices take the current offset, so start -120
                                // and end 40 shift savedMatrix by -160 to reach -120.
                                savedMatrix.postTranslate(0, maxLimit - end);
                                mSavedMatrix.postTranslate(0, maxLimit - MatrixUtil.getTransY(mSavedMatrix));
                            } else {
                                savedMatrix.postTranslate(0, start - end);
                                mSavedMatrix.postTranslate(0, start - cancelNaviBarEnd);
                            }
                            // An offset beyond the bottom limit is then raised to minLimit: with
                            // minLimit -300, a start of -350 ends at -300.
                            if (start < minLimit - maxLimit) {
                                savedMatrix.postTranslate(0, (minLimit - maxLimit) - MatrixUtil.getTransY(savedMatrix));
                                mSavedMatrix.postTranslate(0, (minLimit - maxLimit) - MatrixUtil.getTransY(mSavedMatrix));
                            }
                        }
                        // Both helpers get the clamped matrix so they slide at the page's current
                        // height; when the page fits the display no clamp is applied and they keep
                        // the default offset.
                        turnerView.setImageMatrix(savedMatrix);
                        nextView.setImageMatrix(savedMatrix);
                    }
                    // The page view is hidden and emptied while both helpers animate;
                    // SlidePageHandler makes it visible again.
                    mSlidePage.setImageDrawable(null);
                    mSlidePage.setVisibility(View.GONE);
                    turnerView.setVisibility(View.VISIBLE);
                    nextView.setVisibility(View.VISIBLE);
                    // Each animation's listener raises mTurnCount on start, so the handler message
                    // is sent only after both have ended.
                    turnerView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_left_out"), pageNo, false, cource));
                    nextView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_left_in"), pageNo, false, cource));
                } else {
                    mSlidePage.setImageDrawable(null);
                    mSlidePage.setVisibility(View.GONE);
                    mSlidePage.destroyDrawingCache();
                    // Zoomed turn: only nextView animates. The matrix scales its standard-size
                    // drawable up to the current zoom; an intrinsic width of 900 at scale 1.5
                    // gives w 1350, and a 300-wide drawable is then scaled by 4.5.
                    float w = getPageWi * mSlidePage.getCurrentScale();
                    float h = getPageHi * mSlidePage.getCurrentScale();
                    getMatrix.postScale(w / nextView.getDrawable().getIntrinsicWidth(), h / nextView.getDrawable().getIntrinsicHeight());
                    // When the page exceeds the display in both directions, or outside landscape
                    // no-spread mode, nextView starts at x 0 with the current page's vertical
                    // offset.
                    if ((mState.mDisplayInfo.getHeightPixels() < h && mState.mDisplayInfo.getWidthPixels() < w) || !mState.isNoSpread()
                            || !mState.isLandscape()) {
                        Matrix iconMatrix = mSlidePage.getImageMatrix();
                        getMatrix.postTranslate(-MatrixUtil.getTransX(getMatrix), MatrixUtil.getTransY(iconMatrix));
                        nextView.setImageMatrix(getMatrix);
                    } else {
                        // Here the page cannot exceed the display in both directions, so when it
                        // is taller the width fits and is centred ((1920 - 1350) / 2 = 285), and
                        // when it is wider it is centred vertically instead.
                        int startY = MatrixUtil.getTransY(mSlidePage.getImageMatrix());
                        if (mState.mDisplayInfo.getHeightPixels() < h) {
                            getMatrix.postTranslate((mState.mDisplayInfo.getWidthPixels() - w) / 2, startY);
                        }
                        if (mState.mDisplayInfo.getWidthPixels() < w) {
                            getMatrix.postTranslate(0, (mState.mDisplayInfo.getHeightPixels() - h) / 2);
                        }
                        nextView.setImageMatrix(getMatrix);
                    }
                    // The hidden page view is shifted by one page width at the current scale,
                    // positive here and negative for course 0.
                    mSlidePage.setTranslate(mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize * mState.getCurrentScale());
                    nextView.setVisibility(View.VISIBLE);
                    nextView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_left_in"), pageNo, false, cource));
                }
            }
        } else if (cource == 0) {

            // Course 0 mirrors course 1 with mPreviousPageView and the push_right animations,
            // passing isToRight as true.
            if (mSlidePage.getDrawable() != null) {
                float getPageHi = mSlidePage.getDrawable().getIntrinsicHeight();
                float getPageWi = mSlidePage.getDrawable().getIntrinsicWidth();
                if (mState.isMinScale()) {
                    if (mState.isNoSpread()) {
                        int start = MatrixUtil.getTransY(mSlidePage.getImageMatrix());
                        Matrix savedMatrix = getMinScaleMatrix();
                        int end = MatrixUtil.getTransY(savedMatrix);
                        int cancelNaviBarEnd = MatrixUtil.getTransY(mSavedMatrix);
                        boolean isLargerThanDisplay = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, getPageHi, mSlidePage.mMinScale);
                        float minLimit = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, getPageHi, mSlidePage.mMinScale);
                        float maxLimit = 0;
                        mState.isMinScale();
                        // keep the page within the scrollable area
                        if (isLargerThanDisplay) {
                            if (maxLimit < start) {
                                savedMatrix.postTranslate(0, maxLimit - end);
                                mSavedMatrix.postTranslate(0, maxLimit - MatrixUtil.getTransY(mSavedMatrix));
                            } else {
                                savedMatrix.postTranslate(0, start - end);
                                mSavedMatrix.postTranslate(0, start - cancelNaviBarEnd);
                            }
                            if (start < minLimit - maxLimit) {
                                savedMatrix.postTranslate(0, (minLimit - maxLimit) - MatrixUtil.getTransY(savedMatrix));
                                mSavedMatrix.postTranslate(0, (minLimit - maxLimit) - MatrixUtil.getTransY(mSavedMatrix));
                            }
                        }
                        // The same clamped matrix goes to the outgoing copy and to the incoming
                        // previous page.
                        turnerView.setImageMatrix(savedMatrix);
                        mPreviousPageView.setImageMatrix(savedMatrix);
                    }
                    mSlidePage.setImageDrawable(null);
                    mSlidePage.setVisibility(View.GONE);
                    turnerView.setVisibility(View.VISIBLE);
                    mPreviousPageView.setVisibility(View.VISIBLE);
                    turnerView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_right_out"), pageNo, true, cource));
                    mPreviousPageView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_right_in"), pageNo, true, cource));
                } else {
                    mSlidePage.setImageDrawable(null);
                    mSlidePage.setVisibility(View.GONE);
                    mSlidePage.destroyDrawingCache();
                    // Same zoom scaling as course 1, applied to the previous page's drawable.
                    float w = getPageWi * mSlidePage.getCurrentScale();
                    float h = getPageHi * mSlidePage.getCurrentScale();
                    getMatrix.postScale(w / mPreviousPageView.getDrawable().getIntrinsicWidth(), h
                            / mPreviousPageView.getDrawable().getIntrinsicHeight());
                    if ((mState.mDisplayInfo.getHeightPixels() < h && mState.mDisplayInfo.getWidthPixels() < w) || !mState.isNoSpread()
                            || !mState.isLandscape()) {
                        Matrix iconMatrix = mSlidePage.getImageMatrix();
                        // The incoming page is right-aligned: x = display width - w, so 1920 -
                        // 2400 = -480 puts its right edge on the screen edge; keepInsideDisplay
                        // then adjusts the matrix at the current scale.
                        getMatrix.postTranslate(mState.mDisplayInfo.getWidthPixels() - w, MatrixUtil.getTransY(iconMatrix));
                        mPreviousPageView.keepInsideDisplay(mState.getCurrentScale(), getMatrix);
                        mPreviousPageView.setImageMatrix(getMatrix);
                    } else {
                        mSlidePage.getTranslateY();
                        int startY = MatrixUtil.getTransY(mSlidePage.getImageMatrix());
                        if (mState.mDisplayInfo.getHeightPixels() < h) {
                            getMatrix.postTranslate((mState.mDisplayInfo.getWidthPixels() - w) / 2, startY);
                        }
                        if (mState.mDisplayInfo.getWidthPixels() < w) {
                            // When wider than the display, the page is right-aligned and centred
                            // vertically.
                            getMatrix.postTranslate(mState.mDisplayInfo.getWidthPixels() - w, (mState.mDisplayInfo.getHeightPixels() - h) / 2);
                        }
                        mPreviousPageView.setImageMatrix(getMatrix);
                    }
                    mSlidePage.setTranslate(-mState.getBookWf() * mState.mPageSize * mState.getCurrentScale(), mState.getBookHf() * mState.mPageSize
                            * mState.getCurrentScale());
                    mPreviousPageView.setVisibility(View.VISIBLE);
                    mPreviousPageView.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_right_in"), pageNo, true, cource));
                }
            }
        }
    }

    /**
     * Loads the animation resource and attaches the listener that ends a turn. A minimum-scale
     * turn starts two animations, so mTurnCount reaches 2; the first end drops it to 1 and the
     * second to 0, and only then is the message posted. A zoomed turn has one animation and posts
     * after it.
     */
    private Animation getStartAnimation(Context context, int resourceId, final int nextPageNo, final boolean isToRight,
            final int course) {
        Animation aa = null;
        Animation a = null;
        aa = AnimationUtils.loadAnimation(context, resourceId);
        aa.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mState.mTurnCount++;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mState.mTurnCount--;
                // Clamped at zero so an end without a matching start cannot make the counter
                // negative.
                if(mState.mTurnCount<0){
                    mState.mTurnCount=0;
                }
                // once every running animation has ended, let the handler show the new page
                if (mState.mTurnCount == 0 && isHandlerMsg) {
                    // The bundle carries course, target page and direction, which the handler
                    // needs to place the new page and refill the neighbour.
                    Message msg=Message.obtain();
                    Bundle b=new Bundle();
                    b.putInt("source", course);
                    b.putInt("nextPageNo", nextPageNo);
                    b.putBoolean("isToRight", isToRight);
                    msg.what=SET_CURRENT_VIEW;
                    msg.setData(b);
                    pageHandler.sendMessage(msg);
                }
                // Runs for each ending animation, but isShowBookMark limits the bookmark to the
                // first one whose target page is bookmarked.
                if(mState.isBookmarked(nextPageNo) && isShowBookMark){
                    showBookmark(400);
                    isShowBookMark=false;
                }
            }
        });
        a = aa;
        return a;
    }
    @Override
    public Boolean turnPageCourseLeft() {
        if (!isTurnable(1)) {
            return false;
        }
        int nextNo = getNextPageNo(1);
        nextNo = (nextNo > mState.mPageCount) ? mState.mPageCount : nextNo;
        turnPage(nextNo, 1);
        return true;
    }

    @Override
    public Boolean turnPageCourseRight() {
        if (!isTurnable(0)) {
            return false;
        }
        int nextNo = getNextPageNo(0);
        nextNo = (nextNo < 1) ? 1 : nextNo;
        turnPage(nextNo, 0);
        return true;
    }

    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo) {
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        if (bitmap == null) {
            return;
        } else if (!isDetailPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }
        float scale = 1;
        if (mState.isHasHDBook()) {
            scale = mState.getBookWf() * mState.mPageSize / (mState.mBook.getW() * 3.0F);
        }
        if (horDivNo == 1) {
            // Single-page tiles are accepted only for the current page and never in landscape
            // spread mode; any other tile is recycled.
            if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                Bitmap modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap();
                if (modify == null) {
                    bitmap.recycle();
                    return;
                }
                // A Canvas can only draw into a mutable bitmap, so an immutable page bitmap is
                // first copied as a mutable RGB_565 bitmap, which is then the one set on the view.
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                int wid = mState.getBookDivWi();
                int hig = mState.getBookDivHi();
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                Canvas canv = new Canvas(modify);
                // Tiles are numbered down each column: with 3 tiles per column, verDivNo 5 gives
                // column 4 / 3 = 1 and row 4 % 3 = 1, so x = wid and y = hig.
                int x = ((verDivNo - 1) / mState.mSDDivPerPageArray[1]) * wid;
                int y = ((verDivNo - 1) % mState.mSDDivPerPageArray[1]) * hig;
                // The destination is the tile's rectangle times scale; a 256-pixel tile at x 256
                // with scale 0.5 lands from 128 to 256.
                Rect newRect = new Rect((int) (x * scale), (int) (y * scale), (int) ((bitmapW + x) * scale), (int) ((bitmapH + y) * scale));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                // The pen bitmap is redrawn over the same area after the tile. mm is page pixels
                // per pen pixel, so dividing by it gives pen coordinates: page width 900 and pen
                // width 450 give mm 2, and destination x 128 reads pen x 64.
                if (mCurrentPenBitmap != null) {
                    float mm;
                    if (mState.isHasHDBook()) {
                        mm = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();
                    } else {
                        mm = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
                    }
                    Rect srcRect = new Rect((int) (x * scale / mm), (int) (y * scale / mm), (int) ((bitmapW + x) * scale / mm),
                            (int) ((bitmapH + y) * scale / mm));
                    canv.drawBitmap(mCurrentPenBitmap, srcRect, newRect, null);
                }
                // The tile is recycled once drawn; the page bitmap is detached and set again so
                // the view picks up the change.
                bitmap.recycle();
                mSlidePage.setImageDrawable(null);
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        } else if (horDivNo == 8) {
            // Left-page tiles need landscape mode, the spread's left page number, and a page
            // number within the book.
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            } else if (pageNo > mState.mPageCount) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    bitmap.recycle();
                    return;
                }
                Bitmap modify = drawable.getBitmap();
                if (modify == null) {
                    bitmap.recycle();
                    return;
                }
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                Canvas canv = new Canvas(modify);
                int wid = mState.getBookDivWi();
                int hig = mState.getBookDivHi();
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                int x = ((verDivNo - 1) / mState.mSDDivPerPageArray[1]) * wid;
                int y = ((verDivNo - 1) % mState.mSDDivPerPageArray[1]) * hig;
                Rect newRect = new Rect((int) (x * scale), (int) (y * scale), (int) ((bitmapW + x) * scale), (int) ((bitmapH + y) * scale));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                if (mLeftPenBitmap != null) {
                    float mm;
                    if (mState.isHasHDBook()) {
                        mm = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();
                    } else {
                        mm = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
                    }
                    Rect srcRect = new Rect((int) (x * scale / mm), (int) (y * scale / mm), (int) ((bitmapW + x) * scale / mm),
                            (int) ((bitmapH + y) * scale / mm));
                    canv.drawBitmap(mLeftPenBitmap, srcRect, newRect, null);
                }
                bitmap.recycle();
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        } else if (horDivNo == 16) {

            // Right-page tiles are also refused when the current spread has no right page (number
            // 0).
            if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            } else if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    bitmap.recycle();
                    return;
                }
                Bitmap modify = drawable.getBitmap();
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                Canvas canv = new Canvas(modify);
                int wid = mState.getBookDivWi();
                int hig = mState.getBookDivHi();
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                // pit is half the spread bitmap's width, so right-page tiles start there; with an
                // 1800-wide spread, column 0 starts at x 900. The pen source subtracts pit to get
                // back to coordinates inside the right page.
                int pit = modify.getWidth() / 2;
                int y = ((verDivNo - 1) % mState.mSDDivPerPageArray[1]) * hig;
                // Here x is already in destination pixels: the column offset is scaled before pit
                // is added.
                int x = (int) (((verDivNo - 1) / mState.mSDDivPerPageArray[1]) * wid * scale) + pit;
                int right = (int) (bitmapW * scale) + x;
                Rect newRect = new Rect(x, (int) (y * scale), right, (int) ((bitmapH + y) * scale));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                if (mRightPenBitmap != null) {
                    float mm;
                    if (mState.isHasHDBook()) {
                        mm = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();
                    } else {
                        mm = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
                    }
                    Rect srcRect = new Rect((int) ((x - pit) / mm), (int) (y * scale / mm), (int) ((right - pit) / mm),
                            (int) ((bitmapH + y) * scale / mm));
                    canv.drawBitmap(mRightPenBitmap, srcRect, newRect, null);
                }
                bitmap.recycle();
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        }
    }

    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo) {
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        if (bitmap == null) {
            return;
        } else if (!isHDPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }
        if (horDivNo == 1) {
            if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                Bitmap modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap();
                if (modify == null) {
                    bitmap.recycle();
                    return;
                }
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
                float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                Canvas canv = new Canvas(modify);
                // Integer division picks the column before the float multiply: with 2 tiles per
                // column, verDivNo 4 gives column 3 / 2 = 1, so x = hdWidth, and row 3 % 2 = 1.
                float x = ((verDivNo - 1) / mState.mHDDivPerPageArray[1]) * hdWidth;
                float y = ((verDivNo - 1) % mState.mHDDivPerPageArray[1]) * hdHeight;
                // Half-size placement: with hdWidth 512, that tile's left edge lands at 256.
                Rect newRect = new Rect((int) (x * 0.5F), (int) (y * 0.5F),
                        (int) ((bitmapW + x) * 0.5F), (int) ((bitmapH + y) * 0.5F));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                if (mCurrentPenBitmap != null) {
                    // The pen ratio here always uses the displayed page width, whereas the detail
                    // painter uses mBook's width times 3 when there is no HD book.
                    float mm = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();
                    Rect srcRect = new Rect((int) (x * 0.5F / mm), (int) (y * 0.5F / mm), (int) ((bitmapW + x) * 0.5F / mm),
                            (int) ((bitmapH + y) * 0.5F / mm));
                    canv.drawBitmap(mCurrentPenBitmap, srcRect, newRect, null);
                }
                bitmap.recycle();
                mSlidePage.setImageDrawable(null);
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        } else if (horDivNo == 8) {
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            } else if (pageNo > mState.mPageCount) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {

                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    bitmap.recycle();
                    return;
                }
                Bitmap modify = drawable.getBitmap();
                if (modify == null) {
                    bitmap.recycle();
                    return;
                }
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                Canvas canv = new Canvas(modify);
                float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
                float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                float x = ((verDivNo - 1) / mState.mHDDivPerPageArray[1]) * hdWidth;
                float y = ((verDivNo - 1) % mState.mHDDivPerPageArray[1]) * hdHeight;
                Rect newRect = new Rect((int) (x * 0.5F), (int) (y * 0.5F),
                        (int) ((bitmapW + x) * 0.5F), (int) ((bitmapH + y) * 0.5F));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                if (mLeftPenBitmap != null) {
                    float mm = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();
                    Rect srcRect = new Rect((int) (x * 0.5F / mm), (int) (y * 0.5F / mm), (int) ((bitmapW + x) * 0.5F / mm),
                            (int) ((bitmapH + y) * 0.5F / mm));
                    canv.drawBitmap(mLeftPenBitmap, srcRect, newRect, null);
                }
                bitmap.recycle();
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        } else if (horDivNo == 16) {
            if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            } else if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() == null) {
                bitmap.recycle();
                return;
            } else if (mSlidePage.getDrawable() != null) {
                BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
                if (drawable == null) {
                    bitmap.recycle();
                    return;
                }
                Bitmap modify = drawable.getBitmap();
                if (!modify.isMutable()) {
                    modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
                }
                Canvas canv = new Canvas(modify);
                float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
                float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());
                int bitmapW = bitmap.getWidth();
                int bitmapH = bitmap.getHeight();
                Rect oldRect = new Rect(0, 0, bitmapW, bitmapH);
                int pit = modify.getWidth() / 2;
                float y = ((verDivNo - 1) % mState.mHDDivPerPageArray[1]) * hdHeight;
                // x combines pit with the already-halved column offset, while y stays in HD pixels
                // and is halved when the rectangle is built.
                float x = pit
                        + ((verDivNo - 1) / mState.mHDDivPerPageArray[1]) * hdWidth
                        * 0.5F;
                float right = bitmapW * 0.5F + x;
                Rect newRect = new Rect((int) x, (int) (y * 0.5F), (int) right,
                        (int) ((y + bitmapH) * 0.5F));
                canv.drawBitmap(bitmap, oldRect, newRect, null);
                if (mRightPenBitmap != null) {
                    float mm = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();
                    Rect srcRect = new Rect((int) ((x - pit) / mm), (int) (y * 0.5F / mm), (int) ((right - pit) / mm),
                            (int) ((y + bitmapH) * 0.5F / mm));
                    canv.drawBitmap(mRightPenBitmap, srcRect, newRect, null);
                }
                bitmap.recycle();
                mSlidePage.setImageBitmap(modify);
                mSlidePage.invalidate();
            }
        }
    }

    /**
     * Builds the spread bitmap for pageNo by fetching both pages from mState and merging them in
     * the base class; paint bitmaps are cleaned first.
     */
    Bitmap getSpreadPageBitmap(int pageNo) {

        cleanPaintBitmap();
        System.gc();
        Bitmap bmpLeft;
        Bitmap bmpRight;
        bmpLeft = mState.getSpreadLeftPageBitmap(pageNo);
        bmpRight = mState.getSpreadRightPageBitmap(pageNo);

        return super.conflateSpreadLeftAndRightPageBitmap(bmpLeft, bmpRight, true);
    }

    /**
     * Bitmap for mPreviousPageView: the course-0 neighbour at standard size, a merged spread in
     * landscape spread mode, or a black page resized to the single-page standard size when no turn
     * that way is possible. Returns null when the neighbour is the current page.
     */
    public Bitmap getLeftPageBitmap() {
        Bitmap bitmap = null;
        Bitmap spreadBitmap = null;

        if (isTurnable(0)) {
            int pageNo = getNextPageNo(0);

            if (pageNo == mState.getCurrentPageNo()) {
                bitmap = null;
                return bitmap;
            }
            if (mState.isPortrait() || mState.isNoSpread()) {
                // The page is fetched with request type 2 from the cache path or the book URL;
                // type 2 is one of the types bitmapDownloaded only copies into the helper views
                // before recycling.
                String url = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
                String cachePath = mState.mStorage.getCachePagePath(pageNo);
                spreadBitmap = mState.GetPageBitmap(cachePath, url, pageNo, 2);
                spreadBitmap = mState.changeBitmapSize(spreadBitmap, mState.getBookStandardWi(), mState.getBookStandardHi());
            }else{
                // Spread neighbours use types 10 and 18 for the left and right page, which
                // bitmapDownloaded likewise only copies into the helper views.
                Bitmap left=mState.getOriginalSpreadLeftPageBitmap(pageNo ,10);
                Bitmap right=mState.getOriginalSpreadRightPageBitmap(pageNo ,18);
                spreadBitmap = conflateOriginalSpreadLeftAndRightPageBitmap(left, right, pageNo, true);
            }
        } else {
            Bitmap black = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("black"));
            spreadBitmap = mState.changeBitmapSize(black, mState.getBookStandardWi(), mState.getBookStandardHi());
        }
        bitmap = spreadBitmap;

        return bitmap;
    }

    /**
     * Mirror of getLeftPageBitmap for nextView and course 1, using types 4, 12 and 20.
     */
    public Bitmap getRightPageBitmap() {
        Bitmap bitmap = null;
        Bitmap spreadBitmap = null;

        if (isTurnable(1)) {
            int pageNo = getNextPageNo(1);

            if (pageNo == mState.getCurrentPageNo()) {
                bitmap = null;
                return bitmap;
            }
            if (mState.isPortrait() || mState.isNoSpread()) {
                String url = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
                String cachePath = mState.mStorage.getCachePagePath(pageNo);
                spreadBitmap = mState.GetPageBitmap(cachePath, url, pageNo, 4);
                spreadBitmap = mState.changeBitmapSize(spreadBitmap, mState.getBookStandardWi(), mState.getBookStandardHi());
            }else{
                Bitmap left=mState.getOriginalSpreadLeftPageBitmap(pageNo ,12);
                Bitmap right=mState.getOriginalSpreadRightPageBitmap(pageNo ,20);
                spreadBitmap = conflateOriginalSpreadLeftAndRightPageBitmap(left, right, pageNo, true);
            }
        } else {
            Bitmap black = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("black"));
            spreadBitmap = mState.changeBitmapSize(black, mState.getBookStandardWi(), mState.getBookStandardHi());

        }
        bitmap = spreadBitmap;

        return bitmap;
    }

    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, int type) {
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        if (bitmap == null) {
            return;
        } else if (!isHDPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }
        if (type == 1) {
            displayHDCurrentBitmap(bitmap, pageNo, verDivNo, horDivNo, 0.5F);
        } else if (type == 8) {
            displayHDLeftBitmap(bitmap, pageNo, verDivNo, horDivNo, 0.5F);
        } else if (type == 16) {
            displayHDRightBitmap(bitmap, pageNo, verDivNo, horDivNo, 0.5F);
        }
    }

    /**
     * Places a right-page HD tile; here verDivNo is the 1-based column and horDivNo the 1-based
     * row, unlike the four-argument method. With 512-pixel divisions and pit 900, verDivNo 2 and
     * horDivNo 3 land at x 900 + 256 = 1156 and y 512.
     */
    private void displayHDRightBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        } else if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {
            BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
            if (drawable == null) {
                bitmap.recycle();
                return;
            }
            Bitmap modify = drawable.getBitmap();
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            Canvas canv = new Canvas(modify);
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);
            float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
            float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());
            int pit = modify.getWidth() / 2;
            float y = (horDivNo - 1) * hdHeight;
            float newX = ((verDivNo - 1) * hdWidth) * currentHdScale + pit;
            float newRight = oldBitmapW * currentHdScale + newX;
            float newY = y * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;
            Rect newRect = new Rect((int) newX, (int) newY, (int) newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);
            if (mRightPenBitmap != null) {
                // Pen source coordinates subtract pit to move back into the right page before
                // dividing by the ratio.
                float mm = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();

                Rect srcRect = new Rect((int) ((newX - pit) / mm), (int) (newY / mm), (int) ((newRight - pit) / mm),
                        (int) (newBottom / mm));
                canv.drawBitmap(mRightPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    /**
     * Left-page HD tile, using the same column and row rule as the right one but placed from x 0
     * of the spread bitmap.
     */
    private void displayHDLeftBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        } else if (pageNo > mState.mPageCount) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {
            BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
            if (drawable == null) {
                bitmap.recycle();
                return;
            }
            Bitmap modify = drawable.getBitmap();
            if (modify == null) {
                bitmap.recycle();
                return;
            }
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            Canvas canv = new Canvas(modify);
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);

            float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
            float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());

            float x = (verDivNo - 1) * hdWidth;
            float y = (horDivNo - 1) * hdHeight;
            float newX = x * currentHdScale;
            float newY = y * currentHdScale;
            float newRight = (oldBitmapW + x) * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;

            Rect newRect = new Rect((int) newX, (int) newY, (int) newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);
            if (mLeftPenBitmap != null) {
                float mm = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();

                Rect srcRect = new Rect((int) (newX / mm), (int) (newY / mm), (int) (newRight / mm),
                        (int) (newBottom / mm));
                canv.drawBitmap(mLeftPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    /**
     * Current-page HD tile for single-page mode; verDivNo 3 and horDivNo 2 with 512-pixel
     * divisions draw at (512, 256).
     */
    private void displayHDCurrentBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {
            Bitmap modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap();
            if (modify == null) {
                bitmap.recycle();
                return;
            }
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);

            Canvas canv = new Canvas(modify);
            float hdWidth = Float.parseFloat(mState.mHDBook.getDivW());
            float hdHeight = Float.parseFloat(mState.mHDBook.getDivH());

            float x = (verDivNo - 1) * hdWidth;
            float y = (horDivNo - 1) * hdHeight;
            float newX = x * currentHdScale;
            float newY = y * currentHdScale;
            float newRight = (oldBitmapW + x) * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;

            Rect newRect = new Rect((int) newX, (int) newY, (int) newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);
            if (mCurrentPenBitmap != null) {
                float mm = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();

                Rect srcRect = new Rect((int) (newX / mm), (int) (newY / mm), (int) (newRight / mm), (int) (newBottom / mm));
                canv.drawBitmap(mCurrentPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageDrawable(null);
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, int type) {
        mSlidePage = (SlidePageView) this.findViewById(AppInfo.getIdIdentifier("current_view"));
        if (bitmap == null) {
            return;
        } else if (!isDetailPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }
        float currentHdScale = 1;
        if (mState.isHasHDBook()) {
            currentHdScale = mState.getBookWf() * mState.mPageSize / (mState.mBook.getW() * 3.0F);
        }
        if (type == 1) {
            displayDetailCurrentBitmap(bitmap, pageNo, verDivNo, horDivNo, currentHdScale);
        } else if (type == 8) {
            displayDetailLeftBitmap(bitmap, pageNo, verDivNo, horDivNo, currentHdScale);
        } else if (type == 16) {
            displayDetailRightBitmap(bitmap, pageNo, verDivNo, horDivNo, currentHdScale);
        }

    }

    /**
     * Right-page detail tile, with the column from verDivNo and the row from horDivNo, offset by
     * pit; newX is truncated to int before the right edge is added to it.
     */
    private void displayDetailRightBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        } else if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {
            BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
            if (drawable == null) {
                bitmap.recycle();
                return;
            }
            Bitmap modify = drawable.getBitmap();
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            Canvas canv = new Canvas(modify);
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);

            int wid = mState.getBookDivWi();
            int hig = mState.getBookDivHi();
            int pit = modify.getWidth() / 2;
            float y = (horDivNo - 1) * hig;
            int newX = (int) (((verDivNo - 1) * wid) * currentHdScale) + pit;
            int newRight = (int) (oldBitmapW * currentHdScale) + newX;
            float newY = y * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;
            Rect newRect = new Rect(newX, (int) newY, newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);
            if (mRightPenBitmap != null) {
                float mm;
                if (mState.isHasHDBook()) {
                    mm = mState.getBookWf() * mState.mPageSize / mRightPenBitmap.getWidth();
                } else {
                    mm = (mState.mBook.getW() * 3.0F) / mRightPenBitmap.getWidth();
                }
                Rect srcRect = new Rect((int) ((newX - pit) / mm), (int) (newY / mm), (int) ((newRight - pit) / mm),
                        (int) (newBottom / mm));
                canv.drawBitmap(mRightPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    /**
     * Left-page detail tile placed from x 0 of the spread bitmap.
     */
    private void displayDetailLeftBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        } else if (pageNo > mState.mPageCount) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {

            BitmapDrawable drawable = (BitmapDrawable) mSlidePage.getDrawable();
            if (drawable == null) {
                bitmap.recycle();
                return;
            }
            Bitmap modify = drawable.getBitmap();
            if (modify == null) {
                bitmap.recycle();
                return;
            }
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            Canvas canv = new Canvas(modify);
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);
            float x = (verDivNo - 1) * mState.getBookDivWi();
            float y = (horDivNo - 1) * mState.getBookDivHi();
            float newX = x * currentHdScale;
            float newY = y * currentHdScale;
            float newRight = (oldBitmapW + x) * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;
            Rect newRect = new Rect((int) newX, (int) newY, (int) newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);
            if (mLeftPenBitmap != null) {
                float mm;
                if (mState.isHasHDBook()) {
                    mm = mState.getBookWf() * mState.mPageSize / mLeftPenBitmap.getWidth();
                } else {
                    mm = (mState.mBook.getW() * 3.0F) / mLeftPenBitmap.getWidth();
                }
                Rect srcRect = new Rect((int) (newX / mm), (int) (newY / mm), (int) (newRight / mm), (int) (newBottom / mm));
                canv.drawBitmap(mLeftPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    /**
     * Current-page detail tile; with a division size of 256 and scale 1, verDivNo 2 and horDivNo 2
     * draw at (256, 256).
     */
    private void displayDetailCurrentBitmap(Bitmap bitmap, int pageNo, int verDivNo, int horDivNo, float currentHdScale) {
        if (pageNo != mState.getCurrentPageNo() || (mState.isLandscape() && mState.mIsSpread)) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() == null) {
            bitmap.recycle();
            return;
        } else if (mSlidePage.getDrawable() != null) {
            Bitmap modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap();
            if (modify == null) {
                bitmap.recycle();
                return;
            }
            if (!modify.isMutable()) {
                modify = ((BitmapDrawable) mSlidePage.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
            }
            int oldBitmapW = bitmap.getWidth();
            int oldBitmapH = bitmap.getHeight();
            Rect oldRect = new Rect(0, 0, oldBitmapW, oldBitmapH);
            Canvas canv = new Canvas(modify);

            float x = (verDivNo - 1) * mState.getBookDivWi();
            float y = (horDivNo - 1) * mState.getBookDivHi();
            float newX = x * currentHdScale;
            float newY = y * currentHdScale;
            float newRight = (oldBitmapW + x) * currentHdScale;
            float newBottom = (oldBitmapH + y) * currentHdScale;

            Rect newRect = new Rect((int) newX, (int) newY, (int) newRight, (int) newBottom);
            canv.drawBitmap(bitmap, oldRect, newRect, null);

            if (mCurrentPenBitmap != null) {
                float mm;
                if (mState.isHasHDBook()) {
                    mm = mState.getBookWf() * mState.mPageSize / mCurrentPenBitmap.getWidth();
                } else {
                    mm = (mState.mBook.getW() * 3.0F) / mCurrentPenBitmap.getWidth();
                }
                Rect srcRect = new Rect((int) (newX / mm), (int) (newY / mm), (int) (newRight / mm), (int) (newBottom / mm));
                canv.drawBitmap(mCurrentPenBitmap, srcRect, newRect, null);
            }
            bitmap.recycle();
            mSlidePage.setImageDrawable(null);
            mSlidePage.setImageBitmap(modify);
            mSlidePage.invalidate();
        }
    }

    /**
     * Finishes a turn on the UI thread once the animations have ended, rebuilding the page view
     * and helpers around the new page.
     */
    private class SlidePageHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b=msg.getData();
            boolean isToR=b.getBoolean("isToRight",false);
            int nPageNo=b.getInt("nextPageNo");
            // mDisplayId is set to one less than the target page before the message type is
            // checked.
            mState.mDisplayId=nPageNo-1;
            int courceX=b.getInt("source");

            if(msg.what == SET_CURRENT_VIEW && nPageNo == b.getInt("nextPageNo", 0)){
                // The request flags are reset so the new page can request its detail or HD tiles.
                mState.mHasGetDetailBitmap=false;
                mState.mHasGetHDBitmap=false;
                mState.mHasGetCommonBitmap=false;
                mState.mHasGetCommonLeftBitmap=false;
                mState.mHasGetCommonRightBitmap=false;
                mPageLinkAreasView.getPageLink(nPageNo);
                mTextHighLightAreasView.getTextHighLight(nPageNo);
                turnerView.setVisibility(View.GONE);
                mPreviousPageView.setVisibility(View.GONE);
                nextView.setVisibility(View.GONE);
                turnerView.clearAnimation();
                mPreviousPageView.clearAnimation();
                nextView.clearAnimation();
                // At minimum scale the position saved and clamped in turnPage is restored on both
                // the view's image matrix and its mMatrix field.
                if(mState.isMinScale()){
                    mSlidePage.setImageMatrix(mSavedMatrix);
                    mSlidePage.mMatrix.set(mSavedMatrix);
                }else{
                    if(isToR){
                        Matrix tvMatrix=mPreviousPageView.getImageMatrix();
                        // && binds tighter than ||, so this reads: previous view shifted right, or
                        // (page wider than the display and landscape no-spread).
                        if(MatrixUtil.getTransX(tvMatrix)>0 || mState.mDisplayInfo.getWidthPixels()<(mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize)&&mState.isNoSpread() && mState.isLandscape()){
                            int onerScVX=MatrixUtil.getTransX(tvMatrix);
                            Matrix ivMatrix=mSlidePage.getImageMatrix();
                            int ivScVX=MatrixUtil.getTransX(ivMatrix);
                            int onerScVY=MatrixUtil.getTransY(tvMatrix);
                            int ivScVY=MatrixUtil.getTransY(ivMatrix);
                            if(mState.isNoSpread()&&mState.isLandscape()){
                                // Landscape no-spread copies both offsets from the previous view,
                                // so 200 there and -50 here move the page by 250 to 200; other
                                // modes only add the previous view's x.
                                ivMatrix.postTranslate(onerScVX-ivScVX,onerScVY-ivScVY );
                            }else{
                                ivMatrix.postTranslate(onerScVX,0);
                            }
                            mSlidePage.setImageMatrix(ivMatrix);
                            mSlidePage.mMatrix.set(ivMatrix);
                        }
                    }else{
                        Matrix ivMatrix=mSlidePage.getImageMatrix();
                        if(MatrixUtil.getTransX(ivMatrix)>0 || mState.mDisplayInfo.getWidthPixels()<(mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize)&&mState.isNoSpread() && mState.isLandscape()){
                            int ivScVX=MatrixUtil.getTransX(ivMatrix);
                            Matrix nvMatrix=nextView.getImageMatrix();
                            int nvScVX=MatrixUtil.getTransX(nvMatrix);
                            int nvScVY=MatrixUtil.getTransY(nvMatrix);
                            int ivScVY=MatrixUtil.getTransY(ivMatrix);
                            if(mState.isNoSpread()&&mState.isLandscape()){
                                // Forward direction: the page moves to nextView's x and y in
                                // landscape no-spread, or back to x 0 otherwise.
                                ivMatrix.postTranslate(-(ivScVX-nvScVX),nvScVY-ivScVY);
                            }else{
                                ivMatrix.postTranslate(-ivScVX,0);
                            }
                            mSlidePage.setImageMatrix(ivMatrix);
                            mSlidePage.mMatrix.set(ivMatrix);
                        }
                    }
                }
                // The outgoing copy in turnerView becomes the neighbour on the side just left, so
                // the page just left is already in place as that neighbour.
                if(isToR){
                    nextView.setImageDrawable(turnerView.getDrawable());
                }else{
                    mPreviousPageView.setImageDrawable(turnerView.getDrawable());
                }

                if (mState.isPortrait() || mState.isNoSpread()) { // 1ページ
                    Bitmap bitmap = mState.getPageBitmapByPageNo(nPageNo);
                    int currentPageWi = mState.getBookStandardWi();
                    int currentPageHi = mState.getBookStandardHi();
                    Bitmap chargeBmp = Bitmap.createScaledBitmap(bitmap, currentPageWi, currentPageHi, false);
                    turnerView.setImageBitmap(chargeBmp);
                    mSlidePage.setImageBitmap(bitmap);
                } else if (mState.isLandscape()) { // 2ページ
                    // An OutOfMemoryError while building the spread is printed, and neither view
                    // gets a new bitmap in that case.
                    try {
                        Bitmap bitmap = getSpreadPageBitmap(nPageNo);
                        int currentPageWi = 2 * mState.getBookStandardWi();
                        int currentPageHi = mState.getBookStandardHi();
                        Bitmap loDPI, capDPI;
                        loDPI = bitmap;
                        capDPI = Bitmap.createScaledBitmap(loDPI, currentPageWi, currentPageHi, false);
                        turnerView.setImageBitmap(capDPI);
                        mSlidePage.setImageBitmap(loDPI);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                // The neighbour on the far side is reloaded for the new page.
                if(isToR){
                    mPreviousPageView.setImageBitmap(getLeftPageBitmap());
                }else{
                    nextView.setImageBitmap(getRightPageBitmap());
                }
                // The base-class turnPage runs after the views are rebuilt, then movies,
                // navigation and menu are updated.
                turnPageOfSuper(nPageNo,courceX);
                mMovieAreasView.showPageMovies(nPageNo);
                mMovieAreasView.displayMovie(nPageNo);
                mMovieAreasView.changePageMovieScale();
                mSlidePage.setVisibility(View.VISIBLE);
                updateNavigation();
                setUpMenu();
                // Turning is re-enabled last, after every view is in place.
                mState.mSlideTurnable = true;
                mState.mIsTurning = false;
                mState.mIsTurningPage = false;
            }
        }
    }
}
