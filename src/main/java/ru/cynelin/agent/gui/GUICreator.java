/*
 * Builds and owns the system-tray icon, its popup menu and the single dialog frame that may be
 * open, and turns the agent's AgentListener callbacks into tray balloon messages and menu enable
 * and label changes. The constructor builds the menu and wires each item to a listener that calls
 * back into this object, and start() later puts the icon in the tray. Most callbacks remember the
 * last state they reported (printer, account, update server, update readiness, FN notice, license)
 * and show a balloon only when that state changes. On each printer connect result,
 * updateComProxyState() asks comProxyBridge for the service state and adds or removes the service
 * menu item.
 */
package ru.cynelin.agent.gui;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cynelin.agent.AgentListener;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.gui.forms.AboutFrame;
import ru.cynelin.agent.gui.forms.BaseFrame;
import ru.cynelin.agent.gui.forms.RegisterFrame;
import ru.cynelin.agent.gui.forms.Spinner;
import ru.cynelin.agent.gui.forms.UnregisterFrame;
import ru.cynelin.agent.gui.forms.UpdatesFrame;
import ru.cynelin.agent.gui.listeners.tray.AboutListener;
import ru.cynelin.agent.gui.listeners.tray.AutorunListener;
import ru.cynelin.agent.gui.listeners.tray.ExitListener;
import ru.cynelin.agent.gui.listeners.tray.RegisterTrayListener;
import ru.cynelin.agent.gui.listeners.tray.SendLogsTrayListener;
import ru.cynelin.agent.gui.listeners.tray.SwitchComProxyListener;
import ru.cynelin.agent.gui.listeners.tray.UnRegisterListener;
import ru.cynelin.agent.gui.listeners.tray.UpdatesListener;
import ru.cynelin.agent.gui.listeners.tray.WiFiListener;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.comproxy.ServiceState;
import ru.cynelin.agent.server.data_transfer.UpdateType;
import ru.cynelin.agent.server.update.domain.update_list.PatchResponseData;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

@Service
public class GUICreator implements AgentListener {

    private static final Logger LOG = LoggerFactory.getLogger(GUICreator.class);
    private static final Image APPLICATION_ICON = Toolkit.getDefaultToolkit().getImage(GUICreator.class.getResource("/images/ComProxyTrayIcon.png"));
    public static final String APPLICATION_NAME = Constants.AGENT_READABLE_NAME;
    private static final String EXIT_ITEM_LABEL = "Выход";
    private static final String ABOUT_ITEM_LABEL = "Об устройстве";
    private static final String UPDATE_ITEM_LABEL = "Проверить обновление";
    private static final String SEND_LOGS_ITEM_LABEL = "Отправить лог в службу поддержки";
    private static final String REGISTER_ITEM_LABEL = "Подключить ККТ к Кабинету";
    private static final String UNREGISTER_ITEM_LABEL = "Отключить ККТ от Кабинета";
    private static final String REGISTER_MENU_LABEL = "Кабинет Дримкас";
    private static final String COM_PROXY_START_LABEL = "Запустить службу ComProxy";
    private static final String COM_PROXY_RESTART_LABEL = "Перезапустить службу ComProxy";

    private final TrayIcon trayIcon;
    private final ComProxyBridge comProxyBridge;
    /**
     * Last message type shown for each LicenseInfo, so licenseNotify repeats nothing until the
     * type changes; as a HashMap key, LicenseInfo relies on its equals and hashCode.
     */
    private final Map<LicenseInfo, TrayIcon.MessageType> licenseNotified = new HashMap<>();
    private final Menu kabinetMenu;
    private final MenuItem registerItem;
    private final MenuItem unregisterItem;
    private final MenuItem comProxyItem;
    private final MenuItem updateItem;
    private final MenuItem wifiItem;
    private final PopupMenu popup;
    private final MenuItem autorunItem;

