/*
 * Spring service that owns one TCP connection to a Pirit fiscal printer and routes registration,
 * shift counters, configuration tables, licences and firmware updates through it. The constructor
 * picks the endpoint and builds the connector, and the agent and config helpers share that
 * connector; recreate replaces all three together for a new address. Some methods open the
 * connection on demand through checkConnected, while others send straight through the current
 * connector. Device info is cached in liteInfo, with uuid copied from it, and the cache is cleared
 * on recreate so the next read queries the new device. Registration, getInfo and the cache reload
 * synchronize on this instance.
 */
package ru.cynelin.agent.fiscalprinter;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.LiteShiftCounters;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.fiscalprinter.connector.IPiritConnector;
import ru.cynelin.agent.fiscalprinter.connector.PiritConnectorTcp;
import ru.cynelin.agent.fiscalprinter.connector.packets.Command;
import ru.cynelin.agent.fiscalprinter.connector.packets.InDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.packets.OutDataPacket;
import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintWiFiResolver;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.update.FirmwareUpdateType;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.thread.ThreadUtils;
import ru.cynelin.utils.time.StopTimer;
import ru.cynelin.utils.time.Timer;

@Service
public class FiscalPrinter {

    private static final Logger LOG = LoggerFactory.getLogger(FiscalPrinter.class);

    /**
     * Fallback returned by getFnsUrl when the config yields no URL.
     */
    public static final String DEFAULT_FNS_URL = "www.nalog.gov.ru";

    /**
     * The device reports sums as doubles, so multiplying by 100 and rounding gives whole
     * hundredths; for example 12.34 becomes 1234.
     */
    private static final int PRICE_FACTOR = 100;

    /**
     * Read once at class load and shared by every instance; the constructor uses it to choose
     * between WiFi and the local bridge.
     */
    private static final AgentSettings settings = AgentSettings.getSettings();

    /**
     * The connector shared by piritAgent and piritConfig; all three are replaced together in
     * recreate.
     */
    private PiritConnectorTcp pc;
    private PiritAgent piritAgent;
    private PiritConfig piritConfig;
    /**
     * Cached device info, null until the first getLiteInfo call and again after recreate.
     */
    private volatile LiteFiscalPrinterInfo liteInfo;
    /**
     * Copied from liteInfo on each reload, so it stays null until device info has been loaded
     * once.
     */
    private volatile UUID uuid;

    public FiscalPrinter(ComProxyBridge comProxyBridge) {

        // The default endpoint is the com-proxy bridge on localhost, and it is kept when WiFi is
        // off or no device matches.
        InetSocketAddress socketAddress = new InetSocketAddress("localhost", comProxyBridge.getTcpPort());

        if (settings.useWiFi()) {
            // Takes the first resolved WiFi device whose factory number equals the configured one,
            // falling back to the localhost bridge address.
            socketAddress = VikiPrintWiFiResolver.getInstance().resolve()
                    .stream()
                    .filter(x -> x.getFactoryNumber().equals(settings.getFactoryNumber()))
                    .map(x -> new InetSocketAddress(x.getHost(), x.getPort()))
                    .findFirst().orElse(socketAddress);
        }

        // No connection is opened here; start or the first checkConnected call opens it.
        pc = new PiritConnectorTcp(socketAddress);
        piritAgent = new PiritAgent(pc);
        piritConfig = new PiritConfig(pc);
    }

    /**
     * Closes the current connection first, and if stop throws, nothing is replaced. Clearing
     * liteInfo makes start's getInfo reload device info from the new address rather than reuse the
     * old device's data.
     */
    public void recreate(InetSocketAddress socketAddress) {
        stop();
        this.liteInfo = null;
        pc = new PiritConnectorTcp(socketAddress);
        piritAgent = new PiritAgent(pc);
        piritConfig = new PiritConfig(pc);
        start();
    }

    public synchronized FiscalRegistrationData closeFN(Cashier cashier) throws FiscalPrinterException {
        return piritAgent.closeFN(cashier);
    }

