/*
 * Downloads each page's main image into the page cache, going through pages 1 to pageCount. Unlike
 * the other tasks, it stops when CollectiveFileDownloader.isDownloading is false rather than on
 * the shared stop flag, and it checks this after the 25 ms pause. Pages already cached are
 * skipped. The others are decoded from the server and saved as JPEG with the book key and DRM
 * flag. Each page, whether cached, saved or failed, produces one bitmapDownloaded call.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.service.CollectiveFileDownloader;
import com.dalvivo.actibook.service.interfaces.PageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

public final class PageBitmapDownloadTask2 extends DownloadTask {

    private static final String TAG = PageBitmapDownloadTask2.class.getSimpleName();

    private PageBitmapDownloadable adapter;

    public PageBitmapDownloadTask2(final PageBitmapDownloadable adapter,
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
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked after the sleep, so a page starts only if isDownloading is still true at
            // that moment; the stop flag passed to the constructor is stored but not read in this
            // loop.
            if (!CollectiveFileDownloader.isDownloading) {
                break;
            }

            // One file per page, so there is no tile naming here.
            cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(), storage.getCachePagePath(i));
            if (new File(cacheFilePath.toString()).exists()) {
                adapter.bitmapDownloaded(null, -1, -1);
                continue;
            }

            // Page 3 gives bookUrl + "1/3.jpg" + authorString.
            uri = uri.replace(0, uri.length(), bookUrl + "1/" + i + JPEG_FILE_EXTENSION + authorString);
            DebugUtil.i(TAG, "uri : " + uri.toString());
            final Bitmap bmp = BitmapClient.decodeFromServer(uri.toString(), null);
            if (bmp != null) {
                JPEGFileCache.saveImage(cacheFilePath.toString(), bmp, key, isDrm);
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            } else {
                DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
            }
            // Runs after both a save and a failed download, so the adapter sees one call per page.
            adapter.bitmapDownloaded(null, -1, -1);
        }
        return super.doInBackground(strings);
    }
}
