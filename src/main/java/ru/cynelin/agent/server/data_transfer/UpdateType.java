/*
 * Lists the four updatable products. Each one carries its optional firmware update type, a base
 * name, a display label, the FileType keys for its task data, GUI and result files, and its update
 * path. UpdateChecker iterates all values to look up available versions.
 */
package ru.cynelin.agent.server.data_transfer;

import java.nio.file.Path;

import ru.cynelin.agent.fiscalprinter.update.FirmwareUpdateType;
import ru.cynelin.agent.settings.Constants;

public enum UpdateType {
    /**
     * Agent and ComProxy are not firmware products, so their firmware update type and task result
     * file are null. Callers must handle null from those getters.
     */
    UPDATE_AGENT(null, "update_agent", "Дримкас\u00a0Агент",
            FileType.UPD_AGENT_TASK_DATA, FileType.UPD_AGENT_TASK_GUI, Constants.AGENT_UPDATE_PATH, null),
    UPDATE_COMPROXY(null, "update_comproxy", "Служба\u00a0ComProxy",
            FileType.UPD_COMPROXY_TASK_DATA, FileType.UPD_COMPROXY_TASK_GUI, Constants.COMPROXY_UPDATE_PATH, null),
    UPDATE_KKT(FirmwareUpdateType.FM16_FIRMWARE, "update_kkt", "ККТ", FileType.UPD_KKT_TASK_DATA, FileType.UPD_KKT_TASK_GUI, Constants.KKT_UPDATE_PATH, FileType.UPD_KKT_TASK_RESULT),
    UPDATE_WIFI(FirmwareUpdateType.WIFI_FIRMWARE, "update_wifi", "WiFi\u2011Модуль", FileType.UPD_WIFI_TASK_DATA, FileType.UPD_WIFI_TASK_GUI, Constants.WIFI_UPDATE_PATH, FileType.UPD_WIFI_TASK_RESULT),
    ;

    private final FirmwareUpdateType firmwareUpdateType;
    private final String baseName;
    private final String description;
    private final FileType taskDataType;
    private final Path pathToUpdate;
    private final FileType taskGuiType;
    private final FileType taskResultFile;

    /**
     * The taskGuiType parameter comes before pathToUpdate, unlike the field order; constants must
     * pass the arguments in this parameter order.
     */
    UpdateType(FirmwareUpdateType firmwareUpdateType, String baseName, String description, FileType taskDataType,
               FileType taskGuiType, Path pathToUpdate, FileType taskResultFile) {
        this.firmwareUpdateType = firmwareUpdateType;
        this.baseName = baseName;
        this.description = description;
        this.taskDataType = taskDataType;
        this.pathToUpdate = pathToUpdate;
        this.taskGuiType = taskGuiType;
        this.taskResultFile = taskResultFile;
    }

    public String getBaseName() {
        return baseName;
    }

    public String getDescription() {
        return description;
    }

    public FileType getTaskDataType() {
        return taskDataType;
    }

    public FileType getTaskGuiType() {
        return taskGuiType;
    }

    public Path getPathToUpdate() {
        return pathToUpdate;
    }

    public FirmwareUpdateType getFirmwareUpdateType() {
        return firmwareUpdateType;
    }

    public FileType getTaskResultFile() {
        return taskResultFile;
    }
}
