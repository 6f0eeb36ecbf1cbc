/*
 * Shift state sent with counters; ofBoolean maps true to OPEN, false to CLOSE.
 */
package ru.cynelin.agent.server.hub.domain.counters;

public enum ShiftStatus {
    OPEN,
    CLOSE;

    public static ShiftStatus ofBoolean(boolean isShiftOpen){
        return isShiftOpen ? OPEN : CLOSE;
    }

}
