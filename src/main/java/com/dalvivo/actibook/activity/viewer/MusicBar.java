/*
 * A RelativeLayout inflated from XML that shows playback controls for link or page-link music:
 * play/pause, a seek bar with elapsed and total time, a loading spinner and a close button. The
 * host supplies a shared MediaState through setBgmState and the activity through setActivity, then
 * calls updateSeekBar repeatedly to mirror that state. Button and seek actions write back into the
 * same MediaState and delegate playback to BgmUtil. Pausing or closing hands audio back to the
 * activity's book or page music. Both setters need to run before the buttons are tapped, because
 * the click handlers dereference mediaState and activity without checks.
 */
package com.dalvivo.actibook.activity.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmUtil;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.TimeUtil;

/**
 * 播放音频时显示的控制区域
 */
@SuppressLint("HandlerLeak")
public class MusicBar extends RelativeLayout {
    /**
     * Assigned only in onFinishInflate, so every method using it relies on the bar having been
     * inflated from XML rather than built with a constructor alone.
     */
    private Context context;
    private ImageButton mPlayBtn;
    private ProgressBar mProgressBar;
    private TextView mCurrentTime;
    private SeekBar mSeekBar;
    private TextView mDurationTime;
    private ImageButton mCloseBar;
    private BaseViewerActivity activity;

    /**
     * Shared with the host and both read and written here; state codes are 1 loading, 2 playing
     * and 3 paused.
     */
    private MediaState mediaState;
    /**
     * True from touch start to touch release on the seek bar, so that updateSeekBar does not
     * overwrite the thumb or the elapsed text under the user's finger.
     */
    private boolean isDragSeekBar;

    public MusicBar(Context context) {
        super(context);
    }

