/*
 * Hands out packet ids in a cycle: 0x19 first, up to 0x1F, then back to 0x19. 0x18 is never
 * returned.
 */
package ru.cynelin.agent.fiscalprinter.connector;

class PacketIdGenerator {
    private static final int MIN_PACKET_ID = 0x18;
    private static final int MAX_PACKET_ID = 0x1F;
    private int currentPacketId = MIN_PACKET_ID;

    /**
     * От 25 до 31
     */
    int getNext() {
        if (currentPacketId == MAX_PACKET_ID) {
            currentPacketId = MIN_PACKET_ID;
        }
        return ++currentPacketId;
    }
}
