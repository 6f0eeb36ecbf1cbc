/*
 * Reads a fiscal printer's identity, firmware state and activated licenses over an
 * IPiritConnector, all during construction. The constructor first asks for the firmware number and
 * compares it against four thresholds. Low numbers return early with the firmware flagged for
 * upgrade and only the model and FN flag filled in. Otherwise it loads licenses, reads the
 * registration packet and firmware version, and fills the remaining fields. License data can be
 * re-read later through the same stored connector, which replaces the shared licenses map.
 */
package ru.cynelin.agent.fiscalprinter.device_info;

import java.time.LocalDate;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.NeedUpdateFirmwareException;
import ru.cynelin.agent.fiscalprinter.PiritModel;
import ru.cynelin.agent.fiscalprinter.PiritUtils;
import ru.cynelin.agent.fiscalprinter.VikiFiscalModel;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.semver.Version;

@SuppressWarnings("WeakerAccess")
public class LiteFiscalPrinterInfo {

    private final static Logger LOG = LoggerFactory.getLogger(LiteFiscalPrinterInfo.class);
    /**
     * Thresholds compared in ascending order against the firmware number from GET_INFO 2.
     */
    private final static int PIRIT_OLD_VER = 550;
    private final static int PIRIT_AGENT_VER = 565;
    private final static int FM15_VER = 600;
    private final static int FM16_AGENT_VER = 665;

    private final IPiritConnector piritConnector;
    private final FiscalPrinterFirmware firmware;
    /**
     * Stays UNKNOWN when the firmware number is below PIRIT_OLD_VER, because that branch returns
     * before any model is set.
     */
    private PiritModel model = PiritModel.UNKNOWN;

    /**
     * This field and the string fields below remain null whenever the constructor returns early
     * for an old firmware.
     */
    private UUID uuid;
    private String readableModel;
    private String modelName;
    private String factoryNumber;
    private String registryName;
    private boolean useFN;
    /**
     * Starts as an empty map, so getters return an empty map if the constructor returns early or
     * the first license read fails.
     */
    private Map<Integer, LicenseInfo> licenses = Collections.emptyMap();

    public LiteFiscalPrinterInfo(IPiritConnector pc) throws FiscalPrinterException {
        try {
            this.piritConnector = pc;

            int firmwareId = pc.sendRequest(Command.GET_INFO, 2).getIntValue(1);
            this.firmware = new FiscalPrinterFirmware(firmwareId);
            // Example: firmware 560 fails this check but passes the next one, so it becomes
            // PIRIT_2F, is flagged for upgrade and returns.
            if (firmwareId < PIRIT_OLD_VER) {
                firmware.setNeedUpgrade(true);
                return;
            }
            if (firmwareId < PIRIT_AGENT_VER) {
                model = PiritModel.PIRIT_2F;
                firmware.setNeedUpgrade(true);
                return;
            }

            // Numbers 550 to 599 set values here and fall through, whereas 600 to 664 read the FN
            // flag from bit 3 of GET_INFO 22, flag an upgrade and return, and 665 or more go
            // straight to the check below.
            if (firmwareId < FM15_VER) {
                useFN = true;
                model = PiritModel.PIRIT_2F;
            } else if (firmwareId < FM16_AGENT_VER) {
                useFN = PiritUtils.hasBit(pc.sendRequest(Command.GET_INFO, 22).getLongValue(1), 3);
                model = PiritModel.getModelByIndex(pc.sendRequest(Command.GET_INFO, 21).getIntValue(1), true);
                firmware.setNeedUpgrade(true);
                return;
            }
            if (firmware.isNeedUpgrade()) {
                throw new NeedUpdateFirmwareException();
            }

            // Runs before the registration request, so a license read failure is only logged and
            // construction continues.
            fillLicenses(pc);

            InDataPacket result = pc.sendRequest(Command.GET_KKT_REGISTER_DATA);
            // Model and FN flag from this packet replace any values set by the firmware branches
            // above.
            useFN = result.getIntValue(6) > 0;
            uuid = UUID.fromString(result.getStringValue(0));
            model = PiritModel.getModelByIndex(result.getIntValue(1), true);
            modelName = result.getStringValue(2);
            readableModel = result.getStringValue(3);
            registryName = result.getStringValue(4);
            factoryNumber = result.getStringValue(5);
            firmware.setType(model.getFiscalModel().getFirmwareType());
            firmware.setVersion(Version.of(pc.sendRequest(Command.GET_INFO, 70).getStringValue(1)));
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException("Unable to get lite pirit info", e);
        }
    }

