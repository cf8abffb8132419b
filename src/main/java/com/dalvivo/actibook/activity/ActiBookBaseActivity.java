/*
 * Common base activity. In onCreate it registers a locale-change receiver with the context. For
 * any activity whose name lacks BookShelfActivity, it also registers a LocalBroadcastManager
 * receiver for the bookshelf action. onDestroy unregisters both. When the bookshelf action
 * arrives, each registered screen starts the activity bound to that action inside this package and
 * then finishes itself. One local broadcast can therefore close every open screen that registered
 * for it.
 */
package com.dalvivo.actibook.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dalvivo.actibook.Broadcast.LocalChangedBroadcastReceiver;

// 共通Activityクラス
public class ActiBookBaseActivity extends AppCompatActivity {

    // localeChangedの状態を受信用
    protected LocalChangedBroadcastReceiver localeReceiver = null;
    // 本棚画面への遷移を受信用
    protected BookShelfBroadcast bookShelfBroadcast = null;

    protected SharedPreferences bookStatePreferences = null;


    // 実行しているActiviy名を取得
    private String getRunningActivityName() {
        String activityname = "";
        // ベースContextを取得
        Context mcontext = this;
        // 文字列から最後の「.」と「@」の間のクラス名を切り出す
        activityname = mcontext.toString();
        // Object.toString gives the qualified class name, then "@" and a hash. For example,
        // "com.x.y.BookShelfActivity@1a2b" cuts to "BookShelfActivity", the text between the last
        // "." and the "@".
        int mindex = activityname.lastIndexOf(".");
        int mindex2 = activityname.indexOf("@");
        activityname = activityname.substring(mindex + 1,
                mindex2);
        return activityname;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 本棚画面以外の場合
        if (! this.getRunningActivityName().contains("BookShelfActivity")) {
            bookShelfBroadcast = new BookShelfBroadcast();
            IntentFilter bookshelf_intent_filter = new IntentFilter();
            bookshelf_intent_filter
                    .addAction("com.dalvivo.actibook.bookshelf");

            // This is registered with LocalBroadcastManager, so only broadcasts sent in-process
            // through the same manager reach it.
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    bookShelfBroadcast, bookshelf_intent_filter);
        }

        // ＬｏｃａｌＣｈａｎｇｅｄＢｒｏａｄｃａｓｔＲｅｃｅｉｖｅｒ注册
        localeReceiver = new LocalChangedBroadcastReceiver();
        IntentFilter locale_changed_intent_filter = new IntentFilter();
        // ACTION_LOCALE_CHANGEDをフィルタに登録
        locale_changed_intent_filter
                .addAction(Intent.ACTION_LOCALE_CHANGED);

        // Registered with the context, so the system locale broadcast reaches it.
        registerReceiver(localeReceiver, locale_changed_intent_filter);

        // 去除标题部分
        // 设置窗口模式
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clearing localeReceiver after unregistering means a repeated pass through this block
        // cannot unregister it twice.
        if (localeReceiver != null) {
            // ＬｏｃａｌＣｈａｎｇｅｄＢｒｏａｄｃａｓｔＲｅｃｅｉｖｅｒ解除
            unregisterReceiver(localeReceiver);

            LocalBroadcastManager.getInstance(this).unregisterReceiver(bookShelfBroadcast);

            localeReceiver = null;
        }
    }

    // 本棚画面へ遷移専用Broadcast
    public class BookShelfBroadcast extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // 取得Intent的Action
            String action = intent.getAction();
            // Only the bookshelf action is acted on; any other action leaves the switch without
            // effect.
            switch (action) {
                case "com.dalvivo.actibook.bookshelf": // 本棚画面へ遷移
                    // 新建Intent实例
                    Intent intent2 = new Intent("com.dalvivo.actibook.bookshelf");
                    // setPackage limits resolution of the implicit action to this app's own
                    // components.
                    intent2.setPackage(context.getPackageName());
                    // 始动该Intent
                    startActivity(intent2);
                    // 结束Activity
                    ActiBookBaseActivity.this.finish();
                    // The enclosing activity closes after it starts the target, so the screen that
                    // got the broadcast leaves the stack.
                    break;
            }
        }

    }

}
