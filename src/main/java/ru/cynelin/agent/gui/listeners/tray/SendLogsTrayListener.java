/*
 * Sends the agent log from the tray menu. It fetches the hub bridge and the notifier service from
 * the application context on each click and passes them to LogSaver.INSTANCE.sendLog.
 */
package ru.cynelin.agent.gui.listeners.tray;

import java.awt.event.ActionEvent;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.data_transfer.logging.LogSaver;
import ru.cynelin.agent.server.hub.HubServerBridge;

/**
 * Обработчик меню отправки лога в службу поддержки
 */
public class SendLogsTrayListener extends BaseTrayListener {

    public SendLogsTrayListener(GUICreator guiCreator) {
        super(guiCreator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("Press send_logs tray item");

        HubServerBridge hubServerBridge = ApplicationContextProvider.getBean(HubServerBridge.class);
        AgentNotifierService notifierService = ApplicationContextProvider.getBean(AgentNotifierService.class);

        // Unlike the button version, this runs on the calling thread, so the menu action does not
        // return until sendLog returns.
        LogSaver.INSTANCE.sendLog(notifierService, hubServerBridge);
    }

}
