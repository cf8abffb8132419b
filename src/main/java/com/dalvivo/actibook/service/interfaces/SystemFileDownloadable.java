package com.dalvivo.actibook.service.interfaces;

/**
 * Told as system files are downloaded.
 */
public interface SystemFileDownloadable {

    void systemFileDownloaded(Boolean result);
}
