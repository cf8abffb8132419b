/*
 * Downloads each page's XML text into the text cache, going through pages 1 to pageCount. Before
 * each page it checks the shared stop flag and then pauses 25 ms. Pages already cached are
 * skipped; the others go to FileCache.saveXMLFile with the built URL, the book key and the DRM
 * flag. The adapter is told once per page either way.
 */
package com.dalvivo.actibook.service.asynctask2;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.interfaces.TextPageDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

public final class TextPageDownloadTask2 extends DownloadTask {

    private static final String TAG = TextPageDownloadTask2.class.getSimpleName();

    private TextPageDownloadable adapter;

    public TextPageDownloadTask2(final TextPageDownloadable adapter,
                                 final boolean isDownloadStop, final Book book,
                                 final String url, final String authorString,
                                 final Storage storage, final String key,
                                 final boolean isDrm, final int pageCount) {
        super(isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount);
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(String... strings) {
        StringBuilder uri = new StringBuilder();
        StringBuilder cacheFilePath = new StringBuilder();

        for (int i = 1; i <= pageCount; i++) {
            if (isDownloadStop) {
                break;
            }

            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
                    storage.getCacheTextPath(i));
            // Logs the path for every page, including pages that are already cached.
            DebugUtil.i(TAG, "cacheFilePath : " + cacheFilePath.toString());
            if (new File(cacheFilePath.toString()).exists()) {
                adapter.textPageDownloaded(-1, null);
                continue;
            }

            // Page 7 gives bookUrl + "text/7.xml" + authorString.
            uri = uri.replace(0, uri.length(), bookUrl + "text/" + i + ".xml" + authorString);
            DebugUtil.i(TAG, "uri : " + uri.toString());
            // saveXMLFile receives the URL rather than any content, so the fetch and the write
            // both happen inside it; no result is checked here.
            FileCache.saveXMLFile(cacheFilePath.toString(), uri.toString(), key, isDrm);
            // Called whether or not the save produced a file.
            adapter.textPageDownloaded(-1, null);
        }
        return super.doInBackground(strings);
    }
}
