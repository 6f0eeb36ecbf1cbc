/*
 * Collects a response one byte at a time until it looks like a whole frame, then decodes it as
 * cp866 text and passes it to ReadPacket for parsing. Callers check isPacketComplete before
 * calling toCompletePacket, which otherwise throws IllegalStateException.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;

public class PartialReadPacket {
    /**
     * STX, id, two command characters, two error characters, ETX and two checksum characters make
     * nine bytes for a response with no data.
     */
    private static final int MIN_ANSWER_PACKET_LENGTH = 9;
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

    public void append(int read) {
        baos.write(read);
    }

    public boolean isEmpty() {
        return baos.size() == 0;
    }

    public ReadPacket toCompletePacket() throws FiscalPrinterException {
        if (isPacketComplete()) {
            return new ReadPacket(this.toString());
        }

        throw new IllegalStateException("Unable to parse partial packet");
    }

    public boolean isPacketComplete() {
        if (baos.size() < MIN_ANSWER_PACKET_LENGTH) {
            return false;
        }

        byte[] bytes = baos.toByteArray();

        // Пакет завершён, если за ETX следуют два символа контрольной суммы
        return bytes[bytes.length - 3] == Packet.ETX;
    }

    @Override
    public String toString() {
        try {
            return baos.toString(Packet.ENCODING.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
