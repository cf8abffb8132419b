/*
 * Takes a book link, either a view intent whose URI carries the book parameters or an explicit
 * intent with the same values as extras, and hands them to BookRegisterActivity. Before that,
 * onCreate or onRequestPermissionsResult makes sure the device key exists and the needed
 * permissions are granted; init runs only after both. The registration result comes back to
 * onActivityResult, which may ask the user to confirm. It then loads the book's history record,
 * parses the book XML and saves the updated record. Finally it opens the Viewer or
 * BookShelfActivity and finishes. The record, the last result intent, mStorage, the page number
 * and the search word are kept in fields because the dialog callbacks run later and read them.
 */
package com.dalvivo.actibookmain.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;

import com.dalvivo.actibook.activity.ActiBookBaseActivity;
import com.dalvivo.actibook.api.Viewer;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.application.AppApplication;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.HistoryBook;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.model.HistoryBookModel;
import com.dalvivo.actibook.service.DownloadHelper;
import com.dalvivo.actibook.util.BookReloadConfirmable;
import com.dalvivo.actibook.util.BookUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.DeviceUtil;
import com.dalvivo.actibook.util.NetworkUtil;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.TimeUtil;
import com.dalvivo.actibook.util.UrlUtil;
import com.dalvivo.actibook.util.WindowUtil;
import com.dalvivo.actibook.util.crypto.AESEncrypter;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibookmain.R;
import com.dalvivo.actibookmain.activity.bookshelf.BookShelfActivity;
import com.dalvivo.actibookmain.splash.PermissionSettingUtils;

public class DirectLinkReceiverActivity extends ActiBookBaseActivity implements BookReloadConfirmable
{
    /**
     * Log tag passed to DebugUtil.i.
     */
    private final static String TAG = "DirectLinkReceiverActivity";
    /**
     * Page to open in the viewer; -1 until a result is received, and stays -1 when the result
     * carries no page_no extra.
     */
    private int mPageNo = -1;
    /**
     * Search word passed to the viewer; can become null when a result intent exists but has no
     * search_keyword extra.
     */
    private String mSearchWord = "";
    /**
     * Starts from the launching intent and is overwritten by the registration result; when true,
     * the confirmation dialog and the status bar height step are skipped.
     */
    private Boolean mIsContentsBook = false;
    /**
     * History record of the book being opened, loaded by book id and csid; noCache,
     * downloadModeSelected and transitionToViewer all update this same object.
     */
    private HistoryBook mHistoryBookForReloadConfirmed;
    /**
     * Assigned only in init, so the methods that persist records depend on init having run; they
     * are reached only through the result of the activity init starts.
     */
    private HistoryBookModel mHistoryBookModel;
    /**
     * Per-book storage; showReadingModeSelectDialog must set it before getBookFilePath reads its
     * cache path.
     */
    private Storage mStorage;
    /**
     * Last result intent from BookRegisterActivity, kept so BookReloadConfirmed can run from a
     * dialog callback with the same extras.
     */
    private Intent data;
    private AppApplication mAppApplication;
    /**
     * Set in init; transitionToViewer reads the is_rich flag from it.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Request code checked in onRequestPermissionsResult, so only this permission request
     * continues into init.
     */
    private int REQUEST_PERMISSION_BASIC = 1001;

