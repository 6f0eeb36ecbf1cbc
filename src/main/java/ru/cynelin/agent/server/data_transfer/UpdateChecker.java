/*
 * Periodically asks the update server for newer versions of the agent, the ComProxy service, the
 * KKT firmware and the WiFi module, reports them through the notifier, and then warns about the FN
 * expiry date or fill level. A scheduled task, started after construction, calls checkForUpdates.
 * That method runs getAvailableVersion for every UpdateType. Each product helper sends its current
 * version, the printer UUID and the license state to UpdateServerBridge. Failures inside a single
 * lookup are caught there, so the other products are still checked.
 */
package ru.cynelin.agent.server.data_transfer;

import java.awt.TrayIcon;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentExecutor;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentServiceVersion;
import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterFirmware;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.fiscalprinter.device_info.FiscalPrinterInfo;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.update.UpdateProduct;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;
import ru.cynelin.agent.utils.StringUtils;
import ru.cynelin.semver.Version;
import ru.cynelin.utils.time.Now;

@Component
public class UpdateChecker {

	private static final Logger LOG = LoggerFactory.getLogger(UpdateChecker.class);
	/**
	 * Read once when the class loads; it supplies the check interval, the checkUpdates flag and
	 * the WiFi flag.
	 */
	private static final AgentSettings settings = AgentSettings.getSettings();

	private final AgentNotifierService notifier;
	private final FiscalPrinter fp;
	private final UpdateServerBridge update;
	private final UpdaterHelper updaterHelper;
	private final ComProxyBridge comProxyBridge;

	@Autowired
	public UpdateChecker(AgentNotifierService notifier,
						 FiscalPrinter fp,
						 UpdateServerBridge update,
						 UpdaterHelper updaterHelper,
						 ComProxyBridge comProxyBridge) {
		this.notifier = notifier;
		this.fp = fp;
		this.update = update;
		this.updaterHelper = updaterHelper;
		this.comProxyBridge = comProxyBridge;
	}

	@PostConstruct
	private void start() {
		// The first check runs with zero delay, then repeats every getCheckUpdatesInterval()
		// seconds. The interval is read only here, so later changes to that setting do not alter
		// this schedule.
		AgentExecutor.getExecutor().scheduleAtFixedRate(this::checkForUpdates, 0, settings.getCheckUpdatesInterval(),
				TimeUnit.SECONDS);
	}

	public void checkForUpdates() {
		LOG.info("UpdateChecker started check for updates");
		// Runs on every tick, even when update checking is disabled, and outside the try block
		// below.
		updaterHelper.processUpdate();
		try {
			if (settings.getCheckUpdates()) {
				// получить список доступных обновлений для всех модулей
				final Map<UpdateType, Version> updates = Stream.of(UpdateType.values())
						.map(type -> Pair.of(type, getAvailableVersion(type)))
						.filter(p -> p.getValue() != null)
						.collect(Collectors.toMap(Pair::getKey, Pair::getValue));
				notifier.fireUpdateServerOk();
				notifier.fireUpdateReady(updates);
			}
			// Runs even when update checking is off, so FN warnings keep appearing; its printer
			// errors are handled by the catches below.
			checkFNState();
		} catch (ComProxyException e) {
			LOG.error("CheckUpdateThread ComProxyException {}", e.getMessage());
			notifier.fireConnectToKktError(Constants.COM_PROXY_OFFLINE);
		} catch (FiscalPrinterException e) {
			LOG.error("CheckUpdateThread FiscalPrinterException {}", e.getMessage());
			notifier.fireConnectToKktError(Constants.PRINTER_OFFLINE);
		} catch (Exception e) {
			LOG.error("CheckUpdateThread {} {}", e.getClass().getName(), e.getMessage(), e);
			notifier.fireUpdateServerError();
		}
		LOG.info("UpdateChecker check complete");
	}

