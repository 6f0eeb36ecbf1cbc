/*
 * Immutable record of one activation entry: a description, an integer code and an expiry date, all
 * set once in the constructor.
 */
package ru.cynelin.agent.server.statistics.domain;

import java.time.LocalDate;

public class StatisticsActivationInfo {
    private final String description;
    private final Integer code;
    private final LocalDate expireDate;

    public StatisticsActivationInfo(String description, Integer code, LocalDate expireDate) {
        this.description = description;
        this.code = code;
        this.expireDate = expireDate;
    }
}
