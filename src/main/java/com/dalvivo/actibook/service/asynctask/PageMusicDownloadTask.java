/*
 * Downloads one page's music file from the book server into the local system cache and reports the
 * outcome for that page number to the caller. downloadPageMusic does the work: it refuses an empty
 * name or one with a ".." segment, skips a file already cached, and otherwise streams the file
 * from the server and saves it with the key and DRM flag. The attached HttpDownloadManager hears
 * when the attempt starts and ends, and onPostExecute hands the Boolean and mPageNo back to
 * mCaller on the main thread.
 */
package com.dalvivo.actibook.service.asynctask;

import android.os.AsyncTask;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.PageMusicDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;

import java.io.InputStream;
import java.util.concurrent.Executors;

public class PageMusicDownloadTask extends AsyncTask<String, Integer, Boolean>
        implements HttpDownloader {

    private PageMusicDownloadable mCaller;
    private String mPageMusicFileName;
    private String mBookUrl;
    private Storage mStorage;
    private String mAuthorString;
    private String mKey;
    private int mPageNo;
    private boolean mIsDrm;

    private HttpDownloadManager httpDownloadManager;

    public PageMusicDownloadTask(PageMusicDownloadable caller, String pageMusicFileName,
                                 String bookID, String bookURL, Storage storage,
                                 String authorString, String key, int pageNo, boolean isDrm) {
        this.mCaller = caller;
        this.mPageMusicFileName = pageMusicFileName;
        this.mBookUrl = bookURL;
        this.mStorage = storage;
        this.mAuthorString = authorString;
        mKey = key;
        mPageNo = pageNo;
        mIsDrm = isDrm;
    }

    /**
     * Returns true only when a new file was fetched and saved; false covers an empty or refused
     * name, an existing cached copy, and a server stream that could not be opened.
     */
    public Boolean downloadPageMusic() {
        // setDownloadManager must be called before this runs. The start is reported before any
        // check, and downloadCompleted is reported before every return.
        httpDownloadManager.downloadStarted();

        if (StringUtil.isEmpty(mPageMusicFileName)) {
            httpDownloadManager.downloadCompleted();
            return false;
        }
        // Splitting on both slash and backslash means a name such as "a/../b.mp3" yields the
        // segment ".." and is refused before any path is built.
        for (String part : mPageMusicFileName.split("[/\\\\]")) {
            if (part.equals("..")) {
                httpDownloadManager.downloadCompleted();
                return false;
            }
        }

        String saveFilePath = mStorage.getCacheSystemPath(mPageMusicFileName);
        // A cached copy also returns false, so false here means nothing new was downloaded, not
        // necessarily an error.
        if (FileCache.isExists(saveFilePath)) {
            httpDownloadManager.downloadCompleted();
            return false;
        }

        // create stream
        String url = mBookUrl + "system/" + mPageMusicFileName + mAuthorString;
        // The request URL is mBookUrl, then "system/", then the file name, then mAuthorString, so
        // the file is always fetched from the book's system folder.
        InputStream inputStream = FileCache.getInputStreamFromServer(url);
        if (inputStream != null) {
            FileCache.saveInputStream(saveFilePath, inputStream, mKey, mIsDrm);
            httpDownloadManager.downloadCompleted();
            return true;
        }

        httpDownloadManager.downloadCompleted();
        return false;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        return downloadPageMusic();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        mCaller.pageMusicDownloaded(result, mPageNo);
    }

    @Override
    public void setDownloadManager(HttpDownloadManager dm) {
        this.httpDownloadManager = dm;
    }

    @Override
    public HttpDownloadManager getDownloadManager() {
        return httpDownloadManager;
    }

    @Override
    public void executeAction() {
        // Each call creates a new cached thread pool rather than using the default AsyncTask
        // executor, so this download does not queue behind other tasks.
        executeOnExecutor(Executors.newCachedThreadPool());
    }
}
