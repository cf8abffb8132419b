/*
 * Drives the book viewer under Robolectric through AppHost: a sample book is registered, the shelf
 * is launched, the book is opened, and then synthetic touches and clicks are sent. Each check
 * reads the navigation bar's "title current/total" text through nav to see which page is shown.
 * The helpers depend on call order: open must come first, because every gesture needs the laid-out
 * viewer it returns. setting hands back a new viewer instance, because a settings change brings a
 * different viewer to the front. The last two tests start the viewer through the Viewer API
 * instead of the shelf.
 */
package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookId_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookUrl_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetSavePath_Exception;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The viewer: open a book from its cover, turn its pages in both viewers, change the settings, back to the shelf. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	/** Registers the sample book, then taps its cover on the shelf. */
	private static BaseViewerActivity open(String bid, String pwd, int csid) {
		// The book is registered with its id, password and csid before the shelf activity is
		// launched, and openBook then finds it by the same id.
		AppHost.registerBook(bid, pwd, csid);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		AppHost.openBook(bid);
		// The cast throws ClassCastException if the activity AppHost.frames returns after 500 is
		// not a viewer.
		return (BaseViewerActivity) AppHost.frames(500);
	}

	/** A finger moved from x1 to x2 across the middle of the page (x1 == x2: a tap), then the frames of the turn. */
	private static void swipe(Activity a, float x1, float x2) {
		// y is half the decor view's height, so every gesture crosses the page's vertical middle,
		// and the x values are window pixels.
		float y = a.getWindow().getDecorView().getHeight() / 2f;
		// Every event shares the down time t, and event times advance 10 ms per move.
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y, 0));
		// The loop is skipped when x1 == x2, so a tap is only DOWN then UP at one point; for
		// x1=700, x2=20 the moves land at 564, 428, 292, 156 and 20.
		for (int i = 1; i <= 5 && x1 != x2; i++) {
			a.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y, 0));
		}
		// UP comes at x2, 10 ms after the last move at t+50.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x2, y, 0));
		// Lets the page turn play out before the caller reads the navigation bar.
		AppHost.frames(1000);
	}

	private static void tap(Activity a, float x) {
		swipe(a, x, x);
	}

	/**
	 * The width is 0 until the window is laid out, so this is called only on a viewer returned by
	 * open.
	 */
	private static int width(Activity a) {
		return a.getWindow().getDecorView().getWidth();
	}

	/** The navigation bar: page title, current / total. */
	private static String nav(Activity v) {
		// For example "Chapter 1 Apples" + " " + "1" + "/" + "4" gives "Chapter 1 Apples 1/4"; a
		// two-page spread shows a range such as "2-3".
		return ((TextView) v.findViewById(R.id.PageName)).getText() + " " + ((TextView) v.findViewById(R.id.CurrentPageNo)).getText()
				+ "/" + ((TextView) v.findViewById(R.id.TotalPageNo)).getText();
	}

	/** Shows the bars with a tap in the middle, opens the settings and taps one of its checkboxes. */
	private static BaseViewerActivity setting(BaseViewerActivity v, int checkbox) {
		// A middle tap shows the bars, which is what makes configButton clickable.
		tap(v, width(v) / 2f);
		v.findViewById(R.id.configButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().findViewById(checkbox).performClick();
		// The identity check skips the old instance v, so the caller gets the restarted viewer.
		return (BaseViewerActivity) AppHost.waitFor("the restarted viewer", () -> AppHost.front() instanceof BaseViewerActivity && AppHost.front() != v);
	}

	@Test
	public void openShowsTheFirstPageWithItsTitle() {
		BaseViewerActivity v = open("sample1", "pass1", 1);
		// With no "is_rich" preference stored, opening gives the rich viewer.
		assertTrue(v instanceof RichViewerActivity);
		assertEquals("Chapter 1 Apples 1/4", nav(v));
		assertTrue(new File(v.mState.mStorage.getCachePagePath(1)).exists());
		View bar = v.findViewById(R.id.NavigationBar);
		// The bars start hidden, and each middle tap toggles them.
		assertEquals(View.GONE, bar.getVisibility());
		tap(v, width(v) / 2f);
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.MenuBar).getVisibility());
		tap(v, width(v) / 2f);
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void richViewerTurnsByTapAndDrag() {
		BaseViewerActivity v = open("sample1", "pass1", 1);
		turnForwardAndBack(v);
	}

	@Test
	public void slideViewerTurnsByTapAndFling() {
		// the reader chose the slide viewer earlier
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("is_rich", false).commit();
		BaseViewerActivity v = open("sample1", "pass1", 1);
		assertTrue(v instanceof SlideViewerActivity);
		turnForwardAndBack(v);
	}

	/** sample1 from page 1: a tap on the right side and a drag or fling to the left go forward, their mirrors back. */
	private static void turnForwardAndBack(BaseViewerActivity v) {
		int w = width(v);
		// Five pixels from the right edge counts as a forward tap in this left-bound book: page 1
		// goes to 2.
		tap(v, w - 5);
		assertEquals("1.1 The river 2/4", nav(v));
		swipe(v, w - 20, 20);
		assertEquals("Chapter 2 Mountains 3/4", nav(v));
		tap(v, 5);
		assertEquals("1.1 The river 2/4", nav(v));
		swipe(v, 20, w - 20);
		assertEquals("Chapter 1 Apples 1/4", nav(v));
	}

	@Test
	public void rightBoundBookTurnsTheOtherWay() {
		// csid 2 opens the right-bound sample2, where forward is a tap on the left or a drag to
		// the right.
		BaseViewerActivity v = open("sample2", "pass2", 2);
		int w = width(v);
		// On page 1 a right tap would go back, so nothing moves.
		tap(v, w - 5);
		assertEquals("Harbor 1/4", nav(v));
		// that refused tap leaves drags working
		swipe(v, 20, w - 20);
		assertEquals("Page 2 2/4", nav(v));
		tap(v, w - 5);
		assertEquals("Harbor 1/4", nav(v));
		tap(v, 5);
		assertEquals("Page 2 2/4", nav(v));
		tap(v, w - 5);
		assertEquals("Harbor 1/4", nav(v));
	}

	@Test
	public void settingsRestartTheViewerOnTheSamePage() {
		// The landscape qualifier gives a two-page spread, so one turn shows pages "2-3".
		RuntimeEnvironment.setQualifiers("+land");
		BaseViewerActivity v = open("sample1", "pass1", 1);
		tap(v, width(v) - 5);
		assertEquals("Chapter 2 Mountains 2-3/4", nav(v));
		// Unchecking spread is saved in the book's history row, and the restarted viewer shows the
		// single page 3.
		v = setting(v, R.id.chkSpread);
		assertTrue(v instanceof RichViewerActivity);
		assertFalse(HistoryBookModel.getInstance(AppHost.app()).getHistoryBookByBookId("sample1", 1).isSpread());
		assertEquals("Chapter 2 Mountains 3/4", nav(v));
		tap(v, width(v) - 5);
		assertEquals("Chapter 3 Forest 4/4", nav(v));
		// chkRich stores "is_rich" false, and the book reopens in the slide viewer on the same
		// page 4.
		v = setting(v, R.id.chkRich);
		assertTrue(v instanceof SlideViewerActivity);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("is_rich", true));
		assertEquals("Chapter 3 Forest 4/4", nav(v));
	}

	@Test
	public void theShelfButtonAndBackReturnToTheShelf() {
		BaseViewerActivity v = open("sample1", "pass1", 1);
		tap(v, width(v) / 2f);
		v.findViewById(R.id.TransitionToBookShelfButton).performClick();
		assertTrue(AppHost.settle() instanceof BookShelfActivity);
		AppHost.openBook("sample1");
		// Back from a viewer reopened from the shelf returns to the shelf.
		assertTrue(AppHost.back() instanceof BookShelfActivity);
	}

	@Test
	public void viewerStartOpensTheGivenPageAndFetchesTheMissingHdBookXml() throws Exception {
		AppHost.registerBook("sample1", "pass1", 1);
		// The shelf is launched first so the HistoryBook row read below exists.
		Activity shelf = AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		HistoryBook book = HistoryBookModel.getInstance(shelf).getHistoryBookByBookId("sample1", 1);
		File hd = new File(StorageUtil.getCachePath("sample1", 1, "ibook_hd.xml", shelf));
		assertFalse(hd.exists());
		Viewer viewer = new Viewer(shelf);
		viewer.setBookId(book.getId());
		viewer.setBookCsid(book.getCsid());
		viewer.setBookUrl(book.getBookUrl());
		viewer.setAuthorString(book.getAuthorString());
		viewer.setIsDrm(book.isDrm());
		viewer.setBookPath(StorageUtil.getCacheDir(book.getId(), book.getCsid(), shelf));
		// Page 3 is requested, so the viewer opens on "3/4" rather than page 1.
		viewer.setPageNo(3);
		viewer.start();
		BaseViewerActivity v = (BaseViewerActivity) AppHost.waitFor("the viewer", () -> AppHost.front() instanceof BaseViewerActivity);
		assertEquals("Chapter 2 Mountains 3/4", nav(v));
		assertTrue(hd.exists());
		// The HD book's width, read from the ibook_hd.xml fetched on start.
		assertEquals(600f, v.mState.mHDBook.getW(), 0f);
	}

	@Test
	public void viewerStartRefusesAMissingIdUrlOrPath() throws Exception {
		// A bare Activity serves as caller, so its shadow records whatever start launches.
		Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
		Viewer viewer = new Viewer(caller);
		// The checks run in order, id, then URL, then path, and each failure starts no activity.
		assertThrows(Viewer_NotSetBookId_Exception.class, viewer::start);
		viewer.setBookId("sample1");
		viewer.setBookUrl(null);
		assertThrows(Viewer_NotSetBookUrl_Exception.class, viewer::start);
		viewer.setBookUrl("https://www.reader.example/books/sample1/");
		assertThrows(Viewer_NotSetSavePath_Exception.class, viewer::start);
		assertTrue(shadowOf(caller).getNextStartedActivity() == null);
		viewer.setBookPath("/books/sample1");
		// Turn style 2 selects SlideViewerActivity, and with no page set the page_no extra is -1.
		viewer.setTurnStyle(2);
		viewer.start();
		Intent started = shadowOf(caller).getNextStartedActivity();
		assertEquals(SlideViewerActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(-1, started.getIntExtra("page_no", 0));
	}
}
