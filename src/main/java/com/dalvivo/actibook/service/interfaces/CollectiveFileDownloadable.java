package com.dalvivo.actibook.service.interfaces;

/**
 * The owner of a collective (whole book) download: told when it ends and keeps its progress.
 */
public interface CollectiveFileDownloadable {

    void onCollectiveDownloadCompleted();

    void onCollectiveDownloadStopped();

    void saveDownloadFileTotalCount(String bookId, int csid, int total);

    void saveDownloadFileCount(String bookId, int csid, int count);

    int getDownloadFileCount(String bookId, int csid);
}
