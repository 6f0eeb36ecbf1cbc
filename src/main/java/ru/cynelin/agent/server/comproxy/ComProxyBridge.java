/*
 * Contract for controlling the ComProxy service: its ports and install path, its version info,
 * start, stop and state queries, and an update that reports progress through a message notifier.
 */
package ru.cynelin.agent.server.comproxy;

import java.awt.TrayIcon;
import java.nio.file.Path;
import java.util.function.BiConsumer;

import ru.cynelin.agent.server.comproxy.domain.ComProxyInfoData;

public interface ComProxyBridge {

    ComProxyInfoData getInfo();

    int getTcpPort();

    String getPhysicalPort();

    String getPosPort();

    Path getPath();

    boolean startComProxy();

    boolean stopComProxy();

    ComProxyState getComProxyState();

    boolean doUpdate(BiConsumer<String, TrayIcon.MessageType> notifier);
}
