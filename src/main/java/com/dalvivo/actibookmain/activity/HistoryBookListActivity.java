/*
 * Shows the device's reading history as a list and opens a tapped book in the viewer. A tap goes
 * through ClickEvent to onBookImageClicked, which checks books outside the fixed ID prefix with a
 * regional server and may move the book onto the bookshelf. It then calls choseViewingBook, which
 * makes sure ibook.xml is cached and reloads the book on a background thread. From there the book
 * goes to the reading-mode choice (noCache or downloadModeSelected) or to transitionToViewer.
 * mStorage is rebuilt for each tapped book, and every get*FilePath helper resolves against it, so
 * it must be set before those helpers are called. mHistoryBookForReloadConfirmed must hold the
 * pending book before showReadingModeSelectDialog runs. The static mShowOrder, mHandler and
 * mListView are shared by every instance of the screen.
 */
package com.dalvivo.actibookmain.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.dalvivo.actibook.activity.ActiBookListBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.client.BookClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.BookmarkModel;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.service.asynctask.SystemFileDownloadTask;
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.entity.BookBean;
import com.dalvivo.actibookmain.view.HistoryBookListAdapter;
import com.dalvivo.actibookmain.view.HistoryBookListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * 履歴本リスト画面
 */
public class HistoryBookListActivity extends ActiBookListBaseActivity implements SystemFileDownloadable, BookReloadConfirmable {

	/**
	 * Passed as the "CalledClass" extra to every screen this one starts, so those screens can tell
	 * where they were opened from.
	 */
	public static final String CLASS_NAME                    = "HistoryBookListActivity";

	/**
	 * Sent as the device argument of BookClient.checkContentsResult.
	 */
	private static final String ANDROID_DEVICE = "1";

	/**
	 * Static, so it is shared by all instances. Each dialog and each layout switch that starts
	 * from a background thread is posted through it.
	 */
	private static Handler mHandler = new Handler();
	private Storage mStorage;
	private SharedPreferences sharedPreferences;
	/**
	 * Both statics are public. onDestroy clears mListView only while it still points at this
	 * activity's list.
	 */
	public static ScrollView mScrollView = null;
	public static HistoryBookListView mListView = null;
	private HistoryBookModel mHistoryBookModel;
	private HistoryBookListAdapter mAdapter;
	private ArrayList<HistoryBook> mHistoryBooks;
	private BookmarkModel mBookmarkModel;
	/**
	 * Read from the "book_group_id" extra, defaulting to 0, and forwarded to BookShelfActivity
	 * when edit mode is chosen.
	 */
	private int mBookGroupId;

	/**
	 * Static, so the chosen order survives this activity being finished and started again within
	 * the process. onStart reads it to decide which sort buttons look selected.
	 */
	private static ShowOrder mShowOrder = ShowOrder.DecendingDate;

	/**
	 * Volatile because onStop and choseViewingBook write it on the calling thread, while the final
	 * posted step of the reload reads it. When onStop clears it, that step only hides the stand-by
	 * image.
	 */
	private static volatile boolean mIsThreadRunning = false;
	private String mBookId;
	private AppApplication appApplication;

	/**
	 * Copied from AppApplication.deviceKey in onCreate. It is passed as the key to every XML save
	 * and parse done here.
	 */
	String mKey;
	/** Webview上で検索ワード文字列 */
	private String mSearchWordOnWeb = "";
	/**
	 * The book waiting for the reading-mode choice. noCache, downloadModeSelected and
	 * showReadingModeSelectDialog all dereference it, so it has to be assigned first.
	 */
	private HistoryBook mHistoryBookForReloadConfirmed;
	/**
	 * Changed only inside the runnables posted by showStandByImage and hideStandByImage, so it
	 * follows what is actually visible; onResume uses it to restore the list.
	 */
	protected boolean mIsShowStandByImage = false;

	/** 本をじっくり表示モードで開く場合、true(default)。速読優先モードで開く場合、false */
	boolean mIsRich = true;

	/* 履歴本の表示順 */
	private enum ShowOrder {
		/**
		 * Only these two orders exist, so setHistoryBookList always takes one of its two branches.
		 */
		DecendingDate, AscendingDate;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		appApplication = (AppApplication) this.getApplication();
		Intent intent = getIntent();
		// 0 is used when the extra is missing.
		mBookGroupId = intent.getIntExtra("book_group_id", 0);
		mKey = AppApplication.deviceKey;

		setContentView(R.layout.history_booklist);
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// WebView上で検索したワード
		mSearchWordOnWeb = intent.getStringExtra("searchWord");
		// Normalised to "" so the "searchWord" extra later passed to other screens is never null.
		if (mSearchWordOnWeb == null) {
			mSearchWordOnWeb = "";
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The models must be set before setHistoryBookList. Because onResume also calls it, the
		// list is built twice on each start.
		mHistoryBookModel = HistoryBookModel.getInstance(this);
		mBookmarkModel = BookmarkModel.getInstance(this);

		setHistoryBookList();

		setTranslationToLatestBookListButtonClickEvent();
		setTranslationToOtherOptionListButtonClickEvent();
		setTranslationToIdPassAddBookButtonClickEvent();
		setDisplayConfigButtonClickEvent();
		setSortButtonClickEvent();
		setEditModeButtonClickEvent();

		ImageView homeSelected = (ImageView) findViewById(R.id.home_selected);
		ImageButton homeButton = (ImageButton) findViewById(R.id.home_button);
		homeButton.setVisibility(View.INVISIBLE);
		homeSelected.setVisibility(View.VISIBLE);

		ImageView sortUpButton = (ImageView) findViewById(R.id.sortbutton_up);
		ImageView sortUpButtonSelected = (ImageView) findViewById(R.id.sortbutton_up_selected);
		ImageView sortDownButton = (ImageView) findViewById(R.id.sortbutton_down);
		ImageView sortDownButtonSelected = (ImageView) findViewById(R.id.sortbutton_down_selected);
		// Makes the four sort images match the static order, which may have been chosen in an
		// earlier instance.
		if (mShowOrder == ShowOrder.AscendingDate) {
			sortUpButton.setVisibility(View.INVISIBLE);
			sortUpButtonSelected.setVisibility(View.VISIBLE);
			sortDownButton.setVisibility(View.VISIBLE);
			sortDownButtonSelected.setVisibility(View.INVISIBLE);
		} else {
			sortUpButton.setVisibility(View.VISIBLE);
			sortUpButtonSelected.setVisibility(View.INVISIBLE);
			sortDownButton.setVisibility(View.INVISIBLE);
			sortDownButtonSelected.setVisibility(View.VISIBLE);
		}
	}

