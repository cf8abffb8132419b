/*
 * Reads a cached book.xml with an XmlPullParser into a single Book, and also provides the entity
 * decoders that LinkXMLParser uses for link titles and URLs. The three-argument parse checks the
 * cached file with XmlUtil and, if the check fails, deletes it and saves it again from uri. It
 * then walks the events, remembering the last start tag so the following text can be sent to the
 * right Book setter, while flags on the Book record whether a div or step section is open. The
 * four-argument parse runs it twice to pair the main book with an optional zoom-SD book.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * BookXMLParser determines how to parse book.xml.
 * 
 */
public class BookXMLParser extends XMLParserTemplate {
	/**
	 * Passed to FileCache.saveXMLFile only when the cached file fails the format check.
	 */
	private String uri;

	/**
	 * 
	 * BookXMLParser constructor with the uri used when the xml has to be saved again.
	 * 
	 * @param uri
	 */
	public BookXMLParser(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * When the main parse yields a book, the result always has two elements: index 0 is the main
	 * book and index 1 is the first book parsed from zoomSdData. Index 1 is an empty Book instead
	 * when the main book names no SD zoom folder, when zoomSdData is null or empty, or when that
	 * second parse yields nothing. Returns null when the main parse gives null or an empty list. A
	 * second file that fails the format check is re-saved from this same uri.
	 */
	public <E> ArrayList<Book> parse(String fileName, String zoomSdData,String key, boolean isDrm) {
		ArrayList<Book> allBooks = parse(fileName, key, isDrm);
		if(allBooks == null || allBooks.isEmpty()) return null;
		if (!allBooks.get(0).getZoomsdFolder().equals("") && zoomSdData!=null && !zoomSdData.equals("")) {
			ArrayList<Book> bookList2 = parse(zoomSdData, key, isDrm);
			if(bookList2 != null && !bookList2.isEmpty()){
				Book zoomSdBook = bookList2.remove(0); // put zoomSdBook in index = 1
				allBooks.add(zoomSdBook);
			}else{
				//Add an empty Book
				allBooks.add(new Book());
			}

		}else{
			//Add an empty Book
			allBooks.add(new Book());
		}

		return allBooks;
	}
	/**
	 * Parse book.xml from FileCache and return a ArrayList of Book.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E> ArrayList<Book> parse(String fileName, String key, boolean isDrm) {
		
		// A file that fails the check is replaced before it is opened, so the stream below reads
		// the freshly saved copy.
		if(!XmlUtil.isXmlFormatCorrect(fileName, key, isDrm)){
			FileCache.deleteFile(fileName);
			FileCache.saveXMLFile(fileName, uri, key, isDrm);
		}
		InputStream is = FileCache.getInputStream(fileName, key, isDrm);
		// A null stream returns null, while a caught parser or I/O error returns the empty list
		// created next.
		if(is == null) return null;
		ArrayList<Book> allBooks = new ArrayList<Book>();
		Book book = null;
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			List<DivCount> divCount = null;
			
			int eventType = xpp.getEventType();
			String lastTag = "";
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				// XmlPullParser reports START_DOCUMENT as its first event, so book and divCount
				// exist before any tag is handled.
				case XmlPullParser.START_DOCUMENT:
					book = new Book();
					divCount = new ArrayList<DivCount>();

					break;
				// Marker tags below only set a flag and break; lastTag is still recorded for every
				// tag, so value tags are matched later under TEXT.
				case XmlPullParser.START_TAG:
					lastTag = xpp.getName();
					if ("toright".equals(lastTag)) {
						book.setToRight(true);
						break;
					}
					if ("cover".equals(lastTag)) {
						book.setIsHavingCover(true);
						break;
					}
					if ("div".equals(lastTag)) {
						book.setIsParsingDiv(true);
						break;
					}
					if ("step".equals(lastTag)) {
						book.setIsParsingStep(true);
						break;
					}
					// download and streaming set the same pair of flags and nocache sets the
					// opposite pair, so whichever of these tags comes last decides the mode.
					if ("download".equals(lastTag)) {
						book.setHavingNoCache(false);
						book.setIsHavingDownloadMode(true);
						break;
					}
					if ("streaming".equals(lastTag)) {
						book.setHavingNoCache(false);
						book.setIsHavingDownloadMode(true);
						break;
					}
					if ("nocache".equals(lastTag)) {
						book.setIsHavingDownloadMode(false);
						book.setHavingNoCache(true);
						break;
					}
					if ("downloadonly".equals(lastTag)) {
						book.setDownloadOnly(true);
						break;
					}
					if ("search".equals(lastTag)) {
						book.setSearchTool(true);
						break;
					}
					if ("pen".equals(lastTag)) {
						book.setPenTool(true);
						break;
					}
					if ("share".equals(lastTag)){
						book.setShareTool(true);
						break;
					}
					if ("share_pagecode".equals(lastTag)) {
						book.setSharePagecode(true);
						break;
					}
					if ("actianalytics".equals(lastTag)){
						book.setShouldActianalytics(true);
						break;
					}
					// Each div_count element adds one DivCount built from its x, y and zoom
					// attributes, which must be integers. A non-integer value throws
					// NumberFormatException, which none of the catch blocks handle, so it leaves
					// parse after the finally block closes the stream. The same shared list is set
					// on the book again each time.
					if ("div_count".equals(lastTag)) {
						DivCount dc = new DivCount();
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equals("x")) {
								dc.setX(Integer.parseInt(xpp
										.getAttributeValue(i)));
							} else if (attrName.equals("y")) {
								dc.setY(Integer.parseInt(xpp
										.getAttributeValue(i)));
							} else if (attrName.equals("zoom")) {
								dc.setZoom(Integer.parseInt(xpp
										.getAttributeValue(i)));
							}
						}
						divCount.add(dc);
						book.setDivCount(divCount);
						break;
					}
					break;
				case XmlPullParser.TEXT:
					String data = xpp.getText();
					if ("AuthVersion".equals(lastTag)) {
						book.setAuthVersion(data);
					} else if ("name".equals(lastTag)) {
						book.setName(data);
					} else if ("title".equals(lastTag)) {
						book.setTitle(data);
					} else if ("total".equals(lastTag)) {
						book.setTotal(data);
					} else if ("w".equals(lastTag)) {
						// Between a div start tag and its end tag, w and h go to the div size
						// instead of the page size.
						if (!book.getIsParsingDiv()) {
							book.setW(data);
						} else {
							book.setDivW(data);
						}
					} else if ("h".equals(lastTag)) {
						if (!book.getIsParsingDiv()) {
							book.setH(data);
						} else {
							book.setDivH(data);
						}
					} else if ("zoom_s".equals(lastTag)) {
						// zoom_s is a comma list. For example, "1,2,4" is kept as raw text and
						// also appends 1.0, 2.0 and 4.0 to the list the book already holds.
						ArrayList<Float> zoomLevels = book.getZoomLevels();
						StringTokenizer st = new StringTokenizer(data, ",");
						book.setZooms(data);
						while (st.hasMoreTokens()) {
							String token = st.nextToken();
							zoomLevels.add(Float.parseFloat(token));
						}
						book.setZoomLevels(zoomLevels);
					}else if("over_zoom".equals(lastTag)) {
						book.setMaxPinchZoomLevel(data);
					}else if ("zoom_folder_sd".equals(lastTag)) {
						book.setZoomsdFolder(data);
					} else if ("zoom_folder_hd".equals(lastTag)) {
						book.setZoomhdFolder(data);
					} else if ("x".equals(lastTag)) {
						// isParsingStep is never cleared in this parser, so once a step tag has
						// been seen, every later x or y text is appended to the step lists. Before
						// that tag, x and y text is dropped.
						if (book.getIsParsingStep()) {
							book.getStepx().add(data);
						}
					} else if ("y".equals(lastTag)) {
						if (book.getIsParsingStep()) {
							book.getStepy().add(data);
						}
					} else if ("update".equals(lastTag)) {
						book.setXmlkey(data);
					} else if ("music".equals(lastTag)) {
						book.setBookMusicFileName(data);

					} else if ("pagelink_color".equals(lastTag)) {
						book.setPageLinkColor(data);

					} else if ("pagelink_highlight".equals(lastTag)) {
						book.setPageLinkHighLight(data);

					} else if ("pagesearch_color".equals(lastTag)) {
						book.setPageSearchColor(data);
					} 
					else if ("share_url".equals(lastTag)) {
						book.setShareUrl(XmlUtil.replaceXmlIllegalCharacters(data).trim());

					}
					else if ("pagesearch_color_selected".equals(lastTag)) {
						book.setPageSearchSelectedColor(data);
					}
					else if ("GA".equals(lastTag)
							|| "ga".equals(lastTag)) {
						book.setGAID(data);
					}
					else if ("HL".equals(lastTag)
							|| "hl".equals(lastTag)) {
						book.setHL(data);
					}
					// only the first text after a start tag belongs to it
					lastTag = "";
					break;

				case XmlPullParser.END_TAG:
					// Clearing the div flag here lets any w and h after the div return to the page
					// size.
					if ("div".equals(xpp.getName()))
						book.setIsParsingDiv(false);

				}
				eventType = xpp.next();
			}
			// Reached only at END_DOCUMENT, so the list holds exactly one Book, or none after a
			// caught exception.
			allBooks.add(book);
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (IOException e2) {
			e2.printStackTrace();
		}finally {
			if(is!=null)
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		return allBooks;
	}

	/**
	 * Ampersands are decoded first, so a double-escaped "&amp;lt;" becomes "&lt;" and then "<".
	 */
	public static String replaceLinkTitleCharacters(String xmlAttr) {

		String regAMP = "&#38;";
		String regAMP2 = "&amp;";
		String regLT = "&lt;";
		String regLT2 = "&#60;";
		String regGT = "&gt;";
		String regGT2 = "&#62;";
		String regQ = "&quot;";
		String regQ2 = "&#34;";
		String regAcute = "&acute";
		String regAcute2 = "&#39;";

		String str = xmlAttr;
		// replaceAll takes regular expressions, but none of these patterns contain metacharacters,
		// so each one matches literally.
		str = str.replaceAll(regAMP, "&");
		str = str.replaceAll(regAMP2, "&");
		str = str.replaceAll(regLT, "<");
		str = str.replaceAll(regLT2, "<");
		str = str.replaceAll(regGT, ">");
		str = str.replaceAll(regGT2, ">");
		str = str.replaceAll(regQ, "\"");
		str = str.replaceAll(regQ2, "\"");
		str = str.replaceAll(regAcute, "'");
		str = str.replaceAll(regAcute2, "'");

		return str;
	}

	/**
	 * Decodes only the two ampersand forms. For example, "a?x=1&amp;y=2" becomes "a?x=1&y=2",
	 * while "&lt;" is left as it is.
	 */
	public static String replaceLinkURLXMLCharacters(String xmlAttr) {
		String regAMP = "&#38;";
		String regAMP2 = "&amp;";


		String str = xmlAttr;
		str = str.replaceAll(regAMP, "&");
		str = str.replaceAll(regAMP2, "&");

		return str;
	}
}
