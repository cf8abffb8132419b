/*
 * Collects book and display settings through public fields and setters, then turns them into
 * Intent extras that launch a viewer Activity from the supplied Activity. Callers set the values
 * first and call one of the two start methods last. Both start methods require a non-empty book
 * ID, book URL and save path before launching. start() picks the viewer class from the turn style
 * and sends the full set of extras, while start(Class) launches a class the caller chooses and
 * sends fewer extras. A Viewer left untouched has turn style 1, view mode 3 and empty strings, so
 * it fails at the book ID check.
 */
package com.dalvivo.actibook.api;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.dalvivo.actibook.activity.viewer.RichViewerActivity;
import com.dalvivo.actibook.activity.viewer.SlideViewerActivity;
import com.dalvivo.actibook.api.exception.Viewer_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookId_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetBookUrl_Exception;
import com.dalvivo.actibook.api.exception.Viewer_NotSetSavePath_Exception;

import java.io.Serializable;

/**
 * <p>
 * ビューアへ連携する際の設定にアクセスするためのクラスです．
 * </p>
 */
public class Viewer implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * 提供元 {@link Activity}.<br />
     */
    private final Activity mActivity;

    /**
     * ブックID.<br />
     */
    public String mBookId;

    /**
     * Sent only by start() as book_csid; the constructor does not set it, so it stays at the int
     * default 0.
     */
    public int mBookCsid;

    /**
     * ブックURL.<br />
     */
    public String mBookUrl;

    /**
     * ユーザID.<br />
     */
    public String mUserID;

    /**
     * ユーザーグループID.<br />
     */
    public String mUserGroupID;

    /**
     * 著作者文字列.<br />
     */
    public String mAuthorString;

    /**
     * Drm有無フラグ.<br />
     */
    public boolean mIsDrm;

    /**
     * コンフィグビュー表示フラグ.<br />
     */
    public boolean mIsConfigView;

    /**
     * メニュー表示フラグ.<br />
     */
    public boolean mIsDisplayMenu;

    /**
     * 見開き表示 有無フラグ.<br />
     */
    public boolean mIsSpread;

    /**
     * ページフリップ方式.<br />
     */
    public int mTurnStyle;

    /**
     * 表示モード.<br />
     */
    public int mViewMode;

    /**
     * 保存ルートパス.<br />
     */
    public String mBookPath;

    /**
     * ダウンロード完了フラグ.<br />
     */
    public boolean mDownloadCompleted;

    /**
     * ダウンロード進捗メッセージを通知するリスナ.<br />
     */
    public String mListener;

    /**
     * ビューアにおける最初に表示するページ番号.<br />
     */
    public int mPageNo;

    /**
     * 検索キーワード.<br />
     */
    public String mSearchWord;


    /**
     * 　コンストラクタ.<br />
     * @param activity　{@link android.app.Activity}インスタンス
     */
    public Viewer(Activity activity) {
        // Strings default to empty rather than null, so the empty-string checks in start reject an
        // unconfigured book ID, URL or path. mIsConfigView, mIsDisplayMenu, mPageNo and mBookCsid
        // keep the Java defaults of false and 0.
        mActivity = activity;
        mBookId = "";
        mBookUrl = "";
        mUserID = "";
        mUserGroupID = "";
        mAuthorString = "";
        mIsDrm = false;
        mIsSpread = false;
        // With these defaults, start() picks RichViewerActivity and sends is_download_mode as
        // true.
        mTurnStyle = 1;
        mViewMode = 3;
        mBookPath = "";
        mDownloadCompleted = false;
        mListener = "";
    }

    /**
     * ビューアアプリをたちあげます.
     */
    public synchronized void start() throws Viewer_Exception {
        // The Intent is built before validation, but it reaches startActivity only after all three
        // checks pass.
        final Intent intent = new Intent();

        // Only the value 1 chooses RichViewerActivity. Every other value chooses
        // SlideViewerActivity, including 2 from setTurnStyle and any value written straight to the
        // public field.
        if (mTurnStyle == 1) {
            Log.i("TAG1", "RichViewerActivity");
            intent.setClass(mActivity, RichViewerActivity.class);

        } else {
            intent.setClass(mActivity, SlideViewerActivity.class);
        }
        // BookID の確認
        if ((mBookId == null) || (mBookId.equals(""))) {
            throw new Viewer_NotSetBookId_Exception();
        }

        // The checks run in the order book ID, URL, path, so a Viewer missing all three reports
        // only the book ID exception.
        if ((mBookUrl == null) || (mBookUrl.equals(""))) {
            throw new Viewer_NotSetBookUrl_Exception();
        }

        if ((mBookPath == null) || (mBookPath.equals(""))) {
            throw new Viewer_NotSetSavePath_Exception();
        }

        // A null author is replaced on the object itself, so the field is still "" after start
        // returns. User ID, group ID, listener and search word are sent as they are, even when
        // null.
        if (mAuthorString == null) {
            mAuthorString = "";
        }

        // ここから慎重に…
        intent.putExtra("BookShelfActivity", this.mActivity.getLocalClassName());
        // The launched viewer reads these extras by key, so renaming a key here breaks the
        // receiving side. The extra just before this one carries the caller Activity's class name
        // relative to its package.
        intent.putExtra("book_id", mBookId);
        intent.putExtra("book_csid", mBookCsid);
        intent.putExtra("book_url", mBookUrl);
        intent.putExtra("userID", mUserID);
        intent.putExtra("groupID", mUserGroupID);
        intent.putExtra("author_string", mAuthorString);
        intent.putExtra("is_drm", mIsDrm);
        intent.putExtra("is_config_view", mIsConfigView);
        intent.putExtra("is_display_menu", mIsDisplayMenu);

        intent.putExtra("is_spread", mIsSpread);
        intent.putExtra("book_path", mBookPath);

        // In mode 5 the viewer is told the download is incomplete unless the config view is on.
        // For example, mode 5 with mIsConfigView false and mDownloadCompleted true still sends
        // false. Mode 3 always forwards mDownloadCompleted.
        if ((mViewMode == 5) && (!mIsConfigView)) {
            intent.putExtra("is_download_completed", false);

        } else {
            intent.putExtra("is_download_completed", mDownloadCompleted);
        }

        // This is true only for mode 3, so mode 5 sends false.
        intent.putExtra("is_download_mode", (mViewMode == 3));
        intent.putExtra("download_process_listener", mListener);
        // The viewer receives the page number minus one. For example, setPageNo(5) sends 4, and
        // the default 0 sends -1.
        intent.putExtra("page_no", mPageNo - 1);
        intent.putExtra("search_keyword", mSearchWord);

        mActivity.startActivity(intent);
    }

    /**
     * ビューアアプリをたちあげます.
     */
    public void start(Class<?> activity) throws Viewer_Exception {
        Log.i("TAG1", "activity");
        final Intent intent = new Intent();
        // Launches whatever class the caller passes and skips the turn-style choice. The same
        // three checks apply, but book_csid, the config and menu flags, page_no, the search
        // keyword and the caller class name are not sent.
        intent.setClass(mActivity, activity);

        // BookID の確認
        if ((mBookId == null) || (mBookId.equals(""))) {
            throw new Viewer_NotSetBookId_Exception();
        }

        if ((mBookUrl == null) || (mBookUrl.equals(""))) {
            throw new Viewer_NotSetBookUrl_Exception();
        }

        if ((mBookPath == null) || (mBookPath.equals(""))) {
            throw new Viewer_NotSetSavePath_Exception();
        }

        if (mAuthorString == null) {
            mAuthorString = "";
        }

        intent.putExtra("book_id", mBookId);
        intent.putExtra("book_url", mBookUrl);
        intent.putExtra("userID", mUserID);
        intent.putExtra("groupID", mUserGroupID);
        intent.putExtra("author_string", mAuthorString);
        intent.putExtra("is_drm", mIsDrm);

        intent.putExtra("is_spread", mIsSpread);
        intent.putExtra("book_path", mBookPath);

        // Unlike start(), mode 5 here sends false whatever the config view flag is.
        if (mViewMode == 5) {
            intent.putExtra("is_download_completed", false);

        } else {
            intent.putExtra("is_download_completed", mDownloadCompleted);
        }

        intent.putExtra("is_download_mode", (mViewMode == 3));
        intent.putExtra("download_process_listener", mListener);

        mActivity.startActivity(intent);
    }

    /**
     * {@link com.dalvivo.actibook.entity.Book}のIDをセットします.
     *
     * @param bookId
     */
    public void setBookId(String bookId) {
        this.mBookId = bookId;
    }

    /**
     * ユーザIDを設定する.<br />
     *
     * @param id ユーザid
     */
    public void setUserID(String id) {
        mUserID = id;
    }

    /**
     * グループIDを設定する.<br />
     *
     * @param groupId グループID
     */
    public void setUserGroupID(String groupId) {
        mUserGroupID = groupId;
    }

    /**
     * {@link com.dalvivo.actibook.entity.Book}のURLセットします.
     *
     * @param bookUrl
     */
    public void setBookUrl(String bookUrl) {
        this.mBookUrl = bookUrl;
    }

    /**
     * 発行元の文字列を設定する.<br />
     *
     * @param authorString 発行元の文字列
     */
    public void setAuthorString(String authorString) {
        mAuthorString = authorString;
    }

    /**
     * DRMが掛かっているかどうかセットします.
     *
     * @param isDrm
     */
    public void setIsDrm(boolean isDrm) {
        this.mIsDrm = isDrm;
    }

    /**
     * 見開き表示するかをセットします.
     *
     * @param isSpread
     */
    public void setIsSpread(boolean isSpread) {
        this.mIsSpread = isSpread;
    }

    /**
     * ターンスタイルをセットします.<br />
     * 1 または 2
     *
     * @param turnStyle
     */
    public void setTurnStyle(int turnStyle) {
        // Only 1 and 2 are accepted; any other value throws and leaves mTurnStyle unchanged.
        // Writes to the public field bypass this check.
        if ((turnStyle != 1) && (turnStyle != 2)) {
            throw new IllegalArgumentException();
        }

        this.mTurnStyle = turnStyle;
    }

    /**
     * ビューアの動作モードをセットします.<br />
     * 3 または 5
     *
     * @param viewMode
     */
    public void setViewMode(int viewMode) {
        // Accepts only 3 and 5, the two values that start compares against.
        if ((viewMode != 3) && (viewMode != 5)) {
            throw new IllegalArgumentException();
        }

        this.mViewMode = viewMode;
    }

    /**
     * ビューアのローカルパスをセットする.<br />
     *
     * @param bookPath ビューアのローカルパス
     */
    public void setBookPath(String bookPath) {
        mBookPath = bookPath;
    }

    /**
     * ビューアのローカルパスをゲットする.<br />
     *
     * @return ローカルパス
     */
    public String getBookPath() {
        return mBookPath;
    }

    /**
     * リスナーのクラスIDを設定する.
     */
    public void setDownloadProcessListener(String clazz) {
        // The string is sent unchanged as download_process_listener.
        mListener = clazz;
    }

    /**
     * ダウンロード済みかどうかをセットする.<br />
     *
     * @param completed ダウンロード済みかどうか
     */
    public void setDownloadCompleted(boolean completed) {
        mDownloadCompleted = completed;
    }

    /**
     * ページ番号を設定する.<br />
     *
     * @param pageNo ページ番号
     */
    public void setPageNo(int pageNo) {
        // Stored as given; start() subtracts one when it sends the value.
        mPageNo = pageNo;
    }

    public void setBookCsid(int bookCsid) {
        mBookCsid = bookCsid;
    }

    /**
     * 検索ワードを設定する.<br />
     *
     * @param searchWord 検索ワード
     */
    public void setSearchWord(String searchWord) {
        mSearchWord = searchWord;
    }

    public void setConfigView(boolean isConfigView) {
        mIsConfigView = isConfigView;
    }

    public void setDisplayMenuNavigator(boolean isDisplayMenu) {
        mIsDisplayMenu = isDisplayMenu;
    }
}
