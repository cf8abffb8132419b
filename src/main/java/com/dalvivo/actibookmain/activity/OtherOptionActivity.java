/*
 * Presents the other-options screen, with entries for app information, help and region selection,
 * in a layout chosen by DeviceUtil.getDeviceType. On a phone (type 1) each entry opens its own
 * activity and closes this one. On a tablet (type 2) the entries switch between three panes in
 * place and save the pane number under otherOption, which onResume reads to restore it. The region
 * pane also saves the chosen language as four booleans. Order matters: onCreate builds listeners,
 * onStart creates preferences and editor, and onResume looks up the tablet views before using
 * them.
 */
package com.dalvivo.actibookmain.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

/**
 * Implements OnClickListener itself so one onClick switch handles the three option entries and the
 * four language rows; the navigation tabs use anonymous listeners instead.
 */
public class OtherOptionActivity extends Activity implements OnClickListener{
	
	private TextView actibookinfoButton;
	private TextView selectregionButton;
	private TextView helpButton;
	/**
	 * Editor over mSharedPreferences, recreated in onStart and onResume; every state-changing
	 * click commits through it.
	 */
	private Editor editor;
	private SharedPreferences mSharedPreferences;
	// 端末タイプ判定の結果を格納
	private int deviceType;

	//タブレット版のview
	private WebView webView;
	/**
	 * Language rows of the tablet region pane; looked up and given this class as listener in
	 * initRegionalSelection.
	 */
	private RelativeLayout layout_japanese;
	private RelativeLayout layout_chinese;
	private RelativeLayout layout_taiwan;
	private RelativeLayout layout_english;
	
	/**
	 * Check marks for the four languages; onClick and initSeletedImage each leave exactly one of
	 * them visible.
	 */
	private ImageView imageView_japanese;
	private ImageView imageView_chinese;
	private ImageView imageView_taiwan;
	private ImageView imageView_english;

	/**
	 * The three tablet panes, assigned only when deviceType is 2; onResume and the option clicks
	 * show one of them and hide the other two.
	 */
	private RelativeLayout actibookInfo_pad;
	private RelativeLayout actibookHelp_pad;
	private RelativeLayout actibookRegionalSeletion_pad;
	/**
	 * Name of the screen that opened this one, taken from the CalledClass extra; it decides where
	 * the home tab and the back key lead.
	 */
	private String mCalledClassName;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // 端末判定を行う
        deviceType = DeviceUtil.getDeviceType(this);
        // スマートフォンの場合
        if (deviceType == 1) {
            setContentView(R.layout.otheroption);
        }
         //タブレットの場合
        if (deviceType == 2) {
            // Only the tablet layout holds the three side panes, so their references are taken
            // here alone.
            setContentView(R.layout.otheroptionpad);
            //タブレット用
            actibookInfo_pad = (RelativeLayout)findViewById(R.id.actibook_info_pad);
            actibookHelp_pad = (RelativeLayout)findViewById(R.id.actibook_help_pad);
            actibookRegionalSeletion_pad = (RelativeLayout)findViewById(R.id.actibook_regional_selection_pad);
            
        }
        
		Intent intent = getIntent();
		// Null when the extra is absent; TranslationToBookShelf then keeps BookShelfActivity as
		// its target.
		mCalledClassName = intent.getStringExtra("CalledClass");
		
		ImageView homeImageView1 = (ImageView) findViewById(R.id.home_selected);
		ImageButton homeImageButton = (ImageButton) findViewById(R.id.home_button);
		// Home is shown as an ordinary button and the other-options tab as its highlighted image,
		// marking the active tab in the navigation bar.
		homeImageView1.setVisibility(View.INVISIBLE);
		homeImageButton.setVisibility(View.VISIBLE);
		
