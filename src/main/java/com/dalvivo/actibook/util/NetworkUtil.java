/*
 * Asks ConnectivityManager whether any network is usable and which kind, Wi-Fi or mobile, is up.
 * The two methods are independent and read the platform's current network state on each call.
 */
package com.dalvivo.actibook.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;

public class NetworkUtil {
    public static final int NETWORN_NONE = 0;
    public static final int NETWORN_WIFI = 1;
    public static final int NETWORN_MOBILE = 2;

    public static boolean isConnected(Context context) {
        // If no connection could be created, return false

        boolean flag = true;
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conManager == null) return false;

        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        if (netInfo != null) {
            // The result comes from isAvailable on the active network; if that call throws, the
            // method waits 100 ms and falls back to isConnected, and a second failure gives false.
            try {
                flag = netInfo.isAvailable();
            } catch (Exception e) {
                try {
                    Thread.sleep(100);
                    flag = netInfo.isConnected();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    flag = false;
                }
            }

        } else {
            flag = false;
        }

        return flag;
    }

    /**
     * Wi-Fi is checked before mobile, so a device with both reports NETWORN_WIFI, and CONNECTING
     * counts as up. A missing manager or missing network info returns 0, the same as NETWORN_NONE,
     * and a null Wi-Fi entry returns before mobile is looked at.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager == null) return 0;
        NetworkInfo netInfo = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null) return 0;
        // Wi-Fi
        State state = netInfo.getState();
        if ((state == State.CONNECTED) || (state == State.CONNECTING)) {
            return NETWORN_WIFI;
        }

        netInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (netInfo == null) return 0;
        // MOBILE
        state = netInfo.getState();
        if ((state == State.CONNECTED) || (state == State.CONNECTING)) {
            return NETWORN_MOBILE;
        }

        return NETWORN_NONE;
    }
}
