package com.dalvivo.actibook.util;

import android.content.res.Resources;
import android.graphics.Rect;
import android.view.Window;

public class WindowUtil {

    /**
     * Top of the visible display frame, or the system status_bar_height dimen while the window
     * is not laid out yet.
     */
    public static int getStatusBarHeight(Window window) {
        Rect rect = new Rect();
        window.getDecorView().getWindowVisibleDisplayFrame(rect);
        if (rect.top > 0) {
            return rect.top;
        }
        Resources resources = window.getContext().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 0;
    }
}
