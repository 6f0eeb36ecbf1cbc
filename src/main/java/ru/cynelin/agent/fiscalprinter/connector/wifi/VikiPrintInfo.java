package ru.cynelin.agent.fiscalprinter.connector.wifi;

/**
 * A printer found on the network: where it answers, its factory number and model.
 */
public class VikiPrintInfo {
    private final String host;
    private final int port;
    private final String factoryNumber;
    private final String model;

    public VikiPrintInfo(String host, int port, String factoryNumber, String model) {
        this.host = host;
        this.port = port;
        this.factoryNumber = factoryNumber;
        this.model = model;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    /**
     * For example "Вики Принт 57 Ф №0492000000001 (127.0.0.1:9991)".
     */
    public String getDescription() {
        return String.format("%s №%s (%s:%d)", model, factoryNumber, host, port);
    }
}
