/*
 * Connects this agent's fiscal printer to the remote hub: registration and unregistration, polling
 * for tasks, and pushing cash info, shift counters and registration documents. register ends in
 * onConnect, which marks the KKT registered, clears the cached cash info and calls sendAll.
 * unregister, or the helper's disconnect callback, runs onDisconnect, which reverses that, stops
 * the document timer and deletes stored documents. Background pushes run on separate single-thread
 * executors and check the active flag. A document that fails to send is saved to a file and
 * retried by a five-minute timer, one file per hub request.
 */
package ru.cynelin.agent.server.hub;

import java.io.File;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.common.DocumentEntity;
import ru.cynelin.agent.common.FFDVersion;
import ru.cynelin.agent.common.LiteShiftCounters;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.PiritUtils;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.data_transfer.DocumentsFileProcessor;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.cash_info.Activation;
import ru.cynelin.agent.server.hub.domain.cash_info.AgentVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequest;
import ru.cynelin.agent.server.hub.domain.cash_info.CashInfoRequestData;
import ru.cynelin.agent.server.hub.domain.cash_info.ComProxyVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.HubAgent;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTVersion;
import ru.cynelin.agent.server.hub.domain.cash_info.License;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.WiFiModuleVersion;
import ru.cynelin.agent.server.hub.domain.counters.CountersRequest;
import ru.cynelin.agent.server.hub.domain.counters.ShiftStatus;
import ru.cynelin.agent.server.hub.domain.documents.DocumentResponse;
import ru.cynelin.agent.server.hub.domain.documents.DocumentsRequestData;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequest;
import ru.cynelin.agent.server.hub.domain.documents.registration.RegistrationRequestData;
import ru.cynelin.agent.server.hub.domain.handshake.HandshakeRequest;
import ru.cynelin.agent.server.hub.domain.order.MakeOrderRequest;
import ru.cynelin.agent.server.hub.domain.order.MakeOrderResponse;
import ru.cynelin.agent.server.hub.domain.poll.PollRequest;
import ru.cynelin.agent.server.hub.domain.poll.PollResponse;
import ru.cynelin.agent.server.hub.domain.poll.PollResponseData;
import ru.cynelin.agent.server.hub.domain.register.RegisterRequest;
import ru.cynelin.agent.server.hub.domain.register.RegisterResponse;
import ru.cynelin.agent.server.hub.domain.unregister.UnregisterRequest;
import ru.cynelin.agent.server.hub.domain.upload.UploadRequest;
import ru.cynelin.agent.server.hub.domain.upload.UploadResponseData;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIRequest;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIResponse;
import ru.cynelin.agent.server.hub.domain.who_am_i.WhoAmIResponseData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.utils.thread.ExecutorUtils;
import ru.cynelin.utils.time.Now;

@Service
public class HubServerBridgeImpl implements HubServerBridge {

    private static final Logger log = LoggerFactory.getLogger(HubServerBridgeImpl.class);
    private final AgentNotifierService agentNotifier;
    private final FiscalPrinter fp;
    private final ComProxyBridge comProxyBridge;
    private final HubServerHelper hubHelper;
    /**
     * Each upload kind has its own single-thread executor, so a slow hub call for one kind does
     * not hold up the others.
     */
    private final ExecutorService countersExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Counters executor");
    private final ExecutorService documentsExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Documents executor");
    private final ExecutorService cashInfoExecutor = ExecutorUtils.singleThreadWithMostRecentQueue("Cash info executor");
    /**
     * Used only by onDisconnect, through tryLock, so a second concurrent disconnect returns at
     * once instead of repeating the cleanup.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Created lazily by sendDocuments and shut down by onDisconnect; a later sendDocuments creates
     * a fresh one.
     */
    private ScheduledExecutorService scheduledDocuments;
    /**
     * Last cash info snapshot the hub accepted, used to skip unchanged resends; reset to null on
     * connect and disconnect so the next snapshot is always sent.
     */
    private volatile CashInfoRequestData lastCashInfoData;
    /**
     * Set by the helper's need-update callback and read through needUpdate(); nothing in this
     * class clears it.
     */
    private volatile boolean needUpdate;
    /**
     * Gates cash info, counters and document sending; see isActive for the full condition.
     */
    private volatile boolean active;

