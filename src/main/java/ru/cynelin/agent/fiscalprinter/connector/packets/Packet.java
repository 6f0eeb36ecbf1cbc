/*
 * Common base for incoming and outgoing frames of the printer protocol. It holds the control
 * characters, the cp866 text encoding and the checksum used on both sides. Equality and hash
 * depend only on the runtime class, the command code and the packet id. A packet built from a
 * cloned command therefore equals one built from its source command when the ids match.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.nio.charset.Charset;

import ru.cynelin.agent.fiscalprinter.connector.PiritConnector;

public abstract class Packet {
    public static final Charset ENCODING = Charset.forName("cp866");
    public static final char STX = 2;
    public static final int ETX = 3;
    public static final int ENQ = 5;
    public static final int ACK = 6;
    public static final int NAK = 21;

    public abstract Command getCommand();
    public abstract int getId();
    public abstract String toRawString();

    @Override
    public String toString() {
        return getCommand() + " " + PiritConnector.convertDebugLog(toRawString());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Packet that = (Packet) o;

        if (getCommand() == null || that.getCommand() == null) return false;
        if (getCommand().getCode() != that.getCommand().getCode()) return false;

        return getId() == that.getId();
    }

    @Override
    public final int hashCode() {
        int result = getCommand() != null ? getCommand().getCode() : 0;
        result = 31 * result + getId();
        return result;
    }

    // XOR всех байтов пакета, кроме начального STX
    private static int calculateCrc(byte[] rawPacket) {
        int crc = 0;

        // For the bytes STX, 0x41, 0x42 the loop gives 0x41 ^ 0x42 = 0x03. The mask keeps the
        // result within 0..255 even though Java bytes are signed.
        for (int i = 1; i < rawPacket.length; i++) {
            crc = (crc ^ rawPacket[i]) & 0xFF;
        }

        return crc;
    }

    static int calculateCrc(String string) {
        return calculateCrc(string.getBytes(ENCODING));
    }
}
