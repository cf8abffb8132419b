/*
 * Shows a web book catalogue in a WebView and turns taps on actibook: links into registering a
 * book in the local history database, then offers to open it in the viewer. onCreate sets the
 * header buttons from the passed title, installs the WebView clients and loads the passed URL.
 * shouldOverrideUrlLoading parses the link's query into the m-prefixed fields, moves cached files
 * from an older path, asks the server for the book URL when needed, then downloads and parses
 * ibook.xml and picks a dialog from the book's history state. bookCheckDialog and
 * registHistoryBook later read those same fields, and isChecking blocks a second link tap until a
 * dialog or the direct start resets it. Results of the started screen come back to
 * onActivityResult, which goes through showReadingModeSelectDialog to transitionToViewer.
 */
package com.dalvivo.actibookmain.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.view.CustomWebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * WebViewを使った本一覧のアクティビティ
 */
public class BookRegisterTopActivity extends ActiBookBaseActivity implements BookReloadConfirmable
{
	private static final String				TAG                 = "BookRegisterTopActivity";	// ログ用タグ
	private String							mBookUrl;															// 本のURL
	/**
	 * Filled from the link's bid, uid and gid query parameters; bid is trimmed, uid and gid are
	 * kept as given and may be null.
	 */
	private String							mBookId, mUserID, mUserGroupID;										// 同期プラグイン用パラメータ
	private String							mPassWord;															// パスワード入力制限の場合に利用
	/**
	 * Taken from the link's csid parameter, 1 when it is missing or empty; it keys the Storage
	 * cache directory and selects which authentication server is asked.
	 */
	private int								mBookCsid;															// コンテンツ指定ID

	private Activity						context             = this;												// コンテキストクラス
	private Storage							mStorage;																// ストレージ
	/**
	 * First entry parsed from ibook.xml for the book being registered; bookCheckDialog passes it
	 * to registHistoryBook, which copies its metadata into the history row.
	 */
	private Book							mBook                               = null;								// 本クラス
	private SharedPreferences				mSharedPreferences;													// 共有化設定
	public static final String				EXTRA_URL           = "url";											// 固定値
	public static final String				EXTRA_TITLE         = "title";											// 固定値
	public static final String				EXTRA_SEARCH_WORD   = "searchWord";
	public static final String				EXTRA_PAGE_NO       = "pageNo";											// 固定値
	private static final String				SORT_ORDER_UPDATE   = "contents_sort=update";									// 固定値
	private static final String				SORT_ORDER_TITLE    = "contents_sort=title";										// 固定値
	private static final String				ANDROID_DEVICE      = "1";												// 固定値
	/**
	 * mHistoryTitle and mHistoryUrl keep the title and start URL from onCreate, which the
	 * history-back button reloads; mKey is the device key used to save and parse the cached XML.
	 */
	private String							mTitle, mHistoryUrl, mHistoryTitle, mKey;
	/**
	 * Built from the link by BookUtil.initAuthorString; it is appended after "ibook.xml" in the
	 * download URL and stored in the history row.
	 */
	private String							mAuthorString       = "";												// 著者IDなどを連結して文字列として保持
	private String							mSearchWord         = "";
	/**
	 * Set from the link's pageno parameter and overwritten by the JavaScript bridge after each
	 * page load; history back posts it as the page parameter.
	 */
	private int								mPageNo             = 0;
	private ArrayList<Book>					mBooks;
	/**
	 * True unless the link carries urlprm; it decides whether history entries are matched by id,
	 * password and csid or by book URL.
	 */
	private boolean							mIsContentsBook     = true;
	/**
	 * Set for each tapped link: true when the book has no history entry yet, otherwise the stored
	 * value; it is passed to file saving, parsing and registHistoryBook.
	 */
	private boolean							isDrm;
	private HistoryBookModel				mHistoryBookModel;
	/**
	 * Set when a link check starts; while true, further actibook taps are swallowed without any
	 * action.
	 */
	private boolean							isChecking          = false;
	AppApplication							appApplication;
	protected String						mUrl;
	CustomWebView							mWebView;															// Webviewクラス
	/**
	 * Set to true when the book-info page title arrives and back to false on history back.
	 */
	private boolean							mIsChangeViewPage   = false;
	/**
	 * Title order by default; update order when opened with the latest-books title. History back
	 * appends it to the posted request.
	 */
	private String							mSortOrder          = SORT_ORDER_TITLE;
	/**
	 * Class name passed as the "CalledClass" extra; TranslationToBookShelf uses it to pick the
	 * screen to return to.
	 */
	private String							mCalledClassName;
	/**
	 * History entry kept between result code 1015 and the BookReloadConfirmed callback;
	 * showReadingModeSelectDialog uses it when called with null data.
	 */
	private HistoryBook						mHistoryBookForReloadConfirmed;

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		appApplication = (AppApplication) getApplication();

		// 画面設定(タイトルバーを非表示)
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// レイアウト設定 「bookregist.xml」の設定を読み込む
		setContentView(R.layout.bookregist);

		// Device key used as the key for saving and parsing the cached XML files.
		mKey = AppApplication.deviceKey;

