package com.daltaria.common.utils;

public class StringUtil {

    /**
     * The text after its first lines lines, or null when it has fewer lines.
     */
    public static String stringIntercept(String text, Integer lines) {
        int from = 0;
        for (int i = 0; i < lines; i++) {
            int lineEnd = text.indexOf('\n', from);
            if (lineEnd < 0) {
                return null;
            }
            from = lineEnd + 1;
        }
        return text.substring(from);
    }
}
