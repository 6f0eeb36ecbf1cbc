/*
 * Reads and changes the host's IPv4 settings on a Unix-like system by running shell commands
 * through the CommandLine bean, parsing ifconfig, route and ps output, editing /etc/resolv.conf
 * and keeping a key=value settings file at /opt/netcfg. Every write to that settings file goes
 * through saveAndCommitNetProperties, which rewrites the whole file and then runs the commit
 * command. The interface to act on comes from getFirstNetworkInterfaceName, which runs ifconfig
 * again on each call. Enabling DHCP stores "dhcp" for address, mask and gateway and starts udhcpc.
 * Disabling it first saves the live values as static settings and then stops the udhcpc process.
 */
package ru.cynelin.agent.utils.network;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.naming.OperationNotSupportedException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.utils.commandline.CommandLine;

public class NixNativeUtils extends NativeUtils {
    private static final Logger LOG = LoggerFactory.getLogger(NixNativeUtils.class);
    private static final String CMD_SUDO = "sudo";
    private static final String CMD_COMMIT_CHANGES = "cash save";

    private static final Path ETH_CONFIG_FILE = Paths.get("/opt/netcfg");
    private static final Path RESOLVE_CONF_FILE = Paths.get("/etc/resolv.conf");

    private static final String DHCP = "dhcp";

    /**
     * Builds the command run after the down command. For address and mask it only brings the
     * interface up again. For the gateway it adds a default route with metric 2 through the given
     * address. Other types, such as the DNS ones, get null, which execCommand skips because a null
     * command is blank.
     */
    private String getCommandUp(NetPropertyType type, @NotNull String ipAddress, @NotNull String networkName) {
        switch (type) {
            case IP_ADDRESS:
            case SUBNET_MASK:
                return CMD_SUDO + " ifconfig " + networkName + " up";
            case GATEWAY_IP_ADDRESS:
                return CMD_SUDO + " route add default metric 2 gw " + ipAddress + " " + networkName;
        }
        return null;
    }

    private String getCommandDown(NetPropertyType type, @NotNull String ipAddress, @NotNull String networkName) {
        switch (type) {
            case IP_ADDRESS:
                return CMD_SUDO + " ifconfig " + networkName + " " + ipAddress + " down";
            case SUBNET_MASK:
                return CMD_SUDO + " ifconfig " + networkName + " netmask " + ipAddress + " down";
            case GATEWAY_IP_ADDRESS:
                return CMD_SUDO + " route del default";
        }
        return null;
    }

    //Сохранение изменений в конфиг
    private static void commitChanges() {
        execCommand(CMD_COMMIT_CHANGES);
    }

    /**
     * Returns an empty list for a blank or null command, and also when the bean lookup or the call
     * throws. The exception is only logged, so callers see a failure the same way as a command
     * with no output. The second argument passed to the call is 1000L.
     */
    private static List<String> execCommand(String command) {
        List<String> result = new ArrayList<>();
        if (StringUtils.isNotBlank(command)) {
            LOG.info("execCommand({})", command);
            try {
                result = ApplicationContextProvider.getBean(CommandLine.class).execCommand(command, 1000L);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }
            LOG.info("Command response: {}", result);
        }
        return result;
    }

