/*
 * Builds and fills a window that reports the agent version, the ComProxy routing service version,
 * the cash register (KKT) state, the fiscal storage (FN) and the fiscal data operator settings.
 * The constructor lays out four titled panels, two link labels and a button row. All panels share
 * one GridBagLayout, and two reusable constraint objects are adjusted between sections. It then
 * starts fillVersion on a pool thread. fillVersion sets the version labels and calls fillValues,
 * which queries the FiscalPrinter bean and updates the labels. Its finally block hides the spinner
 * and shows the frame, so the window appears only after a load attempt ends, including a failed
 * one.
 */
package ru.cynelin.agent.gui.forms;

import static ru.cynelin.agent.utils.StringUtils.declension;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.ScrollPane;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.Executors;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.VikiFiscalModel;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.components.JLinkLabel;
import ru.cynelin.agent.gui.components.JTitledBorder;
import ru.cynelin.agent.gui.listeners.buttons.CloseButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.RefreshButtonListener;
import ru.cynelin.agent.gui.listeners.buttons.SendLogsButtonListener;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.time.Now;

/**
 * The labels are created once in the constructor and rewritten by fillValues on every load, so a
 * refresh overwrites values in place instead of rebuilding the form.
 */
public class AboutFrame extends BaseFrame
{
    /**
     * Both beans are looked up from the application context when the frame is built; fillValues
     * reads device state through them each time it runs.
     */
    private final FiscalPrinter       fiscalPrinter   = ApplicationContextProvider.getBean(FiscalPrinter.class);
    private final ComProxyBridge      comProxyBridge  = ApplicationContextProvider.getBean(ComProxyBridge.class);
    private final AgentSettings       settings        = AgentSettings.getSettings();
    private final JLabel              agentVersion;
    private final JLabel              comProxyVersion;
    private final JLabel              kabinetUser;
    private final JLabel              kktVersion;
    private final JLabel              kktModel;
    private final JLabel              unsentDocuments;
    private final JLabel              fnExpired;
    private final JLabel              shiftOpened;
    private final JLabel              ofdName;
    private final JLabel              fiscalMode;
    private final JLabel              ofdHost;
    private final JLabel              ofdPort;
    private final JLabel              fnFill;
    private final JTitledBorder       fnBorder;
    private final JTitledBorder       kktBorder;
    private final JLabel              fnNumber;
    private final JLabel              fnVersion;
    private final JLabel              ffdFnVersion;
    private final JLabel              ffdKktVersion;
    private final JButton             viewLicenses;
    private final JLabel              licensesTitle;
    private final JLabel              connectionType;
    private final JLabel              wifiExists;
    private final JLabel              wifiVersion;
    private final JLabel              kktFactoryNumber;

