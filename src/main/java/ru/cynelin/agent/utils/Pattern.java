package ru.cynelin.agent.utils;

import java.time.format.DateTimeFormatter;

/**
 * Date and time layouts used by the device protocol, log names and the task scheduler.
 */
public enum Pattern {
    YYMMDDHHMM("yyMMddHHmm"),
    DDMMYY_dots("dd.MM.yy"),
    YYYYMMDD_HHmmss_dash_colon_T("yyyy-MM-dd'T'HH:mm:ss"),
    DDMMYYYY_HHmmss_dots_colon("dd.MM.yyyy HH:mm:ss");

    private final DateTimeFormatter formatter;

    Pattern(String pattern) {
        this.formatter = DateTimeFormatter.ofPattern(pattern);
    }

    public DateTimeFormatter formatter() {
        return formatter;
    }
}