	/**
	 * Does nothing while the printer is disconnected or reports no expiration date. Otherwise it
	 * picks exactly one notification, checking the most urgent case first.
	 */
	private void checkFNState() {
		if (!fp.isConnected())
			return;
		final LocalDate expirationDate = fp.getInfo().getExpirationDate();
		if (expirationDate == null)
			return;
		// Counts up to the day before expiry. Example: expiry 10 days from today gives a day 9
		// days away, so daysLeft = 9 and the WARNING branch fires. Expiry tomorrow gives 0, which
		// counts as expired.
		final long daysLeft = ChronoUnit.DAYS.between(Now.localDate(), expirationDate.minusDays(1));
		// Ranges: 0 or less means expired (ERROR), 1 to 5 gives ERROR, 6 to 30 gives WARNING. The
		// fill level is only checked when more than 30 days remain.
		if (daysLeft <= 0) {
			notifier.fireFNNotify(Constants.FN_EXPIRED, TrayIcon.MessageType.ERROR);
		} else if (daysLeft <= 5) {
			notifier.fireFNNotify(String.format(Constants.FN_NEAR_EXPIRED, daysLeft,
					StringUtils.declension(daysLeft, "день", "дня", "дней")), TrayIcon.MessageType.ERROR);
		} else if (daysLeft <= 30) {
			notifier.fireFNNotify(String.format(Constants.FN_NEAR_EXPIRED, daysLeft,
					StringUtils.declension(daysLeft, "день", "дня", "дней")), TrayIcon.MessageType.WARNING);
		} else if (fp.isAlmostFilled()) {
			notifier.fireFNNotify(Constants.FN_NEAR_FULL, TrayIcon.MessageType.WARNING);
		}
	}

	/**
	 * Returns null when the printer is disconnected, when the type is unknown, or after any caught
	 * error, which is also reported to the notifier. Catching per type keeps one failing product
	 * from stopping the rest of the stream.
	 */
	private Version getAvailableVersion(UpdateType type) {
		try {
			if (!fp.isConnected())
				return null;
			switch (type) {
				case UPDATE_AGENT:
					return getAvailableAgentVersion();
				case UPDATE_KKT:
					return getAvailableKktVersion();
				case UPDATE_COMPROXY:
					return getAvailableComProxyVersion();
				case UPDATE_WIFI:
					return getAvailableWiFiVersion();
				default:
					return null;
			}
		} catch (ComProxyException e) {
			LOG.error("checkUpdates for {} error {}", type, e.getMessage());
			notifier.fireConnectToKktError(Constants.COM_PROXY_OFFLINE);
		} catch (FiscalPrinterException e) {
			LOG.error("checkUpdates for {} error {}", type, e.getMessage());
			notifier.fireConnectToKktError(Constants.PRINTER_OFFLINE);
		} catch (Exception e) {
			LOG.error("checkUpdates for {} error {}", type, e.getMessage());
			notifier.fireUpdateServerError();
		}
		return null;
	}

	private Version getAvailableAgentVersion() {
		LOG.debug("Check updates for Agent v.{}", AgentServiceVersion.VERSION);
		// The license state is queried afresh for every product lookup.
		return update.checkUpdate(UpdateProduct.AGENT, AgentServiceVersion.VERSION, fp.getUuid(), getLicenseState())
				.getVersion();
	}

	private Version getAvailableComProxyVersion() {
		final Version version = comProxyBridge.getInfo().getVersion();
		LOG.debug("Check updates for ComProxy v.{}", version);
		return update.checkUpdate(UpdateProduct.COMPROXY, version, fp.getUuid(), getLicenseState()).getVersion();
	}

	private Version getAvailableWiFiVersion() {
		final FiscalPrinterInfo info = fp.getInfo();
		// Asks about WiFi firmware only when the device has the module and the settings enable
		// WiFi; otherwise there is no entry for it.
		if (info.hasWiFiHardware() && settings.useWiFi()) {
			final Version version = info.getWiFiHardwareVersion();
			LOG.debug("Check updates for WiFi-Module v.{}", version);
			return update.checkUpdate(UpdateProduct.WIFI_FIRMWARE, version, fp.getUuid(), getLicenseState()).getVersion();
		}
		return null;
	}

	private Version getAvailableKktVersion() {
		final FiscalPrinterFirmware firmware = fp.getLiteInfo().getFirmware();
		final Version version = firmware.getVersion();
		LOG.debug("Check updates for KKT v.{}", version);
		// The firmware's own type chooses which update product is requested.
		return update.checkUpdate(firmware.getType().getUpdateProduct(), version, fp.getUuid(), getLicenseState())
				.getVersion();
	}

	/**
	 * A missing RENEW_SUBSCRIPTION license or any exception while reading it yields false, never
	 * an error.
	 */
	private boolean getLicenseState() {
		try {
			return Optional.ofNullable(fp.getLicenseInfo(LicenseInfo.RENEW_SUBSCRIPTION))
					.map(LicenseInfo::isActive)
					.orElse(false);
		} catch (final Exception ex) {
			return false;
		}
	}
}
