package ru.cynelin.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Menu;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.gui.Components;
import ru.cynelin.agent.gui.GUICreator;

class AgentServiceTest {

    private static Menu kabinetMenu() throws Exception {
        return Components.kabinetMenu(Stubs.context().getBean(GUICreator.class).getTrayIcon().getPopupMenu());
    }

    @AfterEach
    void deviceBack() throws Exception {
        Stubs.startDevice();
    }

    @Test
    void startConnectsRegisterAndEnablesKabinetMenu() throws Exception {
        Stubs.context().getBean(AgentService.class).checkFiscalPrinterState();

        Menu menu = kabinetMenu();
        assertTrue(menu.isEnabled());
        boolean registered = Stubs.context().getBean(ru.cynelin.agent.fiscalprinter.FiscalPrinter.class).isKktRegistered();
        assertEquals(!registered, menu.getItem(0).isEnabled(), "connect is offered to an unregistered register");
        assertEquals(registered, menu.getItem(1).isEnabled(), "disconnect to a registered one");
    }

    @Test
    void lostRegisterDisablesKabinetMenuWithReasonUntilItIsBack() throws Exception {
        AgentService service = Stubs.context().getBean(AgentService.class);
        Stubs.stopDevice();
        service.checkFiscalPrinterState();
        service.checkFiscalPrinterState();

        assertFalse(kabinetMenu().isEnabled());
        assertTrue(kabinetMenu().getLabel().contains("Нет связи"), kabinetMenu().getLabel());

        Stubs.startDevice();
        service.checkFiscalPrinterState();
        assertTrue(kabinetMenu().isEnabled());
    }
}
