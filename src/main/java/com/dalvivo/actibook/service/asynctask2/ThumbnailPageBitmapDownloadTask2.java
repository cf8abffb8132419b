/*
 * Downloads each page's thumbnail into the thumbnail cache, going through pages 1 to pageCount.
 * Before each page it checks the shared stop flag and pauses 25 ms, and it skips pages whose file
 * already exists. For the other pages, the thumbnail name is read from a string resource through
 * the stored Context, and the bitmap is fetched, saved as JPEG with the book key and DRM flag, and
 * recycled. The adapter's thumbnailDownloaded is called once per page with three nulls, whatever
 * the outcome.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.content.Context;
import android.graphics.Bitmap;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.global.AppInfo;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;
import com.dalvivo.actibook.util.Storage;

import java.io.File;

public final class ThumbnailPageBitmapDownloadTask2 extends DownloadTask {

    private static final String TAG = ThumbnailPageBitmapDownloadTask2.class.getSimpleName();

    /**
     * Used only to resolve the thumbnail name resource inside the page loop.
     */
    private Context context;
    private ThumbnailDownloadable adapter;

    public ThumbnailPageBitmapDownloadTask2(final ThumbnailDownloadable adapter,
                                            final boolean isDownloadStop, final Book book,
                                            final String url, final String authorString,
                                            final Storage storage, final String key,
                                            final boolean isDrm, final int pageCount,
                                            final Context context) {
        super(isDownloadStop, book, url, authorString, storage, key, isDrm, pageCount);
        this.adapter = adapter;
        this.context = context;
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
                    storage.getCacheThumbnailPath(i));
            if (new File(cacheFilePath.toString()).exists()) {
                adapter.thumbnailDownloaded(null, null, null);
                continue;
            }

            // Looked up once for every page that is not cached; the resource name passes through
            // AppInfo.getStringIdentifier, and the result is placed between bookUrl and the page
            // number.
            final String thumbName = context.getString(AppInfo.getStringIdentifier("book_thumbnail_img"));
            // For page 2 the URL is bookUrl, the looked-up name, "2.jpg", then authorString.
            uri = uri.replace(0, uri.length(), bookUrl + thumbName + i + JPEG_FILE_EXTENSION + authorString);
            DebugUtil.i(TAG, "uri : " + uri);
            final Bitmap bmp = BitmapClient.decodeFromServer(uri.toString(), null);
            // A failed decode is only logged; no file is written, so the page is tried again on
            // the next run.
            if (bmp != null) {
                JPEGFileCache.saveImage(cacheFilePath.toString(), bmp, key, isDrm);
                if (!bmp.isRecycled()) {
                    bmp.recycle();
                }
            } else {
                DebugUtil.e(TAG, "download error : " + cacheFilePath.toString());
            }

            // Runs after a save and after a failure alike, so every page produces one callback.
            adapter.thumbnailDownloaded(null, null, null);
        }
        return super.doInBackground(strings);
    }
}
