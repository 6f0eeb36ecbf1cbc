/*
 * Describes a fiscal printer firmware by numeric id, type, version and two flags, with fluent
 * setters for type, version and needUpgrade. The version starts out derived from the id. TCP
 * support and the registration flow are decided by the firmware type, from the id and from the
 * version respectively, while WiFi support is checked directly.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.semver.Version;

public class FiscalPrinterFirmware {

    private final int id;
    /**
     * Stays UNKNOWN until setType is called, so the capability checks that delegate to the type
     * use UNKNOWN's answers.
     */
    private FirmwareType type = FirmwareType.UNKNOWN;
    private Version version;
    private boolean needUpgrade;
    private boolean notSupported;

    public FiscalPrinterFirmware(int id) {
        this.id = id;
        // A default derived from the id; setVersion can replace it later.
        this.version = Version.of(id);
    }

    public long getId() {
        return id;
    }

    public FirmwareType getType() {
        return type;
    }

    public FiscalPrinterFirmware setType(FirmwareType type) {
        this.type = type;
        return this;
    }

    public Version getVersion() {
        return version;
    }

    public FiscalPrinterFirmware setVersion(Version version) {
        this.version = version;
        return this;
    }

    public boolean isNotSupported() {
        return notSupported;
    }

    public void setNotSupported(boolean notSupported) {
        this.notSupported = notSupported;
    }

    public boolean isNeedUpgrade() {
        return needUpgrade;
    }

    public FiscalPrinterFirmware setNeedUpgrade(boolean needUpgrade) {
        this.needUpgrade = needUpgrade;
        return this;
    }

    @Override
    public String toString() {
        return "FiscalPrinterFirmware{" +
            "id=" + id +
            ", type=" + type +
            ", version=" + version +
            ", needUpgrade=" + needUpgrade +
            ", notSupported=" + notSupported +
            '}';
    }

    public boolean isTcpSupported() {
        // TCP support is judged from the raw id, while the new registration flow is judged from
        // the version.
        return type.isTcpSupported(id);
    }

    public boolean isNewRegistration() {
        return type.isNewRegistration(version);
    }

    public boolean isWiFiSupported() {
        // Only fm16 firmware with major 665 and minor 4 or higher qualifies: 665.4 passes, 665.3
        // and 666.0 do not.
        return type == FirmwareType.fm16 && version.getMajor() == 665 && version.getMinor() >= 4;
    }
}
