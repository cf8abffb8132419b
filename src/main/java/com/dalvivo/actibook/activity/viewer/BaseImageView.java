/*
 * Shows book page images in an ImageView whose transform lives in mMatrix, and turns touch input
 * into drags, pinch zooms, double-tap zoom steps, tap page turns and menu toggles. init must run
 * first, because nearly every method reads the shared viewer state it stores. The gesture handlers
 * are called from outside in touch order. onActionDown and onActionPointerDown snapshot the matrix
 * and set the mode, and onActionMove rebuilds mMatrix from that snapshot plus the finger offset or
 * spacing ratio. The up handlers clamp the scale and may snap back to the default layout. Scale
 * limits come from setDefaultScale, and zoom positions are reported as page fractions to the
 * viewer's log manager.
 */
package com.dalvivo.actibook.activity.viewer;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;
import com.dalvivo.actibook.util.ViewerUtil;

import java.util.ArrayList;

public class BaseImageView extends ImageView {

	/**
	 * Live transform pushed to the view with setImageMatrix. mSavedMatrix is the snapshot taken
	 * when a gesture starts, and each move rebuilds mMatrix from it so the offset is applied once
	 * rather than added up event by event.
	 */
	Matrix mMatrix = new Matrix();
	Matrix mSavedMatrix = new Matrix();
	
	/**
	 * Pixels the image must be dragged past its horizontal limit before onActionUpWhileScrollOverX
	 * turns the page; it is tested as overshoot > 100 on one side and < -100 on the other.
	 */
	static int SCROLL_OVER_SIZE_FOR_TURN_PAGE = 100;
	public static float TURN_PAGE_TAP_RIGHT_AREA_RATE = 0.75f; 	// タップでページをめくる領域(右)
	public static float TURN_PAGE_TAP_LEFT_AREA_RATE = 0.25f; 	// タップでページをめくる領域(左)
	/**
	 * Divisor used by getMoveDistanceWhileScrollOver to damp drags beyond the edge.
	 */
	static float SCROLL_OVER_TRANSFERS_REDUCTION = 1.5f;

	/**
	 * Shared with the viewer activity and assigned in init.
	 */
	ViewerState mState;
	/**
	 * Finger position at onActionDown; drag offsets in onActionMove are measured from it.
	 */
	PointF mStartPoint = new PointF();
	/**
	 * Midpoint of the two fingers at pinch start, also used as the pivot when the scale is clamped
	 * or reset.
	 */
	PointF mMidPoint = new PointF();

	public BaseViewerActivity mViewer;

	/**
	 * Finger spacing at pinch start; the pinch scale is the current spacing divided by this.
	 */
	float mOldDistance;
	/**
	 * Matrix scale recorded by setDefaultScale as the fit scale; mMaxScale is that times the
	 * largest allowed magnification.
	 */
	float mMinScale;
	float mMaxScale;
	
	/**
	 * Zoom point as fractions of the page width [0] and height [1], filled by
	 * calculateInfoInZoomAction and read by trackZoomInEvent.
	 */
	float[] mRateInZoomAction = {0.0f, 0.0f};
	int mPageNoInZoomAction = 0;
	
	/**
	 * Reset to 1 by onActionDown and raised by each later handler, so it counts the events of the
	 * current gesture.
	 */
	protected int mActionCount = 0;
	protected boolean isZoomAction = false;
	/**
	 * Reset to 0 on each touch down, so it reflects only the current drag; offsets of 30 and 40
	 * give 50.
	 */
	protected float mDragDistance = 0;	// ドラッグ移動量

	/**
	 * Set when a release past the horizontal limit has slid the image by a page width in
	 * onActionUpWhileScrollOverX.
	 */
	public boolean mIsTrunPageAction = false; // ページめくりフラグ
	
	public BaseImageView(Context ctx) {
		super(ctx);
	}