    public synchronized FiscalRegistrationData fnRegistration(RegistrationData registrationData) throws FiscalPrinterException {
        // сохранить порт и хост оператора ОФД перед регистрацией
        if (!registrationData.isAutonomic()) {
            piritConfig.setOfdHost(registrationData.getProvider().getHost());
            piritConfig.setOfdPort(registrationData.getProvider().getPort());
        }

        // On firmware without the new registration flow, the shop and OFD requisites are written
        // into the config tables one by one before the agent call. On newer firmware these writes
        // are skipped and only the flag is passed on.
        boolean newRegistration = getLiteInfo().getFirmware().isNewRegistration();
        if (!newRegistration) {
            piritConfig.setShopOrganization(registrationData.getName());
            piritConfig.setShopAddress(registrationData.getAddress());
            // An autonomous registration stores its own autonomic INN in place of the provider's
            // INN.
            piritConfig.setOfdInn(registrationData.isAutonomic() ? registrationData.getAutonomicInn() : registrationData.getProvider().getInn());
            piritConfig.setOfdName(registrationData.getProvider().getName());
            piritConfig.setPaymentPlace(registrationData.getPaymentPlace());
            piritConfig.setOfdSenderEmail(registrationData.getOfdSenderEmail());
            piritConfig.setOfdFnsURL(registrationData.getOfdFnsURL());
            piritConfig.setOfdAutomatNumber(registrationData.getAutomatNumber());
            piritConfig.setOfdQRCodeTemplate(registrationData.getQRCodeURL());
            piritConfig.resetOFDDestination();
        }
        // The second getLiteInfo call returns the same cached object, so no further device request
        // is made here.
        return piritAgent.fnRegistration(registrationData, getLiteInfo().getMaxRequisitesLength(), newRegistration);
    }

    /**
     * Checks run in a fixed order, and the first failing one throws with its own code. For
     * example, REGISTRATION on a printer whose FN is already registered stops with
     * FN_ALREADY_REGISTERED before any requisite is checked.
     */
    public synchronized void validateRegistration(RegistrationData registrationData) throws FiscalPrinterRegistrationException {
        try {
            // getInfo can throw FiscalPrinterException, which the catch below wraps as FS_ERROR.
            // The registration exceptions thrown here are not FiscalPrinterException subclasses,
            // so they pass through with their own codes.
            FiscalPrinterInfo fiscalPrinterInfo = getInfo();

            if (fiscalPrinterInfo.isFNClosed()) {
                throw new FiscalPrinterRegistrationException("ФН закрыт", RegistrationErrorCode.FN_CLOSED);
            }
            if (!fiscalPrinterInfo.isFnRegistered()) {
                if (registrationData.getType() == RegistrationType.CLOSE_FN
                        || registrationData.getType() == RegistrationType.CHANGE_PARAMETERS) {
                    throw new FiscalPrinterRegistrationException("ФН не зарегистрирован", RegistrationErrorCode.FN_NOT_REGISTERED);
                }
            } else {
                if (registrationData.getType() == RegistrationType.REGISTRATION
                        || registrationData.getType() == RegistrationType.CHANGE_PARAMETERS_AND_FN) {
                    throw new FiscalPrinterRegistrationException("ФН уже зарегистрирован", RegistrationErrorCode.FN_ALREADY_REGISTERED);
                }
            }
            // Closing the FN needs only the FN-state checks above, so the fiscal mode and
            // requisite checks are skipped.
            if (registrationData.getType() == RegistrationType.CLOSE_FN) {
                return;
            }
            if (fiscalPrinterInfo.isFiscalMode() && registrationData.getType() == RegistrationType.REGISTRATION) {
                throw new FiscalPrinterRegistrationException("ККТ уже зарегистрирована", RegistrationErrorCode.KKT_IS_ALREADY_FISCAL);
            }
            if (!fiscalPrinterInfo.isFiscalMode() && registrationData.getType() != RegistrationType.REGISTRATION) {
                throw new FiscalPrinterRegistrationException("ККТ не зарегистрирована", RegistrationErrorCode.KKT_NOT_FISCAL);
            }
            if (registrationData.getInn() == null || registrationData.getName() == null) {
                throw new FiscalPrinterRegistrationException("Реквизиты магазина не заполнены", RegistrationErrorCode.KKT_INN_EMPTY);
            }
            if (registrationData.getAddress() == null) {
                throw new FiscalPrinterRegistrationException("Реквизиты магазина не заполнены", RegistrationErrorCode.ADDR_EMPTY);
            }
            // The payment place is required when the FFD version demands it, or whenever the FN is
            // not yet registered.
            if (registrationData.getPaymentPlace() == null && (fiscalPrinterInfo.getFfdVersion().isRequiredPaymentPlace() || !fiscalPrinterInfo.isFnRegistered())) {
                throw new FiscalPrinterRegistrationException("Место расчетов не заполнено", RegistrationErrorCode.REAL_ADDR_EMPTY);
            }

            // The registration number is validated together with the shop INN and the printer's
            // factory number.
            boolean validRegNumber = KktRegNumberUtils.isRegNumberValid(
                registrationData.getRegNumber(),
                registrationData.getInn(),
                registrationData.getFactoryNumber()
            );
            if (!validRegNumber) {
                throw new FiscalPrinterRegistrationException("Регистрационный номер ККТ не валиден", RegistrationErrorCode.INVALID_KKT_REG_NUM);
            }
        } catch (FiscalPrinterException e) {
            throw new FiscalPrinterRegistrationException("Не удалось зарегистрировать ККТ", RegistrationErrorCode.FS_ERROR, e);
        }
    }

