/*
 * Immutable holder for a list of activation entries; the list passed in is stored as given, not
 * copied.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.util.List;

public class StatisticsLicense {
    private final List<StatisticsActivationInfo> services;

    public StatisticsLicense(List<StatisticsActivationInfo> services) {
        this.services = services;
    }
}
