/*
 * Periodically checks whether the fiscal printer's FNS URL equals FiscalPrinter.DEFAULT_FNS_URL,
 * and shows a warning tray notification when it does not. Scheduling starts once, after the bean
 * is built, and uses the initial delay and interval from the agent settings, in minutes.
 */
package ru.cynelin.agent.server.data_transfer;

import java.awt.TrayIcon;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.cynelin.agent.AgentExecutor;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

@Component
public class FnsUrlChecker {

    private static final Logger LOG = LoggerFactory.getLogger(FnsUrlChecker.class);

    private static final AgentSettings settings = AgentSettings.getSettings();

    private final AgentNotifierService notifier;
    private final FiscalPrinter fp;

    @Autowired
    public FnsUrlChecker(AgentNotifierService notifier, FiscalPrinter fp) {
        this.notifier = notifier;
        this.fp = fp;
    }

    @PostConstruct
    private void start() {
        // The settings flag is read on each run and not here, so the schedule always runs and only
        // the check itself is switched off.
        AgentExecutor.getExecutor().scheduleAtFixedRate(this::checkFnsUrl,
                settings.getCheckFnsUrlInitDelay(), settings.getCheckFnsUrlInterval(), TimeUnit.MINUTES);
    }

    public void checkFnsUrl() {
        LOG.info("FnsUrlChecker started check fns url");
        // Every exception is caught and logged, so none escapes to the scheduler.
        try {
            if (settings.checkFnsUrl() && fp.isConnected()) {
                String actualFnsUrl = fp.getFnsUrl();
                // Autonomous registrations are skipped; only non-autonomous printers are expected
                // to use the default URL.
                if (!fp.getInfo().getKktRegistrationInfo().isAutonomic()) {
                    if (!FiscalPrinter.DEFAULT_FNS_URL.equals(actualFnsUrl)) {
                        notifier.fireFNNotify(
                                String.format(Constants.WRONG_FNS_URL, actualFnsUrl),
                                TrayIcon.MessageType.WARNING);
                    }
                }
            }
        } catch (ComProxyException e) {
            LOG.error("CheckFnsUrlThread ComProxyException {}", e.getMessage());
        } catch (FiscalPrinterException e) {
            LOG.error("CheckFnsUrlThread FiscalPrinterException {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("CheckFnsUrlThread {} {}", e.getClass().getName(), e.getMessage(), e);
        }
        LOG.info("FnsUrlChecker check complete");
    }
}
