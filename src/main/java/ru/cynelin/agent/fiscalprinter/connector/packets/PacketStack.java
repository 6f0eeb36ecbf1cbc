/*
 * Keeps a history of the frames sent to and read from the printer in two deques, each appended at
 * its tail. Read frames are taken back newest first through pollRead or peekRead. Sent frames stay
 * until clear and are used only to check whether a response answers one of them. Each addition
 * logs both histories at debug level.
 */
package ru.cynelin.agent.fiscalprinter.connector.packets;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketStack {

    private static final Logger log = LoggerFactory.getLogger(PacketStack.class);

    private final Deque<SentPacket> sentPacketsStack = new ArrayDeque<>();
    private final Deque<ReadPacket> readPacketsStack = new ArrayDeque<>();

    public void addSent(SentPacket packet) {
        sentPacketsStack.add(packet);
        printCurrentStack();
    }

    private void printCurrentStack() {
        printCurrentStack(sentPacketsStack, "Sent packets");
        printCurrentStack(readPacketsStack, "Read packets");
    }

    public void addRead(ReadPacket packet) {
        readPacketsStack.add(packet);
        printCurrentStack();
    }

    /**
     * Removes and returns the newest read packet, or null when none is stored.
     */
    public ReadPacket pollRead() {
        return this.readPacketsStack.pollLast();
    }

    public void clear() {
        this.sentPacketsStack.clear();
        this.readPacketsStack.clear();
    }

    /**
     * Matches by command code and id, since Packet.equals requires the same class and a ReadPacket
     * never equals a SentPacket.
     */
    public boolean notInSent(ReadPacket response) {
        return sentPacketsStack.stream().noneMatch(response::isApplicableFor);
    }

    /**
     * Unlike pollRead, this throws NoSuchElementException from ArrayDeque.getLast when the stack
     * is empty.
     */
    public ReadPacket peekRead() {
        return readPacketsStack.getLast();
    }

    private void printCurrentStack(Deque<? extends Packet> stack, String stackName) {
        // Logs only when a stack holds more than one packet, and only when debug is enabled.
        if (stack.size() > 1 && log.isDebugEnabled()) {
            log.debug("Current {} stack: \n\n{}\n",
                stackName,
                stack.stream()
                    .map(Packet::toString)
                    .collect(Collectors.joining("\n")));
        }
    }
}
