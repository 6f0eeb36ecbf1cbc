/*
 * Wires the agent's Spring context: each @Bean method builds one component from the beans it
 * receives as parameters, so Spring creates the dependencies first. A single ComProxyBridge
 * instance is handed to the fiscal printer, GUI, hub bridge, update checker and updater helper,
 * and the AgentNotifierService is passed to many of the services. @EnableScheduling turns on
 * processing of @Scheduled methods in the context's beans.
 */
package ru.cynelin.agent.configuration;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableScheduling;

import ru.cynelin.agent.AgentListener;
import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.AgentService;
import ru.cynelin.agent.fiscalprinter.FiscalPrinter;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.comproxy.ComProxyBridge;
import ru.cynelin.agent.server.comproxy.ComProxyBridgeImpl;
import ru.cynelin.agent.server.data_transfer.FnsUrlChecker;
import ru.cynelin.agent.server.data_transfer.UpdateChecker;
import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.server.hub.HubServerBridge;
import ru.cynelin.agent.server.hub.HubServerBridgeImpl;
import ru.cynelin.agent.server.hub.PollThread;
import ru.cynelin.agent.server.statistics.StatisticsServerBridge;
import ru.cynelin.agent.server.statistics.StatisticsServerBridgeImpl;
import ru.cynelin.agent.server.statistics.StatisticsServerHelper;
import ru.cynelin.agent.server.update.UpdateServerBridge;
import ru.cynelin.agent.server.update.UpdateServerBridgeImpl;
import ru.cynelin.agent.utils.commandline.CommandLine;
import ru.cynelin.agent.utils.commandline.CommandLineService;

@Configuration
@EnableScheduling
@SuppressWarnings("WeakerAccess")
public class AgentConfiguration {

    /**
     * The hub bridge gets the same ComProxyBridge instance that fp() wraps, along with that
     * printer and the notifier.
     */
    @Bean
    public HubServerBridge hub(FiscalPrinter fp, AgentNotifierService agentNotifier, ComProxyBridge comProxyBridge) {
        return new HubServerBridgeImpl(agentNotifier, fp, comProxyBridge);
    }

    /**
     * Spring passes every AgentListener bean in the context as this list, so a new listener bean
     * is picked up without changing this method.
     */
    @Bean
    public AgentNotifierService agentNotifier(List<AgentListener> listeners) {
        return new AgentNotifierService(listeners);
    }

    /**
     * FiscalPrinter depends only on the COM proxy, and many beans below take it, so it is built
     * right after comProxy().
     */
    @Bean
    public FiscalPrinter fp(ComProxyBridge comProxyBridge) {
        return new FiscalPrinter(comProxyBridge);
    }
    
    @Bean
    public GUICreator gui(ComProxyBridge comProxyBridge) {
        return new GUICreator(comProxyBridge);
    }

    /**
     * The hub bridge also needs the printer, so AgentService and the hub share one FiscalPrinter.
     */
    @Bean
    public AgentService agentService(AgentNotifierService agentNotifier, FiscalPrinter fp, HubServerBridge hub) {
        return new AgentService(agentNotifier, fp, hub);
    }

    /**
     * Needs the UpdaterHelper, which itself depends on the notifier, COM proxy and printer, so
     * that whole chain is built before this bean.
     */
    @Bean
    public UpdateChecker checkUpdateThread(
            AgentNotifierService agentNotifier, FiscalPrinter fp, UpdateServerBridge update, UpdaterHelper updateHelper, ComProxyBridge comProxyBridge) {
        return new UpdateChecker(agentNotifier, fp, update, updateHelper, comProxyBridge);
    }

    @Bean
    public FnsUrlChecker checkFnsUrlThread(AgentNotifierService agentNotifier, FiscalPrinter fp) {
        return new FnsUrlChecker(agentNotifier, fp);
    }

    /**
     * PollThread receives the hub bridge and the notifier, not the printer directly.
     */
    @Bean
    public PollThread pollRequestThread(AgentNotifierService agentNotifier, HubServerBridge hub) {
        return new PollThread(agentNotifier, hub);
    }

    @Bean
    public StatisticsServerHelper statisticsHelper() {
        return new StatisticsServerHelper();
    }

    /**
     * The helper is its own bean with no dependencies so that it can be injected here.
     */
    @Bean
    public StatisticsServerBridge statistics(StatisticsServerHelper statisticsHelper, FiscalPrinter fp) {
        return new StatisticsServerBridgeImpl(statisticsHelper, fp);
    }

    @Bean
    public UpdateServerBridge update(AgentNotifierService agentNotifier) {
        return new UpdateServerBridgeImpl(agentNotifier);
    }

    @Bean
    public ComProxyBridge comProxy() {
        return new ComProxyBridgeImpl();
    }

    @Bean
    public UpdaterHelper updateHelper(AgentNotifierService agentNotifier, ComProxyBridge comProxyBridge, FiscalPrinter fp) {
        return new UpdaterHelper(agentNotifier, comProxyBridge, fp);
    }

    /**
     * Registering the provider as a bean lets Spring call setApplicationContext and its
     * post-processor hooks, which fill the static context and fire queued listeners.
     */
    @Bean
    public ApplicationContextProvider contextProvider() {
        return new ApplicationContextProvider();
    }

    /**
     * The bean is exposed under the CommandLine interface type and implemented by
     * CommandLineService.
     */
    @Bean
    public CommandLine commandLine() {
        return new CommandLineService();
    }
}
