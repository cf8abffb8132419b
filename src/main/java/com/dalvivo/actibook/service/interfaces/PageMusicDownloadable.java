package com.dalvivo.actibook.service.interfaces;

/**
 * Told when a page's music is downloaded.
 */
public interface PageMusicDownloadable {

    void pageMusicDownloaded(Boolean result, int pageNo);
}
