/*
 * A ListView subclass that hides its vertical scroll bar and carries a public HistoryBookModel
 * field, while touch events and scroll-listener registration pass straight to ListView.
 */
package com.dalvivo.actibookmain.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dalvivo.actibook.model.HistoryBookModel;

public class HistoryBookListView extends ListView {

    /**
     * Starts null, because the constructor does not set it.
     */
    public HistoryBookModel mHistoryBookModel;

    public HistoryBookListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Set after super, so it overrides any scroll-bar setting in the layout attributes.
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return super.onTouchEvent(ev);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        super.setOnScrollListener(l);
    }

}
