/*
 * Checks for pending update task files and runs the matching update: Wi‑Fi module or KKT firmware
 * over the network, KKT firmware and/or agent through the external ComProxyUpdater jar, or the
 * ComProxy service through the bridge. It also downloads update packages under a process-wide
 * lock. Results are exchanged through task files: results written before a restart are queued to
 * the server by the constructor on the next start. The GUI result files are read after each update
 * and reported through the notifier.
 */
package ru.cynelin.agent.server.data_transfer;

import java.awt.TrayIcon;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.update.UpdateFirmwareServer;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.server.update.domain.update_list.PatchData;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.HTTPManager;
import ru.cynelin.agent.utils.ZipUtils;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;
import ru.cynelin.agent.utils.scheduler.Scheduler;
import ru.cynelin.utils.time.Now;

@Component
public class UpdaterHelper {
    private static final Logger LOG = LoggerFactory.getLogger(UpdaterHelper.class);
    private static final String UPDATE_SOFTWARE_COMMAND = "-Type=sw";
    private static final String UPDATE_FIRMWARE_COMMAND = "-Type=fw";
    private static final String UPDATE_SOFT_AND_FIRMWARE_COMMAND = "-Type=fw_sw";
    /**
     * The %s receives the agent's own PID, so the updater process is told which agent process it
     * is dealing with.
     */
    private static final String UPDATER_JAR = "ComProxyUpdater.jar -PID=%s";

    /**
     * Static, so it covers every instance: only one package download can run at a time in this
     * JVM.
     */
    private static final ReentrantLock DOWNLOAD_LOCK = new ReentrantLock();
    public static final String RESTART_AGENT_TASK_NAME = "RestartComProxyAgent";
    public static final Path AGENT_APP = Paths.get(".").resolve("AgentService.exe");

    private final AgentNotifierService agentNotifier;
    private final ComProxyBridge comProxyBridge;
    private final FiscalPrinter fiscalPrinter;
    private final AgentSettings settings;
    private final String pid;

    @Autowired
    public UpdaterHelper(AgentNotifierService agentNotifier, ComProxyBridge comProxyBridge, FiscalPrinter fiscalPrinter) {
        this.agentNotifier = agentNotifier;
        this.comProxyBridge = comProxyBridge;
        this.fiscalPrinter = fiscalPrinter;
        this.settings = AgentSettings.getSettings();
        // The runtime MXBean name usually has the form "pid@host", for example "4312@POS-1", which
        // gives "4312".
        this.pid = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
        try {
            // Removes the restart task that restart() scheduled before the previous exit, so it
            // does not fire again once the agent is running.
            Scheduler.INSTANCE.deleteTask(RESTART_AGENT_TASK_NAME);
            if (Constants.DOWNLOADS_PATH.toFile().exists()) {
                FileUtils.cleanDirectory(Constants.DOWNLOADS_PATH.toFile());
            } else {
                Constants.DOWNLOADS_PATH.toFile().mkdir();
            }
        } catch (IOException e) {
            LOG.warn("Can't clear downloads folder: {}", e.getMessage());
        }

        // Replays result files left by the previous run, including those written just before
        // restart() ended the process, into the server result queue.
        Arrays.stream(UpdateType.values())
                .filter(update -> update.getTaskResultFile() != null)
                .forEach(update -> handleTaskResult(update.getTaskResultFile()));

        LOG.info("Agent Activation PID is " + pid);
    }

    public void processUpdate() {
        processUpdate(null);
    }