    @Autowired
    public HubServerBridgeImpl(AgentNotifierService agentNotifier, FiscalPrinter fp, ComProxyBridge comProxyBridge) {
        this.agentNotifier = agentNotifier;
        this.fp = fp;
        this.comProxyBridge = comProxyBridge;
        // The helper reports disconnects and required updates back through these method
        // references, so both callbacks can run on whatever thread the helper uses.
        hubHelper = new HubServerHelper(this::onDisconnect, this::onNeedUpdate);
    }

    @Override
    public String register(String pin) throws HubServerException {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo(true);
        // Thrown with an OK result, so the caller gets a non-failure code together with the
        // already-registered message.
        if (fp.isKktRegistered()) throw new HubServerException(HubResponseResult.OK, "ККТ уже подключена к Кабинету Дримкас");

        RegisterResponse resp = hubHelper.requestWrapper(new RegisterRequest(liteInfo.getUuid(),
                liteInfo.getModelName(), liteInfo.getReadableModel(), pin));

        // The handshake follows only a successful registration, but the owner from the response is
        // applied either way.
        if (resp.getResult().isSuccessful()) {
            hubHelper.requestWrapper(new HandshakeRequest(liteInfo.getUuid()));
        }
        String newOwner = resp.getData().getOwner();
        onConnect(newOwner);
        return newOwner;
    }

    /**
     * Synchronized so overlapping connects do not interleave. active is set before sendAll so that
     * the isActive checks inside it pass.
     */
    private synchronized void onConnect(String newOwner) {
        active = true;
        lastCashInfoData = null;
        fp.setKktRegistered(true);
        agentNotifier.fireKktRegistered(newOwner);
        AgentSettings.getSettings().setOwner(newOwner);

        sendAll();
    }

    @Override
    public void unregister() throws HubServerException {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo(true);
        // Mirrors register: unregistering an unregistered KKT is reported with an OK result and a
        // message.
        if (!fp.isKktRegistered()) throw new HubServerException(HubResponseResult.OK, "ККТ уже отключена от Кабинета Дримкас");

        hubHelper.requestWrapper(new UnregisterRequest(liteInfo.getUuid()));
        onDisconnect();
    }

    /**
     * Runs both after an explicit unregister and when the helper reports a disconnect.
     */
    private void onDisconnect() {
        if (lock.tryLock()) {
            try {
                fp.setKktRegistered(false);
                AgentSettings.getSettings().setOwner(null);

                // The notification fires only on the active-to-inactive transition, because active
                // is cleared right after.
                if (active) agentNotifier.fireKktUnregistered();
                active = false;
                lastCashInfoData = null;
                // Stops the periodic retry so nothing is sent for a registration that no longer
                // exists.
                if (scheduledDocuments != null && !scheduledDocuments.isShutdown()) {
                    scheduledDocuments.shutdown();
                }
                DocumentsFileProcessor.deleteAllDocuments();
            } finally {
                lock.unlock();
            }
        }
    }

    private void onNeedUpdate() {
        needUpdate = true;
        agentNotifier.fireNeedUpdate();
    }

    @Override
    public List<Task> poll(List<TaskResult> taskResults) throws HubServerException {
        try {
            // A response without data yields an empty task list. Success or failure is reported to
            // the notifier, and failures are rethrown to the caller.
            PollResponseData response = hubHelper.requestWrapper(
                    new PollRequest(fp.getUuid(), taskResults)).getData();
            agentNotifier.fireKabinetOk();
            return response != null ? response.getTasks() : Collections.emptyList();
        } catch (HubServerException ex) {
            agentNotifier.fireKabinetError(ex.getMessage());
            throw ex;
        }
    }

    @Override
    public boolean makeOrder(String phone, String promoCode) {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
        MakeOrderResponse response = hubHelper.requestWrapper(
                new MakeOrderRequest(liteInfo.getUuid(), liteInfo.getModelName(), phone, promoCode));
        // True only for an exact OK result; a null response counts as failure.
        return response != null && response.getResult() == HubResponseResult.OK;
    }

    @Override
    public String askWhoAmI() {
        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();
        WhoAmIResponseData responseData = hubHelper.requestWrapper(
                new WhoAmIRequest(liteInfo.getUuid(), liteInfo.getModelName(), liteInfo.getReadableModel()))
                .getData();
        return responseData.getOwner();
    }

