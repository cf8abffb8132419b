/*
 * Names the cached XML files of a book: each method passes the book id, version and one fixed file
 * name to StorageUtil.getCachePath and returns its result unchanged. A new cached file gets its
 * own method with its file name here, so callers share one place for these names.
 */
package com.dalvivo.actibook.util;

import android.content.Context;

public class PathUtil {

    public static String getHDBookFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "ibook_hd.xml", context);
    }

    public static String getLinkFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "link.xml", context);
    }

    public static String getPageLinkFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "pagelink.xml", context);
    }

    public static String getPagesFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "pages.xml", context);
    }

    public static String getContentFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "icontent.xml", context);
    }

    public static String getFileListLinkFilePath(String bookId, int version, Context context) {
        return StorageUtil.getCachePath(bookId, version, "filelist.xml", context);
    }

}
