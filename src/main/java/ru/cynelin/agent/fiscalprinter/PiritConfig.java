/*
 * Reads and writes the fiscal printer's configuration tables through an IPiritConnector, with each
 * setting located by the table number, index and bit number held in a PiritConfigParameter. Reads
 * send GET_CONFIGURATION_TABLE with the table and index and take the first value of the reply.
 * Writes send SET_CONFIGURATION_TABLE with the new value appended. Boolean options are single bits
 * inside a numeric field, so they are changed by reading the field, altering one bit and writing
 * the whole field back. Shop organization and address are stored as two centered 40-character
 * REQUISITES lines, and many setters log failures instead of throwing them.
 */
package ru.cynelin.agent.fiscalprinter;

import static ru.cynelin.agent.fiscalprinter.PiritConfigParameter.*;
import static ru.cynelin.agent.fiscalprinter.PiritUtils.hasBit;
import static ru.cynelin.agent.fiscalprinter.PiritUtils.setBit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;

public class PiritConfig {

    private static final Logger log = LoggerFactory.getLogger(PiritConfig.class);

    /**
     * Upper bound applied by setCashNumber; only values above it are reduced, smaller ones pass
     * through unchanged.
     */
    private static final long MAX_CASH_NUMBER = 9999;
    /**
     * Each shop requisite spans two consecutive REQUISITES indexes, so organization uses indexes 0
     * and 1 and address uses 2 and 3, and the two blocks do not overlap.
     */
    private static final int MAX_REQUISITES_COUNT = 2;
    private static final int SHOP_ORGANIZATION_INDEX = 0;
    private static final int SHOP_ADDRESS_INDEX = 2;
    private static final long DEFAULT_CASH_NUMBER = 1;

    /**
     * Width used both to split requisite text into lines and to pad each line with
     * StringUtils.center.
     */
    private static final int MAX_REQUISITE_LENGTH = 40;

    /**
     * Every read and write in this class goes through this connector; a FiscalPrinterException
     * from sendRequest reaches the caller unless the method catches it.
     */
    private final IPiritConnector pc;

    public PiritConfig(IPiritConnector pc) {
        this.pc = pc;
    }

    public void setCashNumber(long cashNumber) throws FiscalPrinterException {
        log.info("Setting cash number to {}", cashNumber);
        // Math.min clamps the stored number, so 12345 is sent as "9999" and 5 is sent as "5".
        setStrValueTableSettings(PiritConfigParameter.CASH_NUMBER, String.valueOf(Math.min(cashNumber, MAX_CASH_NUMBER)));
    }

    long getCashNumber() throws FiscalPrinterException {
        log.debug("Getting cash number");
        // If the device returns no value or the string cannot be read, the string getter yields ""
        // and Long.parseLong throws NumberFormatException.
        return Long.parseLong(getStrValueTableSettings(PiritConfigParameter.CASH_NUMBER));
    }

    public void setUserCell(int value) throws FiscalPrinterException {
        log.info("Setting user cell value to {}", value);
        setStrValueTableSettings(PiritConfigParameter.USER_CELL, String.valueOf(value));
    }

