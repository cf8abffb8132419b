package com.dalvivo.actibook.util;

import android.content.res.Configuration;
import android.graphics.Matrix;

import com.dalvivo.actibook.component.DisplayInfo;
import com.dalvivo.actibook.constants.AppConstants;
import com.dalvivo.actibook.entity.Book;

import java.io.File;

/**
 * Scale, translation, scroll-area, next-page and tile-count rules of the viewers. A landscape
 * spread shows two pages side by side, so its width counts twice.
 */
public class ViewerUtil {

    /** Folder level of the HD zoom tiles (ipad/4/). */
    private static final int HD_ZOOM_FOLDER = 4;

    private static boolean isLandscapeSpread(int orientation, boolean isSpread) {
        return orientation == Configuration.ORIENTATION_LANDSCAPE && isSpread;
    }

    /**
     * {columns, rows} of SD zoom tiles per page, for books without div_count:
     * ceil(zoomsdFolder * w / divW) by ceil(zoomsdFolder * h / divH). {0, 0} when a value is
     * missing, zero or not numeric.
     */
    public static int[] calculateSDImageCount(Book book) {
        if (book == null) {
            return new int[]{0, 0};
        }
        try {
            return calculateImageCount(Float.parseFloat(book.getZoomsdFolder()), book);
        } catch (RuntimeException e) {
            return new int[]{0, 0};
        }
    }

    /**
     * {columns, rows} of HD zoom tiles per page of the HD book: ceil(4 * w / divW) by
     * ceil(4 * h / divH). {0, 0} when a value is missing, zero or not numeric.
     */
    public static int[] calculateHDImageCount(Book hdBook) {
        if (hdBook == null) {
            return new int[]{0, 0};
        }
        return calculateImageCount(HD_ZOOM_FOLDER, hdBook);
    }

    private static int[] calculateImageCount(float zoom, Book book) {
        int[] count = {0, 0};
        try {
            Float w = book.getW();
            Float h = book.getH();
            if (w == null || h == null) {
                return count;
            }
            float divW = Float.parseFloat(book.getDivW());
            float divH = Float.parseFloat(book.getDivH());
            if (zoom <= 0 || w <= 0 || h <= 0 || divW <= 0 || divH <= 0) {
                return count;
            }
            count[0] = (int) Math.ceil(zoom * w / divW);
            count[1] = (int) Math.ceil(zoom * h / divH);
        } catch (RuntimeException e) {
            count[0] = 0;
            count[1] = 0;
        }
        return count;
    }

    /**
     * Scale that fits the page bitmap (bookWi * pageSize by bookHi * pageSize) in the display; a
     * landscape spread fits two bitmaps side by side.
     */
    public static float getDefaultPostScale(int bookHi, int bookWi, int pageSize, DisplayInfo displayInfo,
                                            int orientation, boolean isSpread) {
        float imageW = (float) bookWi * pageSize;
        if (isLandscapeSpread(orientation, isSpread)) {
            imageW *= 2;
        }
        float imageH = (float) bookHi * pageSize;
        return Math.min(displayInfo.getWidthPixels() / imageW, displayInfo.getHeightPixels() / imageH);
    }

    /**
     * Offset that centres one page bitmap horizontally at postScale.
     */
    public static float getDefaultTransX(int bookWi, float postScale, int pageSize, DisplayInfo displayInfo,
                                         int orientation) {
        return (displayInfo.getWidthPixels() - bookWi * pageSize * postScale) / 2;
    }

    /**
     * Offset that centres one page bitmap vertically at postScale.
     */
    public static float getDefaultTransY(int bookHi, float postScale, int pageSize, DisplayInfo displayInfo,
                                         int orientation) {
        return (displayInfo.getHeightPixels() - bookHi * pageSize * postScale) / 2;
    }

    /**
     * One-based page reached by turning from curPageNo. Direction 1 goes forward in left-bound
     * books (isToRight false) and backward in right-bound ones; direction 0 is the opposite; any
     * other direction stays on curPageNo. A landscape spread moves two pages. The result is
     * clamped to 1..pageCount.
     */
    public static int getNextPageNo(int curPageNo, int pageCount, int direction, boolean isToRight,
                                    boolean isSpread, boolean isPortrait) {
        int step = (isSpread && !isPortrait) ? 2 : 1;
        int next;
        if (direction == 1) {
            next = isToRight ? curPageNo - step : curPageNo + step;
        } else if (direction == 0) {
            next = isToRight ? curPageNo + step : curPageNo - step;
        } else {
            next = curPageNo;
        }
        if (next > pageCount) {
            next = pageCount;
        }
        if (next < 1) {
            next = 1;
        }
        return next;
    }

