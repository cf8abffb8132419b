/*
 * Plays a page-embedded video, picking a cached local file or the "url" extra, then returns to the
 * viewer through setResult and finish. A horizontal flick of 10 or more pixels, or Back, stops
 * playback and reports the previous, next or same page from ViewerUtil.getNextPageNo under result
 * code 1006. Normal completion also reports under 1006, and any player error reports the video's
 * page under 1007. Each of these return paths clears BaseViewerActivity.mIsVideoPlay before it
 * finishes.
 */
package com.dalvivo.actibook.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.viewer.movie.PageEmbedVideoView;

import java.io.File;

/**
 * 视频播放画面Activity
 */
public class VideoPlayerActivity extends ActiBookBaseActivity {

    /**
     * Set to null once playback is stopped on a return path, so onResume, onPause and onDestroy
     * skip it from then on.
     */
    private PageEmbedVideoView vv;

    // 当前页No
    private int mPageNo;

    // 图书总页数
    private int mPageCount;

    // 是否从左向右翻页
    private boolean mIsToRight;

    // 是否跨页显示
    private boolean mIsSpread;

    // 上一次点击的位置
    private float lastTouchX;

    // 当前点击的位置
    private float currentX;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 画面指定
        setContentView(AppInfo.getLayoutIdentifier("video_player"));

        // 从Intent获取动画数据路径
        Intent intent = this.getIntent();
        String local_uri_string = intent.getStringExtra("video_file_path");
        String file_id = intent.getStringExtra("book_id");
        String url_string = intent.getStringExtra("url");

        // 页No
        mPageNo = intent.getIntExtra("page_no", 0);

        // 图书总页数
        mPageCount = intent.getIntExtra("total", 0);

        // 是否从左向右翻页
        mIsToRight = intent
                .getBooleanExtra("is_to_right", false);

        // 是否跨页显示
        mIsSpread = intent
                .getBooleanExtra("is_spread", false);

        // 获取视频播放画面视图
        vv = (PageEmbedVideoView) findViewById(AppInfo.getIdIdentifier("video"));

        // This local path may be swapped for url_string below when the cached file does not match
        // the recorded size.
        String encoded_local_uri = FileCache.replaceSystemFileName(local_uri_string);

        // 获取当前页的信息
        PageModel pageModel = PageModel.getInstance(this);
        // Only the movie size is needed from the page record, so the model is closed right after
        // the lookup.
        Page page = pageModel.getPage(file_id, mPageNo);
        pageModel.close();

        // 如果当前地址为本地地址,并且 video 文件的大小与索引中的大小不一致,则把使用URL播放视频
        if ((page.getMovieSize() != null) && (!page.getMovieSize().equals("0"))) {
            File fpath = new File(encoded_local_uri);
            if (fpath.length() != Long.parseLong(page.getMovieSize())) {
                encoded_local_uri = url_string;
            }
        }

        // File.length() is 0 for a missing file, so a missing local copy also means streaming from
        // url_string.
        String play_url_string = (new File(encoded_local_uri)).length() == 0
                ? url_string
                : encoded_local_uri;

        // 在视频上滑动时添加可跳转到上下页的处理
        vv.setOnTouchListener(new FlickTouchListener());

        // Focus is requested before and after the path is set, so the video view takes both focus
        // and touch-mode focus.
        vv.requestFocus();
        vv.setVideoPath(play_url_string);
        vv.requestFocusFromTouch();
        // 保持屏幕常亮
        vv.setKeepScreenOn(true);

        // 设定播放结束Listener
        vv.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Playback is stopped and vv nulled first, so the lifecycle callbacks that run
                // during finish leave the finished player alone.
                if (vv != null) {
                    vv.stopPlayback();
                    vv = null;
                }

                // 视频播放结束后,返回当前页
                Intent i1 = new Intent();
                // 当前页的页NO放入Intent中
                i1.putExtra("pre_page_no", mPageNo);
                // The index is the current page and the course is -1, the same course value that
                // the Back path reports.
                i1.putExtra("index", mPageNo);
                i1.putExtra("course", -1);
                setResult(1006, i1);

