/*
 * Holds default constant values, including a QR code template with brace-delimited placeholders.
 * The private constructor keeps the class from being instantiated.
 */
package ru.cynelin.agent.common;

public class OfdSettings {

    public static final String SENDER_EMAIL = "receipts@sender.example";
    public static final String DEFAULT_AUTONOM_OFD = "0000000000";
    public static final String DEFAULT_FNS_URL = "nalog.gov.ru";
    public static final String DEFAULT_QR_CODE_URL = "t={TIME}&s={SUM}&fn={FN}&i={DN}&fp={DH}&n={DTYPE}";
    public static final String DEFAULT_AUTOMAT_NUMBER = "000000000000";

    private OfdSettings() {
    }
}
