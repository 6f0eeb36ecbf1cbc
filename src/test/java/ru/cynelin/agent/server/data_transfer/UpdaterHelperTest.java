package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.settings.Constants;

class UpdaterHelperTest {

    /** The bundled jre this machine lacks: a script in its place writes down how the updater is called. */
    private static final Path JAVA = Paths.get("jre/bin/java");
    private static final Path CALLS = Paths.get("updater-calls.txt").toAbsolutePath();

    private static String run(UpdaterHelper helper, UpdateType... types) throws Exception {
        for (UpdateType type : types) {
            Files.createDirectories(type.getPathToUpdate().getParent());
            Files.write(type.getPathToUpdate(), new byte[]{1});
            TaskFileCreator.create(type);
        }
        Files.deleteIfExists(CALLS);
        helper.processUpdate();
        return Files.exists(CALLS) ? new String(Files.readAllBytes(CALLS), StandardCharsets.UTF_8).trim() : null;
    }

    @Test
    void processUpdatePicksTheUpdaterCallByWhatWasDownloaded() throws Exception {
        UpdaterHelper helper = Stubs.context().getBean(UpdaterHelper.class);
        Files.createDirectories(JAVA.getParent());
        Files.write(JAVA, ("#!/bin/sh\necho \"$@\" > " + CALLS + "\n").getBytes(StandardCharsets.UTF_8));
        JAVA.toFile().setExecutable(true);
        try {
            assertTrue(run(helper, UpdateType.UPDATE_AGENT).endsWith("-Type=sw -Client=" + Constants.AGENT_UPDATE_PATH.toAbsolutePath()));
            assertTrue(run(helper, UpdateType.UPDATE_KKT).endsWith("-Type=fw -Firmware=agent/downloads/firmware_new.bin -Port=COM3"));
            String both = run(helper, UpdateType.UPDATE_KKT, UpdateType.UPDATE_AGENT);
            assertTrue(both.contains("-Type=fw_sw -Client=") && both.endsWith("-Port=COM3"), both);
            assertTrue(both.contains("ComProxyUpdater.jar -PID="), both);

            // A task whose file is missing is dropped; none runs while another update is in progress.
            TaskFileCreator.create(UpdateType.UPDATE_KKT);
            Files.delete(UpdateType.UPDATE_KKT.getPathToUpdate());
            assertEquals(null, run(helper));
            assertFalse(TaskFileReader.checkTaskToUpdate(UpdateType.UPDATE_KKT));
            AgentNotifierService notifier = Stubs.context().getBean(AgentNotifierService.class);
            notifier.setUpdateInProgress(true);
            try {
                assertEquals(null, run(helper, UpdateType.UPDATE_AGENT));
                assertTrue(TaskFileReader.checkTaskToUpdate(UpdateType.UPDATE_AGENT));
            } finally {
                notifier.setUpdateInProgress(false);
            }
            assertTrue(run(helper).contains("-Type=sw"));
        } finally {
            Files.delete(JAVA);
        }
    }
}
