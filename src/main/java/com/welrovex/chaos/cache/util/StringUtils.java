package com.welrovex.chaos.cache.util;

public class StringUtils {

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    /** True when the text holds at least one non-whitespace character. */
    public static boolean hasText(CharSequence s) {
        if (s == null) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    public static String concat(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            sb.append(p);
        }
        return sb.toString();
    }

    /** The text followed by the suffix; an empty text gives an empty result. */
    public static String append(String s, String suffix) {
        return isEmpty(s) ? "" : s + suffix;
    }

    public static String join(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    /** The part after the first separator, or "" when there is none. */
    public static String substringAfter(String s, String separator) {
        if (s == null) {
            return null;
        }
        int i = s.indexOf(separator);
        return i < 0 ? "" : s.substring(i + separator.length());
    }
}
