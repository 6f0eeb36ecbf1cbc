package ru.cynelin.agent.server.comproxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.PopupMenu;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.settings.AgentSettings;

class ComProxyTest {

    private static String label(PopupMenu popup, int index) {
        return popup.getItem(index).getLabel();
    }

    @Test
    void restartingServiceStopsAndStartsRouteAndRegisterReconnects() throws Exception {
        GUICreator gui = Stubs.context().getBean(GUICreator.class);
        ComProxyBridge bridge = Stubs.context().getBean(ComProxyBridge.class);
        assertEquals(ServiceState.RUNNING, bridge.getComProxyState().getServiceState());

        gui.switchComProxyState();

        assertEquals(ServiceState.RUNNING, bridge.getComProxyState().getServiceState());
        assertEquals("Перезапустить службу ComProxy", label(gui.getTrayIcon().getPopupMenu(), 1));
        Stubs.context().getBean(AgentService.class).checkFiscalPrinterState();
        Stubs.context().getBean(AgentService.class).checkFiscalPrinterState();
        assertTrue(gui.getTrayIcon().getPopupMenu().getItem(2).isEnabled(), "Kabinet menu after reconnect");
        Stubs.startDevice();
        assertEquals("3.1.0", bridge.getInfo().getVersionAsString());
        assertEquals("COM11", bridge.getPosPort());
    }

    @Test
    void autorunTogglesRegistryRunEntryAndReportsFailure() throws Exception {
        GUICreator gui = Stubs.context().getBean(GUICreator.class);
        PopupMenu popup = gui.getTrayIcon().getPopupMenu();

        gui.updateAutorun(true);
        assertTrue(AgentSettings.isAutorun());
        assertEquals("Автозагрузка агента: Включена", label(popup, 0));
        assertTrue(new String(Files.readAllBytes(Stubs.DATA.resolve("registry.json"))).contains("AgentService.exe"));

        gui.updateAutorun(false);
        assertFalse(AgentSettings.isAutorun());
        assertEquals("Автозагрузка агента: Выключена", label(popup, 0));

        Files.createFile(Stubs.DATA.resolve("reg-fail"));
        try {
            Exception e = assertThrows(Exception.class, () -> AgentSettings.setAutorun(true));
            assertTrue(e.getMessage().contains("Access is denied"), e.getMessage());
            gui.updateAutorun(true);
            assertEquals("Автозагрузка агента: Выключена", label(popup, 0));
        } finally {
            Files.delete(Stubs.DATA.resolve("reg-fail"));
        }
    }

    @Test
    void serviceStateStartModeAndPortDefaults() {
        assertEquals(ServiceState.RUNNING, ServiceState.ofString("running"));
        assertEquals(ServiceState.NOT_INSTALLED, ServiceState.ofString("gone"));
        assertEquals(ServiceStartMode.AUTO, ServiceStartMode.ofString("Auto"));
        assertEquals(ServiceStartMode.UNKNOWN, ServiceStartMode.ofString(null));
        ComProxySettings settings = ComProxySettings.getSettings();
        assertEquals("COM10", settings.getCashVirtualPort());
        assertEquals("COM11", settings.getCashVirtualPortOut());
    }
}