                BaseViewerActivity.mIsVideoPlay = false;
                finish();
            }
        });

        // 设定播放错误Listener
        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {

                // 切换到viewer画面,stop播放状态
                switch (what) {
                    // Every error code, listed or not, ends in the same transition with result
                    // 1007.
                    case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
                        transitionToViewerAndNotifyMediaError();
                        break;
                    case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                        transitionToViewerAndNotifyMediaError();
                        break;
                    case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                        transitionToViewerAndNotifyMediaError();
                        break;
                    default:
                        transitionToViewerAndNotifyMediaError();
                        break;

                }
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }

        });

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (vv != null) {
            // Playback starts here instead of in onCreate, and restarts on each return to the
            // foreground unless a return path has already nulled vv.
            vv.start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (vv != null) {
            vv.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Stops playback only if no return path has already done so.
        super.onDestroy();

        if (vv != null) {
            vv.stopPlayback();
        }
    }

    /**
     * 切换到Viewer画面
     *
     * @param direction 0:prev 1:next
     *            否则:同一页返回
     */
    private void transitionToViewer(int direction) {

        if (vv != null) {
            vv.stopPlayback();
            vv = null;
        }

        // 触摸后,显示上下页页面
        Intent i1 = new Intent();
        // 把当前页的页NO放入Intent中
        i1.putExtra("pre_page_no", mPageNo);
        // Direction 1 asks for the next page and 0 for the previous one; any other value, such as
        // -1 from Back, uses -1 for both the lookup and the course.
        if (direction == 1) {
            i1.putExtra("index", getNextPageNo(1));
            i1.putExtra("course", 1);
        } else if (direction == 0) {
            i1.putExtra("index", getNextPageNo(0));
            i1.putExtra("course", 0);
        } else {
            i1.putExtra("index", getNextPageNo(-1));
            i1.putExtra("course", -1);
        }

        // This is the same result code as completion; errors use 1007 with a different extra key.
        setResult(1006, i1);

        BaseViewerActivity.mIsVideoPlay = false;
        finish();
    }

    /**
     * 切换到 viewer 画面，并提示视频播放过程中出现了错误
     */
    private void transitionToViewerAndNotifyMediaError() {

        if (vv != null) {
            vv.stopPlayback();
            vv = null;
        }

        // 把出错视频所在页的页NO放入Intent中
        Intent i1 = new Intent();
        i1.putExtra("video_page_no", mPageNo);
        setResult(1007, i1);

        BaseViewerActivity.mIsVideoPlay = false;
        finish();
    }

    /**
     * 获取 下一页或上一页的页NO
     *
     * @param direction 0:上一页 1:下一页,其他:当前页
     * @return 下一页或上一页的页NO
     */
    private int getNextPageNo(int direction) {

        // The page is worked out from the book's direction, spread mode and the orientation read
        // at the time of the call.
        return ViewerUtil.getNextPageNo(mPageNo, mPageCount, direction, mIsToRight, mIsSpread, isPortrait());

    }

    /**
     * 取得当前画面的方向
     *
     * @return 画面的方向
     */
    final int getOrientation() {
        return getResources().getConfiguration().orientation;
    }

    /**
     * 当前画面是否为竖向
     *
     * @return 竖向时true
     */
    final Boolean isPortrait() {
        return getOrientation() == Configuration.ORIENTATION_PORTRAIT;
    }

    // Back按钮到动画结束自动返回
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only Back is acted on here; it returns a same-page result through
        // transitionToViewer(-1).
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            transitionToViewer(-1);
        }
        return false;
    }

    // 触摸后,前一页与后一页翻页操作
    private class FlickTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:

                    // ACTION_DOWN stores the start x and ACTION_UP compares against it. For
                    // example, down at 300 and up at 250 is a 50 px leftward flick, so lastTouchX
                    // > currentX asks for the next page (1); a move of 8 px does nothing.
                    currentX = event.getX();
                    // 为避免误操作，移动距离10以上为有效处理
                    if (Math.abs(lastTouchX - currentX) >= 10) {

                        // 前一页
                        if (lastTouchX < currentX) {
                            transitionToViewer(0);

                        }
                        // 下一页
                        if (lastTouchX > currentX) {
                            transitionToViewer(1);
                        }
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    lastTouchX = event.getX();
                    break;

            }
            // Returning true consumes every touch event on the video view.
            return true;
        }

    }

}
