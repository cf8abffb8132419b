package com.dalvivo.actibook.util;

import java.util.Random;

public class LogUtil {
    /**
     * Throws so that this utility class cannot be instantiated.
     */
    public LogUtil() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Current time in milliseconds followed by ten random digits.
     */
    public static String CreateUniqueNumber() {
        StringBuffer Buffer = new StringBuffer();

        Buffer.append(System.currentTimeMillis());
        Buffer.append(CreateRadomNumber(10));

        return Buffer.toString();
    }

    /**
     * Concatenates the digits of random longs and cuts the result to nLen. Each call uses a
     * generator with its own default seed, so calls in the same millisecond differ.
     */
    public static String CreateRadomNumber(int nLen) {
        if (nLen <= 0)
            return "";

        Random rand = new Random();
        StringBuffer Buffer = new StringBuffer();

        do {
            Long temp = Math.abs(rand.nextLong());
            Buffer.append(temp);
        } while (Buffer.length() < nLen);
        return Buffer.substring(0, nLen);
    }
}