    @Override
    public void sendCashInfo() {
        sendCashInfo(false);
    }

    /**
     * Does nothing while inactive. Otherwise it builds the snapshot on the cash info executor and
     * sends it if alwaysSend is set or it differs from the last accepted one. lastCashInfoData is
     * updated only after the request returns without an exception, so a failed send is retried on
     * the next call. The notifier reports OK even when an unchanged snapshot is skipped. Errors
     * are logged and reported, never thrown.
     */
    @Override
    public void sendCashInfo(boolean alwaysSend) {
        if (!isActive()) return;

        cashInfoExecutor.submit(() -> {
            try {
                CashInfoRequestData data = requestCashInfoFromFR();
                if (alwaysSend || !data.equals(lastCashInfoData)) {
                    hubHelper.requestWrapper(new CashInfoRequest(
                            fp.getLiteInfo().getUuid(), data));
                    lastCashInfoData = data;
                }
                agentNotifier.fireKabinetOk();
            } catch (Exception e) {
                log.error("Cash info sending error", e);
                agentNotifier.fireKabinetError(e.getMessage());
            }
        });
    }

    /**
     * Builds the cash info snapshot from the full printer info plus the lite info; shop, KKT and
     * registration sections are added only when their source data is present.
     */
    private CashInfoRequestData requestCashInfoFromFR() {
        log.debug("CashInfoReport requestCashInfoFromFR");
        FiscalPrinterInfo info = fp.getInfo();

        // The expiry date is taken as midnight at the start of that day; a missing date leaves
        // both the expiry and days-left fields null.
        LocalDateTime kktExpireDate = (info.getExpirationDate() == null) ? null :
                LocalDateTime.of(info.getExpirationDate(), LocalTime.MIDNIGHT);

        CashInfoRequestData data = new CashInfoRequestData()
                .setKktExpireDate(kktExpireDate)
                .setLocalTime(ZonedDateTime.of(info.getLocalTime(), ZoneId.systemDefault()));

        if (info.getShopInfo() != null) {
            data.setShopInfo(new ShopInfo()
                    .setAddress(info.getShopInfo().getAddress())
                    .setInn(info.getShopInfo().getInn())
                    .setLegalName(info.getShopInfo().getLegalName())
                    .setRealAddress(info.getShopInfo().getRealAddress()));
        }

        LiteFiscalPrinterInfo liteInfo = fp.getLiteInfo();

        if (info.getKktInfo() != null) {
            // Days left is the whole-day difference minus one. For example, with today D and
            // expiry D+10, between gives 10, so 9 is sent; expiry tomorrow gives 0. Fullness is
            // sent as a text above or below 90%, and only activated licenses are listed, each with
            // its code and expiry date.
            data.setKktInfo(new KKTInfo()
                    .setFnRegistered(info.isFnRegistered())
                    .setKktRegistered(info.isFiscalMode())
                    .setKktFactoryNumber(liteInfo.getFactoryNumber())
                    .setKktRegistryName(liteInfo.getRegistryName())
                    .setFnNumber(info.getKktInfo().getFnNumber())
                    .setFnRegistryName(info.getKktInfo().getFnRegistryName())
                    .setFfdVersion(info.getMaxFfdFnVersion().getVersion())
                    .setFnFullness((fp.isFnAlmostFull() ? "более " : "менее ") + "90%")
                    .setDaysBeforeExpire((kktExpireDate != null ? ChronoUnit.DAYS.between(Now.localDate(), kktExpireDate)
                            - 1 : null))
                    .setLicense(new License(liteInfo.getLicenses().values().stream()
                            .filter(LicenseInfo::isActivated)
                            .map(e -> new Activation(e.getCode(), e.getExpireDate()))
                            .collect(Collectors.toList()))));
        }

        if (liteInfo.useFN()) {
            data.setIsFN(true);
            // Registration details are sent only for FN devices in fiscal mode that have
            // registration info.
            if (info.isFiscalMode() && info.getKktRegistrationInfo() != null) {
                Set<WorkMode> workMode = info.getKktRegistrationInfo().getWorkMode();
                FFDVersion ffdVersion = info.getFfdVersion();
                int automat = info.getAutomat();
                KKTRegistrationInfo kktRegistrationInfo = new KKTRegistrationInfo()
                        .setRegistryNumber(info.getKktRegistrationInfo().getRegistryNumber())
                        .setAutonomic(workMode.contains(WorkMode.AUTONOMIC))
                        .setOfdProvider(info.getKktRegistrationInfo().getOfdProvider())
                        .setTaxModes(info.getKktRegistrationInfo().getTaxModes())
                        .setWorkMode(HubWorkMode.fromWorkModes(workMode))
                        .setAgents(HubAgent.fromWorkModes(workMode))
                        .setFfdVersion(ffdVersion)
                        .setFnsURL(fp.getFnsUrl())
                        .setOismHost(fp.getOismHost())
                        .setOismPort(fp.getOismPort());
                // Only FFD 1.2 sets the marking, lombard and insurance flags, from bits 1, 2 and 3
                // of automat as tested by PiritUtils.hasBit. Other versions leave these fields
                // unset.
                if (ffdVersion == FFDVersion.FFD_v1_2) {
                    kktRegistrationInfo.setUseMarking(PiritUtils.hasBit(automat, 1))
                            .setUseLombard(PiritUtils.hasBit(automat, 2))
                            .setUseInsurance(PiritUtils.hasBit(automat, 3));
                }
                data.setKktRegistrationInfo(kktRegistrationInfo);
            }
        }

        // The agent, firmware and ComProxy versions are always added; the WiFi module version is
        // added only when the hardware exists and the settings enable WiFi.
        data.addVersion(new AgentVersion());
        data.addVersion(new KKTVersion(liteInfo.getFirmware().getVersion(),
                liteInfo.getFirmware().getType().name()));
        data.addVersion(new ComProxyVersion(comProxyBridge.getInfo().getVersion()));

        if (info.hasWiFiHardware() && AgentSettings.getSettings().useWiFi()) {
            data.addVersion(new WiFiModuleVersion(info.getWiFiHardwareVersion()));
        }
        return data;
    }

