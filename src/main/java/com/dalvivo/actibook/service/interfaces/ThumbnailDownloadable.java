package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

/**
 * Receives a downloaded thumbnail for the given image view and its progress bar.
 */
public interface ThumbnailDownloadable {

    void thumbnailDownloaded(ImageView image, Bitmap bm, ProgressBar p);
}
