package com.dalvivo.actibook.service.interfaces;

/**
 * Receives a downloaded page text.
 */
public interface TextPageDownloadable {

    void textPageDownloaded(int pageIndex, StringBuffer text);
}
