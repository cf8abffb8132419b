package com.dalvivo.actibook.viewer.help;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;

/**
 * The viewer's help screen: the bundled manual page in a WebView. It takes no extras and leaves
 * the result RESULT_CANCELED, so the viewer stays on its page.
 */
public class HelpActivity extends ActiBookBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webview = new WebView(this);
        // Links stay inside this WebView.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        setContentView(webview);

        webview.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));
    }
}
