/*
 * Drives the shelf's list and history screens the way a user would, through AppHost: each test
 * registers sample books, launches the shelf, and picks a screen from the shelf's display switch
 * dialog. It then taps, long-presses, swipes, searches and answers dialogs. The helpers keep no
 * state of their own and always act on AppHost.front(), so each one must be called while the
 * expected screen is in front. Every wait goes through AppHost.waitFor with a condition. Results
 * are checked against the front list's adapter, the views of its rows and the HistoryBookModel
 * store.
 */
package com.dalvivo.actibookmain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.entity.BookBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The book list (BookListActivity) and the history list (HistoryBookListActivity), reached from the shelf's display
 * switch, with sample books registered through the app and read in its viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class BookListsTest {

	@Before
	public void shelfShownAndTutorialDone() {
		// AppApplication.BookType is a static field, so it is set again before every test rather
		// than keeping whatever a previous test in the same process left in it.
		AppApplication.BookType = 0;
		// commit() writes the "message" flag synchronously, so it is stored before any screen
		// launched by the test reads it.
		PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("message", true).commit();
	}

	/** Registers the sample books, opens the shelf and switches it to the list or the history. */
	private static ListActivity open(Class<? extends ListActivity> screen, String... books) {
		for (String b : books) {
			// Only "sample1" gets "pass1" and 1; any other name gets "pass2" and 2. The number is
			// the same one the tests later pass as csid to stored() and to Storage.
			AppHost.registerBook(b, b.equals("sample1") ? "pass1" : "pass2", b.equals("sample1") ? 1 : 2);
		}
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		return (ListActivity) display(screen);
	}

	/** Picks the screen in the front screen's display switch (shelf, list, history). */
	private static Activity display(Class<? extends Activity> screen) {
		AppHost.front().findViewById(R.id.displayconfig_button).performClick();
		// The index must follow the order of the dialog's items. For example,
		// HistoryBookListActivity gives 2, which clicks the third item.
		int item = Arrays.asList(BookShelfActivity.class, BookListActivity.class, HistoryBookListActivity.class).indexOf(screen);
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
		return until(screen);
	}

	/** Runs the app until a screen of this class is in front and resumed (not one stopped below a closing one). */
	private static Activity until(Class<? extends Activity> screen) {
		return AppHost.waitFor(screen.getSimpleName(), () -> screen.isInstance(AppHost.front()) && AppHost.front().isResumed());
	}

	/** Presses Back as the system delivers it and runs the app until the screen is in front. */
	private static Activity back(Class<? extends Activity> to) {
		Activity a = AppHost.front();
		// Both the down and the up event are sent because an Activity acts on Back when the key
		// goes up, after having tracked the matching down.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return until(to);
	}

	/** Runs the app until a viewer is in front and returns the id of the book it shows. */
	private static String viewer() {
		// Matching by isInstance means any subclass of BaseViewerActivity ends the wait. The id
		// comes from the "book_id" extra of the intent that started the viewer.
		return until(BaseViewerActivity.class).getIntent().getStringExtra("book_id");
	}

	private static Dialog dialog() {
		// A dialog that has already been dismissed counts as none, so the wait in answer() cannot
		// match a question that was answered earlier.
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private static String message(Dialog d) {
		// Returns null when there is no dialog, and also when the dialog has no
		// android.R.id.message view.
		TextView m = d == null ? null : d.findViewById(android.R.id.message);
		return m == null ? null : m.getText().toString();
	}

	/** Runs the app until the question is asked, then answers it with the button (DialogInterface.BUTTON_...). */
	private static void answer(String question, int button) {
		// Only an exact, whole-message match ends the wait.
		AppHost.waitFor(question, () -> question.equals(message(dialog())));
		// Screens show either a platform AlertDialog or an AppCompat one, so both types are
		// handled; the button is looked up on whichever type is showing.
		Dialog d = dialog();
		(d instanceof AlertDialog ? ((AlertDialog) d).getButton(button) : ((androidx.appcompat.app.AlertDialog) d).getButton(button)).performClick();
		// Idling the main looper runs the work posted by the button's handler before the caller
		// checks any result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The book ids of the front list, top down. */
	private static List<String> rows() {
		// Reads the adapter rather than the child views, so rows that are scrolled out of sight or
		// not yet laid out are still counted.
		ListAdapter adapter = ((ListActivity) AppHost.front()).getListView().getAdapter();
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((BookBean) adapter.getItem(i)).getId());
		}
		return ids;
	}

	/** The row of the book in the front list, once the list has laid it out. */
	private static View row(String id) {
		ListView lv = ((ListActivity) AppHost.front()).getListView();
		int p = rows().indexOf(id);
		// ListView only has children for its visible rows, counted from getFirstVisiblePosition().
		// For example, position 1 with first visible 0 is child 1. The wait also holds until no
		// layout is pending, so a stale child is not returned.
		AppHost.waitFor(id + "'s row", () -> !lv.isLayoutRequested() && lv.getChildAt(p - lv.getFirstVisiblePosition()) != null);
		return lv.getChildAt(p - lv.getFirstVisiblePosition());
	}

	/**
	 * Clicks with the laid-out row view and its adapter position, as a tap on that row would.
	 */
	private static void tap(String id) {
		((ListActivity) AppHost.front()).getListView().performItemClick(row(id), rows().indexOf(id), 0);
	}

	private static void longPress(String id) {
		ListView lv = ((ListActivity) AppHost.front()).getListView();
		// Calls the long-click listener directly, so no press timing has to be simulated.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(id), rows().indexOf(id), 0);
	}

	private static void swipe(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// Sends four events 10 ms apart: a DOWN, two MOVEs, then an UP. For a swipe from 400 to
		// 50, x runs 400, 283.3, 166.7, 50 while y drifts from 200 to 203.
		for (int i = 0; i <= 3; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, fromX + (toX - fromX) * i / 3, 200 + i, 0));
		}
	}

	private static void search(String word) {
		EditText field = AppHost.front().findViewById(R.id.search_in_bookshelf);
		field.setText(word);
		// Sending IME_ACTION_SEARCH runs the field's editor action as the keyboard's search key
		// would. An empty word brings back the whole list, as the first test shows.
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static HistoryBook stored(String id, int csid) {
		return HistoryBookModel.getInstance(AppHost.app()).getHistoryBookByBookId(id, csid);
	}

	@Test
	public void listShowsTheShelfsBooksSwipesSearchesAndOpensOne() {
		ListActivity list = open(BookListActivity.class, "sample1", "sample2");
		// The expected order is the reverse of the order in which the books were registered.
		assertEquals(Arrays.asList("sample2", "sample1"), rows());
		View one = row("sample1");
		assertEquals("sample1", text(one, R.id.book_title));
		assertEquals("ID: sample1", text(one, R.id.book_id));
		assertEquals(View.VISIBLE, one.findViewById(R.id.newicon).getVisibility());
		// The no-cache icon shows on sample2 only. sample2 is also the book that asks before being
		// read online in the history test.
		assertEquals(View.VISIBLE, row("sample2").findViewById(R.id.nocacheicon).getVisibility());
		assertTrue(one.findViewById(R.id.nocacheicon).getVisibility() != View.VISIBLE);

		TextView shelfName = list.findViewById(R.id.textView1);
		// A leftward swipe moves to Bookshelf 2, which has no books; a rightward swipe goes back
		// to Bookshelf 1.
		swipe(list.getListView(), 400, 50);
		assertEquals("Bookshelf 2", shelfName.getText().toString());
		assertEquals(0, rows().size());
		swipe(list.getListView(), 50, 400);
		assertEquals("Bookshelf 1", shelfName.getText().toString());
		search("Two");
		assertEquals(Arrays.asList("sample2"), rows());
		search("Three");
		// A search with no match shows a dialog, which has to be answered before the rows are
		// checked.
		answer("No books match the search.", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows().size());
		search("");
		assertEquals(2, rows().size());

		tap("sample1");
		assertEquals("sample1", viewer());
		assertTrue(stored("sample1", 1).isInHistoryList());
		back(BookListActivity.class);
		// Once the book has been read, its new icon is no longer shown.
		assertTrue(row("sample1").findViewById(R.id.newicon).getVisibility() != View.VISIBLE);
	}

	@Test
	public void listLongPressDeletesTheBookAndItsFiles() {
		open(BookListActivity.class, "sample1");
		// The book's ibook.xml in the Storage cache for ("sample1", 1) is checked before and after
		// the delete, to show that deleting removes the files as well as the row.
		File ibook = new File(new Storage(AppHost.app(), "sample1", 1).getCacheDir(), "ibook.xml");
		assertTrue(ibook.exists());
		longPress("sample1");
		answer("Delete this book?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows().size());
		assertNull(stored("sample1", 1));
		assertFalse(ibook.exists());
	}

	@Test
	public void historyListsTheBooksReadNewestOrOldestFirstAndDeletesFromTheHistoryOnly() throws InterruptedException {
		open(BookListActivity.class, "sample1", "sample2");
		tap("sample1");
		viewer();
		back(BookListActivity.class);
		// history dates have whole seconds
		Thread.sleep(1000);
		tap("sample2");
		// sample2 asks before opening, so the viewer only appears after this answer.
		answer("This book is read online (not stored on the device). Open it?", DialogInterface.BUTTON_POSITIVE);
		assertEquals("sample2", viewer());
		back(BookListActivity.class);

		Activity history = display(HistoryBookListActivity.class);
		// sample2 was read second, at least a second later, so by default it comes first.
		assertEquals(Arrays.asList("sample2", "sample1"), rows());
		String when = text(row("sample1"), R.id.history_date) + " " + text(row("sample1"), R.id.history_time);
		// The date and time are expected in the form yyyy/MM/dd HH:mm, to the minute only.
		assertTrue(when, when.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		history.findViewById(R.id.sortbutton_up).performClick();
		assertEquals(Arrays.asList("sample1", "sample2"), rows());
		history.findViewById(R.id.sortbutton_down).performClick();
		assertEquals(Arrays.asList("sample2", "sample1"), rows());

		longPress("sample2");
		answer("Delete this book?", DialogInterface.BUTTON_POSITIVE);
		// Deleting from the history leaves the book on the list, as the check on the list screen
		// right after shows.
		assertEquals(Arrays.asList("sample1"), rows());
		display(BookListActivity.class);
		assertEquals(Arrays.asList("sample2", "sample1"), rows());
	}

	@Test
	public void historyOffersABookTakenOffTheShelfBackToShelfOneAndOpensIt() {
		open(BookListActivity.class, "sample1");
		// read it from the list's info dialog: its cover opens the book
		row("sample1").findViewById(R.id.bookdetails).performClick();
		Dialog info = dialog();
		assertEquals("Sample Book One", text(info.getWindow().getDecorView(), R.id.bookname));
		assertEquals("ID: sample1", text(info.getWindow().getDecorView(), R.id.bookid));
		assertEquals("Saved in: Device", text(info.getWindow().getDecorView(), R.id.booksave));
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN on the cover image is enough to open the book.
		info.findViewById(R.id.imageView1).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals("sample1", viewer());
		back(BookListActivity.class);
		longPress("sample1");
		answer("Delete this book?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, rows().size());
		// Unlike the unread book in listLongPressDeletesTheBookAndItsFiles, whose record is gone
		// after the delete, this book was read, so its record stays with isInBookShelf false.
		assertFalse(stored("sample1", 1).isInBookShelf());
		// The count taken here lets the last check prove that adding the book back downloaded it
		// exactly once more.
		int counted = standin.StandInServer.downloadCount("sample1");

		display(HistoryBookListActivity.class);
		tap("sample1");
		answer("This book was removed from the bookshelf. Add it again?", DialogInterface.BUTTON_POSITIVE);
		answer("The book was added to the bookshelf.", DialogInterface.BUTTON_POSITIVE);
		assertEquals("sample1", viewer());
		HistoryBook book = stored("sample1", 1);
		assertTrue(book.isInBookShelf());
		// Group id 0 is the shelf the book is offered back to.
		assertEquals(0, book.getBookGroupId());
		assertEquals(counted + 1, standin.StandInServer.downloadCount("sample1"));
	}

	@Test
	public void historyTabsGoToTheOtherScreens() {
		open(HistoryBookListActivity.class);
		// tabs and screens are parallel arrays: tab i must open screens i, and Back each time has
		// to return to the history list.
		int[] tabs = { R.id.latestbook, R.id.idpass, R.id.otheroption };
		List<Class<? extends Activity>> screens = Arrays.asList(NewBookRegisterActivity.class, BookRegisterTopActivity.class, OtherOptionActivity.class);
		for (int i = 0; i < tabs.length; i++) {
			AppHost.front().findViewById(tabs[i]).performClick();
			until(screens.get(i));
			back(HistoryBookListActivity.class);
		}
		// Cycles through every choice of the display switch, starting from the history list.
		display(BookListActivity.class);
		display(HistoryBookListActivity.class);
		display(BookShelfActivity.class);
	}
}
