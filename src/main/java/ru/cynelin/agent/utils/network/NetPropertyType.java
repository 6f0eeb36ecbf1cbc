/*
 * Lists the network properties handled here, each pairing a key name used on Unix-like systems
 * with a label used on Windows. SECONDARY_DNS has no Windows label, so getWinPropertyName returns
 * null for it.
 */
package ru.cynelin.agent.utils.network;

public enum NetPropertyType {
    IP_ADDRESS("IPADDR", "IPv4 Address"),
    SUBNET_MASK("MASK", "Subnet Mask"),
    GATEWAY_IP_ADDRESS("GW", "Default Gateway"),
    PRIMARY_DNS("DNS1", "DNS Servers"),
    SECONDARY_DNS("DNS2", null);

    private final String nixPropName;
    private final String winPropName;

    NetPropertyType(String nixPropName, String winPropName) {
        this.nixPropName = nixPropName;
        this.winPropName = winPropName;
    }

    public String getNixPropertyName() {
        return nixPropName;
    }

    public String getWinPropertyName() {
        return winPropName;
    }

}
