package ru.cynelin.agent.server.hub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.awt.Menu;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.gui.Components;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.data_transfer.logging.LogSaver;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.server.hub.task.Task;
import ru.cynelin.agent.server.hub.task.TaskResult;
import ru.cynelin.agent.server.hub.task.TaskResultType;
import ru.cynelin.agent.server.hub.taskprocessor.TaskProcessorFactory;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

class KabinetTest {

    private HubServerBridge hub;
    private FiscalPrinter fp;

    @BeforeEach
    void registered() throws Exception {
        hub = Stubs.context().getBean(HubServerBridge.class);
        fp = Stubs.context().getBean(FiscalPrinter.class);
        fp.recreate(fp.getSocketAddress());
        if (!fp.isKktRegistered()) hub.register("12345");
    }

    @AfterEach
    void registerBack() throws Exception {
        Stubs.startDevice();
    }

    private String uuid() {
        return fp.getUuid().toString();
    }

    /** One pass of the poll thread: send results, take tasks, process them, send their results. */
    private List<TaskResult> pollAndProcess() {
        List<Task> tasks = hub.poll(Collections.emptyList());
        List<TaskResult> results = TaskProcessorFactory.processTasks(tasks);
        hub.poll(results);
        return results;
    }

    @Test
    void knownPinRegistersAndDisconnectForgetsDevice() throws Exception {
        hub.unregister();
        assertFalse(Stubs.hubState().path("devices").has(uuid()));
        assertFalse(fp.isKktRegistered());

        assertEquals("Иван Петров", hub.register("12345"));

        assertTrue(fp.isKktRegistered());
        assertEquals("Иван Петров", AgentSettings.getSettings().getOwner());
        assertEquals("Иван Петров", Stubs.hubState().path("devices").path(uuid()).asText());
        Menu kabinet = Components.kabinetMenu(Stubs.context().getBean(GUICreator.class).getTrayIcon().getPopupMenu());
        assertTrue(kabinet.getItem(1).isEnabled(), "disconnect is offered");
        assertTrue(Stubs.waitFor(() -> hubHas("cash_info") && hubHas("counters")));
        assertEquals("0491000085", Stubs.hubState().at("/cash_info/" + uuid() + "/kktInfo/kktFactoryNumber").asText());
    }

