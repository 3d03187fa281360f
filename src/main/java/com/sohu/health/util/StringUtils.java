package com.sohu.health.util;

public class StringUtils {

    /**
     * True for null or a text of length 0.
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
