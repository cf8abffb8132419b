package com.dalvivo.actibookmain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, for the start and the tests: it brings the stand-in server up,
 * starts the activities and services the app asks for as Android would (one task, Back stack, results),
 * and runs the main looper while the app's background work goes on.
 */
public final class AppHost {

	private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private static final Map<Activity, Intent> startedForResult = new HashMap<>();
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private static final java.util.Set<Activity> stopped = new java.util.HashSet<>();
	private static final java.util.Set<Activity> createdOnly = new java.util.HashSet<>();
	private static Application lastApp;

	private AppHost() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the app's activity for this intent, as a tap would, and runs the app until it rests. */
	public static Activity launch(Intent intent) {
		standin.StandInServer.start();
		// a phone's external storage is mounted (Robolectric's default is "removed"); the log recorder keeps its files there
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// no media decoding under Robolectric: every media source plays as a 10-second clip
		org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10000, 0));
		if (app() != lastApp) {
			lastApp = app();
			newProcess();
		}
		stack.clear();
		startedForResult.clear();
		stopped.clear();
		createdOnly.clear();
		services.clear();
		shadowOf(app()).clearNextStartedActivities();
		start(intent, null);
		return settle();
	}

	/**
	 * A new test is a new process, but Robolectric keeps static fields between tests: drops the database
	 * singletons (still open on the last test's files), the portal flag an earlier test left, the cached books, and
	 * the whole-book download and video player flags of a viewer an earlier test left open (else no viewer starts its
	 * download, and no page movie starts by itself), and the list type chosen last (the shelf would go on to that list).
	 */
	private static void newProcess() {
		try {
			// the last test's process ends: its viewers' whole-book downloads, which write into the same book folders, stop
			java.lang.reflect.Field downloader = com.dalvivo.actibook.activity.viewer.BaseViewerActivity.class.getDeclaredField("mCollectiveFileDownloader");
			downloader.setAccessible(true);
			for (ActivityController<? extends Activity> c : stack) {
				Object d = c.get() instanceof com.dalvivo.actibook.activity.viewer.BaseViewerActivity ? downloader.get(c.get()) : null;
				if (d != null) {
					((com.dalvivo.actibook.service.CollectiveFileDownloader) d).stopDownload();
				}
			}
			for (String f : new String[] { "HistoryBookModel.mHistoryBookModel", "BookmarkModel.mBookmarkModel", "PageModel.mPageModel" }) {
				java.lang.reflect.Field field = Class.forName("com.dalvivo.actibook.model." + f.substring(0, f.indexOf('.')))
						.getDeclaredField(f.substring(f.indexOf('.') + 1));
				field.setAccessible(true);
				field.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		com.dalvivo.actibookmain.activity.NewBookRegisterActivity.setStartActivity(false);
		com.dalvivo.actibook.service.CollectiveFileDownloader.isDownloading = false;
		com.dalvivo.actibook.activity.viewer.BaseViewerActivity.mIsVideoPlay = false;
		// the list type last chosen (1: book list, 2: history); the shelf goes there on entry
		com.dalvivo.actibook.application.AppApplication.BookType = 0;
		// the books' cache folder is kept in a static field from the first test: a new install starts it empty
		deleteContents(new File(com.dalvivo.actibook.util.StorageUtil.SD_CARD_DIR));
	}

	private static void deleteContents(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteContents(f);
				f.delete();
			}
		}
	}

	public static Activity front() {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Activity a = stack.get(i).get();
			if (!a.isFinishing() && !a.isDestroyed()) {
				return a;
			}
		}
		return null;
	}

	/** Presses Back on the front activity, as the key reaches it, and runs the app until it rests. */
	public static Activity back() {
		Activity a = front();
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
		return settle();
	}

	/** Runs the main looper, started activities and services, and closes finished ones, until nothing changes for a while. */
	public static Activity settle() {
		long end = System.currentTimeMillis() + 15000;
		int quiet = 0;
		while (quiet < 15 && System.currentTimeMillis() < end) {
			quiet = step(Duration.ofMillis(100)) ? 0 : quiet + 1;
		}
		return front();
	}

	/** Runs the app until the condition holds; fails after 20 seconds. */
	public static Activity waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; front: " + front());
			}
			step(Duration.ofMillis(100));
		}
		return front();
	}

	/** One step: lets background threads run, advances the main looper by the given time, then handles starts and finishes. */
	private static boolean step(Duration time) {
		try {
			Thread.sleep(15);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idleFor(time);
		boolean changed = false;
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(app()).getNextStartedActivityForResult()) != null) {
			start(next.intent, next.requestCode >= 0 ? front() : null);
			changed = true;
		}
		Intent service;
		while ((service = shadowOf(app()).getNextStartedService()) != null) {
			startService(service);
			changed = true;
		}
		Intent stopped;
		while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
			ServiceController<? extends Service> c = services.remove(stopped.getComponent().getClassName());
			if (c != null) {
				c.destroy();
			}
			changed = true;
		}
		for (int i = stack.size() - 1; i >= 0; i--) {
			ActivityController<? extends Activity> c = stack.get(i);
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				finish(c);
				changed = true;
			}
		}
		return changed;
	}

	private static Class<?> classOf(Intent intent) {
		ComponentName c = intent.getComponent();
		if (c == null) {
			ResolveInfo ri = app().getPackageManager().resolveActivity(intent, 0);
			if (ri == null) {
				ri = app().getPackageManager().resolveService(intent, 0);
			}
			if (ri == null) {
				return null;
			}
			String name = ri.activityInfo != null ? ri.activityInfo.name : ri.serviceInfo.name;
			c = new ComponentName(app().getPackageName(), name);
			intent.setComponent(c);
		}
		try {
			return Class.forName(c.getClassName());
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	private static void start(Intent request, Activity caller) {
		Intent intent = new Intent(request);
		Class<?> cls = classOf(intent);
		if (cls == null) {
			// an activity outside the app (browser, mail, chooser): Android would show it; the app stays below
			System.out.println("[host] outside activity: " + intent);
			return;
		}
		ActivityController<? extends Activity> below = controllerOf(front());
		if (below != null) {
			below.pause();
		}
		ActivityController<? extends Activity> c = Robolectric.buildActivity((Class<? extends Activity>) cls, intent);
		stack.add(c);
		updateTask();
		stack.remove(c);
		// as on Android, an activity that finishes in onCreate goes straight to onDestroy
		if (c.create().get().isFinishing()) {
			createdOnly.add(c.get());
		} else {
			c.start().postCreate(null).resume().visible().topActivityResumed(true);
		}
		stack.add(c);
		if (caller != null) {
			startedForResult.put(c.get(), request);
		}
		if (below != null && !c.get().isFinishing()) {
			below.saveInstanceState(new android.os.Bundle()).stop();
			stopped.add(below.get());
		} else if (below != null) {
			below.resume();
		}
	}

	/** The one task, as ActivityManager.getRunningTasks reports it. */
	private static void updateTask() {
		// as on Android, activities that called finish() no longer count
		List<ActivityController<? extends Activity>> running = new ArrayList<>();
		for (ActivityController<? extends Activity> c : stack) {
			if (!c.get().isFinishing()) {
				running.add(c);
			}
		}
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		if (!running.isEmpty()) {
			task.baseActivity = running.get(0).getIntent().getComponent();
			task.topActivity = running.get(running.size() - 1).getIntent().getComponent();
		}
		task.numActivities = running.size();
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
	}

	private static ActivityController<? extends Activity> controllerOf(Activity a) {
		for (ActivityController<? extends Activity> c : stack) {
			if (c.get() == a) {
				return c;
			}
		}
		return null;
	}

	private static void finish(ActivityController<? extends Activity> c) {
		Activity a = c.get();
		boolean wasFront = a == frontIncludingFinishing();
		stack.remove(c);
		updateTask();
		boolean started = !createdOnly.remove(a);
		if (started) {
			c.pause();
		}
		Activity below = front();
		Intent request = startedForResult.remove(a);
		if (below != null && request != null) {
			ShadowActivity shadow = shadowOf(a);
			shadowOf(below).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
		}
		if (below != null && wasFront) {
			ActivityController<? extends Activity> b = controllerOf(below);
			if (stopped.remove(below)) {
				b.restart();
			}
			b.resume();
		}
		if (started) {
			c.stop();
		}
		c.destroy();
	}

	private static Activity frontIncludingFinishing() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	private static void startService(Intent intent) {
		Class<?> cls = classOf(intent);
		if (cls == null) {
			return;
		}
		ServiceController<? extends Service> c = services.get(cls.getName());
		if (c == null) {
			c = Robolectric.buildService((Class<? extends Service>) cls, intent).create();
			services.put(cls.getName(), c);
		}
		c.withIntent(intent).startCommand(0, services.size());
	}

	public static Service service(Class<? extends Service> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : c.get();
	}

	/**
	 * Starts the app as from the launcher and brings it to the shelf as a user would: Splash (permissions granted
	 * when asked), the tutorial's pages and its done button on a first run.
	 */
	public static Activity startApp() {
		Activity splash = launch(new Intent(app(), com.dalvivo.actibookmain.splash.SplashActivity.class));
		if (shadowOf(splash).getLastRequestedPermission() != null) {
			String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
			shadowOf(app()).grantPermissions(asked);
			int[] granted = new int[asked.length];
			java.util.Arrays.fill(granted, android.content.pm.PackageManager.PERMISSION_GRANTED);
			splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode, asked, granted);
		}
		Activity a = waitFor("the tutorial or the shelf", () -> front() instanceof com.dalvivo.actibookmain.activity.TutorialActivity
				|| front() instanceof com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity);
		while (a instanceof com.dalvivo.actibookmain.activity.TutorialActivity) {
			View done = a.findViewById(R.id.doneButton);
			(done.getVisibility() == View.VISIBLE ? done : a.findViewById(R.id.right_arrow_button)).performClick();
			step(Duration.ofSeconds(1));
			a = front();
		}
		return waitFor("the shelf", () -> front() instanceof com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity);
	}

	/**
	 * Puts a sample book (stubs/books/books.txt) on the shelf as a user would: startApp(), the shelf's idpass
	 * button, the ID/password page's actibook: link as the WebView hands it to BookRegisterTopActivity, and "No"
	 * to "read now?". Afterwards every activity is closed, so call it before the test's own launch().
	 */
	public static void registerBook(String bid, String pwd, int csid) {
		Activity a = startApp();
		a.findViewById(R.id.idpass).performClick();
		Activity top = waitFor("the ID/password page", () -> front() instanceof com.dalvivo.actibookmain.activity.BookRegisterTopActivity);
		android.webkit.WebView web = top.findViewById(R.id.webview);
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "actibook:///bid=" + bid + "&pwd=" + pwd + "&csid=" + csid);
		waitFor("the \"read now?\" question after registering " + bid, () -> readNow() != null);
		readNow().getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
		for (int i = stack.size() - 1; i >= 0; i--) {
			stack.get(i).get().finish();
		}
		settle();
	}

	private static android.app.AlertDialog readNow() {
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		return d instanceof android.app.AlertDialog && d.isShowing()
				&& ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_NEGATIVE) != null
				&& ((android.app.AlertDialog) d).getButton(android.app.AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE ? (android.app.AlertDialog) d : null;
	}

	/** Lets the front window draw a frame every 16 ms for this long, as the display would, so view animations and scrollers run. */
	public static Activity frames(int millis) {
		View root = front().getWindow().getDecorView();
		android.graphics.Canvas canvas = new android.graphics.Canvas(Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888));
		for (int t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			front().getWindow().getDecorView().draw(canvas);
		}
		return front();
	}

	/**
	 * Taps the book's cover on the front shelf (shelf 1) as a user would, answers OK to the "read online" notice of a
	 * streaming book, and runs the app until a viewer shows it.
	 */
	public static Activity openBook(String bid) {
		List<com.dalvivo.actibook.entity.HistoryBook> books = com.dalvivo.actibook.model.HistoryBookModel.getInstance(app()).getHistoryBooksInBookShelf(0);
		List<View> covers = new ArrayList<>();
		collect(front().getWindow().getDecorView(), com.dalvivo.actibookmain.view.CoverImageView.class, covers);
		for (int i = 0; i < books.size(); i++) {
			if (books.get(i).getId().equals(bid)) {
				Activity shelf = front();
				covers.get(i).performClick();
				waitFor("the viewer of " + bid, () -> front() != shelf || org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null
						&& org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
				if (front() == shelf) {
					org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
				}
				return waitFor("the viewer of " + bid, () -> front() instanceof com.dalvivo.actibook.activity.viewer.BaseViewerActivity);
			}
		}
		throw new AssertionError(bid + " is not on the shelf");
	}

	private static void collect(View v, Class<?> cls, List<View> found) {
		if (cls.isInstance(v)) {
			found.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), cls, found);
			}
		}
	}

	/** The visible texts and buttons of the activity's window, one a line. */
	public static String describe(Activity a) {
		StringBuilder sb = new StringBuilder(a.getClass().getSimpleName()).append('\n');
		describe(a.getWindow().getDecorView(), sb);
		return sb.toString();
	}

	private static void describe(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof Button) {
			sb.append("  [button] ").append(((Button) v).getText()).append('\n');
		} else if (v instanceof ImageButton) {
			sb.append("  [image button] ").append(name(v)).append('\n');
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append("  ").append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				describe(g.getChildAt(i), sb);
			}
		}
	}

	private static String name(View v) {
		return v.getId() == View.NO_ID ? "" : v.getResources().getResourceEntryName(v.getId());
	}

	/** Draws the activity's window into a PNG file. */
	public static File screenshot(Activity a, File png) throws IOException {
		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bm));
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return png;
	}
}