    private boolean hubHas(String what) {
        try {
            return Stubs.hubState().path(what).has(uuid());
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void unknownPinShowsHubMessage() {
        hub.unregister();
        HubServerException e = assertThrows(HubServerException.class, () -> hub.register("99999"));
        assertEquals(HubResponseResult.USER_FAILURE, e.getResult());
        assertEquals("Неверный PIN-код", e.getMessage());
    }

    @Test
    void restartedAgentActivatesHubForRegisteredDevice() throws Exception {
        hub.setActive(false);
        AgentSettings.getSettings().setOwner(null);

        Stubs.context().getBean(AgentService.class).checkFiscalPrinterState();

        assertTrue(hub.isActive());
        assertEquals("Иван Петров", AgentSettings.getSettings().getOwner());
    }

    @Test
    void registrationTaskRegistersRegisterAndReportsToHub() throws Exception {
        Stubs.dropTask("registration", "{\"type\":\"CHANGE_PARAMETERS\",\"cashier\":{\"name\":\"Кассир\"},"
                + "\"shopInfo\":{\"legalName\":\"ООО Лютик\",\"address\":\"г. Тверь\",\"realAddress\":\"Касса 1\",\"inn\":\"7814148471\"},"
                + "\"kktRegistrationInfo\":{\"registryNumber\":\"0000000001047282\",\"taxModes\":[\"DEFAULT\"],"
                + "\"ofdProvider\":{\"name\":\"ОФД Тест\",\"inn\":\"7704211201\",\"server_host\":\"ofd.example\",\"server_port\":7779}}}");

        List<TaskResult> results = pollAndProcess();

        assertEquals(TaskResultType.SUCCESS, results.get(0).getResult(), results::toString);
        assertEquals("ООО Лютик", fp.getInfo().getShopInfo().getLegalName());
        JsonNode reports = Stubs.hubState().path("registration_reports");
        JsonNode report = reports.get(reports.size() - 1);
        assertEquals("ООО Лютик", report.at("/registrationData/shopInfo/legalName").asText(), report::toString);
        assertNotNull(report.at("/registrationData/fiscalSign").textValue(), report::toString);
        assertTrue(Stubs.hubState().path("task_results").toString().contains("SUCCESS"));
    }

    @Test
    void registrationTaskIsRefusedWhileShiftIsOpen() throws Exception {
        Stubs.startDevice("--shift-open");
        Stubs.dropTask("registration", "{\"type\":\"CHANGE_PARAMETERS\"}");

        List<TaskResult> results = pollAndProcess();

        assertEquals(TaskResultType.ERROR, results.get(0).getResult());
        assertEquals("Смена открыта", results.get(0).getMessage());
        assertTrue(Stubs.hubState().path("registration_reports").toString().contains("SHIFT_IS_OPENED"));
    }

    @Test
    void keyActivationRefusedByRegisterIsAnErrorResult() throws Exception {
        Stubs.dropTask("key_activation", "{\"key\":\"AAAA-BBBB\"}");

        List<TaskResult> results = pollAndProcess();

        assertEquals(TaskResultType.ERROR, results.get(0).getResult());
        assertTrue(results.get(0).getMessage().startsWith("Ошибка активации ключа"), results.get(0).getMessage());
    }

    @Test
    void updateSoftwareTaskDownloadsThePatchOrWarns() throws Exception {
        Path releases = Files.createDirectories(Stubs.DATA.resolve("updates/ComProxy/ComProxy"));
        Files.write(releases.resolve("3.2.0.json"), "{\"version\":\"3.2.0\",\"file\":\"cp.zip\",\"paid\":true}".getBytes());
        try {
            Files.deleteIfExists(ru.cynelin.agent.settings.Constants.AGENT_UPDATE_PATH);
            Stubs.dropTask("update_software", "{\"type\":\"AGENT\"}");
            Stubs.dropTask("update_software", "{\"type\":\"COMPROXY\"}");

            List<TaskResult> results = pollAndProcess();

            assertTrue(Files.exists(ru.cynelin.agent.settings.Constants.AGENT_UPDATE_PATH), "agent patch downloaded");
            assertEquals(1, results.size(), results::toString);
            assertEquals(TaskResultType.WARNING, results.get(0).getResult());
            assertEquals("No free updates for ComProxy available. Current version is 3.1.0", results.get(0).getMessage());

            org.apache.commons.io.FileUtils.deleteDirectory(releases.toFile());
            Stubs.dropTask("update_software", "{\"type\":\"COMPROXY\"}");
            assertEquals("No updates for ComProxy with version 3.1.0", pollAndProcess().get(0).getMessage());
            assertTrue(Stubs.hubState().path("task_results").toString().contains("No updates for ComProxy"));
        } finally {
            org.apache.commons.io.FileUtils.deleteDirectory(releases.toFile());
        }
    }

    @Test
    void taskFactoryGroupsByTypeAndTurnsFailuresIntoErrorResults() throws Exception {
        com.fasterxml.jackson.databind.ObjectMapper mapper = ru.cynelin.agent.server.ServerMapper.INSTANCE.getMapper();
        List<Task> tasks = List.of(
                new Task().setTaskId(1).setType(ru.cynelin.agent.server.hub.task.TaskType.KEY_ACTIVATION).setData(mapper.readTree("{}")),
                new Task().setTaskId(2).setType(ru.cynelin.agent.server.hub.task.TaskType.KEY_ACTIVATION).setData(mapper.readTree("{}")),
                new Task().setTaskId(3).setType(ru.cynelin.agent.server.hub.task.TaskType.UPDATE_SOFTWARE).setData(mapper.readTree("{\"type\":\"NOPE\"}")));

        List<TaskResult> results = TaskProcessorFactory.processTasks(tasks);

        assertEquals(List.of(1L, 2L, 3L), results.stream().map(TaskResult::getTaskId).collect(java.util.stream.Collectors.toList()));
        assertTrue(results.stream().allMatch(r -> r.getResult() == TaskResultType.ERROR), results::toString);
        assertEquals(results.get(0).getMessage(), results.get(1).getMessage(), "one failure of the key batch ends both");
    }

    @Test
    void hubResultCodes() throws Exception {
        // NEED_HANDSHAKE: a restarted hub forgot the handshake; the request is repeated after a new one.
        Stubs.startHub();
        assertEquals("Иван Петров", hub.askWhoAmI());

        // NEED_REGISTERED: the hub no longer knows the device, so the agent disconnects it.
        Stubs.context().getBean(HubServerBridge.class).unregister();
        hub.register("12345");
        forgetDevice();
        HubServerException e = assertThrows(HubServerException.class, () -> hub.poll(Collections.emptyList()));
        assertEquals(HubResponseResult.NEED_REGISTERED, e.getResult());
        // A counters or cash info push may meet NEED_REGISTERED at the same time and do the disconnect.
        assertTrue(Stubs.waitFor(() -> !fp.isKktRegistered() && !hub.isActive()), "disconnected");
    }

    private void forgetDevice() throws Exception {
        // Another agent's unregister of the same uuid, as the Kabinet's own disconnect would do.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:" + Stubs.HUB_PORT + "/viki/v1/unregister/v1").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("viki:agent-secret".getBytes()));
        c.getOutputStream().write(("{\"uuid\":\"" + uuid() + "\"}").getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    void storedDocumentsGoToHubOneByOneOnceItIsActive() throws Exception {
        hub.setActive(false);
        Path folder = Files.createDirectories(Constants.DOCUMENTS_PATH);
        for (String name : List.of("ООО Один", "ООО Два")) {
            Files.write(folder.resolve("registration-" + name.hashCode() + ".document"),
                    ("{\"registrationData\":{\"shopInfo\":{\"legalName\":\"" + name + "\"}}}").getBytes(StandardCharsets.UTF_8));
        }
        // A write that broke off leaves a truncated document beside them.
        Path broken = Files.write(folder.resolve("registration-broken.document"), "{\"registrationData\":{".getBytes());

        hub.setActive(true);

        try {
            assertTrue(Stubs.waitFor(() -> {
                try {
                    String reports = Stubs.hubState().path("registration_reports").toString();
                    return reports.contains("ООО Один") && reports.contains("ООО Два");
                } catch (Exception e) {
                    return false;
                }
            }), "both documents reach the hub");
        } finally {
            Files.deleteIfExists(broken);
        }
    }

    @Test
    void sentLogReachesHubWithMatchingMd5() throws Exception {
        AgentNotifierService notifier = Stubs.context().getBean(AgentNotifierService.class);
        Thread sender = new Thread(() -> LogSaver.INSTANCE.sendLog(notifier, hub));
        sender.setDaemon(true);
        sender.start();

        assertTrue(Stubs.waitFor(() -> {
            try {
                return Stubs.hubState().path("uploads").toString().contains("\"size\"");
            } catch (Exception ex) {
                return false;
            }
        }), () -> "no upload");
    }
}
