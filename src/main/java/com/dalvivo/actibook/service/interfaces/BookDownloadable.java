package com.dalvivo.actibook.service.interfaces;

/**
 * Told when a book is downloaded.
 */
public interface BookDownloadable {

    void bookDownloaded(Boolean result);
}
