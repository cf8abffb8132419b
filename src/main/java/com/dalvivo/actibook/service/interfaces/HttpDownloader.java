package com.dalvivo.actibook.service.interfaces;

import com.dalvivo.actibook.service.asynctask.mgr.HttpDownloadManager;

/**
 * A download task queued on an HttpDownloadManager, which starts it with executeAction().
 */
public interface HttpDownloader {

    void setDownloadManager(HttpDownloadManager manager);

    HttpDownloadManager getDownloadManager();

    void executeAction();
}
