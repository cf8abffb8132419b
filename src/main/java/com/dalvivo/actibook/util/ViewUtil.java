/*
 * Recursively detaches drawables from a view and all its descendants. Image views drop their
 * image, seek and progress bars drop their progress drawable, and every view drops its background.
 * After a call, the views show no images until drawables are set again.
 */
package com.dalvivo.actibook.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.dalvivo.actibook.constants.AppConstants;

public class ViewUtil {

    /**
     * 渡されたViewにバインドされた画像などを解放し、子Viewも再帰的にクリーンアップする。
     * @param target クリーンアップする対象のView
     */
    public static void cleanupView(final View target) {
          if (target == null) {
             return;
          }
          // ImageButton is a subclass of ImageView, so it is tested first; both branches do the
          // same steps.
          if (target instanceof ImageButton) {//viewを解放する
             ImageButton i = (ImageButton) target;
             i.destroyDrawingCache();
             i.setImageDrawable(null);
          } else if (target instanceof ImageView) {//viewを解放する
             ImageView iv = (ImageView) target;
             iv.destroyDrawingCache();
             iv.setImageDrawable(null);
          } else if (target instanceof SeekBar) {
             SeekBar sb = (SeekBar) target;
             sb.destroyDrawingCache();
             sb.setProgressDrawable(null);
             // The thumb is cleared only below the API level held in AppConstants.BUILD_HONYCOMB.
             if (Build.VERSION.SDK_INT < AppConstants.BUILD_HONYCOMB) {
                sb.setThumb(null);
             }
          } else if (target instanceof ProgressBar) {
             ProgressBar bar = (ProgressBar) target;
             bar.destroyDrawingCache();
             bar.setProgressDrawable(null);
          }
          if (target != null) {
             target.setBackgroundDrawable(null);// バックグラウンドの絵をnullにする
          }
          if (target instanceof ViewGroup) {
             final ViewGroup group = (ViewGroup) target;
             final int count = group.getChildCount();
             // The child count is read once before recursing; children are visited depth-first in
             // index order.
             for (int childCount = 0; childCount < count; childCount++) {// 子view再帰で処理
                cleanupView(group.getChildAt(childCount));
             }
          }
       }
}
