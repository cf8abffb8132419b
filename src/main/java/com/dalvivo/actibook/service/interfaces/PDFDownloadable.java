package com.dalvivo.actibook.service.interfaces;

/**
 * Told when a linked PDF is downloaded.
 */
public interface PDFDownloadable {

    void pdfDownloaded(Boolean result);
}
