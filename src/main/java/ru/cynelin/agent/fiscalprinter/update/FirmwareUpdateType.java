/*
 * Firmware update kinds, each pairing a request number with a Russian display description. The
 * descriptions contain non-breaking space and hyphen characters.
 */
package ru.cynelin.agent.fiscalprinter.update;

public enum FirmwareUpdateType {
    WIFI_FIRMWARE(0, "WiFi\u2011Модуля\u00a0ККТ"),
    FM16_FIRMWARE(1, "ПО\u00a0ККТ");
    private final int requestNumber;
    private final String description;

    FirmwareUpdateType(int requestNumber, String description) {
        this.requestNumber = requestNumber;
        this.description = description;
    }

    public int getRequestNumber() {
        return requestNumber;
    }

    public String getDescription() {
        return description;
    }
}
