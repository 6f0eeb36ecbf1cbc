/*
 * Activates licence keys on the fiscal printer for a batch of hub tasks and reports the licences
 * that end up active. When the printer is not connected, every task fails with the same message
 * and nothing else is touched. Otherwise each task is handled on its own: its result is collected
 * and pushed to the notifier, and the hub gets a single cash-info refresh after the whole batch.
 */
package ru.cynelin.agent.server.hub.taskprocessor;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;

/**
 * Printer, hub and notifier references arrive through ApplicationContextProvider callbacks, so
 * process relies on those callbacks having run.
 */
public class KeyActivationTaskProcessor implements TaskProcessor {

    private final Logger LOG = LoggerFactory.getLogger(KeyActivationTaskProcessor.class);

    private HubServerBridge hub;
    private FiscalPrinter fp;
    private AgentNotifierService notifierService;

    public KeyActivationTaskProcessor() {
        ApplicationContextProvider.addListener(FiscalPrinter.class, it -> fp = it);
        ApplicationContextProvider.addListener(HubServerBridge.class, it -> hub = it);
        ApplicationContextProvider.addListener(AgentNotifierService.class, it -> notifierService = it);
    }

    @Override
    public List<TaskResult> process(List<Task> tasks) {
        List<TaskResult> taskResults = new ArrayList<>();
        // Checked once per batch, not per task, so a disconnect mid-batch surfaces only as
        // FiscalPrinterException on the affected tasks.
        if(!fp.isConnected()){
            tasks.forEach(t -> taskResults.add(TaskResult.error(t, "Ошибка активации услуги: Нет связи с принтером")));
            return taskResults;
        }
        tasks.forEach(task -> {
            TaskResult taskResult;
            try {
                String key = task.getData().findValue("key").textValue();
                LOG.info("Получено задание на активацию ключа '{}'", key);
                fp.keyActivation(key);
                // The success text lists one licence name per line, taken from active licences
                // only; with no active licence the text after the header is empty.
                String description = fp.getLiteInfo()
                        .getCynelinKeys(false)
                        .stream()
                        .filter(LicenseInfo::isActive)
                        .map(l -> LicenseInfo.getLicenseName(l.getCode()))
                        .collect(Collectors.joining("\n"));
                LOG.info("Ключ активирован. Лицензии в ключе:\n{}", description);
                taskResult = TaskResult.success(task, String.format("Ключ активирован:\n%s", description));
            } catch (FiscalPrinterException e) {
                taskResult = TaskResult.error(task, String.format("Ошибка активации ключа:\n%s", e.getMessage()));
            }
            taskResults.add(taskResult);
            notifierService.keyActivation(taskResult);
        });
        // Runs once, after every task, including when all tasks failed.
        hub.sendCashInfo(true);
        return taskResults;
    }
}
