/*
 * Shows one page movie full screen, with the movie link, book URL and author string coming from
 * the starting intent and playback state taken from the application's shared MediaState. onCreate
 * wires the PageMovieView, and onResume sizes its thumbnail and loads it. Leaving by the exit
 * button or Back copies the view's position and state into that MediaState and returns it with the
 * link as the activity result. A play error instead stops the view and finishes without setting a
 * result.
 */
package com.dalvivo.actibook.viewer.movie;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.service.interfaces.PageEmbedVideoViewListener;

/**
 * Plays a page movie in full screen.
 */
public class FullScreenVideoViewActivity extends ActiBookBaseActivity {

    /**
     * Movie layout.
     */
    private PageMovieView mEmbedVideoViewLayout;

    /**
     * Guards the load in onResume; nothing shown sets it to true, so each resume reloads the view.
     */
    private boolean mIsActivityPause;

    /**
     * Movie information.
     */
    private PageLink movieLink;

    private AppApplication application;

    private ImageButton mUnFullScreenButton;

    /**
     * Shared with the application, so position and state written here are seen by whatever else
     * holds it.
     */
    private MediaState mediaState;
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppInfo.getLayoutIdentifier("fullscreen_videoview"));
        final Intent intent = getIntent();
        // Used again in setFullScreenThumbnail and goBackToPageVideoView, so a missing extra would
        // fail there.
        movieLink = (PageLink) intent.getParcelableExtra("movie_link");
        final String bookUrl = intent.getStringExtra("book_url");
        final String authorString = intent.getStringExtra("author_string");
        application = ((AppApplication) getApplication());
        mediaState = application.getMediaState();
        mEmbedVideoViewLayout = (PageMovieView) findViewById(AppInfo
                        .getIdIdentifier("full_screen_video_view"));
        mEmbedVideoViewLayout.setBookUrl(bookUrl);
        mEmbedVideoViewLayout.setAuthorString(authorString);
        mEmbedVideoViewLayout.setMovieLink(movieLink);
        mEmbedVideoViewLayout.setMediaState(mediaState);
        mEmbedVideoViewLayout.setApplication(application);
        // Every setter above runs before init, so the view is configured when it initialises.
        mEmbedVideoViewLayout.init();
        mEmbedVideoViewLayout
                .setPageEmbedVideoViewDownloadListener(new PageEmbedVideoViewListener() {
                    @Override
                    public void onLoadingComplete() {
                       //do nothing
                    }
                    
                    @Override
                    public void onPlayError() {
                        // Clears the full-screen flag before stopping and emptying the view, then
                        // closes without calling setResult.
                        mEmbedVideoViewLayout.setIsFullscreen(false);
                        mEmbedVideoViewLayout.stop();
                        mEmbedVideoViewLayout.removeAllViews();
                        FullScreenVideoViewActivity.this.finish();
                    }
                });
        mEmbedVideoViewLayout.setPauseMaskScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mEmbedVideoViewLayout.displayExitFullScreenBtn();
        mEmbedVideoViewLayout.setIsFullscreen(true);
        // Starts the time display from the position in the shared MediaState rather than from
        // zero.
        mEmbedVideoViewLayout.updatePlayedTime(mediaState.getCurrentPosition());
        mUnFullScreenButton = mEmbedVideoViewLayout.getExitFullScreenButton();
        mUnFullScreenButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                goBackToPageVideoView();
            }
        });
        // Taps anywhere on the player go to the view's own single-tap handling.
        mEmbedVideoViewLayout.getPlayerLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmbedVideoViewLayout.onSingleTapConfirmed();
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
        // state 2: the movie is playing
        if (mediaState.getState() == 2) {
            // Background music is paused so it does not play over the movie.
            BgmUtil.pause(this);
        }
        // Runs on each resume, so the thumbnail matches the current display width.
        setFullScreenThumbnail();
        if (!mIsActivityPause)
            mEmbedVideoViewLayout.load();
    }


    @Override
    public void onBackPressed() {
        // Replaces the default Back behaviour, so leaving this way also returns the updated state.
        goBackToPageVideoView();
    }

    @Override
    public void onConfigurationChanged(Configuration arg0) {
        // Resized before the superclass handles the change, using the new display width.
        setFullScreenThumbnail();
        super.onConfigurationChanged(arg0);
    }

    /**
     * Sizes the video thumbnail to the display width, keeping the movie's aspect ratio.
     */
    private void setFullScreenThumbnail() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mDisplayW = metrics.widthPixels;
        // Height is the display width times the movie's height-to-width ratio, taken from the
        // movie link.
        mEmbedVideoViewLayout.setVideoThumbnail(mDisplayW,(int)(mDisplayW / movieLink.getW() * movieLink.getH()));
    }

    /**
     * Return to the PageVideoView.
     */
    private void goBackToPageVideoView() {
        final Intent intent = new Intent();
        // The view's values are copied into the shared MediaState first, so the object put into
        // the intent carries them.
        mediaState.setCurrentPosition(mEmbedVideoViewLayout.getCurrentPosition());
        mediaState.setState(mEmbedVideoViewLayout.getState());
        intent.putExtra("movie_link", this.movieLink);
        intent.putExtra("media_state", mediaState);
        setResult(1026, intent);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses on every pause, including just before finish after a goBackToPageVideoView call.
        mEmbedVideoViewLayout.pausePlayer();
    }

    /**
     * Last display width read by setFullScreenThumbnail.
     */
    private int mDisplayW;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Empties the movie view after the activity is destroyed.
        mEmbedVideoViewLayout.removeAllViews();
    }
}
