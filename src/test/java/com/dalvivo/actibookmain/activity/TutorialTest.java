/*
 * Checks the first-run tutorial that SplashActivity leads to. openApp launches the splash as a
 * launcher tap would, grants the permissions it asks for and returns the activity left in front.
 * The tests turn pages with the arrow buttons, with synthetic swipes across the ViewFlipper and
 * with taps on the last page's image, reading the page counter at the end of the title. Finishing
 * must set the "message" preference to true and open BookShelfActivity. Before each test the
 * static AppApplication.mPageNo is set back to 0, because a static keeps its value from one test
 * to the next in the same JVM.
 */
package com.dalvivo.actibookmain.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.splash.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The tutorial a first run shows before the shelf: its five pages, turned by arrow and swipe, and done. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

	@Before
	public void freshProcess() {
		AppApplication.mPageNo = 0;
	}

	/** A launcher tap on a first run, permissions granted as the user would. */
	private static Activity openApp() {
		Activity splash = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(AppHost.app(), SplashActivity.class));
		// Grants exactly the permissions the splash requested and feeds the same request code
		// back, so the splash carries on as it would after the user consents.
		String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
		shadowOf(AppHost.app()).grantPermissions(asked);
		int[] granted = new int[asked.length];
		Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
		splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
		// settle returns the activity in front once pending work has run; on a first run the tests
		// expect that to be TutorialActivity.
		return AppHost.settle();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.title)).getText().toString();
	}

	private static void swipe(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		// The swipe runs at half the flipper's height so the whole gesture stays on the pages.
		float y = a.findViewById(R.id.tutoFlipper).getHeight() / 2f;
		// A down, one move halfway and an up within 40 ms form a quick horizontal fling; when
		// fromX is larger than toX the swipe goes to the left.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void firstRunShowsTutorialPagesAndDoneOpensShelf() {
		Activity tutorial = openApp();
		assertTrue(AppHost.describe(tutorial), tutorial instanceof TutorialActivity);
		// The title ends with a full-width counter giving the page and the total, here the first
		// of five.
		assertTrue(title(tutorial), title(tutorial).endsWith("１／５"));
		ViewFlipper flipper = tutorial.findViewById(R.id.tutoFlipper);
		assertEquals(5, flipper.getChildCount());
		// On the first page both the back arrow and the done button are hidden.
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.left_arrow_button).getVisibility());
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.doneButton).getVisibility());

		tutorial.findViewById(R.id.right_arrow_button).performClick();
		assertTrue(title(tutorial), title(tutorial).endsWith("２／５"));
		assertEquals(1, flipper.getDisplayedChild());
		tutorial.findViewById(R.id.left_arrow_button).performClick();
		assertTrue(title(tutorial), title(tutorial).endsWith("１／５"));
		assertEquals(0, flipper.getDisplayedChild());

		// a leftward swipe turns forward, a rightward one back
		int w = flipper.getWidth();
		for (int i = 0; i < 4; i++) {
			swipe(tutorial, w * 0.9f, w * 0.1f);
		}
		assertTrue(title(tutorial), title(tutorial).endsWith("５／５"));
		// On the last page the forward arrow hides and the done button appears.
		assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.right_arrow_button).getVisibility());
		assertEquals(View.VISIBLE, tutorial.findViewById(R.id.doneButton).getVisibility());
		// A further swipe past the end does not wrap around to the first page.
		swipe(tutorial, w * 0.9f, w * 0.1f);
		assertTrue("stays on the last page", title(tutorial).endsWith("５／５"));
		swipe(tutorial, w * 0.1f, w * 0.9f);
		assertTrue(title(tutorial), title(tutorial).endsWith("４／５"));
		// The test returns to page five first, because the done button only shows there.
		tutorial.findViewById(R.id.right_arrow_button).performClick();

		tutorial.findViewById(R.id.doneButton).performClick();
		Activity shelf = AppHost.settle();
		// Finishing stores message=true, and the launch below then goes straight to the shelf.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("message", false));
		assertTrue(String.valueOf(shelf), shelf instanceof BookShelfActivity);
		assertNotNull("the shelf shows its layout", shelf.findViewById(R.id.layout_main));
		// The tutorial finishes itself instead of staying underneath the shelf.
		assertTrue(tutorial.isDestroyed());

		// the next start goes straight to the shelf
		Activity again = AppHost.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(AppHost.app(), SplashActivity.class));
		assertTrue(String.valueOf(again), again instanceof BookShelfActivity);
		assertNotNull(again.findViewById(R.id.layout_main));
	}

	/** A tap on the drawn start button of the last page finishes the tutorial too; elsewhere it does not. */
	@Test
	public void startAreaOfLastPageOpensShelf() {
		Activity tutorial = openApp();
		for (int i = 0; i < 4; i++) {
			tutorial.findViewById(R.id.right_arrow_button).performClick();
		}
		AppHost.settle();
		ViewFlipper flipper = tutorial.findViewById(R.id.tutoFlipper);
		// On page five the flipper's current child is an ImageView.
		ImageView page5 = (ImageView) flipper.getCurrentView();
		float[] m = new float[9];
		page5.getImageMatrix().getValues(m);
		// The matrix translation is the empty margin around the scaled picture, so the view size
		// minus twice that margin gives the drawn size, assuming the picture is centered; for
		// example a view 1080 wide with MTRANS_X 40 gives a picture 1000 wide.
		float imageW = page5.getWidth() - 2 * m[android.graphics.Matrix.MTRANS_X];
		float imageH = page5.getHeight() - 2 * m[android.graphics.Matrix.MTRANS_Y];
		int[] at = new int[2];
		// Window coordinates are used because the taps go through the activity's
		// dispatchTouchEvent.
		page5.getLocationInWindow(at);

		// A point horizontally centered and 30% down the picture is not on the start button: the
		// preference stays false and the tutorial remains.
		tap(tutorial, at[0] + m[android.graphics.Matrix.MTRANS_X] + imageW * 0.5f, at[1] + m[android.graphics.Matrix.MTRANS_Y] + imageH * 0.3f);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("message", false));
		assertTrue(AppHost.settle() instanceof TutorialActivity);

		// At 75% down the tap hits the drawn start button: the preference turns true and the shelf
		// opens.
		tap(tutorial, at[0] + m[android.graphics.Matrix.MTRANS_X] + imageW * 0.5f, at[1] + m[android.graphics.Matrix.MTRANS_Y] + imageH * 0.75f);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(AppHost.app()).getBoolean("message", false));
		assertTrue(AppHost.settle() instanceof BookShelfActivity);
	}

	private static void tap(Activity a, float x, float y) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point 50 ms apart make a plain tap.
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
