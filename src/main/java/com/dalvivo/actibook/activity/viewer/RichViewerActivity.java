/*
 * Shows a book's pages in an activity where a page image view sits inside a page-turner container,
 * and turns pages from taps, drags and menu results. showCurrentPage rebuilds the page view with
 * initRichPageView and then fills it with setPage. setPage loads the shown bitmap plus the
 * turner's back page and background, and clears the queued downloads. The download callbacks then
 * paint sharper tiles into the shown bitmap in place, first checking that their page still matches
 * the current one in mState. The lifecycle and gesture handlers share mState with the base class
 * and reset its turning flags and mMode so a half-finished turn is not left behind.
 */
package com.dalvivo.actibook.activity.viewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;

/**
 * Relies on the base class for mState, the gesture detector, the link, movie and highlight overlay
 * views and the pen bitmaps, and overrides its gesture and download callbacks.
 */
public class RichViewerActivity extends BaseViewerActivity {

    /**
     * Set when a second finger lands inside the visible menu bar at the bottom of the screen, so
     * the matching pointer-up is kept from the page view; cleared on that pointer-up.
     */
    private boolean mIsMenuTouch;
    /**
     * The page image view, replaced by initRichPageView each time showCurrentPage runs;
     * getPageTurner() on it reaches the container that draws the turn, which many handlers here
     * use.
     */
    RichPageView mRichPage;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception from the three setup steps is printed and recorded in mIsError instead of
        // ending the activity; the begin, inflate, end order is the same one onNewIntent repeats.
        try {
            beginOnCreate(getIntent());
            initContentView();
            endOnCreate();
        } catch (Exception e) {
            e.printStackTrace();
            mIsError = true;
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Runs the same three creation steps for the new intent, but without the try/catch used in
        // onCreate, so an exception here propagates.
        beginOnCreate(intent);
        initContentView();
        endOnCreate();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When mMode is 2 a gesture is still under way, so a pointer-up is replayed with a null
        // event to let the page view end it before mMode is set back to 0 below.
        if (mState.mMode == 2) {
            mRichPage.onActionPointerUp(null);
        }
        // Clearing the turning flag and cancelling the turner means no partly drawn turn remains
        // when the activity is shown again.
        mState.mIsPageTurning = false;
        if (mRichPage != null && mRichPage.getPageTurner() != null) {
            mRichPage.getPageTurner().cancelPageTurn();
        }
        mState.mMode = 0;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Queued detail and HD downloads are deleted before the new layout is inflated, because
        // their callbacks paint into whatever bitmap mRichPage shows when they arrive.
        beginOnConfigurationChanged();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        mState.mMode = 0;
        mState.mIsPageTurning = false;
        // Cancelling and invalidating the turner removes any partial turn drawn before the
        // configuration change.
        if (mRichPage.getPageTurner() != null) {
            mRichPage.getPageTurner().cancelPageTurn();
            mRichPage.getPageTurner().invalidate();
        }
        initContentView();
        endOnConfigurationChanged();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The turning flag is always cleared, but mMode is reset only when a turner exists.
        mState.mIsPageTurning = false;
        if (mRichPage.getPageTurner() != null) {
            mRichPage.getPageTurner().cancelPageTurn();
            mState.mMode = 0;
        }
    }

    /**
     * The previous view is torn down first: its turner drawables, drawing cache and child views
     * are dropped and its image cleared, then collection is requested, so the old and new page
     * bitmaps are less likely to be held at once. The new view is then given the book size, the
     * base class default scale and the turner found in layout_main, and becomes that turner's only
     * child.
     */
    private void initRichPageView() {
        if (mRichPage != null) {
            mRichPage.getPageTurner().setBackground(null);
            mRichPage.getPageTurner().setBackPage(null);
            mRichPage.getPageTurner().destroyDrawingCache();
            mRichPage.getPageTurner().removeAllViews();
            mRichPage.setImageDrawable(null);
            mRichPage = null;
            System.gc();
        }

        mRichPage = new RichPageView(this);
        mRichPage.init(this, mState.mDisplayInfo, mState.getBookHi(), mState.getBookDivWi());
        mRichPage.setRichViewer(this);
        // The base class derives the default scale from mPageSize; mCurrentPageView lets base code
        // reach this view without knowing its type.
        float DefaultPostScale = super.getDefaultPostScale(mState.mPageSize);
        mRichPage.setDefaultScale(DefaultPostScale);
        mCurrentPageView = mRichPage;
        RelativeLayout pageLayout;
        pageLayout = (RelativeLayout) findViewById(AppInfo.getIdIdentifier("layout_main"));
        // The turner is looked up in the layout set by initContentView, so that layout must
        // already be inflated when this runs.
        mRichPage.setPageTurner((PageTurner) pageLayout.findViewById(AppInfo.getIdIdentifier("PageTurner")));

        mRichPage.getPageTurner().destroyDrawingCache();
        mRichPage.getPageTurner().removeAllViews();
        // Both margins come from the page view's default-size scale, so the turner's margins
        // follow the page size the view will show at minimum zoom.
        float defaultSizePostScale = mRichPage.getDefaultSizePostScale();
        mRichPage.getPageTurner().setMarginWidth(mRichPage.getMarginWidth(defaultSizePostScale));
        mRichPage.getPageTurner().setMarginHeight(mRichPage.getMarginHeight(defaultSizePostScale));
        mRichPage.setScaleType(ImageView.ScaleType.MATRIX);
        // The turner's step range is the display width less both side margins; for example a
        // 1080-pixel display with a 40-pixel margin gives 1000 steps. onScroll caps its steps two
        // pixels below this value.
        mRichPage.getPageTurner().setTimeSteps((int)mState.mDisplayInfo.getWidthPixels()  - mRichPage.getPageTurner().getMarginWidth() * 2);
        // Turn mode is 0 in portrait, 1 for a landscape spread and 2 for single-page landscape; if
        // neither orientation test holds, the turner keeps its current mode.
        if (mState.isPortrait()) {
            mRichPage.getPageTurner().setTurnMode(0);
        }
        else if (mState.isLandscape()) {
            if (mState.mIsSpread) {
                mRichPage.getPageTurner().setTurnMode(1);
            }
            else {
                mRichPage.getPageTurner().setTurnMode(2);
            }
        }
        // Corner 0 is used when isToRight holds and 1 otherwise; the tap and scroll handlers apply
        // the same mapping before each turn.
        if (mState.isToRight()) {
            setCorner(0);
        }
        else {
            setCorner(1);
        }
        // The page is handed to the turner and added as its child before the shadow drawable is
        // created, then given at least the full display size.
        mRichPage.getPageTurner().setPage(mRichPage);
        mRichPage.getPageTurner().addView(mRichPage);
        mRichPage.getPageTurner().createShadowDrawable();
        mRichPage.setMinimumWidth((int) mState.mDisplayInfo.getWidthPixels());
        mRichPage.setMinimumHeight((int) mState.mDisplayInfo.getHeightPixels());
    }

