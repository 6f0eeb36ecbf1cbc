/*
 * Run states of the service, each paired with the wmic display text such as Running or Stop
 * Pending.
 */
package ru.cynelin.agent.server.comproxy;

import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public enum ServiceState {
    STOPPED("Stopped"),
    START_PENDING("Start Pending"),
    STOP_PENDING("Stop Pending"),
    RUNNING("Running"),
    CONTINUE_PENDING("Continue Pending"),
    PAUSE_PENDING("Pause Pending"),
    PAUSED("Paused"),
    UNKNOWN("Unknown"),
    NOT_INSTALLED("Not installed");

    private final String value;

    ServiceState(String value) {
        this.value = value;
    }

    /**
     * Matches that text ignoring case; anything unmatched, null included, maps to NOT_INSTALLED
     * rather than UNKNOWN.
     */
    public static ServiceState ofString(String value) {
        return Stream.of(ServiceState.values()).filter(v -> StringUtils.equalsIgnoreCase(v.value, value)).findFirst().orElse(NOT_INSTALLED);
    }
}