	public BaseImageView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
	}

	public BaseImageView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
	}
	
	/**
	 * Binds the view to its viewer and the shared state, and stores the display info in that
	 * state. The MATRIX scale type is needed, or ImageView ignores the matrix passed to
	 * setImageMatrix.
	 */
	public void init(BaseViewerActivity viewer, DisplayInfo displayInfo, int rgn, int dgn) {		
		this.mViewer = viewer;
		this.mState = this.mViewer.mState;
		this.mState.mDisplayInfo = displayInfo;

		setScaleType(ScaleType.MATRIX);
	}
	
	/**
	 * Keeps the current scale and moves the translation to exactly the default margins. Posting
	 * minus the current offset plus the margin sets the new offset to the margin: offset 30 and
	 * margin 12 post -18 and leave 12. The result is saved so the next gesture starts from here.
	 */
	void moveDefaultSizePosition() {
		
		// 倍率を求める
		float postScale = getDefaultSizePostScale();		
		
		// マージンを求める
		int marginX = getMarginWidth(postScale);
		int marginY = 0;
		// Single-page layout takes its vertical margin from the current zoom level and page size;
		// other layouts use the fit scale just computed.
		if (mState.isNoSpread()) {
			marginY = getNoSpreadDefaultMarginHeight(); 
		} else {
			marginY = getMarginHeight(postScale);
		}

		mMatrix.postTranslate(-getTranslateX() + marginX, -getTranslateY() + marginY);		
		mSavedMatrix.set(mMatrix);
		setImageMatrix(mMatrix);
		invalidate();
	}

	
	/**
	 * Adds the viewer's default horizontal offset and the book height to the current translation,
	 * then pulls the image back inside the display limits for its scale.
	 */
	public void moveDefaultSizeNoSpreadPosition() {
		float x = mViewer.getDefaultTransX(mState.mPageSize);
		float y = mState.mBook.getH();

		mMatrix.postTranslate(x, y);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);		
		invalidate();	
	}

	/**
	 * Horizontal offset for the given scale, taken from ViewerUtil using display width, book
	 * width, orientation, the min-scale flag and the spread flag; the cast drops the fraction.
	 */
	public int getMarginWidth(float scale) {
		return (int) ViewerUtil.getPostTranslateX(mState.mDisplayInfo.getWidthPixels(),
				mState.getBookWf(), scale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
	}

	public int getMarginHeight(float scale) {
		return (int) ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(),
				mState.getBookHf(), scale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
	}
	
	/**
	 * Unlike getMarginHeight, this sizes the book by mPageSize and recomputes the scale for the
	 * current zoom level before asking ViewerUtil for the vertical offset.
	 */
	private int getNoSpreadDefaultMarginHeight(){
		float bookHeight  = mState.getBookHf() * mState.mPageSize;
		float bookWidth   = mState.getBookWf() * mState.mPageSize;
		float displayW = mState.mDisplayInfo.getWidthPixels();
		float displayH = mState.mDisplayInfo.getHeightPixels();
		float scale = ViewerUtil.getPostScale(displayW, displayH, bookWidth, bookHeight, mState.getOrientation(), 
				mState.getMagnification(mState.mZoomLevel), mState.mIsSpread);
		return (int)ViewerUtil.getPostTranslateY(mState.mDisplayInfo.getHeightPixels(), bookHeight,
				scale, mState.getOrientation(), mState.isMinScale(), mState.mIsSpread);
	}

	/**
	 * Fit scale for magnification index 0 with the unscaled book size; used as the base for the
	 * default margins.
	 */
	float getDefaultSizePostScale() {
		return ViewerUtil.getPostScale(mState.mDisplayInfo.getWidthPixels(), mState.mDisplayInfo.getHeightPixels(),
				mState.getBookWf(), mState.getBookHf(), mState.getOrientation(), mState.getMagnification(0), mState.mIsSpread);
	}

	/**
	 * Second finger down: switches to zoom mode and snapshots the matrix. It records the finger
	 * spacing and midpoint that onActionMove divides by and pivots on, and stores the page
	 * fraction under the midpoint for the zoom log.
	 */
	public void onActionPointerDown(MotionEvent event) {
		mActionCount++;

		mState.mMode = 2;	// ズーム
		isZoomAction = true;

		mSavedMatrix.set(mMatrix);
		mOldDistance = culcDistance(event);
		culcMidPoint(mMidPoint, event);
		
		calculateInfoInZoomAction(mMidPoint.x, mMidPoint.y);
		
		setImageMatrix(mMatrix);
		mState.mIsPageTurning = false;
	}

	/**
	 * A finger lifted while others stay down: clamps the pinch result into [mMinScale, mMaxScale]
	 * and centers a single landscape page. When the state reports minimum scale, it snaps back to
	 * the default layout and redraws the page overlays and the page.
	 */
	public void onActionPointerUp(MotionEvent event) {
		mActionCount++;

		mState.mMode = 0;	// 操作なし

		adjustPostScaleIfExceedLimit();

		if (mState.isLandscape() && mState.isNoSpread()) {
			adjustIfNotInMiddle();
		}

		if (mState.isMinScale()) {
			moveDefaultSizePosition();
			
            // PageLink描画
            mViewer.mPageLinkAreasView.displayPageLink(mState.getCurrentPageNo());
            // Movie描画
            mViewer.mMovieAreasView.displayMovie(mState.getCurrentPageNo());
            // テキストハイライト描画
            mViewer.mTextHighLightAreasView.displayTextHighLight(mState.getCurrentPageNo());
            
			System.gc();

			mViewer.showCurrentPage();
		}
	}
	
	/**
	 * Mode 0 makes later onActionMove calls change nothing.
	 */
	public void onActionUp(MotionEvent event) {
		mActionCount++;
		mState.mMode = 0;	// 操作なし
		mState.mIsPageTurning = false;
	}

	/**
	 * Starts a drag. The snapshot is refreshed only when slide turning is on; otherwise
	 * mSavedMatrix keeps its last value and onActionMove builds on that.
	 */
	public void onActionDown(MotionEvent event) {
		mState.mMode = 1;	// ドラッグ
		isZoomAction = false;
		mDragDistance = 0;				// 移動量初期化
		
		mStartPoint.set(event.getX(), event.getY());
		if (mState.mSlideTurnable) {
			mSavedMatrix.set(mMatrix);
			setImageMatrix(mMatrix);
		}
		
		mActionCount = 1;
	}

	/**
	 * In drag mode this adds the finger offset to the snapshot with per-axis limits; in zoom mode
	 * it scales the snapshot about the pinch midpoint. Scale limits are not applied here;
	 * onActionPointerUp enforces them.
	 */
	public void onActionMove(MotionEvent event) {
		mActionCount++;
		
		float x = event.getX();
		float y = event.getY();

		if (mState.mMode == 1) {

			float disX = 0;	
			float disY = 0;
			
			// Horizontal movement is blocked at minimum scale when the layout is not single-page
			// or the book is rich, leaving disX at 0.
			if (!(isMinScale() && (!mState.isNoSpread() || mState.mIsRich))) {
				
				// 通常の移動処理
				disX = x - mStartPoint.x;
				
				// A single landscape page that already fits inside the display width is not moved
				// sideways.
				if (mState.isLandscape() && mState.isNoSpread() &&
					(MatrixUtil.getTransX(mSavedMatrix) >= 0) &&
					((MatrixUtil.getTransX(mSavedMatrix) + mState.getBookWf() * getCurrentScale() * mState.mPageSize) <=
					  mState.mDisplayInfo.getWidthPixels())) 
				{
					disX = 0;
				}
					
				// Past the edge, the offset shrinks by the current matrix's overshoot divided by
				// 1.5: offset 90 with overshoot 60 becomes 90 - 40 = 50.
				if (isScrollOverX()) {
					disX = getMoveDistanceWhileScrollOver(disX, getScrollOverX());
				}
			}
			
			// Vertical movement happens only when zoomed in or in single-page layout, with the
			// same fit and overshoot rules as the horizontal axis.
			if ((!isMinScale()) || mState.isNoSpread()) {
				
				disY = y - mStartPoint.y;
				
				if (mState.isLandscape() && mState.isNoSpread() &&
					(MatrixUtil.getTransY(mSavedMatrix) >= 0) && 
					((MatrixUtil.getTransY(mSavedMatrix) + (int) mState.getBookHf() * getCurrentScale() * mState.mPageSize) <= 
					  mState.mDisplayInfo.getHeightPixels())) 
				{
					disY = 0;
				}

				if (isScrollOverY()) {
					disY = getMoveDistanceWhileScrollOver(disY, getScrollOverY());
				}
			}
			// 移動量の更新。
			mDragDistance = (float) Math.sqrt(disX * disX + disY * disY);
			
			// Starting from the snapshot makes disX and disY the total offset since touch down,
			// not a per-event step.
			mMatrix.set(mSavedMatrix);
			mMatrix.postTranslate(disX, disY);

			// PageLink描画
			mViewer.mPageLinkAreasView.scrollPageLink();

		} else if (mState.mMode == 2) {

			float newDistance = culcDistance(event);
			// Ratio of finger spacings; fingers moving from 200 to 300 pixels apart give 1.5 times
			// the snapshot scale.
			float scale = newDistance / mOldDistance;

			mMatrix.set(mSavedMatrix);
			mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
		}

		// Without slide turning, mMatrix changes but the view keeps its old matrix until something
		// calls setImageMatrix.
		if (mState.mSlideTurnable) {
			setImageMatrix(mMatrix);
			invalidate();
		} 
	}

	/**
	 *  拡大・縮小を行う
	 *
	 * @param factor
	 */
	public void postScaleOriginCenter(float factor) { 
		// Scales about the display center; no clamp against mMinScale or mMaxScale is applied.
		mMatrix.postScale(factor,factor,
				mState.mDisplayInfo.getWidthPixels()/2.0f,mState.mDisplayInfo.getHeightPixels()/2.0f); 
		setImageMatrix(mMatrix); 
		invalidate(); 
	}
	
	/**
	 * A release past the horizontal limit by more than SCROLL_OVER_SIZE_FOR_TURN_PAGE asks the
	 * viewer to turn the page. If it does, the snapshot slides a page width plus the overshoot:
	 * width 800 with overshoot 150 gives -950, and with -150 gives 950. Overshoots between -100
	 * and 100 turn nothing, and the overlays are scrolled in every case.
	 */
	void onActionUpWhileScrollOverX() {
		float bookWidth = mState.getBookWf() * mState.mPageSize;

		if (SCROLL_OVER_SIZE_FOR_TURN_PAGE < getScrollOverX()) {

			// Only the positive-overshoot branch restores the stored scroll position.
			scrollTo(mState.mReturnScrollToX, mState.mReturnScrollToY);

			if (mViewer.turnPageCourseRight()) {
				int disX = (int) -(bookWidth + getScrollOverX());

				// ページ移動
				mIsTrunPageAction = true;
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(disX, 0);
			}

		} else if (getScrollOverX() < -SCROLL_OVER_SIZE_FOR_TURN_PAGE) {
			if (mViewer.turnPageCourseLeft()) {
				int disX = (int) (bookWidth - getScrollOverX());
				mIsTrunPageAction = true;
				mMatrix.set(mSavedMatrix);
				mMatrix.postTranslate(disX, 0);
			}
		}

		// PageLink移動
		mViewer.mPageLinkAreasView.scrollPageLink();
		mViewer.mMovieAreasView.scrollPageMovie();
		mViewer.mTextHighLightAreasView.scrollTextHighLight();
	}


	/**
	 * Brings the scale back to the nearest limit about the pinch midpoint; scale 0.5 with minimum
	 * 0.8 posts 0.8 / 0.5 = 1.6.
	 */
	private void adjustPostScaleIfExceedLimit() {
		float actualScale = MatrixUtil.getScale(mMatrix);
		float newScale;
		if (actualScale < mMinScale) {
			newScale = mMinScale / actualScale;
			mMatrix.postScale(newScale, newScale, mMidPoint.x, mMidPoint.y);
		} else if (actualScale > mMaxScale) {
			newScale = mMaxScale / actualScale;
			mMatrix.postScale(newScale, newScale, mMidPoint.x, mMidPoint.y);
		}
	}

	/**
	 * The target offset centers the scaled page: display 1000 and page 600 wide give 200, so an
	 * offset of 150 shifts by 50. Because of the else-if, only one axis is corrected per call,
	 * horizontal first.
	 */
	private void adjustIfNotInMiddle() {
		float actualPostTransX = MatrixUtil.getTransX(mMatrix);
		float actualPostTransY = MatrixUtil.getTransY(mMatrix);
		float idealPostTransX = (mState.mDisplayInfo.getWidthPixels() 
				- (mState.getBookWf() * mState.getCurrentScale() * mState.mPageSize)) / 2; 
		
		float idealPostTransY = (mState.mDisplayInfo.getHeightPixels() 
				- (mState.getBookHf() * mState.getCurrentScale() * mState.mPageSize)) / 2;
		if ((actualPostTransX != idealPostTransX && actualPostTransX >= 0) 
			|| (actualPostTransX <= 0 && idealPostTransX > 0)) {
			mMatrix.postTranslate(idealPostTransX - actualPostTransX, 0);
		} else if ((actualPostTransY != idealPostTransY && actualPostTransY >= 0)
				|| (actualPostTransY <= 0 && idealPostTransY > 0)) {
			mMatrix.postTranslate(0, idealPostTransY - actualPostTransY);
		}
	}

	/**
	 * Undoes any zoom by scaling to mMinScale about the last pinch midpoint, then applies the
	 * default margins.
	 */
	public void setDefaultScaleAndPosition() {

		// 行列を初期化
		float actualScale = MatrixUtil.getScale(mMatrix);
		float newScale = mMinScale / actualScale;

		mMatrix.postScale(newScale, newScale, mMidPoint.x, mMidPoint.y);
		moveDefaultSizePosition();
	}

	public void setImageMatrix() {
		setImageMatrix(mMatrix);
	}
	
	/**
	 * At minimum scale, a tap in the left quarter turns in direction 0, one in the right quarter
	 * turns in direction 1, and one in between toggles the menu; width 1080 gives bands below 270
	 * and above 810. When zoomed, only the middle band toggles the menu. An unturnable direction
	 * returns early and skips the viewer mode reset; the result is always false.
	 */
	public boolean onSingleTapConfirmed(MotionEvent event){ 

		if (mState.isMinScale()) {

			// タップによるページの移動判定
			if (event.getX() < (mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_LEFT_AREA_RATE)) {
				int newPageNo = mViewer.getNextPageNo(0);
				
				if (mViewer.isTurnable(0)) {
					mViewer.turnPage(newPageNo, 0);
				} else {
					return false;
				}
				// A turned page starts at zoom level 0, and a bookmarked target page shows its
				// bookmark.
				mState.mZoomLevel = 0;
				// ブックマークの表示
				if( mState.isBookmarked(newPageNo)) {
					mViewer.showBookmark(400);
				}
				
			} else if (event.getX() > (mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_RIGHT_AREA_RATE)) {
				int newPageNo = mViewer.getNextPageNo(1);
				
				if (mViewer.isTurnable(1)) {
					mViewer.turnPage(newPageNo, 1);
				} else {
					return false;
				}
				mState.mZoomLevel = 0;
				// ブックマークの表示
				if( mState.isBookmarked(newPageNo)) {
					mViewer.showBookmark(400);
				}
			} else {
				if(mState.mIsVisibleMenu == false){
					mState.mIsVisibleMenu = true;
				} else {
					mState.mIsVisibleMenu = false;
				}	
				mViewer.displayOrHideMenuAndNavigation();
				
			}
		
		} else {
			boolean isVisibled = false;
			if(event.getX() >= (mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_LEFT_AREA_RATE) &&
			   event.getX() < (mState.mDisplayInfo.getWidthPixels() * TURN_PAGE_TAP_RIGHT_AREA_RATE)){
				isVisibled = true;
				if(mState.mIsVisibleMenu == false){
					mState.mIsVisibleMenu = true;
				} else {
					mState.mIsVisibleMenu = false;
				}	
			}
			
			if(isVisibled){				
				mViewer.displayOrHideMenuAndNavigation();
			}
		}	

		mViewer.mViewerMode = 0;

		return false;
	}

	/**
	 * Uses <=, so scales below the limit during a pinch also count; isJustMinScale needs exact
	 * float equality.
	 */
	public boolean isMinScale() {
		return (MatrixUtil.getScale(mMatrix) <= mMinScale) ? true : false;
	}
	
	public boolean isJustMinScale() {
		return (MatrixUtil.getScale(mMatrix) == mMinScale) ? true : false;
	}
	
	/**
	 * Doubles the width for a landscape spread, where two pages sit side by side, then has
	 * ViewerUtil move mMatrix into the scrollable range for the given scale.
	 */
	public void keepInsideDisplay(float scale) {

		float imageWidth = mState.getBookWf() * mState.mPageSize;
		float imageHeight = mState.getBookHf() * mState.mPageSize;
		if (mState.isLandscape() && (mState.mIsSpread)) {
			imageWidth *= 2.0f;
		}

		boolean isImageWidthLarge = PenUtil.isImageWidthLargerThanDisplayWidth( mState.mDisplayInfo, imageWidth, scale);
		boolean isImageHeightLarge = PenUtil.isImageHeightLargerThanDisplayHeight( mState.mDisplayInfo, imageHeight, scale);

		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, imageWidth, scale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, imageHeight, scale);

		ViewerUtil.keepInsideDisplay(mMatrix, scrollableAreaHeight, scrollableAreaWidth,
				isImageWidthLarge, isImageHeightLarge, isMinScale());
	}

	/**
	 * Signed distance the image is past its allowed horizontal offset, or 0 inside it. For an
	 * image wider than the display the range runs from scrollableAreaWidth up to 0; otherwise it
	 * runs from 0 up to scrollableAreaWidth. A narrow image with range 200 and offset 260 gives
	 * 60; a wide one with scrollableAreaWidth -400 and offset -450 gives -50.
	 */
	float getScrollOverX() {
		float scale = getCurrentScale();
		float imageWidth = mState.getBookWf() * mState.mPageSize;
		if (mState.isLandscape() && (mState.mIsSpread)) {
			imageWidth *= 2.0f;
		}
		boolean isImageWidthLarge = PenUtil.isImageWidthLargerThanDisplayWidth(mState.mDisplayInfo, imageWidth, scale);
		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, imageWidth, scale);

		if (isImageWidthLarge) {
			if (MatrixUtil.getTransX(mMatrix) > 0) {
				return MatrixUtil.getTransX(mMatrix);
			} else if (MatrixUtil.getTransX(mMatrix) < scrollableAreaWidth) {
				return MatrixUtil.getTransX(mMatrix) - scrollableAreaWidth;
			}

		} else {
			if (MatrixUtil.getTransX(mMatrix) < 0) {
				return MatrixUtil.getTransX(mMatrix);
			} else if (scrollableAreaWidth < MatrixUtil.getTransX(mMatrix)) {
				return -(scrollableAreaWidth - MatrixUtil.getTransX(mMatrix));
			}
		}

		return 0;
	}

	/**
	 * Vertical counterpart of getScrollOverX; the height is never doubled.
	 */
	float getScrollOverY() {
		float scale = getCurrentScale();
		float imageHeight = mState.getBookHf() * mState.mPageSize;
		boolean isImageHeightLarge = PenUtil.isImageHeightLargerThanDisplayHeight( mState.mDisplayInfo, imageHeight, scale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, imageHeight, scale);

		if (isImageHeightLarge) {
			if (MatrixUtil.getTransY(mMatrix) > 0) {
				return MatrixUtil.getTransY(mMatrix);
			} else if (MatrixUtil.getTransY(mMatrix) < scrollableAreaHeight) {
				return MatrixUtil.getTransY(mMatrix) - scrollableAreaHeight;
			}

		} else {
			if (MatrixUtil.getTransY(mMatrix) < 0) {
				return MatrixUtil.getTransY(mMatrix);
			} else if (scrollableAreaHeight < MatrixUtil.getTransY(mMatrix)) {
				return -(scrollableAreaHeight - MatrixUtil.getTransY(mMatrix));
			}
		}

		return 0;
	}

	/**
	 * True in exactly the cases where getScrollOverX returns non-zero, using the same bounds.
	 */
	boolean isScrollOverX() {
		float currentScale   = getCurrentScale();
		float bookWidth = mState.getBookWf() * mState.mPageSize;
		if (mState.isLandscape() && (mState.mIsSpread)) {
			bookWidth *= 2.0f;
		}

		boolean isImageWidthLarge = PenUtil.isImageWidthLargerThanDisplayWidth(
				mState.mDisplayInfo, bookWidth, currentScale);
		float scrollableAreaWidth = ViewerUtil.getScrollableAreaWidth(mState.mDisplayInfo, bookWidth, currentScale);

		if (isImageWidthLarge) {
			if (MatrixUtil.getTransX(mMatrix) > 0) {
				// 左側に余白有り
				return true;
			} else if (MatrixUtil.getTransX(mMatrix) < scrollableAreaWidth) {
				// 右側に余白有り
				return true;
			}

		} else {
			if (MatrixUtil.getTransX(mMatrix) < 0) {
				// 左側に余白有り
				return true;
			} else if (scrollableAreaWidth < MatrixUtil.getTransX(mMatrix)) {
				// 右側に余白有り
				return true;
			}
		}
		return false;
	}

	/**
	 * True in exactly the cases where getScrollOverY returns non-zero.
	 */
	boolean isScrollOverY() {
		float currentScale   = getCurrentScale();
		float bookHeight = mState.getBookHf() * mState.mPageSize;

		boolean isImageHeightLarge = PenUtil.isImageHeightLargerThanDisplayHeight(
				mState.mDisplayInfo, bookHeight, currentScale);
		float scrollableAreaHeight = ViewerUtil.getScrollableAreaHeight(mState.mDisplayInfo, bookHeight, currentScale);

		if (isImageHeightLarge) {
			if (0 < MatrixUtil.getTransY(mMatrix)) {
				// 上部に余白有り
				return true;
			} else if (MatrixUtil.getTransY(mMatrix) < scrollableAreaHeight - 0) {
				// 下部に余白有り
				return true;
			}

		} else {
			if (MatrixUtil.getTransY(mMatrix) < 0) {
				// 上部に余白有り
				return true;
			} else if (scrollableAreaHeight - 0 < MatrixUtil.getTransY(mMatrix)) {
				// 下部に余白有り
				return true;
			}
		}
		return false;
	}

	/**
	 * Applies the fit scale and records the result as mMinScale. mMaxScale comes from the larger
	 * of the last zoom level and the configured pinch limit: minimum 0.5, last level 3 and setting
	 * "4" give 2.0. An empty setting counts as 0, a non-numeric one makes Float.parseFloat throw,
	 * and an empty zoom level list makes get(-1) throw.
	 */
	public void setDefaultScale(float postScale) {
		mMatrix.postScale(postScale, postScale, mMidPoint.x , mMidPoint.y);
		setImageMatrix(mMatrix); 
		
		mMinScale = MatrixUtil.getScale(mMatrix);
	
		float fixedMaxScaleRate = 0;
		
		ArrayList<Float> arrayMag = mState.mBook.getZoomLevels();
		float lastMagnification = arrayMag.get(arrayMag.size()-1);
		
		String confMaxMagnification = mState.mBook.getMaxPinchZoomLevel();
		
		float dblConfMaxMagnification = 0;
		if (!confMaxMagnification.equals("")) {
			dblConfMaxMagnification = Float.parseFloat(confMaxMagnification);
		}

		if (dblConfMaxMagnification > lastMagnification){
			fixedMaxScaleRate = dblConfMaxMagnification;
		} else{
			fixedMaxScaleRate = lastMagnification;
		}
		mMaxScale = fixedMaxScaleRate * mMinScale;
	}

	/**
	 * Reads only the x scale entry, which equals the zoom factor while the matrix holds just
	 * uniform scale and translation.
	 */
	public float getCurrentScale() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Shifts relative to the current position, then clamps into the display limits.
	 */
	public void setTranslate(float x, float y) {
		mMatrix.postTranslate(x, y);
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		setImageMatrix(mMatrix);
	}

	public float getTranslateX() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MTRANS_X];	
	}

	public float getTranslateY() {
		float[] values = new float[9];
		mMatrix.getValues(values);
		return values[Matrix.MTRANS_Y];	
	}
	
	/**
	 * Reads pointer indices 0 and 1, so the event must carry at least two pointers.
	 */
	public float culcDistance(MotionEvent event) {
		float distanceX = event.getX(0) - event.getX(1);
		float distanceY = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
	}

	public void culcMidPoint(PointF point, MotionEvent event) {
		point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event
				.getY(1)) / 2);
	}

	/**
	 * Walks the zoom levels in list order and returns the first level times mMinScale that is
	 * above the current scale. Past the top it returns mMinScale, so repeated double taps cycle.
	 * With minimum 0.5 and levels 1, 2, 4, scale 0.5 gives 1.0, while scale 2.0 finds nothing
	 * larger and gives 0.5.
	 */
	public float getNextZoomScale() {
		final float currentScale = getCurrentScale();
		float nextScale = 0;
		for (Float zoomLevel : mState.mBook.getZoomLevels()) {
			nextScale = zoomLevel * mMinScale;
			if (currentScale < nextScale) {
			
				return nextScale;
			}
		}
		
		return mMinScale;
	}
	
	/**
	 * Returning false leaves fling events unconsumed.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){
		return false;
	}

	/**
	 * Ignores taps while a previous double tap is pending, and taps off the page. When the scaled
	 * page is at least as tall as the display, the x position is tested against the page width
	 * (two pages in a landscape spread); otherwise the y position is tested against the page
	 * height below the status bar. It then steps to the next zoom scale about the tap, clamps,
	 * logs, and starts the viewer's double-tap delay timer.
	 */
	public boolean onDoubleTap(MotionEvent event) {

		// DoubleTap処理が未終了
		if(mState.mIsDoubleTapped){
			return false;
		}
		
		// ページ外のタップは無視
		if (mState.isNoSpread() || (!mState.isLandscape())) {
			if ((mState.getBookHf() * getCurrentScale() * mState.mPageSize
					- mState.mDisplayInfo.getHeightPixels()) >= 0) {
				if (event.getX() < MatrixUtil.getTransX(mMatrix)
						|| event.getX() > MatrixUtil.getTransX(mMatrix)
								+ mState.getBookWf() * getCurrentScale() * mState.mPageSize) {
					return false;
				}
			} else {
				if (event.getY() < MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight()
						|| event.getY() > MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight()
								+ mState.getBookHf() * getCurrentScale() * mState.mPageSize) {
					return false;
				}
			}
		} else {
			if ((mState.getBookHf() * getCurrentScale() * mState.mPageSize
					- mState.mDisplayInfo.getHeightPixels()) >= 0) {
				if (event.getX() < MatrixUtil.getTransX(mMatrix)
						|| event.getX() > MatrixUtil.getTransX(mMatrix)
								+ mState.getBookWf() * getCurrentScale()
								* mState.mPageSize * 2) {//DoublePageSize
					return false;
				}
			} else {
				if (event.getY() < MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight()
						|| event.getY() > MatrixUtil.getTransY(mMatrix) + AppInfo.getStatusBarHeight()
								+ mState.getBookHf() * getCurrentScale() * mState.mPageSize) {
					return false;
				}
			}

		}

		float newScale = getNextZoomScale();
		
		if(newScale > getCurrentScale()) {
			
			// 不要Bitmapの解放
			System.gc();

			// When zooming in, a higher-resolution bitmap (HD or detail, depending on the book) is
			// requested only while its fetched flag is false and the page's common bitmap is
			// downloaded.
			if (mState.isHasHDBook() && 
					!mState.mHasGetHDBitmap &&
					mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
				mViewer.getHDBitmap(mState.getCurrentPageNo());
			}
			// 通常の書籍且つ未ダウンロード且つ、ズームするbitmapがある場合にのみダウンロードする
			else if ( !mState.isHasHDBook() &&
					  !mState.mHasGetDetailBitmap &&
					  mState.isCommonBitmapDownloaded(mState.getCurrentPageNo(), 1)) {
				mViewer.getDetailBitmap(mState.getCurrentPageNo());
			}

			// The ratio is taken from the current matrix and applied to the restored snapshot; 1.0
			// / 0.5 posts 2.
			float scale = newScale / getCurrentScale();
			float tappedX = event.getX();
			float tappedY = event.getY();
			
			mMatrix.set(mSavedMatrix);

			// 向きが2の単ページ表示時は画面中央を基準にズーム
			if (mState.getOrientation() == 2 && mState.isNoSpread()) {
				if (mState.mBook.getW() > mState.mBook.getH()) {
					tappedY = mState.mDisplayInfo.getHeightPixels() / 2.0f;
				} else {
					tappedX = mState.mDisplayInfo.getWidthPixels() / 2.0f;
				}
			}
		
			// Page fractions are recorded after restoring the snapshot and before scaling, so they
			// refer to the pre-zoom layout.
			calculateInfoInZoomAction(tappedX, tappedY);
			
			mMatrix.postScale(scale, scale, tappedX, tappedY);
			setImageMatrix(mMatrix);
		} else {
			// 不要Bitmapの解放
			System.gc();
			
			float scale = newScale / getCurrentScale();
			float tappedX = event.getX();
			float tappedY = event.getY();
			
			mMatrix.set(mSavedMatrix);
			
			calculateInfoInZoomAction(tappedX, tappedY);
			
			mMatrix.postScale(scale, scale, tappedX, tappedY);
			setImageMatrix(mMatrix);
			// Zooming out also redraws the current page.
			mViewer.showCurrentPage();

		}
		
		keepInsideDisplay(MatrixUtil.getScale(mMatrix));
		invalidate();
		
		trackZoomInEvent();
		
		// Back at minimum scale, the default margins replace the clamped position.
		if (mState.isMinScale()) {
			moveDefaultSizePosition();
		}
		mViewer.setDoubleTapDelayTimer();
		
		return false;
	}
	
	/**
	 * Converts a screen point to fractions of the page size by subtracting the image offset and
	 * the visible frame's top, the status bar. In a landscape spread, a point beyond the scaled
	 * left page width belongs to the right page: width 500 and pageX 620 give 120, a rate of 0.24
	 * on the right page number.
	 */
	private void calculateInfoInZoomAction(float tappedX, float tappedY) {
		float pageX = tappedX - MatrixUtil.getTransX(mMatrix);
		
		Rect statusBarHeight = new Rect();
		getWindowVisibleDisplayFrame(statusBarHeight);
		float pageY = tappedY - MatrixUtil.getTransY(mMatrix) - statusBarHeight.top;
	
		mPageNoInZoomAction = mViewer.mState.getCurrentPageNo();

		// Spread時にlongTap、DoubleTapが右ページ上で発行された場合の対応
		if (mState.isLandscape() && mState.mIsSpread) {
			float overX = pageX - mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix);

			if (overX > 0) {// 右側の画像
				pageX = overX;
				mPageNoInZoomAction = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
			} else {
				mPageNoInZoomAction = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
			}
		}
		
		mRateInZoomAction[0] = pageX / (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
		mRateInZoomAction[1] = pageY / (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
	}
	
	// Zoom In状態での最終的な拡大率を計測する。
	public void trackZoomInEvent() {
		
		// Nothing is logged unless the scale grew beyond the snapshot's.
		if (MatrixUtil.getScale(mMatrix) <= MatrixUtil.getScale(mSavedMatrix)) {
			// Default size なのでスルー
			return;
		}

		float lastScale = getCurrentScale();
		float xRate, yRate;
		xRate = mRateInZoomAction[0];
		yRate = mRateInZoomAction[1];
		// Fractions are clamped to 0..1, and an out-of-range page reports 0, 0 at a page number
		// clamped into 1..mPageCount.
		if (xRate < 0) xRate = 0;
		if (xRate > 1) xRate = 1;
		if (yRate < 0) yRate = 0;
		if (yRate > 1) yRate = 1;

		if (mPageNoInZoomAction <= 0 || mPageNoInZoomAction > mViewer.mState.mPageCount) {
			xRate = 0;
			yRate = 0;
		}
		int pageNo = mPageNoInZoomAction;
		if (pageNo <= 0) pageNo = 1;
		if (pageNo > mViewer.mState.mPageCount) pageNo = mViewer.mState.mPageCount;
		
		// Logs only for log destination 117. The magnification is relative to the fit scale, so
		// 1.0 / 0.5 reports 2.
		if (mState.getLogDestination() == 117) {
			mViewer.mapLogManager.trackZoomInEvent(mState,
					pageNo,
					mState.isLandscape(),
					lastScale / mMinScale,
					xRate,
					yRate );
		}
	} 
	
	
	// 拡大状態での最終的な画像位置を取得し計測する。
	public void trackZoomInMovingEvent() {
		
		// Reports which page point lies at the screen center while zoomed in: half the display
		// size minus the image offset, with the height first reduced by the visible frame top.
		float lastScale = getCurrentScale();
		if( lastScale <= mMinScale ){
			return;
		}

		float movingX, movingY;
		movingX = MatrixUtil.getTransX(mMatrix);
		movingY = MatrixUtil.getTransY(mMatrix);
		Rect statusBarHeight = new Rect();
		getWindowVisibleDisplayFrame(statusBarHeight);
		movingY = ((mViewer.getWindowManager().getDefaultDisplay().getHeight() - statusBarHeight.top) / 2 - movingY);		
		movingX = (mState.mDisplayInfo.getWidthPixels() / 2.0f - movingX);
		
		int pageNoInMoving = mViewer.mState.getCurrentPageNo();
		if (pageNoInMoving > mViewer.mState.mPageCount) {
			pageNoInMoving = mViewer.mState.mPageCount;
		}
		
		// Spread時に画面中央が右ページ上にある場合の対応
		if (mState.isLandscape() && mState.mIsSpread) {
			float overX = movingX - (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));

			// 見開きの左右のページ番号を取得
			int leftPageNo = mState.getSpreadLeftPageNo(mState.getCurrentPageNo());
			int rightPageNo = mState.getSpreadRightPageNo(mState.getCurrentPageNo());
			
			if (overX > 0) {// 右側の画像
				// 右ページを取得する
				pageNoInMoving = (rightPageNo >= 0 && rightPageNo <= mState.mPageCount) ? rightPageNo : 0;
				movingX = overX;
			} else {
				// 左ページを取得する
				pageNoInMoving = (leftPageNo >= 0 &&  leftPageNo <= mState.mPageCount) ? leftPageNo : 0;
			}
		}
		
		// Unlike in trackZoomInEvent, these fractions are not clamped.
		float xRate = movingX / (mState.getBookWf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
		float yRate = movingY / (mState.getBookHf() * mState.mPageSize * MatrixUtil.getScale(mMatrix));
		if( pageNoInMoving != 0){ 
			if (mState.getLogDestination() == 117) {
				mViewer.mapLogManager.trackZoomInMovingEvent(mState,
						pageNoInMoving,
						mState.isLandscape(),
						lastScale / mMinScale,
						xRate,
						yRate);
			}
		}
	}
	
	
	/**
	 * Returns the factor adjusted so that the matrix scale times it stays within [mMinScale,
	 * mMaxScale], without changing the matrix; scale 1.0, maximum 2.0 and a request of 3 return 2.
	 */
	public float filter(Matrix matrix, float scale) {
		float[] values = new float[9];
		matrix.getValues(values);
		float futureScale = values[Matrix.MSCALE_X] * scale;

		if (futureScale > mMaxScale) {
			scale = mMaxScale / values[Matrix.MSCALE_X];
		} else if (futureScale < mMinScale) {

			scale = mMinScale / values[Matrix.MSCALE_X];

		}
		return scale;
	}

	/**
	 * Used for both axes; offset -90 with overshoot -60 becomes -90 + 40 = -50.
	 */
	static float getMoveDistanceWhileScrollOver(float disX, float scrollOver) {
		return disX - scrollOver / SCROLL_OVER_TRANSFERS_REDUCTION;
	}
	
}
