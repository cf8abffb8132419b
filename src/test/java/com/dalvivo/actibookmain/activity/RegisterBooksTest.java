/*
 * Drives the app under Robolectric to register the book sample1 along three routes: the
 * ID/password page, the latest-books portal, and an actibook link opened from outside the app.
 * Each test starts the app with AppHost and reaches a registration screen, then hands it a link
 * through that screen's WebViewClient with tapLink. press waits for the expected alert by its
 * exact message and clicks YES or NO, and book reads the resulting row back from HistoryBookModel.
 * The assertions cover the stored row's URL, group, shelf flag and author string, the download
 * count StandInServer reports, and which screen ends up in front.
 */
package com.dalvivo.actibookmain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalvivo.actibook.activity.viewer.BaseViewerActivity;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import standin.StandInServer;

/** Registering books: by ID and password, from the latest-books portal, and by a direct link. */
@RunWith(RobolectricTestRunner.class)
public class RegisterBooksTest {

	/**
	 * These are Android's standard alert button ids: button1 is the positive button and button2
	 * the negative one, so press can click either by id whatever the button labels read.
	 */
	private static final int YES = android.R.id.button1;
	private static final int NO = android.R.id.button2;

	@Test
	public void idAndPasswordLinkAddsTheBookAndYesOpensIt() {
		AppHost.startApp().findViewById(R.id.idpass).performClick();
		Activity top = AppHost.waitFor("the ID/password page", () -> AppHost.front() instanceof BookRegisterTopActivity);
		// The shadow records the last URL handed to loadUrl, so this checks that the English
		// ID/password page from resources was requested; nothing is fetched.
		assertEquals(AppHost.app().getString(R.string.idpass_regist_url_en), shadowOf((WebView) top.findViewById(R.id.webview)).getLastLoadedUrl());
		// The count is read before the link so the later assertion can require exactly one more
		// download of sample1, whatever the count was when the test began.
		int counted = StandInServer.downloadCount("sample1");

		// The link carries the book id, password and csid as key=value pairs; csid 1 is the value
		// book() uses below to find the row.
		tapLink(top, "actibook:///bid=sample1&pwd=pass1&csid=1");
		HistoryBook row = book("sample1", 1);
		assertEquals(StandInServer.baseUrl("sample1"), row.getBookUrl());
		// Group 0 is the first shelf, so a book registered this way lands there and is flagged as
		// on the shelf.
		assertEquals(0, row.getBookGroupId());
		assertTrue(row.isInBookShelf());
		assertEquals(counted + 1, StandInServer.downloadCount("sample1"));
		// This alert asks whether to view the book now; YES must start a viewer whose book_id
		// extra is sample1.
		press(R.string.util_outer_alert_view_book_check_dialog_message, YES);

		assertEquals("sample1", viewer().getIntent().getStringExtra("book_id"));
	}

	@Test
	public void wrongPasswordShowsTheAuthenticationErrorAndAddsNothing() {
		AppHost.startApp().findViewById(R.id.idpass).performClick();
		// With a wrong password the alert shown is the authentication error instead of the
		// view-book question, and no row may be stored.
		tapLink(AppHost.waitFor("the ID/password page", () -> AppHost.front() instanceof BookRegisterTopActivity), "actibook:///bid=sample1&pwd=wrong&csid=1");
		press(R.string.outer_alert_book_alert_dialog_message, YES);
		assertNull(book("sample1", 1));

		// the same from a link outside the app, through BookRegisterActivity
		AppHost.launch(link("actibook:///bid=sample1&pwd=wrong&csid=1"));
		press(R.string.outer_alert_book_alert_dialog_message, YES);
		// After the error alert from an outside link, the screens that link started must all
		// close, leaving no activity in front.
		AppHost.waitFor("the link's screens to close", () -> AppHost.front() == null);
		assertNull(book("sample1", 1));
	}

