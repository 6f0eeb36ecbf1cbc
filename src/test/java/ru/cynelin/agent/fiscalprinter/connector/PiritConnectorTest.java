package ru.cynelin.agent.fiscalprinter.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;

class PiritConnectorTest {

    /** Answers every request frame (STX PIRI id cmd data ETX crc) with error code 1. */
    private static void failEveryCommand(ServerSocket server) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                if (frame.size() == 0 && b != 0x02) continue;
                frame.write(b);
                byte[] f = frame.toByteArray();
                if (f.length > 8 && f[f.length - 3] == 0x03) {
                    String reply = "\u0002" + new String(f, 5, 3, StandardCharsets.US_ASCII) + "01\u0003";
                    int crc = 0;
                    for (int i = 1; i < reply.length(); i++) crc ^= reply.charAt(i);
                    out.write((reply + String.format("%02X", crc)).getBytes(StandardCharsets.US_ASCII));
                    frame.reset();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Test
    void registerFailingEveryCommandWithCodeOneGivesThatErrorOnce() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> failEveryCommand(server)).start();
            PiritConnectorTcp connector = new PiritConnectorTcp(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            connector.open();

            FiscalPrinterException e = assertThrows(FiscalPrinterException.class, () -> connector.sendRequest(Command.GET_INFO, 1));
            assertEquals(1, e.getErrorCode());
            connector.close();
        }
    }
}
