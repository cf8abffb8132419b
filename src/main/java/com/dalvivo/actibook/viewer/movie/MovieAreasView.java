/*
 * Lays out the embedded movie areas of the current page or spread over the page image and decides
 * which of them loads, auto-plays or shows a pause mask. init must run first, because it supplies
 * the activity, viewer state and shared MediaState that the other methods read. showPageMovies
 * builds one PageMovieView per matching page link and sends each through load, which checks the
 * shared MediaState and the isPageMoviePlaying flag. changePageMovieScale and scrollPageMovie keep
 * the child views aligned with the page's zoom and pan. hidePageMovie cancels pending retries,
 * stops playback and removes the views.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvivo.actibook.Broadcast.NetBroadcastReceiver;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Movie View Container. Pass to {@link PageMovieView} parameter.
 */
@SuppressWarnings("WeakerAccess")
public class MovieAreasView extends AbsoluteLayout implements NetBroadcastReceiver.NetEventHandler {
    private static final String TAG = "MovieAreasView";

    // Data
    private ArrayList<PageLink> mMoviesList;
    /**
     * Every PageMovieView built by createVideoViewLayout; stopAllMovies clears it, and
     * isAllVideoStop and backFromFullScreen search it.
     */
    private ArrayList<PageMovieView> mVideoViewsLayoutList = new ArrayList<PageMovieView>();
    /**
     * Set from outside through setCurrentPlayingMovie; reset, network, pause, resume and stop
     * calls go to this view.
     */
    private PageMovieView currentPlayingMovie;
    private BaseViewerActivity activity;
    private ViewerState viewerState;
    private AppApplication application;
    private MediaState mediaState;
    private PointF mStartPoint = new PointF();
    private boolean mIsChildEvent;

    /**
     * Set by load once a movie starts, so that at most one movie per page starts on its own;
     * cleared when the page is rebuilt, hidden or paused.
     */
    private boolean isPageMoviePlaying;

    /**
     * Pending retry timers from onPlayError, kept so that hidePageMovie can cancel them.
     */
    private final ArrayList<Timer> mRetryTimers = new ArrayList<Timer>();

    public MovieAreasView(Context context) {
        super(context);
    }

    public MovieAreasView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public MovieAreasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * init moviesList, MovieAreasView
     */
    public void init(BaseViewerActivity activity) {
        this.activity = activity;
        this.viewerState = activity.mState;
        this.application = (AppApplication) activity.getApplication();
        // The list comes from the application map, and Collections.sort sorts in place, so the
        // shared list is reordered as well.
        mMoviesList = application.getPageLinkListMap().get(viewerState.mBookId);
        if (mMoviesList != null) {
            Collections.sort(mMoviesList);
        }
        this.mediaState = application.getMediaState();
    }

