/*
 * Each test opens BrowserActivity through AppHost on a URL, replays a page load through loaded or
 * finished, then reads which views of pairs such as webview_backBtn and webview_back are visible,
 * what the shadow WebView loaded or reloaded, and which intent the app started next.
 */
package com.dalvivo.actibook.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvivo.actibook.R;
import com.dalvivo.actibookmain.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * The in-app browser as the link list starts it (extra "url"): the page, back, forward, refresh, the
 * system-browser button, and its offline and outside-link paths (the way back to the book: LinksTest). Robolectric's
 * WebView renders nothing, so {@link #loaded} does the WebView's part of a page load.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	/**
	 * The encoded ampersand is loaded as a plain "&", so tests compare the WebView against
	 * PAGE.replace("&amp;", "&").
	 */
	static final String PAGE = "https://www.reader.example/books/sample1/index.html?from=link&amp;kind=1";
	static final String NEXT = "https://www.reader.example/books/sample1/system/html5a/index.html";

	private static Activity open(String url) {
		return AppHost.launch(new Intent(AppHost.app(), BrowserActivity.class).putExtra("url", url));
	}

	private static WebView web(Activity a) {
		return a.findViewById(R.id.webview);
	}

	private static boolean shown(Activity a, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** What the WebView does once it has a page: a history entry, then the client's start and finish calls. */
	private static void loaded(WebView w, String url) {
		// The entry goes in first, so the shadow's history already holds the page when the
		// client's callbacks run.
		shadowOf(w).pushEntryToHistory(url);
		finished(w, url);
	}

	/**
	 * Used alone after back and forward clicks, whose target is already in the history.
	 */
	private static void finished(WebView w, String url) {
		ShadowWebView s = shadowOf(w);
		s.getWebViewClient().onPageStarted(w, url, null);
		s.getWebViewClient().onPageFinished(w, url);
		AppHost.settle();
	}

	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Null when no dialog was shown or the latest one is closed, so an old dialog's text is
		// not read.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(android.R.id.message)).getText().toString() : null;
	}

	@Test
	public void showsThePageAndMovesBackForwardAndRefreshes() {
		Activity b = open(PAGE);
		WebView w = web(b);
		String page = PAGE.replace("&amp;", "&");
		assertEquals(page, shadowOf(w).getLastLoadedUrl());
		loaded(w, page);
		// With one page in history only webview_back is visible, not webview_backBtn.
		assertTrue(!shown(b, R.id.webview_backBtn) && shown(b, R.id.webview_back));

		// a link on the page stays in the browser
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, NEXT));
		// Returning true means the client loaded NEXT itself in this WebView.
		assertEquals(NEXT, shadowOf(w).getLastLoadedUrl());
		loaded(w, NEXT);
		assertTrue(shown(b, R.id.webview_backBtn) && !shown(b, R.id.webview_back));
		assertTrue(!shown(b, R.id.webview_forwardBtn));

		b.findViewById(R.id.webview_backBtn).performClick();
		finished(w, page);
		assertEquals(page, w.getOriginalUrl());
		// PAGE is the first entry, so after one step back only forward is available.
		assertTrue(shown(b, R.id.webview_forwardBtn) && !shown(b, R.id.webview_backBtn));

		b.findViewById(R.id.webview_forwardBtn).performClick();
		finished(w, NEXT);
		assertEquals(NEXT, w.getOriginalUrl());

		b.findViewById(R.id.webview_refresh).performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());
	}

	@Test
	public void systemBrowserButtonOpensTheShownPageOutside() {
		Activity b = open(PAGE);
		WebView w = web(b);
		loaded(w, PAGE.replace("&amp;", "&"));
		assertTrue(shown(b, R.id.go_system_browserBtn));
		shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, NEXT);
		loaded(w, NEXT);

		b.findViewById(R.id.go_system_browserBtn).performClick();
		Intent out = shadowOf(AppHost.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals(NEXT, out.getDataString());
		// No component: an implicit VIEW intent that the system resolves to another app.
		assertNull(out.getComponent());

		// after going back, the button opens the page shown, not the link followed last
		b.findViewById(R.id.webview_backBtn).performClick();
		finished(w, PAGE.replace("&amp;", "&"));
		b.findViewById(R.id.go_system_browserBtn).performClick();
		// The button takes the shown, decoded URL, not NEXT, which was followed last.
		assertEquals(PAGE.replace("&amp;", "&"), shadowOf(AppHost.app()).getNextStartedActivity().getDataString());
	}

	@Test
	public void localFilePageHasNoSystemBrowserButton() {
		Activity b = open("file:///data/book/system/html5a/index.html");
		loaded(web(b), "file:///data/book/system/html5a/index.html");
		// For a file: URL only the go_system_browser view is visible, not its button.
		assertTrue(!shown(b, R.id.go_system_browserBtn) && shown(b, R.id.go_system_browser));
	}

	@Test
	public void mailAndTelLinksGoOutside() {
		Activity b = open(PAGE);
		WebView w = web(b);
		for (String link : new String[] { "mailto:info@reader.example", "tel:0312345678" }) {
			assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, link));
			Intent out = shadowOf(AppHost.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, out.getAction());
			assertEquals(link, out.getDataString());
		}
		// Neither link was loaded in the WebView; its last load is still the start page.
		assertEquals(PAGE.replace("&amp;", "&"), shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void offlineRefreshShowsTheAlertAndOkClosesTheBrowser() {
		Activity b = open(PAGE);
		// A null active network makes the device read as offline.
		shadowOf((ConnectivityManager) b.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		b.findViewById(R.id.webview_refresh).performClick();
		AppHost.settle();
		assertEquals(0, shadowOf(web(b)).getReloadInvocations());
		assertEquals(b.getString(R.string.util_outer_alert_addbook_at_offline), dialogText());
		((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		// OK in the alert finishes the browser, which is destroyed once posted work has run.
		assertTrue(b.isDestroyed());
	}
}
