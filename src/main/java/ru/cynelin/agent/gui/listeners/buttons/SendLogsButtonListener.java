/*
 * Sends the agent log when the button is pressed. The frame is hidden first, then
 * LogSaver.INSTANCE.sendLog runs on a background thread with the notifier service and the
 * inherited hub bridge.
 */
package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executors;

import ru.cynelin.agent.AgentNotifierService;
import ru.cynelin.agent.configuration.ApplicationContextProvider;
import ru.cynelin.agent.gui.GUICreator;
import ru.cynelin.agent.server.data_transfer.logging.LogSaver;

/**
 * Обработчик кнопки "Отправить лог в службу поддержки"
 */
public class SendLogsButtonListener extends BaseButtonListener{
    private final AgentNotifierService notifierService = ApplicationContextProvider.getBean(AgentNotifierService.class);

    public SendLogsButtonListener(GUICreator guiCreator){
        super(SEND_LOGS,guiCreator);
    }

    @Override
	public void actionPerformed(ActionEvent e) {
		LOG.info("Press send_logs button");
		guiCreator.getFrame().setVisible(false);

        // Sending happens off the event thread, so the press returns at once. Each press creates a
        // new cached thread pool.
        Executors.newCachedThreadPool().execute(() -> LogSaver.INSTANCE.sendLog(notifierService, hubServerBridge));
    }

}
