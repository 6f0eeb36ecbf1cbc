/*
 * Carries out fiscal registration, re-registration and closing of the fiscal storage (FN) on the
 * printer, as requested by hub tasks. process validates each task in a fixed order: open shift, FN
 * number mismatch, close request, presence of registration info. It then delegates to tryCloseFN
 * or tryRegister. Every outcome, success or failure, is reported twice: as a REGISTRATION document
 * sent to the hub through sendRegistrationToHub, and as a TaskResult. Successful operations also
 * refresh the hub's cash info and raise a tray notification.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.awt.TrayIcon;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.common.Cashier;
import ru.cynelin.agent.common.OfdSettings;
import ru.cynelin.agent.common.WorkMode;
import ru.cynelin.agent.common.registration.RegistrationData;
import ru.cynelin.agent.common.registration.RegistrationEntity;
import ru.cynelin.agent.common.registration.RegistrationErrorCode;
import ru.cynelin.agent.common.registration.RegistrationType;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterRegistrationException;
import ru.cynelin.agent.fiscalprinter.FiscalRegistrationData;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.server.ServerMapper;
import ru.cynelin.agent.server.data_transfer.DocumentType;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.HubServerException;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.domain.cash_info.HubWorkMode;
import ru.cynelin.agent.server.hub.domain.cash_info.KKTRegistrationInfo;
import ru.cynelin.agent.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.agent.server.hub.task.RegistrationTaskData;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.Functional;
import ru.cynelin.utils.time.Now;

public class RegistrationTaskProcessor implements TaskProcessor {

    private static final Logger log = LoggerFactory.getLogger(RegistrationTaskProcessor.class);

    /**
     * Accepts decimal 1 to 65535 with no leading zeros: "8080" matches the first branch, "65535"
     * the last, while "0", "65536" and "-1" fail.
     */
    private static final String PORT_PATTERN =
            "([1-9][0-9]{0,3}|[1-5][0-9]{4}|6[0-4][0-9]{3}|65[0-4][0-9]{2}|655[0-2][0-9]|6553[0-5])";

    private FiscalPrinter fp;
    private HubServerBridge hub;
    private AgentNotifierService notifierService;

    public RegistrationTaskProcessor() {
        ApplicationContextProvider.addListener(FiscalPrinter.class, it -> fp = it);
        ApplicationContextProvider.addListener(HubServerBridge.class, it -> hub = it);
        ApplicationContextProvider.addListener(AgentNotifierService.class, it -> notifierService = it);
    }

    /**
     * Tasks are processed one by one; each one yields exactly one TaskResult, because every branch
     * either adds a result and returns or ends in a catch that adds one.
     */
    @Override
    public final List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> result = new ArrayList<>();
        tasks.forEach(task -> {
            try {
                String message;
                RegistrationTaskData data = ServerMapper.INSTANCE.createAnyData(task.getData(), RegistrationTaskData.class);

                // A shift must be closed before registration data can change, so an open shift
                // rejects the task before any fiscal call.
                if (fp.isShiftOpen()) {
                    message = "Смена открыта";
                    sendRegistrationToHub(new RegistrationEntity(data.getType()).setErrorMessage(message).setErrorCode(RegistrationErrorCode.SHIFT_IS_OPENED));
                    result.add(TaskResult.error(task, message));
                    return;
                }

                // A task without an FN number skips this check; the comparison ignores case.
                if (data.getFnNumber() != null && !data.getFnNumber().equalsIgnoreCase(fp.getInfo().getKktInfo().getFnNumber())) {
                    message = "Номер ФН не совпадает";
                    sendRegistrationToHub(new RegistrationEntity(data.getType()).setErrorMessage(message).setErrorCode(RegistrationErrorCode.FN_IS_DIFFERENT));
                    result.add(TaskResult.error(task, message));
                    return;
                }

                if (data.getType() == RegistrationType.CLOSE_FN) {
                    result.add(tryCloseFN(data, task));
                    return;
                }

                if (data.hasKktRegisterInfo()) {
                    result.add(tryRegister(data, task));
                    return;
                }

                message = "Регистрационные данные не заполнены в Кабинете Дримкас";
                sendRegistrationToHub(new RegistrationEntity(data.getType()).setErrorMessage(message).setErrorCode(RegistrationErrorCode.CFG_ERROR));
                result.add(TaskResult.error(task, message));
            } catch (HubServerException e) {
                RegistrationErrorCode errorCode;
                if (e.getResult() == HubResponseResult.NEED_REGISTERED) {
                    errorCode = RegistrationErrorCode.CABINET_IS_DISCONNECTED;
                } else {
                    errorCode = RegistrationErrorCode.KKT_REGISTER_INFO_FAILED;
                }
                sendRegistrationToHub(new RegistrationEntity().setErrorMessage(e.getMessage()).setErrorCode(errorCode));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            } catch (Exception e) {
                sendRegistrationToHub(
                        new RegistrationEntity().setErrorMessage("Ошибка при выполнении задания из Кабинета Дримкас").setErrorCode(RegistrationErrorCode.CFG_ERROR));
                log.error("Error on process registration task", e);
                result.add(TaskResult.error(task, e));
            }
        });
        return result;
    }

    /**
     * Closes the FN unless the printer already reports it closed. In that case no fiscal document
     * is produced, but the hub still receives an entity carrying only the type and cashier, and
     * the task succeeds.
     */
    private TaskResult tryCloseFN(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);
        RegistrationEntity registrationEntity =
                new RegistrationEntity(taskData.getType())
                        .setCashierName(cashier.getName())
                        .setCashierInn(cashier.getInn());

        try {
            RegistrationData closeFNData = new RegistrationData(taskData.getType()).setCashier(cashier);
            // Validation runs before closeFN so that a rejected request never reaches the fiscal
            // operation.
            if (!fp.getInfo().isFNClosed()) {
                fp.validateRegistration(closeFNData);
                FiscalRegistrationData fiscalRegistrationData = fp.closeFN(closeFNData.getCashier());
                registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
                registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
                // The printer returns a local date-time; it is interpreted in the JVM default time
                // zone.
                registrationEntity.setDateRegistration(ZonedDateTime.of(
                        fiscalRegistrationData.getRegistrationDateTime(),
                        TimeZone.getDefault().toZoneId()
                ));
            }
            sendRegistrationToHub(registrationEntity);
            hub.sendCashInfo();
            notifierService.fireRegistrationInfo(closeFNData.getType().getDescription(), TrayIcon.MessageType.INFO);
            return TaskResult.success(task);
        } catch (FiscalPrinterException | FiscalPrinterRegistrationException e) {
            log.error("Error on close FN", e);
            sendRegistrationToHub(
                    registrationEntity
                            .setErrorMessage(e.getMessage())
                            .setErrorCode(e instanceof FiscalPrinterRegistrationException ?
                                    ((FiscalPrinterRegistrationException) e).getErrorCode() : RegistrationErrorCode.FS_ERROR));
            notifierService.fireRegistrationInfo(String.format(Constants.CLOSE_FN_ERROR, e.getMessage()), TrayIcon.MessageType.ERROR);
            return TaskResult.error(task, e);
        }
    }

    /**
     * Builds RegistrationData from the task's shop and device info, validates it, registers the
     * FN, reports the fiscal document to the hub, and then applies the optional OISM host and
     * port. The hub receives the registration before OISM settings are applied. If those settings
     * then fail, the same entity, already holding the fiscal document data, is sent again with an
     * error message and code, and the task result is an error even though the FN was registered.
     */
    private TaskResult tryRegister(RegistrationTaskData taskData, Task task) {
        Cashier cashier = getCashier(taskData);
        RegistrationEntity registrationEntity = new RegistrationEntity(taskData.getType())
                .setCashierName(cashier.getName())
                .setCashierInn(cashier.getInn());
        try {
            ShopInfo shopInfo = taskData.getShopInfo();

            KKTRegistrationInfo kktRegisterInfo = taskData.getKktRegistrationInfo();
            // Work modes are the union of the hub work mode, one mode per agent type that WorkMode
            // recognises (unrecognised types map to null and are dropped), and AUTONOMIC when the
            // autonomous flag is set.
            Set<WorkMode> workModes = HubWorkMode.toWorkModes(kktRegisterInfo.getWorkMode());
            workModes.addAll(kktRegisterInfo.getAgents().stream()
                    .map(a -> WorkMode.fromAgentType(a.getType()))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toSet()));
            if (kktRegisterInfo.isAutonomic()) {
                workModes.add(WorkMode.AUTONOMIC);
            }

            FiscalPrinterInfo fpInfo = fp.getInfo();
            // Requesting a newer FFD than the device currently uses requires the subscription
            // licence to be active; otherwise registration stops before any fiscal operation.
            if (kktRegisterInfo.getFfdVersion().compareTo(fpInfo.getFfdVersion()) > 0) {
                LicenseInfo license = fp.getLicenseInfo(LicenseInfo.RENEW_SUBSCRIPTION);
                if (!license.isActive()) {
                    throw new FiscalPrinterException(license.getForbiddenText());
                }
            }

            // The FFD version sent is the higher of requested and current. A device on 1.2 asked
            // for 1.05 stays on 1.2. Asked for 1.2 while on 1.05, it moves to 1.2, which the
            // licence check above already allowed.
            RegistrationData data = new RegistrationData(taskData.getType())
                    .setCashier(cashier)
                    .setInn(shopInfo.getInn())
                    .setName(shopInfo.getLegalName())
                    .setAddress(shopInfo.getAddress())
                    .setPaymentPlace(shopInfo.getRealAddress())
                    .setRegNumber(kktRegisterInfo.getRegistryNumber())
                    .setTaxModes(kktRegisterInfo.getTaxModes())
                    .setWorkModes(workModes)
                    .setDateTime(Now.localDateTime())
                    .setProvider(kktRegisterInfo.getOfdProvider())
                    .setAutonomicInn(OfdSettings.DEFAULT_AUTONOM_OFD)
                    .setAutomatNumber(StringUtils.defaultString(kktRegisterInfo.getAutomaticDeviceNumber(), OfdSettings.DEFAULT_AUTOMAT_NUMBER))
                    .setFactoryNumber(fp.getLiteInfo().getFactoryNumber())
                    .setOfdFnsURL(kktRegisterInfo.getFnsURL())
                    .setQRCodeURL(OfdSettings.DEFAULT_QR_CODE_URL)
                    .setOfdSenderEmail(StringUtils.defaultString(kktRegisterInfo.getSenderEmail(), "receipts@vendor.example"))
                    .setFfdVersion(kktRegisterInfo.getFfdVersion().compareTo(fpInfo.getFfdVersion()) < 0
                            ? fpInfo.getFfdVersion() : kktRegisterInfo.getFfdVersion())
                    .setUseMarkedGoods(kktRegisterInfo.getUseMarking())
                    .setUseLombard(kktRegisterInfo.getUseLombard())
                    .setUseInsurance(kktRegisterInfo.getUseInsurance());

            // From here on, error reports carry the full registration data; failures before this
            // point report only type and cashier.
            registrationEntity = new RegistrationEntity(data);

            fp.validateRegistration(data);

            FiscalRegistrationData fiscalRegistrationData = fp.fnRegistration(data);
            registrationEntity.setFiscalDocumentNumber(fiscalRegistrationData.getFiscalDocumentNumber());
            registrationEntity.setFiscalDocumentSign(fiscalRegistrationData.getFiscalDocumentSign());
            registrationEntity.setDateRegistration(ZonedDateTime.of(
                    fiscalRegistrationData.getRegistrationDateTime(),
                    TimeZone.getDefault().toZoneId()
            ));
            sendRegistrationToHub(registrationEntity);

            String oismHost = kktRegisterInfo.getOismHost();
            if (oismHost != null) {
                try {
                    // The host name is resolved, and the printer is given the numeric address
                    // string rather than the name.
                    fp.setOismHost(InetAddress.getByName(oismHost).getHostAddress());
                } catch (UnknownHostException e) {
                    throw new FiscalPrinterException(String.format("Неправильно указан адрес ОИСМ «%s»", oismHost));
                }
            }
            Integer oismPort = kktRegisterInfo.getOismPort();
            if (oismPort != null) {
                // The port string comes from an Integer, so the blank branch of validatePort never
                // applies here; only the range check matters.
                if (!validatePort(oismPort.toString())) {
                    throw new FiscalPrinterException(String.format("Некорректный порт ОИСМ «%d»", oismPort));
                }
                fp.setOismPort(oismPort);
            }

            hub.sendCashInfo();
            notifierService.fireRegistrationInfo(data.getType().getDescription(), TrayIcon.MessageType.INFO);
            return TaskResult.success(task);
        } catch (FiscalPrinterException | FiscalPrinterRegistrationException e) {
            log.error("Error on FN registration", e);
            sendRegistrationToHub(
                    registrationEntity
                            .setErrorMessage(e.getMessage())
                            .setErrorCode(e instanceof FiscalPrinterRegistrationException ?
                                    ((FiscalPrinterRegistrationException) e).getErrorCode() : RegistrationErrorCode.FS_ERROR));
            notifierService.fireRegistrationInfo(String.format(Constants.REGISTRATION_ERROR, e.getMessage()), TrayIcon.MessageType.ERROR);
            return TaskResult.error(task, e);
        }
    }

    /**
     * Blank input counts as valid; otherwise the trimmed value must match PORT_PATTERN.
     */
    private boolean validatePort(String value) {
        return StringUtils.isBlank(value) || Pattern.matches(PORT_PATTERN, StringUtils.trimToEmpty(value));
    }

    /**
     * Starts from the default cashier and overrides it with task values when a cashier is present.
     * The name goes through Functional.notNullConsumer, while the INN is copied as given, even if
     * null.
     */
    private Cashier getCashier(RegistrationTaskData data) {
        Cashier cashier = Cashier.getDefault();
        if (data.getCashier() != null) {
            Functional.notNullConsumer(cashier::setName, data.getCashier().getName());
            cashier.setInn(data.getCashier().getInn());
        }
        return cashier;
    }

    /**
     * Stamps the commit time at the moment of sending. Any failure is logged and swallowed, so a
     * hub outage never changes the task result or interrupts processing.
     */
    private void sendRegistrationToHub(RegistrationEntity registration) {
        try {
            registration.setDateCommit(ZonedDateTime.now());
            hub.sendDocument(DocumentType.REGISTRATION, registration);
        } catch (Exception e) {
            log.error("Can't send registration to Hub", e);
        }
    }
}
