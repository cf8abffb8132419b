/*
 * ListActivity counterpart of the common base. onCreate registers a LocalChangedBroadcastReceiver
 * for ACTION_LOCALE_CHANGED with the context. onDestroy unregisters it and clears the field. It
 * has no bookshelf receiver.
 */
package com.dalvivo.actibook.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.dalvivo.actibook.Broadcast.LocalChangedBroadcastReceiver;

public class ActiBookListBaseActivity extends ListActivity {

    // localeChangedの状態を受信用
    protected LocalChangedBroadcastReceiver localeReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ＬｏｃａｌＣｈａｎｇｅｄＢｒｏａｄｃａｓｔＲｅｃｅｉｖｅｒ注册
        localeReceiver = new LocalChangedBroadcastReceiver();
        IntentFilter locale_changed_intent_filter = new IntentFilter();
        // ACTION_LOCALE_CHANGEDをフィルタに登録
        locale_changed_intent_filter
                .addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(localeReceiver, locale_changed_intent_filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Because of the null check and the cleared field, the receiver is unregistered at most
        // once per instance.
        if (localeReceiver != null) {
            // ＬｏｃａｌＣｈａｎｇｅｄＢｒｏａｄｃａｓｔＲｅｃｅｉｖｅｒ解除
            unregisterReceiver(localeReceiver);

            localeReceiver = null;
        }
    }
}
