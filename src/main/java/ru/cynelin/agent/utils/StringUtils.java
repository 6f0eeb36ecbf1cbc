/*
 * Chooses one of three word forms for a count by its last digits, optionally formatted together
 * with the count.
 */
package ru.cynelin.agent.utils;

public class StringUtils {

    public static String declension(long count, String s1, String s2_4, String s5_20) {
        // the last two digits decide the form for 5..20 (including the teens)
        long lastTwoDigits = Math.abs(count % 100);
        if (lastTwoDigits >= 5 && lastTwoDigits <= 20) {
            return s5_20;
        }

        // Otherwise the last digit decides: 21 gives s1, 34 gives s2_4, 0 or 27 give s5_20.
        long remainder = Math.abs(count % 10);

        if (remainder == 1) {
            return s1;
        }

        if (remainder >= 2 && remainder <= 4) {
            return s2_4;
        }

        return s5_20;
    }

    public static String declension(String formatString, long count, String s1, String s2_4, String s5_20) {
        return String.format(formatString, count + " " + declension(count, s1, s2_4, s5_20));
    }

}
