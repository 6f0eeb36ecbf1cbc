package ru.cynelin.utils.time;

import java.time.Duration;

/**
 * Measures the time passed since it was created.
 */
public class StopTimer {

    private final long start = System.nanoTime();

    public Duration getElapsedTime() {
        return Duration.ofNanos(System.nanoTime() - start);
    }

    /**
     * For example "1250 ms".
     */
    public String getElapsedTimeAsString() {
        return getElapsedTime().toMillis() + " ms";
    }
}
