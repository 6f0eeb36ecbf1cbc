/*
 * Reply to a statistics request carrying a version string and a notification text; both fields
 * have only getters, and nothing shown here assigns them.
 */
package ru.cynelin.agent.server.statistics.domain;

public class StatisticsResponse {
    private String version;
    private String notificationText;

    public String getVersion() {
        return version;
    }

    public String getNotificationText() {
        return notificationText;
    }

    @Override
    public String toString() {
        return "UpdateResponse{" +
                ", VERSION='" + version + '\'' +
                ", notificationText='" + notificationText + '\'' +
                '}';
    }
}
