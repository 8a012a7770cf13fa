/*
 * Offers a null-tolerant blank check that treats null, empty and whitespace-only strings alike.
 */
package com.aldazo.lang.utils;

/**
 * String helpers.
 */
public final class Strings {

    /**
     * Tells whether a string is null, empty or only whitespace.
     *
     * @param str the string to check
     * @return true when it is blank
     */
    public static boolean isBlank(String str) {
        return str == null || str.isBlank();
    }
}
