package com.dalvivo.actibook.viewer.movie;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that also reports buffering. VideoView has no setOnBufferingUpdateListener, so the
 * listener is attached to the MediaPlayer when it is prepared, before the caller's
 * OnPreparedListener runs.
 */
public class PageEmbedVideoView extends VideoView {

    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    public PageEmbedVideoView(Context context) {
        super(context);
        init();
    }

    public PageEmbedVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PageEmbedVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mOnBufferingUpdateListener != null) {
                    mp.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(mp);
                }
            }
        });
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        mOnPreparedListener = l;
    }

    /**
     * Takes effect from the next prepare.
     */
    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener l) {
        mOnBufferingUpdateListener = l;
    }
}