    @Override
    public void setPropertyValue(NetPropertyType type, Inet4Address oldValue, Inet4Address newValue) {
        // A null address stays null here rather than failing, so it can be logged and checked
        // below.
        final String oldHostAddress = Optional.ofNullable(oldValue).map(Inet4Address::getHostAddress).orElse(null);
        final String newHostAddress = Optional.ofNullable(newValue).map(Inet4Address::getHostAddress).orElse(null);
        LOG.info("setPropertyValue({}, {}, {})", type.name(), oldHostAddress, newHostAddress);
        String firstNetworkInterface = getFirstNetworkInterfaceName();
        // Without an eth interface, or with a null new value, neither the system nor the settings
        // file is touched.
        if (firstNetworkInterface != null && newHostAddress != null) {
            String downCommand = getCommandDown(type, newHostAddress, firstNetworkInterface);
            String upCommand = getCommandUp(type, newHostAddress, firstNetworkInterface);

            // Down runs before up because the down command carries the new address, netmask or
            // route deletion.
            execCommand(downCommand);
            execCommand(upCommand);

            //Change value in resolv.conf
            if (oldHostAddress != null && (type == NetPropertyType.PRIMARY_DNS || type == NetPropertyType.SECONDARY_DNS)) {
                writeDNS(firstNetworkInterface, oldHostAddress, newHostAddress);
            }
            // Persists the new value to the settings file and commits it, even when the commands
            // above failed.
            setNetProperty(type, newValue);
        }
    }