    @Override
    public void sendCounters() {
        if (!isActive()) return;
        sendCountersInner();
    }

    /**
     * Sends net amounts per payment kind. For example, a cash purchase of 1000 and a cash return
     * of 200 are sent as 800. Failures are logged only: there is no notifier call and no retry
     * until the next sendCounters.
     */
    private void sendCountersInner() {
        countersExecutor.submit(() -> {
            try {
                LiteShiftCounters counters = fp.getLiteShiftCounters();
                hubHelper.requestWrapper(new CountersRequest(fp.getLiteInfo().getUuid(),
                        counters.getSumCashPurchase() - counters.getSumCashReturn(),
                        counters.getSumCashlessPurchase() - counters.getSumCashlessReturn(),
                        counters.getSumCashEnd(),
                        counters.getUnsentOfdDocumentsCount(),
                        ShiftStatus.ofBoolean(counters.isShiftOpen())));
            } catch (FiscalPrinterException e) {
                log.error("Unable to get counters to send", e);
            } catch (HubServerException e) {
                log.error("Unable to send counters {}", e.getResult(), e);
            }
        });
    }

    private void sendDocuments() {
        // The timer is created only when none is running, so repeated sendAll calls do not stack
        // timers. The first scheduled run comes after five minutes, and one send is started right
        // away.
        if (scheduledDocuments == null || scheduledDocuments.isShutdown()) {
            scheduledDocuments = Executors.newSingleThreadScheduledExecutor();
            scheduledDocuments.scheduleAtFixedRate(this::trySendDocuments, 5, 5, TimeUnit.MINUTES);
        }
        trySendDocuments();
    }

    private void trySendDocuments() {
        // Re-reads the unsent files after every request and loops while documents remain and the
        // last request returned without an exception. The loop stops when the list is empty, the
        // bridge goes inactive or a send throws.
        documentsExecutor.submit(() -> {
            try {
                boolean repeat;
                do {
                    repeat = false;
                    if (active) {
                        Map<File, ? extends DocumentsRequestData> documents = DocumentsFileProcessor.getUnsentDocuments();
                        repeat = !documents.isEmpty() && sendDocumentsInner(documents);
                    }
                } while (repeat);
            } catch (Exception e) {
                log.error("Error on sending documents", e);
            }
        });
    }

