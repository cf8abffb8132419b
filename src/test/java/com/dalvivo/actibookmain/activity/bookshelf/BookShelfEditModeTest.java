/*
 * Exercises edit mode on BookShelfActivity with two registered books, sample1 and sample2, which
 * twoBooks places on group 0 after BookShelfTest's setup. Each test enters edit mode and selects
 * covers by clicking them. It then reorders them by a synthetic drag, moves them through
 * BookGroupListActivity, or deletes them. Results are checked against the order HistoryBookModel
 * stores for each group. Covers are found by walking the shelf grid with BookShelfTest.covers, so
 * index 0 is the first CoverImageView in view order.
 */
package com.dalvivo.actibookmain.activity.bookshelf;

import static com.dalvivo.actibookmain.activity.bookshelf.BookShelfTest.alertShown;
import static com.dalvivo.actibookmain.activity.bookshelf.BookShelfTest.covers;
import static com.dalvivo.actibookmain.activity.bookshelf.BookShelfTest.coversShown;
import static com.dalvivo.actibookmain.activity.bookshelf.BookShelfTest.pressOk;
import static com.dalvivo.actibookmain.activity.bookshelf.BookShelfTest.shelfName;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalvivo.actibook.entity.Bookmark;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.model.PageModel;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.BookGroupListActivity;
import com.dalvivo.actibookmain.view.CoverImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Bookshelf edit mode, from the shelf: select, reorder, move to another shelf, delete.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookShelfEditModeTest {

	private static HistoryBookModel model() {
		return HistoryBookModel.getInstance(AppHost.app());
	}

	@Before
	public void twoBooks() {
		// Reuses BookShelfTest's setup, which resets the app's statics and marks the notice as
		// closed for good.
		new BookShelfTest().setUp();
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.registerBook("sample2", "pass2", 2);
	}

	@Test
	public void selectAndDragToReorder() {
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.waitFor("two covers", () -> coversShown(shelf) == 2);
		// The stored order puts the book registered last first.
		assertEquals("[sample2, sample1]", ids(0));

		// a long press opens edit mode; the finger's lift after it selects nothing
		CoverImageView first = cover(shelf, 0);
		first.performLongClick();
		first.performClick();
		AppHost.settle();
		assertTrue(editMode(shelf));
		// With nothing selected yet, the move button stays hidden.
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.move).getVisibility());

		// taps select and deselect
		cover(shelf, 0).performClick();
		// Once a book is selected, both move and delete are offered; deselecting hides them again.
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.move).getVisibility());
		assertEquals(View.VISIBLE, shelf.findViewById(R.id.delete).getVisibility());
		cover(shelf, 0).performClick();
		assertEquals(View.INVISIBLE, shelf.findViewById(R.id.move).getVisibility());

		drag(shelf, cover(shelf, 0), cover(shelf, 1));
		// Dragging the first cover onto the second swaps their stored order.
		assertEquals("[sample1, sample2]", ids(0));

		// Back closes edit mode and stays on the shelf
		assertEquals(shelf, AppHost.back());
		assertFalse(editMode(shelf));
	}

	@Test
	public void moveSendsTheSelectedBooksToAnotherShelf() {
		// sample2 is moved to group 1 beforehand, so the first shelf starts with sample1 as its
		// only cover.
		HistoryBook two = model().getHistoryBookByBookId("sample2", 2);
		two.setBookGroupId(1);
		model().updateHistoryBook(two);
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();

		shelf.findViewById(R.id.editmode).performClick();
		cover(shelf, 0).performClick();
		shelf.findViewById(R.id.move).performClick();
		Activity groups = AppHost.settle();
		// Position 1 in the list is group 1, shown as Bookshelf 2.
		pickShelf(groups, 1);

		assertEquals(shelf, AppHost.front());
		assertEquals("Bookshelf 2", shelfName(shelf));
		assertEquals("[]", ids(0));
		// The moved book goes after the one already on the target shelf, and the shelf screen
		// returns showing that shelf.
		assertEquals("[sample2, sample1]", ids(1));
		AppHost.waitFor("two covers", () -> coversShown(shelf) == 2);
	}

	@Test
	public void aFullShelfRefusesTheMove() {
		// shelf 3 already holds 60 books
		HistoryBook row = model().getHistoryBookByBookId("sample1", 1);
		// One row object is reused: each new id makes insertOrUpdateHistoryBook store another row,
		// full1 to full60, all in group 2, which fills that shelf to the 60-book cap.
		row.setBookGroupId(2);
		for (int i = 1; i <= 60; i++) {
			row.setId("full" + i);
			model().insertOrUpdateHistoryBook(row);
		}
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		shelf.findViewById(R.id.editmode).performClick();
		cover(shelf, 0).performClick();
		shelf.findViewById(R.id.move).performClick();
		Activity groups = AppHost.settle();
		pickShelf(groups, 2);

		// The move is refused with the capacity alert, the group list stays in front, and group 0
		// keeps both books.
		assertEquals("Bookshelf 3 has no room (max 60 books).", alertShown());
		assertEquals(groups, AppHost.front());
		assertEquals("[sample2, sample1]", ids(0));
	}

	@Test
	public void deleteRemovesTheBooksWithTheirBookmarksPagesAndFiles() {
		// sample1 has been read (so it is in the history list); both have a bookmark and a page row
		BookShelfActivity shelf = (BookShelfActivity) AppHost.startApp();
		AppHost.openBook("sample1");
		AppHost.back();
		// Each book gets a bookmark and a page row, so the test can show that deletion reaches
		// those tables as well.
		for (String[] b : new String[][] { { "sample1", "1" }, { "sample2", "2" } }) {
			Bookmark m = new Bookmark();
			m.setBookId(b[0]);
			m.setBookCsid(Integer.parseInt(b[1]));
			m.setBookUrl(StandInServer.baseUrl(b[0]));
			m.setPageNum(1);
			m.setPageName("1");
			BookmarkModel.getInstance(shelf).addBookmark(m);
			Page p = new Page();
			p.setBookID(b[0]);
			p.setPageNo(3);
			p.setMovieSize("1000");
			PageModel.getInstance(shelf).insertOrUpdatePage(p);
		}
		// The cache folders are resolved before deleting so their contents can be checked
		// afterwards.
		File dir1 = new File(StorageUtil.getCacheDir("sample1", 1, shelf));
		File dir2 = new File(StorageUtil.getCacheDir("sample2", 2, shelf));

		shelf.findViewById(R.id.editmode).performClick();
		cover(shelf, 0).performClick();
		cover(shelf, 1).performClick();
		shelf.findViewById(R.id.delete).performClick();
		// The confirmation message counts the selected books.
		assertEquals("Delete 2 books?", alertShown());
		pressOk();

		// Confirming the delete also closes edit mode and empties the grid.
		assertFalse(editMode(shelf));
		assertEquals(0, covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).size());
		assertEquals("[]", ids(0));
		assertNull(model().getHistoryBookByBookId("sample2", 2));
		// sample1 was read, so its row stays with only the shelf flag cleared, while the unread
		// sample2 loses its row completely.
		HistoryBook kept = model().getHistoryBookByBookId("sample1", 1);
		assertFalse(kept.isInBookShelf());
		assertTrue(kept.isInHistoryList());
		for (String[] b : new String[][] { { "sample1", "1" }, { "sample2", "2" } }) {
			assertTrue(BookmarkModel.getInstance(shelf).getBookmarks(b[0], Integer.parseInt(b[1])).isEmpty());
			// getPage still returns a Page object when no row exists, so a null book id is what
			// shows the row is gone.
			assertNull(PageModel.getInstance(shelf).getPage(b[0], 3).getBookID());
		}
		assertFalse(dir2.exists());
		// sample2's folder is removed entirely, while sample1's keeps only cover2.jpg.
		assertEquals("[cover2.jpg]", java.util.Arrays.toString(dir1.list()));
	}

	/** Taps a shelf (0-2) in the shelf list. */
	private static void pickShelf(Activity groups, int i) {
		assertTrue(groups instanceof BookGroupListActivity);
		ListView list = groups.findViewById(android.R.id.list);
		// Position and id are both i, matching a tap on the i-th visible row.
		list.performItemClick(list.getChildAt(i), i, i);
		AppHost.settle();
	}

	private static boolean editMode(Activity shelf) {
		// isShown is true only when the toolbar and all of its ancestors are visible.
		return shelf.findViewById(R.id.editmodetoolbar).isShown();
	}

	/** The ids of the books on the shelf (0-2), in their stored order. */
	private static String ids(int group) {
		List<String> ids = new ArrayList<>();
		// The order comes from getHistoryBooksInBookShelf, which these tests treat as the stored
		// sort order.
		for (HistoryBook b : model().getHistoryBooksInBookShelf(group)) {
			ids.add(b.getId());
		}
		return ids.toString();
	}

	private static CoverImageView cover(Activity shelf, int i) {
		// The grid is walked again on every call instead of keeping views, so the index always
		// refers to the current layout.
		return covers(shelf.findViewById(R.id.book_shelf_grid), new ArrayList<>()).get(i);
	}

	/** Presses the cover, holds it, and moves the finger onto the other cover's place. */
	private static void drag(Activity shelf, View from, View to) {
		int[] a = new int[2];
		int[] b = new int[2];
		from.getLocationOnScreen(a);
		to.getLocationOnScreen(b);
		// The drag starts at the center of the source in its own coordinates and ends at the
		// target's center in screen coordinates.
		float fx = from.getWidth() / 2f, fy = from.getHeight() / 2f;
		float tx = b[0] + to.getWidth() / 2f, ty = b[1] + to.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		from.dispatchTouchEvent(event(t, t, MotionEvent.ACTION_DOWN, fx, fy, a[0] + fx, a[1] + fy));
		// A move at the same spot 300 ms after the down keeps the finger still long enough to
		// count as a hold before it travels.
		from.dispatchTouchEvent(event(t, t + 300, MotionEvent.ACTION_MOVE, fx, fy, a[0] + fx, a[1] + fy));
		// The last move and the lift are given relative to the source view's origin, because the
		// events are still dispatched to the source.
		from.dispatchTouchEvent(event(t, t + 400, MotionEvent.ACTION_MOVE, tx - a[0], ty - a[1], tx, ty));
		from.dispatchTouchEvent(event(t, t + 500, MotionEvent.ACTION_UP, tx - a[0], ty - a[1], tx, ty));
		AppHost.settle();
	}

	/** A touch at (x, y) in the view, (rawX, rawY) on the screen. */
	private static MotionEvent event(long down, long time, int action, float x, float y, float rawX, float rawY) {
		// The event is created at the screen point, and setLocation then moves it to the point
		// inside the view.
		MotionEvent e = MotionEvent.obtain(down, time, action, rawX, rawY, 0);
		e.setLocation(x, y);
		return e;
	}
}
