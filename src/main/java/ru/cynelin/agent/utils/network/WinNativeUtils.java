/*
 * Reports Windows network settings from an in-memory map filled by parsing "ipconfig /all" output,
 * which is run after chcp 437 so that the English labels are parsed. The map is filled in the
 * constructor and filled again by getCurrentIPParams and enableDhcpService. An Ethernet adapter
 * section is tried first and a Wireless one second. Setting values and switching DHCP change only
 * this object's state and run no system command.
 */
package ru.cynelin.agent.utils.network;

import java.net.Inet4Address;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.utils.commandline.CommandLine;
import ru.cynelin.agent.utils.commandline.CommandLineService;

class WinNativeUtils extends NativeUtils {
    private static final Logger LOG = LoggerFactory.getLogger(WinNativeUtils.class);

    private static final String IP_ADDRESS_PATTERN =
            "^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." +
                    "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";

    private static final String IPCONFIG = "(chcp 437 & ipconfig /all)";
    private static final String DHCP_ENABLED = "DHCP Enabled";

    private CommandLine cmd;

    /**
     * Shared by all readers. Cleared at the start of each refill, so a failed parse can leave it
     * partly filled.
     */
    private final Map<NetPropertyType, String> properties = new HashMap<>();

    /**
     * Used as the address when parsing finds none. Read once from the supplier in the constructor.
     */
    private final String defaultIP;
    private boolean useDHCP = true;

    WinNativeUtils() {
        this(() -> null);
    }

    WinNativeUtils(Supplier<String> defaultIP) {
        this.defaultIP = defaultIP.get();
        try {
            // Falls back to a new CommandLineService when the bean lookup returns null or throws.
            cmd = ObjectUtils.defaultIfNull(ApplicationContextProvider.getBean(CommandLine.class), new CommandLineService());
        } catch (Exception e) {
            cmd = new CommandLineService();
        }
        fillNetworkProperties();
    }

    @Override
    public boolean isEthernetLinked() {
        // True when an address was parsed, set, or supplied as the default IP.
        return properties.containsKey(NetPropertyType.IP_ADDRESS);
    }

    private void fillNetworkProperties() {
        //try first ethernet
        fillNetworkProperties("Ethernet");
        //try wireless
        if (properties.isEmpty()) {
            // Wireless is only tried when Ethernet gave nothing. A non-null default IP always
            // fills the map, so in that case Wireless is never tried.
            fillNetworkProperties("Wireless");
        }
    }

    private void fillNetworkProperties(String ethernetType) {
        try {
            properties.clear();
            final Collection<String> output = cmd.execCommand(IPCONFIG);

            boolean secondaryDNS = false;
            boolean read = false;
            for (String value : output) {

                if (StringUtils.isBlank(value)) {
                    continue;
                }

                // An adapter header starting with the type, except WSL adapters, starts a section.
                // Indented lines belong to it, and the first unindented line ends it. Later
                // matching sections overwrite earlier values.
                if (StringUtils.startsWithIgnoreCase(value, ethernetType) && !StringUtils.containsIgnoreCase(value, "(WSL)")) {
                    read = true;
                    continue;
                }

                if (read && !StringUtils.startsWith(value, "  ")) {
                    read = false;
                }

                if (!read) {
                    continue;
                }

                value = StringUtils.trimToEmpty(value);

                // The line right after Primary DNS is taken as the secondary DNS if it is an
                // address. Otherwise it goes through the normal label checks.
                if (secondaryDNS) {
                    secondaryDNS = false;
                    if (validateIP(value)) {
                        properties.put(NetPropertyType.SECONDARY_DNS, value);
                        continue;
                    }
                }

                if (StringUtils.startsWithIgnoreCase(value, NetPropertyType.IP_ADDRESS.getWinPropertyName())) {
                    properties.put(NetPropertyType.IP_ADDRESS, StringUtils.substringBetween(value, ": ", "("));
                    continue;
                }

                if (StringUtils.startsWithIgnoreCase(value, NetPropertyType.SUBNET_MASK.getWinPropertyName())) {
                    properties.put(NetPropertyType.SUBNET_MASK, StringUtils.substringAfter(value, ": "));
                    continue;
                }

                if (StringUtils.startsWithIgnoreCase(value, NetPropertyType.GATEWAY_IP_ADDRESS.getWinPropertyName())) {
                    properties.put(NetPropertyType.GATEWAY_IP_ADDRESS, StringUtils.substringAfter(value, ": "));
                    continue;
                }

                if (StringUtils.startsWithIgnoreCase(value, NetPropertyType.PRIMARY_DNS.getWinPropertyName())) {
                    properties.put(NetPropertyType.PRIMARY_DNS, StringUtils.substringAfter(value, ": "));
                    secondaryDNS = true;
                    continue;
                }

                if (StringUtils.startsWithIgnoreCase(value, DHCP_ENABLED)) {
                    // "Yes" gives true and "No" gives false. Any other text throws, which is
                    // caught below and stops the parse.
                    useDHCP = BooleanUtils.toBoolean(StringUtils.substringAfter(value, ": ").toLowerCase(), "yes", "no");
                }
            }

            if (defaultIP != null) {
                // Fills only a missing address, never one that was parsed.
                properties.putIfAbsent(NetPropertyType.IP_ADDRESS, defaultIP);
            }

        } catch (Exception e) {
            LOG.warn("Can't get ethernet params", e);
        }
    }

    private boolean validateIP(String ip) {
        return StringUtils.isBlank(ip) || Pattern.matches(IP_ADDRESS_PATTERN, StringUtils.trimToEmpty(ip));
    }

    @Override
    public void setPropertyValue(NetPropertyType type, Inet4Address oldValue, Inet4Address newValue) {
        // Only changes the map: null removes the entry, and oldValue is not used. The next refill
        // overwrites these values.
        if (newValue != null) {
            properties.put(type, newValue.getHostAddress());
        } else {
            properties.remove(type);
        }
    }

    @Override
    public String getPropertyValue(NetPropertyType type) {
        return properties.get(type);
    }

    @Override
    public boolean isDhcpServiceEnabled() {
        return useDHCP;
    }

    @Override
    public void enableDhcpService() {
        // Refills from ipconfig and then forces the flag on, whatever the parse read.
        fillNetworkProperties();
        useDHCP = true;
    }

    @Override
    public void disableDhcpService() {
        useDHCP = false;
    }

    @Override
    public Map<NetPropertyType, String> getCurrentIPParams() {
        fillNetworkProperties();
        // Returns a copy, so callers cannot change the shared map.
        return new HashMap<>(properties);
    }
}
