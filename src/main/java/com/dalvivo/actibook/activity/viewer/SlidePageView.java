/*
 * Handles touch gestures for the slide-style reader view, where pages change by horizontal flings
 * rather than a curl. On release it fetches a sharper bitmap after a zoom, clamps the image
 * matrix, logs the zoom or scroll, and scrolls the link, movie and highlight overlays to the
 * image. keepInsideDisplay computes scroll limits for either a single page or a double-width
 * spread.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

public class SlidePageView extends BaseImageView{

	public SlidePageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public SlidePageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlidePageView(Context context) {
		super(context);
	}
		
	public void onActionPointerUp(MotionEvent event){
		super.onActionPointerUp(event);
	}
	
	public void onActionPointerDown(MotionEvent event){
		super.onActionPointerDown(event);
	}
	
	public void onActionUp(MotionEvent event){
		super.onActionUp(event);
		mIsTrunPageAction = false;
		
		if (isScrollOverX() && isZoomAction == false) {
			onActionUpWhileScrollOverX();
		} 
		
		// A sharper bitmap is requested only while no page is turning. The HD bitmap is used when
		// the book has one, otherwise the detail bitmap, and only once the common bitmap of the
		// current page is downloaded.
		if (!mState.isMinScale() && !mState.mIsTurningPage && isZoomAction) {
			if (mState.isHasHDBook() && !mState.mHasGetHDBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			} else {
				if (!mState.isHasHDBook() && !mState.mHasGetDetailBitmap && mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
					mViewer.getDetailBitmap(mState.getCurrentPageNo());
				}
			}
		}
		// At minimum scale the matrix is clamped only when slide turning is enabled.
		if(mState.mSlideTurnable || !mState.isMinScale()){
			keepInsideDisplay(MatrixUtil.getScale(mMatrix));
			setImageMatrix(mMatrix);
		}
		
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
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}
	
	public void onActionDown(MotionEvent event){
		super.onActionDown(event);
	}
	
	public void onActionMove(MotionEvent event){
		super.onActionMove(event);
	}
	
	public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
		float x1 = event1.getX();
		float x2 = event2.getX();
		
		// A fling turns pages at minimum scale in portrait or in a spread. It also turns them when
		// a single landscape page fits the display in either dimension, since !(a < b) means the
		// display is at least the scaled page size.
		if((mState.isMinScale() && (!mState.isLandscape() || mState.mIsSpread)) || ((!(mState.mDisplayInfo.getHeightPixels() < mState.getBookHf() * getCurrentScale() * mState.mPageSize) 
				|| !(mState.mDisplayInfo.getWidthPixels() < mState.getBookWf() * getCurrentScale() * mState.mPageSize)) && !mState.mIsSpread && mState.isLandscape())){
			int offset = 200;
			// On a single landscape page, a fling shorter than 200 px horizontally is ignored; a
			// longer one first clamps the matrix.
			if(mState.isNoSpread() && mState.isLandscape()) {
				if (Math.abs(x2 - x1) < offset) {
					return false;
				}
				keepInsideDisplay(MatrixUtil.getScale(mMatrix));
				setImageMatrix(mMatrix);
			}
			
			// A finger moving left calls turnPageCourseLeft and one moving right calls
			// turnPageCourseRight. Equal X positions or an active zoom turn nothing, and the
			// method returns false in every case.
			if ((x1 > x2) && !isZoomAction) {
				mViewer.turnPageCourseLeft();
			} else if ((x1 < x2) && !isZoomAction) {
				mViewer.turnPageCourseRight();
			} 
		}
		return false;
	}
	
	/**
	 * The width doubles in a landscape spread because two pages sit side by side. For example, a
	 * book width of 600 at page size 1 is clamped against 1200.
	 */
	public void keepInsideDisplay(float scale, Matrix matrix) {
		float wf = mState.getBookWf() * mState.mPageSize;
		float hf = mState.getBookHf() * mState.mPageSize;
		if (mState.isLandscape() && mState.mIsSpread) wf *= 2;
		boolean isImageWidthLargerThanDisplayWidth = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, wf, scale);
		boolean isImageHeightLargerThanDisplayHeight = PenUtil.isImageHeightLargerThanDisplayHeight(mState.mDisplayInfo, hf, scale);
		float maxXScoll = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, wf, scale);
		float maxYScoll = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, hf, scale);
	    ViewerUtil.keepInsideDisplay(matrix, maxYScoll, maxXScoll, isImageWidthLargerThanDisplayWidth, isImageHeightLargerThanDisplayHeight, isMinScale());
		
	}
}
