/*
 * Null-safe equality and ordering helpers plus conversions between primitive and boxed long and
 * int arrays.
 */
package com.dalvivo.actibook.util;

public class ObjectUtil {

    public static boolean isEquals(Object object1, Object object2) {
        return object1 == object2 || (object1 == null ? object2 == null : object1
                .equals(object2));
    }

    public static Long[] transformLongArray(long[] arr) {
        Long[] temp = new Long[arr.length];
        for (int i = 0; i < arr.length; i++) {
            temp[i] = arr[i];
        }
        return temp;
    }

    /**
     * Unboxing throws NullPointerException if any element is null, and a null array throws at
     * arr.length; the Integer[] version below behaves the same.
     */
    public static long[] transformLongArray(Long[] arr) {
        long[] temp = new long[arr.length];
        for (int i = 0; i < arr.length; i++) {
            temp[i] = arr[i];
        }
        return temp;
    }

    public static Integer[] transformIntArray(int[] arr) {
        Integer[] temp = new Integer[arr.length];
        for (int i = 0; i < arr.length; i++) {
            temp[i] = arr[i];
        }
        return temp;
    }

    public static int[] transformIntArray(Integer[] arr) {
        int[] temp = new int[arr.length];
        for (int i = 0; i < arr.length; i++) {
            temp[i] = arr[i];
        }
        return temp;
    }


    /**
     * Null sorts before any non-null value and two nulls are equal; otherwise x is cast to
     * Comparable, so a type that does not implement it throws ClassCastException.
     */
    public static <V> int compare(V x, V y) {
        if (x == null) {
            return y == null ? 0 : -1;
        }
        return y == null ? 1 : ((Comparable) x).compareTo(y);
    }

}
