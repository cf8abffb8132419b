/*
 * Turns a cached content.xml into a flat list of Content entries, one per Content element in
 * document order, filled only from its Title, DestPage and Level attributes. A file that fails
 * XmlUtil's check is first deleted and saved again from uri, and only then is the stream opened.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.ValidationUtil;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * ContentXMLParser determines how to parse content.xml.
 * 
 */
public class ContentXMLParser extends XMLParserTemplate {
	
	/**
	 * Source used to re-save the file when the format check fails.
	 */
	private String uri;

	/**
	 * ContentXMLParser constructor
	 * 
	 * @param uri
	 */
	public ContentXMLParser(String uri) {
		this.uri = uri;
	}
	
	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Returns null when FileCache gives no stream. After a caught parser or I/O error it returns
	 * the entries gathered before the error.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E> ArrayList<Content> parse(String fileName, String key, boolean isDrm) {
		
		if(!XmlUtil.isXmlFormatCorrect(fileName, key, isDrm)){
			FileCache.deleteFile(fileName);
			FileCache.saveXMLFile(fileName, uri, key, isDrm);
		}
		InputStream is = FileCache.getInputStream(fileName, key, isDrm);
		if(is == null) return null;
		ArrayList<Content> contents = new ArrayList<Content>();
		
		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;
		
		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			Content currentContent = null;
			
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					if ("Content".equals(xpp.getName())) {
						currentContent = new Content();
						int count = xpp.getAttributeCount();
						for (int i = 0; i < count; i++) {
							String attr = xpp.getAttributeName(i);
							String val = xpp.getAttributeValue(i);
							if ("Title".equals(attr)) {
								currentContent.setTitle(val);
							}else if ("DestPage".equals(attr)) {
								// -99999 is kept as it is, other values fall back to page 1 unless positive
								if(!ValidationUtil.isNegativeInteger(val) || (Integer.parseInt(val) != -99999)){
									int dp = 1;
									// This branch runs when isNegativeInteger rejects the value or
									// the value is not -99999. The value is kept if
									// isPositiveInteger accepts it, so "12" stays 12, and anything
									// it rejects becomes 1.
									dp = ValidationUtil.isPositiveInteger(val) ? Integer.parseInt(val) : 1;
									currentContent.setDestPage(dp);
								} else {
									currentContent.setDestPage(Integer.parseInt(val));
								}
							}else if ("Level".equals(attr)) {
								// Level falls back to 0 for any value isNatureNumber rejects.
								int l = 0;
								l = ValidationUtil.isNatureNumber(val) ? Integer.parseInt(val) : 0;
								currentContent.setLevel(l);
							}
						}
						// Each entry is added at its start tag with no parent link, so nesting is
						// recorded only through Level.
						contents.add(currentContent);
					}
				}
				eventType = xpp.next();
			}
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
		return contents;
	}

}
