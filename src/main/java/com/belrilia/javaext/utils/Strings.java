/*
 * Static string helpers that tolerate null: equality, emptiness, joining, and padding with a
 * repeated character. Both pad methods build their fill through newStr and treat null like an
 * empty string.
 */
package com.belrilia.javaext.utils;

import java.util.Objects;

public class Strings {

    public static boolean isNullOrEmpty(String str) {
        return str == null || "".equals(str);
    }

    public static boolean eq(String str, String other) {
        return Objects.equals(str, other);
    }

    /**
     * Appends every string followed by the separator, then trims one separator's length, so
     * join(",", "a", "b") builds "a,b," and returns "a,b". No strings at all give "".
     */
    public static String join(String separator, String... strings) {
        StringBuilder sb = new StringBuilder();
        for(String str : strings) {
            sb.append(str).append(separator);
        }
        // drop the trailing separator
        if (strings.length > 0) {
            sb.setLength(sb.length() - String.valueOf(separator).length());
        }
        return sb.toString();
    }

    public static String newStr(Character c, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Strings longer than length come back untruncated; padLeft("7", '0', 3) gives "007", and null
     * or "" gives three fill characters.
     */
    public static String padLeft(String str, Character c, int length) {
        if (isNullOrEmpty(str)) {
            return newStr(c, length);
        } else if (str.length() > length) {
            return str;
        } else {
            return newStr(c, length - str.length()) + str;
        }
    }

    public static String padRight(String str, Character c, int length) {
        if (isNullOrEmpty(str)) {
            return newStr(c, length);
        } else if (str.length() > length) {
            return str;
        } else {
            return str + newStr(c, length - str.length());
        }
    }

}
