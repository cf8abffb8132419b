/*
 * Receives connectivity-change broadcasts, stores the current network state in
 * AppApplication.mNetWorkState, and then calls onNetChange on each handler held in mListeners.
 * Callers get one shared instance from getNetBroadcastReceiverInstent, so the handlers added to
 * its list are the ones notified.
 */
package com.dalvivo.actibook.Broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.NetworkUtil;

import java.util.ArrayList;

public class NetBroadcastReceiver extends BroadcastReceiver {
// 自定义接口
    public interface NetEventHandler {
        // 网络变化
        void onNetChange();
    }

    private static final String TAG = NetBroadcastReceiver.class.getSimpleName();

    // 自定义接口对象
    public ArrayList<NetEventHandler> mListeners = new ArrayList<>();
    // 广播接受者，intent接收者
    private static NetBroadcastReceiver netBroadcastReceiver;

    // 实例化NetBroadcastReceiver
    public static NetBroadcastReceiver getNetBroadcastReceiverInstent (){
        // The instance is created on the first call and reused afterwards, so every caller gets
        // the same listener list.
        if (netBroadcastReceiver == null){
            netBroadcastReceiver = new NetBroadcastReceiver();
        }
        return netBroadcastReceiver;
    }

    // 网络变化时候会触发的方法
    @Override
    public void onReceive(Context context, Intent intent) {
        // 拿到状态
        if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            // The state is stored before any handler runs, so handlers can read the new value from
            // AppApplication.mNetWorkState.
            AppApplication.mNetWorkState = NetworkUtil.getNetworkState(context);
            // 接口回调通知已登录的监听者
            if ( mListeners.size() > 0 ) {
                // Handlers run in list order, and the log line is written once for each handler.
                for (NetEventHandler handler : mListeners) {
                    DebugUtil.i(TAG,"network state changed");
                    handler.onNetChange();
                }
            }
        }
    }
}