    /**
     * Components are added in row order: a title label with cTitle, then its value with cValue. A
     * panel is then added to valuesPane with cTitle widened to two columns, and cTitle is narrowed
     * again before the next panel's rows.
     */
    public AboutFrame(final GUICreator guiCreator)
    {
        super(guiCreator);

        final JPanel contentPane = new JPanel(new BorderLayout());

        // The same GridBagLayout instance is the layout of valuesPane and of every section panel;
        // it keys constraints by component, so sharing it does not mix up rows between containers.
        final GridBagLayout gbl = new GridBagLayout();
        final JPanel valuesPane = new JPanel(gbl);
        valuesPane.setBorder(new EmptyBorder(20, 10, 10, 10));
        // GridBagLayout stores a clone of the constraints on setConstraints and on add with
        // constraints, which is why cTitle can be mutated later without moving components that
        // were already placed.
        GridBagConstraints cTitle = SwingUtils.createConstraints(SwingUtils.Type.TITLE);
        GridBagConstraints cValue = SwingUtils.createConstraints(SwingUtils.Type.VALUE);

        // Agent info
        final JPanel agentPanel = new JPanel(gbl);
        final JTitledBorder agentBorder = new JTitledBorder(agentPanel, "Общие");
        agentPanel.setBorder(new CompoundBorder(agentBorder, new EmptyBorder(0, 10, 0, 10)));
        JLabel agentTitle = new JLabel("Версия Агента");
        gbl.setConstraints(agentTitle, cTitle);
        // Every value label starts as the no-data text and keeps it if fillValues returns early,
        // for example when the device is offline.
        agentVersion = new JLabel("Нет данных");
        agentVersion.setFont(SwingUtils.VALUE_FONT);
        // A one-pixel bottom matte border underlines each value; the same border is repeated for
        // every value label below.
        agentVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(agentVersion, cValue);
        agentVersion.setFocusable(false);
        agentPanel.add(agentTitle);
        agentPanel.add(agentVersion);

        // comProxy info
        JLabel comProxyTitle = new JLabel("Версия службы маршрутизации ComProxy");
        gbl.setConstraints(comProxyTitle, cTitle);
        comProxyVersion = new JLabel("Нет данных");
        comProxyVersion.setFont(SwingUtils.VALUE_FONT);
        comProxyVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(comProxyVersion, cValue);
        comProxyVersion.setFocusable(false);
        agentPanel.add(comProxyTitle);
        agentPanel.add(comProxyVersion);

        // Kabinet info
        final JLabel cabinetTitle = new JLabel("Подключение к Кабинету");
        gbl.setConstraints(cabinetTitle, cTitle);
        kabinetUser = new JLabel("Нет данных");
        kabinetUser.setFont(SwingUtils.VALUE_FONT);
        kabinetUser.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kabinetUser, cValue);
        kabinetUser.setFocusable(false);
        agentPanel.add(cabinetTitle);
        agentPanel.add(kabinetUser);

        // The licenses row starts hidden and disabled; fillValues reveals it only when the model
        // is not PIRIT_2F.
        licensesTitle = new JLabel("Лицензии на платные функции");
        licensesTitle.setVisible(false);
        gbl.setConstraints(licensesTitle, cTitle);
        viewLicenses = new JButton("Просмотр");
        viewLicenses.setEnabled(false);
        viewLicenses.setVisible(false);
        viewLicenses.setFont(SwingUtils.VALUE_FONT);
        gbl.setConstraints(viewLicenses, cValue);
        viewLicenses.setFocusable(false);
        agentPanel.add(licensesTitle);
        agentPanel.add(viewLicenses);

        // The agent panel spans both columns and stretches horizontally inside valuesPane.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;
        valuesPane.add(agentPanel, cTitle);

