/*
 * Holds the book, URL, key, storage, DRM flag and page count that each download task reads, and a
 * static stop flag that all tasks share. Its doInBackground returns null, and subclasses call it
 * last to supply their result.
 */
package com.dalvivo.actibook.service.asynctask2;

import android.os.AsyncTask;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.util.Storage;

public abstract class DownloadTask extends AsyncTask<String, Integer, Void> {

    protected static final String JPEG_FILE_EXTENSION = ".jpg";

    protected final String bookUrl;
    protected Book book;
    protected String key;
    protected Storage storage;
    protected final String authorString;
    protected boolean isDrm;
    protected int pageCount;

    /**
     * Static and written by every constructor, so building any task resets the flag for every task
     * still running; the page loops read it before each page.
     */
    public static boolean isDownloadStop;

    public DownloadTask(final boolean isDownloadStop, final Book book,
                        final String url, final String authorString,
                        final Storage storage, final String key,
                        final boolean isDrm, final int pageNum) {
        DownloadTask.isDownloadStop = isDownloadStop;
        this.book = book;
        this.bookUrl = url;
        this.authorString = authorString;
        this.storage = storage;
        this.key = key;
        this.isDrm = isDrm;
        this.pageCount = pageNum;
    }

    @Override
    protected Void doInBackground(String... params) {
        return null;
    }
}
