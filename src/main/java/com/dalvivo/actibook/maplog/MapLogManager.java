/*
 * Builds viewer analytics events and hands them to an AWSKinesisSender as Bundles. The constructor
 * first sets up the shared TrackEventFactory from default SharedPreferences, then creates the
 * sender, then starts a Timer that sends a type-102 Bundle every 5 seconds. Each track method asks
 * the factory for a TrackEvent and copies its category, action and label into a MapLogBean
 * together with the book URL and HL. saveLog sends that bean as a type-101 Bundle, and showDialog
 * then receives the four fields. The factory is only created when the preferences flag is true,
 * and every track method calls it.
 */
package com.dalvivo.actibook.maplog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.component.TrackEvent;
import com.dalvivo.actibook.component.TrackEventFactory;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.util.LogUtil;

import java.util.Timer;
import java.util.TimerTask;

public class MapLogManager {

    private Context context;
    private TrackEventFactory factory;
    private final static boolean isDebug = false;

    /**
     * Used by two threads: the Timer thread for type-102 sends and the caller's thread for
     * type-101 sends from saveLog.
     */
    private AWSKinesisSender mAWSKinesisSender;

    // 1秒后开始，每5秒定时发送一次
    private Timer timer = new Timer();
    /**
     * Field initializers run before the constructor body, so mAWSKinesisSender is still null when
     * this task is created. The task reads the field only when it fires, and the 1000 ms delay
     * means the constructor has assigned it by then. Its Bundle holds only "type" and no "data",
     * unlike saveLog's.
     */
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 102);
            mAWSKinesisSender.sendBundleLog(bundle);
        }
    };

    public MapLogManager(Context context) {
        // Defaults: keep the stored event number, pass no site name, and read preferences, so the
        // factory is always created along this path.
        this(context, false, null, true);
    }

    /**
     * Order matters: the factory must exist before any track call, and the sender must exist
     * before the timer's first run.
     */
    public MapLogManager(Context context, boolean newEventFlag, String siteName, boolean preferences) {
        this.context = context;
        initTrackEventFactory(context,newEventFlag, siteName, preferences);
        mAWSKinesisSender = new AWSKinesisSender();
        // The first send happens after 1000 ms and then every 5000 ms. release() stops the timer.
        timer.schedule(timerTask, 1*1000,5*1000);
    }

    /**
     * Cancels the repeating timer and ends its thread. Call this when the manager is discarded.
     */
    public void release() {
        // A cancelled java.util.Timer cannot schedule again, so the periodic send cannot be
        // restarted on this instance.
        timer.cancel();
    }

    /**
     * Gets the device number and the event number from default SharedPreferences and passes both
     * to factory.init with siteName. The device number is created once and reused after that. With
     * newEventFlag true, a fresh event number is always generated and overwrites the stored one.
     * With false, the stored number is reused and is generated only if absent. Example: on the
     * first run with newEventFlag false, neither key exists, so both numbers are generated and
     * saved. commit() writes synchronously, so the values are stored before init runs.
     */
    public void initTrackEventFactory(Context context, boolean newEventFlag, String siteName, boolean preferences) {
        // When preferences is false, nothing here runs and factory keeps its earlier value, which
        // is null when called from the constructor.
        if (preferences) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

            String deviceUniqueNumber = pref.getString("DeviceUniqueNumber_maplog", null);
            if (deviceUniqueNumber == null) {
                deviceUniqueNumber = LogUtil.CreateUniqueNumber();
                pref.edit().putString("DeviceUniqueNumber_maplog", deviceUniqueNumber).commit();
            }

            this.factory = new TrackEventFactory();
            String eventUniqueNumber = null;
            if(newEventFlag) {

                eventUniqueNumber = LogUtil.CreateUniqueNumber();
                pref.edit().putString("EventUniqueNumber_maplog", eventUniqueNumber).commit();

            } else {
                eventUniqueNumber = pref.getString("EventUniqueNumber_maplog", null);
                if (eventUniqueNumber == null) {
                    eventUniqueNumber = LogUtil.CreateUniqueNumber();
                    pref.edit().putString("EventUniqueNumber_maplog", eventUniqueNumber).commit();
                }
            }
            factory.init(deviceUniqueNumber, eventUniqueNumber, siteName);
        }
    }

    // ==============================
    // 开本事件
    // ==============================
    public void trackOpenBookEvent(ViewerState viewerState, String openNum, String ex) {
        // Title, cover flag and reading direction all come from viewerState.mBook, so mBook must
        // be set before this is called.
        TrackEvent event = factory.createOpenBookEvent(viewerState.mBook.getTitle(), openNum, ex,
                viewerState.mBook.getIsHavingCover(), viewerState.mBook.getToRight());
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(viewerState.mBookUrl, viewerState.mBook.getHL(), params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }

    /**
     * Does nothing in this class. A subclass can override it to show the joined text.
     */
    protected void showDialog(String msg) {
    }


    protected void showDialog(String category, String action, String label, String value) {
        // Joins the fields with newlines. A null field appears as the text "null", because Java
        // string concatenation turns null into that word.
        showDialog(category + "\n" + action + "\n" + label + "\n" + value);
    }


    /**
     * Type 101 marks an event carrying a MapLogBean under "data". The timer's type-102 Bundle has
     * no data.
     */
    private void saveLog(MapLogBean mapLogBean) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 101);
        bundle.putSerializable("data", mapLogBean);
        mAWSKinesisSender.sendBundleLog(bundle);
    }

    // ==============================
    // 追踪链接打开事件
    // ==============================
    public void trackLinkEvent(String mBookUrl, String HL, Link link) {
        // The URL is set on the shared factory before the event is built. The ViewerState-based
        // methods do not call setBookUrl.
        factory.setBookUrl(mBookUrl);
        TrackEvent event = factory.createLinkEvent(link.getPage(), link.getUrl(), link.getKind());
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(mBookUrl, HL, params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }
    // ==============================
    // 追踪页面移动（翻页）事件
    // ==============================
    public void trackTurnPageEvent(ViewerState viewerState, int page) {
        // The spread flag sent is true only when the view is both landscape and in spread mode.
        // Example: portrait with mIsSpread true sends false.
        TrackEvent event = factory.createTurnPageEvent(page, viewerState.isLandscape() && viewerState.mIsSpread);
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(viewerState.mBookUrl, viewerState.mBook.getHL(), params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }
    // ==============================
    // 追踪搜索事件
    // ==============================
    public void trackSearchEvent(String mBookUrl, String HL, String searchWords) {
        factory.setBookUrl(mBookUrl);
        TrackEvent event = factory.createSearchEvent(searchWords);
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(mBookUrl, HL,  params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }
    // ==============================
    // 追踪搜索后翻页事件
    // ==============================
    public void trackTurnPageAfterSearchEvent(String mBookUrl, String HL, String searchWords, int page) {
        factory.setBookUrl(mBookUrl);
        TrackEvent event = factory.createTurnPageAfterSearchEvent(searchWords, page);
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(mBookUrl, HL, params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }
    // ==============================
    // 追踪缩小/放大/移动页面（放大状态下）事件
    // ==============================
    public void trackZoomInMovingEvent(ViewerState viewerState, int page ,boolean isSpread, float zoomValue, float horizontal,  float vertical) {
        // 放大率为1时，不记录。
        if("1".equals(factory.formartFloat(zoomValue))) {
            return ;
        }
        // Unlike trackTurnPageEvent, isSpread comes from the caller here and is not derived from
        // viewerState.
        TrackEvent event = factory.createZoomInMovingEvent(page, isSpread, zoomValue, horizontal, vertical);
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(viewerState.mBookUrl, viewerState.mBook.getHL(), params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }

    // ==============================
    // 追踪放大事件
    // ==============================
    public void trackZoomInEvent(ViewerState viewerState, int page, boolean isSpread, float zoomValue, float x1, float y1) {
        // 放大率为1时，不记录。
        if ("1".equals(factory.formartFloat(zoomValue))) {
            // Same skip rule as trackZoomInMovingEvent. Here x1 and y1 give the zoom point instead
            // of horizontal and vertical offsets.
            return;
        }
        TrackEvent event = factory.createZoomInEvent(page, isSpread, zoomValue, x1, y1);
        MapLogBean.Params params = new MapLogBean.Params(event.getCategory(), event.getAction(), event.getLabel());
        MapLogBean mapLogBean = new MapLogBean(viewerState.mBookUrl, viewerState.mBook.getHL(), params);
        saveLog(mapLogBean);
        showDialog(mapLogBean.params.category, mapLogBean.params.action, mapLogBean.params.label, mapLogBean.params.value);
    }
}
