/*
 * Parses a response frame into command, id, error code, payload and checksums. The layout it reads
 * is STX at 0, the id at 1, the hex command at 2-3, the hex error code at 4-5, the payload up to
 * ETX, and then two hex checksum characters.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;

public class ReadPacket extends Packet {
    /**
     * Marker instances made by the private constructor: their command is null and their error code
     * is 0, so isApplicableFor is false for them.
     */
    public static final ReadPacket ACK = new ReadPacket();
    public static final ReadPacket SYN = new ReadPacket();

    private int errorCode;
    private InDataPacket dataPacket;
    private int readCRC;
    private int calculatedCRC;
    private Command command;
    private int id;
    private String stringPacket;

    private ReadPacket() {
    }

    ReadPacket(String packet) throws FiscalPrinterException {
        stringPacket = packet;

        try {
            // An unknown code maps to UNSUPPORTED instead of failing.
            command = Command.getCommand(Integer.parseInt(packet.substring(2, 4), 16));
            id = packet.charAt(1);
            readCRC = Integer.parseInt(packet.substring(packet.length() - 2), 16);
            // The checksum is recomputed over everything before the two checksum characters. The
            // constructor does not reject a mismatch, so callers must check isCRCValid.
            calculatedCRC = Packet.calculateCrc(StringUtils.substring(packet, 0, packet.length() - 2));
            errorCode = Integer.parseInt(packet.substring(4, 6), 16);
            dataPacket = new InDataPacket(packet.substring(6, packet.length() - 3));
        }
        catch (NumberFormatException nfe) {
            throw new FiscalPrinterException("Ошибка чтения данных");
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasError() {
        return getErrorCode() != 0;
    }

    public boolean isApplicableFor(SentPacket sentPacket) {
        return command != null
                && command.getCode() == sentPacket.getCommand().getCode()
                && id == sentPacket.getId();
    }

    public InDataPacket getDataPacket() {
        return dataPacket;
    }

    public boolean isCRCValid() {
        return calculatedCRC == readCRC;
    }

    @Override
    public Command getCommand() {
        return command;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String toRawString() {
        return stringPacket;
    }

    public int getCalculatedCRC() {
        return calculatedCRC;
    }
}