	@Test
	public void latestBooksPortalToolbarAndLink() {
		AppHost.startApp().findViewById(R.id.latestbook).performClick();
		Activity portal = AppHost.waitFor("the portal", () -> AppHost.front() instanceof NewBookRegisterActivity);
		WebView web = portal.findViewById(R.id.webview);
		String latest = AppHost.app().getString(R.string.latestbook_regist_url_en);
		assertEquals(latest, shadowOf(web).getLastLoadedUrl());
		// from here on the WebView reports its page loads (onPageStarted/Finished) and keeps its history
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// The shadow WebView keeps history only through pushEntryToHistory, so the portal page and
		// then the info page are entered in the order a user would have visited them.
		shadowOf(web).pushEntryToHistory(latest);
		String info = "http://en.ebook-portal.example/bookinfo/index.html?app=ActiBook";
		// An ordinary http link stays in the portal's WebView and is loaded there.
		tapLink(portal, info);
		assertEquals(info, shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory(info);
		// The system-browser button passes the current page to an outside ACTION_VIEW intent with
		// the app=ActiBook pair removed from its query; the ? before it stays, as the replace in
		// the assertion shows.
		portal.findViewById(R.id.go_system_browser).performClick();
		Intent browser = shadowOf(AppHost.app()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(info.replace("app=ActiBook", ""), browser.getDataString());
		portal.findViewById(R.id.webview_backBtn).performClick();
		// Each toolbar button must cause exactly one call: back to goBack, forward to goForward,
		// refresh to reload.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		portal.findViewById(R.id.webview_forwardBtn).performClick();
		assertEquals(1, shadowOf(web).getGoForwardInvocations());
		portal.findViewById(R.id.webview_refresh).performClick();
		assertEquals(1, shadowOf(web).getReloadInvocations());

		int counted = StandInServer.downloadCount("sample1");
		// An actibook link inside the portal registers the book the same way as on the ID/password
		// page, including one new download.
		tapLink(portal, "actibook:///bid=sample1&pwd=pass1&csid=1");
		assertEquals(StandInServer.baseUrl("sample1"), book("sample1", 1).getBookUrl());
		assertEquals(counted + 1, StandInServer.downloadCount("sample1"));
		press(R.string.util_outer_alert_view_book_check_dialog_message, YES);
		// Leaving the viewer with Back must return to this same portal instance, whose
		// go_bookshelf button then opens the shelf.
		viewer().onBackPressed();

		AppHost.waitFor("the portal", () -> AppHost.front() == portal).findViewById(R.id.go_bookshelf).performClick();
		AppHost.waitFor("the shelf", () -> AppHost.front() instanceof BookShelfActivity);
	}

	@Test
	public void portalErrorsAndOfflineLoadsEndAfterOnePage() {
		AppHost.startApp().findViewById(R.id.latestbook).performClick();
		Activity portal = AppHost.waitFor("the portal", () -> AppHost.front() instanceof NewBookRegisterActivity);
		WebView web = portal.findViewById(R.id.webview);
		String latest = AppHost.app().getString(R.string.latestbook_regist_url_en);
		String info = "http://en.ebook-portal.example/bookinfo/index.html?app=ActiBook";
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		// The portal's own client is kept so its error callbacks can be called directly, and so it
		// can be wrapped further down.
		WebViewClient client = shadowOf(web).getWebViewClient();
		// a page that fails goes back to the portal; the portal page failing is not loaded again
		web.loadUrl(info);
		// An error reported for the portal page itself is not retried, so the last load stays at
		// the info page.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", latest);
		assertEquals(info, shadowOf(web).getLastLoadedUrl());
		// An error for any other page makes the client load the portal page instead.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "", info);
		assertEquals(latest, shadowOf(web).getLastLoadedUrl());
		// Runs whatever the error handling posted to the main looper before the network is taken
		// away.
		shadowOf(Looper.getMainLooper()).idle();

		// offline, a page that starts loading gives way to a blank page, which is loaded once
		shadowOf((ConnectivityManager) portal.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// A one-element array lets the anonymous client below update the count, since a captured
		// local must be effectively final.
		int[] blankStarts = { 0 };
		// The wrapper counts starts of the blank page and passes every start on to the portal's
		// real client, so its offline handling still runs.
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				blankStarts[0] += "about:blank".equals(url) ? 1 : 0;
				client.onPageStarted(view, url, favicon);
			}
		});
		web.loadUrl(info);
		// Running at most 20 main-looper tasks, rather than idling until empty, keeps the test
		// finite even if the blank page kept restarting itself, and such a loop would show as a
		// count above 1.
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		assertEquals(1, blankStarts[0]);
		assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
		// Offline, the portal shows the offline add-book alert, and YES must close the portal.
		press(R.string.util_outer_alert_addbook_at_offline, YES);
		AppHost.waitFor("the portal to close", () -> AppHost.front() != portal);
	}

