package ru.cynelin.agent.fiscalprinter.update;

import java.nio.file.Path;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.DefaultHandler;
import org.eclipse.jetty.server.handler.HandlerList;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.utils.commandline.CommandLineService;
import ru.cynelin.agent.utils.network.NativeUtils;
import ru.cynelin.agent.utils.network.NetPropertyType;
import ru.cynelin.agent.utils.network.NetworkUtils;

/**
 * Serves a firmware path over HTTP with Jetty, bound to this machine's current IP address.
 * Construct it, call share to start serving, pass the address from createUrl to the consumer, then
 * call stop. The host name is read once at construction and is shared by the connector and
 * createUrl.
 */
public class UpdateFirmwareServer {

    private static final Logger log = LoggerFactory.getLogger(UpdateFirmwareServer.class);

    /**
     * A field initializer runs before the constructor body, so the value is ready when the
     * connector host is set.
     */
    private final String hostName = NativeUtils.getInstance()
            .getCurrentIPParams().get(NetPropertyType.IP_ADDRESS);

    private static final int PORT = 8085;

    private final Server server;

    public static void main(String[] args) {
        // NativeUtils runs its commands through the CommandLine bean, so a small context is built first.
        new AnnotationConfigApplicationContext(ApplicationContextProvider.class, CommandLineService.class);
        // No server is created here; main only prints the address the constructor would bind to.
        String hostName = NativeUtils.getInstance()
                .getCurrentIPParams().get(NetPropertyType.IP_ADDRESS);
        System.out.println(hostName);
        // The command threads would keep the JVM running.
        System.exit(0);
    }

    public UpdateFirmwareServer() {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost(hostName);
        // Asks NetworkUtils for a free port based on 8085, so the actual port may differ;
        // createUrl reads it back from the connector.
        connector.setPort(NetworkUtils.findFreePort(PORT));
        // In Jetty a zero idle timeout disables closing idle connections.
        connector.setIdleTimeout(0L);
        server.addConnector(connector);
    }

    public void share(Path firmware) {
        try {
            ResourceHandler resourceHandler = new ResourceHandler();
            // The resource base is the absolute form of the given path.
            resourceHandler.setResourceBase(firmware.toAbsolutePath().toString());

            HandlerList handlers = new HandlerList();
            // ResourceHandler tries the request first, and DefaultHandler answers whatever it
            // leaves unhandled.
            handlers.setHandlers(new Handler[]{resourceHandler, new DefaultHandler()});
            server.setHandler(handlers);
            log.debug("{}.start() before call", getClass().getSimpleName());
            server.start();
            log.debug("{}.start() has called", getClass().getSimpleName());
        } catch (Exception e) {
            log.error("Can't start {}.", getClass().getSimpleName(), e);
            // The server is stopped before rethrowing; the original exception is logged but not
            // attached to the RuntimeException.
            stop();
            throw new RuntimeException("Не удалось запустить обновление");
        }
    }

    public void stop() {
        try {
            // Repeat calls return without action, and failures from stop are logged rather than
            // thrown.
            if (server.isStopping() || server.isStopped()) return;
            log.debug("{}.stop() before call", getClass().getSimpleName());
            server.stop();
            log.debug("{}.stop() has called", getClass().getSimpleName());
        } catch (Exception e) {
            log.warn("Can't stop {}", getClass().getSimpleName(), e);
        }
    }

    public String createUrl(Path path) {
        return "http://" + hostName + ":" + ((ServerConnector) server.getConnectors()[0]).getPort() + "/" + path.getFileName().toString();
    }
}
