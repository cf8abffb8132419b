package com.dalvivo.actibook.service.interfaces;

import android.graphics.Bitmap;

/**
 * Receives a downloaded zoom (SD) tile, by 1-based tile index or by tile column and row.
 */
public interface DetailPageBitmapDownloadable {

    void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int index, int viewType);

    void detailBitmapDownloaded(Bitmap bitmap, int pageNo, int x, int y, int viewType);
}
