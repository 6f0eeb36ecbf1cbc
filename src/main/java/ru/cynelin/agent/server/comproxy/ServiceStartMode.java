/*
 * Start mode parsed from wmic text by upper-casing it; unknown or null text becomes UNKNOWN, and
 * only AUTO and MANUAL count as installed.
 */
package ru.cynelin.agent.server.comproxy;

import org.apache.commons.lang3.StringUtils;

public enum ServiceStartMode {
    UNKNOWN, AUTO, MANUAL,DISABLED;

    public static ServiceStartMode ofString(String value) {
        try {
            return valueOf(StringUtils.upperCase(value));
        } catch (Exception e) {
            return UNKNOWN;
        }
    }


    public boolean isInstalled() {
        return this == AUTO || this == MANUAL;
    }
}
