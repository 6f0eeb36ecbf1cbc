/*
 * Describes firmware capabilities per model: whether it can be upgraded, the minimum firmware
 * number with TCP support, the version from which new registration applies, and the update
 * product. Names map to constants through getByName, with UNKNOWN as a fallback whose checks all
 * return false.
 */
package ru.cynelin.agent.fiscalprinter;

import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.semver.Version;

public enum FirmwareType {
    fm16(
            true,
            670,
            Version.of(665, 2),
            UpdateProduct.FM16_FIRMWARE
    ),
    pirit2f(
            true,
            570,
            Version.of(565, 2),
            UpdateProduct.PIRIT_FIRMWARE
    ),
    /**
     * Uses the no-arg constructor, so it is not upgradable and has no thresholds and no product.
     */
    UNKNOWN;

    private final boolean upgradable;
    /**
     * Поддержка работы по TCP
     */
    private final Integer tcpSupported;
    /**
     * Новые перерегистрации
     */
    private final Version newRegistrationVersion;

    private final UpdateProduct updateProduct;

    FirmwareType() {
        this(false, null, null, null);
    }

    FirmwareType(boolean upgradable, Integer tcpSupported, Version newRegistrationVersion, UpdateProduct updateProduct) {
        this.upgradable = upgradable;
        this.tcpSupported = tcpSupported;
        this.newRegistrationVersion = newRegistrationVersion;
        this.updateProduct = updateProduct;
    }

    /**
     * Any name that matches no constant, including null or a different case such as "FM16",
     * returns UNKNOWN because the exception from valueOf is caught.
     */
    public static FirmwareType getByName(String name) {
        try {
            return FirmwareType.valueOf(name);
        } catch (Exception e) {
            return UNKNOWN;
        }
    }

    public boolean isUpgradable() {
        return upgradable;
    }

    /**
     * True when firmwareId is at least the threshold: for fm16, 670 or 671 gives true and 669
     * gives false.
     */
    public boolean isTcpSupported(int firmwareId) {
        return tcpSupported != null && tcpSupported.compareTo(firmwareId) <= 0;
    }

    /**
     * True when the given version is at or above newRegistrationVersion, for example pirit2f from
     * Version.of(565, 2) upward. UNKNOWN returns false because its tcpSupported is null.
     */
    public boolean isNewRegistration(Version version) {
        return tcpSupported != null && newRegistrationVersion.compareTo(version) <= 0;
    }

    public UpdateProduct getUpdateProduct() {
        return updateProduct;
    }
}
