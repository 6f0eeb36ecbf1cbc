package ru.cynelin.agent.gui.listeners.buttons;

import java.awt.event.ActionEvent;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Обработчик кнопки "Обновить": выполняет переданное действие в отдельном потоке
 */
public class RefreshButtonListener extends BaseButtonListener {
    /**
     * Logs under CloseButtonListener's name.
     */
    private static final Logger LOG = LoggerFactory.getLogger(CloseButtonListener.class);
    private final Runnable onAction;

    public RefreshButtonListener(Runnable onAction) {
        // No GUICreator is given, so this listener must never use guiCreator.
        super(REFRESH, null);
        this.onAction = onAction;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        LOG.info("Press refresh button");
        // A new pool is created per press so the action runs off the event thread; presses are not
        // serialized and may overlap.
        Executors.newCachedThreadPool().execute(onAction);
    }

}
