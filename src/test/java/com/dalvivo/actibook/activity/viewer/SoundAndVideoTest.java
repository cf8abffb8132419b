package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.service.BgmService;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.asynctask.VideoDownloadTask;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.viewer.movie.FullScreenVideoViewActivity;
import com.dalvivo.actibook.viewer.movie.PageMovieView;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Book and page music through BgmService, the music bar, page videos in VideoPlayerActivity and embedded
 * movies, in the viewer on the stand-in server (sample1: bgm.mp3, page2.mp3 on page 2, the Song link on page 2,
 * movie3.mp4 on page 3, the Auto clip on page 4; sample2: a streaming book with page1.mp3 on page 1).
 */
@RunWith(RobolectricTestRunner.class)
public class SoundAndVideoTest {

	private static BaseViewerActivity open(String bid, String pwd, int csid) {
		AppHost.registerBook(bid, pwd, csid);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		return (BaseViewerActivity) AppHost.openBook(bid);
	}

	private static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The file BgmService's player is playing (e.g. "bgm.dat"), or null when it plays nothing. */
	private static String playing() {
		BgmService service = (BgmService) AppHost.service(BgmService.class);
		MediaPlayer player = service == null ? null : (MediaPlayer) field(service, "mediaPlayer");
		if (player == null || shadowOf(player).getState() != ShadowMediaPlayer.State.STARTED) {
			return null;
		}
		return new File(((BgmInfo) field(service, "currentMusic")).getPath()).getName();
	}

	private static void waitForMusic(String file) {
		AppHost.waitFor(file + " playing", () -> file.equals(playing()));
	}

