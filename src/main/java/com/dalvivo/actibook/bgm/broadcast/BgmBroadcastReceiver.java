/*
 * Receives UI-update broadcasts for background music and applies them to a MediaState and a
 * MusicBar. Both must be supplied through the two setters before a matching broadcast arrives.
 * Each intent with the updateui action carries a type extra that selects opening, position update,
 * closing or loading changes to the bar. Position updates are written into the MediaState before
 * the bar redraws. Repeated identical positions switch the bar to its loading state.
 */
package com.dalvivo.actibook.bgm.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvivo.actibook.activity.viewer.MusicBar;
import com.dalvivo.actibook.bgm.util.BgmIntents;
import com.dalvivo.actibook.bgm.util.BgmIntents.BgmTypes;
import com.dalvivo.actibook.media.entity.MediaState;

/**
 * BGM送信情報受け取りクラス
 */
public class BgmBroadcastReceiver extends BroadcastReceiver {

    private MediaState mediaState;
    private MusicBar musicBar;
    /**
     * The last playback position applied. The value 0 means none yet, so the first update is never
     * treated as stalled.
     */
    private int lastPosition;

    public void setPageLinkMusicBar(MusicBar musicBar) {
        this.musicBar = musicBar;
    }

    public void setBgmState(MediaState mediaState) {
        this.mediaState = mediaState;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored. An intent without the type extra gets -1.
        if (intent.getAction().equals("com.dalvivo.actibook.updateui")) {
            int intentType = intent.getIntExtra(BgmIntents.INTENT_TYPE, -1);
            String bookId = intent.getStringExtra("book_id");
            switch (intentType) {
                // オープン（その後、再生位置の更新へ続く）
                case BgmTypes.SHOW_MUSIC_BAR:
                    // Only media types 3 and 4 open the bar. The fall-through to the seek-bar update
                    // applies the first position update.
                    if (mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3){
                        mediaState.setBookId(bookId);
                        mediaState.setMovieClicked(false);
                        musicBar.open();
                    }
                    // fall through
                // 再生位置の更新
                case BgmTypes.UPDATE_SEEK_BAR_WHEN_PLAYING:
                    // Missing duration or position extras default to 0.
                    int duration = intent.getIntExtra(
                            "duration", 0);
                    int currentPosition = intent.getIntExtra(
                            "current_position", 0);
                    mediaState.setBookId(bookId);
                    // Updates are dropped while a movie is marked clicked or the media type is
                    // neither 3 nor 4. The book ID above is stored in either case.
                    if (!mediaState.isMovieClicked()&&(mediaState.getMediaType() == 4 || mediaState.getMediaType() == 3)) {
                        // The same non-zero position twice counts as stalled. For example,
                        // positions 1500 then 1500 show loading and leave MediaState untouched,
                        // while 1500 then 2000 records 2000 and redraws the seek bar.
                        if (lastPosition != 0 && lastPosition == currentPosition){
                            musicBar.setLoadingState();
                        }else{
                            lastPosition = currentPosition;
                            mediaState.setState(2);
                            mediaState.setDuration(duration);
                            mediaState.setCurrentPosition(currentPosition);
                            musicBar.hideLoadingView();
                            musicBar.updateSeekBar();
                        }
                    }
                    break;
                // クローズ
                case BgmTypes.HIDE_MUSIC_BAR:
                    // The MediaState is cleared before the bar closes, so anything reading it
                    // afterwards sees the reset state.
                    mediaState.reset();
                    musicBar.close();
                    break;
                // 準備中
                case BgmTypes.SHOW_PROGRESS_BAR:
                    // Shows loading and resets the bar. lastPosition is not touched, so the next
                    // position update is still compared against the old value.
                    musicBar.setLoadingState();
                    musicBar.reset();
                    break;
                // バッファリング更新
                case BgmTypes.HIDE_PROGRESS_BAR:

                    musicBar.hideLoadingView();
                    break;
            }

        }

    }

}
