/*
 * Plays background audio for a book: a book track, per-page tracks cached by page number, and link
 * tracks of types 3 and 4 that may stream from a URL. Each start command is routed by its type
 * code to a play, pause, resume, seek, clear or stop routine. Every play goes through playMusic,
 * which resets the shared player, makes the track current and prepares it asynchronously; the
 * prepared and completion listeners then start, loop or replace it. The isPlaying and isPrepared
 * flags gate pause, resume and position saving, and a handler turns state changes into UI
 * broadcasts, re-posting a seek-bar tick each second.
 */
package com.dalvivo.actibook.bgm.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.util.BgmIntents;
import com.dalvivo.actibook.bgm.util.BgmIntents.BgmTypes;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

/**
 * Plays one track at a time through a single MediaPlayer. It is driven by "intent_type" extras and
 * reports UI state as local broadcasts on "com.dalvivo.actibook.updateui". onBind returns null,
 * so the service cannot be bound.
 */
public class BgmService extends Service {
    private final String TAG = "BGMService";

    /**
     * Fallback track, read from the first intent carrying "book_music" and kept until clear or
     * onDestroy; later intents cannot replace it meanwhile.
     */
    private BgmInfo bookMusicInfo;
    private MediaPlayer mediaPlayer;
    /**
     * Track last handed to playMusic; null after clear. Its saved position is written by
     * recordCurrentMusicPos before another track takes over.
     */
    private BgmInfo currentMusic;
    /**
     * Keyed by page number. Only the first BgmInfo seen for a page is kept, so the position saved
     * on that object survives leaving and returning to the page.
     */
    private HashMap<Integer, BgmInfo> pageMusicMap;
    /**
     * Stream opened for the current local file; it is closed when the next local file is opened,
     * in stopService or in onDestroy.
     */
    private FileInputStream fis;

    /**
     * True only between onPrepared and the next reset or error, so the player's position is read
     * only while it has prepared media.
     */
    private boolean isPrepared;
    private boolean isPlaying;

    private Handler bgmHandler;
    /**
     * Message codes for bgmHandler; they only select which UI broadcast to send.
     */
    private final int SHOW_MUSIC_BAR = 1;
    private final int UPDATE_SEEK_BAR_WHEN_PLAYING = 2;
    private final int HIDE_MUSIC_BAR = 3;
    private final int SHOW_PROGRESS_BAR = 4;
    private final int HIDE_PROGRESS_BAR = 5;

    public BgmService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mediaPlayer = new MediaPlayer();
        currentMusic = new BgmInfo();
        pageMusicMap = new HashMap<>();

        // Each message builds a fresh intent, except that SHOW_MUSIC_BAR falls through and reuses
        // its intent, so INTENT_TYPE is overwritten while page_no stays attached.
        bgmHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                Intent updateUIIntent = new Intent("com.dalvivo.actibook.updateui");