    /**
     * create a VideoViewLayout
     */
    private PageMovieView createVideoViewLayout(final PageLink movieLink) {
        // Resolves the movie's storage path into movieLink, which mutates the shared PageLink,
        // then wires the view to this container and records it in mVideoViewsLayoutList.
        final PageMovieView playerLayout = new PageMovieView(activity);
        movieLink.setBookId(viewerState.mBookId);
        String moviePath = viewerState.mStorage.getSDCardMoviePath(viewerState.mBookId,
                viewerState.mBookCsid, movieLink.getUrl());
        movieLink.setPath(FileCache.replaceSystemFileName(moviePath));
        playerLayout.setBookUrl(viewerState.mBookUrl);
        playerLayout.setAuthorString(viewerState.mAuthorString);
        playerLayout.setMovieLink(movieLink);
        playerLayout.setMovieAreasView(this);
        playerLayout.setActivity(activity);
        playerLayout.setMediaState(mediaState);
        playerLayout.setApplication(application);
        playerLayout.init();

        mVideoViewsLayoutList.add(playerLayout);

        playerLayout.setOnTouchListener(new PageEmbedVideoViewTouchListener(playerLayout));
        playerLayout.setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {
            @Override
            public void onLoadingComplete() {
                // When the download finishes, the movie loads only if the file is really on disk;
                // otherwise the loading layout stays up.
                if (FileCache.isExists(movieLink.getPath())) {
                    playerLayout.setDownloaded(true);
                    MovieAreasView.this.load(playerLayout, movieLink, true);
                } else {
                    playerLayout.showLoadingLayout();
                }

            }

            @Override
            public void onPlayError() {
                playerLayout.showLoadingLayout();
                // The Handler created below binds to the looper of the thread that calls
                // onPlayError. The timer thread therefore only polls, and load runs on that looper
                // thread.
                final Timer timer = new Timer();
                mRetryTimers.add(timer);
                Handler handler = new Handler() {

                    @Override
                    public void dispatchMessage(Message msg) {
                        if (msg.what == 1) {
                            // The view may have been removed by hidePageMovie while waiting; in
                            // that case it is not reloaded, but the timer is still cancelled.
                            if (playerLayout.getParent() == MovieAreasView.this) {
                                MovieAreasView.this.load(playerLayout, movieLink, true);
                            }
                            timer.cancel();
                            mRetryTimers.remove(timer);
                        }
                    }
                };
                // First check after 1000 ms, then every 1000 ms until the file exists and the
                // handler cancels the timer.
                timer.schedule(new MyTimerTask(handler, movieLink), 1000, 1000);
            }
        });
        // checkPlay is true here, so a newly built view may auto-start or show its pause mask.
        videoHandler(playerLayout, true);
        return playerLayout;
    }

    /**
     * Runs on the Timer thread and only checks whether the file exists; it posts what == 1 so the
     * handler stops the polling.
     */
    private class MyTimerTask extends TimerTask {

        PageLink movieLink;
        Handler handler;

        public MyTimerTask(Handler handler, PageLink movieLink) {
            this.movieLink = movieLink;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (FileCache.isExists(movieLink.getPath())) {
                Message message = new Message();
                message.what = 1;
                handler.sendMessage(message);
            }
        }
    }

    @Override
    public void onNetChange() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.onNetChange();
        }
    }


    /**
     * 初始化播放器
     */
    public void initPlayer() {
        // Loads each child again with checkPlay false. This can resume the recorded movie but
        // never auto-starts a new one.
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PageMovieView videoView = (PageMovieView) getChildAt(i);
            videoHandler(videoView, false);
        }
    }

    private boolean canAutoPlay() {
        return !BaseViewerActivity.mIsVideoPlay && !isPageMoviePlaying && !activity.isPagelinkOrLinkMusicPlaying();
    }

    /**
     * Auto-start also requires that no viewer video is playing, that no movie on this page has
     * started, and that no page-link or link music is playing.
     */
    private void videoHandler(PageMovieView videoPlayerLayout, boolean checkPlay) {
        PageLink movieLink = videoPlayerLayout.getMovieLink();
        load(videoPlayerLayout, movieLink, checkPlay);
    }

    private void load(final PageMovieView videoPlayerLayout, final PageLink movieLink, boolean checkPlay) {
        // The thumbnail is always set first. For a link on the page recorded in MediaState: with
        // type 5, it resumes the matching area if nothing has started; with type 4 or 3, it shows
        // the mask. For a link on another page, it may auto-start and record type 5 with position
        // 0.
        videoPlayerLayout.setVideoThumbnail(movieLink.getW(), movieLink.getH(), viewerState.mVideoThumDownloadManager, viewerState.mKey, viewerState.mIsDrm);
        if (mediaState.getPageNo() == movieLink.getPageNo()) {
            if (mediaState.getMediaType() == 5) {
                if (isEquals(movieLink, mediaState) && !isPageMoviePlaying) {
                    isPageMoviePlaying = true;
                    videoPlayerLayout.showLoadingLayout();
                    BgmUtil.pause(activity);
                    videoPlayerLayout.load();
                } else {
                    if (checkPlay) {
                        videoPlayerLayout.displayPauseMaskLayout();
                    }
                }
            } else if (mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3) {
                videoPlayerLayout.displayPauseMaskLayout();
            }

        } else {
            // Auto-start needs every condition: auto flag, canAutoPlay, no movie started yet,
            // media type 0 or 5, and checkPlay. If any fails, the pause mask is shown.
            if (movieLink.isAuto() && canAutoPlay() && !isPageMoviePlaying && (mediaState.getMediaType() == 0 || mediaState.getMediaType() == 5) && checkPlay) {
                isPageMoviePlaying = true;
                videoPlayerLayout.showLoadingLayout();
                BgmUtil.pause(activity);
                mediaState.setState(2);
                mediaState.setCurrentPosition(0);
                mediaState.setMediaType(5);
                videoPlayerLayout.load();
            } else {
                videoPlayerLayout.displayPauseMaskLayout();
            }
        }
    }

    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        scrollPageMovie();
        // Returns false so the caller's scroll gesture is not consumed.
        return false;
    }

    public void showPageMovies(int pageNo) {
        if (mMoviesList == null) {
            DebugUtil.w(TAG, "Sorry, moviesList is null, you can't see movies.");
            // Falls back to parsing the page-link file through the activity; if that also fails,
            // no movies are shown.
            mMoviesList = activity.paserPageLinkFile();
            if (mMoviesList == null) {
                DebugUtil.e(TAG, "paser pagelinks.xml file failure.");
                return;
            } else {
                DebugUtil.i(TAG, "paser pagelinks.xml file success.");
            }
        }

        // Views are built once per page; a second call adds nothing until hidePageMovie removes
        // the children.
        if (this.getChildCount() > 0) {
            return;
        }
        this.isPageMoviePlaying = false;
        // In single-page mode, a type 5 state recorded for a different page is reset so that it
        // does not carry over.
        if (mediaState.getMediaType() == 5 && (viewerState.isPortrait() || !viewerState.mIsSpread)) {
            if (mediaState.getPageNo() != viewerState.getCurrentPageNo()) {
                mediaState.reset();
            }
        }

        for (PageLink movieLink : mMoviesList) {
            if (movieLink.getKind() == 9) {
                // In landscape spread, links for both the left and the right page of pageNo are
                // added. Only kind 9 links become movie views.
                if (!viewerState.isPortrait() && viewerState.mIsSpread) {
                    if (movieLink.getPageNo() == viewerState.getSpreadLeftPageNo(pageNo)) {
                        this.addView(createVideoViewLayout(movieLink));
                    }
                    if (movieLink.getPageNo() == viewerState.getSpreadRightPageNo(pageNo)) {
                        this.addView(createVideoViewLayout(movieLink));
                    }
                } else {
                    if (movieLink.getPageNo() == pageNo) {
                        this.addView(createVideoViewLayout(movieLink));
                    }
                }
            }
        }
        playBgmMusic(pageNo);
    }

    /**
     * Skipped when a movie just started, because load has already paused BGM.
     */
    private void playBgmMusic(int pageNo) {
        if (this.isPageMoviePlaying) {
            return;
        }
        if (mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3) {
            // With media type 4 or 3 in spread mode, nothing is paused or started.
            if (viewerState.isPortrait() || !viewerState.mIsSpread) { // 单页
                if (mediaState.getPageNo() != pageNo) {
                    BgmUtil.pause(this.getContext());
                }
            }
        } else {
            activity.playBookOrPageMusic();
        }
    }

    /**
     * pageNo and isRefresh are unused; the method shows the container, re-lays out the children
     * and re-applies the pan.
     */
    public void displayMovie(int pageNo, boolean isRefresh) {
        this.setVisibility(VISIBLE);
        changePageMovieScale();
        scrollPageMovie();
    }

    public void displayMovie(int pageNo) {
        displayMovie(pageNo, false);
        displayMovie(pageNo - 1, false);
    }


    /**
     * Cancels timers before removing views so that no retry reloads a detached view; playback is
     * stopped before the views are removed.
     */
    public void hidePageMovie() {
        this.setVisibility(GONE);
        this.isPageMoviePlaying = false;
        for (Timer retryTimer : mRetryTimers) {
            retryTimer.cancel();
        }
        mRetryTimers.clear();
        this.stopAllMovies();
        this.removeAllViews();
    }

    /**
     * Stops every child and clears the tracking list, so isAllVideoStop then returns true.
     */
    public void stopAllMovies() {
        int childCount = this.getChildCount();
        for (int i = 0; i < childCount; i++) {
            PageMovieView videoLayout = (PageMovieView) this.getChildAt(i);
            videoLayout.stop();
            this.clearVideoViewsLayoutLst();
        }
    }

    /**
     * Scrolls by the negated page translation so the children move with the panned page image.
     */
    public void scrollPageMovie() {
        this.scrollTo((int) -viewerState.getCurrentView().getTranslateX(), (int) -viewerState.getCurrentView().getTranslateY());
    }

    public void changePageMovieScale() {
        int version = DeviceUtil.getDeviceAndroidSDKVersion();
        // On SDK 8 to 13, movies show only at minimum zoom; otherwise they are hidden and removed,
        // which leaves childCount at zero below.
        if (version >= 8 && version < 14) {
            if (viewerState.isMinScale()) {
                this.setVisibility(View.VISIBLE);
            } else {
                this.hidePageMovie();
            }
        }
        int childCount = this.getChildCount();

        // Both thresholds scale by density over 160. At 320 dpi they become 360 × 170 px; a movie
        // area at or below either value has its controller bar disabled.
        float defaultDisWidth = 180 * 1.0f * (this.viewerState.mDisplayInfo.getDensityDpi() / 160f);
        float defaultDisHeight = 85 * 1.0f * (this.viewerState.mDisplayInfo.getDensityDpi() / 160f);
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), AppInfo.getDrawableIdentifier("play"));
        int bitmapW = bitmap.getWidth();
        int bitmapH = bitmap.getHeight();
        for (int i = 0; i < childCount; i++) {
            PageMovieView movieLayout = (PageMovieView) getChildAt(i);
            PageLink movieLink = movieLayout.getMovieLink();
            float pageSize = viewerState.mPageSize;
            float currentScale = viewerState.getCurrentScale();
            float rate;
            if (viewerState.isHasHDBook()) {
                // With an HD book, link coordinates are rescaled by the ratio of the book width to
                // the base width.
                rate = viewerState.getBookWf() / viewerState.mBook.getW();
            } else {
                rate = 1f;
            }

            // Example: w 400, h 300, rate 1, pageSize 0.5, scale 2 gives normal 200 × 150 and
            // on-screen 400 × 300.
            float normalWidth = (int) (movieLink.getW() * rate * pageSize);
            float normalHeight = (int) (movieLink.getH() * rate * pageSize);
            float normalX = (int) (movieLink.getX() * rate * pageSize);
            float normalY = (int) (movieLink.getY() * rate * pageSize);

            float cWidth = normalWidth * currentScale;
            float cHeight = normalHeight * currentScale;
            int cX = (int) (normalX * currentScale);
            int cY = (int) (normalY * currentScale);

            LayoutParams videoLayoutParams = new LayoutParams((int) cWidth, (int) cHeight, cX, cY);

            ImageView imageView = movieLayout.getPauseMaskView();
            Matrix imageMatrix = new Matrix();

            // the play icon is sized by the shorter side of the area and centered
            float radius;
            if (normalWidth <= normalHeight) {
                radius = cWidth / 2f;
                float scale = radius / ((float) bitmapW);
                imageMatrix.postScale(scale, scale);
                float dx = (cWidth - radius) / 2f;
                float dy = (cHeight - radius) / 2f;
                imageMatrix.postTranslate(dx, dy);
            } else {
                // Continuing the example, 200 > 150, so radius = 300 / 2 = 150, the icon scales by
                // 150 / bitmapH, and the offsets are dx = (400 − 150) / 2 = 125 and dy = (300 −
                // 150) / 2 = 75.
                radius = cHeight / 2f;
                float scale = radius / ((float) bitmapH);
                imageMatrix.postScale(scale, scale);
                float dx = (cWidth - radius) / 2f;
                float dy = (cHeight - radius) / 2f;
                imageMatrix.postTranslate(dx, dy);
            }
            imageView.setImageMatrix(imageMatrix);

            if (viewerState.isLandscape() && viewerState.mIsSpread) {
                if (movieLink.getPageNo() == viewerState.getSpreadRightPageNo(viewerState.getCurrentPageNo())) {
                    // Right-page movies are shifted by one scaled page width, because link
                    // coordinates are relative to their own page.
                    videoLayoutParams.x += (int) (viewerState.getBookWf() * pageSize * currentScale);
                }
            }

            this.getChildAt(i).setLayoutParams(videoLayoutParams);
            if (cWidth <= defaultDisWidth || cHeight <= defaultDisHeight) {
                movieLayout.setControllerBarDisable(true);
                movieLayout.forceHideControllerBar();
            } else {
                movieLayout.setControllerBarDisable(false);
            }
        }
        // Scroll is reset before it is re-applied from the page translation, so the result does
        // not depend on the previous offset.
        scrollTo(0, 0);
        scrollPageMovie();
    }

    public void clearVideoViewsLayoutLst() {
        mVideoViewsLayoutList.clear();
    }

    public boolean isAllVideoStop() {
        // Returns false as soon as any tracked view reports playing; a null video view counts as
        // stopped.
        if (mVideoViewsLayoutList != null) {
            for (PageMovieView videoPlayerLayout : mVideoViewsLayoutList) {
                PageEmbedVideoView videoView = videoPlayerLayout.getVideoView();
                if (videoView != null && videoView.isPlaying()) {
                    return false;
                }
            }
            return true;
        }

        return true;
    }

    private class PageEmbedVideoViewTouchListener implements OnTouchListener {

        private PageMovieView mPlayerLayout;

        public PageEmbedVideoViewTouchListener(PageMovieView playerLayout) {
            this.mPlayerLayout = playerLayout;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A touch is a tap on the movie only if it ends without a long horizontal drag. Every
            // event that is not consumed as a tap is also forwarded to the activity so that page
            // gestures keep working.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                // 手指坐标
                case MotionEvent.ACTION_DOWN:
                    /** 记录按下时的位置 */
                    mStartPoint.set(event.getX(), event.getY());
                    mIsChildEvent = true;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    break;
                case MotionEvent.ACTION_UP:
                    // Confirmed taps return here and are not forwarded. If the tap was already
                    // cancelled, control falls through to the distance check below.
                    if (mIsChildEvent) {
                        mPlayerLayout.onSingleTapConfirmed();
                        mIsChildEvent = false;
                        return true;
                    }

                case MotionEvent.ACTION_MOVE:
                    float dx = event.getX() - mStartPoint.x;
                    float dy = event.getY() - mStartPoint.y;
                    //移动距离
                    float d = (float) Math.sqrt((dx * dx + dy * dy));

                    // Example: dx 120, dy 10 gives d ≈ 120.4 and |dx| > 100, so the tap is
                    // cancelled. dx 50, dy 50 gives d ≈ 70.7 with |dx| 50, so it still counts as a
                    // tap.
                    if (d > 30) {
                        if (Math.abs(dx) > 100) {
                            mIsChildEvent = false;
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    break;
            }
            // Moves the event to raw screen coordinates before the activity handles it; the event
            // object itself is changed.
            event.setLocation(event.getRawX(), event.getRawY());
            activity.onTouchEvent(event);
            return true;
        }
    }

    public void onConfigurationChanged() {
        if (activity.isStop()) {
            return;
        }
        // Skipped while the activity is stopped; otherwise the playback position is stored so that
        // it survives the change.
        saveMoviePosition();
    }

    private void saveMoviePosition() {
        if (currentPlayingMovie != null) {
            MediaState mediaState = application.getMediaState();
            // Position and state are saved only when the shared state's media type is 5.
            if (mediaState.getMediaType() == 5) {
                mediaState.setCurrentPosition(currentPlayingMovie.getCurrentPosition());
                DebugUtil.i(TAG, "Position : " + currentPlayingMovie.getCurrentPosition());
                mediaState.setState(currentPlayingMovie.getState());
            }

        }
    }

    public void onResume() {
        if (currentPlayingMovie == null)
            return;
        currentPlayingMovie.load();
    }

    public void backFromFullScreen(PageLink movieLink) {
        for (PageMovieView videoPlayerLayout : mVideoViewsLayoutList) {
            // Reloads every tracked view whose link matches the one that returns from full screen.
            if (videoPlayerLayout.getMovieLink().isEquals(movieLink)) {
                videoPlayerLayout.load();
            }
        }
    }

    public void stop() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.stop();
        }
    }

    /**
     * Two areas count as the same movie when book id, page number, x, y, w and h all match.
     */
    private boolean isEquals(PageLink movieLink, MediaState mediaState) {
        return StringUtil.isEquals(mediaState.getBookId(), movieLink.getBookId()) && mediaState.getPageNo() == movieLink.getPageNo()
                && mediaState.getX() == movieLink.getX() && mediaState.getY() == movieLink.getY() && mediaState.getW() == movieLink.getW()
                && mediaState.getH() == movieLink.getH();

    }

    public boolean isPageMoviePlaying() {
        return isPageMoviePlaying;
    }

    public void setPageMoviePlaying(boolean isPageMoviePlaying) {
        this.isPageMoviePlaying = isPageMoviePlaying;
    }


    public void setCurrentPlayingMovie(PageMovieView currentPlayingMovie) {
        this.currentPlayingMovie = currentPlayingMovie;
    }

    public PageMovieView getCurrentPlayingMovie() {
        return currentPlayingMovie;
    }

    public void onPause() {
        // Cleared even when no movie is current, so the next load may auto-start again.
        isPageMoviePlaying = false;
        if (currentPlayingMovie == null)
            return;
        currentPlayingMovie.pausePlayer();
        currentPlayingMovie.forceHideControllerBar();
    }

    public void reset() {
        // Only drops the reference; the movie is not stopped here.
        currentPlayingMovie = null;
    }

    public void stopCurrentPlayingMovie() {
        if (currentPlayingMovie != null) {
            currentPlayingMovie.stop();
        }
    }

}
