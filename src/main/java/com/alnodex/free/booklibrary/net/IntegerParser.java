/*
 * Parses text to an Integer, ignoring surrounding spaces. It gives 0 for null, blank or
 * non-numeric input, so " 42 " gives 42 and "4x" gives 0.
 */
package com.alnodex.free.booklibrary.net;

public class IntegerParser {

    public static Integer parseInteger(String text) {
        if (text == null) {
            return 0;
        }
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
