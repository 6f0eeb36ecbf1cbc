package ru.cynelin.agent.settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.server.data_transfer.UpdaterHelper;
import ru.cynelin.agent.utils.commandline.CommandLineUtils;

/**
 * Agent settings kept in agent.ini in the working directory; every setter saves the file.
 */
public class AgentSettings {

    private static final Logger log = LoggerFactory.getLogger(AgentSettings.class);
    private static final Path SETTINGS_PATH = Paths.get("agent.ini");
    private static final String RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run";
    private static final long TIMEOUT = 60000L;

    private final SafeConfiguration configuration;

    private static class Holder {
        static final AgentSettings instance = new AgentSettings();
    }

    public static AgentSettings getSettings() {
        return Holder.instance;
    }

    private AgentSettings() {
        SafeConfiguration loaded = SafeConfiguration.loadProperties(SETTINGS_PATH);
        configuration = loaded != null ? loaded : new SafeConfiguration();
    }

    private synchronized void set(String key, Object value) {
        configuration.setProperty(key, value);
        SafeConfiguration.writeProperties(SETTINGS_PATH, configuration);
    }

    /**
     * Autorun is the per-user Run entry of the Windows registry named after the agent.
     */
    public static boolean isAutorun() {
        try {
            CommandLineUtils.execCommand("reg query " + RUN_KEY + " /v " + Constants.AGENT_NAME, TIMEOUT);
            return true;
        } catch (Exception e) {
            log.debug("Autorun entry not found: {}", e.getMessage());
            return false;
        }
    }

    public static void setAutorun(boolean autorun) throws Exception {
        CommandLineUtils.execCommand(autorun
                ? "reg add " + RUN_KEY + " /v " + Constants.AGENT_NAME + " /t REG_SZ /d \"" + UpdaterHelper.AGENT_APP.toAbsolutePath().normalize() + "\" /f"
                : "reg delete " + RUN_KEY + " /v " + Constants.AGENT_NAME + " /f", TIMEOUT);
    }

    public boolean useWiFi() {
        return configuration.getBooleanSafe("wifi", false);
    }

    public void setWiFi(boolean wifi) {
        set("wifi", wifi);
    }

    public String getFactoryNumber() {
        return configuration.getString("factory_number");
    }

    public void setFactoryNumber(String factoryNumber) {
        set("factory_number", factoryNumber);
    }

    public String getOwner() {
        return configuration.getString("owner");
    }

    public void setOwner(String owner) {
        set("owner", owner);
    }

    /**
     * The agent's own id, made on first use and kept in the file.
     */
    public synchronized UUID getUuid() {
        String uuid = configuration.getString("uuid");
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            set("uuid", uuid);
        }
        return UUID.fromString(uuid);
    }

    public String getKabinetHost() {
        return configuration.getString("kabinet_host", "http://127.0.0.1:8081/kabinet");
    }

    public String getHubHost() {
        return configuration.getString("hub_host", "http://127.0.0.1");
    }

    public int getHubPort() {
        return configuration.getIntSafe("hub_port", 8081);
    }

    public String getHubPassword() {
        return configuration.getString("hub_password");
    }

    public String getUpdateHost() {
        return configuration.getString("update_host", "http://127.0.0.1");
    }

    public int getUpdatePort() {
        return configuration.getIntSafe("update_port", 8082);
    }

    public String getStatisticsHost() {
        return configuration.getString("statistics_host", "http://127.0.0.1");
    }

    public int getStatisticsPort() {
        return configuration.getIntSafe("statistics_port", 8083);
    }

    /**
     * Hosts and ports where the WiFi printers are looked for, each a list separated by commas.
     */
    public String getWiFiHosts() {
        return configuration.getString("wifi_hosts", "127.0.0.1");
    }

    public String getWiFiPorts() {
        return configuration.getString("wifi_ports", "9991");
    }

    public int getPollInterval() {
        return configuration.getIntSafe("poll_interval", 60);
    }

    public int getCashInfoInterval() {
        return configuration.getIntSafe("cash_info_interval", 600);
    }

    public long getCheckUpdatesInterval() {
        return configuration.getLongSafe("check_updates_interval", 3600);
    }

    public boolean getCheckUpdates() {
        return configuration.getBooleanSafe("check_updates", true);
    }

    public long getCheckFnsUrlInitDelay() {
        return configuration.getLongSafe("check_fns_url_init_delay", 1);
    }

    public long getCheckFnsUrlInterval() {
        return configuration.getLongSafe("check_fns_url_interval", 60);
    }

    public boolean checkFnsUrl() {
        return configuration.getBooleanSafe("check_fns_url", true);
    }

    public long getSendStatisticsInterval() {
        return configuration.getLongSafe("send_statistics_interval", 1440);
    }

    public Duration getHubOnlineInterval() {
        return Duration.ofSeconds(configuration.getLongSafe("hub_online_interval", 30));
    }

    public Duration getHubOfflineInterval() {
        return Duration.ofSeconds(configuration.getLongSafe("hub_offline_interval", 10));
    }
}
