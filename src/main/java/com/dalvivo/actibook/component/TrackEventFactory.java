/*
 * Builds analytics events for book actions: opening a book, turning pages, searching, zooming,
 * zoom moves and links. It reuses the single TrackEvent held in event. Each create method clears
 * it, adds the category and action parts, then a timestamp label first, then the labels for that
 * action, and returns that same object. Calling init before creating events puts the device
 * number, event number and book URL into the category and action parts. Because there is one
 * shared event, each create call rewrites the object returned by the previous call, so callers
 * must read it before creating the next one.
 */
package com.dalvivo.actibook.component;

import android.os.Build;

import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TrackEventFactory {
    /**
     * Shared across every create call. No copy is made per event.
     */
    private TrackEvent event = new TrackEvent();
    private String deviceUniqeNumber = null;
    private String eventUniqueNumber = null;
    private String bookUrl = null;

    /**
     * Up to six decimals with trailing zeros dropped: 1.5f gives "1.5", 2.0f gives "2", 0.1234567f
     * gives "0.123457". The separator is always a dot, whatever the default locale.
     */
    private DecimalFormat floatFormat = new DecimalFormat("#.######", new DecimalFormatSymbols(Locale.US));

    /**
     * Sets the values that go into every later event's category and action. Until it is called
     * they are null, and joining a null category or action element throws.
     */
    public void init(String deviceUniqeNumber, String eventUniqueNumber, String bookUrl) {
        this.deviceUniqeNumber = deviceUniqeNumber;
        this.eventUniqueNumber = eventUniqueNumber;
        this.bookUrl = bookUrl;
    }
    
    /**
     * Replaces only the event number. The device number and book URL are unchanged.
     */
    public void setEventNumber( String eventUniqueNumber)
    {
    	this.eventUniqueNumber = eventUniqueNumber;
    }

    /**
     * 打开书本
     * 
     */
    public TrackEvent createOpenBookEvent(String bookUrl, String userId, String groupId, boolean hasBookCover, boolean isRightTurnDirection)
    {
        event.Clear();

        event.addCategory(TrackEvent.CATEGORY_BK);
        // The open-book category reads "bk,<device number>".
        event.addCategory(this.deviceUniqeNumber);

        event.addAction(this.eventUniqueNumber);
        // The stored field bookUrl and the encoded parameter bookUrl can differ, so the action
        // lists three entries: event number, stored URL, encoded argument.
        event.addAction(this.bookUrl);
        event.addAction(UrlUtil.encodeUrl(bookUrl));

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);
        
        NameValuePair devicePair = createLabelPairOfDevice();
        event.addLabel(devicePair);

        // The raw device model string, not URL-encoded.
        event.addLabel(TrackEvent.LABEL_KEY_DEVICEMODEL,Build.MODEL);
        event.addLabel(createLabelPairOfVersion());
        //设置翻页方向
        String valueBookTurnNerDirection = isRightTurnDirection ? "right" : "left";
        event.addLabel(TrackEvent.LABEL_KEY_BOOKTURNNERDIRECTION, valueBookTurnNerDirection);
        //设置是否有封面
        String valueHasBookCover = hasBookCover ? "1" : "0";
        event.addLabel(TrackEvent.LABEL_KEY_HASBOOKCOVER, valueHasBookCover);
        //设置用户Id
        event.addLabel(TrackEvent.LABEL_KEY_USERID,userId);
        event.addLabel(TrackEvent.LABEL_KEY_GROUPID,groupId);
        
        return event;
    }

    /**
     * 翻页
     * @param pageNumber
     * @param isUseDoublePage
     */
    public TrackEvent createTurnPageEvent(int pageNumber, boolean isUseDoublePage) {
        event.Clear();

        // Operation events use category "pg,<device>" and a two-entry action "<event number>,<book
        // URL>", unlike the three-entry open-book action.
        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);

        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_TURNPAGE);

        String pageNumberString = String.valueOf(pageNumber);
        event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, pageNumberString);

        // A double-page view gives sp=2 and a single page gives sp=1. For page 12 in double view
        // the labels read "ts=…,ac=tp,pn=12,sp=2".
        String pagePerScreenString = isUseDoublePage ? "2" : "1";
        event.addLabel(TrackEvent.LABEL_KEY_PAGEPERSCREEN, pagePerScreenString);

        return event;
    }

    /**
     * 搜索
     * @param keyword
     */
    public TrackEvent createSearchEvent(String keyword) {
        event.Clear();

        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);

        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_SEARCH);

        // The keyword is passed through UrlUtil.encodeUrl before it is stored.
        event.addLabel(TrackEvent.LABEL_KEY_SEARCHKEYWORD, UrlUtil.encodeUrl(keyword));

        return event;
    }

    /**
     * searh后的翻页
     * @param keyword
     * @param pageNumber
     */
    public TrackEvent createTurnPageAfterSearchEvent(String keyword, int pageNumber)
    {
        event.Clear();

        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);

        // Uses the same "sr" action as a plain search. Only the added pn label tells it apart.
        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_SEARCH);
        event.addLabel(TrackEvent.LABEL_KEY_SEARCHKEYWORD, UrlUtil.encodeUrl(keyword));
        event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, String.valueOf(pageNumber));

        return event;
    }

    /**
     * ズームイン
     * @param pageNumber
     * @param isLandscape
     * @param zoomScale
     * @param xAxisScope
     * @param yAxisScope
     */
    public TrackEvent createZoomInEvent(int pageNumber, boolean isLandscape, float zoomScale, float xAxisScope, float yAxisScope) {
        event.Clear();
        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);
        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_ZOOM);

        String pageNumberString = String.valueOf(pageNumber);
        event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, pageNumberString);

        // The zoom type is fixed at "1" here and in the zoom-move event.
        event.addLabel(TrackEvent.LABEL_KEY_ZOOMTYPE, "1");
        event.addLabel(TrackEvent.LABEL_KEY_ZOOMSCALE, formartFloat(zoomScale));

        // "gy=l" for landscape or "gy=p" for portrait, placed after the zoom scale label.
        NameValuePair orientation = createLabelPairOfOrientation(isLandscape);
        event.addLabel(orientation);

        event.addLabel(TrackEvent.LABEL_KEY_XAXISSCOPE, formartFloat(xAxisScope));
        event.addLabel(TrackEvent.LABEL_KEY_YAXISSCOPE, formartFloat(yAxisScope));

        return event;
    }

    /**
     * ズームイン時の移動
     * @param pageNumber
     * @param isLandscape
     * @param zoomScale
     * @param xAxisScope
     * @param yAxisScope
     */
    public TrackEvent createZoomInMovingEvent(int pageNumber, boolean isLandscape, float zoomScale, float xAxisScope, float yAxisScope) {
        event.Clear();
        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);
        // Same label layout as the zoom-in event. Only the action value "zim" differs.
        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_ZOOMMOVING);

        String pageNumberString = String.valueOf(pageNumber);
        event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, pageNumberString);

        event.addLabel(TrackEvent.LABEL_KEY_ZOOMTYPE, "1");
        event.addLabel(TrackEvent.LABEL_KEY_ZOOMSCALE, formartFloat(zoomScale));

        NameValuePair orientationPair = createLabelPairOfOrientation(isLandscape);
        event.addLabel(orientationPair);

        event.addLabel(TrackEvent.LABEL_KEY_XAXISSCOPE, formartFloat(xAxisScope));
        event.addLabel(TrackEvent.LABEL_KEY_YAXISSCOPE, formartFloat(yAxisScope));

        return event;
    }

    /**
     * 跳转到链接的event
     * @param pageNumber
     * @param link
     * @param linkType
     */
    public TrackEvent createLinkEvent(int pageNumber, String link, int linkType) {
        event.Clear();
        createCategoryForOperationEvent();
        createActionForOperationEvent();

        NameValuePair timeStampNumberPair = createLabelPairOfTimestamp();
        event.addLabel(timeStampNumberPair);
        // The action value and the link key are both "lk", so the labels read
        // "ac=lk,pn=…,lk=…,ls=…".
        event.addLabel(TrackEvent.LABEL_KEY_ACTION, TrackEvent.LABEL_KEY_ACTION_VALUE_PAGINGLINK);

        String pageNumberString = String.valueOf(pageNumber);
        event.addLabel(TrackEvent.LABEL_KEY_BOOKPAGENUMBER, pageNumberString);

        event.addLabel(TrackEvent.LABEL_KEY_LINK, UrlUtil.encodeUrl(link));

        // The link type is written as a decimal integer.
        event.addLabel(TrackEvent.LABEL_KEY_LINKTYPE, String.valueOf(linkType));

        return event;
    }

    /**
     * Appends to the current event without clearing it, so callers must call Clear first or the
     * entries pile up.
     */
    protected void createCategoryForOperationEvent() {
        event.addCategory(TrackEvent.CATEGORY_PG);
        event.addCategory(this.deviceUniqeNumber);
    }

    protected void createActionForOperationEvent() {
        event.addAction(this.eventUniqueNumber);
        event.addAction(this.bookUrl);
    }

    private NameValuePair createLabelPairOfDevice() {
        NameValuePair pair = null;

        // The same text as TrackEvent.LABEL_VALUE_ANDROID, written here as a literal.
        String deviceNameValue = "android";
        pair = new BasicNameValuePair(TrackEvent.LABEL_KEY_DEVICE, deviceNameValue);

        return pair;
    }

    private NameValuePair createLabelPairOfVersion() {
        NameValuePair pair = null;
        // The OS release string reported by the platform, under the key "vs".
        String versionNumberValue = android.os.Build.VERSION.RELEASE;
        pair = new BasicNameValuePair(TrackEvent.LABEL_KEY_VERSION, versionNumberValue);

        return pair;
    }

    private NameValuePair createLabelPairOfOrientation(boolean isLandscape) {
        NameValuePair pair = null;

        String orientationValue = isLandscape ? "l" : "p";

        pair = new BasicNameValuePair(TrackEvent.LABEL_KEY_ORIENTATION, orientationValue);

        return pair;
    }

    private NameValuePair createLabelPairOfTimestamp() {
        NameValuePair pair = null;

        // Formatted with the pattern yyyy-MM-dd HH:mm:ss by TimeUtil.
        String timeStampValue = TimeUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss");

        pair = new BasicNameValuePair(TrackEvent.LABEL_KEY_TIMESTAMP, timeStampValue);

        return pair;
    }

    public String formartFloat(float f) {
        // The float is widened to double before formatting. For example, 0.1f becomes
        // 0.10000000149…, which rounds to "0.1" at six decimals.
        String ret = this.floatFormat.format(f);
        return ret;
    }

    public void setBookUrl(String bookUrl) {
        // Affects the action of later events only. The open-book event also encodes its own
        // bookUrl argument.
        this.bookUrl = bookUrl;
    }
    
}
