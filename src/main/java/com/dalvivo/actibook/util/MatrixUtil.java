/*
 * Reads single entries of an Android Matrix by copying its nine values; the translation getters
 * cast to int, which truncates toward zero, so 12.9 reads as 12.
 */
package com.dalvivo.actibook.util;

import android.graphics.Matrix;

public class MatrixUtil {
    public static float getScale(Matrix imageMatrix) {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public static int getTransX(Matrix imageMatrix) {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return (int) values[Matrix.MTRANS_X];
    }

    public static int getTransY(Matrix imageMatrix) {
        float[] values = new float[9];
        imageMatrix.getValues(values);
        return (int) values[Matrix.MTRANS_Y];
    }
}
