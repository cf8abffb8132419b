/*
 * Walks the shelf's other-options tab and the screens it leads to. Each test launches
 * BookShelfActivity through shelf() and moves on through click(), which asserts that the click was
 * handled and returns whatever AppHost.settle() leaves in front, so every result is checked with
 * instanceof before use. Pages are checked through the WebView's last loaded URL, and the region
 * through the default SharedPreferences flags. The tablet test runs with large landscape
 * qualifiers, where the options screen switches panes in place instead of opening new screens.
 */
package com.dalvivo.actibookmain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;

import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;

/** The other-options tab of the shelf: app info, manual and region, on a phone and on a tablet, and the tabs. */
@RunWith(RobolectricTestRunner.class)
public class OtherOptionsTest {

	private SharedPreferences prefs;

	@Before
	public void tutorialDone() {
		prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
		// The same "message" flag the list tests set, committed before the shelf is launched.
		prefs.edit().putBoolean("message", true).commit();
	}

	private static Activity shelf() {
		Activity shelf = AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		// String.valueOf puts whatever is in front into the failure message, so a launch that
		// lands elsewhere shows what it reached.
		assertTrue(String.valueOf(shelf), shelf instanceof BookShelfActivity);
		return shelf;
	}

	private static Activity click(Activity a, int id) {
		// performClick is true only when a click listener ran, so an id with no listener fails
		// here instead of at a later step.
		assertTrue(a.findViewById(id).performClick());
		// The returned activity can be a itself when the click stays on the same screen, as the
		// tablet test relies on.
		return AppHost.settle();
	}


	private static String loaded(Activity a) {
		return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
	}

	@Test
	public void phoneOptionsOpenInfoManualAndRegion() throws Exception {
		Activity options = click(shelf(), R.id.otheroption);
		assertTrue(String.valueOf(options), options instanceof OtherOptionActivity);
		// otheroption_selected being visible marks the tab as the current one.
		assertEquals(View.VISIBLE, options.findViewById(R.id.otheroption_selected).getVisibility());

		Activity info = click(options, R.id.actibookinfo);
		assertTrue(String.valueOf(info), info instanceof ActiBookInfoActivity);
		options = click(info, R.id.back_to_otheroption);
		assertTrue(String.valueOf(options), options instanceof OtherOptionActivity);

		Activity manual = click(options, R.id.help);
		assertTrue(String.valueOf(manual), manual instanceof ManualActivity);
		String url = loaded(manual);
		assertEquals("file:///android_asset/manual/index.html", url);
		// Stripping the asset URL prefix leaves the path "manual/index.html". Reading one byte
		// from it proves the page really is among the app's assets.
		try (InputStream page = manual.getAssets().open(url.substring("file:///android_asset/".length()))) {
			assertTrue(page.read() >= 0);
		}
		options = AppHost.back();
		assertTrue(String.valueOf(options), options instanceof OtherOptionActivity);

		Activity region = click(options, R.id.regional_selection);
		assertTrue(String.valueOf(region), region instanceof RegionalSelectionActivity);
		assertTrue(AppHost.back() instanceof OtherOptionActivity);

		// the options' Back goes to the shelf below, with 1014
		Activity back = AppHost.back();
		assertTrue(String.valueOf(back), back instanceof BookShelfActivity);
		// The options screen is destroyed, not merely stopped below the shelf.
		assertTrue(options.isDestroyed());
	}

	@Test
	public void regionChoiceDecidesRegisterPages() {
		Activity shelf = shelf();
		// no region yet: the shelf took it from the locale (en-US → other)
		assertTrue(prefs.getBoolean("is_other_select", false));
		Activity latest = click(shelf, R.id.latestbook);
		assertTrue(String.valueOf(latest), latest instanceof NewBookRegisterActivity);
		// With the locale default region, the English portal's latest-books page is loaded.
		assertEquals("http://en.ebook-portal.example/latest/index.html?app=ActiBook", loaded(latest));
		click(latest, R.id.go_bookshelf);

		Activity options = click(AppHost.front(), R.id.otheroption);
		Activity region = click(options, R.id.regional_selection);
		assertEquals(View.VISIBLE, region.findViewById(R.id.english_image).getVisibility());
		// Choosing Taiwan sets only is_taiwan_select among the four region flags, and moves the
		// check image from English to Taiwan.
		click(region, R.id.taiwan_language);
		assertTrue(prefs.getBoolean("is_taiwan_select", false));
		assertFalse(prefs.getBoolean("is_other_select", false));
		assertFalse(prefs.getBoolean("is_japan_select", false) || prefs.getBoolean("is_china_select", false));
		assertEquals(View.VISIBLE, region.findViewById(R.id.taiwan_image).getVisibility());
		assertEquals(View.INVISIBLE, region.findViewById(R.id.english_image).getVisibility());

		// the latest-books page last seen was on the English portal: the Taiwan one is loaded now
		latest = click(region, R.id.latestbook);
		assertTrue(String.valueOf(latest), latest instanceof NewBookRegisterActivity);
		assertEquals("http://tw.ebook-portal.example/latest/index.html?app=ActiBook", loaded(latest));
		click(latest, R.id.go_bookshelf);

		// Chains the clicks shelf → options → region. Each click returns the screen that is then
		// in front.
		region = click(click(AppHost.front(), R.id.otheroption), R.id.regional_selection);
		click(region, R.id.japanese_language);
		Activity idpass = click(region, R.id.idpass);
		assertTrue(String.valueOf(idpass), idpass instanceof BookRegisterTopActivity);
		// After Japan is chosen, the idpass page comes from the www host.
		assertEquals("http://www.ebook-portal.example/idpass/index.html?app=ActiBook", loaded(idpass));
	}