    /**
     * Deletes the cached files of a no-cache book in both the SD and the body cache, keeping the
     * covers, the book XML files and penimage/.
     */
    public static void deleteCasheFileOfBookFromBookShelfForNoCache(Storage storage, String bookId, int csid) {
        String[] keepFiles = {
                AppConstants.FILE_NAME_COVER,
                AppConstants.FILE_NAME_COVER2,
                AppConstants.XML_NAME_BOOK,
                AppConstants.XML_NAME_HDBOOK,
                AppConstants.XML_NAME_CONTENT,
                AppConstants.XML_NAME_PAGES,
                AppConstants.XML_NAME_LINK,
                AppConstants.XML_NAME_PAGELINK,
                AppConstants.XML_NAME_FILELIST
        };
        FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(new File(storage.getSDCardCacheDir(bookId, csid)), keepFiles);
        FileUtil.deleteFileDistinctSpecifiedFilesForNoCache(new File(storage.getBodyCacheDir(bookId, csid)), keepFiles);
    }

    /**
     * Display width minus the scaled image width; negative when the image is wider.
     */
    public static float getScrollableAreaWidth(DisplayInfo displayInfo, float imageWidth, float scale) {
        return displayInfo.getWidthPixels() - imageWidth * scale;
    }

    /**
     * Display height minus the scaled image height; negative when the image is taller.
     */
    public static float getScrollableAreaHeight(DisplayInfo displayInfo, float imageHeight, float scale) {
        return displayInfo.getHeightPixels() - imageHeight * scale;
    }

    /**
     * Clamps the translation without margins. Where the image is larger than the display its
     * translation stays in scrollable..0; where it is smaller, in 0..scrollable, and at minimum
     * scale it is centred (scrollable / 2), the default position.
     */
    public static void keepInsideDisplay(Matrix matrix, float scrollableAreaHeight, float scrollableAreaWidth,
                                         boolean isImageWidthLarge, boolean isImageHeightLarge, boolean isMinScale) {
        float[] values = new float[9];
        matrix.getValues(values);
        float transX = values[Matrix.MTRANS_X];
        float transY = values[Matrix.MTRANS_Y];
        float newX = clampTranslation(transX, scrollableAreaWidth, isImageWidthLarge, isMinScale);
        float newY = clampTranslation(transY, scrollableAreaHeight, isImageHeightLarge, isMinScale);
        matrix.postTranslate(newX - transX, newY - transY);
    }

    private static float clampTranslation(float trans, float scrollable, boolean isImageLarge, boolean isMinScale) {
        if (isImageLarge) {
            return Math.max(scrollable, Math.min(0, trans));
        }
        if (isMinScale) {
            return scrollable / 2;
        }
        return Math.max(0, Math.min(scrollable, trans));
    }

    /**
     * Horizontal margin of the page at scale: half the free display width, or 0 when the page is
     * wider than the display. A landscape spread counts two pages.
     */
    public static float getPostTranslateX(float displayWidth, float bookWidth, float scale, int orientation,
                                          boolean isMinScale, boolean isSpread) {
        float width = bookWidth * scale;
        if (isLandscapeSpread(orientation, isSpread)) {
            width *= 2;
        }
        return Math.max(0, (displayWidth - width) / 2);
    }

    /**
     * Vertical margin of the page at scale: half the free display height, or 0 when the page is
     * taller than the display.
     */
    public static float getPostTranslateY(float displayHeight, float bookHeight, float scale, int orientation,
                                          boolean isMinScale, boolean isSpread) {
        return Math.max(0, (displayHeight - bookHeight * scale) / 2);
    }

    /**
     * Scale that fits the page (two pages in a landscape spread) in the display, times
     * magnification.
     */
    public static float getPostScale(float displayWidth, float displayHeight, float bookWidth, float bookHeight,
                                     int orientation, float magnification, boolean isSpread) {
        float width = bookWidth;
        if (isLandscapeSpread(orientation, isSpread)) {
            width *= 2;
        }
        return Math.min(displayWidth / width, displayHeight / bookHeight) * magnification;
    }

    public static float getPortraitScrollableAreaWidth(float displayWidth, float extent, Float scale) {
        return displayWidth - extent * scale;
    }

    /**
     * In a spread the image is two pages wide. zoomLevel does not change the area.
     */
    public static float getLandscapeScrollableAreaWidth(float displayWidth, float extent, Float scale,
                                                        int zoomLevel, boolean isSpread) {
        float width = extent * scale;
        if (isSpread) {
            width *= 2;
        }
        return displayWidth - width;
    }

    public static float getPortraitScrollableAreaHeight(float displayHeight, float extent, Float scale) {
        return displayHeight - extent * scale;
    }

    public static float getLandscapeScrollableAreaHeight(float displayHeight, float extent, Float scale) {
        return displayHeight - extent * scale;
    }
}