    /**
     * The one dialog this tray owns; each create*Frame method disposes the previous frame before
     * it makes a new one.
     */
    private BaseFrame frame;
    /**
     * Three states: null before any printer connect result, then true or false; the connect
     * callbacks compare against it so that only transitions produce a balloon.
     */
    private Boolean printerOk;
    /**
     * Both flags start true, so a first report that the connection is fine shows nothing and a
     * first failure does show.
     */
    private volatile boolean kabinetOk = true;
    private volatile boolean updateServerOk = true;
    /**
     * Becomes true once an "update available" INFO message has been shown, and is never reset
     * here.
     */
    private boolean updateReady;
    private String lastFNNotify = "";
    /**
     * Still false when the constructor reads it, so the service item starts with the start label
     * until updateComProxyState() runs.
     */
    private boolean comproxyStarted;

    /**
     * Returns null when no frame is open.
     */
    public String getPinText() {
        return frame != null ? frame.getPin() : null;
    }

    public BaseFrame getFrame() {
        return frame;
    }

    public TrayIcon getTrayIcon() {
        return trayIcon;
    }

    private void showMessage(String message, TrayIcon.MessageType type) {
        if (trayIcon != null) {
            LOG.info("Show message: [{}] - {}", type, message);
            trayIcon.displayMessage(APPLICATION_NAME, message, type);
        }
    }