    /**
     * Does nothing if the connector is not connected. The failure is logged, but the exception
     * returned carries only a message and no cause.
     */
    public void stop() throws FiscalPrinterException {
        try {
            if (pc.connected()) {
                LOG.info("stop");
                pc.close();
            }
        } catch (Exception e) {
            throw logWarnAndThrowFiscalPrinterException(e);
        }
    }

    /**
     * Makes up to four device requests plus the status request used by isShiftOpen. Each step
     * needs the previous request to succeed, except the unsent-document count.
     */
    public LiteShiftCounters getLiteShiftCounters() throws FiscalPrinterException {
        checkConnected();
        try {
            LiteShiftCounters sc = new LiteShiftCounters();
            OutDataPacket dp = new OutDataPacket(3);
            InDataPacket indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
            // Field 1 is the cash sum. Fields 2 to 16 are summed as cashless, and each one is
            // rounded before adding: 10.50 and 4.25 with the rest zero give 1050 + 425 = 1475.
            sc.setSumCashPurchase(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
            long value = 0;
            for (byte i = 0; i < 15; i++) {
                value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
            }
            sc.setSumCashlessPurchase(value);

            // The packet is cleared and reused, and request 5 returns the return sums in the same
            // field layout as the purchase request.
            dp.clear();
            dp.putIntValue(5);
            indp = pc.sendRequest(Command.GET_LITE_COUNTERS, dp);
            sc.setSumCashReturn(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
            value = 0;
            for (byte i = 0; i < 15; i++) {
                value += Math.round(indp.getDoubleValue(2 + i) * PRICE_FACTOR);
            }
            sc.setSumCashlessReturn(value);

            dp.clear();
            dp.putIntValue(7);
            // A different command with argument 7 supplies the end-of-shift cash sum in field 1.
            indp = pc.sendRequest(Command.GET_INFO_LITE, dp);
            sc.setSumCashEnd(Math.round(indp.getDoubleValue(1) * PRICE_FACTOR));
            // Any failure here is swallowed, so the unsent-document count keeps its default value.
            try {
                indp = pc.sendRequest(Command.GET_FN_INFO, 7);
                sc.setUnsentOfdDocumentsCount(indp.getLongValue(2));
            } catch (Exception e) {
                // число неотправленных документов не обязательно
            }
            sc.setShiftOpen(isShiftOpen());
            return sc;
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    /**
     * Builds a new FiscalPrinterInfo on every call from the connector, which is opened if needed,
     * and the cached lite info.
     */
    public synchronized FiscalPrinterInfo getInfo() {
        return new FiscalPrinterInfo(getPiritConnectorSafe(), getLiteInfo());
    }

    /**
     * Reloads when nothing is cached or a refresh is requested. liteInfo and uuid are assigned
     * together inside the lock.
     */
    public LiteFiscalPrinterInfo getLiteInfo(boolean refresh) {
        if (this.liteInfo == null || refresh) {
            synchronized (this) {
                this.liteInfo = new LiteFiscalPrinterInfo(getPiritConnectorSafe());
                this.uuid = this.liteInfo.getUuid();
            }
        }
        return this.liteInfo;
    }

    public LiteFiscalPrinterInfo getLiteInfo() {
        return getLiteInfo(false);
    }

    public UUID getUuid() {
        return uuid;
    }

    /**
     * Opens the connection if necessary before handing out the connector.
     */
    private IPiritConnector getPiritConnectorSafe() {
        checkConnected();
        return pc;
    }

    public PiritConfig getPiritConfig() {
        return piritConfig;
    }

    private void checkConnected() throws FiscalPrinterException {
        if (!pc.connected()) {
            pc.open();
        }
    }

    /**
     * Returns the exception instead of throwing it, so the caller writes the throw itself. Only a
     * FiscalPrinterException keeps its message.
     */
    private FiscalPrinterException logWarnAndThrowFiscalPrinterException(Exception e) {
        LOG.warn("", e);
        return new FiscalPrinterException(getHeader(e instanceof FiscalPrinterException ? e : null));
    }

    /**
     * Falls back to the generic text when there is no exception or it has a null message.
     */
    private String getHeader(Exception fe) {
        return (fe != null && fe.getMessage() != null) ? fe.getMessage() : "Неизвестная ошибка";
    }

    public boolean isShiftOpen() {
        LOG.info("isShiftOpen");
        checkConnected();
        try {
            InDataPacket indp = pc.sendStatusRequest();
            // The shift is open when bit 2 of status field 1 is set.
            return PiritUtils.hasBit(indp.getLongValue(1), 2);
        } catch (FiscalPrinterException fpe) {
            throw fpe;
        } catch (Exception e) {
            throw new FiscalPrinterException(e);
        }
    }

    public boolean isConnected() {
        return pc.connected();
    }

    /**
     * On a fresh connection, getInfo also fills the lite info cache. If the connector is already
     * connected, nothing happens.
     */
    public void start() {
        if (!pc.connected()) {
            pc.open();
            getInfo();
        }
    }

    public boolean isOnline() {
        // Thanks to short-circuiting, isPiritOnline is only called on a connected connector.
        return isConnected() && pc.isPiritOnline();
    }

    @Deprecated
    public InDataPacket sendRequest(Command command) {
        return pc.sendRequest(command);
    }

    /**
     * Установка признака регистрации ККТ
     *
     * @param value - новое значение признака
     */
    public void setKktRegistered(boolean value) {
        LOG.debug("Set Kkt Registered : {}", value);
        pc.sendRequest(Command.SET_KKT_REGISTERED, new OutDataPacket().putIntValue(value ? 1 : 0));
    }

    /**
     * Запрос признака регистрации ККТ
     *
     * @return установлен ли признак регистрации ККТ
     */
    public boolean isKktRegistered() {
        LOG.debug("Get Kkt Registered");
        // Any positive value in field 0 counts as registered.
        boolean result = pc.sendRequest(Command.GET_KKT_REGISTERED).getIntValue(0) > 0;
        LOG.debug("Get Kkt Registered Result : {}", result);
        return result;
    }

    /**
     * Uses the same GET_FN_INFO request 7 as the shift counters but reads field 2. Any failure
     * returns 0, so 0 can also mean the count is unknown.
     */
    public int getUnsentDocuments() {
        try {
            LOG.debug("Get Unsent Documents");
            InDataPacket result = pc.sendRequest(Command.GET_FN_INFO, 7);
            LOG.debug("Get Unsent Documents Result : {}", result);
            return result.getIntValue(2);
        } catch (Exception e) {
            return 0;
        }
    }

    public boolean isAlmostFilled() {
        // True when bit 2 of field 3 in the GET_FN_INFO request 2 reply is set.
        return PiritUtils.hasBit(pc.sendRequest(Command.GET_FN_INFO, 2).getIntValue(3), 2);
    }

    public void keyActivation(String activationKey) {
        pc.sendRequest(Command.KEY_ACTIVATION, new OutDataPacket().putIntValue(1).putStringValue(activationKey));
        // Reloads the licences into the cached info, so getLicenseInfo sees the newly activated
        // key.
        getLiteInfo().fillLicenses(pc);
    }

    public boolean isFnAlmostFull() {
        return piritAgent.isFnAlmostFull();
    }

    public LicenseInfo getLicenseInfo(int type) {
        return getLiteInfo().getLicenses().get(type);
    }

    public void setOismHost(String host) {
        // The OISM host is written only on FFD 1.2 devices; on other versions the call silently
        // does nothing.
        if (getInfo().getFfdVersion() == FFDVersion.FFD_v1_2) {
            piritConfig.setStrValueTableSettings(PiritConfigParameter.SET_OISM_HOST, host);
        }
    }

    public String getOismHost() {
        try {
            // A blank stored host, a non-1.2 device or any error all give null.
            return StringUtils.trimToNull(getInfo().getFfdVersion() == FFDVersion.FFD_v1_2 ? piritConfig.getStrValueTableSettings(PiritConfigParameter.SET_OISM_HOST) : null);
        } catch (Exception ignored) {
            return null;
        }
    }

    public void setOismPort(int port) {
        if (getInfo().getFfdVersion() == FFDVersion.FFD_v1_2) {
            piritConfig.setIntValueTableSettings(PiritConfigParameter.SET_OISM_PORT, port);
        }
    }

    public Integer getOismPort() {
        try {
            int intVal = getInfo().getFfdVersion() == FFDVersion.FFD_v1_2 ? piritConfig.getIntValueTableSettings(PiritConfigParameter.SET_OISM_PORT) : 0;
            // A stored port of 0 is treated as unset and reported as null.
            return intVal != 0 ? intVal : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    public InetSocketAddress getSocketAddress() {
        return pc.getSocketAddress();
    }

    /**
     * Sends the update command, then polls once a second for up to one minute until the device
     * reports online again, and throws if it never does. The elapsed time is logged whether the
     * update succeeds or fails.
     */
    public void updateFirmware(FirmwareUpdateType firmwareType, String url, String md5) {
        StopTimer timer = new StopTimer();
        try {
            IPiritConnector pc = getPiritConnectorSafe();
            pc.sendRequest(
                Command.WIFI_UPDATE_FIRMWARE,
                new OutDataPacket(firmwareType.getRequestNumber())
                    .putStringValue(url)
                    .putStringValue(md5)
            );
            Timer t = Timer.of(Duration.ofMinutes(1));
            while (t.isNotExpired()) {
                if (pc.isPiritOnline()) {
                    return;
                }
                ThreadUtils.sleep(Duration.ofSeconds(1));
            }
            throw new FiscalPrinterException(String.format("Принтер не найден после прошивки %s", firmwareType.getDescription()));
        } finally {
            LOG.debug("Update firmware {} executed in {}", firmwareType.name(), timer.getElapsedTimeAsString());
        }
    }

    public String getFnsUrl() {
        // The default URL is used when the config returns null.
        return Optional.ofNullable(piritConfig).map(PiritConfig::getFnsUrl).orElse(DEFAULT_FNS_URL);
    }
}
