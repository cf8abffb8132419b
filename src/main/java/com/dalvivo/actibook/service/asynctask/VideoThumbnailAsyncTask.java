/*
 * Produces a small thumbnail for a video stored on disk and shows it in an ImageView.
 * doInBackground derives the JPEG path from the video path and reads it from the JPEG cache. On a
 * miss it extracts a micro-kind frame from the video and saves it there. It then scales the bitmap
 * to the requested width and height. onPostExecute reports completion to the manager and sets the
 * image only when both the view and the bitmap are present; as with the other downloader tasks,
 * the manager must be set before execution.
 */
package com.dalvivo.actibook.service.asynctask;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;
import com.dalvivo.actibook.service.interfaces.HttpDownloader;
import com.dalvivo.actibook.util.BitmapUtil;
import com.dalvivo.actibook.util.DebugUtil;
import com.dalvivo.actibook.util.JPEGFileCache;

import java.util.concurrent.Executors;

public class VideoThumbnailAsyncTask extends AsyncTask<String, Void, Bitmap> implements HttpDownloader {

    private final String TAG = "VideoThumbnailAsyncTask";
    private String mVideoFilePath;
    private int mWidth;
    private int mHeight;
    private ImageView mVideoThumbnail;
    private String mKey;
    private HttpDownloadManager httpDownloadManager;

    public VideoThumbnailAsyncTask(String videoFilePath, int width, int height,
                                   ImageView videoThumbnail, String key, boolean isDrm) {
        this.mVideoFilePath = videoFilePath;
        this.mWidth = width;
        this.mHeight = height;
        this.mVideoThumbnail = videoThumbnail;
        this.mKey = key;
    }

    /**
     * find the video image file, and save in cache dir
     */
    @Override
    protected Bitmap doInBackground(String... params) {
        DebugUtil.i(TAG, " find video thumbnail");
        httpDownloadManager.downloadStarted();
        // The cached thumbnail sits beside the video, so "a/7.dat" becomes "a/7.jpg";
        // String.replace changes every occurrence of ".dat", not only the extension.
        String videoThumbnailFilePath = mVideoFilePath.replace(".dat", ".jpg");
        Bitmap bitmap = JPEGFileCache.getImage(videoThumbnailFilePath, mKey, false);
        // On a miss the frame is taken straight from the video file, so the video must already be
        // on disk at mVideoFilePath; a null from ThumbnailUtils skips saving.
        if (bitmap == null) {
            bitmap = ThumbnailUtils.createVideoThumbnail(mVideoFilePath,
                    MediaStore.Video.Thumbnails.MICRO_KIND);
            if (bitmap != null) {
                // A failed save is only logged; the extracted bitmap is still returned.
                boolean result = JPEGFileCache.saveImage(videoThumbnailFilePath,
                        bitmap, null, false);
                if (result) {
                    DebugUtil.i(TAG, "Bitmap saved successful");
                } else {
                    DebugUtil.e(TAG, "Bitmap saved faild");
                }
            }
        }
        // Scaling runs on every path, cache hits included, so the file on disk keeps the extracted
        // size and the view gets the result of changeBitmapSize with mWidth and mHeight.
        return BitmapUtil.changeBitmapSize(bitmap, mWidth, mHeight);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Decremented before the null checks, so an early return still frees the manager's slot.
        httpDownloadManager.downloadCompleted();
        if (null == mVideoThumbnail) {
            DebugUtil.e(TAG, "VideoThumbnailAsyncTask mVideoThumbnail = null。");
            return;
        }
        if (null == result) {
            DebugUtil.e(TAG, "VideoThumbnailAsyncTask bitmap = null。");
            return;
        }
        mVideoThumbnail.setImageBitmap(result);
        // The view is made visible only after a bitmap is set, so a failed load leaves its
        // visibility unchanged.
        mVideoThumbnail.setVisibility(View.VISIBLE);
        super.onPostExecute(result);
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
        this.executeOnExecutor(Executors.newCachedThreadPool());
    }
}