    public void processUpdate(Task task) {
        // A second call made while an update is running returns at once without reading any task
        // files.
        if (agentNotifier.isUpdateInProcess()) {
            return;
        }

        try {

            agentNotifier.setDownloadInProgress(false);
            LOG.debug("Start check update file");
            // All three checks run before branching, and each one deletes its task file. The
            // ComProxy check runs only when none of these three applies, so its task file is left
            // alone otherwise.
            boolean updateAgent = isNeedUpdate(UpdateType.UPDATE_AGENT);
            boolean updateKKT = isNeedUpdate(UpdateType.UPDATE_KKT);
            boolean updateWiFi = isNeedUpdate(UpdateType.UPDATE_WIFI);

            if (updateWiFi) {
                LOG.debug("Update WiFi-Module");
                agentNotifier.fireUpdateInProgress();
                updateNetworkKktFirmware(UpdateType.UPDATE_WIFI, task);
                handleTaskResult(FileType.UPD_WIFI_TASK_RESULT);
                handleTaskResultForGUI(FileType.UPD_WIFI_TASK_GUI);
            } else if (updateAgent || updateKKT) {
                // For the three true cases: agent only goes to updateClient, KKT only goes to
                // updateKKT, and both go to updateKKTAndClient.
                if (!updateAgent) {
                    LOG.debug("Update KKT");
                    agentNotifier.fireUpdateInProgress();
                    updateKKT(comProxyBridge.getPhysicalPort(), task);
                }

                if (updateAgent && !updateKKT) {
                    LOG.debug("Update agent");
                    agentNotifier.fireUpdateInProgress();
                    updateClient();
                }

                if (updateAgent && updateKKT) {
                    LOG.debug("Update KKT and Agent");
                    agentNotifier.fireUpdateInProgress();
                    updateKKTAndClient(comProxyBridge.getPhysicalPort(),task);
                }

                handleTaskResult(FileType.UPD_AGENT_TASK_RESULT);
                handleTaskResult(FileType.UPD_KKT_TASK_RESULT);
                handleTaskResultForGUI(FileType.UPD_AGENT_TASK_GUI);
                handleTaskResultForGUI(FileType.UPD_KKT_TASK_GUI);
            } else {
                boolean updateComproxy = isNeedUpdate(UpdateType.UPDATE_COMPROXY);
                if (updateComproxy) {
                    LOG.debug("Update COMPROXY");
                    agentNotifier.fireUpdateInProgress();
                    updateComproxy();
                    handleTaskResult(FileType.UPD_COMPROXY_TASK_RESULT);
                    handleTaskResultForGUI(FileType.UPD_COMPROXY_TASK_GUI);
                }
            }

            LOG.debug("End check update file");
        } finally {
            // Clears the flag that executeUpdaterCommand sets, even when an update throws.
            agentNotifier.setUpdateInProgress(false);
        }
    }

    /**
     * A task file alone is not enough. The task file is consumed, and if the downloaded data file
     * is missing, all task data files for the type are removed so the task is not retried against
     * nothing.
     */
    private boolean isNeedUpdate(UpdateType fileType) {
        if (!TaskFileReader.checkTaskToUpdate(fileType)) {
            return false;
        }

        TaskFileReader.deleteTaskFile(fileType);
        if (Files.exists(fileType.getPathToUpdate())) {
            LOG.debug("Update task and data file found");
            return true;
        }

        LOG.debug("Update task found, data file not exist, deleteTask task file");
        TaskFileCreator.deleteAllTaskDataFiles(fileType);

        LOG.debug("Update Agent not started");

        return false;
    }


    public void loadSoftware(UpdateType type, PatchResponseData requestUpdateResponse) throws Exception {
        // The call does not block. A concurrent call returns normally without downloading, so
        // callers cannot tell a skipped download from a finished one.
        if (!DOWNLOAD_LOCK.tryLock()) {
            // Обновление уже скачивается
            return;
        }

        try {
            Path path = type.getPathToUpdate();
            // Only the first patch is used. An empty patch list makes get(0) throw before anything
            // is downloaded.
            PatchData patchData = requestUpdateResponse.getPatches().get(0);
            LOG.debug("Try load {} Firmware v.{}", type, path);
            if (!Files.exists(path.getParent())) {
                try {
                    Files.createDirectories(path.getParent());
                } catch (IOException e) {
                    throw new Exception(String.format("Ошибка «%s» при создании папки %s", e.getMessage(),
                            path.getParent().toAbsolutePath().normalize()));
                }
            }
            load(patchData.getFile().getUrl(), path);
            LOG.debug("Firmware {} loaded successful in {}", type, path);
        } finally {
            DOWNLOAD_LOCK.unlock();
        }
    }


