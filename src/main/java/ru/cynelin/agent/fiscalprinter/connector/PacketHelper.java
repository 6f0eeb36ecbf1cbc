/*
 * Shared packet formats: two-digit-year date, time and date-time patterns, the FS field separator,
 * and a byte-to-hex helper for logs.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;

public class PacketHelper {

    public final static DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("ddMMyy");
    public final static DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HHmmss");
    public final static DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("ddMMyyHHmmss");

    public static final char FS = 28; //(0x1C) - FS разделитель данных

    /**
     * Keeps only the low byte and pads it to two upper-case digits, so 6 gives "06" and -1 gives
     * "FF".
     */
    public static String formatToHex(int response) {
        return StringUtils.leftPad(Integer.toHexString(response & 0xFF).toUpperCase(), 2, '0');
    }

}
