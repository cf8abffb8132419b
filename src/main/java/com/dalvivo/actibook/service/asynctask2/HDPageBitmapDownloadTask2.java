/*
 * Fetches every HD tile of every page into the storage's HD zoom-page cache, going through pages 1
 * to pageCount in order. doInBackground uses newDownload only when the book has at least two
 * DivCount entries and takes the grid bounds from the first sorted entry; otherwise oldDownload
 * derives the grid from hdDivPerPageArray. Each tile is skipped if cached, or else fetched and
 * saved as JPEG with the book key and DRM flag. The adapter is called once per tile, including
 * tiles that failed. The shared stop flag is read once per page, after which a 100 ms pause runs.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.service.interfaces.HDPageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class HDPageBitmapDownloadTask2 extends DownloadTask {

    private static final String TAG = HDPageBitmapDownloadTask2.class.getSimpleName();

    private HDPageBitmapDownloadable adapter;
    /**
     * Two counts whose product is the number of tiles per HD page; element 1 splits the flat tile
     * index into x and y.
     */
    private int[] hdDivPerPageArray;

    public HDPageBitmapDownloadTask2(final HDPageBitmapDownloadable adapter,
                                     final boolean isDownloadStop, final Book book,
                                     final String url, final String authorString,
                                     final Storage storage, final String key,
                                     final boolean isDrm, final int pageCount,
                                     final int[] hdDivPerPageArray) {
        super(isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount);
        this.adapter = adapter;
        this.hdDivPerPageArray = hdDivPerPageArray;
    }

    @Override
    protected Void doInBackground(final String... params) {
        final ArrayList<DivCount> divCountArray = (ArrayList<DivCount>) book.getDivCount();
        // Requires at least two entries, where the zoom-tile task accepts one; with one entry,
        // none, or a null list it falls back to oldDownload.
        if (divCountArray != null && divCountArray.size() >= 2) {
            newDownload(divCountArray);
        } else {
            oldDownload();
        }
        return super.doInBackground(params);
    }

    private void oldDownload() {
        StringBuilder divName = new StringBuilder();
        StringBuilder uri = new StringBuilder();
        StringBuilder cacheFilePath = new StringBuilder();

        // Throws if the array has fewer than two elements; a zero in either element means no tile
        // is fetched.
        final int divPerPage = hdDivPerPageArray[0] * hdDivPerPageArray[1];
        for (int i = 1; i <= pageCount; i++) {
            if (isDownloadStop) {
                break;
            }

            try {
                // Waits 100 ms per page, twice the zoom-tile task's pause; an interrupt is printed
                // and ignored.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // With {3, 2}, j from 0 to 5 gives x1y1, x1y2, x2y1, x2y2, x3y1, x3y2.
            for (int j = 0; j < divPerPage; j++) {
                // Both the division and the modulo use [1], as the viewer names HD tiles.
                divName = divName.replace(0, divName.length(),
                        "x" + (j / hdDivPerPageArray[1] + 1) + "y" + (j % hdDivPerPageArray[1] + 1));

                // HD tiles are looked up and saved through getCacheHDZoomPagePath, not the
                // zoom-tile path.
                cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
                        storage.getCacheHDZoomPagePath(i, divName + JPEG_FILE_EXTENSION));
                // A cached tile still reports to the adapter, so the number of callbacks stays
                // equal to the number of tiles.
                if (new File(cacheFilePath.toString()).exists()) {
                    adapter.hdBitmapDownloaded(null, -1, -1, -1);
                    continue;
                }

                // The URL is bookUrl, a literal prefix different from the zoom tiles', "g_" with
                // the page number, the tile name with .jpg, then authorString.
                uri = uri.replace(0, uri.length(),
                        bookUrl + "ipad/4/g_" + i + "/" + divName + JPEG_FILE_EXTENSION + authorString);
                DebugUtil.i(TAG, "uri : " + uri.toString());
                // decodeFromServer returns null for data it cannot decode; that case is only logged
                // and no file is written.
                final Bitmap bmp = BitmapClient.decodeFromServer(uri.toString(), null);
                if (bmp != null) {
                    JPEGFileCache.saveImage(cacheFilePath.toString(), bmp, key, isDrm);
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                } else {
                    DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
                }

                // The old path uses the four-argument callback, while newDownload uses the
                // five-argument one.
                adapter.hdBitmapDownloaded(null, -1, -1, -1);
            }
        }
    }

    private void newDownload(ArrayList<DivCount> divCountList) {
        // After sorting, the first entry sets the loop bounds, whereas the zoom-tile task takes
        // the last entry.
        Collections.sort(divCountList);
        final int xMax =  divCountList.get(0).getX();
        final int yMax =  divCountList.get(0).getY();

        StringBuilder uri = new StringBuilder();
        StringBuilder cacheFilePath = new StringBuilder();

        for (int i = 1; i <= pageCount; i++) {
            if (isDownloadStop) {
                break;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // x is the outer loop and y the inner one; with xMax 3 and yMax 1 the tiles are x1y1,
            // x2y1, x3y1.
            for (int j = 1; j <= xMax; j++) {
                for (int k = 1; k <= yMax; k++) {
                    final String divName = "x" + j + "y" + k;

                    cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
                            storage.getCacheHDZoomPagePath(i, divName + JPEG_FILE_EXTENSION));
                    if (new File(cacheFilePath.toString()).exists()) {
                        adapter.hdBitmapDownloaded(null, -1, -1, -1, -1);
                        continue;
                    }

                    uri = uri.replace(0, uri.length(),
                            bookUrl + "ipad/4/g_" + i + "/" + divName + JPEG_FILE_EXTENSION + authorString);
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

                    // Runs after a save and after a failure alike, so each tile produces exactly
                    // one callback.
                    adapter.hdBitmapDownloaded(null, -1, -1, -1, -1);
                }
            }
        }
    }
}