                switch (msg.what) {
                    case SHOW_MUSIC_BAR:
                        updateUIIntent.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.SHOW_MUSIC_BAR);
                        updateUIIntent.putExtra("page_no", currentMusic.getPageNo());
                        updateUIIntent.putExtra("book_id", currentMusic.getBookId());
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateUIIntent);
                        // falls through to start updating the seek bar
                    case UPDATE_SEEK_BAR_WHEN_PLAYING:
                        // Ticks for other types, or while paused, send nothing but still re-post
                        // below.
                        if (mediaPlayer != null && currentMusic != null && isPlaying &&
                                (currentMusic.getType() == 3 ||
                                        currentMusic.getType() == 4)) {
                            int duration = mediaPlayer.getDuration();
                            int position = mediaPlayer.getCurrentPosition();

                            updateUIIntent.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.UPDATE_SEEK_BAR_WHEN_PLAYING);
                            updateUIIntent.putExtra("duration", duration);
                            updateUIIntent.putExtra("current_position", position);
                            updateUIIntent.putExtra("book_id", currentMusic.getBookId());
                            updateUIIntent.putExtra("is_playing", true);
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateUIIntent);
                        }
                        // The tick re-posts itself on every pass, so the loop only ends when
                        // removeMessages is called in pause, completion, error, link playback or
                        // onDestroy.
                        sendEmptyMessageDelayed(UPDATE_SEEK_BAR_WHEN_PLAYING, 1000);
                        break;
                    case HIDE_MUSIC_BAR:
                        updateUIIntent.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.HIDE_MUSIC_BAR);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateUIIntent);
                        break;
                    case SHOW_PROGRESS_BAR:
                        updateUIIntent.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.SHOW_PROGRESS_BAR);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateUIIntent);
                        break;
                    case HIDE_PROGRESS_BAR:
                        updateUIIntent.putExtra(BgmIntents.INTENT_TYPE, BgmTypes.HIDE_PROGRESS_BAR);
                        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(updateUIIntent);
                        break;
                }
            }
        };
    }

    /**
     * Saves the outgoing track's position first, so a page or book track resumes where it left off
     * once a link track finishes.
     */
    private void playPageLinkMusic(BgmInfo bgmInfo) {
        recordCurrentMusicPos();
        playMusic(bgmInfo);
    }

    private void playLinkMusic(BgmInfo bgmInfo) {
        recordCurrentMusicPos();
        playMusic(bgmInfo);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A restarted service may be handed a null intent; nothing is done then.
        if (intent == null) {
            return;
        }

        // A missing extra (-1) or any other code is ignored.
        int intentType = intent.getIntExtra(BgmIntents.INTENT_TYPE, -1);

        switch (intentType) {
            case BgmTypes.PLAY_BOOK_OR_PAGE_MUSIC:
                playBookOrPageMusic(intent);
                break;
            case BgmTypes.PLAY_PAGELINK_OR_LINK_MUSIC:
                playPagelinkOrLinkMusic(intent);
                break;

            case BgmTypes.PAUSE:
                pause();
                break;

            case BgmTypes.RESUME:
                resume();
                break;

            case BgmTypes.SEEK:
                seekTo(intent);
                break;

            case BgmTypes.CLEAR:
                clear(intent);
                break;

            case BgmTypes.STOP_SERVICE:
                stopService();
                break;

            default:
                break;
        }
    }

    /**
     * Drops the current track, book music and page cache. The current track is paused first; the
     * player itself is not stopped or reset.
     */
    private void clear(Intent intent) {
        pause();
        // With no current track, resume and seekTo do nothing until the next play request.
        currentMusic = null;
        bookMusicInfo = null;
        if (pageMusicMap != null) {
            pageMusicMap.clear();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    // book bgm or page bgm play
    private void playBookOrPageMusic(Intent intent) {

        // A current track of any type other than 1 or 2 is paused and dropped, so page or book
        // music takes over from link playback.
        if (currentMusic != null
                && currentMusic.getType() != 1
                && currentMusic.getType() != 2) {
            pause();
            currentMusic = null;
        }

        if (bookMusicInfo == null)
            bookMusicInfo = intent.getParcelableExtra("book_music");

        BgmInfo pageBgm = intent.getParcelableExtra("page_music");

        // A missing "page_music" extra falls back to the book track inside playPageMusic.
        playPageMusic(pageBgm);
    }

    private void recordCurrentMusicPos() {
        if (currentMusic == null) return;
        if (mediaPlayer == null) return;

        // Before preparation completes, MediaPlayer's state rules do not allow reading the
        // position, so nothing is saved then.
        if (isPrepared)
            currentMusic.setCurrentPosition(mediaPlayer.getCurrentPosition());
    }

    // page bgm play.
    private void playPageMusic(BgmInfo pageBgm) {
        recordCurrentMusicPos();

        if (pageBgm == null) {
            playBookMusic();
            return;
        }

        int pageNo = pageBgm.getPageNo();
        // Example: the first visit to page 5 stores the passed info; a later visit plays the
        // stored object instead, whose saved position makes playback resume mid-track.
        BgmInfo tempInfo = pageMusicMap.get(pageNo);
        if (tempInfo == null) {
            pageMusicMap.put(pageNo, pageBgm);
        } else {
            pageBgm = tempInfo;
        }

        // A matching track that is already playing keeps going instead of restarting from its
        // saved position.
        if (currentMusic != null && currentMusic.isEquals(pageBgm) && isPlaying)
            return;

        String localPath = pageBgm.getPath();
        File file = new File(localPath);

        // Page music here plays only from an existing local file; otherwise the book track is
        // tried.
        if (!file.exists()) {
            playBookMusic();
        } else {
            playMusic(pageBgm);
        }
    }

    private void playBookMusic() {
        if (bookMusicInfo == null) {
            return;
        }

        // Avoids restarting the book track when it is already the one playing.
        if (bookMusicInfo.isEquals(currentMusic) && isPlaying) {
            return;
        }

        playMusic(bookMusicInfo);
    }

    /**
     * Registered on each play because it captures that track; onPrepared seeks to its saved
     * position (0 for a fresh track) before starting. Types 3 and 4 also hide the progress bar
     * shown when streaming began and start the seek-bar tick loop.
     */
    private void setOnPreparedListener(final BgmInfo bgmInfo) {
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                switch (bgmInfo.getType()) {
                    case 1:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        break;
                    case 2:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        break;
                    case 3:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        bgmHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
                        bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
                        break;
                    case 4:
                        mp.seekTo(bgmInfo.getCurrentPosition());
                        bgmHandler.sendEmptyMessage(HIDE_PROGRESS_BAR);
                        bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
                        break;
                    default:
                        break;
                }
                mp.start();
                // Flags are set only after start, so pause and recordCurrentMusicPos treat the
                // track as live from here on.
                isPlaying = true;
                isPrepared = true;
            }
        });
    }

    private void setOnBufferingUpdateListener() {
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Only logs the buffered percentage; no UI is updated.
                DebugUtil.i("BGMService", "onBufferingUpdate..." + percent);
            }
        });
    }

    /**
     * Captures the track being started; onCompletion loops types 1 and 2 by resetting the position
     * to 0 and replaying through playMusic, which resets and re-prepares the player.
     */
    private void setOnCompletionListener(final BgmInfo bgmInfo) {
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                DebugUtil.i("BGMService", "played。");
                if (currentMusic != null
                        && (currentMusic.getType() == 1
                        || currentMusic.getType() == 2)) {
                    currentMusic.setCurrentPosition(0);
                    playMusic(currentMusic);
                }

                if (currentMusic != null
                        && (currentMusic.getType() == 4 ||
                        currentMusic.getType() == 3)) {
                    // After a type 3 or 4 track, playback returns to the music of that track's
                    // page. A page with no cached entry gives null, which falls back to the book
                    // track; the ticks are removed and the bar hidden afterwards.
                    playPageMusic(pageMusicMap.get(bgmInfo.getPageNo()));
                    bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
                    bgmHandler.sendEmptyMessage(HIDE_MUSIC_BAR);
                }
            }
        });
    }

    private void setOnErrorListener() {
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int arg1, int arg2) {
                // The failed player is released and, if it is still the current one, replaced with
                // a fresh player that has no listeners until the next playMusic. Returning true
                // tells MediaPlayer the error was handled, so it does not also call onCompletion.
                player.reset();
                player.release();
                if (player == mediaPlayer) {
                    mediaPlayer = new MediaPlayer();
                }
                isPlaying = false;
                isPrepared = false;
                bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);

                return true;
            }
        });
    }

    private void resume() {
        if (currentMusic == null) return;
        // Resumes only a prepared track that is paused; a request before preparation finishes is
        // ignored because onPrepared starts playback itself.
        if (mediaPlayer != null && !isPlaying && isPrepared) {
            mediaPlayer.start();
            isPlaying = true;
            if (currentMusic != null
                    && (currentMusic.getType() == 4
                    || currentMusic.getType() == 3)) {
                // Restarts the tick loop that pause removed.
                bgmHandler.sendEmptyMessage(UPDATE_SEEK_BAR_WHEN_PLAYING);
            }
        }
    }

    /**
     * 暂停音频,如果未播放,则不进行操作
     *
     */
    private void pause() {

        if (mediaPlayer == null || !isPlaying) {
            return;
        }

        if (currentMusic == null) return;

        // Types 3 and 4 drive the seek bar, so their tick loop stops here. isPrepared stays true,
        // which lets recordCurrentMusicPos still save a paused track's position.
        if (currentMusic.getType() == 4
                || currentMusic.getType() == 3) {
            bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
        }

        mediaPlayer.pause();
        isPlaying = false;
    }

    /**
     * 根据进度来播放
     */
    private void seekTo(Intent intent) {
        // Position is in milliseconds and defaults to 0; only type 3 and 4 tracks are seekable,
        // other types ignore the request.
        int position = intent.getIntExtra("position", 0);
        if (mediaPlayer == null) return;
        if (currentMusic == null) return;

        if (currentMusic.getType() == 4
                || currentMusic.getType() == 3) {

            mediaPlayer.seekTo(position);
        }
    }

    /**
     * Releases the player and stream before stopSelf, so onDestroy later finds both already null
     * and skips them.
     */
    private void stopService() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = null;
        }

        stopSelf();
    }

    private void playPagelinkOrLinkMusic(Intent intent) {

        BgmInfo bgmInfo = intent.getParcelableExtra("bgminfo");
        // Stops the previous track's ticks so its loop does not run on into the new track; only
        // types 3 and 4 are played, other types are ignored.
        bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
        switch (bgmInfo.getType()) {
            case 3:
                playLinkMusic(bgmInfo);
                break;
            case 4:
                playPageLinkMusic(bgmInfo);
                break;
            default:
                break;
        }
    }

    private void playMusic(BgmInfo bgmInfo) {
        if (bgmInfo == null) {
            return;
        }

        // Pausing first clears isPlaying and stops any tick loop before the player is reset.
        pause();

        try {

            if (mediaPlayer == null) return;
            // Reset returns the player to its idle state so a new data source can be set;
            // isPrepared is cleared so no position is read from it.
            mediaPlayer.reset();
            isPrepared = false;

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The track becomes current here, even when no source is found below and the method
        // returns before preparing.
        currentMusic = bgmInfo;

        String localPath = bgmInfo.getPath();
        String url = bgmInfo.getUrl();
        boolean isStream = false;
        if (bgmInfo.getType() == 3
                || bgmInfo.getType() == 4) {
            isStream = true;
        }

        try {

            // A local file that exists wins. Otherwise types 3 and 4 stream from the URL. Example:
            // a type 3 track whose path points to a missing file but has a URL streams and shows
            // the progress bar, while a type 1 track in that case returns with the player left
            // idle.
            if (!StringUtil.isBlank(localPath)) {
                File file = new File(localPath);
                if (file.exists()) {
                    // The previous track's stream is closed before the new one is opened.
                    if (fis != null) {
                        fis.close();
                        fis = null;
                    }

                    fis = new FileInputStream(localPath);
                    DebugUtil.i(TAG, "local play , path is " + localPath);
                    mediaPlayer.setDataSource(fis.getFD());

                } else if (isStream && !StringUtil.isBlank(url)) {
                    DebugUtil.i(TAG, "online play , url is " + url);
                    mediaPlayer.setDataSource(url);
                    // The progress bar covers the wait for network preparation; onPrepared hides
                    // it.
                    bgmHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
                } else {
                    return;
                }
            } else if (isStream && !StringUtil.isBlank(url)) {
                DebugUtil.i(TAG, "online play , url is " + url);
                mediaPlayer.setDataSource(url);
                bgmHandler.sendEmptyMessage(SHOW_PROGRESS_BAR);
            } else {
                return;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return;
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        // Set after the data source so the prepared and completion callbacks capture this track,
        // and so a player replaced after an error gets its listeners again.
        setOnPreparedListener(bgmInfo);
        setOnCompletionListener(bgmInfo);
        setOnErrorListener();
        setOnBufferingUpdateListener();

        try {
            isPrepared = false;
            // Returns at once; playback starts in onPrepared when preparation finishes.
            mediaPlayer.prepareAsync();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removing pending ticks stops the handler from re-posting after the service is gone.
        bgmHandler.removeMessages(UPDATE_SEEK_BAR_WHEN_PLAYING);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (bookMusicInfo != null) {
            bookMusicInfo = null;
        }

        if (pageMusicMap != null) {
            pageMusicMap.clear();
            pageMusicMap = null;
        }

        if (fis != null) {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fis = null;
        }
    }
}
