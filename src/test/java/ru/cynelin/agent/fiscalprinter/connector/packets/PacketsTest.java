package ru.cynelin.agent.fiscalprinter.connector.packets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PacketsTest {

    private static String reply(String body) {
        return "\u0002" + body + String.format("%02X", Packet.calculateCrc("\u0002" + body));
    }

    @Test
    void readsFieldsAndChecksCrcOfReply() throws Exception {
        ReadPacket packet = new ReadPacket(reply("\u0020A900" + "1\u001cВики\u001c\u0003"));
        assertTrue(packet.isCRCValid());
        assertEquals(Command.GET_KKT_REGISTERED.getCode(), packet.getCommand().getCode());
        assertEquals(1, packet.getDataPacket().getIntValue(0));
        assertEquals("Вики", packet.getDataPacket().getStringValue(1));
        assertEquals(2, packet.getDataPacket().getCountValue());

        String corrupted = reply("\u0020A903\u0003");
        ReadPacket bad = new ReadPacket(corrupted.substring(0, corrupted.length() - 1) + "0");
        assertFalse(bad.isCRCValid());
        assertEquals(3, bad.getErrorCode());
    }

    @Test
    void replyToASentPacketIsNotTakenForAnUnsolicitedError() throws Exception {
        PacketStack stack = new PacketStack();
        stack.addSent(new SentPacket(Command.GET_INFO, 0x19, null));
        assertFalse(stack.notInSent(new ReadPacket(reply("\u001902" + "01\u0003"))));
        assertTrue(stack.notInSent(new ReadPacket(reply("\u001a02" + "01\u0003"))));
    }

    @Test
    void requestFrameCarriesPasswordIdCommandAndCrc() {
        String raw = new SentPacket(Command.GET_INFO, 0x19, new OutDataPacket(70)).toRawString();
        assertTrue(raw.startsWith("\u0002PIRI\u001902" + "70\u001c\u0003"), raw);
        assertEquals(String.format("%02X", Packet.calculateCrc(raw.substring(0, raw.length() - 2))), raw.substring(raw.length() - 2));
    }
}