		// 前画面より渡された値を取得、mTitle に設定
		Intent intent = getIntent();
		String url = intent.getStringExtra(EXTRA_URL);
		mTitle = intent.getStringExtra(EXTRA_TITLE);
		// Turns HTML-escaped ampersands back into plain ones before loading, e.g.
		// "list?a=1&amp;b=2" becomes "list?a=1&b=2".
		url = url.replaceAll("&amp;", "&");
		mSearchWord = intent.getStringExtra(EXTRA_SEARCH_WORD);
		mCalledClassName = intent.getStringExtra("CalledClass");

		// A missing search word becomes "" so later string use does not meet null.
		if (mSearchWord == null)
		{
			mSearchWord = "";
		}
		mIsChangeViewPage = false;

		// ホームボタンを未選択状態で表示
		final ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
		homeSelected.setVisibility(View.INVISIBLE);
		final ImageButton homeUnselected = (ImageButton) findViewById(R.id.home_button);
		homeUnselected.setVisibility(View.VISIBLE);

		// Opening with the latest-books title marks that tab as selected, shows the settings
		// button, hides history back and switches the list sort to update order.
		if (mTitle.equals(getString(R.string.util_outer_label_latestbook_regist_title)))
		{
			final ImageView latestbook = (ImageView) findViewById(R.id.latestbook_selected);
			final ImageButton latestbookUnselected = (ImageButton) findViewById(R.id.latestbook);
			latestbookUnselected.setVisibility(View.INVISIBLE);
			latestbook.setVisibility(View.VISIBLE);
			// 設定
			final ImageButton settingButton = (ImageButton) findViewById(R.id.displayconfig_button);
			settingButton.setVisibility(View.VISIBLE);
			// 履歴戻る
			final ImageButton historyBackButton = (ImageButton) findViewById(R.id.historyback);
			historyBackButton.setVisibility(View.GONE);
			// 本の並び順セット
			mSortOrder = SORT_ORDER_UPDATE;

		}
		// Opening with the ID/password title marks that tab as selected and hides history back.
		if (mTitle.equals(getString(R.string.util_outer_label_idpass_regist_title)))
		{
			final ImageView idpassSelected = (ImageView) findViewById(R.id.idpass_selected);
			final ImageButton idpassUnselected = (ImageButton) findViewById(R.id.idpass);
			idpassUnselected.setVisibility(View.INVISIBLE);
			idpassSelected.setVisibility(View.VISIBLE);
			// 履歴戻る
			final ImageButton historyBackButton = (ImageButton) findViewById(R.id.historyback);
			historyBackButton.setVisibility(View.GONE);
		}

		// Realigns the title now that button visibility has been set.
		changeTitleLayout();

