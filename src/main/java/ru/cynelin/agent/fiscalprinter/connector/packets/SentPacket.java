/*
 * Builds the full outgoing frame once, in the constructor: STX, the PASSWORD text, the id as one
 * character, the command code in hex, the payload, ETX and the hex checksum. A null payload sends
 * no data fields, and toBytes encodes the frame in cp866 for writing.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import ru.cynelin.agent.fiscalprinter.connector.PacketHelper;

/**
 * Исходящий пакет.
 */
@SuppressWarnings("unused")
public class SentPacket extends Packet {

    private static final String PASSWORD = "PIRI";

    private final Command command;
    private final int id;
    private final String stringPacket;

    public SentPacket(Command command, int id, OutDataPacket dataPacket) {
        this.command = command;
        this.id = id;

        stringPacket = preparePacket(dataPacket != null ? dataPacket.getData().toString() : "");
    }

    private String preparePacket(String data) {
        String packet = STX
            + PASSWORD
            + (char) id
            + PacketHelper.formatToHex(command.getCode())
            + data
            + (char) ETX;

        // The checksum covers everything after STX up to and including ETX.
        return packet + PacketHelper.formatToHex(calculateCrc(packet));
    }

    public byte[] toBytes() {
        return stringPacket.getBytes(ENCODING);
    }

    @Override
    public String toRawString() {
        return stringPacket;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public Command getCommand() {
        return command;
    }
}