    /**
     * Keeps one license per name, choosing the earliest expiry and treating a missing date as
     * LocalDate.MAX. So a dated entry beats an undated one, and on equal dates the first one seen
     * is kept. The result is sorted by code.
     */
    private Collection<LicenseInfo> reduceByExpireDate(Collection<LicenseInfo> licenses) {
        Map<String, LicenseInfo> map = new HashMap<>();
        for (LicenseInfo license : licenses) {
            String name = LicenseInfo.getLicenseName(license.getCode());
            LicenseInfo exists = map.get(name);
            if (exists == null) {
                map.put(name, license);
                continue;
            }
            LocalDate exp1 = Optional.ofNullable(exists.getExpireDate()).orElse(LocalDate.MAX);
            LocalDate exp2 = Optional.ofNullable(license.getExpireDate()).orElse(LocalDate.MAX);
            if (exp1.compareTo(exp2) > 0) {
                map.put(name, license);
            }
        }
        return map.values().stream().sorted(Comparator.comparing(LicenseInfo::getCode)).collect(Collectors.toList());
    }

    /**
     * Keeps only Cynelin key codes, then collapses duplicates by name to the earliest expiring
     * one.
     */
    public Collection<LicenseInfo> getCynelinKeys(boolean refresh) {
        // The sort by code before reducing means that on equal expiry dates the license with the
        // lowest code survives.
        return reduceByExpireDate(getLicenses(refresh).values().stream()
                .filter(license -> LicenseInfo.CYNELIN_KEY_CODES.contains(license.getCode()))
                .sorted(Comparator.comparing(LicenseInfo::getCode)).collect(Collectors.toList()));
    }

    public Map<Integer, LicenseInfo> getLicenses(boolean refresh) {
        if (refresh) {
            // Replaces the licenses field through the stored connector, so every later call
            // without refresh sees the new map.
            fillLicenses(piritConnector);
        }
        return licenses;
    }

    public Map<Integer, LicenseInfo> getLicenses() {
        return getLicenses(false);
    }

    public void fillLicenses(IPiritConnector pc) {
        try {
            // In the reply, field 2 holds the entry count and entries start at field 3. Example:
            // count 2 reads fields 3 and 4, and a count of 0 yields an empty map.
            InDataPacket resultPacket = pc.sendRequest(Command.KEY_ACTIVATION, 4);
            licenses = IntStream.range(3, 3 + resultPacket.getIntValue(2))
                    .mapToObj(i -> PiritUtils.parseLicense(resultPacket.getStringValueNull(i)))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toMap(LicenseInfo::getCode, license -> license));
        } catch (FiscalPrinterException fpe) {
            // On a device error the previous licenses map is kept.
            LOG.warn("Can't fill activations info", fpe);
        }
    }

    public PiritModel getModel() {
        return model;
    }

    public FiscalPrinterFirmware getFirmware() {
        return firmware;
    }

    public boolean useFN() {
        return useFN;
    }

    public UUID getUuid() {
        return uuid;
    }

    public String getReadableModel() {
        return readableModel;
    }

    public String getModelName() {
        return modelName;
    }

    public String getFactoryNumber() {
        return factoryNumber;
    }

    public String getRegistryName() {
        return registryName;
    }

    /**
     * Package-private twin of useFN(), returning the same field.
     */
    boolean isUseFN() {
        return useFN;
    }

    public String getReadableFiscalModelName() {
        return getModel().getModelName();
    }

    public VikiFiscalModel getFiscalModel() {
        return getModel().getFiscalModel();
    }

    public int getMaxRequisitesLength() {
        return 40;
    }

    @Override
    public String toString() {
        return "LiteFiscalPrinterInfo{" +
                "uuid=" + uuid +
                ", readableModel='" + readableModel + '\'' +
                ", modelName='" + modelName + '\'' +
                ", factoryNumber='" + factoryNumber + '\'' +
                ", registryName='" + registryName + '\'' +
                ", useFN=" + useFN +
                ", model=" + model +
                ", firmware=" + firmware +
                '}';
    }
}
