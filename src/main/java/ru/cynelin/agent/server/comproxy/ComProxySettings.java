/*
 * Holds the ComProxy install directory and the ports kept in its ComProxy.ini. The directory is
 * found once by asking wmic for the executable path of the service. The ini inside that directory
 * is loaded into a SafeConfiguration held by a lazily created shared instance. Getters read from
 * that configuration with defaults; each setter changes one key and writes the whole file back at
 * once.
 */
package ru.cynelin.agent.server.comproxy;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.settings.SafeConfiguration;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;

public class ComProxySettings {

    private static final Logger log = LoggerFactory.getLogger(ComProxySettings.class);
    private static final String PATHNAME_PARAM = "PathName=";
    private static final String GET_PATH_COMMAND = "wmic service where (name=\"ComProxy\") get PathName /value | findstr " + PATHNAME_PARAM;
    private static final String COM_PROXY_SRV_EXE = File.separator + "ComProxySrv.exe";
    private static final long TIMEOUT = 60000L;

    private final Path comproxyPropertiesPath;
    private Path comproxyPath;
    private SafeConfiguration comproxySafeConfiguration;

    /**
     * The instance is built and loaded on the first getSettings call. A load failure throws out of
     * class initialization, so getSettings then fails.
     */
    private static class Holder {
        static final ComProxySettings instance = new ComProxySettings().load();
    }

    public static ComProxySettings getSettings() {
        return Holder.instance;
    }

    public ComProxySettings() {
        // Example: PathName="C:\Program Files\ComProxy\ComProxySrv.exe" gives C:\Program
        // Files\ComProxy. A line without the executable name maps to null, which makes findFirst
        // throw, so the catch sets the empty path.
        try {
            // Install directory is taken from the executable path registered for the service,
            // which is quoted when it holds spaces
            comproxyPath = CommandLineUtils.execCommand(GET_PATH_COMMAND, TIMEOUT).stream()
                    .filter(s -> StringUtils.containsIgnoreCase(s, PATHNAME_PARAM))
                    .map(s -> StringUtils.removeStart(StringUtils.substringBetween(s, "=", COM_PROXY_SRV_EXE), "\""))
                    .findFirst()
                    .map(pathText -> Paths.get(pathText))
                    .orElse(Paths.get(""));
        } catch (Exception e) {
            log.warn("Can't get ports of ComProxy", e);
            comproxyPath = Paths.get("");
        }
        // With the empty fallback path, ComProxy.ini resolves against the working directory.
        comproxyPropertiesPath = comproxyPath.resolve("ComProxy.ini");
    }

    public Path getComproxyPath() {
        return comproxyPath;
    }

    private ComProxySettings load() {
        try {
            comproxySafeConfiguration = SafeConfiguration.loadProperties(comproxyPropertiesPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    private void save() {
        SafeConfiguration.writeProperties(comproxyPropertiesPath, comproxySafeConfiguration);
    }

    /**
     * Falls back to the current virtual_port_out, so an unset cash key reads as the live port.
     */
    public String getCashVirtualPortOut() {
        return comproxySafeConfiguration.getString("cash_virtual_port_out", getVirtualPortOut());
    }

    public void setCashVirtualPortOut(String value) {
        comproxySafeConfiguration.setProperty("cash_virtual_port_out", value);
        save();
    }

    public String getCashVirtualPort() {
        return comproxySafeConfiguration.getString("cash_virtual_port", getVirtualPort());
    }

    public void setCashVirtualPort(String value) {
        comproxySafeConfiguration.setProperty("cash_virtual_port", value);
        save();
    }

    /**
     * COM10 here and COM11 below apply when the ini lacks the key.
     */
    public String getVirtualPort() {
        return comproxySafeConfiguration.getString("virtual_port", "COM10");
    }

    public void setVirtualPort(String virtualPort) {
        comproxySafeConfiguration.setProperty("virtual_port", virtualPort);
        save();
    }

    public String getVirtualPortOut() {
        return comproxySafeConfiguration.getString("virtual_port_out", "COM11");
    }

    public void setVirtualPortOut(String port) {
        comproxySafeConfiguration.setProperty("virtual_port_out", port);
        save();
    }

    /**
     * Returns 9998 when agent_data_port is absent.
     */
    public int getAgentPortData() {
        return comproxySafeConfiguration.getIntSafe("agent_data_port", 9998);
    }

    /**
     * No default is given for this key.
     */
    public String getPhysicalPort() {
        return comproxySafeConfiguration.getString("physical_port");
    }
}