        // Kkt info
        final JPanel kktPanel = new JPanel(gbl);
        kktBorder = new JTitledBorder(kktPanel, "ККТ");
        kktPanel.setBorder(new CompoundBorder(kktBorder, new EmptyBorder(0, 10, 0, 10)));
        // Narrowing cTitle back to one column with no fill before the KKT rows keeps their titles
        // in the left column beside their values.
        cTitle.gridwidth = 1;
        cTitle.fill = GridBagConstraints.NONE;
        final JLabel factoryNumberTitle = new JLabel("Заводской номер");
        gbl.setConstraints(factoryNumberTitle, cTitle);
        kktFactoryNumber = new JLabel("Нет данных");
        kktFactoryNumber.setFont(SwingUtils.VALUE_FONT);
        kktFactoryNumber.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kktFactoryNumber, cValue);
        kktFactoryNumber.setFocusable(false);
        kktPanel.add(factoryNumberTitle);
        kktPanel.add(kktFactoryNumber);
        JLabel modelTitle = new JLabel("Модель");
        gbl.setConstraints(modelTitle, cTitle);
        kktModel = new JLabel("Нет данных");
        kktModel.setFont(SwingUtils.VALUE_FONT);
        kktModel.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kktModel, cValue);
        kktModel.setFocusable(false);
        kktPanel.add(modelTitle);
        kktPanel.add(kktModel);
        final JLabel kktVersionTitle = new JLabel("Версия ПО");
        gbl.setConstraints(kktVersionTitle, cTitle);
        kktVersion = new JLabel("Нет данных");
        kktVersion.setFont(SwingUtils.VALUE_FONT);
        kktVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(kktVersion, cValue);
        kktVersion.setFocusable(false);
        kktPanel.add(kktVersionTitle);
        kktPanel.add(kktVersion);
        final JLabel ffdKktTitle = new JLabel("Макс. поддерживаемая версия ФФД");
        gbl.setConstraints(ffdKktTitle, cTitle);
        ffdKktVersion = new JLabel("Нет данных");
        ffdKktVersion.setFont(SwingUtils.VALUE_FONT);
        ffdKktVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ffdKktVersion, cValue);
        ffdKktVersion.setFocusable(false);
        kktPanel.add(ffdKktTitle);
        kktPanel.add(ffdKktVersion);
        JLabel connectionTitle = new JLabel("Подключение");
        gbl.setConstraints(connectionTitle, cTitle);
        connectionType = new JLabel("Нет данных");
        connectionType.setFont(SwingUtils.VALUE_FONT);
        connectionType.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(connectionType, cValue);
        connectionType.setFocusable(false);
        kktPanel.add(connectionTitle);
        kktPanel.add(connectionType);
        JLabel wifiModuleTitle = new JLabel("WiFi-модуль");
        gbl.setConstraints(wifiModuleTitle, cTitle);
        // Unlike the other values this one starts as the absent text, so a device that returns no
        // info still reads as having no WiFi module.
        wifiExists = new JLabel("Отсутствует");
        wifiExists.setFont(SwingUtils.VALUE_FONT);
        wifiExists.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(wifiExists, cValue);
        wifiExists.setFocusable(false);
        kktPanel.add(wifiModuleTitle);
        kktPanel.add(wifiExists);
        JLabel wifiVersionTitle = new JLabel("Версия WiFi-модуля");
        gbl.setConstraints(wifiVersionTitle, cTitle);
        wifiVersion = new JLabel("Нет данных");
        wifiVersion.setFont(SwingUtils.VALUE_FONT);
        wifiVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(wifiVersion, cValue);
        wifiVersion.setFocusable(false);
        kktPanel.add(wifiVersionTitle);
        kktPanel.add(wifiVersion);

        // The next two status lines and then the KKT panel itself take the full two-column width.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;

        fiscalMode = new JLabel();
        fiscalMode.setFont(SwingUtils.VALUE_FONT);
        // A preferred width of zero lets the horizontal fill decide the width instead of the text
        // length, so a long status string does not widen the form; height is fixed at 16.
        fiscalMode.setPreferredSize(new Dimension(0, 16));
        fiscalMode.setHorizontalAlignment(SwingConstants.LEADING);
        gbl.setConstraints(fiscalMode, cTitle);
        kktPanel.add(fiscalMode);

        shiftOpened = new JLabel();
        shiftOpened.setFont(SwingUtils.VALUE_FONT);
        shiftOpened.setPreferredSize(new Dimension(0, 16));
        shiftOpened.setHorizontalAlignment(SwingConstants.LEADING);
        gbl.setConstraints(shiftOpened, cTitle);
        kktPanel.add(shiftOpened);

        // cTitle still spans two columns here, so the KKT panel is placed the same way as the
        // agent panel.
        valuesPane.add(kktPanel, cTitle);

        // FiscalStorage info
        final JPanel fnPanel = new JPanel(gbl);
        fnBorder = new JTitledBorder(fnPanel, "Фискальный накопитель");
        fnPanel.setBorder(new CompoundBorder(fnBorder, new EmptyBorder(0, 10, 0, 10)));
        // The FN rows need the narrow one-column constraints again after the full-width KKT lines
        // above.
        cTitle.gridwidth = 1;
        cTitle.fill = GridBagConstraints.NONE;
        final JLabel fnNumberTitle = new JLabel("Номер");
        gbl.setConstraints(fnNumberTitle, cTitle);
        fnNumber = new JLabel("Нет данных");
        fnNumber.setFont(SwingUtils.VALUE_FONT);
        fnNumber.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnNumber, cValue);
        fnNumber.setFocusable(false);
        fnPanel.add(fnNumberTitle);
        fnPanel.add(fnNumber);
        JLabel fnVersionTitle = new JLabel("Версия");
        gbl.setConstraints(fnVersionTitle, cTitle);
        fnVersion = new JLabel("Нет данных");
        fnVersion.setFont(SwingUtils.VALUE_FONT);
        fnVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnVersion, cValue);
        fnVersion.setFocusable(false);
        fnPanel.add(fnVersionTitle);
        fnPanel.add(fnVersion);
        final JLabel ffdFnTitle = new JLabel("Версия ФФД");
        gbl.setConstraints(ffdFnTitle, cTitle);
        ffdFnVersion = new JLabel("Нет данных");
        ffdFnVersion.setFont(SwingUtils.VALUE_FONT);
        ffdFnVersion.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ffdFnVersion, cValue);
        ffdFnVersion.setFocusable(false);
        fnPanel.add(ffdFnTitle);
        fnPanel.add(ffdFnVersion);
        final JLabel fnExpiredTitle = new JLabel("Срок действия");
        gbl.setConstraints(fnExpiredTitle, cTitle);
        fnExpired = new JLabel("Нет данных");
        fnExpired.setFont(SwingUtils.VALUE_FONT);
        fnExpired.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnExpired, cValue);
        fnExpired.setFocusable(false);
        fnPanel.add(fnExpiredTitle);
        fnPanel.add(fnExpired);
        final JLabel fnFilledTitle = new JLabel("Заполнен");
        gbl.setConstraints(fnFilledTitle, cTitle);
        fnFill = new JLabel("Нет данных");
        fnFill.setFont(SwingUtils.VALUE_FONT);
        fnFill.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(fnFill, cValue);
        fnFill.setFocusable(false);
        fnPanel.add(fnFilledTitle);
        fnPanel.add(fnFill);

        // Widen again so the FN panel fills the row in valuesPane.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;
        valuesPane.add(fnPanel, cTitle);

        // Ofd info
        cTitle.gridwidth = 1;
        // The operator panel gets no field for its border because its title never changes, unlike
        // the KKT and FN borders.
        cTitle.fill = GridBagConstraints.NONE;
        final JPanel ofdPanel = new JPanel(gbl);
        ofdPanel.setBorder(new CompoundBorder(new JTitledBorder("Оператор фискальных данных"), new EmptyBorder(0, 10, 0, 10)));
        final JLabel ofdNameTitle = new JLabel("Наименование");
        gbl.setConstraints(ofdNameTitle, cTitle);
        ofdName = new JLabel("Нет данных");
        ofdName.setFont(SwingUtils.VALUE_FONT);
        ofdName.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdName, cValue);
        ofdName.setFocusable(false);
        ofdPanel.add(ofdNameTitle);
        ofdPanel.add(ofdName);
        JLabel ofdHostTitle = new JLabel("Адрес сервера");
        gbl.setConstraints(ofdHostTitle, cTitle);
        ofdHost = new JLabel("Нет данных");
        ofdHost.setFont(SwingUtils.VALUE_FONT);
        ofdHost.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdHost, cValue);
        ofdHost.setFocusable(false);
        ofdPanel.add(ofdHostTitle);
        ofdPanel.add(ofdHost);
        JLabel ofdPortTitle = new JLabel("Порт сервера");
        gbl.setConstraints(ofdPortTitle, cTitle);
        ofdPort = new JLabel("Нет данных");
        ofdPort.setFont(SwingUtils.VALUE_FONT);
        ofdPort.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(ofdPort, cValue);
        ofdPort.setFocusable(false);
        ofdPanel.add(ofdPortTitle);
        ofdPanel.add(ofdPort);
        JLabel unsentTitle = new JLabel("Неотправленных документов");
        gbl.setConstraints(unsentTitle, cTitle);
        unsentDocuments = new JLabel("Нет данных");
        unsentDocuments.setFont(SwingUtils.VALUE_FONT);
        unsentDocuments.setBorder(new MatteBorder(0, 0, 1, 0, Color.black));
        gbl.setConstraints(unsentDocuments, cValue);
        unsentDocuments.setFocusable(false);
        ofdPanel.add(unsentTitle);
        ofdPanel.add(unsentDocuments);

        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;
        valuesPane.add(ofdPanel, cTitle);

        // The two link labels use the full-width constraints left from the operator panel; the
        // repeated assignment keeps them independent of that order.
        cTitle.gridwidth = 2;
        cTitle.fill = GridBagConstraints.HORIZONTAL;

        final JLinkLabel siteLink = new JLinkLabel("Зайти на сайт Альфатерм", "https://vendor.example");
        siteLink.setFont(SwingUtils.VALUE_FONT);
        siteLink.setPreferredSize(new Dimension(0, 16));
        siteLink.setHorizontalAlignment(SwingConstants.CENTER);
        gbl.setConstraints(siteLink, cTitle);
        valuesPane.add(siteLink);

        // The cabinet link target is read from settings when the frame is built, so later settings
        // changes do not update it.
        JLinkLabel cabinetLink = new JLinkLabel("Зайти в Кабинет Альфатерм", AgentSettings.getSettings().getKabinetHost());
        cabinetLink.setFont(SwingUtils.VALUE_FONT);
        cabinetLink.setPreferredSize(new Dimension(0, 16));
        cabinetLink.setHorizontalAlignment(SwingConstants.CENTER);
        gbl.setConstraints(cabinetLink, cTitle);
        valuesPane.add(cabinetLink);

        // An AWT ScrollPane wraps the values so the form can scroll when the height cap below
        // makes the window shorter than its content.
        final ScrollPane scrollPane = new ScrollPane();
        scrollPane.add(valuesPane, BorderLayout.CENTER);
        contentPane.add(scrollPane, BorderLayout.CENTER);

        final JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new FlowLayout());
        buttonsPane.setBorder(new EmptyBorder(10, 10, 10, 10));

        final JButton sendLogsButton = new JButton(new SendLogsButtonListener(guiCreator));
        sendLogsButton.setFocusable(false);
        buttonsPane.add(sendLogsButton);

        // The refresh button is handed fillVersion itself, so a refresh repeats the full load,
        // including the spinner, the version labels and the final setVisible and toFront.
        final JButton refreshButton = new JButton(new RefreshButtonListener(this::fillVersion));
        refreshButton.setFocusable(false);
        buttonsPane.add(refreshButton);

        final JButton cancelButton = new JButton(new CloseButtonListener(guiCreator));
        cancelButton.setFocusable(false);
        buttonsPane.add(cancelButton);

        contentPane.add(buttonsPane, BorderLayout.SOUTH);

        setContentPane(contentPane);
        // pack lays out the frame so buttonsPane has a real height; before layout getHeight would
        // return zero and the size formula below would come out too small.
        pack();

        setLocationRelativeTo(null);

        // Screen size and insets are read so the window height can be capped to the usable screen
        // area above the bottom inset.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(this.getGraphicsConfiguration());
        Dimension pref = valuesPane.getPreferredSize();

        // Width is fixed at 485 and height is the values preferred height plus the button row
        // height plus a fixed 68, capped at screen height minus the bottom inset. With a preferred
        // height of 600, a button row of 45 and a 768 screen with a 40 inset, the result is
        // min(728, 713) = 713.
        this.setSize(485, Math.min(screenSize.height - screenInsets.bottom, pref.height + buttonsPane.getHeight() + 68));
        // Centering again after resizing, because the first centering used the packed size.
        setLocationRelativeTo(null);

        // The load runs off the constructor thread so building the frame does not wait for device
        // queries; the frame stays hidden until fillValues reaches its finally block.
        Executors.newCachedThreadPool().execute(this::fillVersion);
    }

    /**
     * Sets the versions that do not depend on the device, then delegates the device queries to
     * fillValues, which hides the spinner started here.
     */
    private void fillVersion()
    {
        // The spinner is shown before any query and hidden only in fillValues' finally block, so
        // every path out of the load removes it.
        Spinner.show(this, getGuiCreator().getApplicationIcon(), getGuiCreator().getApplicationTitle(), "Получение данных от ККТ");

        // The agent version comes from the build constant, so it is always filled even when every
        // device query below fails.
        agentVersion.setText(AgentServiceVersion.VERSION.toComparableString());
        // Runs before the device is checked, so agent and ComProxy versions show even when the KKT
        // is offline. A failed ComProxy query only leaves its label as it was.
        try
        {
            comProxyVersion.setText(comProxyBridge.getInfo().getVersionAsString());
        }
        catch (Exception e)
        {
            log.warn("Error on getting ComProxy version: {}", e.getMessage());
        }

        fillValues();
    }

    /**
     * Each query depends on the earlier ones returning, so an exception thrown midway leaves later
     * labels with their old values. The outer catch only logs, and finally shows the frame either
     * way.
     */
    private void fillValues()
    {
        try
        {
            // Offline exits at once; the finally block still runs, so the frame opens with the
            // no-data texts, or with the previous values on a refresh, since nothing here clears
            // them.
            if (!fiscalPrinter.isOnline())
            {
                return;
            }

            // The registration flag is read once and used both for the cabinet row and for the KKT
            // border title near the end.
            boolean kktRegistered = fiscalPrinter.isKktRegistered();

            // This inner try keeps a failure while reading the owner from aborting the rest of the
            // load; only this row is skipped.
            try
            {
                // A registered device shows the owner name from settings, or a generic connected
                // text when the owner is blank; an unregistered one shows not connected in red.
                kabinetUser.setText(kktRegistered ? StringUtils.defaultIfBlank(AgentSettings.getSettings().getOwner(), "Подключена") : "Не подключена");
                kabinetUser.setForeground(kktRegistered ? Color.black : Color.red);
            }
            catch (Exception e)
            {
                log.warn("Error on getting registration info: {}", e.getMessage());
            }

            shiftOpened.setText(fiscalPrinter.isShiftOpen() ? "Смена открыта" : "Смена закрыта");
            unsentDocuments.setText(String.valueOf(fiscalPrinter.getUnsentDocuments()));

            // The operator name, host and port come from the device configuration object, queried
            // once per field.
            ofdName.setText(fiscalPrinter.getPiritConfig().getOfdName());
            ofdHost.setText(fiscalPrinter.getPiritConfig().getOfdHost());
            ofdPort.setText(String.valueOf(fiscalPrinter.getPiritConfig().getOfdPort()));


            // The lite info is optional: when it is null the model, firmware, factory number and
            // licenses rows keep their previous values and the load continues to the full info.
            LiteFiscalPrinterInfo liteInfo = fiscalPrinter.getLiteInfo();
            if (liteInfo != null)
            {
                kktVersion.setText(liteInfo.getFirmware().getVersion().toComparableString());
                kktModel.setText(liteInfo.getReadableFiscalModelName());
                kktFactoryNumber.setText(liteInfo.getFactoryNumber());
                // The licenses row is only made visible for models other than PIRIT_2F; for that
                // model it stays hidden.
                if (fiscalPrinter.getLiteInfo().getFiscalModel() != VikiFiscalModel.PIRIT_2F)
                {
                    licensesTitle.setVisible(true);
                    viewLicenses.setVisible(true);
                    // The license collection is captured by the action below, so the dialog shows
                    // the list read at this load until the next refresh replaces the action.
                    Collection<LicenseInfo> licenses = liteInfo.getCynelinKeys(true);
                    // setAction takes its text and enabled state from the action, which is why the
                    // button's enabled state is set only after this call.
                    viewLicenses.setAction(new AbstractAction("Просмотр")
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            LicensesDialog.show(getGuiCreator(), licenses, AboutFrame.this);
                        }
                    });
                    // With an empty license list the button stays visible but disabled.
                    viewLicenses.setEnabled(!licenses.isEmpty());
                }
            }

            // Without full info the method returns here, before the connection, WiFi, FN and
            // border updates; the finally block still shows the frame.
            FiscalPrinterInfo info = fiscalPrinter.getInfo();
            if (info == null)
            {
                return;
            }

            InetSocketAddress socketAddress = fiscalPrinter.getSocketAddress();
            connectionType.setText(
                    settings.useWiFi()
                    ? String.format("WiFi (%s:%d)", socketAddress.getHostName(), socketAddress.getPort())
                    : String.format("COM-порт (порт кассы %s)", comProxyBridge.getPosPort())
            );
            wifiExists.setText(info.hasWiFiHardware() ? "Присутствует" : "Отсутствует");
            // A missing WiFi module version maps to the no-data text instead of a null label.
            wifiVersion.setText(Optional.ofNullable(info.getWiFiHardwareVersion()).map(Version::toComparableString).orElse("Нет данных"));

            // With no expiration date the expiry row keeps its previous text and color.
            LocalDate expirationDate = info.getExpirationDate();
            if (expirationDate != null)
            {
                // Days are counted up to the day before expiration: today the 10th and expiration
                // the 20th gives 9 days left. An expired FN gives zero or a negative count.
                long daysLeft = ChronoUnit.DAYS.between(Now.localDate(), expirationDate.minusDays(1));
                // The three word forms passed to declension make both the verb and the noun agree
                // with the day count.
                fnExpired.setText(expirationDate.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
                                  + " (" + declension(daysLeft, "остался", "осталось", "осталось")
                                  + ' ' + daysLeft + ' ' + declension(daysLeft, "день", "дня", "дней") + ')'
                                 );
                // Five days or fewer, which includes expired, is red; six to 29 days use the
                // warning color; 30 or more is black.
                fnExpired.setForeground(daysLeft <= 5 ? Color.red : daysLeft < 30 ? SwingUtils.WARN_COLOR : Color.black);
            }

            fnNumber.setText(info.getKktInfo().getFnNumber());

            // In training mode the FN fill, version and FFD version are reset to no-data in black
            // instead of being queried.
            if (info.isTrainingMode())
            {
                fnFill.setText("Нет данных");
                fnFill.setForeground(Color.black);
                fnVersion.setText("Нет данных");
                ffdFnVersion.setText("Нет данных");
            }
            else
            {
                // The almost-filled flag only distinguishes above or below 90 percent, shown in
                // red above the threshold.
                boolean almostFilled = fiscalPrinter.isAlmostFilled();
                fnFill.setText(BooleanUtils.toString(almostFilled, "более", "менее") + " чем на 90%");
                fnFill.setForeground(almostFilled ? Color.red : Color.black);
                fnVersion.setText(info.getFnVersion());
                ffdFnVersion.setText(info.getFfdVersion().getVersion());
            }

            fiscalMode.setText(BooleanUtils.toString(info.isFiscalMode(), "Фискальный режим", "Нефискальный режим"));

            // The KKT maximum FFD row is filled from the info's maximum FN FFD version.
            ffdKktVersion.setText(info.getMaxFfdFnVersion().getVersion());

            // The KKT border title switches to the not-connected text and alert state when the
            // device is not registered; repaint makes the panel redraw the changed border.
            kktBorder.setTitle(BooleanUtils.toString(kktRegistered, "ККТ", "ККТ не подключена к Кабинету"));
            kktBorder.setAlert(!kktRegistered);
            kktBorder.repaint();
            // The FN border shows the registration state in its title and turns on alert when the
            // FN is not registered.
            fnBorder.setTitle(String.format("Фискальный накопитель (%s)", BooleanUtils.toString(info.isFnRegistered(), "Зарегистрирован", "Не зарегистрирован")));
            fnBorder.setAlert(!info.isFnRegistered());
            fnBorder.repaint();
        }
        catch (Exception e)
        {
            // Any failure in the queries above is logged with its stack trace; labels updated
            // before the failure keep their new values.
            log.error(e.getMessage(), e);
        }
        finally
        {
            // The spinner is always hidden here, also after an early return or an exception, since
            // fillVersion only shows it.
            Spinner.hide();

            // The frame is shown and raised after every load, so a refresh also brings an open
            // window to the front.
            setVisible(true);
            toFront();
        }
    }
}
