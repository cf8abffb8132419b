/*
 * Shows the help manual, a bundled HTML asset, in a WebView and wires the bottom navigation bar so
 * each tab starts another screen and closes this one. onCreate builds the layout, marks the
 * other-options tab as selected and loads the page. onStart then fetches the default
 * SharedPreferences, which the navigation listeners read when they build a language-specific URL,
 * so those listeners rely on onStart having run before a tap. The hardware back key, the layout's
 * back button and the highlighted other-options tab all lead to OtherOptionActivity.
 */
package com.dalvivo.actibookmain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

public class ManualActivity extends ActiBookBaseActivity {


	private String mCalledClassName;
	private SharedPreferences mSharedPreferences;
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, because the platform rejects
        // window features once content has been set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manual);

        ImageView imageView = (ImageView) findViewById(R.id.otheroption_selected);
        ImageButton imageButton = (ImageButton) findViewById(R.id.otheroption);
        // The plain other-options button is hidden and its highlighted image shown in its place,
        // marking this screen as part of the other-options tab; that image gets its own listener
        // in setTranslationToOtherOptionListButtonClickEvent.
        imageButton.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);


        // 戻るボタン押下
        ImageButton buttonNext = (ImageButton) findViewById(R.id.manual_back_to_bookshelf_button);
        buttonNext.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// その他オプション画面へ遷移
        		Intent receiveIntent = new Intent();
        		// The layout's back button leads to the other-options list, the same target as the
        		// hardware back key in onKeyDown.
        		receiveIntent.setClass(getApplicationContext(), OtherOptionActivity.class);
        		startActivity(receiveIntent);
                finish();
            }
        });

        WebView webview = (WebView) findViewById(R.id.webview);

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
        // to an external browser.
        webview.setWebViewClient(new WebViewClient());
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	// resumeTimers applies to all WebViews in the process, so it lifts any earlier pauseTimers
    	// call before the page loads.
    	webview.resumeTimers();
        // URLを指定して表示
        webview.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));

        // Runs after setContentView so every findViewById in the listener setup finds its view in
        // the inflated layout.
        initOnClickEvent();
    }


    /**
     *  画面表示のためのボタン等のイベント定義
     */
    private void initOnClickEvent() {
    	// 最新書籍登録画面への遷移ボタン押下時のイベント
    	setTranslationToLatestBookListButtonClickEvent();

    	// 本棚画面への遷移ボタン押下時のイベント
    	setTranslationToBookShelfButtonClickEvent();
    	
    	// IDパス入力画面への遷移ボタン押下時のイベント
    	setTranslationToIdPassAddBookButtonClickEvent();

    	// その他のオプション画面への遷移ボタン押下時のイベント
        setTranslationToOtherOptionListButtonClickEvent();

    }

    @Override
	protected void onStart() {
    	super.onStart();

    	// The tab listeners read this field only when clicked, and clicks can only happen after
    	// onStart has run.
    	mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

    }

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/*
	 * 端末のキーを押したときの処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back opens OtherOptionActivity and finishes this screen instead of returning to whatever
		// was below it; the event is still passed on to the superclass afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// back to other option
	  		Intent receiveIntent = new Intent();
	  		receiveIntent.setClass(getApplicationContext(), OtherOptionActivity.class);
	  		startActivity(receiveIntent);
	  		finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    /*
     * 最新書籍ボタン押下
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton button = (ImageButton) findViewById(R.id.latestbook);
        button.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

					Intent intent = new Intent(
									getApplicationContext(),
									NewBookRegisterActivity.class);
					// The URL is looked up under latestbook_regist_url for the language UrlUtil
					// derives from the stored preferences, so it needs mSharedPreferences from
					// onStart.
					intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
			        intent.putExtra("title", getResources().getString(R.string.util_outer_label_latestbook_regist_title));
					startActivityForResult(intent, 0);
					// 最新書籍画面が表示されるのでこの画面は終了

					finish();

			}});

    }

    /*
     * ホームボタン押下
     */
	private void setTranslationToBookShelfButtonClickEvent() {
        ImageView imageView = (ImageView) findViewById(R.id.home_button);
        imageView.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

				// 本棚Activityへ遷移
				Intent receiveIntent = new Intent();
				receiveIntent.setClass(getApplicationContext(), BookShelfActivity.class);

				//target class is Top page: BookList activity
				if ("BookListActivity".equals(mCalledClassName)) {
					receiveIntent.setClass(getApplicationContext(), BookListActivity.class);
				} else if ("HistoryBookListActivity".equals(mCalledClassName)) {
					receiveIntent.setClass(getApplicationContext(), HistoryBookListActivity.class);
				}
				// FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the target to the front
				// and drops the activities above it, instead of stacking a second copy.
				receiveIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Result code 1014 is set before finish so a caller that started this screen for
				// result receives it along with this intent.
				setResult(1014, receiveIntent);
				startActivity(receiveIntent);
				finish();

			}});

    }

    /*
     * IDパス入力追加ボタン押下
     */
    private void setTranslationToIdPassAddBookButtonClickEvent() {
        ImageButton button = (ImageButton) findViewById(R.id.idpass);
        button.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {

					Intent intent = new Intent(
							getApplicationContext(),
							BookRegisterTopActivity.class);
					intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
					intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
					startActivityForResult(intent, 0);
					// IDパス入力画面が表示されるのでこの画面は終了
					finish();

			}});

    }

    /**
     * その他のオプションボタン
     */
    private void setTranslationToOtherOptionListButtonClickEvent() {
    	ImageView imageView = (ImageView) findViewById(R.id.otheroption_selected);
        imageView.setOnClickListener(new OnClickListener(){

			public void onClick(View v) {
              		Intent intent = new Intent(
              				getApplicationContext(),OtherOptionActivity.class);
              		// Only a url extra, resolved from idpass_regist_url for the current language,
              		// travels with this intent; no title is added.
              		intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
          			startActivityForResult(intent, 0);
              		finish();
			}});
    }

}