    /**
     * Only portrait and landscape are handled; if neither test holds, no layout is set and the
     * previous content stays.
     */
    private void initContentView() {
        if (mState.isPortrait()) {
            setContentView(AppInfo.getIdentifier("rich_page_portrait", "layout"));
        } else if (mState.isLandscape()) {
            setContentView(AppInfo.getIdentifier("rich_page_landscape", "layout"));
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the turner's back page and background and the shown image so their bitmaps are no
        // longer referenced by the views once the activity is destroyed.
        super.onDestroy();
        if (mRichPage != null) {
            mRichPage.getPageTurner().setBackground(null);
            mRichPage.getPageTurner().setBackPage(null);
            mRichPage.setImageDrawable(null);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Mirrors onPause: the turning flag is cleared and any partial turn cancelled and redrawn,
        // with a null check on both the view and its turner.
        mState.mIsPageTurning = false;
        if (mRichPage != null && mRichPage.getPageTurner() != null) {
            mRichPage.getPageTurner().cancelPageTurn();
            mRichPage.getPageTurner().invalidate();
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // The gesture detector sees each event first; when one of the gesture callbacks below
        // returns true, the raw handling is skipped for that event.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        // Events are swallowed while a turn animation runs or the turner is auto-scrolling, so a
        // finger cannot start a second turn over the first.
        if(mState.mIsTurning || mRichPage.getPageTurner().mIsScrolling){
            return true;
        }
        // After a tap has started a turn at minimum scale, events keep being swallowed until
        // mIsSingleTap is cleared, for example by a double tap or a centre tap.
        if(mState.mIsSingleTap){
            if(mState.isMinScale())
                return true;
        }
        // Masking drops the pointer index bits so second-finger down and up events reach the
        // pointer cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                mRichPage.onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger whose y lies inside the menu bar's height from the bottom marks
                // a menu touch; for example with a 1920-pixel display and a 150-pixel bar, getY(1)
                // above 1770 counts.
                LinearLayout menuBar = (LinearLayout) findViewById(AppInfo.getIdIdentifier("MenuBar"));
                int menuH = menuBar.getHeight();
                if (menuBar.getVisibility() == View.VISIBLE) {
                    if (event.getY(1) > (mState.mDisplayInfo.getHeightPixels() - menuH)) {
                        mIsMenuTouch = true;
                    } else {
                        mRichPage.onActionPointerDown(event);
                    }
                } else {
                    mRichPage.onActionPointerDown(event);
                }
                break;
            // Each move may change the page's scale or position, so link, movie and highlight
            // overlays are rescaled to stay over the page.
            case MotionEvent.ACTION_MOVE:
                mRichPage.onActionMove(event);
                mPageLinkAreasView.changePageLinkScale();
                mMovieAreasView.changePageMovieScale();
                mTextHighLightAreasView.changeTextHighLightScale();
                break;
            case MotionEvent.ACTION_UP:
                // On release the highlights for the current page are fetched again before
                // rescaling, because the gesture may have changed which page is current.
                mRichPage.onActionUp(event);
                mPageLinkAreasView.changePageLinkScale();
                mMovieAreasView.changePageMovieScale();
                mTextHighLightAreasView.getTextHighLight(mState.getCurrentPageNo());
                mTextHighLightAreasView.changeTextHighLightScale();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // A pointer-up that belongs to a menu touch only clears the flag, so the page view
                // never sees an up without its matching down.
                if (mIsMenuTouch) {
                    mIsMenuTouch = false;
                } else {
                    mRichPage.onActionPointerUp(event);
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onDoubleTap(final MotionEvent event) {
        // Clearing the single-tap flag ends the event blocking in onTouchEvent before the double
        // tap is passed to the page view.
        mState.mIsSingleTap = false;
        return mRichPage.onDoubleTap(event);
    }

    /**
     * Tap zones are fractions of the display width: in portrait the outer quarters turn pages, in
     * landscape the outer 35 percent; for example a 1080-pixel portrait width gives left below 270
     * and right above 810.
     */
    @Override
    public boolean onSingleTapConfirmed(final MotionEvent event) {
        int left;
        int right;

        // left turn area
        left = (int) (mState.mDisplayInfo.getWidthPixels() * 0.25);
        if (mState.isLandscape()) {
            left = (int) (mState.mDisplayInfo.getWidthPixels() * 0.35);
        }
        // right turn area
        right = (int) (mState.mDisplayInfo.getWidthPixels() * 0.75);
        if (mState.isLandscape()) {
            right = (int) (mState.mDisplayInfo.getWidthPixels() * 0.65);
        }

        // Page turns by tap are only allowed at minimum scale; when zoomed, only a centre tap has
        // an effect.
        if (mState.isMinScale()) {
            if (event.getX() > right) {
                if (mRichPage.getPageTurner().mIsScrolling) {
                    return false;
                }

                // A right tap is refused while auto-scrolling or when isTurnable(1) fails; the
                // direction passed here is also the one given to startAutoScroll below.
                if (!isTurnable(1)) {
                    return false;
                }
                mState.mIsSingleTap = true;
                if (mState.isToRight()) {
                    mRichPage.getPageTurner().setCorner(0);
                }
                else {
                    mRichPage.getPageTurner().setCorner(1);
                }
                // When isToRight holds, a right tap goes backward: on page 1 with no back page
                // loaded it is ignored, otherwise mBackPage is set, mDisplayId stepped back and
                // the previous page loaded once, so the turner has it to turn.
                if (mState.isToRight()) {
                    if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) {
                        return false;
                    }
                    if (!mState.mBackPage) {
                        mState.mBackPage = true;
                        previousIndex();
                        setPage(mState.getCurrentPageNo());
                    }
                }
                // The turn is placed at the tap x and then finished automatically by the turner;
                // overlays are hidden so they do not float over the turning page.
                mRichPage.getPageTurner().stepPageTurn((int) event.getX());
                mRichPage.getPageTurner().startAutoScroll(800, 1, event);
                mPageLinkAreasView.hidePageLink();
                mMovieAreasView.hidePageMovie();
                mTextHighLightAreasView.hideTextHighLight();
            } else if (event.getX() < left) {
                // Mirror of the right-tap case with direction 0, backward when isToRight does not
                // hold; here the turnable check comes before the scrolling check, and a bookmark
                // is shown when the page just loaded is bookmarked.
                if (!isTurnable(0)) {
                    return false;
                }
                if (mRichPage.getPageTurner().mIsScrolling) {
                    return false;
                }
                mState.mIsSingleTap = true;
                if (mState.isToRight()) {
                    mRichPage.getPageTurner().setCorner(0);
                } else {
                    mRichPage.getPageTurner().setCorner(1);
                }
                if (!mState.isToRight()) {
                    if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) {
                        return false;
                    }

                    if (!mState.mBackPage) {
                        mState.mBackPage = true;
                        previousIndex();
                        setPage(mState.getCurrentPageNo());
                        if (mState.isBookmarked()) {
                            showBookmark(400);
                        }
                    }
                }
                mRichPage.getPageTurner().stepPageTurn((int) event.getX());
                mRichPage.getPageTurner().startAutoScroll(800, 0, event);
                mPageLinkAreasView.hidePageLink();
                mMovieAreasView.hidePageMovie();
                mTextHighLightAreasView.hideTextHighLight();
            } else {
                // A centre tap is not a turn, so the single-tap flag is cleared and the menu and
                // navigation visibility is toggled.
                mState.mIsSingleTap = false;
                // tap center
                if (!mState.mIsVisibleMenu) {
                    mState.mIsVisibleMenu = true;
                } else {
                    mState.mIsVisibleMenu = false;
                }
                displayOrHideMenuAndNavigation();
            }
        }else{
                // When zoomed, taps in the outer zones do nothing, leaving the edges of the page
                // free for panning, while centre taps still toggle the menu.
                if((event.getX() < right)&&(event.getX() > left)){
                    mState.mIsSingleTap = false;
                    // tap center
                    if(!mState.mIsVisibleMenu){
                        mState.mIsVisibleMenu = true;
                    }else{
                        mState.mIsVisibleMenu = false;
                    }
                    displayOrHideMenuAndNavigation();
                }
            }

        // The method returns true for every tap, including ignored zoomed-in side taps, so
        // onTouchEvent stops after the detector for this event.
        mViewerMode = 0;
        return true;

    }

    @Override
    public boolean onDown(final MotionEvent e) {
        // Returning false lets onTouchEvent go on to pass the down event to the page view.
        return false;
    }

    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // Flings are not handled; page turns come only from taps and from onScroll.
        return false;
    }

    @Override
    public void onLongPress(final MotionEvent e) {

    }

    @Override
    public boolean onScroll(final MotionEvent e1, final MotionEvent e2, final float distanceX, final float distanceY) {

        // A drag drives a turn only at minimum scale with mMode equal to 1. Every return here is
        // false, so onTouchEvent still passes the move to the page view.
        if (!mState.isMinScale() || mState.mMode != 1) {
            return false;
        }
        // In single-page landscape, drags that move outside the page's horizontal span, from the
        // matrix x translation to that plus the scaled page width, are ignored unless a turn is
        // already under way.
        if (((e2.getX() < MatrixUtil.getTransX(mState.getCurrentView().mMatrix)) || (e2.getX() > (MatrixUtil.getTransX(mState.getCurrentView().mMatrix) + (mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize))))
                && !mState.mIsSpread && mState.isLandscape() && !mState.mIsTurningPage) {
            return false;
        }

        // mStart keeps the drag's first touch point; getX compares it with half the page view's
        // width to choose how to map x.
        mStart.set(e1.getX(), e1.getY());

        int turnMode;
        // Dragging right means direction 0 and dragging left direction 1, each checked with
        // isTurnable before anything changes.
        if (e2.getX() > e1.getX()) {
            turnMode = 0;
            if (!isTurnable(0)) {
                return false;
            }
        } else {
            turnMode = 1;
            if (!isTurnable(1)) {
                return false;
            }
        }

        // image scrolling state
        if (mRichPage.getPageTurner().mIsScrolling
                || mState.mIsSingleTap) {
            return false;
        }

        // In portrait, a drag starting in the middle third of the usable height sets the turner's
        // mid-move action; with a 1920-pixel display and 120-pixel margin that is between 600 and
        // 1200.
        if (!mState.isLandscape()) {
            if (e1.getY() > getTopTurnArea() && e1.getY() < getBottomTurnArea()) {
                mRichPage.getPageTurner().setMidMoveAction(true);
            } else {
                mRichPage.getPageTurner().setMidMoveAction(false);
            }
        }

        if (mState.isToRight()) {
            mRichPage.getPageTurner().setCorner(0);
        } else {
            mRichPage.getPageTurner().setCorner(1);
        }
        // A drag against the reading direction loads the previous page once, setting mBackPage,
        // then places the turn at the mapped x. Once getX has marked the turn as forward, a later
        // reversal no longer switches to a backward turn.
        if (!mRichPage.getPageTurner().mIsTurnNextPage) {
            if ((mState.isToRight() && turnMode == 1) || (!mState.isToRight() && turnMode == 0)) {
                if (mState.getCurrentPageNo() == 1 && !mState.mBackPage) {
                    mRichPage.getPageTurner().mIsTurnNextPage = false;
                    return false;
                }
                if (!mState.mBackPage) {
                    mState.mBackPage = true;
                    previousIndex();
                    setPage(mState.getCurrentPageNo());
                    mRichPage.getPageTurner().stepPageTurn(getX(e2));
                }
            }
        }

        // In single-page landscape the step is capped at the display width less one margin; steps
        // at or under the cap follow the finger, larger ones are clamped two pixels below it.
        if (mState.isNoSpread() && mState.isLandscape()) {
            if (getX(e2) <= ((int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth())) {
                mRichPage.getPageTurner().stepPageTurn(getX(e2));
                mPageLinkAreasView.hidePageLink();
                mMovieAreasView.hidePageMovie();
                mTextHighLightAreasView.hideTextHighLight();
            } else {
                mRichPage.getPageTurner().stepPageTurn(((int) mState.mDisplayInfo.getWidthPixels() - mRichPage.getPageTurner().getMarginWidth() - 2));
                mPageLinkAreasView.hidePageLink();
                mMovieAreasView.hidePageMovie();
                mTextHighLightAreasView.hideTextHighLight();
            }
        }
        else {
            // Elsewhere the cap is width less both margins less two; for example 1920 with a
            // 100-pixel margin gives 1718, so a finger beyond that holds the turn at 1718.
            if (getX(e2) <= (int) mState.mDisplayInfo.getWidthPixels() - (mRichPage.getPageTurner().getMarginWidth() * 2 + 2)) {
                mRichPage.getPageTurner().stepPageTurn(getX(e2));
                mPageLinkAreasView.hidePageLink();
                mMovieAreasView.hidePageMovie();
                mTextHighLightAreasView.hideTextHighLight();
            } else {
                // Steps only when the turner's current step differs from this cap, so repeated moves
                // past the edge do not redraw.
                if (mRichPage.getPageTurner().getTimeStep() != (((int) mState.mDisplayInfo.getWidthPixels())
                        - mRichPage.getPageTurner().getMarginWidth() * 2 - 2)) {
                    mRichPage.getPageTurner().stepPageTurn(((int) mState.mDisplayInfo.getWidthPixels())
                            - mRichPage.getPageTurner().getMarginWidth() * 2 - 2);
                    mPageLinkAreasView.hidePageLink();
                    mMovieAreasView.hidePageMovie();
                    mTextHighLightAreasView.hideTextHighLight();
                }
            }
        }
        return false;
    }

    /**
     * The top of the middle band is a third of the display height less one margin height.
     */
    private int getTopTurnArea() {
        return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) / 3.f);
    }

    /**
     * The bottom of the middle band is two thirds of the same height; together with getTopTurnArea
     * it splits that height into equal thirds.
     */
    private int getBottomTurnArea() {
        return (int) ((mState.mDisplayInfo.getHeightPixels() - mRichPage.getPageTurner().getMarginHeight()) * 2.f / 3.f);
    }

    @Override
    public void onShowPress(final MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(final MotionEvent e) {
        // Returning false leaves single taps to onSingleTapConfirmed, which the detector only
        // calls once a double tap is ruled out.
        return false;
    }

    @Override
    public void showCurrentPage() {
        // A fresh page view is built before setPage fills it; at minimum scale it is then moved to
        // the default position.
        initRichPageView();
        setPage(mState.getCurrentPageNo());
        mMovieAreasView.displayMovie(mState.getCurrentPageNo());
        if (mState.isMinScale()) {
            mRichPage.moveDefaultSizePosition();
        }
    }

    /**
     * setCorner and getCorner pass straight through to the turner of the current page view, so
     * they need mRichPage to be set.
     */
    public void setCorner(final int corner) {
        mRichPage.getPageTurner().setCorner(corner);
    }

    public int getCorner() {
        return mRichPage.getPageTurner().getCorner();
    }

    /**
     * Maps the finger's x into the turner's step value. The page view's right edge is taken as its
     * width and its half decides which side the drag started on. As a side effect, on any page
     * other than the first and last, and when no back page is loaded, the turn is marked as a
     * forward one.
     */
    public int getX(final MotionEvent e2) {
        int curX = (int) e2.getX();
        final int dx = mRichPage.getRight();
        if (mState.getCurrentPageNo() != 1 && mState.getCurrentPageNo() != mState.mPageCount && !mState.mBackPage) {
            mRichPage.getPageTurner().mIsTurnNextPage = true;
        }
        // When isToRight does not hold, the value is mirrored. Example for a spread with width
        // 1920, margin 100, start x 1500, forward, finger at 1200: no half shift, minus 200 gives
        // 1000, and 1720 minus 1000 returns 720.
        if (!mState.isToRight()) {
            int timeSteps;
            // In single-page landscape the shift is half the scaled page width rather than half
            // the view; with book width 800, page size 1 and scale 1.5 that is 600, and the mirror
            // base is the whole display width.
            if (mState.isNoSpread() && mState.isLandscape()) {
                if ((mStart.x > dx / 2) && mState.mBackPage) {
                    curX = (int) (curX - ((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) / 2);
                }
                if ((mStart.x < dx / 2) && (!mState.mBackPage)) {
                    curX = (int) (((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) / 2 + curX);
                }
                timeSteps = (int) mState.mDisplayInfo.getWidthPixels();
            } else {
                if ((mStart.x > dx / 2) && mState.mBackPage) {
                    curX -= dx / 2;
                }
                if ((mStart.x < dx / 2) && (!mState.mBackPage)) {
                    curX += dx / 2;
                }

                int marginWidth;
                if (((mStart.x < (dx / 2)) && mState.mBackPage)
                        || (mStart.x > (dx / 2)) && !mState.mBackPage) {
                    timeSteps = (int) mState.mDisplayInfo.getWidthPixels()
                            - mRichPage.getPageTurner().getMarginWidth() * 2;
                    marginWidth = mRichPage.getPageTurner().getMarginWidth();
                } else {
                    timeSteps = (int) mState.mDisplayInfo.getWidthPixels()
                            - mRichPage.getPageTurner().getMarginWidth() * 2;
                    marginWidth = mRichPage.getPageTurner().getMarginWidth();
                }
                // Both margins are taken off before mirroring, matching the step range of width
                // less two margins set in initRichPageView.
                curX -= marginWidth * 2;
            }
            return timeSteps - curX;
        }

        // When isToRight holds there is no mirroring; in single-page landscape a backward drag
        // from the left half adds half the scaled page width, a forward drag from the right half
        // subtracts it.
        if (mState.isNoSpread() && mState.isLandscape()) {
            if ((mStart.x < dx / 2) && mState.mBackPage) {
                return (int) (((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) / 2 + curX);
            }
            if ((mStart.x > dx / 2) && (!mState.mBackPage)) {
                return (int) (curX - ((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) / 2);
            }
            return curX;
        }
        // Otherwise the shift is half the view width: with width 1920, a backward drag started at
        // 300 with the finger at 500 returns 1460, and a forward drag from the right half returns
        // x minus 960.
        if ((mStart.x < dx / 2) && mState.mBackPage) {
            return dx / 2 + curX;
        }
        if ((mStart.x > dx / 2) && (!mState.mBackPage)) {
            return curX - dx / 2;
        }
        return curX;
    }

    @Override
    public boolean onDoubleTapEvent(final MotionEvent event) {
        return false;
    }

    /**
     * Routes a downloaded page bitmap by divIndex: 1 replaces the shown image and turner back
     * page, 2 becomes the turner background, 8 and 16 are drawn into the left and right halves of
     * the spread image, and 32 brings no image and only triggers the next request. Bitmaps not
     * used are recycled.
     */
    @Override
    public void bitmapDownloaded(Bitmap bitmap, int pageNo, int divIndex) {
        // While the viewer is stopped, a delivered bitmap is recycled and dropped, except that
        // divIndex 32 still goes on to request sharper tiles.
        if (ViewerState.mIsStopped) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            if (divIndex != 32){
                return;
            }
        }
        // Only divIndex 32 may arrive with a null bitmap; any other null is ignored.
        if (bitmap == null && divIndex != 32) {
            return;
        }

        // The single-page image is used only while its page is still current and the view is
        // portrait or single-page; otherwise it is recycled.
        if (divIndex == 1) {
            if (pageNo != mState.getCurrentPageNo()) {
                bitmap.recycle();
                return;
            }

            if (!mState.isPortrait() && !mState.isNoSpread()) {
                bitmap.recycle();
                return;
            }

            // The bitmap is resized to the book size times mPageSize; for example a 600 by 800
            // book at page size 2 gives 1200 by 1600.
            int width = mState.getBookWi() * mState.mPageSize;
            int heigth = mState.getBookHi() * mState.mPageSize;
            bitmap = mState.changeBitmapSize(bitmap, width, heigth);
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(bitmap);
            // The same bitmap also becomes the turner's back page, so a turn started now shows the
            // new image.
            mRichPage.getPageTurner().setBackPage(new BitmapDrawable(bitmap));
            mRichPage.invalidate();
        }
        else if (divIndex == 2) {
            // A bitmap for the page after the current one becomes the turner background; this
            // branch returns before the download status is recorded.
            if (pageNo != mState.getCurrentPageNo() + 1) {
                bitmap.recycle();
                return;
            }

            if (!mState.isPortrait() && !mState.isNoSpread()) {
                bitmap.recycle();
                return;
            }

            int width = mState.getBookWi() * mState.mPageSize;
            int heigth = mState.getBookHi() * mState.mPageSize;
            bitmap = mState.changeBitmapSize(bitmap, width, heigth);

            mRichPage.getPageTurner().setBackground(new BitmapDrawable(bitmap));
            mRichPage.invalidate();
            return;
        }
        else if (divIndex == 8) {
            // The left half is drawn at the origin of the bitmap already shown, so a right half
            // that arrived first is kept; if nothing is shown yet, the half itself becomes the
            // image.
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo())) {
                // drop bitmap if compare faild.
                bitmap.recycle();
                return;
            }

            int width = mState.getBookWi() * mState.mPageSize;
            int heigth = mState.getBookHi() * mState.mPageSize;
            bitmap = mState.changeBitmapSize(bitmap, width, heigth);
            if (mRichPage.getDrawable() != null) {
                Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
                mRichPage.setImageDrawable(null);
                Canvas canvas = new Canvas(b);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                    mRichPage.setImageBitmap(b);
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            else {
                mRichPage.setImageBitmap(bitmap);
            }
            mRichPage.invalidate();
        }
        else if (divIndex == 16) {
            // The right half is drawn one page width to the right, for example at x 1200 for a
            // 600-wide book at page size 2; if nothing is shown yet it becomes the image on its
            // own.
            if (pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) {
                // drop bitmap if compare faild.
                bitmap.recycle();
                return;
            }

            int width = mState.getBookWi() * mState.mPageSize;
            int heigth = mState.getBookHi() * mState.mPageSize;
            bitmap = mState.changeBitmapSize(bitmap, width, heigth);
            if (mRichPage.getDrawable() != null) {
                Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
                mRichPage.setImageDrawable(null);
                Canvas canvas = new Canvas(b);
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, mState.getBookWi() * mState.mPageSize, 0, null);
                    mRichPage.setImageBitmap(b);
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            else {
                mRichPage.setImageBitmap(bitmap);
            }
            mRichPage.invalidate();
        }
        else if (divIndex == 32) {
            // This branch has no picture to show; it only asks for HD or detail tiles, once per
            // page because of the mHasGet flags that setPage resets.
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (mState.needHDBitmap()) {
                if (!mState.mHasGetHDBitmap) {
                    getHDBitmap(pageNo);
                }
            }
            else {
                if (!mState.mHasGetDetailBitmap) {
                    getDetailBitmap(pageNo);
                }
            }

            return;
        }

        // The download is recorded for the page, and only when isCommonBitmapDownloaded reports
        // the page complete are HD or detail tiles requested, guarded by the same mHasGet flags.
        mState.setCommonBitmapDownloadStatus(pageNo, divIndex);
        if (mState.isCommonBitmapDownloaded(pageNo, divIndex)) {
            if (mState.needHDBitmap()) {
                if (!mState.mHasGetHDBitmap) {
                    getHDBitmap(pageNo);
                }
            }
            else {
                if (!mState.mHasGetDetailBitmap) {
                    getDetailBitmap(pageNo);
                }
            }
        }

        // Overlays are shown for the delivered page number after any branch that did not return
        // early.
        mPageLinkAreasView.displayPageLink(pageNo);
        mMovieAreasView.displayMovie(pageNo);
        mTextHighLightAreasView.displayTextHighLight(pageNo);
    }

    /**
     * Paints one detail tile into the bitmap currently shown. index picks the target: 1 the single
     * current page, 8 the left half of a spread, 16 the right half. divIndex is a 1-based tile
     * number turned into a grid position; tiles that no longer match the current page are
     * recycled.
     */
    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int divIndex, int index) {
        if (bitmap == null) {
            return;
        }
        if (!super.isDetailPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }

        // When an HD book exists, detail coordinates are scaled by the scaled page width over
        // three times the book width; for example 1200 over 1500 gives 0.8. Without an HD book the
        // scale is 1.
        float scale = 1;
        if (mState.isHasHDBook()) {
            scale = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0f);
        }

        if (index == 1) {
            if (pageNo != mState.getCurrentPageNo() || mState.isLandscape() && mState.mIsSpread) {
                bitmap.recycle();
                return;
            }

            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            int book_Wi = mState.getBookDivWi();
            int book_Hi = mState.getBookDivHi();
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            Bitmap temp = b;
            // Drawing needs a mutable bitmap, so an immutable shown bitmap is first copied as
            // RGB_565, and that copy then replaces the view's image.
            if (b.isMutable() == false) {
                temp = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap().copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            // The column comes from the quotient and the row from the remainder, so tiles are
            // numbered down a column first; with mSDDivPerPageArray[1] of 3, divIndex 5 lands at
            // column 1, row 1.
            int x = ((int) ((divIndex - 1) / mState.mSDDivPerPageArray[1])) * book_Wi;
            int y = ((int) ((divIndex - 1) % mState.mSDDivPerPageArray[1])) * book_Hi;
            Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
            canvas.drawBitmap(bitmap, src, dest, null);
            // The matching part of the pen bitmap is drawn over the new tile so pen strokes stay
            // on top; inSampleSize is page width over pen width, so with 1200 and 600 a tile at x
            // 400 reads pen x 200.
            if (mCurrentPenBitmap != null) {
                float inSampleSize = 1;
                if (mState.isHasHDBook()) {
                    inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mCurrentPenBitmap.getWidth();
                } else {
                    inSampleSize = (mState.mBook.getW() * 3.0f) / (float) mCurrentPenBitmap.getWidth();
                }
                src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                        (int) ((x + divBitmapWidth) * scale / inSampleSize),
                        (int) ((y + divBitmapHeight) * scale / inSampleSize));
                canvas.drawBitmap(mCurrentPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
        else if (index == 8) {
            // Left-half tiles are refused in portrait, when the page is no longer the current
            // spread's left page, or when the page number is past the last page.
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            }

            if (pageNo > mState.mPageCount) {
                bitmap.recycle();
                return;
            }
            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            mRichPage.setImageDrawable(null);
            Bitmap temp = b;
            if (b.isMutable() == false) {
                temp = b.copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            int book_Wi = mState.getBookDivWi();
            int book_Hi = mState.getBookDivHi();
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            int x = ((int) ((divIndex - 1) / mState.mSDDivPerPageArray[1])) * book_Wi;
            int y = ((int) ((divIndex - 1) % mState.mSDDivPerPageArray[1])) * book_Hi;
            Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
            canvas.drawBitmap(bitmap, src, dest, null);
            if (mLeftPenBitmap != null) {
                float inSampleSize = 1;
                if (mState.isHasHDBook()) {
                    inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mLeftPenBitmap.getWidth();
                } else {
                    float pen_Wi = mState.mBook.getW() * 3.0f;
                    inSampleSize = pen_Wi / (float) mLeftPenBitmap.getWidth();
                }
                src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                        (int) ((x + divBitmapWidth) * scale / inSampleSize),
                        (int) ((y + divBitmapHeight) * scale / inSampleSize));
                canvas.drawBitmap(mLeftPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
        else if (index == 16) {
            // Right-half tiles are refused in portrait, when the page no longer matches the
            // spread's right page, or when the spread has no right page, shown as page number 0.
            if ((pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) || (mState.isPortrait())) {
                bitmap.recycle();
                return;
            }

            if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
                bitmap.recycle();
                return;
            }
            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            mRichPage.setImageDrawable(null);
            int book_Wi = mState.getBookDivWi();
            int book_Hi = mState.getBookDivHi();
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            Bitmap temp = b;
            if (b.isMutable() == false) {
                temp = b.copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            // The right page starts at half the spread bitmap's width, for example 1200 in a
            // 2400-wide spread; the pen source subtracts that offset again because the pen bitmap
            // holds one page only.
            int leftBitmapWidth = temp.getWidth() / 2;
            int x = ((int) ((divIndex - 1) / mState.mSDDivPerPageArray[1])) * book_Wi;
            int y = ((int) ((divIndex - 1) % mState.mSDDivPerPageArray[1])) * book_Hi;
            int destLeft = (int) (x * scale) + leftBitmapWidth;
            int destRight = (int) (divBitmapWidth * scale) + destLeft;
            Rect dest = new Rect(destLeft, (int) (y * scale), destRight,
                    (int) ((y + divBitmapHeight) * scale));
            canvas.drawBitmap(bitmap, src, dest, null);
            if (mRightPenBitmap != null) {
                float inSampleSize = 1;
                if (mState.isHasHDBook()) {
                    inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mRightPenBitmap.getWidth();
                } else {
                    inSampleSize = (mState.mBook.getW() * 3.0f) / (float) mRightPenBitmap.getWidth();
                }
                src = new Rect((int) ((destLeft - leftBitmapWidth) / inSampleSize), (int) (y * scale / inSampleSize),
                        (int) ((destRight - leftBitmapWidth) / inSampleSize),
                        (int) ((y + divBitmapHeight) * scale / inSampleSize));
                canvas.drawBitmap(mRightPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
    }

    /**
     * Same routing as detailBitmapDownloaded, but tile sizes come from the HD book's divW and divH
     * strings and the grid uses mHDDivPerPageArray; a non-numeric string throws
     * NumberFormatException out of this callback.
     */
    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int divIndex, int index) {
        if (bitmap == null) {
            return;
        }
        if (!super.isHDPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }

        if (index == 1) {
            if (pageNo != mState.getCurrentPageNo() || mState.isLandscape() && mState.mIsSpread) {
                bitmap.recycle();
                return;
            }

            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
            float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            Bitmap temp = b;
            if (b.isMutable() == false) {
                temp = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap().copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            // HD coordinates are halved into the shown bitmap; with divW 512 and
            // mHDDivPerPageArray[1] of 4, divIndex 6 is column 1, so the tile starts at x 512 and
            // is drawn from 256.
            float x = ((int) ((divIndex - 1) / mState.mHDDivPerPageArray[1])) * book_Wi;
            float y = ((int) ((divIndex - 1) % mState.mHDDivPerPageArray[1])) * book_Hi;
            int hdScale = 2;
            Rect dest = new Rect((int) (x / hdScale), (int) (y / hdScale), (int) ((x + divBitmapWidth) / hdScale), (int) ((y + divBitmapHeight) / hdScale));
            canvas.drawBitmap(bitmap, src, dest, null);
            // In the HD path inSampleSize always uses the scaled page width, with no branch for
            // books lacking an HD version.
            if (mCurrentPenBitmap != null) {
                float inSampleSize = 1;
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mCurrentPenBitmap.getWidth();
                src = new Rect((int) (x / hdScale / inSampleSize), (int) (y / hdScale / inSampleSize),
                        (int) ((x + divBitmapWidth) / hdScale / inSampleSize),
                        (int) ((y + divBitmapHeight) / hdScale / inSampleSize));
                canvas.drawBitmap(mCurrentPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
        else if (index == 8) {
            // Same left-half checks as the detail path: not portrait, still the spread's left
            // page, and within the page count.
            if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
                bitmap.recycle();
                return;
            }

            if (pageNo > mState.mPageCount) {
                bitmap.recycle();
                return;
            }
            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            mRichPage.setImageDrawable(null);
            Bitmap temp = b;
            if (b.isMutable() == false) {
                temp = b.copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
            float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            float x = ((int) ((divIndex - 1) / mState.mHDDivPerPageArray[1])) * book_Wi;
            float y = ((int) ((divIndex - 1) % mState.mHDDivPerPageArray[1])) * book_Hi;

            int hdScale = 2;
            Rect dest = new Rect((int) (x / hdScale), (int) (y / hdScale), (int) ((x + divBitmapWidth) / hdScale), (int) ((y + divBitmapHeight) / hdScale));
            canvas.drawBitmap(bitmap, src, dest, null);
            if (mLeftPenBitmap != null) {
                float inSampleSize = 1;
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mLeftPenBitmap.getWidth();
                src = new Rect((int) (x / hdScale / inSampleSize), (int) (y / hdScale / inSampleSize),
                        (int) ((x + divBitmapWidth) / hdScale / inSampleSize),
                        (int) ((y + divBitmapHeight) / hdScale / inSampleSize));
                canvas.drawBitmap(mLeftPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
        else if (index == 16) {
            // Same right-half checks as the detail path; the tile is then offset by half the shown
            // bitmap's width and its halved width gives the right edge.
            if ((pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) || (mState.isPortrait())) {
                bitmap.recycle();
                return;
            }

            if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
                bitmap.recycle();
                return;
            }
            if (mRichPage.getDrawable() == null) {
                bitmap.recycle();
                return;
            }
            Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
            if (b == null) {
                bitmap.recycle();
                return;
            }
            mRichPage.setImageDrawable(null);
            float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
            float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
            int divBitmapWidth = bitmap.getWidth();
            int divBitmapHeight = bitmap.getHeight();
            Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
            Bitmap temp = b;
            if (b.isMutable() == false) {
                temp = b.copy(Config.RGB_565, true);
            }
            Canvas canvas = new Canvas(temp);
            float leftBitmapWidth = temp.getWidth() / 2;
            float x = ((int) ((divIndex - 1) / mState.mHDDivPerPageArray[1])) * book_Wi;
            float y = ((int) ((divIndex - 1) % mState.mHDDivPerPageArray[1])) * book_Hi;
            int hdScale = 2;
            float destLeft = x / hdScale + leftBitmapWidth;
            float destRight = divBitmapWidth / (float) hdScale + destLeft;
            Rect dest = new Rect((int) destLeft, (int) (y / hdScale),
                    (int) destRight, (int) ((y + divBitmapHeight) / hdScale));
            canvas.drawBitmap(bitmap, src, dest, null);
            if (mRightPenBitmap != null) {
                float inSampleSize = 1;
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mRightPenBitmap.getWidth();
                src = new Rect((int) ((destLeft - leftBitmapWidth) / inSampleSize), (int) (y / hdScale / inSampleSize),
                        (int) ((destRight - leftBitmapWidth) / inSampleSize),
                        (int) ((y + divBitmapHeight) / hdScale / inSampleSize));
                canvas.drawBitmap(mRightPenBitmap, src, dest, null);
            }
            bitmap.recycle();
            bitmap = null;
            mRichPage.setImageDrawable(null);
            mRichPage.setImageBitmap(temp);
            mRichPage.invalidate();
        }
    }

    /**
     * Row and column variant of the HD callback: the fixed 0.5 scale matches the halving above,
     * and divIndex 1, 8 and 16 pick the current, left or right target, while any other value draws
     * nothing.
     */
    private void displayHDBitmap(Bitmap bitmap, int pageNo, int row, int col, int divIndex) {
        if (bitmap == null) {
            return;
        }
        if (!super.isHDPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }

        float scale = 0.5f;
        if (divIndex == 1) {
            displayCurrentHDBitmap(bitmap, pageNo, row, col, scale);
        }
        else if (divIndex == 8) {
            displayLeftHDBitmap(bitmap, pageNo, row, col, scale);
        }
        else if (divIndex == 16) {
            displayRightHDBitmap(bitmap, pageNo, row, col, scale);
        }
    }

    /**
     * row multiplies the tile width and col the tile height, both 1-based; with 512-pixel tiles,
     * row 2 and col 3 at scale 0.5 start at x 256 and y 512.
     */
    private void displayCurrentHDBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if (pageNo != mState.getCurrentPageNo() || mState.isLandscape() && mState.mIsSpread) {
            bitmap.recycle();
            return;
        }

        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap().copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
        float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
        float x = (row - 1) * book_Wi;
        float y = (col - 1) * book_Hi;
        Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mCurrentPenBitmap != null) {
            float inSampleSize = 1;
            inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mCurrentPenBitmap.getWidth();
            src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((x + divBitmapWidth) * scale / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mCurrentPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    /**
     * Right-half HD tile: refused unless still the spread's right page and not portrait; drawn
     * offset by half the shown bitmap's width, with the pen source taken back into single-page
     * coordinates.
     */
    private void displayRightHDBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if ((pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) || (mState.isPortrait())) {
            bitmap.recycle();
            return;
        }

        if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
            bitmap.recycle();
            return;
        }
        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        mRichPage.setImageDrawable(null);
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = b.copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
        float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
        float y = (col - 1) * book_Hi;
        float leftBitmapWidth = temp.getWidth() / 2;
        float x = (row - 1) * book_Wi;
        float destLeft = x * scale + leftBitmapWidth;
        float destRight = divBitmapWidth * scale + destLeft;
        Rect dest = new Rect((int) destLeft, (int) (y * scale),
                (int) destRight, (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mRightPenBitmap != null) {
            float inSampleSize = 1;
            inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mRightPenBitmap.getWidth();
            src = new Rect((int) ((destLeft - leftBitmapWidth) / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((destRight - leftBitmapWidth) / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mRightPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    /**
     * Left-half HD tile: refused unless still the spread's left page, within the page count and
     * not portrait; drawn at the halved grid position with the left pen bitmap over it.
     */
    private void displayLeftHDBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        }

        if (pageNo > mState.mPageCount) {
            bitmap.recycle();
            return;
        }
        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        mRichPage.setImageDrawable(null);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = b.copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        float book_Wi = Float.parseFloat(mState.mHDBook.getDivW());
        float book_Hi = Float.parseFloat(mState.mHDBook.getDivH());
        float x = (row - 1) * book_Wi;
        float y = (col - 1) * book_Hi;
        Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mLeftPenBitmap != null) {
            float inSampleSize = 1;
            inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mLeftPenBitmap.getWidth();
            src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((x + divBitmapWidth) * scale / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mLeftPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    @Override
    public void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int row, int col, int index) {
        // Passes the fourth argument on as displayHDBitmap's divIndex, so it takes the same 1, 8
        // and 16 target values.
        displayHDBitmap(bitmap, pageNo, row, col, index);
    }

    /**
     * Row and column variant of the detail callback; it works out the same HD-aware scale once and
     * gives it to the current, left or right painter chosen by index.
     */
    @Override
    public void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int row, int col, int index) {
        if (bitmap == null) {
            return;
        }
        if (!super.isDetailPageBitmapUpdatable(bitmap)) {
            bitmap.recycle();
            return;
        }

        float scale;
        if (mState.isHasHDBook()) {
            scale = (mState.getBookWf() * mState.mPageSize) / (mState.mBook.getW() * 3.0f);
        } else {
            scale = 1;
        }
        if (index == 1) {
            displayDetailCurrentBitmap(bitmap, pageNo, row, col, scale);
        }
        else if (index == 8) {
            displayDetailLeftBitmap(bitmap, pageNo, row, col, scale);
        }
        else if (index == 16) {
            displayDetailRightBitmap(bitmap, pageNo, row, col, scale);
        }
    }

    /**
     * Right-half detail tile: the x position is cast to int before the half-width offset is added,
     * and that offset is subtracted again when reading the right pen bitmap.
     */
    private void displayDetailRightBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if ((pageNo != mState.getSpreadRightPageNo(mState.getCurrentPageNo())) || (mState.isPortrait())) {
            bitmap.recycle();
            return;
        }

        if (mState.getSpreadRightPageNo(mState.getCurrentPageNo()) == 0) {
            bitmap.recycle();
            return;
        }
        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        mRichPage.setImageDrawable(null);
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = b.copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        int leftBitmapWidth = temp.getWidth() / 2;
        float y = (col - 1) * mState.getBookDivHi();
        int destLeft = (int) ((row - 1) * mState.getBookDivWi() * scale) + leftBitmapWidth;
        int destRight = (int) (divBitmapWidth * scale) + destLeft;
        Rect dest = new Rect(destLeft, (int) (y * scale), destRight, (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mRightPenBitmap != null) {
            float inSampleSize = 1;
            if (mState.isHasHDBook()) {
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mRightPenBitmap.getWidth();
            } else {
                inSampleSize = (mState.mBook.getW() * 3.0f) / (float) mRightPenBitmap.getWidth();
            }
            src = new Rect((int) ((destLeft - leftBitmapWidth) / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((destRight - leftBitmapWidth) / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mRightPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    /**
     * Left-half detail tile drawn at its scaled grid position; pen scaling uses the scaled page
     * width with an HD book and three times the book width without.
     */
    private void displayDetailLeftBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if (pageNo != mState.getSpreadLeftPageNo(mState.getCurrentPageNo()) || mState.isPortrait()) {
            bitmap.recycle();
            return;
        }

        if (pageNo > mState.mPageCount) {
            bitmap.recycle();
            return;
        }
        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        mRichPage.setImageDrawable(null);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = b.copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        float x = (row - 1) * mState.getBookDivWi();
        float y = (col - 1) * mState.getBookDivHi();
        Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mLeftPenBitmap != null) {
            float inSampleSize = 1;
            if (mState.isHasHDBook()) {
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mLeftPenBitmap.getWidth();
            } else {
                inSampleSize = (mState.mBook.getW() * 3.0f) / (float) mLeftPenBitmap.getWidth();
            }
            src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((x + divBitmapWidth) * scale / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mLeftPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    /**
     * Current single-page detail tile; refused for a landscape spread or a page that is no longer
     * current, then painted into the shown bitmap, copied first if immutable.
     */
    private void displayDetailCurrentBitmap(Bitmap bitmap, int pageNo, int row, int col, float scale) {
        if (pageNo != mState.getCurrentPageNo() || mState.isLandscape() && mState.mIsSpread) {
            bitmap.recycle();
            return;
        }

        if (mRichPage.getDrawable() == null) {
            bitmap.recycle();
            return;
        }
        Bitmap b = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap();
        if (b == null) {
            bitmap.recycle();
            return;
        }
        int divBitmapWidth = bitmap.getWidth();
        int divBitmapHeight = bitmap.getHeight();
        Rect src = new Rect(0, 0, divBitmapWidth, divBitmapHeight);
        Bitmap temp = b;
        if (b.isMutable() == false) {
            temp = ((BitmapDrawable) mRichPage.getDrawable()).getBitmap().copy(Config.RGB_565, true);
        }
        Canvas canvas = new Canvas(temp);
        float x = (row - 1) * mState.getBookDivWi();
        float y = (col - 1) * mState.getBookDivHi();
        Rect dest = new Rect((int) (x * scale), (int) (y * scale), (int) ((x + divBitmapWidth) * scale), (int) ((y + divBitmapHeight) * scale));
        canvas.drawBitmap(bitmap, src, dest, null);
        if (mCurrentPenBitmap != null) {
            float inSampleSize = 1;
            if (mState.isHasHDBook()) {
                inSampleSize = (mState.getBookWf() * mState.mPageSize) / (float) mCurrentPenBitmap.getWidth();
            } else {
                inSampleSize = (mState.mBook.getW() * 3.0f) / (float) mCurrentPenBitmap.getWidth();
            }
            src = new Rect((int) (x * scale / inSampleSize), (int) (y * scale / inSampleSize),
                    (int) ((x + divBitmapWidth) * scale / inSampleSize),
                    (int) ((y + divBitmapHeight) * scale / inSampleSize));
            canvas.drawBitmap(mCurrentPenBitmap, src, dest, null);
        }
        bitmap.recycle();
        bitmap = null;
        mRichPage.setImageDrawable(null);
        mRichPage.setImageBitmap(temp);
        mRichPage.invalidate();
    }

    @Override
    public void turnPage(int pageNo, int direction) {
        // After the base class turn, pen bitmaps and every queued download are dropped, since
        // their tiles belong to the page being left.
        super.turnPage(pageNo, direction);

        mMovieAreasView.hidePageMovie();

        cleanPaintBitmap();
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        setTurnPageDelayTimer();
        // When not zoomed and not pinching, the turner's background, which setPage filled with the
        // next page, is shown at once while the new page loads.
        if (mState.mZoomLevel == 0 && !mState.mIsNowPinchIn) {
            mRichPage.setImageDrawable(null);
            mRichPage.setImageDrawable(mRichPage.getPageTurner().getPageBackground());
        }
        System.gc();
        if (direction == 1) {
            // When zoomed, the new page is shifted one scaled page width toward the side it slides
            // in from, and setTranslate keeps it inside the display. In single-page landscape it
            // is offset only by the part wider than the screen. Example: 800 * 2 = 1600 against a 1920 screen gives 0.
            if (!mState.isMinScale()) {
                if (mState.isNoSpread() && mState.isLandscape()) {
                    if (mState.mDisplayInfo.getWidthPixels() < (((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()))) {
                        mRichPage.setTranslate(((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) - mState.mDisplayInfo.getWidthPixels(), 0);
                    } else {
                        mRichPage.setTranslate(0, 0);
                    }
                } else {
                    mRichPage.setTranslate(((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()), (((mState.getBookHf() * mState.mPageSize)) * mState.getCurrentScale()));
                }
            }
            mRichPage.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_left_in"), pageNo));

        } else if (direction == 0) {
            // Mirror of the forward case with negative x; for example a 2400-pixel scaled page on
            // a 1920 screen is shifted by minus 480 in single-page landscape.
            if (!mState.isMinScale()) {
                if (mState.isNoSpread() && mState.isLandscape()) {
                    if (mState.mDisplayInfo.getWidthPixels() < (((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()))) {
                        mRichPage.setTranslate(-(((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale()) - mState.mDisplayInfo.getWidthPixels()), 0);
                    } else {
                        mRichPage.setTranslate(0, 0);
                    }
                } else {
                    mRichPage.setTranslate((-1 * ((mState.getBookWf() * mState.mPageSize) * mState.getCurrentScale())),
                            ((mState.getBookHf() * mState.mPageSize) * mState.getCurrentScale()));
                }
            }
            mRichPage.startAnimation(getStartAnimation(this, AppInfo.getAnimIdentifier("push_right_in"), pageNo));
        }
    }

    /**
     * Movie overlays for the new page are shown only when the slide-in animation ends, so they do
     * not appear while the page is still moving.
     */
    private Animation getStartAnimation(Context context, int id, final int pageNo) {
        Animation animation = AnimationUtils.loadAnimation(context, id);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(final Animation animation) {
                mMovieAreasView.displayMovie(pageNo);
            }

            @Override
            public void onAnimationRepeat(final Animation animation) {

            }

            @Override
            public void onAnimationStart(final Animation animation) {

            }
        });
        return animation;
    }

    @Override
    public Boolean turnPageCourseLeft() {
        // The next page is clamped to the page count, and mDisplayId is zero-based, so with 10
        // pages a computed 11 becomes page 10 and mDisplayId 9.
        if (!isTurnable(1)) {
            return false;
        }

        //get current page
        int pageNo;
        pageNo = getNextPageNo(1);
        if (pageNo > mState.mPageCount) {
            pageNo = mState.mPageCount;
        }
        turnPage(pageNo, 1);
        mState.mDisplayId = pageNo - 1;

        mRichPage.setImageDrawable(null);
        setPage(mState.getCurrentPageNo());
        return true;
    }

    @Override
    public Boolean turnPageCourseRight() {
        int pageNo;
        // Unlike the left turn, the next page is computed before the turnable check; it is clamped
        // to at least 1 and stored zero-based in mDisplayId.
        pageNo = getNextPageNo(0);
        if (!isTurnable(0)) {
            return false;
        }
        if (pageNo < 1) {
            pageNo = 1;
        }
        turnPage(pageNo, 0);
        mState.mDisplayId = pageNo - 1;

        mRichPage.setImageDrawable(null);
        setPage(mState.getCurrentPageNo());
        return true;
    }

    /**
     * Type 1 clears the pen bitmaps first; the left and right pages are fetched with 8 and 16 and
     * joined by the base class, whose last argument is false only for type 2.
     */
    Bitmap getSpreadPageBitmap(int pageNo, int type) {
        if (type == 1) {
            cleanPaintBitmap();
        }
        System.gc();
        Bitmap leftPage = getSpreadLeftPageBitmap(pageNo, 8);
        Bitmap rightPage = getSpreadRightPageBitmap(pageNo, 16);
        return super.conflateSpreadLeftAndRightPageBitmap(leftPage, rightPage, type != 2 ? true : false);
    }

    /**
     * Same as getSpreadPageBitmap but joined with the base class's original-spread routine, which
     * also receives the page number.
     */
    Bitmap getSpreadBackgroundPageBitmap(int pageNo, int type) {
        if (type == 1) {
            cleanPaintBitmap();
        }
        System.gc();
        Bitmap leftPage = getSpreadLeftPageBitmap(pageNo, 8);
        Bitmap rightPage = getSpreadRightPageBitmap(pageNo, 16);
        return super.conflateOriginalSpreadLeftAndRightPageBitmap(leftPage, rightPage, pageNo, type != 2 ? true : false);
    }

    /**
     * Loads the page from cache path or URL, resizes it to book size times mPageSize, and draws
     * the page's pen layer onto it; null is returned when resizing yields nothing.
     */
    Bitmap getPageBitmapByPageNo(int pageNo, int type) {
        String urlString = mState.mBookUrl + "1/" + pageNo + ".jpg" + mState.mAuthorString;
        String path = mState.mStorage.getCachePagePath(pageNo);
        Bitmap bitmap = mState.GetPageBitmap(path, urlString, pageNo, type);
        Bitmap b = mState.changeBitmapSize(bitmap, (mState.getBookWi() * mState.mPageSize), (mState.getBookHi() * mState.mPageSize));
        if (b == null) {
            return null;
        }
        Canvas canvas = new Canvas(b);
        mState.margePenBitmapToCanvas(canvas, pageNo);
        return b;
    }

    /**
     * When the left slot of the spread has no page, a black drawable stands in: page number 0 when
     * isToRight does not hold, or past the last page when it does.
     */
    Bitmap getSpreadLeftPageBitmap(int pageNo, int type) {
        String urlString;
        Bitmap bitmap;
        if (!mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) == 0) {
            return BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
        }
        if (mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) > mState.mPageCount) {
            return BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
        }

        urlString = mState.mBookUrl + "1/" + mState.getSpreadLeftPageNo(pageNo) + ".jpg" + mState.mAuthorString;
        // get left page bitmap
        String path = mState.mStorage.getCachePagePath(mState.getSpreadLeftPageNo(pageNo));
        bitmap = mState.GetPageBitmap(path, urlString, mState.getSpreadLeftPageNo(pageNo), type);
        return bitmap;
    }

    /**
     * Mirror of the left lookup: black when the right slot is 0 and isToRight holds, or past the
     * last page when it does not.
     */
    Bitmap getSpreadRightPageBitmap(int pageNo, int type) {
        String urlString;
        Bitmap bitmap;
        if (mState.isToRight() && mState.getSpreadRightPageNo(pageNo) == 0) {
            return BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
        }
        if (!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) > mState.mPageCount) {
            return BitmapFactory.decodeResource(getResources(), AppInfo.getIdentifier("black", "drawable"), mState.mOpt);
        }

        urlString = mState.mBookUrl + "1/" + mState.getSpreadRightPageNo(pageNo) + ".jpg" + mState.mAuthorString;
        // get right page bitmap
        String path = mState.mStorage.getCachePagePath(mState.getSpreadRightPageNo(pageNo));
        bitmap = mState.GetPageBitmap(path, urlString, mState.getSpreadRightPageNo(pageNo), type);
        return bitmap;
    }

    /**
     * The mHasGet flags are reset so the next download callbacks request detail and HD tiles again
     * for this page; old drawables are cleared and queued downloads deleted before anything new is
     * loaded.
     */
    public void setPage(final int pageNo) {
        mState.mHasGetDetailBitmap = false;
        mState.mHasGetHDBitmap = false;
        mState.mHasGetCommonBitmap = false;
        mState.mHasGetCommonLeftBitmap = false;
        mState.mHasGetCommonRightBitmap = false;
        mRichPage.getPageTurner().setBackground(null);
        mRichPage.getPageTurner().setBackPage(null);
        mRichPage.getPageTurner().destroyDrawingCache();
        mRichPage.setImageDrawable(null);
        System.gc();
        mState.mPageBitmapDownloadManager.deleteTasks();
        mState.mDetailPageBitmapDownloadManager.deleteTasks();
        mState.mHDPageBitmapDownloadManager.deleteTasks();
        Bitmap bitmap = null;
        mTextHighLightAreasView.getTextHighLight(pageNo);
        mPageLinkAreasView.getPageLink(pageNo);
        // Movies are opened only for a forward page with no bookmark; highlights are fetched both
        // before and after this step.
        if (!mState.mBackPage && !mState.isBookmarked()) {
            mMovieAreasView.showPageMovies(pageNo);
            mMovieAreasView.displayMovie(pageNo);
        }
        mTextHighLightAreasView.getTextHighLight(pageNo);
        if (mState.isBookmarked()) {
            showBookmark(400);
        }

        // A landscape spread builds the joined spread bitmap, and only at minimum scale prepares
        // the turner's back page and background; an OutOfMemoryError leaves bitmap null, so the
        // view shows nothing.
        if (!mState.isPortrait() && mState.mIsSpread) {
            if (mState.isLandscape()) {// landscapeDoubleViewMode
                try {
                    bitmap = getSpreadPageBitmap(pageNo, 1);
                    if (mState.isMinScale()) {
                        setBackGround(mRichPage, pageNo);
                        setBackPage(mRichPage, pageNo);
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    e.getMessage();
                }
            }
        } else {
            // Single pages take the next page as turner background; at the last page, for example
            // page 20 of 20, the last page is used and turning is disabled.
            bitmap = getPageBitmapByPageNo(pageNo, 1);
            if (pageNo + 1 > mState.mPageCount) {
                mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(mState.mPageCount, 2)));
                mRichPage.getPageTurner().setTurnable(false);
            } else {
                mRichPage.getPageTurner().setBackground(new BitmapDrawable(getOriginalPageBitmapByPageNo(pageNo + 1, 2)));
                mRichPage.getPageTurner().setTurnable(true);
            }
            mRichPage.getPageTurner().setBackPage(new BitmapDrawable(bitmap));
        }
        mRichPage.setImageBitmap(bitmap);
        mRichPage.invalidate();
        // The scrollable height comes from the scaled page height and is passed to the turner for
        // its scrollbar.
        float scale = getScaleByImageView(mRichPage);
        float width = mState.getBookHf() * mState.mPageSize;
        float scrollableAreaHeight = mState.getScrollableAreaHeight(width, scale);

        // Scrollbar
        mRichPage.getPageTurner().setScrollableAreaHeight(scrollableAreaHeight);
        updateNavigation();
        setUpMenu();

        // The shared configuration flag is reset as a string after the page has been laid out.
        AppConstants.ON_CONFIG_CHANGED = "false";
        mPageLinkAreasView.changePageLinkScale();
        mMovieAreasView.changePageMovieScale();
        mTextHighLightAreasView.changeTextHighLightScale();
    }

    /**
     * The back page comes from the spread two pages ahead, its right page when isToRight holds and
     * its left otherwise; past the last page the last page is used.
     */
    private void setBackPage(final RichPageView imgView, final int pageNo) {
        if (mState.isToRight()) {
            if (pageNo + 1 > mState.mPageCount) {
                imgView.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(mState.mPageCount, 16)));
            } else {
                imgView.getPageTurner().setBackPage(new BitmapDrawable(getSpreadRightPageBitmap(pageNo + 2, 16)));
            }
        }
        else {
            if (pageNo + 1 > mState.mPageCount) {
                imgView.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(mState.mPageCount, 16)));
            } else {
                imgView.getPageTurner().setBackPage(new BitmapDrawable(getSpreadLeftPageBitmap(pageNo + 2, 16)));
            }
        }
    }

    /**
     * When the spread's far page already reaches the last page, the background is the last spread
     * and turning is disabled; otherwise the spread two pages ahead is used and turning is
     * enabled.
     */
    private void setBackGround(final RichPageView imgView, final int pageNo) {
        if ((!mState.isToRight() && mState.getSpreadRightPageNo(pageNo) >= mState.mPageCount) ||
                (mState.isToRight() && mState.getSpreadLeftPageNo(pageNo) >= mState.mPageCount)) {
            imgView.getPageTurner().setBackground(
                    new BitmapDrawable(getSpreadBackgroundPageBitmap(mState.mPageCount, 2)));
            mRichPage.getPageTurner().setTurnable(false);
        } else {
            imgView.getPageTurner().setBackground(
                    new BitmapDrawable(getSpreadBackgroundPageBitmap(pageNo + 2, 2)));
            mRichPage.getPageTurner().setTurnable(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.gc();
        // Clearing mIsStopped lets bitmapDownloaded stop discarding deliveries once the child
        // screen has returned.
        ViewerState.mIsStopped = false;
        if (requestCode == 0) {
            switch (resultCode) {
                // Codes 1006 and 1007 only cancel any turn and reload the current page and its
                // movies.
                case 1006:
                case 1007:
                    mRichPage.getPageTurner().cancelPageTurn();
                    setPage(mState.getCurrentPageNo());
                    if (mMovieAreasView != null) {
                        mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                    }
                    break;
                case Activity.RESULT_OK:
                case 1008:
                case 1005:
                    // These codes reset the zoom, reload bookmarks and take the index extra as the
                    // new zero-based mDisplayId, defaulting to 0; they expect a non-null data
                    // intent.
                    mState.mZoomLevel = 0;
                    mState.mIsNowPinchIn = false;
                    pinchOutLevel = 1.0f;
                    mRichPage.setDefaultScaleAndPosition();
                    mState.mBookmarks = bookmarkModel.getBookmarks(mState.mBookId, mState.mBookCsid);
                    mState.mDisplayId = data.getIntExtra("index", 0);
                    transitionToVideoPlayerIfVideoExists(mState.getCurrentPageNo(), - 1);
                    if (resultCode == Activity.RESULT_OK || resultCode == 1008) {
                        trackTurnPageEvent(mState.getCurrentPageNo());
                    }

                    // A bookmarked page shows its bookmark at once, except that 1008 needs the
                    // SearchListClicked extra and 1005 only sets mShowMarks.
                    if (mState.isBookmarked()) {
                        if (resultCode != 1005) {
                            switch (resultCode) {
                                case 1008:
                                    boolean bln = data.getBooleanExtra("SearchListClicked", false);
                                    if (bln) {
                                        showBookmark(400);
                                    }
                                    break;
                                default:
                                    showBookmark(400);
                                    break;
                            }
                        } else {
                            mState.mShowMarks = true;
                        }
                    }
                    if (mMovieAreasView != null) {
                        // When the page differs from mPerPageNo, movies are hidden and music and
                        // media state reset before the new page is loaded.
                        if (mState.mPerPageNo != mState.getCurrentPageNo()) {
                            mMovieAreasView.hidePageMovie();
                            mIsPageLinkMusicPlaying = false;
                            mMusicBar.close();
                            application.getMediaState().reset();
                        }
                    }

                    setPage(mState.getCurrentPageNo());
                    if (mMovieAreasView != null) {
                        mMovieAreasView.displayMovie(mState.getCurrentPageNo());
                    }
                    // In single-page landscape the overlays are also scrolled to match the page
                    // position.
                    if (mState.isLandscape() && !mState.mIsSpread) {
                        mMovieAreasView.scrollPageMovie();
                        mPageLinkAreasView.scrollPageLink();
                        mTextHighLightAreasView.scrollTextHighLight();
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Drops only the turner's background and back page, keeping the shown image.
     */
    void cleanPageBitmap() {
        mRichPage.getPageTurner().setBackground(null);
        mRichPage.getPageTurner().setBackPage(null);
    }

    /**
     * Null-safe version of the same cleanup that also destroys the drawing cache and clears the
     * shown image.
     */
    protected void cleanImage() {
        if (mRichPage != null) {
            if (mRichPage.getPageTurner() != null) {
                mRichPage.getPageTurner().setBackground(null);
                mRichPage.getPageTurner().setBackPage(null);
                mRichPage.getPageTurner().destroyDrawingCache();
            }
            mRichPage.setImageDrawable(null);
        }
    }

    /**
     * Steps back two pages in a landscape spread and one otherwise, never below 0; for example
     * mDisplayId 1 in a spread becomes 0.
     */
    public void previousIndex() {
        if (mState.isLandscape() && mState.mIsSpread)
            mState.mDisplayId = mState.mDisplayId - 2;
        else
            mState.mDisplayId--;

        if (mState.mDisplayId < 0)
            mState.mDisplayId = 0;
    }
}
