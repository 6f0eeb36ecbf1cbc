package ru.cynelin.agent.utils.thread;

import java.time.Duration;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadUtils {
    private static final Logger log = LoggerFactory.getLogger(ThreadUtils.class);

    public static void sleep(Duration duration) {
        sleep(duration.toMillis());
    }

    public static void sleep(long millis) {
        try {
            // Zero or negative durations return at once without sleeping.
            if (millis > 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
            log.error("Error on sleep '{}'", e.getMessage());
            // Restores the interrupt flag so callers and loops can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Polls every 100 ms; an interrupt does not end the loop, only the condition does.
     */
    public static void doWhile(Supplier<Boolean> condition, Runnable action) {
        while (condition.get()) {
            action.run();
            ThreadUtils.sleep(100);
        }
    }

}