	private void setEditModeButtonClickEvent(){
		final ImageView editModeButton = (ImageView)findViewById(R.id.editmode);
		editModeButton.setOnClickListener(new View.OnClickListener()  {
			@Override
			public void onClick(View v)	{
				// Shows the selected edit-mode image, opens the bookshelf in edit mode for this
				// group, and finishes this screen. overridePendingTransition(0, 0) is called after
				// finish() so the switch has no animation.
				ImageView selectedEditMode = (ImageView) findViewById(R.id.editmode_selected);
				selectedEditMode.setVisibility(View.VISIBLE);
				editModeButton.setVisibility(View.INVISIBLE);

				Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
				intent.putExtra("book_group_id", mBookGroupId);
				intent.putExtra("isEditMode", true);
				intent.putExtra("CalledClass",CLASS_NAME);
				startActivity(intent);
				finish();
				overridePendingTransition(0, 0);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		setHistoryBookList();
		
		if(mIsShowStandByImage) {
			hideStandByImage();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// setContentView runs only in onCreate, so on a configuration change only the adapter and
		// listeners are rebuilt.
		setHistoryBookList();
	}

	private BookBean makeBookBean(HistoryBook historyBook) {
		// Copies the fields the adapter shows from a HistoryBook into a new BookBean; the history
		// book itself is not kept in the bean.
		BookBean bookInfo = new BookBean();
		bookInfo.setTitle(historyBook.getTitle());
		bookInfo.setId(historyBook.getId());
		bookInfo.setCsid(historyBook.getCsid());
		bookInfo.setBookUrl(historyBook.getBookUrl());
		bookInfo.setAuthorString(historyBook.getAuthorString());
		bookInfo.setIsDrm(historyBook.isDrm());
		bookInfo.setHistoryDate(historyBook.getHistory_date());
		bookInfo.setName(historyBook.getName());
		return bookInfo;
	}

	/**
	 * 履歴本リストの表示
	 */
	private void setHistoryBookList() {
		// Reads the whole list from the model again on every call, in the current order, then
		// wraps each entry in a BookBean.
		if (mShowOrder == ShowOrder.DecendingDate) {
			// 降順
			mHistoryBooks = this.mHistoryBookModel.getHistoryBooksInHistoryBookListDescendingHistoryDate();
		} else if (mShowOrder == ShowOrder.AscendingDate) {
			// 昇順
			mHistoryBooks = this.mHistoryBookModel.getHistoryBooksInHistoryBookListAscendingHistoryDate();
		}

		List<BookBean> bookBeanList = new ArrayList<BookBean>();
        for(HistoryBook historyBook : mHistoryBooks){
        	bookBeanList.add(makeBookBean(historyBook));
        }

		// A new adapter is created on every rebuild. It also handles long presses through
		// setOnItemLongClickListener.
		mAdapter = new HistoryBookListAdapter(this, mHistoryBookModel, mBookmarkModel);
		mAdapter.setList(bookBeanList);
		mListView = (HistoryBookListView) getListView();
		// The list view is handed the model directly, in addition to the adapter.
		mListView.mHistoryBookModel = this.mHistoryBookModel;
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new ClickEvent());

		// 長押しのイベントを追加
		mListView.setOnItemLongClickListener(mAdapter);

	}

	/**
	 * Resolves ibook.xml in the alternative storage location for the given book. choseViewingBook
	 * uses it to find a copy saved before the SD card setting changed.
	 */
	private final String getBookFilePathRetry(String bookId, int csId) {
		return mStorage.getCachePathRetry(bookId, csId, "ibook.xml");
	}
	
	/**
	 * This and the helpers below resolve a fixed file name under mStorage's cache directory, so
	 * they depend on mStorage having been built for the current book.
	 */
	private final String getBookFilePath() {
		return mStorage.getCachePath("ibook.xml");
	}

	private final String getHDBookFilePath() {
		return mStorage.getCachePath("ibook_hd.xml");
	}

	private final String getLinkFilePath(String bookId) {
		return mStorage.getCachePath("link.xml");
	}

	private final String getPageLinkFilePath(String bookId) {
		return mStorage.getCachePath("pagelink.xml");
	}

	private final String getContentFilePath(String bookId) {
		return mStorage.getCachePath("icontent.xml");
	}

	private final String getPagesFilePath(String bookId) {
		return mStorage.getCachePath("pages.xml");
	}

	private final String getFileListLinkFilePath(String bookId) {
		return mStorage.getCachePath("filelist.xml");
	}

	/**
	 * 本がタップされた時の処理
	 */
	private void onBookImageClicked(final HistoryBook historyBook) {
		// mBookId later serves as the key into the application's book, link and page-link maps.
		mBookId = historyBook.getId();
		// ストレージクラスを生成
		mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

	     	// ActiBook以外の本の場合、有効な本か確認する
			if (!historyBook.getId().startsWith("startiasoft.com000")) {
				// CSIDに応じた認証URLを選択する
				final int cId = historyBook.getCsid();
				// The authentication endpoint depends on the book's csid. Values 2, 3 and 4 each
				// pick a regional URL, and any other value keeps this default; for example, csid 3
				// selects the third case.
				String url = "https://www.books.example/api/authentication";
				switch (cId) {
				case 2: //台湾
					url = "https://tw.books.example/api/authentication";
					break;

				case 3: //米
					url = "https://en.books.example/api/authentication";
					break;

				case 4: //中
					url = "https://cn.books.example/api/authentication";
					break;
				}

				String checkContentsResult = null;
				// サーバで本の有効性を確認する
				try {
					// An IOException leaves the result null. Both checks below then fail, and the
					// tap continues as if the book were valid.
					checkContentsResult = BookClient.checkContentsResult(historyBook.getId(), historyBook.getPassword(), ANDROID_DEVICE, url);
				} catch (final IOException e) {
					e.printStackTrace();
				}

				// サーバ上に本が存在しない場合
				if (!TextUtils.isEmpty(checkContentsResult) && checkContentsResult.equals("0")) {
					// A result of "0" means the server no longer has the book. A book not on the
					// shelf only gets an alert; a shelved book is offered an offline view.
					if (!historyBook.isInBookShelf()) {
						showAlertDialog();
						return;
					}
					showServerContentsNotFoundDialog(historyBook);
					return;
				} else if (!TextUtils.isEmpty(checkContentsResult) && !historyBook.getBookUrl().equals(checkContentsResult)) {
					//ブックURLからファイルURLに変換して、ファイルの存在を確認
					String ibookurl= checkContentsResult + "ibook.xml";
					// The server returned a different book URL. It is adopted only if ibook.xml
					// can be reached there; otherwise a not-found dialog ends the tap.
					boolean issavedsuccessful = FileCache.isUrlUseful(ibookurl);

					if (issavedsuccessful) {
						//サーバーから取得したファイルURL(ibookurl)が正しいので、更新
						historyBook.setBookUrl(checkContentsResult);
						mHistoryBookModel.updateHistoryBook(historyBook);
					} else {
						//サーバー上のファイルが見つからなかったので、ファイルURLの更新はしない
						showFileNotFoundDialog();
						return;
					}

					// For books without a cache, files cached under the old URL are deleted from
					// both cache directories. cover.jpg and cover2.jpg are kept so the list keeps
					// its images.
					if (historyBook.isHavingNoCache()) {
						mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());
						File cacheDirectory = new File(mStorage.getSDCardCacheDir(historyBook.getId(), historyBook.getCsid()));
						File bodyCacheDirectory = new File(mStorage.getBodyCacheDir(historyBook.getId(), historyBook.getCsid()));
						
						FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(cacheDirectory, new String[] { "cover.jpg", "cover2.jpg" });
						FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(bodyCacheDirectory, new String[] { "cover.jpg", "cover2.jpg" });
					}
				}
			}

		// 本棚上にない本のタップ
		if (!historyBook.isInBookShelf()) {
			// Moving a book onto the shelf requires a connection; offline only an alert is shown.
			if (NetworkUtil.isConnected(this)) {
				BookUtil.showDeletedFileDialog(this, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Checked again inside the confirm handler because the shelf state is read
						// when the user answers, not when the dialog opened.
						if (!historyBook.isInBookShelf()) {
							// 履歴本テーブルにある本を本棚テーブルに移動
							String bookId = historyBook.getId();
							String password = historyBook.getPassword();
							int csId = historyBook.getCsid();

							if (!bookId.startsWith("startiasoft.com000")) {
								// The registration count is sent only for IDs without the fixed
								// prefix, matching the server check above.
								BookRegisterActivity.registBookCount(bookId, csId, password);
							}

							// Places the book at sort position 0 of group 0 and marks it read
							// before it is saved.
							historyBook.setSortNo(0);
							historyBook.setBookGroupId(0);
							historyBook.setReaded(true);
							mHistoryBookModel.updateHistoryBook(historyBook);

							// If ibook.xml exists only in the alternative location, each listed
							// file is copied into the current cache directory using the device ID
							// and DRM flag. The old directory is then deleted, so later path
							// lookups find the files through mStorage.
							if(!FileCache.isExists(getBookFilePath()) && FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))){

								String oldPath = mStorage.getCacheDirRetry(historyBook.getId(), historyBook.getCsid());
								String newPath = mStorage.getCacheDir();

								//copy files to new location
								String[] array = {
										"cover.jpg",
										"cover2.jpg",
										"ibook.xml",
										"link.xml",
										"ibook_hd.xml",
										"icontent.xml",
										"pages.xml",
										"pagelink.xml"};
										
								for(int j=0;j<array.length;j++) {
									FileCache.copyFile(oldPath+ "/"+array[j], newPath + "/" +array[j], DeviceUtil.getDeviceId(HistoryBookListActivity.this), historyBook.isDrm());
								}
								
								FileUtil.deleteFile(new File(oldPath));
							}
						}

						// 本を本棚画面に移動するかどうかのメッセージを表示する
						BookUtil.showAddBookDialog(HistoryBookListActivity.this, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The book opens only after the user also confirms
												// the add-to-shelf dialog.
												choseViewingBook(historyBook);
											}
										}, null);
					}
				}, null, null);
			} else {
				showOfflineAlert();
			}
		} else {
			// A book already on the shelf skips both dialogs.
			choseViewingBook(historyBook);
		}
	}

	private void showAlertDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(HistoryBookListActivity.this);
		builder.setTitle(getString(AppInfo.getStringIdentifier("outer_alert_book_alert_dialog_title")));
		builder.setMessage(getString(AppInfo.getStringIdentifier("outer_alert_book_alert_dialog_message")));
		builder.setPositiveButton(AppInfo.getStringIdentifier("util_ok"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// Returning true consumes every key. BACK therefore dismisses the dialog instead of
		// reaching the activity, and other keys are ignored.
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
				}
				return true;
			}
		});
		final AlertDialog alertDialog = builder.create();
		// Together with the key listener, this means the dialog closes only through OK or BACK.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}

	/**
	 * タップされた本を開く準備を行う
	 */
	private void choseViewingBook(final HistoryBook historyBook) {
		// ストレージクラスを生成
		mStorage = new Storage(HistoryBookListActivity.this, historyBook.getId(), historyBook.getCsid());

		// Makes sure ibook.xml is local before the stand-by image appears. A copy found in the
		// other storage is used by flipping "is_sd_card" and rebuilding Storage, so the path
		// helpers point at it. If there is no copy, the file is downloaded, and a failure shows a
		// dialog and returns.
		if (!FileCache.isExists(getBookFilePath())) {
			if(FileCache.isExists(getBookFilePathRetry(historyBook.getId(), historyBook.getCsid()))){
				// もう一方のストレージに保存されている場合、SDカード設定を切り替える
				sharedPreferences = PreferenceManager.getDefaultSharedPreferences(HistoryBookListActivity.this);
				Boolean isSDCard = sharedPreferences.getBoolean("is_sd_card", false);
				sharedPreferences.edit().putBoolean("is_sd_card", !isSDCard).commit();
				mStorage = new Storage(HistoryBookListActivity.this, historyBook.getId(), historyBook.getCsid());
			}
			//除非书籍数据文件已经存在，否则下载书籍数据文件(ibook.xml)
			else{
			try {
				String path = getBookFilePath();
				// File URLs are built as book URL + file name + author string; for example,
				// "base/" and "?q" give "base/ibook.xml?q".
				String url = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();
				String key = mKey;
				boolean isSaveXMLOK = FileCache.saveXMLFile(path, url, key, historyBook.isDrm());

				// 书籍数据文件下载失败
				if (!isSaveXMLOK) {
					//提示书籍数据文件没有被找到
					BookUtil.showDownloadFileNotFoundDialog(HistoryBookListActivity.this, null);
					return;
				}
			} catch (final Exception e) {
				e.printStackTrace();
				//提示书籍数据文件没有被找到
				BookUtil.showDownloadFileNotFoundDialog(HistoryBookListActivity.this, null);
				return;
			}
			}
		}

		// Falls back to the current field value (true unless changed) when the preference is
		// missing.
		mIsRich = sharedPreferences.getBoolean("is_rich", mIsRich);

		// Set before the thread starts so the final posted step can tell whether onStop ran during
		// the reload.
		mIsThreadRunning = true;

		// showStandByImage posts its own runnable, so the stand-by layout appears once this
		// method returns.
		showStandByImage();
		// The reload and file saves below run on th. Dialogs, the download task and the viewer
		// are posted back to mHandler.
		Thread th = new Thread(new Runnable() {
			@Override
			public void run() {
				// This inner Runnable is called with run() directly, so its body executes on th.
				// Its bookReloadResult field carries the reload result to the step posted at the
				// end.
				new Runnable() {
					BookReloadResult bookReloadResult;

					@Override
					public void run() {
						try {
							final String bookId = historyBook.getId();
							final int csId = historyBook.getCsid();

							// 端末で未読の場合
							if (!historyBook.isReaded()) {
								// An unread book skips the reload. It is re-sorted to group 0 if
								// it is not shelved, then goes to the reading-mode choice when
								// online or to the offline alert.
								if (!historyBook.isInBookShelf()) {
									historyBook.setSortNo(0);
									historyBook.setBookGroupId(0);
									mHistoryBookModel.updateHistoryBook(historyBook);
								}

								if (NetworkUtil.isConnected(HistoryBookListActivity.this)) {
									HistoryBookListActivity.this.mHistoryBookForReloadConfirmed = historyBook;
									mHandler.post(new Runnable() { public void run() { showReadingModeSelectDialog(); }});
								} else {
									mHandler.post(new Runnable() { public void run() { showOfflineAlert(); }});
								}
								return;
							}

							// オンラインの場合は本データを再取得する
							if (NetworkUtil.isConnected(HistoryBookListActivity.this)) {
								// Reload only happens online. Offline, bookReloadResult stays
								// null, which makes the final step offer the offline view.
								bookReloadResult = BookUtil.reloadBook(HistoryBookListActivity.this, mStorage, historyBook.getBookUrl(),
											historyBook.getId(), historyBook.getCsid(), historyBook.getAuthorString(), getBookFilePath(),mKey);
							}

							String pathToBookFile = historyBook.getBookUrl() + "ibook.xml" + historyBook.getAuthorString();

							// ibook.xml is saved again whether or not a reload happened. A failed
							// save hides the stand-by image and reports the file as not found.
							if (!FileCache.saveXMLFile(getBookFilePath(), pathToBookFile, mKey, historyBook.isDrm())) {
								hideStandByImage();
								mHandler.post(new Runnable() { public void run() { showFileNotFoundDialog(); }});
								return;
							}

							// The book list is taken from the application map by book ID. Its
							// first entry carries the book-level flags, and any exception while
							// reading it goes to the catch below.
							final ArrayList<Book> bookList = appApplication.getBookListMap().get(bookId);
							// An empty total in the first entry is treated as a missing file.
							if("".equals(bookList.get(0).getTotal())) {
								hideStandByImage();
								mHandler.post(new Runnable() { public void run() { showFileNotFoundDialog(); }});
								return;
							}

							// Copies the download-mode and no-cache flags from the parsed book
							// onto the history entry and saves it.
							historyBook.setHavingDownloadMode(bookList.get(0).getIsHavingDownloadMode());
							historyBook.setHavingNoCache(bookList.get(0).getIsHavingNoCache());
							mHistoryBookModel.updateHistoryBook(historyBook);

							// 書籍データファイルの取得とパースの実行
							Thread thread = new Thread(new Runnable() {
								// The remaining XML files are fetched on another thread that is
								// not joined; its exceptions are only printed.
								public void run() {
									try {
										downloadXMLFiles(historyBook, bookList);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							});
							thread.start();

							// システムファイルの取得開始
							mHandler.post(new Runnable() { public void run() {
							// The system-file task is created on the handler's thread and run on a
							// new cached thread pool each time. Its completion callback,
							// systemFileDownloaded, does nothing.
							SystemFileDownloadTask systemFileDownloadTask = new SystemFileDownloadTask(
									HistoryBookListActivity.this,
									getLinkFilePath(bookId),
									getPageLinkFilePath(bookId),
									getPagesFilePath(bookId),
									getFileListLinkFilePath(bookId),
									historyBook.getBookUrl(),
									bookId,
									csId,
									mStorage,
									historyBook.getAuthorString(),
									mKey,
									false,
									historyBook.isDrm());
							systemFileDownloadTask.executeOnExecutor(Executors.newCachedThreadPool());
							}});
						} catch (final Exception e) {
							// If ibook.xml is already cached, the book can still be opened
							// offline. Otherwise the stand-by image is hidden and a
							// request-failure dialog is shown.
							if(FileCache.isExists(getBookFilePath())) {
								showServerContentsNotFoundDialog(historyBook);
								return;
							}
							hideStandByImage();
							mHandler.post(new Runnable() { public void run() { showServerRequestFailureDialog(); }});
							return;
						}

						mHandler.post(new Runnable() { public void run() {
						// onStop cleared the flag, so the viewer is not started; only the list is
						// restored.
						if (!mIsThreadRunning) {
							hideStandByImage();
							return;
						}

						BookReloadResult reloadResult = bookReloadResult;
						// A null result (offline, or a reload that returned nothing) offers the
						// offline view.
						if (reloadResult == null) {
							showServerContentsNotFoundDialog(historyBook);
							return;
						}

						// The contents changed: the downloaded-file count is reset to "0" and the
						// book becomes the pending one. A shelved book asks for confirmation, with
						// this activity as the callback; an unshelved book goes straight to
						// BookReloadConfirmed.
						if (reloadResult.isContentsReloaded()) {
							// ダウンロード完了ファイル数を初期化する
							historyBook.setDownloadedFileCount("0");
							mHistoryBookModel.updateHistoryBook(historyBook);
							mHistoryBookForReloadConfirmed = historyBook;
							if (historyBook.isInBookShelf()) {
								BookUtil.showReloadConfirmDialog(HistoryBookListActivity.this, HistoryBookListActivity.this);
							} else {
								
								BookReloadConfirmed();
							}
						} else {
							// Unchanged contents: an unshelved book is put on the shelf in group 0
							// at this point. The visit is time-stamped, and the book opens
							// directly or through the online-only dialog, depending on download
							// mode.
							if (!historyBook.isInBookShelf()) {
								// 開いた時点で本棚に追加
								historyBook.setBookGroupId(0);
								historyBook.setIsInBookShelf(true);
							}
							// Time stamps use yyyyMMddHHmmss, a 14-digit string such as
							// 20240101093000, which the date sort compares.
							historyBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
							mHistoryBookModel.updateHistoryBook(historyBook);
							// ダウンロードモードがない場合、オンライン専用
							if (!historyBook.isHavingDownloadMode()) {
								showAfterOnclickOnlineDialog(historyBook);
							} else {
								transitionToViewer(historyBook);
							}
						}
						}});
					}
				}.run();
			}
		});
		th.start();
	}

	private void showServerRequestFailureDialog() {

		// Cancelable, and its OK button does nothing beyond closing the dialog.
		final AlertDialog.Builder duplicateDialog = new AlertDialog.Builder(HistoryBookListActivity.this);
		duplicateDialog.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		// メッセージ
		duplicateDialog.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
		// OKボタン
		duplicateDialog.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		duplicateDialog.setCancelable(true);
		// 表示
		duplicateDialog.create().show();
	}


	public void showStandByImage() {
		
		// The keyboard is hidden on the calling thread. The layout switch is posted, so it happens
		// only after the current message finishes.
		if (this.getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
		}

		mHandler.post(new Runnable() {

			@Override
			public void run() {
				// The main layout is replaced by the stand-by layout; hideStandByImage reverses
				// exactly these two visibilities.
				mIsShowStandByImage = true;
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
				mainLayout.setVisibility(View.GONE);

				RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout);
				standByLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	public void hideStandByImage() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mIsShowStandByImage = false;
				RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.history_book_list_layout_main);
				mainLayout.setVisibility(View.VISIBLE);

				RelativeLayout standByLayout = (RelativeLayout) findViewById(R.id.history_book_list_stand_by_layout);
				standByLayout.setVisibility(View.GONE);
			}
		});
	}

	private void showFileNotFoundDialog() {

		final AlertDialog.Builder duplicateDialog = new AlertDialog.Builder(HistoryBookListActivity.this);
		duplicateDialog.setTitle(AppInfo.getString("util_book_request_fail_dialog_title"));
		// メッセージ
		duplicateDialog.setMessage(AppInfo.getString("util_book_request_fail_dialog_message"));
		// OKボタン
		duplicateDialog.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		duplicateDialog.setCancelable(true);
		// 表示
		duplicateDialog.create().show();
	}

	private void showServerContentsNotFoundDialog(final HistoryBook histBook) {

		// Unlike choseViewingBook, the preference falls back to false here. Everything else is
		// posted, so this method can be called from the reload thread.
		mIsRich = sharedPreferences.getBoolean("is_rich", false);
		final Activity act = this;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				final AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
				// メッセージ
				alertDialog.setMessage(R.string.util_outer_alert_view_at_offline);
				// OKボタン
				alertDialog.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
					// OK time-stamps the book and opens it, following its download mode;
					// cancelling only restores the list.
					public void onClick(DialogInterface dialog, int whichButton) {
						histBook.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
						mHistoryBookModel.updateHistoryBook(histBook);
						if (!histBook.isHavingDownloadMode()) {
							showAfterOnclickOnlineDialog(histBook);
						} else {
							transitionToViewer(histBook);
						}
					}
				});
				alertDialog.setCancelable(true);
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						hideStandByImage();
					}
				});
				alertDialog.create().show();
			}
		});
	}

	/**
	 * OK sets result code 1013 and restores the list; this dialog is not posted, so it must be
	 * called on the handler's thread.
	 */
	public void showOfflineAlert() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.util_outer_alert_addbook_at_offline);
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				setResult(1013);
				hideStandByImage();
			}
		});
		builder.show();
	}

	/**
	 * ビュワー画面への遷移
	 */
	private void transitionToViewer(final HistoryBook myHistoryBook) {
		// Storage is rebuilt so the book path points at this book's cache. Turn style 1 is used
		// for rich mode and 2 otherwise; view mode 3 is used with a download mode and 5 without
		// one.
		Viewer viewer = new Viewer(this);
		mStorage = new Storage(this, myHistoryBook.getId(), myHistoryBook.getCsid());

		if (mIsRich) {
			viewer.setTurnStyle(1);
		} else {
			viewer.setTurnStyle(2);
		}

		viewer.setBookUrl(myHistoryBook.getBookUrl());
		viewer.setUserID(myHistoryBook.getUserID());
		viewer.setUserGroupID(myHistoryBook.getUserGroupID());
		viewer.setBookId(myHistoryBook.getId());
		viewer.setBookCsid(myHistoryBook.getCsid());
		viewer.setAuthorString(myHistoryBook.getAuthorString());
		viewer.setIsDrm(myHistoryBook.isDrm());
		viewer.setDownloadCompleted(myHistoryBook.getIsDownloadCompleted());
		viewer.setBookPath(mStorage.getCacheDir());

		// ダウンロードモードがない場合、オンライン専用
		if (myHistoryBook.isHavingDownloadMode()) {
			viewer.setViewMode(3);
		} else {
			viewer.setViewMode(5);
		}
		viewer.setDownloadProcessListener(DownloadHelper.class.getName());
		viewer.setIsSpread(myHistoryBook.isSpread());
		// The status bar height is saved in AppInfo before start, read from the current window.
		AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));

		// A Viewer_Exception is logged and reported, and the cache cleanup below is skipped.
		try {
			viewer.start();
		} catch (Viewer_Exception e) {
			e.printStackTrace();
			hideStandByImage();
			showFileNotFoundDialog();
			return;
		}
		// Runs only after the viewer started and only when online. The book's cache files are
		// deleted on a new thread, with 1 when "is_sd_card" is set and 0 otherwise.
		Boolean isSDCard = sharedPreferences.getBoolean("is_sd_card", false);
		if (NetworkUtil.isConnected(getApplicationContext())) {
			if(isSDCard) {
				new Thread() {
					@Override
					public void run() {
						BookUtil.deleteCacheFileOfBook(HistoryBookListActivity.this, mStorage, myHistoryBook.getId(), myHistoryBook.getCsid(),1);
					}
				}.start();
			}
			else{
				new Thread() {
					@Override
					public void run() {
						BookUtil.deleteCacheFileOfBook(HistoryBookListActivity.this, mStorage, myHistoryBook.getId(), myHistoryBook.getCsid(),0);
					}
				}.start();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Clearing the flag makes a reload still in progress skip opening the viewer.
		mIsThreadRunning = false;
	}

	@Override
	public void onDestroy() {
		// Only clears the shared static when it still refers to this activity's list, so a newer
		// instance's list is not dropped.
		if (mListView == getListView()) {
			mListView = null;
		}
		super.onDestroy();
	}

	/**
	 * Saves the pending book as read with a fresh time stamp, then routes it by download mode. It
	 * differs from downloadModeSelected only in passing false instead of true as the third
	 * argument to setHistoryBookData.
	 */
	public void noCache(Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		// ダウンロードモードがない場合、オンライン専用
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	public void downloadModeSelected(Book book) {
		mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
		mHistoryBookForReloadConfirmed.setReaded(true);
		mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
		mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);
		// ダウンロードモードがない場合、オンライン専用
		if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode()) {
			showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed);
		} else {
			transitionToViewer(mHistoryBookForReloadConfirmed);
		}
	}

	@Override
	public void BookReloadConfirmed() {
		// Reached from the reload-confirm dialog or directly for unshelved books; either way
		// mHistoryBookForReloadConfirmed is already set.
		showReadingModeSelectDialog();
	}

	private void showReadingModeSelectDialog() {
		// Parses the cached ibook.xml, passing the remote URL to the parser, and stores the result
		// under mBookId. choseViewingBook reads that same map entry later. The first parsed book
		// decides between noCache and downloadModeSelected.
		final String url = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();

		// Start only a book information operating XML parse
		BookXMLParser bookXMLParser = new BookXMLParser(url);

		ArrayList<Book> books = bookXMLParser.parse(getBookFilePath(), mKey,mHistoryBookForReloadConfirmed.isDrm());
		appApplication.getBookListMap().put(mBookId, books);

		final Book book = books.get(0);
		if (book.getIsHavingNoCache()) {
			noCache(book);
			return;
		}

		downloadModeSelected(book);
	}

	/**
	 * 最新の本リスト画面へ遷移するボタン押下時処理
	 */
	private void setTranslationToLatestBookListButtonClickEvent() {
		// Each navigation button uses request code 0; onActivityResult looks only at the result
		// code.
		ImageButton translationButton = (ImageButton) findViewById(R.id.latestbook);
		translationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), NewBookRegisterActivity.class);
				String language = UrlUtil.getCurrentLanguageForUrl(sharedPreferences);
				String latestBooklistUrl = UrlUtil.getCurrentLanguageUrl("latestbook_regist_url", language);
				intent.putExtra("url", latestBooklistUrl);
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * その他メニューを押下時処理
	 */
	private void setTranslationToOtherOptionListButtonClickEvent() {
		ImageButton translationButton = (ImageButton) findViewById(R.id.otheroption);
		translationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), OtherOptionActivity.class);
				intent.putExtra("CalledClass", CLASS_NAME);
				startActivityForResult(intent, 0);

			}
		});
	}

	/**
	 * IDとPASSで本登録ボタン押下時処理
	 */
	private void setTranslationToIdPassAddBookButtonClickEvent() {
		ImageButton translationButton = (ImageButton) findViewById(R.id.idpass);
		translationButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), BookRegisterTopActivity.class);
				String language = UrlUtil.getCurrentLanguageForUrl(sharedPreferences);
				String idpassUrl = UrlUtil.getCurrentLanguageUrl("idpass_regist_url", language);
				intent.putExtra("url", idpassUrl);
				intent.putExtra("title",getResources().getString(R.string.util_outer_label_idpass_regist_title));
				intent.putExtra("CalledClass",CLASS_NAME);
				startActivityForResult(intent, 0);
			}
		});
	}

	/**
	 * 表示設定ボタン押下時処理
	 */
	private void setDisplayConfigButtonClickEvent() {
		ImageButton translationList = (ImageButton) findViewById(R.id.displayconfig_button);
		translationList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showdisplayConfigDialog();
			}
		});
	}

	/**
	 * ソートボタン押下時処理
	 */
	private void setSortButtonClickEvent() {
		// Both handlers swap the four images, store the new static order and rebuild the list, so
		// the choice also applies to later instances.
		final ImageButton sortButtonUp = (ImageButton) findViewById(R.id.sortbutton_up);
		final ImageButton sortButtonUpSelected = (ImageButton) findViewById(R.id.sortbutton_up_selected);
		final ImageButton sortButtonDown = (ImageButton) findViewById(R.id.sortbutton_down);
		final ImageButton sortButtonDownSelected = (ImageButton) findViewById(R.id.sortbutton_down_selected);

		sortButtonUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortButtonUp.setVisibility(View.INVISIBLE);
				sortButtonUpSelected.setVisibility(View.VISIBLE);
				sortButtonDown.setVisibility(View.VISIBLE);
				sortButtonDownSelected.setVisibility(View.INVISIBLE);

				// 昇順
				mShowOrder = ShowOrder.AscendingDate ;
				setHistoryBookList();
			}
		});

		sortButtonDown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sortButtonUp.setVisibility(View.VISIBLE);
				sortButtonUpSelected.setVisibility(View.INVISIBLE);
				sortButtonDown.setVisibility(View.INVISIBLE);
				sortButtonDownSelected.setVisibility(View.VISIBLE);

				// 降順
				mShowOrder = ShowOrder.DecendingDate;
				setHistoryBookList();
			}
		});
	}

	/**
	 * 書棚配列設定画面を表示
	 */
	private void showdisplayConfigDialog() {
		// Item 0 opens the bookshelf and item 1 opens the plain book list, each finishing this
		// screen. Item 2, this history list, only records BookType and keeps the screen.
		String[] arr = { getString(R.string.util_outer_alert_displayconfig_bookshelf_item),
				getString(R.string.util_outer_alert_displayconfig_booklist_item),
				getString(R.string.util_outer_alert_displayconfig_historybook_item) };
		AlertDialog.Builder builder = new AlertDialog.Builder(HistoryBookListActivity.this);
		builder.setTitle(AppInfo.getString("util_outer_label_displayconfig_dialogtitle"));
		builder.setItems(arr, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// BookType is stored for every choice, including the history item that changes no
				// screen.
				AppApplication.BookType = which;
				// 本棚を選択
				if (which == 0) {
					Intent intent = new Intent(getApplicationContext(), BookShelfActivity.class);
					intent.putExtra("book_group_id", 0);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					intent.putExtra("CalledClass",CLASS_NAME);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
					// 本リストを選択
				} else if (which == 1) {
					Intent intent = new Intent(getApplicationContext(), BookListActivity.class);
					intent.putExtra("book_group_id", 0);
					intent.putExtra("searchWord", mSearchWordOnWeb);
					startActivity(intent);
					finish();
					overridePendingTransition(0, 0);
				}
			}
		});
		builder.setNegativeButton(getString(R.string.util_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * 別画面遷移したときの戻り処理
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only result code 1014 is handled, for any request code; its "searchWord" extra replaces
		// the stored word, with null becoming "".
		if (resultCode == 1014) {
			mSearchWordOnWeb = intent.getStringExtra("searchWord");
			if (mSearchWordOnWeb == null) {
				mSearchWordOnWeb = "";
			}
		}
	}

	/**
	 * 戻るキーが押された場合処理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// BACK finishes the screen and returns false; every other key goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	public void showAfterOnclickOnlineDialog(final HistoryBook historyBook) {
		// Offline, nothing is shown and the book is not opened.
		if (NetworkUtil.isConnected(this.getApplicationContext())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HistoryBookListActivity.this);
			builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
			builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					transitionToViewer(historyBook);
				}
			});
			AlertDialog alertDialog = builder.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	}

	public void showAfterOnclickOfflineDialog() {

		// Shown from ClickEvent when a book without a download mode is tapped offline.
		final AlertDialog.Builder builder = new AlertDialog.Builder(HistoryBookListActivity.this);
		// メッセージ
		builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
		// OKボタン
		builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		builder.create();
		builder.show();
	}

	/**
	 * 本リストがクリックされた場合の処理
	 */
	public class ClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Finds the history entry with the tapped book's ID and csid and handles only the
			// first match. A tap that matches no entry does nothing.
			final BookBean bookInfo = (BookBean) mAdapter.getItem(position);
			for(HistoryBook historyBook : mHistoryBooks) {
				if(!historyBook.getId().equals(bookInfo.getId()) || historyBook.getCsid() != bookInfo.getBookCsid()) {
					continue;
				}
				// A book with no download mode cannot be read offline, so it stops at the offline
				// dialog before any server check.
				if (!historyBook.isHavingDownloadMode() && !NetworkUtil.isConnected(getApplicationContext())) {
					showAfterOnclickOfflineDialog();
				} else {
					onBookImageClicked(historyBook);
				}
				break;
			}
		}
	}

	private void downloadXMLFiles(HistoryBook historyBook, ArrayList<Book> bookList) throws Exception {
		// Runs on its own thread. The HD ibook.xml, saved from the book's "ipad/" folder, is
		// fetched only when the first book's zoomsd folder is not empty. The five other XML files
		// are then each saved to their cache paths, and every save result is ignored.
		final String bookId = historyBook.getId();
		final String bookUrl = historyBook.getBookUrl();
		final String authorString = historyBook.getAuthorString();
		final int csId = historyBook.getCsid();
		final boolean isDrm = historyBook.isDrm();
		if (!bookList.get(0).getZoomsdFolder().equals("")) {
			// HD版書籍を保存
			String hdBookPath = getHDBookFilePath();
			String hdBookUrl = bookUrl + "ipad/ibook.xml" + authorString;
			FileCache.saveXMLFile(hdBookPath, hdBookUrl, mKey, isDrm);

		}

		{
			// リンク連携ファイルを保存
			final String path = getLinkFilePath(bookId);
			final String url = bookUrl + "link.xml" + authorString;
			final String key = mKey;
			FileCache.saveXMLFile(path, url, key, isDrm);
		}

		{
			// ページリンク連携ファイルを保存
			final String path = getPageLinkFilePath(bookId);
			final String url = bookUrl + "pagelink.xml" + authorString;
			final String key = mKey;
			FileCache.saveXMLFile(path, url, key, isDrm);
		}
		{
			// コンテンツファイルを保存
			final String path = getContentFilePath(bookId);
			final String url = bookUrl + "icontent.xml" + authorString;
			final String key = mKey;
			FileCache.saveXMLFile(path, url, key, isDrm);
		}
		{
			// 本文ファイルを保存
			final String path = getPagesFilePath(bookId);
			final String url = bookUrl + "pages.xml" + authorString;
			final String key = mKey;
			FileCache.saveXMLFile(path, url, key, isDrm);
		}
		{
			// ファイルリンクリストを保存
			final String path = getFileListLinkFilePath(bookId);
			final String url = bookUrl + "filelist.xml" + authorString;
			final String key = mKey;
			FileCache.saveXMLFile(path, url, key, isDrm);
		}

		// The link and page-link files are parsed from StorageUtil's cache paths and stored in the
		// application maps under mBookId, where the viewer side can look them up.
		String calledpath = StorageUtil.getCachePath(bookId, csId, "link.xml", this);
		ArrayList linkList = new LinkXMLParser(bookUrl + "link.xml" + authorString).parse(calledpath, mKey, isDrm);
		appApplication.getLinkListMap().put(mBookId, linkList);

		String pathToPageLinkFile = bookUrl + "pagelink.xml" + authorString;

		String calledpath2 = StorageUtil.getCachePath(bookId, csId, "pagelink.xml", this);
		ArrayList pageLinkList = new PageLinkXMLParser(pathToPageLinkFile).parse(calledpath2, mKey, isDrm);
		appApplication.getPageLinkListMap().put(mBookId, pageLinkList);
	}

	/**
	 * Required by SystemFileDownloadable; nothing is done with the result.
	 */
	@Override
	public void systemFileDownloaded(Boolean result) {
	}
}
