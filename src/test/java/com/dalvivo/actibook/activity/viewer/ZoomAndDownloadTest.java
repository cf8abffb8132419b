package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Zoom with SD/HD tiles, and the whole-book download with its progress, saved count, completion and
 * resume, run in the viewer on the stand-in server; and ViewerUtil's tile-count rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomAndDownloadTest {

	/** The first book of an ibook.xml, read by the app's parser. */
	private static Book book(String body) throws Exception {
		File f = new File(AppHost.app().getCacheDir(), "ibook-" + System.nanoTime() + ".xml");
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><book><total>4</total>" + body + "</book>")
				.getBytes(StandardCharsets.UTF_8));
		return new BookXMLParser(f.toURI().toString()).parse(f.getPath(), null, false).get(0);
	}

	/**
	 * Turns the device's network off or on as Android would: the connectivity state the app reads, the system's
	 * CONNECTIVITY_ACTION broadcast and, while off, no connection to any server.
	 */
	private static void network(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State state = on ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
				ConnectivityManager.TYPE_WIFI, 0, on, state);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, false, NetworkInfo.State.DISCONNECTED));
		shadowOf(cm).setActiveNetworkInfo(on ? wifi : null);
		ProxySelector.setDefault(on ? DIRECT : NOWHERE);
		AppHost.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final ProxySelector DIRECT = ProxySelector.getDefault();
	private static final ProxySelector NOWHERE = new ProxySelector() {
		@Override
		public List<Proxy> select(URI uri) {
			return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 9)));
		}

		@Override
		public void connectFailed(URI uri, SocketAddress sa, IOException e) {
		}
	};

	/** Opens the book from the shelf (AppHost.openBook answers OK to what the shelf asks, e.g. "read offline?"). */
	private static BaseViewerActivity open(String bid) {
		// openBook presses the latest dialog that shows; an earlier notice (e.g. the viewer's) may still count as one
		AlertDialog stale = ShadowAlertDialog.getLatestAlertDialog();
		if (stale != null) {
			stale.dismiss();
		}
		return (BaseViewerActivity) AppHost.openBook(bid);
	}

	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Two taps at (x, y), as a finger gives them, through the viewer's window. */
	private static void doubleTap(Activity viewer, float x, float y) {
		for (int i = 0; i < 2; i++) {
			viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
			viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		AppHost.settle();
	}

	/** One finger moved by (dx, dy) from the display's middle, in two steps. */
	private static void drag(Activity viewer, float dx, float dy) {
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 + dx / 2, 300 + dy / 2));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy));
		viewer.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 200 + dx, 300 + dy));
		AppHost.settle();
	}

	/** How far the page bitmap is, in the rectangle, from the image scaled into it: the mean difference (0..255). */
	private static double difference(Bitmap page, Rect r, Bitmap image) {
		Bitmap scaled = Bitmap.createScaledBitmap(image, r.width(), r.height(), true);
		long sum = 0;
		for (int x = 0; x < r.width(); x++) {
			for (int y = 0; y < r.height(); y++) {
				int a = page.getPixel(r.left + x, r.top + y), b = scaled.getPixel(x, y);
				sum += Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b));
			}
		}
		return sum / (3.0 * r.width() * r.height());
	}

	/** Whether each HD tile of page 1 (cached in h/g_1/) is drawn at its place in the page view's bitmap. */
	private static boolean[] hdTilesDrawn(BaseViewerActivity viewer) {
		Bitmap page = ((BitmapDrawable) viewer.mCurrentPageView.getDrawable()).getBitmap();
		boolean[] drawn = new boolean[4];
		for (int i = 0; i < 4; i++) {
			String path = viewer.mState.mStorage.getCacheHDZoomPagePath(1, "x" + (i / 2 + 1) + "y" + (i % 2 + 1) + ".jpg");
			Bitmap tile = BitmapFactory.decodeStream(FileCache.getInputStream(path, viewer.mState.mKey, viewer.mState.mIsDrm));
			// the HD book's tiles are 600x800 of a 1200x1600 page; the viewer draws them at half that size
			int x = i / 2 * 300, y = i % 2 * 400;
			drawn[i] = tile != null && difference(page, new Rect(x, y, x + tile.getWidth() / 2, y + tile.getHeight() / 2), tile) < 40;
		}
		return drawn;
	}

	@Test
	public void zoomLoadsAndDrawsThePagesTiles() throws Exception {
		AppHost.registerBook("sample2", "pass2", 2);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		BaseViewerActivity viewer = open("sample2");
		AppHost.waitFor("page 1 shown", () -> viewer.mState.isCommonBitmapDownloaded(1, 1));
		BaseImageView page = viewer.mCurrentPageView;
		float min = page.getCurrentScale(), x0 = page.getTranslateX(), y0 = page.getTranslateY();
		assertArrayEquals(new boolean[4], hdTilesDrawn(viewer));
		// the tiles show the page itself, enlarged: the page under them is blanked, so that what they draw shows
		AppHost.settle();
		Bitmap blank = ((BitmapDrawable) page.getDrawable()).getBitmap().copy(Bitmap.Config.RGB_565, true);
		blank.eraseColor(Color.MAGENTA);
		page.setImageBitmap(blank);

		// a double tap goes to the next of the book's zoom levels (zoom_s 1,2) and loads the HD book's tiles over the page
		doubleTap(viewer, 160, 200);
		assertEquals(2 * min, page.getCurrentScale(), 0.001);
		AppHost.waitFor("page 1's four HD tiles drawn", () -> Arrays.equals(new boolean[] { true, true, true, true }, hdTilesDrawn(viewer)));

		// panning moves the page with the finger, and stops at its right edge
		float x1 = page.getTranslateX(), y1 = page.getTranslateY();
		float edge = viewer.mState.mDisplayInfo.getWidthPixels()
				- ((BitmapDrawable) page.getDrawable()).getBitmap().getWidth() * page.getCurrentScale();
		drag(viewer, -100, -100);
		assertEquals(x1 - 100, page.getTranslateX(), 0.5);
		assertEquals(y1 - 100, page.getTranslateY(), 0.5);
		drag(viewer, -100, -100);
		assertTrue(x1 - 200 < edge);
		assertEquals(edge, page.getTranslateX(), 0.5);
		assertEquals(y1 - 200, page.getTranslateY(), 0.5);

		// a double tap at the last level goes back to the whole page
		doubleTap(viewer, 160, 200);
		page = viewer.mCurrentPageView;
		assertEquals(min, page.getCurrentScale(), 0.001);
		assertEquals(x0, page.getTranslateX(), 1);
		assertEquals(y0, page.getTranslateY(), 1);
	}

	private static HistoryBook row(String bid) {
		return HistoryBookModel.getInstance(AppHost.app()).getHistoryBookByBookId(bid, 1);
	}

	private static int percent(Activity viewer) {
		String text = ((TextView) viewer.findViewById(R.id.progress_percent)).getText().toString();
		return text.isEmpty() ? 0 : Integer.parseInt(text.replace("%", ""));
	}

	/** The book's cached pages, thumbnails, texts and zoom tiles, with their times. */
	private static Map<String, Long> cachedFiles(BaseViewerActivity viewer) throws IOException {
		Map<String, Long> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(Paths.get(viewer.mState.mStorage.getCacheDir()))) {
			walk.filter(f -> f.toString().endsWith(".jpg") || f.toString().endsWith(".xml") && f.toString().contains("/text/"))
					.forEach(f -> files.put(f.toString(), f.toFile().lastModified()));
		}
		return files;
	}

	@Test
	public void wholeBookDownloadCompletesIsSavedAndReadsOffline() throws Exception {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		BaseViewerActivity viewer = open("sample1");
		AppHost.waitFor("the download's end", () -> row("sample1").getIsDownloadCompleted());
		assertEquals(100, percent(viewer));
		// 4 pages of 1 image, 9 SD and 4 HD tiles, a text and a thumbnail; 4 XML files, the BGM, 7 system files and
		// the system task's end
		assertEquals(77, row("sample1").getDownloadedTotalFileCount());
		Map<String, Long> files = cachedFiles(viewer);
		for (int n = 1; n <= 4; n++) {
			String dir = viewer.mState.mStorage.getCacheDir();
			assertTrue(files.containsKey(dir + "/p/g_" + n + ".jpg") && files.containsKey(dir + "/t/g_" + n + ".jpg")
					&& files.containsKey(dir + "/text/" + n + ".xml"));
			for (int x = 1; x <= 3; x++) {
				for (int y = 1; y <= 3; y++) {
					String tile = "/g_" + n + "/x" + x + "y" + y + ".jpg";
					assertTrue(files.containsKey(dir + "/z" + tile) && (x == 3 || y == 3 || files.containsKey(dir + "/h" + tile)));
				}
			}
		}

		// with no network the book opens ("read offline?") and shows its page from the cache
		AppHost.back();
		network(false);
		try {
			viewer = open("sample1");
			AppHost.settle();
			assertNotNull(viewer.mCurrentPageView.getDrawable());
			assertFalse(CollectiveFileDownloader.isDownloading);
		} finally {
			network(true);
		}
	}

	@Test
	public void stoppedDownloadResumesFromItsSavedCount() throws Exception {
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));
		BaseViewerActivity viewer = open("sample1");
		BaseViewerActivity first = viewer;
		AppHost.waitFor("some progress", () -> percent(first) > 0);
		network(false);
		try {
			// without network the download stands still; Back saves its count
			AppHost.settle();
			int stalled = percent(viewer);
			AppHost.settle();
			assertEquals(stalled, percent(viewer));
			Map<String, Long> fetched = cachedFiles(viewer);
			AppHost.back();
			int saved = Integer.parseInt(row("sample1").getDownloadedFileCount());
			int total = row("sample1").getDownloadedTotalFileCount();
			assertTrue("saved " + saved, saved > 0 && saved < total);
			assertFalse(row("sample1").getIsDownloadCompleted());

			// reopened, its bar starts at the saved count; stopped again at once, the saved count is kept
			network(true);
			viewer = open("sample1");
			assertTrue(((ProgressBar) viewer.findViewById(R.id.downloadProgressBar)).getProgress() >= saved * 100 / total);
			network(false);
			AppHost.back();
			assertTrue(Integer.parseInt(row("sample1").getDownloadedFileCount()) >= saved);

			// opened offline, it waits; the network's return resumes it, without fetching again what it has
			viewer = open("sample1");
			AppHost.settle();
			// Android hands a new receiver the last (sticky) connectivity broadcast after the viewer has started;
			// Robolectric does it inside registerReceiver, before the downloader listens, so it is sent again here
			network(false);
			assertFalse(row("sample1").getIsDownloadCompleted());
			network(true);
			AppHost.waitFor("the download's end", () -> row("sample1").getIsDownloadCompleted());
			assertEquals(100, percent(viewer));
			Map<String, Long> now = cachedFiles(viewer);
			assertEquals(fetched, now.keySet().stream().filter(fetched::containsKey).collect(Collectors.toMap(f -> f, now::get, (x, y) -> x, TreeMap::new)));
			assertFalse(fetched.isEmpty());
		} finally {
			network(true);
		}
	}

	@Test
	public void tileCountsWithoutDivCountRoundUpTheEnlargedPage() throws Exception {
		String size = "<w>500</w><h>700</h><div><w>256</w><h>256</h></div>";
		// SD: zoom_folder_sd times the page, 1000x1400 in 256-pixel tiles; without zoom_folder_sd the factor is 3
		assertArrayEquals(new int[] { 4, 6 }, ViewerUtil.calculateSDImageCount(book(size + "<zoom_folder_sd>2</zoom_folder_sd>")));
		assertArrayEquals(new int[] { 6, 9 }, ViewerUtil.calculateSDImageCount(book(size)));
		// HD: always 4 times the HD book's page
		assertArrayEquals(new int[] { 8, 11 }, ViewerUtil.calculateHDImageCount(book(size + "<zoom_folder_hd>4</zoom_folder_hd>")));
	}

	@Test
	public void tileCountsWithDivCountKeepThePageGridAndMissingValuesGiveNoTiles() throws Exception {
		// div_count entries do not change the page/tile grid ViewerUtil gives; the callers take them from DivCount
		Book withDivCount = book("<w>300</w><h>400</h><div><w>300</w><h>400</h></div><zoom_folder_sd>2</zoom_folder_sd>"
				+ "<div_count x=\"1\" y=\"1\" zoom=\"1\"/><div_count x=\"3\" y=\"5\" zoom=\"2\"/>");
		assertEquals(2, withDivCount.getDivCount().size());
		assertArrayEquals(new int[] { 2, 2 }, ViewerUtil.calculateSDImageCount(withDivCount));
		// a book without <div>, or no HD book at all (the viewer passes an empty Book), has no tiles
		assertArrayEquals(new int[] { 0, 0 }, ViewerUtil.calculateSDImageCount(book("<w>300</w><h>400</h>"
				+ "<div_count x=\"2\" y=\"2\" zoom=\"2\"/>")));
		assertArrayEquals(new int[] { 0, 0 }, ViewerUtil.calculateHDImageCount(new Book()));
	}
}
