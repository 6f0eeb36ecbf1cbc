package ru.cynelin.agent.gui.listeners.tray;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static ru.cynelin.agent.gui.Components.button;
import static ru.cynelin.agent.gui.Components.find;
import static ru.cynelin.agent.gui.Components.texts;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintInfo;
import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintWiFiResolver;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.forms.WiFiSearchDialog;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.settings.AgentSettings;

/**
 * The device stand-in started on the ports agent.ini names for WiFi plays the printers on the network.
 */
class WiFiListenerTest {

    private static final String SEARCH = "Найти WiFi-принтер в сети";
    private static final String COM = "Найти на COM-порту";
    private final List<Process> printers = new ArrayList<>();

    private Process printer(int index, String factoryNumber) throws Exception {
        Process process = Stubs.startDevice(Stubs.WIFI_PORTS[index], "--factory-number", factoryNumber);
        printers.add(process);
        return process;
    }

    @BeforeEach
    void noDialogsOfOtherTests() {
        for (Window window : Window.getWindows()) {
            if (window instanceof java.awt.Dialog) window.dispose();
        }
    }

    @AfterEach
    void backToComPort() throws Exception {
        printers.forEach(Process::destroy);
        Stubs.startDevice();
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        if (AgentSettings.getSettings().useWiFi()) {
            click(COM);
        }
        assertEquals(Stubs.DEVICE_PORT, fp.getSocketAddress().getPort());
    }

    private static GUICreator gui() throws Exception {
        return Stubs.context().getBean(GUICreator.class);
    }

