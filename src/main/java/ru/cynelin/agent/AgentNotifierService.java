package ru.cynelin.agent;

import java.awt.TrayIcon;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.server.data_transfer.UpdateType;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.semver.Version;

/**
 * Turns the agent's events into messages and passes each of them to every listener.
 */
public class AgentNotifierService {

    private final List<AgentListener> listeners;
    private volatile boolean updateInProgress;

    public AgentNotifierService(List<AgentListener> listeners) {
        this.listeners = listeners;
    }

    private void fire(Consumer<AgentListener> event) {
        listeners.forEach(event);
    }

    public void kktConnected(String message, Boolean register) {
        fire(l -> l.kktConnected(message, register));
    }

    public void licenseNotify(LicenseInfo licenseInfo, String message, TrayIcon.MessageType messageType) {
        fire(l -> l.licenseNotify(licenseInfo, message, messageType));
    }

    public void fireFNNotify(String message, TrayIcon.MessageType messageType) {
        fire(l -> l.showFNNotify(message, messageType));
    }

    public void fireConnectToKktError(String message) {
        fire(l -> l.connectToKktError(message));
    }

    public void fireUpdateServerOk() {
        fire(l -> l.updateConnectionChanged(Constants.UPDATE_OK, true, TrayIcon.MessageType.INFO));
    }

    public void fireUpdateServerError() {
        fire(l -> l.updateConnectionChanged(Constants.UPDATE_ERROR, false, TrayIcon.MessageType.ERROR));
    }

    public void fireUpdateReady(Map<UpdateType, Version> updates) {
        StringBuilder message = new StringBuilder(Constants.UPDATE_READY);
        updates.forEach((type, version) ->
                message.append(String.format(Constants.UPDATE_READY_ITEM, type.getDescription(), version)).append('\n'));
        fire(l -> l.updateStatusChanged(message.toString().trim(), !updates.isEmpty(), TrayIcon.MessageType.INFO));
    }

    public void fireKktRegistered(String owner) {
        fire(l -> l.changeKktRegister(String.format(Constants.FR_CONNECTED_SUCCESSFUL, owner), true));
    }

    public void fireKktUnregistered() {
        fire(l -> l.changeKktRegister(Constants.FR_UNCONNECTED_SUCCESSFUL, false));
    }

    public void fireNeedUpdate() {
        fire(l -> l.kabinetStatusChanged(Constants.NEED_UPDATE_AGENT, TrayIcon.MessageType.WARNING));
    }

    public void fireKabinetOk() {
        fire(l -> l.kabinetConnectionChanged(Constants.KABINET_CONNECTED, true));
    }

    public void fireKabinetError(String message) {
        fire(l -> l.kabinetConnectionChanged(message, false));
    }

    public void fireNetworkChange(boolean networkOk) {
        fire(l -> l.networkStatusChanged(Constants.NETWORK_DISCONNECT, networkOk, TrayIcon.MessageType.WARNING));
    }

    public void fireNoFreeUpdateAvailable(String text) {
        fire(l -> l.showNotify(String.format(Constants.NO_FREE_UPDATE, text), TrayIcon.MessageType.WARNING));
    }

    public void fireRegistrationInfo(String message, TrayIcon.MessageType messageType) {
        fire(l -> l.showNotify(message, messageType));
    }

    public void keyActivation(TaskResult taskResult) {
        TrayIcon.MessageType type = taskResult.getResult() == TaskResultType.SUCCESS ? TrayIcon.MessageType.INFO
                : taskResult.getResult() == TaskResultType.WARNING ? TrayIcon.MessageType.WARNING
                : TrayIcon.MessageType.ERROR;
        fire(l -> l.showNotify(taskResult.getMessage(), type));
    }

    public void fireStartDownload() {
        setDownloadInProgress(true);
        fire(l -> l.updateStatusChanged(Constants.UPDATE_DOWNLOAD, null, TrayIcon.MessageType.INFO));
    }

    public void fireUpdateInProgress() {
        setUpdateInProgress(true);
        fire(l -> l.updateStatusChanged(Constants.UPDATE_IN_PROGRESS, null, TrayIcon.MessageType.INFO));
    }

    public void fireUpdateResult(Boolean success) {
        fire(l -> l.updateStatusChanged(success ? Constants.UPDATE_SUCCESS : Constants.UPDATE_FAIL, null,
                success ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.ERROR));
    }

    public void setDownloadInProgress(boolean inProgress) {
        fire(l -> l.updateDownload(inProgress));
    }

    public void setUpdateInProgress(boolean inProgress) {
        updateInProgress = inProgress;
    }

    public boolean isUpdateInProcess() {
        return updateInProgress;
    }
}