    // returns true if the hub answered the request; false if sending failed with an exception
    private boolean sendDocumentsInner(Map<File, ? extends DocumentsRequestData> docs) {
        try {
            // Only the first entry is sent, so only that entry is marked as processed.
            Map.Entry<File, ? extends DocumentsRequestData> document = docs.entrySet().iterator().next();
            HubResponseResult result = sendDocumentInner(document.getValue());
            // The file is deleted only on a successful result; otherwise it stays on disk for a
            // later pass.
            markDocumentsAsProcessed(Collections.singletonMap(document.getKey(), document.getValue()), result);
            return true;
        } catch (HubServerException e) {
            log.error("Error on send documents", e);
            return false;
        }
    }

    private HubResponseResult sendDocumentInner(DocumentsRequestData document) {
        // Only registration documents are supported. Any other type throws REQUEST_FAILURE, which
        // sendDocumentsInner catches, ending the send loop.
        if (document instanceof RegistrationRequestData)
            return hubHelper.requestWrapper(new RegistrationRequest(fp.getLiteInfo().getUuid(),
                    (RegistrationRequestData) document)).getResult();
        else {
            log.error("Unsupported document type: {}", document.getClass());
            throw new HubServerException(HubResponseResult.REQUEST_FAILURE);
        }
    }

    private void markDocumentsAsProcessed(Map<File, ? extends DocumentsRequestData> items, HubResponseResult result) {
        items.forEach((file, data) -> {
            if (result.isSuccessful()) DocumentsFileProcessor.deleteDocument(file);
        });
    }

    @Override
    public UploadResponseData requestUploadData() {
        AgentSettings settings = AgentSettings.getSettings();
        return hubHelper.getRequestForObject(
                settings.getHubHost() + ":" + settings.getHubPort(),
                new UploadRequest(settings.getUuid(), UpdateProduct.AGENT.getProduct(),
                        AgentServiceVersion.VERSION));
    }

    @Override
    public boolean isActive() {
        // Both the flag and a known device uuid are required, so a connected bridge stays inactive
        // until the printer reports a uuid.
        return active && fp.getUuid() != null;
    }

    @Override
    public boolean needUpdate() {
        return needUpdate;
    }

    @Override
    public void sendAll() {
        sendCashInfo();
        sendCounters();
        sendDocuments();
    }

    @Override
    public Duration getOfflineInterval() {
        return AgentSettings.getSettings().getHubOfflineInterval();
    }

    @Override
    public Duration getOnlineInterval() {
        return AgentSettings.getSettings().getHubOnlineInterval();
    }

    @Override
    public void setActive(boolean active) {
        // Re-setting the current value only refreshes counters while active. Switching on triggers
        // a full sendAll. Switching off changes just the flag, without the cleanup onDisconnect
        // performs.
        if (this.active == active) {
            if (this.active) sendCounters();
            return;
        }
        log.debug("Hub active flag switched to {}", active);
        this.active = active;
        if (active) {
            sendAll();
        }
    }

    @Override
    public void sendDocument(DocumentType type, DocumentEntity document) {
        FiscalPrinterInfo fpInfo = fp.getInfo();
        RegistrationRequestData data = (RegistrationRequestData) DocumentDataFactory.createData(document);
        if (data.getRegistrationData() != null) {
            KKTRegistrationInfo info = data.getRegistrationData().getKktRegistrationInfo();
            FFDVersion ffdVersion = fpInfo.getFfdVersion();
            int automat = fpInfo.getAutomat();
            // The marking, lombard and insurance flags are true only for FFD 1.2 with the matching
            // automat bit set; every other version gets false.
            info.setFfdVersion(ffdVersion)
                    .setUseMarking(ffdVersion == FFDVersion.FFD_v1_2 && PiritUtils.hasBit(automat, 1))
                    .setUseLombard(ffdVersion == FFDVersion.FFD_v1_2 && PiritUtils.hasBit(automat, 2))
                    .setUseInsurance(ffdVersion == FFDVersion.FFD_v1_2 && PiritUtils.hasBit(automat, 3))
                    .setOismHost(fp.getOismHost())
                    .setOismPort(fp.getOismPort());
        }
        HubResponseResult result = sendDocumentInner(data);
        if (result.isSuccessful())
            return;
        DocumentsFileProcessor.saveDocument(type, data);
        trySendDocuments();
    }
}
