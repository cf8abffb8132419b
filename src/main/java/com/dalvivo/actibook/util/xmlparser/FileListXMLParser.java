/*
 * Builds a list of FileList entries from a cached filelist.xml, one per foldername or file
 * element, added when the element's end tag arrives. The most recent foldername text is carried
 * forward, so each file entry records the folder that came before it in the document. If the
 * cached file fails XmlUtil's check, it is saved again from uri before reading.
 */
package com.dalvivo.actibook.util.xmlparser;

import com.dalvivo.actibook.entity.FileList;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.XmlUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * FileListXMLParser determines how to parse filelist.xml.
 * 
 */
public class FileListXMLParser extends XMLParserTemplate {

	/**
	 * Source for re-saving the file when the format check fails.
	 */
	private String uri;

	/**
	 * FileListXMLParser constructor with the uri used when the xml has to be saved again.
	 * 
	 * @param uri
	 */
	public FileListXMLParser(String uri) {
		this.uri = uri;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * Parse filelist.xml from FileCache and return a ArrayList of FileList.
	 * 
	 * @return
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <E> ArrayList<FileList> parse(String fileName, String key, boolean isDrm) {
		if(!XmlUtil.isXmlFormatCorrect(fileName, key, isDrm)){
			FileCache.saveXMLFile(fileName, uri, key, isDrm);
		}
		InputStream is = FileCache.getInputStream(fileName, key, isDrm);
		if(is == null) return null;

		ArrayList<FileList> fl = new ArrayList<FileList>();
		FileList tmpFl = null;

		XmlPullParserFactory factory = null;
		XmlPullParser xpp = null;

		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			xpp.setInput(is, "UTF-8");
			int eventType = xpp.getEventType();
			String lastTag = "";
			String folderName = "";

			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					lastTag = xpp.getName();
					if ("foldername".equals(lastTag)
							|| "file".equals(lastTag)) {
						// A fresh entry for each element: the TEXT case fills it and the END_TAG
						// case adds it to the list.
						tmpFl = new FileList();
					}
					break;
				case XmlPullParser.TEXT:
					String data = xpp.getText();
					// Whitespace-only text, such as indentation between tags, is skipped so it
					// cannot overwrite a value.
					if(data == null || XmlUtil.replaceXmlIllegalCharacters(data).trim().equals("")) break;
					if ("foldername".equals(lastTag)) {
						folderName = XmlUtil.replaceXmlIllegalCharacters(data).trim();

						// A foldername element also becomes an entry of its own, with only the
						// folder name set.
						tmpFl.setFoldername(folderName);
					} else if ("file".equals(lastTag)) {
						tmpFl.setFile(XmlUtil.replaceXmlIllegalCharacters(data).trim());
						// For example, a foldername "img" followed by a file "a.jpg" yields two
						// entries: one with only folder img, then one with file a.jpg and folder
						// img.
						tmpFl.setFoldername(folderName);
					}
					break;
				case XmlPullParser.END_TAG:
					String nextTag = xpp.getName();
					if ("foldername".equals(nextTag)
							|| "file".equals(nextTag)) {
						// An element without text is still added, with its fields as the new
						// FileList left them.
						fl.add(tmpFl);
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
		return fl;
	}
}
