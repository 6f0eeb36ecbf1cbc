package ru.cynelin.agent.fiscalprinter.connector.wifi;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.connector.PiritConnectorTcp;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.settings.AgentSettings;

/**
 * Finds the printers that answer the Pirit protocol over TCP on the hosts and ports named in the
 * settings. Every address is asked at once; the search ends within SEARCH_TIMEOUT_MS and never
 * throws.
 */
public class VikiPrintWiFiResolver {

    private static final Logger log = LoggerFactory.getLogger(VikiPrintWiFiResolver.class);
    private static final int CONNECT_TIMEOUT_MS = 500;
    private static final long SEARCH_TIMEOUT_MS = 10000L;
    private static final VikiPrintWiFiResolver INSTANCE = new VikiPrintWiFiResolver();

    public static VikiPrintWiFiResolver getInstance() {
        return INSTANCE;
    }

    public Collection<VikiPrintInfo> resolve() {
        AgentSettings settings = AgentSettings.getSettings();
        List<Callable<VikiPrintInfo>> probes = new ArrayList<>();
        for (String host : StringUtils.split(StringUtils.defaultString(settings.getWiFiHosts()), ", ")) {
            for (String port : StringUtils.split(StringUtils.defaultString(settings.getWiFiPorts()), ", ")) {
                probes.add(() -> probe(host, Integer.parseInt(port)));
            }
        }
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, Math.min(probes.size(), 32)));
        try {
            List<VikiPrintInfo> result = new ArrayList<>();
            for (Future<VikiPrintInfo> future : executor.invokeAll(probes, SEARCH_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                try {
                    VikiPrintInfo info = future.get();
                    if (info != null) result.add(info);
                } catch (Exception e) {
                    log.debug("Printer search: {}", e.getMessage());
                }
            }
            log.info("Found {} printers", result.size());
            return result;
        } catch (Exception e) {
            log.warn("Printer search failed", e);
            return new ArrayList<>();
        } finally {
            executor.shutdownNow();
        }
    }

    /**
     * Returns null when nothing listens there or what listens does not answer as a printer.
     */
    private VikiPrintInfo probe(String host, int port) {
        InetSocketAddress address = new InetSocketAddress(host, port);
        try (Socket socket = new Socket()) {
            socket.connect(address, CONNECT_TIMEOUT_MS);
        } catch (Exception e) {
            return null;
        }
        PiritConnectorTcp connector = new PiritConnectorTcp(address);
        try {
            connector.open();
            InDataPacket data = connector.sendRequest(Command.GET_KKT_REGISTER_DATA);
            return new VikiPrintInfo(host, port, data.getStringValue(5), data.getStringValue(3));
        } catch (Exception e) {
            log.debug("No printer at {}: {}", address, e.getMessage());
            return null;
        } finally {
            connector.close();
        }
    }
}
