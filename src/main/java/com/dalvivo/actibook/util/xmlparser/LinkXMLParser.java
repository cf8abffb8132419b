/*
 * Reads a cached link.xml into a list of Link objects, one per Link element, filled from its Page,
 * Title, URL and Kind attributes. The cached file is checked and, if needed, re-saved from uri. It
 * is then read fully into a string, every ampersand is re-escaped, and the text is parsed from
 * memory. Title and URL values pass through BookXMLParser's decoders and then ncr before they are
 * stored.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LinkXMLParser extends XMLParserTemplate {
	private String uri;
	
	/**
	 * LinkXMLParser constructor for link.xml.
	 * 
	 * @param uri
	 */
	public LinkXMLParser(String uri) {
		// uri is stored here for the refetch below; setUri can replace it later.
		this.uri = uri;
		xmlName = "link.xml";
	}
	public String getUri() {
		return uri;
	}
	public void setUri(String uri) {
		this.uri = uri;
	}
	
	@Override
	public <E> ArrayList<Link> parse(String fileName, String key, boolean isDrm) {
		// The inherited entry point passes setChinese as false.
		return parse(fileName, key, isDrm, false);
	}
	
	public <E> ArrayList<Link> parse(String fileName, String key, boolean isDrm, boolean setChinese) {
		if(!XmlUtil.isXmlFormatCorrect(fileName, key, isDrm)){
			FileCache.deleteFile(fileName);
			FileCache.saveXMLFile(fileName, uri, key, isDrm);
		}
		InputStream is = FileCache.getInputStream(fileName, key, isDrm);
		if(is == null) return null;
		InputStream streamDate = is;
		String xml;
		
		try {
			xml = inputStreamToString(streamDate);
		} catch (IOException e1) {
			e1.printStackTrace();
			xml = null;
		}
		// A read failure returns null, the same as a missing stream.
		if (xml == null) return null;
		
		// escape every ampersand so that the pull parser accepts them
		InputStream is2 = new ByteArrayInputStream(xml.replaceAll("&", "&#38;").getBytes());
		
		ArrayList<Link> links = new ArrayList<Link>();
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(is2, "UTF-8");

			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& "Link".equals(xpp.getName())) {

					Link link = new Link();
					int count = xpp.getAttributeCount();
					for (int i = 0; i < count; i++) {
						String attr = xpp.getAttributeName(i);
						if ("Page".equals(attr)) {
							// Page and Kind must be integers. A non-numeric value throws
							// NumberFormatException, which ends the parse.
							int page = Integer.parseInt(xpp.getAttributeValue(i));
							link.setPage(page);
						} else if ("Title".equals(attr)) {
							// For example, a raw title "&lt;b&gt;" is escaped to
							// "&#38;lt;b&#38;gt;", which the parser returns as "&lt;b&gt;", and
							// the decoder then turns that into "<b>".
							String title = BookXMLParser.replaceLinkTitleCharacters(xpp.getAttributeValue(i));
							link.setTitle(ncr(title));
						} else if ("URL".equals(attr)) {
							// In the same way, a raw "&amp;" comes back from the parser as "&amp;"
							// and is reduced to "&", while a bare "&" in "x=1&y=2" comes back
							// unchanged.
							String l = BookXMLParser.replaceLinkURLXMLCharacters(xpp.getAttributeValue(i));
							link.setUrl(ncr(l));
						} else if ("Kind".equals(attr)) {
							int kind = Integer.parseInt(xpp.getAttributeValue(i));
							link.setKind(kind);
						}
					}
					// Links added before a NumberFormatException or parser error stay in the
					// returned list.
					links.add(link);
				}
				eventType = xpp.next();
			}
		} catch (XmlPullParserException e1) {
			e1.printStackTrace();
		} catch (NumberFormatException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			try {
				is2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return links;
	}
	
}
