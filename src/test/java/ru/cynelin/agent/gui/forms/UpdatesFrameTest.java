package ru.cynelin.agent.gui.forms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.cynelin.agent.gui.Components.button;
import static ru.cynelin.agent.gui.Components.find;
import static ru.cynelin.agent.gui.Components.texts;

import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

import ru.cynelin.agent.Stubs;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.comproxy.ComProxySettings;
import ru.cynelin.agent.server.comproxy.ServiceState;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.settings.Constants;

class UpdatesFrameTest {

    private static final Path AGENT_RELEASE = Stubs.DATA.resolve("updates/ComProxy/ComProxyAgent/1.1.0.json");

    @Test
    void noNewerVersionSaysTheLatestIsInstalled() throws Exception {
        GUICreator gui = Stubs.context().getBean(GUICreator.class);
        Path hidden = AGENT_RELEASE.resolveSibling("1.1.0.off");
        Files.move(AGENT_RELEASE, hidden);
        try {
            Thread check = new Thread(gui::createUpdatesFrame);
            check.start();
            JOptionPane[] pane = new JOptionPane[1];
            assertTrue(Stubs.waitFor(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window.getComponentCount() > 0) {
                        pane[0] = pane[0] != null ? pane[0] : find(window, JOptionPane.class);
                    }
                }
                return pane[0] != null;
            }));
            assertEquals("Установлена последняя доступная версия!", pane[0].getMessage());
            SwingUtilities.invokeAndWait(() -> pane[0].setValue(JOptionPane.OK_OPTION));
            check.join(10000);
        } finally {
            Files.move(hidden, AGENT_RELEASE);
        }
    }

    /** A ComProxy update as the service's maker packs it: CP.jar naming its version in the manifest. */
    private static byte[] comProxyUpdate(String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("ComProxyVersion", version);
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        new JarOutputStream(jar, manifest).close();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("CP.jar"));
            out.write(jar.toByteArray());
        }
        return zip.toByteArray();
    }

    @Test
    void updateDownloadsEachProductAndInstallsAgentFirstThenComProxy() throws Exception {
        GUICreator gui = Stubs.context().getBean(GUICreator.class);
        ComProxyBridge bridge = Stubs.context().getBean(ComProxyBridge.class);
        Path releases = Files.createDirectories(Stubs.DATA.resolve("updates/ComProxy/ComProxy"));
        Files.write(releases.resolve("cp.zip"), comProxyUpdate("3.2.0"));
        Files.write(releases.resolve("3.2.0.json"), ("{\"version\":\"3.2.0\",\"file\":\"cp.zip\",\"description\":"
                + "[{\"header\":\"Исправления\",\"content\":[\"Быстрее COM-порт\"]}]}").getBytes(StandardCharsets.UTF_8));
        Path installed = Stubs.DATA.resolve("comproxy/ComProxy.jar");
        byte[] before = Files.readAllBytes(installed);
        try {
            // The external updater that would take the agent's archive away is not here.
            Files.deleteIfExists(Constants.AGENT_UPDATE_PATH);
            gui.createUpdatesFrame();
            assertTrue(gui.getFrame() instanceof UpdatesFrame);
            JTabbedPane tabs = find(gui.getFrame(), JTabbedPane.class);
            assertEquals(List.of(Constants.AGENT_READABLE_NAME.replace(' ', '\u00a0'), "Служба\u00a0ComProxy"), List.of(tabs.getTitleAt(0), tabs.getTitleAt(1)));
            String text = String.join(" ", texts(gui.getFrame()));
            assertTrue(text.contains("Доступна версия 3.2.0") && text.contains("Быстрее COM-порт"), text);

            SwingUtilities.invokeAndWait(() -> button(gui.getFrame(), "Обновить").doClick());

            // The agent goes first, through the external updater this machine lacks; ComProxy waits its turn.
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(Constants.AGENT_UPDATE_PATH));
            assertTrue(Files.exists(Constants.COMPROXY_UPDATE_PATH));
            assertEquals("3.1.0", bridge.getInfo().getVersionAsString());

            // An update that broke off earlier left its unpacked files behind.
            Files.write(Files.createDirectories(Constants.COMPROXY_UPDATE_PATH.resolveSibling("update")).resolve("CP.jar"), new byte[]{9});
            Stubs.context().getBean(UpdaterHelper.class).processUpdate();

            assertEquals("3.2.0", bridge.getInfo().getVersionAsString());
            assertFalse(Files.exists(Constants.COMPROXY_UPDATE_PATH));
            assertEquals(ServiceState.RUNNING, bridge.getComProxyState().getServiceState());
            assertEquals("COM11", bridge.getPosPort());
            assertEquals("COM10", ComProxySettings.getSettings().getCashVirtualPort());
        } finally {
            FileUtils.deleteDirectory(releases.toFile());
            Files.write(installed, before);
            gui.getFrame().dispose();
        }
    }
}