    /** Clicks the tray item and waits until its listener has locked the menu. */
    private static void press(String label) throws Exception {
        PopupMenu popup = gui().getTrayIcon().getPopupMenu();
        MenuItem item = null;
        for (int i = 0; i < popup.getItemCount(); i++) {
            if (label.equals(popup.getItem(i).getLabel())) item = popup.getItem(i);
        }
        assertNotNull(item, label);
        for (ActionListener listener : item.getActionListeners()) {
            listener.actionPerformed(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, label));
        }
        Stubs.waitFor(() -> !popup.getItem(0).isEnabled());
    }

    private static void click(String label) throws Exception {
        press(label);
        answerDialogs(null, null);
    }

    /**
     * Until the menu is unlocked: picks the row of the printer choice (null cancels) and gives the
     * answer to an option pane (null just closes it).
     */
    private static List<String> answerDialogs(Integer row, Integer answer) throws Exception {
        List<String> seen = new ArrayList<>();
        PopupMenu popup = gui().getTrayIcon().getPopupMenu();
        for (int i = 0; i < 300 && !popup.getItem(0).isEnabled(); i++) {
            for (Window window : Window.getWindows()) {
                if (!window.isShowing()) continue;
                if (window instanceof WiFiSearchDialog) {
                    seen.add("choice");
                    JList<?> list = find(window, JList.class);
                    SwingUtilities.invokeAndWait(() -> {
                        if (row != null) list.setSelectedIndex(row);
                        button(window, row == null ? "Отмена" : "Применить").doClick();
                    });
                }
                JOptionPane pane = find(window, JOptionPane.class);
                if (pane != null) {
                    seen.add(String.valueOf(pane.getMessage()));
                    SwingUtilities.invokeAndWait(() -> pane.setValue(answer == null ? JOptionPane.CLOSED_OPTION : answer));
                }
            }
            Thread.sleep(100);
        }
        assertTrue(popup.getItem(0).isEnabled(), "menu unlocked");
        return seen.stream().distinct().collect(Collectors.toList());
    }

    private static String wifiLabel() throws Exception {
        PopupMenu popup = gui().getTrayIcon().getPopupMenu();
        for (int i = 0; i < popup.getItemCount(); i++) {
            String label = popup.getItem(i).getLabel();
            if (SEARCH.equals(label) || COM.equals(label)) return label;
        }
        return fail("no WiFi item");
    }

    @Test
    void resolverFindsOnlyPrintersThatAnswerWithTheirData() throws Exception {
        Stubs.context();
        assertTrue(VikiPrintWiFiResolver.getInstance().resolve().isEmpty());

        printer(1, "0491000202");
        Collection<VikiPrintInfo> found = VikiPrintWiFiResolver.getInstance().resolve();

        assertEquals(1, found.size(), "the hub's port answers, but not as a printer");
        VikiPrintInfo info = found.iterator().next();
        assertEquals("0491000202", info.getFactoryNumber());
        assertEquals(Stubs.WIFI_PORTS[1], info.getPort());
        assertEquals("Вики Принт 57 Ф №0491000202 (127.0.0.1:" + Stubs.WIFI_PORTS[1] + ")", info.getDescription());
    }

    @Test
    void noneFoundSaysSoAndChangesNothing() throws Exception {
        Stubs.context();
        press(SEARCH);

        assertEquals(List.of("Не найдено ни одного принтера!"), answerDialogs(null, null));
        assertFalse(AgentSettings.getSettings().useWiFi());
        assertEquals(SEARCH, wifiLabel());
    }

    @Test
    void oneFoundIsUsedAtOnceAndKeptOverARestartThenComPortAgain() throws Exception {
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        printer(0, "0491000201");

        click(SEARCH);

        assertEquals(Stubs.WIFI_PORTS[0], fp.getSocketAddress().getPort());
        assertEquals("0491000201", fp.getLiteInfo().getFactoryNumber());
        assertEquals(COM, wifiLabel());
        String ini = new String(Files.readAllBytes(Paths.get("agent.ini")));
        assertTrue(ini.contains("wifi = true") && ini.contains("factory_number = 0491000201"), ini);
        GUICreator gui = gui();
        gui.createAboutFrame();
        String connection = "WiFi (localhost:" + Stubs.WIFI_PORTS[0] + ")";
        assertTrue(Stubs.waitFor(() -> texts(gui.getFrame()).contains(connection)),
                () -> texts(gui.getFrame()).toString());
        gui.getFrame().dispose();

        // At a restart the saved printer is looked for among those that answer, by its factory number.
        printer(1, "0491000202");
        ComProxyBridge bridge = Stubs.context().getBean(ComProxyBridge.class);
        assertEquals(Stubs.WIFI_PORTS[0], new FiscalPrinter(bridge).getSocketAddress().getPort());

        click(COM);

        assertEquals(Stubs.DEVICE_PORT, fp.getSocketAddress().getPort());
        assertFalse(AgentSettings.getSettings().useWiFi());
        assertEquals(null, AgentSettings.getSettings().getFactoryNumber());
        assertEquals(SEARCH, wifiLabel());
    }

    @Test
    void severalFoundAskCancelKeepsApplySwitches() throws Exception {
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        printer(0, "0491000201");
        printer(1, "0491000202");

        for (Integer row : new Integer[]{null, 1}) {
            press(SEARCH);
            assertEquals(List.of("choice"), answerDialogs(row, null));
            if (row == null) {
                assertEquals(Stubs.DEVICE_PORT, fp.getSocketAddress().getPort());
                assertFalse(AgentSettings.getSettings().useWiFi());
            }
        }
        List<Integer> ports = List.of(Stubs.WIFI_PORTS[0], Stubs.WIFI_PORTS[1]);
        assertTrue(ports.contains(fp.getSocketAddress().getPort()));
        assertEquals(fp.getLiteInfo().getFactoryNumber(), AgentSettings.getSettings().getFactoryNumber());
    }

    @Test
    void failedReconnectOffersThePreviousSettings() throws Exception {
        FiscalPrinter fp = Stubs.context().getBean(FiscalPrinter.class);
        printer(0, "0491000201");
        click(SEARCH);
        Stubs.stopDevice();

        press(COM);

        assertEquals(List.of("Вернуть предыдущие параметры подключения?"), answerDialogs(null, JOptionPane.YES_OPTION));
        assertTrue(AgentSettings.getSettings().useWiFi());
        assertEquals("0491000201", AgentSettings.getSettings().getFactoryNumber());
        assertEquals(Stubs.WIFI_PORTS[0], fp.getSocketAddress().getPort());
        assertTrue(fp.isOnline());
    }
}