	@Test
	public void tabsOfManualGoToShelfAndPortals() {
		Activity manual = click(click(shelf(), R.id.otheroption), R.id.help);
		Activity idpass = click(manual, R.id.idpass);
		assertTrue(String.valueOf(idpass), idpass instanceof BookRegisterTopActivity);
		// No region has been chosen in this test, so the English host is expected, as in
		// regionChoiceDecidesRegisterPages before a choice is made.
		assertEquals("http://en.ebook-portal.example/idpass/index.html?app=ActiBook", loaded(idpass));

		Activity info = click(click(AppHost.front(), R.id.otheroption), R.id.actibookinfo);
		Activity latest = click(info, R.id.latestbook);
		assertTrue(String.valueOf(latest), latest instanceof NewBookRegisterActivity);

		// Returns to the shelf from the latest-books page, then goes through options to the region
		// screen.
		Activity region = click(click(click(latest, R.id.go_bookshelf), R.id.otheroption), R.id.regional_selection);
		Activity home = click(region, R.id.home_button);
		assertTrue(String.valueOf(home), home instanceof BookShelfActivity);
		// The home button finishes the region screen rather than leaving it in the back stack.
		assertTrue(region.isDestroyed());
	}

	/**
	 * Large landscape qualifiers give the options screen its side-by-side pane layout.
	 */
	@Test
	@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
	public void tabletOptionsSwitchPanesAndRemember() {
		Activity options = click(shelf(), R.id.otheroption);
		assertTrue(String.valueOf(options), options instanceof OtherOptionActivity);
		// first visit: the info pane
		assertEquals(View.VISIBLE, options.findViewById(R.id.actibook_info_pad).getVisibility());
		assertEquals(View.INVISIBLE, options.findViewById(R.id.actibook_help_pad).getVisibility());

		click(options, R.id.help);
		// Identity is compared to show that choosing help opened no new screen.
		assertTrue("stays in place", AppHost.front() == options);
		assertEquals(View.VISIBLE, options.findViewById(R.id.actibook_help_pad).getVisibility());
		assertEquals(View.INVISIBLE, options.findViewById(R.id.actibook_info_pad).getVisibility());
		assertEquals("file:///android_asset/manual/index.html", loaded(options));
		// Choosing help stores 2 under "otherOption", which is the value read back when the screen
		// opens again.
		assertEquals(2, prefs.getInt("otherOption", 0));

		click(options, R.id.regional_selection);
		assertEquals(View.VISIBLE, options.findViewById(R.id.actibook_regional_selection_pad).getVisibility());
		assertEquals(View.VISIBLE, options.findViewById(R.id.english_image).getVisibility());
		// Choosing China clears is_other_select, and the check image moves from English to China.
		click(options, R.id.chinese_language);
		assertTrue(prefs.getBoolean("is_china_select", false));
		assertFalse(prefs.getBoolean("is_other_select", false));
		assertEquals(View.VISIBLE, options.findViewById(R.id.chinese_image).getVisibility());
		assertEquals(View.INVISIBLE, options.findViewById(R.id.english_image).getVisibility());

		// back on the shelf and in again: the region pane is shown, with China checked
		Activity shelf = AppHost.back();
		assertTrue(String.valueOf(shelf), shelf instanceof BookShelfActivity);
		options = click(shelf, R.id.otheroption);
		// On a new visit, the pane last chosen (region) is shown instead of the info pane, with
		// the stored region checked.
		assertEquals(View.VISIBLE, options.findViewById(R.id.actibook_regional_selection_pad).getVisibility());
		assertEquals(View.INVISIBLE, options.findViewById(R.id.actibook_info_pad).getVisibility());
		assertEquals(View.VISIBLE, options.findViewById(R.id.chinese_image).getVisibility());
	}
}
