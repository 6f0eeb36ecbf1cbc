/*
 * Lists the base names of task files for agent, comproxy, KKT and Wi-Fi updates, each in data,
 * result and GUI variants. A base name is used alone or joined with '-' and a task id, and is
 * followed by the task extension.
 */
package ru.cynelin.agent.server.data_transfer;

public enum FileType {

    /**
     * Readers match files by prefix or substring, so a base name that began another base name
     * would also catch that other type's files.
     */
    UPD_AGENT_TASK_DATA("upd_agent_task_data"),
    UPD_COMPROXY_TASK_DATA("update_comproxy_task_data"),
    UPD_KKT_TASK_DATA("upd_kkt_task_data"),
    UPD_WIFI_TASK_DATA("upd_wifi_task_data"),

    UPD_AGENT_TASK_RESULT("upd_agent_task_result"),
    UPD_COMPROXY_TASK_RESULT("upd_comproxy_task_result"),
    UPD_KKT_TASK_RESULT("upd_kkt_task_result"),
    UPD_WIFI_TASK_RESULT("upd_wifi_task_result"),

    UPD_AGENT_TASK_GUI("upd_agent_task_gui"),
    UPD_COMPROXY_TASK_GUI("upd_comproxy_task_gui"),
    UPD_KKT_TASK_GUI("upd_kkt_task_gui"),
    UPD_WIFI_TASK_GUI("upd_wifi_task_gui");

    private final String baseName;

    FileType(String baseName) {
        this.baseName = baseName;
    }

    public String getBaseName() {
        return baseName;
    }
}
