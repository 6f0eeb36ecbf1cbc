/*
 * Builds a snapshot of a fiscal printer's state inside the constructor. It sends a fixed sequence
 * of requests through the connector and decodes each returned packet by field index. A status
 * request supplies the bit flags, followed by optional Wi-Fi and registration-date queries. When
 * the lite info says no FN is used, construction stops there and the FN, shop, registration and
 * clock fields keep their defaults. Otherwise FN details, cash-register data and the firmware
 * version are read and copied into the owned ShopInfo, KKTInfo and KKTRegistrationInfo objects,
 * and the firmware version is also written back into the passed lite info.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.OfdProvider;
import ru.cynelin.agent.common.TaxMode;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.PiritUtils;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.semver.Version;

public class FiscalPrinterInfo {
    private static final Logger log = LoggerFactory.getLogger(FiscalPrinterInfo.class);

    /**
     * Device clock taken from cash info values 15 and 16; stays null when the FN is not used.
     */
    private LocalDateTime localTime;
    private final boolean isOpenDoc;
    private final boolean isNeedStartWork;
    private final boolean isFiscalMode;
    private final boolean isAuthorized;
    private final boolean isArchiveClosed;
    private final boolean fnRegistered;

    /**
     * Null unless the device is in fiscal mode with a registered FN, and also null when reading it
     * fails.
     */
    private LocalDateTime registrationDateTime;
    private LocalDate expirationDate;

    private boolean isTestFN;
    /**
     * These defaults remain when the FN is not used, or when fillFnInfo fails before overwriting
     * them.
     */
    private FFDVersion ffdVersion = FFDVersion.NON_FFD;
    private FFDVersion maxFfdFnVersion = FFDVersion.FFD_v1_05;
    private String fnVersion;

    private final ShopInfo shopInfo = new ShopInfo();
    private final KKTInfo kktInfo = new KKTInfo();
    private final KKTRegistrationInfo kktRegistrationInfo = new KKTRegistrationInfo();
    /**
     * Value 3 of GET_INFO 23; stays 0 when the FN is not used.
     */
    private int automat;
    private boolean hasWiFiHardware;
    private Version wiFiHardwareVersion;


    /**
     * Fails with FiscalPrinterException when the status packet has fewer than three values or any
     * later step throws; other exceptions are wrapped, so callers handle one exception type.
     */
    public FiscalPrinterInfo(IPiritConnector pc, LiteFiscalPrinterInfo liteInfo) throws FiscalPrinterException {
        InDataPacket status = pc.sendStatusRequest();
        if (status.getCountValue() < 3) {
            throw new FiscalPrinterException("Invalid length of FiscalPrinterInfo GET_STATUS");
        }
        try {
            // Word 0 bit 5 clear gives isAuthorized, and word 1 supplies the other flags; e.g.
            // word 1 = 0x11 (bits 0 and 4) yields isNeedStartWork true, fiscal mode true, archive
            // closed true and FN registered true.
            isAuthorized = PiritUtils.notHaveBit(status.getLongValue(0), 5);
            isNeedStartWork = PiritUtils.hasBit(status.getLongValue(1), 0);
            isFiscalMode = PiritUtils.notHaveBit(status.getLongValue(1), 1);
            isArchiveClosed = PiritUtils.hasBit(status.getLongValue(1), 4);
            fnRegistered = PiritUtils.notHaveBit(status.getLongValue(1), 5);
            // Any of the low five bits of word 2 marks an open document; e.g. 0x20 gives false,
            // 0x02 gives true.
            isOpenDoc = (status.getLongValue(2) & 0x1fL) != 0L;

            // Because && short-circuits, GET_INFO 22 is sent only when the firmware reports Wi-Fi
            // support; bit 4 of its value 1 then decides.
            hasWiFiHardware = liteInfo.getFirmware().isWiFiSupported() && PiritUtils.hasBit(pc.sendRequest(Command.GET_INFO, 22).getIntValue(1), 4);

            if (hasWiFiHardware) {
                // Left null when there is no Wi-Fi hardware; hasCompatibleWiFiHardware checks the
                // flag before comparing versions.
                wiFiHardwareVersion = Version.of(pc.sendRequest(Command.GET_WIFI_VERSION, 71).getStringValue(1));
            }

            if (isFiscalMode && fnRegistered) {
                // getFieldSafe turns a failed request or parse into a null date with a warning
                // instead of aborting construction.
                registrationDateTime = getFieldSafe(() -> pc.sendRequest(Command.GET_FN_INFO, 4),
                        p -> p.getDateAndTimeValues(1, 2));
            }

            // Without an FN, ffdVersion stays NON_FFD, shop and KKT info stay empty, localTime
            // stays null and the firmware version is not updated.
            if (!liteInfo.isUseFN()) {
                return;
            }

            // Runs before the work-mode step so that ffdVersion is already known there.
            fillFnInfo(pc);
            automat = pc.sendRequest(Command.GET_INFO, 23).getIntValue(3);

            InDataPacket cashInfo = pc.sendRequest(Command.GET_KKT_CASH_INFO);
            // Legal name, address and real address are trimmed (StringUtils.trim maps null to
            // null); the INN is stored as read.
            shopInfo.setLegalName(StringUtils.trim(cashInfo.getStringValue(0)))
                    .setAddress(StringUtils.trim(cashInfo.getStringValue(1)))
                    .setInn(cashInfo.getStringValue(2))
                    .setRealAddress(StringUtils.trim(cashInfo.getStringValue(17)));
            kktInfo.setFnNumber(cashInfo.getStringValue(3))
                    .setFnRegistered(fnRegistered)
                    .setKktRegistered(isFiscalMode);

            // Registration details are read only in fiscal mode; otherwise kktRegistrationInfo
            // keeps its empty sets and null fields.
            if (isFiscalMode) {

                Set<WorkMode> workModes = WorkMode.forMask(cashInfo.getIntValue(13));
                // From FFD 1.2 upward, every agent-capable work mode is added to those decoded
                // from the mask at value 13; addAll needs the set from forMask to be modifiable,
                // or the error surfaces as FiscalPrinterException.
                if (ffdVersion.compareTo(FFDVersion.FFD_v1_2) >= 0) {
                    workModes.addAll(Arrays.stream(WorkMode.values())
                            .filter(WorkMode::availableAgent)
                            .collect(Collectors.toSet()));
                }
                // Only value 7 equal to 1 counts as autonomous; any other number means
                // non-autonomous.
                kktRegistrationInfo.setRegistryNumber(StringUtils.trim(cashInfo.getStringValue(5)))
                        .setAutonomic(cashInfo.getIntValue(7) == 1)
                        .setTaxModes(TaxMode.forMask(cashInfo.getIntValue(6)))
                        .setWorkMode(workModes);
                // OFD provider values 8 to 12 are read only for non-autonomous registration, so
                // ofdProvider stays null in autonomous mode.
                if (!kktRegistrationInfo.isAutonomic()) {
                    OfdProvider ofdProvider = new OfdProvider()
                            .setName(cashInfo.getStringValue(8))
                            .setInn(cashInfo.getStringValue(9))
                            .setHost(cashInfo.getStringValue(10))
                            .setPort(cashInfo.getIntValue(11))
                            .setUrl(cashInfo.getStringValue(12));
                    kktRegistrationInfo.setOfdProvider(ofdProvider);
                }
                if (fnRegistered) {
                    // cashInfo is already fetched, so the supplier just returns it; only the date
                    // parse can fail and yield null.
                    expirationDate = getFieldSafe(() -> cashInfo, p -> p.getDateValue(14));
                }
            }
            // Read even outside fiscal mode.
            localTime = cashInfo.getDateAndTimeValues(15, 16);
            // Side effect on the caller's lite info: its firmware version is replaced by the one
            // reported in GET_INFO 70.
            liteInfo.getFirmware()
                    .setVersion(Version.of(pc.sendRequest(Command.GET_INFO, 70).getStringValue(1)));
        } catch (FiscalPrinterException e) {
            throw e;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get pirit info", e);
        }
    }

    /**
     * Failures are only logged, so fields assigned before the failing request keep their new
     * values, the rest keep defaults, and the constructor carries on.
     */
    private void fillFnInfo(IPiritConnector pc) {
        try {
            InDataPacket fnInfo = pc.sendRequest(Command.GET_FN_INFO, 14);
            fnVersion = fnInfo.getStringValue(1);
            isTestFN = fnInfo.getLongValue(2) == 0; // FN Status (0 — тестовый, 1 — боевой)
            // Packets with more than three values carry the FFD id at index 3; shorter ones fall
            // back to FFD 1.0.
            if (fnInfo.getCountValue() > 5) {
                ffdVersion = FFDVersion.forId(fnInfo.getIntValue(3));
            } else if (fnInfo.getCountValue() > 3) {
                ffdVersion = FFDVersion.forId(fnInfo.getIntValue(3));
            } else {
                ffdVersion = FFDVersion.FFD_v1_0;
            }

            // Value 2 maps 1, 3 and 4 to FFD 1.05, 1.1 and 1.2; any other number, e.g. 0 or 2,
            // gives NON_FFD.
            switch (pc.sendRequest(Command.GET_FN_INFO, 22).getIntValue(2)) {
                case 1:
                    maxFfdFnVersion = FFDVersion.FFD_v1_05;
                    break;
                case 3:
                    maxFfdFnVersion = FFDVersion.FFD_v1_1;
                    break;
                case 4:
                    maxFfdFnVersion = FFDVersion.FFD_v1_2;
                    break;
                default:
                    maxFfdFnVersion = FFDVersion.NON_FFD;
            }
        } catch (Exception ex) {
            log.warn(ex.getMessage());
        }
    }

    /**
     * True when no FN number was read, as when the FN is not used and kktInfo was never filled, or
     * when the number equals the twelve-asterisk string.
     */
    public boolean isTrainingMode() {
        String fnNumber = getKktInfo().getFnNumber();
        return fnNumber == null || "************".equals(fnNumber);
    }

    /**
     * Any exception from fetching or mapping is logged at warn level with its stack trace and
     * becomes null, so callers must accept a null result.
     */
    private <T> T getFieldSafe(Supplier<InDataPacket> packetSupplier, Function<InDataPacket, T> mapper) {
        try {
            return mapper.apply(packetSupplier.get());
        } catch (Exception e) {
            log.warn("Could not get field value, will return null ", e);
            return null;
        }
    }

    public boolean isFiscalMode() {
        return isFiscalMode;
    }

    /**
     * Reports the same flag as isArchiveClosed.
     */
    public boolean isFNClosed() {
        return isArchiveClosed;
    }

    public LocalDateTime getRegistrationDateTime() {
        return registrationDateTime;
    }

    public boolean isTestFN() {
        return isTestFN;
    }

    public FFDVersion getFfdVersion() {
        return ffdVersion;
    }

    public LocalDate getExpirationDate() {
        return expirationDate;
    }

    public boolean isArchiveClosed() {
        return isArchiveClosed;
    }

    public boolean isFnRegistered() {
        return fnRegistered;
    }

    public String getFnVersion() {
        return fnVersion;
    }

    public FFDVersion getMaxFfdFnVersion() {
        return maxFfdFnVersion;
    }

    public ShopInfo getShopInfo() {
        return shopInfo;
    }

    public KKTInfo getKktInfo() {
        return kktInfo;
    }

    public KKTRegistrationInfo getKktRegistrationInfo() {
        return kktRegistrationInfo;
    }

    public LocalDateTime getLocalTime() {
        return localTime;
    }

    @Override
    public String toString() {
        // Prefixed with Object's identity string; automat and wiFiHardwareVersion are not
        // included.
        return super.toString() +
                "[FiscalPrinterInfo{" +
                "localTime='" + localTime + '\'' +
                ", isOpenDoc=" + isOpenDoc +
                ", isNeedStartWork=" + isNeedStartWork +
                ", isFiscalMode=" + isFiscalMode +
                ", isAuthorized=" + isAuthorized +
                ", isArchiveClosed=" + isArchiveClosed +
                ", fnRegistered=" + fnRegistered +
                ", registrationDateTime=" + registrationDateTime +
                ", expirationDate=" + expirationDate +
                ", isTestFN=" + isTestFN +
                ", fnVersion='" + fnVersion + '\'' +
                ", ffdVersion=" + ffdVersion +
                ", maxFfdFnVersion='" + maxFfdFnVersion + '\'' +
                ", shopInfo=" + shopInfo +
                ", kktInfo=" + kktInfo +
                ", kktRegistrationInfo=" + kktRegistrationInfo +
                ", hasWiFiHardware=" + hasWiFiHardware +
                "} ]";
    }

    public int getAutomat() {
        return automat;
    }

    public boolean hasWiFiHardware() {
        return hasWiFiHardware;
    }

    public Version getWiFiHardwareVersion() {
        return wiFiHardwareVersion;
    }

    /**
     * Needs Wi-Fi hardware and a version of at least 2.2.0; ObjectUtils.compare ranks null below
     * any version, so a missing version gives false.
     */
    public boolean hasCompatibleWiFiHardware() {
        return hasWiFiHardware && ObjectUtils.compare(wiFiHardwareVersion, Version.of(2, 2, 0)) >= 0;
    }
}
