/*
 * Shows a page image whose position and size come from a single Matrix that two-finger gestures
 * pan and zoom. Touch events arrive through onTouched, either from the listener installed in init
 * or from an outside caller. onTouched routes each action to a handler that edits mMatrix, then
 * applies the matrix to the view. A second finger going down snapshots mMatrix into mSavedMatrix
 * and records the finger distance and midpoint, and every move rebuilds from that snapshot.
 * Releases either clamp the scale or pass the matrix to keepInsideDisplay, and initScale sets the
 * scale limits that clamping uses.
 */
package com.dalvivo.actibook.viewer.paint;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.util.MatrixUtil;
import com.dalvivo.actibook.util.PenUtil;

/**
 * ページ画像を表示するImageView
 */
public class PageImageView extends ImageView{

    /** 表示用 */
    private Matrix mMatrix = new Matrix();
    /**
     * Snapshot of mMatrix taken when a gesture starts. Each move restores it before applying its
     * own offset or factor, so changes never pile up across move events.
     */
    private Matrix mSavedMatrix = new Matrix();

    private PointF mStartPoint = new PointF();
    /**
     * Lower zoom limit. initScale sets it to the scale reported right after the initial scaling,
     * and mMaxScale is set to ten times that value.
     */
    float mMinScale;
    float mMaxScale;
    private float mOldDistance;
    private PointF mMidPoint = new PointF();
    private DisplayInfo mDisplayInfo;
    /**
     * mBookW and mBookH are multiplied by mPageSize to get the size of the whole spread that
     * keepInsideDisplay keeps within the display.
     */
    private int mBookH;
    private int mBookW;
    private int mPageSize;



    public PageImageView(Context context, DisplayInfo displayInfo, int bookHi, int bookWi, int pageSize) {
        super(context);
        init(context);
        mDisplayInfo = displayInfo;
        mBookH = bookHi;
        mBookW = bookWi;
        mPageSize = pageSize;
    }

    public void setImageMatrix() {
        // Pushes the current matrix to the view without changing it, for callers that edit the
        // view state elsewhere.
        setImageMatrix(mMatrix);
    }
    public void onTouched(MotionEvent event) {
        // Handle touch events here.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: //最初のタッチ
                onActionDown(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN: //2つ目のタッチ
                onActionPointerDown(event);
                break;
            case MotionEvent.ACTION_UP: //ジェスチャ終了の1つ目の指のリリース
                onActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_UP:  // ジェスチャー終了
                onActionPointerUp(event);
                break;
            case MotionEvent.ACTION_MOVE: //スライドまたはピンチイン・アウト中のドラッグ中
                onActionMove(event);
                break;
        }
        // Runs after every action, including ones the switch ignores, so the view always shows the
        // latest matrix.
        setImageMatrix(mMatrix);
    }

    private void onActionPointerUp(MotionEvent event) {
        // Clamping happens when a second finger lifts, so a pinch can go past the limits while the
        // fingers are down and snaps back afterwards.
        adjustPostScaleIfExceedLimit();
    }

    /**
     * Scales by the ratio needed to land exactly on the nearer limit. For example, with mMinScale
     * 0.8 and a current scale of 0.4 the factor is 2.0, which brings the scale back to 0.8 around
     * the midpoint of the last two-finger touch.
     */
    private void adjustPostScaleIfExceedLimit() {
        //Matrixから倍率を取得
        float curScale = MatrixUtil.getScale(mMatrix);

        if (curScale < mMinScale) {
            //拡大倍率を最低値へ修正
            float fixScale = mMinScale / curScale;
            mMatrix.postScale(fixScale, fixScale, mMidPoint.x, mMidPoint.y);
        } else if (curScale > mMaxScale) {
            //拡大倍率を最大値へ修正
            float fixScale = mMaxScale / curScale;
            mMatrix.postScale(fixScale, fixScale, mMidPoint.x, mMidPoint.y);
        }
    }

    /**
     * This action only arrives with at least two pointers down, so the pointer indices 0 and 1
     * used by culcDistance and culcMidPoint exist.
     */
    private void onActionPointerDown(MotionEvent event) {

        //2点間の距離を算出。2点の距離具合でイベントの可動を区別するため
        mOldDistance = culcDistance(event);
        //中点も算出。移動を行う場合も、中点を移動させるため、イベント開始時に算出しておく
        culcMidPoint(mMidPoint, event);
        //その時点での状態を保存する
        mStartPoint.set(event.getX(), event.getY());
        mSavedMatrix.set(mMatrix);
    }

    private void onActionUp(MotionEvent event) {
        //Matrixから倍率を取得
        float curScale = MatrixUtil.getScale(mMatrix);
        // The drag ends here, so the final position is kept within the display area for the
        // current scale.
        keepInsideDisplay(curScale);
    }

