package ru.cynelin.agent.utils.commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.Stubs;

class CommandLineUtilsTest {

    @Test
    void everyRunReturnsAllLinesTheCommandPrinted() throws Exception {
        for (int run = 0; run < 100; run++) {
            assertEquals(2000, CommandLineUtils.execCommand("seq 1 2000").size(), "run " + run);
        }
    }

    @Test
    void quotedArgumentArrivesWithoutQuotesAndOverdueCommandIsEnded() throws Exception {
        assertEquals(List.of("a b c"), CommandLineUtils.execCommand("echo \"a b\" 'c'"));

        assertThrows(CommandLineException.class, () -> CommandLineUtils.execCommand("sleep 37.5", 300));
        assertTrue(Stubs.waitFor(() -> ProcessHandle.allProcesses()
                .noneMatch(p -> p.info().commandLine().orElse("").contains("sleep 37.5"))), "sleep still runs");
    }
}
