package ru.cynelin.agent.server.data_transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.Recorder;
import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.update.FirmwareUpdateType;
import ru.cynelin.agent.fiscalprinter.update.UpdateFirmwareServer;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.utils.ZipUtils;

class UpdateCheckerTest {

    @AfterEach
    void deviceBack() throws Exception {
        Stubs.startDevice();
    }

    private Recorder check(String... deviceOptions) throws Exception {
        Stubs.context();
        Stubs.startDevice(deviceOptions);
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        fp.recreate(fp.getSocketAddress());
        Recorder recorder = new Recorder();
        new UpdateChecker(recorder.notifier(), fp, Stubs.context().getBean(UpdateServerBridge.class),
                Stubs.context().getBean(UpdaterHelper.class), Stubs.context().getBean(ComProxyBridge.class)).checkForUpdates();
        return recorder;
    }

    @Test
    void newerAgentOnServerIsAnnounced() throws Exception {
        Recorder recorder = check();
        assertTrue(recorder.has("Доступно обновление") && recorder.has("(версия 1.1.0)"), recorder.calls::toString);
    }

    @Test
    void fnNoticesFollowDaysLeftAndFill() throws Exception {
        assertTrue(check("--fn-expires-in", "1").has("Срок действия ФН истёк, ERROR"));
        assertTrue(check("--fn-expires-in", "4").has("истекает через 3 дня, ERROR"));
        assertTrue(check("--fn-expires-in", "21").has("истекает через 20 дней, WARNING"));
        assertTrue(check("--fn-expires-in", "400", "--fn-almost-full").has("более чем на 90%"));
    }

    @Test
    void firmwareGoesToRegisterOverNetworkFromPortServerListensOn() throws Exception {
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        fp.recreate(fp.getSocketAddress());
        Path folder = Files.createDirectories(Stubs.DATA.resolve("firmware"));
        for (String version : new String[]{"665.4.13", "665.4.12"}) {
            Files.write(folder.resolve("fw.bin"), version.getBytes());
            UpdateFirmwareServer server = new UpdateFirmwareServer();
            server.share(folder);
            try {
                fp.updateFirmware(FirmwareUpdateType.FM16_FIRMWARE, server.createUrl(folder.resolve("fw.bin")),
                        ZipUtils.calcMD5(folder.resolve("fw.bin")));
            } finally {
                server.stop();
            }
            assertEquals(version, fp.getLiteInfo(true).getFirmware().getVersion().toString());
        }
    }

    @Test
    void statisticsReachServer() throws Exception {
        Stubs.context();
        assertTrue(Stubs.waitFor(() -> {
            try (InputStream in = new URL("http://127.0.0.1:" + Stubs.STATISTICS_PORT + "/stats").openStream()) {
                return new String(in.readAllBytes(), "UTF-8").contains("0491000085");
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
