package com.dalvivo.actibook.Broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives ACTION_LOCALE_CHANGED for the screen that registered it and rebuilds that screen, so it
 * shows the strings of the new language. It keeps no state; each screen registers its own instance.
 */
public class LocalChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context instanceof Activity) {
            ((Activity) context).recreate();
        }
    }
}