		// WebViewClientクラスを指定 -> レイアウトからWebViewを取得
		mWebView = (CustomWebView) findViewById(R.id.webview);
		// WebViewに対する各種設定
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setJavaScriptEnabled(true); // JavaScript有効化
		// Exposes JavaScriptBridge to page scripts as "bridge", so the javascript: URL run in
		// onPageFinished can call savePageNo.
		mWebView.addJavascriptInterface(new JavaScriptBridge(), "bridge"); // JavaScriptインタフェースを設定
		mWebView.setScrollBarStyle(0); // スクロールバーを重ねて表示
		mWebView.setWebViewClient(new WebViewClient()
		{
			// 遷移処理
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				// The host of the latest-books URL for the current language is the reference host;
				// links to any other host are treated as external.
				String desiredLang = UrlUtil.getCurrentLanguageForUrl(mSharedPreferences);
				String desiredUrl = UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", desiredLang);

				// 登録画面を閉じる
				if (url.equals("actibook:///return_add_book"))
				{
					// The page's close link ends this screen without any result.
					finish();
					return (true);
				}

				// mailtoまたはtelの場合は、読み込まずにIntentにより別アプリ（メーラーなど）を起動させる
				if (url.startsWith("mailto:") || url.startsWith("tel:")
						|| url.startsWith("actibook:") || !Uri.parse(desiredUrl).getHost().equals(Uri.parse(url).getHost()))
				{
					// Only actibook links while online enter the registration flow; mailto, tel,
					// other-host links and offline actibook taps go to the external branch below.
					if (NetworkUtil.isConnected(context) && (url.startsWith("actibook:")))
					{
						// 連打による二重処理を防止
						if (!isChecking)
						{
							isChecking = true;

							// When urlprm is present the link names the book URL directly, so the
							// book is a URL book rather than a contents book that must be
							// authenticated by id.
							mBookUrl = UrlUtil.decodeUrl(Uri.parse(url).getQueryParameter("urlprm"));
							mIsContentsBook = true;

							if (mBookUrl != null)
							{
								mIsContentsBook = false;
							}

							Uri uri = Uri.parse(Uri.parse(url).toString().replace(Uri.parse(url).getScheme() + ":///", "http://?"));
							mBookId = uri.getQueryParameter("bid").toString().trim();

							final String csid = uri.getQueryParameter("csid");
							if (csid == null || "".equals(csid))
							{
								mBookCsid = 1;
							}
							else
							{
								mBookCsid = Integer.valueOf(csid);
							}
							// pwd is required here and trimmed; it is part of the history match
							// and of the server check.
							mPassWord = uri.getQueryParameter("pwd").toString().trim();
							mUserID = uri.getQueryParameter("uid");
							mUserGroupID = uri.getQueryParameter("gid");

							// Page and search word are reset for each link and only replaced when
							// present; a non-numeric pageno leaves the page at 0.
							mPageNo = 0;
							mSearchWord = "";
							if (uri.getQueryParameter("pageno") != null)
							{
								try
								{
									mPageNo = Integer.valueOf(uri.getQueryParameter("pageno"));
								}
								catch (final NumberFormatException e)
								{
									e.printStackTrace();
								}
							}
							if (uri.getQueryParameter("keyword") != null)
							{
								mSearchWord = Uri.decode(uri.getQueryParameter("keyword"));
							}

							mAuthorString = BookUtil.initAuthorString(uri);

							// Storage points at the cache directory for this id and csid; the path
							// helpers below read from it.
							mStorage = new Storage(context, mBookId, mBookCsid);

							final HistoryBookModel model = HistoryBookModel.getInstance(context);

							final ArrayList<HistoryBook> hb = model.getHistoryBooks(); // すべての履歴の本

							// URL指定の本が履歴に存在したかどうか
							boolean historyBookFlg = false;

							// && binds tighter than ||, so an entry matches either as a contents
							// book with the same id, password and csid, or as a URL book with the
							// same book URL.
							for (int i = 0; i < hb.size(); i++)
							{

								if (mIsContentsBook && hb.get(i).getId().equals(mBookId) && hb.get(i).getPassword().equals(mPassWord)
										&& hb.get(i).getCsid() == mBookCsid
										|| !mIsContentsBook && hb.get(i).getBookUrl().equals(mBookUrl))
								{
									// Only a URL-book match adopts the stored id and sets
									// historyBookFlg; contents books still go through the server
									// check below.
									if (!mIsContentsBook)
									{
										mBookId = hb.get(i).getId();
										mStorage = new Storage(context, mBookId, mBookCsid);
										historyBookFlg = true;
									}

									// 現在のパスに無く旧パスにのみファイルが存在する場合は移行する
									if (!FileCache.isExists(getBookFilePath())
											&& FileCache.isExists(getBookFilePathRetry(hb.get(i).getId(), hb.get(i).getCsid())))
									{

										// A book not on the shelf has the eight fixed metadata
										// files copied from the old directory into the new one,
										// after which the old directory is deleted; a shelved book
										// instead flips the is_sd_card preference.
										if (!hb.get(i).isInBookShelf())
										{
											String srcPath = mStorage.getCacheDirRetry(hb.get(i).getId(), hb.get(i).getCsid());
											String dstPath = mStorage.getCacheDir();
											String[] fileNames = new String[]
													{ "cover.jpg", "cover2.jpg", "ibook.xml", "ibook_hd.xml", "pagelink.xml", "icontent.xml",
															"pages.xml", "filelist.xml" };

											for (int idx = 0; idx < fileNames.length; idx++)
											{
												FileCache.copyFile(srcPath + "/" + fileNames[idx], dstPath + "/" + fileNames[idx],
														DeviceUtil.getDeviceId(context), hb.get(i).isDrm());
											}

											FileUtil.deleteFile(new File(srcPath));
										}
										else
										{
											Boolean isSdCard = mSharedPreferences.getBoolean("is_sd_card", false);
											mSharedPreferences.edit().putBoolean("is_sd_card", !isSdCard).commit();
										}

										// After migration, Storage is pointed at the matched
										// history entry's id and csid.
										mStorage = new Storage(context, hb.get(i).getId(), hb.get(i).getCsid());
									}
								}
							}

							// A URL book with no history entry gets a fresh id from the model, and
							// any stale cache under that id is cleared before use.
							if (!mIsContentsBook && !historyBookFlg)
							{
								mBookId = model.getNewUrlDirectBookId();
								BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
								mStorage = new Storage(context, mBookId, mBookCsid);
							}

							// The intent keeps the original link as its data and carries the
							// parsed fields as extras; it is started only from a dialog or from
							// the reload branch below.
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.putExtra("book_id", mBookId);
							intent.putExtra("book_pass", mPassWord);
							intent.putExtra("book_csid", mBookCsid);
							intent.putExtra("userID", mUserID);
							intent.putExtra("groupID", mUserGroupID);
							intent.putExtra("author_string", mAuthorString); // 著者文字列"z=..&t=..&u=..&userid=..&g=..のように返す"
							intent.putExtra("page_no", mPageNo);
							intent.putExtra("search_keyword", mSearchWord);
							intent.putExtra("is_contents_book", true);

							// Null means the book has no history entry yet; that case gets DRM
							// handling, a cache wipe and registration.
							final HistoryBook queryBook = model.getHistoryBookByBookId(mBookId, mBookCsid);
							// Each contents book, and a URL book without history, is checked with
							// the server, which returns the book's URL.
							if (!historyBookFlg)
							{
								String contentsResult;
								try
								{

									String serverUrl;
									// csid selects the authentication host; any value other than
									// 2, 3 or 4 uses the same host as 1.
									switch (mBookCsid)
									{
										case 1:
											serverUrl = "https://www.ebook-service.example/api/authentication";
											break;
										case 2:
											serverUrl = "https://tw.ebook-service.example/api/authentication";
											break;
										case 3:
											serverUrl = "https://en.ebook-service.example/api/authentication";
											break;
										case 4:
											serverUrl = "https://cn.ebook-service.example/api/authentication";
											break;
										default:
											serverUrl = "https://www.ebook-service.example/api/authentication";
											break;
									}

									contentsResult = BookClient.checkContentsResult(mBookId, mPassWord, ANDROID_DEVICE,
											serverUrl);

								}
								catch (final IOException e)
								{
									// When the server cannot be reached, a book already on the
									// shelf is still offered using its stored URL; otherwise the
									// offline alert closes the screen.
									if (queryBook != null && queryBook.isInBookShelf())
									{
										intent.putExtra("book_url", queryBook.getBookUrl());
										bookAddedDialog(intent);
									}
									else
									{
										showOfflineAlert();
									}
									return (true);

								}

								// A null or "0" reply means the book cannot be registered, so the
								// general alert is shown and the flow stops.
								if (contentsResult == null || contentsResult.equals("0"))
								{
									showAlertDialog();
									return (true);
								}

								mBookUrl = contentsResult;
								DebugUtil.i(TAG, "bookUrl : " + mBookUrl);
								intent.putExtra("book_url", mBookUrl);
							}

							// 未登録の本はDRMとして扱う
							isDrm = queryBook == null ? true : queryBook.isDrm();

							// An unregistered book starts with an empty cache so no leftover files
							// are parsed.
							if (queryBook == null)
							{
								BookUtil.deleteCacheFileOfBook(context, mStorage, mBookId, mBookCsid);
							}

							// Offline, the default result reports no reload, so the branch choice
							// below falls through to the shelf checks.
							BookReloadResult reloadResult = new BookReloadResult();
							try
							{

								// The book is reloaded only while connected; offline, the cached
								// ibook.xml is used as is.
								if (NetworkUtil.isConnected(context))
								{
									reloadResult = BookUtil.reloadBook(
											context, mStorage, mBookUrl, mBookId, mBookCsid, mAuthorString,
											getBookFilePath(), mKey);
								}

								// The download URL is the book URL plus "ibook.xml" plus the
								// author string; a false return means no usable file, shown as
								// file-not-found.
								if (!FileCache.saveXMLFile(getBookFilePath(), mBookUrl + "ibook.xml" + mAuthorString, mKey, isDrm))
								{
									showFileNotFoundDialog();
									return (true);
								}

							}
							catch (final Exception e)
							{
								e.printStackTrace();
								showAlertDialog();
								DebugUtil.i(TAG, "BookRegisterTopActivity 1 showAlertDialog......");
								return (true);
							}

							// The parser gets the book URL as its base; the first parsed entry
							// describes the book itself.
							final BookXMLParser parser = new BookXMLParser(mBookUrl);
							mBooks = parser.parse(getBookFilePath(), mKey, isDrm);

							// The parsed list is kept in the application-wide map under the book
							// id.
							appApplication.getBookListMap().put(mBookId, mBooks);

							mBook = mBooks.get(0);

							// An empty total page count is treated as an unreadable book.
							if ("".equals(mBook.getTotal()))
							{
								showFileNotFoundDialog();
								return (true);
							}

							// A known book without download mode can only be read online, so being
							// offline ends the flow here.
							if (queryBook != null && !queryBook.isHavingDownloadMode() && !NetworkUtil.isConnected(context))
							{
								showOfflineAlert();

								return (true);
							}

							// Branch order: a new book is registered with code 1009; a reloaded
							// sample gets the added dialog with 1023; reloaded contents start at
							// once with 1015; a known book not on the shelf copies its spread flag
							// and is registered with 1009; a shelved book gets 1010.
							if (queryBook == null)
							{

								// 統計情報
								if (mIsContentsBook)
								{
									// The registration count is sent only for contents books, not
									// URL books.
									BookRegisterActivity.registBookCount(mBookId, mBookCsid, mPassWord);
								}

								intent.putExtra("result_status_code", 1009);
								bookCheckDialog(intent);
							}
							else if (reloadResult.isSampleBookReloaded())
							{

								intent.putExtra("result_status_code", 1023);
								bookAddedDialog(intent);
							}
							else if (reloadResult.isContentsReloaded())
							{

								intent.putExtra("result_status_code", 1015);
								// No dialog follows on this path, so the flag is reset here before
								// the screen starts.
								isChecking = false;
								startActivityForResult(intent, 0);
							}
							else
							{

								if (!queryBook.isInBookShelf())
								{
									mBook.setSpread(queryBook.isSpread());

									// 統計情報
									if (mIsContentsBook)
									{
										BookRegisterActivity.registBookCount(mBookId, mBookCsid, mPassWord);
									}
									intent.putExtra("result_status_code", 1009);
									bookCheckDialog(intent);
								}
								else
								{
									intent.putExtra("result_status_code", 1010);
									bookAddedDialog(intent);
								}
							}
						}
						// Actibook links are always consumed, even when a check is already running
						// and nothing is done.
						return (true);
					}
					// actibookスキーム以外の外部URLの処理
					else
					{
						// While online, mailto, tel and other-host links go to whatever app
						// handles them; offline, the alert is shown and the page is blanked.
						if (NetworkUtil.isConnected(context) && (url.startsWith("mailto:") || url.startsWith("tel:")
								|| !Uri.parse(desiredUrl).getHost().equals(Uri.parse(url).getHost())))
						{
							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							try {
								startActivityForResult(intent, 0);
							} catch (ActivityNotFoundException e) {
								// No app handles this scheme; the link is ignored.
							}
						}
						else if (!NetworkUtil.isConnected(context))
						{
							showOfflineAlert();
							view.loadUrl("about:blank");
						}
					}
					return (true);
				}
				else
				{
					// Same-host links are also consumed, so the WebView does not load them.
					return (true);
				}
			}

			// ページ読み込み完了後の処理
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// webViewよりページ番号を取得し、mPageNoにセット
				mWebView.loadUrl("javascript:bridge.savePageNo(document.frmContents.page.value);");
			}
		});

		mWebView.setFocusable(true);
		mWebView.setFocusableInTouchMode(true);
		// Plugins are enabled for the catalogue pages.
		mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.setWebChromeClient(new WebChromeClient()
		{
			// タイトル受信時
			@Override
			public void onReceivedTitle(WebView view, String title)
			{
				// Losing the network by the time a title arrives blanks the page and shows the
				// offline alert, which closes the screen.
				if (!NetworkUtil.isConnected(context))
				{
					view.loadUrl("about:blank");
					showOfflineAlert();
					return;
				}

				mUrl = view.getUrl();

				// タイトル表示のセット
				final TextView titleView = (TextView) findViewById(R.id.title);

				// Reaching the book-info page for the current language switches the header to info
				// mode: history back is shown and settings hidden.
				if (mUrl != null && mUrl.equals(UrlUtil.getCurrentLanguageUrl("bookinfo_url",
						UrlUtil.getCurrentLanguageForUrl(mSharedPreferences))))
				{

					mIsChangeViewPage = true;

					titleView.setText(getString(R.string.outer_label_bookinfo_title));

					// 履歴戻るを表示
					final ImageButton historyBackButton = (ImageButton) findViewById(R.id.historyback);
					historyBackButton.setVisibility(View.VISIBLE);

					// 設定を非表示
					final ImageButton settingButton = (ImageButton) findViewById(R.id.displayconfig_button);
					settingButton.setVisibility(View.GONE);

				}

				// Called for every title, so the title position follows the current button
				// visibility.
				changeTitleLayout();
				super.onReceivedTitle(view, title);
			}
		});

		// ネットワーク状態確認
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the start page is replaced by about:blank after the alert.
		if (cm == null || cm.getActiveNetworkInfo() == null)
		{
			// ネットワーク接続不能の場合はオフラインメッセージを表示
			showOfflineAlert();
			url = "about:blank";
		}
		// URLを読み込む
		mWebView.loadUrl(url);
		// The start title and URL are kept for history back; the URL may be about:blank when
		// starting offline.
		mHistoryTitle = mTitle;

		mHistoryUrl = url;
		mWebView.getSettings().setBuiltInZoomControls(true); // ズーム可能
		// Wires the header buttons; each handler looks its view up again by id.
		setTranslationToBookShelfButtonClickEvent();
		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		setHistoryBackButtonClickEvent();
		final TextView textView = (TextView) findViewById(R.id.title);
		textView.setText(mTitle);

	}

	/**
	 * OK resets isChecking, returns result code 1013 to the caller and finishes this screen; an
	 * outside touch does not dismiss it.
	 */
	public void showOfflineAlert()
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setMessage(R.string.util_outer_alert_addbook_at_offline);
		alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				isChecking = false;
				dialog.dismiss();
				setResult(1013);
				finish();
			}
		});

		final AlertDialog alertDialog = alert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Preferences and the history model are loaded here, and the WebView callbacks and click
		// handlers that read them depend on it.
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mHistoryBookModel = HistoryBookModel.getInstance(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// WebView JavaScript timers are paused here and resumed in onResume; a finishing screen
		// also blanks its page.
		mWebView.pauseTimers();
		if (isFinishing())
		{
			mWebView.loadUrl("about:blank");
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mWebView.resumeTimers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every startActivityForResult call in this screen uses request code 0, so all of their
		// results arrive here.
		if (requestCode == 0)
		{
			// Result 1009 asks whether to read the book now; yes continues to the reading-mode
			// choice using the returned extras.
			if (resultCode == 1009)
			{
				// 登録後,読み込むか確認ダイアログ表示処理
				final AlertDialog.Builder configChangeDialog = new AlertDialog.Builder(this);
				configChangeDialog.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));
				configChangeDialog.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showReadingModeSelectDialog(data);

					}
				});
				configChangeDialog.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
					}
				});
				final AlertDialog alertDialog = configChangeDialog.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else if (resultCode == 1010)
			{
				// Result 1010 asks the same for a book that was already added; no does nothing.
				final AlertDialog.Builder configChangeDialog = new AlertDialog.Builder(this);
				configChangeDialog.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
				configChangeDialog.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showReadingModeSelectDialog(data);
					}
				});
				configChangeDialog.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{

					}
				});
				final AlertDialog alertDialog = configChangeDialog.create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.show();
			}
			else if (resultCode == 1015)
			{
				// Result 1015 looks up the returned book, keeps it, and asks whether to reload;
				// BookReloadConfirmed continues from the kept book.
				final String bookId = data.getStringExtra("book_id");
				final int csid = data.getIntExtra("book_csid", 1);
				mHistoryBookForReloadConfirmed = HistoryBookModel.getInstance(this).getHistoryBookByBookId(bookId, csid);
				BookUtil.showReloadConfirmDialog(this, this);
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * 履歴戻るボタンのイベント実装
	 */
	private void setHistoryBackButtonClickEvent()
	{
		// 任意のボタンを用意し、それを押したら戻る
		final ImageButton backButton = (ImageButton) findViewById(R.id.historyback);
		// Acts only when the WebView has history. The latest-books list is re-posted with its
		// query plus sort order and page, e.g. "lang=ja" becomes
		// "lang=ja&contents_sort=update&page=3"; other lists reload the start URL.
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (mWebView.canGoBack())
				{

					if (mHistoryTitle.equals(getString(R.string.util_outer_label_latestbook_regist_title)))
					{
						// 並び順とページ番号を付けて一覧を再表示
						String request = Uri.parse(mHistoryUrl).getQuery();
						request += "&" + mSortOrder;
						request += "&page=" + mPageNo;
						mWebView.postUrl(mHistoryUrl, request.getBytes());
						mIsChangeViewPage = false;
						// 履歴戻る
						final ImageButton historyBackButton = (ImageButton) findViewById(R.id.historyback);
						historyBackButton.setVisibility(View.GONE);
						// 設定
						final ImageButton settingButton = (ImageButton) findViewById(R.id.displayconfig_button);
						settingButton.setVisibility(View.VISIBLE);

					}
					else
					{
						mWebView.loadUrl(mHistoryUrl);

					}
					// タイトル変更
					final TextView textView = (TextView) findViewById(R.id.title);
					textView.setText(mTitle);
					changeTitleLayout();
				}
			}
		});
	}

	/**
	 * 本棚ボタンクリック時の実装
	 */
	private void setTranslationToBookShelfButtonClickEvent()
	{
		// 任意のボタンを用意し、それを押したら遷移
		final ImageView homeButton = (ImageView) findViewById(R.id.home_button);
		homeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the same path as the Back key.
				TranslationToBookShelf();
			}
		});
	}

	/**
	 * 最新の本のボタンクリック時の実装
	 */
	private void setTranslationToLatestBookListButtonClickEvent()
	{
		// 任意のボタンを用意し、それを押したら遷移
		final ImageButton latestbookButton = (ImageButton) findViewById(R.id.latestbook);
		latestbookButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Opens the latest-books screen for the current language, passes on the caller
				// name, and closes this one with no animation.
				final Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
				intent.putExtra(EXTRA_URL,
						UrlUtil.getCurrentLanguageUrl("latestbook_regist_url",
								UrlUtil.getCurrentLanguageForUrl(mSharedPreferences)));
				intent.putExtra("CalledClass", mCalledClassName);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * 他の本ボタンクリック時の実装
	 */
	private void setTranslationToOtherOptionListButtonClickEvent()
	{
		// 任意のボタンを用意し、それを押したら遷移
		final ImageButton otherOptionButton = (ImageButton) findViewById(R.id.otheroption);
		otherOptionButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

				// Opens the other-options screen and closes this one with no animation.
				final Intent intent = new Intent(getApplicationContext(), OtherOptionActivity.class);
				startActivityForResult(intent, 0);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}

	/**
	 * SingleBook選択時のダイアログ
	 */
	private void showReadingModeSelectDialog(Intent data)
	{
		// With data, the book is looked up from the returned id and csid (csid defaults to 1);
		// with null, called after reload confirmation, the kept book is reused.
		if (data != null)
		{
			final HistoryBookModel model = HistoryBookModel.getInstance(this);
			final String bookId = data.getStringExtra("book_id");
			final int csid = data.getIntExtra("book_csid", 1);
			mHistoryBookForReloadConfirmed = model.getHistoryBookByBookId(bookId, csid);
		}
		// The file-path helper reads from mStorage, so it must point at this book before parsing.
		mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());
		final String xmlUrl = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml"
				+ mHistoryBookForReloadConfirmed.getAuthorString();

		final BookXMLParser parser = new BookXMLParser(xmlUrl);
		final ArrayList<Book> result = parser.parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()), mKey,
				mHistoryBookForReloadConfirmed.isDrm());
		final Book mBook = result.get(0);
		// Books flagged as having no cache take the noCache path; all others take
		// downloadModeSelected.
		if (mBook.getIsHavingNoCache())
		{
			noCache(mBook);
		}
		else
		{
			downloadModeSelected(mBook);
		}
	}

	// HavingNoCacheがtrueの本のクリック分岐
	public void noCache(Book book)
	{
		// Stamps the read time and read flag, fills the row from the parsed book with the third
		// argument false, saves it, then shows the online dialog or opens the viewer.
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);

		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode())
		{
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		}
		else
		{
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	// 通常の本のクリック分岐
	public void downloadModeSelected(Book book)
	{
		// Same as noCache except the third setHistoryBookData argument is true.
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);

		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode())
		{
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		}
		else
		{
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	/**
	 * 本棚に遷移する
	 */
	private void TranslationToBookShelf()
	{
		// Defaults to the bookshelf; a caller name of BookListActivity or HistoryBookListActivity
		// returns there instead. Result code 1014 is set before this screen finishes.
		final Intent intent = new Intent();
		intent.setClass(getApplicationContext(), BookShelfActivity.class);

		if ("BookListActivity".equals(mCalledClassName))
		{
			intent.setClass(getApplicationContext(), BookListActivity.class);
		}
		else if ("HistoryBookListActivity".equals(mCalledClassName))
		{
			intent.setClass(getApplicationContext(), HistoryBookListActivity.class);
		}

		setResult(1014, intent);
		startActivity(intent);
		finish();
		overridePendingTransition(0, 0);
	}

	// ビューアに遷移します。
	private void transitionToViewer(HistoryBook book)
	{
		// is_rich defaults to true and selects turn style 1, otherwise 2; download mode selects
		// view mode 3, otherwise 5.
		final boolean isRich = mSharedPreferences.getBoolean("is_rich", true);
		final Viewer viewer = new Viewer(this);

		// The cache path handed to the viewer comes from this Storage, so it is rebuilt for the
		// book first.
		mStorage = new Storage(this, book.getId(), book.getCsid());

		// ページめくり方式の設定
		if (isRich)
		{
			viewer.setTurnStyle(1);
		}
		else
		{
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(book.getBookUrl());
		viewer.setUserID(book.getUserID());
		viewer.setUserGroupID(book.getUserGroupID());
		viewer.setBookId(book.getId());
		viewer.setBookCsid(book.getCsid());
		viewer.setAuthorString(book.getAuthorString());
		viewer.setIsDrm(book.isDrm());

		viewer.setDownloadCompleted(book.getIsDownloadCompleted());

		viewer.setBookPath(mStorage.getCacheDir());

		// 表示モードの設定(ダウンロード/オンライン)
		if (book.isHavingDownloadMode())
		{
			viewer.setViewMode(3);
		}
		else
		{
			viewer.setViewMode(5);
		}

		viewer.setDownloadProcessListener(DownloadHelper.class.getName());

		viewer.setIsSpread(book.isSpread());
		// The status bar height is recorded before the viewer starts.
		AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
		// 本棚に追加（履歴本）
		if (!book.isInBookShelf())
		{
			// The book is put on the shelf and in the history list before the viewer starts, each
			// saved only when it changes.
			book.setIsInBookShelf(true);
			mHistoryBookModel.updateHistoryBook(book);
		}
		if (!book.isInHistoryList())
		{
			book.setIsInHistoryList(true);
			mHistoryBookModel.updateHistoryBook(book);
		}
		try
		{
			// A Viewer_Exception is reported as file-not-found.
			viewer.start();
		}
		catch (final Viewer_Exception e)
		{
			e.printStackTrace();
			showFileNotFoundDialog();
		}
	}

	/**
	 * 履歴状況により、タイトル位置を変更する
	 */
	private void changeTitleLayout()
	{
		// Either visible header button puts the title to the right of the button row at its own
		// size; otherwise the title fills the header and is centred vertically.
		final ImageButton historyBack = (ImageButton) findViewById(R.id.historyback);
		// 設定
		final ImageButton setting = (ImageButton) findViewById(R.id.displayconfig_button);

		if ((historyBack != null && historyBack.getVisibility() == View.VISIBLE)
				|| (setting != null && setting.getVisibility() == View.VISIBLE))
		{
			final LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.linearLayout1);

			final TextView titleText = (TextView) findViewById(R.id.title);
			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
					android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParam.addRule(RelativeLayout.RIGHT_OF, buttonLayout.getId());
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			titleText.setLayoutParams(layoutParam);
		}
		else
		{
			final TextView titleText = (TextView) findViewById(R.id.title);
			if (titleText == null)
				return;

			final RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT,
					android.widget.RelativeLayout.LayoutParams.MATCH_PARENT);
			layoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
			titleText.setLayoutParams(layoutParam);
		}
	}

	/**
	 * ブックファイルパスを取得する
	 */
	private final String getBookFilePath(String bookId)
	{
		// The path comes from mStorage only, so callers point mStorage at the book first.
		return (mStorage.getCachePath("ibook.xml"));
	}

	@Override
	public void BookReloadConfirmed()
	{
		// Called after the reload confirmation; null data makes the dialog use the kept history
		// entry.
		showReadingModeSelectDialog(null);

	}

	/**
	 * クリック時にネットにつながれていた時に作動するダイアログ。
	 */
	public void showAfterOnclickOnlineDialog(final HistoryBook book)
	{
		// Shown only while connected; offline, nothing is shown and the viewer is not opened.
		if (NetworkUtil.isConnected(getApplicationContext()))
		{
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					transitionToViewer(book);
				}
			});
			final AlertDialog alertDialog = alert.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	// 各種アラートダイアログ
	private void showAlertDialog()
	{
		// OK or the Back key resets isChecking so another link can be tapped; the key listener
		// consumes every key.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.outer_alert_book_alert_dialog_title));
		alert.setMessage(getString(R.string.outer_alert_book_alert_dialog_message));
		alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				isChecking = false;
				dialog.dismiss();
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					isChecking = false;
					dialog.dismiss();
				}
				return true;
			}
		});
		final AlertDialog alertDialog = alert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	private void showFileNotFoundDialog()
	{
		// Same reset rules as the general alert, with the request-failed texts.
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		alert.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
		alert.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				isChecking = false;
				dialog.dismiss();
			}
		});
		alert.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					isChecking = false;
					dialog.dismiss();
				}
				return true;
			}
		});
		final AlertDialog alertDialog = alert.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * ブックファイルパスを取得する
	 */
	private final String getBookFilePath()
	{
		return (mStorage.getCachePath("ibook.xml"));
	}

	/**
	 * 本を履歴に登録する
	 */
	public void registHistoryBook(String bookId, int bookCsid, String bookPassWord, String userId,
			String groupId, String url, Book book, Boolean isActibookDirect)
	{
		// Builds a new history row from the ids, URL and parsed book; the author string and DRM
		// flag come from the fields mAuthorString and isDrm.
		final HistoryBookModel model = HistoryBookModel.getInstance(this);
		final HistoryBook hb = new HistoryBook();

		hb.setId(bookId);
		hb.setCsid(bookCsid);
		hb.setPassword(bookPassWord);
		hb.setUserID(userId);
		hb.setUserGroupID(groupId);
		hb.setBookUrl(url);
		hb.setAuthorString(mAuthorString);

		hb.setAuthVersion(book.getAuthVersion());

		hb.setName(book.getName());
		hb.setTitle(book.getTitle());
		hb.setTotal(book.getTotal());
		hb.setToright(book.getToRight());
		hb.setCover(book.getCover());
		// A missing width or height is stored as "".
		if (book.getW() == null)
		{
			hb.setW("");
		}
		else
		{
			hb.setW(book.getW().toString());
		}
		if (book.getH() == null)
		{
			hb.setH("");
		}
		else
		{
			hb.setH(book.getH().toString());
		}
		hb.setDivW(book.getDivW());
		hb.setDivH(book.getDivH());
		hb.setXmlkey(book.getXmlkey());
		hb.setIsDrm(isDrm);
		hb.setBookMusicFileName(book.getBookMusicFileName());
		hb.setZooms(book.getZooms());
		hb.setParsingDiv(book.getIsParsingDiv());
		hb.setParsingStep(book.getIsParsingStep());
		hb.setParsedError(book.getIsParsedError());
		hb.setBookXMLParsedLocalOnly(book.getIsBookXMLParsedLocalOnly());
		hb.setHavingCover(book.getIsHavingCover());
		hb.setToLeft(book.getIsToLeft());
		hb.setHavingDownloadMode(book.getIsHavingDownloadMode());
		hb.setHavingNoCache(book.getIsHavingNoCache());
		// A row added from the list starts unread, on the shelf, outside the history list, and
		// stamped with the current time.
		hb.setReaded(false); // 未読本
		hb.setBookGroupId(findBookShelfNoToAddBook(model));
		hb.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		// 一覧新規登録の場合本棚に追加
		hb.setIsInBookShelf(true);
		// 一覧新規登録の場合、履歴には追加しない
		hb.setIsInHistoryList(false);
		hb.setSpread(book.getIsSpread());
		try
		{
			// A failed insert or update is only printed; the dialog flow goes on.
			model.insertOrUpdateHistoryBook(hb);
		}
		catch (final Exception e)
		{
			e.printStackTrace();
		}
	}

	// 書籍をどの本棚に登録するかを決定し、そのIDを返す
	public int findBookShelfNoToAddBook(HistoryBookModel model)
	{
		// Returns the first of shelves 0 to 2 holding fewer than 60 books, or -1 when all are
		// full; e.g. sizes 60, 12, 0 give 1.
		int id = -1;
		for (int i = 0; i < 3; i++)
		{
			final ArrayList<HistoryBook> books = model.getHistoryBooksInBookShelf(i);
			if (books.size() < 60)
			{
				id = i; // 追加先の本棚id
				break;
			}
		}
		return id;
	}

	/**
	 *
	 * registと共にアラートダイアログ呼び出し
	 *
	 */
	public void bookCheckDialog(final Intent i)
	{
		// 履歴に本を追加
		registHistoryBook(mBookId, mBookCsid, mPassWord, mUserID, mUserGroupID, mBookUrl, mBook, null);

		// The book is already registered before this dialog shows, so answering no still leaves it
		// on the shelf; yes starts the intent and resets isChecking.
		final AlertDialog.Builder configChangeDialog = new AlertDialog.Builder(context);
		configChangeDialog.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));
		configChangeDialog.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivityForResult(i, 0);
				isChecking = false;
			}
		});
		configChangeDialog.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				isChecking = false;
			}
		});
		configChangeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					isChecking = false;
				}
				return true;
			}
		});
		final AlertDialog alertDialog = configChangeDialog.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * 登録済みの本の場合のアラートダイアログ呼び出し
	 */
	public void bookAddedDialog(final Intent i)
	{
		// No registration happens here; yes starts the intent, and no or Back only resets
		// isChecking.
		final AlertDialog.Builder configChangeDialog = new AlertDialog.Builder(context);
		configChangeDialog.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
		configChangeDialog.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				startActivityForResult(i, 0);
				isChecking = false;
			}
		});
		configChangeDialog.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				isChecking = false;
			}
		});
		configChangeDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					dialog.dismiss();
					isChecking = false;
				}
				return true;
			}
		});
		final AlertDialog alertDialog = configChangeDialog.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * 旧パスのブックファイルパスを取得する
	 */
	private final String getBookFilePathRetry(String retryBookId, int csid)
	{
		// Path of ibook.xml under the old directory layout for the given id and csid.
		return (mStorage.getCachePathRetry(retryBookId, csid, "ibook.xml"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back goes to the return screen and then also reaches the default key handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			TranslationToBookShelf();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * WebViewからページ番号を受け取るブリッジ
	 */
	final class JavaScriptBridge
	{
		/**
		 * JavaScriptBridgeコンストラクタ
		 */
		public JavaScriptBridge()
		{
		}

		/**
		 *
		 * @param pageNoStr
		 *            String
		 */
		public void savePageNo(String pageNoStr)
		{
			// Parses the page number read from the page's form field in onPageFinished.
			mPageNo = Integer.valueOf(pageNoStr);
		}
	}
}