    private void writeDNS(@NotNull String networkInterface, @NotNull String oldValue, @NotNull String newValue) {
        LOG.info("writeDNS({}, {}, {})", networkInterface, oldValue, newValue);
        if (Files.exists(RESOLVE_CONF_FILE)) {
            try {
                File file = RESOLVE_CONF_FILE.toFile();
                LOG.trace("file {} exists", RESOLVE_CONF_FILE.toAbsolutePath());
                List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
                //#region remove line with old dns value
                Iterator<String> iter = lines.iterator();
                while (iter.hasNext()) {
                    String s = iter.next();
                    final String dns = "nameserver " + oldValue + " # " + networkInterface;
                    LOG.trace("Has DNS value \"{}\"", s);
                    if (StringUtils.equalsIgnoreCase(s, dns)) {
                        LOG.trace("Try to remove \"{}\"", dns);
                        iter.remove();
                    }
                }
                //#endregion remove line with old dns value
                //#region add new dns value if not exists
                final String dns = "nameserver " + newValue + " # " + networkInterface;
                // This check is case-sensitive, unlike the removal comparison above.
                if (!lines.contains(dns)) {
                    LOG.trace("Try to add \"{}\"", dns);
                    lines.add(dns);
                    LOG.trace("\"{}\" has added", dns);
                }
                //#endregion add new dns value if not exists
                LOG.trace("Try to save content: {} to {}", lines, RESOLVE_CONF_FILE.toAbsolutePath());
                // Rewrites the whole file with the filtered and extended line list.
                FileUtils.writeLines(file, lines);
                LOG.trace("complete");
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    private void removeDNS(String networkInterface) {
        if (Files.exists(RESOLVE_CONF_FILE)) {
            File file = RESOLVE_CONF_FILE.toFile();
            try {
                List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
                // Drops every nameserver line whose end matches the interface name, ignoring case,
                // which is the tag that writeDNS appends.
                lines.removeIf(s -> StringUtils.startsWithIgnoreCase(s, "nameserver") && StringUtils.endsWithIgnoreCase(s, networkInterface));
                FileUtils.writeLines(file, lines);
            } catch (IOException e) {
                LOG.error(e.getMessage(), e);
            }
        }
    }

    @Override
    public String getPropertyValue(NetPropertyType type) {
        try {
            // Reads the settings file on every call, using the type's Unix key. If the file is
            // missing, loadNetProperties first enables DHCP to create it. Any failure is logged
            // and the method returns null.
            return loadNetProperties().getProperty(type.getNixPropertyName());
        } catch (Exception e) {
            LOG.warn("Unable to get property {}", type, e);
        }
        return null;
    }

    @Override
    public boolean isDhcpServiceEnabled() {
        // DHCP counts as enabled only while a udhcpc process for the current first interface is
        // running, not according to the settings file.
        return getDhcpServiceProcessId(getFirstNetworkInterfaceName()) != null;
    }

    private String getDhcpServiceProcessId(String networkInterface) {
        if (networkInterface == null) {
            return null;
        }
        // small-box # ps ax | grep udhcpc
        // 126 root     0:00 /sbin/udhcpc -b -s /usr/bin/dhcp.script -i eth0 -h small-box -p /var/run/udhcpc.eth0.pid
        List<String> response = execCommand("sudo ps ax|grep udhcpc");
        for (String str : response) {
            if (str.contains("/sbin/udhcpc") && str.contains(networkInterface)) {
                // The PID is the first whitespace-separated column, so "126" in the sample line
                // above. The grep process's own line has no "/sbin/udhcpc" and is skipped.
                String[] columns = str.trim().split("\\s+");
                if (columns.length > 0) {
                    return columns[0];
                }
            }
        }
        return null;
    }

    @Override
    public void enableDhcpService() {
        // Writes a new properties object holding only the three keys, so saving it replaces the
        // whole file and drops any DNS keys stored before.
        final Properties netProperties = new Properties();
        netProperties.setProperty(NetPropertyType.IP_ADDRESS.getNixPropertyName(), DHCP);
        netProperties.setProperty(NetPropertyType.SUBNET_MASK.getNixPropertyName(), DHCP);
        netProperties.setProperty(NetPropertyType.GATEWAY_IP_ADDRESS.getNixPropertyName(), DHCP);
        try {
            // If saving fails, udhcpc is not started and a warning is logged. A failure while
            // starting udhcpc is swallowed.
            saveAndCommitNetProperties(netProperties);
            try {
                enableDHCP();
            } catch (Exception ex) {
                // try do in any case
            }
        } catch (Exception e) {
            LOG.warn("Unable to enable dhcp service", e);
        }
    }

    private void enableDHCP() {
        LOG.info("(NixNativeUtils) Enable dhcp service");
        String networkName = getFirstNetworkInterfaceName();
        if (networkName == null) {
            return;
        }
        // Hostname for the DHCP request is the first output line of /bin/hostname, and "box" when
        // there is no output.
        String hostname = "box";
        List<String> response = execCommand("/bin/hostname");
        if (CollectionUtils.isNotEmpty(response)) {
            hostname = response.get(0);
        }

        // For eth0 with hostname small-box this runs "sudo /sbin/udhcpc -b -s /usr/bin/dhcp.script
        // -i eth0 -h small-box -p /var/run/udhcpc.eth0.pid".
        execCommand(
                CMD_SUDO + " /sbin/udhcpc" +
                        " -b -s /usr/bin/dhcp.script" +
                        " -i " + networkName + " -h " + hostname +
                        " -p /var/run/udhcpc." + networkName + ".pid"
        );
    }

    @Override
    public void disableDhcpService() {
        try {
            // Live parameters are saved before the client is stopped, so the addresses currently
            // in use become the static settings. If saving throws, the kill step is skipped.
            copyCurrentIPParamsToNetProperties();
            try {
                String dhcpServicePID = getDhcpServiceProcessId(getFirstNetworkInterfaceName());
                if (dhcpServicePID != null) {
                    execCommand(CMD_SUDO + " kill " + dhcpServicePID);
                } else {
                    // With no PID found for the interface, every udhcpc process is stopped.
                    execCommand(CMD_SUDO + " pkill udhcpc");
                }
            } catch (Exception ex) {
                // do in anycase
                LOG.warn("Unable to kill dhcp service", ex);
            }
        } catch (Exception e) {
            LOG.warn("Unable to disable DHCP", e);
        }
    }

    /**
     * Saves all five values. Missing values are stored as empty strings, and the settings file is
     * replaced as a whole.
     */
    private void copyCurrentIPParamsToNetProperties() throws IOException {
        Map<NetPropertyType, String> currentIPParams = getCurrentIPParams();

        final Properties netProperties = new Properties();

        copyNetProperty(NetPropertyType.IP_ADDRESS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.SUBNET_MASK, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.GATEWAY_IP_ADDRESS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.PRIMARY_DNS, currentIPParams, netProperties);
        copyNetProperty(NetPropertyType.SECONDARY_DNS, currentIPParams, netProperties);

        saveAndCommitNetProperties(netProperties);
    }

    @Override
    public boolean isEthernetLinked() {
        List<String> lines = execCommand("cash eth link");
        // Empty output, meaning the command is unavailable, counts as linked. Otherwise the first
        // line must be exactly "1".
        return lines.isEmpty() || lines.get(0).equals("1");
    }

    @Override
    public Map<NetPropertyType, String> getCurrentIPParams() {
        Map<NetPropertyType, String> params = new HashMap<>();
        try {
            List<String> lines = execCommand("cash eth link");
            if (lines.isEmpty()) {
                throw new OperationNotSupportedException("Operation \"cash eth link\" not supported");
            }

            boolean link = lines.get(0).equals("1");
            if (link) {
                lines = execCommand("cash eth info");
                if (lines.isEmpty()) {
                    throw new OperationNotSupportedException("Operation \"cash eth info\" not supported");
                }
                Properties prop = new Properties();
                for (String s : lines) {
                    String[] entry = s.split("=");
                    if (entry.length > 0) {
                        prop.put(entry[0], entry.length > 1 ? entry[1] : "");
                    }
                }
                params.put(NetPropertyType.IP_ADDRESS, prop.getProperty("IPADDR"));
                params.put(NetPropertyType.SUBNET_MASK, prop.getProperty("MASK"));
                params.put(NetPropertyType.GATEWAY_IP_ADDRESS, prop.getProperty("GATEWAY"));
                params.put(NetPropertyType.PRIMARY_DNS, prop.getProperty("DNS1"));
                params.put(NetPropertyType.SECONDARY_DNS, prop.getProperty("DNS2"));
            }
            LOG.info("Network params : " + params);
            return params;
        } catch (OperationNotSupportedException e) {
            LOG.info(e.getMessage());
        } catch (Exception e) {
            LOG.warn("Error during get ethernet params ", e);
        }
        try {
            // The first loop consumes lines up to the block header of the chosen interface. If the
            // name is null, it reads all output and the second loop finds nothing.
            Process pro = Runtime.getRuntime().exec("ifconfig");
            String firstNetworkInterfaceName = getFirstNetworkInterfaceName();
            LOG.info("firstNetworkInterfaceName {}", firstNetworkInterfaceName);
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
                String line;
                // find the block of the first network interface
                while ((line = bufferedReader.readLine()) != null) {
                    LOG.info("[{}]", line);
                    if (firstNetworkInterfaceName != null && line.contains(firstNetworkInterfaceName)) {
                        // found
                        break;
                    }
                }
                while ((line = bufferedReader.readLine()) != null) {
                    LOG.info("firstNetworkInterfaceName: [{}]", line);
                    if (line.contains("inet addr:")) {
                        String[] pList = line.split(" {2}");
                        for (String s : pList) {
                            LOG.info("s [{}]", s);
                            String[] p = s.trim().split(":");
                            if (p[0].toLowerCase().contains("mask")) {
                                params.put(NetPropertyType.SUBNET_MASK, p[1].trim());
                            } else if (p[0].toLowerCase().contains("inet addr")) {
                                params.put(NetPropertyType.IP_ADDRESS, p[1].trim());
                            }
                        }
                        break;
                    } else if (line.contains("lo    ")) {
                        // other networkinterface block
                        break;
                    }
                }
            }

            // The gateway is only looked up once an address or mask was found.
            if (!params.isEmpty()) {
                pro = Runtime.getRuntime().exec(new String[]{"route", "-n"});
                try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("  UG  ")) {
                            while (line.contains("  ")) {
                                line = line.replace("  ", " ");
                            }
                            params.put(NetPropertyType.GATEWAY_IP_ADDRESS, line.split(" ")[1]);
                        }
                    }
                }
            }

            // resolv.conf is read even when ifconfig gave nothing, so the map may hold only DNS
            // entries.
            File file = RESOLVE_CONF_FILE.toFile();

            if (file.exists()) {
                List<String> lines = FileUtils.readLines(file, Charset.defaultCharset());
                for (String s : lines) {
                    // The first two nameserver lines fill primary DNS, then secondary DNS. A line
                    // with only "nameserver" is skipped.
                    if (s.startsWith("nameserver")) {
                        String[] p = s.split(" ");
                        if (p.length > 1) {
                            if (!params.containsKey(NetPropertyType.PRIMARY_DNS)) {
                                params.put(NetPropertyType.PRIMARY_DNS, p[1]);
                            } else if (!params.containsKey(NetPropertyType.SECONDARY_DNS)) {
                                params.put(NetPropertyType.SECONDARY_DNS, p[1]);
                            } else {
                                break;
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Error during get ethernet params ", e);
        }
        LOG.info("Network params : " + params);
        return params;
    }

    /**
     * Returns the text before the first space of the first ifconfig line containing "eth", so
     * "eth0      Link encap:..." gives eth0. Returns null when no line matches or when ifconfig
     * cannot be run.
     */
    public String getFirstNetworkInterfaceName() {
        try {
            Process pro = Runtime.getRuntime().exec("ifconfig");
            try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(pro.getInputStream()))) {
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    LOG.info("getFirstNetworkInterfaceName [{}]", line);
                    if (line.contains("eth")) {
                        return line.split(" ")[0];
                    }
                }
            }
        } catch (IOException e) {
            LOG.error("Error during get ethernet params ", e);
        }
        return null;
    }

    private void setNetProperty(NetPropertyType type, Inet4Address value) {
        try {
            final Properties netProperties = loadNetProperties();
            // value is not null here because setPropertyValue only calls this with a non-null
            // address.
            netProperties.setProperty(type.getNixPropertyName(), value.getHostAddress());
            // A new IP address without a stored mask gets the live mask, so the saved settings
            // have both.
            copyCurrentSubnetMaskIfEmpty(type, netProperties);
            saveAndCommitNetProperties(netProperties);
        } catch (Exception e) {
            LOG.warn("Unable to set {}", type, e);
        }
    }

    private void copyCurrentSubnetMaskIfEmpty(NetPropertyType type, Properties netProperties) {
        if (type == NetPropertyType.IP_ADDRESS && StringUtils.isBlank(netProperties.getProperty(NetPropertyType.SUBNET_MASK.getNixPropertyName()))) {
            copyNetProperty(NetPropertyType.SUBNET_MASK, getCurrentIPParams(), netProperties);
        }
    }

    private void copyNetProperty(NetPropertyType property, Map<NetPropertyType, String> ipParams, Properties netProperties) {
        // An absent or null value is stored as an empty string, never as a missing key.
        netProperties.setProperty(property.getNixPropertyName(), StringUtils.trimToEmpty(ipParams.get(property)));
    }

    private Properties loadNetProperties() throws IOException {
        final Properties netProperties = new Properties();
        if (!Files.exists(ETH_CONFIG_FILE)) {
            // A missing file is first created by enabling DHCP, which also starts udhcpc. If that
            // fails, the read below throws IOException to the caller.
            enableDhcpService();
        }
        netProperties.load(new StringReader(FileUtils.readFileToString(ETH_CONFIG_FILE.toFile(), Charset.defaultCharset())));
        return netProperties;
    }

    public void saveAndCommitNetProperties(Properties ethProperty) throws IOException {
        final StringWriter sw = new StringWriter();
        // Properties.store also writes a timestamp comment line ahead of the key=value lines.
        ethProperty.store(sw, null);
        FileUtils.write(ETH_CONFIG_FILE.toFile(), sw.toString(), Charset.defaultCharset());
        // The commit output is ignored, and a failed commit does not undo the file write.
        commitChanges();
    }
}
