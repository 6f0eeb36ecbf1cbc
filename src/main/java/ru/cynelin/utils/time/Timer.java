package ru.cynelin.utils.time;

import java.time.Duration;

/**
 * Countdown of a fixed duration that can be started again.
 */
public class Timer {

    private final Duration duration;
    private StopTimer stopTimer = new StopTimer();

    private Timer(Duration duration) {
        this.duration = duration;
    }

    public static Timer of(Duration duration) {
        return new Timer(duration);
    }

    public boolean isExpired() {
        return stopTimer.getElapsedTime().compareTo(duration) >= 0;
    }

    public boolean isNotExpired() {
        return !isExpired();
    }

    public void restart() {
        stopTimer = new StopTimer();
    }

    public String getElapsedTimeAsString() {
        return stopTimer.getElapsedTimeAsString();
    }
}
