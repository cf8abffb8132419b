/*
 * Drives the book viewer's tool screens end to end under Robolectric: each test registers a sample
 * book through AppHost, opens it from the shelf and usually presses MENU so the tool buttons can
 * be tapped. Every tap goes through a helper that clicks a view or list row and then calls
 * AppHost.settle, which runs the looper and any started activities until things stop changing.
 * settle returns the front activity, so a test can check which screen came up. Page numbers are
 * read straight from the viewer's state. List contents are checked by inflating rows from the
 * adapters.
 */
package com.dalvivo.actibook.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.viewer.bookmark.BookmarkListActivity;
import com.dalvivo.actibook.viewer.help.HelpActivity;
import com.dalvivo.actibook.viewer.index.IndexListActivity;
import com.dalvivo.actibook.viewer.index.ThumbnailListActivity;
import com.dalvivo.actibook.viewer.search.TextSearchActivity;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The viewer's tools on sample1 (4 pages, an index, <search/>, <share/>), and sample2 (right-bound): bookmarks, thumbnails and index, search, share, help. */
@RunWith(RobolectricTestRunner.class)
public class ViewerToolsTest {

	/** sample1 registered and opened from the shelf, the menu shown with the MENU key. */
	private static BaseViewerActivity openSample1() {
		// registerBook closes every activity when it is done, so it has to run before the launch;
		// the shelf launched next then shows sample1.
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		BaseViewerActivity viewer = (BaseViewerActivity) AppHost.openBook("sample1");
		AppHost.settle();
		// The latest dialog may be null or already closed; instanceof is false for null, and
		// isShowing skips a closed one.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && d.isShowing()) {
			// "No storage available for videos." (no SD card under Robolectric)
			((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		// Both the down and the up event are sent, as a real key press delivers them, and settle
		// lets the bar appear before its visibility is asserted.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppHost.settle();
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.MenuBar).getVisibility());
		return viewer;
	}

