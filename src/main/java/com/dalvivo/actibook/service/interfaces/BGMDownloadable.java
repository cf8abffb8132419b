package com.dalvivo.actibook.service.interfaces;

/**
 * Told when the book music is downloaded.
 */
public interface BGMDownloadable {

    void bgmDownloaded(Boolean result);
}
