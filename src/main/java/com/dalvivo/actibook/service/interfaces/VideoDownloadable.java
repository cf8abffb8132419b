package com.dalvivo.actibook.service.interfaces;

/**
 * Told when a page's video is downloaded.
 */
public interface VideoDownloadable {

    void videoDownloaded(Boolean result, int pageNo);
}
