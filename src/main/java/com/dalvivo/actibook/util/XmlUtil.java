package com.dalvivo.actibook.util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class XmlUtil {

    /**
     * Reads the cached file through FileCache and pull-parses it to the end. False when the file
     * is missing, cannot be opened or is not well-formed. Ampersands are escaped first, as
     * LinkXMLParser and PageLinkXMLParser do before parsing, so bare "&" in URLs does not fail the
     * check.
     */
    public static boolean isXmlFormatCorrect(String filePath, String key, boolean encrypted) {
        InputStream is = FileCache.getInputStream(filePath, key, encrypted);
        if (is == null) {
            return false;
        }
        String xml = inputStreamToString(is);
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new ByteArrayInputStream(xml.replace("&", "&#38;").getBytes(StandardCharsets.UTF_8)), "UTF-8");
            // An empty file has no root element and is not well-formed.
            boolean hasRoot = false;
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    hasRoot = true;
                }
                eventType = parser.next();
            }
            return hasRoot;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole stream as UTF-8 and closes it. A read error keeps what was read so far, so
     * the result is never null.
     */
    public static String inputStreamToString(InputStream is) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Decodes leftover entities. Ampersands first, so "&amp;lt;" becomes "<".
     */
    public static String replaceXmlIllegalCharacters(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("&amp;", "&").replace("&#38;", "&")
                .replace("&lt;", "<").replace("&#60;", "<")
                .replace("&gt;", ">").replace("&#62;", ">")
                .replace("&quot;", "\"").replace("&#34;", "\"")
                .replace("&apos;", "'").replace("&#39;", "'");
    }

    /**
     * Only the two ampersand forms are decoded.
     */
    public static String replaceLinkURLXMLCharacters(String str) {
        if (str == null) {
            return null;
        }
        return str.replace("&#38;", "&").replace("&amp;", "&");
    }
}
