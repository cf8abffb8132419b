/*
 * Helpers for the pen view: keep an image matrix's translation within the display, measure how far
 * a scaled image differs from the display size, and copy a Paint. keepInsideDisplay reads
 * translation through MatrixUtil, whose int cast means the checks compare whole pixels.
 */
package com.dalvivo.actibook.util;

import android.graphics.Matrix;
import android.graphics.Paint;

import com.dalvivo.actibook.component.DisplayInfo;

public class PenUtil {

    /**
     * displayHeight comes before displayWidth in the parameters. Each axis gets two checks in a
     * fixed order, the second reading the translation the first may have changed. Without
     * flipping, X is held between 0 and displayWidth and Y between 60 and displayHeight minus 60;
     * for example with displayHeight 1920 a Y of 2000 is moved to 1860.
     */
    public static void keepInsideDisplay(Matrix imageMatrix, float displayHeight, float displayWidth,
                                         boolean flipHorizontal, boolean flipVertical) {

        if (flipHorizontal) {
            if (MatrixUtil.getTransX(imageMatrix) > 0) {
                imageMatrix.postTranslate(0 - MatrixUtil.getTransX(imageMatrix), 0);
            }
            if (MatrixUtil.getTransX(imageMatrix) < displayWidth) {
                imageMatrix.postTranslate(displayWidth - MatrixUtil.getTransX(imageMatrix), 0);
            }
        } else {
            if (MatrixUtil.getTransX(imageMatrix) < 0) {
                imageMatrix.postTranslate(0 - MatrixUtil.getTransX(imageMatrix), 0);
            }
            if (displayWidth < MatrixUtil.getTransX(imageMatrix)) {
                imageMatrix.postTranslate(displayWidth - MatrixUtil.getTransX(imageMatrix), 0);
            }
        }

        // 60px margin is kept at the top and bottom edges
        if (flipVertical) {
            if (60.0F < MatrixUtil.getTransY(imageMatrix)) {
                imageMatrix.postTranslate(0,
                        60.0F - MatrixUtil.getTransY(imageMatrix));
            }
            if (MatrixUtil.getTransY(imageMatrix) < displayHeight - 60.0F) {
                imageMatrix.postTranslate(0,
                        (displayHeight - 60.0F)
                                - MatrixUtil.getTransY(imageMatrix));
            }
        } else {
            if (MatrixUtil.getTransY(imageMatrix) < 60.0F) {
                imageMatrix.postTranslate(0,
                        60.0F - MatrixUtil.getTransY(imageMatrix));
            }
            if (displayHeight - 60.0F < MatrixUtil.getTransY(imageMatrix)) {
                imageMatrix.postTranslate(0,
                        (displayHeight - 60.0F)
                                - MatrixUtil.getTransY(imageMatrix));
            }
        }
    }

    public static float getScrollableAreaWidth(final DisplayInfo displayInfo, final float input_width,
                                               final Float scaleX) {
        // Negative when the scaled image is larger than the display, e.g. 1080 minus 800 times 1.5
        // gives -120; scaleX is a boxed Float, so null throws on unboxing.
        return displayInfo.getWidthPixels() - input_width * scaleX;
    }

    public static float getScrollableAreaHeight(final DisplayInfo displayInfo, final float input_height,
                                                final Float scaleY) {
        return displayInfo.getHeightPixels() - input_height * scaleY;
    }

    public static boolean isImageWidthLargerThanDisplayWidth(final DisplayInfo displayInfo,
                                                             final float input_width, final float scale_x) {
        // True only when the scaled width strictly exceeds the display width; equal sizes give
        // false.
        return (displayInfo.getWidthPixels() < (input_width * scale_x)) ? true : false;


    }

    public static boolean isImageHeightLargerThanDisplayHeight(final DisplayInfo displayInfo,
                                                               final float input_height, final float scale_y) {
        return (displayInfo.getHeightPixels() < (input_height * scale_y)) ? true : false;
    }

    public static Paint cloneCurrentPaint(final Paint paint) {
        final Paint tempPaint = new Paint();
        // Only the listed properties are copied; anti-aliasing and dithering are switched on
        // whatever the source had, and other settings such as shader or text options keep their
        // defaults.
        tempPaint.setAntiAlias(true);
        tempPaint.setAlpha(paint.getAlpha());
        tempPaint.setColor(paint.getColor());
        tempPaint.setDither(true);
        tempPaint.setStrokeCap(paint.getStrokeCap());
        tempPaint.setStrokeJoin(paint.getStrokeJoin());
        tempPaint.setStrokeWidth(paint.getStrokeWidth());
        tempPaint.setStyle(paint.getStyle());
        tempPaint.setXfermode(paint.getXfermode());
        return tempPaint;
    }
}