    public void setPrintLogo(boolean value) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.PRINT_LOGO, value);
    }

    boolean getPrintLogo() throws FiscalPrinterException {
        return getBitParameter(PiritConfigParameter.PRINT_LOGO);
    }

    boolean isCashDrawerMoneyControl() throws FiscalPrinterException {
        // The device bit has the opposite meaning of this result: a set bit reports false and a
        // cleared bit reports true.
        return makeInvertedValue(getBitParameter(PiritConfigParameter.CASH_DRAWER_MONEY_CONTROL));
    }

    public void setUseCashDrawerMoneyControl(boolean useCashControl) throws FiscalPrinterException {
        // Inverted in the same way as isCashDrawerMoneyControl, so true clears the bit and false
        // sets it.
        setParameter(PiritConfigParameter.CASH_DRAWER_MONEY_CONTROL, makeInvertedValue(useCashControl));
    }

    /*
     * true - Cash drawer is opened by cash
     * false - Cash drawer is opened by open port command
     */
    public void setOpenCashDrawerByCash(boolean openByCash) throws FiscalPrinterException {
        // The boolean is inverted before being written, so openByCash = true clears the bit.
        setParameter(PiritConfigParameter.CASH_DRAWER_OPEN_BY, makeInvertedValue(openByCash));
    }

    public void setCheckNumerationByCash(boolean checkNumerationByCash) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.CHECK_NUMERATION_BY_EXTERNAL_APP, checkNumerationByCash);
    }

    /**
     * If true The tax on all positions and discounts is calculated together
     */
    public void setRoundTaxesAfterAllPositionsAndDiscounts(boolean value) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.ROUND_TAXES_AFTER_ALL_POSITIONS_AND_DISCOUNTS, value);
    }

    public void setAutoWithdrawal(boolean value) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.AUTO_WITHDRAWAL, value);
    }

    public void setPrintVerticalBarsOnServiceDoc(boolean value) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.PRINT_VERTICAL_BARS_ON_SERVICE_DOC, value);
    }

    public void  setTakeIntoAccountDocumentsCancelledOnRestart(boolean value) throws FiscalPrinterException {
        // Also inverted: passing true clears the device bit.
        setParameter(PiritConfigParameter.TAKE_INTO_ACCOUNT_DOCUMENTS_CANCELED_ON_RESTART, makeInvertedValue(value));
    }

    public void setUseSmallerLineHeightPrintMode(boolean value) throws FiscalPrinterException {
        setParameter(PiritConfigParameter.USE_SMALLER_LINE_HEIGHT_PRINT_MODE,  value);
    }

    public void setShopAddress(String shopAddress) throws FiscalPrinterException {
        if (shopAddress != null) {
            log.info("Setting shopAddress: {}", shopAddress);

            // Any text beyond the two 40-character lines produced here is not stored.
            String[] array = splitRequisite(shopAddress);
            setRequisites(array, SHOP_ADDRESS_INDEX);
        }
    }

    public String getShopAddress() throws FiscalPrinterException {
        log.debug("Getting shopAddress");
        return getRequisite(SHOP_ADDRESS_INDEX);
    }

    public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
        if (shopOrganization != null) {
            log.info("Setting shopOrganization: {}", shopOrganization);

            String[] array = splitRequisite(shopOrganization);
            setRequisites(array, SHOP_ORGANIZATION_INDEX);
        }
    }

    public String getShopOrganization() throws FiscalPrinterException {
        log.debug("Getting shopOrganization");
        return getRequisite(SHOP_ORGANIZATION_INDEX);
    }

    private void setRequisites(String[] array, int index) throws FiscalPrinterException {
        for (byte i = 0; i < MAX_REQUISITES_COUNT; i++) {
            // A non-empty line is padded to 40 characters with StringUtils.center, with the odd
            // space on the right; "ABC" becomes 18 spaces, ABC, then 19 spaces. An empty line is
            // written as "", which clears whatever the second index held before.
            setStrValueTableSettings(REQUISITES, index + i, StringUtils.isEmpty(array[i]) ? "" : StringUtils.center(array[i], MAX_REQUISITE_LENGTH));
        }
    }

    private String getRequisite(int index) throws FiscalPrinterException {
        List<String> result = new ArrayList<>();
        for (byte i = 0; i < MAX_REQUISITES_COUNT; i++) {
            result.add(getStrValueTableSettings(REQUISITES, index + i));
        }
        // Reads both lines, trims the centering padding, drops empty lines and joins what remains
        // with a single space. A value split at a space therefore comes back with one space at the
        // break.
        return result.stream().map(StringUtils::trim).filter(StringUtils::isNotEmpty).collect(Collectors.joining(" "));
    }

    /**
     * Splits into at most two lines of up to 40 characters. It breaks at the last space within the
     * first 40 and drops that space; with no usable space it cuts hard at 40 and keeps every
     * character. Text past the second line is lost. Example: a 50-character value with a space at
     * 35 gives 35 + 14 characters.
     */
    private String[] splitRequisite(String requisite) {
        if (requisite.length() <= MAX_REQUISITE_LENGTH) {
            return new String[]{requisite, ""};
        }

        int pos = StringUtils.lastIndexOf(requisite.substring(0, MAX_REQUISITE_LENGTH), " ");
        // A result of -1 means no space was found, and 0 means the only space is the first
        // character; either case forces a hard cut at 40 so the first line is never empty.
        if (pos < 1 || pos > MAX_REQUISITE_LENGTH) {
            pos = MAX_REQUISITE_LENGTH;
        }
        // On a space break, next skips past the space; on a hard cut, next stays at 40, so no
        // character is lost. StringUtils.substring clamps an end past the text, so a short
        // remainder causes no exception.
        int next = pos < MAX_REQUISITE_LENGTH ? pos + 1 : pos;
        return new String[] {requisite.substring(0, pos), StringUtils.substring(requisite, next, next + MAX_REQUISITE_LENGTH)};
    }

    public long getLongValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
        OutDataPacket dp = new OutDataPacket(tableNumber).putLongValue(index);
        InDataPacket indp = pc.sendRequest(Command.GET_CONFIGURATION_TABLE, dp);
        // An empty reply and a parse failure both return 0, so callers cannot tell them apart from
        // a real stored 0.
        if (indp.getCountValue() > 0) {
            try {
                return indp.getLongValue(0);
            } catch (Exception e) {
                log.error("Unable to parse value for table {} field {}", tableNumber, index, e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public long getLongValueTableSettings(PiritConfigParameter param) throws FiscalPrinterException {
        return getLongValueTableSettings(param.getTableNumber(), param.getIndex());
    }

    public int getIntValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
        OutDataPacket dp = new OutDataPacket(tableNumber).putLongValue(index);
        InDataPacket indp = pc.sendRequest(Command.GET_CONFIGURATION_TABLE, dp);
        if (indp.getCountValue() > 0) {
            try {
                return indp.getIntValue(0);
            } catch (Exception e) {
                log.error("Unable to parse value for table {} field {}", tableNumber, index, e);
                return 0;
            }
        } else {
            return 0;
        }
    }

    public int getIntValueTableSettings(PiritConfigParameter param) throws FiscalPrinterException {
        return getIntValueTableSettings(param.getTableNumber(), param.getIndex());
    }

    private void setIntValueTableSettings(long tableNumber, long index, long value) throws FiscalPrinterException {
        // Sends the index and the value as long values after the table number.
        OutDataPacket dp = new OutDataPacket(tableNumber).putLongValue(index).putLongValue(value);
        pc.sendRequest(Command.SET_CONFIGURATION_TABLE, dp);
    }

    void setIntValueTableSettings(PiritConfigParameter param, long value) throws FiscalPrinterException {
        setIntValueTableSettings(param.getTableNumber(), param.getIndex(), value);
    }

    private String getStrValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
        log.debug("Getting table {} index {} value...", tableNumber, index);

        OutDataPacket dp = new OutDataPacket(tableNumber).putLongValue(index);
        InDataPacket indp = pc.sendRequest(Command.GET_CONFIGURATION_TABLE, dp);

        if (indp.getCountValue() > 0) {
            try {
                String result = indp.getStringValue(0);
                log.debug("Table {} index {} value: {}", tableNumber, index, result);
                return result;
            } catch (Exception e) {
                log.error("Unable to parse value for table {} index {}", tableNumber, index, e);
                return "";
            }
        } else {
            return "";
        }
    }

    public String getStrValueTableSettings(PiritConfigParameter param, long index) throws FiscalPrinterException {
        return getStrValueTableSettings(param.getTableNumber(), index);
    }

    public String getStrValueTableSettings(PiritConfigParameter param) throws FiscalPrinterException {
        return getStrValueTableSettings(param, param.getIndex());
    }

    private void setStrValueTableSettings(int tableNumber, int index, String value) throws FiscalPrinterException {
        log.info("Setting table {} index {}: {}", tableNumber, index, value);
        // Unlike the numeric writer, this one sends the index as an int followed by the string.
        OutDataPacket dp = new OutDataPacket(tableNumber).putIntValue(index).putStringValue(value);
        pc.sendRequest(Command.SET_CONFIGURATION_TABLE, dp);
    }

    private void setStrValueTableSettings(PiritConfigParameter param, int index, String value) throws FiscalPrinterException {
        setStrValueTableSettings(param.getTableNumber(), index, value);
    }

    void setStrValueTableSettings(PiritConfigParameter param, String value) throws FiscalPrinterException {
        setStrValueTableSettings(param.getTableNumber(), param.getIndex(), value);
    }

    private boolean getBitParameter(PiritConfigParameter param) throws FiscalPrinterException {
        log.debug("Getting parameter {} value...", param.name());

        // The whole numeric field is read, and only the bit at getBitNum() decides the result.
        boolean result = hasBit(getLongValueTableSettings(param.getTableNumber(), param.getIndex()), param.getBitNum());

        log.debug("Parameter {} value: {}", param.name(), result);
        return result;
    }

    private void setParameter(PiritConfigParameter param, boolean value) throws FiscalPrinterException {
        log.debug("Checking parameter {} is {}", param.name(), value);
        // Read-modify-write: the current field is read first so that bits belonging to other
        // parameters in the same field are written back unchanged.
        long fieldValue = getLongValueTableSettings(param.getTableNumber(), param.getIndex());
        // No write is sent when the bit already matches, so repeating the same call costs only one
        // read.
        if (hasBit(fieldValue, param.getBitNum()) != value) {
            log.info("Setting parameter {} to {}", param.name(), value);
            // The field is written as a whole through the numeric writer, carrying every other bit
            // from the value just read.
            fieldValue = setBit(fieldValue, param.getBitNum(), value);
            setIntValueTableSettings(param.getTableNumber(), param.getIndex(), fieldValue);
        }
    }

    private boolean makeInvertedValue(boolean value) {
        return !value;
    }

    /**
     * This setter and the other void setters that catch FiscalPrinterException only log the error,
     * so callers are not told that the write failed.
     */
    public void setOfdPrintQRCode(boolean value) {
        try {
            setParameter(PiritConfigParameter.PRINT_OFD_QR_CODE, value);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setKktIp(String s) {
        try {
            setStrValueTableSettings(KKT_IP, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setKktMask(String s) {
        try {
            setStrValueTableSettings(KKT_MASK, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setKktGateway(String s) {
        try {
            setStrValueTableSettings(KKT_GATEWAY, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setTimers(int timerFN, int timerC) {
        try {
            // The two writes are sent in order; if TIMER_FN fails, TIMER_C is not attempted.
            setIntValueTableSettings(TIMER_FN, timerFN);
            setIntValueTableSettings(TIMER_C, timerC);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setKktDns(String s) {
        String currentDns = null;
        try {
            // Any exception here leaves currentDns null, and the write below is then still
            // attempted.
            currentDns = getStrValueTableSettings(KKT_DNS);
        } catch (Exception e) {
            log.error("", e);
        }
        if (currentDns == null || currentDns.equals("0.0.0.0")) {
            try {
                setStrValueTableSettings(KKT_DNS, s);
            } catch (FiscalPrinterException e) {
                log.error("", e);
            }
        }
    }

    public String getOfdHost() throws FiscalPrinterException {
        return getStrValueTableSettings(OFD_HOST);
    }

    public void setOfdHost(String host) throws FiscalPrinterException {
        setStrValueTableSettings(OFD_HOST, host);
    }

    public long getOfdPort() throws FiscalPrinterException {
        return getLongValueTableSettings(OFD_PORT);
    }

    public void setOfdPort(long port) throws FiscalPrinterException {
        setIntValueTableSettings(OFD_PORT, port);
    }

    public void setOfdInn(String s) {
        try {
            setStrValueTableSettings(OFD_INN, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setOfdName(String s) {
        try {
            setStrValueTableSettings(OFD_NAME, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setPaymentPlace(String s) {
        try {
            setStrValueTableSettings(PAYMENT_PLACE, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setOfdSenderEmail(String s) {
        try {
            setStrValueTableSettings(SENDER_EMAIL, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setOfdFnsURL(String s) {
        try {
            setStrValueTableSettings(FNS_URL, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setOfdAutomatNumber(String s) {
        try {
            setStrValueTableSettings(OFD_AUTOMAT_NUMBER, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public void setOfdQRCodeTemplate(String s) {
        try {
            setStrValueTableSettings(OFD_QR_CODE_TEMPLATE, s);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    List<String> getNetworkSettings() {
        log.debug("Getting network settings");
        try {
            // The list order is IP, mask, gateway, DNS, and callers rely on these positions.
            List<String> result = new ArrayList<>();
            result.add(getStrValueTableSettings(KKT_IP));
            result.add(getStrValueTableSettings(KKT_MASK));
            result.add(getStrValueTableSettings(KKT_GATEWAY));
            result.add(getStrValueTableSettings(KKT_DNS));
            return result;
        } catch (FiscalPrinterException e) {
            log.error("Error on getting network settings", e);
            // A failure on any of the four reads discards the entries already collected and
            // returns an empty list.
            return Collections.emptyList();
        }
    }

    public void setPrintPurchaseOnZReport(boolean printPurchases) {
        try {
            setParameter(PiritConfigParameter.PRINT_PURCHASES_ON_REPORT, printPurchases);
        } catch (FiscalPrinterException e) {
            log.error("", e);
        }
    }

    public String getPaymentPlace() {
        try {
            return getStrValueTableSettings(PAYMENT_PLACE);
        } catch (Exception e) {
            // Every exception, including a read failure, is mapped to null, which differs from the
            // "" returned for an empty reply.
            return null;
        }
    }

    public void resetOFDDestination(){
        try {
            // The address is sent as the packet's only value with SET_RESOLVED_OFD_IP; a failure
            // is only logged as a warning with its message.
            pc.sendRequest(Command.SET_RESOLVED_OFD_IP, new OutDataPacket("0.0.0.0"));
        } catch (Exception e) {
            log.warn("Reset OFD destination {}", e.getMessage());
        }
    }

    public String getOfdName() {
        return getStrValueTableSettings(OFD_NAME);
    }

    public String getFnsUrl() {
        return getStrValueTableSettings(FNS_URL);
    }
}
