/*
 * Collects one analytics event as lists of categories, actions and key/value labels, plus one
 * integer value. Each getter joins a list into a comma-separated string in insertion order. The
 * same instance is meant to be cleared and refilled for each event.
 */
package com.dalvivo.actibook.component;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackEvent {
    /**
     * The lists keep insertion order and allow duplicates, and the joined output reflects both.
     */
    private List<String> actionList = new ArrayList<String>();
    private List<String> categoryList = new ArrayList<String>();
    /**
     * 0 is both the default and the value restored by Clear.
     */
    private int value = 0;
    private List<NameValuePair> labelList = new ArrayList<NameValuePair>();
    
    public final static String CATEGORY_BK = "bk";
    /**
     * Two-letter label keys, written as key=value in the joined label string.
     */
    public final static String LABEL_KEY_TIMESTAMP = "ts";
    public final static String LABEL_KEY_DEVICE = "dv";
    public final static String LABEL_KEY_VERSION = "vs";
    public final static String LABEL_KEY_ORIENTATION = "gy";
    public final static String LABEL_KEY_ACTION = "ac";
    public final static String LABEL_KEY_BOOKPAGENUMBER = "pn";
    public final static String LABEL_KEY_PAGEPERSCREEN = "sp";
    public final static String LABEL_KEY_SEARCHKEYWORD = "ky";
    public final static String LABEL_KEY_ZOOMTYPE = "vl";
    public final static String LABEL_KEY_ZOOMSCALE = "lv";
    public final static String LABEL_KEY_XAXISSCOPE = "xr";
    public final static String LABEL_KEY_YAXISSCOPE = "yr";
    public final static String LABEL_KEY_LINK = "lk";
    public final static String LABEL_KEY_LINKTYPE = "ls";
    public final static String LABEL_KEY_BOOKTURNNERDIRECTION = "bo";
    public final static String LABEL_KEY_DEVICEMODEL = "md";
    public final static String LABEL_KEY_HASBOOKCOVER = "bc";
    public final static String LABEL_KEY_USERID = "ui";
    public final static String LABEL_KEY_GROUPID = "gi";

    public final static String LABEL_VALUE_ANDROID = "android";
    /**
     * Values used with the LABEL_KEY_ACTION key. The paging-link value "lk" is the same text as
     * the LABEL_KEY_LINK key.
     */
    public final static String LABEL_KEY_ACTION_VALUE_TURNPAGE = "tp";
    public final static String LABEL_KEY_ACTION_VALUE_SEARCH = "sr";
    public final static String LABEL_KEY_ACTION_VALUE_ZOOM = "zi";
    public final static String LABEL_KEY_ACTION_VALUE_ZOOMMOVING = "zim";
    public final static String LABEL_KEY_ACTION_VALUE_PAGINGLINK = "lk";
    
    public final static String CATEGORY_PG = "pg";

    /**
     * Values are not escaped when joined.
     */
    public final static String DELIMITER = ",";

    /**
     * 清空
     */
    public void Clear() {
        // Resets every part to the empty state, so a refill does not carry over anything from the
        // previous event.
        actionList.clear();

        categoryList.clear();

        value = 0;

        labelList.clear();
    }

    /**
     * 类目
     * @param categoryString
     */
    public void addCategory(String categoryString) {
        categoryList.add(categoryString);
    }

    /**
     * 动作
     * @param actionString
     */
    public void addAction(String actionString) {
        actionList.add(actionString);
    }

    /**
     * 操作数
     * @param valueInt
     */
    public void setValue(int valueInt) {
        // Overwrites the value. It does not accumulate.
        value = valueInt;
    }

    /**
     * 标签
     * @param key
     * @param value
     */
    public void addLabel(String key, String value) {
        NameValuePair nvp = new BasicNameValuePair(key, value);

        addLabel(nvp);
    }

    public void addLabel(NameValuePair pair) {
        // A repeated key is kept as a second pair; nothing is replaced.
        labelList.add(pair);
    }

    public String getCategory() {
        String value = join(categoryList, DELIMITER);
        return value;
    }

    public String getAction() {
        String value = join(actionList, DELIMITER);

        return value;
    }

    public String getLabel() {
        // Each pair prints through BasicNameValuePair.toString as name=value, or just the name
        // when the value is null. For example, the pairs ac/tp and pn/12 join to "ac=tp,pn=12".
        String value = join(labelList, DELIMITER);

        return value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Builds the first element, then prefixes the delimiter to each later one. For example, ["pg",
     * "dev1"] gives "pg,dev1" and a one-element list gives that element with no delimiter. Every
     * element must be non-null, because toString is called on each.
     */
    private <T> String join(Collection<T> collection, String delimiter) {
        String ret;
        
        // Needed because iterator.next() on an empty collection would throw
        // NoSuchElementException.
        if (collection.isEmpty() == true) {
            ret = "";
        } else {
            StringBuffer buf = null;

            Iterator<T> iterator = collection.iterator();
            buf = new StringBuffer(iterator.next().toString());
            while (iterator.hasNext()) {
                buf.append(delimiter);
                T element = iterator.next();
                String elementString = element.toString();
                buf.append(elementString);
            }
            ret = buf.toString();
        }

        return ret;
    }
}