	@Test
	public void directLinkOnAFirstLaunchRegistersTheBookAndALaterLinkOpensIt() {
		// On a first launch the activity that receives the link asks for runtime permissions
		// first.
		Activity receiver = AppHost.launch(link("actibook:///bid=sample1&pwd=pass1&csid=1&bookprm=B1"));
		String[] asked = shadowOf(receiver).getLastRequestedPermission().requestedPermissions;
		shadowOf(AppHost.app()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		// The test grants exactly the permissions requested and returns the same request code with
		// all results granted, as if the user had accepted the system dialog.
		receiver.onRequestPermissionsResult(shadowOf(receiver).getLastRequestedPermission().requestCode, asked, granted);

		press(R.string.util_outer_alert_view_book_check_dialog_message, YES);
		HistoryBook row = book("sample1", 1);
		assertEquals(StandInServer.baseUrl("sample1"), row.getBookUrl());
		// The bookprm pair from the link is kept in the author string with a leading ?, so
		// bookprm=B1 is stored as ?bookprm=B1.
		assertEquals("?bookprm=B1", row.getAuthorString());
		// the shelf it opens the book from shows the tutorial first on a first run, and finishes without opening the book
		AppHost.waitFor("the tutorial", () -> AppHost.front() instanceof TutorialActivity);
		AppHost.settle();
		// After the tutorial settles, only one activity remains in the task, so the link's screen
		// and the shelf have finished rather than staying under the tutorial.
		assertEquals(1, ((ActivityManager) AppHost.app().getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1).get(0).numActivities);

		AppHost.startApp();
		AppHost.launch(link("actibook:///bid=sample1&pwd=pass1&csid=1&bookprm=B1"));
		// On a later launch the row already exists, so the same link shows the book-added message
		// instead, and YES goes straight to the viewer.
		press(R.string.util_outer_alert_book_added_dialog_message, YES);
		assertEquals("sample1", viewer().getIntent().getStringExtra("book_id"));
	}

	@Test
	public void fullBookLinkAfterItsSampleAsksToReloadThenOpensIt() {
		AppHost.startApp().findViewById(R.id.idpass).performClick();
		Activity top = AppHost.waitFor("the ID/password page", () -> AppHost.front() instanceof BookRegisterTopActivity);
		// sample=1 travels with the link; NO declines viewing but the row is still stored, with
		// both pairs in its author string.
		tapLink(top, "actibook:///bid=sample1&pwd=pass1&csid=1&bookprm=B1&sample=1");
		press(R.string.util_outer_alert_view_book_check_dialog_message, NO);
		assertEquals("?bookprm=B1&sample=1", book("sample1", 1).getAuthorString());

		// The same book without sample=1 brings the book-added alert and then a reload
		// confirmation; YES to both opens the viewer and rewrites the author string without the
		// sample pair.
		tapLink(top, "actibook:///bid=sample1&pwd=pass1&csid=1&bookprm=B1");
		press(R.string.util_outer_alert_book_added_dialog_message, YES);
		press(R.string.util_outer_alert_confirm_reload, YES);
		assertEquals("sample1", viewer().getIntent().getStringExtra("book_id"));
		assertEquals("?bookprm=B1", book("sample1", 1).getAuthorString());
	}

	/** A link tapped in another app: Android finds the screen by the manifest's intent filter. */
	private static Intent link(String url) {
		return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	}

	/** Taps a link of the page shown, as the WebView hands it to the screen's WebViewClient. */
	private static void tapLink(Activity a, String url) {
		WebView web = a.findViewById(R.id.webview);
		// shouldOverrideUrlLoading is called the way a real WebView would call it on navigation,
		// then the main looper is idled so anything the client posted has run before the caller
		// asserts.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the app until the dialog with this message shows, and presses one of its buttons. */
	private static void press(int message, int button) {
		String text = AppHost.app().getString(message);
		// Polls until the latest dialog is showing with exactly this message; an earlier or
		// different dialog does not satisfy the wait.
		AppHost.waitFor("the dialog \"" + text + "\"", () -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && text.equals(((TextView) d.findViewById(android.R.id.message)).getText().toString());
		});
		// Clicks by id on the same latest dialog the wait matched, then idles so the click's
		// effects run.
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Activity viewer() {
		// Any BaseViewerActivity subclass counts; callers then read the intent it was started
		// with.
		return AppHost.waitFor("the viewer", () -> AppHost.front() instanceof BaseViewerActivity);
	}

	private static HistoryBook book(String id, int csid) {
		// Returns null when no row exists for the id and csid, which the wrong-password test
		// relies on.
		return HistoryBookModel.getInstance(AppHost.app()).getHistoryBookByBookId(id, csid);
	}
}
