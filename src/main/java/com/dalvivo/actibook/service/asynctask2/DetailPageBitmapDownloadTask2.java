/*
 * Fetches every zoom tile of every page into the storage's zoom-page cache, going through pages 1
 * to pageCount in order. doInBackground picks a layout: when the book has at least one DivCount it
 * uses newDownload, which takes the grid bounds from the sorted list; otherwise oldDownload
 * derives the grid from sdDivPerPageArray. Both loops skip tiles already cached and save fetched
 * bitmaps as JPEG with the book key and DRM flag. They call the adapter once per tile, whether it
 * was cached, saved or failed. The shared static stop flag is read once per page, so a stop takes
 * effect only between pages.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.graphics.Bitmap;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.DivCount;
import com.dalvivo.actibook.service.interfaces.DetailPageBitmapDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public final class DetailPageBitmapDownloadTask2 extends DownloadTask {

    private static final String TAG = DetailPageBitmapDownloadTask2.class.getSimpleName();

    /**
     * Two counts for the old layout: their product is the number of tiles per page, and element 1
     * is the divisor that splits a flat tile index into x and y.
     */
    private int[] sdDivPerPageArray;
    private DetailPageBitmapDownloadable adapter;

    public DetailPageBitmapDownloadTask2(final DetailPageBitmapDownloadable adapter,
                                         final boolean isDownloadStop, final Book book,
                                         final String url, final String authorString,
                                         final Storage storage, final String key,
                                         final boolean isDrm, final int pageCount,
                                         final int[] sdDivPerPageArray) {
        super(isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount);
        this.sdDivPerPageArray = sdDivPerPageArray;
        this.adapter = adapter;
    }

    @Override
    protected Void doInBackground(final String... params) {
        // The cast fails at run time unless getDivCount returns an ArrayList; newDownload sorts
        // this same list in place.
        final ArrayList<DivCount> divCountArray = (ArrayList<DivCount>) book.getDivCount();
        if (divCountArray != null && divCountArray.size() >= 1) {
            newDownload(divCountArray);
        } else {
            oldDownload();
        }
        // The base method returns null, which becomes the task's result.
        return super.doInBackground(params);
    }

    private void oldDownload() {
        // Throws if the array has fewer than two elements; a zero in either element gives zero
        // tiles, so pages are visited but nothing is fetched.
        final int divPerPage = sdDivPerPageArray[0] * sdDivPerPageArray[1];

        StringBuilder divName = new StringBuilder();
        StringBuilder uri = new StringBuilder();
        StringBuilder cacheFilePath = new StringBuilder();

        // Pages are numbered from 1, so a pageCount of 0 or less skips the loop.
        for (int i = 1; i <= pageCount; i++) {
            if (isDownloadStop) {
                break;
            }

            try {
                // Pauses 50 ms before each page; an interrupt is only printed and the loop carries
                // on.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            for (int j = 0; j < divPerPage; j++) {
                // Index j maps to x = j / element 1 + 1 and y = j % element 1 + 1; with {2, 3}, j
                // from 0 to 5 gives x1y1, x1y2, x1y3, x2y1, x2y2, x2y3.
                divName = divName.replace(0, divName.length(),
                        "x" + (j / sdDivPerPageArray[1] + 1) + "y" + (j % sdDivPerPageArray[1] + 1));

                cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
                        storage.getCacheZoomPagePath(i, divName + JPEG_FILE_EXTENSION));
                // A tile already in the cache still reports to the adapter, so the number of
                // callbacks equals the number of tiles.
                if (new File(cacheFilePath.toString()).exists()) {
                    adapter.detailBitmapDownloaded(null, -1, -1, -1);
                    continue;
                }

                // The URL is bookUrl, the literal "3/g_" segment with the page number, the tile
                // name with .jpg, then authorString.
                uri = uri.replace(0, uri.length(),
                        bookUrl + "3/g_" + i + "/" + divName + JPEG_FILE_EXTENSION + authorString);
                DebugUtil.i(TAG, "uri : " + uri.toString());
                final Bitmap bmp = BitmapClient.getBitmapFromServer(uri.toString());
                if (bmp != null) {
                    JPEGFileCache.saveImage(cacheFilePath.toString(), bmp, key, isDrm);
                    // Recycling after the save releases the bitmap's pixels; the bitmap is not
                    // used again.
                    if (!bmp.isRecycled()) {
                        bmp.recycle();
                    }
                } else {
                    DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
                }

                // The old path uses the four-argument callback, while newDownload uses the
                // five-argument one.
                adapter.detailBitmapDownloaded(null, -1, -1, -1);
            }
        }
    }

    private void newDownload(ArrayList<DivCount> divCountList) {
        // Sorts by DivCount's natural order and takes x and y from the last entry as the loop
        // bounds.
        Collections.sort(divCountList);
        final int xMax =  divCountList.get(divCountList.size() - 1).getX();
        final int yMax =  divCountList.get(divCountList.size() - 1).getY();

        StringBuilder uri = new StringBuilder();
        StringBuilder cacheFilePath = new StringBuilder();

        for (int i = 1; i <= pageCount; i++) {
            if (isDownloadStop) {
                break;
            }

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // x is the outer loop and y the inner one, so with xMax 2 and yMax 2 the order is
            // x1y1, x1y2, x2y1, x2y2.
            for (int j = 1; j <= xMax; j++) {
                for (int k = 1; k <= yMax; k++) {
                    final String divName = "x" + j + "y" + k;

                    cacheFilePath = cacheFilePath.replace(0, cacheFilePath.length(),
                            storage.getCacheZoomPagePath(i, divName + JPEG_FILE_EXTENSION));
                    if (new File(cacheFilePath.toString()).exists()) {
                        adapter.detailBitmapDownloaded(null, -1, -1, -1, -1);
                        continue;
                    }

                    uri = uri.replace(0, uri.length(),
                            bookUrl + "3/g_" + i + "/" + divName + JPEG_FILE_EXTENSION + authorString);
                    DebugUtil.i(TAG, "uri : " + uri.toString());
                    // Decodes with decodeFromServer, whereas oldDownload fetches with
                    // getBitmapFromServer.
                    final Bitmap bmp = BitmapClient.decodeFromServer(uri.toString(), null);
                    if (bmp != null) {
                        JPEGFileCache.saveImage(cacheFilePath.toString(), bmp, key, isDrm);
                        if (!bmp.isRecycled()) {
                            bmp.recycle();
                        }
                    } else {
                        DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
                    }

                    adapter.detailBitmapDownloaded(null, -1, -1, -1, -1);
                }
            }
        }
    }
}
