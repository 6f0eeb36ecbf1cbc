/*
 * Switches the fiscal printer connection from the tray, between Wi-Fi and localhost at the COM
 * proxy bridge's TCP port. A click hands runAction to a background thread. runAction disables the
 * popup, records the old connection, changes the settings and recreates the printer at the new
 * address. If that fails, the user may restore the old settings and address. After any change,
 * printer state, cash info and updates are refreshed.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;
import java.net.InetSocketAddress;
import java.util.Optional;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;

import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.connector.wifi.VikiPrintInfo;
import ru.cynelin.agent.fiscalprinter.device_info.LiteFiscalPrinterInfo;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.gui.forms.Spinner;
import ru.cynelin.agent.gui.forms.WiFiSearchDialog;
import ru.cynelin.agent.server.data_transfer.UpdateChecker;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.settings.AgentSettings;

public class WiFiListener extends BaseTrayListener{

	/**
	 * Both fields are fetched once, when the listener is created; runAction reads and changes
	 * these same instances.
	 */
	private final AgentSettings settings = AgentSettings.getSettings();
	private final FiscalPrinter fiscalPrinter = ApplicationContextProvider.getBean(FiscalPrinter.class);

    public WiFiListener(GUICreator guiCreator){
        super(guiCreator);
    }

	@Override
	public void actionPerformed(ActionEvent event) {
		LOG.info("WiFi button pressed");
		// Each click gets its own new cached pool, so the slow work runs off the event thread.
		Executors.newCachedThreadPool().execute(this::runAction);
	}

	private void runAction(){
		// The popup stays disabled until the last statement of this method.
		guiCreator.setPopupEnabled(false);

		boolean changed = false;
		// The old address, Wi-Fi flag and factory number are kept only to roll back if recreate
		// fails.
		InetSocketAddress oldAddress = fiscalPrinter.getSocketAddress();
		boolean oldUseWiFi = settings.useWiFi();
		String oldFactoryNumber = settings.getFactoryNumber();
		// This is the target when leaving Wi-Fi. The Wi-Fi branch replaces it with the chosen
		// device's host and port.
		InetSocketAddress address = new InetSocketAddress("localhost", guiCreator.getComProxyBridge().getTcpPort());

		// If Wi-Fi is on, it is switched off and the factory number cleared without any dialog, so
		// the printer is rebuilt on the localhost address.
		if (settings.useWiFi()) {
			settings.setWiFi(false);
			settings.setFactoryNumber(null);
			changed = true;
		} else {
			try {
				// The search dialog receives the current printer's factory number, or null when
				// getLiteInfo returns null.
				VikiPrintInfo info = WiFiSearchDialog.show(
						guiCreator,
						Optional.ofNullable(fiscalPrinter.getLiteInfo())
								.map(LiteFiscalPrinterInfo::getFactoryNumber)
								.orElse(null),
						null
				);
				// A null result means no device was chosen, so changed stays false. Otherwise, a
				// device at some host and port becomes the new address with Wi-Fi on.
				if (info != null) {
					settings.setWiFi(true);
					settings.setFactoryNumber(info.getFactoryNumber());
					address = new InetSocketAddress(info.getHost(), info.getPort());
					changed = true;
				}
			} catch (Exception e) {
				// A search failure only shows a warning. Changed stays false, so no reconnect is
				// attempted.
				JOptionPane.showMessageDialog(null, e.getMessage(), "Ошибка", JOptionPane.WARNING_MESSAGE);
			}
		}
		// Only a changed setting leads to rebuilding the printer and refreshing the dependent
		// services.
		if (changed) {
			try {
				Spinner.show(guiCreator.getApplicationIcon(), guiCreator.getApplicationTitle(), "Переподключение к принтеру");
				fiscalPrinter.recreate(address);
				Spinner.hide();
			} catch (Exception e) {
				// The spinner is hidden here as well, because recreate threw before the hide in
				// the try block ran.
				Spinner.hide();
				// восстановим параметры подключения
				if (JOptionPane.showConfirmDialog(
						null,
						"Вернуть предыдущие параметры подключения?",
						e.getMessage(),
						JOptionPane.YES_NO_OPTION,
						JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
					// Settings and address are restored only on Yes. An exception from this second
					// recreate is swallowed.
					settings.setWiFi(oldUseWiFi);
					settings.setFactoryNumber(oldFactoryNumber);
					try {
						fiscalPrinter.recreate(oldAddress);
					} catch (Exception ignore) {
					}
				}
			} finally{
				// This runs after success, failure or rollback. It rechecks the printer, resends
				// cash info with true, checks for updates and calls guiCreator.refreshWiFi,
				// fetching each service bean anew.
				ApplicationContextProvider.getBean(AgentService.class).checkFiscalPrinterState();
				ApplicationContextProvider.getBean(HubServerBridge.class).sendCashInfo(true);
				ApplicationContextProvider.getBean(UpdateChecker.class).checkForUpdates();
				guiCreator.refreshWiFi();
			}

		}

		// This is also reached when nothing changed, for example when the search dialog returned
		// null.
		guiCreator.setPopupEnabled(true);
	}

}
