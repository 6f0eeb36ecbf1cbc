/*
 * Helpers for the printer protocol. They cut cashier names to the printer's field lengths, test
 * and change single bits in status words, and parse a semicolon-separated license record into a
 * LicenseInfo.
 */
package ru.cynelin.agent.fiscalprinter;

import java.time.LocalDate;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.jetbrains.annotations.Nullable;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.utils.Pattern;

public class PiritUtils {
    private static final int CASHIER_NAME_MAX_LENGTH = 26;
    private static final int CASHIER_NAME_MAX_LENGTH_FN = 64;

    /**
     * A null cashier is replaced by an empty Cashier. With useFn, the name is prefixed by the INN
     * and '&' when an INN is set, then capped at 64 chars. Otherwise the bare name is cut to 26.
     */
    public static String formatCashierName(Cashier cashier, boolean useFn) {
        Cashier local = cashier != null ? cashier : new Cashier();
        return useFn ? formatCashierNameFn(local) : StringUtils.left(local.getName(), CASHIER_NAME_MAX_LENGTH);
    }

    private static String formatCashierNameFn(Cashier cashier) {
        String inn = cashier.getInn() != null ? cashier.getInn() + '&' : "";
        return StringUtils.left(inn + cashier.getName(), CASHIER_NAME_MAX_LENGTH_FN);
    }

    public static boolean hasBit(long number, int bitNum) {
        return ((number & (1 << bitNum)) > 0);
    }

    public static boolean notHaveBit(long number, int bitNum) {
        return !hasBit(number, bitNum);
    }

    public static long setBit(long number, int bitNum, boolean bitValue) {
        if (bitValue) {
            return number | (1 << bitNum);
        } else {
            return number & ~(1 << bitNum);
        }
    }

    /**
     * The fields are read as code;text;number;date. The result is null when there are fewer than
     * three fields or the code is not a non-negative integer. A non-numeric third field becomes 0.
     */
    public static LicenseInfo parseLicense(String data) {
        String[] value = StringUtils.split(data, ";");
        if (value == null || value.length < 3) return null;
        int code = NumberUtils.toInt(value[0], -1);
        if (code < 0) return null;

        @Nullable LocalDate expire = null;
        // Any exception here, including a missing fourth field, is swallowed and leaves expire
        // null, so the date is optional.
        try {
           expire = StringUtils.isBlank(value[3]) ? null : LocalDate.parse(value[3], Pattern.DDMMYY_dots.formatter());
        } catch (Exception ignored) {
            // Не страшно
        }

        return new LicenseInfo(
                code,
                NumberUtils.toInt(value[2], 0),
                value[1],
                expire
        );
    }
}