	/**
	 * performClick returns false when the view has no click listener, so a dead button fails here;
	 * the result is whatever is in front after settling, often a newly started tool screen.
	 */
	private static Activity click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		return AppHost.settle();
	}


	/** Taps the list row as the list shows it, and runs the app until it rests. */
	private static Activity tapRow(ListView list, int position) {
		tap(list, position);
		return AppHost.settle();
	}

	private static void tap(ListView list, int position) {
		// getChildAt counts only laid-out rows, so the position is offset by the first visible
		// one; the row must be on screen.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row with its own listener handles the tap; otherwise the list's item-click listener
		// gets it, with the adapter's id for that position.
		if (!row.performClick()) {
			list.performItemClick(row, position, list.getItemIdAtPosition(position));
		}
	}

	private static String rowText(ListView list, int position, int id) {
		// Inflates a fresh row from the adapter instead of reading the on-screen child, so it
		// reflects the adapter's data at the moment of the call.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** Picks an item of the personal menu (PersonalButton) by its label. */
	private static void personalMenu(BaseViewerActivity viewer, String label) {
		viewer.findViewById(R.id.PersonalButton).performClick();
		// The button is expected to show a list AlertDialog; the cast fails if the latest dialog
		// is of another kind.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			// Items match by toString, so the label must equal the item text exactly, such as
			// "Bookmark" or "Share".
			if (label.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		throw new AssertionError(label + " is not in the personal menu");
	}

	/**
	 * Depth-first search for the first CoverImageView, null if none; the loop condition ends at
	 * once on a plain view.
	 */
	private static View cover(View v) {
		if (v instanceof com.dalvivo.actibookmain.view.CoverImageView) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = cover(((ViewGroup) v).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static int page(BaseViewerActivity viewer) {
		// For sample1 the values seen here run from 1 to 4.
		return viewer.mState.getCurrentPageNo();
	}

	@Test
	public void bookmarksAddJumpAndDelete() {
		BaseViewerActivity viewer = openSample1();
		personalMenu(viewer, "Bookmark");
		Activity list = AppHost.settle();
		assertTrue(String.valueOf(list), list instanceof BookmarkListActivity);
		// Pressing add twice on the same page lets the count below show that a second bookmark of
		// one page is not stored.
		click(list, R.id.TransitionToAddBookmarkButton);
		click(list, R.id.TransitionToAddBookmarkButton);
		ListView rows = list.findViewById(R.id.ListView);
		assertEquals("no duplicate", 1, rows.getAdapter().getCount());
		assertEquals("Chapter 1 Apples", rowText(rows, 0, R.id.bookmark_page_name_txt));
		assertEquals("Page 1 / 4", rowText(rows, 0, R.id.bookmark_page_num_txt));
		assertTrue(AppHost.back() == viewer);

		// to page 4 through the thumbnails, and a bookmark there
		GridView grid = click(viewer, R.id.BookInfoButton).findViewById(R.id.PhoneImageGrid);
		// Position 3 is the fourth cell, so the viewer lands on page 4; the test passes null for
		// the view.
		grid.performItemClick(null, 3, 3);
		assertTrue(AppHost.settle() == viewer);
		assertEquals(4, page(viewer));
		personalMenu(viewer, "Bookmark");
		list = AppHost.settle();
		click(list, R.id.TransitionToAddBookmarkButton);
		rows = list.findViewById(R.id.ListView);
		assertEquals(2, rows.getAdapter().getCount());
		// The page-4 bookmark takes row 0 and the page-1 one moves to row 1, which is the row
		// tapped next.
		assertEquals("newest first", "Page 4 / 4", rowText(rows, 0, R.id.bookmark_page_num_txt));

		// a tap jumps to page 1, where the ribbon shows
		ImageView ribbon = viewer.findViewById(R.id.BookmarkImage);
		tap(rows, 1);
		// The jump finishes over several looper steps, so this polls for the ribbon, for up to 20
		// seconds, instead of relying on one settle.
		AppHost.waitFor("the bookmark ribbon", () -> ribbon.getVisibility() == View.VISIBLE);
		assertTrue(AppHost.settle() == viewer);
		assertEquals(1, page(viewer));

		personalMenu(viewer, "Bookmark");
		list = AppHost.settle();
		rows = list.findViewById(R.id.ListView);
		// Deletes row 0, the page-4 bookmark; the list is looked up again before counting.
		rows.getAdapter().getView(0, null, rows).findViewById(R.id.bookmark_delete_button).performClick();
		rows = list.findViewById(R.id.ListView);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("Page 1 / 4", rowText(rows, 0, R.id.bookmark_page_num_txt));
	}

	@Test
	public void thumbnailAndIndexTapsJump() {
		BaseViewerActivity viewer = openSample1();
		Activity thumbs = click(viewer, R.id.BookInfoButton);
		assertTrue(String.valueOf(thumbs), thumbs instanceof ThumbnailListActivity);
		GridView grid = thumbs.findViewById(R.id.PhoneImageGrid);
		// One cell per page of sample1.
		assertEquals(4, grid.getAdapter().getCount());
		// the cells show the pictures of the thumbnail folder, cached under t/
		ViewGroup cell = (ViewGroup) grid.getAdapter().getView(1, null, grid);
		// The picture loads in the background, so the test waits for a drawable before checking
		// the cached file.
		ImageView picture = (ImageView) cell.getChildAt(1);
		AppHost.waitFor("thumbnail 2", () -> picture.getVisibility() == View.VISIBLE && picture.getDrawable() != null);
		// The cell at position 1 is page 2, hence the file name g_2.jpg.
		assertTrue(new File(viewer.getIntent().getStringExtra("book_path"), "t/g_2.jpg").exists());

		grid.performItemClick(cell, 3, 3);
		assertTrue(AppHost.settle() == viewer);
		assertEquals(4, page(viewer));

		// the index tab of the thumbnails, and the thumbnail tab of the index
		thumbs = click(viewer, R.id.BookInfoButton);
		// Each tab switch starts the other list screen; going back and forth checks both
		// directions.
		Activity index = click(thumbs, R.id.IndexButton);
		assertTrue(String.valueOf(index), index instanceof IndexListActivity);
		thumbs = click(index, R.id.ThumbnailButton);
		assertTrue(String.valueOf(thumbs), thumbs instanceof ThumbnailListActivity);
		index = click(thumbs, R.id.IndexButton);
		ListView entries = index.findViewById(R.id.ListView);
		assertEquals(4, entries.getAdapter().getCount());
		// Row 1 of the index leads to page 2, which the tap below confirms.
		assertEquals("1.1 The river", entries.getAdapter().getItem(1));
		assertTrue(tapRow(entries, 1) == viewer);
		assertEquals(2, page(viewer));
	}

	@Test
	public void searchListsHitsAndTapHighlights() {
		BaseViewerActivity viewer = openSample1();
		Activity search = click(viewer, R.id.SearchButton);
		assertTrue(String.valueOf(search), search instanceof TextSearchActivity);
		TextView info = search.findViewById(R.id.text_search_info);
		// With an empty search word, the info line shows a prompt instead of running a search.
		click(search, R.id.search);
		assertEquals("Enter a search word.", info.getText().toString());

		((EditText) search.findViewById(R.id.SearchWord)).setText("river");
		click(search, R.id.search);
		// The search runs in the background, so this polls until the count text appears.
		AppHost.waitFor("the hit count", () -> info.getText().toString().equals("2 results"));
		ListView hits = search.findViewById(R.id.ListView);
		// Hits come in page order: the page-1 hit first, then page 2 with its index heading as the
		// page name.
		assertEquals("apple river", rowText(hits, 0, R.id.text_txt));
		assertEquals("1 / 4", rowText(hits, 0, R.id.page_num_txt));
		assertEquals("river stone", rowText(hits, 1, R.id.text_txt));
		assertEquals("2 / 4", rowText(hits, 1, R.id.page_num_txt));
		assertEquals("1.1 The river", rowText(hits, 1, R.id.page_name_txt));
		// every page's text was fetched into the cache
		assertTrue(new File(viewer.getIntent().getStringExtra("book_path"), "text/4.xml").exists());

		// Tapping hit 1 closes the search and brings the viewer to that hit's page.
		assertTrue(tapRow(hits, 1) == viewer);
		assertEquals(2, page(viewer));
		ViewGroup marks = viewer.findViewById(R.id.TextHightLights);
		// Highlight views are added after the page shows; this hit gives one mark.
		AppHost.waitFor("the highlight", () -> marks.getChildCount() == 1);
		// the chosen hit in pagesearch_color_selected (255000000), translucent
		assertEquals(android.graphics.Color.argb(75, 255, 0, 0), ((ColorDrawable) marks.getChildAt(0).getBackground()).getColor());

		// Back from the search keeps the page, however it comes
		search = click(viewer, R.id.SearchButton);
		// Reopening the search keeps the last result count.
		assertEquals("2 results", ((TextView) search.findViewById(R.id.text_search_info)).getText().toString());
		assertTrue(AppHost.back() == viewer);
		assertEquals(2, page(viewer));
		// Back straight after opening, with no new search, must also leave page 2 in place.
		click(viewer, R.id.SearchButton);
		assertTrue(AppHost.back() == viewer);
		assertEquals(2, page(viewer));
	}

	@Test
	public void rightBoundThumbnailsAreMirrored() {
		// sample2 is the right-bound book used only by this test.
		AppHost.registerBook("sample2", "pass2", 2);
		Activity shelf = AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		// its cover (the only book), then OK to "read online?" (sample2 is <nocache/>)
		Dialog before = ShadowDialog.getLatestDialog();
		cover(shelf.getWindow().getDecorView()).performClick();
		// before is taken first so the wait ends only on a new dialog, not one left by
		// registration.
		AppHost.waitFor("the question", () -> ShadowDialog.getLatestDialog() != before);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		BaseViewerActivity viewer = (BaseViewerActivity) AppHost.waitFor("the viewer", () -> AppHost.front() instanceof BaseViewerActivity);
		AppHost.settle();
		// The same MENU press as openSample1, which this test cannot use because it opens sample2
		// by its own route.
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		AppHost.settle();
		GridView grid = click(viewer, R.id.BookInfoButton).findViewById(R.id.PhoneImageGrid);
		// 4 pages in 4 columns: the first cell of the row is the last page
		grid.performItemClick(null, 0, 0);
		assertTrue(AppHost.settle() == viewer);
		// Position 0 gives page 4 here, mirroring sample1, where position 3 gave page 4.
		assertEquals(4, page(viewer));
	}

	@Test
	public void linkWithKeywordSearchesAtOnce() {
		AppHost.registerBook("sample1", "pass1", 1);
		// a link with a keyword on the latest-books page, as its WebView hands it over
		Activity portal = click(AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class)), R.id.latestbook);
		WebView web = portal.findViewById(R.id.webview);
		// The link carries bid, pwd, csid and keyword; calling the client directly hands it to the
		// app as the WebView would.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "actibook:///bid=sample1&pwd=pass1&csid=1&keyword=river");
		AppHost.settle();
		Dialog readNow = ShadowDialog.getLatestDialog();
		((AlertDialog) readNow).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity search = AppHost.waitFor("the search screen", () -> AppHost.front() instanceof TextSearchActivity);
		TextView info = search.findViewById(R.id.text_search_info);
		AppHost.waitFor("the hit count", () -> info.getText().toString().equals("2 results"));
		// The keyword from the link fills the search field.
		assertEquals("river", ((EditText) search.findViewById(R.id.SearchWord)).getText().toString());
	}

	@Test
	public void shareSendsBookUrlWithPageCode() {
		BaseViewerActivity viewer = openSample1();
		personalMenu(viewer, "Share");
		// peek reads the queued intent without removing it.
		Intent chooser = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertNotNull(chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The page code is 1 because the viewer is still on page 1.
		assertEquals("https://www.reader.example/books/sample1/index.html?pagecode=1", send.getStringExtra(Intent.EXTRA_TEXT));
		// The chooser is outside the app, so the viewer stays in front.
		assertTrue(AppHost.settle() == viewer);
	}

	@Test
	public void helpOpensAndGoesBack() {
		BaseViewerActivity viewer = openSample1();
		Activity help = click(viewer, R.id.OtherButton);
		assertTrue(String.valueOf(help), help instanceof HelpActivity);
		// Help's content is a WebView placed as the first child of the content frame.
		WebView page = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("file:///android_asset/manual/index.html", shadowOf(page).getLastLoadedUrl());
		assertTrue(AppHost.back() == viewer);
		// Going through help leaves the viewer on page 1.
		assertEquals(1, page(viewer));
	}
}
