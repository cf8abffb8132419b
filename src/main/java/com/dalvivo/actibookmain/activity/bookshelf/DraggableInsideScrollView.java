package com.dalvivo.actibookmain.activity.bookshelf;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * Vertical scroll view of the bookshelf that never takes a touch stream from the covers inside
 * it: in edit mode the covers drag themselves. A cover that is not dragged forwards its MOVE
 * events to onTouchEvent, which scrolls from the DOWN position recorded here.
 */
public class DraggableInsideScrollView extends ScrollView {

    public DraggableInsideScrollView(Context context) {
        super(context);
    }

    public DraggableInsideScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // super keeps the DOWN bookkeeping (last position, pointer id) that forwarded MOVEs need.
        super.onInterceptTouchEvent(ev);
        return false;
    }
}
