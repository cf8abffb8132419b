/*
 * Loads one page thumbnail off the UI thread. doInBackground calls downloadImage, which tries the
 * JPEG file cache first, falls back to fetching from the server, and caches any fetched bitmap.
 * HttpDownloadManager calls setDownloadManager when it queues the task, so the manager is set
 * before executeAction; setUri must also be called before the task runs. The start is reported to
 * the manager in the background and completion in onPostExecute, which then hands the bitmap,
 * possibly null, to the adapter together with the view and progress bar.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalvivo.actibook.client.BitmapClient;
import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.service.interfaces.ThumbnailDownloadable;
import com.dalvivo.actibook.util.FileCache;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

/**
 * Description:Task of dowing thumbnail file
 */
public class ThumbnailPageBitmapDownloadTask extends AsyncTask<String, Integer, Bitmap> implements HttpDownloader {
    private ThumbnailDownloadable mAdapter;
    public ImageView mImageView;
    private String mUri;
    private String mCacheFilePath;
    private boolean mIsDrm;
    public ProgressBar mProgressBar;
    private String mKey;
    private HttpDownloadManager httpDownloadManager;

    public ThumbnailPageBitmapDownloadTask(ThumbnailDownloadable adapter, ImageView imageView,
                                           BitmapFactory.Options options, String cacheFilePath,
                                           ProgressBar progressBar, String key, boolean isDrm) {
        this.mAdapter = adapter;
        this.mCacheFilePath = cacheFilePath;
        this.mImageView = imageView;
        this.mProgressBar = progressBar;
        this.mKey = key;
        this.mIsDrm = isDrm;

    }

    /**
     * Download the  image file, and save in cache dir and return bitmap
     */
    public Bitmap downloadImage() {
        httpDownloadManager.downloadStarted();
        // A cached bitmap that is null or recycled counts as a miss and is replaced by whatever
        // the server returns.
        Bitmap bitmap = JPEGFileCache.getImage(mCacheFilePath, mKey, mIsDrm);

        if (bitmap == null || bitmap.isRecycled()) {
            bitmap = BitmapClient.decodeFromServer(mUri, null);
            if (bitmap != null) {
                // Only a non-null server result is cached, so a failed fetch leaves the cache
                // untouched and a later task will ask the server again.
                JPEGFileCache.saveImage(mCacheFilePath, bitmap, mKey, mIsDrm);
            }
        }
        return bitmap;
    }


    public void setUri(String uri) {
        mUri = uri;

    }

    @Override
    protected Bitmap doInBackground(String... params) {
        return downloadImage();

    }

    @Override
    protected void onPostExecute(Bitmap bmp) {
        // Runs on the UI thread; this decrement pairs with downloadStarted in downloadImage and
        // lets the manager's loop start the next queued task.
        httpDownloadManager.downloadCompleted();
        mAdapter.thumbnailDownloaded(mImageView, bmp, mProgressBar);

    }

    @Override
    public void setDownloadManager(HttpDownloadManager manager) {
        this.httpDownloadManager = manager;
    }

    @Override
    public HttpDownloadManager getDownloadManager() {
        return httpDownloadManager;
    }

    @Override
    public void executeAction() {
        // Each call builds a new cached thread pool, so tasks do not share a pool; the manager
        // only decides when this is called.
        this.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
