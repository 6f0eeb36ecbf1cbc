/*
 * Builds an outgoing payload by appending each value followed by the FS separator, so every field
 * is closed the way InDataPacket expects when reading. The put methods return this so calls can be
 * chained. SentPacket reads the collected text through the package-private getData.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.time.LocalDate;
import java.time.LocalDateTime;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.fiscalprinter.connector.PacketHelper;

/**
 * Построитель данных, которые отправляются принтеру.
 * Представляет набор данных, разделенный специальным разделителем.
 * Служит оберткой для {@link StringBuilder}.
 */
@SuppressWarnings("unused")
public final class OutDataPacket {
    private final StringBuilder data = new StringBuilder();

    public OutDataPacket() {
    }

    /**
     * Each of these constructors starts the payload with one field.
     */
    public OutDataPacket(long number) {
        this();
        putLongValue(number);
    }

    public OutDataPacket(int number) {
        this();
        putIntValue(number);
    }

    public OutDataPacket(String data) {
        this();
        putStringValue(data);
    }

    public OutDataPacket(LocalDateTime dateTime) {
        this();
        putDateAndTimeValues(dateTime);
    }

    /**
     * Empties the buffer so the same builder can be reused for another payload.
     */
    public void clear() {
        data.setLength(0);
    }

    /*package*/ StringBuilder getData() {
        return data;
    }

    public int getLength() {
        return data.length();
    }

    /**
     * Добавляет строку данных в данные.
     */
    public OutDataPacket putStringValue(String value) {
        // A null value still writes the separator, which gives an empty field, the same as
        // putNull.
        if (value != null) {
            data.append(value);
        }
        data.append(PacketHelper.FS);

        return this;
    }

    public OutDataPacket putDateValue(LocalDate date) {
        data.append(date.format(PacketHelper.DATE_PATTERN)).append(PacketHelper.FS);
        return this;
    }

    /**
     * Writes two fields, the date and then the time, each closed by its own separator.
     */
    public OutDataPacket putDateAndTimeValues(LocalDateTime dateTime) {
        data.append(dateTime.format(PacketHelper.DATE_PATTERN)).append(PacketHelper.FS)
            .append(dateTime.format(PacketHelper.TIME_PATTERN)).append(PacketHelper.FS);
        return this;
    }

    public OutDataPacket putIntValue(int value) {
        data.append(value).append(PacketHelper.FS);
        return this;
    }

    public OutDataPacket putLongValue(long value) {
        data.append(value).append(PacketHelper.FS);
        return this;
    }

    /**
     * Добавляет пустое значение параметра.
     * Полезно для случаев когда необходимо добавить параметр, но не указывать значение.
     */
    public OutDataPacket putNull() {
        data.append(PacketHelper.FS);
        return this;
    }

    public OutDataPacket putDoubleValue(double value) {
        // Always writes three decimals. String.format uses the default locale, so a comma decimal
        // separator is changed to a dot; 1.5 becomes "1.500".
        data.append(String.format("%.3f", value).replace(',', '.')).append(PacketHelper.FS);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // StringUtils.equals compares the two builders by their characters, which agrees with
        // hashCode being built from the same text.
        return obj instanceof OutDataPacket && StringUtils.equals(((OutDataPacket) obj).data, data);
    }

    @Override
    public int hashCode() {
        return data.toString().hashCode();
    }

    @Override
    public String toString() {
        return "DP{" + data + '}';
    }
}
