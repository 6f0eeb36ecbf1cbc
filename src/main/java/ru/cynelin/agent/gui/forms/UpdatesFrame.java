/*
 * Asks the update server for patches for the agent, the COM proxy, the printer firmware and the
 * printer's Wi-Fi module, and shows a resizable window with one tab per available update plus
 * Close and Update buttons. The static requestUpdates method collects the non-empty responses into
 * an ordered map. The window displays the map passed to its constructor. Pressing Update loads and
 * stages each patch in map order and then starts the update. The first failure shows an error,
 * clears the in-progress flag and stops. The service beans are looked up once, into static fields,
 * when the class is initialised.
 */
package ru.cynelin.agent.gui.forms;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.comproxy.ServiceState;
import ru.cynelin.agent.server.data_transfer.TaskFileCreator;
import ru.cynelin.agent.server.data_transfer.UpdateType;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.domain.ServerInfo;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.semver.Version;

public class UpdatesFrame extends BaseFrame {
    private static final Font DIALOG_FONT = new Font(null, Font.PLAIN, 14);
    /**
     * These static lookups run at class initialisation, so the application context must already be
     * available the first time this class is touched.
     */
    private static final ComProxyBridge comProxyBridge = ApplicationContextProvider.getBean(ComProxyBridge.class);
    private static final FiscalPrinter fiscalPrinter = ApplicationContextProvider.getBean(FiscalPrinter.class);
    private static final UpdateServerBridge updateServer = ApplicationContextProvider.getBean(UpdateServerBridge.class);
    private static final UpdaterHelper updaterHelper = ApplicationContextProvider.getBean(UpdaterHelper.class);
    private final AgentNotifierService notifierService;
    /**
     * Iteration order of this map sets both the tab order and the order in which patches are
     * loaded.
     */
    private final Map<UpdateType, PatchResponseData> availablePatches;
    private final AbstractAction closeAction = new AbstractAction("Закрыть") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            setVisible(false);
        }
    };
    /**
     * Hides the window, then for each entry loads the software and writes a task file for that
     * update type. processUpdate is reached only if every entry succeeded.
     */
    private final AbstractAction updateAction = new AbstractAction("Обновить") {
        @Override
        public void actionPerformed(final ActionEvent e) {
            setVisible(false);

            notifierService.fireStartDownload();

            for (Map.Entry<UpdateType, PatchResponseData> entry : availablePatches.entrySet()) {
                try {
                    updaterHelper.loadSoftware(entry.getKey(), entry.getValue());

                    TaskFileCreator.create(entry.getKey());
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(
                            null,
                            String.format("Ошибка обновления «%s»\n%s", entry.getKey().getDescription(), ex.getMessage()),
                            "Ошибка",
                            JOptionPane.ERROR_MESSAGE
                    );

                    // On the first failure the in-progress flag is cleared and the method returns.
                    // Later entries are not loaded and processUpdate is not called.
                    notifierService.setUpdateInProgress(false);

                    return;
                }
            }

            updaterHelper.processUpdate();
        }
    };

    public UpdatesFrame(final GUICreator guiCreator, final Map<UpdateType, PatchResponseData> availablePatches) {
        super(guiCreator);

        this.notifierService = ApplicationContextProvider.getBean(AgentNotifierService.class);

        this.availablePatches = availablePatches;

        setTitle("Информация об обновлении");

        requestUpdates(guiCreator);

        showDialog();
    }

    /**
     * Content is added before pack so that pack sizes the window from the 450x580 preferred size.
     * The user can shrink it no further than 450x300.
     */
    private void showDialog() {
        addUpdatesInfo();
        addButtons();

        setPreferredSize(new Dimension(450, 580));
        setMinimumSize(new Dimension(450, 300));
        setResizable(true);
        pack();

        setLocationRelativeTo(null);
        setVisible(true);
    }

    /**
     * Returns a LinkedHashMap filled in the fixed order agent, COM proxy, printer firmware, Wi-Fi.
     * A product gets an entry only when the server response is non-null and its patch list is
     * non-empty, so an empty map means nothing to update. Exceptions from the server requests
     * propagate to the caller, but the spinner is still hidden in the finally block.
     */
    public static Map<UpdateType, PatchResponseData> requestUpdates(final GUICreator guiCreator) {
        try {
            Spinner.show(
                    guiCreator.getApplicationIcon(),
                    guiCreator.getApplicationTitle(),
                    "Выполняется запрос обновлений"
            );

            final Map<UpdateType, PatchResponseData> result = new LinkedHashMap<>();

            LiteFiscalPrinterInfo liteInfo;
            try {
                // If the printer is disconnected or reading its info fails, liteInfo is null. The
                // requests then go out without device identity instead of aborting.
                liteInfo = fiscalPrinter.isConnected() ? fiscalPrinter.getLiteInfo() : null;
            } catch (final Exception ex) {
                liteInfo = null;
            }

            Optional.ofNullable(getPatches(
                    UpdateProduct.AGENT, AgentServiceVersion.VERSION, liteInfo
            )).filter(patchResponseData ->
                    !patchResponseData.getPatches().isEmpty()
            ).ifPresent(patchResponseData ->
                    result.put(UpdateType.UPDATE_AGENT, patchResponseData)
            );

            // The COM proxy is queried only when its service is in any state other than
            // NOT_INSTALLED.
            if (comProxyBridge.getComProxyState().getServiceState() != ServiceState.NOT_INSTALLED) {
                Optional.ofNullable(getPatches(
                        UpdateProduct.COMPROXY, comProxyBridge.getInfo().getVersion(), liteInfo
                )).filter(patchResponseData ->
                        !patchResponseData.getPatches().isEmpty()
                ).ifPresent(patchResponseData ->
                        result.put(UpdateType.UPDATE_COMPROXY, patchResponseData)
                );
            }

            // Firmware and Wi-Fi updates need both a connected printer and successfully read lite
            // info. The firmware type decides which update product is requested.
            if (fiscalPrinter.isConnected() && liteInfo != null) {
                final FiscalPrinterFirmware firmware = liteInfo.getFirmware();

                Optional.ofNullable(getPatches(
                        firmware.getType().getUpdateProduct(), firmware.getVersion(), liteInfo
                )).filter(patchResponseData ->
                        !patchResponseData.getPatches().isEmpty()
                ).ifPresent(patchResponseData ->
                        result.put(UpdateType.UPDATE_KKT, patchResponseData)
                );

                final FiscalPrinterInfo info = fiscalPrinter.getInfo();

                // Wi-Fi module updates are requested only when full info was read, the device has
                // Wi-Fi hardware and Wi-Fi use is enabled in the agent settings.
                if (info != null && info.hasWiFiHardware() && AgentSettings.getSettings().useWiFi()) {
                    Optional.ofNullable(getPatches(
                            UpdateProduct.WIFI_FIRMWARE, info.getWiFiHardwareVersion(), liteInfo
                    )).filter(patchResponseData ->
                            !patchResponseData.getPatches().isEmpty()
                    ).ifPresent(patchResponseData ->
                            result.put(UpdateType.UPDATE_WIFI, patchResponseData)
                    );
                }
            }

            return result;
        } finally {
            Spinner.hide();
        }
    }

    /**
     * Without device info the request carries a null UUID and false for the license flag; with it,
     * the subscription license must exist in the returned list.
     */
    private static PatchResponseData getPatches(final UpdateProduct product, final Version version, final LiteFiscalPrinterInfo liteInfo) {
        return updateServer.requestUpdatesList(
                product,
                version,
                liteInfo != null ? liteInfo.getUuid() : null,
                liteInfo != null && liteInfo.getLicenses().get(LicenseInfo.RENEW_SUBSCRIPTION).isActive()
        );
    }

    private void addUpdatesInfo() {
        final JTabbedPane tabs = new JTabbedPane();

        // One tab per map entry, titled with the update type description. Each tab scrolls
        // vertically only, so long notes wrap instead of widening the window.
        availablePatches.forEach((key, value) -> {
            final JPanel panel = new JPanel();

            final JLabel patchInfo = patchInfoToElement(value);
            panel.add(patchInfo);

            final JScrollPane scrollPane = new JScrollPane(
                    panel,
                    ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                    ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            );
            scrollPane.setViewportBorder(BorderFactory.createEmptyBorder());
            scrollPane.setWheelScrollingEnabled(true);

            tabs.addTab(key.getDescription(), scrollPane);
        });

        getContentPane().add(tabs, BorderLayout.CENTER);
    }

    /**
     * Builds an HTML label: a heading with the target version, then each server info block as a
     * heading followed by a bulleted list of its lines.
     */
    private JLabel patchInfoToElement(final PatchResponseData patchResponseData) {
        final StringBuilder htmlDescription = new StringBuilder();

        htmlDescription.append("<html>");
        htmlDescription.append("<center><h1>");
        htmlDescription.append("Доступна версия ");
        // Only the first patch's target version is shown. get(0) throws if the patch list is
        // empty, which requestUpdates rules out by filtering.
        htmlDescription.append(patchResponseData.getPatches().get(0).getVersion().getTo().toComparableString());
        htmlDescription.append("</h1></center>");

        // A fixed width makes the Swing HTML renderer wrap text at 300 pixels instead of laying it
        // out on one line.
        htmlDescription.append("<div width=300px>");

        for (final ServerInfo info : patchResponseData.getDescription().getInfo()) {
            htmlDescription.append("<h3>&emsp;");
            htmlDescription.append(info.getHeader());
            htmlDescription.append("</h3>");

            htmlDescription.append("<ul>");
            info.getContent().forEach(i -> {
                htmlDescription.append("<li>");
                htmlDescription.append(i);
                htmlDescription.append("</li>");
            });

            htmlDescription.append("</ul>");
        }

        htmlDescription.append("</div>");

        htmlDescription.append("</html>");

        final JLabel result = new JLabel(htmlDescription.toString());
        result.setFont(DIALOG_FONT);

        return result;
    }

    /**
     * Close and Update are placed in that order at the bottom of the window. Neither takes focus.
     */
    private void addButtons() {
        // A GridBagLayout with a single child centres the button row horizontally.
        final JPanel valuesPanel = new JPanel(new GridBagLayout());
        valuesPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        final JPanel buttonsPanel = new JPanel();
        final JButton cancelButton = new JButton(closeAction);
        cancelButton.setFocusable(false);
        buttonsPanel.add(cancelButton);
        final JButton updateButton = new JButton(updateAction);
        updateButton.setFocusable(false);
        buttonsPanel.add(updateButton);
        valuesPanel.add(buttonsPanel);

        getContentPane().add(valuesPanel, BorderLayout.SOUTH);
    }
}
