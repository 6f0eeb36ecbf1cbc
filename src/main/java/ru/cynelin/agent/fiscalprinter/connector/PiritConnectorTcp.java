/*
 * Supplies socket streams to the base connector and wraps each send in reconnect logic. A closed
 * or never-opened socket is opened first, and a failed send closes the socket, reopens it and
 * resends once. open makes up to two connect attempts, and close releases the socket and then
 * pauses.
 */
package ru.cynelin.agent.fiscalprinter.connector;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.SentPacket;
import ru.cynelin.agent.utils.thread.ThreadUtils;

/**
 * Устанавливает tcp соединение для отправки запросов
 */
public class PiritConnectorTcp extends PiritConnector {
    private final static Logger log = LoggerFactory.getLogger(PiritConnectorTcp.class);

    //IP адрес и порт
    private final InetSocketAddress socketAddress;

    /**
     * These are replaced on each open. close nulls only the socket, so these still point at the
     * old streams until the next open.
     */
    private InputStream in;
    private OutputStream out;
    private Socket socket;

    public PiritConnectorTcp(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
    }

    public InetSocketAddress getSocketAddress() {
        return socketAddress;
    }

    @Override
    InputStream in() {
        return in;
    }

    @Override
    OutputStream out() {
        return out;
    }

    @Override
    public synchronized void open() throws FiscalPrinterException {
        try {
            log.debug("Open connection to {}", socketAddress.toString());
            socket = tryConnect(socketAddress);
            log.debug("Connection to {}", socketAddress);
            in = socket.getInputStream();
            out = socket.getOutputStream();
        } catch (Exception e) {
            log.error("Exception on open connection {}", socketAddress.toString(), e);
            throw new ComProxyException("Ошибка открытия порта");
        }
    }

    /**
     * Makes two attempts, each with a 1 s connect timeout and a 3 s pause after every failure,
     * including the last. A dead address therefore costs about 8 s before the last exception is
     * rethrown.
     */
    private Socket tryConnect(InetSocketAddress connectTo) throws Exception {
        int tryCount = 0;
        Exception connectFailed = null;
        while (tryCount < 2) {
            try {
                log.debug("Try {} to open socket {}", tryCount + 1, connectTo.toString());
                Socket result = new Socket();
                result.connect(connectTo, 1000);
                log.debug("Socket {} successfully opened", connectTo);

                return result;
            } catch (Exception e) {
                log.debug("Exception on open socket {}", connectTo.toString(), e);
                connectFailed = e;
                tryCount++;
                ThreadUtils.sleep(3000);
            }
        }

        throw connectFailed;
    }

    @Override
    public synchronized void close() {
        try {
            log.debug("Close connection to {}", socketAddress.toString());

            if (socket != null && !socket.isClosed()) {
                socket.close();
                socket = null;
            }
            // The 500 ms pause runs even when no socket was open.
            ThreadUtils.sleep(500);
        } catch (Exception e) {
            log.error("Exception on close connection to {}", socketAddress.toString(), e);
        }
    }

    @Override
    public synchronized boolean connected() {
        // Only isConnected is checked, and it stays true after a socket is closed. isClosed below
        // also checks isClosed() before the socket is reused.
        return socket != null && socket.isConnected();
    }

    @Override
    protected final void sendData(int data) throws FiscalPrinterException {
        if (isClosed()) {
            open();
        }

        try {
            super.sendData(data);
        } catch (FiscalPrinterException e) {
            // A second failure after reconnecting propagates, and tryReconnect itself can throw if
            // reopening fails.
            tryReconnect(e);
            super.sendData(data);
        }
    }

    @Override
    protected final void sendPacket(SentPacket toSent) throws FiscalPrinterException {
        if (isClosed()) {
            open();
        }

        try {
            super.sendPacket(toSent);
        } catch (FiscalPrinterException e) {
            tryReconnect(e);
            super.sendPacket(toSent);
        }
    }


    @Override
    public InDataPacket sendStatusRequest() throws FiscalPrinterException {
        if (isClosed()) {
            open();
        }

        // This wrapper adds to the one in sendPacket. Here a failed read, not only a failed write,
        // also triggers a reconnect and one more request.
        try {
            return super.sendStatusRequest();
        } catch (FiscalPrinterException e) {
            tryReconnect(e);
            return super.sendStatusRequest();
        }
    }

    /**
     * Runs close and then open. If open fails, ComProxyException escapes in place of the original
     * error.
     */
    private void tryReconnect(FiscalPrinterException e) {
        log.debug("Try to reconnect to fiscal printer because has an exception \"{}\"", e.getMessage());
        close();
        open();
    }

    private boolean isClosed() {
        return socket == null || !socket.isConnected() || socket.isClosed();
    }
}