	/** A finger down at x1 and up at x2 (the same x: a tap), at height y, in the view's own coordinates. */
	private static void swipe(View v, float x1, float x2, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, y, 0));
	}

	/** A tap on the right or left edge of the page, which turns it, and the frames of the turn. */
	private static void turn(Activity v, boolean forward) {
		View root = v.getWindow().getDecorView();
		float x = forward ? root.getWidth() - 5 : 5;
		swipe(root, x, x, root.getHeight() / 2f);
		AppHost.frames(1000);
	}

	private static void dismissDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			d.dismiss();
		}
	}

	private static BaseViewerActivity openDownloaded() {
		BaseViewerActivity v = open("sample1", "pass1", 1);
		AppHost.waitFor("the whole-book download", () -> !CollectiveFileDownloader.isDownloading);
		AppHost.settle();
		dismissDialogs();
		return v;
	}

	/** What the framework does when a VideoView's media is ready: its prepared listener is called. */
	private static void prepared(VideoView video) {
		shadowOf(video).setDuration(10000);
		shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
		AppHost.settle();
	}

	@Test
	public void bookMusicPlaysWhileOpenPageMusicReplacesItAndTheMusicBarTakesOver() {
		BaseViewerActivity v = open("sample1", "pass1", 1);
		waitForMusic("bgm.dat");
		dismissDialogs();
		// page 2 has its own music once the book's download has fetched it
		AppHost.waitFor("page2.mp3 downloaded", () -> FileCache.isExists(v.mState.mStorage.getCacheSystemPath("page2.mp3")));
		turn(v, true);
		assertEquals(2, v.mState.getCurrentPageNo());
		waitForMusic("page2.dat");

		// the Song link on page 2: the music bar opens and the song plays
		View song = ((ViewGroup) v.findViewById(R.id.PageLinks)).getChildAt(0);
		swipe(song, 5, 5, 5);
		AppHost.settle();
		MusicBar bar = v.findViewById(R.id.music_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitForMusic("song.dat");
		AppHost.waitFor("the seek bar's times", () -> ((SeekBar) bar.findViewById(R.id.mSeekBar)).getMax() == 10000);
		assertEquals("00:10", ((TextView) bar.findViewById(R.id.mDurationTime)).getText().toString());
		// pause: the page's music takes over; play: the song again
		bar.findViewById(R.id.mPlayButton).performClick();
		waitForMusic("page2.dat");
		bar.findViewById(R.id.mPlayButton).performClick();
		waitForMusic("song.dat");
		// close: the bar hides and the page's music comes back
		bar.findViewById(R.id.close_link_bar).performClick();
		AppHost.settle();
		assertEquals(View.GONE, bar.getVisibility());
		waitForMusic("page2.dat");

		turn(v, false);
		waitForMusic("bgm.dat");
		AppHost.back();
		assertNull(playing());
	}

	@Test
	public void aStreamingBooksPageMusicIsDownloadedAndPlayed() {
		BaseViewerActivity v = open("sample2", "pass2", 2);
		assertEquals(1, v.mState.getCurrentPageNo());
		waitForMusic("page1.dat");
	}

	@Test
	public void aPageVideoPlaysAndASwipeGoesToTheNextPageWhoseMovieKeepsItsPositionThroughFullScreen() throws Exception {
		BaseViewerActivity v = openDownloaded();
		String movie3 = FileCache.replaceSystemFileName(v.mState.mStorage.getSDCardMoviePath("sample1", 1, "movie3.mp4"));
		turn(v, true);
		turn(v, true);
		AppHost.settle();
		// page 3's downloaded video plays in the player, the book music paused; a swipe to the left goes on to page 4
		VideoView video = AppHost.front().findViewById(R.id.video);
		assertTrue(AppHost.front() instanceof VideoPlayerActivity);
		assertEquals(movie3, shadowOf(video).getVideoPath());
		assertTrue(video.isPlaying());
		assertNull(playing());
		swipe(video, 250, 100, 200);
		AppHost.settle();
		assertEquals(v, AppHost.front());
		assertEquals(4, v.mState.getCurrentPageNo());

		// the Auto clip on page 4 starts by itself
		PageMovieView movie = (PageMovieView) ((ViewGroup) v.findViewById(R.id.VideoViews)).getChildAt(0);
		video = movie.getVideoView();
		assertTrue(shadowOf(video).getVideoPath().endsWith("/system/clip.dat"));
		prepared(video);
		assertTrue(video.isPlaying());
		assertNull(playing());
		// pause: the book music comes back; seek to 4 s; play again
		movie.onSingleTapConfirmed();
		movie.findViewById(R.id.pauseButton).performClick();
		assertFalse(video.isPlaying());
		waitForMusic("bgm.dat");
		SeekBar seek = movie.findViewById(R.id.video_seekbar);
		shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
		seek.setProgress(4000);
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 4000, true);
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(4000, video.getCurrentPosition());
		movie.findViewById(R.id.startButton).performClick();
		assertTrue(video.isPlaying());
		// full screen goes on from 4 s; back on the page the movie is where full screen left it
		movie.findViewById(R.id.fullScreenButton).performClick();
		AppHost.settle();
		FullScreenVideoViewActivity full = (FullScreenVideoViewActivity) AppHost.front();
		VideoView fullVideo = ((PageMovieView) full.findViewById(R.id.full_screen_video_view)).getVideoView();
		prepared(fullVideo);
		assertEquals(4000, fullVideo.getCurrentPosition());
		fullVideo.seekTo(6000);
		full.findViewById(R.id.unFullScreenButton).performClick();
		AppHost.settle();
		assertEquals(v, AppHost.front());
		movie = (PageMovieView) ((ViewGroup) v.findViewById(R.id.VideoViews)).getChildAt(0);
		prepared(movie.getVideoView());
		assertEquals(6000, movie.getVideoView().getCurrentPosition());

		// a page video whose download did not finish (shorter than its recorded size) streams from the server
		new java.io.RandomAccessFile(movie3, "rw").setLength(100);
		turn(v, false);
		AppHost.settle();
		video = AppHost.front().findViewById(R.id.video);
		assertEquals("https://www.reader.example/books/sample1/system/movie3.mp4" + v.mState.mAuthorString, shadowOf(video).getVideoPath());
		AppHost.back();
		assertEquals(v, AppHost.front());
		assertEquals(3, v.mState.getCurrentPageNo());
	}

	@Test
	public void aVideoTheServerDoesNotHaveIsNotReportedAsDownloaded() {
		standin.StandInServer.start();
		File file = new File(AppHost.app().getCacheDir(), "missing.mp4");
		VideoDownloadTask task = new VideoDownloadTask((result, pageNo) -> { }, "missing.mp4", file.getPath(), "sample1",
				standin.StandInServer.baseUrl("sample1"), "", null, 3, false, 0, null);
		task.setDownloadManager(new HttpDownloadManager());
		assertFalse(task.downloadVideo());
		assertFalse(file.exists());
	}
}