    /**
     * An empty stored device key makes it request permissions, and the rest happens in
     * onRequestPermissionsResult. Otherwise it checks the permissions directly: all granted leads
     * to initView and init, any missing leads to initView and the settings dialog, and the link is
     * not processed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The window feature has to be requested before setContentView; Android rejects feature
        // requests once content has been added.
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        // プログレスバーなどを表示
        setContentView(R.layout.loading);

        // Application
        mAppApplication = (AppApplication) getApplication();
        // An empty key means no id has been stored yet, so a permission request comes first;
        // initView generates and stores the key later.
        AppApplication.deviceKey = PreferenceManager.getDefaultSharedPreferences(mAppApplication).getString("deviceId", "");
        if (TextUtils.isEmpty(AppApplication.deviceKey)) {
            // 説明ダイアログは省略
            //アクセス許可ダイアログを表示(パーミッションチェックと表示は自動的に行う)
            ActivityCompat.requestPermissions (DirectLinkReceiverActivity.this,
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            ? new String[]{  Manifest.permission.READ_MEDIA_IMAGES,
                                    Manifest.permission.READ_MEDIA_AUDIO,
                                    Manifest.permission.READ_MEDIA_VIDEO,
                                    Manifest.permission.READ_PHONE_STATE }
                            : new String[]{  Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_PHONE_STATE },
                    REQUEST_PERMISSION_BASIC);
        }
        // AndroidVersion 13 以上の場合
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 and above needs all four of these permissions; if any one is missing, init is
            // not called and the link is left unhandled while the settings dialog is shown.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) != PackageManager.PERMISSION_GRANTED){
                initView();
                PermissionSettingUtils permission = new PermissionSettingUtils(DirectLinkReceiverActivity.this);
                permission.showPermissionSettingDialog();
            } else{
                initView();
                init();
            }
        }
        // AndroidVersion 6以上の場合
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // API 23 to 32 checks phone state and external storage write only.
            if( checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ){
                initView();
                PermissionSettingUtils permission = new PermissionSettingUtils(DirectLinkReceiverActivity.this);
                permission.showPermissionSettingDialog();
            }else{
                initView();
                init();
            }
        }
    }

    /**
     * Makes sure a device key exists in the default preferences, creating and saving one with
     * DeviceUtil when needed, then passes it to AESEncrypter. It runs before init on every path,
     * including the denied-permission paths, so the key is in place before any book XML is parsed.
     */
    private void initView() {
        //deviceKey発行
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mAppApplication);
        AppApplication.deviceKey = sharedPreferences.getString("deviceId", "");
        if (TextUtils.isEmpty(AppApplication.deviceKey)) {
            AppApplication.deviceKey = DeviceUtil.getDeviceId(mAppApplication);
            sharedPreferences.edit().putString("deviceId", AppApplication.deviceKey).apply();
        } else if (AppApplication.deviceKey.contains(":")) {
            AppApplication.deviceKey = DeviceUtil.getDeviceId(mAppApplication);
            sharedPreferences.edit().putString("deviceId", AppApplication.deviceKey).apply();
        }
        // Called with the current key; the returned instance is not kept here.
        AESEncrypter.getInstance(AppApplication.deviceKey);
    }

    /**
     * Builds the intent for BookRegisterActivity in one of two ways: from the query of a view
     * link, or by copying extras when the launch is not a view action or is flagged as a contents
     * book. Either way it starts the activity with request code 0 and waits for onActivityResult.
     */
    private void init() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // 再DL用のためのデータベースの取得。個別で保持。
        mHistoryBookModel = HistoryBookModel.getInstance(this);

        Intent intent = getIntent();
        // A contents book always takes the extras branch, even when the action is a view action.
        mIsContentsBook = intent.getBooleanExtra("is_contents_book", false);
        if(Intent.ACTION_VIEW.equals(intent.getAction()) && !mIsContentsBook)
        {
            try
            {
                // schemeの部分をクエリとして読めるURIに変換
                Uri uri = Uri.parse(getIntent().getDataString().replace(getIntent().getScheme() + ":///", "http://?"));

                // Built from the same URI and forwarded unchanged as the authorString extra.
                String authorString = BookUtil.initAuthorString(uri);

                String cs = uri.getQueryParameter("csid");
                Intent intentActivity = new Intent(getApplicationContext(), BookRegisterActivity.class);

                intentActivity.putExtra("isDirect", true);
                intentActivity.putExtra("id", uri.getQueryParameter("bid"));
                intentActivity.putExtra("book_pass", uri.getQueryParameter("pwd"));

                // csid is added only when present, non-empty and an integer; for example csid=abc
                // only logs the NumberFormatException, and the extra is left out for the receiver
                // to default.
                if (cs != null && !"".equals(cs))
                {
                    try {
                        intentActivity.putExtra("book_csid", Integer.valueOf(cs));
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }

                // The book URL travels encoded in the urlprm parameter and is decoded before being
                // forwarded.
                String decodedURL = UrlUtil.decodeUrl(uri.getQueryParameter("urlprm"));
                intentActivity.putExtra("url", decodedURL);
                DebugUtil.i(TAG, "book url is : " + decodedURL);
                intentActivity.putExtra("userID", uri.getQueryParameter("uid"));
                intentActivity.putExtra("groupID", uri.getQueryParameter("gid"));
                // pageno gets the same treatment as csid: a non-numeric value is logged and the
                // extra is skipped.
                if (uri.getQueryParameter("pageno") != null)
                {
                    try
                    {
                        intentActivity.putExtra("page_no", Integer.valueOf(uri.getQueryParameter("pageno")));
                    }
                    catch (NumberFormatException e)
                    {
                        e.printStackTrace();
                    }
                }

                if (uri.getQueryParameter("keyword") != null)
                {
                    // getQueryParameter already returns a decoded value, so Uri.decode decodes a
                    // second time; for example keyword=%2541 arrives as %41 and is forwarded as A.
                    intentActivity.putExtra("search_keyword", Uri.decode(uri.getQueryParameter("keyword")));
                    // These two values are only logged.
                    final String word = uri.getQueryParameter("keyword");
                    final String word2 = Uri.decode(word);
                    DebugUtil.i(TAG, "word : " + word);
                    DebugUtil.i(TAG, "word2 : " + word2);
                }

                intentActivity.putExtra("authorString", authorString);

                // Request code 0 is the value onActivityResult checks for.
                startActivityForResult(intentActivity, 0);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                finish();
            }
        }
        else
        {
            // Copies the extras one by one, with defaults for missing values: book_csid 1, page_no
            // 0 and result_status_code 1010.
            Intent intentActivity = new Intent(getApplicationContext(), BookRegisterActivity.class);
            intentActivity.putExtra("book_url", intent.getStringExtra("book_url"));
            DebugUtil.i(TAG, "book url is : " + intent.getStringExtra("book_url"));
            intentActivity.putExtra("id", intent.getStringExtra("book_id"));

            intentActivity.putExtra("book_pass", intent.getStringExtra("book_pass"));
            intentActivity.putExtra("book_csid", intent.getIntExtra("book_csid", 1));
            intentActivity.putExtra("userID", intent.getStringExtra("userID"));
            intentActivity.putExtra("groupID", intent.getStringExtra("groupID"));
            intentActivity.putExtra("authorString", intent.getStringExtra("author_string"));
            intentActivity.putExtra("page_no", intent.getIntExtra("page_no", 0));
            intentActivity.putExtra("search_keyword", intent.getStringExtra("search_keyword"));
            intentActivity.putExtra("is_contents_book", intent.getBooleanExtra("is_contents_book", false));
            intentActivity.putExtra("result_status_code", intent.getIntExtra("result_status_code", 1010));
            intentActivity.putExtra("isDirect", true);
            startActivityForResult(intentActivity, 0);
        }
    }

    /**
     * Handles the registration result for request code 0. It saves the result intent, page and
     * search word first because later dialog callbacks read them. Result codes 1009 and 1010
     * behave the same except for the dialog message. 1022 just finishes, 1015 asks for a reload
     * confirmation, and any other code is passed back to this activity's caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0)
        {
            this.data = data;
            // A null result intent keeps both fields at their defaults, -1 and an empty string.
            mPageNo = (data != null) ? data.getIntExtra("page_no", -1) : -1;
            mSearchWord = (data == null) ? "" : data.getStringExtra("search_keyword");

            if (resultCode == 1009)
            {
                // Falls back to the value read from the launching intent when the result has no
                // is_contents_book extra.
                mIsContentsBook = data.getBooleanExtra("is_contents_book", mIsContentsBook);// すでにある場合
                // リッチビューワを使うかスライドビューワを使うか
                if (mIsContentsBook)
                {
                    // Contents books go straight to loading, with no confirmation.
                    this.showReadingModeSelectDialog(data);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DirectLinkReceiverActivity.this);
                    builder.setMessage(getString(R.string.util_outer_alert_view_book_check_dialog_message));
                    builder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showReadingModeSelectDialog(data);
                        }
                    });

                    builder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    // Back dismisses the dialog and finishes the activity; the listener returns
                    // true for every key, so the dialog consumes all key events.
                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            switch (keyCode) {
                                 case KeyEvent.KEYCODE_BACK:
                                    dialog.dismiss();
                                    finish();
                             }
                             return true;
                         }
                    });
                    AlertDialog dialog = builder.create();
                    // Touching outside does not close it, so the dialog ends only through a button
                    // or the back key.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            else if (resultCode == 1010)
            {
                // Same handling as the 1009 branch; only the message string differs.
                mIsContentsBook = data.getBooleanExtra("is_contents_book", mIsContentsBook);
                // リッチビューワを使うかスライドビューワを使うか
                if (mIsContentsBook)
                {
                    this.showReadingModeSelectDialog(data);
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(DirectLinkReceiverActivity.this);
                    builder.setMessage(getString(R.string.util_outer_alert_book_added_dialog_message));
                    builder.setPositiveButton(R.string.util_yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showReadingModeSelectDialog(data);
                        }
                    });

                    builder.setNegativeButton(R.string.util_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });

                    builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_BACK:
                                    dialog.dismiss();
                                    finish();
                            }
                            return true;
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
            else if (resultCode == 1022)
            {
                // Finishes without setting a result for the caller.
                finish();
            }
            else if (resultCode == 1015)//すでに登録される
            {
                // Record lookup defaults csid to 1; showReadingModeSelectDialog looks the record
                // up again from the saved data when the user confirms.
                mHistoryBookForReloadConfirmed = HistoryBookModel.getInstance(this).getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
                AlertDialog.Builder builder = new AlertDialog.Builder(DirectLinkReceiverActivity.this);
                builder.setMessage(R.string.util_outer_alert_confirm_reload);
                // OK is the only button; it continues through BookReloadConfirmed with the saved
                // result intent.
                builder.setPositiveButton(AppInfo.getString("util_ok"), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        BookReloadConfirmed();
                    }
                });

                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        switch (keyCode)
                        {
                            case KeyEvent.KEYCODE_BACK:
                                dialog.dismiss();
                                finish();
                        }
                        return true;
                    }
                });
                // Back still reaches the key listener above, which finishes the activity instead
                // of only cancelling the dialog.
                builder.setCancelable(true);
                AlertDialog dialog1 = builder.create();
                dialog1.setCanceledOnTouchOutside(false);
                dialog1.show();
            }
            else
            {
                // Result codes not handled above are passed back with their data to whatever
                // started this activity.
                setResult(resultCode, data);
                finish();
            }
        }
    }

    /**
     * Checks the permissions again with checkSelfPermission rather than reading grantResults. All
     * granted leads to initView and init, otherwise to initView and the settings dialog, using the
     * same per-version lists as onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == REQUEST_PERMISSION_BASIC){
            // AndroidVersion 13 以上の場合
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                        checkSelfPermission(Manifest.permission.READ_MEDIA_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    initView();
                    init();
                } else {
                    initView();
                    PermissionSettingUtils permission = new PermissionSettingUtils(DirectLinkReceiverActivity.this);
                    permission.showPermissionSettingDialog();
                }
            }
            // AndroidVersion 6以上の場合
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                if( checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED &&
                    checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) == PackageManager.PERMISSION_GRANTED ){
                    initView();
                    init();
                }else{
                    initView();
                    PermissionSettingUtils permission = new PermissionSettingUtils(DirectLinkReceiverActivity.this);
                    permission.showPermissionSettingDialog();
                }
            }
        }
    }

    /**
     * ブック情報を読み込み、閲覧処理へ進む
     *
     * @param data
     */
    private void showReadingModeSelectDialog(Intent data)
    {
        // With null data it keeps the record already held in the field; in that case the field
        // must have been set earlier or the next line fails.
        if (data != null)
        {
            mHistoryBookForReloadConfirmed = HistoryBookModel.getInstance(this).getHistoryBookByBookId(data.getStringExtra("book_id"), data.getIntExtra("book_csid", 1));
        }

        // Storage is created here so getBookFilePath, called in the parse below, has a cache path.
        mStorage = new Storage(this, mHistoryBookForReloadConfirmed.getId(), mHistoryBookForReloadConfirmed.getCsid());

        // Builds the XML address, for example a book URL of base/ with an author string of ?k=v
        // gives base/ibook.xml?k=v.
        String xmlUrl = mHistoryBookForReloadConfirmed.getBookUrl() + "ibook.xml" + mHistoryBookForReloadConfirmed.getAuthorString();
        String deviceKey = AppApplication.deviceKey;
        // The parser gets the cached XML path, the device key and the DRM flag; only the first
        // parsed element is used as the book.
        Book book = (Book)new BookXMLParser(xmlUrl).parse(getBookFilePath(mHistoryBookForReloadConfirmed.getId()) , deviceKey, mHistoryBookForReloadConfirmed.isDrm()).get(0);

        // オンラインのみによるダウンロード
        if (book.getIsHavingNoCache())
        {
            noCache(book, data);
        }
        else
        {
            downloadModeSelected(book, data);
        }
    }

    /**
     * 端末にキャッシュしません。の場合の処理
     *
     * @param book
     * @param data
     */
    public void noCache(Book book, Intent data)
    {
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);

        // The flags passed here (false, true) differ from the ones used in downloadModeSelected.
        mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, false, true);
        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

        // ダウンロードモードがない場合
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode())
        {
            this.showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed, data);
        }
        else
        {
            // The static flag on NewBookRegisterActivity decides between opening the viewer now
            // and going to the bookshelf.
            if (NewBookRegisterActivity.getStartActivity())
            {
                transitionToViewer(mHistoryBookForReloadConfirmed);
            }
            else
            {
                startBookshelfActivity(data);
            }
        }
    }

    /**
     * Same flow as noCache, except that the record data is set with the third flag true. The
     * fourth flag is true only when the parsed XML key differs from the one stored in the record.
     */
    public void downloadModeSelected(Book book, Intent data)
    {
        mHistoryBookForReloadConfirmed.setHistory_date(TimeUtil.getCurrentTime("yyyyMMddHHmmss"));
        mHistoryBookForReloadConfirmed.setReaded(true);

        // Compares the XML key just parsed with the stored one; for example, stored k1 and parsed
        // k1 gives false, and parsed k2 gives true.
        if (book.getXmlkey().equals(mHistoryBookForReloadConfirmed.getXmlkey()))
        {
            mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, false);
        }
        else
        {
            mHistoryBookModel.setHistoryBookData(mHistoryBookForReloadConfirmed, book, true, true);
        }

        mHistoryBookModel.insertOrUpdateHistoryBook(mHistoryBookForReloadConfirmed);

        // ダウンロードモードがない場合
        if (!mHistoryBookForReloadConfirmed.isHavingDownloadMode())
        {
            this.showAfterOnclickOnlineDialog(mHistoryBookForReloadConfirmed, data);
        }
        else
        {
            if (NewBookRegisterActivity.getStartActivity())
            {
                transitionToViewer(mHistoryBookForReloadConfirmed);
            }
            else
            {
                startBookshelfActivity(data);
            }
        }
    }

    /**
     * ビューア画面への遷移
     *
     * @param historyBook
     */
    private void transitionToViewer(HistoryBook historyBook)
    {
        // The preference defaults to true when it has never been set, which selects turn style 1.
        boolean isRich = mSharedPreferences.getBoolean("is_rich", true);

        Viewer viewer = new Viewer(this);

        // Storage is rebuilt for this record so the viewer's book path points to this book's cache
        // directory.
        mStorage = new Storage(this, historyBook.getId(), historyBook.getCsid());

        if (isRich)
        {
            // リッチビューワ
            viewer.setTurnStyle(1);
        }
        else
        {
            // スライドビューワ
            viewer.setTurnStyle(2);
        }

        viewer.setBookUrl(historyBook.getBookUrl());
        viewer.setBookId(historyBook.getId());
        viewer.setBookCsid(historyBook.getCsid());
        viewer.setUserID(historyBook.getUserID());
        viewer.setUserGroupID(historyBook.getUserGroupID());
        viewer.setAuthorString(historyBook.getAuthorString());
        viewer.setIsDrm(historyBook.isDrm());
        viewer.setDownloadCompleted(historyBook.getIsDownloadCompleted());
        viewer.setBookPath(mStorage.getCacheDir());
        // The view mode depends only on the record's download-mode flag: 3 when it is set, 5 when
        // it is not.
        if (historyBook.isHavingDownloadMode())
        {
            viewer.setViewMode(3);
        }
        else
        {
            viewer.setViewMode(5);
        }
        // The listener is passed as a class name string, not as an instance.
        viewer.setDownloadProcessListener(DownloadHelper.class.getName());
        viewer.setIsSpread(historyBook.isSpread());
        // Passes -1 when the result had no page_no extra.
        viewer.setPageNo(mPageNo);
        viewer.setSearchWord(mSearchWord);

        if (!mIsContentsBook)
        {
            // ステータスバーの高さを取得してAppInfoに保持しておく
            AppInfo.setStatusBarHeight(WindowUtil.getStatusBarHeight(getWindow()));
        }

        // The two flags are set and saved separately, so a record missing both is written twice.
        if (!historyBook.isInBookShelf())
        {
            historyBook.setIsInBookShelf(true);
            mHistoryBookModel.updateHistoryBook(historyBook);
        }

        if (!historyBook.isInHistoryList())
        {
            historyBook.setIsInHistoryList(true);
            mHistoryBookModel.updateHistoryBook(historyBook);
        }

        // A Viewer_Exception is only logged; the activity finishes either way, so a failed start
        // leaves no screen from this activity.
        try
        {
            viewer.start();
        }
        catch (Viewer_Exception e)
        {
            e.printStackTrace();
        }
        this.finish();
    }

    /**
     * Reuses the result intent saved in onActivityResult, because the dialog callback has no
     * access to it otherwise.
     */
    @Override
    public void BookReloadConfirmed()
    {
        this.showReadingModeSelectDialog(data);

    }

    /**
     * With a network connection it shows a notice whose OK button leads to the viewer or the
     * bookshelf, using the same start flag as noCache. Without a connection it finishes at once,
     * with no message.
     */
    public void showAfterOnclickOnlineDialog(final HistoryBook historyBook, final Intent data)
    {
        if (NetworkUtil.isConnected(getApplicationContext()))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(DirectLinkReceiverActivity.this);
            builder.setMessage(AppInfo.getStringIdentifier("util_outer_alert_addbook_at_online"));
            builder.setPositiveButton(R.string.util_ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    if (NewBookRegisterActivity.getStartActivity())
                    {
                        // Opens the record held in the field; every current caller passes that
                        // same object as historyBook.
                        transitionToViewer(mHistoryBookForReloadConfirmed);
                    }
                    else
                    {
                        startBookshelfActivity(data);
                    }
                }
            });
            builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    switch (keyCode)
                    {
                        case KeyEvent.KEYCODE_BACK:
                            dialog.dismiss();
                            finish();
                    }
                    return true;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        else
        {
            // With no connection the activity finishes and nothing is opened.
            finish();
        }
    }

    /**
     * ブックのXMLファイルパスを取得する
     *
     * @param id
     * @return キャッシュ内のXMLファイルのパス
     */
    private final String getBookFilePath(String id)
    {
        return mStorage.getCachePath("ibook.xml");
    }

    /**
     * Reuses the intent held by BookShelfActivity when there is one, otherwise the result intent.
     * It adds the caller marker, book id and csid (default 1), retargets the intent to
     * BookShelfActivity, starts it and finishes.
     */
    private void startBookshelfActivity(Intent data)
    {
        Intent intentBook = BookShelfActivity.getAcitvityIntent();
        if (intentBook == null)
        {
            intentBook = data;
        }
        // Tells BookShelfActivity that the book came through this activity.
        intentBook.putExtra("CalledClass", "DirectLinkReceiverActivity");
        intentBook.putExtra("book_id", data.getStringExtra("book_id"));
        intentBook.putExtra("book_csid", data.getIntExtra("book_csid", 1));
        intentBook.setClass(getApplicationContext(), BookShelfActivity.class);
        startActivity(intentBook);
        finish();
    }
}
