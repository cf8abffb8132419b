/*
 * Registers a book from an ID and password, or from a direct URL, and records it in the local
 * history. The authentication call resolves the book's base URL. The book's XML and cover files
 * are then saved into a per-book cache directory, and a history record is inserted or updated
 * before the activity finishes with a result code for its caller. onCreate reads the book
 * identity, page and search state from the launching intent, and onStart starts sendAuthRequest at
 * once in direct mode. The heavy work runs on a background thread that posts every dialog through
 * a shared Handler. Static fields carry the storage, book ID, direct flags and last typed
 * credentials across instances, and mIsStopped suppresses the three failure dialogs after onStop.
 */
package com.dalvivo.actibookmain.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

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
import com.dalvivo.actibook.service.interfaces.SystemFileDownloadable;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookReloadResult;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.FileUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StorageUtil;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the reload-confirmation callback, which continues to history registration and the
 * viewer, and as a system-file download listener whose callback does nothing.
 */
public class BookRegisterActivity extends ActiBookBaseActivity implements SystemFileDownloadable,
        BookReloadConfirmable {
    private static final String TAG = "BookRegisterActivity";
    /**
     * Menu item IDs compared in onOptionsItemSelected; MENU_REGISTRY is Menu.FIRST and
     * MENU_HISTORY the next ID.
     */
    private static final int MENU_HISTORY = Menu.FIRST + 1;
    private static final int MENU_REGISTRY = Menu.FIRST;
    /**
     * Device code sent with the authentication request in place of a device name.
     */
    private static final String ANDROID_DEVICE = "1";
    private static final boolean SHOW_ALERT_FLAG = true;
    /**
     * Set on the worker thread from the history record, and true when no record exists; it is
     * passed to every FileCache save and parser call, so files are read back with the same flag
     * they were written with.
     */
    private boolean mIsDrm;
    /**
     * Device key from the application, used as the key for every cache write, copy and parse in
     * this class.
     */
    private String mKey;
    // リッチならtrue、シンプルならfalse
    private static boolean mIsRich = true;
    /**
     * Static, so it is created once when the class initialises and is shared by all instances; the
     * worker thread posts every dialog through it, and onResume posts the delayed menu opening.
     */
    private static Handler mHandler = new Handler();
    /**
     * Written in onStart and onStop and read from the worker thread by the three failure dialogs,
     * hence volatile; while true, those dialogs return without showing anything.
     */
    private static volatile boolean mIsStopped;
    /**
     * Static and reassigned many times; every cache path getter below reads whatever instance it
     * holds at the moment of the call.
     */
    private static Storage mStorage;
    // URL指定のダイレクト登録なら、true
    private static boolean mIsUrlDirect;

    // ダイレクト登録用
    private static boolean mIsDirect;

    /**
     * The last trimmed credentials, kept static so they outlive this instance and refill empty
     * fields outside direct mode.
     */
    private static String mPreInputLoginid = "";
    private static String mPreInputPassword = "";
    Button rButton = null;
    Button sButton = null;
    /**
     * Read again on the worker thread, so the password sent to the server and stored in history is
     * the trimmed text set in sendAuthRequest.
     */
    TextView loginidText;
    TextView passwordText;
    /**
     * Base URL of the book; file names such as ibook.xml are appended with no separator, so the
     * value is expected to end in one. It comes from the intent in direct or contents mode, else
     * from the authentication reply.
     */
    private String mBookUrl;
    /**
     * Starts as the trimmed login ID and may be replaced by a history ID or a newly allocated
     * URL-direct ID; static like mStorage.
     */
    private static String mBookId;
    /**
     * Defaults to 1 when the intent omits book_csid; it picks the server host and is part of every
     * Storage and cache path.
     */
    private int mBookCsid;
    /**
     * Stays -1 when the intent has no page_no; passed back unchanged in result extras.
     */
    private int mPageNo = -1;
    /**
     * Overwritten in onCreate, so it is null rather than empty when the intent lacks
     * search_keyword.
     */
    private String mSearchWord = "";
    // ユーザの情報
    private String mUserID;
    /**
     * User and group IDs from the intent; a value that is null, empty or "0" never overwrites the
     * one already stored in a history record.
     */
    private String mUserGroupID;
    /**
     * Query suffix appended after each file name in every download URL, empty when the intent has
     * none. The worker swaps in the stored value when only this one contains sample=.
     */
    private String mAuthorString;
    private SharedPreferences mSharedPreferences;
    LayoutInflater inflater = null;
    View layout = null;
    /**
     * Parsed book list; only element 0 is used, and the application's map keyed by book ID is
     * preferred over parsing the saved file.
     */
    private ArrayList<Book> mBooks;
    private Book mBook;
    /**
     * Static, so when no history record exists the spread setting from the previous book stays in
     * effect.
     */
    private static boolean mIsSpread = true;
    private AppApplication appApplication;

    /**
     * Contents mode skips the history scan, authentication, cache deletion and reload, and chooses
     * the result branch from the launching intent's result_status_code instead.
     */
    private Boolean mIsContentsBook = false;

    /**
     * The launching intent; the worker adds book_id to it and returns it as the result data, so
     * the caller gets its own extras back.
     */
    private Intent intent = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appApplication = (AppApplication) getApplication();
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Read from the application's static device key on every creation.
        mKey = AppApplication.deviceKey;

        setContentView(R.layout.regist);
        intent = getIntent();
        // Reset here because the flag is static and may still be true from an earlier instance.
        mIsUrlDirect = false;
        mIsDirect = intent.getBooleanExtra("isDirect", false);
        mIsContentsBook = intent.getBooleanExtra("is_contents_book",
                false);
        // In direct mode, a url extra marks a URL-direct registration, which skips authentication
        // and matches the history by URL instead of by ID.
        if (mIsDirect) {
            mBookUrl = intent.getStringExtra("url");
            if (mBookUrl != null) {
                mIsUrlDirect = true;
            }
        }
        // Contents mode takes book_url and overrides any direct url read above.
        if (mIsContentsBook) {
            mBookUrl = intent.getStringExtra("book_url");
        }
        DebugUtil.i(TAG, "mBookUrl is : " + mBookUrl);
        mBookCsid = intent.getIntExtra("book_csid", 1);
        mAuthorString = intent.getStringExtra("authorString");
        if (mAuthorString == null)
            mAuthorString = "";

        mUserID = intent.getStringExtra("userID");
        mUserGroupID = intent.getStringExtra("groupID");
        loginidText = findViewById(R.id.ContentId);
        passwordText = findViewById(R.id.Password);
        // Prefills from the id and book_pass extras; when id is absent the field is empty and the
        // restore below refills it.
        loginidText.setText(intent.getStringExtra("id"));
        passwordText.setText(intent.getStringExtra("book_pass"));
        mPageNo = intent.getIntExtra("page_no", -1);
        mSearchWord = intent.getStringExtra("search_keyword");

        // ダイレクト登録やダイレクト登録からのオンライン登録でなく、
        // かつidがblankの時、ログインIDとパスワードを復元する。
        if (!mIsDirect && loginidText.getText().toString().equals("")) {
            loginidText.setText(mPreInputLoginid);
            passwordText.setText(mPreInputPassword);
        }

        this.inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.layout = this.inflater.inflate(R.layout.dialog,
                findViewById(R.id.layout_root));

        // mStorage is rebuilt several more times during registration. The cache
        // path getters always read the current instance, so the order of reassignment decides
        // which directory is used.
        mStorage = new Storage(this, intent.getStringExtra("book_path"), mBookCsid);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Cleared on every start so failure dialogs can show again after the activity returns from
        // a stop.
        mIsStopped = false;
        // Rebuilt from the intent's book_path only when the static field is still null.
        if (mStorage == null) {
            mStorage = new Storage(this, getIntent().getStringExtra("book_path"), mBookCsid);
        }
        // Direct mode starts registration without user input; onStop clears mIsDirect, so a stop
        // followed by a restart does not register a second time.
        if (mIsDirect) {
            showStandByImage();
            sendAuthRequest();
        }

        // ダイレクト登録やダイレクト登録からのオンライン登録でなく、
        // かつidがblankの時、ログインIDとパスワードを復元する。
        if (!mIsDirect && loginidText.getText().toString().equals("")) {
            loginidText.setText(mPreInputLoginid);
            passwordText.setText(mPreInputPassword);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both flags keep the soft keyboard hidden when the window gains focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // About 100 ms after resume, a synthetic menu-key event opens the options panel, so the
        // registry and history items appear without a key press.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(
                        KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
            }
        }, 100);
    }

    /**
     * Swaps the input area for the stand-by layout while direct registration runs on the worker
     * thread.
     */
    public void showStandByImage() {
        ((LinearLayout) findViewById(R.id.regist_linear02)).setVisibility(View.GONE);
        ((RelativeLayout) findViewById(R.id.stand_by_layout)).setVisibility(View.VISIBLE);
    }

    /**
     * Trims and stores the credentials on the calling thread, then fixes the book ID and Storage,
     * using history for URL-direct mode. After that it starts a worker thread that authenticates,
     * downloads the book files, writes history and finishes with a result code. The worker reads
     * the text fields and shared fields, so nothing should change them while it runs.
     */
    public void sendAuthRequest() {

        // ログインIDのtrim
        String loginID = loginidText.getText().toString().trim();
        // パスワードのtrim
        String password = passwordText.getText().toString().trim();

        // trimした結果をログインIDとパスワードに再設定する。
        loginidText.setText(loginID);
        passwordText.setText(password);

        // 最後に入力したログインIDとパスワードを保持する。
        mPreInputLoginid = loginID;
        mPreInputPassword = password;

        // 上記とは別にログインIDを保持する
        mBookId = loginidText.getText().toString();

        // Storage for the typed ID; it is replaced below whenever history or URL-direct mode
        // assigns a different ID or csid.
        mStorage = new Storage(this, mBookId, mBookCsid);
        HistoryBookModel orm = HistoryBookModel.getInstance(this);

        // The loop does not run in contents mode; in URL-direct mode every history entry with the
        // same URL is applied in turn, so a later match overrides an earlier one.
        ArrayList<HistoryBook> books = orm.getHistoryBooks();
        boolean exist_no_pass = false;
        for (int i = 0; i < books.size() && !mIsContentsBook; i++) {
            if (mIsUrlDirect
                    && books.get(i).getBookUrl().equals(mBookUrl)) {
                // URL指定のダイレクト登録で同じURLの書籍が履歴にあれば、そのIDとcsidを使う。
                // リトライ用ディレクトリにだけファイルがあれば、本来のディレクトリへコピーする。
                mBookId = books.get(i).getId();
                mBookCsid = books.get(i).getCsid();
                mStorage = new Storage(this, mBookId, mBookCsid);
                // Acts only when the main directory lacks ibook.xml but the retry directory for
                // the record's ID and csid still has it.
                if (!FileCache.isExists(getBookFilePath())
                        && FileCache.isExists(getBookFilePathRetry(books.get(i).getId(), books
                        .get(i).getCsid()))) {

                    // For a record not on the shelf, the nine known files are copied from the
                    // retry directory into the main one with the device key and the record's DRM
                    // flag, and then the retry directory is deleted.
                    if (!books.get(i).isInBookShelf()) {
                        String oldPath = mStorage.getCacheDirRetry(books.get(i).getId(), books.get(i).getCsid());
                        String newPath = mStorage.getCacheDir();
                        String[] xmlFilenames = {"cover.jpg", "cover2.jpg", "ibook.xml", "link.xml",
                                "ibook_hd.xml", "pagelink.xml", "icontent.xml", "pages.xml", "filelist.xml"};

                        for (int j = 0; j < xmlFilenames.length; j++) {
                            FileCache.copyFile(oldPath + "/" + xmlFilenames[j], newPath
                                    + "/" + xmlFilenames[j], AppApplication.deviceKey, books.get(i).isDrm());
                        }
                        FileUtil.deleteFile(new File(oldPath));
                    } else {
                        // For a shelved record, the is_sd_card preference is inverted instead, and
                        // Storage is rebuilt below from the record's ID and csid.
                        Boolean isSdCard = mSharedPreferences.getBoolean("is_sd_card", false);
                        mSharedPreferences
                                .edit()
                                .putBoolean("is_sd_card", !isSdCard)
                                .commit();
                    }
                    mStorage = new Storage(this, books.get(i).getId(), books.get(i).getCsid());
                }
                // Records that a matching history entry exists, so no new URL-direct ID is
                // allocated below.
                exist_no_pass = true;

            }
        }
        // ダイレクト登録&&書籍がない場合、登録
        if (mIsUrlDirect && !exist_no_pass && !mIsContentsBook) {
            mBookId = orm.getNewUrlDirectBookId();
            // 新規ブックIDのキャッシュが残っている場合に備えて、一度キャッシュファイル削除を実行
            BookUtil.deleteCacheFileOfBook(this, mStorage, mBookId, mBookCsid,
                    2);
            mStorage = new Storage(this, mBookId, mBookCsid);
        }
        // Everything below runs off the main thread; dialogs go through mHandler, while setResult
        // and finish are called straight from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookReloadResult reloadResult = new BookReloadResult();
                // Only ID and password registration authenticates, because URL-direct and contents
                // mode already hold mBookUrl.
                if (!mIsUrlDirect && !mIsContentsBook) {
                    String bookUrl = null;

                    try {
                        String url = "";
                        // Csid 1 to 4 each select an authentication host, and any other value uses
                        // the same host as 1; for example, csid 3 posts to the third host.
                        switch (mBookCsid) {
                            case 1:
                                url = "https://www.bookservice.example/api/authentication";
                                break;
                            case 2:
                                url = "https://tw.bookservice.example/api/authentication";
                                break;
                            case 3:
                                url = "https://en.bookservice.example/api/authentication";
                                break;
                            case 4:
                                url = "https://cn.bookservice.example/api/authentication";
                                break;
                            default:
                                // 例外対応
                                url = "https://www.bookservice.example/api/authentication";
                                break;
                        }

                        // The reply is taken as the book's base URL; null or "0" is treated below
                        // as a rejected ID or password.
                        bookUrl = BookClient
                                .checkContentsResult(mBookId, passwordText.getText().toString(),
                                        ANDROID_DEVICE, url);

                    } catch (IOException e) {
                        e.printStackTrace();

                        HistoryBookModel model = HistoryBookModel.getInstance(BookRegisterActivity.this);
                        HistoryBook book = model.getHistoryBookByBookId(mBookId, mBookCsid);

                        if (book != null &&
                                book.isInBookShelf()) {
                            // 与えられた情報を全て返却する
                            Intent i = new Intent();
                            i.putExtra("book_url", mBookUrl);
                            i.putExtra("book_id", mBookId);
                            i.putExtra("userID", mUserID);
                            i.putExtra("groupID", mUserGroupID);
                            i.putExtra("author_string", mAuthorString);
                            i.putExtra("page_no",
                                    mPageNo);
                            i.putExtra("search_keyword",
                                    mSearchWord);
                            BookRegisterActivity.this
                                    .setResult(1010, i);
                            finish();
                            return;
                        } else {
                            showServerRequestFailureDialog();
                            return;
                        }
                    }
                    // A rejection posts the generic alert and ends the thread; outside direct mode
                    // the activity stays open so the user can retry.
                    if (bookUrl == null || bookUrl.equals("0")) {
                        showAlertDialog();
                        return;
                    }
                    mBookUrl = bookUrl;
                    DebugUtil.i(TAG, "mBookUrl is : " + mBookUrl);
                    HistoryBookModel model = HistoryBookModel.getInstance(BookRegisterActivity.this);
                    HistoryBook book = model.getHistoryBookByBookId(mBookId, mBookCsid);
                    // The download count is posted only when no record exists or the record is off
                    // the shelf, so reopening a shelved book posts nothing.
                    if (book == null || !book.isInBookShelf()) {
                        // ダウンロード数の登録
                        registBookCount(mBookId, mBookCsid, passwordText.getText().toString());
                    }
                }
                // Looked up again after mBookId is final; book stays null on a first registration,
                // and every branch below depends on that.
                HistoryBookModel orm = HistoryBookModel.getInstance(BookRegisterActivity.this);
                HistoryBook book = orm.getHistoryBookByBookId(mBookId, mBookCsid);
                // A first registration deletes any leftover cache for this ID; contents mode keeps
                // it.
                if (!mIsContentsBook && book == null) {
                    // 新規登録時にキャッシュが残っている場合を考えて削除
                    BookUtil.deleteCacheFileOfBook(BookRegisterActivity.this, mStorage, mBookId,
                            mBookCsid, 2);
                }
                // With no record, DRM is assumed and the static spread value from the previous
                // book is kept.
                mIsDrm = (book == null ? true : book.isDrm());
                mIsSpread = (book == null ? mIsSpread : book.isSpread());

                try {

                    // ネット通信可能な環境なら、書籍を再読み込みする
                    if (NetworkUtil.isConnected(BookRegisterActivity.this)) {
                        if (!mIsContentsBook) {

                            reloadResult = BookUtil.reloadBook(BookRegisterActivity.this, mStorage,
                                    mBookUrl, mBookId, mBookCsid, mAuthorString, getBookFilePath(), mKey);

                        }
                        // 履歴の著者文字列がサンプルでなく、今回の著者文字列がサンプルの場合は、
                        // 履歴の著者文字列に戻す
                        if (book != null && book.getAuthorString() != null && !book.getAuthorString().equals("")
                        && mAuthorString != null && !mAuthorString.equals("") && !book.getAuthorString().contains("sample=") &&
                                mAuthorString.contains("sample=")) {
                            mAuthorString = book.getAuthorString();
                        }
                    }
                    // Example: a base ending in /b/ and an author string "?a=1" give
                    // .../b/ibook.xml?a=1; every later download URL follows the same pattern.
                    String bookUrl = mBookUrl + "ibook.xml"
                            + mAuthorString;
                    // A false return means ibook.xml was not saved, so the fail dialog is posted
                    // and the thread ends without setting a result.
                    boolean ret = FileCache.saveXMLFile(getBookFilePath(), bookUrl, mKey, mIsDrm);
                    if (!ret) {
                        showFileNotFoundDialog();
                        return;
                    }
                    // The application map, keyed by book ID, is used when it already holds a list;
                    // this class never fills it.
                    mBooks = appApplication.getBookListMap().get(mBookId);
                    if (mBooks == null) {
                        mBooks = new BookXMLParser(getBookFilePath()).parse(getBookFilePath(), mKey, mIsDrm);
                    }
                    // An empty total in the first entry is treated as a missing book. An empty
                    // list throws here instead and lands in the catch below, which shows the
                    // generic alert.
                    if ("".equals(mBooks.get(0).getTotal())) {
                        showFileNotFoundDialog();
                        return;
                    }
                    // Any exception from the save, the parse or the remaining downloads posts the
                    // generic alert and ends the thread.
                    downloadXMLFile();
                } catch (Exception e) {
                    e.printStackTrace();
                    showAlertDialog();
                    return;
                }
                mBook = mBooks.get(0);
                // 実機のbarの高さを取得してAppInfoに保持させる
                AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(BookRegisterActivity.this
                        .getWindow()));
                // Branches are tried in order. Offline with a record lacking download mode shows
                // the offline dialog. No record, or contents code 1009, returns 1009. A sample
                // reload, or contents code 1023, returns 1015, and so does a contents reload or
                // contents code 1015. A record off the shelf is restored and returns 1009;
                // otherwise 1010. Because a null record always takes the second branch, later
                // branches can use book freely.
                if (book != null && !book.isHavingDownloadMode()
                        && !NetworkUtil.isConnected(BookRegisterActivity.this)) {
                    showAfterOnclickOfflineDialog();
                    return;
                } else if (book == null
                        || (mIsContentsBook && intent.getIntExtra("result_status_code", 0) == 1009)) {
                    // Only non-contents registration inserts a new record here; contents mode just
                    // sets the result.
                    if (!mIsContentsBook) {
                        registHistoryBook(mBookId, mBookCsid, passwordText.getText().toString(), mUserID,
                                mUserGroupID, mBookUrl, mBook, null);
                        Intent i = new Intent();
                        i.putExtra("book_url", mBookUrl);
                        i.putExtra("book_csid", mBookCsid);
                        i.putExtra("userID", mUserID);
                        i.putExtra("groupID", mUserGroupID);
                        i.putExtra("author_string", mAuthorString);
                        i.putExtra("page_no",
                                mPageNo);
                        i.putExtra("search_keyword",
                                mSearchWord);
                        i.putExtra("is_contents_book", mIsContentsBook);
                    }
                    // The launching intent, with book_id added, is the result data, so the caller
                    // receives its own extras plus the final ID.
                    BookRegisterActivity.this.intent.putExtra("book_id",
                            mBookId);
                    BookRegisterActivity.this.setResult(1009,
                            BookRegisterActivity.this.intent);
                } else if (reloadResult.isSampleBookReloaded()
                        || (mIsContentsBook && intent.getIntExtra("result_status_code", 0) == 1023)) {
                    // Resets the downloaded count to "0" and refreshes URL, author string, csid
                    // and the download and no-cache flags from the freshly parsed book.
                    book.setDownloadedFileCount("0");
                    if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
                        book.setUserID(mUserID);
                    }
                    if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
                        book.setUserGroupID(mUserGroupID);
                    }
                    book.setBookUrl(mBookUrl);
                    book.setAuthorString(mAuthorString);
                    book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
                    book.setCsid(mBookCsid);
                    book.setHavingNoCache(mBook.getIsHavingNoCache());
                    orm.updateHistoryBook(book);
                    if (!mIsContentsBook) {
                        Intent i = new Intent();
                        i.putExtra("book_url", mBookUrl);
                        i.putExtra("book_csid", mBookCsid);
                        i.putExtra("userID", mUserID);
                        i.putExtra("groupID", mUserGroupID);
                        i.putExtra("author_string", mAuthorString);
                        i.putExtra("page_no",
                                mPageNo);
                        i.putExtra("search_keyword",
                                mSearchWord);
                    }
                    BookRegisterActivity.this.intent.putExtra("book_id",
                            mBookId);
                    BookRegisterActivity.this.setResult(
                            1015,
                            BookRegisterActivity.this.intent);
                } else if (reloadResult.isContentsReloaded()
                        || (mIsContentsBook && intent.getIntExtra("result_status_code", 0) == 1015)) {
                    // Same update as the sample-reload branch, reached when the book's contents
                    // were reloaded.
                    book.setDownloadedFileCount("0");
                    if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
                        book.setUserID(mUserID);
                    }
                    if (mUserGroupID != null && !mUserGroupID.equals("") && !mUserGroupID.equals("0")) {
                        book.setUserGroupID(mUserGroupID);
                    }
                    book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
                    book.setCsid(mBookCsid);
                    book.setBookUrl(mBookUrl);
                    book.setAuthorString(mAuthorString);
                    book.setHavingNoCache(mBook.getIsHavingNoCache());
                    orm.updateHistoryBook(book);
                    if (!mIsContentsBook) {
                        Intent i = new Intent();
                        i.putExtra("book_url", mBookUrl);
                        i.putExtra("book_csid", mBookCsid);
                        i.putExtra("userID", mUserID);
                        i.putExtra("groupID", mUserGroupID);
                        i.putExtra("author_string", mAuthorString);
                        i.putExtra("page_no",
                                mPageNo);
                        i.putExtra("search_keyword",
                                mSearchWord);
                    }
                    BookRegisterActivity.this.intent.putExtra("book_id",
                            mBookId);
                    BookRegisterActivity.this.setResult(
                            1015,
                            BookRegisterActivity.this.intent);
                } else if (!book.isInBookShelf()) {
                    // A record off the shelf is put back at sort 0 in group 0; unlike
                    // registHistoryBook, no search for a shelf with space is made.
                    book.setSortNo(0);
                    book.setBookGroupId(0);
                    book.setIsInBookShelf(true);
                    if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
                        book.setUserID(mUserID);
                    }
                    if (mUserGroupID != null && !mUserGroupID.equals("")
                            && !mUserGroupID.equals("0")) {
                        book.setUserGroupID(mUserGroupID);
                    }
                    book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
                    book.setHavingNoCache(mBook.getIsHavingNoCache());

                    book.setCsid(mBookCsid);
                    orm.updateHistoryBook(book);
                    if (!mIsContentsBook) {
                        Intent i = new Intent();
                        i.putExtra("book_url", mBookUrl);
                        i.putExtra("book_csid", mBookCsid);
                        i.putExtra("userID", mUserID);
                        i.putExtra("groupID", mUserGroupID);
                        i.putExtra("author_string", mAuthorString);
                        i.putExtra("page_no",
                                mPageNo);
                        i.putExtra("search_keyword",
                                mSearchWord);
                        i.putExtra("is_contents_book", mIsContentsBook);
                    }
                    BookRegisterActivity.this.intent.putExtra("book_id",
                            mBookId);
                    BookRegisterActivity.this.setResult(1009,
                            BookRegisterActivity.this.intent);
                } else {
                    if (mUserID != null && !mUserID.equals("") && !mUserID.equals("0")) {
                        book.setUserID(mUserID);
                    }
                    if (mUserGroupID != null && !mUserGroupID.equals("")
                            && !mUserGroupID.equals("0")) {
                        book.setUserGroupID(mUserGroupID);
                    }
                    book.setCsid(mBookCsid);
                    // Stores the last typed password, which is the trimmed field text; the book
                    // URL and author string are left unchanged in this branch.
                    book.setPassword(mPreInputPassword);

                    book.setHavingDownloadMode(mBook.getIsHavingDownloadMode());
                    book.setHavingNoCache(mBook.getIsHavingNoCache());

                    orm.updateHistoryBook(book);
                    if (!mIsContentsBook) {
                        Intent i = new Intent();
                        i.putExtra("book_url", mBookUrl);
                        i.putExtra("book_csid", mBookCsid);
                        i.putExtra("userID", mUserID);
                        i.putExtra("groupID", mUserGroupID);
                        i.putExtra("author_string", mAuthorString);
                        i.putExtra("page_no",
                                mPageNo);
                        i.putExtra("search_keyword",
                                mSearchWord);
                        i.putExtra("is_contents_book", mIsContentsBook);
                    }
                    BookRegisterActivity.this.intent.putExtra("book_id",
                            mBookId);
                    BookRegisterActivity.this.setResult(
                            1010,
                            BookRegisterActivity.this.intent);
                }

                // Reached by every branch except the offline dialog, whose OK button finishes the
                // activity itself.
                finish();
            }
        }).start();
    }

    /**
     * Saves the remaining book files beside ibook.xml, then parses link.xml and pagelink.xml from
     * the cache into the application's maps keyed by book ID. It needs mBooks, mBookUrl,
     * mAuthorString and the current mStorage to be set. Any failure outside the cover downloads
     * propagates to the worker's catch.
     */
    private void downloadXMLFile() throws Exception {
        // The HD ibook is fetched from the ipad folder only when the first entry names a zoom
        // folder.
        if (!mBooks.get(0).getZoomsdFolder().equals("")) {
            // ibook_hd
            String bookHDUrl = mBookUrl + "ipad/ibook.xml" + mAuthorString;
            FileCache.saveXMLFile(getHDBookFilePath(), bookHDUrl, mKey, mIsDrm);
        }

        // link保存
        String linkUrl = mBookUrl + "link.xml" + mAuthorString;
        FileCache.saveXMLFile(getLinkFilePath(), linkUrl, mKey, mIsDrm);

        // pagelink保存
        String pageLinkUrl = mBookUrl + "pagelink.xml"
                + mAuthorString;
        FileCache.saveXMLFile(getPageLinkFilePath(), pageLinkUrl, mKey, mIsDrm);

        // icontent保存
        String contentUrl = mBookUrl + "icontent.xml"
                + mAuthorString;
        FileCache.saveXMLFile(getContentFilePath(), contentUrl, mKey, mIsDrm);

        // pages保存
        String pagesUrl = mBookUrl + "pages.xml"
                + mAuthorString;
        FileCache.saveXMLFile(getPagesFilePath(), pagesUrl, mKey, mIsDrm);

        // fileList保存
        String fileListUrl = mBookUrl + "filelist.xml"
                + mAuthorString;
        FileCache.saveXMLFile(getFileListLinkFilePath(), fileListUrl, mKey,
                mIsDrm);

        // 表紙が存在しない場合を考慮して、try/catchで対応
        try {
            // 表紙ファイル保存
            FileCache.saveJpegFile(getCoverFilePath(),
                    mBookUrl + "cover.jpg" + mAuthorString, mKey, mIsDrm);

            // cover2保存
            FileCache.saveJpegFile(getCover2FilePath(),
                    mBookUrl + "cover2.jpg" + mAuthorString, mKey, mIsDrm);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // リンクXMLからリンクリストをパース
        LinkXMLParser link_parser = new LinkXMLParser(linkUrl);

        ArrayList links = link_parser.parse(StorageUtil.getCachePath(mBookId, mBookCsid,
                "link.xml", BookRegisterActivity.this), mKey, mIsDrm);
        // 取得したリンクリストをappApplicationに登録
        this.appApplication.getLinkListMap().put(mBookId,
                links);

        // ページリンクXMLからページリンクリストをパース
        String url_base = mBookUrl + "pagelink.xml"
                + mAuthorString;
        PageLinkXMLParser page_link_parser = new PageLinkXMLParser(url_base);

        ArrayList pageLinks = page_link_parser.parse(StorageUtil.getCachePath(mBookId,
                mBookCsid, "pagelink.xml",
                BookRegisterActivity.this), mKey, mIsDrm);
        // 取得したページリンクリストをappApplicationに登録
        this.appApplication.getPageLinkListMap()
                .put(mBookId, pageLinks);
    }

    /**
     * Skipped after onStop. OK or cancel finishes the activity only in direct mode, while Back
     * sets result 1022 and finishes in every mode. The key listener returns true for every key, so
     * Back is consumed there and never reaches the cancel listener.
     */
    private void showFileNotFoundDialog() {
        if (mIsStopped) {
            return;
        }
        final ActiBookBaseActivity act = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                alertDialogBuilder.setTitle(AppInfo
                        .getString("util_book_request_fail_dialog_title"));
                alertDialogBuilder.setMessage(AppInfo
                        .getString("util_book_request_fail_dialog_message"));
                alertDialogBuilder.setPositiveButton(AppInfo
                                .getString("util_ok"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mIsDirect) {
                                    act.finish();
                                }
                            }
                        });
                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (mIsDirect) {
                            act.finish();
                        }
                    }
                });

                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 戻るボタンを押したとき
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            BookRegisterActivity.this.setResult(
                                    1022);
                            BookRegisterActivity.this.finish();
                        }
                        return true;
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                // The post may run after finish has started, so the dialog is shown only while the
                // activity is not finishing.
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Behaves like showFileNotFoundDialog but has no title and shows the offline add-book message;
     * used when the authentication request itself fails.
     */
    private void showServerRequestFailureDialog() {
        if (mIsStopped) {
            return;
        }
        final ActiBookBaseActivity act = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                alertDialogBuilder
                        .setMessage(R.string.util_outer_alert_addbook_at_offline);
                alertDialogBuilder.setPositiveButton(R.string.util_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mIsDirect) {
                                    act.finish();
                                }
                            }
                        });

                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (mIsDirect) {
                            act.finish();
                        }

                    }
                });

                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 戻るボタンを押したとき
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            BookRegisterActivity.this.setResult(
                                    1022);
                            BookRegisterActivity.this.finish();
                        }
                        return true;
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Behaves like the other failure dialogs, with the book alert title and message; used when
     * authentication is rejected and when any loading step throws.
     */
    private void showAlertDialog() {
        if (mIsStopped) {
            return;
        }
        final ActiBookBaseActivity act = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                alertDialogBuilder
                        .setTitle(getString(R.string.outer_alert_book_alert_dialog_title));
                alertDialogBuilder
                        .setMessage(getString(R.string.outer_alert_book_alert_dialog_message));

                alertDialogBuilder.setPositiveButton(R.string.util_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mIsDirect) {
                                    act.finish();
                                }
                            }
                        });

                alertDialogBuilder.setCancelable(true);
                alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                        if (mIsDirect) {
                            act.finish();
                        }

                    }
                });

                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 戻るボタンを押したとき
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            BookRegisterActivity.this.setResult(
                                    1022);
                            BookRegisterActivity.this.finish();
                        }
                        return true;
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Needs mBook from a finished worker run; it inserts or updates the record, then either asks
     * for confirmation when the book has the no-cache flag or opens the viewer at once.
     */
    private void registHistoryBookAndTransitionToViewer() {
        registHistoryBook(mBookId, mBookCsid, passwordText.getText().toString(), mUserID,
                mUserGroupID, mBookUrl, mBook, true);
        if (mBook.getIsHavingNoCache()) {
            showAfterOnclickOnlineDialog();
        } else {
            transitionToViewer();
        }
    }

    /**
     * Reads is_rich, default true, and chooses turn style 1 or 2; mIsRich is static, so the read
     * also changes it for other instances. Storage is rebuilt for the final ID before the cache
     * directory is handed to the viewer.
     */
    private void transitionToViewer() {
        mIsRich = mSharedPreferences.getBoolean("is_rich", true);
        Viewer viewer = new Viewer(this);
        mStorage = new Storage(this, mBookId, mBookCsid);
        if (mIsRich) {
            viewer.setTurnStyle(1);
        } else {
            viewer.setTurnStyle(2);
        }
        viewer.setBookUrl(mBookUrl);
        viewer.setBookId(mBookId);
        viewer.setBookCsid(mBookCsid);
        viewer.setUserID(mUserID);
        viewer.setUserGroupID(mUserGroupID);
        viewer.setAuthorString(mAuthorString);
        viewer.setIsDrm(mIsDrm);
        viewer.setBookPath(mStorage.getCacheDir());
        // The download listener is given as a class name string rather than an instance.
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());
        viewer.setIsSpread(mIsSpread);
        // 実機のbarの高さを取得してAppInfoに保持させる
        AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(BookRegisterActivity.this
                .getWindow()));
        // A viewer start failure is logged and reported, and the activity stays open.
        try {
            viewer.start();
        } catch (Viewer_Exception e) {
            e.printStackTrace();
            showFileNotFoundDialog();
        }
    }

    private final String getBookFilePath() {
        return mStorage.getCachePath("ibook.xml");
    }

    private final String getHDBookFilePath() {
        return mStorage.getCachePath("ibook_hd.xml");
    }

    /**
     * Locates ibook.xml in the retry directory for an explicit ID and csid, which is how
     * sendAuthRequest detects files left only there.
     */
    private final String getBookFilePathRetry(String id, int csid) {
        return mStorage.getCachePathRetry(id, csid, "ibook.xml");
    }

    private final String getLinkFilePath() {
        return mStorage.getCachePath("link.xml");
    }

    private final String getPageLinkFilePath() {
        return mStorage.getCachePath("pagelink.xml");
    }

    private final String getContentFilePath() {
        return mStorage.getCachePath("icontent.xml");
    }

    private final String getPagesFilePath() {
        return mStorage.getCachePath("pages.xml");
    }

    private final String getFileListLinkFilePath() {
        return mStorage.getCachePath("filelist.xml");
    }

    private final String getCoverFilePath() {
        return mStorage.getCachePath("cover.jpg");
    }

    private final String getCover2FilePath() {
        return mStorage.getCachePath("cover2.jpg");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The registry item is consumed with no action; the history item opens the bookshelf with
        // IS_SHOW_ALERT_FLAG set, and every item returns true.
        if (item.getItemId() == MENU_REGISTRY) {
            return true;
        } else if (item.getItemId() == MENU_HISTORY) {
            Intent i = new Intent(getApplicationContext(), BookShelfActivity.class);
            i.putExtra("IS_SHOW_ALERT_FLAG", true);
            startActivity(i);
        }

        return true;
    }

    /**
     * Builds a complete record from the parsed Book and inserts or updates it; failures are only
     * logged, so callers continue as if it succeeded. The author string comes from the field
     * rather than from a parameter.
     */
    public void registHistoryBook(String bookId, int bookCsid, String password, String userID, String userGroupID,
                                  String bookUrl, Book bookData, Boolean isNewBook) {
        HistoryBookModel orm = HistoryBookModel.getInstance(BookRegisterActivity.this);
        HistoryBook book = new HistoryBook();
        book.setId(bookId);
        book.setCsid(bookCsid);
        book.setPassword(password);
        book.setUserID(userID);
        book.setUserGroupID(userGroupID);
        book.setBookUrl(bookUrl);
        book.setAuthorString(mAuthorString);
        book.setAuthVersion(bookData.getAuthVersion());
        book.setName(bookData.getName());
        book.setTitle(bookData.getTitle());
        book.setTotal(bookData.getTotal());
        book.setToright(bookData.getToRight());
        book.setCover(bookData.getCover());
        // Width and height are stored as strings, and a null dimension becomes an empty string.
        if (bookData.getW() == null) {
            book.setW("");
        } else {
            book.setW(bookData.getW().toString());
        }
        if (bookData.getH() == null) {
            book.setH("");
        } else {
            book.setH(bookData.getH().toString());
        }
        book.setDivW(bookData.getDivW());
        book.setDivH(bookData.getDivH());
        book.setXmlkey(bookData.getXmlkey());
        // Every record written here is marked DRM, matching the default the worker assumes when no
        // record exists.
        book.setIsDrm(true);
        book.setBookMusicFileName(bookData.getBookMusicFileName());
        book.setZooms(bookData.getZooms());
        book.setParsingDiv(bookData.getIsParsingDiv());
        book.setParsingStep(bookData.getIsParsingStep());
        book.setParsedError(bookData.getIsParsedError());
        book.setBookXMLParsedLocalOnly(bookData.getIsBookXMLParsedLocalOnly());
        book.setHavingCover(bookData.getIsHavingCover());
        book.setToLeft(bookData.getIsToLeft());
        book.setHavingDownloadMode(bookData.getIsHavingDownloadMode());
        book.setHavingNoCache(bookData.getIsHavingNoCache());

        book.setReaded(false);
        // Shelf number from findBookShelfNoToAddBook, which is -1 when all three shelves are full.
        book.setBookGroupId(findBookShelfNoToAddBook(orm));
        // The yyyyMMddHHmmss timestamp sorts in time order when compared as text.
        book.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        book.setIsInBookShelf(true);
        book.setIsInHistoryList(false);
        book.setSpread(bookData.getIsSpread());

        try {
            orm.insertOrUpdateHistoryBook(book);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the first of shelves 0, 1 and 2 that holds fewer than 60 books, else -1; for
     * example, counts of 60, 12 and 0 give 1.
     */
    public int findBookShelfNoToAddBook(HistoryBookModel orm) {
        int bookShelfNo = -1;
        // 今の本棚 x が空いているかチェック
        for (int x = 0; x < 3; x++) {
            ArrayList<HistoryBook> books = orm.getHistoryBooksInBookShelf(x);
            // 本棚が空いていたら、ここに追加する
            if (books.size() < 60) {
                bookShelfNo = x;
                break;
            }
        }
        return bookShelfNo;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the failure dialogs and clears direct mode, so a later onStart does not trigger
        // another registration.
        mIsStopped = true;
        mIsDirect = false;
    }

    @Override
    public void BookReloadConfirmed() {
        registHistoryBookAndTransitionToViewer();

    }

    /**
     * Posts the ID, password and device name as UTF-8 form data to the download-count endpoint
     * chosen by csid, the same way as authentication, and blocks the calling thread. The response
     * is ignored and failures are only logged.
     */
    public static void registBookCount(String id, int csid, String password) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("bid", id));
        params.add(new BasicNameValuePair("pwd", password));
        params.add(new BasicNameValuePair("device", "android"));

        String url = "";
        switch (csid) {
            case 1:
                url = "https://www.bookservice.example/api/bookdownload";
                break;
            case 2:
                url = "https://tw.bookservice.example/api/bookdownload";
                break;
            case 3:
                url = "https://en.bookservice.example/api/bookdownload";
                break;
            case 4:
                url = "https://cn.bookservice.example/api/bookdownload";
                break;
            default:
                // 例外対応
                url = "https://www.bookservice.example/api/bookdownload";
                break;
        }
        HttpPost post = new HttpPost(url);
        HttpClient cli = new DefaultHttpClient();
        try {
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
            post.setEntity(entity);
            cli.execute(post);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Shutting the connection manager down in finally releases the client on both success
            // and failure, so each call uses a new client.
            cli.getConnectionManager().shutdown();
        }
    }

    /**
     * Unlike the failure dialogs, it is posted even after onStop, and its OK button finishes in
     * every mode without setting a result.
     */
    public void showAfterOnclickOfflineDialog() {
        final ActiBookBaseActivity act = this;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(act);
                alertDialogBuilder
                        .setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_offline"));
                alertDialogBuilder.setPositiveButton(R.string.util_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                act.finish();
                            }
                        });
                alertDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 戻るボタンを押したとき
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss();
                            BookRegisterActivity.this.setResult(
                                    1022);
                            BookRegisterActivity.this.finish();
                        }
                        return true;
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();

                if (!isFinishing()) {
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Shows the confirmation only when the network is connected, and its OK opens the viewer;
     * offline nothing is shown and the viewer does not open.
     */
    public void showAfterOnclickOnlineDialog() {

        if (NetworkUtil.isConnected(this.getApplicationContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(BookRegisterActivity.this);
            builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
            builder.setPositiveButton(R.string.util_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            transitionToViewer();
                        }
                    });
            AlertDialog dialog = builder.create();
            // Touching outside does not dismiss it, but Back still cancels by default without
            // opening the viewer.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    @Override
    public void systemFileDownloaded(Boolean result) {

    }
}
