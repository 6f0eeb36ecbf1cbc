package ru.cynelin.agent.utils.network;

import java.io.IOException;
import java.net.ServerSocket;

public class NetworkUtils {

    /**
     * Находит свободный порт на локальной машине. Используется сокет.
     * @param defaultPort - порт, возвращаемый при ошибке
     * @return свободный порт или порт по умолчанию
     */
    public static int findFreePort(int defaultPort) {
        // Port 0 asks the OS for any free ephemeral port.
        try (ServerSocket socket = new ServerSocket(0)) {
            socket.setReuseAddress(true);
            int port = socket.getLocalPort();
            // The port is released on close, so another process may take it before the caller
            // binds it.
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            return port;
        } catch (IOException ignored) {
        }
        return defaultPort;
    }

}