    private void load(String firmwareURL, Path downloadPath) throws Exception {
        try {
            // The progress callback only logs. The last argument is 102400 bytes (100 × 1024).
            HTTPManager.downloadFileWindows(downloadPath, firmwareURL, progress -> {
                LOG.debug("{} downloaded {} %", downloadPath.getFileName().toString(), progress);
            }, 100 * 1024);
        } catch (IOException e) {
            throw new Exception(String.format("Ошибка «%s» при загрузке обновления по ссылке %s в %s",
                    e.getMessage(), firmwareURL, Constants.DOWNLOADS_PATH.toAbsolutePath()));
        }
    }

    private void updateKKT(String comPortName, Task task) {
        // When the agent is set to use Wi‑Fi, the printer is updated over the network instead of
        // through the COM-port updater, and no port is needed.
        if (settings.useWiFi()) {
            updateNetworkKktFirmware(UpdateType.UPDATE_KKT, task);
        }
        else {
            LOG.debug("--- START UPDATE KKT ---");
            executeUpdaterCommand(UPDATE_FIRMWARE_COMMAND + " -Firmware=" + Constants.KKT_UPDATE_PATH +
                    " -Port=" + comPortName);
            LOG.debug("--- END UPDATE KKT ---");
        }
    }

    private void updateClient() {
        LOG.debug("--- START UPDATE AGENT ---");
        executeUpdaterCommand(UPDATE_SOFTWARE_COMMAND + " -Client=" + Constants.AGENT_UPDATE_PATH.toAbsolutePath());
        LOG.debug("--- END UPDATE AGENT ---");
    }

    private void updateKKTAndClient(String comPortName, Task task) {
        // Over Wi‑Fi only the KKT firmware is pushed; the agent package is not installed on this
        // path.
        if (settings.useWiFi()) {
            updateNetworkKktFirmware(UpdateType.UPDATE_KKT, task);
        }
        else {
            LOG.debug("--- START UPDATE KKT and AGENT ---");
            executeUpdaterCommand(UPDATE_SOFT_AND_FIRMWARE_COMMAND +
                    " -Client=" + Constants.AGENT_UPDATE_PATH.toAbsolutePath() +
                    " -Firmware=" + Constants.KKT_UPDATE_PATH.toAbsolutePath() +
                    " -Port=" + comPortName
            );
            LOG.debug("--- END UPDATE KKT and AGENT ---");
        }
    }

    private void updateComproxy() {
        LOG.debug("--- START UPDATE COMPROXY ---");
        // Progress messages from the bridge are passed to the tray notifier as they arrive, and
        // the final message depends on the boolean the bridge returns.
        if (comProxyBridge.doUpdate(agentNotifier::fireFNNotify)) {
            agentNotifier.fireFNNotify("Обновление службы маршрутизации ComProxy успешно завершено", TrayIcon.MessageType.INFO);
        }
        else {
            agentNotifier.fireFNNotify("Не удалось обновить службу маршрутизацию ComProxy", TrayIcon.MessageType.ERROR);
        }
        LOG.debug("--- END UPDATE COMPROXY ---");
    }

