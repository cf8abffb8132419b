/*
 * Shows the app information screen as part of the other-options menu and wires its navigation
 * buttons. onCreate inflates the layout, swaps the other-options button for its selected-state
 * image, then registers the click listeners. onStart loads the default SharedPreferences, which
 * the latest-book, ID/PASS and other-options listeners read on click to build a language-specific
 * URL through UrlUtil. Each navigation path builds an Intent, starts the target screen and
 * finishes this one.
 */
package com.dalvivo.actibookmain.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

/**
 * アクティブックの情報を表示するアクティビティクラスです。
 * <p/>
 * アクティビティとは
 * 画面を構成する部品のようなもので、１つの画面ごとに１つのクラスを使用します。
 */

public class ActiBookInfoActivity extends AppCompatActivity {

	/**
	 * 呼び出し元を判定する名称
	 */
	private String mCalledClassName;

	/**
	 * Assigned in onStart; the click listeners read it only when tapped, after onStart has run, so
	 * it is set by then.
	 */
	private SharedPreferences mSharedPreferences;

	/**
	 * アクティビティが初回起動されたとき
	 *
	 * @param savedInstanceState 同じアクティビティの前の状態を再開するパラメータ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actibook_info);

		// 他オプションメニューボタン非表示、選択状態のボタンを表示
		ImageView otherOptionSelected = (ImageView) findViewById(R.id.otheroption_selected);
		ImageButton otherOptionButton = (ImageButton) findViewById(R.id.otheroption);
		// The other-options tab is marked as current by hiding its normal button and showing the
		// selected-state image; INVISIBLE keeps the layout space reserved.
		otherOptionButton.setVisibility(View.INVISIBLE);
		otherOptionSelected.setVisibility(View.VISIBLE);

		initOnClickEvent();
	}

	/**
	 * すべてのClickイベントを登録
	 */
	private void initOnClickEvent() {
		// 最新の本ボタン押下イベント登録
		setTranslationToLatestBookListButtonClickEvent();
		// 本棚ボタン押下イベント登録
		setTranslationToBookShelfButtonClickEvent();
		// ID/PASS登録ボタン押下イベント登録
		setTranslationToIdPassAddBookButtonClickEvent();
		// その他メニューボタン押下イベント登録
		setTranslationToOtherOptionListButtonClickEvent();
		// 左上にある←ボタン押下イベント登録
		setBackButtonClickEvent();
	}

	/**
	 * アクティビティが、ユーザに対して現在見えるようになったことを呼び出し側に通知するときに呼び出されます。
	 */
	@Override
	protected void onStart() {
		super.onStart();
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(ActiBookInfoActivity.this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes to OtherOptionActivity rather than to whatever started this
		// screen, and finishes this one; other keys get only the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// アクティビティ生成のためintent生成
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), OtherOptionActivity.class);

			// 画面移動
			startActivity(intent);
			// 現在のアクティビティを破棄する
			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 左上の←をタップした時
	 */
	private void setBackButtonClickEvent() {
		// The on-screen back arrow behaves like the back key: it opens OtherOptionActivity and
		// finishes.
		ImageButton backButton = (ImageButton) this.findViewById(R.id.back_to_otheroption);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// アクティビティ生成のためintent生成
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), OtherOptionActivity.class);
				// 画面移動
				startActivity(intent);
				// 現在のアクティビティを破棄する
				finish();
			}
		});
	}

	/**
	 * 最新の本にタップで画面遷移する処理
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		ImageButton otherOptionButton = (ImageButton) this.findViewById(R.id.latestbook);
		otherOptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//アクティビティ生成のためintent生成
				Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
				// The stored language selects which localized variant of the latest-book
				// registration URL is used; the URL and a localized title travel as the url and
				// title extras.
				String currentLanguageForUrl = UrlUtil.getCurrentLanguageForUrl(mSharedPreferences);
				String latestBookUrl = UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", currentLanguageForUrl);

				intent.putExtra("url", latestBookUrl);
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_latestbook_regist_title));

				startActivityForResult(intent, 0);
				finish();
			}
		});
	}

	/**
	 * ホームボタンにタップで本棚画面に画面遷移する処理
	 */
	private void setTranslationToBookShelfButtonClickEvent() {
		ImageView otherOptionButton = (ImageView) this.findViewById(R.id.home_button);
		otherOptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//アクティビティ生成のためintent生成
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), BookShelfActivity.class);
				// BookShelfActivity is the default target; only when mCalledClassName equals one
				// of these two names is it replaced by the matching list screen.
				if ("BookListActivity".equals(mCalledClassName)) {
					intent.setClass(getApplicationContext(), BookListActivity.class);
				} else if ("HistoryBookListActivity".equals(mCalledClassName)) {
					intent.setClass(getApplicationContext(), HistoryBookListActivity.class);
				}
				// CLEAR_TOP removes any activities above an existing instance of the target in the
				// task.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Result code 1014 is set before finish so that a caller which started this screen
				// for a result receives it with this intent.
				setResult(1014, intent);
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * ID/PASS登録ボタンにタップで画面遷移する処理
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
		ImageButton otherOptionButton = (ImageButton) this.findViewById(R.id.idpass);
		otherOptionButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//アクティビティ生成のためintent生成
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);

				// Same URL lookup as the latest-book button, but with the idpass_regist_url key
				// and BookRegisterTopActivity as the target.
				String currentLanguageForUrl = UrlUtil.getCurrentLanguageForUrl(mSharedPreferences);
				String idPassUrl = UrlUtil.getCurrentLanguageUrl("idpass_regist_url", currentLanguageForUrl);
				intent.putExtra("url", idPassUrl);
				intent.putExtra("title", getResources().getString(R.string.util_outer_label_idpass_regist_title));

				startActivityForResult(intent, 0);

				finish();
			}
		});
	}

	/**
	 * その他メニューにタップで画面遷移する処理
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		// The listener goes on the selected-state image, because the normal button was made
		// INVISIBLE in onCreate and receives no touches.
		ImageView otherOptionSelected = (ImageView) findViewById(R.id.otheroption_selected);
		otherOptionSelected.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//アクティビティ生成のためintent生成
				Intent intent = new Intent(getApplicationContext(), OtherOptionActivity.class);

				String currentLanguageForUrl = UrlUtil.getCurrentLanguageForUrl(mSharedPreferences);
				// The ID/PASS registration URL is handed to OtherOptionActivity as its url extra;
				// no title extra is added here.
				String idPassUrl = UrlUtil.getCurrentLanguageUrl("idpass_regist_url", currentLanguageForUrl);
				intent.putExtra("url", idPassUrl);

				startActivityForResult(intent, 0);

				finish();
			}
		});
	}
}
