/*
 * Handles touch gestures for the page-curl reader view. A drag records its direction, and once it
 * moves more than 40 px from the last sample it marks a page turn in progress. On release the code
 * either drops the curl, undoes a back-page turn, or asks the PageTurner to animate the curl to
 * completion. When zoomed on a single landscape page, a long horizontal drag turns pages instead.
 * Afterwards the matrix is clamped, a sharper bitmap may be fetched, and the link, movie and
 * highlight overlays are scrolled to match. mCourse, mIsTurnPage and preX are written during down
 * and move and read on release.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;

public class RichPageView extends BaseImageView{

	private RichViewerActivity mRichViewer;
	private PageTurner mPageTurner;
	private boolean mIsTurnPage;
	private float preX = 0, preNoSpreadX = 0;
	public static final int CORNER_BOTTOM_LEFT = 0;
	public static final int CORNER_BOTTOM_RIGHT = 1;
	public static final int CORNER_TOP_LEFT = 2;
	public static final int CORNER_TOP_RIGHT = 3;
	/**
	 * Uses the same values as CORNER_BOTTOM_LEFT (0) and CORNER_BOTTOM_RIGHT (1), and onActionUp
	 * compares it against those constants.
	 */
	private int mCourse = 0;// 0 means moving right, 1 means moving left.
	public interface Callback {void onDrawBackground(Canvas canvas);
		void onDrawBackPage(Canvas canvas);
		void onPageTurnFinished(Canvas canvas);
	}
	
	public RichPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public RichPageView(Context context) {
		super(context);
	}
	
	public void setRichViewer(RichViewerActivity richViewer) {
		this.mRichViewer = richViewer;
	}
	
	PageTurner getPageTurner() {
		return mPageTurner;
	}
	
	void setPageTurner(PageTurner pageTurner) {
		this.mPageTurner = pageTurner;
	}
	
	public void onActionPointerUp(MotionEvent event){
		super.onActionPointerUp(event);
	}

	public void onActionPointerDown(MotionEvent event){
		super.onActionPointerDown(event);
		// A second finger going down aborts any curl in progress.
		if (mPageTurner != null) {
			mPageTurner.cancelPageTurn();
		}
	}
	
	/**
	 * Completes a curl toward a corner. A curl toward the forward side (bottom-left when reading
	 * to the right, bottom-right otherwise) advances the page and updates the bookmark and
	 * tracking. Any other curl steps back a page only if a back-page turn was under way, then
	 * refreshes movies, links and tracking. The back-page flag is cleared at the end in every
	 * case.
	 */
	void onActionUpWhileTurningPages(int direction) {
		mState.mMode = 0;
		mPageTurner.cancelPageTurn();
		mIsTrunPageAction = true;
		if ((mState.isToRight() && direction == CORNER_BOTTOM_LEFT) || (!mState.isToRight() && direction == CORNER_BOTTOM_RIGHT)) {
			mState.displayNextPage();
			mRichViewer.setPage(mState.getCurrentPageNo());
			if (mState.isBookmarked()) {
				mRichViewer.showBookmark(400);
			}
			// Page-view tracking is skipped when the forward move finishes a back-page curl.
			if (!mState.mBackPage) {
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());
			}
		} else {
			if (mState.mBackPage) {
				mState.displayPreviousPage();
				if (mState.isBookmarked()) {
					mRichViewer.showBookmark(400);
				} else {
					mRichViewer.mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
					mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				}
				mRichViewer.mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo(), true);
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());
			}
		}
		mState.mBackPage = false;
	}

	public void onActionUp(MotionEvent event){
		super.onActionUp(event);
		mIsTrunPageAction = false;
		// Single taps skip all curl handling, so only real drags reach the three cases below.
		if (!mState.mIsSingleTap) {
			// A drag against the forward direction with no back page drops the curl and shows the
			// current page's movies again.
			if ((mState.isToRight() && !mState.mBackPage && mCourse == CORNER_BOTTOM_RIGHT)
					|| (!mState.isToRight() && !mState.mBackPage && mCourse == CORNER_BOTTOM_LEFT)) {
				mPageTurner.cancelPageTurn();
				mRichViewer.mMovieAreasView.showPageMovies(mState.getCurrentPageNo());
				mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
			} 
			else if ((mState.isToRight() && mState.mBackPage && (mCourse == CORNER_BOTTOM_LEFT || !mIsTurnPage)) 
					|| (!mState.isToRight() && mState.mBackPage && (mCourse == CORNER_BOTTOM_RIGHT || !mIsTurnPage))) {
				mState.displayNextPage();
				mState.mBackPage = false;
				mRichViewer.setPage(mState.getCurrentPageNo());
				mRichViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
				mRichViewer.trackTurnPageEvent(mState.getCurrentPageNo());
				mPageTurner.cancelPageTurn();
			} 
			else if (mState.mIsTurningPage && mState.isMinScale()){
				int timer = 500;
				if ((event.getX() - mStartPoint.x) > 0f) {//Quick back page turning time
					if(mState.isLandscape() && mState.mIsSpread && !mState.isToRight()){
						timer = 800;//Quick spread page turning time
					}
					mPageTurner.startAutoScroll(timer, CORNER_BOTTOM_LEFT, event);
				} else {//Quick turning page
					if(mState.isLandscape() && mState.mIsSpread && mState.isToRight()){
						timer = 800;//Quick spread page turning time
					}
					mPageTurner.startAutoScroll(timer, CORNER_BOTTOM_RIGHT, event);
				}
			}
			mIsTurnPage = false;
		}
		
		// Here !(a < b) means the display is at least as large as the scaled page in that
		// dimension. If either dimension fits while zoomed on a single landscape page and no zoom
		// gesture ran, the drag is checked as a page turn.
		if (!mState.isMinScale() && (!(mState.mDisplayInfo.getHeightPixels() < mState.getBookHf() * mState.getCurrentScale() * mState.mPageSize) || !(mState.mDisplayInfo.getWidthPixels() < mState.getBookWf() * getCurrentScale() * mState.mPageSize)) &&
				mState.isNoSpread() && mState.isLandscape() && 
				!isZoomAction) {
			onActionUpWhileOnSpread();
		} else if (isScrollOverX() && isZoomAction == false) {
			onActionUpWhileScrollOverX();
		}
		
		// After a zoom, a sharper image of the current page is requested once. The HD bitmap is
		// used when the book has one, otherwise the detail bitmap, and only after the common
		// bitmap is downloaded.
		if (!mState.isMinScale() && !mIsTrunPageAction && isZoomAction) {
			if (mState.isHasHDBook() && !mState.mHasGetHDBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			} else {
				if (!mState.isHasHDBook() && !mState.mHasGetDetailBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
					mViewer.getDetailBitmap(mState.getCurrentPageNo());
				}
			}
		}
		
		// The image is clamped to the display before the matrix is applied.
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);
		// Gestures with mActionCount of 2 are not logged, and drags of 5 px or less are not logged
		// as scrolls.
		if (!(mActionCount==2)) {
			if(isZoomAction) {// Logger zoom in when it finished.
				trackZoomInEvent();
				if(!(MatrixUtil.getScale(mMatrix) < MatrixUtil.getScale(mSavedMatrix))) {
					if(!(MatrixUtil.getScale(mMatrix) > MatrixUtil.getScale(mSavedMatrix))) {
						// Wheter log when = or - ?
					}
				}
			} 
			else {// Logger scroll when it finished.
				if(mDragDistance > 5f){
					trackZoomInMovingEvent();
				}
			}
		}
		
		// The overlays follow the final image position.
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}

	public void onActionDown(MotionEvent event){
		// Both values start at the touch-down X. preX then advances in steps while preNoSpreadX
		// stays fixed, so their difference measures the whole drag.
		preX = event.getX();
		preNoSpreadX = event.getX();
		super.onActionDown(event);
	}
	
	public void onActionMove(MotionEvent event){
		super.onActionMove(event);
		
		if (!mIsTurnPage) {
			if(event.getX() > mStartPoint.x ){
				mCourse  = CORNER_BOTTOM_LEFT;
			} else {
				mCourse  = CORNER_BOTTOM_RIGHT;
			}
		}
		
		// preX moves only in steps larger than 40 px, so mCourse reflects the latest such step.
		// For example, a touch down at 100 that moves to 150 sets the course to 0 and preX to 150;
		// moving back to 120 changes neither.
		if(Math.abs(event.getX() - this.preX) > 40f){
			if(event.getX() > preX)
			{
				mCourse  = 0;
			}
			else{
				mCourse  = 1;
			}
			preX = event.getX();
			mIsTurnPage = true;
		}
	}

	@Override
	public boolean onDoubleTap(MotionEvent event) {
		return super.onDoubleTap(event);
	}
	
	/**
	 * Restores the saved scroll position, then turns the page when the sampled drag covered more
	 * than 200 px. A rightward drag calls turnPageCourseRight and a leftward one
	 * turnPageCourseLeft, and a turn that returns true sets mIsTrunPageAction.
	 */
	private void onActionUpWhileOnSpread() {
		scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);
		// Swiped from left to right.
		if((preX - preNoSpreadX) > 200f){
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);
			if (mViewer.turnPageCourseRight()) {
				mIsTrunPageAction = true;
			}
		}else{
			if((preNoSpreadX - preX) > 200f){
				keepInsideDisplay(MatrixUtil.getScale(mMatrix));
				setImageMatrix(mMatrix);
				//from right to left
				if (mViewer.turnPageCourseLeft()) {
					mIsTrunPageAction = true;
				}
			}
		}
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}
	
	/**
	 * Flings are ignored in this view; page turns come from the drag and curl handling.
	 */
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		return false;
	}
}