    /**
     * Single-finger moves are ignored, so one finger never pans this view.
     */
    private void onActionMove(MotionEvent event) {
        //指が1つの場合は実行しない
        if (event.getPointerCount() <= 1) {
            return;
        }
        //2点間の距離を再算出
        float newDistance = culcDistance(event);
        // A change under 30 pixels in finger spacing is treated as a two-finger drag, and anything
        // larger as a pinch. For example, with a start distance of 200, a current distance of 215
        // pans, while 260 zooms.
        float distDiff = Math.abs(newDistance - mOldDistance);

        //閾値を越えたかどうかで動作を切り分ける
        if (distDiff < 30) {
            //指の距離の変化が小さい場合は移動とみなす

            //その時点での状態をリセットする
            mMatrix.set(mSavedMatrix);

            //移動を行う
            float moveX = event.getX() - mStartPoint.x;
            // event.getX and event.getY read the first pointer, so the pan follows that finger
            // from where it was at the second finger's down.
            float moveY = event.getY() - mStartPoint.y;
            // The offset is measured from the point of the latest finger down and applied to the
            // matrix saved then, so each move replaces the last one instead of adding to it.
            mMatrix.postTranslate(moveX, moveY);
            // Each pan step is also kept within the display, using the scale the matrix has after
            // translating.
            float newScale = MatrixUtil.getScale(mMatrix);
            keepInsideDisplay(newScale);

        } else {
            //指の距離が十分離れている場合は拡大とみなす

            //倍率を算出
            float newScale = culcDistance(event) / mOldDistance;

            //その時点での状態をリセットする
            mMatrix.set(mSavedMatrix);

            //拡大を行う
            //中点を基準に拡大を行う
            mMatrix.postScale(newScale, newScale, mMidPoint.x, mMidPoint.y);
        }
    }

    /**
     * Records where a single touch began and what the matrix was, so a later gesture has a fresh
     * start point and snapshot.
     */
    private void onActionDown(MotionEvent event) {
        //指の座標をスタート
        mStartPoint.set(event.getX(), event.getY());

        //その時点での状態を保存する
        mSavedMatrix.set(mMatrix);
    }
    /**
     * Uses the spread width mBookW * mPageSize, so two pages 500 wide count as 1000. It asks
     * PenUtil whether the scaled image exceeds the display in each direction and how far it can
     * scroll, then hands those values to PenUtil.keepInsideDisplay, which adjusts mMatrix.
     */
    void keepInsideDisplay(float curScale) {

        boolean isLandscape_x = PenUtil.isImageWidthLargerThanDisplayWidth(mDisplayInfo, mBookW * mPageSize, curScale);
        boolean isLandscape_y = PenUtil.isImageHeightLargerThanDisplayHeight(mDisplayInfo, mBookH * mPageSize, curScale);

        float scrollable_width = PenUtil.getScrollableAreaWidth(mDisplayInfo, mBookW * mPageSize, curScale);
        float scrollable_height = PenUtil.getScrollableAreaHeight(mDisplayInfo, mBookH * mPageSize, curScale);

        PenUtil.keepInsideDisplay(mMatrix, scrollable_height, scrollable_width, isLandscape_x, isLandscape_y);
    }
    private void init(Context context){
        //クリック可能に
        this.setClickable(true);
        // MATRIX scale type makes the view draw with the matrix passed to setImageMatrix instead
        // of fitting the image itself.
        this.setScaleType(ScaleType.MATRIX);
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouched(event);
                // Returning true consumes the down event, so the moves and releases that follow
                // keep coming to this listener.
                return true;
            }
        });
    }

    /**
     * mMidPoint stays at (0,0) until a two-finger touch sets it, so an early call scales around
     * the view's top-left corner. Both limits come from the scale after this call; for example, a
     * reported scale of 0.8 gives limits of 0.8 and 8.0.
     */
    public void initScale(float scale) {
        mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
        setImageMatrix(mMatrix);
        mMinScale = MatrixUtil.getScale(mMatrix);
        mMaxScale = mMinScale * 10;
    }

    /**
     * Shifts the image by the given offset, then keeps it inside the display before showing it.
     */
    public void setTranslate(float transX, float transY) {
        mMatrix.postTranslate(transX, transY);
        keepInsideDisplay(MatrixUtil.getScale(mMatrix));
        setImageMatrix(mMatrix);
    }

    /**
     * 2点間の距離を算出します。
     *
     * @param event イベント
     * @return 距離
     */
    private float culcDistance(MotionEvent event) {
        //イベント間の距離を算出
        float x = event.getX(0) - event.getX(1);
        // Only pointers 0 and 1 are measured, so a third finger does not affect the distance.
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt((x * x) + (y * y));
    }

    /**
     * タッチした2点の中点を算出します。
     *
     * @param point 中点の座標
     * @param event イベント
     */
    private void culcMidPoint(PointF point, MotionEvent event) {
        // Averages the first two pointers. For example, fingers at (100, 200) and (300, 400) give
        // a midpoint of (200, 300).
        point.set(
                (event.getX(0) + event.getX(1)) / 2,
                (event.getY(0) + event.getY(1)) / 2
                                             );
    }
}
