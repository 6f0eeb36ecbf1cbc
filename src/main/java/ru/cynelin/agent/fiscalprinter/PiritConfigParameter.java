/*
 * Maps each named printer setting to its location in the configuration tables: a table number, an
 * index within that table and, for boolean options, a bit number. The one-argument constructor
 * leaves index and bitNum at 0, and the two-argument one leaves bitNum at 0. Several boolean
 * options share one field. Table 5 index 0, for example, holds CASH_DRAWER_MONEY_CONTROL at bit 0,
 * AUTO_WITHDRAWAL at bit 2 and PRINT_PURCHASES_ON_REPORT at bit 3.
 */
package ru.cynelin.agent.fiscalprinter;

public enum PiritConfigParameter {
    /**
     * REQUISITES and other single-argument entries have index 0, so callers that address several
     * rows pass the row index themselves.
     */
    REQUISITES(30), PAYMENT_NAMES(32), TAX_NAMES(40), TAX_PERCENTS(41), CASH_NUMBER(10, 0),
    USER_CELL(11, 0), PRINT_LOGO(1, 0, 2), CASH_DRAWER_MONEY_CONTROL(5, 0, 0),
    CASH_DRAWER_OPEN_BY(4, 0, 0), AUTO_WITHDRAWAL(5, 0, 2), ROUND_TAXES_AFTER_ALL_POSITIONS_AND_DISCOUNTS(6, 0, 3),
    CHECK_NUMERATION_BY_EXTERNAL_APP(2, 0, 7), RECEIPT_PARAMETERS(2, 0), USE_SMALLER_LINE_HEIGHT_PRINT_MODE(1, 0, 0),
    PRINT_VERTICAL_BARS_ON_SERVICE_DOC(1, 0, 3), TAKE_INTO_ACCOUNT_DOCUMENTS_CANCELED_ON_RESTART(5, 0, 1),
    FONT_SUBSTITUTION(7, 0), PRINT_INCREMENTAL_RESULTS(3, 0, 0), PRINT_INCREMENTAL_RESULTS_SALE(5, 0, 6),
    PRINT_INCREMENTAL_RESULTS_REFUND(5, 0, 7), PRINT_PURCHASES_ON_REPORT(5, 0, 3), AUTO_PRINT_CONTROL_TAPE(5, 0, 4),
    PRINT_OFD_QR_CODE(1, 0, 5), OFD_AUTOMAT_NUMBER(70, 0), OFD_INN(71, 0), OFD_QR_CODE_TEMPLATE(72, 0), KKT_IP(73, 0),
    KKT_MASK(74, 0), KKT_GATEWAY(75, 0), KKT_DNS(76, 0), OFD_HOST(77, 0), OFD_PORT(78, 0), TIMER_FN(79, 0),
    TIMER_C(80, 0), OFD_NAME(81, 0), SENDER_EMAIL(82, 0), FNS_URL(83, 0), PAYMENT_PLACE(85, 0),
    SET_OISM_HOST(201, 0), SET_OISM_PORT(202, 0);


    private int tableNumber;
    private int index;
    /**
     * Only meaningful for entries built with three arguments; PiritConfig reads and writes it
     * through hasBit and setBit on the whole field.
     */
    private int bitNum;

    PiritConfigParameter(int tableNumber, int index, int bitNum) {
        this.tableNumber = tableNumber;
        this.index = index;
        this.bitNum = bitNum;
    }

    PiritConfigParameter(int tableNumber, int index) {
        this.tableNumber = tableNumber;
        this.index = index;
    }

    PiritConfigParameter(int tableNumber) {
        this.tableNumber = tableNumber;
    }

    public int getTableNumber() {
        return tableNumber;
    }

    public int getIndex() {
        return index;
    }

    public int getBitNum() {
        return bitNum;
    }
}
