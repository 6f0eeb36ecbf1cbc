package ru.cynelin.utils.time;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Current date and time of the system clock.
 */
public class Now {

    private Now() {
    }

    public static LocalDate localDate() {
        return LocalDate.now();
    }

    public static LocalDateTime localDateTime() {
        return LocalDateTime.now();
    }
}
