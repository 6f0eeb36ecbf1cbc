/*
 * Abstract base for reading and changing network settings: IP properties, DHCP service state and
 * current IP parameters. getInstance returns one shared instance, created as WinNativeUtils on
 * Windows and NixNativeUtils elsewhere.
 */
package ru.cynelin.agent.utils.network;

import java.net.Inet4Address;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SystemUtils;

public abstract class NativeUtils {
    private static NativeUtils nativeUtils;

    protected NativeUtils() {
    }

    public synchronized static NativeUtils getInstance() {
        // The method is synchronized, so concurrent first calls all get the same stored instance.
        return (nativeUtils = ObjectUtils.defaultIfNull(nativeUtils, SystemUtils.IS_OS_WINDOWS ? new WinNativeUtils() : new NixNativeUtils()));
    }

    public abstract String getPropertyValue(NetPropertyType propertyType);

    public abstract void setPropertyValue(NetPropertyType propertyType, Inet4Address oldValue, Inet4Address newValue);

    public abstract boolean isDhcpServiceEnabled();

    public abstract void enableDhcpService();

    public abstract void disableDhcpService();

    public abstract Map<NetPropertyType, String> getCurrentIPParams();

    public boolean isEthernetLinked() {
        // Reports a linked Ethernet unless a subclass overrides this method.
        return true;
    }
}
