/*
 * Reads fields from a response payload in which every field ends with the FS separator from
 * PacketHelper. getStringValueNull walks the separators to find a field by its index. The typed
 * getters build on getStringValue, which throws a FiscalPrinterException when the field is
 * missing. Text after the last separator is not an indexed field and can only be read through
 * getLastElement.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.PacketHelper;

/**
 * Разбор входных данных, разделённых символом FS
 */
@SuppressWarnings("unused")
public final class InDataPacket {
    /**
     * getDateValue returns null for a date field holding this value instead of parsing it.
     */
    private static final String EMPTY_DATE = "000000";

    private final String data;

    public InDataPacket(String data) {
        this.data = data;
    }

    /**
     * Counts the separators, which equals the number of fields that getStringValueNull can return
     * by index; "A<FS>B" gives 1.
     */
    public int getCountValue() {
        return StringUtils.countMatches(data, PacketHelper.FS);
    }

    /**
     * Возвращает значение поля без пробелов по краям или null, если оно пустое.
     */
    public String getTrimmedStringValue(int index) throws FiscalPrinterException {
        return StringUtils.trimToNull(getStringValue(index));
    }

    public String getStringValue(int index) throws FiscalPrinterException {
        String result = getStringValueNull(index);
        if (result == null) {
            throw new FiscalPrinterException("Error parse of data: index=" + index + " out of bound");
        }
        return result;
    }

    /**
     * Field N is the text between separator N-1 (or the start) and separator N. For "A<FS>B<FS>",
     * index 1 gives "B" and index 2 gives null. For "A<FS>B", index 1 gives null because "B" has
     * no closing separator. Empty data or a negative index also gives null.
     */
    public String getStringValueNull(int index) {
        int beginIndex = 0;
        int endIndex = data.indexOf(PacketHelper.FS, beginIndex);
        int fieldIndex = 0;

        while (endIndex >= beginIndex) {
            if (fieldIndex == index) {
                return data.substring(beginIndex, endIndex);
            }

            beginIndex = endIndex + 1;
            endIndex = data.indexOf(PacketHelper.FS, beginIndex);
            fieldIndex++;
        }

        return null;
    }

    public LocalDate getDateValue(int dateIndex) throws FiscalPrinterException {
        String value = getStringValue(dateIndex);

        return EMPTY_DATE.equals(value) ? null : LocalDate.parse(value, PacketHelper.DATE_PATTERN);
    }

    public LocalTime getTimeValue(int timeIndex) throws FiscalPrinterException {
        return LocalTime.parse(getStringValue(timeIndex), PacketHelper.TIME_PATTERN);
    }

    /**
     * The two fields are joined with no separator, so DATE_TIME_PATTERN must match the date text
     * followed directly by the time text.
     */
    public LocalDateTime getDateAndTimeValues(int dateIndex, int timeIndex)
            throws FiscalPrinterException {
        return LocalDateTime.parse(getStringValue(dateIndex) + getStringValue(timeIndex), PacketHelper.DATE_TIME_PATTERN);
    }

    public long getLongValue(int index) throws FiscalPrinterException {
        return Long.parseLong(getStringValue(index));
    }

    /**
     * Returns null only when the field is absent; a field that is present but empty still reaches
     * Long.parseLong and throws NumberFormatException.
     */
    public Long getLongValueNull(int index) throws FiscalPrinterException {
        String s = getStringValueNull(index);
        return s != null ? Long.parseLong(s) : null;
    }

    public int getIntValue(int index) throws FiscalPrinterException {
        return Integer.parseInt(getStringValue(index));
    }

    public double getDoubleValue(int index) throws FiscalPrinterException {
        return Double.parseDouble(getStringValue(index));
    }

    /**
     * "A<FS>B" gives "B", "A<FS>" gives an empty string, and data with no separator is returned
     * whole.
     */
    public String getLastElement() {
        int endIndex = data.lastIndexOf(PacketHelper.FS);
        if (endIndex == -1) {
            return data;
        }

        return endIndex != (data.length() - 1) ? data.substring(endIndex + 1) : "";
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof InDataPacket && StringUtils.equals(data, ((InDataPacket) obj).data);
    }

    @Override
    public int hashCode() {
        return data != null ? data.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "InDP{" + data + '}';
    }
}
