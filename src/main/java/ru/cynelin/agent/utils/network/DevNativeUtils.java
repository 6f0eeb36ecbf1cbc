/*
 * A WinNativeUtils variant that supplies its superclass with the local host's IP address string,
 * or with a fixed address if the lookup throws.
 */
package ru.cynelin.agent.utils.network;

import java.net.InetAddress;

public class DevNativeUtils extends WinNativeUtils {

    public DevNativeUtils() {
        super(() -> {
            try {
                return InetAddress.getByName(InetAddress.getLocalHost().getHostAddress()).getHostAddress();
            } catch (Exception ignored) {
                return "172.16.2.126";
            }
        });
    }

}
