package ru.cynelin.agent.utils.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CommandLineUtilsTest {

    @Test
    void everyRunReturnsAllLinesTheCommandPrinted() throws Exception {
        for (int run = 0; run < 100; run++) {
            assertEquals(2000, CommandLineUtils.execCommand("seq 1 2000").size(), "run " + run);
        }
    }
}
