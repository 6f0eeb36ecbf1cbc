package ru.cynelin.agent;

import java.awt.TrayIcon;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cynelin.agent.configuration.AgentConfiguration;
import ru.cynelin.agent.fiscalprinter.ComProxyException;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.fiscalprinter.FiscalPrinterException;
import ru.cynelin.agent.fiscalprinter.LicenseInfo;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.HubServerException;
import ru.cynelin.agent.server.hub.domain.HubResponseResult;
import ru.cynelin.agent.settings.AgentSettings;
import ru.cynelin.agent.settings.Constants;

/**
 * Starts the agent and keeps checking the register: its connection, its registration in the
 * Kabinet and its licences. The hub is active while the register is registered there.
 */
public class AgentService {

    private static final Logger LOG = LoggerFactory.getLogger(AgentService.class);

    private final AgentNotifierService agentNotifier;
    private final FiscalPrinter fp;
    private final HubServerBridge hub;

    public AgentService(AgentNotifierService agentNotifier, FiscalPrinter fp, HubServerBridge hub) {
        this.agentNotifier = agentNotifier;
        this.fp = fp;
        this.hub = hub;
    }

    public static void main(String[] args) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(AgentConfiguration.class);
        Runtime.getRuntime().addShutdownHook(new Thread(context::close));
    }

    @PostConstruct
    public void start() {
        AgentExecutor.getExecutor().execute(this::checkAndReschedule);
    }

    private void checkAndReschedule() {
        try {
            checkFiscalPrinterState();
        } finally {
            Duration interval = hub.isActive() ? hub.getOnlineInterval() : hub.getOfflineInterval();
            AgentExecutor.getExecutor().schedule(this::checkAndReschedule, interval.toMillis(), TimeUnit.MILLISECONDS);
        }
    }

    public synchronized void checkFiscalPrinterState() {
        try {
            fp.start();
            boolean registered = fp.isKktRegistered();
            if (registered && !hub.isActive()) {
                try {
                    AgentSettings.getSettings().setOwner(hub.askWhoAmI());
                } catch (HubServerException e) {
                    LOG.warn("Can't ask the Kabinet who owns the register: {}", e.getResult());
                    registered = e.getResult() != HubResponseResult.NEED_REGISTERED;
                }
            }
            agentNotifier.kktConnected(Constants.PRINTER_ONLINE, registered);
            hub.setActive(registered);
            fp.getLiteInfo().getLicenses().values().stream()
                    .filter(LicenseInfo::isExpired)
                    .forEach(l -> agentNotifier.licenseNotify(l, l.getForbiddenText(), TrayIcon.MessageType.WARNING));
        } catch (ComProxyException e) {
            LOG.error("ComProxy is not available: {}", e.getMessage());
            agentNotifier.fireConnectToKktError(Constants.COM_PROXY_OFFLINE);
        } catch (FiscalPrinterException e) {
            LOG.error("Register is not available: {}", e.getMessage());
            agentNotifier.fireConnectToKktError(Constants.PRINTER_OFFLINE);
        } catch (Exception e) {
            LOG.error("Error on checking the register", e);
        }
    }
}
