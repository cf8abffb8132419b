/*
 * Shows a language picker with four rows (Japanese, Taiwan, Chinese, English) and a bottom bar
 * that navigates to other screens. Tapping a row shows that row's check image and commits four
 * boolean flags to the default SharedPreferences. On every onResume the layout is rebuilt, the
 * preferences are fetched and the check image is restored from those flags. Each bottom-bar
 * button, the back button and the back key start another activity and then finish this one.
 */
package com.dalvivo.actibookmain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

/**
 * Also serves as the click listener for the four language rows, with onClick telling them apart by
 * view id.
 */
public class RegionalSelectionActivity extends AppCompatActivity implements View.OnClickListener{

	/**
	 * Compared in the home button handler to pick the destination; when it matches neither name,
	 * null included, the home button opens BookShelfActivity.
	 */
	private String mCalledClassName;

	/**
	 * Assigned in both onStart and onResume; initSeletedImage reads the flags through it, and
	 * onClick writes them through the editor.
	 */
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * Check images, one per row; every branch that touches them leaves exactly one of the four
	 * visible.
	 */
	private ImageView imageView_japanese;
	private ImageView imageView_taiwan;
	private ImageView imageView_chinese;
	private ImageView imageView_english;
	/**
	 * Clickable rows, wired to this activity in initRegionalSelection.
	 */
	private RelativeLayout layout_japanese;
	private RelativeLayout layout_taiwan;
	private RelativeLayout layout_chinese;
	private RelativeLayout layout_english;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	/**
	 * Inflates the layout again on each call, replacing earlier views, so every field here must be
	 * fetched again afterwards. It runs from both onStart and onResume, so a fresh start builds
	 * the screen twice. It hides the plain "other option" button and shows its selected image,
	 * marking that tab as the current one.
	 */
	private void initRegionalSelection(){
		setContentView(R.layout.regional_selection);
		ImageView toOtherOptinoImageView = (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton otherOption = (ImageButton) findViewById(R.id.otheroption);
		otherOption.setVisibility(View.INVISIBLE);
		toOtherOptinoImageView.setVisibility(View.VISIBLE);
		layout_japanese = findViewById(R.id.japanese_language);
		layout_taiwan = findViewById(R.id.taiwan_language);
		layout_chinese = findViewById(R.id.chinese_language);
		layout_english = findViewById(R.id.english_language);
		imageView_japanese = findViewById(R.id.japanese_image);
		imageView_taiwan = findViewById(R.id.taiwan_image);
		imageView_chinese = findViewById(R.id.chinese_image);
		imageView_english = findViewById(R.id.english_image);
		layout_japanese.setOnClickListener(this);
		layout_taiwan.setOnClickListener(this);
		layout_chinese.setOnClickListener(this);
		layout_english.setOnClickListener(this);
		// ボタンのクリックイベントを設定する処理です。
		initOnClickEvent();
	}
	/**
	 * ボタンのクリックイベントを設定する処理です。
	 */
	private void initOnClickEvent(){
		
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		setBackButtonClickEvent();
	}
	/**
	 * Checks the flags in a fixed order (Japan, then China, then Taiwan), and the first one that
	 * is true wins. When none is set, English is shown; is_other_select is never read here. On a
	 * first run all three default to false, so the English check appears. This needs
	 * mSharedPreferences and the image fields to be set first, which onResume does before calling
	 * it.
	 */
	private void initSeletedImage(){
		boolean japanSelect = mSharedPreferences.getBoolean("is_japan_select",false);
		boolean chinaSelect = mSharedPreferences.getBoolean("is_china_select",false);
		boolean taiwanSelect = mSharedPreferences.getBoolean("is_taiwan_select",false);
		if(japanSelect){
			imageView_japanese.setVisibility(View.VISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}else if(chinaSelect){
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.VISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}else if(taiwanSelect){
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.VISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.INVISIBLE);
		}else {
			imageView_japanese.setVisibility(View.INVISIBLE);
			imageView_taiwan.setVisibility(View.INVISIBLE);
			imageView_chinese.setVisibility(View.INVISIBLE);
			imageView_english.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		initRegionalSelection();
		// Runs after initRegionalSelection, which is fine because building the layout does not
		// read preferences.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = mSharedPreferences.edit();
		// Must come before initSeletedImage, because that method uses the image views assigned
		// here.
		initRegionalSelection();
		initSeletedImage();
	}
	/**
	 * The back key opens OtherOptionActivity and finishes this screen; every key, back included,
	 * is still passed to super.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
        if(keyCode == KeyEvent.KEYCODE_BACK){
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), OtherOptionActivity.class);
			startActivity(intent);
			finish();
        }
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * その他画面に戻るButtonを設定します。
	 */
	private void setBackButtonClickEvent() {
		// Despite the local name, this button opens OtherOptionActivity, the same as the back key.
		ImageButton jumpToBookShelfButton = findViewById(R.id.back_to_otheroption);
		jumpToBookShelfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), OtherOptionActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
	}
	/**
	 * 【添付資料１】のボタンのクリックイベントを設定します。
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		final ImageButton button = findViewById(R.id.latestbook);

		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
				// UrlUtil picks the URL from a key and the language derived from the preferences,
				// so it follows the choice last committed on this screen.
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_latestbook_regist_title));
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}
	
	/**
	 * BookShelfActivityに遷移用のButtonを設定します。
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
		ImageView jumpToBookShelfButton = findViewById(R.id.home_button);
		jumpToBookShelfButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BookShelfActivity.class);
				// The destination defaults to BookShelfActivity and is overridden only when
				// mCalledClassName names one of the two list screens.
				if("BookListActivity".equals(mCalledClassName)){
					intent.setClass(getApplicationContext(),BookListActivity.class);
				}else if("HistoryBookListActivity".equals(mCalledClassName)){
					intent.setClass(getApplicationContext(),HistoryBookListActivity.class);
				}
				// If the target is already in the task, CLEAR_TOP removes the activities above it
				// instead of stacking a new copy on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				setResult(1014, intent);
				startActivity(intent);
				finish();
			}
		});
	}
	
	/**
	 * 【添付資料２】のボタンのクリックイベントを設定します。
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
		ImageButton button = findViewById(R.id.idpass);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url",UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}

	/**
	 * 【その他】のボタンのクリックイベントを設定します。
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		final ImageView btn = findViewById(R.id.otheroption_selected);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(getApplicationContext(), OtherOptionActivity.class);
				// Sends the ID/password registration URL for the current language as the "url"
				// extra.
				intent.putExtra("url", UrlUtil.getCurrentLanguageUrl("idpass_regist_url", UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				startActivityForResult(intent, 0);
				finish();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// Each case shows one check image and writes all four flags, so exactly one flag is true
		// afterwards; tapping Taiwan, for example, writes japan=false, taiwan=true, china=false,
		// other=false. Choosing English sets is_other_select, which initSeletedImage does not
		// read; English is shown there because the other three flags are false. commit() writes
		// synchronously, so later reads of the preferences see the new choice.
		switch (view.getId()){
			case R.id.japanese_language:
				imageView_japanese.setVisibility(View.VISIBLE);
				imageView_taiwan.setVisibility(View.INVISIBLE);
				imageView_chinese.setVisibility(View.INVISIBLE);
				imageView_english.setVisibility(View.INVISIBLE);
				editor.putBoolean("is_japan_select",true);
				editor.putBoolean("is_taiwan_select",false);
				editor.putBoolean("is_china_select",false);
				editor.putBoolean("is_other_select",false);
				editor.commit();
				break;
			case R.id.taiwan_language:
				imageView_japanese.setVisibility(View.INVISIBLE);
				imageView_taiwan.setVisibility(View.VISIBLE);
				imageView_chinese.setVisibility(View.INVISIBLE);
				imageView_english.setVisibility(View.INVISIBLE);
				editor.putBoolean("is_japan_select",false);
				editor.putBoolean("is_taiwan_select",true);
				editor.putBoolean("is_china_select",false);
				editor.putBoolean("is_other_select",false);
				editor.commit();
				break;
			case R.id.chinese_language:
				imageView_japanese.setVisibility(View.INVISIBLE);
				imageView_taiwan.setVisibility(View.INVISIBLE);
				imageView_chinese.setVisibility(View.VISIBLE);
				imageView_english.setVisibility(View.INVISIBLE);
				editor.putBoolean("is_japan_select",false);
				editor.putBoolean("is_taiwan_select",false);
				editor.putBoolean("is_china_select",true);
				editor.putBoolean("is_other_select",false);
				editor.commit();
				break;
			case R.id.english_language:
				imageView_japanese.setVisibility(View.INVISIBLE);
				imageView_taiwan.setVisibility(View.INVISIBLE);
				imageView_chinese.setVisibility(View.INVISIBLE);
				imageView_english.setVisibility(View.VISIBLE);
				editor.putBoolean("is_japan_select",false);
				editor.putBoolean("is_taiwan_select",false);
				editor.putBoolean("is_china_select",false);
				editor.putBoolean("is_other_select",true);
				editor.commit();
				break;
			// Views other than the four rows are ignored.
			default:
				break;
		}
	}
}
