/*
 * Runs the bookshelf screen from app start under Robolectric with native graphics. The tests
 * register sample books through AppHost and check covers, switching shelves by swipe, title
 * search, the viewer's launch extras, reload and offline handling, the upgrade of a version 8
 * database, and the notice panel. setUp restores the static fields of AppApplication to their
 * values at process start and marks the notice as closed for good; BookShelfEditModeTest reuses
 * it. The static helpers find covers by walking the view tree, read the message of the alert that
 * is showing, press its positive button, type searches and send synthetic swipes. The helpers that
 * act end with AppHost.settle, so the screen has caught up before anything is asserted.
 */
package com.dalvivo.actibookmain.activity.bookshelf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.view.CoverImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Bookshelf jobs, each from the app's start: shelves and covers, swipe, search, opening a book, the notice.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookShelfTest {

	/** The notice closed for good before. */
	@Before
	public void setUp() {
		freshProcess();
		// Setting isShowTip to true keeps the notice panel away in every test except the notice
		// test, which removes it.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("isShowTip", true).commit();
	}

	/** What a new process starts with: the app keeps these in statics. */
	static void freshProcess() {
		// These statics outlive a single test in the same JVM, so each test restores the values a
		// new process would start with.
		AppApplication.notice = "OFF";
		AppApplication.isTask = false;
		AppApplication.isShowTip = false;
		AppApplication.selectStatus = false;
		AppApplication.BookType = 0;
	}

	@Test
	public void shelvesShowTheirCoversAndASwipeTurns() {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.registerBook("sample2", "pass2", 2);
		HistoryBookModel model = HistoryBookModel.getInstance(AppHost.app());
		HistoryBook two = model.getHistoryBookByBookId("sample2", 2);
		// sample2 moves to group 1 so that each of the first two shelves holds one book.
		two.setBookGroupId(1);
		model.updateHistoryBook(two);

		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		assertEquals("Bookshelf 1", shelfName(shelf));
		AppHost.waitFor("the cover of shelf 1", () -> coversShown(shelf) == 1);
		// Once the first shelf's cover has a drawable, sample1's cached cover2.jpg must exist.
		assertTrue(new File(StorageUtil.getCacheDir("sample1", 1, shelf), "cover2.jpg").isFile());

		// scrolled down, a swipe turns to the next shelf at the same height
		shelf.findViewById(R.id.bookshelf_scroll_view).scrollTo(0, 300);
		swipe(shelf, -1);
		assertEquals("Bookshelf 2", shelfName(shelf));
		// The scroll offset of 300 is kept across the turn to the next shelf.
		assertEquals(300, shelf.findViewById(R.id.bookshelf_scroll_view).getScrollY());
		// Thread.interrupted both tests and clears the flag, so a stray interrupt left by the
		// shelf switch fails here instead of breaking later waits.
		assertFalse("main thread left interrupted", Thread.interrupted());
		AppHost.waitFor("the cover of shelf 2", () -> coversShown(shelf) == 1);
		File dir2 = new File(StorageUtil.getCacheDir("sample2", 2, shelf));
		assertTrue(new File(dir2, "cover.jpg").isFile());
		// sample2's folder holds cover.jpg but no cover2.jpg.
		assertFalse(new File(dir2, "cover2.jpg").exists());

		// A rightward swipe turns back to the first shelf.
		swipe(shelf, 1);
		assertEquals("Bookshelf 1", shelfName(shelf));
	}

	@Test
	public void searchShowsTheBooksWhoseTitleHoldsTheWord() {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.registerBook("sample2", "pass2", 2);
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.waitFor("two covers", () -> coversShown(shelf) == 2);

		search(shelf, "Two");
		// One cover is left and no alert is showing.
		assertEquals(1, covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).size());
		assertNull(alertShown());

		search(shelf, "Three");
		assertEquals(0, covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).size());
		// A word with no match empties the grid and brings up the no-match alert.
		assertEquals("No books match the search.", alertShown());

		search(shelf, "");
		// An empty word clears the filter, so both covers show again.
		assertEquals(2, covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).size());
	}

	@Test
	public void openingABookStartsTheViewerWithItsExtras() {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.startApp();
		Activity viewer = AppHost.openBook("sample1");
		// With no is_rich preference set, the viewer that opens is RichViewerActivity.
		assertEquals(RichViewerActivity.class, viewer.getClass());
		Intent in = viewer.getIntent();
		assertEquals("sample1", in.getStringExtra("book_id"));
		assertEquals(1, in.getIntExtra("book_csid", 0));
		assertEquals("https://www.reader.example/books/sample1/", in.getStringExtra("book_url"));
		assertEquals(StorageUtil.getCacheDir("sample1", 1, viewer), in.getStringExtra("book_path"));
		assertTrue(in.getBooleanExtra("is_download_mode", false));
		assertEquals(DownloadHelper.class.getName(), in.getStringExtra("download_process_listener"));
		// page_no is read with a default of 0, so getting -1 means the shelf put -1 into the
		// intent.
		assertEquals(-1, in.getIntExtra("page_no", 0));
		// Opening a book also marks it as in the history list.
		assertTrue(HistoryBookModel.getInstance(viewer).getHistoryBookByBookId("sample1", 1).isInHistoryList());

		// a later open, in slide mode: the book's system files go to its own folder
		AppHost.back();
		// Setting is_rich to false makes the next open use SlideViewerActivity.
		PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("is_rich", false).commit();
		viewer = AppHost.openBook("sample1");
		assertEquals(SlideViewerActivity.class, viewer.getClass());
		String own = StorageUtil.getCacheDir("sample1", 1, viewer);
		// File.list returns null while the folder does not exist, hence the null check before
		// searching the names for song.mp3.
		AppHost.waitFor("song.mp3 in the book's folder", () -> new File(own, "system").list() != null
				&& java.util.Arrays.asList(new File(own, "system").list()).toString().contains("song.mp3"));
		// No shared system folder is created beside the book folders.
		assertFalse(new File(new File(own).getParentFile(), "system").exists());
	}

	@Test
	public void aBookChangedOnTheServerAsksToReloadThenOpens() {
		AppHost.registerBook("sample1", "pass1", 1);
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.openBook("sample1");
		HistoryBookModel model = HistoryBookModel.getInstance(shelf);
		// the copy on the device is of an older <update> than the server's
		HistoryBook row = model.getHistoryBookByBookId("sample1", 1);
		// Setting xml_key to 0 makes the local copy older than the server's; after the reload the
		// row holds 1 again.
		row.setXmlkey("0");
		model.updateHistoryBook(row);
		AppHost.back();

		covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).get(0).performClick();
		AppHost.waitFor("the reload question", () -> "This book has been updated and will be downloaded again.".equals(alertShown()));
		// The question appears over the shelf before any viewer starts.
		assertEquals(shelf, AppHost.front());
		pressOk();
		Activity viewer = AppHost.waitFor("the viewer", () -> AppHost.front() instanceof RichViewerActivity);
		assertEquals("sample1", viewer.getIntent().getStringExtra("book_id"));
		assertEquals("1", model.getHistoryBookByBookId("sample1", 1).getXmlkey());
	}

	@Test
	public void aBookOpenedWhileItsServerIsUnreachableKeepsItsIbookXml() {
		AppHost.registerBook("sample1", "pass1", 1);
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.openBook("sample1");
		AppHost.back();
		File ibook = new File(StorageUtil.getCacheDir("sample1", 1, shelf), "ibook.xml");
		assertTrue(ibook.exists());
		// the authentication answers, but no request for the book's files gets through
		ProxySelector direct = ProxySelector.getDefault();
		// Requests whose path starts with /books/ are sent to a SOCKS proxy at localhost port 9 so
		// that they fail, while every other request takes the previous selector's route.
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return uri.getPath() != null && uri.getPath().startsWith("/books/") ? Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("localhost", 9)))
						: direct.select(uri);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress sa, IOException e) {
			}
		});
		try {
			covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).get(0).performClick();
			AppHost.settle();
		} finally {
			// The previous selector is restored in finally so later tests connect normally even if
			// opening the book throws.
			ProxySelector.setDefault(direct);
		}
		// A failed fetch must leave the cached ibook.xml in place.
		assertTrue(ibook.exists());
	}

	@Test
	public void booksStoredByVersion8AreKeptAfterTheUpdate() {
		// a streaming book named "1"
		File file = AppHost.app().getDatabasePath("actibook");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE bookmark_master (id integer not null primary key, book_url text not null, book_id text not null, page_num integer not null, page_name text not null )");
		old.execSQL("CREATE TABLE history_book_master (id text, password text, book_url text, user_id text, user_group_id text, author_string text, auth_version text, name text, title text, total text, toright integer, cover integer, w text, h text, div_w text, div_h text, stepx text, stepy text, xml_key text, book_music_file_name text, zooms text, zoom_levels text , is_parsing_name integer, is_parsing_title integer, is_parsing_total integer, is_parsing_w integer, is_parsing_h integer, is_parsing_div integer, is_parsing_step integer, is_parsing_xml_key integer, is_parsing_book_music integer, is_parsed_error integer, is_book_xml_parsed_local_only integer, is_having_cover integer, is_to_left integer, is_having_download_mode integer, is_having_streaming_mode integer, is_download_mode_selected integer, sort_no integer, is_download_completed integer, downloaded_file_count integer, is_drm integer, book_group_id integer not null DEFAULT 0, history_date integer, is_readed integer, is_in_bookshelf integer, is_in_historylist integer)");
		old.execSQL("CREATE TABLE page (book_id text not null , page_no integer not null , download_video_size text, download_video integer not null DEFAULT 1 )");
		old.execSQL("CREATE TABLE link (id integer primary key , book_id integer not null , page_no integer not null , goto_page_no integer , url text , comment text , kind integer not null )");
		old.execSQL("CREATE TABLE book_group_master (id integer not null primary key, book_group_name text, sort_no integer not null)");
		// The single row is a streaming-only book: download mode 0, streaming mode 1 and no files
		// downloaded.
		old.execSQL("INSERT INTO history_book_master (id, book_url, author_string, name, title, total, xml_key, is_having_download_mode, is_having_streaming_mode, sort_no, downloaded_file_count, is_drm, is_readed, is_in_bookshelf, is_in_historylist)"
				+ " VALUES ('sample1', 'https://www.reader.example/books/sample1/', '', '1', 'Sample Book One', '4', '1', 0, 1, 1, 0, 0, 1, 1, 1)");
		// setVersion stores the version as the database's user_version, which the app reads on
		// open.
		old.setVersion(8);
		old.close();

		AppHost.startApp();
		HistoryBook book = HistoryBookModel.getInstance(AppHost.app()).getHistoryBookByBookId("sample1", 1);
		assertEquals("Sample Book One", book.getTitle());
		// a streaming book of then is a download-mode book now
		assertTrue(book.isHavingDownloadMode());
		assertEquals(0, book.getDownloadedTotalFileCount());
		// The upgraded row also reports the spread layout.
		assertTrue(book.isSpread());
	}

	@Test
	public void offlineAStreamingBookShowsTheOfflineDialog() {
		AppHost.registerBook("sample2", "pass2", 2);
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		// The network disappears only after the shelf is up, so only the open runs offline.
		shadowOf((ConnectivityManager) shelf.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).get(0).performClick();
		AppHost.settle();
		assertEquals("You are offline. Connect to a network to add or read books.", alertShown());
		// The offline alert shows over the shelf, and no viewer starts.
		assertEquals(shelf, AppHost.front());
	}

	@Test
	public void noticeShownThenHiddenForGood() {
		// Removing isShowTip undoes setUp, so the notice shows on this start.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().remove("isShowTip").commit();
		// closed without "don't show again": back on the next start
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.waitFor("the notice", () -> shelf.findViewById(R.id.tip_layout).getVisibility() == View.VISIBLE);
		WebView tip = shelf.findViewById(R.id.tip_webview);
		assertEquals("https://notice.reader.example/notice_android.html", shadowOf(tip).getLastLoadedUrl());
		// a link in the notice opens outside, and the notice stays in its view
		assertTrue(shadowOf(tip).getWebViewClient().shouldOverrideUrlLoading(tip, "https://www.reader.example/news.html"));
		shelf.findViewById(R.id.tip_close).performClick();
		assertEquals(View.GONE, shelf.findViewById(R.id.tip_layout).getVisibility());

		// freshProcess stands for a restart; isShowTip is still unset, so the notice comes back.
		freshProcess();
		BookShelfActivity again = (BookShelfActivity) AppHost.startApp();
		AppHost.waitFor("the notice again", () -> again.findViewById(R.id.tip_layout).getVisibility() == View.VISIBLE);

		// "don't show again", then close: gone for good
		again.findViewById(R.id.tip_select).performClick();
		again.findViewById(R.id.tip_close).performClick();
		assertEquals(View.GONE, again.findViewById(R.id.tip_layout).getVisibility());
		// Ticking the box before closing stores isShowTip as true.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("isShowTip", false));

		freshProcess();
		BookShelfActivity third = (BookShelfActivity) AppHost.startApp();
		// The notice is still fetched after being hidden for good: isTask becomes true and notice
		// reads ON, yet the panel stays GONE.
		AppHost.waitFor("the notice fetched", () -> AppApplication.isTask);
		AppHost.settle();
		assertEquals("ON", AppApplication.notice);
		assertEquals(View.GONE, third.findViewById(R.id.tip_layout).getVisibility());
	}

	static String shelfName(Activity shelf) {
		return ((TextView) shelf.findViewById(R.id.textView1)).getText().toString();
	}

	/** Covers on the shelf that show a picture. */
	static int coversShown(Activity shelf) {
		int n = 0;
		for (CoverImageView c : covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>())) {
			// A cover counts only when it is visible and has a drawable, so covers without a
			// picture are left out.
			n += c.getVisibility() == View.VISIBLE && c.getDrawable() != null ? 1 : 0;
		}
		return n;
	}

	/**
	 * Depth-first walk that adds every CoverImageView to found in view order and returns that same
	 * list; callers pass a new list each time.
	 */
	static List<CoverImageView> covers(View v, List<CoverImageView> found) {
		if (v instanceof CoverImageView) {
			found.add((CoverImageView) v);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				covers(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	/** The message of the alert on screen, or null. */
	static String alertShown() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Only a dialog that is still showing counts, so a dismissed one yields null.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
	}

	/** Taps the alert's positive button. */
	static void pressOk() {
		// button1 is the positive button of a standard alert.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		AppHost.settle();
	}

	/** The word typed into the shelf's search box, then the keyboard's search key. */
	static void search(Activity shelf, String word) {
		EditText box = shelf.findViewById(R.id.search_in_bookshelf);
		box.setText(word);
		// IME_ACTION_SEARCH through onEditorAction does what the keyboard's search key would.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppHost.settle();
	}

	/** A horizontal finger swipe over the shelf, to the left (-1) or to the right (1). */
	static void swipe(Activity shelf, int direction) {
		View scroll = shelf.findViewById(R.id.bookshelf_scroll_view);
		long t = SystemClock.uptimeMillis();
		float y = scroll.getHeight() / 2f;
		// For -1 the swipe runs from 90% to 10% of the width, for 1 the reverse; with a width of
		// 1000 and direction -1 the moves pass x 700, 500, 300 and 100.
		float fromX = scroll.getWidth() * (direction < 0 ? 0.9f : 0.1f);
		float toX = scroll.getWidth() * (direction < 0 ? 0.1f : 0.9f);
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 4; i++) {
			// Four moves 15 ms apart while y drifts by 1 per step keep the gesture almost entirely
			// horizontal.
			scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 15, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 4, y + i, 0));
		}
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y + 4, 0));
		AppHost.settle();
	}
}
