package com.dalvivo.actibook.viewer.linklist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvivo.actibook.R;
import com.dalvivo.actibook.activity.BrowserActivity;
import com.dalvivo.actibook.activity.VideoPlayerActivity;
import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.media.entity.MediaState;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Links in the viewer of sample1 (stubs/books/sample1: pagelink.xml, link.xml, filelist.xml): the page-link
 * areas and what a tap on each kind does, the link list with its PDF download, and the kind dispatch's
 * offline and missing-file paths.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksTest {

	static final String BOOK = "https://www.reader.example/books/sample1/";

	/** sample1 registered and opened from the shelf, on page 1. */
	private static BaseViewerActivity openSample1() {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		return (BaseViewerActivity) AppHost.openBook("sample1");
	}

	/** The book's system/ folder once the viewer's whole-book download (doc.pdf, the html5a folder, page 3's movie) is done. */
	private static File system(BaseViewerActivity v) {
		File system = new File(v.mState.mStorage.getCacheDir(), "system");
		AppHost.waitFor("the book's system files", () -> new File(system, "doc.pdf").exists() && new File(system, "html5a/style.css").exists()
				&& v.mIsAllDownloadCompleted);
		AppHost.settle();
		return system;
	}

	private static View area(Activity viewer, int i) {
		return ((ViewGroup) viewer.findViewById(R.id.PageLinks)).getChildAt(i);
	}

	/** A finger down and up on the view, as the framework delivers them; returns the activities the app started. */
	private static List<Intent> tap(View v) {
		shadowOf(AppHost.app()).clearNextStartedActivities();
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		return started();
	}

	/** A tap on a link-list row, after the list's one-second tap lock has run out. */
	private static List<Intent> tapRow(ListView list, int i) throws InterruptedException {
		Thread.sleep(1100);
		shadowOf(AppHost.app()).clearNextStartedActivities();
		list.getChildAt(i).performClick();
		return started();
	}

	private static List<Intent> yes() {
		shadowOf(AppHost.app()).clearNextStartedActivities();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return started();
	}

	/** Runs the app until it rests; the activities it started since the last tap. */
	private static List<Intent> started() {
		List<Intent> found = new ArrayList<>();
		AppHost.settle();
		Intent i;
		while ((i = shadowOf(AppHost.app()).getNextStartedActivity()) != null) {
			found.add(i);
		}
		return found;
	}

	private static Intent outside(List<Intent> started) {
		for (Intent i : started) {
			if (i.getComponent() == null) {
				return i;
			}
		}
		throw new AssertionError("nothing opened outside: " + started);
	}

	/** The page through the thumbnails (BookInfoButton), as a user picks it. */
	private static void goTo(Activity viewer, int page) {
		viewer.findViewById(R.id.BookInfoButton).performClick();
		GridView grid = AppHost.settle().findViewById(R.id.PhoneImageGrid);
		grid.performItemClick(grid.getChildAt(page - 1), page - 1, grid.getItemIdAtPosition(page - 1));
		AppHost.settle();
	}

	private static ListView linkList(Activity viewer) {
		viewer.findViewById(R.id.LinkButton).performClick();
		Activity list = AppHost.settle();
		assertTrue(list instanceof LinkListActivity);
		return list.findViewById(android.R.id.list);
	}

	private static String row(ListView list, int i) {
		return ((TextView) list.getChildAt(i).findViewById(R.id.link_txt)).getText().toString();
	}

	private static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
	}

	private static String message() {
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	/** Takes the device off the network (online=false) or back on, and announces it as the system does. */
	private static void network(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!online) {
			active = cm.getActiveNetworkInfo();
			wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		}
		shadowOf(cm).setActiveNetworkInfo(online ? active : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, online ? wifi : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, online ? mobile : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	private static NetworkInfo active, wifi, mobile;

	@Test
	public void pageLinksFlashAndATapDoesWhatItsKindSays() {
		BaseViewerActivity v = openSample1();
		File system = system(v);
		assertEquals(2, ((ViewGroup) v.findViewById(R.id.PageLinks)).getChildCount());
		for (int i = 0; i < 2; i++) {
			// pagelink_color 255000000, pagelink_highlight 1: one fade in and out
			assertEquals(0xFFFF0000, ((ColorDrawable) area(v, i).getBackground()).getColor());
			assertEquals(1, area(v, i).getAnimation().getRepeatCount());
		}

		// kind 2: asks; No opens nothing, Yes the web page
		assertTrue(tap(area(v, 1)).isEmpty());
		assertEquals(v.getString(R.string.util_viewer_alert_link_browser), message());
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(started().isEmpty());
		tap(area(v, 1));
		Intent web = outside(yes());
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(BOOK + "index.html?from=pagelink&kind=2", web.getDataString());
		assertEquals(v, AppHost.front());

		// kind 0: to page 3, whose downloaded movie plays in the player; Back returns to the page
		tap(area(v, 0));
		assertTrue(AppHost.front() instanceof VideoPlayerActivity);
		assertEquals(v, AppHost.back());
		assertEquals(3, v.mState.getCurrentPageNo());

		// kind 7: the book's system/doc.pdf; kind 8: its html5a folder, all files there, in the in-app browser
		Intent doc = outside(tap(area(v, 0)));
		assertEquals("file://" + system + "/doc.pdf", doc.getDataString());
		assertEquals("application/pdf", doc.getType());
		tap(area(v, 1));
		assertTrue(AppHost.front() instanceof BrowserActivity);
		assertEquals("file://" + system + "/html5a/index.html", AppHost.front().getIntent().getStringExtra("url"));
		AppHost.front().findViewById(R.id.go_bookviewer).performClick();
		assertEquals(v, AppHost.settle());

		// kind 3: the song in the music bar; kind 4: asks, then writes the mail
		goTo(v, 2);
		tap(area(v, 0));
		assertEquals(View.VISIBLE, v.findViewById(R.id.music_bar).getVisibility());
		MediaState music = ((AppApplication) v.getApplication()).getMediaState();
		assertEquals(4, music.getMediaType());
		assertEquals(system + "/song.dat", music.getPath());
		assertTrue(new File(music.getPath()).exists());
		tap(area(v, 1));
		assertEquals(v.getString(R.string.util_viewer_alert_link_mail), message());
		Intent mail = outside(yes());
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:info@reader.example", mail.getDataString());
	}

	@Test
	public void aBookWithoutAPageLinkColourFlashesItsLinksInBlack() {
		ViewerState state = new ViewerState();
		// BookXMLParser leaves the colour of a book whose ibook.xml has no <pagelink_color> empty
		state.mBook = new Book();
		assertEquals(Color.BLACK, state.getPageLinkColor());
	}

	@Test
	public void theLinkListListsThePagesLinksAndAPdfLinkIsDownloadedAndOpened() throws Exception {
		BaseViewerActivity v = openSample1();
		ListView list = linkList(v);
		assertEquals(2, list.getChildCount());
		assertEquals("Go to page 3", row(list, 0));
		assertEquals("Sample PDF", row(list, 1));

		shadowOf(AppHost.app()).clearNextStartedActivities();
		list.getChildAt(1).performClick();
		AppHost.waitFor("the PDF opened", () -> shadowOf(AppHost.app()).peekNextStartedActivity() != null);
		Intent pdf = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, pdf.getAction());
		assertEquals("application/pdf", pdf.getType());
		File saved = new File(pdf.getData().getPath());
		assertTrue(saved.getPath().contains("/com.dalvivo.actibook/sample1/"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/books/sample1/system/doc.pdf").toPath()), Files.readAllBytes(saved.toPath()));

		assertEquals(v, AppHost.back());
	}

	@Test
	public void offlineBeforeTheBookIsDownloadedAPageLinkOnlyShowsTheOfflineMessage() {
		BaseViewerActivity v = openSample1();
		assertFalse(v.mIsAllDownloadCompleted);
		network(false);
		assertTrue(tap(area(v, 0)).isEmpty());
		assertEquals(v.getString(R.string.offline_msg), message());
		yes();
		assertEquals(1, v.mState.getCurrentPageNo());
	}

	@Test
	public void missingFileLinks() throws Exception {
		BaseViewerActivity v = openSample1();

		// files missing from system/: from the server
		File system = system(v);
		assertTrue(new File(system, "doc.pdf").delete() && new File(system, "html5a/style.css").delete());
		tap(area(v, 0));
		assertTrue(AppHost.front() instanceof VideoPlayerActivity);
		AppHost.back();
		assertEquals(BOOK + "system/doc.pdf", outside(tap(area(v, 0))).getDataString());
		tap(area(v, 1));
		assertTrue(AppHost.front() instanceof BrowserActivity);
		assertEquals(BOOK + "system/html5a/index.html", AppHost.front().getIntent().getStringExtra("url"));
		AppHost.back();

		// files missing and offline: the link list shows offline_msg and opens nothing
		goTo(v, 4);
		ListView list = linkList(v);
		assertEquals("Document", row(list, 0));
		assertEquals("HTML5 content", row(list, 1));
		network(false);
		for (int i = 0; i < 2; i++) {
			assertTrue(tapRow(list, i).isEmpty());
			assertEquals(v.getString(R.string.offline_msg), message());
			yes();
		}
	}
}
