/*
 * Downloads a book's background-music file into the storage's system cache and then tells the
 * caller it has finished. Run as an AsyncTask, doInBackground calls downloadBGM on a worker thread
 * and onPostExecute notifies the BGMDownloadable on the UI thread. downloadBGM stops early when
 * the shared stop flag is set, when the book names no music file, or when the cached file already
 * exists.
 */
package com.dalvivo.actibook.service.asynctask2;

import com.dalvivo.actibook.activity.viewer.ViewerState;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.interfaces.BGMDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;
import com.dalvivo.actibook.util.StringUtil;

import java.io.InputStream;

public final class BGMDownloadTask2 extends DownloadTask {

    private BGMDownloadable mCaller;

    public BGMDownloadTask2(final BGMDownloadable caller, final boolean isDownloadStop,
                            final Book book, final String url,
                            final String authorString, final Storage storage,
                            final String key, final boolean isDrm, final int pageNum) {
        super(isDownloadStop, book, url, authorString, storage, key, isDrm, pageNum);
        mCaller = caller;
    }

    /**
     * Copies the base fields from a ViewerState and passes 0 as the page count, which this task
     * never reads.
     */
    public BGMDownloadTask2(final BGMDownloadable caller, final boolean isDownloadStop,
                            final ViewerState bcs) {
        super(isDownloadStop, bcs.mBook, bcs.mBookUrl, bcs.mAuthorString,
                bcs.mStorage, bcs.mKey, bcs.mIsDrm, 0);
        mCaller = caller;
    }

    public Void downloadBGM() {
        if (isDownloadStop) {
            return null;
        }

        final String musicFileName = book.getBookMusicFileName();
        if (StringUtil.isEmpty(musicFileName)) {
            return null;
        }

        // The cache path depends only on storage and the file name, so an existing file skips the
        // network request entirely.
        final String bgmPath = storage.getCacheSystemPath(musicFileName);

        if (FileCache.isExists(bgmPath)) {
            return null;
        }

        final StringBuilder uriBuilder = new StringBuilder();
        // The URL is bookUrl, then "system/", then the music file name, then authorString, which
        // always comes last.
        uriBuilder.append(bookUrl).append("system/").append(musicFileName).append(authorString);
        final InputStream in = FileCache.getInputStreamFromServer(uriBuilder.toString());
        // A null stream saves nothing; otherwise the stream is written with the book key and DRM
        // flag.
        if (in != null) {
            FileCache.saveInputStream(bgmPath, in, key, isDrm);
        }

        return null;
    }

    @Override
    protected Void doInBackground(String... params) {
        return downloadBGM();
    }

    @Override
    protected void onPostExecute(final Void result) {
        // Reports true whether or not a file was fetched, since downloadBGM returns null on every
        // path; super runs after the callback.
        mCaller.bgmDownloaded(true);
        super.onPostExecute(result);
    }

}
