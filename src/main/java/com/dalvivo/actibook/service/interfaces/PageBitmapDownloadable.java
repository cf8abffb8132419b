package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a downloaded page image.
 */
public interface PageBitmapDownloadable {

    void bitmapDownloaded(Bitmap bitmap, int pageNo, int viewType);
}
