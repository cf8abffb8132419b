package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dalvivo.actibook.bgm.entity.BgmInfo;
import com.dalvivo.actibook.bgm.service.BgmService;
import com.dalvivo.actibook.util.FileCache;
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
 * Issue 16: book and page music through BgmService, the music bar, page videos in VideoPlayerActivity and embedded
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

	/** A finger down and up on the view at (x, y) in its own coordinates. */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static void frames(int millis) {
		View root = AppHost.front().getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), android.graphics.Bitmap.Config.ARGB_8888));
		for (int t = 0; t < millis; t += 16) {
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
			AppHost.front().getWindow().getDecorView().draw(canvas);
		}
	}

	/** A tap on the right or left edge of the page, which turns it, and the frames of the turn. */
	private static void turn(Activity v, boolean forward) {
		View root = v.getWindow().getDecorView();
		tap(root, forward ? root.getWidth() - 5 : 5, root.getHeight() / 2f);
		frames(1500);
	}

	private static View cover(View v) {
		if (v instanceof com.dalvivo.actibookmain.view.CoverImageView) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View c = cover(((ViewGroup) v).getChildAt(i));
			if (c != null) {
				return c;
			}
		}
		return null;
	}

	private static void dismissDialogs() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			d.dismiss();
		}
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
		tap(song, 5, 5);
		AppHost.settle();
		MusicBar bar = v.findViewById(R.id.music_bar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		waitForMusic("song.dat");
		AppHost.waitFor("the seek bar's time", () -> ((android.widget.SeekBar) bar.findViewById(R.id.mSeekBar)).getMax() == 10000);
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
		AppHost.registerBook("sample2", "pass2", 2);
		Activity shelf = AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		Dialog before = ShadowDialog.getLatestDialog();
		cover(shelf.getWindow().getDecorView()).performClick();
		AppHost.waitFor("the online-only question", () -> ShadowDialog.getLatestDialog() != before);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BaseViewerActivity v = (BaseViewerActivity) AppHost.waitFor("the viewer", () -> AppHost.front() instanceof BaseViewerActivity);
		assertEquals(1, v.mState.getCurrentPageNo());
		waitForMusic("page1.dat");
	}
}