    public MusicBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.context = getContext();
        // Children are attached to this bar, so initViews can only look them up after this
        // inflate.
        LayoutInflater.from(context).inflate(AppInfo.getIdentifier("music_bar", "layout"), this);
        initViews();
        initListeners();
    }

    private void initViews() {
        mPlayBtn = (ImageButton) findViewById(AppInfo.getIdIdentifier("mPlayButton"));
        mProgressBar = (ProgressBar) findViewById(AppInfo.getIdIdentifier("progressBar"));
        mCurrentTime = (TextView) findViewById(AppInfo.getIdIdentifier("mCurrentTime"));
        mSeekBar = (SeekBar) findViewById(AppInfo.getIdIdentifier("mSeekBar"));
        mDurationTime = (TextView) findViewById(AppInfo.getIdIdentifier("mDurationTime"));
        mCloseBar = (ImageButton) findViewById(AppInfo.getIdIdentifier("close_link_bar"));
        mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
    }

    private void initListeners() {
        mPlayBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // 2 = playing, 3 = paused
                if (mediaState.getState() == 2) {
                    // The current seek position is saved before pausing so that a later play
                    // resumes from it; the activity then takes over with its own music.
                    mediaState.setState(3);
                    mediaState.setCurrentPosition(mSeekBar.getProgress());
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
                    pause();
                    activity.playBookOrPageMusic();
                } else {
                    // Any state other than 2, including loading, is treated as a request to
                    // resume.
                    mediaState.setState(2);
                    mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
                    play();
                }
            }
        });

        mCloseBar.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // close only animates the bar away; onDestroy then clears the shared state and
                // stops the audio.
                close();
                onDestroy();
                activity.playBookOrPageMusic();
            }
        });

        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                // Only user drags update the elapsed text here; programmatic setProgress calls
                // from updateSeekBar arrive with b false and are skipped.
                if (b) {
                    seekBar.setProgress(progress);
                    mCurrentTime.setText(TimeUtil.millisToDate(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isDragSeekBar = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isDragSeekBar = false;
                // Seeking happens once on release instead of on every drag step; for example,
                // releasing at 65000 seeks the music to 65000 ms.
                BgmUtil.seekTo(context, seekBar.getProgress());
            }
        });
    }

    public void setWidth() {
        // 2 = tablet
        if (DeviceUtil.getDeviceType(context) == 2) {
            setMargin();
        }
    }

    private void setMargin() {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();

        if (layoutParams != null) {

            // The cast requires the bar's parent to supply RelativeLayout.LayoutParams.
            LayoutParams margin = (LayoutParams) layoutParams;

            int winWidth = DeviceUtil.getWidth(context);
            int winHeight = DeviceUtil.getHeight(context);
            // The width becomes the shorter screen side, so it stays the same in both
            // orientations: 2048x1536 and 1536x2048 both give 1536.
            if (winWidth > winHeight) {
                margin.width = winHeight;
            } else {
                margin.width = winWidth;
            }

            setLayoutParams(margin);
        }
    }

    public void setBgmState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    public MediaState getBgmState() {
        return mediaState;
    }

    public boolean isDragSeekBar() {
        return isDragSeekBar;
    }

    public void pause() {
        BgmUtil.pause(context);
    }

    public void play() {
        BgmInfo bgmInfo = new BgmInfo();
        bgmInfo.setBookId(mediaState.getBookId());
        bgmInfo.setPageNo(mediaState.getPageNo());
        bgmInfo.setPath(mediaState.getPath());
        bgmInfo.setUrl(mediaState.getUrl());
        bgmInfo.setType(mediaState.getMediaType());
        // Playback starts from the seek bar's position rather than from mediaState's stored
        // position.
        bgmInfo.setCurrentPosition(mSeekBar.getProgress());

        BgmUtil.playPageLinkOrLinkMusic(context, bgmInfo);
    }

    public void close() {
        // A bar that is already hidden gets no exit animation; the animation is attached before
        // the bar is set to GONE so that it still plays.
        if (getVisibility() == VISIBLE) {
            AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, AppInfo.getAnimIdentifier("zoom_out"));
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // do nothing
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    clearAnimation();
                }
            });
            setAnimation(animationSet);
            setVisibility(View.GONE);
        }
    }

    public void open() {
        // Returning early when the bar is already visible keeps the enter animation from
        // restarting.
        if (getVisibility() == VISIBLE) {
            return;
        }
        setVisibility(VISIBLE);
        AnimationSet animationSet = (AnimationSet) AnimationUtils.loadAnimation(context, AppInfo.getAnimIdentifier("zoom_enter"));
        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // do nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
            }
        });
        setAnimation(animationSet);
    }

    public void hideLoadingView() {
        // This reverses setLoadingState: the spinner is swapped back for the play button and
        // seeking is allowed again.
        if (mProgressBar.getVisibility() != INVISIBLE) {
            mProgressBar.setVisibility(INVISIBLE);
        }
        if (mPlayBtn.getVisibility() != VISIBLE) {
            mPlayBtn.setVisibility(VISIBLE);
        }
        mSeekBar.setEnabled(true);
    }

    public void setLoadingState() {
        if (mProgressBar.getVisibility() != VISIBLE) {
            mProgressBar.setVisibility(VISIBLE);
        }
        if (mPlayBtn.getVisibility() != INVISIBLE) {
            mPlayBtn.setVisibility(INVISIBLE);
        }
        // Seeking is disabled while loading, and the shared state is set to 1 so that later
        // updateSeekBar calls keep showing the spinner.
        mSeekBar.setEnabled(false);
        // 1 = loading
        mediaState.setState(1);
    }

    public void reset() {
        mSeekBar.setProgress(0);
        mCurrentTime.setText("00:00");
        mDurationTime.setText("00:00");
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void updateSeekBar() {
        // Until setBgmState has run, refresh calls do nothing.
        if (mediaState == null) {
            return;
        }

        int state = mediaState.getState();

        // 1 = loading, 2 = playing, 3 = paused
        switch (state) {
            case 1:
                setLoadingState();
                break;
            case 2:
                mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_pause_style"));
                break;
            case 3:
                mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
                break;
            // An unknown state returns before any time text or seek bar is touched.
            default:
                return;
        }

        int currentMillis = updateCurrentTime();

        int totalMillis = mediaState.getDuration();

        mDurationTime.setText(TimeUtil.millisToDate(totalMillis));

        if (!isDragSeekBar) {
            // The max is set before the progress so the new position is not clamped by an older,
            // smaller max; with a stale max of 100, setting 90000 first would land at 100.
            mSeekBar.setMax(totalMillis);
            mSeekBar.setProgress(currentMillis);
        }
    }

    private int updateCurrentTime() {
        // The position is returned even while dragging, but it is not shown, so the user's chosen
        // time stays on screen.
        int currentMillis = mediaState.getCurrentPosition();
        if (!isDragSeekBar) {
            mCurrentTime.setText(TimeUtil.millisToDate(currentMillis));
        }
        return currentMillis;
    }

    public void setActivity(BaseViewerActivity activity) {
        this.activity = activity;
    }

    public void onPause() {
        // Only the icon changes to "play"; mediaState and playback are left to the host.
        mPlayBtn.setBackgroundResource(AppInfo.getDrawableIdentifier("btn_video_play_style"));
    }

    public void onDestroy() {
        // Called from the close button and usable by the host; the state is reset only if one was
        // supplied, but playback is paused either way.
        if (mediaState != null) {
            mediaState.reset();
        }
        BgmUtil.pause(context);
    }
}