    private void updateNetworkKktFirmware(UpdateType updateType, Task task) {
        LOG.debug("--- START {}  ---", updateType.name());
        UpdateFirmwareServer server = new UpdateFirmwareServer();
        try {
            // The task data file is removed before the attempt, so a failed update is not retried
            // automatically after the restart.
            TaskFileReader.deleteTaskFile(updateType.getTaskDataType(), task);
            // The package's folder is served by a local server so the printer can fetch it from
            // the generated URL. The MD5 lets the printer check what it downloaded.
            server.share(updateType.getPathToUpdate().getParent());
            String url = server.createUrl(updateType.getPathToUpdate());
            String md5 = ZipUtils.calcMD5(updateType.getPathToUpdate());
            fiscalPrinter.updateFirmware(updateType.getFirmwareUpdateType(), url, md5);
            agentNotifier.fireFNNotify(updateType.getDescription() + " успешно обновлён", TrayIcon.MessageType.INFO);
            createTaskResult(updateType, task, null);
        } catch (Exception e) {
            agentNotifier.fireFNNotify("Не удалось обновить " + updateType.getDescription(), TrayIcon.MessageType.ERROR);
            createTaskResult(updateType, task, e);
            // Any failure is passed on as a FiscalPrinterException. Because the finally block
            // calls restart(), which ends the JVM, neither this throw nor a normal return reaches
            // the caller.
            throw e instanceof FiscalPrinterException ? (FiscalPrinterException) e : new FiscalPrinterException(e);
        } finally {
            server.stop();
            LOG.debug("--- END {} ---", updateType.name());
            // Runs on success and on failure, so every network firmware attempt ends the process.
            restart();
        }
    }

    private static void restart() {
        // The scheduled task starts AgentService.exe 10 seconds from now, after the JVM exits with
        // code 100. The constructor deletes this task on the next start.
        Scheduler.INSTANCE.createTask(RESTART_AGENT_TASK_NAME, AGENT_APP, Now.localDateTime().plusSeconds(10));
        System.exit(100);
    }

    private void executeUpdaterCommand(String command) {
        // Marks the update as in progress so that processUpdate ignores new calls until its
        // finally block clears the flag.
        agentNotifier.setUpdateInProgress(true);
        // Builds for example "<java> -jar <currentDir>\ComProxyUpdater.jar -PID=4312 -Type=fw
        // -Firmware=... -Port=COM3". The backslash makes this a Windows path.
        String updateCall = Constants.JAVA_PATH.toAbsolutePath() + " -jar " +
                Constants.CURRENT_DIR.toAbsolutePath() + '\\' +
                String.format(UPDATER_JAR, pid) + ' ' + command;
        try {
            LOG.debug("Proc started : {}", updateCall);
            CommandLineUtils.execCommand(updateCall);
        } catch (Exception e) {
            LOG.error("Error execute command {}", updateCall, e);
        }
    }

    private void handleTaskResultForGUI(FileType fileType) {
        Boolean taskResult = TaskFileReader.readGUIResult(fileType);
        // A null result means there is nothing to report. The file is deleted only after the GUI
        // has been notified.
        if (taskResult != null) {
            agentNotifier.fireUpdateResult(taskResult);
            TaskFileReader.deleteTaskFile(fileType);
        }
    }

    private void handleTaskResult(FileType fileType) {
        TaskResult taskResult = TaskFileReader.readResult(fileType);
        // Unlike the GUI variant, this does not delete the result file after queueing the result.
        if (taskResult != null) {
            ServerTrafficHolder.INSTANCE.addResult(taskResult);
            LOG.info("Put task - {} - {} to queue", fileType, taskResult.getTaskId());
        }

    }

    private void createTaskResult(UpdateType updateType, Task task, Exception error) {
        // Without a server task, as with the no-argument processUpdate, no result file is written.
        // An error result carries the exception's message.
        if (task != null) {
            TaskFileCreator.create(updateType.getTaskResultFile().getBaseName(),
                    error != null
                            ? new TaskResult(task.getTaskId(), TaskResultType.ERROR, error.getMessage())
                            : new TaskResult(task.getTaskId(), TaskResultType.SUCCESS));
        }
    }

}
