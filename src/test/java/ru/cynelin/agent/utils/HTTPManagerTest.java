package ru.cynelin.agent.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HTTPManagerTest {

    @Test
    void downloadHoldsTheWholeFileWhenServerIgnoresRangeOrSendsNoLength(@TempDir Path folder) throws Exception {
        byte[] firmware = "firmware 665.4.20".getBytes(StandardCharsets.UTF_8);
        // A plain file server without Range support; /chunked sends no length.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked") ? 0 : firmware.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(firmware);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort();
            Path target = folder.resolve("firmware_new.bin");
            Files.write(target, Arrays.copyOf(firmware, 8));
            HTTPManager.downloadFileWindows(target, url + "/firmware", percent -> { }, 1024);
            assertArrayEquals(firmware, Files.readAllBytes(target));

            Files.delete(target);
            HTTPManager.downloadFileWindows(target, url + "/chunked", percent -> { }, 1024);
            assertArrayEquals(firmware, Files.readAllBytes(target));
        } finally {
            server.stop(0);
        }
    }
}