        ImageView imageView1 = (ImageView) findViewById(R.id.otheroption_selected);        
        ImageButton imagebutton1 = (ImageButton) findViewById(R.id.otheroption);
        imagebutton1.setVisibility(View.INVISIBLE);
        imageView1.setVisibility(View.VISIBLE);
        // Must follow setContentView, since it looks up the option entries and tab buttons in the
        // inflated layout.
        initOtherOptionListener();
        
        
	}
	private void initOtherOptionListener(){
   		//ボタンのlistener 定義
   		actibookinfoButton = (TextView) findViewById(R.id.actibookinfo);
   		helpButton = (TextView) findViewById(R.id.help);
   		selectregionButton = (TextView) findViewById(R.id.regional_selection);

   		actibookinfoButton.setOnClickListener(this);
   		helpButton.setOnClickListener(this);
   		selectregionButton.setOnClickListener(this);

		setTranslationToIdPassAddBookButtonClickEvent();
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToLatestBookListButtonClickEvent();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Preferences and editor are fetched before onResume, which reads them on tablets, and
		// before any click that writes through the editor.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();

        //タブレットの場合
        if (deviceType == 2) {
    		// initRegionalSelection must run before initSeletedImage and the pane switch, because
    		// it assigns webView and the language image views those steps use.
    		initRegionalSelection();
    		initSeletedImage();
    		
    		// otherOption defaults to 1, so on first launch the information pane shows. Example:
    		// after a tap on help stores 2, coming back to this screen takes the second branch,
    		// highlights help and reloads the manual. The three tests compare against distinct
    		// values, so at most one branch runs.
    		if(mSharedPreferences.getInt("otherOption", 1) == 1){
    			actibookinfoButton.setBackgroundColor(Color.rgb(0,153,255));
    			actibookinfoButton.setTextColor(Color.WHITE);
    			helpButton.setBackgroundColor(Color.WHITE);
    			helpButton.setTextColor(Color.BLACK);
    			selectregionButton.setBackgroundColor(Color.WHITE);
    			selectregionButton.setTextColor(Color.BLACK);
    			actibookInfo_pad.setVisibility(View.VISIBLE);
    			actibookHelp_pad.setVisibility(View.INVISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.INVISIBLE);

    		}

    		if(mSharedPreferences.getInt("otherOption", 1) == 2){
    			actibookinfoButton.setBackgroundColor(Color.WHITE);
    			actibookinfoButton.setTextColor(Color.BLACK);
    			helpButton.setBackgroundColor(Color.rgb(0,153,255));
    			helpButton.setTextColor(Color.WHITE);
    			selectregionButton.setBackgroundColor(Color.WHITE);
    			selectregionButton.setTextColor(Color.BLACK);
    			actibookInfo_pad.setVisibility(View.INVISIBLE);
    			actibookHelp_pad.setVisibility(View.VISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.INVISIBLE);
    	        // While the help pane is the saved one, the manual is reloaded on every resume
    	        // from the same asset path ManualActivity uses.
    	        webView.setWebViewClient(new WebViewClient());
    	        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	    	webView.resumeTimers();
    	        webView.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));

    		}
    		if(mSharedPreferences.getInt("otherOption", 1) == 3){
    			actibookinfoButton.setBackgroundColor(Color.WHITE);
    			actibookinfoButton.setTextColor(Color.BLACK);
    			helpButton.setBackgroundColor(Color.WHITE);
    			helpButton.setTextColor(Color.BLACK);
    			selectregionButton.setBackgroundColor(Color.rgb(0,153,255));
    			selectregionButton.setTextColor(Color.WHITE);
    			actibookInfo_pad.setVisibility(View.INVISIBLE);
    			actibookHelp_pad.setVisibility(View.INVISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.VISIBLE);

    		}
        }
	}
	/*
     * 最新書籍ボタン押下
     */
    private void setTranslationToLatestBookListButtonClickEvent() {
        ImageButton button = (ImageButton) findViewById(R.id.latestbook);
        button.setOnClickListener(new OnClickListener(){

            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
                // Resolved from latestbook_regist_url and the language read from
                // mSharedPreferences, which onStart has set before any click.
                intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
                // Started without a title extra and not for result; finish then removes this
                // screen from the back stack.
                startActivity(intent);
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
   				TranslationToBookShelf();

 			}});

     }
     
     /**
      * Shared by the home tab and the back key. The target starts as BookShelfActivity and is
      * replaced only when mCalledClassName equals BookListActivity or HistoryBookListActivity
      * exactly.
      */
     private void TranslationToBookShelf() {
 		// 本棚Activityへ遷移
 		Intent receiveIntent = new Intent();
 		receiveIntent.setClass(getApplicationContext(), BookShelfActivity.class);

 		//target class is Top page: BookList activity
 		if ("BookListActivity".equals(mCalledClassName)) {
 			receiveIntent.setClass(getApplicationContext(), BookListActivity.class);
 		} else if ("HistoryBookListActivity".equals(mCalledClassName)) {
 			receiveIntent.setClass(getApplicationContext(), HistoryBookListActivity.class);
 		}
 		// Result code 1014 is set before finish so a caller that started this screen for result
 		// gets it; unlike ManualActivity, no FLAG_ACTIVITY_CLEAR_TOP is added here.
 		setResult(1014, receiveIntent);
 		startActivity(receiveIntent);
 		finish();
 		// 遷移アニメーションなし
 		overridePendingTransition(0 , 0);
     }
     /*
 	 * 端末のキーを押したときの処理
 	 */
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {

 		// Back leaves through TranslationToBookShelf, so it goes to the calling list screen or the
 		// bookshelf rather than the previous activity; the key is still passed to the superclass.
 		if(keyCode == KeyEvent.KEYCODE_BACK) {
 			// back to bookshelf
 			TranslationToBookShelf();
 		}
 		return super.onKeyDown(keyCode, event);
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
                    startActivity(intent);
                    // IDパス入力画面が表示されるのでこの画面は終了
                    finish();
            		// Zero for both animations suppresses the transition of this exit, matching
            		// the other navigation paths in this class.
            		overridePendingTransition(0 , 0);

            }});

    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    }

	@Override
	public void onClick(View v) {
		// One empty intent serves the phone branches, each of which sets its own target class; the
		// tablet branches and language rows never use it.
		Intent intent = new Intent();
		switch(v.getId()){
		case R.id.actibookinfo:
			//スマートフォンの場合
			if (deviceType == 1) {
				actibookinfoButton.setBackgroundColor(Color.rgb(0,153,255));
				actibookinfoButton.setTextColor(Color.WHITE);
				intent.setClass(getApplicationContext(), ActiBookInfoActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			//タブレットの場合
			if (deviceType == 2) {
				// commit writes the pane number synchronously so onResume restores this pane when
				// the screen returns; the colors and visibility below mirror the matching branch
				// of onResume.
				editor.putInt("otherOption", 1);
				editor.commit();
				actibookinfoButton.setBackgroundColor(Color.rgb(0,153,255));
				actibookinfoButton.setTextColor(Color.WHITE);
				helpButton.setBackgroundColor(Color.WHITE);
				helpButton.setTextColor(Color.BLACK);
				selectregionButton.setBackgroundColor(Color.WHITE);
				selectregionButton.setTextColor(Color.BLACK);
    			actibookInfo_pad.setVisibility(View.VISIBLE);
    			actibookHelp_pad.setVisibility(View.INVISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.INVISIBLE);
			}
			break;
		case R.id.help:
			//スマートフォンの場合
			if (deviceType == 1) {
			helpButton.setBackgroundColor(Color.rgb(0,153,255));
			helpButton.setTextColor(Color.WHITE);
			intent.setClass(getApplicationContext(), ManualActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(0, 0);
			}
			//タブレットの場合
			if (deviceType == 2) {
				editor.putInt("otherOption", 2);
				editor.commit();
				actibookinfoButton.setBackgroundColor(Color.WHITE);
				actibookinfoButton.setTextColor(Color.BLACK);
				helpButton.setBackgroundColor(Color.rgb(0,153,255));
				helpButton.setTextColor(Color.WHITE);
				selectregionButton.setBackgroundColor(Color.WHITE);
				selectregionButton.setTextColor(Color.BLACK);
    			actibookInfo_pad.setVisibility(View.INVISIBLE);
    			actibookHelp_pad.setVisibility(View.VISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.INVISIBLE);
    	        // The WebView is set up again and the manual reloaded on each tap of help, even
    	        // when the help pane is already showing.
    	        webView.setWebViewClient(new WebViewClient());
    	        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
    	    	webView.resumeTimers();
    	        webView.loadUrl("file:///android_asset/" + AppInfo.getString("manual_url"));
			}
			break;
		case R.id.regional_selection:
			//スマートフォンの場合
			if (deviceType == 1) {
				selectregionButton.setBackgroundColor(Color.rgb(0,153,255));
				selectregionButton.setTextColor(Color.WHITE);
				intent.setClass(getApplicationContext(), RegionalSelectionActivity.class);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
			//タブレットの場合
			if(deviceType == 2) {
				editor.putInt("otherOption", 3);
				editor.commit();
				actibookinfoButton.setBackgroundColor(Color.WHITE);
				actibookinfoButton.setTextColor(Color.BLACK);
				helpButton.setBackgroundColor(Color.WHITE);
				helpButton.setTextColor(Color.BLACK);
				selectregionButton.setBackgroundColor(Color.rgb(0,153,255));
				selectregionButton.setTextColor(Color.WHITE);
    			actibookInfo_pad.setVisibility(View.INVISIBLE);
    			actibookHelp_pad.setVisibility(View.INVISIBLE);
    			actibookRegionalSeletion_pad.setVisibility(View.VISIBLE);
			}
			break;
			//タブレット用view
		case R.id.japanese_language:
			imageView_japanese.setVisibility(View.VISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			// All four flags are written on each choice so exactly one stays true;
			// initSeletedImage depends on this when it picks a check mark.
			editor.putBoolean("is_japan_select", true);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", false);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;
		case R.id.taiwan_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.VISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", true);
			editor.putBoolean("is_china_select", false);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;
		case R.id.chinese_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.VISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", true);
			editor.putBoolean("is_other_select", false);
			editor.commit();
			break;
		case R.id.english_language:
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.VISIBLE);
			editor.putBoolean("is_japan_select", false);
			editor.putBoolean("is_taiwan_select", false);
			editor.putBoolean("is_china_select", false);
			editor.putBoolean("is_other_select", true);
			editor.commit();
			break;
		}
		
	}
	
	 //言語選択イメージの初期化
	private void initSeletedImage(){
	   	 // Flags are tested in the order Japan, China, Taiwan; if none is true, as on first run
	   	 // when none is stored, the English mark shows. Example: with only is_taiwan_select true,
	   	 // the first two tests fail and the Taiwan branch runs.
	   	 if(mSharedPreferences.getBoolean("is_japan_select", false)){
			 imageView_japanese.setVisibility(View.VISIBLE);
			 imageView_taiwan.setVisibility(View.INVISIBLE);
			 imageView_chinese.setVisibility(View.INVISIBLE);
			 imageView_english.setVisibility(View.INVISIBLE);
		}else if(mSharedPreferences.getBoolean("is_china_select", false)){
			 imageView_japanese.setVisibility(View.INVISIBLE);
			 imageView_taiwan.setVisibility(View.INVISIBLE);
			 imageView_chinese.setVisibility(View.VISIBLE);
			 imageView_english.setVisibility(View.INVISIBLE);
		}else if(mSharedPreferences.getBoolean("is_taiwan_select", false)){
			 imageView_japanese.setVisibility(View.INVISIBLE);
			 imageView_taiwan.setVisibility(View.VISIBLE);
			 imageView_chinese.setVisibility(View.INVISIBLE);
			 imageView_english.setVisibility(View.INVISIBLE);
		}else{
			 imageView_japanese.setVisibility(View.INVISIBLE);
			 imageView_taiwan.setVisibility(View.INVISIBLE);
			 imageView_chinese.setVisibility(View.INVISIBLE);
			 imageView_english.setVisibility(View.VISIBLE);
		}		
	}
	
	//地域選択初期化
	private void initRegionalSelection(){
		// Runs from onResume, so the other-options tab is marked again and the language listeners
		// are reattached on each resume, replacing the earlier ones.
		ImageView imageView = (ImageView) findViewById(R.id.otheroption_selected);
		
		ImageButton imageButton = (ImageButton) findViewById(R.id.otheroption);
		imageButton.setVisibility(View.INVISIBLE);
		imageView.setVisibility(View.VISIBLE);
		
	    // webView is assigned only here, so the help branches in onResume and onClick rely on this
	    // method having run first.
	    webView = (WebView)findViewById(R.id.webview);
		//各言語レイアウトの定義
		layout_japanese = (RelativeLayout)findViewById(R.id.japanese_language);
		layout_taiwan 	= (RelativeLayout)findViewById(R.id.taiwan_language);
		layout_chinese  = (RelativeLayout)findViewById(R.id.chinese_language);
		layout_english  = (RelativeLayout)findViewById(R.id.english_language);
		//各言語選択イメージ
		imageView_japanese = (ImageView)findViewById(R.id.japanese_image);
		imageView_taiwan   = (ImageView)findViewById(R.id.taiwan_image);
		imageView_chinese  = (ImageView)findViewById(R.id.chinese_image);
		imageView_english  = (ImageView)findViewById(R.id.english_image);
		//言語選択click listener 定義
		layout_japanese.setOnClickListener(this);
		layout_taiwan.setOnClickListener(this);
		layout_chinese.setOnClickListener(this);
		layout_english.setOnClickListener(this);
	}

	
}
