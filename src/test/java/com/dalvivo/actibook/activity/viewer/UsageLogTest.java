package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;

import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.maplog.MapLogManager;
import com.dalvivo.actibookmain.AppHost;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import standin.StandInServer;

/**
 * The viewer's usage log (MapLogManager, AWSKinesisSender) sent through the token service to the Kinesis
 * stand-in, for books whose ibook.xml has <HL>.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UsageLogTest {

	/** The records the stand-in got since it had `from`, for the book at this URL, as JSON. */
	private static List<JsonObject> records(int from, String book) {
		List<String> all = StandInServer.kinesisRecords();
		return all.subList(from, all.size()).stream().map(r -> JsonParser.parseString(r).getAsJsonObject())
				.filter(r -> book.equals(r.get("book").getAsString())).collect(Collectors.toList());
	}

	private static String label(JsonObject record) {
		return record.getAsJsonObject("params").get("label").getAsString();
	}

	/** A tap in the right quarter of the page turns it (to the next page of a left-bound book). */
	private static void tapRight(BaseViewerActivity viewer) {
		float x = viewer.mState.mDisplayInfo.getWidthPixels() * 0.9f, y = viewer.mState.mDisplayInfo.getHeightPixels() / 2f;
		long t = SystemClock.uptimeMillis();
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		viewer.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.frames(1500);
	}

	@Test
	public void openingAndTurningAPageOfABookWithHLIsLogged() throws Exception {
		String sample1 = StandInServer.baseUrl("sample1"), sample2 = StandInServer.baseUrl("sample2");
		AppHost.registerBook("sample1", "pass1", 1);
		AppHost.registerBook("sample2", "pass2", 2);
		int from = StandInServer.kinesisRecords().size();
		AppHost.launch(new Intent(AppHost.app(), BookShelfActivity.class));

		// a book without <HL> keeps and sends nothing
		AppHost.openBook("sample2");
		assertEquals(0, pending(sample2));
		AppHost.back();

		BaseViewerActivity viewer = (BaseViewerActivity) AppHost.openBook("sample1");
		tapRight(viewer);
		assertEquals(2, viewer.mState.getCurrentPageNo());
		AppHost.waitFor("the records of sample1", () -> records(from, sample1).size() >= 3);
		assertEquals(0, records(from, sample2).size());

		// opening sends a "bk" record with the device, then the first page; the tap turns to page 2
		List<JsonObject> got = records(from, sample1);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
		String device = prefs.getString("DeviceUniqueNumber_maplog", null), event = prefs.getString("EventUniqueNumber_maplog", null);
		for (JsonObject r : got) {
			assertEquals("actibook", r.get("product").getAsString());
			assertEquals("STANDIN-HL-1", r.get("code").getAsString());
			assertTrue(r.getAsJsonObject("params").get("action").getAsString().startsWith(event + "," + sample1));
			assertTrue(r.getAsJsonObject("params").get("value").isJsonNull());
		}
		JsonObject open = got.get(0);
		assertEquals("bk," + device, open.getAsJsonObject("params").get("category").getAsString());
		assertTrue(label(open), label(open).matches("ts=[-0-9]+ [:0-9]+,dv=.*,md=.*,vs=.*,bo=left,bc=1,.*"));
		assertEquals("pg," + device, got.get(1).getAsJsonObject("params").get("category").getAsString());
		assertTrue(label(got.get(1)), label(got.get(1)).endsWith(",ac=tp,pn=1,sp=1"));
		assertTrue(label(got.get(2)), label(got.get(2)).endsWith(",ac=tp,pn=2,sp=1"));

		// closing the book drops its event number
		AppHost.back();
		assertFalse(prefs.contains("EventUniqueNumber_maplog"));
	}

	/** How many records for the book the recorder keeps (in the stand-in's files) until the timer sends them. */
	private static long pending(String book) throws Exception {
		File[] kept = new File(AppHost.app().getExternalFilesDir(null), "KinesisTemp").listFiles();
		long n = 0;
		for (File f : kept == null ? new File[0] : kept) {
			String data = Files.readAllLines(f.toPath()).get(2);
			n += new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8).contains(book) ? 1 : 0;
		}
		return n;
	}

	private static String utc(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	@Test
	public void theTokenIsKeptUntilItNearsItsExpirationThenRenewed() {
		StandInServer.start();
		SharedPreferences token = AppHost.app().getSharedPreferences("heatmap_sp", 0);
		Link link = new Link();
		link.setPage(1);
		link.setUrl("https://www.reader.example/");
		link.setKind(1);
		String book = StandInServer.baseUrl("sample1");

		// a token that lasts another 30 minutes is used as it is
		token.edit().putString("accessKey", "KEPT").putString("secretKey", "s").putString("sessionToKen", "t")
				.putString("expiration", utc(System.currentTimeMillis() + 30 * 60000)).commit();
		new MapLogManager(AppHost.app()).trackLinkEvent(book, "STANDIN-HL-1", link);
		assertEquals("KEPT", token.getString("accessKey", null));

		// one that ends within 10 minutes is renewed from the token service
		token.edit().putString("expiration", utc(System.currentTimeMillis() + 5 * 60000)).commit();
		new MapLogManager(AppHost.app()).trackLinkEvent(book, "STANDIN-HL-1", link);
		assertEquals("STANDINACCESSKEY", token.getString("accessKey", null));
		assertEquals("standin-session", token.getString("sessionToKen", null));
		assertTrue(token.getString("expiration", "").compareTo(utc(System.currentTimeMillis() + 50 * 60000)) > 0);
	}
}
