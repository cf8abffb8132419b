package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a downloaded HD tile, by 1-based tile index or by tile column and row.
 */
public interface HDPageBitmapDownloadable {

    void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int index, int viewType);

    void hdBitmapDownloaded(Bitmap bitmap, int pageNo, int x, int y, int viewType);
}
