/*
 * A RelativeLayout that follows the user's finger. On touch down it records where the finger is
 * inside the view. On each move it shifts its own position by the distance moved since then. Every
 * position change casts the layout params to AbsoluteLayout.LayoutParams, so the view has to sit
 * in an AbsoluteLayout or a ClassCastException is thrown. A sort number is kept alongside for
 * callers that order these views.
 */
package com.dalvivo.actibookmain.activity.bookshelf;

import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.RelativeLayout;

public class DraggableRelativeLayout extends RelativeLayout {
    public static int CHILD_INDEX_BOOK_IMAGE = 0;
    private float firstX;
    private float firstY;
    private int mSortNo;
    public DraggableRelativeLayout(BookShelfActivity activity, AttributeSet attrs) {
        // The view is built with the activity's application context rather than the activity
        // itself.
        super(activity.getApplication(), attrs);
    }

    /**
     * 各Viewのイベントを処理
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                //押下位置保持
                firstX = event.getX();
                firstY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                //移動分だけUIを移動する
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
                // Move coordinates are also relative to this view, so the difference from the down
                // point is how far the finger has moved against the view; e.g. params.x 100,
                // firstX 20 and getX 25 give a new x of 105.
                float parentX = params.x + (event.getX() - firstX);
                float parentY = params.y + (event.getY() - firstY);
                // The int casts truncate the fractional part toward zero.
                params.x = (int) parentX;
                params.y = (int) parentY;
                this.setLayoutParams(params);
                break;
            default:
                break;
        }
        // The event is reported as not consumed for every action.
        return false;
    }

    public void setPositionByLayoutParams(int x, int y){
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        params.x = x;
        params.y = y;
        this.setLayoutParams(params);
    }

    public void setPositionByLayoutParams(Point point){
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) this.getLayoutParams();
        // This overload returns without change when no layout params are set yet; the int overload
        // casts and uses them without that check.
        if (params == null) {
            return;
        }
        params.x = point.x;
        params.y = point.y;
        this.setLayoutParams(params);
    }

    public void setSortNo(int num){
        this.mSortNo = num;
    }

    public int getSortNo() {
        return mSortNo;
    }
}
