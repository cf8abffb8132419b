package com.dalvivo.actibook.util;

public class ValidationUtil {

    /**
     * Digits only ("0" allowed) that fit in an int, so Integer.parseInt succeeds.
     */
    public static boolean isNatureNumber(String s) {
        if (s == null || !s.matches("[0-9]+")) {
            return false;
        }
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * An int of 1 or more, digits only.
     */
    public static boolean isPositiveInteger(String s) {
        return isNatureNumber(s) && Integer.parseInt(s) >= 1;
    }

    /**
     * "-N" with N of 1 or more that fits in an int.
     */
    public static boolean isNegativeInteger(String s) {
        if (s == null || !s.matches("-[0-9]+")) {
            return false;
        }
        try {
            return Integer.parseInt(s) <= -1;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Optionally signed decimal with an optional fraction, e.g. "12", "-3.5", ".5".
     */
    public static boolean isRealNumber(String s) {
        return s != null && s.matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
    }

    /**
     * An http:// or https:// web address with a host.
     */
    public static boolean isHomepage(String url) {
        return url != null && url.matches("(?i)https?://[^\\s/?#]+[^\\s]*");
    }
}