    public void createRegFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = new RegisterFrame(this);
    }

    public void createUnRegFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame = new UnregisterFrame(this);
    }

    public void createAboutFrame() {
        if (frame != null) {
            frame.dispose();
        }
        frame  = new AboutFrame(this);
    }

    /**
     * Asks for patches before deciding whether to open a frame. With no patches it shows a modal
     * notice while the popup items are disabled, so the menu cannot start a second action under
     * the dialog.
     */
    public void createUpdatesFrame() {
        if (frame != null) {
            frame.dispose();
        }
        Map<UpdateType, PatchResponseData> patches = UpdatesFrame.requestUpdates(this);
        if (patches.isEmpty()) {
            setPopupEnabled(false);
            JOptionPane.showMessageDialog(null, "Установлена последняя доступная версия!",
                    "Информация об обновлении", JOptionPane.INFORMATION_MESSAGE);
            setPopupEnabled(true);
        } else {
            frame = new UpdatesFrame(this, patches);
        }
    }

    /**
     * Look-and-feel failures are only logged, so the tray is still built with default Swing
     * styling. Button texts for JOptionPane dialogs are replaced for the whole application.
     */
    public GUICreator(ComProxyBridge comProxyBridge) {
        this.comProxyBridge = comProxyBridge;
        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            UIManager.put("OptionPane.yesButtonText", "Да");
            UIManager.put("OptionPane.noButtonText", "Нет");
            UIManager.put("OptionPane.cancelButtonText", "Отмена");
        } catch (Exception e) {
            LOG.error("Error on setLookAndFeel", e);
        }
        UIManager.put("swing.boldMetal", Boolean.FALSE);

        //Create a popup menu components
        popup = new PopupMenu();

        kabinetMenu = new Menu(REGISTER_MENU_LABEL + " (Получение состояния ККТ)");
        registerItem = new MenuItem(REGISTER_ITEM_LABEL);
        registerItem.addActionListener(new RegisterTrayListener(this));

        unregisterItem = new MenuItem(UNREGISTER_ITEM_LABEL);
        unregisterItem.addActionListener(new UnRegisterListener(this));

        kabinetMenu.add(registerItem);
        kabinetMenu.add(unregisterItem);

        MenuItem exitItem = new MenuItem(EXIT_ITEM_LABEL);
        exitItem.addActionListener(new ExitListener(this));

        MenuItem aboutItem = new MenuItem(ABOUT_ITEM_LABEL);
        aboutItem.addActionListener(new AboutListener(this));

        updateItem = new MenuItem(UPDATE_ITEM_LABEL);
        updateItem.addActionListener(new UpdatesListener(this));

        MenuItem sendLogsItem = new MenuItem(SEND_LOGS_ITEM_LABEL);
        sendLogsItem.addActionListener(new SendLogsTrayListener(this));

        wifiItem = new MenuItem(AgentSettings.getSettings().useWiFi() ? "Найти на COM-порту" : "Найти WiFi-принтер в сети");
        wifiItem.addActionListener(new WiFiListener(this));

        comProxyItem = new MenuItem(comproxyStarted ?
                COM_PROXY_RESTART_LABEL :
                COM_PROXY_START_LABEL);
        comProxyItem.addActionListener(new SwitchComProxyListener(this));

        autorunItem = new MenuItem(
                "Автозагрузка агента: " + (AgentSettings.isAutorun() ? "Включена" : "Выключена"));
        autorunItem.addActionListener(new AutorunListener(this));

        //Add components to popup menu
        popup.add(autorunItem);
        popup.add(kabinetMenu);
        popup.add(wifiItem);
        popup.add(aboutItem);
        popup.add(updateItem);
        popup.add(sendLogsItem);
        popup.add(exitItem);

        // The account submenu stays disabled until kktConnected or changeKktRegister reports a
        // printer state.
        kabinetMenu.setEnabled(false);
        unregisterItem.setEnabled(false);
        registerItem.setEnabled(false);

        trayIcon = new TrayIcon(APPLICATION_ICON, APPLICATION_NAME , popup);
        trayIcon.setImageAutoSize(true);
        // PopupMenu.show needs a showing parent component, so an undecorated utility frame is made
        // visible to own the popup for left clicks. It keeps the default location at the screen
        // origin, which lets screen coordinates serve as its local coordinates.
        Frame popupOwner = new Frame();
        popupOwner.setType(Window.Type.UTILITY);
        popupOwner.setUndecorated(true);
        popupOwner.setResizable(false);
        popupOwner.setVisible(true);
        trayIcon.addMouseListener(new IconMouseListener(popupOwner, popup));
    }

    /**
     * Opens the tray popup on a left click as well; the TrayIcon already opens it on the
     * platform's usual trigger. The popup is attached to the owner frame on each click before it
     * is shown.
     */
    private static class IconMouseListener extends MouseAdapter {
        private final Frame frame;
        private final PopupMenu popup;

        IconMouseListener(Frame frame, PopupMenu popup) {
            this.frame = frame;
            this.popup = popup;
        }

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getButton() == MouseEvent.BUTTON1) { // left button
                frame.add(popup);
                popup.show(frame, e.getXOnScreen(), e.getYOnScreen());
            }
        }
    }

    /**
     * Relies on comproxyStarted from the last updateComProxyState() call; if the service was not
     * seen running, no stop is attempted and no message appears.
     */
    private void stopComProxy() {
        if (comproxyStarted) {
            boolean success = comProxyBridge.stopComProxy();
            showMessage(success ?
                            Constants.COM_PROXY_STOPPED :
                            Constants.CANT_STOP_COMPROXY,
                    TrayIcon.MessageType.WARNING
            );
        }
    }

    /**
     * Always attempts a start and reports success as INFO, failure as WARNING.
     */
    private void startComProxy() {
        boolean success = comProxyBridge.startComProxy();
        if (success) {
            showMessage(Constants.COM_PROXY_STARTED, TrayIcon.MessageType.INFO);
        } else {
            showMessage(Constants.CANT_START_COMPROXY, TrayIcon.MessageType.WARNING);
        }
    }

    /**
     * Runs stop, start and a fresh state check in that order, changing the spinner text before
     * each step; the finally block hides the spinner even if a step throws. printerOk is then
     * lowered when the service is not running, e.g. true and not running gives false, so the next
     * kktConnected shows its message again.
     */
    public void switchComProxyState() {
        try {
            Spinner.show(getApplicationIcon(), getApplicationTitle(), "Остановка службы ComProxy");
            stopComProxy();
            Spinner.show(getApplicationIcon(), getApplicationTitle(), "Запуск службы ComProxy");
            startComProxy();
            Spinner.show(getApplicationIcon(), getApplicationTitle(), "Проверка состояния службы ComProxy");
            updateComProxyState();
            printerOk = (printerOk == null) ? comproxyStarted : (printerOk && comproxyStarted);
        } finally {
            Spinner.hide();
        }
    }

    private void updateComProxyState() {
        // Only RUNNING counts as started. Any other state sets the label to "start" rather than
        // "restart". The service is asked once for both decisions.
        ServiceState serviceState = comProxyBridge.getComProxyState().getServiceState();
        comproxyStarted = serviceState == ServiceState.RUNNING;
        comProxyItem.setLabel(comproxyStarted ?
                COM_PROXY_RESTART_LABEL :
                COM_PROXY_START_LABEL);
        if (serviceState != ServiceState.NOT_INSTALLED) {
            popup.insert(comProxyItem, 1);
        } else {
            popup.remove(comProxyItem);
        }
    }

    /**
     * Runs once after Spring builds the bean. Without tray support, or if adding fails, the error
     * is only logged and the agent runs with no visible icon.
     */
    @PostConstruct
    public void start() {
        if (!SystemTray.isSupported()) {
            LOG.error("System Tray is not supported");
            return;
        }
        try {
            SystemTray tray = SystemTray.getSystemTray();
            tray.add(trayIcon);
        } catch (Exception e) {
            LOG.error("TrayIcon could not be added: {}", e.getMessage());
        }
    }

    public Image getApplicationIcon() {
        return APPLICATION_ICON;
    }

    public String getApplicationTitle() {
        return APPLICATION_NAME;
    }

    /**
     * The change is posted to the Swing event thread, and the frame field is read when that task
     * runs, not when this method is called.
     */
    public void setEnabled(boolean enabled) {
        if (frame != null) {
            SwingUtilities.invokeLater(() -> frame.setEnabled(enabled));
        }
    }

    /**
     * The balloon appears only on the first result or after a failure: null or false shows it,
     * true does not. The register flag decides which of the two account items is enabled.
     */
    @Override
    public void kktConnected(String message, Boolean register) {
        LOG.info("kktConnected ({}, {})", message, register);
        unregisterItem.setEnabled(register);
        registerItem.setEnabled(!register);
        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        if (printerOk == null || !printerOk) {
            showMessage(message, TrayIcon.MessageType.INFO);
        }
        printerOk = true;
        updateComProxyState();
    }

    /**
     * Mirrors kktConnected: the error balloon appears on the first result or after a success, and
     * the submenu label carries the error text while it is disabled.
     */
    @Override
    public void connectToKktError(String message) {
        LOG.info("connectToKktError ({})", message);
        unregisterItem.setEnabled(false);
        registerItem.setEnabled(false);
        kabinetMenu.setEnabled(false);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL + " (" + message + ")");
        if (printerOk == null || printerOk) {
            showMessage(message, TrayIcon.MessageType.ERROR);
        }
        printerOk = false;
        updateComProxyState();
    }

    /**
     * Always shows a balloon: INFO when now registered, WARNING when unregistered.
     */
    @Override
    public void changeKktRegister(String message, boolean register) {
        LOG.info("changeKktRegister ({}, {})", register, message);
        unregisterItem.setEnabled(register);
        registerItem.setEnabled(!register);
        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        showMessage(message, register ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.WARNING);
    }

    /**
     * The error goes to the open frame instead of a balloon; with no frame open the message is
     * only logged.
     */
    @Override
    public void kabinetRegistrationError(String message) {
        LOG.info("kabinetRegistrationError ({})", message);
        unregisterItem.setEnabled(false);
        registerItem.setEnabled(true);
        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        if (frame != null) {
            frame.setError(message);
        }
    }

    /**
     * Restores the menu to the registered state, since unregistration failed, and reports by
     * balloon.
     */
    @Override
    public void kabinetUnregistrationError(String message) {
        LOG.info("kabinetUnregistrationError ({})", message);
        unregisterItem.setEnabled(true);
        registerItem.setEnabled(false);
        kabinetMenu.setEnabled(true);
        kabinetMenu.setLabel(REGISTER_MENU_LABEL);
        showMessage(message, TrayIcon.MessageType.ERROR);
    }

    @Override
    public void updateStatusChanged(String message, Boolean exists, TrayIcon.MessageType messageType) {
        // Non-INFO update messages are always shown. An INFO message is shown when exists is null,
        // or once when an update first becomes available; after that, updateReady suppresses
        // repeats. A message with exists null does not count as that first notice.
        if (messageType != TrayIcon.MessageType.INFO) {
            showMessage(message, messageType);
        } else
        if (exists == null || (!updateReady && exists)) {
            showMessage(message, messageType);
            updateReady = updateReady || exists != null;
        }
    }

    @Override
    public void kabinetStatusChanged(String message, TrayIcon.MessageType messageType) {
        showMessage(message, messageType);
    }

    /**
     * Only failures are shown, and each failing call shows again because no state is kept.
     */
    @Override
    public void networkStatusChanged(String message, boolean networkOk, TrayIcon.MessageType messageType) {
        if (!networkOk) {
            showMessage(message, messageType);
        }
    }

    @Override
    public void showNotify(String message, TrayIcon.MessageType messageType) {
        showMessage(message, messageType);
    }

    /**
     * Suppresses a notice equal to the last one ignoring case; the sequence A, a, B, A shows A, B,
     * A.
     */
    @Override
    public void showFNNotify(String fnNotify, TrayIcon.MessageType messageType) {
        if (!StringUtils.equalsIgnoreCase(lastFNNotify, fnNotify)) {
            showMessage(fnNotify, messageType);
            lastFNNotify = fnNotify;
        }
    }

    /**
     * Edge-triggered: with kabinetOk true, a false call shows an ERROR and stores false, and
     * further false calls are silent until a true call shows INFO.
     */
    @Override
    public void kabinetConnectionChanged(String message, boolean ok) {
        if (kabinetOk != ok) {
            showMessage(message, ok ? TrayIcon.MessageType.INFO : TrayIcon.MessageType.ERROR);
            kabinetOk = ok;
        }
    }

    /**
     * Same edge rule as kabinetConnectionChanged, but the caller picks the message type.
     */
    @Override
    public void updateConnectionChanged(String message, boolean ok, TrayIcon.MessageType messageType) {
        if (updateServerOk != ok) {
            showMessage(message, messageType);
            updateServerOk = ok;
        }
    }

    /**
     * For a LicenseInfo not seen before, prevType is null, so any non-null type is shown; a repeat
     * of the same type for the same license is silent.
     */
    @Override
    public void licenseNotify(LicenseInfo licenseInfo, String message, TrayIcon.MessageType messageType) {
        TrayIcon.MessageType prevType = licenseNotified.get(licenseInfo);
        if (prevType != messageType) {
            showMessage(message, messageType);
            licenseNotified.put(licenseInfo, messageType);
        }
    }

    /**
     * Keeps the update check from starting while a download is running.
     */
    @Override
    public void updateDownload(boolean inProgress) {
        updateItem.setEnabled(!inProgress);
    }

    public ComProxyBridge getComProxyBridge() {
        return comProxyBridge;
    }

    /**
     * Recomputes the label with the same rule as the constructor; it is meant to be called after
     * the WiFi setting changes.
     */
    public void refreshWiFi() {
        wifiItem.setLabel(AgentSettings.getSettings().useWiFi() ? "Найти на COM-порту" : "Найти WiFi-принтер в сети");
    }

    /**
     * The loop stops at count - 1, so the last item (Exit) is never disabled. Disabling the
     * submenu also blocks its two items.
     */
    public void setPopupEnabled(boolean enabled) {
        int count = popup.getItemCount();
        for (int i = 0; i < count - 1; i++) {
            popup.getItem(i).setEnabled(enabled);
        }
    }

    /**
     * The label and the confirmation change only after the setting is saved. If saving throws, the
     * label keeps its old text and the exception message is shown as an ERROR balloon.
     */
    public void updateAutorun(boolean autorun) {
        try {
            AgentSettings.setAutorun(autorun);
            autorunItem.setLabel("Автозагрузка агента: " + (autorun ? "Включена" : "Выключена"));
            showMessage(String.format("Автозагрузка агента %s", autorun ? "включена" : "выключена"), TrayIcon.MessageType.INFO);
        } catch (Exception e) {
            showMessage(
                    String.format("Ошибка %s автозагрузки Агента\n%s", autorun ? "включения" : "выключения", e.getMessage()),
                    TrayIcon.MessageType.ERROR
            );
        }
    }

}
