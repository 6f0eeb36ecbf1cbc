/*
 * Builds, formats and checks 16-character registration numbers for cash registers.
 * generateRegNumber left-pads the cash number to 10 characters and computes calculateCrc16 over
 * that, the INN padded to 12 and the factory number padded to 20. It appends the checksum as a
 * 6-character zero-padded decimal and passes the result to formatRegNumber, which splits it into
 * groups of four. isRegNumberValid rebuilds the same 42-character input from the first 10
 * characters of a given number and compares the checksum with the last 6 characters. All methods
 * are static and keep no state besides the logger.
 */
package ru.cynelin.agent.fiscalprinter;

import static java.lang.String.join;
import static java.lang.String.valueOf;
import static java.util.regex.Pattern.compile;
import static org.apache.commons.lang3.StringUtils.deleteWhitespace;
import static org.apache.commons.lang3.StringUtils.leftPad;
import static org.apache.commons.lang3.StringUtils.trimToNull;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KktRegNumberUtils {
    private static final Logger LOG = LoggerFactory.getLogger(KktRegNumberUtils.class);

    private static final int CRC_INITIAL_VALUE = 0xFFFF;
    private static final int CRC_POLYNOMIAL_COEFFICIENT = 0x1021;
    /**
     * A zero-width split after every four characters counted from the previous match, so
     * "0000000001047282" becomes "0000", "0000", "0104", "7282".
     */
    private static final Pattern REG_NUMBER_PATTERN = compile("(?<=\\G.{4})");

    public static String formatRegNumber(String regNumber) {
        // Whitespace is removed first so an already grouped number is regrouped rather than split
        // mid-block; null or blank input returns null.
        String trimmedRegNumber = trimToNull(deleteWhitespace(regNumber));
        return trimmedRegNumber == null ? null : join(" ", REG_NUMBER_PATTERN.split(trimmedRegNumber));
    }

    public static String generateRegNumber(String cashNum, String innNum, String factoryNum) {
        LOG.debug("Generate registration number with params: cashNum = {}, innNum = {}, factoryNum = {}",
            cashNum, innNum, factoryNum);
        String trimmedCashNum = trimToNull(cashNum);
        String trimmedInn = trimToNull(innNum);
        String trimmedFactoryNum = trimToNull(factoryNum);

        // The limits equal the pad widths, because leftPad never truncates and a longer value
        // would shift the fixed field layout of the checksum input; violations throw
        // IllegalArgumentException instead of returning null.
        if (trimmedCashNum == null || trimmedCashNum.length() > 10 ||
            trimmedInn == null || trimmedInn.length() > 12 ||
            trimmedFactoryNum == null || trimmedFactoryNum.length() > 20) {
            throw new IllegalArgumentException("Неверные параметры генерации регистрационного номера");
        }

        String regNumber = leftPad(trimmedCashNum, 10, '0');
        String inputData = regNumber + leftPad(trimmedInn, 12, '0') + leftPad(trimmedFactoryNum, 20, '0');
        // The CRC is masked to 0..65535, so its decimal form has at most five digits and the
        // padded block always starts with a zero, e.g. 4660 becomes "004660".
        String crcRegNumber = valueOf(calculateCrc16(inputData));
        regNumber += leftPad(crcRegNumber, 6, '0');
        LOG.debug("Generating result: {}", regNumber);
        return formatRegNumber(regNumber);
    }

    public static boolean isRegNumberValid(String regNum, String innNum, String factoryNum) {
        String trimmedRegNumber = trimToNull(deleteWhitespace(regNum));
        String trimmedInn = trimToNull(innNum);
        String trimmedFactoryNum = trimToNull(factoryNum);

        LOG.debug("Check registration number with params: regNum = {}, innNum = {}, factoryNum = {}",
            regNum, innNum, factoryNum);
        // A valid number needs exactly 16 characters after whitespace removal: a 10-character cash
        // part plus the 6-character checksum; any bad input gives false rather than an exception.
        if (trimmedRegNumber == null || trimmedRegNumber.length() != 16 ||
            trimmedInn == null || trimmedInn.length() > 12 ||
            trimmedFactoryNum == null || trimmedFactoryNum.length() > 20) {
            return false;
        }

        // The cash part is taken as it stands, so it must already be zero-padded exactly as
        // generateRegNumber does for the checksum to match.
        String inputData = trimmedRegNumber.substring(0, 10) + leftPad(trimmedInn.trim(), 12, '0') + leftPad(trimmedFactoryNum, 20, '0');
        int crc = calculateCrc16(inputData);
        final boolean result = StringUtils.equals(leftPad(valueOf(crc), 6, '0'), trimmedRegNumber.substring(10, 16));
        LOG.debug("Checking result {} crc {}", result, crc);
        return result;
    }

    /**
     * Расчёт контрольной суммы CRC-16-CCITT (начальное значение 0xFFFF, полином 0x1021) по байтам строки.
     *
     * @param data исходная строка
     * @return контрольная сумма CRC16
     */
    static int calculateCrc16(String data) {
        int crc = CRC_INITIAL_VALUE;

        // Uses the platform default charset; for digit-only input the bytes are the same in common
        // charsets.
        byte[] bytes = data.getBytes();

        for (byte b : bytes) {
            for (byte i = 0; i < 8; i++) {
                // Bits are fed most significant first, bit 7 down to bit 0.
                boolean bit = ((b >> (7 - i) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                // XOR with the polynomial happens when the outgoing top bit differs from the data
                // bit; the shift lets bits pile up above bit 15, which the final mask drops.
                if (c15 ^ bit) crc ^= CRC_POLYNOMIAL_COEFFICIENT;
            }
        }

        return crc & 0xffff;
    }


    /**
     * Prints a generated number and one validity check for sample values to standard output.
     */
    public static void main(String[] args) {
        System.out.println(generateRegNumber("1", "7814148471", "0491000085"));
        System.out.println(isRegNumberValid("0000000001047282", "7814148471", "0491000085"));
    }
}
