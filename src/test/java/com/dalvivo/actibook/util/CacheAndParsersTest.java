/*
 * Tests FileCache and the content and link XML parsers. Tests that need the network first call
 * standin.StandInServer.start so the reader.example URLs answer; the others write XML into a
 * TemporaryFolder and parse it with no key and DRM off. parse takes a path, a key and a DRM flag,
 * reads the cached file and, when that file is broken, fetches it again from the URL the parser
 * was built with. The checks cover the encrypted round trip, URL reachability, fallback values for
 * bad numbers and character-reference decoding.
 */
package com.dalvivo.actibook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * The book cache and the XML parsers the viewer reads a book through: a DRM book's files are kept encrypted with
 * the device key and read back, and the parsers' number rules.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheAndParsersTest {

	/**
	 * The URLs that saveXMLFile downloads from and that the parsers fetch again when a cached file
	 * is broken.
	 */
	private static final String CONTENT_URL = "https://www.reader.example/books/sample1/icontent.xml";
	private static final String LINK_URL = "https://www.reader.example/books/sample1/link.xml";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void drmBookFileIsStoredEncryptedAndReadBack() throws Exception {
		standin.StandInServer.start();
		String path = new File(folder.getRoot(), "icontent.xml").getPath();

		// Fetches CONTENT_URL and writes it at path, encrypted with "device-key" because the DRM
		// flag is true; true means the save succeeded.
		assertTrue(FileCache.saveXMLFile(path, CONTENT_URL, "device-key", true));
		// ISO-8859-1 maps every byte to one char, so arbitrary encrypted bytes survive the
		// conversion for the contains check.
		String stored = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
		assertFalse(stored.contains("Content"));

		// Reading back needs the same key and DRM flag, and yields the server's four entries in
		// order.
		ArrayList<Content> contents = new ContentXMLParser(CONTENT_URL).parse(path, "device-key", true);
		assertEquals(4, contents.size());
		assertEquals("1.1 The river", contents.get(1).getTitle());
		assertEquals(2, contents.get(1).getDestPage());
		assertEquals(1, contents.get(1).getLevel());
	}

	@Test
	public void aBookUrlIsUsableOnlyWhenItsServerAnswers() {
		standin.StandInServer.start();
		assertTrue(FileCache.isUrlUseful("https://www.reader.example/books/sample1/ibook.xml"));
		// nothing listens on port 1: the host is unreachable
		assertFalse(FileCache.isUrlUseful("https://www.reader.example:1/books/sample1/ibook.xml"));
	}

	@Test
	public void contentNumbersFallBackByTheirRules() throws Exception {
		// No server is started here, so every value comes from this file.
		File file = folder.newFile("icontent.xml");
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><contents>"
				+ "<Content Title=\"a\" DestPage=\"0\" Level=\"x\"/>"
				+ "<Content Title=\"b\" DestPage=\"-99999\" Level=\"2\"/>"
				+ "<Content Title=\"c\" DestPage=\"abc\" Level=\"-1\"/>"
				+ "<Content Title=\"d &amp; e\" DestPage=\"7\" Level=\"0\"/>"
				+ "</contents>").getBytes(StandardCharsets.UTF_8));

		ArrayList<Content> contents = new ContentXMLParser(CONTENT_URL).parse(file.getPath(), null, false);

		// A DestPage of "0" or "abc" falls back to 1 while -99999 is kept; a Level of "x" or "-1"
		// falls back to 0 while 2 is kept.
		assertEquals(1, contents.get(0).getDestPage());
		assertEquals(0, contents.get(0).getLevel());
		assertEquals(-99999, contents.get(1).getDestPage());
		assertEquals(2, contents.get(1).getLevel());
		assertEquals(1, contents.get(2).getDestPage());
		assertEquals(0, contents.get(2).getLevel());
		assertEquals("d & e", contents.get(3).getTitle());
		assertEquals(7, contents.get(3).getDestPage());
	}

	@Test
	public void brokenCachedFileIsFetchedAgain() throws Exception {
		standin.StandInServer.start();
		File file = folder.newFile("icontent.xml");
		// A truncated element cannot be parsed, so the parser fetches CONTENT_URL instead, giving
		// four entries starting with "Chapter 1 Apples".
		Files.write(file.toPath(), "<contents><Content Title=".getBytes(StandardCharsets.UTF_8));

		ArrayList<Content> contents = new ContentXMLParser(CONTENT_URL).parse(file.getPath(), null, false);

		assertEquals(4, contents.size());
		assertEquals("Chapter 1 Apples", contents.get(0).getTitle());

		File links = folder.newFile("link.xml");
		Files.write(links.toPath(), "<links><Link Page=".getBytes(StandardCharsets.UTF_8));
		ArrayList<Link> fetched = new LinkXMLParser(LINK_URL).parse(links.getPath(), null, false);
		assertEquals(8, fetched.size());
		assertEquals("Go to page 3", fetched.get(0).getTitle());
	}

	@Test
	public void linkTitlesDecodeTheirCharacterReferencesAndALinkWithNoPageEndsTheList() throws Exception {
		File file = folder.newFile("link.xml");
		// "&#36;" decodes to "$". The second link's empty Page ends the list, so the third link is
		// never read and the size is 1.
		Files.write(file.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><links>"
				+ "<Link Page=\"1\" Title=\"Price &#36;5\" URL=\"3\" Kind=\"0\"/>"
				+ "<Link Page=\"\" Title=\"b\" URL=\"4\" Kind=\"0\"/>"
				+ "<Link Page=\"2\" Title=\"c\" URL=\"5\" Kind=\"0\"/>"
				+ "</links>").getBytes(StandardCharsets.UTF_8));

		ArrayList<Link> links = new LinkXMLParser(LINK_URL).parse(file.getPath(), null, false);

		assertEquals(1, links.size());
		assertEquals("Price $5", links.get(0).getTitle());
	}
}
