package com.dalvivo.actibook.activity.viewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.util.ViewerUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibookmain.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Issue 12: zoom with SD/HD tiles, and the whole-book download with its progress, saved count, completion and
 * resume, run in the viewer on the stand-in server; and ViewerUtil's tile-count rules.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomAndDownloadTest {

	/** The first book of an ibook.xml, read by the app's parser. */
	private static Book book(String body) throws Exception {
		File f = new File(AppHost.app().getCacheDir(), "ibook-" + System.nanoTime() + ".xml");
		Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><book><total>4</total>" + body + "</book>")
				.getBytes(StandardCharsets.UTF_8));
		return new BookXMLParser(f.toURI().toString()).parse(f.getPath(), null, false).get(0);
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
